/*
 * Plain holder of a photo's id, user id, image and thumb sources and nsfw flag.
 */
package com.weltadex.sdk.util;

public class PhotoItem {
    public int idphoto;
    public int userid;
    public String imageSrc;
    public String thumbSrc;
    public int nsfw;
}
