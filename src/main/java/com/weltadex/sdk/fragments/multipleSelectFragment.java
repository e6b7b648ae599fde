/*
 * Lets the user pick several device photos, browsing them album by album, and hands the chosen
 * ImageUrl list to a registered listener. onCreateView sets up a photo list backed by
 * multipleImageAdapter and an album list backed by albumImageAdapter, then checks camera and
 * storage permissions. Once they are granted, a background thread has DeviceImageManager load the
 * albums, and onCompleteList turns the current album's photos into ImageUrl items, previews the
 * first one and swaps them into the photo adapter on the UI thread. Tapping an album (onSelect)
 * changes DeviceImageManager's current album and reloads the list. Done passes
 * adapter.getImageList() to _listener and closes the fragment.
 */
package com.weltadex.sdk.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.albumImageAdapter;
import com.weltadex.sdk.adapters.multipleImageAdapter;
import com.weltadex.sdk.util.DeviceImageManager;
import com.weltadex.sdk.util.ImageUrl;
import com.weltadex.sdk.util.OnPhoneImagesObtained;
import com.weltadex.sdk.util.PhoneAlbum;
import com.weltadex.sdk.util.PhonePhoto;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Acts as the DeviceImageManager result callback, the photo adapter's selection-count callback and
 * the album adapter's tap callback, all feeding the same photo list and labels.
 */
public class multipleSelectFragment extends baseFragment implements OnPhoneImagesObtained,multipleImageAdapter.onMultipleSelectImages,onAdapterEvent {
    String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Evaluates to 1042. It is passed to requestPermissions and matched in
     * onRequestPermissionsResult, so results carrying any other code fall through to the
     * superclass.
     */
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1024 + 18;
    private RecyclerView imageListView;
    private RecyclerView albumListView;
    private multipleImageAdapter adapter;
    private albumImageAdapter albumAdapter;
    /**
     * Replaced by a new ArrayList on each non-empty onCompleteList; the adapter starts with the
     * initial empty one and receives each replacement through setArray.
     */
    private ArrayList<ImageUrl> list;
    private TextView txtDone,txtFolder;
    private ImageView previewImage;
    /**
     * When this is null, Done still closes the fragment but delivers the selection to no one.
     */
    public onSelectMultipleImages _listener;
    /**
     * Read only in onCreateView, so it must be set before the view is created; zero or a negative
     * value leaves the adapter's own limit in place.
     */
    public int photoLimit;

    public interface onSelectMultipleImages{
        public void onSelectImages(ArrayList<ImageUrl> imageList);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.multipleselectimage, container, false);
        // The capacity of 10 is only a starting size; onCompleteList sizes its replacement lists
        // to the album.
        this.list = new ArrayList<ImageUrl>(10);
        this.imageListView = (RecyclerView) rootView.findViewById(R.id.listImages);
        this.adapter = new multipleImageAdapter(this.list);
        this.adapter.setOnMultipleSelect(this);
        if(this.photoLimit>0)
        {
            this.adapter.setPhotoLimit(this.photoLimit);
        }
        this.imageListView.setAdapter(this.adapter);

        this.albumListView = (RecyclerView) rootView.findViewById(R.id.listAlbums);

        ArrayList<PhoneAlbum> albums = new ArrayList<>();
        this.albumAdapter = new albumImageAdapter(albums);
        this.albumAdapter.setOnAdapterEvent(this);
        this.albumListView.setAdapter(this.albumAdapter);

