/*
 * Mutable holder for profile edits, including an Android Bitmap for a new profile image with its
 * width and height; clear resets most fields so the holder can be reused.
 */
package com.weltadex.sdk.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class UserUpdate {
    public String             about;
    public int                age;
    public String             birthday;
    public String             gender;
    public String             hisBirthday;
    public String             herBirthday;
    public int                profileImageWidth;
    public int                profileImageHeight;
    public Bitmap             profileImage;
    public String             location;
    public String             nickname;
    public String             matchWith;
    public int                hisage;
    public int                herage;
    public ArrayList<ImageUrl> morePhotos;

    /**
     * Resets strings to "" and image fields to 0 or null; age, hisage, herage and morePhotos keep
     * their values.
     */
    public void clear() {
        nickname = "";
        gender = "";
        birthday = "";
        herBirthday = "";
        hisBirthday = "";
        profileImageWidth = 0;
        profileImageHeight = 0;
        profileImage = null;
        location = "";
        about = "";
        matchWith = "";
    }
}
