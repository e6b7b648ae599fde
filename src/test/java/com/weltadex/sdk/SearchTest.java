/*
 * Drives the signed-in app through its search tab against the server fixture. It covers the search
 * form, the paged result list and its category menu, a profile's detail page and photo gallery,
 * blocking and reporting, and the screens that stop a user without membership. Each test seeds the
 * server first with extra users, album photos, likes, comments or a membership flag, then signs in
 * and clicks from fragment to fragment. It waits for each fragment before touching its views. The
 * private helpers open a profile by scrolling the result list, check the newest flag record and
 * dismiss the membership screen, so the result list must already be showing before openProfile or
 * names is called.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.weltadex.sdk.fragments.blockuserFragment;
import com.weltadex.sdk.fragments.chatMessageFragment;
import com.weltadex.sdk.fragments.detailFragment;
import com.weltadex.sdk.fragments.editProfileFragment;
import com.weltadex.sdk.fragments.galeryImageFragment;
import com.weltadex.sdk.fragments.imageCommentFragment;
import com.weltadex.sdk.fragments.imageLikesFragment;
import com.weltadex.sdk.fragments.reportuserFragment;
import com.weltadex.sdk.fragments.searchResultFragment;
import com.weltadex.sdk.fragments.sugestionFragment;
import com.weltadex.sdk.fragments.vipFragment;
import com.weltadex.sdk.util.Profile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Search, browse profiles, a profile and its photos, block and report (issue 6: J7-J10, J17). */
public class SearchTest extends AppTest {

    @Test
    public void theFormIsFilledFromTheUserAndAPickedCityPutsTheNearestProfilesFirst() {
        signIn("anna@example.com", "demo1234");
        // Before any input, the form already holds values from the signed-in user: the type
        // searched for and the user's own city.
        assertEquals("Male", ((Spinner) view(R.id.type)).getSelectedItem());
        assertEquals("Berlin, Germany", ((EditText) view(R.id.location)).getText().toString());

        // Focusing the location field opens the suggestion fragment, where a typed prefix lists
        // matching places.
        view(R.id.location).requestFocus();
        waitFor(sugestionFragment.class);
        type(R.id.txtsugestion, "Pra");
        settle();
        // Picking a place closes the suggestion fragment and writes the place back into the form;
        // the next two assertions check both effects.
        click("Prague, Czech Republic");
        assertNull(find(sugestionFragment.class));
        assertEquals("Prague, Czech Republic", ((EditText) view(R.id.location)).getText().toString());

        // The results are now ordered by distance from the picked city rather than from the user's
        // own city.
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        // Prague, then Milan, then London
        assertEquals(Arrays.asList("David", "Marco", "James"), names());
    }

    @Test
    public void theListLoadsTheNextPageAtItsLastRowAndTheMenuSwitchesCategory() {
        // Thirty extra male profiles push the results past one page; with the three male demo
        // profiles, the list ends with 33 names.
        for (int i = 0; i < 30; i++) {
            server.addUser("man" + i + "@example.com", "pw", "Man " + i, "male", 30);
        }
        signIn("anna@example.com", "demo1234");
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        // 24 on the first page, 9 on the second: the last row of a page is an action banner
        assertEquals(33, names().size());

        openProfile("Marco");
        waitFor(detailFragment.class);
        // Back returns to the result list, whose menu button the category switch needs.
        act.onBackPressed();
        settle();
        click(R.id.btnmenu);
        click("I viewed");
        assertEquals("Viewed", ((TextView) view(R.id.title)).getText().toString());
        assertEquals(Arrays.asList("Marco"), names());
    }

