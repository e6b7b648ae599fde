/*
 * A view group that asks the banner endpoint for one banner and shows it in a single full-size
 * ImageView child. bannerRequest sends device, app name and the session user id, with this view as
 * the response handler. onResponse reads the rezultate object and loads its contentUrl with the
 * session's Volley ImageLoader for type 1 or with Glide for type 2, then tells the listener the ad
 * loaded. When there is no banner it zeroes width and height and reports an empty slot instead.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class GDBannerView extends ViewGroup implements ApiRequest.onResponse, View.OnClickListener {

    public interface onGDBannerListener {
        public void onAddLoaded(GDBannerView banner);
        public void onAddSlotEmpty(GDBannerView banner);
    }

    protected onGDBannerListener    _listener;
    protected ApiRequest            request;
    protected boolean               bHasImage;
    protected ImageView             imgView;
    /**
     * Written only by a response with a non-empty contentUrl and read on click, so it stays null
     * until such a response arrives.
     */
    protected String                 link;
    protected int                  bannerid;
    protected Context              _context;
    /**
     * Public size fields; onResponse sets both to 0 when the server returns no banner.
     */
    public int                     width;
    public int                     height;


    public GDBannerView(Context context) {
        super(context);
        _context = context;
        initThis(context);
    }

    public GDBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        initThis(context);
    }

    public GDBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        initThis(context);
    }

    /**
     * Shared by all three constructors. It adds the one ImageView that onLayout and onResponse
     * work on, and makes the group its own click listener.
     */
    protected void initThis(Context context) {

        imgView = new ImageView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        imgView.setLayoutParams(lp);
        addView(imgView);
        setOnClickListener(this);

    }

    protected void bannerRequest() {

        // A fresh ApiRequest is made on each call, with this view as its handler, so the result
        // arrives in onResponse below.
        request = new ApiRequest(this);
        JSONObject obj = new JSONObject();

        try {
            obj.put("device", "android");
            obj.put("app", ConfigSdk.appName);
            obj.put("userid", Session.getSharedInstance().getUserid());
            request.callBanners("getBanner", ApiRequest.POST,obj);
        } catch (Exception ex) {
            Log.e("Exception ", ex.getLocalizedMessage());
        }
    }

    /**
     * bHasImage is set in the type 1 loader callback and when a type 2 load starts. Until then the
     * child gets no layout call here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.e("On layout:", String.valueOf(changed));
        if(bHasImage) {
            int lf = getPaddingLeft();
            int rf = getPaddingRight();
            int topf = getPaddingTop();
            int bottomf = getPaddingBottom();

            int measuredHeight = getMeasuredHeight();
            int measuredWidth = getMeasuredWidth();

            // The child fills the measured size minus padding. For example, 600x100 with 8 pixels
            // of padding on every side gives a child box from (8,8) to (592,92).
            imgView.layout(lf, topf, measuredWidth-rf, measuredHeight-bottomf);
        }
    }


    @Override
    public void onResponse(String endpoint, int method,JSONObject json) {

        Log.e("GDBANNERVIEW", json.toString());
        // A missing rezultate object and an empty contentUrl both end in the empty-slot branches
        // below. optString gives an empty string for a missing contentUrl, so equals never sees
        // null.
        JSONObject objects = json.optJSONObject("rezultate");
        if(objects!=null) {

            String url = objects.optString("contentUrl");
            if(!url.equals("")) {

                this.link = objects.optString("link");
                // Types other than 1 and 2 load no image but still report onAddLoaded to the
                // listener.
                int type = objects.optInt("tip");
                this.bannerid = objects.optInt("id");

                if (type == 1) {
                    // The previous bitmap is cleared first, so a reused view does not show the old
                    // banner while the new one loads.
                    imgView.setImageBitmap(null);
                    Session.getSharedInstance().imageLoader.get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Log.e("Save image banner view", "GDBannerView");
                            // Volley may call this first with isImmediate true and a null bitmap
                            // when the image is not cached. bHasImage can therefore become true
                            // before a second call brings the real bitmap.
                            imgView.setImageBitmap(response.getBitmap());
                            bHasImage = true;
                            requestLayout();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed download is only logged and leaves the child without a
                            // bitmap.
                            Log.e("Image error:", "GDBannerView");
                        }
                    }, 600, 100, ImageView.ScaleType.CENTER);
                } else if (type == 2) {
                    Uri uri = Uri.parse(url);
                    Log.e("URI:",uri.toString());

                    imgView.setImageBitmap(null);
                    // Glide waits for the child's size, so the child is laid out first.
                    bHasImage = true;
                    requestLayout();
                    Glide.with(_context).load(uri).into(imgView);

                }
                // The listener is told as soon as the load has started, not when the image has
                // arrived.
                if(_listener!=null)
                    _listener.onAddLoaded(this);
            } else
            {
                // The rezultate object is present but has no content URL, which is treated the
                // same as a missing object.
                width = 0;
                height = 0;
                if(_listener!=null)
                    _listener.onAddSlotEmpty(this);
            }
        } else
        {
            width = 0;
            height = 0;
            if(_listener!=null)
                _listener.onAddSlotEmpty(this);
        }

    }

    /**
     * Set the listener before the response arrives; a response that finds no listener still
     * updates the view but is not reported.
     */
    public void setOnGDBannerListener(onGDBannerListener listener) {
        _listener = listener;
    }

    /**
     * The link "[premium]" posts a MessageEvent with type 1. Other links are offered through a
     * share chooser, and a null link does nothing.
     */
    @Override
    public void onClick(View v) {

        // Putting the literal first keeps a null link out of the premium branch.
        if("[premium]".equals(link)) {
            MessageEvent ev = new MessageEvent();
            ev.type = 1;
            EventBus.getDefault().post(ev);
        } else {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (link != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Open");
                shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                _context.startActivity(Intent.createChooser(shareIntent, "Open"));
            }
        }
    }
}
