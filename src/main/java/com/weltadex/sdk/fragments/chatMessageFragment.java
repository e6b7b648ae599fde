/*
 * Runs a one-to-one chat screen with the user whose id is in userid. onCreateView shows messages
 * cached in the "contacts" SharedPreferences and then asks the server for the whole conversation.
 * onResponse merges that answer into arrMessages, rewrites the cache and starts a Timer whose
 * NewMessagesTask polls for messages newer than lastmessageid until onDetach. Text and photos are
 * posted to the "messages" endpoint. A camera or gallery image is first shown as a local preview
 * and uploaded to "photos", and the returned photo id is then sent as a message. arrMessages is
 * the same list object the adapter draws, so code that replaces the field must hand the new list
 * to adapter.setArray.
 */
package com.weltadex.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.messageAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Attachment;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.FirebasePush;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Message;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.Session;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives photo picks from uploadPhotoFragment, touches that close the keyboard, and photo taps
 * from the message adapter. Clicks and ApiRequest answers also arrive on this fragment, because it
 * passes itself as the listener and as the request callback.
 */
public class chatMessageFragment extends baseFragment implements uploadPhotoFragment.onPhotoUpload, View.OnTouchListener, messageAdapter.onPhotoClicked {

    /**
     * Request codes passed to startActivityForResult and also stored in typeIntent, so the
     * permission callback and onActivityResult can tell a gallery pick from a camera shot.
     */
    protected static final int RESULT_LOAD_IMG = 1201;
    protected static final int TAKE_PHOTO_CODE = 1202;
    /**
     * Which of the two request codes to launch once the permission request with code 1402 grants
     * all three permissions.
     */
    protected int typeIntent;
    /**
     * getView() must be non-null here or the call throws; a layout without a menu view is
     * tolerated.
     */
    protected void hidemenu() {
        View menu = getView().findViewById(R.id.menu);
        if (menu != null)
            menu.setVisibility(View.INVISIBLE);
    }
    /**
     * userid, title, photoUrl, locked, nsfw and arrTokens are read in onCreateView and the click
     * handlers, so they have to be assigned before the fragment's view is created.
     */
    public int userid;
    public String title;
    public String photoUrl;
    /**
     * The list the adapter displays; locally sent messages, previews and polled incoming messages
     * are inserted at index 0.
     */
    public ArrayList<Message> arrMessages;
    /**
     * Created only after a full GET answer and cancelled in onDetach; null while no polling is
     * scheduled.
     */
    protected Timer timer;
    protected messageAdapter adapter;
    /**
     * Push tokens of the chat partner; when non-empty, a sent text is also forwarded through
     * FirebasePush and the POST carries pushSent "true".
     */
    public ArrayList<String> arrTokens;
    /**
     * Highest message id seen so far; polls ask only for ids after it, and it is reset to 0 before
     * each full fetch.
     */
    protected int lastmessageid;
    private ListView messageList;
    protected View premiumView;
    public boolean locked;
    public int nsfw;
    protected Boolean firstMessage;
    /**
     * The same three permissions are checked together for both the camera and the gallery.
     */
    String CAMERA_PERMISSION = "android.permission.CAMERA";
    String READ_EXTERNAL_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";



