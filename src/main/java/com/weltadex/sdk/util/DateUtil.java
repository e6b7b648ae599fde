/*
 * Turns date strings of the form year-month-day hour:minute:second, with a space between the
 * halves, into java.util.Date values in the device's default time zone. It also turns dates into
 * short labels: the time for today, "yesterday", or day and abbreviated month. Parsing is done by
 * hand with split and the deprecated Date field constructor.
 */
package com.weltadex.sdk.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static Date fromFormattedString(String dateString) {
        Date toReturn = null;
        // Anything that does not split into exactly two parts on spaces returns null. A piece that
        // is not a number makes Integer.valueOf throw NumberFormatException.
        String[] array = dateString.split(" ");
        if (array.length == 2) {
            int years = 0, months = 0, days = 0;

            String[] y_m_d = array[0].split("-");
            if (y_m_d.length == 3) {
                years = Integer.valueOf(y_m_d[0]);
                months = Integer.valueOf(y_m_d[1]);
                days = Integer.valueOf(y_m_d[2]);
            }

            int hours = 0, minutes = 0;
            int seconds = 0;
            String[] h_m_s = array[1].split(":");
            if (h_m_s.length == 3) {
                hours = Integer.valueOf(h_m_s[0]);
                minutes = Integer.valueOf(h_m_s[1]);
                seconds = Integer.valueOf(h_m_s[2]);
            }
            // Date counts years from 1900 and months from 0
            toReturn = new Date(years - 1900, months - 1, days, hours, minutes);
        }
        return toReturn;
    }

    public static String literalFromStringDate(String dateString) {
        // Stays "unkn" only when the string does not split into two parts on spaces.
        String reVal = "unkn";

        Date date = null;
        String[] array = dateString.split(" ");
        if (array.length == 2) {
            int years = 0, months = 0, days = 0;

            String[] y_m_d = array[0].split("-");
            if (y_m_d.length == 3) {
                years = Integer.valueOf(y_m_d[0]);
                months = Integer.valueOf(y_m_d[1]);
                days = Integer.valueOf(y_m_d[2]);
            }

            int hours = 0, minutes = 0;
            int seconds = 0;
            String[] h_m_s = array[1].split(":");
            if (h_m_s.length == 3) {
                hours = Integer.valueOf(h_m_s[0]);
                minutes = Integer.valueOf(h_m_s[1]);
                seconds = Integer.valueOf(h_m_s[2]);
            }
            date = new Date(years - 1900, months - 1, days, hours, minutes);

        }

        if (date != null) {
            long timestamp = date.getTime();
            if (DateUtils.isToday(timestamp)) {
                // hh is a 12-hour clock with no AM/PM marker, so 13:07 shows as 01:07.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                reVal = sdf.format(date);
            } else {
                // one day later in milliseconds falls on today
                long yesterday = timestamp + DateUtils.DAY_IN_MILLIS;
                if (DateUtils.isToday(yesterday)) {
                    reVal = "yesterday";
                } else {
                    // Older dates show the two-digit day and the default locale's short month
                    // name: day 5 shows as "05" followed by the month.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                    reVal = sdf.format(date);
                }
            }
        }
        return reVal;
    }

    /**
     * Takes milliseconds since the epoch. Every branch assigns a label, so "unkn" is never
     * returned, and a timestamp later than today falls to the day-and-month form.
     */
    public static String literalFromTimestamp(long timestamp) {
        String reVal = "unkn";

        Date date = new Date(timestamp);
        if (DateUtils.isToday(timestamp)) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
            reVal = sdf.format(date);
        } else {
            // one day later in milliseconds falls on today
            long yesterday = timestamp + DateUtils.DAY_IN_MILLIS;
            if (DateUtils.isToday(yesterday)) {
                reVal = "yesterday";
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                reVal = sdf.format(date);
            }
        }
        return reVal;
    }
}
