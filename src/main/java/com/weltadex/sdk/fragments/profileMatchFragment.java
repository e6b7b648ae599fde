/*
 * Edits the ideal-match text and the gender to match with, and posts them as a "profile" request.
 * onCreateView fills a spinner from R.array.match_with and prefills both controls from me. The
 * update button joins me.gender with the lower-cased pick and sends the result through ApiRequest.
 * onResponse merges the reply into me, notifies the listener with "match" and closes the fragment.
 * The back control runs the optional prepare-back listener before dismissing.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onPrepareBack;
import com.weltadex.sdk.util.onUpdateProfile;

import org.json.JSONObject;

public class profileMatchFragment extends baseFragment
{
	protected TextView txtIdealMatch;
	protected Spinner spnMatch;
	/**
	 * Kept as a field so the spinner's entries can be searched for the saved preference.
	 */
	protected ArrayAdapter<CharSequence> matchAdapter;
	
	/**
	 * Needed both to prefill the controls and, on update, for its gender; it must be set before
	 * the fragment is used.
	 */
	public User me;
	
	protected onUpdateProfile _listener;
	protected onPrepareBack _prepareListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        View view = inflater.inflate(R.layout.profilematchfragment, container, false);   
        
        Button updateButton = (Button)view.findViewById(R.id.update);   
        updateButton.setOnClickListener(this);  
        
        spnMatch = (Spinner)view.findViewById(R.id.matchtype);
        matchAdapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.match_with, R.layout.spinner);
        matchAdapter.setDropDownViewResource(R.layout.spinner);
        spnMatch.setAdapter(matchAdapter);        
        
        txtIdealMatch = (TextView) view.findViewById(R.id.idealmatch);  
        
        if(me != null)
        {
        	txtIdealMatch.setText(me.matchAbout);
        	
        	// The first letter is upper-cased so the saved value is looked up in capitalised form,
        	// e.g. "male" as "Male".
        	String pref = me.matchWith.substring(0,1).toUpperCase() + me.matchWith.substring(1);
        	// getPosition returns -1 when the string is not among the entries.
        	int index = matchAdapter.getPosition(pref);
        	spnMatch.setSelection(index);   
        }     
        
        setupStatusBar(view);
                
        RelativeLayout content = (RelativeLayout)view.findViewById(R.id.mainContent);
        content.setOnClickListener(this);
        
        return view;
    }
	
	public void setUserVisibleHint(boolean visible)
	{
	    super.setUserVisibleHint(visible);
	}
	
	/**
	 * Missing controls are skipped. The menu is made INVISIBLE, so it keeps its space in the bar.
	 */
	protected void setupStatusBar(View view)
	{
		//titlu
        TextView txtTitle = (TextView)view.findViewById(R.id.title); 
        if(txtTitle != null)
        {
        	txtTitle.setText("Profile: match");
        }
        
        //butonul de back
        TextView back = (TextView)view.findViewById(R.id.back);        
        if(back != null)
        {
        	back.setOnClickListener(this);
        }
                
        // buton menu
        TextView btnMenu = (TextView)view.findViewById(R.id.btnmenu);        
        if(btnMenu != null)
        {
        	btnMenu.setVisibility(View.INVISIBLE);
        }
	}
		
	@Override
	public void onClick(View view) 
	{
		// Clicks are told apart by view id; any other id is ignored.
		int viewid = view.getId();
		
		if(viewid == R.id.back)
		{
			if(_prepareListener != null)
			{
				_prepareListener.prepareBack();
			}
			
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
			
			String about = txtIdealMatch.getText().toString();   
			// Lower-casing makes the pick match the case of the stored gender in the joined value
			// below.
			String match = ((String) spnMatch.getSelectedItem()).toLowerCase();      
			
			try 
			{
				JSONObject profile = new JSONObject();
				profile.put("match_about", about);
				// The value is "<own gender>-<pick>"; for example, gender "male" and pick "Female"
				// send "male-female".
				profile.put("match_genders", me.gender + "-" + match);
				params.put("profile", profile);
				params.put("photo", "false");	
				params.put("site_id",ConfigSdk.site_id);
			}
			catch (Exception e) 
			{
				Log.e("Exceptie",e.toString());
			}
			
			request.call("profile", ApiRequest.POST, params);
		}		
	}
	
	/**
	 * Here the listener is told of the update only when the reply has a user object, but the
	 * keyboard is hidden and the fragment closed for every "profile" reply.
	 */
	public void onResponse(String action, int method, JSONObject data)
	{
		if(action.equals("profile"))
		{
			JSONObject userData = data.optJSONObject("user");
			if(userData != null)
			{
				JSONObject myProfile = userData.optJSONObject("profile");
				// The profile, possibly absent, is passed to updateProfile whenever me is set.
				if(me != null)
				{
					me.updateProfile(myProfile);
				}	
				
				if(_listener != null)
				{
					_listener.onUpdate("match");
				}
			}
			
			hideKeyboard();
			dismissFragment();
		}		
	}
	
	public void setOnUpdateProfileListener(onUpdateProfile l)
	{
		_listener = l;		
	}
	
	public void setOnPrepareBack(onPrepareBack l)
	{
		_prepareListener = l;
	}
}
