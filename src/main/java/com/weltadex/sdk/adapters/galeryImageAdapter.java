/*
 * Pages through images in a ViewPager, inflating one page per position and loading the image's
 * thumb URL through the shared Session request queue. Images whose nsfw is not 0 show the
 * banpicture drawable instead, and images flagged isBlurred are blurred with GaussianBlur at
 * radius 20 before display. Each page's ImageView passes its touches to a GestureDetector. The
 * pager adds and removes pages through instantiateItem and destroyItem.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.GaussianBlur;
import com.weltadex.sdk.util.Image;
import com.weltadex.sdk.util.Session;

import java.util.ArrayList;

public class galeryImageAdapter extends PagerAdapter {
    /**
     * May be null, in which case getCount reports zero pages.
     */
    ArrayList<Image> _arrImages;
    Context mContext;
    LayoutInflater mLayoutInflater;

    public galeryImageAdapter(Context context, ArrayList<Image> arrImages) {
        this.mContext = context;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._arrImages = arrImages;
    }

    @Override
    public int getCount() {
        if (_arrImages != null)
            return _arrImages.size();
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page root as the key, so identity comparison
        // matches each view to its key; the cast expects the imagepageritem root to be a
        // RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.imagepageritem, container, false);
        ImageView mImageView = (ImageView) itemView.findViewById(R.id.image);
        // Loads the image at this position by its thumb URL.
        final Image image = _arrImages.get(position);
        String imageUrl = image.thumb;
        // Only nsfw 0 sends a request; the reply callback writes to the ImageView of the page that
        // made it.
        if (image.nsfw == 0) {
            ImageRequest imageRequest = new ImageRequest(imageUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // Blurring happens in the response callback before the bitmap is
                            // shown, with true passed to render.
                            if (image.isBlurred) {
                                GaussianBlur blur = new GaussianBlur(mContext);
                                blur.setRadius(20);
                                mImageView.setImageBitmap(blur.render(response, true));
                            } else {
                                mImageView.setImageBitmap(response);
                            }
                        }
                    }, 800, 800, ImageView.ScaleType.CENTER, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("Image error:", imageUrl + "=>" + error.toString());
                        }
                    });
            Session.getSharedInstance().addToRequestQueue(imageRequest);
        } else {
            mImageView.setImageResource(R.drawable.banpicture);
        }

        // Every callback returns true, so the detector claims the gesture from its first down
        // event; a double tap is only logged.
        class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector keep receiving the rest of the
                // gesture, which it needs to see double taps.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.e("OnDoubleTapListener", "onDoubleTap");
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mContext, new SimpleOnGestureListener());

        // Returning the detector's result makes the ImageView consume the touches the detector
        // handles.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The page is added to the container before it is returned as the key for this position.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view from instantiateItem, so it can be removed from the container
        // directly.
        container.removeView((View) object);
    }
}
