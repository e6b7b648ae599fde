/*
 * Lets the user search for a city: each edit of the search field sends the whole text to the
 * suggestions API, and the answer fills the list through sugestionAdapter. Tapping a row reaches
 * onSelect through onAdapterEvent. It looks the place up by its id, copies the returned
 * coordinates into that HerePlace, hands it to citylistener and closes the screen. The adapter
 * holds the shared state: the search callback replaces its array, and onSelect reads items back
 * from it by position.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.sugestionAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class sugestionFragment  extends baseFragment implements onAdapterEvent {
    protected sugestionAdapter adapter;
    protected TextView txtSearch;
    /**
     * Set by the screen that opens this one; when null, a selection still closes the screen but
     * reports nothing.
     */
    public onCitySugestionListener citylistener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.sugestionfragment, container, false);

        RecyclerView lst = v.findViewById(R.id.suggestionList);
        adapter = new sugestionAdapter();
        // The adapter reports row taps and load-more requests back to this fragment.
        adapter.listener=this;
        lst.setAdapter(adapter);

        txtSearch = (TextView)v.findViewById(R.id.txtsugestion);
        txtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e("Location", String.valueOf(hasFocus));


            }
        });
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.e("Text change...", "clear button");


            }

            @Override
            public void afterTextChanged(Editable s) {

                // The whole current text is the query, so typing "Ber" sends "B", "Be" and "Ber"
                // as three separate requests, each with its own callback.
                String sKey = s.toString();

                Log.e("TEXT:", "Key:"+sKey);
                ApiRequest.onResponse response = new ApiRequest.onResponse() {
                    @Override
                    public void onResponse(String tag, int method, JSONObject result) {
                        // Without a suggestions array the list is left as it was; with one, the
                        // whole adapter array is replaced, so the response handled last is what
                        // the list shows.
                        JSONArray arr = result.optJSONArray("suggestions");
                        if(arr!=null){
                            ArrayList<HerePlace> places = new ArrayList<>();
                            for(int i=0;i<arr.length();i++){
                                JSONObject jo = arr.optJSONObject(i);
                                HerePlace place = new HerePlace();
                                // Only the location id and the city, country and county of the
                                // address are kept; the id is what onSelect later looks up.
                                place.idPlace= jo.optString("locationId");
                                JSONObject jolocation = jo.optJSONObject("address");
                                place.city = jolocation.optString("city");
                                place.country = jolocation.optString("country");
                                place.county = jolocation.optString("county");
                                places.add(place);
                            }
                            adapter.setArray(places);
                            // The adapter is told its data changed so the RecyclerView redraws
                            // with the new array.
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                ApiRequest req = new ApiRequest(response);
                req.callSuggestions(sKey);
            }

        });
        // Focus goes to the search field as soon as the view is built.
        txtSearch.requestFocus();
        TextView btn = (TextView)v.findViewById(R.id.done);
        btn.setOnClickListener(this);
        return  v;
    }



    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.done){
            dismissFragment();
        }
    }

    @Override
    public void onSelect(int position) {
        // A null item ends the tap without any request.
        HerePlace place = adapter.getItem(position);
        if(place!=null){
            // The progress indicator stays up until the lookup response arrives, where it is
            // dismissed on every path.
            showProgressWithStatus(null);
            ApiRequest.onResponse response = new ApiRequest.onResponse() {
                @Override
                public void onResponse(String tag, int method, JSONObject result) {

                    // The coordinates sit at response.view[0].result[0].location.displayPosition.
                    // If any step is missing, place.lat and place.lng keep their earlier values,
                    // but the listener is still called and the screen still closes.
                    JSONObject joResponse = result.optJSONObject("response");
                    if(joResponse!=null){
                        JSONArray arr = joResponse.optJSONArray("view");
                        if(arr!=null && arr.length()>0){
                            arr = arr.optJSONObject(0).optJSONArray("result");
                            if(arr!=null && arr.length()>0){
                                joResponse = arr.optJSONObject(0);
                                if(joResponse!=null){
                                    joResponse = joResponse.optJSONObject("location");
                                    if(joResponse!=null){
                                        JSONObject poz = joResponse.optJSONObject("displayPosition");
                                        if(poz!=null){
                                            // Built only for the log line: latitude 52.5 and
                                            // longitude 13.4 give "52.5x13.4".
                                            String sgeo = String.valueOf(poz.optDouble("latitude"))+"x"+String.valueOf(poz.optDouble("longitude"));
                                            place.lat = poz.optDouble("latitude");
                                            place.lng = poz.optDouble("longitude");
                                            Log.e("Geolocation:%@", sgeo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    dismissProgress();
                    if(citylistener!=null){
                        citylistener.onCitySelected(place);
                    }
                    dismissFragment();
                }
            };
            ApiRequest req = new ApiRequest(response);
            req.lookUpPlace(place.idPlace);
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Called once per selection, just before the screen closes.
     */
    public interface  onCitySugestionListener{
         void onCitySelected(HerePlace place);
    }

}
