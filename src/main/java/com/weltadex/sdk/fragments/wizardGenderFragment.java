/*
 * Wizard step for choosing the user's gender from a spinner, preselecting the cached profile
 * value. Next posts the lowercased choice to the "welcome" API and moves on to
 * wizardBirthdayFragment when the reply arrives. The request is skipped when the shared UserUpdate
 * already holds the same gender. Every click also hides the keyboard.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.UserUpdate;

import org.json.JSONObject;

public class wizardGenderFragment extends baseFragment {

    protected Spinner spnGender;
    public String name;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.wizardgender, container, false);

        TextView txtBack = (TextView)rootView.findViewById(R.id.back);
        txtBack.setOnClickListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Typeface chatFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (chatFont != null) {
                txtBack.setTypeface(chatFont);
            }
        }

        spnGender      = (Spinner)rootView.findViewById(R.id.gender);
        // Entries come from R.array.match_with; they are matched against the capitalised cached
        // gender below and lowercased when saved or sent.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.match_with, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.spinner);
        spnGender.setAdapter(adapter);

        User user = Session.getSharedInstance().getUserCache();
        int posItem = 0;
        if (user != null && user.gender != null && user.gender.length() > 0) {
            // Only the first letter is capitalised to match a spinner entry, e.g. "female" becomes
            // "Female"; getPosition returns -1 when no entry matches, and that falls back to the
            // first item.
            String gender = user.gender.substring(0, 1).toUpperCase() + user.gender.substring(1);
            posItem = adapter.getPosition(gender);
            if (posItem < 0) {
                posItem = 0;
            }
        }
        spnGender.setSelection(posItem);

        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResponse(String strApiName, int method, JSONObject apiRec) {
        if (strApiName.equals("welcome")) {
            dismissProgress();
            pushFragment(new wizardBirthdayFragment());
        }
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            final String strGender = (String)spnGender.getSelectedItem();
            UserUpdate userUpdate = Session.getSharedInstance().getUserUpdate();
            // An unchanged choice, e.g. after going back and forward with the same selection,
            // advances at once without a request or progress indicator.
            if (userUpdate != null && userUpdate.gender != null && userUpdate.gender.equals(strGender.toLowerCase())) {
                pushFragment(new wizardBirthdayFragment());
            } else {
                if (userUpdate != null) {
                    // Stored before the request, so the new value is kept locally even if the post
                    // fails.
                    userUpdate.gender = strGender.toLowerCase();
                }
                try {
                    JSONObject jsonGender = new JSONObject();
                    jsonGender.put("gender", strGender.toLowerCase());
                    JSONObject jsonWelcome = new JSONObject();
                    jsonWelcome.put("profile", jsonGender);
                    ApiRequest request = new ApiRequest(this);
                    showProgressWithStatus(null);
                    request.call("welcome", ApiRequest.POST, jsonWelcome);
                    // A network error only hides the progress indicator, leaving the user on this
                    // step.
                    request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                        @Override
                        public void onApiErrorResponse(VolleyError error) {
                            dismissProgress();
                        }
                    });
                } catch (Exception ex) {
                    Log.e("Welcome save", "Step 2");
                    dismissProgress();
                }
            }
        }
        // Runs for every click, Back included.
        hideKeyboard();
    }
}
