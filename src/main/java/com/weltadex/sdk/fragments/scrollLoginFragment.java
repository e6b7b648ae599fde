/*
 * Builds a sign-in landing screen. It lists profiles fetched from the "profiles" endpoint with a
 * safe-content filter, shown in a recycler through scrollLoginAdapter, which calls back here for
 * the match, terms, join and sign-in actions. The site id chooses which match-preference phrases
 * appear in a menu. Choosing one records its index and writes gender and matchWith into the
 * session's UserUpdate. Join is refused with a dialog until a preference is chosen, while sign-in
 * opens the join fragment in sign-in mode. Progress uses the activity's shared progress view,
 * looked up once the view is built.
 */
package com.weltadex.sdk.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.scrollLoginAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.UserUpdate;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class scrollLoginFragment extends baseFragment implements scrollLoginAdapter.onSinginSelection {

    /**
     * Starts with an empty list and is filled when the profiles response arrives.
     */
    protected scrollLoginAdapter adapter;
    /**
     * Replaced with a new list on each profiles response instead of being appended to.
     */
    protected ArrayList<Profile> listProfiles;
    /**
     * Belongs to the host activity's layout, not this fragment's, and may be null if the activity
     * lacks that view.
     */
    protected View progressView;
    /**
     * Set only for the three site ids handled in onCreateView; for any other site it stays null.
     */
    protected ArrayList<String> arrMatches;
    /**
     * Index into arrMatches of the chosen preference; -1 means none has been chosen yet.
     */
    protected int selectedIndex;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.scrollloginfragment, container, false);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.loginlist);

        adapter = new scrollLoginAdapter(new ArrayList<Profile>());
        // Registers this fragment so the adapter's match, terms, join and sign-in taps reach the
        // callbacks below.
        adapter.setOnSelectSignin(this);
        list.setAdapter(adapter);

        // The request is asynchronous, so the list shows empty until onResponse fills the adapter.
        getProfiles();

        statusMessageColor(R.color.active);

        // Each known site id gets its own preference phrases. These must match the strings tested
        // in onClick exactly, or selecting them changes nothing on UserUpdate.
        if (ConfigSdk.site_id == 1970)
        {
            arrMatches = new ArrayList<String>(Arrays.asList("We're a couple looking for a couple", "We're a couple looking for a man","We're a couple looking for a woman","I'm a man looking for couples","I'm a woman looking for couples"));
            setMenu(arrMatches);

            SpannableStringBuilder title = new SpannableStringBuilder("DemoSiteAlfa");
            title.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 8, 12, Spannable.SPAN_COMPOSING);
        }

        else
            if (ConfigSdk.site_id == 4386)
            {
                arrMatches = new ArrayList<String>(Arrays.asList("I'm a man looking for men", "I'm a woman looking for women"));
                setMenu(arrMatches);

                SpannableStringBuilder title = new SpannableStringBuilder("samplesite");
                title.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 2, Spannable.SPAN_COMPOSING);
                title.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 5, 7, Spannable.SPAN_COMPOSING);

            }
        else
            if (ConfigSdk.site_id == 4382)
            {
                arrMatches = new ArrayList<String>(Arrays.asList("I'm a man looking for women", "I'm a woman looking for men","I'm a man looking for men","I'm a woman looking for women"));
                setMenu(arrMatches);

                SpannableStringBuilder title = new SpannableStringBuilder("democlub");
                title.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)), 0, 4, Spannable.SPAN_COMPOSING);
            }

        // Reset on every view creation, so a recreated view requires the preference to be chosen
        // again before joining.
        selectedIndex = -1;
        // Read after inflation from the activity, because the progress overlay is shared across
        // fragments.
        progressView = getActivity().findViewById(R.id.progressView);

        return view;
    }

    @Override
    public void dismissProgress()
    {
        // Does nothing when the activity has no progress view.
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    protected void getProfiles()
    {
        // The request body is built as {"site_id": id, "filters": {"nsfw": "safe"}}, restricting
        // the list to safe profiles.
        JSONObject params = new JSONObject();
        JSONObject filters = new JSONObject();

        try
        {
            params.put("site_id", ConfigSdk.site_id);
            filters.put("nsfw", "safe");
            params.put("filters", filters);

            ApiRequest req = new ApiRequest(this);
            // Sent inside the try block, so a JSON failure means no request is made and only a log
            // entry is written.
            req.call("profiles", ApiRequest.GET, params);
        }catch (Exception e)
        {
            Log.e("get profile", "json error");
        }
    }

    @Override
    public void onResponse(String tag, int method, JSONObject response)
    {
        if (tag.equals("profiles"))
        {
            // The new list is built even when the reply lacks "profiles", but the adapter only
            // receives it inside the check below.
            listProfiles = new ArrayList<Profile>();

            JSONObject resp  = response.optJSONObject("profiles");
            // A reply without a "profiles" object leaves the adapter's previous items on screen.
            if (resp != null)
            {
                Log.e("Profiles:", response.toString());

                JSONArray array = resp.optJSONArray("items");
                if (array != null)
                {
                    if (array.length() > 0)
                    {
                        for (int i=0;i<array.length();i++)
                        {

                            // optJSONObject returns null for entries that are not objects, and
                            // that value is passed on to Profile as is.
                            JSONObject item = array.optJSONObject(i);
                            Profile profile = new Profile(item);

                            listProfiles.add(profile);
                        }
                    }
                }

                // An "items" key that is missing or empty still reaches here, so the adapter is
                // set to an empty list.
                adapter.setArray(listProfiles);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View item)
    {
        int id = item.getId();

        if (id == R.id.actionmenus)
        {
            // Each menu row carries its index as a string tag; parseInt throws on a tag that is
            // not numeric.
            String tag = (String)item.getTag();

            int index = Integer.parseInt(tag);

            // Out-of-range indexes are ignored, but the menu is still hidden below.
            if (index >=0 && index < arrMatches.size())
            {
                selectedIndex = index;


                // The session's shared UserUpdate is changed in place, so the chosen gender and
                // matchWith remain for the join screen that follows.
                UserUpdate userdetails = Session.getSharedInstance().getUserUpdate();
                adapter.setMatch(arrMatches.get(index));

                String match = arrMatches.get(index);

                if (match.equals("We're a couple looking for a couple"))
                {
                    userdetails.gender = "couple";
                    userdetails.matchWith = "couple";
                }

                else
                    if (match.equals("We're a couple looking for a man"))
                    {
                        userdetails.gender = "couple";
                        userdetails.matchWith = "male";

                    }
                else
                    if (match.equals("We're a couple looking for a woman"))
                    {
                        userdetails.gender = "couple";
                        userdetails.matchWith = "female";

                    }
                else
                    if (match.equals("I'm a man looking for couples"))
                    {
                        userdetails.gender = "male";
                        userdetails.matchWith = "couple";

                    }
                else
                    if (match.equals("I'm a woman looking for couples"))
                    {
                        userdetails.gender = "female";
                        userdetails.matchWith = "couple";

                    }
                else
                    if (match.equals("I'm a man looking for men"))
                    {
                        userdetails.gender = "male";
                        userdetails.matchWith = "male";

                    }
                else
                    if (match.equals("I'm a woman looking for women"))
                    {
                        userdetails.gender = "female";
                        userdetails.matchWith = "female";

                    }
                else
                    if (match.equals("I'm a man looking for women"))
                    {
                        userdetails.gender = "male";
                        userdetails.matchWith = "female";

                    }

                else
                    if (match.equals("I'm a woman looking for men"))
                    {
                        userdetails.gender = "female";
                        userdetails.matchWith = "male";

                    }

                // Redraws the list so the adapter shows the newly chosen phrase.
                adapter.notifyDataSetChanged();
            }

            // Runs whether or not the index was valid, so any menu-row tap closes the menu.
            hideMenu();
        }

        else
            if (id == R.id.cancelSheet)
        {
            // Cancel closes the menu without changing selectedIndex or UserUpdate.
            hideMenu();
        }


    }

    /**
     * Drives the activity's shared overlay: a null status clears the text, and the overlay is
     * shown only when the view exists.
     */
    public void showProgressWithStatus(String status)
    {
        if (progressView != null)
        {
            TextView statusText = (TextView) progressView.findViewById(R.id.progressText);
            if (statusText != null)
            {
                if (status == null)
                    statusText.setText("");
                else
                    statusText.setText(status);
            }

            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectMatches() {

        showMenu();

    }

    @Override
    public void onSelectEula() {
        // Opens the static page named "terms" on top of this screen, then closes the preference
        // menu if it is open.
        pageFragment page = new pageFragment();
        page.pageName = "terms";

        pushFragment(page);
        hideMenu();
    }

    @Override
    public void onSelectJoin()
    {
        // Join needs a preference because it relies on the gender and matchWith already stored in
        // UserUpdate by onClick.
        if (selectedIndex == -1)
        {
            AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
            adb.setTitle("");
            adb.setMessage("You need to select your match preference !");
            adb.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {


                }});

            adb.create().show();
            return;
        }

        // Uses joinFragment's default type, unlike the sign-in path, which sets TYPE_SIGNIN.
        joinFragment join = new joinFragment();

        pushFragment(join);
    }

    @Override
    public void onSelectSignin() {

        joinFragment join = new joinFragment();
        // Sign-in skips the preference check, since the same joinFragment is opened in sign-in
        // mode.
        join.type = joinFragment.TYPE_SIGNIN;

        pushFragment(join);
        hideMenu();
    }
}
