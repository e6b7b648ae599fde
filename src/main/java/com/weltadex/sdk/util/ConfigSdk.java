/*
 * Keeps app-wide settings in static fields that load copies from the host app's resources: the
 * site id, titles, app and version names, membership product ids, terms and privacy links, and the
 * api, push and places endpoints. Until load runs, these fields are null or zero. The exceptions
 * are title and subtitle, which start empty, and debugActivityCycle, which starts true. load reads
 * every value first and calls FirebaseApp.initializeApp last.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.firebase.FirebaseApp;
import com.weltadex.sdk.R;

public class ConfigSdk {
    /**
     * load does not assign this field, so it stays null until something else sets it, unlike
     * firebaseApiToken below, which comes from resources.
     */
    public static String firebaseToken;
    public static String firebaseApiToken;

    public static String membershipId30Days;
    public static String membershipId3Months;
    public static String membershipId6Months;
    public static String membershipId1Year;
    public static String membershipIdLifetime;

    public static String membershipUnlimitedId30Days;
    public static String membershipUnlimitedId3Months;
    public static String membershipUnlimitedId6Months;
    public static String membershipUnlimitedId1Year;

    //term of service and policy
    public static String termsofservicePrivacyPolicy;
    /**
     * load fills this from terms_link, while the field above takes privacy_link.
     */
    public static String termsofserviceLink;

    public static String title;
    public static String subtitle;

    /**
     * Zero until load reads the site_id integer resource.
     */
    public static int site_id;

    public static String appName;
    public static String applicationName;
    public static String versionName;
    public static String versionCode;

    public static boolean debugActivityCycle = true;

    // where ApiRequest sends the backend, push and place calls
    public static String apiUrl;
    public static String pushUrl;
    public static String placesUrl;

    static {
        // Empty rather than null, so callers reading them before load get an empty string.
        title = "";
        subtitle = "";
    }

    /**
     * Sets the fields from the host's settings (res/values/config.xml) and initialises Firebase.
     */
    public static void load(Context context) {
        Resources res = context.getResources();
        site_id = res.getInteger(R.integer.site_id);
        title = res.getString(R.string.title);
        subtitle = res.getString(R.string.subtitle);
        appName = res.getString(R.string.app_name_sdk);
        applicationName = res.getString(R.string.application_name);
        versionName = res.getString(R.string.version_name);
        versionCode = res.getString(R.string.version_code);
        membershipId30Days = res.getString(R.string.membership_30_days);
        membershipId3Months = res.getString(R.string.membership_3_months);
        membershipId6Months = res.getString(R.string.membership_6_months);
        membershipId1Year = res.getString(R.string.membership_1_year);
        membershipIdLifetime = res.getString(R.string.membership_lifetime);
        membershipUnlimitedId30Days = res.getString(R.string.membership_unlimited_30_days);
        membershipUnlimitedId3Months = res.getString(R.string.membership_unlimited_3_months);
        membershipUnlimitedId6Months = res.getString(R.string.membership_unlimited_6_months);
        membershipUnlimitedId1Year = res.getString(R.string.membership_unlimited_1_year);
        termsofserviceLink = res.getString(R.string.terms_link);
        termsofservicePrivacyPolicy = res.getString(R.string.privacy_link);
        firebaseApiToken = res.getString(R.string.firebase_api_token);
        apiUrl = res.getString(R.string.api_url);
        pushUrl = res.getString(R.string.push_url);
        placesUrl = res.getString(R.string.places_url);
        // Resource lookups throw Resources.NotFoundException, so if any of them fails, load stops
        // before Firebase is initialised.
        FirebaseApp.initializeApp(context);
    }
}
