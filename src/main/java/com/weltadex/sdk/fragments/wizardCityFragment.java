/*
 * Wizard step that sets the user's location, either from the cached profile or from a device fix
 * turned into a readable place name, or from a picked autocomplete suggestion. With no usable
 * cached location, onCreateView subscribes to GPS and network updates, asking for permission first
 * if needed. onLocationChanged keeps the first fix under 100 m and reverse-geocodes it into the
 * text field. Picking a suggestion looks up that place's coordinates for the Session. Next posts
 * the field text to the "welcome" API, and onResponse advances to wizardAboutyouFragment; onDetach
 * drops any remaining location updates.
 */
package com.weltadex.sdk.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.locationAutocompleteAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.UserUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click, suggestion-click, location and permission-result listener, so all
 * the callbacks below read and write the same fields.
 */
public class wizardCityFragment extends baseFragment implements AdapterView.OnItemClickListener, LocationListener, ActivityCompat.OnRequestPermissionsResultCallback{

    protected PlacesClient placesClient;
    protected AutoCompleteTextView txtLocation;
    protected TextView txtClear;
    protected LatLng latlnglocation;
    /**
     * Coordinates of the last looked-up suggestion as latitude + "x" + longitude text, also copied
     * into the Session.
     */
    protected String   geoposition;
    /**
     * Only assigned when no cached location is shown; it stays null otherwise, which onDetach
     * checks before removing updates.
     */
    LocationManager locationManager;
    /**
     * Passed as minTimeMs to requestLocationUpdates, i.e. 2 milliseconds; the 100-metre minimum
     * distance below is the other limit on how often updates arrive.
     */
    long LOCATION_REFRESH_TIME = 2;
    float LOCATION_REFRESH_DISTANCE = 100.0f;

