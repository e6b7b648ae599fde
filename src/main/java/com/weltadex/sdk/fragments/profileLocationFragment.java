/*
 * Edits the user's location text and posts it as a "profile" request. The field is prefilled from
 * me. Whenever it gains focus, a sugestionFragment is pushed with this fragment as its city
 * listener, and onCitySelected writes the chosen city back into the field. A clear button empties
 * the field, and any text change shows the button again. The update button sends the field text
 * through ApiRequest; onResponse merges the reply into me, notifies the listener with "location"
 * and closes.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.locationAutocompleteAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.HerePlace;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onUpdateProfile;

import org.json.JSONObject;

public class profileLocationFragment extends baseFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, sugestionFragment.onCitySugestionListener
{	
	protected locationAutocompleteAdapter adapter;
	protected AutoCompleteTextView txtLocation;
	protected TextView txtClear;
	/**
	 * Built from the chosen city as lat + "x" + lng; for example, 45.7 and 21.2 give "45.7x21.2".
	 */
	protected String geolocation;
	/**
	 * Must be set before onCreateView to prefill the field; onResponse merges the server's profile
	 * into it.
	 */
	public User me;
	
	protected onUpdateProfile _listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        View view = inflater.inflate(R.layout.profilelocationfragment, container, false);        
        
        Button updateButton = (Button)view.findViewById(R.id.update);   
        updateButton.setOnClickListener(this);     
		
		TextView txtBack = (TextView)view.findViewById(R.id.back);   
		txtBack.setOnClickListener(this);	     
		
		// INVISIBLE hides the menu but keeps its space in the bar.
		TextView btnMenu = (TextView)view.findViewById(R.id.btnmenu);   
		if(btnMenu != null)
		{
			btnMenu.setVisibility(View.INVISIBLE);
		}
		
		txtClear = (TextView)view.findViewById(R.id.clearbutton);
		txtClear.setOnClickListener(this);

		//daca exista, atribuim locatia
		txtLocation = (AutoCompleteTextView)view.findViewById(R.id.location);
		
		// The field is prefilled only when a location exists. The text watcher is added after this
		// line, so this text does not show the clear button.
		if(me != null && me.location != null)
		{
			txtLocation.setText(me.location);
		}
		
		//setam threshold la 1
        txtLocation.setThreshold(1);
        
        adapter = new locationAutocompleteAdapter(getActivity().getApplicationContext());
		// Every time the field gains focus, a new suggestion fragment is pushed; losing focus does
		// nothing. AutoCompleteTextView extends EditText, so the instanceof check holds for this
		// field.
		txtLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {          
                public void onFocusChange(View v, boolean hasFocus) 
                {
                    if (v instanceof EditText) 
                    {
                        if (hasFocus == true) 
                        {
                        	showSugesstion();
                        }
                    }
                }
        });     
        
        txtLocation.addTextChangedListener(new TextWatcher() 
        {    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	// Fires on every change, including the text written by onCitySelected and the
            	// clearing below.
            	txtClear.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
            {
            }
            
            @Override
            public void afterTextChanged(Editable s) 
            {
            }
        });  
        
        txtLocation.setOnItemSelectedListener(this);
        txtLocation.setOnItemClickListener(this);
                
        return view;
    }
	
	protected void showSugesstion()
	{
		sugestionFragment fragment = new sugestionFragment();
		// The listener is set before the push so the suggestion screen can report its pick back to
		// onCitySelected.
		fragment.citylistener = this;
		pushFragment(fragment);    
	}
	
	@Override
	public void onCitySelected(HerePlace city) 
	{
		// The field gets "city, country", and that text is what update sends.
		txtLocation.setText(city.city + ", " + city.country);
		geolocation = city.lat + "x" + city.lng;
	}
	
	public void onItemClick(AdapterView<?> parent, View clickedView, int position,
			long id) 
	{
		
	}

	public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
			long id) 
	{
		
	}

	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
	public void setOnUpdateProfileListener(onUpdateProfile l)
	{
		_listener = l;		
	}
	
	@Override
	public void onClick(View view) 
	{
		// Clicks are told apart by view id; any other id is ignored.
		int viewid = view.getId();
		
		if(viewid ==  R.id.back)
		{
			// Back dismisses at once; this fragment has no prepare-back listener.
			dismissFragment();
		}	
		else if(viewid == R.id.mainContent)
		{
			hideKeyboard();
		}
		else if(viewid == R.id.update)
		{			
			ApiRequest request = new ApiRequest(this);
			
			JSONObject params = new JSONObject();			
			// Sends the field's current text, whether typed, picked or cleared to an empty string.
			String location = txtLocation.getText().toString();
			
			try 
			{
				JSONObject profile = new JSONObject();
				profile.put("location", location);
				
				params.put("profile", profile);
				params.put("photo", "false");	
				params.put("site_id",ConfigSdk.site_id);
			}
			catch (Exception e) 
			{
				// The failure is only logged, and the request is still sent.
				Log.e("Exceptie",e.toString());
			}
			
			request.call("profile", ApiRequest.POST, params);
		}		
		else if(viewid == R.id.clearbutton)
		{
			txtLocation.setText("");
			// This must come after setText, because clearing the text fires onTextChanged, which
			// makes the button visible again.
			txtClear.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * The profile is merged only when user, profile and me all exist, but "location" is reported
	 * and the fragment closes for every "profile" reply.
	 */
	public void onResponse(String action, int method, JSONObject data)
	{
		if(action.equals("profile"))
		{
			JSONObject userData = data.optJSONObject("user");
			if(userData != null)
			{
				JSONObject myProfile = userData.optJSONObject("profile");
				if(myProfile != null)
				{
					if(me != null)
					{
						me.updateProfile(myProfile);
					}	
				}	
			}
			
			if(_listener != null)
			{
				_listener.onUpdate("location");
			}
			
			hideKeyboard();
			dismissFragment();
		}
		
	}
}
