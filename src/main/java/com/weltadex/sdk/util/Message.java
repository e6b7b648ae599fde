package com.weltadex.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Message {

    public String   text;
    public Attachment atas;
    public String type;
    public String direction;
    public boolean  isNew;
    public boolean  isRead;
    public long     stamp;
    public String   data;

    public int      id;


    /**
     * Parses a server message, and obj must not be null. A missing stamp gives 0, shown as the
     * epoch in local time.
     */
    public Message(JSONObject obj) {
        text = obj.optString("text");
        id = obj.optInt("id");
        direction = obj.optString("dir");
        isNew = obj.optBoolean("is_new");
        isRead = obj.optBoolean("is_read");
        stamp = obj.optLong("stamp")*1000; // seconds to milliseconds

        // The hh field is 12-hour with no AM/PM, so 09:30 and 21:30 both show as 09:30.
        Date date = new Date(stamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm"); // the format of your date
        data = sdf.format(date);

        JSONObject obj2 = obj.optJSONObject("attachment");
        if(obj2!=null) {
            atas = new Attachment();
            atas.id = obj2.optInt("id");
            atas.type = obj2.optString("type");
            atas.photoUrl = obj2.optString("thumb_src");
        }

    }

    public Message(String text, Attachment atas) {

        this.text = text;
        // Every locally built message gets the same id, 1200000.
        id = 1200000;
        direction = "sent";
        isNew = true;
        isRead = false;
        stamp = System.currentTimeMillis();

        Date date = new Date(stamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm"); // the format of your date
        data = sdf.format(date);

        this.atas = atas;
    }

    /**
     * Compares text, direction, display date, flags and stamp, ignoring id and attachment. A null
     * text or direction throws.
     */
    public Boolean equalsTo(Message to2) {

        if(!text.equals(to2.text))
            return false;
        if(!direction.equals(to2.direction))
            return false;
        if(!data.equals(to2.data))
            return false;
        if(isNew!=to2.isNew)
            return false;
        if(isRead!=to2.isRead)
            return false;
        if(stamp!=to2.stamp)
            return false;

        return true;

    }

}
