package com.weltadex.sdk.util;

/**
 * Single-method callback with no arguments or result, invoked as prepareBack.
 */
public interface onPrepareBack {
    void prepareBack();
}
