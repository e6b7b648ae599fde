/*
 * Asks for ages in the signup wizard. A "couple" gender in the pending update shows his and her
 * spinners; any other gender shows one spinner. Each spinner lists ages 21 to 99. On next, each
 * age becomes a birth year by subtracting it from the current calendar year. The result is posted
 * under "profile" to the "welcome" endpoint, and the reply replaces this step with the photo
 * upload step.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.UserUpdate;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class wizardBirthdayFragment extends baseFragment {
    protected Spinner spnHisYear;
    protected Spinner spnHerYear;
    protected Spinner spnYear;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.wizardbirthday, container, false);
        TextView back = (TextView) v.findViewById(R.id.back);
        back.setOnClickListener(this);
        UserUpdate update = Session.getSharedInstance().getUserUpdate();
        LinearLayout layoutcouple = (LinearLayout) v.findViewById(R.id.layoutcouple);
        LinearLayout layoutsingle = (LinearLayout) v.findViewById(R.id.layoutsingle);
        spnHisYear = (Spinner) v.findViewById(R.id.hisyear);
        spnHerYear = (Spinner) v.findViewById(R.id.heryear);
        spnYear = (Spinner) v.findViewById(R.id.year);
        User userCache = Session.getSharedInstance().getUserCache();
        // The layouts are switched and the spinners filled only when a cached user exists.
        if (userCache != null) {
            if (update.gender != null && update.gender.equals("couple")) {
                layoutcouple.setVisibility(View.VISIBLE);
                layoutsingle.setVisibility(View.GONE);
                ArrayList<String> items = new ArrayList<String>();
                // The end bound is exclusive, so the list runs from 21 to 99, 79 entries.
                for (int i = 21; i < 100; i++) {
                    items.add(String.valueOf(i));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                        R.layout.spinner, items);
                adapter.setDropDownViewResource(R.layout.spinner);
                spnHisYear.setAdapter(adapter);
                // The cached age preselects its entry. An age outside 21 to 99 gives getPosition
                // -1.
                int agePosition = adapter.getPosition(String.valueOf(userCache.hisage));
                spnHisYear.setSelection(agePosition);

                // A second adapter over the same item list, so each spinner keeps its own
                // selection.
                adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                        R.layout.spinner, items);
                adapter.setDropDownViewResource(R.layout.spinner);
                spnHerYear.setAdapter(adapter);
                agePosition = adapter.getPosition(String.valueOf(userCache.herage));
                spnHerYear.setSelection(agePosition);
            } else {
                layoutsingle.setVisibility(View.VISIBLE);
                layoutcouple.setVisibility(View.GONE);
                ArrayList<String> items = new ArrayList<String>();
                for (int i = 21; i < 100; i++) {
                    items.add(String.valueOf(i));
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),
                        R.layout.spinner, items);
                adapter.setDropDownViewResource(R.layout.spinner);
                spnYear.setAdapter(adapter);
                int agePosition = adapter.getPosition(String.valueOf(userCache.age));
                spnYear.setSelection(agePosition);
            }
        }
        ((Button)v.findViewById(R.id.next)).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResponse(String url, int method, JSONObject res) {
        if (url.equals("welcome")) {
            // Closes this step before pushing the upload fragment, so back from upload skips the
            // birthday page.
            dismissFragment();
            uploadPhotoFragment uploadFragment = new uploadPhotoFragment();
            uploadFragment.uploadType = 3;
            pushFragment(uploadFragment);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            // Ages stay 0 when a spinner has no selection or its value fails to parse. The birth
            // year then equals the current year.
            int hisAge = 0, herAge = 0, age = 0;
            UserUpdate update = Session.getSharedInstance().getUserUpdate();
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            try {
                // Written with the literal first, so a null gender is treated as single without
                // throwing.
                if ("couple".equals(update.gender)) {
                    hisAge = Integer.parseInt((String) spnHisYear.getSelectedItem());
                    herAge = Integer.parseInt((String) spnHerYear.getSelectedItem());
                } else {
                    age  = Integer.parseInt((String) spnYear.getSelectedItem());
                }
            } catch (Exception e) {
                Log.d("Parse exception", e.getLocalizedMessage());
            }

            JSONObject jsonBirth = new JSONObject();
            try {
                JSONObject birthdayJson = new JSONObject();
                // Couples send profile.types.he.birthday.year and profile.types.she.birthday.year.
                // Singles send profile.birthday.year. Choosing 30 gives the current year minus 30.
                if ("couple".equals(update.gender)) {
                    JSONObject typesJson = new JSONObject();
                    JSONObject HeJson = new JSONObject();
                    JSONObject bdayHe = new JSONObject();
                    bdayHe.put("year", currentYear - hisAge);
                    HeJson.put("birthday", bdayHe);
                    JSONObject SheJson = new JSONObject();
                    JSONObject bdaySHe = new JSONObject();
                    bdaySHe.put("year", currentYear - herAge);
                    SheJson.put("birthday", bdaySHe);
                    typesJson.put("he", HeJson);
                    typesJson.put("she", SheJson);
                    birthdayJson.put("types", typesJson);
                } else {
                    JSONObject bdayHe = new JSONObject();
                    bdayHe.put("year", currentYear - age);
                    birthdayJson.put("birthday", bdayHe);
                }
                jsonBirth.put("profile", birthdayJson);
                final ApiRequest apiRequest = new ApiRequest(this);
                showProgressWithStatus(null);
                apiRequest.call("welcome", ApiRequest.POST, jsonBirth);
                // The error listener only closes the dialog, leaving the user on this step to
                // retry.
                apiRequest.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                    @Override
                    public void onApiErrorResponse(VolleyError error) {
                        dismissProgress();
                    }
                });
            } catch (Exception e) {
                // A JSON failure also closes the dialog, though it may not have been shown yet.
                dismissProgress();
            }
        }
        // Runs after every click, including back.
        hideKeyboard();
    }
}
