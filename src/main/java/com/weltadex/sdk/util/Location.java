package com.weltadex.sdk.util;

/**
 * Plain holder of a place id, city, country and the latlng value.
 */
public class Location {
    public String placeid;
    public String city;
    public String country;
    public int latlng;
}
