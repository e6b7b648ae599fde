/*
 * Chat message model, built either from a server JSON object or locally for a message being sent.
 * Both constructors fill a millisecond stamp and a MM/dd hh:mm date text. equalsTo compares
 * messages field by field, leaving out id and attachment.
 */
package com.weltadex.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Message {

    public String   text;
    public Attachment attachment;
    public String type;
    public String direction;
    public boolean  isNew;
    public boolean  isRead;
    public long     stamp;
    public String   dateText;

    public int      id;


    /**
     * obj must not be null; missing keys give empty strings, zero or false through the opt
     * getters.
     */
    public Message(JSONObject obj) {
        text = obj.optString("text");
        id = obj.optInt("id");
        direction = obj.optString("dir");
        isNew = obj.optBoolean("is_new");
        isRead = obj.optBoolean("is_read");
        stamp = obj.optLong("stamp")*1000; // seconds to milliseconds

        // The text uses the device's default time zone and locale. hh is a 12-hour clock with no
        // AM/PM marker, so 09:30 and 21:30 both show as 09:30.
        Date date = new Date(stamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm"); // the format of your date
        dateText = sdf.format(date);

        JSONObject jattachment = obj.optJSONObject("attachment");
        if(jattachment!=null) {
            attachment = new Attachment();
            attachment.id = jattachment.optInt("id");
            attachment.type = jattachment.optString("type");
            attachment.photoUrl = jattachment.optString("thumb_src");
        }

    }

    public Message(String text, Attachment attachment) {

        this.text = text;
        id = 1200000;
        direction = "sent";
        isNew = true;
        isRead = false;
        // The current time in milliseconds, the same scale as server stamps after the
        // multiplication by 1000.
        stamp = System.currentTimeMillis();

        Date date = new Date(stamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd hh:mm"); // the format of your date
        dateText = sdf.format(date);

        this.attachment = attachment;
    }

    /**
     * text, direction and dateText must be non-null on this object. dateText only goes down to the
     * minute, so the stamp check is what separates two messages sent in the same minute.
     */
    public Boolean equalsTo(Message other) {

        if(!text.equals(other.text))
            return false;
        if(!direction.equals(other.direction))
            return false;
        if(!dateText.equals(other.dateText))
            return false;
        if(isNew!=other.isNew)
            return false;
        if(isRead!=other.isRead)
            return false;
        if(stamp!=other.stamp)
            return false;

        return true;

    }

}
