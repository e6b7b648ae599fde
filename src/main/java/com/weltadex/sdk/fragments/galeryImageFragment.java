/*
 * Shows a swipeable pager of images with a footer whose buttons depend on whether the gallery is
 * the viewer's own (TypeMe) or another user's (TypeUser). The caller fills the public fields, such
 * as the image list, the starting position and the type, before the view is created. onCreateView
 * builds the pager and the footer. onPageSelected keeps the shared position field and the footer
 * in step with swiping, and onClick routes each footer tap. Delete and like taps go out through
 * ApiRequest, and replies come back in onResponse; a successful delete reports deletedIndex to the
 * registered onDeleteImage listener and closes the fragment.
 */
package com.weltadex.sdk.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weltadex.sdk.R;
import com.weltadex.sdk.adapters.galeryImageAdapter;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.Image;

import java.util.ArrayList;

import org.json.JSONObject;

public class galeryImageFragment extends baseFragment implements ViewPager.OnPageChangeListener {

    // tipuri de fragmente
    public static int TypeMe = 0;
    public static int TypeUser = 1;

    /**
     * May be null. onCreateView and the delete, like and counter handlers check it before indexing.
     */
    public ArrayList<Image> arrImages;

    /**
     * Compared with TypeMe and TypeUser in onCreateView. A value matching neither leaves the chat,
     * like and delete buttons as the layout defines them and unwired.
     */
    public int type;

    /**
     * Index of the image on screen. The caller sets it as the starting page and onPageSelected
     * overwrites it, so the delete, like and counter taps act on the page currently shown.
     */
    public int position;
    /**
     * Owner of the gallery: sent as pair_id with a like and passed to the chat screen.
     */
    public int userid=0;
    /**
     * locked, name and thumbPicture are only handed on to chatMessageFragment when the chat button
     * is tapped.
     */
    public boolean locked;
    public String name;
    public String thumbPicture;

    /**
     * Overlay shown while the current image is blurred; tapping it closes the gallery and calls
     * selectMembership.
     */
    protected View vipOnly;
    // pager
    protected ViewPager pager;
    protected galeryImageAdapter imgAdapter;

    /**
     * Position captured when the delete request is sent, so the listener gets the deleted index
     * even if the page changes before the reply arrives.
     */
    protected int deletedIndex;

    /**
     * Set through setOnDeleteImageListener. While it is null, a successful delete only closes the
     * fragment.
     */
    protected onDeleteImage _listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        View  view=inflater.inflate(R.layout.galeryfragment,container,false);