    /**
     * Wires every clickable view to this fragment, fills the header, applies the membership lock,
     * shows cached messages and then starts the full fetch.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.chatmessagelist, container, false);
        v.findViewById(R.id.mainContent).setOnTouchListener(this);
        TextView tv = v.findViewById(R.id.back);
        tv.setOnClickListener(this);
         View vSend = v.findViewById(R.id.send);
        vSend.setOnClickListener(this);
        tv = v.findViewById(R.id.btnmenu);
        tv.setOnClickListener(this);
        View camera = v.findViewById(R.id.camera);
        camera.setOnClickListener(this);
        View vLibrary = v.findViewById(R.id.library);
        vLibrary.setOnClickListener(this);
        tv = v.findViewById(R.id.viewprofile);
        tv.setOnClickListener(this);
        tv = v.findViewById(R.id.blockprofile);
        tv.setOnClickListener(this);
        tv = v.findViewById(R.id.reportuser);
        tv.setOnClickListener(this);
        CircleImageView civ = v.findViewById(R.id.image);
        civ.setOnClickListener(this);
        premiumView = v.findViewById(R.id.premiumView);
        premiumView.setOnClickListener(this);
        TextView vSearch = v.findViewById(R.id.search);
        if (vSearch!=null) {
            vSearch.setVisibility(View.GONE);
        }

        firstMessage = true;
        if (photoUrl!=null) {
            ImageView photo = v.findViewById(R.id.image);
            // When nsfw is 0, the remote photo is loaded through the shared Volley queue, limited
            // to 800 by 800; any other value shows the banned-picture drawable instead.
            if (nsfw == 0) {

                String url = photoUrl;
                ImageRequest imageRequest = new ImageRequest(photoUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                photo.setImageBitmap(bitmap);
                            }
                        }, 800, 800, ImageView.ScaleType.CENTER, null,
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Image error:",url+"=>"+error.toString());
                            }
                        });
                Session.getSharedInstance().addToRequestQueue(imageRequest);
            }
            else
                photo.setImageResource(R.drawable.banpicture);
        }
        if (title!=null) {
            tv = v.findViewById(R.id.title);
            tv.setText(title);
            tv.setOnClickListener(this);
            tv = v.findViewById(R.id.viewMembershipText);
            String mes = "Full membership is required to start your conversation with " + title;
            tv.setText(mes);
        }
        messageList = v.findViewById(R.id.chatmessagelist);
        arrMessages = new ArrayList<>();
        adapter = new messageAdapter(getActivity().getApplicationContext(), arrMessages);
        adapter.listener =this;
        messageList.setAdapter(adapter);
        messageList.setOnTouchListener(this);
        // Together with the observer below, every data change scrolls the list to its last row.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                messageList.setSelection(adapter.getCount() -1);
            }
        });
        final EditText et = v.findViewById(R.id.editmessage);
        // Focusing the text field also jumps to the last row, but only when the list has rows, so
        // the index is never -1.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                if (hasFocus && adapter.getCount()>0) {
                    messageList.setSelection(adapter.getCount() -1);
                }
            }
        });

        // Paid users always get the input controls; unpaid users are blocked with the membership
        // overlay only when locked is true.
        View viewMembership = v.findViewById(R.id.viewMembership);
        if (Session.getSharedInstance().isPaid()) {
            viewMembership.setVisibility(View.GONE);
            vSend.setEnabled(true);
            camera.setEnabled(true);
            vLibrary.setEnabled(true);
            et.setEnabled(true);
        }
        else {
            if (locked) {
                viewMembership.setVisibility(View.VISIBLE);
                viewMembership.setOnClickListener(this);
                vSend.setEnabled(false);
                camera.setEnabled(false);
                vLibrary.setEnabled(false);
                et.setEnabled(false);
            }
            else {
                viewMembership.setVisibility(View.GONE);
                vSend.setEnabled(true);
                camera.setEnabled(true);
                vLibrary.setEnabled(true);
                et.setEnabled(true);
            }
        }
        // Cached messages replace the empty starting list and are handed to the adapter, so the
        // field and the adapter share one list from here on; the redraw is skipped when nothing
        // was cached.
        arrMessages = getCachedMessages(userid);
        adapter.setArray(arrMessages);
        if (arrMessages.size()>0)
            adapter.notifyDataSetChanged();
        // lastmessageid goes back to 0 so that the full fetch below, not the cache, decides where
        // polling resumes.
        lastmessageid = 0;
        getMessages();
        // The premium overlay is hidden first and shown only when the current user's message count
        // is 5 or more and Session reports that this userid cannot be messaged.
        premiumView.setVisibility(View.GONE);
        if (Session.getSharedInstance().getUserMessagesCount()>=5 && Session.getSharedInstance().canMessage(userid)==false)
            premiumView.setVisibility(View.VISIBLE);
        return v;
    }
    //Permissions
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    /**
     * Requests the whole conversation, up to 1000 messages on page 1 with last_id 0. The answer
     * comes back to this fragment's onResponse under endpoint "messages" with method GET.
     */
    protected void getMessages() {
        ApiRequest r = new ApiRequest(this);
        JSONObject post = new JSONObject();
        try {
            JSONObject filters = new JSONObject();
            filters.put("with_id", userid);
            filters.put("last_id", 0);
            filters.put("touch", 0L);
            filters.put("refresh", 0L);
            post.put("filters", filters);
            post.put("page", 1);
            post.put("limit", 1000);
        } catch(Exception e) {
            Log.e("Exceptie", e.toString());
        }
        r.call("messages", ApiRequest.GET, post);
    }
    /**
     * Polls for at most 5 messages with ids after lastmessageid, stamping refresh and touch with
     * the current time. It runs on the Timer's own thread and uses a separate callback, so its
     * answer never reaches onResponse and never writes the cache.
     */
    protected void getNewMessages() {
        long millis = System.currentTimeMillis();
        JSONObject filters = new JSONObject();
        JSONObject post = new JSONObject();
        try {
            filters.put("refresh", millis);
            filters.put("with_id", userid);
            filters.put("last_id", lastmessageid);
            filters.put("touch", millis);
            post.put("filters",filters);
            post.put("page", 1);
            post.put("limit", 5);
            ApiRequest.onResponse callback = new ApiRequest.onResponse() {
                @Override
                public void onResponse(String endpoint, int method, JSONObject json) {
                    JSONObject messages = json.optJSONObject("messages");
                    if (messages!=null) {
                        JSONArray arr = messages.optJSONArray("items");
                        if (arr==null)
                            return;
                        int i;
                        for (i=0; i< arr.length();i++) {
                            JSONObject obj = arr.optJSONObject(i);
                            // Example: with lastmessageid 40, items with ids 41 and 42 leave
                            // lastmessageid at 42, so the next poll asks for ids after 42.
                            Message m = new Message(obj);
                            if (m.id>lastmessageid)
                                lastmessageid = m.id;
                            // Items whose direction is "sent" only advance lastmessageid. The
                            // others are put at index 0, where the send button and
                            // previewChatPhoto also put their local entries.
                            if (m.direction.equals("sent")==false) {
                                arrMessages.add(0, m);
                            }

                        }
                        // The list is redrawn only when the poll returned at least one item.
                        if (arr.length()>0)
                            adapter.notifyDataSetChanged();
                    }
                }
            };
            ApiRequest r = new ApiRequest(callback);
            r.call("messages", ApiRequest.GET, post);
        } catch (Exception e) {
            Log.e("json exception",e.toString());
        }
    }

