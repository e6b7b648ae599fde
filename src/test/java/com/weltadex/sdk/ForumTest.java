/*
 * Robolectric tests of the forum tab: users add topics, follow and answer them, and act on
 * comments through the bottom sheet each comment opens, while the topic list pages as it is
 * scrolled. Users are switched against the same server so one user's topics and comments are
 * checked from another's side. The list is refreshed by calling the SwipeRefreshLayout listener
 * directly, and reports are read back from the server's records. One test clears Android's and
 * Session's static caches so that hidden comments must survive a relaunch.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltadex.sdk.fragments.ModalBottomSheet;
import com.weltadex.sdk.fragments.detailFragment;
import com.weltadex.sdk.fragments.addTopicFragment;
import com.weltadex.sdk.fragments.topicDetailFragment;
import com.weltadex.sdk.fragments.topicListFragment;
import com.weltadex.sdk.util.Session;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ForumTest extends AppTest {

    /**
     * Anna's new topic closes the add screen and shows after a refresh; Marco sees it, finds the
     * followed category empty until he follows it, then reads and answers it.
     */
    @Test
    public void aTopicOneUserAddsIsSeenFollowedAndAnsweredByAnother() {
        signIn("anna@example.com", "demo1234");
        addTopic("Flea markets in Berlin", "Which one opens earliest on Sunday?");
        // A null find means submitting removed the add screen.
        assertNull(find(addTopicFragment.class));
        pullToRefresh();
        assertTrue(shows("Flea markets in Berlin"));

        switchUser("marco@example.com");
        openForum();
        assertTrue(shows("Flea markets in Berlin"));
        category("Followed topics");
        assertTrue(shows("No followed were found ..."));
        assertTrue(shows("Forum: Followed Topics"));
        assertFalse(shows("Flea markets in Berlin"));
        category("Latest");
        click("Follow");
        category("Followed topics");
        // the followed list, as the server answers it, holds the topic with its button in the followed style
        assertEquals(act.getColor(R.color.white), textView("Follow").getCurrentTextColor());

        click("Flea markets in Berlin");
        waitFor(topicDetailFragment.class);
        assertTrue(shows("Which one opens earliest on Sunday?"));
        type(R.id.editmessage, "Mauerpark, around eight.");
        click(R.id.send);
        assertTrue(shows("Mauerpark, around eight."));
    }

    @Test
    public void eachActionOnACommentReachesItsResult() throws Exception {
        signIn("anna@example.com", "demo1234");
        addTopic("Night trains", "Worth it?");
        pullToRefresh();
        openTopic("Night trains");
        type(R.id.editmessage, "Only with a sleeper.");
        click(R.id.send);

        switchUser("marco@example.com");
        openForum();
        openTopic("Night trains");
        type(R.id.editmessage, "And earplugs.");
        click(R.id.send);
        commentAction("Only with a sleeper.", R.id.btnSaveUser);
        commentAction("Only with a sleeper.", R.id.btnSeeProfile);
        waitFor(detailFragment.class);
        assertTrue(shows("Anna"));
        // the profile, as the server answers it, is among the saved ones
        assertEquals(act.getColor(R.color.white), ((TextView) view(R.id.favorite)).getCurrentTextColor());
        act.onBackPressed();
        settle();

        commentAction("Only with a sleeper.", R.id.btnReport);
        click("Violence");
        // The report reaches the server with the lower-case reportType violence.
        JSONObject report = server.records("reportComment").get(0);
        assertEquals("violence", report.optString("reportType"));

        commentAction("Only with a sleeper.", R.id.btnHide);
        assertFalse(shows("Only with a sleeper."));
        // Marco's own comment must show exactly once after the row above it is hidden.
        assertEquals(1, Collections.frequency(texts(), "And earplugs."));
        // the row that moved up acts on its own comment
        commentAction("And earplugs.", R.id.btnHide);
        click(R.id.back);
        openTopic("Night trains");
        assertTrue(shows("Worth it?"));
        assertFalse(shows("Only with a sleeper."));

        // the second hidden comment outlives the app's process, whose preferences are read again from their file
        controller.pause().stop().destroy();
        // ContextImpl's preferences cache and Session's _instanta and hiddenComments statics would
        // otherwise keep the state in memory across the destroy; set to null, they have to be
        // rebuilt.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);
        ReflectionHelpers.setStaticField(Session.class, "_instanta", null);
        ReflectionHelpers.setStaticField(Session.class, "hiddenComments", null);
        launch();
        openForum();
        openTopic("Night trains");
        assertTrue(shows("Worth it?"));
        assertFalse(shows("And earplugs."));
    }

    @Test
    public void pagingStartsAgainAfterAShortPageWhenPageOneIsAskedAnew() throws Exception {
        for (int i = 1; i <= 27; i++) {
            postAs("marco@example.com", "forum", new JSONObject().put("type", "topic").put("title", "Topic " + i));
        }
        signIn("anna@example.com", "demo1234");
        openForum();
        // 27 topics below the header row: the first page and the last, short one
        assertEquals(28, scrollToEnd());
        pullToRefresh();
        assertEquals(28, scrollToEnd());
        category("Followed topics");
        category("Latest");
        assertEquals(28, scrollToEnd());
    }

    // ---- helpers ----

    private void category(String name) {
        click(R.id.btnmenu);
        click(name);
    }

    /** Scrolls the topic list to its last row until no more rows come, then back up; returns the rows shown. */
    private int scrollToEnd() {
        RecyclerView list = (RecyclerView) view(R.id.topiclist);
        int rows;
        do {
            rows = list.getAdapter().getItemCount();
            // Showing the last row is what asks for the next page; the loop ends when settling
            // adds no rows.
            list.scrollToPosition(rows - 1);
            settle();
        } while (list.getAdapter().getItemCount() > rows);
        // Back to the top, so the header and the first topics are on screen for later clicks.
        list.scrollToPosition(0);
        settle();
        return rows;
    }

    private void pullToRefresh() {
        SwipeRefreshLayout pull = (SwipeRefreshLayout) view(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        settle();
    }

    private void openTopic(String title) {
        click(title);
        waitFor(topicDetailFragment.class);
    }

    /** Taps the comment and one button of the sheet of actions that opens on it. */
    private void commentAction(String comment, int button) {
        click(comment);
        ModalBottomSheet sheet = waitFor(ModalBottomSheet.class);
        // The button is looked up in the sheet's own view rather than the activity's.
        sheet.getView().findViewById(button).performClick();
        settle();
    }

    /**
     * The forum is the tab at index 2.
     */
    private void openForum() {
        openTab(2);
        waitFor(topicListFragment.class);
    }

    /**
     * Ends wherever submitting leads; callers refresh the list themselves to see the topic.
     */
    private void addTopic(String title, String content) {
        openForum();
        click(R.id.addtopic);
        waitFor(addTopicFragment.class);
        type(R.id.topic, title);
        type(R.id.content, content);
        click(R.id.submit);
    }
}
