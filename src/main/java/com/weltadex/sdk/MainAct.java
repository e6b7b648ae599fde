/*
 * Hosts the app's screen. onCreate first sets up the shared Session with the app context, a Volley
 * queue, this activity's preferences and a 100-entry image cache. It then shows the main fragment
 * when an auth key is stored, and the login fragment otherwise. Public methods pass UI actions to
 * whichever of those two fragments is current, stack more fragments over them, and open or close a
 * bottom-sheet menu. The request methods fetch profile, photos, contacts, chats and forum lists
 * through ApiRequest. They cache the JSON in SharedPreferences files or merge contacts through
 * DBWrapper, and the profile and contacts replies each start further requests.
 */
package com.weltadex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.fragments.baseFragment;
import com.weltadex.sdk.fragments.mainFragment;
import com.weltadex.sdk.fragments.scrollLoginFragment;
import com.weltadex.sdk.fragments.vipFragment;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ChatGroup;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DBWrapper;
import com.weltadex.sdk.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainAct extends AppCompatActivity implements View.OnClickListener
{


    /**
     * mainfrag and loginfrag hold the fragments last created by showMainFragment and
     * showLoginFragment. Methods that serve both test mainfrag first, so the login fragment is
     * only reached while mainfrag is null.
     */
    protected mainFragment mainfrag;
    protected scrollLoginFragment loginfrag;
    /**
     * Intent extras captured in onCreate and handed to every mainFragment this activity creates;
     * null when the launching intent carried none.
     */
    protected Bundle extras;
    /**
     * Assigned near the end of onCreate; showMenu, hideMenu and onClick depend on it being set.
     */
    protected BottomSheetBehavior sheetBehavior;
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConfigSdk.load(this);

        if (savedInstanceState!=null)
        {
            Log.e("Saved instance:",savedInstanceState.toString());
        }
        extras = getIntent().getExtras();
        if (extras!=null)
        {
            Log.e("Extras:",extras.toString());
        }
        // This block runs before getAuthKey and before either fragment is added, so both find the
        // Session already holding the app's context, queue and preferences. The queue is made once
        // and kept when the activity is re-created.
        DBWrapper.createInstance(this);
        RequestQueue mRequestQueue = Session.getSharedInstance().getRequestQueue();
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(this);
        Session.getSharedInstance().setContext(getApplicationContext());
        Session.getSharedInstance().setRequestQueue(mRequestQueue);

        // getPreferences opens a private file tied to this activity class. It is separate from the
        // "user", "contacts" and "forums" files that the request callbacks write to.
        Session.getSharedInstance().setSharedPreference(this.getPreferences(Context.MODE_PRIVATE));
        Session.getSharedInstance().imageLoader = new ImageLoader(mRequestQueue,new ImageLoader.ImageCache()
        {
            // LruCache's default sizeOf counts each entry as 1, so this cache holds at most 100
            // bitmaps whatever their pixel size. The 101st put evicts the least recently used one.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(100);

            @Override
            public void putBitmap(String key, Bitmap value)
            {
                mCache.put(key, value);
            }
            @Override
            public Bitmap getBitmap(String key)
            {
                return mCache.get(key);
            }
        });

        String authKey = Session.getSharedInstance().getAuthKey();
        // Created before either fragment is shown, so showLoginFragment's null check passes here
        // and the "login" screen is reported.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Only a null or empty key leads to login; any non-empty key shows the main fragment. Both
        // branches set the same layout, which must hold the window container and the bottom-sheet
        // views looked up below.
        if (authKey!=null && authKey.length()>0)
        {
            setContentView(R.layout.activity_main);
            showMainFragment();
        }
        else
        {
            setContentView(R.layout.activity_main);
            showLoginFragment();
        }
        // Looked up after setContentView in either branch. BottomSheetBehavior.from throws if this
        // view's layout params carry no BottomSheetBehavior.
        View llBottomSheet =  findViewById(R.id.standardBottomSheet);
        sheetBehavior = BottomSheetBehavior.from(llBottomSheet);

        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                // keep the sheet fully expanded instead of letting it be dragged
                if (newState==BottomSheetBehavior.STATE_DRAGGING)
                {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
            }
        });
        // Both sheet buttons go to onClick, which collapses the sheet for either of them.
        findViewById(R.id.cancelSheet).setOnClickListener(this);
        findViewById(R.id.restSheet).setOnClickListener(this);
    }
    /**
     * Goes to the main fragment if one exists, else to the login fragment; with neither it does
     * nothing. dismissProgress below follows the same order.
     */
    public void showProgressWithStatus(String st)
    {
        if (mainfrag!=null)
        {
            mainfrag.showProgressWithStatus(st);
        }
        else
        if (loginfrag!=null)
        {
            loginfrag.showProgressWithStatus(st);
        }
    }

    /**
     * Like searchCategory, hideTabBar, showTabBar, selectAddMore and updateNotificari, this does
     * nothing while mainfrag is null, for example after showLoginFragment.
     */
    public void searchOnline()
    {
        if (mainfrag!=null)
        {
            mainfrag.searchOnline();
        }
    }

    public void searchCategory(String category)
    {
        if (mainfrag!=null)
        {
            mainfrag.searchCategory(category);
        }
    }

    public void dismissProgress()
    {
        if (mainfrag!=null)
        {
            mainfrag.dismissProgress();
        }
        else
            if (loginfrag!=null)
            {
                loginfrag.dismissProgress();
            }
    }

    /**
     * color is a color resource id resolved by ContextCompat.getColor, not an ARGB value. Below
     * API 21 the call changes nothing. Translucent status is cleared and system-bar backgrounds
     * enabled so the window paints the status bar itself in that color.
     */
    public void setStatusColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    public void hideTabBar()
    {
        if (mainfrag!=null)
        {
            mainfrag.hideTabBar();
        }
    }

    public void showTabBar()
    {
        if (mainfrag!=null)
        {
            mainfrag.showTabBar();
        }
    }

    /**
     * Returns null when the current layout has no menuSheet view.
     */
    public LinearLayout getBottomSheet()
    {
        return findViewById(R.id.menuSheet);
    }

    public void onBackPressed()
    {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        Log.e("Fragmente: ",String.valueOf(fragments.size()));
        // Back needs a second press only when exactly two fragments are attached; any other count
        // goes straight to the default handling. Trace: a press at 0 s sets the flag and shows the
        // toast, and a press at 1.5 s reaches super. A press at 2.5 s instead finds the flag reset
        // and starts the cycle again.
        if (fragments.size()==2)
        {
            if (doubleBackToExitPressedOnce)
            {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // new Handler() binds to the calling thread's looper, the main thread here, so the
            // reset runs on the thread that reads the flag.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
        else
        {
            super.onBackPressed();
        }

    }

    public void showMenu()
    {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void hideMenu()
    {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
    /**
     * Set by the first qualifying back press and cleared 2000 ms later by the posted Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;
    public void showLoginFragment()
    {
        if (mainfrag!=null)
        {
            // Clearing mainfrag sends the two-way methods, such as showProgressWithStatus, to the
            // new login fragment.
            mainfrag = null;
        }
        loginfrag = new scrollLoginFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // replace removes every fragment currently added to R.id.window, including ones stacked by
        // pushFragment, before adding the login fragment under the tag "login".
        transaction.replace(R.id.window, loginfrag,"login");
        // commit only schedules the transaction, so the fragment is not yet attached when this
        // method returns.
        transaction.commit();
        if (mFirebaseAnalytics!=null)
        {
            mFirebaseAnalytics.setCurrentScreen(this,"login",null);
        }

    }

    /**
     * Issues three requests. The profile reply then requests photos and the contacts reply
     * requests the followed and favorites lists, so a logged-in user gets six requests in all.
     * With a user id of 0 or less, only the forum request is sent.
     */
    public void updateData()
    {
        requestProfile();
        requestContacts();
        requestForum("latest");
    }

    public void requestProfile()
    {
        // A user id of 0 or less sends nothing, so neither this callback nor the photo request
        // runs.
        int userid = Session.getSharedInstance().getUserid();
        if (userid>0)
        {
            ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String url, int method, JSONObject js)
                {
                    // The profile is cached as JSON text under "profile" in the "user" file only
                    // when the reply has a "user" object. The photo request follows either way.
                    JSONObject profile = js.optJSONObject("user");
                    if (profile!=null)
                    {
                        SharedPreferences prefs = getSharedPreferences("user",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        Log.e("Cache","User");
                        editor.putString("profile",profile.toString());
                        // commit writes synchronously before returning, unlike apply.
                        editor.commit();

                    }
                    requestProfilePhoto();
                }
            });
            JSONObject params = new JSONObject();
            try
            {
                params.put("usr_id", userid);
                params.put("site_id", ConfigSdk.site_id);
                // refresh carries the current time in milliseconds, so no two calls send identical
                // parameters.
                params.put("refresh", System.currentTimeMillis());
                params.put("app_id", "preview-0.2.7");
            }
            catch (Exception e)
            {
                // If a put throws, the request still goes out with only the fields added before
                // the failure.
                Log.e("Eroare json", e.toString());
            }
            apiRequest.call("user",ApiRequest.GET,params);
        }
    }
    public void requestProfilePhoto()
    {
        int userid = Session.getSharedInstance().getUserid();
        if (userid>0)
        {
            ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse()
            {
                @Override
                public void onResponse(String url, int method, JSONObject js)
                {
                    List<String> listdata = new ArrayList<String>();
                    JSONArray jArray = js.optJSONArray("photos");
                    if (jArray!=null)
                    {
                        SharedPreferences prefs = getSharedPreferences("user",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        Log.e("Cache","User photos");

                        // Stored as JSON text under "images" in the same "user" file as the
                        // profile. A reply without a "photos" array leaves the earlier value in
                        // place.
                        editor.putString("images",jArray.toString());
                        editor.commit();
                    }
                }
            });
            JSONObject params = new JSONObject();
            try
            {
                JSONObject filters = new JSONObject();
                filters.put("type", "album");
                filters.put("user_id", userid);
                // listing is the current time in milliseconds minus 100000000; at 1700000000000 it
                // would be 1699900000000.
                filters.put("listing", System.currentTimeMillis()-100000000);
                params.put("filters", filters);
            }
            catch (Exception e)
            {
                Log.e("Eroare json", e.toString());
            }
            apiRequest.call("photos",ApiRequest.GET,params);
        }
    }

    public void requestContacts()
    {
        int userid = Session.getSharedInstance().getUserid();
        if (userid>0)
        {
            ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String url, int method, JSONObject js) {
                    Log.e("REPONSE CONTACTS",js.toString());
                    JSONObject cts = js.optJSONObject("contacts");
                    if (cts!=null)
                    {
                        // The first item for each pairid wins and later items with the same pairid
                        // are dropped. Items with pairids 7, 9, 7 yield a list holding the first 7
                        // and the 9. No merge happens when items is missing or empty.
                        HashMap<String,String> seenPairIds = new HashMap<>();
                        ArrayList<ChatGroup> startedConvesations = new ArrayList<>();
                        JSONArray items = cts.optJSONArray("items");
                        if (items!=null && items.length()>0)
                        {
                            for (int i=0;i<items.length();i++)
                            {
                                JSONObject element = items.optJSONObject(i);
                                if (element!=null)
                                {
                                    ChatGroup group = new ChatGroup(element);
                                    if (seenPairIds.containsKey(String.valueOf(group.pairid)))
                                    {

                                    }
                                    else
                                    {
                                        startedConvesations.add(group);
                                        seenPairIds.put(String.valueOf(group.pairid),"true");

                                    }
                                }
                            }
                            // An empty tag marks the unfiltered list; the followed and favorited
                            // requests merge with "followed" and "favorites".
                            DBWrapper.mergeContacts(startedConvesations,"");
                        }
                    }
                    // Both follow-up requests run after every contacts reply, even one with no
                    // "contacts" object.
                    requestFollowed();
                    requestFavorited();
                }
            });
            JSONObject params = new JSONObject();
            try {
                // Only page 1 is asked for, with up to 1000 entries; category "" selects the
                // unfiltered list that is merged under the empty tag.
                params.put("page", 1);
                params.put("limit", 1000);
                JSONObject filters = new JSONObject();
                filters.put("category", "");
                filters.put("listing",0);
                filters.put("site_id",ConfigSdk.site_id);
                filters.put("type","sms");
                params.put("filters", filters);
            }
            catch (Exception e)
            {
                Log.e("Eroare json", e.toString());
            }
            apiRequest.call("contacts",ApiRequest.GET,params);
        }
    }
    /**
     * Unlike the other request methods, this one does not check the session user. The given id is
     * both the with_id filter and the storage key, so requestChat(42) stores the messages under
     * "42" in the "contacts" file.
     */
    public void requestChat(int userid)
    {
        ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
            @Override
            public void onResponse(String url, int method, JSONObject js) {
                JSONObject jso = js.optJSONObject("messages");
                if (jso!=null)
                {
                    JSONArray items = jso.optJSONArray("items");
                    SharedPreferences prefs = getSharedPreferences("contacts",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    Log.e("Cache","Contacts: "+String.valueOf(userid));

                    if (items!=null)
                    {
                        editor.putString(String.valueOf(userid),items.toString());
                    }
                    // Runs even when items is null; the editor then holds no change and the file
                    // keeps its old value.
                    editor.commit();
                }
            }
        });
        JSONObject params = new JSONObject();
        try
        {
            JSONObject filters = new JSONObject();
            filters.put("with_id",userid);
            filters.put("last_id",0);
            filters.put("touch",0L);
            filters.put("refresh",0L);

            params.put("filters", filters);

        }
        catch (Exception e)
        {
            Log.e("Exceptie",e.toString());
        }




        request.call("messages",ApiRequest.GET,params);
    }

    public void requestFollowed()
    {
        int userid = Session.getSharedInstance().getUserid();
        if (userid>0)
        {
            ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String url, int method, JSONObject js) {
                    // Same de-duplication by pairid as in requestContacts, merged under
                    // "followed". No further request follows this reply.
                    JSONObject cts = js.optJSONObject("contacts");
                    if (cts!=null)
                    {
                        HashMap<String,String> seenPairIds = new HashMap<>();
                        ArrayList<ChatGroup> startedConvesations = new ArrayList<>();
                        JSONArray items = cts.optJSONArray("items");
                        if (items!=null && items.length()>0)
                        {
                            for (int i=0;i<items.length();i++)
                            {
                                JSONObject element = items.optJSONObject(i);
                                if (element!=null)
                                {
                                    ChatGroup group = new ChatGroup(element);
                                    if (seenPairIds.containsKey(String.valueOf(group.pairid)))
                                    {

                                    }
                                    else
                                    {
                                        startedConvesations.add(group);
                                        seenPairIds.put(String.valueOf(group.pairid),"true");

                                    }
                                }
                            }
                            DBWrapper.mergeContacts(startedConvesations,"followed");
                        }
                    }
                }
            });
            JSONObject params = new JSONObject();
            try {
                params.put("page", 1);
                params.put("limit", 1000);
                JSONObject filters = new JSONObject();
                filters.put("category", "followed");
                filters.put("listing",0);
                filters.put("site_id",ConfigSdk.site_id);
                filters.put("type","sms");
                params.put("filters", filters);
            }
            catch (Exception e)
            {
                Log.e("Eroare json", e.toString());
            }
            apiRequest.call("contacts",ApiRequest.GET,params);
        }
    }

    public void requestFavorited()
    {
        int userid = Session.getSharedInstance().getUserid();
        if (userid>0)
        {
            ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String url, int method, JSONObject js) {
                    // Same de-duplication by pairid, merged under "favorites"; an empty or missing
                    // items array merges nothing.
                    JSONObject cts = js.optJSONObject("contacts");
                    if (cts!=null)
                    {
                        HashMap<String,String> seenPairIds = new HashMap<>();
                        ArrayList<ChatGroup> startedConvesations = new ArrayList<>();
                        JSONArray items = cts.optJSONArray("items");
                        if (items!=null && items.length()>0)
                        {
                            for (int i=0;i<items.length();i++)
                            {
                                JSONObject element = items.optJSONObject(i);
                                if (element!=null)
                                {
                                    ChatGroup group = new ChatGroup(element);
                                    if (seenPairIds.containsKey(String.valueOf(group.pairid)))
                                    {

                                    }
                                    else
                                    {
                                        startedConvesations.add(group);
                                        seenPairIds.put(String.valueOf(group.pairid),"true");

                                    }
                                }
                            }
                            DBWrapper.mergeContacts(startedConvesations,"favorites");
                        }
                    }
                }
            });
            JSONObject params = new JSONObject();
            try {
                params.put("page", 1);
                params.put("limit", 1000);
                JSONObject filters = new JSONObject();
                // The server filter and the merge tag are both "favorites".
                filters.put("category", "favorites");
                filters.put("listing",0);
                filters.put("site_id",ConfigSdk.site_id);
                filters.put("type","sms");
                params.put("filters", filters);
            }
            catch (Exception e)
            {
                Log.e("Eroare json", e.toString());
            }
            apiRequest.call("contacts",ApiRequest.GET,params);
        }
    }

    /**
     * Sends no user check. The items array is stored under the category as key in the "forums"
     * file, so updateData's call fills the "latest" key. Missing or empty items leave that key
     * unchanged.
     */
    public void requestForum(final String category)
    {
        // touch is sent in seconds, unlike the millisecond values in the profile and photo
        // requests.
        long timestamp = System.currentTimeMillis()/1000;
        ApiRequest apiRequest = new ApiRequest(new ApiRequest.onResponse() {
            @Override
            public void onResponse(String url, int method, JSONObject js)
            {
                JSONObject forums = js.optJSONObject("forums");
                if (forums!=null)
                {
                    JSONArray items = forums.optJSONArray("items");
                    if (items!=null && items.length()>0)
                    {

                        SharedPreferences prefs = getSharedPreferences("forums",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(category,items.toString());
                        editor.commit();

                    }
                }
            }
        });
        JSONObject params = new JSONObject();
        try {
            params.put("page", 1);
            params.put("limit", 500);
            JSONObject filters = new JSONObject();
            filters.put("category", category);
            filters.put("listing",0);
            filters.put("site_id",ConfigSdk.site_id);
            filters.put("touch",timestamp);
            params.put("filters", filters);
        }
        catch (Exception e)
        {
            Log.e("Eroare json", e.toString());
        }
        apiRequest.call("forum",ApiRequest.GET,params);

    }

    /**
     * Only acts while the main fragment exists. vipFragment is added above it on the back stack,
     * so Back removes it.
     */
    public void selectMembership()
    {
        if (mainfrag!=null)
        {
            pushFragment(new vipFragment());
        }
    }

    public void showMainFragment()
    {
        // loginfrag is not cleared here; the two-way methods still reach the new main fragment
        // because they test mainfrag first.
        mainfrag = new mainFragment();
        mainfrag.extras = extras;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Replaces everything in R.id.window with the main fragment under the tag "main"; unlike
        // pushFragment it adds no back-stack entry.
        transaction.replace(R.id.window, mainfrag,"main");
        transaction.commit();
    }

    /**
     * Uses add, not replace, so the fragment underneath stays in place. The tag comes from
     * getName() and the back stack name from getClass().toString(). For vipFragment the tag is
     * "com.weltadex.sdk.fragments.vipFragment" and the back stack name is "class
     * com.weltadex.sdk.fragments.vipFragment", so findFragmentByTag needs the first form.
     */
    public void pushFragment(baseFragment fragment)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.window, fragment,fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().toString());
        transaction.commit();
    }

    /**
     * setCustomAnimations applies only to operations added after it in the same transaction, so it
     * must come before add.
     */
    public void pushFragmentWithAnimation(baseFragment fragment)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        transaction.add(R.id.window, fragment,fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().toString());
        transaction.commit();
    }

    /**
     * Adds into R.id.pager rather than R.id.window. That container must exist in the view
     * hierarchy when the transaction runs, or the FragmentManager throws.
     */
    public void pushNavFragment(baseFragment fragment)
    {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.pager, fragment,fragment.getClass().getName());
        transaction.addToBackStack(fragment.getClass().toString());
        transaction.commit();
    }
    public void dissmissFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        // Pops the top back-stack entry asynchronously; with an empty back stack nothing happens.
        manager.popBackStack();
    }
    public void dismissAllFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The fragment placed by
        // showMainFragment or showLoginFragment stays, since neither adds a back-stack entry.
        manager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public int selectedIndex()
    {
        if (mainfrag!=null)
        {
            return mainfrag.selectedIndex();
        }
        else
        {
            // -1 tells callers there is no main fragment and so no selected tab.
            return -1;
        }
    }

    public void updateNotificari(int notification,int chat,int like, int survey)
    {
        if (mainfrag!=null)
        {
            mainfrag.updateNotificari(notification,chat,like,survey);
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.cancelSheet || id == R.id.restSheet)
        {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }


    public void selectSearch()
    {
        if (mainfrag!=null)
        {
            mainfrag.selectTab(0);
        }
        else
        {
            // With no main fragment, the main fragment is shown in place of the current content
            // instead of selecting tab 0.
            showMainFragment();
        }
    }

    public void selectAddMore()
    {
        if (mainfrag!=null)
        {
            // Index 3 is handed to mainFragment.selectTab unchanged.
            mainfrag.selectTab(3);
        }
    }

    public void onStop()
    {
        super.onStop();
        Log.e("Activity:","Onstop");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("Activity:","Onresume");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
