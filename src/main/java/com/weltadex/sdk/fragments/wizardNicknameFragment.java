/*
 * Wizard step for the nickname, prefilled from the cached profile. A non-empty entry is stored in
 * the shared UserUpdate and posted as profile.name to the "welcome" API, and the reply moves on to
 * wizardGenderFragment. An empty field shows an alert instead and no request is made.
 */
package com.weltadex.sdk.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import org.json.JSONObject;

public class wizardNicknameFragment extends baseFragment {

    protected EditText txtNickname;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.wizardnickname, container, false);

        TextView txtBack = (TextView)rootView.findViewById(R.id.back);
        txtBack.setOnClickListener(this);

        txtNickname = (EditText)rootView.findViewById(R.id.nickname);
        User user = Session.getSharedInstance().getUserCache();
        // The cached name is shown whenever it is present, even if empty.
        if (user != null && user.name != null) {
            txtNickname.setText(user.name);
        }

        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onResponse(String api, int method, JSONObject apiRec) {
        if (api.equals("welcome")) {
            dismissProgress();
            pushFragment(new wizardGenderFragment());
        }
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            final String nickname = txtNickname.getText().toString();
            // Only emptiness is checked; text made only of spaces is accepted and sent as is.
            if (nickname != null && nickname.length() > 0) {
                // Saved before posting, so wizardFinalFragment later includes it as profile.name
                // in the final request.
                Session.getSharedInstance().getUserUpdate().nickname = nickname;

                showProgressWithStatus(null);
                try{
                    JSONObject jsonNick = new JSONObject();
                    jsonNick.put("name", nickname);
                    JSONObject jsonWelcome = new JSONObject();
                    jsonWelcome.put("profile", jsonNick);
                    ApiRequest request = new ApiRequest(this);
                    request.call("welcome", ApiRequest.POST, jsonWelcome);
                    // On a network error only the progress indicator is hidden; the user can press
                    // Next again.
                    request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                        @Override
                        public void onApiErrorResponse(VolleyError error) {
                            dismissProgress();
                        }
                    });
                }
                catch(Exception ex){
                    dismissProgress();

                }

            }
            else {

                FragmentActivity activity = getActivity();
                // getActivity can be null once the fragment is detached, and then the empty-name
                // case shows nothing.
                if (activity != null) {
                    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(activity);
                    alertDlgBuilder.setTitle("");
                    alertDlgBuilder.setMessage("You need to fill in the nickname!");
                    // The OK button only closes the dialog; the user stays on this step.
                    alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alertDlg = alertDlgBuilder.create();
                    alertDlg.show();
                }
            }
        }
        // Hides the keyboard for every click, including Back and the empty-name case.
        hideKeyboard();

    }
}
