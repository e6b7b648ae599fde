/*
 * Plain holder of a place's full text, coordinates, city, district, admin, country and country
 * code.
 */
package com.weltadex.sdk.util;

public class LocalPlace {

    public String fulltext;
    public double lat;
    public double lng;
    public String city;
    public String district;
    public String admin;
    public String country_code;
    public String country;


}
