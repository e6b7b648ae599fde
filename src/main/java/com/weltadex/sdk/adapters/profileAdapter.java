/*
 * Lists profiles in a RecyclerView. Any Profile whose userid is 0 is drawn as an action banner
 * row, and every other Profile as a profile cell. getItemViewType and onBindViewHolder both read
 * the same list entry to choose the row kind, so the list must not change between them without a
 * refresh. Binding the last row while hasMore is set asks the listener to load more, and close and
 * enableMore toggle that flag. Clicks reach onSelect through the position stored as a string tag,
 * and pictures load through the shared Session ImageLoader unless the profile is marked nsfw.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Profile;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class profileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Receives onSelect for row clicks and onLoadMore when the last row is bound.
     */
    public onAdapterEvent listener;
    private String category;
    /**
     * Taken from the parent in onCreateViewHolder and used in onBindViewHolder for drawable
     * lookups by name.
     */
    public Context context;
    /**
     * Starts true in the constructor. While it is true, each bind of the last list item calls
     * onLoadMore.
     */
    public boolean hasMore;

    @Override
    public void onClick(View view) {
        if (listener != null)
        {
            // The tag holds String.valueOf(position) from onBindViewHolder. There is no header
            // offset here, so it is a direct index into profileList.
            int position = Integer.valueOf((String) view.getTag());
            listener.onSelect(position);
        }
    }

    // action banners
    private ArrayList<String> arrActionType = new ArrayList<>(Arrays.asList("online", "photos", "favorited", "followers", "views"));
    /**
     * Read in parallel with arrActionTypeText: index i names a drawable by its resource name and
     * titles the same banner. For example, index 1 pairs "camera" with "View only profiles with
     * photos".
     */
    private ArrayList<String> arrActionTypeImage = new ArrayList<>(Arrays.asList("dotcircle", "camera", "heartg", "rssg", "eyeg"));
    private ArrayList<String> arrActionTypeText = new ArrayList<>(Arrays.asList("View who's online right now", "View only profiles with photos", "Who favorited me?", "Who followed me?", "Who viewed me?"));

    /**
     * Holder for banner rows, created for view type 1. It has a title, an icon and a VIP button
     * whose visibility depends on the banner.
     */
    public class seeOnlineHolder extends RecyclerView.ViewHolder {

        public View mainView;
        public TextView txtTitle;
        public ImageView imgView;
        public Button btnVip;

        public seeOnlineHolder(View view) {
            super(view);
            mainView = view;
            txtTitle = (TextView) view.findViewById(R.id.title);
            imgView = (ImageView) view.findViewById(R.id.image);
            btnVip = (Button) view.findViewById(R.id.vip);
        }
    }

    public class seePhotoHolder extends RecyclerView.ViewHolder{

        public View mainView;

        public seePhotoHolder(View view)
        {
            super(view);
            mainView = view;
        }
    }

    public class seeAllHolder extends RecyclerView.ViewHolder{

        public View mainView;

        public seeAllHolder(View view)
        {
            super(view);
            mainView = view;
        }
    }

    public class zeroOnlineHolder extends RecyclerView.ViewHolder{

        public View mainView;

        public zeroOnlineHolder(View view)
        {
            super(view);
            mainView = view;
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, description, hasPhoto, isFollowed, isLiked;
        public Button onlineon;
        public Button onlineoff;
        public ImageView profileImage;
        public ImageView vipbadgeImage;
        public View rootView;
        public ProgressBar loading;
        /**
         * Handle for the last ImageLoader request of this holder, kept so that a rebind can cancel
         * it.
         */
        ImageLoader.ImageContainer imageRequest;

        public MyViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            description = (TextView) view.findViewById(R.id.description);
            hasPhoto = (TextView) view.findViewById(R.id.hasPhoto);
            isFollowed = (TextView) view.findViewById(R.id.isFollowed);
            isLiked = (TextView) view.findViewById(R.id.isLiked);
            profileImage = (ImageView) view.findViewById(R.id.profilepicture);
            vipbadgeImage = (ImageView) view.findViewById(R.id.vipbadge);
            loading = (ProgressBar) view.findViewById(R.id.progressbar);
            onlineon = (Button) view.findViewById(R.id.onlineon);
            onlineoff = (Button) view.findViewById(R.id.onlineoff);

            rootView = view;
        }
    }

    /**
     * Starts empty. The 10 is only the initial capacity.
     */
    private ArrayList<Profile> profileList = new ArrayList<>(10);

    public void setCategory(String _category){
        category = _category;
    }

    public profileAdapter() {
        hasMore = true;
    }

    public void close(){ hasMore = false; }

    public void enableMore(){ hasMore = true; }

    /**
     * A null array is ignored and the previous list kept. Otherwise the reference is replaced
     * without copying.
     */
    public void setArray(ArrayList<Profile> array){

        if (array != null)
            this.profileList = array;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        context = parent.getContext();

        // Type 1 marks a banner row. Every other type gets a profile cell.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.seeonlinenow, parent, false);
            return new seeOnlineHolder(itemView);
        }


        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profilecell, parent, false);
        return new profileAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Banners are ordinary entries in profileList, so position indexes the list directly with
        // no offset.
        Profile profile = profileList.get(position);

        // Fires on every bind of the last item while hasMore is set, so rebinding that row calls
        // onLoadMore again. close clears the flag.
        if (position == profileList.size()-1 && hasMore)
        {
            if (listener != null)
                listener.onLoadMore();
        }

        // action banner row
        if (profile.userid == 0)
        {
            seeOnlineHolder holder = (seeOnlineHolder) viewHolder;

            // Type 10 shows a fixed banner with the drawable named "menu", the title "See all
            // profiles" and the VIP button hidden.
            if (profile.type == 10) // all profileslist
            {
                int id = context.getResources().getIdentifier("menu", "drawable", context.getPackageName());
                holder.imgView.setImageResource(id);
                holder.txtTitle.setText("See all profiles");
                holder.btnVip.setVisibility(View.INVISIBLE);
            } else {
                // Any other banner type is replaced on every bind by a random index from 0 to 4
                // into the parallel arrays. For example, 2 shows "Who favorited me?" with drawable
                // "heartg". Storing it in profile.type records which banner this bind showed, and
                // a later rebind may pick a different one.
                Random random = new Random();
                int rand = random.nextInt(5);
                profile.type = rand;
                holder.txtTitle.setText(arrActionTypeText.get(rand));
                int id = context.getResources().getIdentifier(arrActionTypeImage.get(rand), "drawable", context.getPackageName());
                holder.imgView.setImageResource(id);
                holder.btnVip.setVisibility(View.VISIBLE);
            }

            // The tag lets onClick recover this position. The banner row reaches the same onSelect
            // callback as profile rows.
            holder.mainView.setTag(String.valueOf(position));
            holder.mainView.setOnClickListener(this);
            return;
        }

        MyViewHolder holder = (MyViewHolder) viewHolder;

        // A null or empty name falls back to the user id. For example, userid 42 shows "Guest#42".
        if (profile.name != null && profile.name.length() > 0)
            holder.name.setText(profile.name);
        else
            holder.name.setText("Guest#"+profile.userid);

        if (profile.bio != null)
            holder.description.setText(profile.bio);

        // Each badge is set in both branches, so a recycled holder never keeps the previous row's
        // visibility. Any count above 0 shows it.
        if (profile.photosCount > 0)
            holder.hasPhoto.setVisibility(View.VISIBLE);
        else
            holder.hasPhoto.setVisibility(View.GONE);

        if (profile.followed > 0)
            holder.isFollowed.setVisibility(View.VISIBLE);
        else
            holder.isFollowed.setVisibility(View.GONE);

        if (profile.starred > 0)
            holder.isLiked.setVisibility(View.VISIBLE);
        else
            holder.isLiked.setVisibility(View.GONE);

        if (profile.member > 0)
            holder.vipbadgeImage.setVisibility(View.VISIBLE);
        else
            holder.vipbadgeImage.setVisibility(View.GONE);

        // The online indicator appears only for a paid session, and then exactly one of the two
        // buttons is visible. Otherwise both are hidden.
        if (Session.getSharedInstance().isPaid()) {
            if (profile.online > 0) {
                holder.onlineon.setVisibility(View.VISIBLE);
                holder.onlineoff.setVisibility(View.GONE);
            } else {
                holder.onlineon.setVisibility(View.GONE);
                holder.onlineoff.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            holder.onlineon.setVisibility(View.GONE);
            holder.onlineoff.setVisibility(View.GONE);
        }

        // The spinner stays up until the image listener reports a response or an error, or is
        // hidden right away for nsfw profiles.
        holder.loading.setVisibility(View.VISIBLE);
        holder.rootView.setTag(String.valueOf(position));
        holder.rootView.setOnClickListener(this);
        // Clears the bitmap left by a recycled holder before the new image arrives, and cancels
        // the holder's earlier request, so its late reply cannot overwrite this row.
        holder.profileImage.setImageBitmap(null);
        if (holder.imageRequest != null) holder.imageRequest.cancelRequest();
        String imageUrl = profile.imgPicture;
        ImageView mImageView = holder.profileImage;
        ProgressBar pb = holder.loading;
        // Only nsfw equal to 0 loads the picture, decoded to at most 800 by 800. Any other value
        // shows the banpicture drawable and makes no request.
        if (profile.nsfw == 0) {
            holder.imageRequest = Session.getSharedInstance().imageLoader.get(profile.imgPicture, new ImageLoader.ImageListener()
            {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    mImageView.setImageBitmap(response.getBitmap());
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Image error:", imageUrl+"=>" + error.toString());
                    pb.setVisibility(View.GONE);
                }
            }, 800, 800, ImageView.ScaleType.CENTER);
        }
        else
        {
            mImageView.setImageResource(R.drawable.banpicture);
            pb.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Reads the same entry onBindViewHolder will bind. userid 0 gives type 1, the banner
        // layout.
        Profile profile = profileList.get(position);

        if (profile.userid == 0)
            return 1;

        return 0;

    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0 rows. Then nothing is bound, so binding never triggers
        // onLoadMore.
        if (profileList == null || profileList.size() == 0)
            return 0;

        return profileList.size();
    }

    public void setOnProfileSelectListener(onAdapterEvent _listener)
    {
        listener = _listener;
    }
}
