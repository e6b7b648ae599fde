/*
 * Shows phone albums in a RecyclerView, one cell per album with a cover decoded from a file path,
 * the album name and its photo count. Each bound row carries its position as a String tag, and the
 * adapter itself is the click listener, so a tap is turned back into a list index and passed to
 * the onAdapterEvent listener's onSelect. setArray swaps the backing list without notifying the
 * view, so callers refresh the RecyclerView themselves.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.PhoneAlbum;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class albumImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Caches the cell's cover, name and count views, plus the root view that receives the click
     * tag and listener.
     */
    public class AlbumHolder extends  RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView count;
        public View rootView;

        public AlbumHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.albumphoto);
            this.name = (TextView) view.findViewById(R.id.name);
            this.count = (TextView) view.findViewById(R.id.count);
            this.rootView = view;
        }
    }

    /**
     * Held by reference, so changes the owner makes to this list show up on the next bind.
     */
    private ArrayList<PhoneAlbum> imageList;
    public Context context;

    public albumImageAdapter(ArrayList<PhoneAlbum> arr) {
        this.imageList = arr;
    }
    public onAdapterEvent listener;

    @Override
    public void onClick(View v) {
        // The tag is the String stored in onBindViewHolder, so parsing it gives the adapter
        // position; for example tag "3" selects the fourth album.
        int index = Integer.parseInt((String) v.getTag());
        if (this.listener != null)
            this.listener.onSelect(index);
    }

    public void setArray(ArrayList<PhoneAlbum> arr) {
        this.imageList = arr;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.albumphotocell, parent, false);
        return new AlbumHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AlbumHolder myHolder = (AlbumHolder) holder;
        final PhoneAlbum image = imageList.get(position);
        // decodeFile returns null when the file cannot be decoded, and in that case the image view
        // is not updated.
        Bitmap bmap = BitmapFactory.decodeFile(image.getCoverUri());
        if ( bmap != null) {
            myHolder.image.setImageBitmap(ImageUtil.scaleBitmap(bmap));
        }
        // Stored as a String to match the Integer.parseInt in onClick.
        myHolder.rootView.setTag(String.valueOf(position));
        myHolder.rootView.setOnClickListener(this);
        myHolder.name.setText(image.getName());
        // The count shown is the size of the album's photo list.
        myHolder.count.setText(String.valueOf(image.getAlbumPhotos().size()));
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }

    public void setOnAdapterEvent(onAdapterEvent l) {
        this.listener = l;
    }
}
