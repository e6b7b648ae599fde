/*
 * Builds a flat, publicly mutable view of a user from a JSON response. The constructor reads
 * top-level account fields, a membership block, four sections that each carry a status.unread
 * count, a profile object and an optional contact array. It uses the org.json opt getters, so
 * missing keys yield "", 0 or false instead of throwing. Building one also passes the parsed id to
 * Session's shared instance. updateProfile later overwrites only the editable profile fields from
 * a bare profile object, leaving counters, images and coordinates as the constructor set them.
 */
package com.weltadex.sdk.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

    public String              email;
    public String              matchGenders;
    /**
     * Parsed from profile.geocoords, not from latlng; 0 when that value has no usable part.
     */
    public float               lat;
    public float               lng;
    public String              chatUrl;
    /**
     * Set only by updateProfile, and only for couple profiles whose types object carries both he
     * and she.
     */
    public String              hisbirthday;
    public String              herbirthday;
    public String              type;
    /**
     * Filled from the top-level "contact" array, not the "contacts" object; stays null when that
     * array is absent.
     */
    public ArrayList<String>   contacts;
    public Membership          member;
    public String              matchAbout;
    public String              matchWith;
    public String              lookedFor;
    public int                 unreadContacts;
    public int                 unreadForums;
    public int                 unreadNotifications;
    public int                 unreadWall;
    public boolean             is_new;
    public boolean             is_silhouette;
    public String              profileUrl;
    public String              smallSrc;
    public int                 profileid;
    public String              title;
    public String              gender;
    public int                 age;
    public int                 hisage;
    public int                 herage;
    public String              birthday;
    public String              about;
    /**
     * True only when membership.active.status equals "active"; every other shape of membership
     * leaves it false.
     */
    public boolean             isVIP;
    public String              fulldSrc;
    public int                 id;
    public String              name;
    public long                confirmedEmail;
    public long                confirmedPhone;
    public String              location;
    public String              latlng;
    public int                 preferenceid;
    public String              matchMode;
    public int                 match_min_age;
    public int                 match_max_age;
    public String              thumbSrc;
    public String              imageSrc;

    public long                welcomeCompleted;
    public int                 welcomeSkipped;
    public long                photoUploaded;
    public long                updated;

    public User(JSONObject userobj) {

        email = userobj.optString("email");
        id = userobj.optInt("id");
        // Each construction passes the parsed id, 0 when the key is missing, to setUserid on
        // Session's shared instance.
        Session.getSharedInstance().setUserid(id);
        confirmedEmail = userobj.optLong("email_confirmed");
        confirmedPhone = userobj.optLong("phone_confirmed");
        is_new = userobj.optBoolean("is_new");
        // Counters start at 0 and are replaced only when their section and its status object are
        // both present.
        unreadContacts = 0;
        unreadForums = 0;
        unreadNotifications = 0;
        unreadWall = 0;

        JSONObject jmember = userobj.optJSONObject("membership");
        if (jmember != null) {
            JSONObject jmemberActive = jmember.optJSONObject("active");
            if (jmemberActive != null) {
                String status = jmemberActive.optString("status");
                // optString returns "" for a missing status, so equals never runs on null here.
                if (status.equals("active")) {
                    isVIP = true;

                } else {
                    isVIP = false;
                }

            } else {

                // When active is not an object it is read as a number; only 0 sets isVIP
                // explicitly, and any other value leaves its default false.
                int active = jmember.optInt("active");

                if (active == 0) {
                    isVIP = false;
                }
            }
        }

        JSONObject jForum = userobj.optJSONObject("forums");
        if (jForum != null) {
            JSONObject jstatus = jForum.optJSONObject("status");
            if (jstatus != null) {
                unreadForums = jstatus.optInt("unread");
            }
        }

        JSONObject jContact = userobj.optJSONObject("contacts");
        if (jContact != null) {

            JSONObject jstatus = jContact.optJSONObject("status");
            if (jstatus != null) {
                unreadContacts = jstatus.optInt("unread");
            }
        }

        JSONObject jNotification = userobj.optJSONObject("notifications");
        if (jNotification != null) {
            JSONObject jstatus = jNotification.optJSONObject("status");
            if (jstatus != null) {
                unreadNotifications = jstatus.optInt("unread");
            }
        }

        JSONObject jWall = userobj.optJSONObject("wall");
        if (jWall != null) {
            JSONObject jstatus = jWall.optJSONObject("status");
            if (jstatus != null) {
                unreadWall = jstatus.optInt("unread");
            }
        }

        JSONObject jprofile = userobj.optJSONObject("profile");
        if (jprofile != null) {

            profileid = jprofile.optInt("id", 0);
            name = jprofile.optString("name");
            title = jprofile.optString("title");
            gender = jprofile.optString("gender");
            age = jprofile.optInt("age", 0);
            birthday = jprofile.optString("birthday");

            // optString never yields null, so a missing gender simply skips the couple branch.
            if (gender.equals("couple")) {
                JSONObject types = jprofile.optJSONObject("types");
                if (types != null) {
                    JSONObject he = types.optJSONObject("he");
                    JSONObject she = types.optJSONObject("she");

                    // Both partner objects are required; with only one present, hisage and herage
                    // keep 0.
                    if (he != null && she != null) {
                        hisage = he.optInt("age");
                        herage = she.optInt("age");
                    }

                }

            }
            lookedFor = jprofile.optString("looked_for");
            location = jprofile.optString("location");
            latlng = jprofile.optString("latlng");
            about = jprofile.optString("about");

            // geocoords come as "<lat>x<lng>"
            String geocoods = jprofile.optString("geocoords");
            // Example: "52.5x13.4" splits into two parts, giving lat 52.5 and lng 13.4, and
            // "x13.4" has an empty first part, so lat stays 0. A value without x, or with a
            // trailing x such as "52.5x", has one part because split drops trailing empty strings,
            // so both stay 0.
            String[] coords = geocoods.split("x");
            // Reset before parsing so a value that fails the two-part check leaves 0, 0.
            lat = 0;
            lng = 0;

            if (coords.length == 2) {
                geocoods = coords[0];
                // A non-numeric part makes Float.valueOf throw NumberFormatException, which
                // propagates out of the constructor.
                if (geocoods.length() > 0)
                    lat = Float.valueOf(geocoods);
                geocoods = coords[1];
                if (geocoods.length() > 0)
                    lng = Float.valueOf(geocoods);

            }
            preferenceid = jprofile.optInt("preference_id", 0);
            matchMode = jprofile.optString("match_mode");
            matchWith = jprofile.optString("match_with");
            matchGenders = jprofile.optString("match_genders");
            matchAbout = jprofile.optString("match_about");
            match_min_age = jprofile.optInt("match_min_age");
            match_max_age = jprofile.optInt("match_max_age");
            is_silhouette = jprofile.optBoolean("is_silhouette");
            imageSrc = jprofile.optString("image_src");
            thumbSrc = jprofile.optString("thumb_src");
            smallSrc = jprofile.optString("small_src");
            fulldSrc = jprofile.optString("fulld_src");
            type = jprofile.optString("type");

            welcomeCompleted = jprofile.optLong("welcome_completed");
            welcomeSkipped = jprofile.optInt("welcome_skipped");
            photoUploaded = jprofile.optLong("photo_uploaded");
            updated = jprofile.optLong("updated");
            profileUrl = jprofile.optString("profile_url");
            chatUrl = jprofile.optString("chat_url");
        }

        // The array key is "contact", distinct from the "contacts" object read above for unread
        // counts.
        JSONArray jcontact = userobj.optJSONArray("contact");
        if (jcontact != null) {
            contacts = new ArrayList<String>();
            for (int i = 0; i < jcontact.length(); i++) {
                // Each element is cast to String, so an element of another type throws
                // ClassCastException.
                String contact = (String) jcontact.opt(i);
                contacts.add(contact);
            }
        }
    }

    /**
     * Overwrites the listed fields from a bare profile object; a missing key replaces the old
     * value with "" or 0, while images, coordinates, hisage, herage and counters are left
     * untouched.
     */
    public void updateProfile(JSONObject jprofile) {

        name = jprofile.optString("name");
        title = jprofile.optString("title");

        gender = jprofile.optString("gender");

        // Partner birthdays change only here and only when both he and she exist; otherwise their
        // previous values remain.
        if (gender.equals("couple")) {
            JSONObject types = jprofile.optJSONObject("types");
            if (types != null) {
                JSONObject he = types.optJSONObject("he");
                JSONObject she = types.optJSONObject("she");
                if (he != null && she != null) {
                    hisbirthday = he.optString("birthday");
                    herbirthday = she.optString("birthday");
                }

            }

        }

        age = jprofile.optInt("age", 0);
        birthday = jprofile.optString("birthday");
        location = jprofile.optString("location");
        about = jprofile.optString("about");
        matchMode = jprofile.optString("match_mode");
        matchWith = jprofile.optString("match_with");
        matchGenders = jprofile.optString("match_genders");
        matchAbout = jprofile.optString("match_about");
        match_min_age = jprofile.optInt("match_min_age");
        match_max_age = jprofile.optInt("match_max_age");
        lookedFor = jprofile.optString("looked_for");
    }


}