    @Test
    public void aRefreshWhoseRequestFailsStopsTheSpinner() {
        signIn("anna@example.com", "demo1234");
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) view(R.id.pullToRefresh);
        // With the server stopped, the refresh request fails, which is the path under test.
        server.stop();
        // The listener is taken from the layout's private field and called directly in place of
        // the swipe gesture, so the app's own refresh handler runs.
        pull.setRefreshing(true); // as the user's pull does before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        settle();
        // The handler has to clear the spinner when the request fails too, not only when it
        // succeeds.
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void aProfileShowsItsDataAndPhotosAndFollowFavouriteAndChatReachTheirResult() throws Exception {
        // Two album photos, so the detail page shows exactly two thumbnails.
        addPhotos("marco@example.com", 2);
        signIn("anna@example.com", "demo1234");
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        openProfile("Marco");
        detailFragment detail = waitFor(detailFragment.class);
        // The header joins name and age with a comma.
        assertTrue(shows("Marco, 34"));
        assertTrue(shows("Milan, Italy"));
        assertEquals(2, ((ViewGroup) view(R.id.scrollPictures)).getChildCount());

        click(R.id.follow);
        click(R.id.favorite);
        click(R.id.shareOnEmail);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does; its text
        // is the profile link built from the viewed user's id.
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://profiles.example/profiles/" + detail.userid, share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.chat);
        assertNotNull(waitFor(chatMessageFragment.class));
        assertTrue(shows("Marco"));

        // The first back closes the chat and the second closes the detail page, leaving the result
        // list.
        act.onBackPressed();
        act.onBackPressed();
        settle();
        click(R.id.btnmenu);
        click("I follow");
        assertEquals(Arrays.asList("Marco"), names());
        click(R.id.btnmenu);
        click("My favorites");
        assertEquals(Arrays.asList("Marco"), names());
    }

    @Test
    public void aUsersPhotosPageLikeAndOpenTheirLikesAndComments() throws Exception {
        // The ids come back oldest first, so photos[2] is the newest photo.
        int[] photos = addPhotos("marco@example.com", 3);
        int marco = server.userJson("marco@example.com").getInt("id");
        // Marco has no profile picture, so his newest album photo comes first in the gallery
        postAs("sophie@example.com", "comments", new JSONObject().put("rel_type", "photo")
                .put("pair_id", marco).put("rel_id", photos[2]).put("text", "Lovely light"));
        signIn("anna@example.com", "demo1234");
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        openProfile("Marco");
        waitFor(detailFragment.class);
        ((ViewGroup) view(R.id.scrollPictures)).getChildAt(1).performClick();
        galeryImageFragment gallery = waitFor(galeryImageFragment.class);
        assertTrue(shows("2 / 3"));
        ((ViewPager) view(R.id.pager)).setCurrentItem(0);
        settle();
        assertTrue(shows("1 / 3"));
        assertTrue(shows("1 comment"));

        // A like from the signed-in user raises the counter to "1 like"; tapping the counter lists
        // the likers, among them the user who just liked.
        click(R.id.likes);
        assertTrue(shows("1 like"));
        click("1 like");
        waitFor(imageLikesFragment.class);
        assertTrue(shows("Anna"));
        // Back returns to the gallery, where the comment counter is still shown.
        act.onBackPressed();
        settle();
        click("1 comment");
        waitFor(imageCommentFragment.class);
        assertTrue(shows("Sophie"));
        assertTrue(shows("Lovely light"));
    }

    @Test
    public void blockFromAProfileAndReportFromAChatFlagTheUserAndGoBackToTheSearchTab() {
        signIn("anna@example.com", "demo1234");
        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        openProfile("Marco");
        // The user id is kept to match the pair_id of the flag record.
        int marco = waitFor(detailFragment.class).userid;
        click(R.id.btnmenu);
        click(R.id.btnblockuser);
        waitFor(blockuserFragment.class);
        // Blocking stores a flag with source "profile" and returns to the search tab; assertFlag
        // checks both.
        click(R.id.block);
        assertFlag(marco, "profile");

        click(R.id.btnsearch);
        waitFor(searchResultFragment.class);
        // A blocked profile drops out of the normal results and shows up only under "Blocked".
        assertFalse(names().contains("Marco"));
        click(R.id.btnmenu);
        click("Blocked");
        assertEquals(Arrays.asList("Marco"), names());

        click(R.id.btnmenu);
        click("All profiles");
        openProfile("David");
        int david = waitFor(detailFragment.class).userid;
        click(R.id.chat);
        waitFor(chatMessageFragment.class);
        click(R.id.btnmenu);
        // Reporting from a chat stores a flag with source "chat" instead.
        click(R.id.reportuser);
        waitFor(reportuserFragment.class);
        click(R.id.report);
        assertFlag(david, "chat");
    }

