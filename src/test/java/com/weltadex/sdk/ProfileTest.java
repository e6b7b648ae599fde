/*
 * Robolectric tests of profile editing: they fill each edit screen, take and crop a profile photo,
 * add and delete album photos through the photo picker, use the edit screen's menu, and check both
 * the server's stored profile and album and what the screens show. WizardTest's static helpers
 * supply JPEGs, fill the phone album and answer the camera and permission prompts. The strip
 * helper turns the photo strip into labels so its order can be compared, and camera and file
 * permissions are granted up front wherever a test is not about asking for them.
 */
package com.weltadex.sdk;

import static com.weltadex.sdk.WizardTest.answerCamera;
import static com.weltadex.sdk.WizardTest.answerPermissions;
import static com.weltadex.sdk.WizardTest.jpeg;
import static com.weltadex.sdk.WizardTest.phoneAlbum;
import static com.weltadex.sdk.WizardTest.select;
import static com.weltadex.sdk.WizardTest.size;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.fragments.editProfileFragment;
import com.weltadex.sdk.fragments.multipleSelectFragment;
import com.weltadex.sdk.fragments.pageFragment;
import com.weltadex.sdk.fragments.profileAboutFragment;
import com.weltadex.sdk.fragments.profileBioFragment;
import com.weltadex.sdk.fragments.profileLocationFragment;
import com.weltadex.sdk.fragments.profileMatchFragment;
import com.weltadex.sdk.fragments.scrollLoginFragment;
import com.weltadex.sdk.fragments.settingsFragment;
import com.weltadex.sdk.fragments.sugestionFragment;
import com.weltadex.sdk.fragments.wizardNicknameFragment;
import com.weltadex.sdk.util.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class ProfileTest extends AppTest {

    @Test
    public void aUserChangesEveryFieldSetsACroppedPhotoAndKeepsOneOfTwoNewAlbumPhotos() throws Exception {
        // Granted first so no permission prompt stops the camera or the photo library.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WizardTest.CAMERA_AND_FILES);
        editProfile();
        phoneAlbum(act, jpeg("lake.jpg", 800, 600), jpeg("city.jpg", 640, 480));

        click(R.id.editabout);
        waitFor(profileAboutFragment.class);
        type(R.id.name, "Anna Maria");
        type(R.id.about, "Architect and keen cook.");
        click(R.id.update);

        click(R.id.editbio);
        waitFor(profileBioFragment.class);
        // Couple with ages 34 and 31 is later checked as gender couple with he and she ages.
        select((Spinner) view(R.id.matchtype), "Couple");
        select((Spinner) view(R.id.hisyear), "34");
        select((Spinner) view(R.id.heryear), "31");
        click(R.id.update);

        click(R.id.editlooking);
        waitFor(profileMatchFragment.class);
        select((Spinner) view(R.id.matchtype), "Male");
        type(R.id.idealmatch, "A man who cooks.");
        click(R.id.update);

        click(R.id.editlocation);
        waitFor(profileLocationFragment.class);
        // Focusing the location field opens the suggestion screen where the place is typed.
        view(R.id.location).requestFocus();
        waitFor(sugestionFragment.class);
        type(R.id.txtsugestion, "Vie");
        waitUntil("the place suggestions", () -> shows("Vienna, Austria"));
        click("Vienna, Austria");
        click(R.id.update);

        // No profile image yet, so a drawable afterwards comes from the crop.
        assertNull(((ImageView) view(R.id.imageProfile)).getDrawable());
        click(R.id.profilephoto);
        click("Take photo");
        answerCamera(act, jpeg("me.jpg", 800, 1000));
        settle();
        click(R.id.crop);
        assertNotNull(((ImageView) view(R.id.imageProfile)).getDrawable());

        RecyclerView photos = photoLibrary();
        // Tapping both rows ticks both photos for upload.
        photos.getChildAt(0).performClick();
        photos.getChildAt(1).performClick();
        click(R.id.done);
        // the strip: the Add button, the profile photo, then the album
        LinearLayout strip = (LinearLayout) view(R.id.scrollPictures);
        waitUntil("both new photos in the strip", () -> strip.getChildCount() == 4);
        // The last slot's photo is kept; the one before it is opened and deleted.
        int kept = ((Image) strip.getChildAt(3).getTag()).photoId;
        strip.getChildAt(2).performClick();
        settle();
        click(R.id.delete);

        JSONArray album = server.albumJson("anna@example.com");
        assertEquals(1, album.length());
        assertEquals(kept, album.getJSONObject(0).getInt("id"));
        assertEquals(Arrays.asList("Add", "profile", "photo " + kept), strip(strip));
        JSONObject profile = server.userJson("anna@example.com").getJSONObject("profile");
        assertEquals("Anna Maria", profile.getString("name"));
        assertEquals("Architect and keen cook.", profile.getString("about"));
        assertEquals("couple", profile.getString("gender"));
        assertEquals(34, profile.getJSONObject("types").getJSONObject("he").getInt("age"));
        assertEquals(31, profile.getJSONObject("types").getJSONObject("she").getInt("age"));
        assertEquals("male", profile.getString("match_with"));
        assertEquals("A man who cooks.", profile.getString("match_about"));
        assertEquals("Vienna, Austria", profile.getString("location"));
        // The 800x1000 photo is stored cropped to 800x800.
        assertEquals("800x800", size(profile.getString("image_src")));
        assertEquals("Anna Maria", ((TextView) view(R.id.name)).getText().toString());
        assertEquals("Male", ((TextView) view(R.id.looking)).getText().toString());
        assertEquals("Vienna, Austria", ((TextView) view(R.id.location)).getText().toString());
    }

    /** G7, G8: without the permission the camera is asked for first, and opens once it is allowed. */
    @Test
    public void takingAProfilePhotoAsksForTheCameraFirstThenOpensIt() throws Exception {
        editProfile();
        click(R.id.profilephoto);
        click("Take photo");
        answerPermissions(act, true);
        settle();
        answerCamera(act, jpeg("me.jpg", 600, 600));
        settle();
        assertTrue(view(R.id.croppingView).isShown());
    }

    /** The photo picker: unticking a photo lowers the count on Done, and the album list opens again once closed. */
    @Test
    public void thePickerCountsAnUntickedPhotoAndItsAlbumListOpensAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WizardTest.CAMERA_AND_FILES);
        editProfile();
        phoneAlbum(act, jpeg("lake.jpg", 800, 600), jpeg("city.jpg", 640, 480));
        RecyclerView photos = photoLibrary();
        View picker = waitFor(multipleSelectFragment.class).getView();
        photos.getChildAt(0).performClick();
        // Two taps on the same photo tick then untick it, leaving a count of zero.
        photos.getChildAt(0).performClick();
        assertEquals("Done (0)", ((TextView) picker.findViewById(R.id.done)).getText().toString());

        RecyclerView albums = picker.findViewById(R.id.listAlbums);
        albums.getChildAt(0).performClick();
        // After an album is picked, three taps on the folder button show, hide and show the album
        // list again.
        click(R.id.folder);
        click(R.id.folder);
        click(R.id.folder);
        assertTrue(albums.isShown());
    }

    /** An album upload that succeeds leaves the upload group, so a later one that fails still ends the spinner. */
    @Test
    public void aFailedAlbumUploadAfterAGoodOneStillEndsTheSpinner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WizardTest.CAMERA_AND_FILES);
        editProfile();
        phoneAlbum(act, jpeg("lake.jpg", 800, 600), jpeg("city.jpg", 640, 480));
        LinearLayout strip = (LinearLayout) view(R.id.scrollPictures);
        uploadFirstPhoneImage();
        waitUntil("the new photo in the strip", () -> strip.getChildCount() == 3);

        // Stopping the server makes the second upload fail.
        server.stop();
        uploadFirstPhoneImage();
        // The failure shows in the ApiRequest log tag as an entry starting with photos.
        waitUntil("the failed upload", () -> ShadowLog.getLogsForTag("ApiRequest").stream()
                .anyMatch(log -> log.msg.startsWith("photos")));
        settle();
        assertFalse(act.findViewById(R.id.progressView).isShown());
    }

    @Test
    public void theMenuOpensTermsPrivacySettingsAndTheWizardAndLogsOut() {
        editProfile();
        click(R.id.btnmenu);
        click(R.id.termsofservice);
        assertTrue(page().contains("Terms of use"));
        assertTrue(shows("Terms and conditions"));
        click(R.id.back);
        click(R.id.btnmenu);
        click(R.id.privacypolicy);
        assertTrue(page().contains("<h2>Privacy</h2>"));
        click(R.id.back);

        click(R.id.btnmenu);
        click(R.id.accountsettings);
        assertNotNull(waitFor(settingsFragment.class));
        click(R.id.back);
        click(R.id.btnmenu);
        click(R.id.welcomewizard);
        assertNotNull(waitFor(wizardNicknameFragment.class));
        click(R.id.back);
        click(R.id.btnmenu);
        click(R.id.logout);
        assertNotNull(waitFor(scrollLoginFragment.class));
    }

    /** A '#' or '%' in a page, as in a colour or a share, reaches the web view as html, not as URL data. */
    @Test
    public void aPageWithAHashAndAPercentSignIsGivenWhole() throws Exception {
        String html = "<p style=\"color:#b03060\">Up to 100% of the members</p><p>answer within a day.</p>";
        ((JSONObject) ReflectionHelpers.getField(ReflectionHelpers.getField(server, "api"), "pages")).put("terms", html);
        editProfile();
        click(R.id.btnmenu);
        click(R.id.termsofservice);
        // The html must come back exactly as stored, character for character.
        assertEquals(html, page());
    }

    /** Signs in as Anna and opens the edit screen from the search tab's profile icon. */
    protected void editProfile() {
        signIn("anna@example.com", "demo1234");
        click(R.id.profile);
        waitFor(editProfileFragment.class);
    }

    /** Opens the photo library from the edit screen and gives its list once the phone album's two photos show. */
    protected RecyclerView photoLibrary() {
        click(R.id.addphoto);
        click("Photo library");
        RecyclerView photos = waitFor(multipleSelectFragment.class).getView().findViewById(R.id.listImages);
        // Waits for exactly two rows, the two photos every caller puts in the phone album.
        waitUntil("the album's photos", () -> photos.getChildCount() == 2);
        return photos;
    }

    /** Picks the phone album's first photo for the album through the photo library. */
    protected void uploadFirstPhoneImage() {
        // Ticks the first row and confirms with Done, which starts the upload.
        photoLibrary().getChildAt(0).performClick();
        click(R.id.done);
    }

    /** What the photo strip shows, child by child. */
    protected static List<String> strip(LinearLayout strip) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // Children tagged with an Image are photos, labelled profile when isProfile is 1 or by
            // photo id; any other child is read as a TextView label, such as Add.
            Image image = child.getTag() instanceof Image ? (Image) child.getTag() : null;
            shown.add(image == null ? ((TextView) child).getText().toString()
                    : image.isProfile == 1 ? "profile" : "photo " + image.photoId);
        }
        return shown;
    }

    /** The html the page screen's web view was given, as html. */
    protected String page() {
        WebView web = waitFor(pageFragment.class).getView().findViewById(R.id.web);
        // Robolectric's shadow records the last loadDataWithBaseURL call, so this gives the html
        // exactly as passed.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
