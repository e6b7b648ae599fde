/*
 * Feeds a RecyclerView with a list of forum topics preceded by one fixed header row, so adapter
 * row n shows topicList[n - 1]. Binding fills each topic row from its Forum, loads the poster's
 * thumbnail through the shared Session request queue, and asks the select listener for more data
 * when the last topic is bound. Every clickable view routes to the single onClick, which tells
 * rows apart by their tag and view id and forwards to whichever callback was set. Following a
 * topic toggles its push-topic subscription, flips the follow flag at once, posts a "like"
 * request, and lets the reply set the flag again.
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.ApiRequest;
import com.weltadex.sdk.util.ConfigSdk;
import com.weltadex.sdk.util.DateUtil;
import com.weltadex.sdk.util.Forum;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;

import java.util.ArrayList;

import org.json.JSONObject;

public class topicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, ApiRequest.onResponse {

    /**
     * Taken from the parent in onCreateViewHolder and used while binding to fetch drawables and
     * colors, so it is null until the first holder is created.
     */
    private Context context;
    /**
     * Held by reference; setArray only swaps it and makes no notify call, so callers refresh the
     * adapter themselves.
     */
    private ArrayList<Forum> topicList;
    private String title;
    protected onAdapterEvent listener;
    protected onItemClick itemListener;
    protected onMenuSelected _listenerMenu;
    protected OnTopicAdd _listenerAddTopic;

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Tags come from onBindViewHolder: -2 on the menu button, -1 on the add-topic button, and
        // the list index (adapter row minus one) on each topic row's views.
        Integer position = (Integer) v.getTag();

        // The tag checks run before the id checks, so the header buttons are matched by tag
        // whatever their ids are.
        if (position == -2) { // open menu

            if (_listenerMenu != null)
                _listenerMenu.onMenu();

        } else if (position == -1) { // add topic

            if (_listenerAddTopic != null)
                _listenerAddTopic.onTopicAdd();

        } else if (id == R.id.container) { // view

            if (listener != null)
                listener.onSelect(position);

        } else if (id == R.id.reply) { // reply

            if (itemListener != null)
                itemListener.onReply(position);

        } else if (id == R.id.follow) { // follow

            if (itemListener != null) {

                // position is already the list index, because the tag was set to row minus one.
                Forum topic = topicList.get(position);

                // register topic  to receive notifications, or unregister a followed one
                (topic.followed ? FirebaseMessaging.getInstance().unsubscribeFromTopic("forum_" + topic.forumId)
                        : FirebaseMessaging.getInstance().subscribeToTopic( "forum_" +topic.forumId)).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Runs on success and failure alike; the task result is not read.
                        Log.e("Register:","topic");
                    }
                });

                // register topic follow
                ApiRequest api = new ApiRequest(this);
                // Payload for the like endpoint; the forum id fills both rel_id and pair_id.
                JSONObject data = new JSONObject();

                // A JSONException here is swallowed, so the request is still sent with whatever
                // keys were put before it.
                try {

                    data.put("type","follow");
                    data.put("rel_id",topic.forumId);
                    data.put("pair_id",topic.forumId);
                    data.put("source","forum");
                    data.put("rel_type","forum");
                    data.put("site_id",ConfigSdk.site_id);


                } catch (Exception ex) {

                }

                // Kept so onResponse can correct this topic's flag when the server replies; a
                // second follow tap before that reply replaces it.
                selectedForum = topic;

                // The flag flips and the list redraws before the request goes out, so the button
                // color changes at once instead of waiting for the server.
                if ((topic.followed == true)) {
                    selectedForum.followed = false;
                } else {
                    selectedForum.followed = true;
                }

                notifyDataSetChanged();
                // The reply comes back through onResponse, because this adapter was passed to
                // ApiRequest as its callback.
                api.call("like", ApiRequest.POST, data);
            }
        }
    }

    private Forum selectedForum;
    @Override
    public void onResponse(String  type, int code, JSONObject data) {

        // A "like" object with inserted > 0 marks the topic followed; any other value, including a
        // missing key that optInt reads as 0, marks it unfollowed. With no "like" object the flag
        // set in onClick stays, and type and code are ignored.
        JSONObject like = data.optJSONObject("like");
        if (like != null) {

            if (like.optInt("inserted") > 0) {
                selectedForum.followed = true;
            } else {
                selectedForum.followed = false;
            }
        }

    }


    /**
     * onReply receives the list index from the reply view's tag.
     */
    public interface onItemClick {
        void onReply(int position);
        void onFollow(int position);
    }

    /**
     * When true, binding the last topic row calls the select listener's onLoadMore; the
     * constructor turns it on.
     */
    public boolean loadMore;

    public void enableLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public topicAdapter(ArrayList<Forum> topics, String title) {
        this.topicList = topics;
        this.title = title;
        this.loadMore = true;
    }

    public void setArray(ArrayList<Forum> topics) {
        this.topicList = topics;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        this.context = parent.getContext();

        // Type 1 comes from getItemViewType for row 0 only; every other row gets a topic cell.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topicheadercell,
                    parent, false);
            return new TopicHeaderCellHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.topiccell,
                    parent, false);
            return new TopicHolder(view);
        }
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int index) {

        // Row 0 is the header; its buttons are re-tagged on each bind so onClick can tell them
        // apart by tag.
        if (index == 0) {
            TopicHeaderCellHolder h = (TopicHeaderCellHolder) holder;

            h.txtTitle.setText(title);
            h.btnMenu.setTag(-2);
            h.btnMenu.setOnClickListener(this);
            h.btnAddTopic.setTag(-1);
            h.btnAddTopic.setOnClickListener(this);

        } else {

            TopicHolder h = (TopicHolder) holder;

            // Shifts past the header: adapter row 1 shows topicList[0].
            int position = index - 1;
            Forum topic = topicList.get(position);



            // A null or empty user name shows as "Guest".
            if (topic.userName != null && topic.userName.length() > 0) {
                h.name.setText(topic.userName);
            } else {
                h.name.setText("Guest");
            }


            if (topic.dateAdded != null) {
                h.data.setText(DateUtil.literalFromStringDate(topic.dateAdded));
            }

            if (topic.title != null) {
                h.topic.setText(topic.title);
            }

            if (topic.content != null) {
                h.content.setText(topic.content);
            }

            // For example, 0 shows "no comments", 1 shows "1 comment" and 5 shows "5 comments".
            if (topic.replies == 0) {
                h.comment.setText("no comments");
            } else if (topic.replies == 1) {
                h.comment.setText("" + topic.replies + " comment");
            } else {
                h.comment.setText("" + topic.replies + " comments");
            }

            if (topic.followed == true) {
                // Filled red style for followed topics, outlined style for the others; both
                // branches set a background, so a recycled row never keeps the previous topic's
                // look.
                h.follow.setBackground(context.getResources().getDrawable(R.drawable.roundedred));
                h.follow.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                h.follow.setBackground(context.getResources().getDrawable(R.drawable.roundedwred));
                h.follow.setTextColor(context.getResources().getColor(R.color.active));
            }


            // action buttons
            h.clickable.setTag(position);
            // All three views carry the same list index, and onClick tells them apart by view id.
            h.clickable.setOnClickListener(this);

            h.reply.setTag(position);
            h.reply.setOnClickListener(this);

            h.follow.setTag(position);
            h.follow.setOnClickListener(this);


            // image
            String imageUrl = topic.userThumbScr;
            ImageView mImageView = h.profileImage;

            // A request left by an earlier bind of this holder is cancelled first, so its late
            // reply cannot overwrite this topic's image.
            if (h.imageRequest != null) h.imageRequest.cancel();
            // nsfw 0 loads the thumbnail; any other value shows the banpicture drawable and starts
            // no request.
            if (topic.nsfw == 0) {

                // Cleared before the request so a recycled holder does not show the previous
                // topic's picture while loading.
                h.profileImage.setImageBitmap(null);

                // Volley decodes the image to at most 800 by 800 with CENTER scaling.
                h.imageRequest = new ImageRequest(imageUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {

                                mImageView.setImageBitmap(bitmap);

                            }
                        }, 800, 800, ImageView.ScaleType.CENTER, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.e("Image error:", imageUrl + "=>" + error.toString());
                            }
                        });

               // Storing the request on the holder is what lets the next bind of this holder
               // cancel it.
               Session.getSharedInstance().addToRequestQueue(h.imageRequest);

            } else {
                h.profileImage.setImageResource(R.drawable.banpicture);
            }

            // index is the adapter row, which is one more than the list index. With 10 topics this
            // fires on adapter row 10, which shows the last topic, topicList[9].
            if (index == topicList.size() && loadMore == true) {

                if (listener != null) {
                    listener.onLoadMore();
                }

            }
        }
    }


    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still yields a single header row.
        return topicList.size() + 1;
    }


    public void setOnSelectListener(onAdapterEvent listener) {
        this.listener = listener;
    }

    public void setOnItemClickListener(onItemClick listener) {
        this.itemListener = listener;
    }

    public void setOnMenuSelected(onMenuSelected listener) {
        this._listenerMenu = listener;
    }

    public void setOnTopicAddListener(OnTopicAdd listener) {
        this._listenerAddTopic = listener;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // 1 marks the header row and 0 a topic row; onCreateViewHolder inflates by these
            // values.
            return 1;
        } else {
            return 0;
        }
    }

    public class TopicHeaderCellHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView txtTitle;
        public TextView btnMenu;
        public TextView btnAddTopic;


        public TopicHeaderCellHolder(View v) {
            super(v);

            rootView = v;
            btnMenu = rootView.findViewById(R.id.btnmenu);
            txtTitle = rootView.findViewById(R.id.title);
            btnAddTopic = rootView.findViewById(R.id.addtopic);
        }
    }


    public interface OnTopicAdd {
        public void onTopicAdd();
    }

    /**
     * Views looked up once per inflated topic cell; imageRequest holds the latest thumbnail
     * request started for this holder so a rebind can cancel it.
     */
    public class TopicHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView data;
        public TextView topic;
        public View reply;
        public TextView content;
        public TextView comment;
        public TextView follow;
        public ImageView profileImage;
        public View clickable;
        ImageRequest imageRequest;


        public TopicHolder(@NonNull View view) {
            super(view);

            name = view.findViewById(R.id.name);
            data = view.findViewById(R.id.data);
            topic = view.findViewById(R.id.topic);
            reply = view.findViewById(R.id.reply);
            follow = view.findViewById(R.id.follow);
            content = view.findViewById(R.id.content);
            comment = view.findViewById(R.id.comments);
            profileImage = view.findViewById(R.id.profilepicture);
            clickable = view.findViewById(R.id.container);

        }
    }



}
