/*
 * Lets the user pick a gallery image or take a camera photo, shrinks it to at most 1500 px wide,
 * offers a square crop for some modes, and uploads it through ApiRequest. The endpoint and payload
 * depend on uploadType: 0 and 3 post one photo to "welcome", while 1 and 2 post a "photos" array
 * to "photos" tagged "album" or "attachment". onCreateView sets up the view for the mode and
 * registers both result launchers, which onClick later launches. Launcher callbacks fill
 * selectedImage and its dimensions, which the Upload click reads, and disableUpload/enableUpload
 * bracket each pending picker, camera or upload. Server replies arrive in onResponse, which
 * notifies the onPhotoUpload listener and dismisses the fragment or moves on to addMoreFragment.
 */
package com.weltadex.sdk.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.User;

import java.io.File;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class uploadPhotoFragment extends baseFragment {

	protected static final int TAKE_PHOTO_CODE = 1202;

	String CAMERA_PERMISSION = Manifest.permission.CAMERA;

	protected ImageView image;
	protected Button btnUpload;
	/**
	 * Bitmap that will be uploaded. For modes 0 and 3 it is replaced by the cropped result before
	 * upload, and the width and height fields are sent with it in the "photo" object.
	 */
	protected Bitmap selectedImage;
	protected int selectedImageWidth, selectedImageHeight;
	protected RelativeLayout rlLoading;
	protected Intent cameraIntent;
	protected ActivityResultLauncher<Intent> cameraCaptureResultLauncher;

	private Uri outputFileUri;

	/**
	 * Must be set before onCreateView, which reads it to hide the crop link (1, 2, 4) or switch to
	 * the profile layout (3). onClick and onResponse read it again to pick the endpoint, payload
	 * and reply handling.
	 */
	public int uploadType;

	String READ_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
	String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Permission requests are sent with this value plus 1401, i.e. 1402.
	 */
	public final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;

	private CropImageView cropView;

	/**
	 * type is the uploadType (0 for "profile" replies), id is the server id of the first returned
	 * photo, and src/thumb are its image and thumbnail URLs.
	 */
	public interface onPhotoUpload {
		void photoSelect(int type, int id, String src, String thumb);
	}

	protected onPhotoUpload _listener;

	public uploadPhotoFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.camerafragment, container, false);

		TextView back = (TextView) v.findViewById(R.id.back);
		back.setOnClickListener(this);

		Button takePhoto = (Button) v.findViewById(R.id.takePhoto);
		takePhoto.setOnClickListener(this);

		Button choosePhoto = (Button) v.findViewById(R.id.choosePhoto);
		choosePhoto.setOnClickListener(this);

        btnUpload = (Button) v.findViewById(R.id.uploadPhoto);
		btnUpload.setOnClickListener(this);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText("Upload photos");

		cropView = (CropImageView) v.findViewById(R.id.cropImageView);
		rlLoading = (RelativeLayout) v.findViewById(R.id.loading);

		image = (ImageView) v.findViewById(R.id.image);

		TextView crop = (TextView) v.findViewById(R.id.crop);
		crop.setOnClickListener(this);

		// Only modes 0 and 3 use the crop step. In those modes the crop view is shown after an
		// image loads, and the crop link commits the selection.
		if(uploadType == 1 || uploadType == 2 || uploadType == 4) {
			crop.setVisibility(View.GONE);
		}

		// Profile mode: shows the extra heading texts in place of the title and previews the
		// cached user's current image. The preview is fetched asynchronously through Volley at no
		// more than 800x800.
		if(uploadType == 3) {
			TextView textTitle = (TextView) v.findViewById(R.id.textTitle);
			if(textTitle != null) {
				textTitle.setVisibility(View.VISIBLE);
			}

			TextView textSubtitle = (TextView) v.findViewById(R.id.textSubtitle);
			if(textSubtitle != null) {
				textSubtitle.setVisibility(View.VISIBLE);
			}

			title.setVisibility(View.GONE);

			User user = Session.getSharedInstance().getUserCache();
			if (user != null) {
				if(user.imageSrc != null) {
					// Copied to a final local so the anonymous listener can capture it.
					final ImageView mImageView = image;
					String url = user.imageSrc;

					ImageRequest imageRequest = new ImageRequest(user.imageSrc,
							new Response.Listener<Bitmap>() {
								@Override
								public void onResponse(Bitmap response)
								{
									mImageView.setImageBitmap(response);
								}
							}, 800, 800,
							ImageView.ScaleType.CENTER,null,
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									Log.e("Image error:", url + "=>" + error.toString());
								}
							});

					Session.getSharedInstance().addToRequestQueue(imageRequest);
				}

			}

			btnUpload.setText("Next");
		}

		// Runtime permissions exist only from API 23. Here the missing camera and storage
		// permissions are requested once, when the view is built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS + 1401, getActivity());
		}

		// Registers the gallery and camera launchers. onClick launches them and assumes they
		// already exist.
		registerActivity();

		return v;

	}

	/**
	 * Requests all three permissions together if any one of them is not yet granted.
	 */
	private void checkMultiplePermissions(int requestcode,Activity activity) {
		String[] permissions = new String[]{CAMERA_PERMISSION, READ_EXTERNAL_STORAGE_PERMISSION, WRITE_EXTERNAL_STORAGE_PERMISSION};
		if (!hasPermissions(activity, permissions)) {
			ActivityCompat.requestPermissions(activity, permissions, requestcode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// Only code 1 is handled here; other codes go to the superclass. Results are read in the
		// array order: camera, read storage, write storage.
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED ||
						grantResults[1] != PackageManager.PERMISSION_GRANTED ||
						grantResults[2] != PackageManager.PERMISSION_GRANTED
				)
				{
					shouldShowRequestPermissionRationale(CAMERA_PERMISSION);
					shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE_PERMISSION);
					shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE_PERMISSION);
				}

			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Returns true below API 23, or when context or permissions is null, because no runtime check
	 * is made then. Otherwise it returns false at the first permission not granted.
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

	protected Intent chooser;
	protected ActivityResultLauncher<Intent> choosePhotoResultLauncher;

	/**
	 * The gallery launcher is registered only if some app resolves ACTION_PICK for images.
	 * Otherwise it stays null and the choose button does nothing.
	 */
	private void registerActivity() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		chooser = Intent.createChooser(intent, "Choose one");
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
			choosePhotoResultLauncher = registerForActivityResult(
					new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (result.getResultCode() == Activity.RESULT_OK) {
								Intent data = result.getData();
								loadChosenPhoto(data);
							}
							// Runs on cancel too, undoing the disableUpload done when the picker
							// was launched.
							enableUpload();
						}
					});
		}

		// The camera target is Pictures/picFolder/1201.jpg in public external storage, created
		// empty in advance. The same path is reused, so each capture overwrites the previous one.
		String dir=Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/picFolder/";
		File newdir = new File(dir);
		newdir.mkdirs();
		String file= dir+RESULT_LOAD_IMG+".jpg";

		File newfile = new File(file);

		try {
			// A creation failure is only logged; the URI is still built and passed to the camera.
			newfile.createNewFile();
		}
		catch (Exception e)
		{
			Log.e("Exceptie fisier:",e.toString());
		}

		outputFileUri = Uri.fromFile(newfile);

		// Relaxed VM policy so the file:// URI can be handed to the camera app
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		try {
			cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			cameraCaptureResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultCallback<ActivityResult>() {
						@Override
						public void onActivityResult(ActivityResult result) {
							if (result.getResultCode() == Activity.RESULT_OK) {
								// Decodes what the camera wrote to outputFileUri; the result
								// intent is not read.
								takePhoto();
							}
							enableUpload();
						}
					});
		}
		catch (Exception e) {
			Log.e("Catch exception","Upload photo");
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// onResponse checks this flag before pushing addMoreFragment after a "welcome" reply.
		attached = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		attached = false;
	}

	protected static final int RESULT_LOAD_IMG = 1201;

	private Boolean attached = false;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back) {
			dismissFragment();
		} else if (id == R.id.choosePhoto) {
			// Disables Upload until the picker returns, so a half-loaded image cannot be sent.
			if (choosePhotoResultLauncher != null && chooser != null) {
				choosePhotoResultLauncher.launch(chooser);
				disableUpload();
			}
		} else if (id == R.id.takePhoto) {
			// Same three permissions as checkMultiplePermissions. If any is missing, the dialog
			// can re-request them, or Cancel skips to addMoreFragment without a photo.
			String[] permissions = new String[]{CAMERA_PERMISSION, READ_EXTERNAL_STORAGE_PERMISSION, WRITE_EXTERNAL_STORAGE_PERMISSION};
			if (hasPermissions(getContext(), permissions)) {
				cameraCaptureResultLauncher.launch(cameraIntent);
				disableUpload();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("Camera permission");
				alert.setMessage("You need to allow access to camera for upload to work!");
				alert.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						dialog.dismiss();
						checkMultiplePermissions(REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS + 1401, getActivity());
					}
				});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int whichButton) {
								dialog.dismiss();

								pushFragment(new addMoreFragment());
							}
						});

				alert.setCancelable(true);

				alert.create().show();


			}


		} else if (id == R.id.uploadPhoto) {
			// With no image chosen, SKIP moves on to addMoreFragment without uploading anything.
			if (selectedImage == null) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("You didn't select any image");
				alert.setMessage("If you want to skip this step and upload an image profile later press SKIP!");
				alert.setPositiveButton("SKIP", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) {
						dialog.dismiss();

						pushFragment(new addMoreFragment());
					}
				});

				alert.setNegativeButton("Cancel", null);

				alert.setCancelable(true);

				alert.create().show();

			} else {
				// Modes 0 to 2 build and send the request on a background thread, keeping the
				// ImageUtil.convert call off the UI thread. The spinner stays visible and Upload
				// stays disabled until onResponse.
				if (uploadType == 0) {
					rlLoading.setVisibility(View.VISIBLE);

					final ApiRequest apiRequest = new ApiRequest(this);
					// Captured as a final local so the running upload keeps this bitmap even if
					// selectedImage is replaced meanwhile.
					final Bitmap bmp = selectedImage;

					Thread thrUpload = new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = new JSONObject();

							JSONObject photo = new JSONObject();

							try {
								data.put("user_id", Session.getSharedInstance().getUserid());
								data.put("site_id", ConfigSdk.site_id);

								if (bmp != null) {
									photo.put("width", selectedImageWidth);
									photo.put("height", selectedImageHeight);
									photo.put("image", ImageUtil.convert(bmp));
									data.put("photo", photo);
								}
							} catch (Exception e) {
								// A JSON error is only logged; the request is still sent with
								// whatever fields were added.
								Log.e("Exceptie", e.toString());
							}

							apiRequest.call("welcome", ApiRequest.POST, data);
						}
					});

					thrUpload.start();

					disableUpload();
				} else if (uploadType == 1) {
					rlLoading.setVisibility(View.VISIBLE);

					final ApiRequest apiRequest = new ApiRequest(this);
					final Bitmap bmp = selectedImage;

					Thread thrUpload = new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = new JSONObject();

							JSONArray photos = new JSONArray();

							try {
								data.put("user_id", Session.getSharedInstance().getUserid());
								data.put("site_id", ConfigSdk.site_id);

								data.put("type", "album");

								if (bmp != null) {
									photos.put(ImageUtil.convert(bmp));
									data.put("photos", photos);
								}
							} catch (Exception e) {
								Log.e("Exceptie", e.toString());
							}

							apiRequest.call("photos", ApiRequest.POST, data);
						}
					});

					thrUpload.start();

					disableUpload();

				} else if (uploadType == 2) {
					rlLoading.setVisibility(View.VISIBLE);

					final ApiRequest apiRequest = new ApiRequest(this);
					final Bitmap bmp = selectedImage;

					Thread thrUpload = new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject data = new JSONObject();

							JSONArray photos = new JSONArray();

							try {
								data.put("user_id", Session.getSharedInstance().getUserid());
								data.put("site_id", ConfigSdk.site_id);

								data.put("type", "attachment");

								if (bmp != null) {
									photos.put(ImageUtil.convert(bmp));
									data.put("photos", photos);
								}
							} catch (Exception e) {
								Log.e("Exceptie", e.toString());
							}

							apiRequest.call("photos", ApiRequest.POST, data);
						}
					});

					thrUpload.start();

					disableUpload();
				}
				else if(uploadType == 3)
				{
					JSONObject data = new JSONObject();

					JSONObject photo = new JSONObject();

					User user = Session.getSharedInstance().getUserCache();

					try
					{
						photo.put("width", selectedImageWidth);
						photo.put("height", selectedImageHeight);
						photo.put("image", ImageUtil.convert(selectedImage));
						data.put("photo", photo);

						final ApiRequest request = new ApiRequest(this);

						showProgressWithStatus(null);
						request.call("welcome", ApiRequest.POST, data);

						request.setOnErrorResponse(new ApiRequest.onErrorRespone() {
							@Override
							public void onApiErrorResponse(VolleyError error) {
								dismissProgress();
							}
						});
					}
					catch (Exception e)
					{
						Log.e("Welcome","Upload photo");
						dismissProgress();

						// After an exception, moves on only if the cached user already has a
						// profile image.
						if (user != null) {
							if (user.imageSrc != null) {
								pushFragment(new addMoreFragment());
							}
						}
					}

				}
			}
		}
		else if(id == R.id.crop) {
			// Commits the crop. The dimensions come from the cropped bitmap, which is what modes 0
			// and 3 upload. Upload becomes visible again after being hidden when the crop view
			// appeared.
			selectedImage = cropView.getCroppedImage();
			if(selectedImage != null) {
				selectedImageWidth = selectedImage.getWidth();
				selectedImageHeight = selectedImage.getHeight();

				cropView.setVisibility(View.GONE);
				image.setImageBitmap(selectedImage);
				btnUpload.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns a new bitmap rotated by angle degrees, with filtering on. At 90 or 270 the sides
	 * swap, e.g. 4000x3000 becomes 3000x4000.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {

		Matrix matrix = new Matrix();

		matrix.postRotate(angle);

		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),

				matrix, true);

	}

	private void disableUpload()
	{
		btnUpload.setText("Processing...");
		btnUpload.setEnabled(false);
	}

	/**
	 * Restores the label matching the mode and re-enables the button after disableUpload.
	 */
	private void enableUpload()
	{
		if(uploadType == 3)
			btnUpload.setText("Next");
		else
			btnUpload.setText("Upload");
		btnUpload.setEnabled(true);
	}

	/**
	 * Dispatches on the request's action name. A missing "error" key reads as false through
	 * optBoolean, so it counts as success.
	 */
	@Override
	public void onResponse(String action, int method, JSONObject response) {
		// Profile replies report the new image and thumbnail with type 0 and id 0, then close the
		// fragment.
		if (action.equals("profile")) {
			boolean error = response.optBoolean("error");
			if (!error) {
				JSONObject user = response.optJSONObject("user");
				if(user != null) {
					JSONObject profile = user.optJSONObject("profile");
					if (profile != null) {
						if(_listener != null){
							_listener.photoSelect(0,0, profile.optString("image_src"), profile.optString("thumb_src"));
						}
					}
				}
				dismissFragment();
			}
		}
		else if (action.equals("photos")) {
			// The spinner is hidden and Upload re-enabled for every "photos" reply, even a failed
			// one. The fragment closes only when no error is flagged.
			rlLoading.setVisibility(View.GONE);
			enableUpload();

			if(uploadType == 1) {
				boolean error = response.optBoolean("error");
				if (!error) {
					JSONArray photos = response.optJSONArray("photos");
					if(photos != null && photos.length() > 0) {
						JSONObject photo = photos.optJSONObject(0);
						if(_listener != null) {
							_listener.photoSelect(uploadType, photo.optInt("id"), photo.optString("image_src"), photo.optString("thumb_src"));
						}
					}
					dismissFragment();
				}
			}
			else
			if(uploadType == 2) {
				boolean error = response.optBoolean("error");
				if (!error) {
					JSONArray photos = response.optJSONArray("photos");
					if(photos != null && photos.length() > 0) {
						JSONObject photo = photos.optJSONObject(0);
						if(_listener != null) {
							_listener.photoSelect(uploadType, photo.optInt("id"), photo.optString("image_src"), photo.optString("thumb_src"));
						}
					}
					dismissFragment();
				}
			}
		}
		else if(action.equals("welcome")) {
			// Dismisses first, then pushes addMoreFragment only while still attached, so a reply
			// arriving after detach does not navigate.
			dismissFragment();

			if(attached)
			{
				pushFragment(new addMoreFragment());
			}
		}

	}

	/**
	 * Decodes the camera file, then reopens it for EXIF because the first stream was consumed by
	 * decoding. It rotates the bitmap upright and shrinks it to at most 1500 px wide. Any
	 * exception is printed, and selectedImage keeps its earlier value.
	 */
	private void takePhoto() {
		Bitmap bitMap = null;
		try {
			InputStream photoStream = getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri);
			bitMap = BitmapFactory.decodeStream(photoStream);
			photoStream.close();
			InputStream inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(outputFileUri);
			ExifInterface ei = new ExifInterface(inputStream);
			inputStream.close();
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			int width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			int height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitMap = rotateImage(bitMap, 90);
					// For 90 and 270 the stored EXIF sides are swapped, so width and height
					// describe the upright image used by the scaling below.
					width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
					height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitMap = rotateImage(bitMap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitMap = rotateImage(bitMap, 270);
					width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
					height = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
					break;
			}

			int newWidth = width;
			int newHeight = height;
			// The aspect ratio is kept, e.g. 4000x3000 gives height round(1500 / 1.333) = 1125, so
			// 1500x1125. Narrower images are rescaled to the EXIF size unchanged.
			if(width > 1500)
			{
				newWidth = 1500;
				newHeight = Math.round((float)newWidth  /((float)(width*1.0) / height));
			}
			bitMap = Bitmap.createScaledBitmap(bitMap, newWidth, newHeight, false);

			selectedImage = bitMap;

			// Crop modes show the square crop view and hide Upload until the crop link is pressed;
			// the dimensions are set there. Other modes display the image and record its size now.
			if(uploadType == 0 || uploadType == 3) {
				cropView.setVisibility(View.VISIBLE);
				cropView.setImageBitmap(bitMap);
				cropView.setAspectRatio(1, 1);
				btnUpload.setVisibility(View.GONE);
			}
			else {
				selectedImageWidth = newWidth;
				selectedImageHeight = newHeight;
				image.setImageBitmap(bitMap);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the picked image from the returned content URI. Widths above 1500 are scaled down
	 * with the same aspect rule as takePhoto, e.g. 3000x2000 becomes 1500x1000.
	 */
	private void loadChosenPhoto(Intent data) {
		try {
			Uri imageUri = data.getData();
			InputStream inputStream = getActivity().getApplicationContext().getContentResolver().openInputStream(imageUri);
			selectedImage = BitmapFactory.decodeStream(inputStream);

			selectedImageWidth = selectedImage.getWidth();
			selectedImageHeight = selectedImage.getHeight();

			// Stay 0 unless the image gets scaled down
			int newWidth = 0;
			int newHeight = 0;
			if(selectedImageWidth > 1500)
			{
				newWidth = 1500;
				newHeight = Math.round((float)newWidth  /((float)(selectedImageWidth*1.0) / selectedImageHeight));
				selectedImage = Bitmap.createScaledBitmap(selectedImage, newWidth, newHeight, false);
			}

			// Crop modes defer upload until the crop link is pressed, as in takePhoto.
			if(uploadType == 0 || uploadType == 3) {
				cropView.setVisibility(View.VISIBLE);
				cropView.setImageBitmap(selectedImage);
				cropView.setAspectRatio(1, 1);
				btnUpload.setVisibility(View.GONE);
			}
			else {
				image.setImageBitmap(selectedImage);

				selectedImageWidth = newWidth;
				selectedImageHeight = newHeight;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Cancels pending requests under all three action tags and hides the spinner, so replies
		// cannot act on a fragment whose state is being saved.
		ApiRequest.cancelAll("profile");
		ApiRequest.cancelAll("photos");
		ApiRequest.cancelAll("welcome");

		if(rlLoading != null)
			rlLoading.setVisibility(View.GONE);
	}

	/**
	 * With no listener set, replies are still handled and the fragment still closes, but nothing
	 * is notified.
	 */
	public void setOnPhotoSelect(onPhotoUpload listener)
	{
		_listener = listener;
	}

}