        TextView cancel = (TextView) rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        this.txtFolder = (TextView) rootView.findViewById(R.id.folder);
        this.txtFolder.setOnClickListener(this);
        this.txtDone = (TextView) rootView.findViewById(R.id.done);
        this.txtDone.setOnClickListener(this);
        this.previewImage = (ImageView) rootView.findViewById(R.id.preview);
        // Runs last so that both adapters and all the labels exist before loader callbacks touch
        // them.
        checkPermissionsAndRun(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, this.getActivity());
        return rootView;
    }
    @Override
    public void onSelect(int position) {
        Log.e("Select: ",String.valueOf(position));
        // The position indexes DeviceImageManager.phoneAlbums, the same list given to albumAdapter
        // through setArray, so the two line up.
        PhoneAlbum album = DeviceImageManager.phoneAlbums.get(position);
        this.txtFolder.setText(album.getName()+" >");
        // Must come before the next lines, which read DeviceImageManager.currentAlbum.
        DeviceImageManager.setCurrentAlbum(position);
        this.albumListView.setVisibility(View.INVISIBLE);
        // Runs on the UI thread, so the runOnUiThread inside onCompleteList executes setArray at
        // once and the notify below already sees the new photos.
        this.onCompleteList(DeviceImageManager.currentAlbum.getAlbumPhotos());
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Left empty; no paging is done here.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void onComplete(Vector<PhoneAlbum> albums) {

    }

    @Override
    public void onError() {

    }

    /**
     * Below API 23 (Marshmallow) permissions are granted at install, so it returns true; it also
     * returns true when context or permissions is null. Otherwise it returns false at the first
     * permission not yet granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
    private void checkPermissionsAndRun(int requestCode,Activity callActivity) {
        // 判断是否需要申请权限
        String[] requestPermissions = new String[] {
                CAMERA_PERMISSION,
                READ_EXTERNAL_STORAGE_PERMISSION,
                WRITE_EXTERNAL_STORAGE_PERMISSION
        };
        // If any of the three permissions is missing, all three are requested and loading waits
        // for onRequestPermissionsResult.
        if (!hasPermissions(callActivity, requestPermissions)) {
            requestPermissions(requestPermissions, requestCode);
        } else {
            // The progress indicator is posted to the UI thread before the loader thread starts.
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    multipleSelectFragment.this.showProgressWithStatus(null);
                }
            });
            // Loading runs off the main thread. Runnables posted with runOnUiThread run in order,
            // so the setArray posted by onCompleteList runs before the runnable that notifies the
            // adapters and dismisses progress.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceImageManager.getPhoneAlbums(multipleSelectFragment.this.getContext(),multipleSelectFragment.this);
                    // With no current album, only the progress indicator is dismissed, and both
                    // lists stay as they were.
                    if(DeviceImageManager.currentAlbum!=null)
                    {
                        multipleSelectFragment.this.onCompleteList(DeviceImageManager.currentAlbum.getAlbumPhotos());
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                multipleSelectFragment.this.albumAdapter.setArray(DeviceImageManager.phoneAlbums);
                                multipleSelectFragment.this.txtFolder.setText(DeviceImageManager.currentAlbum.getName()+" >");
                                multipleSelectFragment.this.adapter.notifyDataSetChanged();
                                multipleSelectFragment.this.albumAdapter.notifyDataSetChanged();
                                multipleSelectFragment.this.dismissProgress();
                            }
                        });

                    }
                    else{
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                multipleSelectFragment.this.dismissProgress();
                            }
                        });
                    }
                }
            }).start();

        }
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Indexes 0, 1 and 2 follow the order of the array built in checkPermissionsAndRun
            // (camera, read storage, write storage), and all three must be granted.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                // This callback already runs on the UI thread, so no runOnUiThread wrapper is
                // needed here.
                this.showProgressWithStatus(null);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceImageManager.getPhoneAlbums(multipleSelectFragment.this.getContext(),multipleSelectFragment.this);
                        if(DeviceImageManager.currentAlbum!=null)
                        {
                            multipleSelectFragment.this.onCompleteList(DeviceImageManager.currentAlbum.getAlbumPhotos());
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    multipleSelectFragment.this.albumAdapter.setArray(DeviceImageManager.phoneAlbums);
                                    multipleSelectFragment.this.txtFolder.setText(DeviceImageManager.currentAlbum.getName()+" >");
                                    multipleSelectFragment.this.adapter.notifyDataSetChanged();
                                    multipleSelectFragment.this.albumAdapter.notifyDataSetChanged();
                                    multipleSelectFragment.this.dismissProgress();
                                }
                            });
                        }
                        else{
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    multipleSelectFragment.this.dismissProgress();
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // On denial nothing is loaded and the picker stays empty; the results of these
                // calls are not used.
                shouldShowRequestPermissionRationale(CAMERA_PERMISSION);
                shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE_PERMISSION);
                shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE_PERMISSION);
            }

        }

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id==R.id.cancel)
        {
            this.dismissFragment();
        }
        else if(id == R.id.done){
            // Disabling Done first prevents a second tap from delivering the selection again
            // before the fragment closes.
            this.txtDone.setEnabled(false);
            ArrayList<ImageUrl> imageList = this.adapter.getImageList();
            if(this._listener!=null)
            {
                this._listener.onSelectImages(imageList);
            }
            this.dismissFragment();
        }
        else if(id==R.id.folder){
            // Only INVISIBLE switches to VISIBLE. From VISIBLE the list becomes INVISIBLE again.
            if(this.albumListView.getVisibility()== View.INVISIBLE){
                this.albumListView.setVisibility(View.VISIBLE);
            }
            else{
                this.albumListView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCompleteList(Vector<PhonePhoto> arr) {
        // An empty vector leaves both the list and the adapter unchanged, so an empty album still
        // shows the previous photos.
        if(arr.size()>0)
        {
            this.list = new ArrayList<ImageUrl>(arr.size());
            for(PhonePhoto photo:arr)
            {
                ImageUrl image = new ImageUrl();
                image.url = photo.getPhotoUri();
                this.list.add(image);
            }
            // Only the first photo is decoded, for the preview; if the file cannot be decoded,
            // decodeFile returns null and no preview is set.
            Bitmap bitmap = BitmapFactory.decodeFile(this.list.get(0).url);
            if(bitmap!=null)
            {
                int width=bitmap.getWidth();
                int height=bitmap.getHeight();
                // Scaling keeps the aspect ratio. For example, 4000x3000 gives a ratio of 1.333
                // and a height of round(500/1.333)=375, producing 500x375. Widths up to 500 keep
                // their original size.
                if(width>500)
                {
                    float ratio = (float) (width*1.0)/(float) height;
                    int maxWidth = 500;
                    height = Math.round((float) maxWidth/ratio);
                    width=500;
                }
                final int fwidth=width;
                final int fheight=height;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        multipleSelectFragment.this.previewImage.setImageBitmap(Bitmap.createScaledBitmap(
                                bitmap, fwidth, fheight, false));
                    }
                });
            }
            // Swapped on the UI thread, as this may run on the loader's thread. No notify here;
            // onSelect and the loader's UI runnable call notifyDataSetChanged afterwards.
            final ArrayList<ImageUrl> images = this.list;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    multipleSelectFragment.this.adapter.setArray(images);
                }
            });
        }

    }

    @Override
    public void onSelectImagesCount(int count) {
        // The count comes from the adapter on each selection change and shows, for example, "Done
        // (3)".
        this.txtDone.setText("Done (" + String.valueOf(count)+ ")");
    }
    /**
     * Only needs to be set before Done is tapped, because _listener is read there.
     */
    public void setOnSelectMultipleImageListener(onSelectMultipleImages delegate){
        this._listener = delegate;
    }
}
