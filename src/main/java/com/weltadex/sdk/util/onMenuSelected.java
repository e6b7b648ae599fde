package com.weltadex.sdk.util;

/**
 * Single-method callback with no arguments or result, invoked as onMenu.
 */
public interface onMenuSelected {
    void onMenu();
}
