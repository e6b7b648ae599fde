/*
 * Shows a membership screen with two tabs of plans, a standard set and an unlimited set, and sells
 * them through the Play Billing library. onCreateView binds each plan's price labels and connects
 * a BillingClient. Once setup succeeds, it queries eight subscription products and one one-time
 * product, fills in totals, per-month costs and savings percentages, and caches each returned
 * ProductDetails in dictSkus by product id. It also reads purchases the user already owns to keep
 * one purchase token for later plan replacement. A tap in onClick looks the product up in dictSkus
 * and launches a flow through startBillingVip or startBillingUnlimited. The outcome arrives in
 * onPurchasesUpdated, which sets Session flags and posts each purchase to the membership endpoint.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Overrides click and response handling from baseFragment and uses its navigation helpers; it is
 * also the PurchasesUpdatedListener that its own BillingClient reports purchase results to.
 */
public class membershipFragment extends baseFragment implements PurchasesUpdatedListener {

    /**
     * Product details by product id, filled by the two product queries in onCreateView and read by
     * onClick and onPurchasesUpdated. A plan tapped before its query returns, or a product the
     * query skipped, is absent here, so the tap does nothing.
     */
    private HashMap<String, ProductDetails> dictSkus;
    /**
     * Built in onCreateView with this fragment as the purchase listener; onDetach ends its
     * connection and sets it to null.
     */
    private BillingClient billingClient;


    /**
     * Per plan, the plain label gets the total price, the Month label gets the total divided by
     * the plan's months, and the Save label gets the percent saved against repeated 30-day
     * purchases; the Unlimited fields do the same on the unlimited tab.
     */
    private TextView txtPrice30;
    private TextView txtPrice30Unlimited;

    private TextView txtPrice90;
    private TextView txtPrice90Month;
    private TextView txtPriceSave90;
    private TextView txtPrice90Unlimited;
    private TextView txtPrice90UnlimitedMonth;
    private TextView txtPriceSave90Unlimited;

    private TextView txtPrice180;
    private TextView txtPrice180Month;
    private TextView txtPriceSave180;
    private TextView txtPrice180Unlimited;
    private TextView txtPrice180UnlimitedMonth;
    private TextView txtPriceSave180Unlimited;

    private TextView txtPrice1Year;
    private TextView txtPrice1YearMonth;
    private TextView txtPriceSave1Year;
    private TextView txtPrice1YearUnlimited;
    private TextView txtPrice1YearUnlimitedMonth;
    private TextView txtPriceSave1YearUnlimited;

    private TextView txtPriceLifetime;

    /**
     * Containers of the two plan lists; the segmented control switches which one is visible.
     */
    private ViewGroup llVip;
    private ViewGroup llUnlimited;


    /**
     * Purchase token of an owned purchase found by the queries in onCreateView;
     * startBillingUnlimited passes it as the old purchase token so that the new unlimited
     * subscription replaces that purchase.
     */
    private String coldSubscribeToken = null;

    /**
     * Taken from the same purchase as coldSubscribeToken, from its signature;
     * startBillingUnlimited only checks that it is non-null together with the token.
     */
    private String coldSubscribeSkuId = null;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is inflated without attaching it, and is returned for the fragment framework to
        // add.
        View view = inflater.inflate(R.layout.membershiplayout, container, false);

        // A new map is made each time the view is created, so entries cached for an earlier view
        // are dropped and refilled by the queries below.
        dictSkus = new HashMap<>();

        // All plan rows share one item layout, so each row's price, save and price_month views are
        // found inside that row, not in the whole view. The row itself is the click target that
        // onClick tells apart by id; the 30-day and lifetime rows bind only a price view.
        View v = view.findViewById(R.id.month1);
        v.setOnClickListener(this);
        this.txtPrice30 = v.findViewById(R.id.price);

        v = view.findViewById(R.id.months3);
        v.setOnClickListener(this);
        this.txtPrice90 = v.findViewById(R.id.price);
        this.txtPriceSave90 = v.findViewById(R.id.save);
        this.txtPrice90Month = v.findViewById(R.id.price_month);

