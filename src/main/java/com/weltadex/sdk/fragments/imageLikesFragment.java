/*
 * Lists the users who liked one photo. onCreateView shows an empty list and adapter, then requests
 * up to 100 likes filtered by photo and owner. onResponse rebuilds the list from the reply and
 * hands it to the adapter. photoid and userid must be set by the caller before the view is
 * created, since the request reads them then.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.imageLikesAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.FavoriteItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class imageLikesFragment extends baseFragment {

    /**
     * Empty until the first successful reply; each reply builds a fresh list that replaces it in
     * the adapter.
     */
    private ArrayList<FavoriteItem> list;
    private imageLikesAdapter adapter;

    public int photoid;
    public int userid;

    public int type;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        View  view=inflater.inflate(R.layout.imageslikefragment,container,false);

        TextView btnBack = (TextView) view.findViewById(R.id.back);
        btnBack.setOnClickListener(this);

        RecyclerView listView = view.findViewById(R.id.likeslist);

        this.list = new ArrayList<FavoriteItem>();

        this.adapter = new imageLikesAdapter(this.getContext(), this.list);
        listView.setAdapter(this.adapter);

        // incarc like-urile
        this.getLikes();
        return view;
    }


    private void getLikes(){
        ApiRequest api = new ApiRequest(this);

        JSONObject params = new JSONObject();
        JSONObject filters = new JSONObject();
        try{
            // limit is a top-level parameter, while filters restrict results to "like" entries on
            // photo rel_id owned by pair_id.
            params.put("limit", 100);
            filters.put("type", "like");
            filters.put("rel_type", "photo");
            filters.put("pair_id", this.userid);
            filters.put("rel_id", this.photoid);
            params.put("filters", filters);
        }catch (Exception ex){
            Log.e("Eroare json", ex.toString());
        }

        // Uses the same "like" path the gallery posts to, here with GET to read the list.
        api.call("like", ApiRequest.GET, params);
    }


    @Override
    public void onResponse(String path, int method, JSONObject data){
        if(path.equals("like")){
            boolean result = !data.optBoolean("error");

            if(result){
                // Entries are read from likes.items; a reply missing either level leaves the
                // current list in place.
                JSONObject obj = data.optJSONObject("likes");
                if(obj != null){
                    JSONArray arr = obj.optJSONArray("items");
                    if(arr != null){
                        list = new ArrayList<FavoriteItem>();
                        for(int i=0;i<arr.length();i++){
                            JSONObject entry = arr.optJSONObject(i);

                            FavoriteItem item = new FavoriteItem();
                            // Missing fields fall back to 0 or an empty string. The name,
                            // thumbnail and short_bio are filled only when the entry carries a
                            // user object.
                            item.userid = entry.optInt("user_id");

                            JSONObject user = entry.optJSONObject("user");

                            if(user != null){
                                item.username = user.optString("name");
                                item.imageSrc = user.optString("thumb_src");
                                item.about = user.optString("short_bio");
                            }

                            list.add(item);
                        }

                        // schimb obiectul
                        adapter.setArray(this.list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.back){
            dismissFragment();
        }
    }
}
