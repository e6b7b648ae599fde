/*
 * Shows the membership purchase screen and drives it through Google Play Billing, reporting each
 * purchase step to the backend. onCreateView wires the plan buttons and opens a BillingClient
 * connection. Once connected, it queries the four subscription SKUs, fills their price and savings
 * labels, and then queries the one-time lifetime product. Both results land in listSku and
 * dictSkus, which onClick and onPurchasesUpdated read later. A plan tap launches the billing flow
 * and posts an "initiated" status; onPurchasesUpdated then posts "confirmed" or "failed" to the
 * same "membership" endpoint, acknowledges new purchases and marks the session as paid.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives purchase results as the PurchasesUpdatedListener passed to the BillingClient builder,
 * and receives button clicks through the listener that onCreateView attaches to each view.
 */
public class vipFragment extends baseFragment implements PurchasesUpdatedListener{

    /**
     * Price label of the one-month plan; it has no savings label because the other plans' savings
     * are measured against it.
     */
    private TextView txtPrice30;

    /**
     * Price and savings labels of the three-month plan, filled once the subscription query
     * returns.
     */
    private TextView txtPrice90;
    private TextView txtPriceSave90;

    private TextView txtPrice180;
    private TextView txtPriceSave180;

    private TextView txtPrice1Year;
    private TextView txtPriceSave1Year;

    /**
     * Price label of the lifetime plan, filled only by the second, in-app product query.
     */
    private TextView txtPriceLifetime;

    /**
     * Created in onCreateView and ended and set to null in onDetach, so callbacks that arrive
     * after detach must check it for null before use.
     */
    private BillingClient billingClient;
    /**
     * Null until the subscription query succeeds, and onClick does nothing while it is null. After
     * that it holds the subscription details, plus the lifetime details once the second query
     * returns.
     */
    private List<SkuDetails> listSku;

    /**
     * Maps SKU id to its details so onPurchasesUpdated can find the price and currency of a
     * purchased product; both queries fill it.
     */
    private HashMap<String, SkuDetails> dictSkus;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        View v =  inflater.inflate(R.layout.vipfragment, container, false);

        // Each plan is a clickable container view; its price and save labels are looked up inside
        // that container, because every plan reuses the same R.id.price and R.id.save ids and a
        // search from the root view would find only the first.
        View button =  v.findViewById(R.id.month1);
        button.setOnClickListener(this);

        txtPrice30 = (TextView) button.findViewById(R.id.price);

        button =  v.findViewById(R.id.months3);
        button.setOnClickListener(this);

        txtPrice90 = (TextView) button.findViewById(R.id.price);
        txtPriceSave90 = (TextView) button.findViewById(R.id.save);

        button =  v.findViewById(R.id.months6);
        button.setOnClickListener(this);

        txtPrice180 = (TextView) button.findViewById(R.id.price);
        txtPriceSave180 = (TextView) button.findViewById(R.id.save);

        button =  v.findViewById(R.id.year1);
        button.setOnClickListener(this);

        txtPrice1Year = (TextView) button.findViewById(R.id.price);
        txtPriceSave1Year = (TextView) button.findViewById(R.id.save);

        button =  v.findViewById(R.id.lifetime);
        button.setOnClickListener(this);

        txtPriceLifetime = (TextView) button.findViewById(R.id.price);


        // The close button goes to the same onClick, which dismisses the fragment.
        button = v.findViewById(R.id.close);
        button.setOnClickListener(this);

        // Created before the connection starts so that the asynchronous query callbacks always
        // have a map to write into.
        dictSkus = new HashMap<>();