        v = view.findViewById(R.id.months6);
        v.setOnClickListener(this);
        this.txtPrice180 = v.findViewById(R.id.price);
        this.txtPriceSave180 = v.findViewById(R.id.save);
        this.txtPrice180Month = v.findViewById(R.id.price_month);

        v = view.findViewById(R.id.year1);
        v.setOnClickListener(this);
        this.txtPrice1Year = v.findViewById(R.id.price);
        this.txtPriceSave1Year = v.findViewById(R.id.save);
        this.txtPrice1YearMonth = v.findViewById(R.id.price_month);

        v = view.findViewById(R.id.lifetime);
        v.setOnClickListener(this);
        this.txtPriceLifetime = v.findViewById(R.id.price);

        /**
         *      Unlimited
         */

        v = view.findViewById(R.id.month1_unlimited);
        v.setOnClickListener(this);
        this.txtPrice30Unlimited = v.findViewById(R.id.price);

        v = view.findViewById(R.id.months3_unlimited);
        v.setOnClickListener(this);
        this.txtPrice90Unlimited = v.findViewById(R.id.price);
        this.txtPriceSave90Unlimited = v.findViewById(R.id.save);
        this.txtPrice90UnlimitedMonth = v.findViewById(R.id.price_month);

        v = view.findViewById(R.id.months6_unlimited);
        v.setOnClickListener(this);
        this.txtPrice180Unlimited = v.findViewById(R.id.price);
        this.txtPriceSave180Unlimited = v.findViewById(R.id.save);
        this.txtPrice180UnlimitedMonth = v.findViewById(R.id.price_month);

        v = view.findViewById(R.id.year1_unlimited);
        v.setOnClickListener(this);
        this.txtPrice1YearUnlimited = v.findViewById(R.id.price);
        this.txtPriceSave1YearUnlimited = v.findViewById(R.id.save);
        this.txtPrice1YearUnlimitedMonth = v.findViewById(R.id.price_month);

        // Close, and later terms and privacy, also route to onClick by view id.
        v = view.findViewById(R.id.close);
        v.setOnClickListener(this);

        // The casts rely on these ids being view groups in the layout.
        this.llVip = (ViewGroup) view.findViewById(R.id.llvipmembership);
        this.llUnlimited = (ViewGroup) view.findViewById(R.id.llunlimitedembership);

        // The VIP tab starts checked, and the listener swaps the two plan containers whenever the
        // user changes tabs.
        SegmentedGroup segmented = view.findViewById(R.id.segmentedMembership);
        segmented.check(R.id.btnVip);
        segmented.setOnCheckedChangeListener((group, checkedId) -> {
            Log.e("Checked", "Button");

            RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
            // Only the newly checked button acts, so the lists swap once per change; any id other
            // than the two tabs leaves visibility as it was.
            if (checkedRadioButton.isChecked()) {
                if (checkedId == R.id.btnVip) {
                    llUnlimited.setVisibility(View.GONE);
                    llVip.setVisibility(View.VISIBLE);
                } else if (checkedId == R.id.btnUnlimited) {
                    llUnlimited.setVisibility(View.VISIBLE);
                    llVip.setVisibility(View.GONE);
                }
            }
        });


