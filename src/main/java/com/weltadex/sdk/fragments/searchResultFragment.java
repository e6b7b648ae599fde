/*
 * Shows a paged, pull-to-refresh list of member profiles and lets the user switch the list between
 * categories from a header menu. A category change, refresh or load-more sets category and
 * currentPage, then calls getProfiles, which builds a filtered JSON request. The reply comes back
 * through onResponse, which rebuilds or extends arrProfile, gives it to the adapter and starts
 * image prefetching on a background thread. Taps on list entries arrive in onSelect, which either
 * opens a profile detail or, for action entries, switches category. category and currentPage are
 * shared state that the request, the response and the selection handlers all read.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.profileAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.FilterSearch;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class searchResultFragment extends baseFragment implements onAdapterEvent{

    /**
     * 1-based page number sent as "page". onResponse rebuilds the list only when it is 1, so every
     * category switch and refresh resets it to 1 before requesting.
     */
    protected int currentPage;

    /**
     * Entries given to the adapter: an action entry at index 0, then each received profile
     * followed by an added empty Profile. Later pages append to it.
     */
    protected ArrayList<Profile> arrProfile;
    protected profileAdapter adapter;
    /**
     * Server-side category key, where empty means all profiles. Several places call equals on it,
     * so onCreateView turns null into an empty string.
     */
    public String category;
    protected SwipeRefreshLayout pulltorefresh;

    /**
     * Optional search criteria. When set, its matchWith and geo fields are used in the request
     * instead of the cached user's match preference.
     */
    public FilterSearch filter;

    /**
     * Category keys picked by an action entry's type in onSelect. Its five entries match the 0 to
     * 4 range of nextInt(5) used for the header entry, so type 2 loads "favorited".
     */
    private ArrayList<String>arrActionType= new ArrayList<String>(Arrays.asList("online","photos","favorited","followers","views"));
    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.searchresultfragment, parent, false);

        TextView back = null;
        back = (TextView) rootView.findViewById(R.id.back);
        if (back != null)
        {
            back.setOnClickListener(this);
        }

        TextView headerButton = (TextView) rootView.findViewById(R.id.search);
        if (headerButton != null)
        {
            headerButton.setVisibility(View.VISIBLE);
            headerButton.setOnClickListener(this);
        }
        headerButton = (TextView) rootView.findViewById(R.id.btnmenu);
        if (headerButton != null)
        {
            headerButton.setVisibility(View.VISIBLE);
            headerButton.setOnClickListener(this);
        }



        pulltorefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh reloads from page 1, which makes onResponse replace the list instead of
        // appending to it.
        pulltorefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                getProfiles();

            }
        });


        TextView btn = (TextView) rootView.findViewById(R.id.allprofiles);
        btn.setOnClickListener(this);

        btn = (TextView) rootView.findViewById(R.id.favoriteprofiles);
        btn.setOnClickListener(this);

        btn = (TextView) rootView.findViewById(R.id.onlineprofiles);
        btn.setOnClickListener(this);

        btn = (TextView) rootView.findViewById(R.id.hasphoto);
        btn.setOnClickListener(this);


        btn = (TextView) rootView.findViewById(R.id.followedprofile);
        btn.setOnClickListener(this);
        btn = (TextView) rootView.findViewById(R.id.viewedprofile);
        btn.setOnClickListener(this);
        btn = (TextView) rootView.findViewById(R.id.favoritedme);
        btn.setOnClickListener(this);
        btn = (TextView) rootView.findViewById(R.id.followedme);
        btn.setOnClickListener(this);
        btn = (TextView) rootView.findViewById(R.id.viewedme);
        btn.setOnClickListener(this);

        btn = (TextView) rootView.findViewById(R.id.blockedprofiles);
        btn.setOnClickListener(this);

        // Must run before the adapter is configured and before getProfiles is called, because both
        // read category.
        if (category == null)
        {
            category = "";
        }


        currentPage = 1;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        RecyclerView listProfile;
        listProfile = (RecyclerView) rootView.findViewById(R.id.listProfile);
        adapter = new profileAdapter();
        adapter.setOnProfileSelectListener(this);
        adapter.setCategory(category);
        listProfile.setAdapter(adapter);
        // First load; the title set below is the same default that setTitle falls back to for an
        // empty message.
        getProfiles();


        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText("Search results");
        return rootView;
    }
    /**
     * The menu is made INVISIBLE rather than GONE, so it keeps its layout space. Nothing happens
     * before the view exists.
     */
    protected void hidemenu()
    {
        View rootView = getView();
        if (rootView != null) {
            View menu = rootView.findViewById(R.id.menu);
            if (menu != null)
            {
                menu.setVisibility(View.INVISIBLE);
            }
        }

    }
    @Override
    public void onClick(View v)
    {
        // Each category button sets category, resets currentPage to 1, updates the title, reloads,
        // closes the menu and logs an analytics event. The online and photo filters first require
        // a paid session and otherwise open membership selection.
        final int id = v.getId();
        if (id == R.id.search)
        {
            hidemenu();
            FragmentActivity activity = getActivity();
            if (activity == null) return;  // Si está vacía retornamos
            TextView headerButton;
            // The search and menu buttons are looked up in the activity rather than in this
            // fragment's view, and are hidden before the fragment is dismissed.
            headerButton = (TextView) activity.findViewById(R.id.search);
            if (headerButton != null)
            {
                headerButton.setVisibility(View.INVISIBLE);
            }
            headerButton = (TextView) getActivity().findViewById(R.id.btnmenu);
            if (headerButton != null)
            {
                headerButton.setVisibility(View.INVISIBLE);
            }
            dismissFragment();
        } else if (id == R.id.back)
        {
            hidemenu();

            dismissFragment();
        }
        else if (id == R.id.onlineprofiles)
        {
            Session session = Session.getSharedInstance();
            if (session.isPaid() == false) {
                selectMembership();
            }else {
                category = "online";
                setTitle("Online");
                currentPage = 1;
                getProfiles();

                mFirebaseAnalytics.logEvent("online_profiles", null);
            }
            hidemenu();
        }
        else if (id == R.id.hasphoto)
        {
            Session session = Session.getSharedInstance();
            if (session.isPaid() == false) {
                selectMembership();
            }else {
                TextView btn = null;
                View rootView = getView();
                if (rootView != null) {
                    btn = (TextView) rootView.findViewById(R.id.hasphoto);
                }

                // The photo button toggles. A second tap while category is "photos" returns to all
                // profiles and restores the normal text colour; the first tap marks the button
                // with the active colour.
                if (category.equals("photos")) {
                    category = "";

                    currentPage = 1;
                    if (btn != null) {
                        btn.setTextColor(getResources().getColor(R.color.textmaron));
                    }
                    getProfiles();

                    mFirebaseAnalytics.logEvent("all_profiles", null);
                } else {
                    category = "photos";
                    currentPage = 1;
                    if (btn != null) {
                        btn.setTextColor(getResources().getColor(R.color.active));
                    }
                    getProfiles();

                    mFirebaseAnalytics.logEvent("hasphoto_profiles", null);
                }
            }
            hidemenu();
        }
        else if (id == R.id.btnmenu)
        {
            View rootView = getView();
            if (rootView != null) {
                View menu = rootView.findViewById(R.id.menu);
                if (menu.getVisibility() == View.VISIBLE) {
                    menu.setVisibility(View.INVISIBLE);
                } else {
                    menu.setVisibility(View.VISIBLE);
                }
            }


        }
        else
            if (id == R.id.favoriteprofiles)
        {
            category = "favorites";

            currentPage = 1;
            setTitle("Favorited");
            getProfiles();
            hidemenu();

            mFirebaseAnalytics.logEvent("favorites_profiles", null);
        } else if (id == R.id.allprofiles)
        {
            category = "";

            currentPage = 1;
            setTitle("");
            getProfiles();
            hidemenu();

            mFirebaseAnalytics.logEvent("all_profiles", null);
        }else if (id == R.id.followedprofile)
            {
                category = "followed";

                currentPage = 1;
                setTitle("Followed");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("followed_profiles", null);
            }else if (id == R.id.viewedprofile)
            {
                category = "viewed";

                currentPage = 1;
                setTitle("Viewed");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("views_profiles", null);
            }else if (id == R.id.favoritedme)
            {
                category = "favorited";

                currentPage = 1;
                setTitle("Who favorited me?");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("favorited_profiles", null);
            }else if (id == R.id.followedme)
            {
                category = "followers";

                currentPage = 1;
                setTitle("Who followed me?");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("followed_profiles", null);
            }
            else if (id == R.id.viewedme)
            {
                category = "views";

                currentPage = 1;
                setTitle("Who viewed me?");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("views_profiles", null);
            }
            else if (id == R.id.blockedprofiles)
            {
                category = "blocked";
                currentPage = 1;
                setTitle("Blocked");
                getProfiles();
                hidemenu();

                mFirebaseAnalytics.logEvent("blocked_profiles", null);
            }
        else
        {
            hidemenu();
        }

    }



    @Override
    public void onResponse(String tag , int method , JSONObject response)
    {
        // Only the "profiles" tag is handled; any other tag just dismisses the progress indicator
        // below.
        if (tag.equals("profiles"))
        {
            JSONObject jsonprofiles ;
            jsonprofiles = response.optJSONObject("profiles");
            if (jsonprofiles != null)
            {
                ArrayList<Profile> pending = new ArrayList<Profile>();
                // Page 1 starts a new list whose first entry is an action entry. With no category
                // its type is a random 0 to 4, which picks an arrActionType key in onSelect;
                // otherwise its type is 10. Tapping index 0 while a category is active resets to
                // all profiles.
                if (currentPage == 1)
                {
                    arrProfile = new ArrayList<Profile>();

                    Profile p = new Profile();
                    if (category.equals(""))
                        p.type = new Random().nextInt(5);
                    else
                        p.type = 10;
                    arrProfile.add(p);
                }



                JSONArray arr = jsonprofiles.optJSONArray("items");
                int i ;
                JSONObject item ;
                // Each item adds two entries: the profile and an empty Profile after it. So 24
                // items grow the list by 48. Only the real profiles go to pending for image
                // prefetching.
                for (i = 0 ; i < arr.length(); i++)
                {
                    item = arr.optJSONObject(i);
                    if (item != null)
                    {
                        Profile p = new Profile(item);
                        arrProfile.add(p);
                        pending.add(p);
                        p = new Profile();

                        arrProfile.add(p);
                    }
                }
                // 24 matches the limit sent by getProfiles. A short page means there are no more
                // results, so the adapter stops offering more; a full page enables load-more,
                // which leads to onLoadMore. For example, 24 items enables more and 10 closes it.
                if (arr.length() < 24)
                {
                    adapter.close();
                }
                else
                {
                    adapter.enableMore();
                }
                pulltorefresh.setRefreshing(false);

                adapter.setArray(arrProfile);
                adapter.setCategory(category);
                adapter.notifyDataSetChanged();
                // Runs after the adapter is updated, and only for the profiles received on this
                // page.
                startDownloadingImages(pending);



            }
            else{
                // No profiles object came back: stop the spinner and close paging without changing
                // arrProfile.
                pulltorefresh.setRefreshing(false);

                adapter.close();
                adapter.setCategory(category);
                adapter.notifyDataSetChanged();
            }
        }

        dismissProgress();

    }

    /**
     * Walks the profiles off the main thread. For each profile with nsfw 0 and a non-empty
     * imgPicture, it posts an 800 by 800 image load through the session's image loader to the UI
     * thread. The listener ignores both success and error, so the only effect is the load itself.
     * A profile is skipped when getActivity returns null at that moment.
     */
    protected void startDownloadingImages(final ArrayList<Profile> profiles)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (profiles != null)
                {
                    if (profiles.size() > 0)
                    {

                        for (final Profile p : profiles) {

                            final String imgurl = p.imgPicture;
                            if (p.nsfw ==0)
                            if (imgurl != null)
                            if (imgurl.length() > 0)
                            {
                                FragmentActivity parentActivity = getActivity();
                                if (parentActivity != null)
                                {
                                    parentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Session.getSharedInstance().imageLoader.get(imgurl, new ImageLoader.ImageListener() {
                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                                                {

                                                }

                                                @Override
                                                public void onErrorResponse(VolleyError error)
                                                {


                                                }
                                            },  800, 800, ImageView.ScaleType.CENTER );
                                        }
                                    });
                                }

                            }

                        }
                    }
                }
            }
        });
        thread.start();
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    /**
     * An empty message restores the default "Search results" title. Nothing happens while the view
     * does not exist.
     */
    private void setTitle(String msg)
    {
        View rootView = getView();
        if (rootView != null) {
            TextView title = (TextView) rootView.findViewById(R.id.title);
            if (title != null)
            {
                if (msg.equals(""))
                    title.setText("Search results");
                else
                    title.setText(msg);
            }
        }
    }
    /**
     * Builds the request from category, currentPage, the optional filter and the cached user, and
     * shows progress. It then calls the API with tag "profiles", so the reply reaches onResponse.
     */
    private void getProfiles()
    {
        ApiRequest api = new ApiRequest(this);
        JSONObject request = new JSONObject();
        showProgressWithStatus(null);

        try {
            User user = Session.getSharedInstance().getUserCache();
            // Falls back to "male" when no user is cached; otherwise uses the cached gender in
            // lower case.
            String myGender = "male";
            if (user != null)
            {
                myGender = user.gender.toLowerCase();
            }


            JSONObject filters = new JSONObject();

            // With a filter, match_with comes from it unchanged. Without one, it comes from the
            // cached user in lower case, and is left out when that is missing.
            if (this.filter != null)
            {
                filters.put("match_for", myGender);
                filters.put("match_with",this.filter.matchWith);
            }
            else
            {
                filters.put("match_for", myGender);
                if (user != null && user.matchWith != null)
                    filters.put("match_with",user.matchWith.toLowerCase());


            }
            if (category.equals("") == false && category.length() > 0)
                filters.put("category", category);

            // Current time in milliseconds, so each request carries a different listing value.
            filters.put("listing", System.currentTimeMillis());
            // Geo fields are sent only when both geoposition and location are non-empty;
            // geoposition is sent under two keys.
            if (this.filter != null)
                if (this.filter.geoposition != null)
                    if (this.filter.geoposition.equals("") == false)
                        if (this.filter.location != null)
                            if (this.filter.location.length() > 0) {
                                filters.put("geocoords", this.filter.geoposition);
                                filters.put("geoposition", this.filter.geoposition);
                                filters.put("location", this.filter.location);

                            }

            // The photos category asks only for safe profiles that have photos; every other
            // category, including all profiles, sends explicit.
            if (category.equals("photos"))
            {
                filters.put("has_photos", "true");
                filters.put("nsfw", "safe");
            }
            else
            {
                filters.put("nsfw", "explicit");
            }

            request.put("filters", filters);
            request.put("context", "profiles");
            request.put("page", currentPage);
            request.put("limit", 24);

        } catch (Exception e)
        {
            // A failure while building the JSON is only logged; the call below still goes out with
            // whatever fields were already set.
            Log.e("Exceptie", e.toString());
        }
        Log.e("Profiles", request.toString());
        api.call("profiles", ApiRequest.GET, request);
        // On error the refresh spinner and progress are cleared, and the list is left as it was.
        api.setOnErrorResponse(new ApiRequest.onErrorRespone() {
            @Override
            public void onApiErrorResponse(VolleyError error) {
             pulltorefresh.setRefreshing(false);
             dismissProgress();
            }
        });
    }
    /**
     * Profiles with a non-zero userid open a detailFragment on the navigation stack. Entries with
     * userid 0 are action entries. Index 0 while a category is active resets to all profiles and
     * gives the entry a new random type. Otherwise an unpaid session opens membership selection,
     * and a paid one loads the category arrActionType[p.type].
     */
    @Override
    public void onSelect(int index) {
        if (index >= 0) {
            if (index < arrProfile.size())
            {
                Profile p = arrProfile.get(index);
                if (p.userid == 0)
                {
                    if (index == 0) {
                        if (category.equals("") == false) {

                            category = "";

                            currentPage = 1;
                            p.type = new Random().nextInt(5);
                            getProfiles();
                            return;
                        }
                    }

                    Session session = Session.getSharedInstance();
                    if (session.isPaid() == false) {
                        app.selectMembership();
                    }
                    else
                    {

                        category = arrActionType.get(p.type);
                        currentPage = 1;
                        getProfiles();
                    }
                    return;
                }

                detailFragment fragment = null;
                fragment = new detailFragment();
                fragment.profile = p;
                fragment.userid = p.userid;
                pushNavFragment(fragment);


            }
        }
    }

    /**
     * The next page is appended, because onResponse rebuilds the list only when currentPage is 1.
     */
    @Override
    public void onLoadMore() {
        currentPage++;
        getProfiles();
    }
}
