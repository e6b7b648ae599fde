/*
 * Forum post model, either filled from a server JSON object or set to empty defaults. The JSON
 * constructor reads the post fields, uses the title when content is missing, and takes author
 * details from a nested user object when one is present.
 */
package com.weltadex.sdk.util;

import org.json.JSONObject;

public class Forum {
    public String title;
    public String content;
    public int liked;
    public int likes;
    public int replies;
    public int forumId;
    public int userid;
    public String userName;
    public String userSmallScr;
    public String userThumbScr;
    public boolean followed;
    public int nsfw;
    public String dateAdded;
    public String dateUpdated;

    public int photoId;


    /**
     * A null object leaves every field at Java defaults, with null strings and zeros. The
     * no-argument constructor instead sets most strings to empty.
     */
    public Forum(JSONObject obj) {
        if (obj != null) {
            title = obj.optString("title");
            content = obj.optString("content");
            // A missing content key comes back as an empty string from optString, so the length
            // test catches it. For example, a post with only a title shows that title as its
            // content.
            if (content == null || content.length() == 0) {
                content = title;
            }
            liked = obj.optInt("liked");
            likes = obj.optInt("likes");
            replies = obj.optInt("replies");
            forumId = obj.optInt("id");
            followed = obj.optBoolean("followed");

            dateAdded = obj.optString("added");
            dateUpdated = obj.optString("updated");

            // Author fields are reset before the optional user object is read, so a post without
            // one has user id 0 and empty name and image strings.
            nsfw = 0;
            userid = 0;
            userName = "";
            userSmallScr = "";
            userThumbScr = "";

            JSONObject user = obj.optJSONObject("user");
            if (user != null) {
                userid = user.optInt("user_id");
                userName = user.optString("name");
                userSmallScr = user.optString("small_src");
                userThumbScr = user.optString("thumb_src");
                nsfw = user.optInt("nfsw");
            }

        }

    }

    public Forum() {
        liked = 0;
        likes = 0;
        replies = 0;
        forumId = 0;
        userid = 0;
        title = "";
        userName = "";
        userSmallScr = "";
        userThumbScr = "";
        content = "";
        nsfw = 0;
    }
}
