/*
 * Scans the device's images through MediaStore and groups them by bucket name into PhoneAlbum
 * objects, kept in static lists shared by all callers. albumsNames holds the same names in the
 * same order as phoneAlbums. currentAlbum points at the album picked either by the scan or by
 * setCurrentAlbum.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

public class DeviceImageManager {
    public static ArrayList<PhoneAlbum> phoneAlbums = new ArrayList<PhoneAlbum>();
    public static ArrayList<String> albumsNames = new ArrayList<>();
    public static PhoneAlbum currentAlbum = null;

    public static void getPhoneAlbums(Context context, OnPhoneImagesObtained callback) {
        // The scan runs only while both lists are empty; once filled, they are reused by every
        // later call.
        if (phoneAlbums.size() == 0 && albumsNames.size() == 0) {
            String[] projection = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID};
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(uri, projection, null,
                    null, null);
            // A null cursor, or one with no images, reports onError and stops.
            if (cursor == null || cursor.getCount() <= 0) {
                callback.onError();
                return;
            }
            // Size of the largest album seen while adding photos. currentAlbum moves only when an
            // album's photo count passes it, so ties keep the earlier album: A reaching 2 photos
            // becomes current, B reaching 2 does not, and B reaching 3 does. An album holding a
            // single photo never becomes current here.
            int maxImageAlbum = 0;
            if (cursor.moveToFirst()) {
                int colNum = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int colImage = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idImage = cursor.getColumnIndex(MediaStore.Images.Media._ID);

                do {
                    String bucketName = cursor.getString(colNum);
                    String path = cursor.getString(colImage);
                    String id = cursor.getString(idImage);

                    PhonePhoto photo = new PhonePhoto();
                    photo.setAlbumName(bucketName);
                    photo.setPhotoUri(path);
                    photo.setId(Integer.valueOf(id));
                    if (!albumsNames.contains(bucketName)) {
                        PhoneAlbum album = new PhoneAlbum();
                        Log.e("DeviceImageManager", "A new album was created => " + bucketName);
                        // A new album takes its id and cover from the first photo seen in it.
                        album.setId(photo.getId());
                        album.setName(bucketName);
                        album.setCoverUri(photo.getPhotoUri());
                        album.getAlbumPhotos().add(photo);
                        Log.e("DeviceImageManager", "A photo was added to album => " + bucketName);
                        phoneAlbums.add(album);
                        albumsNames.add(bucketName);
                    } else {
                        // add the photo to the first album with the same name
                        for (PhoneAlbum album : phoneAlbums) {
                            String abName = album.getName();
                            if (abName == null) {
                                continue;
                            }

                            if (abName.equals(bucketName)) {
                                album.getAlbumPhotos().add(photo);
                                if (album.getAlbumPhotos().size() > maxImageAlbum) {
                                    maxImageAlbum = album.getAlbumPhotos().size();
                                    currentAlbum = album;
                                }
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public static void setCurrentAlbum(int position) {
        // An out-of-range position leaves currentAlbum unchanged; position indexes phoneAlbums,
        // whose order matches albumsNames.
        if (position >= 0 && position < phoneAlbums.size()) {
            currentAlbum = phoneAlbums.get(position);
        }
    }
}
