/*
 * Edits the user's name and about text and posts them to the server as a "profile" request.
 * onCreateView copies both values from me into the text fields, then wires the update button, the
 * back control and the content area to onClick. Pressing update builds a JSON body from the fields
 * and sends it through ApiRequest. onResponse handles the "profile" reply: it merges the returned
 * profile into me, tells the update listener with the key "about", then closes the fragment. The
 * back control runs the optional prepare-back listener before dismissing.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onPrepareBack;
import com.weltadex.sdk.util.onUpdateProfile;

import org.json.JSONObject;

public class profileAboutFragment extends baseFragment
{	
	/**
	 * Must be assigned before onCreateView for the fields to be prefilled, because its values are
	 * copied into the fields only when the view is created; it is also updated from the server
	 * reply.
	 */
	public User me;
	
	protected TextView txtName;
	protected TextView txtAbout;

	protected onUpdateProfile _listener;
	protected onPrepareBack _prepareListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        View view = inflater.inflate(R.layout.profileaboutfragment, container, false);       
	        
        txtName = (TextView) view.findViewById(R.id.name);
        if(me != null)
        {
        	txtName.setText(me.name);
        }        
        
        txtAbout = (TextView) view.findViewById(R.id.about);
        if(me != null)
        {
        	txtAbout.setText(me.about);
        } 
        
        Button updateButton = (Button)view.findViewById(R.id.update);   
        updateButton.setOnClickListener(this);   
        
        // Runs after inflation because every title-bar control is looked up inside this view.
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
	 * Each control is looked up in the given view, and any the layout lacks is skipped by the null
	 * checks.
	 */
	protected void setupStatusBar(View view)
	{
		//titlu
        TextView txtTitle = (TextView)view.findViewById(R.id.title); 
        if(txtTitle != null)
        {
        	txtTitle.setText("Profile: about");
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
        	btnMenu.setVisibility(View.GONE);
        }
        
        // Only below Jelly Bean is the icon font loaded from assets and applied to the menu and
        // back controls; newer levels keep the layout's typeface.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
        	//iconite
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome.ttf"); 
            if(font != null)
            {
           	 	btnMenu.setTypeface(font);
           	 	back.setTypeface(font);
            }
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
			// The fragment is handed to the request, and onResponse acts on the same "profile"
			// action named in the call below.
			ApiRequest request = new ApiRequest(this);
			
			JSONObject params = new JSONObject();
			
			// The text is read when the button is pressed, so it is the user's edits that are
			// sent, not the values first copied from me.
			String name = txtName.getText().toString();
			String about = txtAbout.getText().toString();
			
			try 
			{
				JSONObject profile = new JSONObject();
				profile.put("name", name);
				profile.put("about", about);
				params.put("profile", profile);
				// photo is sent as the string "false", not as a JSON boolean.
				params.put("photo", "false");
				params.put("site_id",ConfigSdk.site_id);
			}
			catch (Exception e) 
			{
				// The failure is only logged, and the request below is still sent with whatever
				// keys were already put.
				Log.e("Exceptie",e.toString());
			}
			
			request.call("profile", ApiRequest.POST, params);
		}		
	}
	
	/**
	 * Only the "profile" action is handled. The profile is merged only when user, profile and me
	 * all exist, but the listener, keyboard and dismissal steps run for every "profile" reply,
	 * e.g. one without a user object.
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
			
			// The key "about" tells the listener which profile section changed.
			if(_listener != null)
			{
				_listener.onUpdate("about");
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
