/*
 * Builds a scrolling sign-in screen. Adapter position 0 is a login header with join, sign-in,
 * match-selection and EULA controls, and each later position n shows listProfiles entry n-1 as a
 * profile card. Clicks on the header controls come back to onClick, which dispatches on the view
 * id to the matching onSinginSelection method. The header's title colouring and logo depend on
 * ConfigSdk.site_id. Profile pictures load through Volley ImageRequests queued on the shared
 * Session.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.Session;

import java.util.ArrayList;

public class scrollLoginAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * One callback for each clickable header control, chosen in onClick by view id.
     */
    public interface onSinginSelection {
        public void onSelectEula();
        public void onSelectSignin();
        public void onSelectMatches();
        public void onSelectJoin();
    }

    @Override
    public void onClick(View view) {

        // With no listener, clicks are dropped. A view id other than the four header ids does
        // nothing.
        if (_listener != null) {
            int id = view.getId();
            if (id == R.id.eula) {
                _listener.onSelectEula();
            } else if (id == R.id.signin) {
                _listener.onSelectSignin();
            } else if (id == R.id.selectMatch) {
                _listener.onSelectMatches();
            } else if (id == R.id.join) {
                _listener.onSelectJoin();
            }
        }
    }

    public class loginHolder extends RecyclerView.ViewHolder {

        public TextView txtSelectMatch;
        public Button btnJoin;
        public TextView txtSignin, txtEula;
        public TextView txtTitle, txtSubtitle;
        public ImageView imgLogo;

        public loginHolder(View view) {
            super(view);
            txtSelectMatch = (TextView) view.findViewById(R.id.selectMatch);
            btnJoin = (Button) view.findViewById(R.id.join);
            txtSignin = (TextView) view.findViewById(R.id.signin);
            txtEula = (TextView) view.findViewById(R.id.eula);
            txtTitle = (TextView) view.findViewById(R.id.title);
            txtSubtitle = (TextView) view.findViewById(R.id.subtitle);
            imgLogo = (ImageView) view.findViewById(R.id.logo);
        }
    }

    public class profileHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView name, description;
        /**
         * The last request queued for this holder, kept so that a rebind can cancel it.
         */
        ImageRequest imageRequest;

        public profileHolder(View view) {
            super(view);

            profileImage = (ImageView) view.findViewById(R.id.profilepicture);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    /**
     * getItemCount calls size() on this with no null check, so it must not be null while the
     * adapter is attached.
     */
    private ArrayList<Profile> listProfiles;
    /**
     * Text of the match-selection field, with a default until setMatch replaces it.
     */
    protected String selectString;
    protected onSinginSelection _listener;
    /**
     * Captured in onCreateViewHolder and used in the header bind to resolve the active colour.
     */
    protected Context _context;

    public scrollLoginAdapter(ArrayList<Profile> profiles) {

        listProfiles = profiles;
        selectString = "You're looking for...";
    }

    /**
     * Only stores the text. The header shows it the next time position 0 is bound.
     */
    public void setMatch(String match) {
        selectString = match;
    }

    public void setArray(ArrayList<Profile> profiles){
        listProfiles = profiles;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        _context = parent.getContext();

        // login header row
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.logincell, parent, false);
            return new loginHolder(itemView);
        }


        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.signinprofilecell, parent, false);
        return new profileHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The header is always position 0, matching type 1 from getItemViewType.
        if (position == 0)
        {
            loginHolder holder = (loginHolder) viewHolder;
            // Every header control shares this adapter as its click listener, and onClick tells
            // them apart by view id.
            holder.btnJoin.setOnClickListener(this);
            holder.txtEula.setOnClickListener(this);
            holder.txtSelectMatch.setOnClickListener(this);
            holder.txtSelectMatch.setText(selectString);
            holder.txtSignin.setOnClickListener(this);

            // Colours characters 8 up to 12 of the twelve-character title, which are its last
            // four.
            if (ConfigSdk.site_id == 1970)
                {
                SpannableStringBuilder titleText = new SpannableStringBuilder("SwingersPlay");
                ForegroundColorSpan activeColor = new ForegroundColorSpan(_context.getResources().getColor(R.color.active));
                titleText.setSpan(
                        activeColor,
                        6 + 2,
                        6 + 2 + 4,
                        Spannable.SPAN_COMPOSING
                );
                holder.txtTitle.setText(titleText);
                holder.imgLogo.setImageResource(R.drawable.icon96);
            }
            else  if (ConfigSdk.site_id == 4386)
            {
                SpannableStringBuilder titleText = new SpannableStringBuilder("mygodisgay");
                ForegroundColorSpan activeColor = new ForegroundColorSpan(_context.getResources().getColor(R.color.active));
                // Colours the first two characters, then 3*2-1 to 3*2+1, which is 5 up to 7, so
                // indexes 5 and 6.
                titleText.setSpan(
                        activeColor,
                        0,
                        2,
                        Spannable.SPAN_COMPOSING
                );
                titleText.setSpan(
                        new ForegroundColorSpan(_context.getResources().getColor(R.color.active)),
                        3*2 -1,
                        3*2 +1,
                        Spannable.SPAN_COMPOSING
                );
                holder.txtTitle.setText(titleText);
                holder.imgLogo.setImageResource(R.drawable.rainbow);
            }
            else  if (ConfigSdk.site_id == 4382)
            {
                SpannableStringBuilder titleText = new SpannableStringBuilder("kinkdome");
                ForegroundColorSpan activeColor = new ForegroundColorSpan(_context.getResources().getColor(R.color.active));
                // Colours the first four characters. For a site_id not matched by any branch, the
                // title and logo are left as the views already show them.
                titleText.setSpan(
                        activeColor,
                        0,
                        4,
                        Spannable.SPAN_COMPOSING
                );
                holder.txtTitle.setText(titleText);
                holder.imgLogo.setImageResource(R.drawable.fire);
            }

            // Set for every site_id, outside the branches.
            holder.txtSubtitle.setText(ConfigSdk.subtitle);
        }
        else if (position <= listProfiles.size()){
            profileHolder holder = (profileHolder) viewHolder;

            // Offset by one for the header. For example, position 1 shows index 0.
            Profile item = listProfiles.get(position-1);
            String imageUrl = item.imgPicture;
            // The bitmap is cleared first, so an nsfw row stays blank instead of showing a
            // recycled image, and a request left by an earlier bind of this holder is cancelled,
            // so its late reply cannot overwrite this row.
            holder.profileImage.setImageBitmap(null);
            if (holder.imageRequest != null) holder.imageRequest.cancel();

            ImageView mImageView = holder.profileImage;

            // Any non-zero nsfw makes no request, so the picture stays blank after the clear
            // above.
            if (item.nsfw == 0) {

                // Decodes to at most 800 by 800 with CENTER scaling. A failure is only logged.
                holder.imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        mImageView.setImageBitmap(response);
                    }
                }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Image error:", imageUrl + "=>" + error.toString());
                    }
                });

                Session.getSharedInstance().addToRequestQueue(holder.imageRequest);
            }

            // Name and bio are set whether or not the picture loads.
            holder.name.setText(item.name);
            holder.description.setText(item.bio);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 1;

        return 0;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows the login header.
        return listProfiles.size()+1;
    }

    public void setOnSelectSignin(onSinginSelection _listener)
    {
        this._listener = _listener;
    }
}
