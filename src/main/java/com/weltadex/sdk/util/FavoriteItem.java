/*
 * Plain holder of a favorite entry's user id, name, image, about text and flags.
 */
package com.weltadex.sdk.util;

public class FavoriteItem {

    public int userid;
    public String username;
    public String imageSrc;
    public String about;
    public int nsfw;
    public int favorited;

}
