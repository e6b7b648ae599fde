/*
 * Shows the terms screen from the eulafragment layout; its back button is the only control wired,
 * and tapping it closes the screen.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltadex.sdk.R;

public class termsFragment extends baseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.eulafragment, container, false);
        TextView btn = (TextView)v.findViewById(R.id.back);
        btn.setOnClickListener(this);
        return  v;
    }
	
	
	
	@Override
    public void onClick(View v) {
        // Back is the only view given this listener, so any other id is ignored.
        if(v.getId()==R.id.back){
            dismissFragment();
        }
    }
}
