/*
 * Edits gender and age, for a single user or a couple, and posts the ages as birth years in a
 * "profile" request. onCreateView fills every age spinner with the strings "21" to "99". It
 * preselects the ages and the gender from me and shows either the single age block or the couple
 * age block. A listener on the gender spinner switches between the two blocks while the user
 * picks. The update button turns the chosen ages into birth years against the current calendar
 * year and sends them through ApiRequest. onResponse merges the reply into me, notifies the
 * listener with "bio" and closes the fragment. When ConfigSdk.site_id is 4386, the couple spinners
 * are not set up and only the single block is shown.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.User;
import com.weltadex.sdk.util.onPrepareBack;
import com.weltadex.sdk.util.onUpdateProfile;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class profileBioFragment extends baseFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener
{
	protected Spinner spnYear;
	protected Spinner spnGender;
	/**
	 * spnHisYear and spnHerYear are looked up only when site_id is not 4386; otherwise they stay
	 * null.
	 */
	protected Spinner spnHisYear;
	protected Spinner spnHerYear;
	
	/**
	 * Read only in onCreateView to preselect values, so it must be set before the view is created;
	 * onResponse merges the server's profile into it.
	 */
	public User me;
	protected onUpdateProfile _listener;
	protected onPrepareBack _prepareListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        View view = inflater.inflate(R.layout.profilebiofragment, container, false);        
        
        Button updateButton = (Button)view.findViewById(R.id.update);   
        updateButton.setOnClickListener(this);   
        
        //populam cu pana la varsta ...
        ArrayList<String> ages = new ArrayList<String>();
        // The range is half open: v runs from 21 to 99, giving 79 entries. An age of 100 or more
        // has no entry.
        int max = 100;
        int min = 21;

        for(int v = min; v < max; v++)
        {
            ages.add(String.valueOf(v));
        }
        
        // These defaults of 21 stay in place when me is null, so the first entry is selected.
        int hisAge = 21;
        int herAge = 21;
        int defaultAge = 21;
        
        final LinearLayout llsingle = (LinearLayout)view.findViewById(R.id.layoutsingle);
        final LinearLayout llcouple = (LinearLayout)view.findViewById(R.id.layoutcouple);
        
        if(me != null)
        {        	
        	// Only the exact lower-case "couple" chooses the couple block and its two ages. Any
        	// other gender uses me.age.
        	if(me.gender != null && me.gender.equals("couple"))
        	{
        		llcouple.setVisibility(View.VISIBLE);
        		llsingle.setVisibility(View.GONE);
        		hisAge = me.hisage;
            	herAge = me.herage;
        	}
        	else
        	{
        		llcouple.setVisibility(View.GONE);
        		llsingle.setVisibility(View.VISIBLE);
        		defaultAge = me.age;
        	}                	
        }
        
		// For every site except 4386, each couple spinner gets its own adapter over the shared
		// ages list and is preselected.
		if(ConfigSdk.site_id != 4386)
		{        
        	spnHisYear = (Spinner)view.findViewById(R.id.hisyear);  
        	spnHerYear = (Spinner)view.findViewById(R.id.heryear);  
	        
	        ArrayAdapter<String> adapterHis = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner ,ages);
	        adapterHis.setDropDownViewResource(R.layout.spinner);
	        spnHisYear.setAdapter(adapterHis);   
	        
	        // getPosition returns -1 for an age outside 21 to 99, e.g. 20 or 100.
	        int posHisYear = adapterHis.getPosition(String.valueOf(hisAge));
	        spnHisYear.setSelection(posHisYear);    
	        
	        ArrayAdapter<String> adapterHer = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner ,ages);
	        adapterHer.setDropDownViewResource(R.layout.spinner);
	        spnHerYear.setAdapter(adapterHer);
	        
	        int posHerYear = adapterHer.getPosition(String.valueOf(herAge));
	        spnHerYear.setSelection(posHerYear);  
	        
	        // The birthday labels start hidden. The gender listener shows them again when position
	        // 0 is picked.
	        View txtHisBirthDay = view.findViewById(R.id.txthisbirthday);   
	        txtHisBirthDay.setVisibility(View.GONE);
	        
	        View txtHerBirthDay = view.findViewById(R.id.txtherbirthday); 
	        txtHerBirthDay.setVisibility(View.GONE);
		}
        else
		{
			// On site 4386 this overrides the block chosen above, so even a "couple" user sees the
			// single block.
			llcouple.setVisibility(View.GONE);
			llsingle.setVisibility(View.VISIBLE);
		}
        
        spnYear = (Spinner)view.findViewById(R.id.year);        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner ,ages);
        adapter.setDropDownViewResource(R.layout.spinner);
        spnYear.setAdapter(adapter);     
        // Example: if me.age is 35, getPosition("35") returns 14, because the list starts at 21.
        int pos = adapter.getPosition(String.valueOf(defaultAge));
        spnYear.setSelection(pos); 	       
        
        spnGender = (Spinner)view.findViewById(R.id.matchtype);        
        // The entries come from R.array.match_with. The code below looks up capitalised gender
        // strings in them and treats position 0 as couple.
        final ArrayAdapter<CharSequence> matchAdapter = ArrayAdapter.createFromResource(getActivity().getApplicationContext(), R.array.match_with, R.layout.spinner);
        matchAdapter.setDropDownViewResource(R.layout.spinner);
        spnGender.setAdapter(matchAdapter);        
        
        // The fallback gender differs by site: "Male" for 4386 and "Couple" for any other.
        if(ConfigSdk.site_id == 4386)
		{
            String defaultValue = "Male";
                    
            // A gender of length one or less keeps the fallback, as a null gender does.
            if(me != null && me.gender != null && me.gender.length() > 1)
            {
            	// Only the first letter is upper-cased, so "couple" becomes "Couple" and "male"
            	// becomes "Male".
            	defaultValue = me.gender.substring(0,1).toUpperCase() + me.gender.substring(1);
            }
            
            int genderPos = matchAdapter.getPosition(defaultValue);
            spnGender.setSelection(genderPos); 
		}
        else
		{
        	String defaultValue = "Couple";
        	
            if(me != null && me.gender != null && me.gender.length() > 1)
            {
            	defaultValue = me.gender.substring(0,1).toUpperCase() + me.gender.substring(1);
            }                  	
            
            int genderPos = matchAdapter.getPosition(defaultValue);
            spnGender.setSelection(genderPos); 
		}

        spnGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) 
            {
            	// getView() returns this fragment's root view; the birthday labels are reached
            	// through it.
            	View view = getView();            	
            	
            	//couple
            	if(ConfigSdk.site_id != 4386)
            	{
	            	// Position 0 is taken as couple. On site 4386 the listener changes nothing, so
	            	// the single block stays visible.
	            	if(position == 0)
	            	{       		
	            		llcouple.setVisibility(View.VISIBLE);
	            		llsingle.setVisibility(View.GONE);
	            		
	                	View txtHisBirthDay = view.findViewById(R.id.txthisbirthday);   
	                	txtHisBirthDay.setVisibility(View.VISIBLE);
	                    
	                	View txtHerBirthDay = view.findViewById(R.id.txtherbirthday);   
	                	txtHerBirthDay.setVisibility(View.VISIBLE);
	            	}      
	            	else
	            	{
	            		llcouple.setVisibility(View.GONE);
	            		llsingle.setVisibility(View.VISIBLE);
	            		
	                	View txtHisBirthDay = view.findViewById(R.id.txthisbirthday);   
	                	txtHisBirthDay.setVisibility(View.GONE);
	                    
	                	View txtHerBirthDay = view.findViewById(R.id.txtherbirthday);   
	                	txtHerBirthDay.setVisibility(View.GONE);
	            	}   
            	}
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) 
            {
            }
        });  
        
        setupStatusBar(view);
                
        RelativeLayout content = (RelativeLayout)view.findViewById(R.id.mainContent);
        content.setOnClickListener(this);
        
        return view;
    }
	
	/**
	 * Missing controls are skipped. The menu is made INVISIBLE, so it still takes up its space in
	 * the bar.
	 */
	protected void setupStatusBar(View view)
	{
		//titlu
        TextView txtTitle = (TextView)view.findViewById(R.id.title); 
        if(txtTitle != null)
        {
        	txtTitle.setText("Profile: bio");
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
	
	/**
	 * Empty. The gender spinner uses the anonymous listener set in onCreateView instead.
	 */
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
			
			// Lower-casing turns "Couple" into "couple", which the check below compares against.
			String sex = ((String) spnGender.getSelectedItem()).toLowerCase();    
			
		    // Birth years are counted back from the current year. If the year is Y, a chosen age
		    // of 30 sends Y - 30.
		    Calendar cal = Calendar.getInstance();
		    int currentYear = cal.get(Calendar.YEAR);
			
			try 
			{
				JSONObject profile = new JSONObject();
				profile.put("gender", sex);
				
				// The branch follows the gender just picked, whose age block is the one shown.
				// Couple sends he and she birth years under "types"; everyone else sends one
				// "birthday".
				if(sex.equals("couple"))
				{	
					// The spinners hold age strings, so parsing the selected item gives the age as
					// a number.
					int hisAge = Integer.parseInt((String) spnHisYear.getSelectedItem());  
					int herAge = Integer.parseInt((String) spnHerYear.getSelectedItem());   
				
					JSONObject types = new JSONObject();
					
					JSONObject jsonHe = new JSONObject();
					
					JSONObject birthday = new JSONObject();
					birthday.put("year", currentYear - hisAge);	
					jsonHe.put("birthday", birthday);
					types.put("he", jsonHe);	
					
					JSONObject jsonShe = new JSONObject();
					
					JSONObject birthday2 = new JSONObject();
					birthday2.put("year", currentYear - herAge);	
					jsonShe.put("birthday", birthday2);
					types.put("she", jsonShe);
					
					// The body then reads profile { gender, types { he { birthday { year } }, she
					// { birthday { year } } } }.
					profile.put("types", types);
				}
				else
				{
					int age = Integer.parseInt((String) spnYear.getSelectedItem());  
					
					JSONObject birthday = new JSONObject();
					birthday.put("year", currentYear - age);	
					profile.put("birthday", birthday);
				}
				
				params.put("profile", profile);
				params.put("photo", "false");	
				// photo is sent as the string "false", and site_id comes from ConfigSdk.
				params.put("site_id",ConfigSdk.site_id);
			}
			catch (Exception e) 
			{
				// Nothing is sent when a value could not be read, e.g. an age spinner with no
				// selection.
				Log.e("Exceptie",e.toString());
				return;
			}
			
			request.call("profile", ApiRequest.POST, params);
		}		
	}
	
	/**
	 * The profile is merged only when user, profile and me all exist, but "bio" is reported and
	 * the fragment closes for every "profile" reply.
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
				_listener.onUpdate("bio");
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