        // Subscription product ids for one query; the lifetime product is a one-time product and
        // goes in its own list, which is queried separately.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipId30Days)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipId3Months)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipId6Months)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipId1Year)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        // The lifetime id is the only entry of the one-time list.
        List<QueryProductDetailsParams.Product> productListInApp = new ArrayList<>();
        productListInApp.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipIdLifetime)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        // The four unlimited plans join the same subscription list, so one query prices both tabs'
        // subscriptions.
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipUnlimitedId30Days)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipUnlimitedId3Months)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipUnlimitedId6Months)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(ConfigSdk.membershipUnlimitedId1Year)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());

        // One params object per list, so the subscriptions and the lifetime product are queried
        // independently and either result may arrive first.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        QueryProductDetailsParams queryProductDetailsParamsInApp =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productListInApp)
                        .build();

        // Purchase results from any flow launched on this client come back to onPurchasesUpdated
        // on this fragment.
        this.billingClient = BillingClient.newBuilder(requireContext()).setListener(this).enablePendingPurchases().build();

        // Products are queried only inside this listener, after setup. On a failed setup or a
        // disconnect nothing is queried, the labels keep their layout text and dictSkus stays
        // empty.
        this.billingClient.startConnection(new BillingClientStateListener() {

            // Plan prices in micros, written by the subscription query callback and read by the
            // savings step posted at its end; a plan missing from the result stays at zero.
            long price30 = 0;
            long price90 = 0;
            long price180 = 0;
            long price1year = 0;

            long price30Unlimited = 0;
            long price90Unlimited = 0;
            long price180Unlimited = 0;
            long price1YearUnlimited = 0;

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Both product queries are sent only on an OK setup result.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    // For each product, this callback fills its labels, records its micros for the
                    // savings step and caches it; a non-OK result changes nothing.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (productResult, productDetailsList) -> {
                        // check billingResult
                        // process returned productDetailsList
                    if (productResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        for (ProductDetails productDetail : productDetailsList) {

                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetail.getSubscriptionOfferDetails();
                            // Only products with at least one subscription offer are priced and
                            // cached, so others cannot be bought from this screen.
                            if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                                // The price comes from the first pricing phase of the first offer,
                                // so whatever that phase holds is what the labels and savings use.
                                ProductDetails.PricingPhase subpricePhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                                // Micros to currency units: 4990000 micros becomes 4.99.
                                Float amount = subpricePhase.getPriceAmountMicros() / 1000000.0f;

                                // The product id picks which labels and micros field to fill; an
                                // id that matches none of the branches is still cached below.
                                if (productDetail.getProductId().equals( ConfigSdk.membershipId30Days) ) {

                                    // 30-day plans show only the total, e.g. "for 4.99 USD", with
                                    // no per-month or savings label of their own.
                                    String price = String.format("for %.2f %s", amount, subpricePhase.getPriceCurrencyCode());
                                    updateUI(() -> {
                                        txtPrice30.setText(price);
                                    });

                                    // The micros value is kept rather than the float, so the
                                    // savings percentage is worked out from the values the query
                                    // returned.
                                    price30 = subpricePhase.getPriceAmountMicros();
                                } else if (productDetail.getProductId().equals( ConfigSdk.membershipId3Months)) {

                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());
                                    updateUI(() -> {
                                        txtPrice90.setText(price);
                                        // The per-month cost is the float total divided by the
                                        // plan length: 24.00 / 3 shows "8.00 USD / Month".
                                        txtPrice90Month.setText(String.format("%.2f %s / Month", amount / 3, subpricePhase.getPriceCurrencyCode()));
                                    });

                                    price90 = subpricePhase.getPriceAmountMicros();
                                }  else if (productDetail.getProductId().equals( ConfigSdk.membershipId6Months)) {

                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());
                                    updateUI(() -> {
                                        txtPrice180.setText(price);
                                        txtPrice180Month.setText(String.format("%.2f %s / Month", amount / 6, subpricePhase.getPriceCurrencyCode()));
                                    });

                                    price180 = subpricePhase.getPriceAmountMicros();
                                } else if (productDetail.getProductId().equals( ConfigSdk.membershipId1Year)) {
                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());
                                    updateUI(() -> {
                                        txtPrice1Year.setText(price);
                                        // The yearly plan spreads its total over 12 months.
                                        txtPrice1YearMonth.setText(String.format("%.2f %s / Month", amount / 12, subpricePhase.getPriceCurrencyCode()));
                                    });

                                    price1year = subpricePhase.getPriceAmountMicros();
                                } else if (productDetail.getProductId().equals( ConfigSdk.membershipUnlimitedId30Days)) {

                                    String price = String.format("for %.2f %s", amount, subpricePhase.getPriceCurrencyCode());
                                    // The unlimited branches mirror the standard ones but write
                                    // the unlimited tab's labels and micros fields.
                                    updateUI(() -> {
                                        txtPrice30Unlimited.setText(price);
                                    });

                                    price30Unlimited = subpricePhase.getPriceAmountMicros();
                                } else if (productDetail.getProductId().equals( ConfigSdk.membershipUnlimitedId3Months)) {

                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());

                                    updateUI(() -> {
                                        txtPrice90Unlimited.setText(price);
                                        txtPrice90UnlimitedMonth.setText(String.format("%.2f %s / Month", amount / 3, subpricePhase.getPriceCurrencyCode()));
                                    });

                                    price90Unlimited = subpricePhase.getPriceAmountMicros();
                                }  else if (productDetail.getProductId().equals( ConfigSdk.membershipUnlimitedId6Months)) {

                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());

                                    updateUI(() -> {
                                        txtPrice180Unlimited.setText(price);
                                        txtPrice180UnlimitedMonth.setText(String.format("%.2f %s / Month", amount / 6, subpricePhase.getPriceCurrencyCode()));
                                    });


                                    price180Unlimited = subpricePhase.getPriceAmountMicros();
                                } else if (productDetail.getProductId().equals( ConfigSdk.membershipUnlimitedId1Year)) {
                                    String price = String.format("just %.2f %s", amount, subpricePhase.getPriceCurrencyCode());

                                    updateUI(() -> {
                                        txtPrice1YearUnlimited.setText(price);
                                        txtPrice1YearUnlimitedMonth.setText(String.format("%.2f %s / Month", amount / 12, subpricePhase.getPriceCurrencyCode()));
                                    });

                                    price1YearUnlimited = subpricePhase.getPriceAmountMicros();
                                }

                                // Every product that had an offer is cached, whichever branch
                                // matched; onClick and onPurchasesUpdated look products up here.
                                dictSkus.put(productDetail.getProductId(), productDetail);
                            }

                        }

                        // Posted after the loop, so it reads every micros value recorded in this
                        // callback; the label updates above were queued to the UI thread before
                        // it.
                        updateUI(() -> {
                            // Each saving compares a plan with buying the 30-day plan for the same
                            // number of months. With price30 = 10,000,000 and price90 = 24,000,000
                            // micros, (30,000,000 - 24,000,000) * 100 / 30,000,000 = 20, shown as
                            // "20%". The unlimited figures use the unlimited 30-day price as their
                            // base.
                            long save3Months = Math.round(((price30 * 3.0)- price90) * 100 / (price30 * 3.0));
                            txtPriceSave90.setText(save3Months + "%");

                            long save3MonthsU = Math.round(((price30Unlimited * 3.0)- price90Unlimited) * 100 / (price30Unlimited * 3.0));
                            txtPriceSave90Unlimited.setText(save3MonthsU + "%");

                            long save6Months = Math.round(((price30 * 6.0)- price180) * 100 / (price30 * 6.0));
                            txtPriceSave180.setText(save6Months + "%");

                            long save6MonthsU = Math.round(((price30Unlimited * 6.0)- price180Unlimited) * 100 / (price30Unlimited * 6.0));
                            txtPriceSave180Unlimited.setText(save6MonthsU + "%");

                            long save1Year = Math.round(((price30 * 12.0)- price1year) * 100 / (price30 * 12.0));
                            txtPriceSave1Year.setText(save1Year + "%");

                            long save1YearU = Math.round(((price30Unlimited * 12.0)- price1YearUnlimited) * 100 / (price30Unlimited * 12.0));
                            txtPriceSave1YearUnlimited.setText(save1YearU + "%");
                        });
                    }
                    });

                    // The one-time query fills only the lifetime label and caches that product; it
                    // does not touch the savings fields.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParamsInApp, (productResult, productDetailsList) -> {
                        // check billingResult
                        // process returned productDetailsList
                    if (productResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        for (ProductDetails productDetail : productDetailsList) {
                            ProductDetails.OneTimePurchaseOfferDetails purchase = productDetail.getOneTimePurchaseOfferDetails();
                            // Only products with one-time offer details are shown and cached, so a
                            // product returned without them cannot be bought here.
                            if (purchase != null) {

                                // Micros to units as above: 49990000 becomes 49.99.
                                float price = purchase.getPriceAmountMicros() / 1000000f;

                                updateUI(() -> {
                                    // The float is joined by string concatenation, not %.2f, so it
                                    // prints in Java's float-to-string form: 49.99 shows as
                                    // "49.99", but 5 shows as "5.0".
                                    txtPriceLifetime.setText("For " + price + " " + purchase.getPriceCurrencyCode());
                                });

                                dictSkus.put(productDetail.getProductId(), productDetail);
                            }
                        }
                    }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs the disconnect; nothing here reconnects the client.
                Log.e("BILLING ", "SERVICE DISCONNECTED");
            }
        });


        // Owned subscriptions are read so that a later unlimited purchase can replace one of them.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();

        // With several purchases each one overwrites the fields, so the last in the list wins; a
        // non-OK result or an empty list leaves them unchanged.
        this.billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                for (Purchase p : list) {
                    coldSubscribeToken = p.getPurchaseToken();
                    coldSubscribeSkuId = p.getSignature();
                }
            }
        });

        QueryPurchasesParams queryPurchasesParamsInApp = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Owned one-time purchases write the same two fields, so whichever of the two callbacks
        // runs last decides the old token that startBillingUnlimited uses.
        this.billingClient.queryPurchasesAsync(queryPurchasesParamsInApp, (billingResult, list) -> {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                for (Purchase p : list) {
                    coldSubscribeToken = p.getPurchaseToken();
                    coldSubscribeSkuId = p.getSignature();
                }
            }
        });

        // Terms and privacy links are also handled in onClick.
        v = view.findViewById(R.id.termsofservice);
        v.setOnClickListener(this);

        v = view.findViewById(R.id.privacypolicy);
        v.setOnClickListener(this);


        return view;
    }

    /**
     * Callback type for the view work that updateUI runs.
     */
    private interface runCode {
        void run();
    }

    /**
     * Runs code on the activity's UI thread, so view updates from the billing callbacks happen
     * there. When getActivity returns null, as once the fragment is detached, the code is dropped
     * without running.
     */
    private void updateUI(runCode code) {
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                code.run();
            });
    }

    /**
     * Adds nothing to the base behavior; the billing connection is closed in onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each plan row looks up its product in dictSkus by its configured id; a null lookup, meaning
     * its query has not returned or skipped it, makes the tap do nothing. Standard plans and
     * lifetime go to startBillingVip, unlimited plans to startBillingUnlimited.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.month1) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipId30Days);
            if (skuDetail != null)
                startBillingVip(skuDetail);

        } else if (v.getId() == R.id.months3) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipId3Months);
            if (skuDetail != null)
                startBillingVip(skuDetail);
        } else if (v.getId() == R.id.months6) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipId6Months);
            if (skuDetail != null)
                startBillingVip(skuDetail);
        } else if (v.getId() == R.id.year1) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipId1Year);
            if (skuDetail != null)
                startBillingVip(skuDetail);
        } else if (v.getId() == R.id.lifetime) {
            // The lifetime product also goes through startBillingVip, which handles products
            // without subscription offers.
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipIdLifetime);
            if (skuDetail != null)
                startBillingVip(skuDetail);
        } else if (v.getId() == R.id.month1_unlimited) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipUnlimitedId30Days);
            if (skuDetail != null)
                startBillingUnlimited(skuDetail);

        } else if (v.getId() == R.id.months3_unlimited) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipUnlimitedId3Months);
            if (skuDetail != null)
                startBillingUnlimited(skuDetail);
        } else if (v.getId() == R.id.months6_unlimited) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipUnlimitedId6Months);
            if (skuDetail != null)
                startBillingUnlimited(skuDetail);
        } else if (v.getId() == R.id.year1_unlimited) {
            ProductDetails skuDetail = dictSkus.get(ConfigSdk.membershipUnlimitedId1Year);
            if (skuDetail != null)
                startBillingUnlimited(skuDetail);
        } else if (v.getId() == R.id.privacypolicy) {
            // Privacy and terms both push a pageFragment, told apart only by the page name set
            // before pushing.
            pageFragment fragmentPg = new pageFragment();
            fragmentPg.pageName = "privacy";
            pushFragment(fragmentPg);
        } else if (v.getId() == R.id.termsofservice) {
            pageFragment fragmentPg = new pageFragment();
            fragmentPg.pageName = "terms";
            pushFragment(fragmentPg);
        } else if (v.getId() == R.id.close) {
            // Closing dismisses this fragment; onDetach later ends the billing connection.
            dismissFragment();
        }
    }


    /**
     * Launches a purchase for a standard plan or the lifetime product, with no replacement of an
     * owned purchase. A subscription sends its first offer's token and a one-time product sends
     * none. A product with neither, or a fragment with no activity, launches nothing.
     */
    public void startBillingVip(ProductDetails prodDetail) {

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = prodDetail.getSubscriptionOfferDetails();
        // A one-time product (the lifetime plan) has no subscription offer and takes no offer token.
        boolean oneTime = prodDetail.getOneTimePurchaseOfferDetails() != null;
        // && binds tighter than ||, so this reads oneTime || (offers non-null and non-empty).
        if (oneTime || subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
            BillingFlowParams.ProductDetailsParams.Builder productParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(prodDetail);
            if (!oneTime) {
                // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                // for a list of offers that are available to the user
                productParams.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productParams.build());

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // The flow needs an activity; the purchase outcome arrives later in
            // onPurchasesUpdated, and the result here only says whether the flow launched.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingResult", "OK");
                }
            }
        }
    }

    /**
     * Launches a purchase for an unlimited subscription with its first offer's token. When the
     * owned-purchase queries left a token, the flow is sent as a subscription update that replaces
     * that purchase; otherwise it is a new subscription. A product with no offers, or a fragment
     * with no activity, launches nothing.
     */
    public void startBillingUnlimited(ProductDetails prodDetail) {

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = prodDetail.getSubscriptionOfferDetails();
        if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(prodDetail)
                            // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                            // for a list of offers that are available to the user
                            .setOfferToken(subscriptionOfferDetails.get(0).getOfferToken())
                            .build());

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setProductDetailsParamsList(productDetailsParamsList);

            // Replace the existing subscription when one is known
            if (coldSubscribeSkuId != null && coldSubscribeToken != null) {
                // Only the old purchase token is set; no replacement mode is chosen here.
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(coldSubscribeToken)
                        .build());
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("BillingResult", "OK");
                }
            }
        }
    }

    /**
     * Only logs the response body; the membership POSTs in onPurchasesUpdated build their
     * ApiRequest with this fragment.
     */
    @Override
    public void onResponse(String method, int code, JSONObject jsonObject) {
        Log.e("Response membership", jsonObject.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Logs the pause, then defers to the base class.
        Log.e("VIP", "onPause");
        super.onPause();
    }

    /**
     * Pairs with startConnection in onCreateView: ends the connection and drops the client once
     * the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * Reports each purchase from a launched flow to the membership endpoint. On OK, each completed
     * purchase marks the session paid, sets the unlimited flag for unlimited plans and posts
     * status confirmed with months, amount and currency. On any other code, each purchase in the
     * list is posted as failed without amount or currency; a null list posts nothing.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
        Log.e("onPurchasesUpdated", billingResult.toString());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            if (purchases != null) {
                for (Purchase purchase : purchases) {

                    // Pending and other non-purchased states are skipped, so the session is marked
                    // paid only for completed purchases.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }

                    // Set before the amount is looked up or anything is sent to the server.
                    Session.getSharedInstance().setIsPaid(true);

                    int payment_months = 0;

                    // Only the first product id of each purchase is read; every flow here launches
                    // a single product.
                    String productId = purchase.getProducts().get(0);
                    // Amount and currency come from the cached product details, not from the
                    // purchase; if the product is not cached, the request sends 0 and an empty
                    // currency.
                    ProductDetails productDetail = dictSkus.get(productId);
                    double priceAmount = 0;

                    String priceCurrency = "";

                    if (productDetail != null) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetail.getSubscriptionOfferDetails();
                        if (subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0) {
                            // Same first-offer, first-phase price the labels show, turned from
                            // micros into units: 9990000 becomes 9.99.
                            ProductDetails.PricingPhase subpricePhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                            try {
                                priceAmount = (subpricePhase.getPriceAmountMicros() / 1000000.0);
                            } catch (Exception e) {
                                Log.e("Pricing phase exception", e.toString());
                            }
                            priceCurrency = subpricePhase.getPriceCurrencyCode();
                        } else if (productDetail.getOneTimePurchaseOfferDetails() != null) {
                            // the lifetime plan is a one-time product
                            priceAmount = productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0;
                            priceCurrency = productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                        }
                    }

                    // Months sent as subscription: 1, 3, 6 or 12 for the plans and 360 for
                    // lifetime; an unknown id sends 0. Only the unlimited branches set the
                    // session's unlimited flag.
                    if (productId.equals(ConfigSdk.membershipId30Days)) {
                        payment_months = 1;
                    } else if (productId.equals(ConfigSdk.membershipUnlimitedId30Days)) {
                        payment_months = 1;
                        Session.getSharedInstance().setIsUnlimited(true);
                    } else if (productId.equals(ConfigSdk.membershipId3Months)) {
                        payment_months = 3;
                    } else if (productId.equals(ConfigSdk.membershipUnlimitedId3Months)) {
                        payment_months = 3;
                        Session.getSharedInstance().setIsUnlimited(true);
                    } else if (productId.equals(ConfigSdk.membershipId6Months)) {
                        payment_months = 6;
                    } else if (productId.equals(ConfigSdk.membershipUnlimitedId6Months)) {
                        payment_months = 6;
                        Session.getSharedInstance().setIsUnlimited(true);
                    } else if (productId.equals(ConfigSdk.membershipId1Year)) {
                        payment_months = 12;
                    } else if (productId.equals(ConfigSdk.membershipUnlimitedId1Year)) {
                        payment_months = 12;
                        Session.getSharedInstance().setIsUnlimited(true);
                    } else if (productId.equals(ConfigSdk.membershipIdLifetime)) {
                        payment_months = 360;
                    }

                    // One request per purchase; if building the JSON throws partway, the request
                    // is still sent with only the keys put before the failure.
                    ApiRequest request = new ApiRequest(this);
                    JSONObject paramsRequest = new JSONObject();
                    try {
                        paramsRequest.put("user_id", Session.getSharedInstance().getUserid());
                        paramsRequest.put("subscription", payment_months);
                        paramsRequest.put("site_id", ConfigSdk.site_id);
                        // Both transaction fields carry the same purchase token.
                        paramsRequest.put("transaction_id", purchase.getPurchaseToken());
                        paramsRequest.put("original_transaction_id", purchase.getPurchaseToken());
                        paramsRequest.put("status", "confirmed");
                        paramsRequest.put("amount", priceAmount);
                        paramsRequest.put("currency", priceCurrency);
                        paramsRequest.put("sandbox", 0);
                    } catch (Exception e) {
                        Log.e("Error json", e.toString());
                    }

                    request.call("membership", ApiRequest.POST, paramsRequest);
                }
            }

        } else {

            // The non-OK path uses the same month mapping, but standard and unlimited plans share
            // branches and no session flag is changed.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    int payment_months = 0;
                    String productId = purchase.getProducts().get(0);

                    if (productId.equals(ConfigSdk.membershipId30Days) || productId.equals(ConfigSdk.membershipUnlimitedId30Days)) {
                        payment_months = 1;
                    } else if (productId.equals(ConfigSdk.membershipId3Months) || productId.equals(ConfigSdk.membershipUnlimitedId3Months)) {
                        payment_months = 3;
                    } else if (productId.equals(ConfigSdk.membershipId6Months) || productId.equals(ConfigSdk.membershipUnlimitedId6Months)) {
                        payment_months = 6;
                    } else if (productId.equals(ConfigSdk.membershipId1Year) || productId.equals(ConfigSdk.membershipUnlimitedId1Year)) {
                        payment_months = 12;
                    } else if (productId.equals(ConfigSdk.membershipIdLifetime)) {
                        payment_months = 360;
                    }

                    ApiRequest request = new ApiRequest(this);
                    JSONObject paramsRequest = new JSONObject();
                    try {
                        paramsRequest.put("user_id", Session.getSharedInstance().getUserid());
                        paramsRequest.put("subscription", payment_months);
                        paramsRequest.put("site_id", ConfigSdk.site_id);
                        paramsRequest.put("transaction_id", purchase.getPurchaseToken());
                        paramsRequest.put("original_transaction_id", purchase.getPurchaseToken());
                        // The failed report has no amount or currency keys.
                        paramsRequest.put("status", "failed");
                        paramsRequest.put("sandbox", 0);
                    } catch (Exception e) {
                        Log.e("Error json", e.toString());
                    }

                    request.call("membership", ApiRequest.POST, paramsRequest);
                }
            }
        }
    }
}
