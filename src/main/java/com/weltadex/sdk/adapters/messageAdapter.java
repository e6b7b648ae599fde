/*
 * Renders chat messages in a ListView in reverse list order. Each message gets a sent or received
 * bubble with its text, a time or day stamp, an optional photo attachment and a read mark. An
 * attachment with a URL loads through a Volley ImageRequest on the Session queue; otherwise a
 * bitmap already held by the attachment is shown. The shown bitmap is stored as the image view's
 * tag, so onClick can pass it to the onPhotoClicked listener. getItem returns null for every
 * position, so callers reach messages through their own list.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Message;
import com.weltadex.sdk.util.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class messageAdapter extends BaseAdapter implements  View.OnClickListener{
    private ArrayList<Message> _list;

    /**
     * Public and assigned directly; while it is null, photo taps do nothing.
     */
    public onPhotoClicked listener;

    @Override
    public void onClick(View v) {
        // The id test works because getView gives the attachment view the attachimage id before
        // registering this listener.
        if (v.getId() == R.id.attachimage && listener != null){
            // The tag stays null until a bitmap is set, so a tap during loading passes null to
            // onPhoto.
            Bitmap bm = (Bitmap)v.getTag();
            listener.onPhoto(bm);
        }
    }

    public interface onPhotoClicked{
        void onPhoto(Bitmap photo);
    }

    public messageAdapter(Context context, ArrayList<Message> list){
        _list = list;
    }

    /**
     * A null list is ignored and the current list kept.
     */
    public void setArray(ArrayList<Message> list){
        if (list != null){
            _list = list;
        }
    }

    @Override
    public int getCount() {
        if (_list == null || _list.size() == 0)
            return 0;
        return _list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Messages are shown in reverse list order
        int index = _list.size() - position - 1;
        // Example: with 5 messages, position 0 shows index 4 and position 4 shows index 0.
        Message message = _list.get(index);
        // convertView is never reused; every call inflates the layout chosen by whether direction
        // equals "sent", so direction must be non-null.
        if (message.direction.equals("sent")) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.messagecellsend, parent, false);
        }else{
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.messagecellrecv, parent, false);
        }
        if (message.attachment != null){
            RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.relative);
            layout.setVisibility(View.VISIBLE);

            final ImageView mImageView = (ImageView)convertView.findViewById(R.id.attachement);
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(this);
            // After this rename, the row's attachment view answers to attachimage rather than
            // attachement.
            mImageView.setId(R.id.attachimage);
            final ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.progressbar);
            pb.setVisibility(View.VISIBLE);
            final String imageUrl = message.attachment.photoUrl;

            // The progress bar remains visible until the request ends, whether it succeeds or
            // fails.
            if (imageUrl != null) {
                Log.e("URL:", imageUrl);
                final ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        mImageView.setImageBitmap(response);
                        // Storing the bitmap as the tag is what lets onClick hand it to the
                        // listener.
                        mImageView.setTag(response);
                        pb.setVisibility(View.GONE);
                    }
                }, 1200, 1200, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Image error:", imageUrl + "=>" + error.toString());
                        pb.setVisibility(View.GONE);
                    }
                });
                Session.getSharedInstance().addToRequestQueue(imageRequest);
            }else{
                // With neither a URL nor a photo, the image stays empty and the progress bar stays
                // visible.
                if (message.attachment.photo != null) {
                    mImageView.setImageBitmap(message.attachment.photo);
                    mImageView.setTag(message.attachment.photo);
                    pb.setVisibility(View.GONE);
                }
            }
        }else{
            RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.relative);
            layout.setVisibility(View.GONE);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.message);
        textView.setText(message.text);
        TextView dateView = (TextView) convertView.findViewById(R.id.data);
        Date stamp = new Date(message.stamp);
        // DateUtils.isToday checks the millisecond stamp against the device's current day; today
        // shows the hour and minute on a 12-hour clock (hh), and other days show day and month.
        if (DateUtils.isToday(message.stamp)) {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm");
            dateView.setText(format.format(stamp));
        }else{
            SimpleDateFormat format = new SimpleDateFormat("dd/MM");
            dateView.setText(format.format(stamp));
        }

        // Only sent messages marked read in a paid session get the recoloured mark; the null test
        // covers a layout that has no checked view.
        if (message.isRead && message.direction.equals("sent")  && Session.getSharedInstance().isPaid()){
            TextView checked = (TextView)convertView.findViewById(R.id.checked);
            if (checked != null) {
                checked.setTextColor(Color.parseColor("#d4145a"));
            }
        }
        return convertView;
    }
}
