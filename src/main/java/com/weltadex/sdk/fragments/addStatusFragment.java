/*
 * Screen for writing a wall status with an optional photo and location. The photo comes from the
 * camera or the gallery through onActivityResult; it is turned upright from its EXIF tag, capped
 * at 1500 px wide and kept in selectedImage. With a photo, Share first uploads it on a background
 * thread to "photos". onResponse then takes the first returned id and posts to "status" through
 * postStatusWithPhotoId; without a photo the status is posted directly. The loading view stays up
 * across both requests and is hidden by the status reply, a failed photos reply, a network error
 * or an exception while uploading. Tapping the location button starts location updates that fill
 * lat, lng and the location field; they stop in onDestroyView.
 */
package com.weltadex.sdk.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class addStatusFragment extends baseFragment implements LocationListener {

    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    protected static final int RESULT_LOAD_IMG = 1201;
    protected static final int TAKE_PHOTO_CODE = 1202;

    String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS =1;

    /**
     * Written by onActivityResult and read by the upload thread. Null means Share posts without a
     * photo.
     */
    protected Bitmap selectedImage;

    protected EditText txtTopic;
    protected EditText txtContent;
    protected BottomSheetBehavior behavior;
    protected ImageView image;
    protected ProgressBar progressBar;
    protected View loadingView;
    protected EditText txtLocation;

    /**
     * Becomes true once the location button is tapped; only then are location fields added to the
     * status.
     */
    protected boolean bAddLocation;
    /**
     * Last location fix. A value of exactly 0 in either coordinate is treated as no fix, and then
     * geocoords are not sent.
     */
    private double lat;
    private double lng;

    /**
     * Kept as a field because the camera writes here and the file is read back later, when the
     * TAKE_PHOTO_CODE result arrives.
     */
    private Uri outputFileUri;


    public addStatusFragment(){
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v =  inflater.inflate(R.layout.addstatusfragment, container, false);
        TextView close = (TextView)v.findViewById(R.id.close);
        close.setOnClickListener(this);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
            Typeface fontFontAwesome = null;
            fontFontAwesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome5solid.otf");
            if (fontFontAwesome != null) {
                close.setTypeface(fontFontAwesome);
            }
        }
        Button share = (Button)v.findViewById(R.id.share);
        share.setOnClickListener(this);
        txtTopic = (EditText)v.findViewById(R.id.topic);
        txtContent = (EditText)v.findViewById(R.id.content);

        // Controls the sheet holding the take-photo and choose-photo buttons.
        behavior = BottomSheetBehavior.from(v.findViewById(R.id.bottom_sheet));
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                Log.e("onStateChanged", "onStateChanged:" + newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        // A peek height of 0 means the collapsed state hides the sheet entirely; the add-image
        // button expands it.
        behavior.setPeekHeight(0);
        View addimage = v.findViewById(R.id.addimage);
        addimage.setOnClickListener(this);
        View addlocation = v.findViewById(R.id.addlocation);
        addlocation.setOnClickListener(this);
        // A tap on the sheet itself collapses it, the same as cancel.
        v.findViewById(R.id.bottom_sheet).setOnClickListener(this);
        v.findViewById(R.id.takephoto).setOnClickListener(this);
        v.findViewById(R.id.choosephoto).setOnClickListener(this);
        progressBar = (ProgressBar)v.findViewById(R.id.progressbar);
        loadingView = v.findViewById(R.id.loading);

        image = (ImageView)v.findViewById(R.id.image);
        // Asks for camera and storage access up front with request code 1402 if any of the three
        // is missing.
        checkMultiplePermissions(1402, getActivity());

        txtLocation = (EditText)v.findViewById(R.id.location);
        locationManager = (LocationManager) this.getActivity().getSystemService( Context.LOCATION_SERVICE );

        // Location access is requested when either permission is missing. Granting it starts
        // nothing; updates begin only when the location button is tapped.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION

            }, 22010);
        }
        // Each new view starts without location, even if it was on for an earlier view.
        bAddLocation = false;
        return v;
    }
    /**
     * Requests all three permissions together when any one of them is missing.
     */
    private void checkMultiplePermissions(int requestCode, Activity activity) {
        final String[] PERMISSIONS = { CAMERA_PERMISSION,READ_EXTERNAL_STORAGE_PERMISSION,WRITE_EXTERNAL_STORAGE_PERMISSION};
        if (!hasPermissions(activity,PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
        }


    }
    /**
     * Below Android M, or with a null context or array, this returns true without checking.
     * Otherwise it returns false at the first permission not granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.close){
            hideKeyboard();
            dismissFragment();
        }
        else if(id==R.id.addimage){
            hideKeyboard();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        else if(id==R.id.cancel || id==R.id.bottom_sheet){
            // Collapsing with a peek height of 0 hides the photo-source sheet.
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        else if(id==R.id.addlocation){
            hideKeyboard();
            txtLocation.setVisibility(View.VISIBLE);

            // Either coarse or fine permission is enough to start network updates here; GPS needs
            // fine.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                //Request location updates:
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this );
                // Listens to the network provider, and to GPS with fine permission, with updates at
                // least 2 ms and 100 m apart.
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, LOCATION_REFRESH_TIME, LOCATION_REFRESH_DISTANCE, this );
            }

            // Set even without location permission, so the typed or empty location text is still
            // sent with the status.
            bAddLocation = true;

        }
        else if(id==R.id.takephoto && !hasPermissions(getActivity(), CAMERA_PERMISSION)){
            // Without the camera permission the prompt is shown again instead of the camera.
            checkMultiplePermissions(1402, getActivity());
        }
        else if(id==R.id.takephoto){

                // Every capture goes to the same stat.jpg under the public Pictures/picFolder
                // directory and overwrites the last one. createNewFile returns false when the file
                // exists, and other failures are only logged before the camera launches.
                String dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/picFolder/";
                File newdir = new File(dir);
                String file = dir + "stat.jpg";
                File newfile = new File(file);
                try {
                    newdir.mkdirs();
                    newfile.createNewFile();
                } catch (Exception e) {
                    Log.e("Exceptie fisier:", e.toString());
                }

                outputFileUri = Uri.fromFile(newfile);

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // The result comes back to onActivityResult under TAKE_PHOTO_CODE.
            startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
        }

        else if(id==R.id.choosephoto){
            // The chooser only starts if some app can handle the image pick; otherwise the tap
            // does nothing.
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            Intent chooserIntent = Intent.createChooser(i, "Choose one");
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(chooserIntent, RESULT_LOAD_IMG);
            }
        }

        else if(id==R.id.share){
            String content = txtContent.getText().toString();
            // Only fully empty text is refused; whitespace passes. Nothing is sent while the
            // dialog shows.
            if (content.length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("You need to add your text status");
                builder.setTitle("Status");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(true);
                builder.create().show();
            } else {
                // Shown before either path, and hidden only by the replies, error handlers or
                // exception paths noted below.
                loadingView.setVisibility(View.VISIBLE);
                if (selectedImage != null) {
                    // Built on the UI thread and used on the upload thread. Its reply reaches
                    // onResponse as "photos", and network errors go to hideLoading.
                    final ApiRequest apiRequest = new ApiRequest(this);
                    apiRequest.setOnErrorResponse(hideLoading);

                    // Encoding the bitmap and starting the request happen off the UI thread.
                    Thread postThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // upload the photo first; the status is posted once its id comes back
                            JSONArray myArray = new JSONArray();
                            JSONObject args = new JSONObject();
                            try {
                                String encodedImage = ImageUtil.convert(selectedImage);
                                myArray.put(encodedImage);
                                args.put("site_id", ConfigSdk.site_id);
                                args.put("user_id", Session.getSharedInstance().getUserid());
                                args.put("photos", myArray);
                                args.put("type", "status");
                                apiRequest.call("photos", ApiRequest.POST, args);
                            } catch (Exception e) {
                                // Only an exception hides the loading view here, on the UI
                                // thread; otherwise it stays until the photos or status reply.
                                loadingView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                    postThread.start();
                } else {
                    // An id of 0 makes postStatusWithPhotoId leave photo_id out.
                    postStatusWithPhotoId(0);
                }
            }



        }
    }
    @Override
    public void onResponse(String endpoint, int method, JSONObject jObj) {
        // The form closes only on success. The loading view is hidden either way, so after an
        // error the text stays and Share can be tried again.
        if(endpoint.equals("status")){
            {
                if (!jObj.optBoolean("error")) {
                    dismissFragment();
                }
                loadingView.setVisibility(View.GONE);
            }
        }
        else if(endpoint.equals("photos")){
            // Only the first returned photo's id is used. If the upload errors or returns no
            // photos, the status is not posted and the loading view is hidden.
            if (!jObj.optBoolean("error")) {
                JSONArray ajPhotos = jObj.optJSONArray("photos");
                if(ajPhotos!=null && ajPhotos.length()>0){
                    // The status request carries this photo id as photo_id.
                    int photoId = ajPhotos.optJSONObject(0).optInt("id");
                    postStatusWithPhotoId(photoId);
                    return;
                }
            }
            // Reached on an error reply or when no photos came back.
            loadingView.setVisibility(View.GONE);
        }

    }

    /**
     * A failed photos or status request hides the loading view, as an error reply does.
     */
    private final ApiRequest.onErrorRespone hideLoading = new ApiRequest.onErrorRespone() {
        @Override
        public void onApiErrorResponse(VolleyError error) {
            loadingView.setVisibility(View.GONE);
        }
    };

    /**
     * The camera writes its photo to outputFileUri and the gallery returns the picked one in
     * data. The photo, turned upright and at most 1500 px wide, is shown and kept for sharing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored, and any earlier selectedImage is
        // kept.
        if (resultCode == Activity.RESULT_OK && (requestCode == TAKE_PHOTO_CODE || requestCode == RESULT_LOAD_IMG)) {
            try {
                // The camera writes to outputFileUri, so its data intent is not read; a gallery
                // pick gives its URI in data.
                Uri uri = requestCode == TAKE_PHOTO_CODE ? outputFileUri : data.getData();
                // The stream is opened twice because decoding uses up the first one; the EXIF tags
                // are read from a fresh stream.
                InputStream photoStream = getActivity().getContentResolver().openInputStream(uri);
                Bitmap bm = BitmapFactory.decodeStream(photoStream);
                photoStream.close();
                InputStream exifStream = getActivity().getContentResolver().openInputStream(uri);
                ExifInterface ei = new ExifInterface(exifStream);
                exifStream.close();
                // A photo without an orientation tag counts as normal and is not rotated.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // If the file cannot be decoded, bm is null and the width read throws. The catch
                // below logs it, and the earlier selection stays.
                selectedImage = rotateAndScaleImageIfNeeded(bm, orientation, bm.getWidth(), bm.getHeight());
                image.setImageBitmap(selectedImage);
                // Closes the photo-source sheet once the photo is shown.
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } catch (Exception | OutOfMemoryError e) {
                // A photo too large for the memory left is skipped instead of ending the app.
                Log.e("Exception:", e.toString());
            }
        }
    }

    /**
     * Builds and sends the "status" POST. The text is read again here, so it is the field's
     * content at send time, after any photo upload.
     */
    private void postStatusWithPhotoId(int photoId) {
        String content = txtContent.getText().toString();
        ApiRequest api = new ApiRequest(this);
        api.setOnErrorResponse(hideLoading);
        JSONObject args = new JSONObject();
        try {
            // Location fields are added only after the location button was tapped in this view.
            if(bAddLocation){
                String locationPart = txtLocation.getText().toString();
                if(lat!=0 && lng!=0) {
                    // Locale.US keeps a dot as the decimal mark. For example, 44.4268 and 26.1025
                    // become "44.42680000x26.10250000".
                    String geocoords = String.format(Locale.US, "%2.8fx%2.8f", lat, lng);
                    args.put("geocoords", geocoords);
                }
                if(locationPart!=null){
                    // Sent as typed or as filled in by onLocationChanged, including when empty.
                    args.put("location",locationPart);
                }
            }
            // stamp is whole seconds and local is milliseconds, from two separate clock reads. For
            // example, 5000123 ms gives a stamp of 5000.
            long secs = System.currentTimeMillis() / 1000L;
            long msec = System.currentTimeMillis();
            args.put("user_id", Session.getSharedInstance().getUserid());
            args.put("stamp", secs);
            args.put("local", msec);
            args.put("type", "post");
            args.put("source", "wall");
            args.put("text", content);
            // Only a positive id is sent, so the no-photo path's 0 is omitted.
            if(photoId>0){
                args.put("photo_id",photoId);
            }
            // The reply reaches onResponse as "status", and network errors go to hideLoading.
            api.call("status", ApiRequest.POST ,args);
        }
        catch(Exception e){
            Log.e("JSON",e.toString());
        }
    }


    /**
     * Null input returns null. For 90 and 270 degrees the width and height are swapped, so the cap
     * applies to the upright size. For example, 4000x3000 with ROTATE_90 becomes 3000x4000, then
     * 1500x2000 at a ratio of 0.75. Flip and transpose tags fall to default and are left as they
     * are.
     */
    private Bitmap rotateAndScaleImageIfNeeded(Bitmap image,int orientation,int width,int height)
    {
        if(image==null){
            return null;
        }

        switch ((orientation)) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                image = rotateImage(image, 90);
                int temp = width; width = height; height = temp;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                image = rotateImage(image, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                image = rotateImage(image, 270);
                int temp2 = width; width = height; height = temp2;
                break;
            default:
                break;
        }

        final int maxSize = 1500;

        if (width > maxSize ) {
            float ratio = (float) (width * 1.0) / height;
            width = maxSize;
            height = Math.round( width / ratio);
        }

        // A scaled copy is made even when the size did not change.
        image = Bitmap.createScaledBitmap(image, width, height, false);

        return image;
    }
    /**
     * Returns a new bitmap whose bounds fit the rotated image; filtering is on, and src is not
     * changed.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {

        // create new matrix object
        Matrix matrix = new Matrix();

        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Location updates asked for by addlocation end with the screen's view; a new view starts
     * without location until addlocation is tapped again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Set in onCreateView and null-checked in onDestroyView before updates are removed.
     */
    LocationManager locationManager;
    /**
     * Minimum time between updates in milliseconds; LOCATION_REFRESH_DISTANCE is the minimum
     * distance in meters.
     */
    long LOCATION_REFRESH_TIME = 2;
    float LOCATION_REFRESH_DISTANCE=100.0f;
    @Override
    public void onLocationChanged(Location location) {
        // Each update from either provider overwrites the fix that postStatusWithPhotoId reads.
        lat = location.getLatitude();
        lng = location.getLongitude();
        Geocoder geo = new Geocoder(getActivity());
        List<Address> addresses;
        try {
            // Asks for one address only. A failed lookup is logged and leaves the field's text as
            // it was.
            addresses = geo.getFromLocation(lat,lng,1);
            if(addresses.size()>0){
                Address address = addresses.get(0);
                String locality = address.getLocality();
                String country = address.getCountryName();
                // Shows "Locality, Country" when both are known, otherwise the country alone. A
                // null country shows an empty field.
                if(locality!=null && country!=null){
                    txtLocation.setText(locality + ", " + country);
                }
                else {
                    txtLocation.setText(country);
                }
            }
        } catch (Exception e) {
            Log.e("Exception:",e.toString());
        }
    }

    /**
     * These provider callbacks are required by LocationListener and are left empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
