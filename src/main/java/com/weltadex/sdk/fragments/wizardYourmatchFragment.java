/*
 * Sends the welcome wizard's final step: it prefills the match text from the session's user cache,
 * and on Next posts it to the "welcome" endpoint with the about text, no photo and a completion
 * time. Only a reply to that endpoint ends the wizard. It clears the pending profile update,
 * closes every fragment and opens the main screen.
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
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import org.json.JSONObject;

/**
 * The last step of the welcome wizard on sites other than 4386: the ideal match text, posted with
 * the about text kept by the previous step, which completes the welcome flow.
 */
public class wizardYourmatchFragment extends baseFragment{
    protected EditText txtMatch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.wizardyourmatch, container, false);
        ((TextView) v.findViewById(R.id.back)).setOnClickListener(this);
        User userCache = Session.getSharedInstance().getUserCache();
        txtMatch = (EditText) v.findViewById(R.id.yourmatch);
        // The cache can be empty for a new account, and matchAbout can be null, so then the field
        // keeps its layout default.
        if (userCache != null && userCache.matchAbout != null) {
            txtMatch.setText(userCache.matchAbout);
        }
        ((Button)v.findViewById(R.id.next)).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            // The fragment is the reply listener, so onResponse below receives this request's
            // reply. No error listener is set, so a failed post leaves the wizard open with both
            // texts still kept.
            ApiRequest apiRequest = new ApiRequest(this);
            JSONObject params = new JSONObject();
            try {
                JSONObject jsonProfile = new JSONObject();
                jsonProfile.put("match_about", txtMatch.getText().toString());
                jsonProfile.put("about", Session.getSharedInstance().getUserUpdate().about);
                params.put("profile", jsonProfile);
                params.put("photo", false);
                // Seconds since the epoch, by integer division: 12,345 ms becomes 12.
                params.put("welcome_completed", System.currentTimeMillis() / 1000L);
            } catch (Exception e) {
                Log.e("Exceptie", e.toString());
            }
            apiRequest.call("welcome", ApiRequest.POST, params);
        }
        // Runs for every click, Back included.
        hideKeyboard();
    }

    @Override
    public void onResponse(String url, int method, JSONObject res) {
        if (url.equals("welcome")) {
            // Cleared only after the server replied, so the about text survives until the post
            // succeeds.
            Session.getSharedInstance().getUserUpdate().clear();
            dismissAllFragment();
            showMainFragment();
        }
    }
}
