/*
 * Callback that receives a list of albums, a flat list of photos, or an error.
 */
package com.weltadex.sdk.util;

import java.util.Vector;

public interface OnPhoneImagesObtained {
    void onComplete(Vector<PhoneAlbum> albums);
    void onCompleteList(Vector<PhonePhoto> photos);
    void onError();
}
