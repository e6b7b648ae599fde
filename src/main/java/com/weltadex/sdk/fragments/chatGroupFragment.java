/*
 * Lists chat contacts, first from the local database (DBWrapper) and then from the "contacts"
 * endpoint, filtered by a category chosen in a menu: "" for all, "unread", "favorites" or
 * "followed". getContacts tags each request with the category current when it is sent.
 * processGetContacts merges the reply into the database, reloads the rows for the category now
 * selected, prefetches pictures and then requests the user profile, whose reply refreshes the
 * cached user and the unread counters. Row taps and pushChat open a chatMessageFragment with the
 * push tokens kept per group id. currentPage and category are shared state that the filter
 * choices, pull-to-refresh and load-more each reset or advance.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.chatGroupAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ChatGroup;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DBWrapper;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class chatGroupFragment extends baseFragment implements onAdapterEvent, onMenuSelected  {

    protected chatGroupAdapter adapter;
    protected TextView txtTitle;
    /**
     * Page number sent with each contacts request. Refresh and every filter choice reset it to 1,
     * and onLoadMore increments it.
     */
    private int currentPage;
    /**
     * Set to "" near the end of onCreateView, before the first request. The filter handlers in
     * onClick change it, and the scroll listener and processGetContacts read it.
     */
    protected String category;
    private HashMap<String,String> chats;
    protected ArrayList<ChatGroup> arrChat;
    /**
     * User id of the contact that pushChat asked to open. 0 means none is pending, and onChat
     * clears it once that contact is found in arrChat.
     */
    private int pendingChatUserid=0;
    protected SwipeRefreshLayout pulltorefresh;
    /**
     * Seconds since the epoch at the latest getContacts call.
     */
    private long lastRefresh;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Push tokens keyed by group id as a string. Contacts replies fill it, replacing any older
     * entry for the same id, and onSelect and onChat read it when a chat opens.
     */
    private HashMap<String, ArrayList<String>> dictFirebase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View rootview=inflater.inflate(R.layout.chatgrouplist,container,false);
        txtTitle=(TextView)rootview.findViewById(R.id.title);
        txtTitle.setText("Contacts");
        // Initial capacity of 100 entries.
        dictFirebase=new HashMap<String, ArrayList<String>>(100);

        final ImageView img=(ImageView)rootview.findViewById(R.id.profile);

        // The header picture loads only when a cached user with a smallSrc exists. It is requested
        // at up to 120x120 through the session's shared request queue, and a failure is only
        // logged.
        User user=Session.getSharedInstance().getUserCache();
        if (user!=null)
        if (user.smallSrc!=null)
        {
            img.setVisibility(View.VISIBLE);
            final String url=user.smallSrc;

            if (img!=null) {
                ImageRequest request = new ImageRequest(user.smallSrc,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                img.setImageBitmap(bitmap);
                            }
                        }, 120, 120,
                        ImageView.ScaleType.CENTER,
                        null,
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Image error:", url+"=>"+error.toString());
                            }
                        });
                Session.getSharedInstance().addToRequestQueue(request);
            }
        }
        // The click handler is attached even when no picture was requested. A tap opens
        // editProfileFragment in onClick.
        img.setOnClickListener(this);

        // Cached contacts from the database, so rows can show before the server replies.
        arrChat= DBWrapper.getContacts();

        pulltorefresh=(SwipeRefreshLayout)rootview.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh goes back to page 1 and refetches the current category. The spinner
        // stops in processGetContacts or in the error handler set up in getContacts.
        pulltorefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        currentPage=1;
                        getContacts();
                    }
                }
        );

        // Menu rows 0, 1 and 2 map, in the R.id.actionmenus branch of onClick, to the search
        // categories "favorited", "followers" and "views".
        ArrayList<String> arr=new ArrayList<String>(Arrays.asList("Who favorited me?",
                                                "Who followed me?",
                                                "Who viewed me?")
                                    );
        setMenu(arr);

        category=null;

        TextView txt;
        txt=(TextView)rootview.findViewById(R.id.allcontacts);
        txt.setOnClickListener(this);
        txt=(TextView)rootview.findViewById(R.id.unreadmessages);
        txt.setOnClickListener(this);
        txt=(TextView)rootview.findViewById(R.id.favoritedprofiles);
        txt.setOnClickListener(this);
        txt=(TextView)rootview.findViewById(R.id.followedprofiles);
        txt.setOnClickListener(this);

        txt=(TextView)rootview.findViewById(R.id.who);
        txt.setOnClickListener(this);

        Button btn=(Button)rootview.findViewById(R.id.btnallcontacts);
        btn.setOnClickListener(this);

        RecyclerView recyclerView=(RecyclerView)rootview.findViewById(R.id.chatgrouplist);
        arrChat= DBWrapper.getContacts();

        // Load-more is enabled so the adapter can call onLoadMore, which fetches another page only
        // when at least 24 rows are listed.
        adapter=new chatGroupAdapter(arrChat,"Contacts");
        adapter.enableLoadMore(true);
        adapter.setOnSelectListener(this);
        adapter.setOnMenuSelect(this);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,dx,dy);

                // Below 50 px of scroll the title is cleared; past that it names the category. For
                // example, category "unread" at offset 200 shows "Contacts: unread", and "" shows
                // just "Contacts".
                int scrollY=recyclerView.computeVerticalScrollOffset();

                if (scrollY<50)
                    txtTitle.setText("");
                else
                {
                    if (category.equals(""))
                        txtTitle.setText("Contacts");
                    else
                        txtTitle.setText("Contacts: "+category);
                }
            }
        });

        // These must be set before getContacts, which sends currentPage and category in its
        // request.
        currentPage=1;
        category="";
        chats=new HashMap<String, String>(24);

        // The progress overlay appears only when no cached rows exist. Otherwise the database rows
        // stay on screen while the request runs.
        getContacts();

        if (arrChat!=null)
        if (arrChat.size()>0)
        {
            adapter.setArray(arrChat);
            adapter.notifyDataSetChanged();
        }

        // Used by the filter handlers in onClick to log which filter was chosen.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());

        return rootview;
    }

    public void requestProfile()
    {
        // Only a user id above 0 sends the request. The reply reaches onResponse with path "user",
        // which updates the session cache and the unread counters.
        int usrid=Session.getSharedInstance().getUserid();
        if (usrid>0)
        {
            ApiRequest api=new ApiRequest(this);
            JSONObject post=new JSONObject();
            try {
                post.put("usr_id",usrid);
                post.put("site_id",ConfigSdk.site_id);
                // Carries the current time in milliseconds, so no two profile requests have the
                // same parameters.
                post.put("refresh", System.currentTimeMillis());
                post.put("app_id","preview-0.2.7");
            }
            catch (Exception e)
            {
                Log.e("Eroare json",e.toString());
            }

            api.call("user",ApiRequest.GET,post);
        }
    }

    private void getContacts()
    {
        // The progress overlay appears only when nothing is listed (arrChat null or empty), so a
        // refresh over filled rows shows only the pull spinner.
        if (arrChat==null)
            showProgressWithStatus(null);
        else
            if (arrChat.size()==0)
                showProgressWithStatus(null);

        lastRefresh=System.currentTimeMillis()/1000;

        // The category is copied so the reply is merged under the category it was requested for,
        // even if the user switches filters before it arrives.
        final String contactCategory=category;
        ApiRequest api=new ApiRequest(new ApiRequest.onResponse() {
            @Override
            public void onResponse(String path, int method, JSONObject json) {
                processGetContacts(json,contactCategory);
            }
        });
        // On a network error both indicators stop. The rows stay as they are, and unlike a normal
        // reply, no profile request follows.
        api.setOnErrorResponse(new ApiRequest.onErrorRespone() {
            @Override
            public void onApiErrorResponse(VolleyError error) {
                pulltorefresh.setRefreshing(false);
                dismissProgress();
            }
        });

        JSONObject post=new JSONObject();
        try {
            post.put("page", currentPage);
            // Up to 1000 contacts per page.
            post.put("limit",1000);
            JSONObject filters=new JSONObject();
            filters.put("category",category);
            // "listing" carries the current time in milliseconds and "touch" the same time in
            // seconds.
            filters.put("listing", System.currentTimeMillis());
            filters.put("touch", System.currentTimeMillis()/1000);
            post.put("filters",filters);
        }
        catch (Exception e)
        {
            Log.e("Exceptie",e.toString());
        }
        api.call("contacts",ApiRequest.GET,post);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Gives a chat requested through pushChat another try now that the fragment is resumed.
        onChat();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Merges newly fetched groups into DBWrapper and reloads the category from the database, then
     * retries a pending pushChat. A missing or empty items array leaves
     * the list untouched but still clears the indicators and requests the profile.
     */
    private void processGetContacts(JSONObject json,String category)
    {
        JSONArray jarr;

        final ArrayList<ChatGroup> contactListFetched;
        // Expected shape: {"contacts": {"items": [ ... ]}}. A missing level skips the merge and
        // goes straight to the cleanup below.
        json=json.optJSONObject("contacts");
        if (json!=null) {
            jarr = json.optJSONArray("items");
            if (jarr != null) {
                if (jarr.length() > 0) {
                    contactListFetched = new ArrayList<ChatGroup>();
                    // groups already taken from this response, keyed by group id
                    HashMap<String, String> map=new HashMap<String, String>(24);
                    for (int i = 0; i < jarr.length(); i++) {
                        json = jarr.optJSONObject(i);
                        if (json != null) {
                            ChatGroup chat = new ChatGroup(json);
                            // Replies for "favorites" and "followed" set the matching flag on each
                            // chat before the merge. Replies for "" and "unread" set neither flag.
                            if (category.equals("favorites"))
                                chat.favorited = true;
                            else if (category.equals("followed"))
                                chat.followed = true;
                            // Only the first item with a given group id is merged. The token
                            // lookup below runs for every item, so with two items for group 7,
                            // tokens from the second one replace those from the first when it has
                            // any.
                            if (!map.containsKey(String.valueOf(chat.groupid))) {
                                contactListFetched.add(chat);
                                map.put(String.valueOf(chat.groupid),"true");
                            }
                            if (chat.arrTokens!=null)
                            {
                                dictFirebase.put(String.valueOf(chat.groupid),chat.arrTokens);
                            }
                        }
                    }
                    // The rows shown are the database list, after the merge, for the category
                    // now selected, which a late reply may no longer be for; a chat that pushChat
                    // asked for may now be listed.
                    DBWrapper.mergeContacts(contactListFetched, category);
                    arrChat = DBWrapper.getContactsByType(this.category);
                    adapter.setArray(arrChat);
                    adapter.notifyDataSetChanged();
                    onChat();

                    // Only the contacts from this reply are prefetched, not the whole reloaded
                    // list.
                    this.startDownloadingImages(contactListFetched);
                }
            }
        }
        // Runs for every reply, including empty or malformed ones, so the spinners always stop.
        pulltorefresh.setRefreshing(false);
        dismissProgress();
        // A profile request follows each contacts reply, so the unread counters are refreshed
        // alongside the list.
        requestProfile();
    }

    /**
     * Gets replies for requests built with this fragment as listener, which here means
     * requestProfile. getContacts uses its own listener, so the "contacts" branch receives nothing
     * from it.
     */
    public void onResponse(String path, int method, JSONObject json)
    {
        if (path.equals("contacts"))
        {

        }
        else if (path.equals("user"))
        {
            json=json.optJSONObject("user");
            if (json!=null)
            {
                User user=new User(json);
                Session.getSharedInstance().setUserCache(user);
                // Counters are passed in the order contacts, forums, notifications, wall.
                this.updateNotificari(user.unreadContacts,user.unreadForums,user.unreadNotifications,user.unreadWall);
            }
        }
    }



    /**
     * Prefetches contact pictures into the shared image cache at 100x100. The worker thread only
     * walks the list and posts each load to the UI thread, because Volley's ImageLoader must be
     * called on the main thread. Items with nsfw other than 0 or an empty URL are skipped, and
     * once the fragment has no activity, no more loads are posted. Results are ignored.
     */
    protected void startDownloadingImages(final ArrayList<ChatGroup> groups)
    {
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                if (groups!=null)
                if (groups.size()>0)
                {
                    for (ChatGroup item:groups)
                    {
                        final String imgurl=item.pictureUrl;
                        if (item.nsfw==0)
                        if (imgurl!=null)
                        if (imgurl.length()>0) {
                            FragmentActivity activity = getActivity();
                            if (activity!=null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageLoader loader = Session.getSharedInstance().imageLoader;

                                        // prefetch into the image cache only
                                        loader.get(imgurl, new ImageLoader.ImageListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {

                                                    }

                                                    @Override
                                                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                                    }
                                                }, 100, 100, ImageView.ScaleType.CENTER
                                        );
                                    }
                                });
                            }
                        }
                    }
                }

            }
        });
        t.start();

    }

    public void onSelect(int position)
    {
        // Out-of-range positions are ignored. Rows read back from the database carry no tokens, so
        // the chat gets the ones kept in dictFirebase for that contact.
        if (position>=0)
        if (position<arrChat.size())
        {
            ChatGroup chat=arrChat.get(position);
            chatMessageFragment f=new chatMessageFragment();
            f.title=chat.name;
            f.photoUrl=chat.pictureUrl;
            f.userid=chat.userid;
            f.nsfw=chat.nsfw;
            f.locked=chat.locked;
            f.arrTokens=dictFirebase.get(String.valueOf(chat.groupid));

            this.pushFragment(f);
        }
    }

    /**
     * Fetches the next page only when at least 24 rows are listed. arrChat is the database list
     * for the category, so 30 stored rows lead from page 1 to page 2, while 10 rows fetch nothing.
     */
    public void onLoadMore()
    {
        if (arrChat.size()>=24) {
            currentPage++;
            getContacts();
        }
    }

    /**
     * Uses INVISIBLE, so the menu keeps its layout space. Does nothing when the view or the menu
     * is missing.
     */
    protected void hidemenu()
    {
        View view=this.getView();
        if (view!=null) {
            view = view.findViewById(R.id.menu);
            if (view != null)
                view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches on view id, and any id not listed here only hides the menu. Each filter branch
     * resets to page 1, shows the database rows for the new category at once, then fetches from
     * the server, logs an analytics event and hides the menu.
     */
    public void onClick(View v) {
        int id=v.getId();
        TextView txt;
        View view=this.getView();
        if (id==R.id.btnmenu)
        {
            view=view.findViewById(R.id.menu);
            if (view.getVisibility()==View.VISIBLE)
                view.setVisibility(View.INVISIBLE);
            else
                view.setVisibility(View.VISIBLE);
        }
        else
            if (id==R.id.allcontacts)
            {
                // Only this branch rewrites the title text.
                txt=(TextView)view.findViewById(R.id.title);
                txt.setText("Contacts");

                category="";
                currentPage=1;
                // The all-contacts choice reads DBWrapper.getContacts, while the other filters use
                // getContactsByType.
                arrChat= DBWrapper.getContacts();
                adapter.setArray(arrChat);
                adapter.setTitle("Contacts");
                adapter.notifyDataSetChanged();
                getContacts();
                mFirebaseAnalytics.logEvent("all_contacts",null);

                this.hidemenu();
            }
        else
            if (id==R.id.unreadmessages)
            {
                category="unread";
                currentPage=1;
                adapter.setTitle("Contacts: unread");
                arrChat= DBWrapper.getContactsByType(category);
                adapter.setArray(arrChat);
                adapter.notifyDataSetChanged();
                getContacts();
                mFirebaseAnalytics.logEvent("unread_contacts",null);
                hidemenu();
            }
        else
            if (id==R.id.favoritedprofiles)
            {
                category="favorites";
                currentPage=1;
                adapter.setTitle("Contacts: favorites");
                arrChat= DBWrapper.getContactsByType(category);
                adapter.setArray(arrChat);
                adapter.notifyDataSetChanged();
                getContacts();
                mFirebaseAnalytics.logEvent("favorites_contacts",null);
                hidemenu();
            }
        else
            if (id==R.id.followedprofiles)
            {
                category="followed";
                currentPage=1;
                adapter.setTitle("Contacts: followed");
                arrChat= DBWrapper.getContactsByType(category);
                adapter.setArray(arrChat);
                adapter.notifyDataSetChanged();
                getContacts();
                mFirebaseAnalytics.logEvent("followed_contacts",null);
                hidemenu();
            }
        else
            if (id==R.id.btnallcontacts)
            {
                category="";
                currentPage=1;
                arrChat= DBWrapper.getContacts();
                adapter.setArray(arrChat);
                adapter.notifyDataSetChanged();
                getContacts();
                mFirebaseAnalytics.logEvent("all_contacts",null);
                hidemenu();
            }
        else
            if (id==R.id.profile)
            {
                editProfileFragment f=new editProfileFragment();
                this.pushFragment(f);
                hidemenu();
            }
        else
            if (id==R.id.actionmenus)
            {
                // The tag must hold the row index as decimal text. With a paid session, 0, 1 and 2
                // start a search by category; any other index only hides the menu. An unpaid
                // session opens the membership screen instead.
                int currentposition=Integer.parseInt(v.getTag().toString());

                Log.e("Index global menu:",String.valueOf(currentposition));

                if (Session.getSharedInstance().isPaid()) {
                    if (currentposition==0) {
                        app.searchCategory("favorited");
                    } else if (currentposition==1) {
                        app.searchCategory("followers");
                    } else if (currentposition==2) {
                        app.searchCategory("views");
                    }
                }
                else
                {
                    app.selectMembership();
                }
                hideMenu();
            }
        else if (id==R.id.forum)
            {
                topicListFragment f=new topicListFragment();
                this.pushFragment(f);
                hidemenu();
            }
            else if (id==R.id.who)
            {
                // The who control opens the menu through the base class's showMenu.
                showMenu();
            }
            else
            hidemenu();
    }

    /**
     * Stores the target and tries to open the chat at once. If the contact is not listed yet,
     * onResume or the next contacts reply tries again.
     */
    public void pushChat(int contactUserid)
    {
        pendingChatUserid=contactUserid;
        onChat();
    }

    // opens the chat requested through pushChat once that contact is in the list
    protected void onChat()
    {
        // While the tab change that attaches this fragment is pending, the chat waits for onResume.
        if (app==null)
            return;
        if (arrChat!=null)
            if (arrChat.size()>0)
            if (pendingChatUserid>0){

                ChatGroup gr=null;

                // Linear search by user id, where the first match wins. If no match exists,
                // pendingChatUserid keeps its value, so the next onResume or contacts reply tries
                // again.
                for (ChatGroup chat:arrChat)
                {
                    if (chat.userid==pendingChatUserid)
                    {
                        pendingChatUserid=0;
                        gr=chat;
                        break;
                    }
                }

                if (gr!=null) {
                    Log.e("PUSH", "la chat Message");
                    chatMessageFragment f = new chatMessageFragment();
                    f.title = gr.name;
                    f.photoUrl = gr.pictureUrl;
                    f.userid = gr.userid;
                    f.nsfw = gr.nsfw;
                    f.locked = gr.locked;
                    f.arrTokens=dictFirebase.get(String.valueOf(gr.groupid));

                    this.pushFragment(f);
                }
            }
    }

    /**
     * Toggles the menu between visible and invisible, as the btnmenu branch of onClick does.
     */
    public void onMenu()
    {
        View v=getView().findViewById(R.id.menu);
        if (v.getVisibility()==View.VISIBLE)
            v.setVisibility(View.INVISIBLE);
        else
            v.setVisibility(View.VISIBLE);
    }
}
