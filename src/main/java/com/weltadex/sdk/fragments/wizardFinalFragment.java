/*
 * Last wizard step: on Next it gathers every answer kept in the shared UserUpdate into one
 * "welcome" POST holding a profile object and a photo entry. A reply without an error flag clears
 * those answers, closes all wizard screens and opens search. Back just leaves this step.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.UserUpdate;

import org.json.JSONObject;

public class wizardFinalFragment extends baseFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.wizardfinal, container, false);

        TextView txtBack = (TextView)rootView.findViewById(R.id.back);
        txtBack.setOnClickListener(this);


        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);



        return rootView;
    }



    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            ApiRequest request = new ApiRequest(this);

            JSONObject json = new JSONObject();
            try {


                JSONObject profile = new JSONObject();

                UserUpdate userUpdate = Session.getSharedInstance().getUserUpdate() ;
                profile.put("name", userUpdate.nickname);

                profile.put("gender", userUpdate.gender);

                profile.put("about", userUpdate.about);

                profile.put("location", userUpdate.location);

                // Couples send two birthdays under types.he and types.she instead of one top-level
                // birthday.
                if (userUpdate.gender.equals("couple")) {

                    JSONObject types = new JSONObject();

                    JSONObject he = new JSONObject();
                    he.put("birthday", userUpdate.hisBirthday);

                    JSONObject she = new JSONObject();
                    she.put("birthday", userUpdate.herBirthday);

                    types.put("he",  he);
                    types.put("she", she);

                    profile.put("types", types);

                }
                else{
                    profile.put("birthday", userUpdate.birthday);
                }

                // Joined with a hyphen, e.g. gender "couple" and matchWith "female" give
                // "couple-female".
                profile.put("match_genders", userUpdate.gender + "-" + userUpdate.matchWith);

                json.put("profile", profile);
                // Without an image the photo key holds the boolean false rather than an object.
                if (userUpdate.profileImage != null) {
                    JSONObject photo = new JSONObject();
                    photo.put("width", userUpdate.profileImageWidth);
                    photo.put("height", userUpdate.profileImageHeight);
                    photo.put("image", ImageUtil.convert(userUpdate.profileImage));
                    json.put("photo", photo);
                } else {
                    json.put("photo", false);
                }
            }
            catch(Exception ex){
                // If building fails partway, the exception is only logged and the request below
                // still goes out with whatever fields were added.
                Log.e("Exceptie",ex.toString());
            }

            request.call("welcome", ApiRequest.POST, json);
        }
    }

    @Override
    public void onResponse(String api, int method, JSONObject apiRec) {
        if (api.equals("welcome")) {
            // optBoolean gives false when "error" is missing, so a reply without that key counts
            // as success; an error reply changes nothing and the user stays on this step.
            if (apiRec.optBoolean("error") == false) {

                // clear welcome data
                Session.getSharedInstance().getUserUpdate().clear();

                // call main screen
                dismissAllFragment();

                selectSearch();
            }
        }
    }
}
