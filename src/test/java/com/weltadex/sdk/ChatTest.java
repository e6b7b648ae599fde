/*
 * Robolectric tests drive the chat screens as several users: they favourite a profile, send texts
 * and a camera photo, pass push tokens and messages to the app's push service, and check the
 * contact lists and the chat screen. One test plays both ends of a conversation by switching users
 * against the same server, and calls settle or waitFor after each action so background replies
 * land before any assertion. Pushes the app sends are read back from the server's records, then
 * handed back in as incoming RemoteMessages or as launch Intent extras.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.weltadex.sdk.fragments.chatMessageFragment;
import com.weltadex.sdk.fragments.detailFragment;
import com.weltadex.sdk.fragments.fullscreenFragment;
import com.weltadex.sdk.fragments.searchResultFragment;
import com.weltadex.sdk.util.FirebasePush;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ChatTest extends AppTest {

    /**
     * Addresses the tests sign in or switch users with; every sign-in in this class uses the
     * password demo1234.
     */
    private static final String ANNA = "anna@example.com";
    private static final String MARCO = "marco@example.com";
    private static final String JAMES = "james@example.com";

    /**
     * Anna favourites Marco, sends him a text and a photo, and the text must go out as a push to
     * Marco's registered token. Marco then sees one unread on the chat tab, and the replayed push
     * shows a banner whose tap opens Anna's chat with both the text and the photo. The same push
     * data as Intent extras for a fresh MainAct must also open the chat.
     */
    @Test
    public void aContactGetsATextAndAPhotoAndTheirPushOpensTheChat() throws Exception {
        signIn(ANNA, "demo1234");
        saveProfile("Marco");

        // Marco's token has to reach the server before Anna sends, since the push record is
        // checked for it; settle lets that request finish.
        switchUser(MARCO);
        pushService().onNewToken("marco-phone");
        settle();

        switchUser(ANNA);
        openTab(1);
        // saved at sign-in from the favourites the server keeps
        assertTrue(shows("Marco"));
        contacts("Favorites");
        click("Marco");
        waitFor(chatMessageFragment.class);
        type(R.id.editmessage, "Hi Marco!");
        click(R.id.send);
        // The first push record belongs to this text; its token and body are what Marco's phone is
        // sent.
        JSONObject push = server.records("push").get(0);
        assertEquals("marco-phone", push.getString("token"));
        assertEquals("Hi Marco!", push.getJSONObject("data").getString("body"));
        // The photo goes after the text and is checked later as a Bitmap tag on Marco's side.
        takePhoto();

        switchUser(MARCO);
        // The chat tab's custom view is searched for a view showing "1"; exactly one must match.
        ArrayList<View> badge = new ArrayList<>();
        ((TabLayout) view(R.id.tab)).getTabAt(1).getCustomView().findViewsWithText(badge, "1", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, badge.size());
        // the chat tab visited, then left, before the push comes
        openTab(1);
        openTab(0);
        // RemoteMessage data and Intent extras both take strings, so the push's data object is
        // flattened into a string map first.
        Map<String, String> data = data(push);
        pushService().onMessageReceived(new RemoteMessage.Builder("marco-phone").setData(data).build());
        settle();
        assertTrue(shows("Hi Marco!"));
        click(R.id.pushlayout);
        waitFor(chatMessageFragment.class);
        assertEquals("Anna", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(shows("Hi Marco!"));
        View photo = view(R.id.attachimage);
        // The attachment view carries the decoded photo as its tag, so a Bitmap there shows the
        // image arrived.
        assertTrue(photo.getTag() instanceof Bitmap);
        photo.performClick();
        assertNotNull(waitFor(fullscreenFragment.class));

        // the push tapped in the tray while the app is closed
        controller.pause().stop().destroy();
        Intent tapped = new Intent(act, MainAct.class);
        data.forEach(tapped::putExtra);
        // The new controller and activity replace the old fields so later helpers work on the
        // relaunched app.
        controller = Robolectric.buildActivity(MainAct.class, tapped).setup();
        act = controller.get();
        assertNotNull(waitFor(chatMessageFragment.class));
    }

    /**
     * Marco, just favourited, shows under Favorites only; the unread and followed lists each load
     * their own rows.
     */
    @Test
    public void eachContactListShowsItsOwnRows() {
        signIn(ANNA, "demo1234");
        saveProfile("Marco");
        openTab(1);
        contacts("Favorites");
        assertTrue(shows("Marco"));
        contacts("Unread messages");
        assertFalse(shows("Marco"));
        contacts("Followed");
        assertFalse(shows("Marco"));
    }

    /**
     * A push to two tokens, one of which no device registered: only marco-phone yields a push
     * record, and gone-phone must be removed from the backend.
     */
    @Test
    public void aTokenThePushServiceRejectsIsDeletedFromTheBackend() throws Exception {
        signIn(MARCO, "demo1234");
        pushService().onNewToken("marco-phone");
        settle();
        FirebasePush.pushMessage("Hi", "Anna", "1", new ArrayList<>(Arrays.asList("gone-phone", "marco-phone")));
        settle();
        assertEquals("marco-phone", server.records("push").get(0).getString("token"));
        assertTokenDeleted("gone-phone");
    }

    /**
     * Clara writes twice and Sophie once to James; each sender must appear once in the default
     * list and in the unread list, Sophie first, since she wrote last.
     */
    @Test
    public void theContactListsShowEachContactOnce() throws Exception {
        // James's numeric id from the server's user JSON is the to_id that write posts.
        int james = server.userJson(JAMES).getInt("id");
        write("clara@example.com", james, "Hello James", "Are you free on Friday?");
        write("sophie@example.com", james, "Hi!");
        signIn(JAMES, "demo1234");
        openTab(1);
        List<String> contacts = Arrays.asList("Sophie", "Clara");
        assertEquals(contacts, names(R.id.chatgrouplist));
        contacts("Unread messages");
        assertEquals(contacts, names(R.id.chatgrouplist));
    }

    /**
     * Sophie writes only after David has signed in, so her chat is reached from the push alone,
     * through the userid it carries.
     */
    @Test
    public void aPushFromSomeoneNotYetAContactOpensTheirChat() throws Exception {
        int david = server.userJson("david@example.com").getInt("id");
        write("clara@example.com", david, "Hello David");
        signIn("david@example.com", "demo1234");
        write("sophie@example.com", david, "Climbing on Saturday?");
        String sophie = String.valueOf(server.userJson("sophie@example.com").getInt("id"));
        // The push is built by hand with Sophie's id turned into a string, since RemoteMessage
        // data is a map of strings.
        pushService().onMessageReceived(new RemoteMessage.Builder("david-phone").setData(Map.of(
                "title", "Sophie", "body", "Climbing on Saturday?", "userid", sophie, "type", "chat")).build());
        settle();
        click(R.id.pushlayout);
        waitFor(chatMessageFragment.class);
        assertEquals("Sophie", ((TextView) view(R.id.title)).getText().toString());
        assertTrue(shows("Climbing on Saturday?"));
    }

    /**
     * Two texts written back to back reach the open chat in one poll and must follow the first
     * message in the order they were sent.
     */
    @Test
    public void messagesThatArriveInOnePollShowInTheOrderSent() throws Exception {
        int clara = claraOpensSophiesChat("Brunch this weekend?");
        write("sophie@example.com", clara, "Sunday it is.", "I'll bring croissants.");
        // Waiting for the last of the two texts means the whole poll has been applied.
        waitUntil("the poll", () -> shows("I'll bring croissants."));
        List<String> shown = texts();
        assertTrue(shown.indexOf("Brunch this weekend?") < shown.indexOf("Sunday it is."));
        assertTrue(shown.indexOf("Sunday it is.") < shown.indexOf("I'll bring croissants."));
    }

    /**
     * Reopening the chat must show its single message once, not once from the cache and once from
     * the server.
     */
    @Test
    public void aMessageReadSinceTheChatWasOpenedShowsOnceWhenItOpensAgain() throws Exception {
        claraOpensSophiesChat("Brunch this weekend?");
        click(R.id.back);
        // the cached copy is still unread, the server's is read now
        click("Sophie");
        waitFor(chatMessageFragment.class);
        assertEquals(1, ((ListView) view(R.id.chatmessagelist)).getCount());
    }

    /**
     * A late reply for a list no longer picked must leave the rows of the current list alone.
     */
    @Test
    public void aListsReplyThatComesAfterAnotherListIsPickedLeavesItsRows() {
        signIn(ANNA, "demo1234");
        saveProfile("Marco");
        openTab(1);
        // the followed list picked before the favourites' reply, which holds Marco
        view(R.id.btnmenu).performClick();
        textView("Favorites").performClick();
        view(R.id.btnmenu).performClick();
        textView("Followed").performClick();
        // Settling only after both picks lets the favourites' reply arrive once Followed is
        // already chosen.
        settle();
        assertFalse(shows("Marco"));
    }

    // ---- helpers ----

    /** Sophie writes to Clara, who signs in and opens Sophie's chat; gives Clara's id. */
    private int claraOpensSophiesChat(String text) throws Exception {
        int clara = server.userJson("clara@example.com").getInt("id");
        write("sophie@example.com", clara, text);
        signIn("clara@example.com", "demo1234");
        openTab(1);
        click("Sophie");
        waitFor(chatMessageFragment.class);
        // The id lets callers write more messages to Clara while her chat with Sophie is open.
        return clara;
    }

    /**
     * Picks a contact list by its menu label: the menu button opens the choices, then the label is
     * clicked.
     */
    private void contacts(String list) {
        click(R.id.btnmenu);
        click(list);
    }

    /** Takes a photo with the chat's camera: grants what it asks, then answers with a JPEG where it points. */
    private void takePhoto() throws Exception {
        click(R.id.camera);
        ShadowActivity shadow = shadowOf(act);
        // The camera button asks for permissions first; they are granted on the application and
        // the result replayed to the activity.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        shadowOf(act.getApplication()).grantPermissions(asked.requestedPermissions);
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        settle();
        // The capture Intent started for a result holds the output Uri where the app expects the
        // photo.
        Intent camera = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A blank 64x48 JPEG written to that path plays the picture the camera would have taken.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        // RESULT_OK with no data Intent, so the app must read the photo from the output Uri it
        // chose.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        settle();
    }

    /**
     * Copies every key of the push's data object into a map for setData and putExtra.
     */
    private static Map<String, String> data(JSONObject push) throws Exception {
        JSONObject data = push.getJSONObject("data");
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        return map;
    }

    /**
     * Builds and creates a fresh instance of the app's push service on each call, so each token or
     * message goes to a new service object.
     */
    private pushService pushService() {
        return Robolectric.buildService(pushService.class).create().get();
    }

    /** Sends those texts to that user from another user's phone, one message each. */
    private void write(String from, int to, String... texts) throws Exception {
        for (String text : texts) {
            // Each text is its own POST to messages as the sender, so several texts make as many
            // messages, in order.
            postAs(from, "messages", new JSONObject().put("to_id", to).put("text", text));
        }
    }

    /** Marks a profile of the search results as a favourite. */
    private void saveProfile(String name) {
        // The search button lists profiles; the named one is then opened by its text.
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        click(name);
        waitFor(detailFragment.class);
        click(R.id.favorite);
    }
}
