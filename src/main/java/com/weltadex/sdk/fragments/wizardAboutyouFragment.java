/*
 * Edits the about-me text in the signup wizard, prefilled from the cached user when one exists. On
 * next, site 4386 posts the text, a photo flag of false and a welcome_completed time in seconds to
 * the "welcome" endpoint. Its reply clears the session's pending update and returns to the main
 * screen. Other sites store the text in the pending update and push the match step without a
 * request.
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
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import org.json.JSONObject;

public class wizardAboutyouFragment extends baseFragment{
    protected EditText txtAbout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.wizardaboutyou, container, false);
        TextView back = (TextView) v.findViewById(R.id.back);
        back.setOnClickListener(this);
        User userCache = Session.getSharedInstance().getUserCache();
        txtAbout = (EditText) v.findViewById(R.id.aboutyou);
        if (userCache != null && userCache.about != null) {
            txtAbout.setText(userCache.about);
        }
        ((Button)v.findViewById(R.id.next)).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // Back closes only this step, leaving earlier wizard steps on the stack.
            dismissFragment();
        } else if (id == R.id.next) {
            // Only site 4386 posts the about text here and completes the welcome flow. Other sites
            // keep it for the match step, which posts both.
            if (ConfigSdk.site_id == 4386){
                ApiRequest apiRequest = new ApiRequest(this);
                JSONObject params = new JSONObject();
                long unixTime = System.currentTimeMillis() / 1000L;
                try {
                    JSONObject jsonProfile = new JSONObject();
                    jsonProfile.put("about", txtAbout.getText().toString());
                    params.put("profile", jsonProfile);
                    params.put("photo", false);
                    params.put("welcome_completed", unixTime);
                } catch (Exception e) {
                    Log.e("Exceptie", e.toString());
                }
                apiRequest.call("welcome", ApiRequest.POST, params);
            }else {
                // The text waits in the session's pending update until a later step sends it.
                Session.getSharedInstance().getUserUpdate().about = txtAbout.getText().toString();
                pushFragment(new wizardYourmatchFragment());
            }
        }
        // Runs after every click, including back.
        hideKeyboard();
    }

    @Override
    public void onResponse(String url, int method, JSONObject res) {
        if (url.equals("welcome")) {
            if (ConfigSdk.site_id == 4386){
                // The pending update is cleared before all fragments are dismissed and the main
                // screen is shown.
                Session.getSharedInstance().getUserUpdate().clear();
                dismissAllFragment();
                showMainFragment();
            }else {
                pushFragment(new wizardYourmatchFragment());
            }
        }
    }
}
