/*
 * Holds one process-wide session. It keeps login values and membership flags in a
 * SharedPreferences file, in-memory caches of the user, photos and wall, a Volley request queue,
 * and rolling counts of profiles viewed and users messaged. getSharedInstance creates the single
 * instance lazily. setSharedPreference must be called before any preference accessor, setContext
 * before clearPreferences, and setRequestQueue before requests are cancelled. Viewing and
 * messaging each keep a list ordered oldest first: the set methods append, the count methods prune
 * entries older than 84600 seconds, and the can methods check the list size against membership
 * limits.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Session {

	private User user;
	private UserUpdate userupdate = new UserUpdate();
	private ArrayList<Image> userPhotos = new ArrayList<Image>();
	
	private SharedPreferences preference;
	private ArrayList<Wall> wallList = new ArrayList<Wall>();
	
	/**
	 * Messaged users and viewed profiles, one entry per user, oldest timestamp first. They are
	 * held only in memory, so both start empty when the process starts.
	 */
	private ArrayList<ChatSent> arrSent = new ArrayList<ChatSent>();
	private ArrayList<ProfileViewed> arrProfileViews = new ArrayList<ProfileViewed>();  

	public ImageLoader imageLoader;
	private RequestQueue myqueue;
	private Context _context;
	private static Session _instanta = null;
	public int loadingContacts;
	
	private Session() {
	}
	
	public static Session getSharedInstance() {
        if (_instanta == null) {
            _instanta = new Session();
        }
        return _instanta;
    }

	
	/**
	 * Does nothing until getSharedInstance has run, and the instance's context must already be
	 * set. It empties keys in three named preference files (mode 0 is private), then the session's
	 * own credentials and pending user update.
	 */
	public static void clearPreferences()
	{
        if (_instanta != null) { 
		
        	SharedPreferences preferenceForum = _instanta._context.getSharedPreferences("forums", 0);  
        	if(preferenceForum != null) {
        		
        		SharedPreferences.Editor editor = preferenceForum.edit();
		 		
		 		if(editor != null) {
					
                    editor.remove("latest");
                    editor.remove("updated");
                    editor.remove("debated");
                    editor.remove("followed");	
                    editor.remove("connected");	
                    editor.remove("contributed");	
                
                    editor.commit();
                
                }
		 	} 
			
			
			SharedPreferences preferenceUser = _instanta._context.getSharedPreferences("user", 0);  
        	if(preferenceUser != null) {
        		
        		SharedPreferences.Editor editor = preferenceUser.edit();
		 		
		 		if(editor != null) {					
                  editor.remove("profile");
                  editor.remove("images");
                  editor.commit();
                }
		 	} 
	
			
			SharedPreferences preferenceContacts = _instanta._context.getSharedPreferences("contacts", 0);  
        	if(preferenceContacts != null) {
        		
        		SharedPreferences.Editor editor = preferenceContacts.edit();
		 		
		 		if(editor != null) {					
    	                // Contact entries are keyed by the contact's user id as a string, so only
    	                // ids returned by DBWrapper.getContacts are removed.
    	                for (ChatGroup contact : DBWrapper.getContacts()) {
    	                	editor.remove(String.valueOf(contact.userid));
    	                }
                   
                  editor.commit();
                }
		 	}
		 	
			// After the named files, resets the instance itself: credentials through clear(), then
			// the pending user update.
			_instanta.clear();
			_instanta.userupdate.clear();
        }
	}

	public void setRequestQueue(RequestQueue queue) {
		myqueue = queue;
	}

	public RequestQueue getRequestQueue() {
		return myqueue;
	}
	
	public void setSharedPreference(SharedPreferences preference) {
		this.preference = preference;
	}

	public SharedPreferences getPreference() {
		return preference;
	}
	
	
	public void setContext(Context context) {
		_context = context;
	}
	

	/**
	 * Each getter returns its default when the key is absent: 0 for ids, an empty string for text
	 * and false for flags.
	 */
	public int getSessionId() {
		return preference.getInt("sessionid", 0);
	}

	
	public String getAuthKey() {
		return preference.getString("authkey", "");
	}
	
	
	public boolean isPaid() {
		return preference.getBoolean("isPaid", false);
	}
	
	public void setIsPaid(boolean paid) {
		// Each setter uses commit, which writes synchronously, so the value is stored by the time
		// the method returns.
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putBoolean("isPaid", paid);
		editor2.commit();
	}
	
	public boolean isUnlimited() {
		return preference.getBoolean("isUnlimited", false);
	}
	 
	
	
	/**
	 * Static cache of hidden comment ids as strings. It is filled by hideComment or by the first
	 * check that finds stored ids, and is not re-read after that.
	 */
	static Set<String> hiddenComments;
	//Methods for storing the hidden comments
	public boolean hideComment(int id) {
		
		    // Always returns true. An id already stored returns early without writing; otherwise
		    // the id is added, and the whole set is written back and cached.
		    Set<String> arrHiddenComments = preference.getStringSet("hiddenComments", null);
		    if(arrHiddenComments == null) {
		    	 arrHiddenComments = new HashSet<String>();
		    	arrHiddenComments.add(String.valueOf(id));
		    	
		    } 
		    else {
		    	if(arrHiddenComments.contains(String.valueOf(id))) {
		    		return true; //This comment is already hidden
		    	}
		    	// A copy, since preferences store no change made to the set they returned.
		    	arrHiddenComments = new HashSet<String>(arrHiddenComments);
		    	arrHiddenComments.add(String.valueOf(id));
		    }
			
		    
			SharedPreferences.Editor editor2 = preference.edit();
			editor2.putStringSet("hiddenComments", arrHiddenComments);
			editor2.commit();
			
			hiddenComments = arrHiddenComments;
			return true;
	}
	
	
	public boolean checkIsCommentHidden(int id) {
		
		// A cached set is never re-read. When the preferences hold no set, nothing is cached, so
		// the next call looks again. Ids compare as strings, so 12 matches only "12".
		if(hiddenComments == null) {
		   Set<String> arrHiddenComments = preference.getStringSet("hiddenComments", null);
		     
		   if(arrHiddenComments == null) {
			   return false; //No comments are hidden
		   }
			hiddenComments = arrHiddenComments;
		}
		
		
			if(hiddenComments.contains(String.valueOf(id))) {
				return true;
			}
				
		return false;
	}
	
	
	
	public void setIsUnlimited(boolean unlimited) {
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putBoolean("isUnlimited", unlimited);
		editor2.commit();
	}
	
	public void setSessionId(int sessionid) {
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putInt("sessionid", sessionid);
		editor2.commit();
	}
	
	
	public void setAuthKey(String authkey) {
		
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putString("authkey", authkey);
		editor2.commit();
	}
	
	public void setUserid(int userid) {
		
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putInt("userid", userid);
		editor2.commit();
	}

	/**
	 * Leaves isUnlimited, location, geolocation and the hidden comments in place.
	 */
	public void clear() {
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.remove("userid");
		editor2.remove("authkey");
		editor2.remove("sessionid");
		editor2.remove("isPaid");
		editor2.commit();
	}
	
	public void setLocationText(String locationstr) {
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putString("location", locationstr);
		editor2.commit();
	}
	
	public String getLocation() {
		return preference.getString("location", "");
	}
	
	public void setGeoLocation(String locationstr) {
		SharedPreferences.Editor editor2 = preference.edit();
		editor2.putString("geolocation", locationstr);
		editor2.commit();
	}
	
	public String getGeoLocation() {
		return preference.getString("geolocation", "");
	}
	
	
	public int getUserid() {
		return preference.getInt("userid", 0);
	}
	
	
	public void setUserCache(User localUser) {
		user = localUser;

	}
	 
	public User getUserCache() {
		return user;
		 
	}	
	
	public void setUserPhotos(ArrayList<Image> arrPhotos) {
		userPhotos = arrPhotos;
	}
	
	public ArrayList<Image> getUserPhotos() {
		return userPhotos;
	}
	
	
	public void setWallCache(ArrayList<Wall> local) {
		wallList = local;
	}
	
	public ArrayList<Wall> getWallCache() {
		return wallList;
		 
	}

	
	public UserUpdate getUserUpdate() {
		return userupdate;
	}
	
	
    /*
     * Volley request handler
     */
	public void addToRequestQueue(Request request) {
		// Without a queue, the request is dropped without any notice.
		if(myqueue != null) {
			myqueue.add(request);
		}
	}
	
	
	
	public int getProfileViewsCount() {
		
		 
		// Seconds since the epoch, cast to int so it can be compared with the stored view times.
		final int timestamp = (int) (System.currentTimeMillis() / 1000);       
		
		Boolean bRemove = false;
		
		// Drop expired views from the front of the list
		do {
			
			bRemove = false;
			if(arrProfileViews.size() >0) {
					ProfileViewed obj = arrProfileViews.get(0);				
					if(obj != null) {
					// Only the front entry is tested, and the loop stops at the first entry that
					// is 84600 seconds old or less, or is null. With now at 100000, an entry at
					// 15000 (85000 old) is removed and one at 20000 (80000 old) ends the loop.
					if(timestamp - obj.timestamp > 84600)
					{
						arrProfileViews.remove(0);
						bRemove = true;
					}
				}
			}
			
			
		} while(bRemove);
		
		
		return arrProfileViews.size();
		
		  
	}
	
	
	
	public void setProfileView(int userid) {
		
		
		 // A repeat view moves the user to the end with a fresh time. This keeps one entry per
		 // user and keeps the list in the time order that the front-only pruning relies on.
		 for(int i=0; i<arrProfileViews.size(); i++) 
		 {
			 ProfileViewed obj = arrProfileViews.get(i);
			 if(obj.userid == userid) {
				 arrProfileViews.remove(i);
				 break;
			 }
		 }
		
		
		final int timestamp = (int) (System.currentTimeMillis() / 1000);       
		
		 ProfileViewed obj = new ProfileViewed();
		
		 obj.userid = userid;
		 obj.timestamp = timestamp;
		 
		 arrProfileViews.add(obj);
	}
	
	
	/**
	 * Uses the list as it stands, without pruning. With under 5 entries, anyone can be seen. A
	 * paid user can see anyone under 200 entries, or at any count when also unlimited. Otherwise
	 * only users already in the list can be seen, so a free user with 5 entries gets true only for
	 * those 5.
	 */
	public boolean canSeeProfile(int userid) 
	{
		 //*Free membership: up to 5 viewed profiles
	     //*Paid membership: up to 200 viewed profiles
	    //*Unlimited paid membership: no limit
	    //*Profiles already viewed can always be seen again
		if(arrProfileViews.size() < 5) {
			 return true;
		}	
		 
		if(getSharedInstance().isPaid() == true){
			
			if(arrProfileViews.size() < 200) {
				 return true;
			}	
			
			
			 if(getSharedInstance().isUnlimited() == true)
			 {
				 return true;
			 }
		} 
		
		 for(int i=0; i<arrProfileViews.size(); i++)
		 {
			 ProfileViewed obj = arrProfileViews.get(i);
			 if(obj.userid == userid) {
				 return true;
			 }
		 }
		
		
		return false;
		
	}
	
	
	public int getUserMessagesCount() { 
		
		 
		final int timestamp = (int) (System.currentTimeMillis() / 1000);       
		
		Boolean bRemove = false;
		
		// Drop expired messages from the front of the list
		do {
			
			bRemove = false;
			if(arrSent.size() >0) {
					ChatSent obj = arrSent.get(0);				
					if(obj != null) {
					if(timestamp - obj.timestamp > 84600)
					{
						arrSent.remove(obj);
						bRemove = true;
					}
				}
			}
			
			
		} while(bRemove);
		
		
		// Logs the count at error level on every call.
		Log.e("User count:", String.valueOf(arrSent.size()));
		return arrSent.size();
		
		  
	}
	
	
	/**
	 * Same rules as canSeeProfile but with a paid limit of 15. A paid user who is not unlimited
	 * and has 15 entries can message only users already listed.
	 */
	public boolean canMessage(int userid) {
		
		 //*Free membership: up to 5 messaged users
	     //*Paid membership: up to 15 messaged users
	    //*Unlimited paid membership: no limit
	    //*Users already messaged can always be messaged again
		 if(arrSent.size() < 5) {
			 return true;
		 }	
		 
		if(getSharedInstance().isPaid() == true){
			if(arrSent.size() < 15) {
				 return true;
			}	
			
			 if(getSharedInstance().isUnlimited() == true)
			 {
				 return true;
			 }
		} 
		 
		 for(int i=0; i<arrSent.size(); i++)
		 {
			 ChatSent obj = arrSent.get(i);
			 if(obj.userid == userid) {
				 return true;
			 }
		 }
		 
		return false;
	} 
	
	
	public void setUserMessage(int userid) {
		 
		 
		 // Moves an earlier entry for the same user to the end with the current time.
		 for(int i=0; i<arrSent.size(); i++) 
		 {
			 ChatSent obj = arrSent.get(i);
			 if(obj.userid == userid) {
				 arrSent.remove(obj);
				 break;
			 }
		 }
		
		
		final int timestamp = (int) (System.currentTimeMillis() / 1000);       
		
		 ChatSent obj = new ChatSent();
		
		 obj.userid = userid;
		 obj.timestamp = timestamp;
		 
		 arrSent.add(obj);
	}

	
	public  void cancelRequestWithTag(String stringTag)
	{
		// Cancels every queued Volley request that carries this tag; setRequestQueue must have
		// been called first.
		myqueue.cancelAll(stringTag);
	}
	
	
}
