/*
 * Feeds a RecyclerView with a wall whose first row is a fixed tile, while each later row shows one
 * Wall entry as a photo, status or action cell. getItemCount and getItemViewType map adapter
 * positions onto wallList shifted by one. onCreateViewHolder inflates the layout for each type and
 * stores the parent's Context in _context, which binding and the name links later read for colors.
 * onBindViewHolder builds a clickable headline with makeText, starts avatar, photo and comment
 * thumbnail downloads through requestImage, and fills in up to three comments. It also tags the
 * like, comment and photo views so onClick can route taps to the onWallAction listener, and
 * binding the last entry asks onAdapterEvent for more data.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.DateUtil;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.Wall;
import com.weltadex.sdk.util.WallComment;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class wallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements android.view.View.OnClickListener {
    /**
     * Holds the views of one feed cell, so all three cell layouts must contain every id looked up
     * here. The comment1 to comment3 containers must exist, or the nested lookups run on a null
     * container. imageRequests lists the downloads started by the current bind, so the next bind
     * can cancel them.
     */
    public class WallHolder extends RecyclerView.ViewHolder {
        public TextView title, txtUsername;
        public TextView date, txtDescription, txtBio;
        public ImageView userImage, imageComment1, imageComment2, imageComment3;
        public ImageView photoImage;
        public TextView btnLike, btnLikeNo, btnComments, textComment1, textComment2, textComment3, txtComment;
        public View viewComment1, viewComment2, viewComment3;
        ArrayList<ImageRequest> imageRequests = new ArrayList<ImageRequest>();

        public WallHolder(View view, String showtype) {
            super(view);
            title = (TextView)view.findViewById(R.id.title);
            userImage = (ImageView)view.findViewById(R.id.user);
            date = (TextView) view.findViewById(R.id.date);
            photoImage = (ImageView) view.findViewById(R.id.photo);
            btnLike = (TextView) view.findViewById(R.id.like);
            btnLikeNo = (TextView) view.findViewById(R.id.likesno);
            btnComments = (TextView) view.findViewById(R.id.comment);
            viewComment1 = view.findViewById(R.id.comment1);
            imageComment1 = (ImageView)viewComment1.findViewById(R.id.imagecomment1);
            textComment1 = (TextView)viewComment1.findViewById(R.id.textcomment1);
            viewComment2 = view.findViewById(R.id.comment2);
            imageComment2 = (ImageView)viewComment2.findViewById(R.id.imagecomment2);
            textComment2 = (TextView)viewComment2.findViewById(R.id.textcomment2);
            viewComment3 = view.findViewById(R.id.comment3);
            imageComment3 = (ImageView)viewComment3.findViewById(R.id.imagecomment3);
            textComment3 = (TextView)viewComment3.findViewById(R.id.textcomment3);

            // The condition reduces to showtype being "status", so txtComment stays null in photo
            // and action cells; onBindViewHolder writes it only for walltype "status", which
            // getItemViewType always maps to the status holder.
            if( !showtype.equals("action") && showtype.equals("status") ) {
                txtComment = (TextView)view.findViewById(R.id.status);
            }

        }
    }

    /**
     * Wraps the top tile; bind tags the root with "0" and attaches the adapter as its click
     * listener.
     */
    public class SeeOnlineHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public SeeOnlineHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    /**
     * Kept by reference, not copied, so changes the caller makes to this list are read on the next
     * count or bind.
     */
    private ArrayList<Wall> wallList;
    private boolean loadMore;
    /**
     * Set in onCreateViewHolder, which RecyclerView runs for a holder before binding it, so the
     * color lookups in bind and in the link spans find it set.
     */
    private Context _context;
    protected onAdapterEvent _listener;
    protected onWallAction _listenerAction;

    /**
     * Tap callbacks; every call site checks for a null listener, so taps do nothing until
     * setOnActionEvent is called. onWallPushUser receives user ids, from the photo tag or from the
     * name links.
     */
    public interface onWallAction {
        void onWallLike(int messageId);
        void onWallComment(int messageId);
        void selectFirst();
        void onWallPushUser(int userId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every view given this listener gets a numeric String tag in onBindViewHolder, so the
        // parse succeeds; the photo's tag holds a user id, the other tags hold a position.
        int position = Integer.parseInt((String)v.getTag());

        // The like and comment buttons are tagged with the adapter position, not a message id.
        // Position 5 refers to wallList.get(4).
        if( id == R.id.like ) {
            if( _listenerAction != null ) {
                _listenerAction.onWallLike(position);
            }
        } else if( id == R.id.comment ) {
            if( _listenerAction != null ) {
                _listenerAction.onWallComment(position);
            }
        } else if( id == R.id.photo ) {
            if( _listenerAction != null ) {
                // Parses the same tag as position above, which for the photo is the related user
                // id set at bind, so it is passed on as a user id.
                int uid = Integer.parseInt((String)v.getTag());
                _listenerAction.onWallPushUser(uid);
            }
        } else {
            // Only the tile root reaches this branch, and its tag is "0", so a tile tap calls
            // selectFirst.
            if( position == 0 ) {
                if( _listenerAction != null ) {
                    _listenerAction.selectFirst();
                }
            }
        }
    }

    public void enableLoadMore(boolean enable) {
        loadMore = enable;
    }

    public void setOnAdapterEvent(onAdapterEvent listener) {
        _listener = listener;
    }

    public void setOnActionEvent(onWallAction listener) {
        _listenerAction = listener;
    }


    /**
     * The list may be null; getItemCount then reports only the tile and binding never reads the
     * list.
     */
    public wallAdapter(ArrayList<Wall> list) {
        wallList = list;
    }

    /**
     * Only swaps the reference; nothing here notifies the RecyclerView of the change.
     */
    public void setArray(ArrayList<Wall> list) {
        wallList = list;
    }


    /*
        Adapter View Type
        Seeonline - 0
        Photo - 1
        Action - 2
        Status - 3
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the tile, so feed entries are shifted by one: position p shows
        // wallList.get(p - 1).
        if( position <= 0 || position > wallList.size() ) {
            //top "See who's online" tile
            return 0;
        } else {
            Wall msgObj = wallList.get(position-1);
            // walltype must be non-null; any value other than "photo" or "status", unknown ones
            // included, falls through to action type 2.
            if( msgObj.walltype.equals("photo") ) {
                return 1;
            }
            if( msgObj.walltype.equals("status") ) {
                return 3;
            }
            return 2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed on every creation; all holders share one parent, so the stored Context stays
        // the same.
        _context = parent.getContext();
        if( viewType == 0 ) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.seeonlinenow, parent, false);
            return new SeeOnlineHolder(view);
        } else if( viewType == 1 ) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallphotocell, parent, false);
            return new WallHolder(view, "photo");
        } else if( viewType == 3 ) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallstatuscell, parent, false);
            return new WallHolder(view, "status");
        } else {
            // Handles view type 2 and any other value, matching the fallback in getItemViewType.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallactioncell, parent, false);
            return new WallHolder(view, "action");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tile returns before wallList is read, which keeps binding safe when the list is
        // null. The load-more check below never runs for position 0.
        if( position == 0 ) {
            SeeOnlineHolder mHolder = (SeeOnlineHolder) holder;
            mHolder.rootView.setTag(String.valueOf(position));
            mHolder.rootView.setOnClickListener(this);
            return;
        } else if( position <= wallList.size() ) {
            Wall msgObj = wallList.get(position-1);
            WallHolder mHolder = (WallHolder) holder;

            SpannableStringBuilder completeText = makeText(msgObj.type, msgObj.userGender, msgObj.username, msgObj.userid, msgObj.relname, msgObj.reluserid);
            mHolder.title.setText(completeText);
            // Without LinkMovementMethod the ClickableSpans in the title would draw but not
            // receive taps.
            mHolder.title.setMovementMethod(LinkMovementMethod.getInstance());

            // Holders are recycled, so the requests of the earlier bind are cancelled and the old
            // bitmap is cleared before the async request. Otherwise the previous entry's avatar
            // would show until the new one arrives, or a late reply would replace this one.
            for (ImageRequest request : mHolder.imageRequests) request.cancel();
            mHolder.imageRequests.clear();
            // nsfw 0 downloads the avatar; any other value shows the placeholder with no request,
            // so no late reply can cover it.
            if( msgObj.nsfw == 0 ) {
              mHolder.userImage.setImageBitmap(null);
              requestImage(mHolder, mHolder.userImage, msgObj.userThumbScr, 50);
            } else {
                mHolder.userImage.setImageResource(R.drawable.banpicture);
            }

            // relnsfw guards the main photo the same way; it is decoded within 1000 x 1000, the
            // avatar within 50 x 50.
            if( msgObj.relnsfw == 0 ) {
                mHolder.photoImage.setImageBitmap(null);
                requestImage(mHolder, mHolder.photoImage, msgObj.photoSrc, 1000);
            } else {
                mHolder.photoImage.setImageResource(R.drawable.banpicture);
            }
            mHolder.photoImage.setOnClickListener(this);
            // The tag is the related user's id, so a tap on the photo of an entry with reluserid
            // 42 calls onWallPushUser(42).
            mHolder.photoImage.setTag(String.valueOf(msgObj.reluserid));

            // Both branches set a color because recycled cells keep the previous entry's color;
            // liked above 0 uses the active color, otherwise grey.
            if( msgObj.liked > 0 ) {
                mHolder.btnLike.setTextColor(_context.getResources().getColor(R.color.active));
            } else {
                mHolder.btnLike.setTextColor(Color.parseColor("#666666"));
            }
            // A count of 0 or below hides the counter entirely instead of showing "0".
            if( msgObj.likes > 0 ) {
                mHolder.btnLikeNo.setVisibility(View.VISIBLE);
                mHolder.btnLikeNo.setText(String.valueOf(msgObj.likes));
            } else {
                mHolder.btnLikeNo.setVisibility(View.GONE);
            }

            // The comment thumbnails join the same imageRequests list after the cancel loop above,
            // so they stay alive until this holder's next bind.
            updateCommentSection(mHolder, msgObj.comments);
            mHolder.date.setText( DateUtil.literalFromTimestamp(msgObj.addtimestamp) );

            // Position tags are refreshed on every bind because a recycled holder may now sit at
            // another position.
            mHolder.btnLike.setTag(String.valueOf(position));
            mHolder.btnLike.setOnClickListener(this);
            mHolder.btnComments.setTag(String.valueOf(position));
            mHolder.btnComments.setOnClickListener(this);

            if( msgObj.walltype.equals("status") ) {
                mHolder.txtComment.setText( msgObj.comment );
            }
        }

        // Fires while binding the last entry: with 20 entries the rows are 0 to 20 and position 20
        // shows wallList.get(19). It runs each time that row binds, including rebinds after
        // scrolling back, so the listener can be called more than once for the same end of the
        // list.
        if (position == wallList.size()) {
            if( _listener != null ) {
                _listener.onLoadMore();
            }
        }
    }

    /**
     * Builds the headline from the entry type: the actor's name as a link, then fixed words, with
     * the related user's name as a second link for types that involve another profile. An
     * unmatched type returns an empty builder. type must be non-null, and so must gender for the
     * types that branch on it.
     */
    private SpannableStringBuilder makeText(String type, String gender, String username, int userid, String relname, int reluserid) {
        // Copied into final locals so the anonymous ClickableSpans can capture the ids for their
        // onClick.
        final int uid, rid;

        SpannableStringBuilder mSpanText = new SpannableStringBuilder();
        uid = userid;
        SpannableString userLink = new SpannableString(username);
        ClickableSpan userClick = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                // Runs at draw time, so it reads _context long after makeText returns.
                ds.setColor(_context.getResources().getColor(R.color.active));
            }

            @Override
            public void onClick(View view) {
                getUser(uid);
            }
        };
        userLink.setSpan(userClick, 0, userLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        rid = reluserid;
        // A null relname becomes an empty string, so appending it adds no text.
        SpannableString relLink = new SpannableString("");
        if( relname != null ) {
            relLink = new SpannableString(relname);
        }
        ClickableSpan relClick = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                ds.setColor(_context.getResources().getColor(R.color.active));
            }

            @Override
            public void onClick(View view) {
                getUser(rid);
            }
        };
        relLink.setSpan(relClick, 0, relLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        if( type.equals("status-added") ) {
            mSpanText.append(userLink);

            // Here any gender other than "couple" or "male" gets "her". In the later branches an
            // unmatched gender adds no phrase: profile-updated with gender "other" yields just the
            // name.
            if( gender.equals("couple") ) {
                mSpanText.append(new SpannableString(" updated their status"));
            } else if( gender.equals("male") ) {
                mSpanText.append(new SpannableString(" updated his status"));
            } else {
                mSpanText.append(new SpannableString(" updated her status"));
            }
        } else if( type.equals("album-photo-liked") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" liked "));
            mSpanText.append(relLink);
            mSpanText.append(new SpannableString(" album photo"));
        } else if( type.equals("album-photo-commented") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" commented on "));
            mSpanText.append(relLink);
            mSpanText.append(new SpannableString(" album photo"));
        } else if( type.equals("album-photo-added") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" added a photo"));
        } else if( type.equals("profile-photo-changed") ) {
            mSpanText.append(userLink);
            if( gender.equals("couple") ) {
                mSpanText.append(new SpannableString(" updated their photo profile"));
            } else if( gender.equals("male") ) {
                mSpanText.append(new SpannableString(" updated his photo profile"));
            } else if( gender.equals("female") ) {
                mSpanText.append(new SpannableString(" updated her photo profile"));
            }
        } else if( type.equals("profile-updated") ) {
            mSpanText.append(userLink);

            if( gender.equals("couple") ) {
                mSpanText.append(new SpannableString(" updated their profile info"));
            } else if( gender.equals("male") ) {
                mSpanText.append(new SpannableString(" updated his profile info"));
            } else if( gender.equals("female") ) {
                mSpanText.append(new SpannableString(" updated her profile info"));
            }
        } else if( type.equals("profile-favorited") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" added "));
            mSpanText.append(relLink);

            if( gender.equals("couple") ) {
                mSpanText.append(new SpannableString(" to their favorites"));
            } else if( gender.equals("male") ) {
                mSpanText.append(new SpannableString(" to his favorites"));
            } else if( gender.equals("female") ) {
                mSpanText.append(new SpannableString(" to her favorites"));
            }
        } else if( type.equals("profile-followed") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" followed "));
            mSpanText.append(relLink);
        } else if( type.equals("profile-photo-changed") ) {
            mSpanText.append(userLink);

            if( gender.equals("couple") ) {
                mSpanText.append(new SpannableString(" updated their photo"));
            } else if( gender.equals("male") ) {
                mSpanText.append(new SpannableString(" updated his photo"));
            } else if( gender.equals("female") ) {
                mSpanText.append(new SpannableString(" updated her photo"));
            }
        } else if( type.equals("album-photo-added") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" added photo album"));
        } else if( type.equals("status-liked") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" liked "));
            mSpanText.append(relLink);
            mSpanText.append(new SpannableString(" recent status"));
        } else if( type.equals("status-commented") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" commented on "));
            mSpanText.append(relLink);
            mSpanText.append(new SpannableString(" recent status"));
        } else if( type.equals("profile-commented") ) {
            mSpanText.append(userLink);
            mSpanText.append(new SpannableString(" commented on "));
            mSpanText.append(relLink);
        }

        return mSpanText;
    }


    /**
     * Each shorter case sets the unused slots to GONE because holders are reused: a cell that
     * showed three comments and is rebound with one must hide slots 2 and 3. A null list counts as
     * empty, and comments past the third are not shown. Only the image and text views are toggled;
     * the comment containers keep their visibility.
     */
    private void updateCommentSection(WallHolder mHolder, ArrayList<WallComment> comments) {
        /*
        The first comment: show if one or more comments are present
        The second comment: show if 2 or more comments are present
        The third comment: show if 3 or more comments are present
        */

        if( comments != null && comments.size() > 0 ) {
            WallComment first = comments.get(0);
            mHolder.imageComment1.setVisibility(View.VISIBLE);
            mHolder.textComment1.setVisibility(View.VISIBLE);
            mHolder.textComment1.setText(first.userContent);

            // nsfw above 0 shows the placeholder and starts no download for this slot.
            if( first.nsfw > 0 ) {
                mHolder.imageComment1.setImageResource(R.drawable.banpicture);
            } else {
                mHolder.imageComment1.setImageBitmap(null);
                requestImage(mHolder, mHolder.imageComment1, first.userPhotoSrc, 50);
            }

            if( comments.size() > 1 ) {
                WallComment second = comments.get(1);
                mHolder.imageComment2.setVisibility(View.VISIBLE);
                mHolder.textComment2.setVisibility(View.VISIBLE);
                mHolder.textComment2.setText(second.userContent);

                if( second.nsfw > 0 ) {
                    mHolder.imageComment2.setImageBitmap(null);
                    mHolder.imageComment2.setImageResource(R.drawable.banpicture);
                } else {
                    mHolder.imageComment2.setImageBitmap(null);
                    requestImage(mHolder, mHolder.imageComment2, second.userPhotoSrc, 50);
                }

                if( comments.size() > 2 ) {
                    WallComment third = comments.get(2);
                    mHolder.imageComment3.setVisibility(View.VISIBLE);
                    mHolder.textComment3.setVisibility(View.VISIBLE);
                    mHolder.textComment3.setText(third.userContent);

                    if( third.nsfw > 0 ) {
                        mHolder.imageComment3.setImageBitmap(null);
                        mHolder.imageComment3.setImageResource(R.drawable.banpicture);
                    } else {
                        mHolder.imageComment3.setImageBitmap(null);
                        requestImage(mHolder, mHolder.imageComment3, third.userPhotoSrc, 50);
                    }
                } else {
                    // For example, two comments fill slots 1 and 2, and this hides slot 3.
                    mHolder.imageComment3.setVisibility(View.GONE);
                    mHolder.textComment3.setVisibility(View.GONE);
                }
            } else {
                mHolder.imageComment2.setVisibility(View.GONE);
                mHolder.imageComment3.setVisibility(View.GONE);
                mHolder.textComment2.setVisibility(View.GONE);
                mHolder.textComment3.setVisibility(View.GONE);
            }
        } else {
            mHolder.imageComment1.setVisibility(View.GONE);
            mHolder.imageComment2.setVisibility(View.GONE);
            mHolder.imageComment3.setVisibility(View.GONE);
            mHolder.textComment1.setVisibility(View.GONE);
            mHolder.textComment2.setVisibility(View.GONE);
            mHolder.textComment3.setVisibility(View.GONE);
        }
    }

    /**
     * Volley decodes the bitmap within maxSize x maxSize and delivers it on the main thread, where
     * setting the ImageView is allowed. Failures are only logged, so the view keeps whatever was
     * set before the call: empty or a placeholder. The holder keeps the request, so its next bind
     * can cancel it.
     */
    private void requestImage(WallHolder mHolder, final ImageView mImageView, String imageUrl, int maxSize) {
        ImageRequest request = new ImageRequest(imageUrl,
            new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                // Runs only if the request was not cancelled by a rebind, so the bitmap lands in
                // the cell it was requested for.
                mImageView.setImageBitmap(bitmap);
                }
            }, maxSize, maxSize, ImageView.ScaleType.CENTER, null,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                // The error only logs the url and cause, so the view keeps its cleared or
                // placeholder state.
                Log.e("Image error:", imageUrl + "=>" + error.toString());
                }
            });

        mHolder.imageRequests.add(request);
        Session.getSharedInstance().addToRequestQueue(request);
    }

    /**
     * Shared by both name links, so tapping a name and tapping a photo reach the same callback.
     */
    private void getUser(int userid) {
        if( _listenerAction != null ) {
            _listenerAction.onWallPushUser(userid);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields one row, the tile; otherwise 3 entries give 4 rows, the tile at 0 and
        // the entries at 1 to 3.
        if( wallList == null ) {
            return 1;
        }
        return wallList.size() + 1;
    }



}
