/*
 * Plain holder of a photo id, timestamp, type and URL string.
 */
package com.weltadex.sdk.util;

public class ImageUrl {
    public int      photosid;
    public int      timestamp;
    public String   type;
    public String   url;
}
