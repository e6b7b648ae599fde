/*
 * Shows an email change form filled with the address the caller set. Back and cancel close it, and
 * change posts the typed text with the site id to "email-change". The reply closes the screen on
 * success, or shows the server's first error message in a dialog.
 */
package com.weltadex.sdk.fragments;

import android.app.AlertDialog;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class editEmailFragment extends baseFragment {
    /**
     * Read once, when the view is created, to fill the field. It is not updated after a change.
     */
    public String email;
    protected EditText txtEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        View rootview=inflater.inflate(R.layout.editemailfragment,container,false);
        TextView txt=(TextView)rootview.findViewById(R.id.back);
        txt.setOnClickListener(this);

        txtEmail=(EditText)rootview.findViewById(R.id.email);
        txtEmail.setText(email);

        Button btn=(Button)rootview.findViewById(R.id.cancel);
        btn.setOnClickListener(this);

        btn=(Button)rootview.findViewById(R.id.change);
        btn.setOnClickListener(this);

        return rootview;
    }

    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.back)
        {
            this.dismissFragment();
        }
        else if (id==R.id.cancel)
        {
            this.dismissFragment();
        }
        else if (id==R.id.change)
        {
            // The text is sent as typed, with no local check.
            String sEmail=txtEmail.getText().toString();

            ApiRequest api=new ApiRequest(this);
            JSONObject post=new JSONObject();
            try {
                post.put("email",sEmail);
                post.put("site_id", ConfigSdk.site_id);
            }
            catch (Exception e)
            {
                // A failed put is only logged, and the request is still sent.
                Log.e("Eroare json",e.toString());
            }
            api.call("email-change",ApiRequest.POST,post);
        }
    }

    /**
     * The screen closes on an "email-change" response unless its "error" is true, so a rejected
     * change keeps the screen and its input and shows the server's first message.
     */
    public void onResponse(String path, int method, JSONObject json)
    {
        if (path.equals("email-change") && !json.optBoolean("error"))
        {
            this.dismissFragment();
        }
        else if (path.equals("email-change") && getActivity() != null)
        {
            JSONArray arrMsg = json.optJSONArray("errors");
            // When "errors" is missing or empty, no dialog appears and the screen simply stays
            // open.
            if (arrMsg != null && arrMsg.length() > 0)
            {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                adb.setTitle("Cannot change email");
                adb.setMessage(arrMsg.optString(0));
                adb.setPositiveButton("OK", null);
                adb.create().show();
            }
        }
    }
}