    @Test
    public void anUnpaidUserGetsTheMembershipScreenFromPaidEntriesAndBlurAfterFive() throws Exception {
        // Three extra male profiles plus the three male demo profiles give six names, one for each
        // pass of the loop below.
        for (int i = 0; i < 3; i++) {
            server.addUser("man" + i + "@example.com", "pw", "Man " + i, "male", 30);
        }
        // Six photos, so the gallery has a sixth page beyond the five that stay unlocked.
        addPhotos("marco@example.com", 6);
        signIn("anna@example.com", "demo1234");
        // "See who's online" is a paid entry, so an unpaid user gets the membership screen instead
        // of results.
        click("Who?");
        click("See who's online");
        assertMembershipScreen();
        click(R.id.btnsearch);
        searchResultFragment results = waitFor(searchResultFragment.class);
        for (String entry : new String[] {"Online now", "With photo"}) {
            click(R.id.btnmenu);
            click(entry);
            assertMembershipScreen();
        }
        RecyclerView list = (RecyclerView) view(R.id.listProfile);
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // a banner cell
        settle();
        assertMembershipScreen();
        // category is still the empty string, so none of the refused taps switched the list away
        // from all profiles.
        assertEquals("", results.category);

        List<String> names = names();
        // Only the sixth profile opened shows premiumView, so five profiles open in full before
        // the blur. Online status stays hidden on all six.
        for (int i = 0; i < 6; i++) {
            openProfile(names.get(i));
            detailFragment detail = waitFor(detailFragment.class);
            assertEquals(i == 5 ? View.VISIBLE : View.GONE, view(R.id.premiumView).getVisibility());
            assertEquals(View.GONE, view(R.id.onlineView).getVisibility());
            if (detail.profile.name.equals("Marco")) {
                ((ViewGroup) view(R.id.scrollPictures)).getChildAt(4).performClick();
                waitFor(galeryImageFragment.class);
                assertFalse(shows("This photo is for VIP members"));
                ((ViewPager) view(R.id.pager)).setCurrentItem(5);
                settle();
                assertTrue(shows("This photo is for VIP members"));
                // This extra back closes the gallery before the loop's back closes the detail
                // page.
                act.onBackPressed();
            }
            act.onBackPressed();
            settle();
        }
    }

    @Test
    public void aPaidUserGetsTheWhoMenuAfterEditProfileAndTheWithPhotoFilter() throws Exception {
        addPhotos("marco@example.com", 6);
        // A member, so the paid entries open lists instead of the membership screen.
        server.setMember("anna@example.com", true);
        signIn("anna@example.com", "demo1234");
        // Edit profile fills the shared sheet with its photo choices
        click(R.id.profile);
        waitFor(editProfileFragment.class);
        act.onBackPressed();
        settle();
        click("Who?");
        // After the edit screen, "Who?" must fill the sheet with its own entries; no leftover
        // photo choice such as "Take photo" may remain.
        assertFalse(shows("Take photo"));
        click("See who's online");
        waitFor(searchResultFragment.class);
        List<String> online = names();
        // Only online profiles are listed, so the offline one is missing.
        assertTrue(online.containsAll(Arrays.asList("Marco", "David")));
        assertFalse(online.contains("James"));

        click(R.id.btnmenu);
        click("With photo");
        // The active filter's label takes R.color.active.
        assertEquals(act.getColor(R.color.active), ((TextView) view(R.id.hasphoto)).getCurrentTextColor());
        assertEquals(Arrays.asList("Marco"), names());
        openProfile("Marco");
        waitFor(detailFragment.class);
        assertEquals(View.VISIBLE, view(R.id.onlineView).getVisibility());
        assertTrue(shows("Online now"));
        ((ViewGroup) view(R.id.scrollPictures)).getChildAt(5).performClick();
        waitFor(galeryImageFragment.class);
        assertTrue(shows("6 / 6"));
        assertFalse(shows("This photo is for VIP members"));
    }

