package com.weltadex.sdk.util;

/**
 * Callback invoked as onUpdate with one string argument named where.
 */
public interface onUpdateProfile {

    void onUpdate(String where);
}
