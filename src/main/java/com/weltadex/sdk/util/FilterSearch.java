/*
 * Plain holder of search settings: type, age range, geoposition, location and match.
 */
package com.weltadex.sdk.util;

public class FilterSearch {
    public String searchType;

    public int minAge;
    public int maxAge;

    public String geoposition;
    public String location;
    public String matchWith;
}
