/*
 * Photo step of the wizard with only Back and Next controls: Back closes this step, and Next
 * pushes wizardCityFragment without saving anything.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.sdk.R;

public class wizardPhotoFragment extends baseFragment {


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.wizardphoto, container, false);

        TextView txtBack = (TextView)rootView.findViewById(R.id.back);
        txtBack.setOnClickListener(this);
        // Below Jelly Bean the back label's typeface is loaded from the bundled fontawesome.ttf
        // asset; newer versions keep the layout's font.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Typeface chatFont = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf");
            if (chatFont != null) {
                txtBack.setTypeface(chatFont);
            }
        }

        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v){
        int id = v.getId();
        if (id == R.id.back) {
            dismissFragment();
        } else if (id == R.id.next) {
            // A fresh city step is created on every Next press.
            wizardCityFragment fragment = new wizardCityFragment();
            pushFragment(fragment);
        }
    }
}