    /**
     * Latest fix from either provider, overwritten on every update.
     */
    private Location currentLocation;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.wizardcity, container, false);

        TextView txtBack = (TextView)rootView.findViewById(R.id.back);
        txtBack.setOnClickListener(this);
        // Below Jelly Bean the back label's typeface is loaded from the bundled fontawesome.ttf
        // asset; newer versions keep the layout's font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Typeface chatFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (chatFont != null) {
                txtBack.setTypeface(chatFont);
            }
        }
        txtClear         = (TextView)rootView.findViewById(R.id.clearbutton);
        txtClear.setOnClickListener(this);
        User user = Session.getSharedInstance().getUserCache();
        txtLocation      = (AutoCompleteTextView)rootView.findViewById(R.id.location);


        // A cached location of four or more characters is shown as is and no location updates are
        // requested; a shorter or missing value falls through to device location.
        if(user!=null && user.location != null && user.location.length()>3){
            txtLocation.setText(user.location);

        } else {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Both permissions must already be granted to subscribe here; each enabled provider is
            // registered separately, so GPS and network fixes can both reach onLocationChanged.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this);
                }
            } else {
                // If the user grants the prompt, updates are started from
                // onRequestPermissionsResult instead.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 22010);
            }
        }

        txtLocation =  (AutoCompleteTextView)rootView.findViewById(R.id.location);
        // A threshold of 1 shows suggestions after the first typed character.
        txtLocation.setThreshold(1);
        // Any key event reveals the clear button, even one that leaves the text unchanged;
        // returning false lets the key still reach the field.
        txtLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                txtClear.setVisibility(View.VISIBLE);

                return false;
            }
        });

        // setText calls made by the code (cached location, reverse-geocode result) also fire
        // onTextChanged, so they also show the clear button.
        txtLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtClear.setVisibility(View.VISIBLE);
                Log.e("Text change...","clear button");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The adapter's items are what onItemClick receives; only HerePlace items lead to a
        // coordinate lookup.
        txtLocation.setAdapter(new locationAutocompleteAdapter(getActivity().getApplicationContext()));
        txtLocation.setOnItemClickListener(this);


        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {

        // Either permission is enough here, and the request code is not checked, so any permission
        // result repeats the same provider registration as onCreateView.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this);
            }

        }
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            hideKeyboard();
            UserUpdate userUpdate = Session.getSharedInstance().getUserUpdate();
            // Stored in the shared UserUpdate before posting, so wizardFinalFragment sends it
            // again as profile.location in the full profile.
            userUpdate.location = txtLocation.getText().toString();

            showProgressWithStatus(null);
            try{
                // Body is {"profile":{"location":text}}; onResponse handles the "welcome" reply
                // and advances the wizard.
                JSONObject profile = new JSONObject();

                JSONObject jsonmatchw = new JSONObject();
                jsonmatchw.put("location", userUpdate.location);
                profile.put("profile", jsonmatchw);
                ApiRequest request = new ApiRequest(this);
                request.call("welcome", ApiRequest.POST, profile);
                // On a network error only the progress indicator goes away, leaving the user on
                // this step to press Next again.
                request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                    @Override
                    public void onApiErrorResponse(VolleyError error) {
                        dismissProgress();
                    }
                });
            }
            catch(Exception ex){
                // A failure while building the JSON also just hides the progress indicator.
                dismissProgress();

            }
        } else if (id == R.id.clearbutton) {
            // Clearing hides the button again until the next key or text change.
            txtLocation.setText("");
            txtClear.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object selectedItem = parent.getItemAtPosition(position);
        if (selectedItem instanceof com.weltadex.sdk.util.Location) {

        } else if (selectedItem instanceof HerePlace) {
            final HerePlace herePlace = (HerePlace) selectedItem;

            // This inner listener, not the fragment's onResponse, handles the lookup reply,
            // walking response.view[0].result[0].location.displayPosition; any missing level
            // leaves geoposition unchanged.
            ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                @Override
                public void onResponse(String strApiName, int method, JSONObject rec) {
                    JSONObject jsonResponse = rec.optJSONObject("response");
                    if (jsonResponse != null) {
                        JSONArray arrayView = jsonResponse.optJSONArray("view");
                        if (arrayView != null && arrayView.length() > 0) {
                            JSONObject matches = arrayView.optJSONObject(0);
                            JSONArray  arrayResult = matches.optJSONArray("result");
                            if (arrayResult != null && arrayResult.length() > 0) {
                                JSONObject singleResult = arrayResult.optJSONObject(0);
                                if (singleResult != null) {
                                    JSONObject location = singleResult.optJSONObject("location");
                                    if (location != null) {
                                        JSONObject displayPos = location.optJSONObject("displayPosition");
                                        if (displayPos != null) {
                                            // E.g. latitude 45.76 and longitude 4.84 become
                                            // "45.76x4.84"; optDouble yields NaN for a missing
                                            // field.
                                            wizardCityFragment.this.geoposition = displayPos.optDouble("latitude") + "x" + displayPos.optDouble("longitude");

                                            Session.getSharedInstance().setGeoLocation(geoposition);
                                            Log.e("Geolocation:%@", wizardCityFragment.this.geoposition);

                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            });
            // The Session text is set at once from the chosen place, before the lookup reply, as
            // "city,country" with no space, unlike the ", " form used after reverse geocoding.
            Session.getSharedInstance().setLocationText(herePlace.city + "," + herePlace.country);
            request.lookUpPlace(herePlace.idPlace);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.currentLocation = location;
        Log.e("Location:", location.toString());
        // getAccuracy is a radius in metres: a 150 m fix is ignored and the wait goes on, while a
        // 40 m fix is used and all updates are removed, so only the first fix under 100 m is
        // geocoded.
        if (currentLocation.getAccuracy() < 100) {
            ApiRequest request = new ApiRequest(this);
            Session.getSharedInstance().setGeoLocation(currentLocation.getLatitude() + "x" + currentLocation.getLongitude());
            // onResponse handles the result in its "reversegeocode" branch.
            request.reverseGeocode(currentLocation.getLatitude(), currentLocation.getLongitude());
            locationManager.removeUpdates(this);
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onResponse(String api, int method, JSONObject apiRec) {
        // The address fields are read from items[0].address; a missing level leaves the text field
        // untouched.
        if (api.equals("reversegeocode")) {
            JSONArray arrayItems = apiRec.optJSONArray("items");
            if (arrayItems != null && arrayItems.length() > 0) {
                JSONObject topItem = arrayItems.optJSONObject(0);
                if (topItem != null) {
                    JSONObject address = topItem.optJSONObject("address");
                    if (address != null) {
                        String cityCode     = address.optString("city");
                        String countyCode   = address.optString("county");
                        String country      = address.optString("countryName");
                        String displayText;
                        // The county is left out when it equals the city: city "A", county "A",
                        // country "C" gives "A, C", while county "B" gives "A, B, C".
                        if (countyCode.equals(cityCode)) {
                            displayText = cityCode + ", " + country;
                        } else {
                            displayText = cityCode + ", " + countyCode + ", " + country;
                        }
                        // Replaces whatever the user has typed so far, since the fix may arrive
                        // after typing began.
                        txtLocation.setText(displayText);
                        Session.getSharedInstance().setLocationText(displayText);
                    }
                }
            }
        } else if (api.equals("welcome")) {
            // Advances once the "welcome" reply arrives; the reply's content is not inspected.
            dismissProgress();
            pushFragment(new wizardAboutyouFragment());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // locationManager is null when the cached location was used, because no updates were requested
        // then.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }
}
