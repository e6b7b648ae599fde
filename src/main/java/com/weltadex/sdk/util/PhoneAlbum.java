package com.weltadex.sdk.util;

import java.util.Vector;

/**
 * One album (MediaStore bucket) of the device, with its pictures; the cover is its first picture.
 */
public class PhoneAlbum {
    private int id;
    private String name;
    private String coverUri;
    private final Vector<PhonePhoto> albumPhotos = new Vector<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    public Vector<PhonePhoto> getAlbumPhotos() {
        return albumPhotos;
    }
}
