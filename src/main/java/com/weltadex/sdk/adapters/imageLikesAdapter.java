/*
 * Shows a list of FavoriteItem records in a RecyclerView, one likecell row each, with the user
 * name, the about text and an image. Binding stores the row position in the root view's tag and
 * makes the adapter that view's click listener, so onClick turns a tap into an onSelect call
 * carrying that position. Images load through Volley ImageRequests on the Session shared queue,
 * and each holder remembers its latest request so a rebind cancels it. setArray replaces the list
 * reference only, so redraws depend on the caller notifying the adapter.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.FavoriteItem;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class imageLikesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  View.OnClickListener{
    private Context _context;
    private ArrayList<FavoriteItem> likelist;

    /**
     * Stays null until setOnAdapterEvent runs; row taps are ignored until then.
     */
    protected onAdapterEvent _listener;

    @Override
    public void onClick(View view) {
        if (_listener != null) {
            // Reads back the Integer position written by the most recent onBindViewHolder for this
            // row.
            Integer position = (Integer)view.getTag();
            _listener.onSelect(position);
        }
    }


    public void setOnAdapterEvent(onAdapterEvent listener) {
        _listener = listener;
    }

    public imageLikesAdapter(Context context, ArrayList<FavoriteItem> list){
        _context = context;
        likelist = list;
    }

    /**
     * No notify call is made here; getItemCount and subsequent binds simply read the new list.
     */
    public void setArray(ArrayList<FavoriteItem> list){
        likelist = list;
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means one shared holder pool for every position.
        return 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated view is not attached here, because RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.likecell, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder vh = (MyViewHolder)holder;
        vh.rootView.setTag(position);
        vh.rootView.setOnClickListener(this);
        FavoriteItem savedItem = likelist.get(position);
        vh.username.setText(savedItem.username);
        vh.about.setText(savedItem.about);

        final String imageUrl = savedItem.imageSrc;
        final ImageView mImageView = vh.profileImage;
        // Only items with nsfw equal to 0 request imageSrc. Any other value shows the banpicture
        // placeholder instead.
        // A request left by an earlier bind of this holder is cancelled first, so its late reply
        // cannot overwrite this row's image.
        if (vh.imageRequest != null) vh.imageRequest.cancel();
        if(savedItem.nsfw == 0) {
            // Clearing the image first stops a reused holder from showing the previous item's
            // image during the load.
            mImageView.setImageBitmap(null);
            // Volley decodes the reply to at most 800 by 800 pixels before it reaches onResponse.
            vh.imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mImageView.setImageBitmap(response);
                }
            }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure only a log line is written, and the view stays empty.
                    Log.e("Image error:", imageUrl+"=>" + error.toString());
                }
            });
            Session.getSharedInstance().addToRequestQueue(vh.imageRequest);
        }else{
            vh.profileImage.setImageResource(R.drawable.banpicture);
        }

    }

    @Override
    public int getItemCount() {
        // likelist must not be null, since its size is read without a check.
        return likelist.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView about;
        public View rootView;
        public ImageView profileImage;
        /**
         * Set on each bind that starts a request, so the following bind can cancel it.
         */
        ImageRequest imageRequest;

        public MyViewHolder(View view) {
            super(view);
            rootView = view;
            username = (TextView)view.findViewById(R.id.username);
            about = (TextView)view.findViewById(R.id.about);
            profileImage = (ImageView)view.findViewById(R.id.image);
        }
    }

}
