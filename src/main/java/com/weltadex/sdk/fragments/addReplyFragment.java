/*
 * Form for replying in a forum thread. The caller sets the topic title, topicid and replyid before
 * the view is built. Submit POSTs the text to "forum" as type "reply". A reply without an error
 * closes the form; the close button hides the keyboard and dismisses without sending.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;

import org.json.JSONObject;

public class addReplyFragment extends baseFragment {
    /**
     * Shown as the form's heading only; it is not sent.
     */
    public String topic;
    /**
     * Sent as parent_id.
     */
    public int topicid;
    /**
     * Sent as reply_id alongside parent_id.
     */
    public int replyid;
    protected EditText txtReply;
    public addReplyFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v =  inflater.inflate(R.layout.addreplyfragment, container, false);
        TextView txtTopic = (TextView)v.findViewById(R.id.topic);
        txtTopic.setText(topic);
        TextView close = (TextView)v.findViewById(R.id.close);
        close.setOnClickListener(this);
        txtReply = (EditText)v.findViewById(R.id.reply);
        Typeface fontFontAwesome = null;
        // Only below Jelly Bean is the icon font loaded from assets and applied to the reply field
        // and the close label.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
            fontFontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (fontFontAwesome != null) {
                txtReply.setTypeface(fontFontAwesome);
                close.setTypeface(fontFontAwesome);
            }
        }
        Button btnSubmit = (Button)v.findViewById(R.id.submit);
        btnSubmit.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.close){
            hideKeyboard();
            dismissFragment();
        }
        else if(id==R.id.submit){
            // No check on empty text, so an empty reply is still posted.
            String reply = txtReply.getText().toString();
            final String baseurl = "forum";
            ApiRequest r = new ApiRequest(this);
            JSONObject args = new JSONObject();
            try {
                args.put("type","reply");
                args.put("site_id",ConfigSdk.site_id);
                args.put("parent_id",topicid);
                args.put("reply_id",replyid);
                args.put("content",reply);
            }
            catch(Exception e){
                // A JSON error is only logged, and the request still goes out with whatever fields
                // were already set.
                Log.e("Eroare json",e.toString());
            }
            // ApiRequest(this) routes the server reply back to onResponse with endpoint "forum".
            r.call(baseurl, ApiRequest.POST, args);
        }
    }

    @Override
    public void onResponse(String endpoint, int method, JSONObject jObj) {
        if(endpoint.equals("forum")){
            // optBoolean gives false when "error" is absent, so such a reply counts as success. On
            // an error the form stays open with its text.
            if(!jObj.optBoolean("error")) {
                hideKeyboard();
                dismissFragment();
            }
        }
    }
}
