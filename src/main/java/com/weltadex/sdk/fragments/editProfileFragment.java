/*
 * Shows the signed-in user's profile screen and lets the user edit it. The profile and album
 * photos cached in the "user" SharedPreferences are drawn first; then a "user" request and the
 * "photos" request it triggers refresh them and rewrite that cache. Field edits are handed to
 * child fragments that call back onUpdate or prepareBack. A new photo comes from the camera
 * (permission check, camera launcher, takePhotoResultProcess) or from the library picker
 * (onSelectImages), and typeUpload picks the target: a profile photo goes through the square crop
 * overlay before a "profile" POST, and album photos are posted as "photos". Every reply made with
 * this fragment as listener comes back through onResponse, which branches on the request tag.
 */
package com.weltadex.sdk.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DispatchGroup;
import com.weltadex.sdk.util.Image;
import com.weltadex.sdk.util.ImageUrl;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onPrepareBack;
import com.weltadex.sdk.util.onUpdateProfile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single screen controller that also listens for its child fragments: editors report through
 * onUpdate and prepareBack, the big picture view through deleteImage, and the library picker
 * through onSelectImages.
 */
public class editProfileFragment extends baseFragment implements  onUpdateProfile , onPrepareBack , galeryImageFragment.onDeleteImage, multipleSelectFragment.onSelectMultipleImages{

    /**
     * Album photos only, without the profile photo. getProfileImagesCache never returns null, so
     * after onCreateView this list is always set, possibly empty.
     */
    public ArrayList<Image> arrImages;
    protected User me;
    protected ImageView profileImage;

    /**
     * PROFILE and ALBUM are the two values typeUpload is compared with.
     */
    public static int PROFILE = 1;
    public static int ALBUM = 2;
    /**
     * Set by the profilephoto and addphoto clicks and read by takeLibrary, the crop button,
     * takePhotoResultProcess and onSelectImages. Left at its default 0 it matches neither
     * constant, so every check falls to the album branch.
     */
    protected int typeUpload;

    /**
     * Camera shot after rotation and scaling; it is what the crop view shows or what gets uploaded
     * to the album.
     */
    protected Bitmap selectedImage;
    private CropImageView cropView;

    /**
     * Built once in initPhoto with EXTRA_OUTPUT set to outputFileUri, and reused for every camera
     * launch.
     */
    protected Intent cameraIntent;

    /**
     * Counts album uploads that are still running in onSelectImages: enter per decoded image,
     * leave on reply or error, and notify once the loop has queued them all.
     */
    protected  DispatchGroup group;

    /**
     * Overlay that holds cropView; it is shown when a profile image is ready to crop and hidden
     * again by a successful crop.
     */
    private View cropingView;

