/*
 * Sign-up screen where the user picks a match preference from a list of phrases chosen by
 * ConfigSdk.site_id, shown under a title with one part coloured. Picking a phrase from the action
 * menu records its index and writes the matching gender and matchWith into the session's
 * UserUpdate. The join button refuses to continue until a phrase is picked, then pushes
 * joinFragment. Progress display is sent to a progress view found in the hosting activity rather
 * than in this fragment's layout.
 */
package com.weltadex.sdk.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.UserUpdate;

import java.util.ArrayList;
import java.util.Arrays;

public class selectMatchesFragment extends baseFragment {

    protected TextView txtSelectMatch;
    /**
     * Phrases shown in the menu. onClick matches the same strings to choose gender and matchWith,
     * so the text in both places must stay identical.
     */
    protected ArrayList<String>arrMatches;
    /**
     * Index of the chosen phrase, or -1 until one is picked; the join button checks for -1.
     */
    protected int selectedIndex;
    /**
     * Looked up in the activity in onCreateView. When it is null, both progress overrides do
     * nothing.
     */
    protected View progressView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.selectmatchesfragment, container, false);

        statusMessageColor(R.color.active);
        txtSelectMatch = (TextView) rootView.findViewById(R.id.selectMatch);
        txtSelectMatch.setOnClickListener(this);

        TextView txt = (TextView) rootView.findViewById(R.id.eula);
        txt.setOnClickListener(this);

        txt = (TextView) rootView.findViewById(R.id.signin);
        txt.setOnClickListener(this);

        TextView  title = (TextView) rootView.findViewById(R.id.title);
        TextView  subtitle = (TextView) rootView.findViewById(R.id.subtitle);

        // Each site id gets its own phrase list and title, and setMenu builds the menu from the
        // list. A span's end is exclusive, so 8 to 12 colours characters 8 through 11 of the
        // title.
        if (ConfigSdk.site_id == 1970)
        {
            arrMatches = new ArrayList<String>(Arrays.asList("We're a couple looking for a couple", "We're a couple looking for a man", "We're a couple looking for a woman","I'm a man looking for couples", "I'm a woman looking for couples"));
            setMenu(arrMatches);

            SpannableStringBuilder style=new SpannableStringBuilder("NeighborHood");
            style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)),8, 12, Spannable.SPAN_COMPOSING);
            title.setText(style);
            subtitle.setText(ConfigSdk.subtitle);
        }
        else  if (ConfigSdk.site_id == 4386)
        {
            arrMatches = new ArrayList<String>(Arrays.asList("I'm a man looking for men", "I'm a woman looking for women"));
            setMenu(arrMatches);


            SpannableStringBuilder style=new SpannableStringBuilder("SunnyDay");
            style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)),3, 5, Spannable.SPAN_COMPOSING);
            title.setText(style);
            subtitle.setText(ConfigSdk.subtitle);
        }
        else  if (ConfigSdk.site_id == 4382)
        {
            arrMatches = new ArrayList<String>(Arrays.asList("I'm a man looking for women", "I'm a woman looking for men", "I'm a man looking for men","I'm a woman looking for women"));
            setMenu(arrMatches);


            SpannableStringBuilder style=new SpannableStringBuilder("brightsite.example");
            style.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.active)),0, 4, Spannable.SPAN_COMPOSING);
            title.setText(style);
            subtitle.setText(ConfigSdk.subtitle);
        }
        // Reset each time the view is created, so a recreated view needs a new choice before join.
        selectedIndex  = -1;
        progressView = getActivity().findViewById(R.id.progressView);

        Button btn = (Button)rootView.findViewById(R.id.join);
        statusMessageColor(R.color.active);

        btn.setOnClickListener(this);
        return rootView;
    }


    @Override
    public void showProgressWithStatus(String msg)
    {
        if (progressView != null)
        {
            TextView txtprogresstext = (TextView) progressView.findViewById(R.id.progressText);
            if (txtprogresstext != null)
            {
                // A null message clears the progress text instead of leaving old text.
                if (msg == null)
                    txtprogresstext.setText("");
                else
                    txtprogresstext.setText(msg);
            }
            progressView.setVisibility(View.VISIBLE);

        }
    }
    @Override
    public void dismissProgress()
    {
        if (progressView != null)
        {
            progressView.setVisibility(View.GONE);

        }
    }
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.selectMatch){
            showMenu();
        }
        else if (id == R.id.cancelSheet){
            hideMenu();
        }
        else if (id == R.id.eula)
        {
            pageFragment fragment = new pageFragment();
            fragment.pageName = "terms";
            pushFragment(fragment);
            hideMenu();
        }
        else if (id == R.id.signin)
        {
            joinFragment fragment = new joinFragment();
            fragment.type = joinFragment.TYPE_SIGNIN;
            pushFragment(fragment);

            hideMenu();
        }else if (id == R.id.actionmenus)
        {
            // The menu item's tag holds its index as a string. An index outside the list is
            // ignored, but the menu still closes.
            int index = Integer.parseInt((String) v.getTag());
            if (index >=0 )
            {
                if (index < arrMatches.size()) {
                    selectedIndex = index;
                    UserUpdate update = Session.getSharedInstance().getUserUpdate();

                    txtSelectMatch.setText(arrMatches.get(index));
                    String matching = arrMatches.get(index);
                    // Every phrase in the three lists has a branch here. Each branch sets gender
                    // and matchWith on the UserUpdate held by the session.
                    if (matching.equals("We're a couple looking for a couple"))
                    {
                        update.gender = "couple";
                        update.matchWith = "couple";

                    }
                    else if (matching.equals("We're a couple looking for a man"))
                    {
                        update.gender = "couple";
                        update.matchWith = "male";
                    }else if (matching.equals("We're a couple looking for a woman"))
                    {
                        update.gender = "couple";
                        update.matchWith = "female";
                    }
                    else if (matching.equals("I'm a man looking for couples"))
                    {
                        update.gender = "male";
                        update.matchWith = "couple";
                    }
                    else if (matching.equals("I'm a woman looking for couples"))
                    {
                        update.gender = "female";
                        update.matchWith = "couple";
                    }
                    else if (matching.equals("I'm a man looking for men"))
                    {
                        update.gender = "male";
                        update.matchWith = "male";
                    }
                    else if (matching.equals("I'm a woman looking for women"))
                    {
                        update.gender = "female";
                        update.matchWith = "female";
                    }
                    else if (matching.equals("I'm a man looking for women"))
                    {
                        update.gender = "male";
                        update.matchWith = "female";
                    }
                    else if (matching.equals("I'm a woman looking for men"))
                    {
                        update.gender = "female";
                        update.matchWith = "male";
                    }

                }
            }
            hideMenu();
        }
        else if (id == R.id.join)
        {
            // No phrase picked yet: show an alert and stay on this screen.
            if (selectedIndex == -1)
            {
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
                dlgAlert.setTitle("");
                dlgAlert.setMessage("You need to select your match preference !");
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //dismiss the dialog
                    }
                });
                dlgAlert.create().show();

            }
            else
            {
                pushFragment(new joinFragment());
            }
        }
    }
}
