package com.weltadex.sdk.util;

/**
 * Posted on the EventBus. GDBannerView posts one with type 1 for the premium link.
 */
public class MessageEvent {
    public String   message;
    public Object   obj;
    public int      type;

}
