/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is stored in ConfigSdk and
 * posted to the "device-token" endpoint. Each incoming data message is copied into a Bundle and
 * posted on the default EventBus as a MessageEvent of type 2.
 */
package com.weltadex.sdk;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.MessageEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class pushService extends FirebaseMessagingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e("TARE","SUPER TARE PUSH SERVICE");
    }

    @Override
    public void onNewToken(String token) {
        Log.e("New token",token);
        // Stored before sending, so ConfigSdk holds the newest token even if the upload fails.
        ConfigSdk.firebaseToken = token;
        sendToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.e("dataChat",remoteMessage.getData().toString());

        MessageEvent dataEvent = new MessageEvent();
        dataEvent.type = 2;
        Bundle extras = new Bundle();
        try
        {
            // Keys missing from the data map are left out of the Bundle, except "type", which
            // falls back to "chat".
            Map<String, String> data = remoteMessage.getData();
            String bodyString = data.get("body");
            String title = "";
            String userid = "";
            String type = "chat";

            if (bodyString != null)
            {
                extras.putString("body", bodyString);
            }

            title = data.get("title");
            if (title != null)
            {
                extras.putString("title", title);
            }

            userid = data.get("userid");
            if (userid != null)
            {
                extras.putString("userid", userid);
            }

            type = data.get("type");
            if (type != null)
            {
                extras.putString("type", type);
            }
            else
            {
                extras.putString("type", "chat");
            }
        }
        catch (Exception e)
        {
            Log.e("Push error","bundle error");
        }

        dataEvent.obj = extras;
        // Posted even when building the Bundle threw, so subscribers may get a partly filled
        // Bundle.
        EventBus.getDefault().post(dataEvent);

    }

    private void sendToken(String token)
    {
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("firebase", token);
            jsonBody.put("device", "android");
            jsonBody.put("app", getApplication().getPackageName());
        }
        catch (Exception e)
        {

        }
        // A null callback means the server's reply is not read.
        ApiRequest apiRequest = new ApiRequest(null);
        apiRequest.call("device-token", ApiRequest.POST, jsonBody);
    }
}
