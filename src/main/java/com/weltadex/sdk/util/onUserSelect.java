package com.weltadex.sdk.util;

/**
 * Callback that receives a selected user id as an int.
 */
public interface onUserSelect {

    void onUseridSelected(int userid);

}
