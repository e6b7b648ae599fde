/*
 * Builds a profile from one JSON object returned by the service, copying scalar fields first and
 * then four optional related lists. Scalars are read with opt lookups, so a missing key leaves a
 * default (empty string, 0, false) instead of throwing; the nfsw flag is the exception and
 * defaults to 1. Each related list is created only when its sub-object exists under related. Every
 * list keeps only items whose nfsw is 0, and their image URLs are rewritten to a fixed 100x100
 * size query. A null object leaves every field at its Java default.
 */
package com.weltadex.sdk.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Profile {
    
    public String name, imgPicture, title, description, gender, thumbPicture, location;
    public String bio, lookedfor;
    /**
     * Flag and id fields, each read with optInt so it is 0 when its key is absent; nsfw defaults
     * to 1 instead.
     */
    public int starred, chatted, member, followed, userid, profileid, nsfw,type;
    public boolean isSilhouette, locked;
    public int online,profilePhotoLikes;
    public int photosCount; // Number of Photos the user has uploaded to the profile page
    public ArrayList<FavoriteItem> listFavorite;  //Related profiles
    public ArrayList<PhotoItem> listPhotos; //Related photos
    public ArrayList<FavoriteItem> listFavorited;  //Connectees
    public ArrayList<FavoriteItem> listSimilar;  //Nearby profiles
    
    public String seen;
     
    
    public Profile() { 
    	  userid = 0;   
    }
     
    public Profile(JSONObject object) {

        if (object != null) {

        	
            userid = object.optInt("user_id");
            profileid = object.optInt("id");
            name = object.optString("name");
            
            title = object.optString("title");
            
            gender = object.optString("gender");
            
            locked = object.optBoolean("locked");
            isSilhouette = object.optBoolean("is_silhouette");
              
            imgPicture = object.optString("image_src");
            description = object.optString("about");
             
            // When there is no name, description is replaced by short_bio even if about was
            // present.
            if(name==null || name.length()==0) {
            	description = object.optString("short_bio");
            }
            // The JSON key is spelled nfsw here. A missing key yields 1, so an item without the
            // flag is treated as flagged, and the related lists below drop it.
            nsfw = object.optInt("nfsw",1);
            thumbPicture = object.optString("thumb_src");
            location = object.optString("location");
            
            // Falls back to geolocation when location is empty or absent.
            if(location==null || location.length()==0)
                location = object.optString("geolocation");


            bio = object.optString("short_bio");
            lookedfor = object.optString("looked_for");
            followed = object.optInt("followed");
			starred = object.optInt("starred");
            chatted = object.optInt("chatted");
            member = object.optInt("member");
            online = object.optInt("online");
            seen = object.optString("seen");
            photosCount = object.optInt("photos_count");
            
           
            // Likes of the profile photo are stored under photo_id 0
            JSONArray arrLikes = object.optJSONArray("photos_likes");
			if(arrLikes != null) {
				for(int i=0; i<arrLikes.length(); i++) {
					JSONObject obj = arrLikes.optJSONObject(i);
					if(obj != null) {
						int photoid = obj.optInt("photo_id");
						// A missing photo_id also reads as 0, so such an entry is taken as the
						// profile photo too; with several matching entries, the last one's likes
						// win.
						if(photoid == 0) 
							profilePhotoLikes = obj.optInt("likes");
					}
				}
			}
           	

           
            // Each of the four lists stays null unless related and its own sub-object are present.
            // A present sub-object is expected to hold an items array of objects, and an empty
            // array gives an empty list.
            JSONObject related = object.optJSONObject("related");
            if (related != null) {

               JSONObject objProfiles = related.optJSONObject("profiles"); 
                if(objProfiles != null) {
    				
    				JSONArray arrFavorite = objProfiles.optJSONArray("items");
    				
    				int c = arrFavorite.length();
    				
    				 
    			    listFavorite = new ArrayList<FavoriteItem>();
    			     
    				for(int j=0; j<c ;j++) {
    					JSONObject tmpobj = arrFavorite.optJSONObject(j);
    					
    					FavoriteItem favorite = new FavoriteItem();
    			
    					favorite.userid = tmpobj.optInt("user_id");
    	    			favorite.imageSrc = tmpobj.optString("thumb_src");
    	    			
    	    			// The query is rewritten only when the URL has exactly one '?'. For
    	    			// example, "a.jpg?s=2" becomes "a.jpg?w=100&h=100&q=65". A URL with no '?'
    	    			// splits into 1 part and one with two splits into 3, and both are kept as
    	    			// they are.
    	    			String arr[] = favorite.imageSrc.split("\\?");
    	    			if(arr.length==2) {
    	    				favorite.imageSrc = arr[0] + "?w=100&h=100&q=65";
    	    			}
    	    			
    	    			favorite.nsfw =  tmpobj.optInt("nfsw",1);
    	    			// Only items flagged 0 are kept, so the list can be shorter than the items
    	    			// array.
    	    			if(favorite.nsfw == 0) {
    	    			     		listFavorite.add(favorite);
    	    			}
    					
    				} 
    			     	
    			} 
       
                JSONObject objPhotos = related.optJSONObject("photos"); 
                
                if(objPhotos != null) {
    				JSONArray arrPhotos = objPhotos.optJSONArray("items");
    				
    				int c = arrPhotos.length();
    				
    				  
    			    listPhotos = new ArrayList<PhotoItem>();
    				for(int j=0; j<c ;j++) {
    					JSONObject tmpobj = arrPhotos.optJSONObject(j);
    				 	
    					PhotoItem photo = new PhotoItem();
    			
    					photo.idphoto = tmpobj.optInt("id");
    	    			photo.imageSrc = tmpobj.optString("thumb_src");
    	    			// Same rewrite as for related profiles; thumbSrc below keeps the original
    	    			// thumb_src URL unchanged.
    	    			String arr[] = photo.imageSrc.split("\\?");
    	    			if(arr.length==2) {
    	    				photo.imageSrc = arr[0] + "?w=100&h=100&q=65";
    	    			}
    	    			photo.thumbSrc = tmpobj.optString("thumb_src");
    	    			
    	    			photo.nsfw =tmpobj.optInt("nfsw",1);
    	    			 
    	    			// The owner id comes from a nested profile object; without that object,
    	    			// userid stays 0.
    	    			JSONObject objProfile = tmpobj.optJSONObject("profile");
    	    			if(objProfile != null) {
    	    				photo.userid = objProfile.optInt("user_id");
    	    			}
    	    			
    	    			
    	    			if(photo.nsfw == 0) {
    	    				listPhotos.add(photo);
    	    			}
    	    			  
    					
    				} 
    			     	
    			}  
                
    			 
              // Connectees and nearby profiles are parsed exactly like related profiles, each into
              // its own list.
              JSONObject objFavorited = related.optJSONObject("connectees"); 
                
                if(objFavorited != null) {
    				
    				JSONArray arrFavorite = objFavorited.optJSONArray("items");
    				
    				int c = arrFavorite.length();
    				
    				 
    			    listFavorited = new ArrayList<FavoriteItem>();
    			     
    				for(int j=0; j<c ;j++) {
    					JSONObject tmpobj = arrFavorite.optJSONObject(j);
    					
    					FavoriteItem favorite = new FavoriteItem();
    			
    					favorite.userid = tmpobj.optInt("user_id");
    	    			favorite.imageSrc = tmpobj.optString("thumb_src");
    	    			String arr[] = favorite.imageSrc.split("\\?");
    	    			if(arr.length==2) {
    	    				favorite.imageSrc = arr[0] + "?w=100&h=100&q=65";
    	    			}
    	    			
    	    			favorite.nsfw =  tmpobj.optInt("nfsw",1);
    	    			if(favorite.nsfw == 0) {
    	    				listFavorited.add(favorite);
    	    			}
    					
    				} 
    			     	
    			} 
                
                
                JSONObject objSimilar = related.optJSONObject("nearby"); 
                
                if(objSimilar != null) {
    				
    				JSONArray arrSimilars = objSimilar.optJSONArray("items");
    				
    				int c = arrSimilars.length();
    				
    				 
    			    listSimilar = new ArrayList<FavoriteItem>();
    			     
    				for(int j=0; j<c ;j++) {
    					JSONObject tmpobj = arrSimilars.optJSONObject(j);
    					
    					FavoriteItem favorite = new FavoriteItem();
    					
    					favorite.userid = tmpobj.optInt("user_id");
    	    			favorite.imageSrc = tmpobj.optString("thumb_src");
    	    			
    	    			
    	    			String arr[] = favorite.imageSrc.split("\\?");
    	    			if(arr.length==2) {
    	    				favorite.imageSrc = arr[0] + "?w=100&h=100&q=65";
    	    			}
    	    			favorite.nsfw =  tmpobj.optInt("nfsw",1);
    	    			if(favorite.nsfw == 0) {
    	    			    listSimilar.add(favorite);
    	    			}
    					
    				} 
    			     	
    			} 
            } 
        }
 
  
    }
}