    @Test
    public void whoFavoritedMeListsThoseWhoFavoritedTheUserFromEachEntryAndMyFavoritesThoseTheUserFavorited()
            throws Exception {
        // Two users star the signed-in user, and the signed-in user stars two others, so
        // "favorited me" and "My favorites" have different lists.
        int james = server.userJson("james@example.com").getInt("id");
        postAs("clara@example.com", "like", star(james));
        postAs("anna@example.com", "like", star(james));
        postAs("james@example.com", "like", star(server.userJson("marco@example.com").getInt("id")));
        postAs("james@example.com", "like", star(server.userJson("david@example.com").getInt("id")));
        server.setMember("james@example.com", true);
        signIn("james@example.com", "demo1234");
        // The fans come in name order, whichever of them starred first.
        List<String> fans = Arrays.asList("Anna", "Clara");
        click("Who?");
        click("Who favorited me?");
        searchResultFragment results = waitFor(searchResultFragment.class);
        assertEquals(fans, names());
        click(R.id.btnmenu);
        click("My favorites");
        assertEquals(Arrays.asList("David", "Marco"), names());
        click(R.id.btnmenu);
        click("Favorited me");
        assertEquals(fans, names());

        click(R.id.btnmenu);
        click("All profiles");
        RecyclerView list = (RecyclerView) view(R.id.listProfile);
        list.scrollToPosition(0);
        settle();
        // The fragment's cell list is private, so it is read by reflection to turn row 0 into the
        // banner before that row is clicked.
        List<Profile> cells = ReflectionHelpers.getField(results, "arrProfile");
        cells.get(0).type = 2; // the banner cell "Who favorited me?", whose type each bind draws anew
        // Clicking the banner opens the same list of fans as the menu entries.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        assertEquals(fans, names());

        // The Who button on tab 1 is the fourth way in, and it must list the same fans.
        openTab(1);
        click(R.id.who);
        click("Who favorited me?");
        waitFor(searchResultFragment.class);
        assertEquals(fans, names());
    }

    /**
     * Builds the body of a like request that stars a user; both pair_id and rel_id name the
     * starred user.
     */
    private static JSONObject star(int user) throws Exception {
        return new JSONObject().put("type", "star").put("rel_type", "user").put("pair_id", user).put("rel_id", user);
    }

    /**
     * Waits for the membership screen, then closes it with back and checks that it is gone, so the
     * next click reaches the screen underneath.
     */
    private void assertMembershipScreen() {
        assertNotNull(waitFor(vipFragment.class));
        act.onBackPressed();
        settle();
        assertNull(find(vipFragment.class));
    }

    /**
     * Checks the newest flag record, so at least one must exist or get(-1) throws. It also checks
     * that the app is back on tab 0 with the detail and chat pages closed and "Who?" showing.
     */
    private void assertFlag(int reported, String source) {
        List<JSONObject> flags = server.records("flag");
        // The last record is the one the latest block or report stored.
        JSONObject flag = flags.get(flags.size() - 1);
        assertEquals(reported, flag.optInt("pair_id"));
        assertEquals(source, flag.optString("source"));
        assertEquals(0, act.selectedIndex());
        assertNull(find(detailFragment.class));
        assertNull(find(chatMessageFragment.class));
        assertTrue(shows("Who?"));
    }

    private List<String> names() {
        return names(R.id.listProfile);
    }

    /**
     * RecyclerView binds only rows near the viewport, so each position is scrolled to first;
     * otherwise findViewHolderForAdapterPosition returns null for rows not bound yet.
     */
    private void openProfile(String name) {
        RecyclerView list = (RecyclerView) view(R.id.listProfile);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            // Idling the main looper lays out the scroll before the holder is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView shown = row.findViewById(R.id.name);
            // Rows without a name view, such as banners, are skipped.
            if (shown != null && shown.getText().toString().equals(name)) {
                row.performClick();
                settle();
                return;
            }
        }
        // The test fails with the name when no row shows it.
        fail(name + " is not in the list");
    }

    /** Adds album photos (small real JPEGs) for that user; returns their ids, oldest first. */
    private int[] addPhotos(String email, int count) throws Exception {
        int user = server.userJson(email).getInt("id");
        int[] ids = new int[count];
        for (int n = 0; n < count; n++) {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            // One white pixel at (n, n) makes each image's pixels differ; since the image is 30
            // high, count must stay below 30 or setRGB throws.
            img.setRGB(n, n, 0xFFFFFF);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpeg);
            // The server returns each new photo's id, stored in upload order.
            ids[n] = server.addPhoto(user, jpeg.toByteArray());
        }
        return ids;
    }
}
