/*
 * Asks the server to send a password-reset email for the typed address and the configured site id.
 * A tap on reset checks that the field is not empty, shows the progress indicator and posts to
 * "password-recover". The response handler hides the indicator, and on success it also shows a
 * confirmation dialog. A network-level failure goes through the error callback instead, which only
 * hides the indicator. Close dismisses the fragment without sending anything.
 */
package com.weltadex.sdk.fragments;

import android.app.AlertDialog;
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

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;

import org.json.JSONObject;

public class resetPasswordFragment extends baseFragment
{
    /**
     * Assigned in onCreateView; onClick reads it, so clicks must come after the view is created.
     */
    protected EditText txtEmail;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.resetpasswordfragment, container, false);

        TextView close = (TextView)view.findViewById(R.id.close);
        close.setOnClickListener(this);

        Button reset = (Button)view.findViewById(R.id.resetpassword);
        reset.setOnClickListener(this);

        txtEmail = (EditText)view.findViewById(R.id.email);

        return view;
    }

    @Override
    public void onResponse(String tag, int method, final JSONObject response)
    {
        // On an error flag no message is shown; the indicator is simply removed below.
        if (!response.optBoolean("error"))
        {
            // getActivity is null once the fragment is detached, so the dialog is skipped rather
            // than built without a context.
            if (getActivity() != null)
            {
                AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
                adb.setTitle("");
                adb.setMessage("An email with instructions on how to reset your password has been sent !");
                adb.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {


                    }});

                adb.create().show();

            }

        }

        // Runs on every response, success or not, so the indicator set before the request is
        // always cleared here.
        dismissProgress();
    }

    @Override
    public void onClick(View item)
    {
        int id = item.getId();

        if (id == R.id.close)
        {
            dismissFragment();
        }

        if (id == R.id.resetpassword)
        {
            String email = txtEmail.getText().toString();

            // getText().toString() never yields null, so in practice only the empty check matters;
            // a value of just spaces still passes.
            if (email == null || email.length() == 0)
            {
                AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
                adb.setTitle("");
                adb.setMessage("Email field needs to be completed !");
                adb.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {



                    }});

                adb.create().show();

                // Returning here keeps the progress indicator from appearing for an empty field.
                return;
            }

            // Shown before the request so that both the response path and the error path have an
            // indicator to dismiss.
            showProgressWithStatus(null);

            try
            {
                JSONObject params = new JSONObject();
                params.put("email", email);
                params.put("site_id", ConfigSdk.site_id);

                ApiRequest request = new ApiRequest(this);

                request.call("password-recover", ApiRequest.POST, params);

                // Volley errors skip onResponse, so without this callback the indicator would stay
                // visible after a failed request.
                request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                    public void onApiErrorResponse(VolleyError error) {

                        dismissProgress();
                    }
                });
            }
            catch (Exception e)
            {

                // A failure while building params or sending also hides the indicator, since no
                // callback will arrive.
                dismissProgress();
            }
        }
    }
}