        // setListener(this) routes every purchase result to onPurchasesUpdated;
        // enablePendingPurchases lets the client deliver purchases that are not yet paid, which
        // onPurchasesUpdated then skips by their state.
        billingClient = BillingClient.newBuilder(this.requireContext()).enablePendingPurchases().setListener(this).build();
        // The connection opens asynchronously, so the view is returned and shown before any prices
        // arrive; the labels keep their layout text until the query callbacks fill them.
        billingClient.startConnection(new BillingClientStateListener() {

                                          // Prices in micros (millionths of the currency unit),
                                          // kept on the listener so the inner query callback can
                                          // compute the savings after the loop. A plan that does
                                          // not come back keeps 0 here.
                                          long price30 = 0;
                                          long price90 = 0;
                                          long price180 = 0;
                                          long price1year = 0;

                                          @Override
                                          public void onBillingSetupFinished(BillingResult billingResult) {
                                              // Logged at error level so the lifecycle trace
                                              // stands out in logcat; no error is implied.
                                              Log.e("VIP","onBillingSetupFinished");

                                              // On any other response code no query runs, so
                                              // listSku stays null and every plan button stays
                                              // inert for the life of this fragment.
                                              if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                  // The billing client is ready. You can query purchases here.


                                                  List<String> skuList = new ArrayList<>();

                                                  // These four ids are queried together as
                                                  // subscriptions; the lifetime id is left out because
                                                  // it is a one-time product and one query takes a
                                                  // single product type.
                                                  skuList.add(ConfigSdk.membershipId30Days);
                                                  skuList.add(ConfigSdk.membershipId3Months);
                                                  skuList.add(ConfigSdk.membershipId6Months);
                                                  skuList.add(ConfigSdk.membershipId1Year);

                                                  SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                                  params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                                                  billingClient.querySkuDetailsAsync(params.build(),
                                                                                     new SkuDetailsResponseListener() {
                                                                                         @Override
                                                                                         public void onSkuDetailsResponse(BillingResult billingResult,
                                                                                                                          List<SkuDetails> skuDetailsList) {
                                                                                             // Process the result.

                                                                                             if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                                                                                 // From here on onClick can launch the four
                                                                                                 // subscription plans; the lifetime plan becomes
                                                                                                 // available only when the nested query below appends
                                                                                                 // it.
                                                                                                 listSku = skuDetailsList;
                                                                                                 for (SkuDetails skuDetails : skuDetailsList) {
                                                                                                     // The list is not ordered by id, so each item is
                                                                                                     // matched against the configured ids. An item
                                                                                                     // matching none of them is still stored and logged,
                                                                                                     // but it fills no label.
                                                                                                     dictSkus.put(skuDetails.getSku(), skuDetails);

                                                                                                     if (skuDetails.getSku().equals(ConfigSdk.membershipId30Days)) {
                                                                                                         txtPrice30.setText("For " + skuDetails.getPrice());
                                                                                                         price30 = skuDetails.getPriceAmountMicros();
                                                                                                     }
                                                                                                     else if (skuDetails.getSku().equals(ConfigSdk.membershipId3Months)) {
                                                                                                         txtPrice90.setText("For " + skuDetails.getPrice());
                                                                                                         price90 = skuDetails.getPriceAmountMicros();
                                                                                                     }
                                                                                                     else if (skuDetails.getSku().equals(ConfigSdk.membershipId6Months)) {
                                                                                                         txtPrice180.setText("For " + skuDetails.getPrice());
                                                                                                         price180 = skuDetails.getPriceAmountMicros();
                                                                                                     }
                                                                                                     else if (skuDetails.getSku().equals(ConfigSdk.membershipId1Year)) {
                                                                                                         txtPrice1Year.setText("For " + skuDetails.getPrice());
                                                                                                         price1year = skuDetails.getPriceAmountMicros();
                                                                                                     }
                                                                                                     Log.e("Price:",skuDetails.getSku());
                                                                                                 }

                                                                                                 // Percentage saved compared to paying month by month
                                                                                                 long saving = Math.round((price30 * 3.0 - price90) * 100.0 / (price30 * 3.0));
                                                                                                 txtPriceSave90.setText(saving + "%");

                                                                                                 // Same formula over six months: monthly 4,990,000
                                                                                                 // and half-year 23,990,000 micros gives (29,940,000
                                                                                                 // - 23,990,000) * 100 / 29,940,000 = 19.87, shown as
                                                                                                 // "20%".
                                                                                                 saving = Math.round((price30 * 6.0 - price180) * 100.0 / (price30 * 6.0));
                                                                                                 txtPriceSave180.setText(saving + "%");

                                                                                                 // Over twelve months: monthly 4,990,000 and yearly
                                                                                                 // 39,990,000 micros gives (59,880,000 - 39,990,000)
                                                                                                 // * 100 / 59,880,000 = 33.2, shown as "33%".
                                                                                                 saving = Math.round((price30 * 12.0 - price1year) * 100.0 / (price30 * 12.0));
                                                                                                 txtPriceSave1Year.setText(saving + "%");


                                                                                                 // The lifetime query starts only inside the
                                                                                                 // successful subscription callback, so a failed
                                                                                                 // subscription query also leaves the lifetime plan
                                                                                                 // unpriced and unbuyable.
                                                                                                 List<String> skuList = new ArrayList<>();

                                                                                                 skuList.add(ConfigSdk.membershipIdLifetime);

                                                                                                 SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                                                                                 // INAPP is the type for one-time products, unlike
                                                                                                 // the SUBS type of the query above.
                                                                                                 params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                                                                                 billingClient.querySkuDetailsAsync(params.build(),
                                                                                                                                    new SkuDetailsResponseListener() {
                                                                                                                                        @Override
                                                                                                                                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                                                                                                                                         List<SkuDetails> skuDetailsList) {
                                                                                                                                            // Process the result.

                                                                                                                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                                                                                                                                                for (SkuDetails skuDetails : skuDetailsList) {
                                                                                                                                                    dictSkus.put(skuDetails.getSku(), skuDetails);

                                                                                                                                                    Log.e("Detail: ", skuDetails.toString());

                                                                                                                                                    // Each returned item overwrites this label; since
                                                                                                                                                    // only the lifetime id was requested, at most one
                                                                                                                                                    // item is expected.
                                                                                                                                                    txtPriceLifetime.setText("For " + skuDetails.getPrice());

                                                                                                                                                    // Appended to the list that the subscription query
                                                                                                                                                    // put in listSku, so onClick finds the lifetime plan
                                                                                                                                                    // in the same scan as the others.
                                                                                                                                                    listSku.add(skuDetails);
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }

                                                                                                                                    });
                                                                                             }
                                                                                         }

                                                                                     });

                                              } else {
                                                  // With a failed setup the plan buttons never become
                                                  // active and nothing retries the connection.
                                                  Log.e("BILLING", "FAILED");
                                              }

                                          }

