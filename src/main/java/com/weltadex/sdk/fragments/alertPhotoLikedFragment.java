/*
 * Shows one "photo liked" alert: the alert text, the other user's thumbnail and the liked photo.
 * The caller fills the public fields before pushing the fragment, and onCreateView reads them once
 * to build the view. Each image is downloaded through the shared request queue, unless its flag is
 * nonzero, in which case a local placeholder is shown instead. Back dismisses the screen, and
 * tapping the profile opens the detail screen for userid.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Session;

public class alertPhotoLikedFragment extends baseFragment {
    /**
     * These values are assigned directly by the caller before the fragment is pushed, as
     * alertFragment.onSelect does, and are not read from arguments.
     */
    public String likedPhoto;
    public int likeduserid;
    public String userThumb;
    public String text;
    /**
     * A nonzero tonsfw swaps the liked photo for banpicture, and a nonzero nsfw swaps the
     * thumbnail for photoban. In both cases the download is skipped.
     */
    public int tonsfw;
    public int nsfw;
    public int userid;

    /**
     * The system needs a public no-argument constructor to recreate a fragment.
     */
    public alertPhotoLikedFragment(){
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Calling the base onCreate resets the base flags savedState and needsDissmisingFragment
        // every time the view is built.
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.alertphotoliked, container, false);

        TextView backView = view.findViewById(R.id.back);
        backView.setOnClickListener(this);
        // Below Jelly Bean, the back label's typeface is loaded from the fontawesome asset.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Typeface fontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (fontAwesome != null) {
                backView.setTypeface(fontAwesome);
            }
        }
        TextView title = view.findViewById(R.id.title);
        title.setText(Html.fromHtml("Photo liked"));

        view.findViewById(R.id.profile).setOnClickListener(this);
        TextView textMessage = view.findViewById(R.id.alertmessage);

        // The alert text is rendered as HTML. When it is null, the message view keeps its layout
        // text.
        if(text != null){
            textMessage.setText(Html.fromHtml(text));
        }

        final String imageUrl = userThumb;
        final ImageView profilePhoto = view.findViewById(R.id.profilephoto);
        if(nsfw == 0){
            // The thumbnail is decoded no larger than 60 by 60, and a failure is only logged.
            ImageRequest request = new ImageRequest(imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            profilePhoto.setImageBitmap(bitmap);
                        }
                    }, 60, 60, ImageView.ScaleType.CENTER, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Image error:",imageUrl +"=>"+error.toString());
                        }
                    });
            Session.getSharedInstance().addToRequestQueue(request);
        }else {
            profilePhoto.setImageResource(R.drawable.photoban);
        }

        final ProgressBar progressBar = view.findViewById(R.id.progressbar);
        final ImageView albumImageView = view.findViewById(R.id.albumphoto);
        if(tonsfw == 0){
            // The progress bar is visible only while the liked photo downloads, and both the
            // success and error paths hide it again.
            progressBar.setVisibility(View.VISIBLE);
            final String likedPhotoUrl = likedPhoto;
            // The liked photo is decoded no larger than 800 by 800.
            ImageRequest request = new ImageRequest(likedPhoto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            albumImageView.setImageBitmap(bitmap);
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 800, 800, ImageView.ScaleType.CENTER, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Image error:",likedPhotoUrl +"=>"+error.toString());
                            progressBar.setVisibility(View.GONE);
                        }
                    });
            Session.getSharedInstance().addToRequestQueue(request);
        }else {
            albumImageView.setImageResource(R.drawable.banpicture);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.back){
            dismissFragment();
        }else if (id == R.id.profile) {
            // The profile tap opens userid, the alert's user id copied in by the caller, not
            // likeduserid.
            detailFragment d = new detailFragment();
            d.profile =null;
            d.userid =userid;
            pushFragment(d);
        }
    }
}
