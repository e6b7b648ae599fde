package com.weltadex.sdk.util;

import android.graphics.Bitmap;

/**
 * A message's attachment: a photo on the server (photoUrl) or, while it uploads, the local bitmap.
 */
public class Attachment {
    public int id;
    public String type;
    public String photoUrl;
    public Bitmap photo;
}
