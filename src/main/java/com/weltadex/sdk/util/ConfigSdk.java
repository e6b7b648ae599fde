package com.weltadex.sdk.util;

/**
 * Process-wide settings. Fields are null or 0 until set, except debugActivityCycle, which starts
 * true.
 */
public class ConfigSdk {
    public static String firebaseToken;
    public static String firebaseApiToken;

    public static String membershipId30Days;
    public static String membershipId3Months;
    public static String membershipId6Months;
    public static String membershipId1Year;
    public static String membershipIdLifetime;

    public static String membershipUnlimitedId30Days;
    public static String membershipUnlimitedId3Months;
    public static String membershipUnlimitedId6Months;
    public static String membershipUnlimitedId1Year;

    //term of service and policy
    public static String termsofservicePrivacyPolicy;
    public static String termsofserviceLink;

    public static String title;
    public static String subtitle;

    public static int site_id;

    public static String appName;
    public static String applicationName;
    public static String versionName;
    public static String versionCode;

    public static boolean debugActivityCycle = true;

    static {
        // title and subtitle start as "" rather than null.
        title = "";
        subtitle = "";
    }
}
