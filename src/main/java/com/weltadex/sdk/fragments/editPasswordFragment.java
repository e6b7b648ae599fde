/*
 * Shows a password change form. Back and cancel close it, and change posts both fields with the
 * site id to "password-change". A reply without a true "error" closes the screen; a rejected
 * change keeps it open and shows no message.
 */
package com.weltadex.sdk.fragments;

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

public class editPasswordFragment extends baseFragment {
    protected EditText txtPassword;
    protected EditText txtConfirmPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        View rootview=inflater.inflate(R.layout.editpasswordfragment,container,false);
        TextView txt=(TextView)rootview.findViewById(R.id.back);
        txt.setOnClickListener(this);

        txtPassword=(EditText)rootview.findViewById(R.id.password);
        txtConfirmPassword=(EditText)rootview.findViewById(R.id.confirmpassword);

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
            // The two fields are not compared here. Both go to the server, as "password" and
            // "confirm", which decides whether they match.
            String password=txtPassword.getText().toString();
            String confirm=txtConfirmPassword.getText().toString();

            ApiRequest api=new ApiRequest(this);
            JSONObject post=new JSONObject();
            try {
                post.put("password",password);
                post.put("confirm", confirm);
                post.put("site_id", ConfigSdk.site_id);
            }
            catch (Exception e)
            {
                Log.e("Eroare json",e.toString());
            }
            api.call("password-change",ApiRequest.POST,post);
        }
    }

    public void onResponse(String path, int method, JSONObject json)
    {
        if (path.equals("password-change"))
        {
            // optBoolean gives false when "error" is missing, so such a reply closes the screen.
            boolean bErr=json.optBoolean("error");
            if (!bErr)
                this.dismissFragment();
        }
    }
}
