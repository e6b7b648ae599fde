package com.weltadex.sdk.util;

import android.util.Log;

public class Image 
{
	public int 		photoId;
	public int 		userid;
	public String thumb;
	public String image;
	public boolean isBlurred;
	public int liked;
	public int nsfw;
	public int isProfile;
	public int likesNo;
	public int commentsNo;

	/**
	 * Two images are equal when their image strings match, or when their ids differ but their
	 * thumbs match. A null thumb or image throws.
	 */
	@Override
	public boolean equals(Object other) {

		// self check
		if (other == this) {
			return true;
		}

		// null and type check
		if (!(other instanceof Image)) {
			return false;
		}
		Image image2 = (Image) other;
		// field comparison
		if( (image2.photoId != photoId && thumb.equals(image2.thumb))
				|| image.equals(image2.image) ) {

			Log.e("IMAGE","EQUALS");
			return true;
		}
		return false;
	}

}
