/*
 * Robolectric tests of the membership tab and the VIP screen: both show their plans, prices stay
 * "...", and tapping a plan adds no server record and leaves Session unpaid. Purchases are handed
 * straight to each screen's onPurchasesUpdated with a BillingResult and a Purchase built from
 * JSON. The tests then check the membership reports the server recorded, with months under
 * subscription and the purchase token as transaction_id, and whether Session counts the user as
 * paid.
 */
package com.weltadex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.tabs.TabLayout;
import com.weltadex.sdk.fragments.mainFragment;
import com.weltadex.sdk.fragments.membershipFragment;
import com.weltadex.sdk.fragments.pageFragment;
import com.weltadex.sdk.fragments.vipFragment;
import com.weltadex.sdk.util.Session;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MembershipTest extends AppTest {

    /**
     * Billing results carrying only a response code, which is all the purchase callbacks here are
     * given.
     */
    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    private static final BillingResult CANCELED =
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build();

    @Test
    public void theMembershipTabShowsBothPlansButTheStoreSellsNothing() {
        openTab();
        assertTrue(shows("VIP"));
        assertEquals(View.VISIBLE, view(R.id.llvipmembership).getVisibility());
        click("Unlimited");
        assertEquals(View.VISIBLE, view(R.id.llunlimitedembership).getVisibility());
        assertEquals(View.GONE, view(R.id.llvipmembership).getVisibility());
        click(R.id.months3_unlimited);
        click("VIP");
        for (int plan : new int[] {R.id.month1, R.id.months3, R.id.months6, R.id.year1, R.id.lifetime}) {
            assertEquals("...", price(plan));
            click(plan);
        }
        assertTrue(server.records("membership").isEmpty());
        assertFalse(Session.getSharedInstance().isPaid());

        click("Terms of service");
        waitFor(pageFragment.class);
        assertTrue(shows("Terms and conditions"));
    }

    @Test
    public void aPaidOnlyCheckOpensTheVipScreenWhichSellsNothing() {
        signIn("anna@example.com", "demo1234");
        click(R.id.who);
        click("Who viewed me?");
        waitFor(vipFragment.class);
        assertTrue(shows("Become a VIP member"));
        for (int plan : new int[] {R.id.month1, R.id.months3, R.id.months6, R.id.year1, R.id.lifetime}) {
            assertEquals("...", price(plan));
            click(plan);
        }
        assertTrue(server.records("membership").isEmpty());
        assertFalse(Session.getSharedInstance().isPaid());
        click("Privacy policy");
        waitFor(pageFragment.class);
        assertEquals("Privacy policy", ((TextView) view(R.id.title)).getText().toString());
    }

    @Test
    public void aPurchaseHandedToTheMembershipTabIsReportedAndPaidUntilTheNextUserGet() throws Exception {
        membershipFragment tab = openTab();
        tab.onPurchasesUpdated(OK, List.of(purchase("unlimited_3_months", "token-u3")));
        settle();
        tab.onPurchasesUpdated(OK, List.of(purchase("vip_lifetime", "token-life")));
        settle();

        List<JSONObject> sent = server.records("membership");
        assertEquals(2, sent.size());
        assertReport(sent.get(0), "confirmed", 3, "token-u3");
        assertReport(sent.get(1), "confirmed", 360, "token-life");
        assertTrue(Session.getSharedInstance().isPaid());
        assertTrue(Session.getSharedInstance().isUnlimited());

        // the stand-in cannot verify a store purchase, so the next user GET makes the user unpaid again
        assertEquals(0, server.userJson("anna@example.com").getJSONObject("membership").getInt("active"));
        // Moving back to the first tab brings the user GET after which isPaid must be false.
        selectTab(0);
        assertFalse(Session.getSharedInstance().isPaid());
    }

    @Test
    public void aPurchaseHandedToTheVipScreenIsReportedAndPaid() throws Exception {
        signIn("anna@example.com", "demo1234");
        click(R.id.vip);
        vipFragment vip = waitFor(vipFragment.class);
        vip.onPurchasesUpdated(OK, List.of(purchase("vip_1_year", "token-y1")));
        settle();

        List<JSONObject> sent = server.records("membership");
        assertEquals(1, sent.size());
        assertReport(sent.get(0), "confirmed", 12, "token-y1");
        assertTrue(Session.getSharedInstance().isPaid());
    }

    @Test
    public void failedPurchasesAreReportedWithTheirMonthsAndLeaveTheUserUnpaid() throws Exception {
        signIn("anna@example.com", "demo1234");
        click(R.id.vip);
        waitFor(vipFragment.class).onPurchasesUpdated(CANCELED, List.of(purchase("vip_3_months", "token-m3")));
        // Close leaves the VIP screen so the membership tab can be picked.
        click("Close");
        selectTab(3);
        waitFor(membershipFragment.class).onPurchasesUpdated(CANCELED, List.of(purchase("vip_6_months", "token-m6")));
        settle();

        List<JSONObject> sent = server.records("membership");
        assertEquals(2, sent.size());
        assertReport(sent.get(0), "failed", 3, "token-m3");
        assertReport(sent.get(1), "failed", 6, "token-m6");
        assertFalse(Session.getSharedInstance().isPaid());
    }

    /**
     * Signs Anna in and opens the membership tab, index 3, returning its fragment for purchase
     * calls.
     */
    private membershipFragment openTab() {
        signIn("anna@example.com", "demo1234");
        selectTab(3);
        return waitFor(membershipFragment.class);
    }

    /**
     * Selects a main tab by index through mainFragment's tab bar and lets the switch settle.
     */
    private void selectTab(int index) {
        ((TabLayout) find(mainFragment.class).getView().findViewById(R.id.tab)).getTabAt(index).select();
        settle();
    }

    /**
     * Each plan view holds its own price TextView.
     */
    private String price(int plan) {
        return ((TextView) view(plan).findViewById(R.id.price)).getText().toString();
    }

    /** A purchase as the store reports it, handed over by the test alone. */
    private static Purchase purchase(String product, String token) throws Exception {
        // The purchase token given here is what assertReport expects as transaction_id.
        JSONObject json = new JSONObject().put("productId", product).put("purchaseToken", token)
                .put("purchaseState", 1).put("acknowledged", false);
        return new Purchase(json.toString(), "signature");
    }

    /**
     * Checks one membership record: status, months under subscription, the token as
     * transaction_id, and Anna's server id as user_id.
     */
    private void assertReport(JSONObject sent, String status, int months, String token) throws Exception {
        assertEquals(status, sent.getString("status"));
        assertEquals(months, sent.getInt("subscription"));
        assertEquals(token, sent.getString("transaction_id"));
        assertEquals(server.userJson("anna@example.com").getInt("id"), sent.getInt("user_id"));
    }
}
