/*
 * Lists Alert notifications in a ListView, with an extra load-more row after the last alert while
 * loadMore is true. loadMore is true from construction until enableLoadMore(false). Drawing that
 * extra row calls the listener's onLoadMore, so paging follows the row being drawn. Alert rows tag
 * their clickable area with the position so onClick can report it through onSelect. Each alert row
 * shows its title, message, date text, a background chosen by isNew, and a thumbnail loaded
 * through Volley on the Session queue.
 */
package com.weltadex.sdk.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Alert;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class notificationAdapter extends BaseAdapter implements  View.OnClickListener{
    private ArrayList<Alert> notificationList;
    private boolean loadMore = false;

    /**
     * Null until setOnAdapterEvent is called; both taps and load-more requests are skipped while
     * it is null.
     */
    protected onAdapterEvent _listener;

    @Override
    public void onClick(View view) {
        if (_listener != null) {
            Integer position = (Integer)view.getTag();
            _listener.onSelect(position);
        }
    }


    public void setOnAdapterEvent(onAdapterEvent listener) {
        _listener = listener;
    }

    public notificationAdapter(ArrayList<Alert> list){
        notificationList = list;
        loadMore = true;
    }

    @Override
    public int getCount() {
        if (notificationList != null) {
            if (loadMore){
                // extra row for the "load more" cell
                return notificationList.size() + 1;
            }
            return notificationList.size();
        }else{
            return 0;        }
    }

    public void enableLoadMore(boolean enable){
        loadMore = enable;
    }

    @Override
    public Object getItem(int position) {
        // The load-more position equals the list size, so it returns null.
        if (position < notificationList.size()){
            return notificationList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // onLoadMore fires every time this row is drawn, so the listener may get repeated calls
        // for one page.
        if (position == notificationList.size()) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loadmore, parent, false);
            if (_listener != null) {
                _listener.onLoadMore();
            }
            return convertView;
        }

        // convertView is ignored, and each call inflates a fresh alertcell.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alertcell, parent, false);
        View clickable = convertView.findViewById(R.id.clickable);
        clickable.setTag(position);
        clickable.setOnClickListener(this);
        Alert alert = notificationList.get(position);

        // Alerts that are not new get the green colour resource; new ones get white.
        if (!alert.isNew){
            convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.green));
        }else{
            convertView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.white));
        }

        TextView title = (TextView)convertView.findViewById(R.id.title);
        title.setText(alert.title);
        TextView message = (TextView)convertView.findViewById(R.id.message);
        message.setText(alert.message);
        TextView data = (TextView)convertView.findViewById(R.id.data);
        data.setText(alert.dateText);

        final String imageUrl = alert.imageUrl;
        final ImageView mImageView = (ImageView)convertView.findViewById(R.id.image);

        // No earlier request is cancelled, because each draw creates a new ImageView that only its
        // own request updates.
        final ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mImageView.setImageBitmap(response);
            }
        }, 800,800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Image error:", imageUrl+"=>" + error.toString());
            }
        });
        Session.getSharedInstance().addToRequestQueue(imageRequest);

        return convertView;
    }
}
