package com.weltadex.sdk.util;

import org.json.JSONObject;

/**
 * One item of the notifications list: an event (szType) by a user about the signed-in user, a
 * photo, a related user or a forum topic. type groups the events for the list's taps: 1 a liked
 * photo, 2 an event between two users, 3 a forum item, 4 a system notice, 0 the rest.
 */
public class Alert {
    public int type;
    public String szType;
    public int userid;
    public String username;
    public String relname;
    public int reluserid;
    public String title;
    public String message;
    public String html;
    public String dateText;
    public String imageUrl;
    public int nsfw;
    public int toNsfw;
    public String likedPhoto;
    public int likeduserid;
    public int topicid;
    public int isRead;
    public boolean isNew;

    public Alert(JSONObject obj) {
        szType = obj.optString("type");
        title = obj.optString("title", null);
        message = obj.optString("message");
        html = obj.optString("html");
        isRead = obj.optInt("is_read");
        isNew = obj.optBoolean("is_new");
        topicid = obj.optInt("topic_id");
        dateText = obj.optString("added");
        JSONObject user = obj.optJSONObject("user");
        username = "";
        if (user != null) {
            userid = user.optInt("user_id");
            username = user.optString("name");
            imageUrl = user.optString("thumb_src");
            nsfw = user.optInt("nfsw", 1);
        }
        JSONObject rel = obj.optJSONObject("rel");
        if (rel != null) {
            reluserid = likeduserid = rel.optInt("user_id");
            relname = rel.optString("name", null);
            likedPhoto = rel.optString("image_src", null);
            toNsfw = rel.optInt("nfsw", 1);
        }
        if (szType.equals("like-album-photo")) {
            type = 1;
        } else if (topicid > 0) {
            type = 3;
        } else if (userid == 0) {
            type = 4;
        } else if (reluserid > 0) {
            type = 2;
        }
    }
}
