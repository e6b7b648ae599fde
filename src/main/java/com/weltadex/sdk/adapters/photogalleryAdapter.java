/*
 * Shows a grid of images backed by a list of ImageUrl, plus one extra cell that is not in the
 * list. Adapter position 0 is that extra cell, and position n shows list entry n-1.
 * getItemViewType picks the layout and onCreateViewHolder inflates it. onBindViewHolder tags each
 * cell's root view with its position as a string and routes clicks to onClick, which parses the
 * tag and passes the adapter position to the registered onAdapterEvent. Images load through Volley
 * ImageRequests queued on the shared Session, with one request kept per holder.
 */
package com.weltadex.sdk.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ImageUrl;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class photogalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Receives onSelect with the adapter position, not the list index. While it is null, clicks
     * are ignored.
     */
    protected onAdapterEvent listener;
    private ArrayList<ImageUrl> imagelist = new ArrayList<>();

    @Override
    public void onClick(View view) {
        if (listener != null)
        {
            // onBindViewHolder sets the tag with String.valueOf(position), so it parses back to
            // the adapter position. 0 is the extra cell, and image i of imagelist arrives as i+1.
            int position = Integer.parseInt((String) view.getTag());
            listener.onSelect(position);
        }
    }

    public class ImageCellHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView cellImage;
        /**
         * The last request queued for this holder, kept so that a later bind can cancel it.
         */
        ImageRequest imageRequest;

        public ImageCellHolder(View view) {
            super(view);

            rootView = view;
            cellImage = (ImageView) view.findViewById(R.id.image);
        }
    }

    /**
     * Replaces the list reference without copying and does not refresh the view, so the caller has
     * to notify the adapter afterwards.
     */
    public void setArray(ArrayList<ImageUrl> array){
        imagelist = array;
    }

    public class ImageAddMoreCellHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public ImageAddMoreCellHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // View type 1 from getItemViewType means an image cell. Any other value, which here is
        // only 0, gets the extra cell.
        if (viewType == 1){
            View cellLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.squareimagecell, viewGroup, false);
            return new ImageCellHolder(cellLayoutView);
        }
        View cellLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.squareaddmorecell, viewGroup, false);
        return new ImageAddMoreCellHolder(cellLayoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Position 0 is always the extra cell, as in getItemViewType, so the holder here is the
        // ImageAddMoreCellHolder made for type 0.
        if (position == 0)
        {
            ImageAddMoreCellHolder holder = (ImageAddMoreCellHolder) viewHolder;
            holder.rootView.setTag(String.valueOf(position));
            holder.rootView.setOnClickListener(this);
            return;
        }
        ImageCellHolder holder = (ImageCellHolder) viewHolder;
        holder.rootView.setTag(String.valueOf(position));
        holder.rootView.setOnClickListener(this);

        // Offset by one because the extra cell takes position 0. For example, position 3 reads
        // imagelist index 2.
        final ImageUrl url = imagelist.get(position-1);
        final ImageView mImageView = holder.cellImage;
        // A request left by an earlier bind of this holder is cancelled first, so its late reply
        // cannot overwrite this image.
        if (holder.imageRequest != null) holder.imageRequest.cancel();
        // Clears the bitmap a recycled holder still shows, so the cell stays blank until the new
        // reply arrives.
        mImageView.setImageBitmap(null);
        // Decodes to at most 600 by 600 pixels with CENTER scaling and no Bitmap config. A failure
        // is only logged, and the cell stays blank.
        holder.imageRequest = new ImageRequest(url.url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mImageView.setImageBitmap(response);
            }
        }, 600, 600, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Image error:", url.url+"=>" + error.toString());
            }
        });

        // Each bind queues a new request through the shared session queue.
        Session.getSharedInstance().addToRequestQueue(holder.imageRequest);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        return 1;
    }

    @Override
    public int getItemCount() {
        // One more than the list size to make room for the extra cell, so an empty list still
        // shows one cell.
        return imagelist.size() + 1;
    }

    public void setOnAdapterListener(onAdapterEvent _listener)
    {
        listener = _listener;
    }
}
