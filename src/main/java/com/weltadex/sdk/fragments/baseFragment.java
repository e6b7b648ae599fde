/*
 * Base class for the SDK's screens. It holds the host activity, cast to MainAct, from onAttach
 * until onDetach and forwards navigation, progress, menu and badge calls to it. Each forwarding
 * helper checks app first, so a call made while detached does nothing. A savedState flag defers
 * dismissFragment until onResume once the instance state is saved, and onDetach cancels any
 * requests tagged with requestsTag. setMenu fills the activity's shared bottom sheet with rows
 * that report their index to the subclass's onClick.
 */
package com.weltadex.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.weltadex.sdk.MainAct;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;

import java.util.ArrayList;

import org.json.JSONObject;

public class baseFragment extends Fragment implements View.OnClickListener, ApiRequest.onResponse{
    /**
     * When it is set, every request under this tag is cancelled on detach.
     */
    protected String requestsTag;
    /**
     * Set when a dismissal is asked for while state is saved or while detached. onResume consumes
     * it once.
     */
    protected Boolean needsDissmisingFragment;
    /**
     * True from onSaveInstanceState until the next onResume. onCreate also sets it to false.
     */
    protected Boolean savedState;
    protected BottomSheetBehavior sheetBehavior;
    /**
     * Static and set on every attach, so it holds the activity last attached to. onDetach clears
     * app but not act.
     */
    protected static Activity act;
    /**
     * Non-null only between onAttach and onDetach. Every helper below checks it before use.
     */
    protected MainAct app;
    protected LinearLayout menuLayout;
    /**
     * Kept so that showMenu can rebuild the shared sheet with these items.
     */
    protected ArrayList<String> menuItems;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onViewCreated");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e("DEBUG", "Save Instance State: " + toString());
        super.onSaveInstanceState(outState);
        savedState = true;
    }

    /**
     * Rebuilds the activity's bottom sheet from items. It does nothing while detached, though
     * items is still stored for a later showMenu.
     */
    protected  void setMenu(ArrayList<String> items){
        menuItems = items;
        if(app != null){
            menuLayout = app.getBottomSheet();
            menuLayout.removeAllViews();

            if(menuLayout != null) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                // Each row is 50 density-independent pixels high. For example, at a density of 2.0
                // a row is 100 pixels.
                int rowHeight = (int) (50 * scale);
                for (int i = 0; i < items.size(); i++) {
                    // A 2-pixel separator goes before every row but the first, so three items give
                    // two separators.
                    if (i > 0) {
                        View separator = new View(getContext());
                        separator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                2));
                        separator.setBackgroundColor(0xFFF3F3F3);
                        menuLayout.addView(separator);
                    }

                    String label = items.get(i);
                    TextView textView = new TextView(getContext());
                    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            rowHeight));

                    textView.setGravity(Gravity.CENTER);
                    textView.setText(label);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    // All rows share the actionmenus id, so the subclass's onClick tells them
                    // apart by the string index stored in the tag.
                    textView.setId(R.id.actionmenus);
                    textView.setTag(String.valueOf(i));
                    textView.setOnClickListener(this);

                    menuLayout.addView(textView);
                }
            }
        }
    }

    protected void showMenu(){
        if(app != null) {
            // The sheet is shared by every screen, so it is filled with this screen's items again.
            if(menuItems != null) {
                setMenu(menuItems);
            }
            app.showMenu();
        }
    }

    protected void hideMenu(){
        if(app != null) {
            app.hideMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        needsDissmisingFragment = savedState = false;
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onCreate");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onResume");
        }
        // Once resumed, state changes are allowed again, so a dismissal that was deferred can run
        // now.
        savedState = false;
        if(needsDissmisingFragment){
            needsDissmisingFragment = false;
            if(app != null) {
                app.dissmissFragment();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onStop");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onDestroyView");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(ConfigSdk.debugActivityCycle) {
            Log.e(getClass().getName(), "onDestroy");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a MainAct, otherwise this cast throws.
        app = (MainAct) getActivity();
        act = app;
        Log.e("ACTIVITY ATTACH:",getClass().getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Progress and keyboard are cleared before app is set to null, because dismissProgress
        // goes through app.
        dismissProgress();
        hideKeyboard();
        Log.e("ACTIVITY DETACH:",getClass().getName());
        app = null;
        if(requestsTag != null) {
            Log.e("Cancel all", requestsTag);
            ApiRequest.cancelAll(requestsTag);
        }
    }

    public void statusMessageColor(int color){
        if(app != null) {
            app.setStatusColor(color);
        }
    }

    public void showProgressWithStatus(String msg){
        if(app != null) {
            app.showProgressWithStatus(msg);
        }
    }

    public void dismissProgress(){
        if(app != null) {
            app.dismissProgress();
        }
    }

    protected void pushFragment(baseFragment f){
        if(app != null) {
            app.pushFragment(f);
        }
    }

    protected void pushFragmentWithAnimation(baseFragment f){
        if(app != null) {
            app.pushFragmentWithAnimation(f);
        }
    }

    protected void pushNavFragment(baseFragment f){
        if(app != null) {
            app.pushNavFragment(f);
        }
    }

    /**
     * Dismisses now, or defers the dismissal to onResume when the state is already saved.
     */
    protected void dismissFragment(){
        if(app != null && (!savedState)) {
            app.dissmissFragment();
        }else {
            needsDissmisingFragment = true;
        }
    }

    protected void dismissAllFragment(){
        // Unlike dismissFragment, nothing is queued here: while state is saved or the fragment is
        // detached, the call is simply dropped.
        if(app != null && (!savedState)) {
            app.dismissAllFragment();
        }
    }

    protected void hideTabbar(){
        if(app != null) {
            app.hideTabBar();
        }
    }

    protected void showTabbar(){
        if(app != null) {
            app.showTabBar();
        }
    }

    protected void selectSearch() {
        if(app != null) {
            app.selectSearch();
        }
    }

    protected void selectMembership(){
        if(app != null) {
            app.selectMembership();
        }
    }

    protected void updateNotificari(int unreadContacts, int unreadForums, int unreadNotifications, int unreadWall){
        if(app != null) {
            app.updateNotificari(unreadContacts, unreadForums, unreadNotifications, unreadWall);
        }
    }

    protected void showLogin(){
        if(app != null) {
            app.showLoginFragment();
        }
    }

    protected void showMainFragment(){
        if(app != null) {
            app.showMainFragment();
        }
    }

    protected void updateData(){
        if(app != null){
            app.updateData();
        }
    }

    /**
     * Default click handler; only logs when ConfigSdk.debugActivityCycle is set.
     */
    @Override
    public void onClick(View view) {
        if(ConfigSdk.debugActivityCycle) {
            Log.e("MISSING","on click handler");
        }
    }

    /**
     * Default API response handler; only logs when ConfigSdk.debugActivityCycle is set.
     */
    @Override
    public void onResponse(String endpoint, int method, JSONObject response) {
        if(ConfigSdk.debugActivityCycle) {
            Log.e("MISSING","on response api call");
        }
    }

    /**
     * Hides the soft keyboard only when the activity exists and some view in it has focus.
     */
    protected void hideKeyboard(){
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
