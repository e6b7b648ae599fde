/*
 * Wizard step for picking extra photos. A tap on the preview opens multipleSelectFragment. The
 * images it returns replace the session's UserUpdate.morePhotos and are drawn as thumbnails,
 * followed by numbered placeholder cards up to nine slots. Next starts one background upload per
 * photo, each a "photos" POST of type "album", then moves straight to wizardCityFragment without
 * waiting for any of them. Back dismisses the step.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.CardNumberView;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.ImagePreviewGroup;
import com.weltadex.sdk.util.ImageUrl;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.UserUpdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing the callback lets multipleSelectFragment hand the chosen images back through
 * onSelectImages.
 */
public class addMoreFragment extends baseFragment implements multipleSelectFragment.onSelectMultipleImages {

    public addMoreFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.wizardaddmore, container, false);
        ImageView preview = (ImageView)v.findViewById(R.id.preview);
        preview.setOnClickListener(this);
        Button next = (Button)v.findViewById(R.id.next);
        next.setOnClickListener(this);
        TextView back = (TextView)v.findViewById(R.id.back);
        back.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.preview){
            multipleSelectFragment frg = new multipleSelectFragment();
            frg.setOnSelectMultipleImageListener(this);
            pushFragment(frg);
        }
        else if(id==R.id.next){
            Session session = Session.getSharedInstance();
            UserUpdate update = session.getUserUpdate();
            // A null or empty selection skips the upload, but the wizard still advances.
            if(update.morePhotos!=null && update.morePhotos.size()>0){
                // trimitem photos catre api
                for(ImageUrl url : update.morePhotos) {
                    // Copied to a local so the anonymous thread can capture it.
                    String imagePath = url.url;
                    // Each photo gets its own thread, so uploads run at the same time and finish
                    // in no fixed order. ApiRequest(null) means no reply is handled, and a failed
                    // upload is only logged.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A photo too large for the memory left is skipped instead of
                            // ending the app.
                            try {
                                Bitmap bm = BitmapFactory.decodeFile(imagePath);
                                // decodeFile gives null for a file it cannot read; that photo is
                                // skipped without a request.
                                if (bm != null) {
                                    int width = bm.getWidth();
                                    int height = bm.getHeight();
                                    // Wide photos are capped at 1500 px and keep their aspect
                                    // ratio. For example, 3000x2000 gives a ratio of 1.5 and
                                    // becomes 1500x1000. Narrower photos keep their size.
                                    if (width > 1500) {
                                        float ratio = (float) (width * 1.0) / height;
                                        width = 1500;
                                        height = Math.round( width/ratio);
                                    }

                                    JSONArray myArray = new JSONArray();

                                    String encodedImage = ImageUtil.convert(Bitmap.createScaledBitmap(bm, width, height, false));

                                    // Each request carries a one-element photos array, so a
                                    // selection of n photos makes n separate POSTs.
                                    myArray.put(encodedImage);
                                    ApiRequest request = new ApiRequest(null);
                                    JSONObject args = new JSONObject();
                                    try {
                                        args.put("site_id", ConfigSdk.site_id);
                                        args.put("user_id", Session.getSharedInstance().getUserid());
                                        args.put("photos", myArray);
                                        args.put("type", "album");
                                        request.call("photos", ApiRequest.POST, args);
                                    } catch (Exception e) {
                                        Log.e("Eroare photo", e.toString());
                                    }

                                }

                            } catch (OutOfMemoryError e) {
                                Log.e("Eroare photo", e.toString());
                            }
                        }
                    }).start();
                }
            }
            // Pushed right after the threads start, so the next step opens while uploads may still
            // be running.
            pushFragment(new wizardCityFragment());
        }
        else if(id==R.id.back){
            dismissFragment();
        }
    }

    @Override
    public void onSelectImages(ArrayList<ImageUrl> results) {
        // Relies on this fragment's view existing when the selection comes back.
        ImagePreviewGroup preview = (ImagePreviewGroup)getView().findViewById(R.id.galerypreview);
        preview.removeAllViews();
        Session session = Session.getSharedInstance();
        UserUpdate update = session.getUserUpdate();
        // Replaces any earlier selection rather than adding to it; 10 is only the initial
        // capacity.
        update.morePhotos = new ArrayList<ImageUrl>(10);
        for(int i=0;i<results.size();i++) {
            ImageUrl url = results.get(i);
            update.morePhotos.add(url);
            ImageView v = new ImageView(getContext());
            Drawable d = getResources().getDrawable(R.drawable.rounded);
            v.setBackground(d);
            // 150 is passed to ImageUtil.scaleBitmap for every thumbnail.
            final int maxWidth=150;
            Bitmap bm = BitmapFactory.decodeFile(url.url);
            // If the file cannot be decoded, the ImageView is still added empty, so the slot count
            // stays in step with the selection.
            if(bm!=null)
                v.setImageBitmap(ImageUtil.scaleBitmap(bm,maxWidth));
            preview.addView(v);
        }
        // Pads the grid to nine slots. With 3 images, cards numbered 4 to 9 follow; with nine or
        // more images, no cards are added.
        for(int i=results.size();i<9;i++) {
            TextView v = new TextView(getContext());
            v.setText(String.valueOf(i+1));
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
            v.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            Drawable d = getResources().getDrawable(R.drawable.rounded);
            v.setBackground(d);
            // The card is what goes into the grid, numbered with its one-based slot position.
            CardNumberView card = new CardNumberView(getContext());
            card.number = i+1;
            preview.addView(card);
        }
    }

}
