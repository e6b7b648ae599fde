/*
 * Holds the SDK's version name and version code as public static strings.
 */
package com.weltadex.sdk.util;

public class SDK {

	public static String VERSION_NAME = "2.1";
	public static String VERSION_CODE = "23";
}
