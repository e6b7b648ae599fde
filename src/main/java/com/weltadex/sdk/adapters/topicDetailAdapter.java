/*
 * Feeds a RecyclerView showing one topic and its comments: row 0 is the topic header, rows 1 to n
 * are comments (row r shows commentList[r - 1]), and a load-more row may follow them. The header
 * and each comment load the poster's thumbnail through the shared Session queue unless flagged
 * nsfw. Binding the load-more row calls the listener's onLoadMore, and taps on the header or on
 * comment views call onSelect with the adapter row, carried as a string tag.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Comment;
import com.weltadex.sdk.util.DateUtil;
import com.weltadex.sdk.util.Forum;
import com.weltadex.sdk.util.LoadMoreHolder;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;

import java.util.ArrayList;

public class topicDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    protected Context context;
    protected Forum topic;
    private ArrayList<Comment> commentList;
    /**
     * Receives onSelect from taps and onLoadMore when the row after the last comment is bound.
     */
    public onAdapterEvent listener;

    @Override
    public void onClick(View v) {

        if (listener != null) {

            // Tags are written with String.valueOf(index), so they parse back to the adapter row,
            // not the list index: row 0 is the header and row 3 is commentList[2].
            int position = Integer.valueOf((String) v.getTag());

            listener.onSelect(position);
        }
    }

    /**
     * Controls whether getItemCount adds the load-more row after a non-empty comment list.
     */
    public boolean loadMore;

    public void enableLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public topicDetailAdapter(Forum topic) {
        this.topic = topic;
        this.loadMore = true;
        // Starts empty rather than null, so size checks in getItemViewType and binding work before
        // setArray is called.
        this.commentList = new ArrayList<Comment>();
    }

    public void setTopicHeader(Forum topic) {
        this.topic = topic;
    }

    /**
     * Only swaps the reference; getItemCount reports just the header row when it is null.
     */
    public void setArray(ArrayList<Comment> commentList) {
        this.commentList = commentList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();

        // Types come from getItemViewType: 2 for the header, 1 for load-more and 0 for a comment.
        if (viewType == 1) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loadmore,
                    parent, false);
            return new LoadMoreHolder(view);

        } else if (viewType == 0) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.commentcell,
                    parent, false);
            return new CommentHolder(view);

        } else if (viewType == 2) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.headertopiccell,
                    parent, false);
            return new TopicHeaderHolder(view);
        }

        // Reached only for a type other than 0, 1 or 2, which getItemViewType does not return.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {

        if (index == 0) {

            TopicHeaderHolder h = (TopicHeaderHolder) holder;

            // With no topic the header keeps whatever text it was inflated or last bound with.
            if (topic != null) {

                if (topic.title != null && topic.title.length() > 0) {
                    h.topic.setText(topic.title);
                }

                if (topic.dateAdded != null && topic.dateAdded.length() > 0) {
                    h.data.setText(DateUtil.literalFromStringDate(topic.dateAdded));
                }

                if (topic.content != null) {
                    h.content.setText(topic.content);
                }

                // image
                String imageUrl = topic.userThumbScr;
                ImageView mImageView = h.profileImage;

                // The header's click listener is set only in this branch, so an nsfw topic header
                // gets no listener here.
                if (topic.nsfw == 0) {

                    ImageRequest imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {

                            mImageView.setImageBitmap(bitmap);

                        }
                    }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e("Image error:", imageUrl + "=>" + error.toString());
                        }
                    });

                   Session.getSharedInstance().addToRequestQueue(imageRequest);


                    h.clickable.setTag(String.valueOf(index));
                    h.clickable.setOnClickListener(this);

                } else {
                    h.profileImage.setImageResource(R.drawable.banpicture);
                }

            }

        } else if (index == commentList.size() + 1) {

            if (listener != null) {
                listener.onLoadMore();
            }

        } else {

            CommentHolder h = (CommentHolder) holder;

            // Row 1 maps to commentList[0], skipping the header.
            int position = index - 1;
            Comment comment = commentList.get(position);

            if (comment.userName != null && comment.userName.length() > 0) {
                h.name.setText(comment.userName);
            } else {
                h.name.setText("Guest");
            }


            // A string date is used first. A positive timestamp is the fallback. If neither is
            // present, the date text is cleared.
            if (comment.dateAdded != null && comment.dateAdded.length() > 0) {
                h.data.setText(DateUtil.literalFromStringDate(comment.dateAdded));
            } else if(comment.timestamp > 0) {
                h.data.setText(DateUtil.literalFromTimestamp(comment.timestamp));
            } else {
                h.data.setText("");
            }

            // Cleared explicitly so a recycled holder does not keep the previous comment's text.
            if (comment.content != null && comment.content.length() > 0) {
                h.content.setText(comment.content);
            } else {
                h.content.setText("");
            }


            // The row index as a string is what onClick parses back into onSelect's argument.
            h.clickable.setTag(String.valueOf(index));

            // image
            String imageUrl = comment.userThumbScr;
            ImageView mImageView = h.profileImage;

            // A request left by an earlier bind of this holder is cancelled first, so its late
            // reply cannot overwrite this comment's image.
            if (h.imageRequest != null) h.imageRequest.cancel();
            // Both branches set the click listener; only nsfw 0 fetches the picture, and any other
            // value shows the banpicture drawable.
            if (comment.nsfw == 0) {

                h.clickable.setOnClickListener(this);

                // Cleared before loading so a reused holder does not show an earlier comment's
                // picture.
                mImageView.setImageBitmap(null);
                h.imageRequest = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {

                        mImageView.setImageBitmap(bitmap);

                    }
                }, 800, 800, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e("Image error:", imageUrl + "=>" + error.toString());
                    }
                });

                // Kept on the holder so the next bind can cancel it.
                Session.getSharedInstance().addToRequestQueue(h.imageRequest);

            } else {
                h.clickable.setOnClickListener(this);
                h.profileImage.setImageResource(R.drawable.banpicture);
            }

        }
    }

    @Override
    public int getItemViewType(int position) {

        // With 3 comments, row 0 gives 2 (header), rows 1 to 3 give 0 (comments) and row 4 gives 1
        // (load-more).
        if (position == 0) {
            return 2;
        } else if (position == commentList.size() + 1) {
            return 1;
        } else {
            return 0;
        }
    }


    @Override
    public int getItemCount() {


        // A null list counts only the header. With loadMore on and comments present, the count
        // adds the load-more row: 3 comments give 5 rows. An empty list gives 1 row, so onLoadMore
        // never fires before comments exist.
        if (commentList == null) {

            return 1;

        } else if (loadMore == true && commentList.size() > 0) {

            return commentList.size() + 2;

        } else {

            return commentList.size() + 1;
        }
    }


    public void setOnSelectListener(onAdapterEvent listener) {
        this.listener = listener;
    }


    /**
     * Views looked up once per inflated comment cell; imageRequest is the latest thumbnail request
     * for this holder, so a rebind can cancel it.
     */
    public class CommentHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView data;
        public TextView content;
        public ImageView profileImage;

        public View clickable;
        ImageRequest imageRequest;

        public CommentHolder(@NonNull View view) {
            super(view);

            name = view.findViewById(R.id.name);
            data = view.findViewById(R.id.data);
            content = view.findViewById(R.id.content);
            profileImage = view.findViewById(R.id.profilepicture);

            clickable = view.findViewById(R.id.container);

        }
    }


    /**
     * Views of the topic header cell; it keeps no request, so header image loads are not cancelled
     * on rebind.
     */
    public class TopicHeaderHolder extends RecyclerView.ViewHolder {


        public TextView data;
        public TextView topic;
        public TextView content;

        public ImageView profileImage;
        public View clickable;


        public TopicHeaderHolder(@NonNull View view) {
            super(view);

            data = view.findViewById(R.id.data);
            topic = view.findViewById(R.id.topic);
            content = view.findViewById(R.id.content);
            profileImage = view.findViewById(R.id.profilepicture);

            clickable = view.findViewById(R.id.container);

        }
    }


}
