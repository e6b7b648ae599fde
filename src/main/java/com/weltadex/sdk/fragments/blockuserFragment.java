/*
 * Shows a screen for reporting another user: the back control closes it, and the block button
 * posts a report to the "flag" endpoint. A successful reply closes every fragment and switches to
 * search. Callers must set userid, reportedid and source before the user taps block, because
 * onClick reads those fields at that moment and sends them unchanged.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;

import org.json.JSONObject;

public class blockuserFragment extends baseFragment {

    /**
     * Sent as "user_id". If the caller never sets it, the int default 0 goes out.
     */
    public int userid;
    public String source;
    /**
     * Sent twice, as "pair_id" and as "rel_id", with "rel_type" fixed to "user" and "type" fixed
     * to "report".
     */
    public int reportedid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View rootview=inflater.inflate(R.layout.blockuserfragment,container,false);
        TextView back=(TextView)rootview.findViewById(R.id.back);
        back.setOnClickListener(this);

        Button block=(Button)rootview.findViewById(R.id.block);
        block.setOnClickListener(this);
        return rootview;
    }

    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.back)
        {
            this.dismissFragment();
        } else if (id==R.id.block)
        {
            ApiRequest api = new ApiRequest(this);
            JSONObject post = new JSONObject();
            // A failed put is only logged, and the request still goes out with whatever keys were
            // added before the failure.
            try {
                post.put("user_id", userid);
                post.put("pair_id",reportedid);
                post.put("source",source);
                post.put("rel_id", reportedid);
                post.put("rel_type", "user");
                post.put("type", "report");
            } catch (Exception e) {
                Log.e("Exceptie", e.toString());
            }
            // The ApiRequest was built with this fragment, so the reply comes back through
            // onResponse below with path "flag".
            api.call("flag", ApiRequest.POST, post);
        }
    }

    public void onResponse(String path, int method, JSONObject json)
    {
        if (path.equals("flag"))
        {
            // optBoolean gives false when "error" is missing, so such a reply counts as success. A
            // reply with "error" true leaves the screen open and shows no message.
            if (!json.optBoolean("error"))
            {
                this.dismissAllFragment();
                this.selectSearch();
            }
        }
    }
}
