/*
 * Shows a list of Comment records in a RecyclerView, with one commentcell row per comment holding
 * the user name, the text and a profile thumbnail. Binding stores the row position in the root
 * view's tag and makes the adapter that view's click listener, so onClick reads the tag back and
 * passes the position to the onAdapterEvent listener. Thumbnails load through Volley ImageRequests
 * on the Session shared queue, and each holder keeps its latest request so the next bind can
 * cancel it. setArray only swaps the list reference, so the caller must notify the adapter before
 * rows redraw.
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
import com.weltadex.sdk.util.Comment;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class imageCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  View.OnClickListener{
    private Context _context;
    private ArrayList<Comment> commentslist;

    /**
     * Null until setOnAdapterEvent is called; while it is null, row taps do nothing.
     */
    protected onAdapterEvent _listener;

    @Override
    public void onClick(View view) {
        if (_listener != null) {
            // The tag is the Integer stored in onBindViewHolder, which is the position at the time
            // of the last bind.
            Integer position = (Integer)view.getTag();
            _listener.onSelect(position);
        }
    }


    public void setOnAdapterEvent(onAdapterEvent listener) {
        _listener = listener;
    }

    public imageCommentsAdapter(Context context, ArrayList<Comment> list){
        _context = context;
        commentslist = list;
    }

    /**
     * Changes what getItemCount and later binds read but triggers no redraw by itself.
     */
    public void setArray(ArrayList<Comment> list){
        commentslist = list;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so every holder comes from a single pool and can be
        // rebound to any position.
        return 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.commentcell, parent, false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder vh = (MyViewHolder)holder;
        vh.rootView.setTag(position);
        vh.rootView.setOnClickListener(this);
        Comment comment = commentslist.get(position);
        vh.username.setText(comment.userName);
        vh.content.setText(comment.content);
        final String imageUrl = comment.userThumbScr;
        final ImageView mImageView = vh.profileImage;
        // The remote thumbnail loads only when nsfw is 0. Any other value shows the banpicture
        // drawable and sends no request.
        // A request left by an earlier bind of this holder is cancelled first, so its late reply
        // cannot overwrite this row's image.
        if (vh.imageRequest != null) vh.imageRequest.cancel();
        if(comment.nsfw == 0) {
            // Clearing the bitmap first keeps a recycled row from showing the previous comment's
            // picture while the new one loads.
            mImageView.setImageBitmap(null);
            // The reply is decoded to fit within 800 by 800 pixels before onResponse sets it.
            vh.imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mImageView.setImageBitmap(response);
                }
            }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed load is only logged, and the image view stays cleared.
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
        // The list must be non-null, since its size is read directly.
        return commentslist.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView content;
        public View rootView;
        public ImageView profileImage;
        /**
         * Package-private and reassigned on each bind that requests an image; it lets the next
         * bind of this holder cancel the request.
         */
        ImageRequest imageRequest;

        public MyViewHolder(View view) {
            super(view);
            rootView = view;
            username = (TextView)view.findViewById(R.id.name);
            content = (TextView)view.findViewById(R.id.content);
            profileImage = (ImageView)view.findViewById(R.id.profilepicture);
        }
    }

}
