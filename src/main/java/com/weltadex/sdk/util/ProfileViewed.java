/*
 * Records one profile view: the viewed user's id and when it happened, in seconds.
 */
package com.weltadex.sdk.util;

public class ProfileViewed {

	public long timestamp;
	public int userid; //user id
}
