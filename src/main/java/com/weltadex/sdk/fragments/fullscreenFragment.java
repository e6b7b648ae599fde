/*
 * Shows the bitmap the caller set in image across the whole screen; tapping the image closes the
 * fragment.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltadex.sdk.R;

public class fullscreenFragment extends baseFragment {

    /**
     * Read once in onCreateView, so it must be set before the fragment is shown. Later changes do
     * not reach the view.
     */
    public Bitmap image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        View rootview=inflater.inflate(R.layout.fullscreenfragment,container,false);

        ImageView img = (ImageView) rootview.findViewById(R.id.image);
        img.setOnClickListener(this);
        img.setImageBitmap(this.image);

        return rootview;
    }

    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.image)
        {
            this.dismissFragment();
        }
    }
}
