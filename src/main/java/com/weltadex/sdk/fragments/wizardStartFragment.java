/*
 * Entry screen of the wizard with a single Next button, which opens wizardNicknameFragment through
 * pushNavFragment rather than the pushFragment used by later steps.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.sdk.R;

public class wizardStartFragment extends baseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.wizardstart, container, false);

        Button btnNext   = (Button)rootView.findViewById(R.id.next);
        btnNext.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v){
        // Clicks on any other view do nothing.
        int id = v.getId();
        if (id == R.id.next) {
            pushNavFragment( new wizardNicknameFragment());
        }
    }
}
