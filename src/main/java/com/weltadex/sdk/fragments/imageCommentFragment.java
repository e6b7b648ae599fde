/*
 * Lists the comments on one photo. onCreateView sets up an empty list and adapter, then at once
 * requests up to 100 comments filtered by photo and owner. onResponse replaces the adapter's list
 * with the parsed entries. The caller must set photoid and userid before the view is created,
 * because the request reads them at that point.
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
import com.weltadex.sdk.adapters.imageCommentsAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class imageCommentFragment extends baseFragment {
    /**
     * Starts empty so the recycler has an adapter at once; each successful reply swaps in a new
     * list.
     */
    private ArrayList<Comment> list;
    private imageCommentsAdapter adapter;

    public int photoid;
    public int userid;

    public int type;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        View  view=inflater.inflate(R.layout.imagecommentfragment,container,false);

        TextView btnBack = (TextView) view.findViewById(R.id.back);
        btnBack.setOnClickListener(this);

        RecyclerView listView = view.findViewById(R.id.likeslist);

        this.list = new ArrayList<Comment>();

        this.adapter = new imageCommentsAdapter(this.getContext(), this.list);
        listView.setAdapter(this.adapter);

        // incarc comentariile
        this.getComments();
        return view;
    }


    private void getComments(){
        ApiRequest api = new ApiRequest(this);

        JSONObject params = new JSONObject();
        JSONObject filters = new JSONObject();
        try{
            // The limit sits at the top level beside filters. The filters narrow results to
            // comments whose rel_id is this photo and whose pair_id is its owner.
            params.put("limit", 100);
            filters.put("type", "comment");
            filters.put("rel_type", "photo");
            filters.put("pair_id", this.userid);
            filters.put("rel_id", this.photoid);
            params.put("filters", filters);
        }catch (Exception ex){
            Log.e("Eroare json", ex.toString());
        }

        api.call("comments", ApiRequest.GET, params);
    }


    @Override
    public void onResponse(String path, int method, JSONObject data){
        if(path.equals("comments")){
            boolean result = !data.optBoolean("error");

            if(result){
                // Items are read from comments.items; if either level is missing, the list shown
                // stays unchanged.
                JSONObject obj = data.optJSONObject("comments");
                if(obj != null){
                    JSONArray arr = obj.optJSONArray("items");
                    if(arr != null){
                        list = new ArrayList<Comment>();
                        for(int i=0;i<arr.length();i++){
                            JSONObject entry = arr.optJSONObject(i);

                            Comment item = new Comment();
                            // optInt and optString give 0 and an empty string for missing fields.
                            // The user name and thumbnail stay unset when the nested user object
                            // is absent.
                            item.userid = entry.optInt("user_id");
                            item.content = entry.optString("text");

                            JSONObject user = entry.optJSONObject("user");

                            if(user != null){
                                item.userThumbScr = user.optString("thumb_src");
                                item.userName = user.optString("name");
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