    /**
     * The same three strings are used to check, to request and to read back each permission from
     * the result map, so they must stay identical.
     */
    String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.editprofilefragment, container, false);

        // Runs before the field lookups below; it also wires the back button to onClick.
        setupStatusBar(view);

        // registering the listeners for on click
        TextView editabout = (TextView)view.findViewById(R.id.editabout);
        // Every listener registered here is this fragment, so all taps end up in the one onClick
        // dispatcher, which tells them apart by view id.
        editabout.setOnClickListener(this);

         view.findViewById(R.id.addphoto).setOnClickListener(this);

        TextView profilephoto = (TextView)view.findViewById(R.id.profilephoto);
        profilephoto.setOnClickListener(this);

        TextView editlooking = (TextView)view.findViewById(R.id.editlooking);
        editlooking.setOnClickListener(this);

        TextView editlocation = (TextView)view.findViewById(R.id.editlocation);
        editlocation.setOnClickListener(this);

        TextView editbio = (TextView)view.findViewById(R.id.editbio);
        editbio.setOnClickListener(this);

        TextView btnmenu = (TextView)view.findViewById(R.id.btnmenu);
        btnmenu.setOnClickListener(this);

        // The overflow menu entries must exist in this layout, because registerMenu does not check
        // for null.
        registerMenu(view);

        profileImage = (ImageView) view.findViewById(R.id.imageProfile);

        // Caches are read before showUserImages so the strip can lead with the profile photo. me
        // stays null when no profile is cached or the cached JSON fails to parse.
        me = getProfileCache();
        arrImages = getProfileImagesCache();

        // options of the photo source menu

        String [] arrMenus = { "Take photo","Photo library" };
        // onClick reads tag 0 on the action menu view as the camera and any other tag as the
        // library.
        ArrayList<String> listMenus = new ArrayList<>(Arrays.asList(arrMenus));
        setMenu(listMenus);

        cropingView = view.findViewById(R.id.croppingView);

        cropView = view.findViewById(R.id.cropImageView);
        Button btnCrop = (Button) view.findViewById(R.id.crop);
        btnCrop.setOnClickListener(this);

        // A fresh group per view creation; it is only used by the album branch of onSelectImages.
        group = new DispatchGroup();

        if (arrImages !=null )
        {

             // The view is passed explicitly because getView() still returns null while
             // onCreateView is running.
             showUserImages(view);
        }

        // init the photo system
        initPhoto();

        return view;

    }

    /**
     * When any of the three permissions is missing it starts the system request, whose callback
     * calls takePhoto only if all three are granted. Otherwise it calls takePhoto straight away.
     */
    private void  checkMultiplePermissions(int idRequest,Activity activity) {

        String[] PERMISSIONS = {
                CAMERA_PERMISSION,
                READ_EXTERNAL_STORAGE_PERMISSION,
                WRITE_EXTERNAL_STORAGE_PERMISSION
        };

            if (!hasPermissions(activity, PERMISSIONS)){

                permissionsLauncher.launch(PERMISSIONS);

            }
            else {
                takePhoto();
            }

    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also when the
     * context or the array is null. An empty array passes as well. Otherwise it stops at the first
     * permission that is not granted.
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

    /**
     * Loads the capture from outputFileUri, turns it upright from its EXIF orientation and caps
     * its width at 1500 px. It then sends it to the crop overlay (profile) or uploads it right
     * away (album). Any failure along the way is only printed, and nothing is shown or sent.
     */
    private void takePhotoResultProcess(){

        try {

            // The URI is opened twice because decodeStream reads the first stream to its end, and
            // ExifInterface needs a fresh stream starting at the header.
            InputStream photoStream = getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri);
            Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
            photoStream.close();

            InputStream inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri);
            ExifInterface ei = new ExifInterface(inputStream);
            inputStream.close();

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // The target size comes from the EXIF dimension tags, not from the decoded bitmap. A
            // tag that is missing reads as 0, and createScaledBitmap then throws; the outer catch
            // swallows that.
            int width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            int height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            switch (orientation) {

                // A 90 or 270 degree turn swaps the axes, so width and height are reread from the
                // opposite tags. For example, a 4000x3000 sensor shot tagged ROTATE_90 becomes
                // width 3000, height 4000.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = uploadPhotoFragment.rotateImage(bitmap, 90);

                    width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = uploadPhotoFragment.rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = uploadPhotoFragment.rotateImage(bitmap, 270);

                    width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                    height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                    break;
            }

            // scale the image

            // max resize

            int maxSize = 1500;

            // Only width is capped, and the aspect ratio is kept. With width 3000 and height 4000
            // the ratio is 0.75, so height becomes round(1500 / 0.75) = 2000 and width 1500. A
            // tall 1000x5000 image stays as it is.
            if (width > maxSize) {
                float ratio = (float) (width * 1.0) / height;
                height = Math.round(maxSize / ratio);

                width = maxSize;
            }

            // The filter flag is false, so scaling uses nearest-neighbour sampling.
            this.selectedImage = Bitmap.createScaledBitmap(bitmap, width, height, false);

            if (typeUpload == PROFILE) {
                cropingView.setVisibility(View.VISIBLE);
                cropView.setImageBitmap(this.selectedImage);
                // A 1:1 crop frame, so the profile photo sent after cropping is square.
                cropView.setAspectRatio(1, 1);
            }
            else // multiple photos upload

            {
                // Album path: one converted image in a JSON array, sent without cropping.
                JSONArray array = new JSONArray();
                array.put(ImageUtil.convert(this.selectedImage));

                final  ApiRequest request = new ApiRequest(this);

                JSONObject params = new JSONObject();

                // This progress is closed by the "photos" branch of onResponse on success, or by
                // the error handler below on a request error.
                showProgressWithStatus(null);

                try {
                    params.put("site_id",ConfigSdk.site_id);
                    params.put("user_id", Session.getSharedInstance().getUserid());

                    params.put("photos",array);
                    params.put("type","album");

                    // The "photos" branch of onResponse is the one that matches this call name.
                    request.call("photos", ApiRequest.POST,params);

                    request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                        @Override
                        public void onApiErrorResponse(VolleyError error) {
                            dismissProgress();
                        }
                    });

                }
                catch (Exception e)
                {
                    Log.e("Eroare photo",e.toString());
                }

            }
        }
         catch (Exception ex){
        ex.printStackTrace();
         }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Falls back to the same "profile" preference that getProfileCache reads, in case it was
        // written after the view was created. With no cached profile, a progress indicator covers
        // the screen until the "user" reply dismisses it.
        if (me == null) {   // profile from preference
            SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
            String strProfile = prefs.getString("profile", null);
            if (strProfile != null) {

                {
                    try {
                        JSONObject profileJson = new JSONObject(strProfile);
                        User profile = new User(profileJson);
                        showUser(profile);
                        me = profile;
                    } catch ( Exception ex){ Log.e("EXCEPTION:", "json from preference profile");   showUiProgress();}
                }
            }
            else
            showUiProgress();

        }
        else
        {
            // The view exists by onResume, so showUser can fill in the fields from the cached
            // profile.
            showUser(me);
        }

        // Runs on every resume, whether or not a cache was shown, so the cached data is always
        // refreshed from the server.
        requestProfile();
    }

    private Uri outputFileUri;

    /**
     * Prepares a single fixed capture file under the public Pictures directory, so each new photo
     * overwrites the previous one. It also builds the camera intent and registers both result
     * launchers.
     */
    public void initPhoto(){

        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String folder_main = "/picFolder/";
        File f = new File(sdCard + folder_main);

        if (!f.exists()) {
            f.mkdirs();
        }

        String photoFilePath = sdCard + folder_main + "1201" + ".jpg";
        File photoFile = new File(photoFilePath);

        try {
            // createNewFile returns false without error when the file already exists; only an I/O
            // failure reaches the catch, and the URI is still built afterwards.
            photoFile.createNewFile();
        } catch (Exception ex) {

            Log.e("Exceptie fisier:", ex.toString());
        }

       outputFileUri = Uri.fromFile(photoFile);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        try {
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);


             // Launchers have to be registered before the fragment is started. Doing it here,
             // during view creation, meets that rule; clicks only launch them.
             cameraResultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {

                            // The returned data is unused, because the image is already at
                            // outputFileUri.
                            if (result.getResultCode() == Activity.RESULT_OK){

                                Intent data = result.getData();

                                takePhotoResultProcess();
                            }
                        }
                    });

             // Callback for the runtime permission dialog: the camera opens only when all three
             // entries come back granted, and any denial leaves the screen unchanged.
             permissionsLauncher = registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result)
                    {
                        Boolean camera, readStorage, writeStorage;

                        camera = result.get(CAMERA_PERMISSION);
                        readStorage = result.get(READ_EXTERNAL_STORAGE_PERMISSION);
                        writeStorage = result.get(WRITE_EXTERNAL_STORAGE_PERMISSION);

                        if(camera && readStorage && writeStorage){

                            takePhoto();
                        }
                    }
                });

        }
        catch (Exception ex){

            Log.e("Nu porneste camera",ex.toString());
        }
    }

    /**
     * Both launchers are assigned in initPhoto and are null before it runs, so launching them
     * needs initPhoto to have happened first.
     */
    protected ActivityResultLauncher<Intent> cameraResultLauncher;
    protected ActivityResultLauncher<String[]> permissionsLauncher;
    /**
     * Checks the permissions again so that a direct call never launches the camera without them.
     * When they are missing it does nothing, leaving the request to checkMultiplePermissions.
     */
    public void takePhoto()
    {
        String[] PERMISSIONS = {
                CAMERA_PERMISSION,
                READ_EXTERNAL_STORAGE_PERMISSION,
                WRITE_EXTERNAL_STORAGE_PERMISSION
        };

        if (hasPermissions(getContext(), PERMISSIONS)) {
                cameraResultLauncher.launch(cameraIntent);
        }
    }

    /**
     * Sets up the shared title bar for this screen: title "Profile", home and search hidden, menu
     * and back shown. onUpdate and prepareBack run it again on the same view. Unlike the others,
     * the back view is not null-checked, so the layout must contain it.
     */
    private void setupStatusBar(View view){
        // register click events to Status bar

        if (view!=null){

            TextView title = (TextView) view.findViewById(R.id.title);
            if (title!=null)
                title.setText("Profile");

            ImageView home = (ImageView) view.findViewById(R.id.home);
            if (home!=null){
                home.setVisibility(View.GONE);
                home.setImageResource(R.drawable.icon96);
            }

            TextView btnMenu = (TextView) view.findViewById(R.id.btnmenu);
            if (btnMenu != null)
                btnMenu.setVisibility(View.VISIBLE);

            TextView search = (TextView) view.findViewById(R.id.search);
            if (search!=null)
                search.setVisibility(View.GONE);

            TextView back = (TextView) view.findViewById(R.id.back);
            back.setOnClickListener(this);
            back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips the request when no user is signed in (user id 0 or less). The "user" reply stores the
     * profile and then chains requestPhotos.
     */
    private void requestProfile(){

        int userid  = Session.getSharedInstance().getUserid();

        if(userid > 0){

            ApiRequest request = new ApiRequest(this);
            JSONObject params = new JSONObject();

            try {
                params.put("usr_id",userid);
                params.put("site_id",ConfigSdk.site_id);
                // Current time in milliseconds, so no two calls send the same parameters.
                params.put("refresh",System.currentTimeMillis());
                params.put("app_id","preview-0.2.7");

            }
            catch(Exception ex){
                Log.e("Eroare json",ex.toString());
                // On a JSON error the progress is closed, but the request below is still sent with
                // whatever parameters were added.
                dismissUiProgress();
            }

            request.call("user", ApiRequest.GET, params);
        }
    }

    /**
     * Appends one 70 dp thumbnail per photo to the strip: the profile photo first when me is set,
     * then the album in list order. It never clears the strip; refreshImages removes the old
     * thumbnails before calling it. A null argument falls back to getView(), and with no view at
     * all nothing happens.
     */
    private void showUserImages(View view){
        if (view==null)
            view = getView();

        if (view!=null){

            LinearLayout scrollPictures = (LinearLayout)view.findViewById(R.id.scrollPictures);

            // combine the profile photo with other photos

            ArrayList<Image> arr = new ArrayList<Image>();

            if (me!=null){

                Image imgProfile = new Image();
                imgProfile.isProfile = 1;
                imgProfile.thumb = me.thumbSrc;
                imgProfile.image = me.imageSrc;

                arr.add(imgProfile);
            }

            if (this.arrImages!=null){

                arr.addAll(arrImages);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            if (arr.size()>0){

                for (int i=0,count = arr.size(); i< count;i++){
                    Image img = arr.get(i);
                    final ImageView mImageView = new ImageView(getActivity().getApplicationContext());
                    // Converts dp to pixels through getDPI; at densityDpi 480, 70 dp gives 210 px.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getDPI(70,metrics),getDPI(70,metrics));
                    layoutParams.setMargins(10,0,0,0);
                    mImageView.setLayoutParams(layoutParams );
                    // The Image rides along as the tag, and every thumbnail shares the id
                    // R.id.photosgallery. onClick therefore sends all thumbnail taps to one branch
                    // and finds the tapped one by its index in the strip.
                    mImageView.setTag(img);
                    mImageView.setOnClickListener(this);
                    mImageView.setId(R.id.photosgallery);

                    // request here
                    String thumbSrc = img.thumb;
                    // Volley decodes the thumbnail to fit within 140x140 px. A failed load is only
                    // logged, so the thumbnail stays blank.
                    ImageRequest ir = new ImageRequest(thumbSrc, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            mImageView.setImageBitmap(response);
                        }
                    }, 140, 140, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e("Image error:", thumbSrc+"=>"+error.toString());
                        }
                    });

                    Session.getSharedInstance().addToRequestQueue(ir);

                    scrollPictures.addView(mImageView);
                }
            }
        }

    }

    /**
     * Rebuilds the strip from me and arrImages. Child 0 of scrollPictures is kept as a fixed entry
     * that is not a thumbnail, which is also why onClick subtracts one from a child index.
     * getView() is used without a null check, so this must only run while the view exists.
     */
    private void refreshImages(){

        View view = getView();

        LinearLayout scrollPictures = (LinearLayout)view.findViewById(R.id.scrollPictures);

        // remove every child after the first one, from the end
        for (int i = scrollPictures.getChildCount() - 1; i >= 1; i--)
            scrollPictures.removeViewAt(i);

        showUserImages(null);
    }

    /**
     * Redraws the strip only when the new list differs from arrImages. ArrayList.equals compares
     * size, order and each pair through Image.equals. arrImages must be non-null here, which
     * getProfileImagesCache guarantees.
     */
    private  void updateImagesIfNeeded( ArrayList<Image>  newImages ){

        if (this.arrImages.equals(newImages)){
            Log.e("Images","not changed...");
        }
        else{
             this.arrImages = newImages;
             refreshImages();
        }
    }

    /**
     * Asks for the signed-in user's album photos; the reply lands in the "photos" branch of
     * onResponse, which updates the cache and the strip.
     */
    private void requestPhotos(){

        int userid  = Session.getSharedInstance().getUserid();

        ApiRequest request = new ApiRequest(this);
        JSONObject params = new JSONObject();

        try {
            JSONObject filters = new JSONObject();

            filters.put("type","album");
            filters.put("user_id",userid);
            filters.put("listing",0L);

            params.put("filters",filters);
        }
        catch(Exception ex){
            Log.e("Eroare json",ex.toString());

        }

        request.call("photos", ApiRequest.GET, params);
    }

    /**
     * Parses the "images" preference written by the "photos" reply into Image objects. It returns
     * an empty list when nothing is cached. The strict getInt and getString throw on a malformed
     * entry, and the list then keeps only the entries parsed before it.
     */
    private ArrayList<Image> getProfileImagesCache(){

        ArrayList<Image> arr = new ArrayList<>();

        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String profileString = prefs.getString("images", null);

        if (profileString !=null){

            try {

                JSONArray arrImages = new JSONArray(profileString);

                for (int i=0, count = arrImages.length(); i<count;i++){
                    JSONObject jsonImage = arrImages.getJSONObject(i);

                    Image img = new Image();
                    img.photoId = jsonImage.getInt("id");
                    img.thumb = jsonImage.getString("thumb_src");
                    img.image = jsonImage.getString("image_src");

                    arr.add(img);
                }
            }
            catch(Exception ex){
                Log.e("EXCEPTION",ex.toString());
            }
        }

        return arr;
    }

    /**
     * Returns null both when no profile is cached and when the cached JSON cannot be turned into a
     * User.
     */
    private User getProfileCache(){

        User result = null;

        SharedPreferences prefs = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
        String profileString = prefs.getString("profile", null);

        if (profileString != null) {

            try {

                JSONObject profileJson = new JSONObject(profileString);
                result = new User(profileJson);
            }
            catch (Exception ex) {
                Log.e("EXCEPTION", "Profile cache:" + ex.toString());
            }
        }

        return result;
    }

    /**
     * Single dispatcher for the replies of this fragment's requests, chosen by tag; tags not
     * listed here are ignored.
     */
    @Override
    public void onResponse(String tag, int method, JSONObject jsonObject) {

        if (tag.equals("user")){

            // "user" reply: the raw user JSON overwrites the "profile" cache, me is rebuilt from
            // it, and the album request follows. The progress is closed whether or not the reply
            // held a user.
            JSONObject userJson = jsonObject.optJSONObject("user");
            if (userJson!=null && app != null){

                SharedPreferences prefs = app.getSharedPreferences("user", Context.MODE_PRIVATE);
                if (prefs!= null){

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("profile",userJson.toString());
                    // commit() writes synchronously, so the cache is on disk before requestPhotos
                    // starts.
                    editor.commit();

                    me = new User(userJson);
                    requestPhotos();
                }

            }

            dismissUiProgress();
        }
        else if (tag.equals("photos")){

            // Every reply with tag "photos" lands here, the album GET and each upload POST alike.
            // Only a reply that carries a "photos" array rewrites the cache and redraws the strip,
            // and dismissProgress runs either way.
            JSONArray arrJson = jsonObject.optJSONArray("photos");
            if (arrJson!=null){

                ArrayList<Image> arrImages = new ArrayList<Image>();

                if (app !=null){
                    SharedPreferences prefs = app.getSharedPreferences("user", Context.MODE_PRIVATE);
                    if (prefs!= null){

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("images",arrJson.toString());
                        editor.commit();

                        for (int i=0, count = arrJson.length() ;i<count;i++){
                            JSONObject photoJson = arrJson.optJSONObject(i);
                            if (photoJson != null){

                                Image img = new Image();
                                // opt getters fill in 0 or an empty string for missing fields
                                // instead of throwing, unlike getProfileImagesCache.
                                img.photoId = photoJson.optInt("id");
                                img.thumb = photoJson.optString("thumb_src");
                                img.image = photoJson.optString("image_src");

                                arrImages.add(img);
                            }
                        }

                        updateImagesIfNeeded(arrImages);
                    }
                }
            }

            dismissProgress();
        }

        else if (tag.equals("profile")){

            // "profile" reply to the cropped profile upload: the new image_src from user.profile
            // is loaded into the large header image at up to 800x800 px. A missing key yields an
            // empty string, and the length check skips the load.
            JSONObject userJson = jsonObject.optJSONObject("user");

            if (userJson != null){

                JSONObject profileJson = userJson.optJSONObject("profile");

                if(profileJson != null){

                   String imageSrc = profileJson.optString("image_src");

                   if (imageSrc != null && imageSrc.length()>0){

                       final ImageView mImageView = profileImage;
                       // image request
                       ImageRequest ir = new ImageRequest(imageSrc, new Response.Listener<Bitmap>() {
                           @Override
                           public void onResponse(Bitmap response) {
                               mImageView.setImageBitmap(response);
                           }
                       }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                           @Override
                           public void onErrorResponse(VolleyError error) {

                               Log.e("Image error:", imageSrc + "=>" + error.toString());
                           }
                       });

                       Session.getSharedInstance().addToRequestQueue(ir);
                   }
                }
            }
            dismissProgress();
        }
        else if (tag.equals("logout")){

            // "logout" reply: clears the stored preferences before showing the login screen.
            Session.clearPreferences();
            showLogin();
        }
    }

    /**
     * Converts dp to pixels with integer math. Multiplying first avoids truncating too early: 70
     * at densityDpi 420 gives 29400 / 160 = 183, the fraction .75 being dropped.
     */
    public int getDPI(int size,DisplayMetrics metrics){

       return size * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Fills the header from a User. A field that is null or empty is left as it was, so earlier
     * text stays. The subtitle and image views are not null-checked, so the layout must contain
     * them.
     */
    public  void showUser(User profile ){

        View view = getView();
        if (view!=null){

            TextView name = (TextView) view.findViewById(R.id.name);
            if (name!=null)
                name.setText(profile.name);

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            if (profile.about != null && profile.about.length() > 0)
                subtitle.setText(profile.about);

            TextView about = (TextView) view.findViewById(R.id.about);
            if(about != null && profile.gender != null && profile.gender.length()>0){

                // For "couple" the about line shows lookedFor. Otherwise the gender is capitalised
                // and followed by the age: "male" and 30 give "Male, 30".
                if (profile.gender.equals("couple"))
                    about.setText(profile.lookedFor);
                else{

                    StringBuilder genderSb = new StringBuilder(profile.gender);
                    if (genderSb.length() > 0) {
                        genderSb.setCharAt(0, Character.toUpperCase(genderSb.charAt(0)));
                    }

                    String gender = genderSb.toString()+", "+String.valueOf( profile.age );
                    about.setText(gender);
                }
            }

            TextView location = (TextView)view.findViewById(R.id.location);
            if(location != null && profile.location != null && profile.location.length()>0)
                location.setText(profile.location);

            TextView looking = (TextView)view.findViewById(R.id.looking);
            if(looking != null && profile.matchWith != null && profile.matchWith.length() >0){

                StringBuilder matchSb = new StringBuilder(profile.matchWith);
                if (matchSb.length()>0){
                    matchSb.setCharAt(0, Character.toUpperCase(matchSb.charAt(0)));
                }

                String userMatch = matchSb.toString();

                // The age range is added only when both bounds are at least 18. For example,
                // "women", 25 and 35 give "Women, 25 - 35 years old".
                if (profile.match_min_age >= 18 && profile.match_max_age >=18){
                    userMatch+=", "+String.valueOf( profile.match_min_age ) +" - "+ String.valueOf(profile.match_max_age) + " years old";
                }

                looking.setText(userMatch);
            }

            final String imageSrc = profile.imageSrc;

            final ImageView mImageView = (ImageView)view.findViewById(R.id.imageProfile);
            // Tapping the large image opens the big picture view at its default position, through
            // the imageProfile branch of onClick.
            mImageView.setOnClickListener(this);

            // image request
            ImageRequest ir = new ImageRequest(imageSrc, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    mImageView.setImageBitmap(response);
                }
            }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e("Image error:", imageSrc + "=>" + error.toString());
                }
            });

            Session.getSharedInstance().addToRequestQueue(ir);

        }
    }

    /**
     * Redraws the name and the subtitle from the edited profile, then fetches the profile from the
     * server again.
     */
    private void updateName(User profile){
        View view = getView();
        if (view!=null && profile!=null){

            TextView name = (TextView) view.findViewById(R.id.name);
            if (name!=null)
                name.setText(profile.name);

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            if (subtitle!=null)
                subtitle.setText(profile.about);

            requestProfile();
        }
    }

    /**
     * Same gender rule as showUser, but without its guards: profile and gender must be non-null,
     * and gender non-empty, or charAt(0) throws.
     */
    private void updateAbout(User profile){
        View view = getView();
        if (view!=null){

            TextView about = (TextView) view.findViewById(R.id.about);
            if (about!=null){

                if (profile.gender.equals("couple"))
                    about.setText(profile.lookedFor);
                else{

                    StringBuilder genderSb = new StringBuilder(profile.gender);
                    genderSb.setCharAt(0, Character.toUpperCase(genderSb.charAt(0)));

                    String gender = genderSb.toString()+", "+String.valueOf( profile.age );
                    about.setText(gender);
                }

                requestProfile();
            }
        }
    }

    /**
     * The server fetch runs even when profile is null, as long as the location view exists.
     */
    private void updateLocation(User profile){
        View view = getView();
        if (view!=null){

            TextView location = (TextView)view.findViewById(R.id.location);
            if (location!=null){

                if (profile !=null && profile.location!=null){
                    location.setText(profile.location);
                }

                requestProfile();
            }
        }
    }

    /**
     * Shows only the capitalised matchWith, without the age range that showUser adds. matchWith
     * must be non-empty, or charAt(0) throws.
     */
    private void updateMatch(User profile){
        View view = getView();
        if (view!=null){

            TextView looking = (TextView)view.findViewById(R.id.looking);
            if(looking!= null && profile!= null && profile.matchWith !=null){

                StringBuilder matchSb = new StringBuilder(profile.matchWith);
                matchSb.setCharAt(0, Character.toUpperCase(matchSb.charAt(0)));

                looking.setText(matchSb.toString());

                requestProfile();
            }
        }
    }

    /**
     * Wires the five overflow menu entries to onClick; each view must exist in the layout.
     */
    protected void registerMenu(View view){
        TextView termsofservice = (TextView) view.findViewById(R.id.termsofservice);
        termsofservice.setOnClickListener(this);

        TextView privacypolicy  = (TextView) view.findViewById(R.id.privacypolicy);
        privacypolicy.setOnClickListener(this);

        TextView logout  = (TextView) view.findViewById(R.id.logout);
        logout.setOnClickListener(this);

        TextView accountsettings = (TextView) view.findViewById(R.id.accountsettings);
        accountsettings.setOnClickListener(this);

        TextView welcomewizard = (TextView) view.findViewById(R.id.welcomewizard);
        welcomewizard.setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE, so the menu keeps its space; the btnmenu branch of onClick
     * toggles this same view back.
     */
    protected void hidemenu(){

        View view = getView();
        if (view!=null){

            View menu = view.findViewById(R.id.menu);
            if (menu!=null){
                menu.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override public void onClick(final View v) {

        int id = v.getId();

        // Back hides the menu first so that it is not left showing when this screen is popped.
        if (id == R.id.back){
            hidemenu();
            dismissFragment();
        }
        else if (id == R.id.actionmenus){

          // The action menu entry's tag is parsed as an int: 0 means the camera, any other value
          // the library. typeUpload was already set by the tap that opened the menu.
          if (Integer.parseInt(v.getTag().toString()) ==  0){

              //take photo

              checkMultiplePermissions(1402, getActivity());

          }
          else{

              // photo library
              takeLibrary();
          }

          hideMenu();
        }
        else if ( id == R.id.editbio ){

            hidemenu();

            // The editor gets the same User object, not a copy, so anything it changes on it is
            // already in me when onUpdate runs.
            profileBioFragment bioFragment = new profileBioFragment();
            if (me !=null)
                bioFragment.me = me;

            bioFragment.setOnUpdateProfileListener(this);
            bioFragment.setOnPrepareBack(this);

            pushFragment(bioFragment);
        }

        else if (id == R.id.photosgallery){

            hidemenu();

            // Finds the tapped thumbnail's index among the strip's children. Child 0 is the fixed
            // entry, so child i matches position i - 1 in galleryImages. Tapping child 2 gives
            // position 1, the first album photo.
            LinearLayout scrollPictures = (LinearLayout)getView().findViewById(R.id.scrollPictures);

            galeryImageFragment fragment = new galeryImageFragment();

            fragment.arrImages = galleryImages();

            int count  =scrollPictures.getChildCount();
            for (int i=0;i<count;i++){
                if (v == scrollPictures.getChildAt(i)){

                    fragment.position = i-1;
                    break;
                }
            }

            fragment.setOnDeleteImageListener(this);

            pushFragment(fragment);
        }

        else if (id == R.id.editabout){
            hidemenu();

            profileAboutFragment profileAbout = new profileAboutFragment();
            if (me!=null)
                profileAbout.me = me;

            profileAbout.setOnUpdateProfileListener(this);
            profileAbout.setOnPrepareBack(this);

            pushFragment(profileAbout);
        }

        else if (id == R.id.editlooking){
            hidemenu();

            profileMatchFragment profileMatch = new profileMatchFragment();
            if (me!=null){
                profileMatch.me = me;
            }

            profileMatch.setOnUpdateProfileListener(this);

            profileMatch.setOnPrepareBack(this);

            pushFragment(profileMatch);
        }

        else if (id == R.id.editlocation){
            hidemenu();

            profileLocationFragment profileLocation = new profileLocationFragment();
            if (me!=null){

                profileLocation.me = me;
            }

            profileLocation.setOnUpdateProfileListener(this);
            pushFragment(profileLocation);
        }

        else if (id == R.id.btnmenu) {

            // The menu button toggles the menu between visible and invisible.
            View menu = getView().findViewById(R.id.menu);
            if (menu.getVisibility()==View.VISIBLE)
                menu.setVisibility(View.INVISIBLE);
            else
                menu.setVisibility(View.VISIBLE);
        }
        else if ( id == R.id.logout ){

            // The token deletion and the logout request are both sent without waiting for each
            // other; the "logout" reply then clears preferences and opens login.
            hidemenu();
            deleteToken();
            apiLogout();
        }

        else if ( id == R.id.termsofservice ){

            pageFragment fragmentPage = new pageFragment();
            fragmentPage.pageName = "terms";

            pushFragment(fragmentPage);

            hidemenu();
        }

        else if ( id == R.id.privacypolicy  ){

            pageFragment fragmentPage = new pageFragment();
            fragmentPage.pageName = "privacy";

            pushFragment(fragmentPage);

            hidemenu();
        }

        else if (id == R.id.accountsettings){

            settingsFragment settings = new settingsFragment();
            pushFragment(settings);

            hidemenu();
        }
        else if (id  ==  R.id.welcomewizard){

            pushFragment(new wizardNicknameFragment());

            hidemenu();
        }

        else if ( id == R.id.profilephoto ){

            // The target is recorded before the source menu opens, because both the camera and the
            // library paths read typeUpload later.
            typeUpload = PROFILE;
            showMenu();
        }

        else if (id  == R.id.imageProfile){
            hidemenu();

            // Same list as the thumbnail branch, but no position is set, so the gallery starts at
            // its own default.
            galeryImageFragment fragment = new galeryImageFragment();
            fragment.arrImages = galleryImages();
            fragment.setOnDeleteImageListener(this);

            pushFragment(fragment);
        }

        else if (id  == R.id.addphoto){
            // album photo
            typeUpload = ALBUM;
            showMenu();
        }

        else if (id == R.id.crop){

            // A null crop result does nothing, and the overlay stays open.
            final Bitmap croppedBitmap = cropView.getCroppedImage();

            if (croppedBitmap != null) {

                cropingView.setVisibility(View.GONE);

                int width = croppedBitmap.getWidth();
                int height = croppedBitmap.getHeight();

                showProgressWithStatus(null);
                final ApiRequest request = new ApiRequest(this);
                JSONObject params = new JSONObject();

                // Profile: one photo object with the cropped size and image, sent as a "profile"
                // POST; the "profile" reply dismisses the progress. Album: the same single-photo
                // array request as the camera path.
                if (typeUpload == PROFILE){

                    JSONObject photo = new JSONObject();

                    try {

                        params.put("user_id",Session.getSharedInstance().getUserid());
                        params.put("site_id",ConfigSdk.site_id);

                        photo.put("width",width);
                        photo.put("height",height);
                        photo.put("image", ImageUtil.convert(croppedBitmap));

                        params.put("photo",photo);
                    }
                    catch(Exception ex){
                        Log.e("Exceptie",ex.toString());

                    }

                    request.call("profile", ApiRequest.POST, params);
                }
                else {  // multiple photos

                    JSONArray array = new JSONArray();

                    try {

                        array.put(ImageUtil.convert(croppedBitmap));

                        params.put("site_id",ConfigSdk.site_id);
                        params.put("user_id",Session.getSharedInstance().getUserid());

                        params.put("photos",array);
                        params.put("type","album");

                        request.call("photos", ApiRequest.POST, params);

                        request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                            @Override
                            public void onApiErrorResponse(VolleyError error) {
                               dismissProgress();
                            }
                        });
                    }
                     catch(Exception ex){

                   Log.e("Eroare photo",ex.toString());
                    }

                }
            }
        }
    }

    /**
     * Opens the picker with this fragment as the listener; its choice comes back through
     * onSelectImages. The profile target limits the pick to one photo, and for the album the
     * picker's own limit applies.
     */
    public void takeLibrary(){

        multipleSelectFragment fragment = new multipleSelectFragment();

        fragment.setOnSelectMultipleImageListener(this);

        if (typeUpload ==PROFILE )
            fragment.photoLimit = 1;
        pushFragment(fragment);

    }

    /**
     * POSTs "logout" with only the site id; the "logout" branch of onResponse finishes the
     * sign-out.
     */
    public  void apiLogout(){

        ApiRequest request = new ApiRequest(this);

        JSONObject params = new JSONObject();

        try {

            params.put("site_id",ConfigSdk.site_id);
        }
        catch (Exception ex){
            Log.e("Exceptie",ex.toString());
        }

        request.call("logout",ApiRequest.POST,params);
    }

    /**
     * Only runs when a Firebase token is known. It uses its own listener, so the reply is just
     * logged and never reaches this fragment's onResponse.
     */
    public  void deleteToken(){

        if (ConfigSdk.firebaseToken!=null){
            try {
                ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                    @Override
                    public void onResponse(String tag, int method, JSONObject json) {
                        Log.e("Token deleted:", json.toString());
                    }
                });

                JSONObject params = new JSONObject();
                params.put("firebase", ConfigSdk.firebaseToken);
                params.put("device", "android");
                params.put("app", ConfigSdk.applicationName);

                request.call("device-token", ApiRequest.DELETE, params);
            } catch (Exception e) {

                Log.e("firebase deleted", "error");
            }
        }
    }

    // update profile
    @Override
    public void onUpdate(String from) {

        // Maps the editor's tag to a redraw: "bio" redraws the about line, "about" the name and
        // subtitle, "match" the looking line, "location" the location. An unknown tag only
        // reapplies the status bar.
        if (from.equals("bio"))
            updateAbout(me);
        else if (from.equals("about"))
            updateName(me);
        else if (from.equals("match"))
            updateMatch(me);
        else if (from.equals("location"))
            updateLocation(me);

        setupStatusBar(getView());
    }

    @Override
    public void prepareBack() {
        // Called when a child editor is about to go back; it restores this screen's title bar on
        // the existing view.
        View view = getView();
        if (view!=null){
            setupStatusBar(view);
        }
    }

    /**
     * The list the big picture view pages through: the profile photo first, then the album, so a
     * position is one more than the album index.
     */
    private ArrayList<Image> galleryImages() {
        ArrayList <Image > arr = new ArrayList<Image>();

        // Built the same way as the list in showUserImages, so index k here is the thumbnail at
        // strip child k + 1.
        if (me !=null)
        {
            Image imgProfile = new Image();
            imgProfile.isProfile   = 1;
            imgProfile.thumb = me.thumbSrc;
            imgProfile.image = me.imageSrc;
            arr.add(imgProfile);

        }

        if (this.arrImages!=null)
            arr.addAll(this.arrImages);
        return arr;
    }

    @Override
    public void deleteImage(int position) {

        // Without a view nothing is removed, which keeps arrImages and the strip in step.
        View view = getView();

        if (view!=null){

            // Positions 1 up to the album size are album photos (position 0 is the profile photo).
            // The list drops the entry at position - 1 and the strip is rebuilt from it.
            if (position >0 && position <= this.arrImages.size()){

                arrImages.remove(position-1);
                refreshImages();
            }
        }
    }

    /**
     * Receives the picked files. A profile pick decodes only the first file, caps its width and
     * opens the square crop overlay. An album pick uploads each file as its own "photos" POST on a
     * worker thread.
     */
    @Override
    public void onSelectImages(ArrayList<ImageUrl> arr) {

        if (typeUpload == PROFILE){
            if (arr!=null && arr.size()>0){

                ImageUrl path =  arr.get(0);
                // decodeFile returns null for an unreadable or non-image path; in that case
                // nothing is shown.
                Bitmap bmp = BitmapFactory.decodeFile(path.url);
                if (bmp!=null){

                    int maxSize = 1500;
                    int destWidth,destHeight;

                    int sourceHeight = bmp.getHeight();
                    int sourceWidth = bmp.getWidth();

                    destHeight = sourceHeight;
                    destWidth = sourceWidth;

                    // Same width cap as the camera path: 4000x3000 gives ratio 1.333, so height
                    // becomes round(1500 / 1.333) = 1125 and width 1500.
                    if (sourceWidth > maxSize) {
                        destWidth = maxSize;

                        float ratio = (float) (sourceWidth * 1.0) / sourceHeight;
                        destHeight = Math.round(maxSize / ratio);
                    }

                    Bitmap scaledImage = Bitmap.createScaledBitmap(bmp, destWidth, destHeight, false);

                    cropingView.setVisibility(View.VISIBLE);

                    cropView.setImageBitmap(scaledImage);
                    cropView.setAspectRatio(1, 1);

                }
            }
        }
        else { // multiple photos

            // Decoding, scaling and converting several bitmaps runs off the main thread. UI work
            // is therefore posted through showUiProgress and dismissUiProgress.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    showUiProgress();

                    for (ImageUrl imgUrl : arr){

                        Bitmap bmp = BitmapFactory.decodeFile(imgUrl.url);

                        // Files that fail to decode are skipped before group.enter, so they do not
                        // count toward the group.
                        if (bmp!=null){

                            // Entering before the request is sent means a fast reply cannot leave
                            // the group before it has been entered.
                            group.enter();

                            int destWidth,destHeight;
                            int sourceHeight = bmp.getHeight();
                            int sourceWidth = bmp.getWidth();

                            destHeight = sourceHeight;
                            destWidth = sourceWidth;

                            int maxSize = 1500;

                            if (sourceWidth > maxSize) {
                                destWidth = maxSize;

                                float ratio = (float) (sourceWidth * 1.0) / sourceHeight;
                                destHeight = Math.round(maxSize / ratio);
                            }

                            Bitmap scaledImage = Bitmap.createScaledBitmap(bmp, destWidth, destHeight, false);

                            String imgSend = ImageUtil.convert(scaledImage);

                            // make request here
                            JSONArray array = new JSONArray();
                            array.put(imgSend);

                            // A reply leaves the group too, after the fragment has handled it.
                            final  ApiRequest request = new ApiRequest(new ApiRequest.onResponse() {
                                @Override
                                public void onResponse(String url, int method, JSONObject json) {
                                    editProfileFragment.this.onResponse(url, method, json);
                                    group.leave();
                                }
                            });

                            JSONObject params = new JSONObject();

                            try {
                                params.put("site_id",ConfigSdk.site_id);
                                params.put("user_id", Session.getSharedInstance().getUserid());

                                params.put("photos",array);
                                params.put("type","album");

                                request.call("photos", ApiRequest.POST,params);

                                request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                                    @Override
                                    public void onApiErrorResponse(VolleyError error) {
                                        // A failed upload also leaves the group, so the notify
                                        // callback still runs once every request has finished one
                                        // way or the other.
                                        group.leave();
                                    }
                                });

                            }
                            catch (Exception e)
                            {
                                Log.e("Eroare photo",e.toString());
                            }
                            // end request
                        }
                    }

                    // Registered after the loop has entered the group for every decoded image; the
                    // progress is closed once all of them have left.
                    group.notify(new Runnable() {
                        @Override
                        public void run() {
                          dismissUiProgress();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Posts the progress display to the UI thread, so it can be called from the upload thread. It
     * does nothing while app is null or the fragment has no activity.
     */
    void showUiProgress(){

        if (app != null){

            FragmentActivity currentActivity = getActivity();

            if (currentActivity !=null){

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showProgressWithStatus(null);
                    }
                });
            }
        }
    }

    /**
     * The UI-thread counterpart of showUiProgress, with the same guards; the "user" reply and the
     * upload group's notify both use it.
     */
    void dismissUiProgress(){

        if (app != null){

            FragmentActivity currentActivity = getActivity();

            if (currentActivity !=null){

                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgress();
                    }
                });
            }
        }
    }
}
