/*
 * Builds a push payload with registration_ids, notification and data keys for a list of device
 * tokens and sends it through ApiRequest.callFirebase. The response's result array is walked by
 * index, and for each entry that carries an error the token at the same index is removed with a
 * device-token DELETE request. Any exception while building or sending is swallowed, so callers
 * get no failure signal.
 */
package com.weltadex.sdk.util;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebasePush {

    /**
     * userTarget is sent as the userid field. toToken's order must match the order of the
     * response's result array, because cleanup pairs them by index.
     */
    public static void pushMessage(String msg, String title, final String userTarget , final ArrayList<String> toToken) {

        try {
            JSONObject payload = new JSONObject();

            JSONArray array = new JSONArray();
            for (String token : toToken) {
                array.put(token);
            }
            payload.put("registration_ids", array);

            // The body keeps only the first 80 characters: a 200 character message is sent as
            // characters 0 to 79, while an 80 character one is sent whole.
            String body = msg;
            if(msg.length()>80)
                body = msg.substring(0,80);

            JSONObject notificationObj = new JSONObject();
            notificationObj.put("sound", "default");
            notificationObj.put("title", title);
            notificationObj.put("body", body);
            notificationObj.put("userid", userTarget);
            notificationObj.put("type","chat");

            payload.put("notification", notificationObj);
            // The same object goes under both notification and data, so the data map also carries
            // title, body, userid and type.
            payload.put("data", notificationObj);

            ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String url, int method, JSONObject json) {
                    JSONArray res = json.optJSONArray("result");

                    Log.e("Firebase",json.toString());

                    if (res != null && res.length() > 0) {
                        for (int i = 0; i < res.length(); i++) {
                            JSONObject result = res.optJSONObject(i);
                            // optString returns an empty string rather than null when there is no
                            // error key, so the length check is what separates successful entries.
                            String statusMsg = result.optString("error");

                            // tokens rejected by Firebase are removed from the server
                            if (statusMsg != null && statusMsg.length() > 0) {
                                try {
                                        ApiRequest deleteRequest = new ApiRequest(new ApiRequest.onResponse() {
                                            @Override
                                            public void onResponse(String url, int method, JSONObject json) {

                                            }
                                        });
                                        JSONObject params = new JSONObject();
                                        // Result index i is paired with token i. A result array
                                        // longer than the list throws here, and the catch below
                                        // only logs it.
                                        params.put("firebase", toToken.get(i));
                                        deleteRequest.call("device-token", ApiRequest.DELETE, params);
                                    } catch(Exception ex){
                                        Log.e("firebase deleted","error");
                                    }

                            }
                        }
                    }

                }
            });
            // The response handling above runs from this request's callback. If building the
            // payload fails, the empty catch means nothing is sent and nothing is reported.
            request.callFirebase(payload);
        }
        catch (Exception ex)
        { }
    }
}
