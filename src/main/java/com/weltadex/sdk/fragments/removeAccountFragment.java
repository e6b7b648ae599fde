/*
 * Shows an account-removal screen: back and cancel close it, and remove sends a DELETE on the
 * "user" endpoint carrying only the configured site id. When that response has no error flag, the
 * stored session is cleared and the login screen is shown. The fragment registers itself on each
 * button and on the request, so both clicks and the reply come back through the base fragment's
 * hooks.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;

import org.json.JSONObject;

public class removeAccountFragment extends baseFragment
{

    protected EditText txtEmail;
    public String email;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.removeaccountfragment, container, false);

        TextView back = (TextView)view.findViewById(R.id.back);
        back.setOnClickListener(this);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.remove).setOnClickListener(this);

        return view;
    }
    @Override
    public void onClick(View item)
    {
        int id = item.getId();

        // Back and cancel share one exit, so either button closes the screen without contacting
        // the server.
        if (id == R.id.back || id == R.id.cancel)
        {
            dismissFragment();
        }

        if (id == R.id.remove)
        {
            ApiRequest api = new ApiRequest(this);
            JSONObject params = new JSONObject();

            try
            {
                // Only the site id is sent; the request below still goes out if this put fails,
                // just with an empty body.
                params.put("site_id", ConfigSdk.site_id);
            } catch (Exception e) {
                Log.e("Eroare json", e.toString());
            }
            api.call("user", ApiRequest.DELETE, params);
        }
    }
    @Override
    public void onResponse(String tag, int method, JSONObject response) {
        // optBoolean returns false when "error" is absent, so a reply without that key counts as
        // success.
        if (tag.equals("user") && !response.optBoolean("error")) {

            // The session is cleared before showing login, so the login screen starts with no
            // stored user.
            Session.getSharedInstance().clear();
            showLogin();
        }
    }
}
