/*
 * Turns one wall feed entry from JSON into flat fields and carries it between Android components
 * as a Parcelable. The JSON constructor picks the related user, photo and text by the entry's type
 * string. It swallows any exception, so a malformed entry yields a partly filled Wall rather than
 * a failure. The Parcel constructor and writeToParcel must list the same fields in the same order;
 * target and comments are not written, so a Wall rebuilt from a Parcel has both null.
 */
package com.weltadex.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Wall implements Parcelable {

    /**
     * Required by Parcelable: rebuilds each Wall through the protected Parcel constructor.
     */
    public static final Creator<Wall> CREATOR = new Creator<Wall>() {
                                                  @Override
                                                  public Wall createFromParcel(Parcel in) {
                                                      return new Wall(in);
                                                  }

                                                  @Override
                                                  public Wall[] newArray(int size) {
                                                      return new Wall[size];
                                                  }
                                              };

    public int                 userid;
    public int                 reluserid;
    public String              type;
    public String              object;
    public String              added;
    public String              userThumbScr;
    public String              userPhotoSrc;
    public String              photoSrc;
    public String              username;
    public String              relname;
    public String              userGender;
    public String              userLocation;
    public String              walltype;
    public int                 relWidth;
    public int                 relHeight;
    public long                addtimestamp;
    public String              comment;
    public int                 liked;
    public int                 likes;
    /**
     * Read from the key "nfsw"; it stays 1 when the entry has no user object.
     */
    public int                 nsfw;
    public int                 relnsfw;
    public JSONObject          target;
    public ArrayList<WallComment> comments;

    public Wall(JSONObject jwalldata) {

        try {
            // Both flags start at 1 so an entry lacking user or matching rel data keeps them at 1.
            nsfw = 1;
            relnsfw = 1;

            type = jwalldata.optString("type");
            JSONObject juser = jwalldata.optJSONObject("user");
            if (juser != null) {
                username = juser.optString("title");
                userThumbScr = juser.optString("thumb_src");
                nsfw = juser.optInt("nfsw", 1);
                userGender = juser.optString("gender");
                userPhotoSrc = juser.optString("image_src");
                userLocation = juser.optString("geolocation");
            }

            userid = jwalldata.optInt("user_id");

            target = jwalldata.optJSONObject("target");
            likes = jwalldata.optInt("likes");
            liked = jwalldata.optInt("liked");
            jwalldata.optJSONObject("pair");
            JSONObject rel = jwalldata.optJSONObject("rel");
            // An entry without rel reads as one with an empty rel, so relnsfw keeps its default 1.
            if (rel == null) rel = new JSONObject();
            // Default kind; only the three status types switch it to "status".
            walltype = "photo";

            // Own-profile entries reuse the author's image and id as the related photo and user.
            if (type.equals("profile-photo-changed") || type.equals("profile-updated")) {
                photoSrc = userPhotoSrc;
                relnsfw = rel.optInt("nfsw", 1);
                reluserid = userid;
            } else if (type.equals("album-photo-added") || type.equals("album-photo-liked")
                    || type.equals("album-photo-commented") || type.equals("status-added")
                    || type.equals("status-liked") || type.equals("status-commented")
                    || type.equals("profile-followed") || type.equals("profile-favorited")
                    || type.equals("profile-commented")) {

                relnsfw = rel.optInt("nfsw", 1);
                // For added entries the author owns the photo or status; for likes, comments,
                // follows and favorites the related user comes from rel.user_id.
                if (type.equals("album-photo-added") || type.equals("status-added")) {

                    reluserid = userid;
                } else {

                    reluserid = rel.optInt("user_id");
                }
                String image_url = rel.optString("image_src");
                // optString yields "" for a missing key, so the length check decides; without an
                // image, photoSrc stays null and the size is not read.
                if (image_url != null && image_url.length() > 0) {
                    photoSrc = image_url;
                    JSONObject jsize = rel.optJSONObject("image_size");
                    if (jsize != null) {
                        relWidth = jsize.optInt("width");
                        relHeight = jsize.optInt("height");
                    }
                }

                if (type.equals("status-added") || type.equals("status-liked") || type.equals("status-commented")) {
                    comment = rel.optString("text");
                    walltype = "status";
                }

            } else {
                // Unknown types only log; photoSrc stays null, reluserid 0 and walltype "photo".
                Log.e("Status unknwon:", type);
            }
            // stamp is read with optInt and then widened to long.
            addtimestamp = jwalldata.optInt("stamp");
            added = jwalldata.optString("added");
            // 3 is only the initial capacity; the list grows for more comments.
            comments = new ArrayList<WallComment>(3);
            JSONArray jcomments = jwalldata.optJSONArray("comments");
            if (jcomments != null && jcomments.length() > 0) {
                for (int i = 0; i < jcomments.length(); i++) {
                    JSONObject jc = jcomments.optJSONObject(i);
                    // An element that is not an object is skipped.
                    if (jc == null) continue;
                    WallComment wc = new WallComment();
                    wc.userContent = jc.optString("text");
                    JSONObject jcu = jc.optJSONObject("user");
                    if (jcu != null) {
                        wc.userName = jcu.optString("title");

                        wc.userPhotoSrc = jcu.optString("thumb_src");
                        // Unlike the entry flags, a comment's flag defaults to 0 when absent.
                        wc.nsfw = jcu.optInt("nfsw");
                    }
                    comments.add(wc);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side shifts every later
     * field.
     */
    protected Wall(Parcel in) {
        userid = in.readInt();
        reluserid = in.readInt();
        type = in.readString();
        object = in.readString();
        added = in.readString();
        userThumbScr = in.readString();
        userPhotoSrc = in.readString();
        photoSrc = in.readString();
        username = in.readString();
        relname = in.readString();
        userGender = in.readString();
        userLocation = in.readString();
        walltype = in.readString();
        relWidth = in.readInt();
        relHeight = in.readInt();
        addtimestamp = in.readLong();
        comment = in.readString();
        liked = in.readInt();
        likes = in.readInt();
        nsfw = in.readInt();
        relnsfw = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userid);
        dest.writeInt(reluserid);
        dest.writeString(type);
        dest.writeString(object);
        dest.writeString(added);
        dest.writeString(userThumbScr);
        dest.writeString(userPhotoSrc);
        dest.writeString(photoSrc);
        dest.writeString(username);
        dest.writeString(relname);
        dest.writeString(userGender);
        dest.writeString(userLocation);
        dest.writeString(walltype);
        dest.writeInt(relWidth);
        dest.writeInt(relHeight);
        dest.writeLong(addtimestamp);
        dest.writeString(comment);
        dest.writeInt(liked);
        dest.writeInt(likes);
        dest.writeInt(nsfw);
        dest.writeInt(relnsfw);
    }
}
