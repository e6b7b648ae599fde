/*
 * Form for starting a forum topic. Submit POSTs the title and content to "forum" as type "topic".
 * A reply without an error hides the keyboard and closes the form; the close button does the same
 * without sending.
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

public class addTopicFragment extends baseFragment {
    protected EditText txtTopic;
    protected EditText txtContent;
    public addTopicFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v =  inflater.inflate(R.layout.addtopicfragment, container, false);
        TextView close = (TextView)v.findViewById(R.id.close);
        close.setOnClickListener(this);
        Typeface fontFontAwesome = null;
        // Only below Jelly Bean is the icon font loaded from assets, and only the close label gets
        // it.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
            fontFontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (fontFontAwesome != null) {
                close.setTypeface(fontFontAwesome);
            }
        }
        Button btnSubmit = (Button)v.findViewById(R.id.submit);
        btnSubmit.setOnClickListener(this);
        txtTopic = (EditText)v.findViewById(R.id.topic);
        txtContent = (EditText)v.findViewById(R.id.content);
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
            // Neither field is checked, so an empty title or body is still posted.
            String topic = txtTopic.getText().toString();
            String content = txtContent.getText().toString();
            final String baseurl = "forum";
            ApiRequest r = new ApiRequest(this);
            JSONObject args = new JSONObject();
            try {
                args.put("type","topic");
                args.put("title",topic);
                args.put("site_id",ConfigSdk.site_id);
                args.put("content",content);
            }
            catch(Exception e){
                // A JSON error is only logged, and the request is still sent with the fields put
                // so far.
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
