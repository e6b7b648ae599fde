/*
 * Supplies place suggestions to an autocomplete field. Typing runs the filter, which passes the
 * text to ApiRequest.callSuggestions; when the JSON reply arrives, its handler rebuilds resultHere
 * from the suggestions array and notifies the view. getCount, getItem and getView all read
 * resultHere, and both rows and chosen values appear as "city, country". performFiltering returns
 * without waiting for the reply, so publishResults works on whatever resultHere holds at that
 * moment.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.LocalPlace;
import com.weltadex.sdk.util.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class locationAutocompleteAdapter extends BaseAdapter implements Filterable {

    private static final int MAX_RESULTS = 10;
    private Context mContext;
    private List<Location> resultList = new ArrayList<Location>();
    private ArrayList<LocalPlace> result = new ArrayList<LocalPlace>();
    private ArrayList<HerePlace> resultHere = new ArrayList<HerePlace>();

    public locationAutocompleteAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // The count, the items and the rows all come from resultHere.
        return resultHere.size();
    }

    @Override
    public HerePlace getItem(int position) {
        return resultHere.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is reused as is, so only its text is set below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autocompletecell, parent, false);
        }
        final HerePlace place = getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(place.city + ", "+place.country);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Gives the text placed into the field when a suggestion is picked, in the same
                // "city, country" form as the rows.
                HerePlace place = (HerePlace)resultValue;
                return place.city + ", "+place.country;
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint sends no request, but a result with count 5 is still returned.
                if (constraint != null) {
                    String text = constraint.toString();

                    // Suggestions arrive asynchronously and refresh the adapter themselves
                    ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                        @Override
                        public void onResponse(String requestName, int method, JSONObject object) {
                            // optJSONArray gives null when the key is missing or not an array, and
                            // in that case the previous resultHere is kept.
                            JSONArray array = object.optJSONArray("suggestions");
                            if (array != null) {
                                // Each reply replaces the whole list; for example, a reply with
                                // two suggestions leaves getCount at 2.
                                resultHere = new ArrayList<HerePlace>();
                                for(int t = 0; t < array.length(); t++) {
                                    JSONObject obj = array.optJSONObject(t);
                                    HerePlace place = new HerePlace();
                                    place.idPlace = obj.optString("locationId");
                                    JSONObject addr = obj.optJSONObject("address");
                                    // optString yields empty text when city, country or county is
                                    // missing from the address.
                                    place.city = addr.optString("city");
                                    place.country = addr.optString("country");
                                    place.county = addr.optString("county");
                                    resultHere.add(place);
                                }
                                notifyDataSetChanged();
                            }
                        }
                    });
                    request.callSuggestions(text);
                }
                // The count is fixed at 5 whatever the reply size, and publishResults uses it as
                // the cap on labels.
                filterResults.count = 5;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Example: with 8 places and a count of 5, t runs from 0 to 7, but only t values 0
                // to 4 add a label.
                if (resultHere != null && resultHere.size() > 0) {
                    ArrayList<String> labels = new ArrayList<String>();
                    int t= 0;
                    for (HerePlace place:resultHere){
                        if (t < results.count){
                            labels.add(place.city + ", "+place.country);
                        }
                        t++;
                    }
                    // The labels are only stored on results; the rows themselves are still drawn
                    // from resultHere.
                    results.values = labels;
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
    }
}
