/*
 * Builds the account settings screen: it shows the cached user's email and the app and SDK
 * versions, and routes taps either to pushed sub-screens (email, password, account removal) or to
 * API calls. Phone updates and logout go through ApiRequest with this fragment as the callback,
 * and onResponse tells them apart by the tag passed to call. Logout first sends a device-token
 * delete through its own callback, then the logout call. The logout response clears stored
 * preferences and shows the login screen.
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
import com.weltadex.sdk.util.SDK;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import org.json.JSONObject;

public class settingsFragment extends baseFragment {
    
    /**
     * Read only when the update button is tapped; its text is sent as the new phone number.
     */
    protected EditText txtPhone;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.settingsfragment, container, false);
        TextView btn = (TextView)v.findViewById(R.id.btnmenu);
        btn.setOnClickListener(this);
        User userObject = Session.getSharedInstance().getUserCache();
        TextView lblemail = (TextView)v.findViewById(R.id.email);
        // The email label keeps its layout text when no user is cached or the cached user has no
        // email.
        if(userObject!=null && userObject.email!=null)
            lblemail.setText(userObject.email);
        btn = (TextView)v.findViewById(R.id.changeemail);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.back);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.editemail);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.changepassword);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.editpassword);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.removeaccount);
        btn.setOnClickListener(this);
        btn = (TextView)v.findViewById(R.id.logout);
        btn.setOnClickListener(this);
        txtPhone = v.findViewById(R.id.phone);
        btn = (Button)v.findViewById(R.id.update);
        btn.setOnClickListener(this);
        TextView lblVersion = (TextView)v.findViewById(R.id.version);
        // Only the last two characters of versionCode are shown, and Math.max keeps the start
        // index at zero for shorter codes: name "1.4" with code "10203" shows "APP: 1.4.03", and
        // code "7" shows "APP: 1.4.7".
        lblVersion.setText("APP: "+ConfigSdk.versionName+"."+ConfigSdk.versionCode.substring(Math.max(0, ConfigSdk.versionCode.length()-2)));
        lblVersion = (TextView)v.findViewById(R.id.sdkversion);
        String sdkVersion = String.valueOf(com.weltadex.sdk.util.SDK.VERSION_CODE);
        lblVersion.setText("SDK: "+com.weltadex.sdk.util.SDK.VERSION_NAME+"."+sdkVersion);


        return  v;
    }

    /**
     * Hides the dropdown menu after a sub-screen is pushed; does nothing if the fragment has no
     * view or the layout has no menu.
     */
    protected void hidemenu(){
        View rootView = getView();
        if(rootView!=null) {
            View menu = rootView.findViewById(R.id.menu);
            if (menu != null) {
                menu.setVisibility(View.INVISIBLE);
            }
        }
    }



    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnmenu){
            View menu = getView().findViewById(R.id.menu);
            // The menu button toggles between visible and invisible, so a second tap closes the
            // menu.
            if(menu.getVisibility()== View.VISIBLE){
                menu.setVisibility(View.INVISIBLE);
            }else{
                menu.setVisibility(View.VISIBLE);
            }
        }if(v.getId()==R.id.back){
            dismissFragment();
        }else if(v.getId()==R.id.changeemail || v.getId()==R.id.editemail){
            editEmailFragment fg = new editEmailFragment();
            User userObject = Session.getSharedInstance().getUserCache();
            if(userObject!=null)
                fg.email = userObject.email;
            pushFragment(fg);
            hidemenu();
        }else if(v.getId()==R.id.changepassword || v.getId()==R.id.editpassword){
            editPasswordFragment fg = new editPasswordFragment();
            pushFragment(fg);
            hidemenu();
        }else if(v.getId()==R.id.update){
            // The phone text is sent as typed, together with site_id; a successful "user" response
            // closes this screen.
            String phone = txtPhone.getText().toString();
            ApiRequest request = new ApiRequest(this);
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("phone", phone);
                jobj.put("site_id", ConfigSdk.site_id);
            } catch (Exception ex) { Log.e("Eroare json", ex.toString());}
            request.call("user", ApiRequest.POST, jobj);
        }else if(v.getId() == R.id.logout) {
            Log.e("Btn click:", "logout");
            // The token delete is issued before the logout call, but it has its own callback, so
            // its result never reaches onResponse and the logout does not wait for it.
            deleteToken();
            apiLogout();
        }else if(v.getId()==R.id.removeaccount){
            removeAccountFragment fg = new removeAccountFragment();
            pushFragment(fg);
            hidemenu();
        }
    }



    public void apiLogout() {
        ApiRequest request = new ApiRequest(this);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("site_id", ConfigSdk.site_id);
        } catch (Exception e) {
        Log.e("Exceptie", e.toString());
        }
        request.call("logout", ApiRequest.POST, jobj);
    }


    /**
     * Skipped entirely when no push token is stored; otherwise sends a DELETE with the token, the
     * string "android" and the application name, and only logs the result.
     */
    public void deleteToken(){
       if(ConfigSdk.firebaseToken != null) {
           try {

               ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                   @Override
                   public void onResponse(String tag, int method, JSONObject result) {
                       Log.e("Token deleted:",  result.toString());
                   }
               });
               JSONObject jsonObject = new JSONObject();
               jsonObject.put("firebase", ConfigSdk.firebaseToken);
               jsonObject.put("device", "android");
               jsonObject.put("app", ConfigSdk.applicationName);
               request.call("device-token", ApiRequest.DELETE, jsonObject);
           } catch (Exception e) {
               Log.e("firebase deleted", "error");
           }
       }

    }

    @Override
    public void onResponse(String tag, int method, JSONObject result) {
        if(tag.equals("user")){
            // optBoolean returns false when the key is absent, so a response with no error field
            // counts as success and closes the screen.
            boolean error = result.optBoolean("error");
            if(!error){
                dismissFragment();
            }
        }else if(tag.equals("logout")){
            // The stored preferences are cleared on any logout response, with no check of its
            // content.
            Session.clearPreferences();
            showLogin();
        }
    }
}
