/*
 * Runs new accounts through the sign-up wizard, from Join on the login screen through nickname,
 * gender, birth years, photos, extra album photos, city, about-you and match text, then reads the
 * stored profile back from the server. Static helpers play the phone's side. They answer the
 * permission and camera requests that the app started for a result, put pictures into MediaStore,
 * write real JPEGs to the cache directory and measure a served image. Each wizard step is waited
 * for before its views are used, so the tests follow the steps in their fixed order.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.fragments.addMoreFragment;
import com.weltadex.sdk.fragments.mainFragment;
import com.weltadex.sdk.fragments.multipleSelectFragment;
import com.weltadex.sdk.fragments.uploadPhotoFragment;
import com.weltadex.sdk.fragments.wizardAboutyouFragment;
import com.weltadex.sdk.fragments.wizardBirthdayFragment;
import com.weltadex.sdk.fragments.wizardCityFragment;
import com.weltadex.sdk.fragments.wizardGenderFragment;
import com.weltadex.sdk.fragments.wizardNicknameFragment;
import com.weltadex.sdk.fragments.wizardYourmatchFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class WizardTest extends AppTest {

    /**
     * The first test grants these up front, so its photo steps go on without a permission answer.
     */
    static final String[] CAMERA_AND_FILES = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void aNewCoupleGoesThroughEveryStepAndTheServerKeepsAllOfIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_FILES);
        register("sam.alex@example.com", "I'm a man looking for couples");
        // Two pictures in the album, so the multiple-select list later has exactly two rows.
        phoneAlbum(act, jpeg("beach.jpg", 800, 600), jpeg("hike.jpg", 640, 480));

        type(R.id.nickname, "Sam and Alex");
        click(R.id.next);
        waitFor(wizardGenderFragment.class);
        // With "Couple" chosen, the birthday step shows two year spinners, stored as the ages
        // under types.he and types.she.
        select((Spinner) view(R.id.gender), "Couple");
        click(R.id.next);
        waitFor(wizardBirthdayFragment.class);
        select((Spinner) view(R.id.hisyear), "34");
        select((Spinner) view(R.id.heryear), "31");
        click(R.id.next);

        waitFor(uploadPhotoFragment.class);
        click(R.id.takePhoto);
        // The camera answer writes the 900x600 selfie where the capture intent asked.
        answerCamera(act, jpeg("selfie.jpg", 900, 600));
        settle();
        // Cropping turns the 900x600 selfie into the 600x600 picture checked at the end.
        click(R.id.crop);
        click("Next");

        waitFor(addMoreFragment.class);
        click(R.id.preview);
        RecyclerView photos = waitFor(multipleSelectFragment.class).getView().findViewById(R.id.listImages);
        // Both album pictures must be listed before they can be tapped.
        waitUntil("the album's photos", () -> photos.getChildCount() == 2);
        photos.getChildAt(0).performClick();
        photos.getChildAt(1).performClick();
        click(R.id.done);
        click(R.id.next);

        waitFor(wizardCityFragment.class);
        AutoCompleteTextView city = (AutoCompleteTextView) view(R.id.location);
        type(R.id.location, "Ber");
        // Row 0 of the suggestions for "Ber" is the place checked at the end.
        pickSuggestion(city, 0);
        click(R.id.next);

        waitFor(wizardAboutyouFragment.class);
        type(R.id.aboutyou, "We love hiking and jazz.");
        click(R.id.next);
        waitFor(wizardYourmatchFragment.class);
        type(R.id.yourmatch, "A friendly man who likes the outdoors.");
        click(R.id.next);

        assertNotNull(waitFor(mainFragment.class));
        JSONObject profile = server.userJson("sam.alex@example.com").getJSONObject("profile");
        assertEquals("Sam and Alex", profile.getString("name"));
        assertEquals("couple", profile.getString("gender"));
        assertEquals(34, profile.getJSONObject("types").getJSONObject("he").getInt("age"));
        assertEquals(31, profile.getJSONObject("types").getJSONObject("she").getInt("age"));
        // image_src is fetched and measured, so the check uses the uploaded picture itself.
        assertEquals("600x600", size(profile.getString("image_src")));
        assertEquals("Berlin, Germany", profile.getString("location"));
        assertEquals("We love hiking and jazz.", profile.getString("about"));
        assertEquals("A friendly man who likes the outdoors.", profile.getString("match_about"));
        assertTrue(profile.getLong("welcome_completed") > 0);
        // The two album picks were uploaded as album photos.
        assertEquals(2, server.albumJson("sam.alex@example.com").length());
    }

    /** G10: the city step asks for the position itself, so the phone's answer reaches it. */
    @Test
    public void skippingThePhotosTheCityComesFromThePositionOnceItIsAllowed() throws Exception {
        register("kim@example.com", "I'm a woman looking for couples");
        type(R.id.nickname, "Kim");
        click(R.id.next);
        waitFor(wizardGenderFragment.class);
        select((Spinner) view(R.id.gender), "Female");
        click(R.id.next);
        waitFor(wizardBirthdayFragment.class);
        select((Spinner) view(R.id.year), "29");
        click(R.id.next);
        waitFor(uploadPhotoFragment.class);
        // The photo step asked for permissions; they are denied here, so no photo is taken.
        answerPermissions(act, false);
        click("Next");
        // Going on without a photo brings up a confirmation dialog, and its positive button skips
        // the photos.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(addMoreFragment.class);
        click(R.id.next);
        waitFor(wizardCityFragment.class);

        // The city step makes its own location request, and this time it is allowed.
        answerPermissions(act, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.21);
        here.setLongitude(16.37);
        here.setAccuracy(20);
        // The simulated fix is turned into the city name shown in the field.
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        settle();
        assertEquals("Vienna, Austria", ((TextView) view(R.id.location)).getText().toString());

        click(R.id.next);
        waitFor(wizardAboutyouFragment.class);
        JSONObject profile = server.userJson("kim@example.com").getJSONObject("profile");
        assertEquals("Vienna, Austria", profile.getString("location"));
        assertEquals(29, profile.getInt("age"));
        // With the photos skipped, the album stays empty.
        assertEquals(0, server.albumJson("kim@example.com").length());
    }

    /** Joins from the login screen with that preference and waits for the wizard's first step. */
    protected void register(String email, String preference) {
        launch();
        // selectMatch opens the list of preferences, from which the given one is picked.
        click(R.id.selectMatch);
        click(preference);
        click("Join");
        type(R.id.email, email);
        type(R.id.password, "secret12");
        click(R.id.join);
        waitFor(wizardNicknameFragment.class);
    }

    /**
     * Taps a row of the field's suggestions once the adapter has them. A phone shows the drop-down
     * by itself, as the window is visible; Robolectric's window is not, so it is opened here.
     */
    protected void pickSuggestion(AutoCompleteTextView field, int row) {
        waitUntil("the place suggestions", () -> field.getAdapter().getCount() > row);
        field.showDropDown();
        settle();
        field.setListSelection(row);
        // setListSelection followed by performCompletion takes that row as a tap would, filling
        // the field.
        field.performCompletion();
        settle();
    }

    /** Picks the spinner entry with that text, as a tap in its drop-down does. */
    static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                return;
            }
        }
        // A missing entry fails the test and names the text.
        throw new AssertionError("no " + text + " in the spinner");
    }

    /** The next activity the app started for a result with that action; the ones before it stay unanswered. */
    static ShadowActivity.IntentForResult started(Activity act, String action) {
        // Each call removes the entry it returns, so unmatched intents are dropped from the queue;
        // null means the queue is empty.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(act).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                return next;
            }
        }
        throw new AssertionError("the app started no " + action);
    }

    /** The phone's permission dialog: the user allows, or denies, all that the app asked for. */
    static void answerPermissions(Activity act, boolean allow) {
        ShadowActivity.IntentForResult asked = started(act, PackageManager.ACTION_REQUEST_PERMISSIONS);
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A new int array holds zeros, which is PERMISSION_GRANTED, so allowing needs no fill;
        // allowing also grants in the shadow application so later permission checks agree.
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer is delivered as the activity result of the request intent, carrying the names
        // and results the way the system returns them.
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, answer);
    }

    /** The camera app: writes the picture where the capture intent asks and answers OK. */
    static void answerCamera(Activity act, File picture) throws Exception {
        ShadowActivity.IntentForResult camera = started(act, MediaStore.ACTION_IMAGE_CAPTURE);
        // The output URI's path is used as a local file path, so the app must pass a URI whose
        // path names a file.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The data is null because the picture is already at EXTRA_OUTPUT.
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** The phone's photo album (MediaStore): the camera app has saved these pictures in DCIM/Camera. */
    static void phoneAlbum(Activity act, File... pictures) throws Exception {
        ContentResolver resolver = act.getContentResolver();
        for (File picture : pictures) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
            // Inserting creates the MediaStore row; its DATA column then gives the file path that
            // goes with it.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (Cursor row = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
                row.moveToFirst();
                File file = new File(row.getString(0));
                // The parent directory may not exist yet, so it is made before the copy.
                file.getParentFile().mkdirs();
                // The copy does not replace an existing file, so the names in one call must
                // differ.
                Files.copy(picture.toPath(), file.toPath());
            }
        }
    }

    /** The size of the picture the stand-in serves at that address, "width x height". */
    static String size(String url) throws Exception {
        // ImageIO.read returns null for data it cannot decode, which makes the next line throw.
        BufferedImage picture = ImageIO.read(new URL(url));
        return picture.getWidth() + "x" + picture.getHeight();
    }

    /** A real JPEG file of that size. */
    static File jpeg(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // An oval over a black background, so the picture is not one flat colour.
        image.getGraphics().fillOval(width / 4, height / 4, width / 2, height / 2);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
