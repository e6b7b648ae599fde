/*
 * Callback contract with two hooks: index selection and load-more request.
 */
package com.weltadex.sdk.util;

public interface onAdapterEvent {
    void onSelect(int index);

    void onLoadMore();
}
