/*
 * Runs the SDK's main screen: a four-tab bar that swaps the search, chat, forum or membership
 * fragment into the pager container, plus a progress overlay and a push banner. On creation it
 * builds the tab fragments, registers the Firebase messaging token with the server and requests
 * the signed-in user's profile. onResponse then syncs the paid flag and the chat unread badge.
 * Push payloads arrive over EventBus, which is registered in onAttach and removed in onDetach.
 * They show as a fading banner and are kept in extras, so onResume or a tap on the banner can open
 * the matching chat.
 */
package com.weltadex.sdk.fragments;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.BadgeView;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.MessageEvent;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Tab callbacks drive which child fragment is shown, and ApiRequest replies come back through
 * onResponse by call name.
 */
public class mainFragment extends baseFragment implements TabLayout.OnTabSelectedListener, PurchasesUpdatedListener {

    protected topicListFragment forumFragment;
    protected wallFragment liveFragment;
    protected membershipFragment membershipFrag;
    protected chatGroupFragment chatGroupFrag;
    protected searchFragment searchFrag;
    protected photoGalerryFragment photoGaleryFrag;
    protected TabLayout tab;
    /**
     * Inflated layout, kept so push events can reach the banner view after creation.
     */
    protected View rootView;
    /**
     * Looked up in the host activity's layout, not this fragment's, so it may be null if the
     * activity has no such view.
     */
    protected View progressView;
    protected View tabbar;
    /**
     * Pending push payload. onMessageEvent or the host sets it, and onResume acts on it once and
     * then sets it to null.
     */
    public android.os.Bundle extras;
    /**
     * Created on the first unread-count update and then reused, so the badge is attached to the
     * chat tab only once.
     */
    protected BadgeView badgeContacts;
    protected BillingClient billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created again on each view creation, so the tab fragments are new instances whenever the
        // view is rebuilt.
        rootView = inflater.inflate(R.layout.layoutmain, container, false);

        searchFrag = new searchFragment();
        chatGroupFrag = new chatGroupFragment();
        liveFragment = new wallFragment();
        forumFragment = new topicListFragment();
        membershipFrag = new membershipFragment();

        tab = (TabLayout) rootView.findViewById(R.id.tab);

