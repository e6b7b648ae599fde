package com.weltadex.sdk.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.topicAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Forum;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forum topic list screen. It loads one category of topics page by page, shows a cached copy per
 * category first, and handles the category menu and the taps on topic rows.
 */
public class topicListFragment extends baseFragment implements onAdapterEvent, topicAdapter.onItemClick, onMenuSelected, topicAdapter.OnTopicAdd {

    private FirebaseAnalytics mFirebaseAnalytics;
    protected topicAdapter adapter;
    protected ArrayList<Forum> arrForum;
    protected String category;
    protected HashMap<String, String> hashTitle;
    private int currentPage;
    protected SwipeRefreshLayout pulltorefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = inflater.inflate(R.layout.topiclist, container , false);
        pulltorefresh = v.findViewById(R.id.pullToRefresh);
        pulltorefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh goes back to page 1, so the response also rewrites the cached
                // copy for the current category.
                currentPage = 1;
                getTopics();
            }
        });
        category = null;
        TextView txttopic;
         txttopic = v.findViewById(R.id.latest);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.updated);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.debated);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.followed);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.contributed);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.connected);
         txttopic.setOnClickListener(this);
         txttopic = v.findViewById(R.id.cancel);
         txttopic.setOnClickListener(this);

        Button mBtnTopic = v.findViewById(R.id.btnlatest);
        mBtnTopic.setOnClickListener(this);


        RecyclerView list = v.findViewById(R.id.topiclist);

        // Keys are the category values sent in the "filters" request and used as cache keys. The
        // values are the titles that updateForum shows.
        hashTitle = new HashMap<String, String>(){{
            put("latest", "Latest");
            put("updated", "Updated");
            put("debated", "Debated");
            put("followed", "Followed Topics");
            put("contributed", "Contributed");
            put("connected", "Followed People");
        }};

        // Page 1 has to be set before the first getTopics call, because the cache is only written
        // for page-1 responses.
        currentPage = 1;
        category = "latest";
        // The cached list is shown right away. It is empty when nothing has been stored yet.
        arrForum = this.getCachedTopics(category);
        adapter =new topicAdapter(arrForum, "Forum");
        adapter.enableLoadMore(true);
        adapter.setOnSelectListener(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnMenuSelected(this);
        adapter.setOnTopicAddListener(this);
        list.setAdapter(adapter);
        this.getTopics();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        return v;
    }

    /**
     * Reads the last page-1 items stored for this category under the "forums" preferences. Entries
     * that are not JSON objects are skipped. A missing key or unparsable JSON gives an empty list,
     * not an error.
     */
    private ArrayList<Forum> getCachedTopics(String category) {
        ArrayList<Forum> arrReturn = new ArrayList<>();

        SharedPreferences shared = getActivity().getSharedPreferences("forums", getActivity().MODE_PRIVATE);
        String sForum = shared.getString(category, null);
        if (sForum != null) {
            try {
                JSONArray mainArray = new JSONArray(sForum);

                for (int i = 0; i < mainArray.length(); i++) {
                    JSONObject obj = mainArray.optJSONObject(i);
                    if (obj != null) {
                        arrReturn.add(new Forum(obj));
                    }
                }

            } catch (Exception e) {
                Log.e("JSON", "Eroare deserializare json forum");
            }
        }

        return arrReturn;
    }

    /**
     * Requests the page in currentPage for the current category. The callback reads the page the
     * request was sent for, and the category when the response arrives.
     */
    private void getTopics() {
        final int page = currentPage;
        // Page 1 asked anew starts paging again; a short page turns it off.
        if (currentPage == 1) {
            adapter.enableLoadMore(true);
        }

        ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
            @Override
            public void onResponse(String service, int method, JSONObject response) {
                ArrayList<Forum> pageTopics = new ArrayList<Forum>();

                JSONObject objForums = response.optJSONObject("forums");
                if (objForums != null) {
                    JSONArray arrForums = objForums.optJSONArray("items");
                    // This branch only runs when "forums" holds a non-empty "items" array. A
                    // missing "forums" object skips both branches, and requestProfile still runs.
                    if ((arrForums != null) && (arrForums.length() > 0)) {
                        for (int i = 0; i < arrForums.length(); i++) {
                            JSONObject objForum = arrForums.optJSONObject(i);
                            if (objForum != null) {
                                Forum newForum = new Forum(objForum);
                                pageTopics.add(newForum);
                            }
                        }
                        // Page 1 replaces the list shown; later pages extend it.
                        if (page == 1) {
                            topicListFragment.this.arrForum = pageTopics;
                            adapter.setArray(pageTopics);
                        } else {
                            topicListFragment.this.arrForum.addAll(pageTopics);
                        }

                        View v = getView();
                        if (v != null) {
                            View norecord = v.findViewById(R.id.norecord);
                            norecord.setVisibility(View.GONE);
                            // 24 equals the "limit" sent below. A shorter page means there are no
                            // more pages, so load-more is turned off. For example, 10 items on
                            // page 3 stop paging.
                            if (arrForums.length() < 24) {
                                adapter.enableLoadMore(false);
                            }
                        }

                        if (arrForums.length() < 24) {
                            adapter.enableLoadMore(false);
                        }

                        // Only the first page is cached, so a cached list never mixes pages. The
                        // raw items array is stored, which getCachedTopics parses back.
                        if ((arrForums.length() > 0) && (page == 1)) {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                SharedPreferences.Editor editor = activity.getSharedPreferences("forums", activity.MODE_PRIVATE).edit();

                                editor.putString(category, arrForums.toString());
                                editor.commit();
                            }
                        }

                        adapter.notifyDataSetChanged();

                    } else {
                        // An empty or missing "items" array also means the end of paging. An empty
                        // page 1 empties the list shown.
                        adapter.enableLoadMore(false);
                        if (page == 1) {
                            topicListFragment.this.arrForum = pageTopics;
                            adapter.setArray(pageTopics);
                            adapter.notifyDataSetChanged();
                            View v = getView();
                            if (v != null) {
                                View norecord = v.findViewById(R.id.norecord);
                                norecord.setVisibility(View.VISIBLE);
                                TextView norecordmessage = (TextView) v.findViewById(R.id.norecordmessage);
                                if (category.equals("latest")) {
                                    norecordmessage.setText("No latest were found ...");
                                } else if (category.equals("updated")) {
                                    norecordmessage.setText("No updated were found ...");
                                } else if (category.equals("debated")) {
                                    norecordmessage.setText("No debated were found ...");
                                } else if (category.equals("followed")) {
                                    norecordmessage.setText("No followed were found ...");
                                } else if (category.equals("contributed")) {
                                    norecordmessage.setText("No followed topics were found ...");
                                } else if (category.equals("connected")) {
                                    norecordmessage.setText("No followed people were found ...");
                                } else if (category == null) {
                                    norecordmessage.setText("No messages were found ...");
                                }
                            }
                        }
                    }
                }

                // The spinner stops, and the profile is refreshed, after every forum response; the
                // profile keeps the unread counters current.
                pulltorefresh.setRefreshing(false);
                requestProfile();
            }
        });

        JSONObject params = new JSONObject();
        // Seconds since the epoch, so the value changes at most once per second.
        long touch = System.currentTimeMillis() / 1000;

        try {
            params.put("page", currentPage);
            // Must stay equal to the 24 used above to detect the last page.
            params.put("limit", 24);
            JSONObject filter = new JSONObject();
            filter.put("category", category);
            filter.put("site_id", ConfigSdk.site_id);
            filter.put("touch", touch);
            params.put("filters", filter);
        } catch (Exception ex) {
            Log.e("Exceptie", ex.toString());
        }


        request.call("forum", ApiRequest.GET, params);
    }

    /**
     * Only runs for a logged-in user, meaning a userid above 0. The reply comes back to onResponse
     * with the service "user".
     */
    public void requestProfile() {
        Session sess = Session.getSharedInstance();
        int userid = sess.getUserid();
        if (userid > 0) {
            ApiRequest request = new ApiRequest(this);
            JSONObject params = new JSONObject();
            try {
                params.put("usr_id", userid);
                params.put("site_id", ConfigSdk.site_id);
                params.put("refresh", System.currentTimeMillis());
                params.put("app_id", "preview-0.2.7");
            } catch (Exception ex) {
                Log.e("Eroare json", ex.toString());
            }
            request.call("user", ApiRequest.GET, params);
        }

    }

    public void onResponse(String service, int method, JSONObject responseObj) {
        if (service.equals("user")) {
            JSONObject userObj = responseObj.optJSONObject("user");
            if (userObj != null) {
                User usr = new User(userObj);
                // The fetched user replaces the session's cached user before the unread badges are
                // updated from it.
                Session.getSharedInstance().setUserCache(usr);

                updateNotificari(usr.unreadContacts
                        , usr.unreadForums
                        , usr.unreadNotifications
                        , usr.unreadWall);
            }

        }
    }

    public void onSelect(int index) {

        // Out-of-range indexes are ignored, so a tap on a non-topic row opens nothing.
        if ((index >= 0) && (index  < arrForum.size())) {
            Forum objForum = arrForum.get(index);
            topicDetailFragment detail = new topicDetailFragment();
            detail.topic = objForum;
            detail.nsfw = objForum.nsfw;
            pushFragment(detail);
        }
    }

    /**
     * Switches category and starts again from page 1. The cached list, empty when nothing is
     * stored, replaces the adapter's data until the response arrives, and the title names the
     * category. The analytics event is named after the category, for example "latest_forum".
     */
    private void updateForum(String category) {
        this.category = category;
        this.currentPage = 1;
        arrForum = getCachedTopics(category);
        adapter.setTitle(String.format("Forum: %s", hashTitle.get(category)));
        adapter.setArray(arrForum);
        adapter.notifyDataSetChanged();
        getTopics();
        hideMenu();
        mFirebaseAnalytics.logEvent(String.format("%s_forum", category), null);
    }

    public void onClick(View v) {

        int viewid = v.getId();
        View rootView = getView();
        if (viewid == R.id.addtopic) {
            addTopicFragment addtopic = new addTopicFragment();
            pushFragment(addtopic);
        } else if ((viewid == R.id.btnlatest) || (viewid == R.id.latest)){
            updateForum("latest");
        } else if (viewid == R.id.updated) {
            updateForum("updated");
        } else if (viewid == R.id.debated) {
            updateForum("debated");
        } else if (viewid == R.id.followed) {
            updateForum("followed");
        } else if (viewid == R.id.connected) {
            updateForum("connected");
        } else if (viewid == R.id.contributed) {
            updateForum("contributed");
        } else if (viewid == R.id.cancel) {
            hideMenu();
        } else if (viewid == R.id.back) {
            dismissFragment();
            hideMenu();
        } else if (viewid == R.id.btnmenu) {
            View menu = rootView.findViewById(R.id.menu);
            if (menu.getVisibility() == View.VISIBLE) {
                menu.setVisibility(View.INVISIBLE);
            } else {
                menu.setVisibility(View.VISIBLE);
            }
        } else {
            hideMenu();
        }
    }

    /**
     * Does nothing when the view has been destroyed or has no menu.
     */
    protected void hideMenu() {
        View root = getView();
        if (root != null ) {
            View menu = root.findViewById(R.id.menu);
            if (menu != null ) {
                menu.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onLoadMore() {
        // The page counter moves forward before the request, so the next response is for the
        // following page.
        this.currentPage++;
        this.getTopics();
    }

    @Override
    public void onReply(int index) {
        // Only the upper bound is checked here.
        if (index < arrForum.size()) {
            Forum topic = arrForum.get(index);
            topicDetailFragment detail = new topicDetailFragment();
            detail.topic = topic;
            detail.topicid = topic.forumId;
            detail.isReply = true;
            pushFragment(detail);
        }
    }

    @Override
    public void onFollow(int index) {
        Log.e("On follow index:", String.valueOf(index));
    }

    @Override
    public void onMenu() {
        View v = getView();
        v.findViewById(R.id.menu).setVisibility(View.VISIBLE);
    }

    @Override
    public void onTopicAdd() {
        addTopicFragment addTopic = new addTopicFragment();
        this.pushFragment(addTopic);
    }
}
