/*
 * Shows the signed-in user's album and status photos, newest first, and lets the user delete album
 * photos or add new ones through multipleSelectFragment. getProfilePhotos fetches the list, both
 * on creation and on pull-to-refresh, and onResponse rebuilds arrList or removes a deleted photo,
 * then refreshes the adapter. Adapter position 0 opens the picker, and position n maps to
 * arrList[n-1]. Tapping an album photo opens a one-item Delete menu whose click sends a DELETE
 * request. Picked images are scaled, encoded and posted on a background thread, one request each,
 * and a DispatchGroup defers the final adapter refresh until the uploads have left it.
 */
package com.weltadex.sdk.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.photogalleryAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DispatchGroup;
import com.weltadex.sdk.util.ImageUrl;
import com.weltadex.sdk.util.ImageUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class photoGalerryFragment extends baseFragment implements onAdapterEvent,multipleSelectFragment.onSelectMultipleImages {
    ArrayList<ImageUrl> arrList;
    photogalleryAdapter adapter;
    AlertDialog alertDialog;
    SwipeRefreshLayout pulltorefresh;
    /**
     * Entered before each request and left in that request's response or error callback;
     * onSelectImages relies on it through notify to refresh the adapter after its uploads.
     */
    protected DispatchGroup group;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.photogallery, container, false);
        this.pulltorefresh = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh);
        this.pulltorefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh refetches the whole list, and onResponse stops the spinner with
                // setRefreshing(false).
                photoGalerryFragment.this.getProfilePhotos();
            }
        });
        RecyclerView list = (RecyclerView) v.findViewById(R.id.listPhotos);
        this.adapter = new photogalleryAdapter();
        this.adapter.setOnAdapterListener(this);
        list.setAdapter(this.adapter);
        // Must exist before getProfilePhotos, which enters it.
        this.group = new DispatchGroup();
        this.getProfilePhotos();

        TextView forum = (TextView) v.findViewById(R.id.forum);
        forum.setOnClickListener(this);
        return v;
    }

    protected void getProfilePhotos(){
        // The list is replaced before the request, and onResponse appends to this new list.
        this.arrList = new ArrayList<>(10);
        // The current time in seconds is sent as filters.listing. The body looks like
        // {"filters":{"type":["album","status"],"listing":<seconds>,"user_id":<id>}}.
        long current = System.currentTimeMillis()/1000;
        ApiRequest req = new ApiRequest(this);
        JSONObject json = new JSONObject();
        JSONObject filters = new JSONObject();
        JSONArray arr = new JSONArray();
        try{
            arr.put("album");
            arr.put("status");
            filters.put("type",arr);
            filters.put("listing",current);
            filters.put("user_id", Session.getSharedInstance().getUserid());
            json.put("filters",filters);
            this.showProgressWithStatus(null);
            // Entered like an upload, as onResponse leaves the group for every photos reply.
            this.group.enter();
            req.call("photos",ApiRequest.GET, json);
            req.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                @Override
                public void onApiErrorResponse(VolleyError error) {
                    // The error path dismisses progress and leaves the group, balancing the enter
                    // above.
                    photoGalerryFragment.this.dismissProgress();
                    photoGalerryFragment.this.group.leave();
                }
            });
        }catch(Exception ex){
            Log.e("Exceptie",ex.toString());
        }

    }
    @Override
    public void onResponse(String endPoint, int type, JSONObject json) {
        if(endPoint.equals("photos")){
            // GET and POST replies append to arrList, and DELETE replies remove from it; every
            // reply then falls through to the shared refresh below.
            if(type==ApiRequest.POST || type == ApiRequest.GET)
            {
                JSONArray photos = json.optJSONArray("photos");
                if(photos!=null && photos.length()>0)
                {
                    for(int i=0;i<photos.length();i++)
                    {
                        ImageUrl image = new ImageUrl();
                        json =photos.optJSONObject(i);
                        image.url = json.optString("image_src");
                        image.timestamp=json.optInt("updated");
                        image.type = json.optString("type");
                        image.photosid = json.optInt("id");
                        this.arrList.add(image);
                    }
                    Collections.sort(this.arrList, new Comparator<ImageUrl>() {
                        @Override
                        public int compare(ImageUrl o1, ImageUrl o2) {
                            // Sorts by timestamp, descending: 200 and 100 give 100-200<0, so 200
                            // comes first.
                            return o2.timestamp - o1.timestamp;
                        }
                    });
                }
            }
            else if(type==ApiRequest.DELETE)
            {
                Log.e("Json delete",json.toString());
                // Removes the first photo whose id matches the id saved when the DELETE was sent;
                // the reply body is only logged.
                for(int i=0;i<this.arrList.size();i++)
                {
                    ImageUrl img = this.arrList.get(i);
                    if(img.photosid==this.deletedPhotoid){
                        this.arrList.remove(img);
                        break;
                    }
                }
            }
            // Every photos reply refreshes the adapter, dismisses progress, leaves the group and
            // stops the refresh spinner.
            this.adapter.setArray(this.arrList);
            this.adapter.notifyDataSetChanged();
            this.dismissProgress();
            this.group.leave();
            this.pulltorefresh.setRefreshing(false);
        }
    }

    @Override
    public void onSelect(int position) {
        if(position==0){
            multipleSelectFragment fragment = new multipleSelectFragment();
            fragment.setOnSelectMultipleImageListener(this);
            this.pushFragment(fragment);
        }
        else{
            ImageUrl img = this.arrList.get(position-1);
            // Only album photos get the menu; tapping a status photo does nothing.
            if(img.type.equals("album")){
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.menu,null);
                LinearLayout menuSheet = v.findViewById(R.id.menuSheet);
                View cancel = v.findViewById(R.id.cancel);
                cancel.setOnClickListener(this);

                builder.setView(v);
                ArrayList<String> actions = new ArrayList<>(Arrays.asList(
                        "Delete"
                ));
                this.setMenu(
                        menuSheet,
                        actions,img.photosid
                );
                this.alertDialog = builder.create();
                this.alertDialog.show();
            }
        }
    }
    protected void setMenu(LinearLayout menuSheet,ArrayList<String> actions,int photosid){
        // Each row is 40dp tall; at a density of 2.0 that is 80 px. A 2 px light-grey separator
        // goes between rows, but not before the first.
        int height = (int) (40 * this.getContext().getResources().getDisplayMetrics().density);
        for(int i=0;i<actions.size();i++)
        {
            if(i>0)
            {
                View separator = new View(this.getContext());
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
                separator.setLayoutParams(lp);
                separator.setBackgroundColor(0xfff3f3f3);
                menuSheet.addView(separator);
            }
            String title = actions.get(i);
            TextView action = new TextView(this.getContext());
            ViewGroup.LayoutParams _lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,height);
            action.setLayoutParams(_lp);
            action.setGravity(Gravity.CENTER);
            action.setText(title);
            // Every row shares the id actionmenus and carries the photo id as a string tag, which
            // onClick reads back to build the DELETE.
            action.setId(R.id.actionmenus);
            action.setTag(String.valueOf(photosid));
            action.setOnClickListener(this);
            menuSheet.addView(action);
        }
    }
    /**
     * Set when a DELETE is sent and read by onResponse's DELETE branch; a second delete sent
     * before the first reply overwrites it.
     */
    protected int deletedPhotoid;
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.cancel)
        {
            this.alertDialog.dismiss();
        }
        else if(id==R.id.actionmenus)
        {
            String postid = (String) v.getTag();
            ApiRequest req = new ApiRequest(this);
            JSONObject json=new JSONObject();
            try{
                json.put("id",postid);
                json.put("site_id",ConfigSdk.site_id);
                this.showProgressWithStatus(null);
                this.group.enter();
                req.call("photos",ApiRequest.DELETE,json);
                // The tag holds the id as a string, so it is parsed back to an int for the match
                // in onResponse.
                this.deletedPhotoid = Integer.parseInt(postid);
                req.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                    @Override
                    public void onApiErrorResponse(VolleyError error) {
                        photoGalerryFragment.this.dismissProgress();
                        photoGalerryFragment.this.group.leave();
                    }
                });
            }catch(Exception ex){
                Log.e("Exceptie",ex.toString());
            }
            // The dialog closes at once, and the progress indicator remains until the reply or
            // error arrives.
            this.alertDialog.dismiss();
        }
        else if(id==R.id.forum)
        {
            topicListFragment fragment = new topicListFragment();
            this.pushFragment(fragment);
        }
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onSelectImages(final ArrayList<ImageUrl> imageList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoGalerryFragment.this.showUiProgress();
                Iterator<ImageUrl> itr = imageList.iterator();
                ImageUrl url = null;
                while(itr.hasNext()) {
                    url = itr.next();
                    Log.e("Upload", url.url);
                    Bitmap bitmap = BitmapFactory.decodeFile(url.url);
                    if(bitmap!=null)
                    {
                        // Entering before the request is sent keeps notify from firing before this
                        // upload's reply or error.
                        photoGalerryFragment.this.group.enter();
                        int width=bitmap.getWidth();
                        int height=bitmap.getHeight();
                        if(width>1500)
                        {
                            float ratio = (float) (width*1.0)/(float) height;
                            int maxWidth = 1500;
                            height = Math.round((float) maxWidth/ratio);
                            width=1500;
                        }

                        String encodedImage = ImageUtil.convert(Bitmap.createScaledBitmap(
                                bitmap, width, height, false));
                        JSONArray arr = new JSONArray();
                        arr.put(encodedImage);

                        ApiRequest req = new ApiRequest(new ApiRequest.onResponse() {
                            @Override
                            public void onResponse(String endPoint, int type, JSONObject json) {
                                JSONArray photos = json.optJSONArray("photos");
                                if(photos!=null && photos.length()>0)
                                {
                                    for(int i=0;i<photos.length();i++)
                                    {
                                        ImageUrl image = new ImageUrl();
                                        json =photos.optJSONObject(i);
                                        image.url = json.optString("image_src");
                                        image.timestamp=json.optInt("updated");
                                        image.type = json.optString("type");
                                        image.photosid = json.optInt("id");
                                        // Inserting at index 0 puts the new uploads at the head,
                                        // in keeping with the newest-first order.
                                        photoGalerryFragment.this.arrList.add(0,image);
                                    }
                                }
                                photoGalerryFragment.this.group.leave();
                            }
                        });
                        JSONObject json = new JSONObject();
                        try{
                            json.put("site_id",ConfigSdk.site_id);
                            json.put("user_id",Session.getSharedInstance().getUserid());
                            json.put("photos",arr);
                            json.put("type","album");
                            req.call("photos",ApiRequest.POST, json);
                            req.setOnErrorResponse(new ApiRequest.onErrorRespone() {
                                @Override
                                public void onApiErrorResponse(VolleyError error) {
                                    photoGalerryFragment.this.group.leave();
                                }
                            });
                        }catch(Exception ex){
                            Log.e("Eroare photo",ex.toString());
                            // Leaving here keeps the group balanced when the request was never
                            // sent.
                            photoGalerryFragment.this.group.leave();

                        }
                    }
                }
                // Registered after the loop has entered the group for every upload. The runnable
                // hands arrList to the adapter, posts the redraw to the UI thread if the fragment
                // is still attached, and dismisses progress.
                photoGalerryFragment.this.group.notify(new Runnable() {
                    @Override
                    public void run() {
                        photoGalerryFragment.this.adapter.setArray(arrList);
                        FragmentActivity act = photoGalerryFragment.this.getActivity();
                        if(act!=null)
                        {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    photoGalerryFragment.this.adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        photoGalerryFragment.this.dismissUiProgress();
                    }
                });
            }
        }).start();

    }
    /**
     * Callable from any thread: it posts showProgressWithStatus to the UI thread, and does nothing
     * when app is null or the fragment has no activity.
     */
    void showUiProgress(){
        if(this.app!=null)
        {
            FragmentActivity act = this.getActivity();
            if(act!=null)
            {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoGalerryFragment.this.showProgressWithStatus(null);
                    }
                });
            }
        }
    }
    /**
     * The dismiss counterpart of showUiProgress, with the same thread posting and the same skip
     * conditions.
     */
    void dismissUiProgress(){
        if(this.app!=null)
        {
            FragmentActivity act = this.getActivity();
            if(act!=null)
            {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoGalerryFragment.this.dismissProgress();
                    }
                });
            }
        }
    }
}
