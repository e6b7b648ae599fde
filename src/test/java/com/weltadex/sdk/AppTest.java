/*
 * Base for UI tests that run MainAct under Robolectric against a BackendServer on local port 8765.
 * Before each test it starts and resets the server and clears the app's static state, so no
 * session, database, fragment host or album cache leaks between tests. Each action (click, tab
 * change, launch) ends with settle(), which runs the main looper until Session's Volley queue
 * stays empty. Views are found by id or by shown text, searching from the most recently added
 * fragment.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.weltadex.sdk.fragments.baseFragment;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DBWrapper;
import com.weltadex.sdk.util.DeviceImageManager;
import com.weltadex.sdk.util.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app from MainAct, as its host does, against the backend stand-in, and drives it through
 * its screens: waiting for the replies, finding and clicking views by their text or id.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected ActivityController<MainAct> controller;
    protected MainAct act;

    @Before
    public void startBackend() {
        // post() below connects to this same port, so the app and the test's direct calls reach
        // one server.
        server = BackendServer.start(8765);
        // Resets the server so each test begins from its initial accounts and empty records.
        server.reset();
        // the app keeps these in statics, which outlive a test in Robolectric's sandbox
        ReflectionHelpers.setStaticField(Session.class, "_instanta", null);
        ReflectionHelpers.setStaticField(Session.class, "hiddenComments", null);
        ReflectionHelpers.setStaticField(DBWrapper.class, "_instance", null);
        ReflectionHelpers.setStaticField(baseFragment.class, "act", null);
        // The device album lists are static too, so albums read in one test would otherwise show
        // in the next.
        DeviceImageManager.phoneAlbums.clear();
        DeviceImageManager.albumsNames.clear();
        DeviceImageManager.currentAlbum = null;
        // Lets MainAct initialise Firebase again in this test's sandbox.
        FirebaseApp.clearInstancesForTest();
        ConfigSdk.firebaseToken = null;
    }

    @After
    public void closeApp() {
        // Null when a test never launched the app.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainAct launch() {
        // setup() takes the activity through create, start, resume and visible; settle then waits
        // for the requests it sends at startup.
        controller = Robolectric.buildActivity(MainAct.class).setup();
        act = controller.get();
        settle();
        return act;
    }

    /** Signs in through the login screen and waits for the main screen. */
    protected MainAct signIn(String email, String password) {
        launch();
        click("Sign in");
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.join);
        assertNotNull(waitFor(com.weltadex.sdk.fragments.mainFragment.class));
        return act;
    }

    /** Leaves the app as a sign-out leaves the device, then signs in as another user. */
    protected void switchUser(String email) {
        // Clears the stored sign-in before destroying the activity, so the next launch opens the
        // login screen.
        Session.clearPreferences();
        controller.pause().stop().destroy();
        signIn(email, "demo1234");
    }

    protected void openTab(int index) {
        ((TabLayout) view(R.id.tab)).getTabAt(index).view.performClick();
        settle();
    }

    /** The backend's last device-token call was the DELETE of that token. */
    protected void assertTokenDeleted(String token) throws Exception {
        List<JSONObject> tokens = server.records("device-token");
        // Throws if no device-token call was ever recorded, failing the test.
        JSONObject last = tokens.get(tokens.size() - 1);
        assertEquals("DELETE", last.getString("method"));
        assertEquals(token, last.getString("firebase"));
    }

    /** Signs in to the stand-in as another user's phone would and makes one POST there. */
    protected void postAs(String email, String endpoint, JSONObject body) throws Exception {
        JSONObject login = new JSONObject().put("email", email).put("password", "demo1234").put("site_id", 1970);
        // The login reply's user.authkey goes into the X-Auth-Key header, the same header
        // ApiRequest sends, so the server treats the post as that user's.
        String key = post("login", login, null).getJSONObject("user").getString("authkey");
        post(endpoint, body, key);
    }

    protected static JSONObject post(String endpoint, JSONObject body, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/" + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (key != null) {
            c.setRequestProperty("X-Auth-Key", key);
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws from getInputStream on an error status, so a refused call fails
        // the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The names of the rows of that list, scrolled through to its end like a user. */
    protected List<String> names(int listId) {
        RecyclerView list = (RecyclerView) view(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first makes the RecyclerView bind a holder for the row before it is read.
            list.scrollToPosition(i);
            settle();
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            // Rows without a name view, such as headers, are skipped, so the result can be shorter
            // than the item count.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Lets the main looper run until no request is in flight for a while. */
    protected void settle() {
        int quiet = 0;
        // The loop ends once four checks in a row find no request in flight, or after 600 rounds
        // of about 20 ms. For example, a reply that lands in round 3 ends the loop in round 7.
        // Reaching the cap does not fail the test.
        for (int i = 0; i < 600 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = inFlight() == 0 ? quiet + 1 : 0;
            sleep();
        }
        // A last idle runs whatever the final reply posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // Up to 500 checks about 20 ms apart. On timeout it fails and lists the texts on screen,
        // to show where the app stopped.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out waiting for " + what + "; the screen shows " + texts());
    }

    protected <T extends Fragment> T waitFor(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> find(type) != null);
        // Waits for the new fragment's own startup requests too, so its data is shown before the
        // test reads it.
        settle();
        return find(type);
    }

    /** The last added fragment of that class that is attached, or null. */
    protected <T extends Fragment> T find(Class<T> type) {
        List<Fragment> fragments = act.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            // A fragment that is added and has a view is on screen; removed fragments can linger
            // in the list and are skipped.
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The view with that id in the top screen: the last fragment added that holds one. */
    protected View view(int id) {
        List<Fragment> fragments = act.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            View root = fragments.get(i).getView();
            // Roots that are not shown are skipped, so a screen covered by a later fragment never
            // answers for an id both contain.
            View v = root == null || !root.isShown() ? null : root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        // Falls back to the activity for views outside any fragment. A missing id fails with the
        // resource's name.
        View v = act.findViewById(id);
        assertNotNull("no view " + act.getResources().getResourceEntryName(id), v);
        return v;
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Clicks the last shown view with that text, or its nearest clickable parent. */
    protected void click(String text) {
        View v = textView(text);
        // Labels inside rows or buttons are often not clickable, so the click goes to the closest
        // clickable ancestor.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    protected void type(int id, String text) {
        EditText field = (EditText) view(id);
        field.requestFocus();
        field.setText(text);
        // Runs posted work once but does not wait for requests, unlike click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected TextView textView(String text) {
        List<TextView> found = new ArrayList<>();
        collect(act.getWindow().getDecorView(), text, found);
        if (found.isEmpty()) {
            fail("\"" + text + "\" is not shown; the screen shows " + texts());
        }
        // Takes the last match in depth-first order, which for stacked fragments is the one added
        // last.
        return found.get(found.size() - 1);
    }

    protected boolean shows(String text) {
        List<TextView> found = new ArrayList<>();
        collect(act.getWindow().getDecorView(), text, found);
        return !found.isEmpty();
    }

    protected List<String> texts() {
        List<TextView> found = new ArrayList<>();
        collect(act.getWindow().getDecorView(), null, found);
        List<String> out = new ArrayList<>();
        for (TextView t : found) {
            out.add(t.getText().toString());
        }
        return out;
    }

    private static void collect(View v, String text, List<TextView> found) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (!v.isShown()) {
            return;
        }
        // Empty texts are never collected; a null text collects every non-empty one, which texts()
        // relies on.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0
                && (text == null || ((TextView) v).getText().toString().equals(text))) {
            found.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    private int inFlight() {
        // Reads Session's Volley queue and its set of current requests by reflection. There is no
        // queue before the first request, which counts as none in flight.
        Object queue = ReflectionHelpers.getField(Session.getSharedInstance(), "myqueue");
        if (queue == null) {
            return 0;
        }
        Set<?> current = ReflectionHelpers.getField(queue, "mCurrentRequests");
        // Volley's network threads finish requests off the main thread, so the set is read under
        // its own lock.
        synchronized (current) {
            return current.size();
        }
    }

    private static void sleep() {
        try {
            // Gives the network threads and the server time to answer between looper runs. An
            // interrupt is rethrown unchecked so callers need no throws clause.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