                                          @Override
                                          public void onBillingServiceDisconnected() {
                                              // Only logged; the connection is not restarted here,
                                              // so later launchBillingFlow calls go to a
                                              // disconnected client.
                                              Log.e("VIP","onBillingServiceDisconnected");

                                          }
                                      }

        );

        // The link texts come from ConfigSdk, and a tap opens the matching in-app page instead of
        // the link itself.
        TextView textView = (TextView) v.findViewById(R.id.termsofservice);
        textView.setOnClickListener(this);
        textView.setText(ConfigSdk.termsofserviceLink);

        textView = (TextView) v.findViewById(R.id.privacypolicy);
        textView.setOnClickListener(this);
        textView.setText(ConfigSdk.termsofservicePrivacyPolicy);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {


        // Each plan branch below follows the same steps: find the matching SKU in listSku, launch
        // the flow, and report "initiated" only when the launch was accepted.
        int id = view.getId();


        if (id == R.id.month1)
        {
            // Null while the subscription query is pending or failed; the tap is then silently
            // ignored.
            if (listSku != null)
            {
                for (SkuDetails skuDetails : listSku) {
                    if (skuDetails.getSku().equals(ConfigSdk.membershipId30Days)) {


                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        // Launching only opens the Play purchase sheet; the outcome arrives later
                        // in onPurchasesUpdated, not in this return value.
                        BillingResult responseCode = billingClient.launchBillingFlow(
                                this.getActivity(), flowParams
                        );

                        // 0 is the value of BillingResponseCode.OK, the constant the lifetime
                        // branch spells out, so the four subscription branches test the same
                        // condition.
                        if (responseCode.getResponseCode() == 0) {
                            setStatusInitiated(skuDetails.getSku());
                        }


                        // Stops at the first matching SKU so that a single tap opens only one
                        // flow.
                        break;
                    }
                }

            }
        }
        else if (id == R.id.months3)
        {
            if (listSku != null)
            {
                for (SkuDetails skuDetails : listSku) {
                    if (skuDetails.getSku().equals(ConfigSdk.membershipId3Months)) {


                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(
                                this.getActivity(), flowParams
                        );

                        if (responseCode.getResponseCode() == 0) {
                            setStatusInitiated(skuDetails.getSku());
                        }

                        break;
                    }
                }

            }
        }
        else if (id == R.id.months6)
        {
            if (listSku != null)
            {
                for (SkuDetails skuDetails : listSku) {
                    if (skuDetails.getSku().equals(ConfigSdk.membershipId6Months)) {


                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(
                                this.getActivity(), flowParams
                        );

                        if (responseCode.getResponseCode() == 0) {
                            setStatusInitiated(skuDetails.getSku());
                        }

                        break;
                    }
                }

            }
        }
        else if (id == R.id.year1)
        {
            if (listSku != null)
            {
                for (SkuDetails skuDetails : listSku) {
                    if (skuDetails.getSku().equals(ConfigSdk.membershipId1Year)) {


                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(
                                this.getActivity(), flowParams
                        );

                        if (responseCode.getResponseCode() == 0) {
                            setStatusInitiated(skuDetails.getSku());
                        }

                        break;
                    }
                }

            }
        }
        else if (id == R.id.lifetime)
        {
            // The lifetime plan is found only after the nested in-app query has appended it to
            // listSku; a tap before that scans the list without a match and does nothing.
            if (listSku != null)
            {
                for (SkuDetails skuDetails : listSku) {
                    if (skuDetails.getSku().equals(ConfigSdk.membershipIdLifetime)) {


                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(
                                this.getActivity(), flowParams
                        );

                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            setStatusInitiated(skuDetails.getSku());
                        }

                        break;
                    }
                }

            }
        }
        else if (id == R.id.privacypolicy) {
            // pageName is set before the push so the new page knows which document to show;
            // "terms" below selects the other one.
            pageFragment newFragment = new pageFragment();
            newFragment.pageName = "privacy";
            this.pushFragment(newFragment);
        }
        else if (id == R.id.termsofservice) {
            pageFragment newFragment = new pageFragment();
            newFragment.pageName = "terms";
            this.pushFragment(newFragment);
        }
        else if (id == R.id.close)
        {
            // Dismissing detaches the fragment, which makes onDetach end the billing connection.
            this.dismissFragment();
        }
    }

    /**
     * Called with the backend's answer to the membership posts made here, since each ApiRequest
     * gets this fragment; the body is only logged, so a rejected report does not change the screen
     * or the session.
     */
    @Override
    public void onResponse(String name, int statusCode, JSONObject jsonResponse)
    {
        Log.e("Response membership", jsonResponse.toString());
    }

    /**
     * Tells the backend a checkout has started, before any payment exists. It is called only after
     * launchBillingFlow returned OK, so cancelled and failed checkouts each still leave an
     * "initiated" record.
     */
    private void setStatusInitiated(String skuID)
    {
        // Plan length in months: 1, 3, 6 or 12, and 360 stands for lifetime; an id matching none
        // of the configured ones is sent as 0.
        int monthsLength = 0;

        if (skuID.equals(ConfigSdk.membershipId30Days))
            monthsLength = 1;
        else if (skuID.equals(ConfigSdk.membershipId3Months))
            monthsLength = 3;
        else if (skuID.equals(ConfigSdk.membershipId6Months))
            monthsLength = 6;
        else if (skuID.equals(ConfigSdk.membershipId1Year))
            monthsLength = 12;
        else if (skuID.equals(ConfigSdk.membershipIdLifetime))
            monthsLength = 360;

        ApiRequest api = new ApiRequest(this);
        JSONObject request = new JSONObject();

        // A put failure is only logged and the request is still sent with whatever fields were
        // added before it.
        try {
            request.put("user_id", Session.getSharedInstance().getUserid());
            request.put("subscription", monthsLength);
            request.put("site_id", ConfigSdk.site_id);
            request.put("status", "initiated");
            // Always 0 here, so every report is marked as a live purchase whatever billing
            // environment is in use.
            request.put("sandbox", 0);

        }
        catch (Exception e)
        {
            Log.e("Eroare json", e.toString());
        }

        // Sent without a transaction id, amount or currency, because no purchase exists yet at
        // this point.
        api.call("membership", ApiRequest.POST, request);

    }




    /**
     * Only calls super; prices are not refreshed on resume and stay as the first query set them.
     */
    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onPause() {
        Log.e("VIP","onPause");
        super.onPause();

    }

    /**
     * Closes the Play connection when the fragment leaves its activity and nulls the client so
     * later callbacks can tell it is gone; a new instance must run onCreateView again to get a
     * working client.
     */
    @Override
    public void onDetach() {
        Log.e("VIP","onDetach");
        super.onDetach();
        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * One callback for every result of launchBillingFlow: OK with the bought purchases, or another
     * code such as a cancel or error. Both branches post to the "membership" endpoint, once per
     * purchase in the list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // With OK but no purchase list, nothing is reported and the session is not changed.
            if (list != null) {

                // Set when at least one purchase is complete, so the session is marked paid once
                // after the loop rather than once per purchase.
                boolean purchased = false;

                for (Purchase purchase: list) {

                    // Pending purchases, such as those waiting for a delayed payment, are skipped
                    // without any report or acknowledgement.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    purchased = true;

                    // Only the first product of each purchase is used, since each flow here is
                    // launched with a single SKU.
                    String productID = purchase.getProducts().get(0);
                    SkuDetails details = dictSkus.get(productID);
                    // The product may be missing from dictSkus if the queries have not finished or
                    // did not return it; the currency is then sent as empty.
                    String purchaseCurrency = details != null ? details.getPriceCurrencyCode() : "";
                    double purchasePrice = 0;

                    try {
                         // Micros to currency units, e.g. 4,990,000 gives 4.99. When details is
                         // null the call throws, the empty catch swallows it, and the amount is
                         // sent as 0.
                         purchasePrice = details.getPriceAmountMicros() / 1e6;
                    }
                    catch (Exception e)
                    {

                    }

                    // Same SKU-to-months table as setStatusInitiated, so the backend receives
                    // matching lengths for the "initiated" and "confirmed" reports of one plan.
                    int monthsLength = 0;
                    if (productID.equals(ConfigSdk.membershipId30Days))
                        monthsLength = 1;
                    else if (productID.equals(ConfigSdk.membershipId3Months))
                        monthsLength = 3;
                    else if (productID.equals(ConfigSdk.membershipId6Months))
                        monthsLength = 6;
                    else if (productID.equals(ConfigSdk.membershipId1Year))
                        monthsLength = 12;
                    else if (productID.equals(ConfigSdk.membershipIdLifetime))
                        monthsLength = 360;

                    ApiRequest api = new ApiRequest(this);
                    JSONObject request = new JSONObject();

                    try {
                        request.put("user_id", Session.getSharedInstance().getUserid());
                        request.put("subscription", monthsLength);
                        request.put("site_id", ConfigSdk.site_id);
                        // Both transaction fields get the purchase token, because each report here
                        // names a single Play purchase.
                        request.put("transaction_id", purchase.getPurchaseToken());
                        request.put("original_transaction_id", purchase.getPurchaseToken());
                        request.put("status", "confirmed");
                        request.put("amount", purchasePrice);
                        request.put("currency", purchaseCurrency);

                        request.put("sandbox", 0);

                    }
                    catch (Exception e)
                    {
                        Log.e("Eroare json", e.toString());
                    }

                    // Posted before acknowledging, so the backend hears of the purchase even when
                    // the acknowledgement later fails.
                    api.call("membership", ApiRequest.POST, request);

                    // Only purchases not yet acknowledged are acknowledged, and only while the
                    // client still exists, since onDetach sets it to null.
                    if (!purchase.isAcknowledged() && billingClient != null) {
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                // The result is only logged; a failed acknowledgement is not
                                // retried here.
                                Log.e("VIP", "onAcknowledgePurchaseResponse " + result.getResponseCode());
                            }
                        });
                    }
                }
                // Set after all purchases are reported, and only on the OK path; nothing here ever
                // sets the flag back to false.
                if (purchased) {
                    Session.getSharedInstance().setIsPaid(true);
                }

            }
        } else {

            // On a non-OK result each purchase in the list is reported as "failed", with no
            // purchase state check, and none is acknowledged; a null list sends nothing.
            if (list != null) {

                for (Purchase purchase: list) {

                    // Same lookup as the OK branch: a product missing from dictSkus gives empty
                    // currency and amount 0 through the swallowed exception below.
                    String productID = purchase.getProducts().get(0);
                    SkuDetails details = dictSkus.get(productID);
                    String purchaseCurrency = details != null ? details.getPriceCurrencyCode() : "";
                    double purchasePrice = 0;

                    try {
                        purchasePrice = details.getPriceAmountMicros() / 1e6;
                    }
                    catch (Exception e)
                    {

                    }

                    // Uses the same month mapping as the other reports, so a failed attempt can be
                    // matched on the backend with its "initiated" record.
                    int monthsLength = 0;
                    if (productID.equals(ConfigSdk.membershipId30Days))
                        monthsLength = 1;
                    else if (productID.equals(ConfigSdk.membershipId3Months))
                        monthsLength = 3;
                    else if (productID.equals(ConfigSdk.membershipId6Months))
                        monthsLength = 6;
                    else if (productID.equals(ConfigSdk.membershipId1Year))
                        monthsLength = 12;
                    else if (productID.equals(ConfigSdk.membershipIdLifetime))
                        monthsLength = 360;

                    ApiRequest api = new ApiRequest(this);
                    JSONObject request = new JSONObject();

                    try {
                        request.put("user_id", Session.getSharedInstance().getUserid());
                        request.put("subscription", monthsLength);
                        request.put("site_id", ConfigSdk.site_id);
                        request.put("transaction_id", purchase.getPurchaseToken());
                        request.put("original_transaction_id", purchase.getPurchaseToken());
                        // Apart from this status, the request carries the same fields as the
                        // "confirmed" report above.
                        request.put("status", "failed");
                        request.put("amount", purchasePrice);
                        request.put("currency", purchaseCurrency);

                        request.put("sandbox", 0);

                    }
                    catch (Exception e)
                    {
                        Log.e("Eroare json", e.toString());
                    }

                    // One post per purchase in the list; the session's paid flag is left unchanged
                    // on this path.
                    api.call("membership", ApiRequest.POST, request);
                }
            }

        }
    }



}
