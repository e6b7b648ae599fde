/*
 * Plain holder that pairs a service's numeric id with its title.
 */
package com.weltadex.sdk.util;

public class Service {

	public String title;
	public int id;
}