        pager = view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);

        imgAdapter = new galeryImageAdapter(getActivity().getApplicationContext(),this.arrImages);
        vipOnly = view.findViewById(R.id.viponly);
        vipOnly.setOnClickListener(this);

        pager.setAdapter(imgAdapter);

        // Jumps to the starting page only when that index exists in the list; otherwise the pager
        // is left where the adapter opens it.
        if(this.arrImages != null && position < arrImages.size()){
            pager.setCurrentItem(this.position);
        }

        // buuton close
        TextView btnClose = view.findViewById(R.id.close);
        btnClose.setOnClickListener(this);

        // buton delete
        TextView btnDelete = (TextView) view.findViewById(R.id.delete);
        View btnChat = view.findViewById(R.id.chat);
        TextView btnLike = (TextView) view.findViewById(R.id.likes);

        TextView likesNo = (TextView) view.findViewById(R.id.likesNo);
        TextView commentsNo = (TextView) view.findViewById(R.id.commentNo);

        likesNo.setOnClickListener(this);
        commentsNo.setOnClickListener(this);

        // butoanele in functie de tip
        if(this.type == TypeMe){
            btnChat.setVisibility(View.GONE);
            btnLike.setVisibility(View.GONE);
            // buton delete
            btnDelete.setVisibility(View.VISIBLE);

            btnDelete.setOnClickListener(this);
        }else if(this.type == TypeUser){
            // buton chat
            btnChat.setVisibility(View.VISIBLE);
            btnChat.setOnClickListener(this);
            // buton like
            btnLike.setVisibility(View.VISIBLE);
            btnLike.setOnClickListener(this);
            btnDelete.setVisibility(View.GONE);

            // verific like-ul
            if(this.arrImages != null && arrImages.size() > 0){
                Image img = this.arrImages.get(0);

                // A liked value above zero marks the image as liked, since the like handler stores
                // the current Unix time in seconds there. Red with white text shows liked, and the
                // outlined style shows not liked.
                if(img.liked > 0){
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnLike.setTextColor(getResources().getColor(R.color.white));
                }else{
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnLike.setTextColor(getResources().getColor(R.color.active));
                }
            }
        }

        // The overlay, counters and page label are filled only for a valid starting index; with a
        // null list or an out-of-range position they keep the layout's defaults.
        if(this.arrImages != null && position < arrImages.size() && position >= 0){
            Image img = this.arrImages.get(position);

            if(img.isBlurred){
                vipOnly.setVisibility(View.VISIBLE);
            }else{
                vipOnly.setVisibility(View.INVISIBLE);
            }

            setLikes(view, img.likesNo);
            setComments(view, img.commentsNo);

            TextView txtPagination = view.findViewById(R.id.paginare);
            // Pages are shown one-based: position 2 of 5 images reads "3 / 5".
            txtPagination.setText(String.format("%d / %d", this.position+1, this.arrImages.size()));

            if(this.type == TypeUser){
                // verific like-ul
                if(img.liked > 0){
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnLike.setTextColor(getResources().getColor(R.color.white));
                }else{
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnLike.setTextColor(getResources().getColor(R.color.active));
                }
            }
        }


        return view;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        if(id == R.id.close){
            dismissFragment();
        }else if(id == R.id.chat){
            chatMessageFragment fragment = new chatMessageFragment();
            fragment.userid = this.userid;
            fragment.title = this.name;
            fragment.photoUrl = this.thumbPicture;
            fragment.locked = this.locked;
            pushFragment(fragment);
        }else if(id == R.id.delete){
            // delete current image
            if(this.arrImages != null && this.position >= 0 && position < this.arrImages.size()){
                Image img = this.arrImages.get(position);

                // delete
                ApiRequest api = new ApiRequest(this);
                JSONObject params = new JSONObject();
                try{
                    this.deletedIndex = this.position;
                    params.put("id", img.photoId);
                    params.put("site_id", ConfigSdk.site_id);
                }catch (Exception ex){
                    Log.e("Eroare json", ex.toString());
                }

                api.call("photos", ApiRequest.DELETE, params);
            }
        }else if(id == R.id.likes && this.arrImages != null){
            Image img = this.arrImages.get(position);

            // rel_id is the photo's id, 0 for the profile picture
            int relId = img.photoId;

            ApiRequest api = new ApiRequest(this);
            JSONObject params = new JSONObject();
            try{
                params.put("type", "like");
                params.put("pair_id", this.userid);
                params.put("source", "photo");
                params.put("rel_type", "photo");
                params.put("rel_id", relId);
            }catch (Exception ex){
                Log.e("Eroare json", ex.toString());
            }

            // Local state flips right after the request is sent, without waiting for the reply, so
            // the button and counter change at once.
            api.call("like", ApiRequest.POST, params);

            // Toggles the like. A liked image goes back to 0 and loses one like; an unliked one
            // gets the current time in seconds and gains one, so 4 likes become 5.
            if(img.liked > 0){
                img.liked = 0;
                img.likesNo--;
            }else{
                img.liked = (int)(System.currentTimeMillis() / 1000);
                img.likesNo++;
            }

            // update button
            View root = this.getView();
            // getView() returns null when the fragment has no view, and the button restyle is then
            // skipped.
            if(root != null){
                TextView btnLike = (TextView) root.findViewById(R.id.likes);

                if(img.liked > 0){
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnLike.setTextColor(getResources().getColor(R.color.white));
                }else{
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnLike.setTextColor(getResources().getColor(R.color.active));
                }
            }

            // change text
            setLikes(root, img.likesNo);
        }else if(id == R.id.likesNo){
            // verific care imagine
            if(this.arrImages != null && this.position < this.arrImages.size() && position >= 0){
                Image img = this.arrImages.get(this.position);
                // deschid likes
                imageLikesFragment fragment = new imageLikesFragment();
                fragment.photoid = img.photoId;
                fragment.userid = img.userid;
                pushFragment(fragment);
            }
        }else if(id == R.id.commentNo){
            // verific care imagine
            if(this.arrImages != null && this.position < this.arrImages.size() && position >= 0){
                Image img = this.arrImages.get(this.position);
                // deschid comentariile
                imageCommentFragment fragment = new imageCommentFragment();
                fragment.photoid = img.photoId;
                fragment.userid = img.userid;
                pushFragment(fragment);
            }
        }else if(id == R.id.viponly){
            // Closes the gallery before opening the membership flow.
            dismissFragment();
            selectMembership();
        }
    }
    @Override
    public void onResponse(String path, int method, JSONObject data){
        if(path.equals("photos")){
            // optBoolean gives false when "error" is missing, so a reply without that key counts
            // as success.
            boolean result = !data.optBoolean("error");
            if(result){
                // The listener hears about the deletion before the gallery closes, so the caller
                // can drop the image at that index from its own list.
                if(_listener != null){
                    _listener.deleteImage(deletedIndex);
                }

                dismissFragment();
            }
        }else if(path.equals("like")){
            boolean result = !data.optBoolean("error");
            if(result){
                Image img = this.arrImages.get(position);
            }
        }
    }
    public void setOnDeleteImageListener(onDeleteImage listener){
        _listener = listener;
    }

    /**
     * Zero clears the label rather than showing "0 likes". One uses the singular and more than one
     * the plural, so 3 gives "3 likes". A negative count leaves the previous text.
     */
    private void setLikes(View root, int likesNo){
        TextView likesNoView = root.findViewById(R.id.likesNo);
        if(likesNo == 0){
            likesNoView.setText("");
        }else if(likesNo == 1){
            likesNoView.setText("1 like");
        }else if(likesNo > 1){
            likesNoView.setText(String.format("%d likes", likesNo));
        }
    }

    /**
     * Follows the same rules as setLikes: an empty label for zero, "1 comment", then for example
     * "7 comments".
     */
    private void setComments(View root, int commentsNo){
        TextView commentNoView = root.findViewById(R.id.commentNo);
        if(commentsNo == 0){
            commentNoView.setText("");
        }else if(commentsNo == 1){
            commentNoView.setText("1 comment");
        }else if(commentsNo > 1){
            commentNoView.setText(String.format("%d comments", commentsNo));
        }
    }

    /**
     * Callback through which the gallery reports the index of a successfully deleted image.
     */
    public interface onDeleteImage{
        public void deleteImage(int index);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stores the new index first, so the click handlers point at the page now shown.
        this.position = position;
        Image img = this.arrImages.get(position);

        if(img.isBlurred){
            vipOnly.setVisibility(View.VISIBLE);
        }else{
            vipOnly.setVisibility(View.INVISIBLE);
        }

        // The counters and page label need the fragment's view; when it is null, only the overlay
        // is updated.
        View root = this.getView();
        if(root != null){
            setLikes(root, img.likesNo);
            setComments(root, img.commentsNo);

            TextView txtPagination = root.findViewById(R.id.paginare);
            txtPagination.setText(String.format("%d / %d", position+1, this.arrImages.size()));

            // Only another user's gallery shows the like button, so it is restyled only for
            // TypeUser.
            if(this.type == TypeUser){
                TextView btnLike = (TextView) root.findViewById(R.id.likes);

                // verific like-ul

                if(img.liked > 0){
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedred));
                    btnLike.setTextColor(getResources().getColor(R.color.white));
                }else{
                    btnLike.setBackground(getResources().getDrawable(R.drawable.roundedwred));
                    btnLike.setTextColor(getResources().getColor(R.color.active));
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
