/*
 * Runs one email-and-password form for both registering and signing in, switching between them
 * through the type field. onClick sends a "register" or "login" request with the fields and
 * ConfigSdk.site_id and shows a progress indicator. On success, onResponse stores the session id,
 * auth key and user in the shared Session. Registration then posts a welcome profile and moves to
 * the nickname wizard, while login refreshes data and shows the main screen. Error replies with
 * messages show an alert, and the progress indicator is dismissed after each reply and on network
 * errors.
 */
package com.weltadex.sdk.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.UserUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

public class joinFragment extends baseFragment{

    /**
     * Values for type. onCreateView shows the sign-in labels only for TYPE_SIGNIN and the join
     * labels otherwise; the join button registers only for TYPE_JOIN.
     */
    public static int TYPE_JOIN = 0;
    public static int TYPE_SIGNIN = 1;

    public int type;

    // text fields
    protected EditText txtEmail;
    protected EditText txtPassword;

    protected Button btnJoin;
    protected TextView txtTitle;

    /**
     * Secondary link: in join mode it switches the form to sign-in, and in sign-in mode it opens
     * password reset.
     */
    protected TextView btnChange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        View  view=inflater.inflate(R.layout.joinfragment,container,false);

        btnJoin = (Button) view.findViewById(R.id.join);
        btnJoin.setOnClickListener(this);

        // buttonul close
        TextView btnClose = view.findViewById(R.id.close);
        btnClose.setOnClickListener(this);
        // buttonul schimb
        btnChange = view.findViewById(R.id.change);
        btnChange.setOnClickListener(this);

        txtTitle = (TextView) view.findViewById(R.id.title);

        txtEmail = (EditText) view.findViewById(R.id.email);
        txtPassword = (EditText) view.findViewById(R.id.password);

