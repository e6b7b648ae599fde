/*
 * Shows local image files in a RecyclerView and lets the user pick up to limitPhotos of them,
 * which is 9 unless setPhotoLimit changes it. selectedImages holds the picked positions in tap
 * order. onClick toggles a position and reports the new count to the onMultipleSelectImages
 * listener, onBindViewHolder redraws the check mark from that list, and getImageList maps the
 * positions back to ImageUrl entries. Each bind decodes the file from disk and scales it to at
 * most 150 pixels wide.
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
import com.weltadex.sdk.util.ImageUrl;

import java.util.ArrayList;

public class multipleImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements  View.OnClickListener{
    protected int limitPhotos;
    private ArrayList<ImageUrl> imageList;
    /**
     * Positions in imageList, in the order they were picked; a repeat tap removes a position, so
     * no position is stored twice.
     */
    protected ArrayList<Integer> selectedImages = new ArrayList<Integer>();
    public Context context;


    @Override
    public void onClick(View view) {
        // The tag is the position as a String, set in onBindViewHolder.
        int pos = Integer.parseInt((String)view.getTag());
        for(int t = 0; t < selectedImages.size(); t++){
            // A tap on an already selected position deselects it, tells the listener the new count
            // and returns early.
            if (selectedImages.get(t) == pos){
                view.findViewById(R.id.check).setVisibility(View.GONE);
                selectedImages.remove(t);
                if (listener != null) listener.onSelectImagesCount(selectedImages.size());
                return;
            }
        }
        // At the limit, a new tap selects nothing, but the listener still gets the unchanged
        // count; with a limit of 9 and 9 picked, the tenth tap reports 9.
        if (selectedImages.size() < limitPhotos) {
            view.findViewById(R.id.check).setVisibility(View.VISIBLE);
            selectedImages.add(pos);
        }
        if (listener != null){
            listener.onSelectImagesCount(selectedImages.size());
        }
    }

    public interface onMultipleSelectImages{
        void onSelectImagesCount(int count);
    }

    public onMultipleSelectImages listener;

    public multipleImageAdapter(ArrayList<ImageUrl> images){
        imageList = images;
        limitPhotos = 9;
    }

    public void setArray(ArrayList<ImageUrl> images){
        // Selections are reset, since the old positions would index into the new list.
        selectedImages = new ArrayList<Integer>();
        imageList = images;
    }

    public void setPhotoLimit(int photoLimit){
        limitPhotos = photoLimit;
    }

    public ArrayList<ImageUrl> getImageList(){
        // The capacity of 9 is only the starting size; the list grows if more positions are
        // selected.
        ArrayList<ImageUrl> newlist = new ArrayList<ImageUrl>(9);
        for(int t = 0; t < selectedImages.size(); t++){
            int index = selectedImages.get(t);
            // Results follow selection order, not list order; picking 4 and then 1 returns image 4
            // first.
            ImageUrl image = imageList.get(index);
            newlist.add(image);
        }
        return newlist;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.imagecell, parent, false);
        return new ImageHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageHolder vh = (ImageHolder)holder;
        ImageUrl imageUrl = imageList.get(position);
        try {
            // decodeFile returns null for an unreadable file. That case, and any caught error
            // including OutOfMemoryError, leaves the view with whatever bitmap the holder last
            // showed.
            Bitmap bm = BitmapFactory.decodeFile(imageUrl.url);
            if (bm != null) {
                bm = scaleBitmap(bm);
                vh.image.setImageBitmap(bm);
            }
        }catch(OutOfMemoryError error){

        }catch(Exception e){

        }
        vh.rootView.setTag(String.valueOf(position));
        vh.rootView.setOnClickListener(this);
        // The check mark is hidden first because holders are reused across positions; it is shown
        // again only if this position is selected.
        vh.checked.setVisibility(View.GONE);
        for(int t = 0; t < selectedImages.size(); t++){
            if (selectedImages.get(t) == position){
                vh.checked.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {

        return imageList.size();
    }

    public class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public View rootView;
        public TextView checked;
        public ImageHolder(View view) {
            super(view);
            image = (ImageView)view.findViewById(R.id.image);
            checked = (TextView)view.findViewById(R.id.check);
            rootView = view;
        }
    }

    // Scales the bitmap down to at most 150px wide, keeping its aspect ratio
    private Bitmap scaleBitmap(Bitmap source){

        int width = source.getWidth();
        int height = source.getHeight();
        // Example: a 600 by 400 image gives a ratio of 1.5 and becomes 150 by 100. An image 150
        // pixels wide or narrower is passed to createScaledBitmap at its own size.
        if (width > 150) {
            float ratio = (1.0f * width) / height;
            width = 150;
            height = Math.round(width / ratio);
        }
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    public void setOnMultipleSelect(onMultipleSelectImages _listener){
        listener = _listener;
    }

}
