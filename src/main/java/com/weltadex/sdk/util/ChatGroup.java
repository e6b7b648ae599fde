/*
 * Holds one chat contact, filled either field by field (DBWrapper builds these from contacts rows)
 * or from a server JSON object. The JSON constructor reads the top-level id, locked, unread,
 * updated and firebase_tokens keys, a nested pair object for the other person and a nested message
 * object for the last message. From these it derives title, a resized picture URL and a formatted
 * date.
 */
package com.weltadex.sdk.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGroup {
    public int groupid;
    public int userid;
    public int pairid;
    public String name;
    public String title;
    public String message;
    public String type;
    public String dateText;
    public int unread;
    public int totals;
    public int nsfw;
    public int online;
    public String seen;
    public boolean favorited;
    public boolean followed;
    public String pictureUrl;
    public String dir;
    public long stamp;
    public boolean locked;
    public ArrayList<String> arrTokens;

    public ChatGroup() {
        // Defaults to 1 here; the JSON constructor leaves it at 0 when there is no pair object.
        nsfw = 1;
    }

    public ChatGroup(JSONObject js) {
        if (js != null) {
            groupid = js.optInt("id");
            locked = js.optBoolean("locked");
            favorited = false;
            followed = true;

            JSONObject pair = js.optJSONObject("pair");
            if (pair != null) {
                pairid = pair.optInt("id");
                userid = pair.optInt("user_id");
                int age = pair.optInt("age");

                this.name = pair.optString("name");
                this.title = name + ", " + String.valueOf(age);
                pictureUrl = pair.optString("thumb_src");
                // The regex split keeps the part before a single '?' and appends fixed size and
                // quality parameters: "a.jpg?v=2" becomes "a.jpg?w=100&h=100&q=65". A URL with no
                // query, or with more than one '?', is replaced by an empty string.
                String[] tok = this.pictureUrl.split("\\?");
                if (tok.length == 2) {
                    pictureUrl = tok[0] + "?w=100&h=100&q=65";
                } else {
                    pictureUrl = "";
                }

                seen = pair.optString("seen");
                online = pair.optInt("online");
                nsfw = pair.optInt("nfsw");
            }

            JSONObject message = js.optJSONObject("message");
            if (message != null) {
                this.message = message.optString("text");
                this.type = message.optString("type");
                dir = message.optString("dir");
                stamp = message.optLong("stamp");
            } else {
                dir = "";
            }
            // optString returns an empty string for a missing key, so type is null only when there
            // was no message object.
            if (this.type == null) {
                this.type = "favorite";
            }

            unread = js.optInt("unread");
            // updated is in seconds, and multiplying by 1000 gives the milliseconds Date expects.
            // The pattern uses hh, a 12-hour clock with no AM/PM marker.
            long timestamp = js.optLong("updated");
            Date date = new Date(timestamp * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm");
            dateText = sdf.format(date);

            JSONArray arrTo = js.optJSONArray("firebase_tokens");
            if (arrTo != null) {
                arrTokens = new ArrayList<>(10);
                for (int indexTok = 0; indexTok < arrTo.length(); indexTok++) {
                    String tok = arrTo.optString(indexTok);

                    if (tok != null) {
                        arrTokens.add(tok);
                    }
                }
            }
        }
    }
}