        // setari initiale
        if(this.type == TYPE_SIGNIN){
            txtTitle.setText("SIGNIN");
            btnJoin.setText("SIGNIN");

            // chenge
            btnChange.setText("Forgot your password ?");

        }else{
            txtTitle.setText("JOIN");
            btnJoin.setText("JOIN");

            // chenge
            btnChange.setText("Have an account? Sign in.");
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if(id == R.id.join){
            if(this.type == TYPE_JOIN){

                // scoot call-ul
                ApiRequest api = new ApiRequest(this);

                JSONObject params = new JSONObject();

                try{
                    String strEmail = txtEmail.getText().toString();
                    String strPassword = txtPassword.getText().toString();

                    params.put("email", strEmail);
                    params.put("password", strPassword);
                    params.put("site_id", ConfigSdk.site_id);

                    // Progress is shown before the call. Both the error listener and onResponse
                    // dismiss it, so it does not stay up whichever way the request ends.
                    this.showProgressWithStatus(null);
                    api.call("register", ApiRequest.POST, params);

                    api.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                        @Override
                        public void onApiErrorResponse(VolleyError error) {
                            dismissProgress();
                        }
                    });
                }catch (Exception ex){
                    Log.e("Exceptie", ex.toString());
                }
            }else{
                // scoot call-ul
                ApiRequest api = new ApiRequest(this);

                JSONObject params = new JSONObject();

                try{
                    String strEmail = txtEmail.getText().toString();
                    String strPassword = txtPassword.getText().toString();

                    params.put("email", strEmail);
                    params.put("password", strPassword);
                    params.put("site_id", ConfigSdk.site_id);

                    this.showProgressWithStatus(null);
                    api.call("login", ApiRequest.POST, params);

                    api.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                        @Override
                        public void onApiErrorResponse(VolleyError error) {
                            dismissProgress();
                        }
                    });
                }catch (Exception ex){
                    Log.e("Exceptie", ex.toString());
                }
            }
        }else if(id == R.id.close){
            dismissFragment();
        }else if(id == R.id.change){
            // Switching goes one way only: join becomes sign-in, and from sign-in the link opens
            // password reset instead of switching back.
            if(this.type == TYPE_JOIN){
                // schimb tipul , il fac signin
                this.type = TYPE_SIGNIN;

                txtTitle.setText("SIGNIN");
                btnJoin.setText("SIGNIN");

                // chenge
                btnChange.setText("Forgot your password ?");
            }else if(this.type == TYPE_SIGNIN){
                // push fragemnt de reset password
                pushFragment(new resetPasswordFragment());
            }
        }

        // Runs after every tap, whichever control was pressed.
        hideKeyboard();
    }

    @Override
    public void onResponse(String path, int method, JSONObject data){

        // A reply counts as success when "error" is false or absent; one check covers both the
        // register and login paths.
        if(!data.optBoolean("error")){

            // inregistrarea
            if(path.equals("register")){
                // am sesion si userid
                int sessionid = data.optInt("session");

                // setez sessionid-ul
                Session.getSharedInstance().setSessionId(sessionid);

                // iau obiectul user
                JSONObject objUser = data.optJSONObject("user");
                if(objUser != null){
                    String authkey = objUser.optString("authkey");
                    Session.getSharedInstance().setAuthKey(authkey);

                    User user = new User(objUser);
                    // Registration stores the user id explicitly; the login path below caches the
                    // user without calling setUserid.
                    Session.getSharedInstance().setUserid(user.id);
                    Session.getSharedInstance().setUserCache(user);

                    // trimit profilul de welcome
                    UserUpdate userUpdate = Session.getSharedInstance().getUserUpdate();
                    String paramGender = userUpdate.gender.toLowerCase();
                    String paramGenderPair = userUpdate.gender.toLowerCase() + "-"+userUpdate.matchWith.toLowerCase();
                    String paramMatchWith = userUpdate.matchWith.toLowerCase();


                    JSONObject profileWelcome = new JSONObject();

                    try {
                        profileWelcome.put("gender", paramGender);
                        profileWelcome.put("match_genders", paramGenderPair);
                        profileWelcome.put("match_with", paramMatchWith);

                        JSONObject params = new JSONObject();
                        params.put("profile", profileWelcome);

                        // Its reply is not awaited; the nickname wizard is pushed right after the
                        // request is sent.
                        new ApiRequest(null).call("welcome", ApiRequest.POST, params);
                        Log.e("welcome save", "step 1");


                    } catch (Exception ex) {
                        Log.e("error welcome save", "step 1");
                    }

                    pushFragment(new wizardNicknameFragment());
                }
            }else if(path.equals("login")){
                // am sesion si userid
                int sessionid = data.optInt("session");

                // setez sessionid-ul
                Session.getSharedInstance().setSessionId(sessionid);

                // iau obiectul user
                JSONObject objUser = data.optJSONObject("user");
                if(objUser != null){
                    String authkey = objUser.optString("authkey");
                    Session.getSharedInstance().setAuthKey(authkey);

                    User user = new User(objUser);
                    Session.getSharedInstance().setUserCache(user);

                    // editare user
                    updateData();

                    showMainFragment();

                }
            }
        }else{
            // mesaje de eroare
            if(path.equals("login")){
                // eroare de la login, daca da erroare e posibil sa nu am cont , pun erroare
                JSONArray arrMsg = data.optJSONArray("errors");
                // The alert appears only for a non-empty errors array, and only while an activity
                // is attached. The login alert uses a fixed message, while the register alert
                // below shows the server's first error text.
                if(arrMsg != null && arrMsg.length() > 0){
                    FragmentActivity activity = getActivity();

                    if(activity != null){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Cannot signin");
                        builder.setMessage("If you forgot your password you can reset it now!");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.create().show();
                    }

                }
            } else if (path.equals("register")) {
                JSONArray arrMsg = data.optJSONArray("errors");
                if(arrMsg != null && arrMsg.length() > 0){

                    FragmentActivity activity = getActivity();
                    if(activity != null){
                        String strMesaj = arrMsg.optString(0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Cannot register");
                        builder.setMessage(strMesaj);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }

        // dismiss progress
        dismissProgress();
    }
}
