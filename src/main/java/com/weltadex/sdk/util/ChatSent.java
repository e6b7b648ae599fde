/*
 * Pairs a user id with a timestamp, both starting at zero.
 */
package com.weltadex.sdk.util;

public class ChatSent
{
	public int userid = 0;
	public long timestamp = 0;
}
