/*
 * Reports a user by posting to the "flag" endpoint with ids and a source that the caller sets on
 * the public fields before the user taps report. The back button closes only this screen. When the
 * flag request succeeds, every fragment is dismissed and the search view is selected.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;

import org.json.JSONObject;

public class reportuserFragment extends baseFragment
{
    /**
     * userid, reportedid and source default to 0, 0 and null if the caller never assigns them.
     */
    public int userid;
    public int reportedid;
    public String source;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.reportuserfragment, container, false);

        TextView back = (TextView)view.findViewById(R.id.back);
        back.setOnClickListener(this);

        Button report = (Button)view.findViewById(R.id.report);
        report.setOnClickListener(this);

        return view;
    }

    public void onClick(View item)
    {
        int id = item.getId();

        if (id == R.id.back)
            dismissFragment();

        if (id == R.id.report)
        {
            ApiRequest api = new ApiRequest(this);
            JSONObject params = new JSONObject();

            try
            {
                // reportedid is sent twice, as pair_id and as rel_id, with rel_type fixed to
                // "user" and type to "report".
                params.put("user_id", userid);
                params.put("pair_id", reportedid);
                // With org.json, putting a null value removes the key, so an unset source is
                // simply left out of the request.
                params.put("source", source);
                params.put("rel_id", reportedid);
                params.put("rel_type", "user");
                params.put("type", "report");
            }
            catch(Exception e)
            {
                Log.e("Exceptie",e.toString());

            }

            // Sent even if building the params threw, in which case only the keys added before the
            // failure are included.
            api.call("flag", ApiRequest.POST, params);
        }
    }

    public void onResponse(String tag, int method, JSONObject response)
    {
        if (tag.equals("flag"))
        {
            // A reply with no "error" key also counts as success, because optBoolean defaults to
            // false.
            if (!response.optBoolean("error"))
            {
                // Clears the whole fragment stack first, then switches to search, so the user does
                // not land back on the reported profile.
                dismissAllFragment();
                selectSearch();
            }
        }

    }
}
