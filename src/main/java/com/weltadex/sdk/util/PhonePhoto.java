package com.weltadex.sdk.util;

/**
 * One picture of the device's albums, as DeviceImageManager reads it from MediaStore.
 */
public class PhonePhoto {
    private int id;
    private String albumName;
    private String photoUri;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
