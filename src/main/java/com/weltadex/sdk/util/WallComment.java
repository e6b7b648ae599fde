/*
 * Plain holder for one comment on a wall entry, filled by Wall.
 */
package com.weltadex.sdk.util;

public class WallComment {

    public String userName;
    public String userContent;
    public String userPhotoSrc;
    public int    nsfw;

}
