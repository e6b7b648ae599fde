/*
 * Shows a paged wall feed in a RecyclerView, with a per-site title, the cached user's profile
 * picture, pull-to-refresh, likes and a comment bar. Feed items stored in shared preferences are
 * shown first, then getWall requests page currentPage from the "wall" endpoint. onResponse either
 * replaces arrWalls (page 1) or appends to it, refreshes the adapter, and writes the page to
 * preferences and the session cache. Adapter positions are one higher than arrWalls indexes, so
 * likes and comments subtract one. onWallComment records commentIndex, the send click posts the
 * text, and the "comments" reply adds the new comment to the item at that same position.
 */
package com.weltadex.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.wallAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.EditTextWithBack;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.Wall;
import com.weltadex.sdk.util.WallComment;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the adapter's load-more and action listener, the comment field's key and back
 * listener, and the click listener for the profile image, the who label and the send button.
 */
public class wallFragment extends baseFragment implements onAdapterEvent, wallAdapter.onWallAction, View.OnKeyListener, EditTextWithBack.onBackPressed {
    protected ArrayList<Wall> arrWalls;
    protected wallAdapter adapter;
    /**
     * Adapter position of the item being commented on, or -1 when none is chosen. It is set by
     * onWallComment and read again when the "comments" reply arrives.
     */
    protected int commentIndex;
    /**
     * Adapter position of the most recently toggled like, used to redraw that row.
     */
    protected int likedIndex;
    /**
     * Page sent to the API. A refresh resets it to 1 and onLoadMore increments it. On page 1
     * onResponse replaces the list; later pages are appended.
     */
    private int currentPage;
    protected String category;
    protected SwipeRefreshLayout pulltorefresh;
    protected View txtMessageView;
    protected EditTextWithBack txtMessage;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.wallfragment, container, false);
        TextView lblTitle = (TextView) v.findViewById(R.id.title);
        SpannableStringBuilder mStr = new SpannableStringBuilder();
        // The title text and its highlighted character range depend on the configured site id. Any
        // other id leaves the title empty.
        if (ConfigSdk.site_id == 1970) {
            SpannableString colored = new SpannableString("SwingersPlay");
            // Colors characters 8 up to 12, end exclusive, so four characters get the active
            // color.
            colored.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mStr.append(colored);
        }else if (ConfigSdk.site_id == 4386 ){
            mStr = new SpannableStringBuilder("mygodisgay");
            // Color the two highlighted parts of the title, each with its own span
            mStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 2, Spannable.SPAN_INTERMEDIATE);
            mStr.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 5, 7, Spannable.SPAN_INTERMEDIATE);

        } else if (ConfigSdk.site_id == 4382) {
            SpannableString colored = new SpannableString("kinkdome");
            // Colors the first four characters, positions 0 to 3.
            colored.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mStr.append(colored);
        }
        lblTitle.setText(mStr);
        TextView lblSubTitle = (TextView) v.findViewById(R.id.subtitle);
        lblSubTitle.setText(ConfigSdk.subtitle);

        final ImageView profileImage = (ImageView) v.findViewById(R.id.profile);
        User userCache = Session.getSharedInstance().getUserCache();
        // The order of these entries matches the indexes handled for actionmenus in onClick: 0
        // favorited, 1 followers, 2 views.
        ArrayList strMenu = new ArrayList<String>(Arrays.asList("Who favorited me?", "Who followed me?", "Who viewed me?"));
        setMenu(strMenu);
        // Kept for onWallLike, which logs a like_wall event.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The picture is fetched only when a cached user with a small image URL exists.
        if (userCache != null) {
            if (userCache.smallSrc != null) {
                profileImage.setVisibility(View.VISIBLE);
                final String imageUrl = userCache.smallSrc;
                if (profileImage != null) {
                    // Volley decodes the image to fit within 800 by 800 pixels and the listener
                    // sets it on the view. A failure only logs the URL with the error.
                    ImageRequest request = new ImageRequest(userCache.smallSrc, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            profileImage.setImageBitmap(bitmap);
                        }
                    }, 800, 800, ImageView.ScaleType.CENTER, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Image error:", imageUrl + "=>" + error.toString());
                                }
                            });
                    // Runs on the session's shared request queue, not a queue owned by this
                    // fragment.
                    Session.getSharedInstance().addToRequestQueue(request);
                }
            }
        }
        profileImage.setOnClickListener(this);
        View whotxt = v.findViewById(R.id.who);
        whotxt.setOnClickListener(this);
        txtMessageView = v.findViewById(R.id.txtMessageView);
        txtMessage = (EditTextWithBack) v.findViewById(R.id.editmessage);
        txtMessage.setOnKeyListener(this);
        // A back press inside the edit text reaches onBackEdit, which hides the comment bar.
        txtMessage.listener = this;

        pulltorefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        pulltorefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Starting again at page 1 makes onResponse rebuild the list instead of
                        // appending. No progress dialog is shown because the swipe spinner is
                        // already visible.
                        currentPage = 1;
                        getWall(false);
                    }
                }
        );

        View send = v.findViewById(R.id.send);
        send.setOnClickListener(this);
        RecyclerView wallList = (RecyclerView) v.findViewById(R.id.walllist);
        // Created without data; setArray supplies the list later.
        adapter = new wallAdapter(null);
        adapter.enableLoadMore(true);
        adapter.setOnAdapterEvent(this);
        adapter.setOnActionEvent(this);
        wallList.setAdapter(adapter);

        // Cached items appear at once and are refreshed without a dialog. With no cache, the first
        // fetch shows the progress dialog.
        arrWalls = getWallCache();
        currentPage = 1;
        category ="";
        if (arrWalls.size()>0) {
            adapter.setArray(arrWalls);
            getWall(false);
        }else getWall(true);
        commentIndex = -1;
        hideKeyboard();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList needs Wall to implement Parcelable. The page and category are
        // saved with the list.
        outState.putParcelableArrayList("walls", arrWalls);
        outState.putInt("currentPage", currentPage);
        outState.putString("category", category);
    }

    /**
     * Rebuilds Wall objects from the JSON array stored under "wall". With nothing stored it
     * returns an empty list. A parse error keeps the items read before it. onResponse stores only
     * the items of the latest page received, so after page 3 arrives the cache holds page 3 alone.
     */
    private ArrayList<Wall> getWallCache() {
        ArrayList<Wall> walls = new ArrayList<Wall>();
        SharedPreferences prefs = getActivity().getSharedPreferences("wall", Context.MODE_PRIVATE);
        String strWall = prefs.getString("wall", null);
        if (strWall != null) {
            try {
                JSONArray array = new JSONArray(strWall);
                for (int i=0;i<array.length();i++){
                    JSONObject json = array.getJSONObject(i);
                    Wall wall = new Wall(json);
                    walls.add(wall);
                }
            }catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
        return walls;
    }

    /**
     * The error listener stops both the swipe spinner and the dialog, whichever was showing. A
     * successful reply arrives in onResponse with url "wall". Each call asks for up to 500 items,
     * filtered by site id and the safe search flag.
     */
    protected void getWall(Boolean showProgress){
        if (showProgress) showProgressWithStatus(null);
        final ApiRequest apiRequest = new ApiRequest(this);
        apiRequest.setOnErrorResponse(new ApiRequest.onErrorRespone() {
            @Override
            public void onApiErrorResponse(VolleyError error) {
                pulltorefresh.setRefreshing(false);
                dismissProgress();

            }
        });
        JSONObject params = new JSONObject();
        long unixTime = System.currentTimeMillis() / 1000L;
        try {
            params.put("page",currentPage);
            params.put("limit", 500);
            JSONObject filters = new JSONObject();
            filters.put("site_id",ConfigSdk.site_id);
            filters.put("nsfw","safe search");
            params.put("filters",filters);
        } catch (Exception e) {
            Log.e("Exceptie", e.toString());
        }
        // Sent as GET with the JSON params; ApiRequest decides how they reach the server.
        apiRequest.call("wall", ApiRequest.GET, params);
    }

    @Override
    public void onResponse(String url, int method, JSONObject res) {
        boolean error = res.optBoolean("error");
        if (url.equals("wall")) {
            JSONObject wallobj = res.optJSONObject("wall");
            if (wallobj!=null) {
                JSONArray wallItems = wallobj.optJSONArray("items");
                if (wallItems != null && wallItems.length() > 0) {
                    if (currentPage == 1)
                        arrWalls = new ArrayList<Wall>(100);
                    for (int i = 0; i < wallItems.length(); i++) {
                        JSONObject objWall = wallItems.optJSONObject(i);
                        if (objWall != null) {
                            Wall wall = new Wall(objWall);
                            arrWalls.add(wall);
                        }
                    }
                    adapter.setArray(arrWalls);
                    adapter.notifyDataSetChanged();
                    Activity activity = getActivity();
                    if (activity != null) {
                        SharedPreferences prefs = activity.getSharedPreferences("wall",Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("wall", wallItems.toString());
                        edit.commit();
                    }
                    Session.getSharedInstance().setWallCache(arrWalls);
                }
            }
            // The spinner is stopped for every wall reply, including an empty one.
            pulltorefresh.setRefreshing(false);
        }else if (url.equals("like")) {

        }else if (url.equals("comments")){
            if (!error) {
                JSONObject objMessage = res.optJSONObject("comment");
                if (objMessage != null) {
                    // commentIndex is an adapter position, so the item lives at one less in
                    // arrWalls.
                    Wall wall = arrWalls.get(commentIndex - 1);
                    ArrayList<WallComment> arrComments = new ArrayList<WallComment>(3);
                    WallComment comment = new WallComment();
                    User userCache = Session.getSharedInstance().getUserCache();
                    // Without a cached user the comment is not shown locally, even though the
                    // server accepted it.
                    if (userCache != null) {
                        comment.userPhotoSrc = userCache.imageSrc;
                        comment.userName = userCache.name;
                        comment.userContent = objMessage.optString("text");
                        arrComments.add(comment);
                        // Keeps the new comment followed by at most two earlier ones. With five
                        // existing comments the item is left with the new one plus the first two,
                        // three in all.
                        for (int i = 0; i < wall.comments.size() && i < 2; i++) {
                            arrComments.add(wall.comments.get(i));
                        }
                        wall.comments = arrComments;
                        adapter.notifyItemChanged(commentIndex);
                    }
                }
            }
        }
        // The progress dialog is closed after every response, whatever the endpoint.
        dismissProgress();
    }

    @Override
    public void onSelect(int seleted) {
        // Only the first menu entry is gated here. An unpaid user is sent to the membership
        // screen; other selections do nothing in this method.
        if (seleted == 0 && !Session.getSharedInstance().isPaid()) {
            app.selectMembership();
        }
    }

    @Override
    public void onLoadMore() {
        // The next page is appended by onResponse because currentPage is no longer 1.
        currentPage++;
        getWall(true);
    }

    @Override
    public void onWallLike(int index) {
        // Accepts adapter positions 1 to arrWalls.size(); anything else is ignored.
        if (index > 0 && index <= arrWalls.size()) {
            Wall wall = arrWalls.get(index-1);
            ApiRequest apiRequest = new ApiRequest(this);
            JSONObject params = new JSONObject();
            likedIndex = index;
            // Toggles the like and its count before the server replies. For example, liked 0 with
            // 4 likes becomes liked 1 with 5.
            if (wall.liked == 0) {
                wall.liked = 1;
                wall.likes++;
                adapter.notifyItemChanged(likedIndex);
            }else {
                wall.liked = 0;
                wall.likes--;
                adapter.notifyItemChanged(likedIndex);
            }
            try {
                params.put("page", currentPage);
                // The same "star" request is sent whether the like was just set or cleared.
                params.put("type","star");
                params.put("rel_type","user");
                params.put("source", "wall");
                params.put("pair_id", wall.userid);
                params.put("rel_id", wall.target.optString("rel_id"));
                apiRequest.call("like", ApiRequest.POST, params);
                apiRequest.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                    @Override
                    public void onApiErrorResponse(VolleyError error) {
                        dismissProgress();

                    }
                });
                mFirebaseAnalytics.logEvent("like_wall",null);
            } catch (Exception e) {
                Log.e("Exceptie", e.toString());
            }
        }
    }

    @Override
    public void onWallPushUser(int userId) {
        hideKeyboard();
        detailFragment dlg = new detailFragment();
        // Only the user id is passed; no profile object is handed over.
        dlg.profile   = null;
        dlg.userid    = userId;
        pushNavFragment(dlg);
    }

    @Override
    public void onWallComment(int index) {
        // The same position range check as in onWallLike applies. The position is kept until the
        // send button posts the text.
        if (index > 0 && index <= arrWalls.size()) {
            commentIndex = index;
            txtMessageView.setVisibility(View.VISIBLE);
            txtMessage.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the soft keyboard even though the focus was set from code.
            imm.showSoftInput(txtMessage, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void selectFirst() {
        // Paid users go to the online search; everyone else goes to the membership screen.
        if (Session.getSharedInstance().isPaid()) {
            app.searchOnline();
        }else app.selectMembership();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only back is consumed here; every other key goes on to the comment field.
        if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
            txtMessageView.setVisibility(View.GONE);
        // Returns true for back on both key down and key up, but only key down hides the comment
        // bar.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Hiding the bar and the keyboard happens even when the text is empty.
        if (id == R.id.send) {
            txtMessageView.setVisibility(View.GONE);
            hideKeyboard();
            String message = txtMessage.getText().toString();
            if (message.length() > 0) {
                // commentIndex is an adapter position; wall items start at position 1
                if (commentIndex > 0 && commentIndex <= arrWalls.size()) {
                    JSONObject target = arrWalls.get(commentIndex - 1).target;
                    final ApiRequest apiRequest = new ApiRequest(this);
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "comment");
                        // Relation type, pair and relation ids all come from the item's target
                        // object.
                        params.put("rel_type", target.optString("rel_type"));
                        params.put("source","wall");
                        params.put("pair_id", target.optString("pair_id"));
                        params.put("rel_id", target.optString("rel_id"));
                        // Client timestamp in milliseconds, unlike the seconds used elsewhere.
                        params.put("local", System.currentTimeMillis());
                        params.put("text", message);
                        showProgressWithStatus(null);
                        apiRequest.call("comments", ApiRequest.POST, params);
                        apiRequest.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                            @Override
                            public void onApiErrorResponse(VolleyError error) {
                                dismissProgress();

                            }
                        });
                    } catch (Exception e) {
                        Log.e("Exceptie", e.toString());
                    }
                }
            }
            // The field is cleared whether or not a comment was posted.
            txtMessage.setText("");
            return;
        }else if(id == R.id.who){
            showMenu();
            return;
        } else if (id == R.id.actionmenus) {
            // Each menu row carries its index as a tag; it must parse as an integer.
            int index = Integer.parseInt(v.getTag().toString());
            if (Session.getSharedInstance().isPaid()) {
                searchResultFragment dlg = new searchResultFragment();
                if (index == 0) dlg.category="favorited";
                else if(index == 1) dlg.category="followers";
                else if(index == 2) dlg.category="views";
                // Added over the tab container and placed on the back stack, so back returns to
                // the wall.
                FragmentTransaction ft = app.getSupportFragmentManager().beginTransaction();
                ft.add(R.id.tabmain, dlg, "search result");
                ft.addToBackStack("search result");
                ft.commit();
            } else {
                app.selectMembership();
            }
            // The menu closes for paid and unpaid users alike.
            hideMenu();
            return;
        }else if(id == R.id.profile){
            editProfileFragment dlg = new editProfileFragment();
            pushFragment(dlg);
            return;
        }  else if(id == R.id.vip){
            vipFragment dlg = new vipFragment();
            pushFragment(dlg);
            return;
        }

    }

    @Override
    public void onBackEdit() {
        // The typed text stays in the field, so reopening the bar shows it again.
        txtMessageView.setVisibility(View.GONE);
    }
}
