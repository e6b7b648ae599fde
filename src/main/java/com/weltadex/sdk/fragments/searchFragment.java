/*
 * Builds the search screen. It shows a title colored according to the site, the signed-in user's
 * profile picture, a match-with spinner, a location field and a menu of member lists. When the
 * view is created it asks the server for the current user. The "user" reply refreshes the shared
 * session cache, the picture, the unread counters and the paid flag, then fills the form from that
 * cache. A chosen place is kept in geoposition as latitude and longitude text joined by "x". The
 * search button copies the spinner, the location and geoposition into a filter and opens the
 * results screen.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.FilterSearch;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.LocalPlace;
import com.weltadex.sdk.util.Location;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click, spinner and list-selection, and city-suggestion listener for its
 * own views. It also receives API replies through onResponse, because requestProfile passes this
 * to ApiRequest.
 */
public class searchFragment extends baseFragment implements AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener, sugestionFragment.onCitySugestionListener {
    /**
     * Focusable placeholder that takes focus in onResume, so the location field does not hold
     * focus and reopen the suggestion screen.
     */
    protected View dummyView;
    public String title;
    /**
     * Latitude and longitude joined by "x", for example 44.43 and 26.1 become "44.43x26.1". It
     * stays null until a place is picked or the session holds one.
     */
    protected String geoposition;
    protected Spinner spnMatchWith;
    protected EditText txtLocation;
    /**
     * Built from the match_with array resource. populateForm looks up the user's capitalized value
     * in it, and onClick lowercases the selected entry.
     */
    protected ArrayAdapter<CharSequence> adapterMatchWith;
	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.searchfragment,container,false);
        TextView titleview = (TextView)view.findViewById(R.id.title);
        SpannableStringBuilder builder = new SpannableStringBuilder ();
        // Only these three site_id values get a title. For any other id the builder stays empty,
        // so the title view shows no text.
        if(ConfigSdk.site_id==1970){
            SpannableString blackSpannable= new SpannableString("SwingersPlay");
            // The span from 8 to 12 colors the characters at indexes 8 to 11, the last four of the
            // twelve-character word.
            blackSpannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 8, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(blackSpannable);
        }else if(ConfigSdk.site_id==4386){
            // The builder is replaced rather than appended to. The two spans color indexes 0 to 1
            // and 5 to 6 with the active color.
            builder = new SpannableStringBuilder("mygodisgay");
            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 2, Spannable.SPAN_COMPOSING);
            builder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 5, 7, Spannable.SPAN_COMPOSING);
        }else if(ConfigSdk.site_id==4382){
            SpannableString blackSpannable= new SpannableString("kinkdome");
            // Colors the first four characters, indexes 0 to 3.
            blackSpannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(blackSpannable);
        }
        titleview.setText(builder);
        TextView subtitle = view.findViewById(R.id.subtitle);
        subtitle.setText(ConfigSdk.subtitle);
        ImageView profileview = (ImageView)view.findViewById(R.id.profile);
        profileview.setOnClickListener(this);
        // The new view is passed explicitly because getView() still returns null while
        // onCreateView is running.
        updateProfileImage(view);
        View vipview = view.findViewById(R.id.vip);
        // The VIP view is optional in the layout, so a click listener is attached only when it is
        // found.
        if(vipview!=null){
            vipview.setOnClickListener(this);
        }
        Button btnsearch = (Button)view.findViewById(R.id.btnsearch);
        btnsearch.setOnClickListener(this);

        // Menu labels in this order; onClick maps the tag index 0 to 3 of the tapped item to the
        // online, favorited, followers and views categories.
        setMenu(new ArrayList<>(
                Arrays.asList("See who's online",
                        "Who favorited me?",
                        "Who followed me?",
                        "Who viewed me?")));

        TextView who = (TextView)view.findViewById(R.id.who);
        who.setOnClickListener(this);

        spnMatchWith = (Spinner)view.findViewById(R.id.type);
        // The same spinner layout serves both the closed spinner and its dropdown rows.
        adapterMatchWith = ArrayAdapter.createFromResource(getActivity().getApplicationContext(),R.array.match_with, R.layout.spinner);
        adapterMatchWith.setDropDownViewResource(R.layout.spinner);
        spnMatchWith.setAdapter(adapterMatchWith);

        txtLocation = (EditText)view.findViewById(R.id.location);
        // Gaining focus opens the city suggestion screen instead of letting the user type.
        // onResume moves focus to dummyView so that coming back from that screen does not reopen
        // it.
        txtLocation.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v instanceof EditText) {
                    if(hasFocus){
                        showSugesstion();
                    }
                }
            }
        });

        // Every callback is empty or only logs, so typing changes neither geoposition nor the
        // session.
        txtLocation.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable arg0) {
            }
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                Log.e("Text change...","clear button");
            }
        });
        // Sent on every view creation. The reply arrives later in onResponse under the tag "user".
        requestProfile();
        RelativeLayout tabmain = (RelativeLayout)view.findViewById(R.id.tabmain);
        tabmain.setOnClickListener(this);
        dummyView = view.findViewById(R.id.dummyfocusable);
        return view;
    }

    /**
     * Sets this fragment as the city listener before pushing the screen, so the chosen place comes
     * back through onCitySelected.
     */
    protected void showSugesstion(){
        sugestionFragment sugestion = new sugestionFragment();
        sugestion.citylistener=this;
        pushFragment(sugestion);
    }

    /**
     * Loads the cached user's small picture through a Volley ImageRequest added to the session's
     * request queue, scaled to at most 120 by 120 pixels. On failure it only logs the URL and the
     * error, leaving the current image in place.
     */
    protected void updateProfileImage(View root){
        if(root!=null){
            final ImageView profileImage = (ImageView)root.findViewById(R.id.profile);
            User user = Session.getSharedInstance().getUserCache();
            // Nothing is requested while there is no cached user or the user has no small picture
            // address.
            if(user!=null && user.smallSrc!=null) {
                final String imageUrl = user.smallSrc;
                profileImage.setVisibility(View.VISIBLE);
                if (profileImage != null) {
                    ImageRequest imageRequest = new ImageRequest(user.smallSrc,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    profileImage.setImageBitmap(response);
                                }
                            }, 120, 120, ImageView.ScaleType.CENTER, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Image error:", imageUrl + "=>" + error.toString());
                                }
                            });
                    Session.getSharedInstance().addToRequestQueue(imageRequest);
                }
            }
        }
    }


    /**
     * Runs only when the session holds a positive user id. Otherwise no request is sent and the
     * form is never filled from the server.
     */
    public void requestProfile() {
        int userid = Session.getSharedInstance().getUserid();
        if (userid > 0) {
            ApiRequest call = new ApiRequest(this);
            JSONObject params = new JSONObject();
            try {
                params.put("usr_id", userid);
                params.put("site_id", ConfigSdk.site_id);
                // The current time in milliseconds makes the parameters of each request differ.
                params.put("refresh", System.currentTimeMillis());
                params.put("app_id", "preview-0.2.7");
            } catch (Exception e) {
                Log.e("Eroare json", e.toString());
            }
            call.setOnErrorResponse(new ApiRequest.onErrorRespone(){
                @Override
                public void onApiErrorResponse(VolleyError error) {
                    Log.e("Api error:",error.toString());
                }
            });
            // The tag "user" is what onResponse compares against to recognize this reply.
            call.call("user", ApiRequest.GET, params);
        }
    }

	@Override
	public void onResponse(String tag, int method, JSONObject json) {
        if(tag.equals("user")){
            JSONObject jUser = json.optJSONObject("user");
            if(jUser!=null){
                User user = new User(jUser);
                Session.getSharedInstance().setUserCache(user);
                // getView() is used here because the reply can arrive after the view was created;
                // updateProfileImage skips a null root.
                updateProfileImage(getView());
                updateNotificari(user.unreadContacts,user.unreadForums,user.unreadNotifications,user.unreadWall);
                // The session's paid flag is rewritten only when it differs from the user's VIP
                // status, so the two end up equal.
                if(user.isVIP && !Session.getSharedInstance().isPaid()) {
                    Session.getSharedInstance().setIsPaid(true);
                }else if(!user.isVIP && Session.getSharedInstance().isPaid()) {
                    Session.getSharedInstance().setIsPaid(false);
                }
                // Runs after the cache is replaced, so the form reads the user just received.
                populateForm();
            }
        }

	}

    /**
     * Fills the spinner from the cached user's match-with value. It fills the location field only
     * when the field is empty, preferring the session's location over the user's profile location.
     * It takes geoposition from the session only when that value is non-empty.
     */
    private void populateForm(){
        User user = Session.getSharedInstance().getUserCache();
        if(user!=null){
            if(user.matchWith!=null && user.matchWith.length()>0) {
                // Capitalizes the first character so a lowercase value such as "couple" can match
                // an entry "Couple". This undoes the lowercasing done by onClick.
                StringBuilder matchWithString = new StringBuilder(user.matchWith);
                if (matchWithString.length() > 0)
                    matchWithString.setCharAt(0, Character.toUpperCase(matchWithString.charAt(0)));
                int pos = adapterMatchWith.getPosition(matchWithString.toString());
                spnMatchWith.setSelection(pos);
            }
            String location = txtLocation.getText().toString();
            if(location==null || location.length()==0){
                String localLocation = Session.getSharedInstance().getLocation();
                if(localLocation!=null && localLocation.length()>0) txtLocation.setText(localLocation);
                else txtLocation.setText(user.location);
            }
            String geopos = Session.getSharedInstance().getGeoLocation();
            if(geopos!=null && geopos.length()>0){
                this.geoposition = geopos;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        txtLocation.clearFocus();
        dummyView.requestFocus();
    }

    /**
     * INVISIBLE hides the menu while it keeps its layout space. Nothing happens if the view or the
     * menu is absent.
     */
    protected void hidemenu(){
		View root = this.getView();
		if (root != null){
			View menu = root.findViewById(R.id.menu);
			if(menu!=null) menu.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btnsearch ){
            // search
            String matchwith = (String) spnMatchWith.getSelectedItem();
            // For example "Women" becomes "women", the form in which populateForm expects the
            // user's value.
            if(matchwith!=null && matchwith.length()>0) matchwith = matchwith.toLowerCase();
            String location = txtLocation.getText().toString();
            FilterSearch search = new FilterSearch();
            search.matchWith = matchwith;
            search.location = location;
            // An empty search type marks a form search, as opposed to the category lists.
            search.searchType = "";
            search.geoposition = geoposition;

            // The text and position are saved in the session before the results screen opens, so
            // they outlive this fragment.
            Session.getSharedInstance().setLocationText(location);
            Session.getSharedInstance().setGeoLocation(this.geoposition);
            this.hideKeyboard();
            searchResultFragment fragment = new searchResultFragment();
            fragment.filter = search;

            pushNavFragment(fragment);
        }else if (id == R.id.tabmain) {
            hideKeyboard();
        } else if (id == R.id.profile) {
            pushFragment(new editProfileFragment());
        } else if (id == R.id.vip) {
            pushFragment(new vipFragment());
        } else if (id == R.id.who) {
            showMenu();
        } else if (id == R.id.actionmenus) {
            // The menu item's tag holds its index as text, and parseInt throws if the tag is not
            // numeric. Users who have not paid are sent to membership selection instead. The menu
            // is hidden on both paths.
            int index = Integer.parseInt(v.getTag().toString());
            if(Session.getSharedInstance().isPaid()) {
                searchResultFragment fragment = new searchResultFragment();
                if (index == 0) {
                    fragment.category = "online";
                } else if (index == 1) {
                    fragment.category = "favorited";
                } else if (index == 2) {
                    fragment.category = "followers";
                } else if (index == 3) {
                    fragment.category = "views";
                }

                pushNavFragment(fragment);
            }else{
                app.selectMembership();
            }
            Log.e("Index global menu:", String.valueOf(index));
            hideMenu();
        }
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        if(selectedItem instanceof Location){
            // plain locations carry no position to resolve
        }else if(selectedItem instanceof LocalPlace){
            LocalPlace loc = (LocalPlace)selectedItem;
            geoposition = loc.lat+"x"+loc.lng;
        }else if(selectedItem instanceof HerePlace){
            HerePlace loc = (HerePlace)selectedItem;

            ApiRequest api = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String tag, int method, JSONObject json) {
                    // geoposition changes only when the reply has
                    // response.view[0].result[0].location.displayPosition. optDouble returns NaN
                    // for a missing field, which gives "NaNxNaN".
                    JSONObject response = json.optJSONObject("response");
                    if (response != null) {
                        JSONArray view = response.optJSONArray("view");
                        if (view != null && view.length() > 0) {
                            JSONObject theview = view.optJSONObject(0);
                            JSONArray result = theview.optJSONArray("result");
                            if (result != null && result.length() > 0) {
                                JSONObject object = result.optJSONObject(0);
                                if (object != null) {
                                    JSONObject location = object.optJSONObject("location");
                                    if (location != null) {
                                        JSONObject displayPosition = location.optJSONObject("displayPosition");
                                        if (displayPosition != null) {
                                            geoposition = displayPosition.optDouble("latitude") + "x" + displayPosition.optDouble("longitude");
                                            Log.e("Geolocation:%@", geoposition);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            api.lookUpPlace(loc.idPlace);
        }
        // The keyboard is hidden whatever kind of item was selected.
        this.hideKeyboard();
	}
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

	}
	/**
	 * Opens the online list directly, without the paid check that the menu path applies.
	 */
	public void searchOnline(){
		searchResultFragment fragment = new searchResultFragment();
		fragment.category="online";
		
		pushNavFragment(fragment);
	}
	/**
	 * Passes the category through unchanged to a new results screen.
	 */
	public void searchCategory(String category){
		searchResultFragment fragment = new searchResultFragment();
		fragment.category=category;
		
		pushNavFragment(fragment);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        if(selectedItem instanceof Location){
            // plain locations carry no position to resolve
        }else if(selectedItem instanceof LocalPlace){
            LocalPlace loc = (LocalPlace)selectedItem;
            // Only a LocalPlace updates the session's location text here. For a HerePlace only the
            // geolocation is stored, once the lookup answers.
            Session.getSharedInstance().setLocationText(loc.fulltext);
            geoposition = loc.lat+"x"+loc.lng;
            Session.getSharedInstance().setGeoLocation(geoposition);
            Log.e("GeoPosition:",geoposition);
        }else if(selectedItem instanceof HerePlace){
            HerePlace loc = (HerePlace)selectedItem;

            ApiRequest api = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String tag, int method, JSONObject json) {
                    JSONObject response = json.optJSONObject("response");
                    if (response != null) {
                        JSONArray view = response.optJSONArray("view");
                        if (view != null && view.length() > 0) {
                            JSONObject theview = view.optJSONObject(0);
                            JSONArray result = theview.optJSONArray("result");
                            if (result != null && result.length() > 0) {
                                JSONObject object = result.optJSONObject(0);
                                if (object != null) {
                                    JSONObject location = object.optJSONObject("location");
                                    if (location != null) {
                                        JSONObject displayPosition = location.optJSONObject("displayPosition");
                                        if (displayPosition != null) {
                                            geoposition = displayPosition.optDouble("latitude") + "x" + displayPosition.optDouble("longitude");
                                            Session.getSharedInstance().setGeoLocation(geoposition);
                                            Log.e("Geolocation:%@", geoposition);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            api.lookUpPlace(loc.idPlace);
        }
        this.hideKeyboard();
	}

	@Override
	public void onCitySelected(HerePlace place) {
        geoposition = place.lat + "x"+place.lng;
        txtLocation.setText(place.city+", "+place.country);
        Log.e("Selected city",place.city+", "+place.country+" => "+geoposition);
    }
}
