package com.weltadex.sdk.util;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's one HTTP client, on Volley through Session's queue: JSON calls to the backend
 * (ConfigSdk.apiUrl), the push service (ConfigSdk.pushUrl) and the place service
 * (ConfigSdk.placesUrl). Replies arrive on the main thread with the endpoint name and the request's
 * method; a transport failure goes only to the error listener.
 */
public class ApiRequest {

    public static final int GET = Request.Method.GET;
    public static final int POST = Request.Method.POST;
    public static final int DELETE = Request.Method.DELETE;

    public interface onResponse {
        void onResponse(String url, int method, JSONObject json);
    }

    public interface onErrorRespone {
        void onApiErrorResponse(VolleyError error);
    }

    private final onResponse listener;
    // read when the error arrives, since most callers set it after call()
    private volatile onErrorRespone errorListener;

    public ApiRequest(onResponse listener) {
        this.listener = listener;
    }

    public void setOnErrorResponse(onErrorRespone errorListener) {
        this.errorListener = errorListener;
    }

    public static void cancelAll(String tag) {
        Session.getSharedInstance().cancelRequestWithTag(tag);
    }

    public void call(String url, int method, JSONObject params) {
        callCancelable(url, method, params, url);
    }

    public void callCancelable(String url, int method, JSONObject params, String tag) {
        send(url, method, withParams(ConfigSdk.apiUrl + url, method, params), params, tag, null);
    }

    public void callBanners(String url, int method, JSONObject params) {
        call(url, method, params);
    }

    public void callFirebase(JSONObject payload) {
        send("firebase", POST, ConfigSdk.pushUrl, payload, "firebase", "key=" + ConfigSdk.firebaseApiToken);
    }

    public void callSuggestions(String text) {
        send("suggestions", GET, ConfigSdk.placesUrl + "suggest?query=" + encode(text), null, "suggestions", null);
    }

    public void lookUpPlace(String locationId) {
        send("lookup", GET, ConfigSdk.placesUrl + "lookup?locationid=" + encode(locationId), null, "lookup", null);
    }

    public void reverseGeocode(double lat, double lng) {
        send("reversegeocode", GET, ConfigSdk.placesUrl + "reverse?at=" + lat + "," + lng, null, "reversegeocode", null);
    }

    // Volley sends no body with GET and DELETE, so their JSON goes in the URL
    private static String withParams(String url, int method, JSONObject params) {
        if (method == POST || params == null) {
            return url;
        }
        return url + "?json=" + encode(params.toString());
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private void send(final String url, final int method, String address, JSONObject params, String tag, final String authorization) {
        JsonObjectRequest request = new JsonObjectRequest(method, address, method == POST ? params : null,
                json -> {
                    if (listener != null) {
                        listener.onResponse(url, method, json);
                    }
                },
                error -> {
                    Log.e("ApiRequest", url + ": " + error);
                    onErrorRespone onError = errorListener;
                    if (onError != null) {
                        onError.onApiErrorResponse(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // pushService may send its token before any activity set the preferences
                if (Session.getSharedInstance().getPreference() != null) {
                    headers.put("X-Auth-Key", Session.getSharedInstance().getAuthKey());
                }
                if (authorization != null) {
                    headers.put("Authorization", authorization);
                }
                return headers;
            }
        };
        request.setTag(tag);
        request.setShouldCache(false);
        // no retries: a repeated POST would send a message, upload or payment twice
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        Session.getSharedInstance().addToRequestQueue(request);
    }
}
