/*
 * Plain holder of a place's city, county, country, id and coordinates.
 */
package com.weltadex.sdk.util;

public class HerePlace {
    public String city;
    public String county;
    public String country;
    public String idPlace;
    public double lat;
    public double lng;
}
