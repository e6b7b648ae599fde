/*
 * Checks app start with no auth key stored: the login screen lists the server's demo profiles and
 * offers sign-in, and every file under src/main/res/layout inflates against the launched activity.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.fragments.scrollLoginFragment;

import java.io.File;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void withoutAnAuthKeyTheLoginScreenShowsTheBackendsProfiles() {
        launch();
        scrollLoginFragment login = waitFor(scrollLoginFragment.class);
        RecyclerView list = login.getView().findViewById(R.id.loginlist);
        // the header row and the demo profiles of the backend stand-in
        assertTrue(list.getAdapter().getItemCount() > 5);
        assertTrue(shows("Sign in"));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        launch();
        LayoutInflater inflater = LayoutInflater.from(act);
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // The layout id is looked up by file name; a file with no matching resource gives id
            // 0, and inflating that throws.
            int id = act.getResources().getIdentifier(name, "layout", act.getPackageName());
            // The parent is passed with attachToRoot false, so the root's layout params resolve
            // without adding the view.
            assertNotNull(name, inflater.inflate(id, new FrameLayout(act), false));
        }
    }
}
