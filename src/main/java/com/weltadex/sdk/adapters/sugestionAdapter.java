/*
 * Shows HerePlace suggestions as "city, country" labels with the country part in bold. It reports
 * a tapped row's position to an onAdapterEvent listener through the string tag set at bind time,
 * and getItem lets the listener map that position back to the place. setArray replaces the backing
 * list.
 */
package com.weltadex.sdk.adapters;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class sugestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public onAdapterEvent listener;

    @Override
    public void onClick(View view) {
        // The tag is parsed before the null check. Every bound row gets its tag in
        // onBindViewHolder.
        int position = Integer.valueOf((String) view.getTag());

        if (listener != null)
            listener.onSelect(position);
    }

    public class SugestionHolder extends RecyclerView.ViewHolder{
        public TextView sugestion;
        public View rootView;

        public SugestionHolder(View view)
        {
            super(view);

            sugestion = (TextView) view.findViewById(R.id.suggestion);
            rootView = view;
        }
    }

    protected ArrayList<HerePlace> suggestions = new ArrayList<>(10);


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View cellLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sugestioncell, viewGroup, false);
        return new SugestionHolder(cellLayoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // An out-of-range position leaves the holder unbound instead of throwing.
        if (position < 0 || position >= suggestions.size())
            return;

        HerePlace item = suggestions.get(position);
        SugestionHolder holder = (SugestionHolder) viewHolder;

        String name = item.city + ", " + item.country;
        SpannableStringBuilder label = new SpannableStringBuilder(name);
        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
        // The span starts past the city and the two-character ", " separator. For example, city
        // "Paris" and country "France" give "Paris, France", and the span 7 to 13 bolds "France".
        label.setSpan(
                bold,
                item.city.length()+2,
                name.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        holder.sugestion.setText(label);
        holder.rootView.setTag(String.valueOf(position));
        holder.rootView.setOnClickListener(this);
    }

    public HerePlace getItem(int position)
    {
        // Returns null for any position outside the list, so callers must check the result.
        if (position >=0 && position < suggestions.size())
            return suggestions.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public void setArray(ArrayList<HerePlace> _array)
    {
        // A null array is ignored and the previous list kept. Otherwise the reference is replaced,
        // and the caller must refresh the view.
        if (_array != null)
            this.suggestions = _array;
    }
}
