/*
 * Plain holder of a membership record: its service, id, added and updated dates, status and
 * validity, each with a text field.
 */
package com.weltadex.sdk.util;

public class Membership {
    public Service service;

    public int id;
    public String added;
    public String addedText;
    public String updated;

    public String status;
    public String statusText;
    public String validUntil;
    public String validUntilText;

}
