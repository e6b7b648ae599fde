/*
 * Photo model with ids, source strings, flags and counts, compared by source strings in equals.
 */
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
		// Two images are equal when their image strings match, or when their thumbs match and
		// their photo ids differ. Same ids and thumb but different image strings compare unequal.
		Image otherImage = (Image) other;
		// field comparison
		if( (otherImage.photoId != photoId && thumb.equals(otherImage.thumb))
				|| image.equals(otherImage.image) ) {

			Log.e("IMAGE","EQUALS");
			return true;
		}
		return false;
	}

}