    /**
     * Switches between the no-record text and the message list; with no view attached, it does
     * nothing.
     */
    private void showRecord(boolean noRecord) {
        View v =getView();
        if (v!=null) {
            TextView title = v.findViewById(R.id.textNoRecord);
            ListView listView = v.findViewById(R.id.chatmessagelist);
            if (noRecord) {
                title.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            }
        }
    }
    /**
     * Reads the JSON array stored under the user id in the private "contacts" preferences and
     * builds one Message per item. A missing entry gives an empty list, and a parse failure keeps
     * the messages read before it.
     */
    private ArrayList<Message> getCachedMessages(int userid) {
        ArrayList<Message> messages = new ArrayList<>();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("contacts", Context.MODE_PRIVATE);
        String cached = sharedPreferences.getString(String.valueOf(userid),null);
        if (cached!=null) {
            try {
                JSONArray array = new JSONArray(cached);
                int i=0;
                for (i=0;i<array.length();i++) {
                    JSONObject obj = array.optJSONObject(i);
                    Message m = new Message(obj);
                    messages.add(m);
                }
            }
            catch (Exception e) {

            }
        }
        // Sorts by id, highest first: ids 3, 9 and 5 come out as 9, 5, 3.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message first, Message second) {
                return second.id-first.id;
            }
        });
        return messages;
    }

    /**
     * Handles every ApiRequest created with this fragment as its callback, dispatching on the
     * endpoint name and, for "messages", on the method.
     */
    public void onResponse(String endpoint, int method, JSONObject json) {
        if (endpoint.equals("messages")) {
            if (method==ApiRequest.GET) {
                JSONObject messages = json.optJSONObject("messages");
                if (messages!=null) {
                    JSONArray arr = messages.optJSONArray("items");
                    if (arr!=null && arr.length()>0) {
                        int i;
                        // Turns true if updateMessageArray reports any item as new or changed.
                        Boolean needsUpdate = false;
                        for (i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.optJSONObject(i);
                            Message m = new Message(obj);
                            if (updateMessageArray(m))
                                needsUpdate = true;
                            if (m.id > lastmessageid)
                                lastmessageid = m.id;
                        }
                        if (needsUpdate) {
                            adapter.setArray(arrMessages);
                            adapter.notifyDataSetChanged();
                            Log.e("SAVE CHAT:", "new");
                            Log.e("SAVE CHAT", arrMessages.toString());
                            // The cache is written only while app is non-null. It stores this
                            // response's items array as received, which getCachedMessages reads
                            // back the next time the chat opens.
                            if (app != null) {
                                SharedPreferences.Editor editor = app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit();
                                editor.putString(String.valueOf(userid), arr.toString());
                                // commit writes synchronously on the calling thread before
                                // returning.
                                editor.commit();
                            }
                        }
                    }
                }
                // Polling starts only once the full GET has answered, and only while attached; a
                // timer of an earlier fetch is cancelled first. The first poll runs after 5 s and
                // then every 10 s; onDetach cancels it.
                if (timer!=null)
                    timer.cancel();
                if (app==null)
                    return;
                timer = new Timer();
                timer.schedule(new NewMessagesTask(), 5000, 10000);
            }
            else {
                // Any non-GET answer on "messages" is treated as the reply to a posted message;
                // its message object is marked sent and matched against local entries.
                Log.e("Response", json.toString());
                JSONObject messageJson = json.optJSONObject("message");
                if (messageJson!=null) {
                    Message message = new Message(messageJson);
                    message.direction = "sent";
                    int i;
                    Boolean found = false;
                    for (i=0;i<arrMessages.size();i++) {
                        Message msg = arrMessages.get(i);
                        // Only a local entry with id 1200000, direction "sent" and a stamp no
                        // older than 30 s can be replaced. Example: at 100000 ms the cutoff is
                        // 70000, so an entry stamped 75000 qualifies and one stamped 60000 does
                        // not.
                        long minus30sec = System.currentTimeMillis()-30000;
                        if (msg.id==1200000 && msg.direction.equals("sent") && msg.stamp>=minus30sec) {
                            // A text entry matches when both texts are equal. Otherwise any entry
                            // where both sides carry an attachment matches, so the first
                            // qualifying photo entry takes the server copy.
                            if (msg.text!=null && message.text!=null && msg.text.equals(message.text)) {
                                arrMessages.set(i, message);
                                found = true;
                                break;
                            }
                            else {
                                if (msg.attachment!=null && message.attachment!=null) {
                                    arrMessages.set(i, message);
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }
        else if (endpoint.equals("profiles")) {
            // Opens the profile screen from the first profile in the answer; nothing happens when
            // error is true or items is empty.
            if (json.optBoolean("error")==false) {
                JSONObject profiles = json.optJSONObject("profiles");
                if (profiles != null) {
                    JSONArray arr = profiles.optJSONArray("items");
                    if (arr!=null) {
                        JSONObject obj = arr.optJSONObject(0);
                        if (obj!=null) {
                            Profile p = new Profile(obj);
                            detailFragment vc = new detailFragment();
                            vc.profile = p;
                            vc.source = "chat";
                            vc.userid = p.userid;
                            pushFragment(vc);
                        }
                    }
                }
            }
        }
        else if (endpoint.equals("photos")) {
            // This is the reply to an upload from onActivityResult; the first photo's id becomes a
            // message, and a missing id reads as 0. Example: id 57 posts text "[photo:57]" with
            // attachment "photo:57", and that post's answer comes back through the non-GET
            // "messages" branch.
            JSONArray photos = json.optJSONArray("photos");
            if (photos != null) {
                if (photos.length() > 0) {
                    JSONObject obj = photos.optJSONObject(0);
                    if (obj != null) {
                        int attId = obj.optInt("id");
                        ApiRequest r = new ApiRequest(this);
                        JSONObject post = new JSONObject();
                        String attachment = "photo:" + String.valueOf(attId);
                        String text = "[photo:" + String.valueOf(attId) + "]";
                        try {
                            post.put("text", text);
                            post.put("local", System.currentTimeMillis());
                            post.put("type", "sms");
                            post.put("to_id", userid);
                            post.put("attachment", attachment);
                        } catch (Exception e) {
                            Log.e("Eroare json", e.toString());
                        }
                        r.call("messages", ApiRequest.POST, post);
                    }
                }
            }
        }
    }
    private Boolean updateMessageArray(Message message) {
        Boolean needsUpdate = false;
        int i;
        Boolean found = false;

        // Appends the message unless an entry with the same id is found first; a same-id entry
        // whose contents differ is replaced by it. Returns true whenever the list was appended to
        // or a same-id entry differed, which tells the caller to refresh and rewrite the cache.
        for (i=0;i< arrMessages.size(); i++) {
            Message m = arrMessages.get(i);
            if (m.id==message.id) {
                if (m.equalsTo(message)==false) {
                    arrMessages.set(i, message);
                    found = true;
                    needsUpdate = true;
                    break;
                }
                // An identical same-id entry sets found without a break, so the scan continues,
                // and a later same-id entry that differs is still replaced.
                found = true;
            }
        }
        if (!found) {
            needsUpdate = true;
            // New messages go to the end of the list, unlike the index-0 inserts used by sending
            // and polling.
            arrMessages.add(message);
        }

        Log.e("Needs refresh contacts:",String.valueOf(needsUpdate));
        return needsUpdate;
    }

        /**
         * Asks for the camera permission and both storage permissions at once when any of them is
         * missing. The answer arrives in onRequestPermissionsResult with the given request code,
         * and the activity parameter only feeds the check.
         */
        private void checkMultiplePermissions(int requestCode, Activity activity) {
        String[] PERMISSIONS = {
                (CAMERA_PERMISSION),
                (READ_EXTERNAL_STORAGE_PERMISSION),
                (WRITE_EXTERNAL_STORAGE_PERMISSION)
        };

        if (!hasPermissions(activity, PERMISSIONS)) {
            requestPermissions(PERMISSIONS, requestCode);
        }
    }

    /**
     * For code 1402, the picker saved in typeIntent opens only when all three results are granted.
     * The results are read by index in the order of the requested array, and on refusal no picker
     * opens. Other codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1402:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    startIntent(typeIntent);
                } else {
                    shouldShowRequestPermissionRationale(CAMERA_PERMISSION);
                    shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE_PERMISSION);
                    shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context or array, it returns true without checking, since runtime permissions start at API
     * 23.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    //Picker

    private Uri outputFileUri;
    /**
     * Dispatches on view id for all the listeners set in onCreateView; most branches also close
     * the menu.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            dismissFragment();
            hideKeyboard();
            hidemenu();
        } else if (id == R.id.camera) {
            // The camera and the gallery both need all three permissions. If any is missing, the
            // chosen code is saved in typeIntent and the request goes out with code 1402, whose
            // result handler then launches the picker.
            String[] PERMISSIONS = {
                    (CAMERA_PERMISSION),
                    (READ_EXTERNAL_STORAGE_PERMISSION),
                    (WRITE_EXTERNAL_STORAGE_PERMISSION)
            };
            if (hasPermissions(getActivity(), PERMISSIONS)) {
                startIntent(TAKE_PHOTO_CODE);
            } else {
                typeIntent = TAKE_PHOTO_CODE;
                checkMultiplePermissions(1402, getActivity());
            }
        } else if (id == R.id.premiumView) {
            dismissFragment();
            selectMembership();
            hidemenu();
        } else if (id == R.id.library) {
            String[] PERMISSIONS = {
                    (CAMERA_PERMISSION),
                    (READ_EXTERNAL_STORAGE_PERMISSION),
                    (WRITE_EXTERNAL_STORAGE_PERMISSION)
            };
            if (hasPermissions(getActivity(), PERMISSIONS)) {
                startIntent(RESULT_LOAD_IMG);
            } else {
                typeIntent = RESULT_LOAD_IMG;
                checkMultiplePermissions(1402, getActivity());
            }
        } else if (id == R.id.send) {
            TextView et = getView().findViewById(R.id.editmessage);
            String message = et.getText().toString();
            // Empty input sends nothing, but the menu is still hidden.
            if (message.length() > 0) {
                ApiRequest r = new ApiRequest(this);
                JSONObject post = new JSONObject();
                long millis = System.currentTimeMillis();
                // pushSent is the string "true" only when arrTokens holds at least one token,
                // which is the same condition as the FirebasePush call below.
                String pushSent = "false";
                if (arrTokens != null) {
                    if (arrTokens.size() > 0)
                        pushSent = "true";
                }
                try {
                    post.put("text", message);
                    post.put("local", millis);
                    post.put("type", "sms");
                    post.put("to_id", userid);
                    post.put("pushSent", pushSent);
                    // Putting null into an org.json object removes the key, so the body carries no
                    // attachment field.
                    post.put("attachment", null);
                } catch (Exception e) {
                    Log.e("Eroare json", e.toString());
                }
                // The request is sent first, and the local copy below is added at once without
                // waiting for the reply; the reply's handling in onResponse later matches that
                // copy by text.
                r.call("messages", ApiRequest.POST, post);

                Session.getSharedInstance().setUserMessage(userid);
                // Builds the local entry with no attachment and puts it at index 0 of the shared
                // list.
                Message m = new Message(message, null);
                arrMessages.add(0, m);
                showRecord(false);
                adapter.setArray(arrMessages);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() > 0)
                    messageList.setSelection(messageList.getCount() - 1);
                et.setText("");
                if (arrTokens != null) {
                    if (arrTokens.size() > 0) {
                        FirebasePush.pushMessage(message, Session.getSharedInstance().getUserCache().name, String.valueOf(Session.getSharedInstance().getUserid()), arrTokens);
                    }
                }
            }
            hidemenu();
        } else if (id == R.id.mainContent || id == R.id.chatmessagelist) {
            hideKeyboard();
        } else if (id == R.id.btnmenu) {
            // The menu toggles between VISIBLE and INVISIBLE, so it keeps its layout space while
            // hidden.
            View v = getView().findViewById(R.id.menu);
            if (v.getVisibility()==View.VISIBLE)
                v.setVisibility(View.INVISIBLE);
            else
                v.setVisibility(View.VISIBLE);
        } else if (id == R.id.blockprofile) {
            blockuserFragment bf = new blockuserFragment();
            bf.source = "chat";
            // userid here is the logged-in user from Session and reportedid is the chat partner;
            // the report branch below fills the same fields.
            bf.userid = Session.getSharedInstance().getUserid();
            bf.reportedid =  userid;
            pushFragment(bf);
            hidemenu();
        } else if (id == R.id.reportuser) {
            reportuserFragment rf = new reportuserFragment();
            rf.source = "chat";
            rf.userid = Session.getSharedInstance().getUserid();
            rf.reportedid =  userid;
            pushFragment(rf);
            hidemenu();
        } else if (id == R.id.viewprofile || id == R.id.title || id == R.id.image) {
            // Opens the profile with profile null and only the partner's userid set.
            detailFragment vc = new detailFragment();
            vc.profile = null;
            vc.source = "chat";
            vc.userid =  userid;
            pushFragment(vc);
            hidemenu();
        } else if (id == R.id.viewMembership) {
            dismissFragment();
            selectMembership();
            hidemenu();
        } else {
            // Any other click just closes the menu.
            hidemenu();
        }
    }

    /**
     * Launches the gallery chooser or the camera for the given code; any other code does nothing.
     */
    protected void startIntent(int requestCode) {
        if(requestCode==RESULT_LOAD_IMG) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            Intent pickIntent = Intent.createChooser(i, "Choose one");
            // The chooser starts only if some app resolves the plain pick intent; otherwise the
            // tap does nothing.
            if(i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(pickIntent, RESULT_LOAD_IMG);
            }
        }
        else if (requestCode==TAKE_PHOTO_CODE) {
            // Every shot goes to the same file, picFolder/1201.jpg under the public Pictures
            // directory, so each new photo overwrites the previous one. A failure to create the
            // file is logged, and the camera still starts.
            String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/picFolder/";
            File folder = new File(folderPath);
            folder.mkdirs();
            File file = new File(folderPath + "1201.jpg");
            try {
                file.createNewFile();
            } catch (Exception e) {
                Log.e("Exceptie fisier:",e.toString());
            }

            // outputFileUri keeps this file's URI so onActivityResult can read the shot back.
            outputFileUri = Uri.fromFile(file);
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
        }
    }
    /**
     * Turns a camera shot or gallery pick into a bitmap no wider than 1500 px, uploads it on a new
     * thread to the "photos" endpoint, and shows it at once as a local preview.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks do nothing.
        if(resultCode == Activity.RESULT_OK) {
                if(requestCode == TAKE_PHOTO_CODE) {
                try {
                    // The file is opened twice because decoding consumes the first stream; the
                    // second stream feeds ExifInterface.
                    Bitmap bm = BitmapFactory.decodeStream(getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri));
                    InputStream input = getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri);
                    ExifInterface ei = new ExifInterface(input);
                    // Width and height come from the EXIF tags, not from the bitmap. If the tags
                    // are missing, both stay 0, createScaledBitmap throws, and the catch below
                    // drops the photo.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    int width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    int height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

                    switch (orientation) {
                        // For 90 and 270 degrees, the bitmap is turned and the EXIF dimensions are
                        // swapped to match. Example: a 4000 by 3000 shot tagged 90 becomes 3000
                        // wide and 4000 high.
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bm = rotateImage(bm, 90);
                            int temp = width;
                            width = height;
                            height = temp;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bm = rotateImage(bm, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bm = rotateImage(bm, 270);
                            temp = width;
                            width = height;
                            height = temp;
                            break;
                        default:
                            break;
                    }
                    // Wider images are capped at 1500 px with the height kept in proportion.
                    // Continuing the example, ratio 0.75 gives 1500 by round(1500 / 0.75) = 2000.
                    int maxWidth = 1500;
                    float ratio = (width*1.0f/height*1.0f);

                    if (width>maxWidth) {
                        width = maxWidth;
                        height = Math.round(maxWidth/ratio);
                    }
                    // The camera path always rescales to the EXIF size, even when no cap applied,
                    // with filtering off.
                    Bitmap ph = Bitmap.createScaledBitmap(bm, width, height, false);
                    ApiRequest r = new ApiRequest(this);
                    // Encoding and upload run on a plain Thread, and the reply comes back to
                    // onResponse under "photos".
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            JSONObject post = new JSONObject();
                            JSONArray photos = new JSONArray();
                            try {
                                post.put("user_id", Session.getSharedInstance().getUserid());
                                post.put("site_id", ConfigSdk.site_id);
                                post.put("type","attachment");
                                if (ph!=null) {
                                    String photo = ImageUtil.convert(ph);
                                    photos.put(photo);
                                    post.put("photos", photos);
                                }

                            } catch (Exception e) {
                                Log.e("Exceptie",e.toString());
                            }
                            r.call("photos",ApiRequest.POST, post);
                        }
                    });
                    t.start();

                    // The preview is added right away, before the upload finishes.
                    previewChatPhoto(ph);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == RESULT_LOAD_IMG){
                try {
                    // Gallery images use the decoded bitmap's own size and skip EXIF rotation.
                    // They are rescaled only when wider than 1500 px; for example, 3000 by 2000
                    // has ratio 1.5 and becomes 1500 by 1000.
                    Uri selectedImage = data.getData();
                    Bitmap bm = BitmapFactory.decodeStream(getActivity().getApplicationContext().getContentResolver().openInputStream(selectedImage));
                    int width = bm.getWidth();
                    int height = bm.getHeight();
                    int maxWidth = 1500;
                    float ratio = (width*1.0f/height*1.0f);
                    if (width>maxWidth) {
                        width = maxWidth;
                        height = Math.round(maxWidth/ratio);
                        bm = Bitmap.createScaledBitmap(bm, width, height, false);
                    }
                    ApiRequest r = new ApiRequest(this);
                    // A separate final copy is needed because bm may be reassigned above, and the
                    // Runnable can capture only effectively final locals.
                    Bitmap finalBm = bm;
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            JSONObject post = new JSONObject();
                            JSONArray photos = new JSONArray();
                            try {
                                post.put("user_id", Session.getSharedInstance().getUserid());
                                post.put("site_id", ConfigSdk.site_id);
                                post.put("type","attachment");
                                if (finalBm!=null) {
                                    String photo = ImageUtil.convert(finalBm);
                                    photos.put(photo);
                                    post.put("photos", photos);
                                }

                            } catch (Exception e) {
                                Log.e("Exceptie",e.toString());
                            }
                            r.call("photos",ApiRequest.POST, post);
                        }
                    });
                    t.start();

                    previewChatPhoto(bm);
                } catch(Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
    /**
     * Adds a local photo message at index 0 with attachment id 2222222, type "photo" and the given
     * bitmap, then redraws and scrolls to the last row. It changes the list the adapter already
     * holds, so no setArray call is needed.
     */
    public void previewChatPhoto(Bitmap bm) {
        Attachment att = new Attachment();
        att.id = 2222222;
        att.type = "photo";
        att.photo = bm;
        Message message = new Message("",att);
        arrMessages.add(0,message);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() > 0)
            messageList.setSelection(messageList.getCount() - 1);
    }
    /**
     * Returns a new bitmap rotated by angle degrees over the source's full area with filtering on;
     * the source itself is not changed.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    /**
     * Called back from uploadPhotoFragment, and only selectedType 2 acts. It posts a message
     * pointing at the chosen photo id in the same text and attachment form as an uploaded photo,
     * and no local copy is added here.
     */
    public void photoSelect(int selectedType,int photoId, String title, String text) {
        if (2==selectedType) {
            ApiRequest r = new ApiRequest(this);
            JSONObject post = new JSONObject();
            String attachment = "photo:" + String.valueOf(photoId);
            String messageText = "[photo:" + String.valueOf(photoId) + "]";
            try {
                post.put("text", messageText);
                post.put("local", System.currentTimeMillis());
                post.put("type", "sms");
                post.put("to_id", userid);
                post.put("attachment", attachment);
            } catch (Exception e) {
                Log.e("Eroare json", e.toString());
            }
            r.call("messages", ApiRequest.POST, post);
        }
    }

    /**
     * Hides the keyboard on any touch and returns false, so the event still reaches the view and
     * the list keeps scrolling.
     */
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
            hideKeyboard();
        return false;
    }
    /**
     * Opens the tapped photo from the adapter in a full-screen fragment.
     */
    public void onPhoto(Bitmap bm) {
        fullscreenFragment fs = new fullscreenFragment();
        fs.image = bm;
        pushFragment(fs);
    }

    /**
     * Stops polling: cancel ends future runs, purge drops cancelled tasks, and the field is
     * cleared before the superclass detaches.
     */
    public void onDetach() {
        Log.e("DETACH:","chat message");
        if (timer!=null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
        super.onDetach();
    }

    /**
     * Inner TimerTask for the Timer scheduled in onResponse; each run issues one poll through
     * getNewMessages on the Timer's thread.
     */
    class NewMessagesTask extends TimerTask {
        public void run(){
            getNewMessages();
        }
    }
}