        tab.addOnTabSelectedListener(this);
        // The four custom tab views hold the tabTitle and tabTitleText labels that the select and
        // unselect callbacks recolor. The layout must supply at least four tabs.
        tab.getTabAt(0).setCustomView(R.layout.tabsearch);
        tab.getTabAt(1).setCustomView(R.layout.tabchat);
        tab.getTabAt(2).setCustomView(R.layout.tabforum);
        tab.getTabAt(3).setCustomView(R.layout.tabvip);

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure nothing is stored or sent, so ConfigSdk.firebaseToken keeps its
                    // earlier value.
                    if (!task.isSuccessful()) {
                        Log.e("ERROR", "FirebaseMessaging getInstance failed" + task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    Log.e("TOKEN", "Firebase token received");
                    String token = task.getResult();
                    addDeviceToken(token);
                }
            });

        progressView = getActivity().findViewById(R.id.progressView);

        // MUST ASSIGN FRAGMENT
        int selectedTab = tab.getSelectedTabPosition();
        // With no tab selected, select() fires onTabSelected, which swaps in the fragment. A tab
        // that is already selected would fire only a reselect, so selectFragment is called
        // directly instead.
        if(-1 == selectedTab) {
            tab.getTabAt(0).select();
        }
        else
            selectFragment(selectedTab);

        tabbar = rootView.findViewById(R.id.tabbar);

        // Does nothing when no user is logged in (userid 0 or less).
        requestProfile();

        statusMessageColor(R.color.active);

        return rootView;
    }

    private void inAppReview(){
        // Asks Play for a review token and, if that succeeds and the fragment is still attached,
        // launches the review flow. The flow's result is ignored, and a failed request is only
        // logged.
        ReviewManager manager = ReviewManagerFactory.create(requireActivity());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                //request was successful
                ReviewInfo reviewInfo = task.getResult();

                FragmentActivity activity = getActivity();
                if(activity!=null) {
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> { });
                }
            }
            else{
                //request failed -> error handling
                Log.e("ReviewManager", task.getException().getLocalizedMessage() );
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);

        // Throttles the review prompt by time. For example, with no stored value lastInAppReview
        // is 0, so now - 0 exceeds 846000 seconds and the review starts. The next attempt waits
        // until 846000 more seconds have passed.
        SharedPreferences pref = Session.getSharedInstance().getPreference();
        long lastInAppReview = 0l;
        if(pref!=null){
            lastInAppReview = pref.getLong("lastInAppReview", 0);
        }

        long now = System.currentTimeMillis()/1000;
        if( pref != null && now - lastInAppReview > 846000L){
            // The time is saved before the review is requested, so a failed or dismissed review
            // still resets the wait. commit() writes synchronously.
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastInAppReview", now);
            editor.commit();

            inAppReview();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must pair with the register in onAttach so the bus no longer calls into a detached
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        statusMessageColor(R.color.active);
        // A "chat" payload opens that user's chat. A missing or non-numeric userid makes the
        // Integer constructor throw, and the exception is logged. Any other type is only logged.
        if(null != extras) {
            String tip = extras.getString("type");
            if(tip != null && tip.equals("chat")) {
                String userid = extras.getString("userid");
                Log.e("SHOW CHAT", extras.toString());
                Log.e("PUSH CHAT", "ID:"+userid);
                try {
                    pushChat(new Integer(userid));
                }
                catch(Exception e){
                    Log.e("Exceptie chat", e.getLocalizedMessage());
                }
            }
            Log.e("EXTRAS:", extras.toString());

            // Cleared so the same payload is not acted on again at the next resume.
            extras = null;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        // Type 2 carries a push Bundle shown as a banner. Type 1 opens the membership screen
        // through app when it is set. Other types are ignored. The handler runs on the main
        // thread, as it touches views.
        if(event.type == 2) {
            android.os.Bundle extras = (android.os.Bundle)event.obj;
            String title = extras.getString("title");
            String body = extras.getString("body");

            // Kept so a tap on the banner, or the next onResume, can open the chat the push refers
            // to.
            this.extras = extras;

            final View pushlayout = rootView.findViewById(R.id.pushlayout);
            // Taps on the banner go to onClick below.
            pushlayout.setOnClickListener(this);

            TextView label = (TextView) pushlayout.findViewById(R.id.title);
            label.setText(title);
            label = (TextView) pushlayout.findViewById(R.id.body);
            label.setText(body);

            pushlayout.setVisibility(View.VISIBLE);
            // Made visible at zero alpha so the following animation fades it in over 1000 ms.
            pushlayout.setAlpha(0f);
            // A failure to play the notification sound is printed and does not stop the banner
            // from showing.
            try {
                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), notification);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pushlayout.animate().alpha(1.0f).setListener(null).setDuration(1000);
            // The banner stays for 5000 ms, then fades out over 1000 ms. It ends GONE whether the
            // fade finishes or is cancelled. The fade starts on the main thread, like the view.
            pushlayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushlayout.animate().alpha(0f).setListener(new Animator.AnimatorListener(){

                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            pushlayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            pushlayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).setDuration(1000);
                }
            },5000);
            Log.e("Push event", "PUSH");
        }
        else if(event.type == 1){

            if(app != null)
                app.selectMembership();

        }
    }

    /**
     * Returns -1 both before the view is created and when the tab bar has no selection.
     */
    public int selectedIndex(){
        if(tab!=null){
            return tab.getSelectedTabPosition();
        }
        return -1;
    }

    /**
     * The "refresh" value is the current time in milliseconds, so every request differs. The reply
     * is handled in onResponse under the name "user".
     */
    public void requestProfile() {
        int uid = Session.getSharedInstance().getUserid();
        if(uid > 0) {
            ApiRequest request = new ApiRequest(this);
            JSONObject json = new JSONObject();
            try {
                json.put("usr_id", uid);
                json.put("site_id", ConfigSdk.site_id);
                json.put("refresh", System.currentTimeMillis());
                json.put("app_id", "preview-0.2.7");
            } catch (Exception e) {
                Log.e("Eroare json", e.toString());
            }
            request.call("user", ApiRequest.GET, json);
        }
    }

    /**
     * The token is stored even when the fragment has no activity. In that case it is not sent,
     * because the package name needed for the request is missing.
     */
    private void addDeviceToken(String token){
        // kept for the log-out paths, which delete this device's token
        ConfigSdk.firebaseToken = token;
        ApiRequest request = new ApiRequest(this);
        FragmentActivity activ = getActivity();
        if(activ!=null) {
            String package_name = activ.getApplicationContext().getPackageName();

            JSONObject json = new JSONObject();
            try {
                int usr_id = Session.getSharedInstance().getUserid();
                json.put("device", "android");
                json.put("firebase", token);
                json.put("usr_id", usr_id);
                // The user id is sent under both keys, usr_id and user_id.
                json.put("user_id", usr_id);
                json.put("app", package_name);
            } catch (Exception e) {
                Log.e("Exceptie", e.toString());
            }
            Log.e("Token:", "device token for " + package_name);

            request.call("device-token", ApiRequest.POST, json);
        }
    }

    @Override
    public void onResponse(String call, int method, JSONObject result){

        // Only two call names are handled. A device-token reply is just logged. A user reply
        // without a "user" object changes nothing.
        if(call.equals("device-token")) {
            Log.e("Response:", result.toString());
        }
        else if(call.equals("user")) {
            JSONObject userObject = result.optJSONObject("user");
            if (userObject != null) {
                User user = new User(userObject);
                // Caches the profile, then sets the session paid flag to match the server's VIP
                // state. The flag is written only when the two differ.
                Session.getSharedInstance().setUserCache(user);

                if( user.isVIP && !Session.getSharedInstance().isPaid()){

                    Session.getSharedInstance().setIsPaid(true);

                }
                else if( !user.isVIP && Session.getSharedInstance().isPaid()){

                    Session.getSharedInstance().setIsPaid(false);

                }

                // Of the counts passed, updateNotificari shows only unreadContacts, on the chat
                // tab badge.
                updateNotificari(user.unreadContacts, user.unreadForums, user.unreadNotifications, user.unreadWall);
            }
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The fragment is swapped first. The labels are then recolored to the active color; either
        // label may be missing from a tab's layout.
        selectFragment(tab.getPosition());
        View customView = tab.getCustomView();
        TextView label = (TextView) customView.findViewById(R.id.tabTitle);
        if(label!=null){
            label.setTextColor(getResources().getColor(R.color.active));
        }
        label = (TextView) customView.findViewById(R.id.tabTitleText);
        if(label!=null){
            label.setTextColor(getResources().getColor(R.color.active));
        }

        hideKeyboard();
    }

    @Override
    public void showProgressWithStatus(String message) {

        // A null message shows as empty text. The overlay is shown even when it has no
        // progressText label.
        if(progressView != null) {
            TextView label = (TextView) progressView.findViewById(R.id.progressText);

            if(label != null) {
                if (message == null)
                    label.setText("");
                else
                    label.setText(message);
            }

            progressView.setVisibility(View.VISIBLE);

        }
    }
    public void searchOnline() {
        selectTab(0);
        // The tab change commits later; the search fragment must be attached to push its list.
        getActivity().getSupportFragmentManager().executePendingTransactions();
        if(searchFrag != null) {
            searchFrag.searchOnline();
        }
    }

    public void searchCategory(String category) {
        selectTab(0);
        // Same sequence as searchOnline: select the search tab, run the pending swap, then pass
        // the category on.
        getActivity().getSupportFragmentManager().executePendingTransactions();
        if(searchFrag != null) {
            searchFrag.searchCategory(category);
        }
    }

    @Override
    public void dismissProgress() {

        if(progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the chat tab and passes the user id to the chat fragment. The ids come from push
     * payloads in onResume and onClick.
     */
    public void pushChat(int uid){
        selectTab(1);
        chatGroupFrag.pushChat(uid);
    }

    @Override
    public void updateNotificari( int unreadContacts, int unreadForums, int unreadNotifications, int unreadWall) {
        View rv = getView();
        if(rv!=null) {
            // Looks up the tab bar again from the current view, so counts that arrive while no
            // view exists are dropped.
            tab = (TabLayout) rv.findViewById(R.id.tab);
            View chatTab = tab.getTabAt(1).getCustomView();

            if (badgeContacts == null) {
                badgeContacts = new BadgeView(getActivity().getApplicationContext(), chatTab);
            }

            // For example, 3 unread contacts show "3" on the badge. A count of 0 or less hides it.
            int total = unreadContacts;

            if(total > 0) {
                badgeContacts.setText(String.valueOf(total));
                badgeContacts.show();
            }
            else {
                badgeContacts.hide();
            }
        }
    }

    /**
     * tabIndex must be between 0 and 3; any other index makes getTabAt return null.
     */
    public void selectTab(int tabIndex){
        Log.e("Tab select:", String.valueOf(tabIndex));
        if(tab!=null){
            // Selecting fires onTabSelected, which swaps the fragment. Selecting the tab that is
            // already current fires onTabReselected instead.
            tab.getTabAt(tabIndex).select();
        }
    }

    public void hideTabBar(){
        if(tabbar!=null){
            tabbar.setVisibility(View.GONE);
        }
    }

    public void showTabBar(){
        if(tabbar!=null){
            tabbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Reverses onTabSelected's coloring, setting whichever labels exist back to the inactive
        // color.
        View customView = tab.getCustomView();
        TextView label = (TextView) customView.findViewById(R.id.tabTitle);
        if(label!=null){
            label.setTextColor(getResources().getColor(R.color.textmaron));
        }
        label = (TextView) customView.findViewById(R.id.tabTitleText);
        if(label!=null){
            label.setTextColor(getResources().getColor(R.color.textmaron));
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

        Log.e("RESELECTED TAB:", String.valueOf(tab.getPosition()));
        // Only the search tab reacts. A fresh searchFragment is swapped in, so reselecting it
        // starts search from a clean state. Other tabs do nothing.
        switch(tab.getPosition()){
            case 0:
                searchFrag = new searchFragment();
                selectFragment( 0);
                break;
        }
    }

    private void selectFragment( int position) {
        Log.e("SELECT ", "Fragment:" + position);
        // The tags let the activity's fragment manager find the shown fragment. The membership
        // fragment is tagged "vipFragment". A position outside 0 to 3 commits an empty
        // transaction.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        switch (position) {
            case 0:
                ft.replace(R.id.pager, searchFrag, "searchFrag");
                break;
            case 1:
                ft.replace(R.id.pager, chatGroupFrag, "chatGroupFrag");
                break;
            case 2:
                ft.replace(R.id.pager, forumFragment, "forumFragment");
                break;
            case 3:
                ft.replace(R.id.pager, membershipFrag, "vipFragment");
                break;
        }
        // commit() runs later, which is why searchOnline and searchCategory run pending
        // transactions before using the search fragment.
        ft.commit();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the push banner is handled, and only for a "chat" payload. The banner fades out
        // over 1000 ms and ends GONE either way, while the chat opens at once.
        if (id == R.id.pushlayout) {

            if(extras != null) {
                String tip = extras.getString("type");
                Log.e("On click: ", extras.toString());
                if(tip != null && tip.equals("chat")) {
                    v.animate().alpha(0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            v.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    String userid = extras.getString("userid");
                    try {
                        // A missing or non-numeric userid is caught and logged, so the chat does
                        // not open.
                        pushChat(new Integer(userid));
                    } catch (java.lang.Exception e) {
                        Log.e("exception", "integer");
                    }
                }

            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The billing library calls this with the outcome of a purchase flow. Only an OK response
        // code reaches the loop over purchases.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            for (Purchase purchase : purchases) {
            }
        }
    }
}
