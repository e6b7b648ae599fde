/*
 * Builds one comment from a JSON object, falling back to the title when content is missing or
 * empty, and fills the author fields from a nested user object when one is present.
 */
package com.weltadex.sdk.util;

import org.json.JSONObject;

public class Comment {
    public int commentId;
    public int userid;
    public String userName;
    public String userSmallScr;
    public String userThumbScr;
    public String title;
    public String type;
    public int nsfw;
    public String content;
    public long timestamp;
    public String dateAdded;

    public Comment(JSONObject comment) {
        commentId = comment.optInt("id");
        title = comment.optString("title");

        content = comment.optString("content");
        if ((content == null) || (content.length() == 0)) {
            content = title;
        }

        type = comment.optString("type");
        dateAdded = comment.optString("added");
        // Stays 1 when there is no user object; otherwise the user's nfsw key decides, again
        // defaulting to 1.
        nsfw = 1;

        JSONObject user = comment.optJSONObject("user");
        if (user != null) {
            userid = user.optInt("user_id", 0);
            userName = user.optString("name", "");
            userSmallScr = user.optString("small_src", "");
            userThumbScr = user.optString("thumb_src", "");
            nsfw = user.optInt("nfsw", 1);
        }
    }

    /**
     * Leaves every field at its Java default.
     */
    public Comment() {
    }
}
