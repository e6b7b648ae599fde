/*
 * Shows the signed-in user's alerts as a paged list with pull-to-refresh, and opens the matching
 * screen when an alert is tapped. onCreateView builds the header, profile image and bottom-sheet
 * menu, wires the adapter to arrAlert, then fetches page 1. getNotifications sends the request,
 * and onResponse appends each returned alert to arrAlert, which the adapter shares. After each
 * notifications reply, requestProfile fetches the user so that onResponse can cache it and pass
 * the unread counts to the activity. currentPage and lastid are shared by the first load, refresh
 * and load-more paths, while onSelect dispatches on the alert type.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.alertAdapter;
import com.weltadex.sdk.util.Alert;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;
import com.weltadex.sdk.util.onUserSelect;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class alertFragment extends baseFragment implements onAdapterEvent, onUserSelect, onMenuSelected {
    protected TextView txtTitle;
    protected View progressView;
    protected SwipeRefreshLayout pulltorefresh;
    /**
     * Page numbers start at 1. A page 1 request carries no filters object, and every later page
     * does.
     */
    protected int currentPage;
    protected alertAdapter adapter;
    /**
     * The adapter receives this same instance when it is built, so the list is filled and cleared
     * in place, each time followed by notifyDataSetChanged, rather than replaced.
     */
    protected ArrayList<Alert> arrAlert;
    /**
     * Sent as last_id in every notifications request and in mark-all-read. It is reset to 0 each
     * time the view is created.
     */
    protected int lastid;
    protected ArrayList<String> arrMenu;

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Calling the base onCreate here also resets the base flags savedState and
        // needsDissmisingFragment to false every time the view is built.
        super.onCreate(savedInstanceState);
        final View view = inflater.inflate(R.layout.alertlistafragment, container, false);
        txtTitle = view.findViewById(R.id.title);
        txtTitle.setText("Alerts");
        final ImageView profileImage = view.findViewById(R.id.profile);
        // The avatar is requested only when a cached user with a smallSrc URL exists. Otherwise
        // the image view keeps whatever its layout sets.
        User currentUser = Session.getSharedInstance().getUserCache();
        if(currentUser != null) {
            if (currentUser.smallSrc != null) {
                final String imageUrl = currentUser.smallSrc;
                profileImage.setVisibility(View.VISIBLE);
                if (profileImage != null) {
                    // Volley decodes the bitmap no larger than 120 by 120. A failed load is only
                    // logged and leaves the view unchanged.
                    ImageRequest request = new ImageRequest(currentUser.smallSrc,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    profileImage.setImageBitmap(bitmap);
                                }
                            }, 120, 120, ImageView.ScaleType.CENTER, null,
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Image error:", imageUrl + "=>" + error.toString());
                                }
                            });
                    Session.getSharedInstance().addToRequestQueue(request);
                }
            }
        }
        // Taps on the avatar reach onClick, which pushes editProfileFragment.
        profileImage.setOnClickListener(this);
        progressView  = view.findViewById(R.id.progressView);

        //configure menu list
        setMenu(new ArrayList<>(Arrays.asList("Who favorited me?","Who followed me?","Who viewed me?")));

        pulltorefresh = view.findViewById(R.id.pullToRefresh);
        // A refresh resets currentPage to 1 before fetching, so the request goes out without the
        // page filters. The list is emptied for the new page 1 and load-more is on again.
        pulltorefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        currentPage = 1;
                        arrAlert.clear();
                        adapter.notifyDataSetChanged();
                        adapter.enableLoadMore(true);
                        getNotifications();
                    }
                });
        // Mark-all-read sends a POST to notifications with the current lastid as its filter and
        // hides the in-layout menu.
        TextView markAllRead = view.findViewById(R.id.markallread);
        markAllRead.setOnClickListener(this);

        // who opens the shared bottom sheet filled with this screen's three items, and forum
        // pushes the topic list.
        TextView who = view.findViewById(R.id.who);
        who.setOnClickListener(this);
        TextView forum = view.findViewById(R.id.forum);
        forum.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.alertlist);
        arrAlert = new ArrayList<>();
        // The application context is passed so the adapter does not hold the activity.
        adapter = new alertAdapter(getActivity().getApplicationContext(), arrAlert);
        // Load-more starts enabled. onResponse turns it off once a page comes back with no items,
        // and a refresh turns it on again.
        adapter.enableLoadMore(true);
        adapter.setOnAdapterEvent(this);
        adapter.setOnUserSelect(this);
        adapter.setOnMenuSelect(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // computeVerticalScrollOffset gives the scrolled distance in pixels. With an
                // offset of 30 the title goes blank, and with an offset of 80 it reads Alerts
                // again.
                int scrollY=recyclerView.computeVerticalScrollOffset();
                if (scrollY < 50) {
                    txtTitle.setText("");
                }else {
                    txtTitle.setText("Alerts");
                }
                Log.e("check", "overallY -> " + (scrollY));
            }
        });
        // Both values are reset here, so a rebuilt view starts again from page 1 with last_id 0.
        lastid = 0;
        currentPage  = 1;
        getNotifications();
        return view;
    }

    /**
     * Builds and sends one notifications request for currentPage. The reply arrives in onResponse,
     * which appends items rather than replacing them, so callers clear arrAlert first when they
     * want a fresh list.
     */
    private void getNotifications(){
        // The progress indicator stays up until onResponse handles a notifications reply or the
        // error listener below runs.
        showProgressWithStatus(null);
        ApiRequest request = new ApiRequest(this);
        // On a network or server error, only the refresh spinner and progress indicator are
        // stopped. The list and currentPage stay as they were.
        request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
            @Override
            public void onApiErrorResponse(VolleyError error) {
                pulltorefresh.setRefreshing(false);
                dismissProgress();
            }
        });
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("page",currentPage);
            // For example, page 2 sends page 2 plus a filters object with last_id, touch and
            // site_id, while page 1 sends only the top-level keys.
            if(currentPage > 1){
                JSONObject filterObj = new JSONObject();
                filterObj.put("last_id",lastid);
                // touch is the current time in whole seconds.
                filterObj.put("touch",System.currentTimeMillis()/1000);
                filterObj.put("site_id",ConfigSdk.site_id);
                jsonRequest.put("filters",filterObj);
            }
            jsonRequest.put("site_id",ConfigSdk.site_id);
            jsonRequest.put("last_id",lastid);
            // The request asks for at most 24 alerts per page.
            jsonRequest.put("limit",24);
        }catch (Exception e){
            // If building the JSON throws, the progress view is hidden, but the call below still
            // goes out with whatever keys were already set.
            progressView.setVisibility(View.INVISIBLE);
        }
        request.call("notifications", ApiRequest.GET, jsonRequest);
    }


    /**
     * Fetches the signed-in user so their unread counters can be refreshed. It does nothing when
     * the session user id is 0 or negative.
     */
    public void requestProfile (){
        int userid = Session.getSharedInstance().getUserid();
        if(userid > 0) {
            ApiRequest request = new ApiRequest(this);
            JSONObject jsonRequest = new JSONObject();

            try {
                jsonRequest.put("usr_id", userid);
                jsonRequest.put("site_id", ConfigSdk.site_id);
                // refresh is the current time in milliseconds, so its value differs on every call.
                jsonRequest.put("refresh", System.currentTimeMillis());
                jsonRequest.put("app_id", "preview-0.2.7");
            }catch (Exception e){
                Log.e("Eroare json",e.toString());
            }

            request.call("user", ApiRequest.GET, jsonRequest);
        }
    }

    @Override
    public void onResponse(String endpoint, int method, JSONObject result) {
        if(endpoint.equals("notifications")){
            JSONObject notifications = result.optJSONObject("notifications");
            if(notifications != null){
                JSONArray items = notifications.optJSONArray("items");
                // A missing or empty items array counts as the end of the list, so load-more is
                // switched off until the next refresh.
                if (items != null && items.length()>0) {
                    for (int i=0; i<items.length(); i++){
                        JSONObject item = items.optJSONObject(i);
                        if(item != null){
                            Alert alert = new Alert(item);
                            // Alerts of type 1 that have no likedPhoto are dropped, since tapping
                            // a type 1 alert opens a screen that downloads that photo. All other
                            // parsed alerts are kept.
                            if(alert.type == 1 && alert.likedPhoto == null){

                            }else {
                                arrAlert.add(alert);
                            }
                        }
                    }
                }else {
                    adapter.enableLoadMore(false);
                }
                pulltorefresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
                // Every notifications page that carries a notifications object also triggers a
                // profile fetch, which keeps the unread badges current.
                requestProfile();
            }
            // The progress indicator is dismissed for any notifications reply, even one without a
            // notifications object.
            dismissProgress();
        }else if(endpoint.equals("user")){
            JSONObject user = result.optJSONObject("user");
            if(user != null){
                User userObj = new User(user);
                // The fresh user replaces the session cache, which onCreateView reads for the
                // avatar the next time the view is built.
                Session.getSharedInstance().setUserCache(userObj);
                updateNotificari(userObj.unreadContacts,
                        userObj.unreadForums,
                        userObj.unreadNotifications,userObj.unreadWall);
            }
        }
    }

    /**
     * Hides the menu view inside this fragment's own layout. This differs from hideMenu, which
     * asks the activity to hide the shared bottom sheet.
     */
    protected void hidemenu(){
        View view = this.getView();
        if(view != null){
            View menuView = view.findViewById(R.id.menu);
            if(menuView != null){
                menuView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id_view = v.getId();
        if(id_view == R.id.btnmenu){
            View view = this.getView();
            if(view != null){
                View menuView = view.findViewById(R.id.menu);
                if(menuView.getVisibility() == View.VISIBLE){
                    menuView.setVisibility(View.INVISIBLE);
                }else {
                    menuView.setVisibility(View.VISIBLE);
                }
            }
        }else if(id_view == R.id.cancelSheet){
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if(id_view == R.id.actionmenus){
            // The tag is the row index that setMenu stored as a string. Index 0 is the favorited
            // row, 1 is followers and 2 is views, matching the order of the labels passed in
            // onCreateView.
            int index = Integer.parseInt(v.getTag().toString());

            // Users without a paid session are sent to membership selection whatever row they
            // tapped.
            if(Session.getSharedInstance().isPaid()){
                if(index == 0){
                    app.searchCategory("favorited");
                }else if(index == 1){
                    app.searchCategory("followers");
                }else if(index == 2){
                    app.searchCategory("views");
                }
            }else {
                app.selectMembership();
            }
            Log.e("Index global menu:",String.valueOf(index));
            // This closes the shared bottom sheet after any menu row is tapped.
            hideMenu();
        }else if(id_view == R.id.markallread){
            ApiRequest request = new ApiRequest(this);
            JSONObject jsonRequest = new JSONObject();
            JSONObject filterObj = new JSONObject();
            try {
                filterObj.put("last_id",lastid);
                jsonRequest.put("filters",filterObj);

            }catch (Exception e){
                Log.e("Exceptie",e.toString());
            }
            request.call("notifications", ApiRequest.POST, jsonRequest);
            hidemenu();
        }else if(id_view == R.id.profile) {
            pushFragment(new editProfileFragment());
        }else if(id_view == R.id.who) {
            showMenu();
        }else if(id_view == R.id.forum) {
            hidemenu();
            pushFragment(new topicListFragment());
        }else {
            hidemenu();
        }
    }

    @Override
    public void onSelect(int position) {
        if(position >= 0 && position < arrAlert.size()){
            Alert obj = arrAlert.get(position);

            // A user id of 0 only leads somewhere for type 4, which opens the add-more flow. For
            // any other type the tap just hides the menu.
            if(obj.userid != 0){
                if(obj.type == 0){
                    detailFragment d = new detailFragment();
                    d.profile =null;
                    d.userid =obj.userid;
                    pushNavFragment(d);
                }else if(obj.type == 1){
                    //liked photo
                    alertPhotoLikedFragment d = new alertPhotoLikedFragment();
                    d.likedPhoto = obj.likedPhoto;
                    d.likeduserid = obj.likeduserid;
                    d.userThumb = obj.imageUrl;
                    d.text = obj.html;
                    d.tonsfw = obj.toNsfw;
                    d.nsfw = obj.nsfw;
                    d.userid = obj.userid;
                    pushNavFragment(d);
                }else if(obj.type == 2){
                    detailFragment d = new detailFragment();
                    d.profile =null;
                    // Type 2 opens whichever party is not the signed-in user. For example, with
                    // session user 7, likeduserid 7 and userid 12, the profile shown is 12.
                    if(obj.likeduserid != Session.getSharedInstance().getUserid()){
                        d.userid = obj.likeduserid;
                    }else {
                        d.userid = obj.userid;
                    }
                    pushNavFragment(d);
                }else if(obj.type == 3){
                    //topic wall
                    topicDetailFragment detailTopic = new topicDetailFragment();
                    detailTopic.topicid = obj.topicid;
                    pushNavFragment(detailTopic);
                }else if(obj.type == 4){
                }
            }else {
                if(obj.type == 4){
                    app.selectAddMore();
                }
            }
            hidemenu();
        }
    }

    @Override
    public void onLoadMore() {
        currentPage++;
        getNotifications();
    }

    @Override
    public void onUseridSelected(int userid) {
        detailFragment detailFragment = new detailFragment();
        detailFragment.profile =null;
        detailFragment.userid =userid;
        pushNavFragment(detailFragment);
        hidemenu();
    }

    @Override
    public void onMenu() {
        View view = this.getView();
        if(view != null){
            View menuView = view.findViewById(R.id.menu);
            if(menuView.getVisibility() == View.VISIBLE){
                menuView.setVisibility(View.INVISIBLE);
            }else {
                menuView.setVisibility(View.VISIBLE);
            }
        }
    }
}
