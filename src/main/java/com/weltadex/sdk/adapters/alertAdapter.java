/*
 * Lists alerts in a RecyclerView below a fixed header row at position 0, so adapter position p
 * shows alert p - 1 and the item count is the list size plus one. Rows and the header menu button
 * carry Integer position tags and share this adapter as click listener: tag 0 goes to the menu
 * listener, and any other tag becomes a list index for onAdapterEvent.onSelect. For most alert
 * types makeText builds the text as spans whose user names call the onUserSelect listener. Row
 * images load through the shared Session request queue, and binding the last alert calls
 * onLoadMore while loading more is enabled.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.weltadex.sdk.R;
import com.weltadex.sdk.util.Alert;
import com.weltadex.sdk.util.HeaderCellHolder;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;
import com.weltadex.sdk.util.onUserSelect;

import java.util.ArrayList;

public class alertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * May be null, in which case getItemCount reports only the header row.
     */
    private ArrayList<Alert> alertlist;
    /**
     * While true, each bind of the last alert row asks the listener for more; it keeps its value
     * until enableLoadMore is called again.
     */
    private boolean loadMore;
    /**
     * Used to resolve the row background colours and the link colour in makeText.
     */
    private Context _context;

    public void enableLoadMore(boolean val) {
        this.loadMore = val;
    }

    protected onAdapterEvent _listener;
    protected onUserSelect _listenerUser;
    protected onMenuSelected _listenerMenu;

    @Override
    public void onClick(View v) {
        // Tags are set as Integers in onBindViewHolder, so the cast matches. Tag 0 is the header
        // button; row tags are adapter positions, so subtracting one gives the list index, e.g.
        // tag 3 selects alertlist.get(2).
        Integer index = (Integer) v.getTag();
        if (index == 0) {
            if (_listenerMenu != null)
                _listenerMenu.onMenu();
        } else {
            if (_listener != null) {
                _listener.onSelect(index - 1);
            }
        }
    }

    public void setOnAdapterEvent(onAdapterEvent l) {
        this._listener = l;
    }

    public void setOnUserSelect(onUserSelect l) {
        this._listenerUser = l;
    }

    public void setOnMenuSelect(onMenuSelected l) {
        this._listenerMenu = l;
    }

    public alertAdapter(Context context, ArrayList<Alert> arr) {
        this._context = context;
        this.alertlist = arr;
    }

    public void setArray(ArrayList<Alert> arr) {
        this.alertlist = arr;
    }


    /**
     * Holder for one alert row; imageRequest remembers the last image request so a later bind of
     * this recycled holder can cancel it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView message;
        public TextView date;
        public ImageView profileImage;
        public View rootView;
        ImageRequest imageRequest;

        public MyViewHolder(View view) {
            super(view);
            this.rootView = view;
            title = (TextView) view.findViewById(R.id.title);
            message = (TextView) view.findViewById(R.id.message);
            profileImage = (ImageView) view.findViewById(R.id.image);
            date = (TextView) view.findViewById(R.id.data);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 only for position 0, so only the header uses the headercell
        // layout.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.headercell, parent, false);
            return new HeaderCellHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.alertcell, parent, false);
            return new MyViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Position 0 always has view type 1, so this holder is the HeaderCellHolder created for
        // it.
        if (position == 0) {
            HeaderCellHolder myHolder = (HeaderCellHolder) holder;
            myHolder.txtTitle.setText("Alerts");
            myHolder.btnMenu.setTag(0);
            myHolder.btnMenu.setOnClickListener(this);
        } else {
            // Positions past the end of the list leave the holder unbound.
            if (position <= alertlist.size()) {
                MyViewHolder myHolder = (MyViewHolder) holder;
                myHolder.rootView.setTag(position);
                myHolder.rootView.setOnClickListener(this);
                // Offset by one because the header occupies position 0.
                final Alert alert = alertlist.get(position - 1);
                if (alert.title != null) {
                    myHolder.title.setText(alert.title);
                }
                // Type 4 alerts show the raw message. The message view gets the same position tag
                // and click handler as the row, so tapping it also selects the alert. Other types
                // drop a handler left by an earlier bind of a recycled holder.
                if (alert.type == 4) {
                    myHolder.message.setText(alert.message);
                    myHolder.message.setTag(Integer.valueOf(position));
                    myHolder.message.setOnClickListener(this);
                } else {
                    myHolder.message.setOnClickListener(null);
                    myHolder.message.setText(makeText(alert.szType, alert.username, alert.userid, alert.relname, alert.reluserid,  alert.message));
                }
                // LinkMovementMethod lets taps on the ClickableSpans built by makeText reach their
                // onClick methods.
                myHolder.message.setMovementMethod(LinkMovementMethod.getInstance());
                // isRead above zero gives a white background; zero or less marks the alert unread
                // in green. Both branches set a colour, so a recycled holder does not keep the
                // previous alert's background.
                if (alert.isRead > 0) {
                    myHolder.rootView.setBackgroundColor(ContextCompat.getColor(_context, R.color.white));
                } else {
                    myHolder.rootView.setBackgroundColor(ContextCompat.getColor(_context, R.color.green));
                }

                // When dateText is null the date view is not updated.
                if (alert.dateText != null) {
                    myHolder.date.setText(alert.dateText);
                }

                String imageUrl = alert.imageUrl;
                final ImageView mImageView = myHolder.profileImage;

                // Only alerts with nsfw 0 fetch their image. Any other value shows the banpicture
                // drawable and sends no request. A request left by an earlier bind of this holder
                // is cancelled first, so its late reply cannot overwrite this alert's image.
                if (myHolder.imageRequest != null) myHolder.imageRequest.cancel();
                if ( alert.nsfw == 0 ) {
                    // Clearing first leaves the row blank until the reply arrives instead of
                    // showing the recycled holder's old bitmap.
                    mImageView.setImageBitmap(null);
                    // The reply is decoded to fit within 800 by 800 pixels; success sets the
                    // bitmap on the captured ImageView, and failure only logs the URL and error.
                    myHolder.imageRequest = new ImageRequest(imageUrl,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    mImageView.setImageBitmap(response);
                                }
                            }, 800, 800, ImageView.ScaleType.CENTER, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Log.e("Image error:", imageUrl + "=>" + error.toString());
                                }
                            });
                    Session.getSharedInstance().addToRequestQueue(myHolder.imageRequest);
                } else {
                    myHolder.profileImage.setImageResource(R.drawable.banpicture);
                }
                // Because of the header offset the last alert sits at position alertlist.size();
                // with 20 alerts, binding position 20 calls onLoadMore. It fires again on every
                // rebind of that row while loadMore stays true.
                if ((position == alertlist.size()) && (loadMore)) {
                    if (_listener != null)
                        _listener.onLoadMore();
                }
            }
        }
    }

    /**
     * Builds the sentence for a non-type-4 alert from its szType string. The username and relname
     * become ClickableSpans drawn in the active colour without underline, and tapping them passes
     * userid or reluserid to the onUserSelect listener. The two confirmation types show only
     * message, and types that match no branch give an empty builder. type must be non-null because
     * equals is called on it.
     */
    private SpannableStringBuilder makeText(String type, String username, final int userid, String relname, final int reluserid, String message) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString userLink = new SpannableString(username);

        ClickableSpan userClick = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setUnderlineText(false);
                ds.setColor(_context.getResources().getColor(R.color.active));
            }
            @Override
            public void onClick(View widget) {
                if (_listenerUser != null)
                    _listenerUser.onUseridSelected(userid);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from spreading onto text appended right after
        // it.
        userLink.setSpan(userClick,0,userLink.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // relname may be null; the empty span then adds nothing where the related user's name
        // would go.
        SpannableString relLink = new SpannableString("");
        if (relname != null)
            relLink = new SpannableString(relname);

        ClickableSpan relClick = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setUnderlineText(false);
                ds.setColor(_context.getResources().getColor(R.color.active));
            }
            @Override
            public void onClick(View widget) {
                if (_listenerUser != null)
                    _listenerUser.onUseridSelected(reluserid);
            }
        };
        relLink.setSpan(relClick, 0, relLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only types involving a second user append relLink. The others use the username alone.
        if (type.equals("photos-album")) {
            builder.append(userLink);
            builder.append(new SpannableString(" added photos to album."));
        } else if (type.equals("added-status")) {
            builder.append(userLink);
            builder.append(new SpannableString(" updated their status "));
        } else if (type.equals("like-album-photo")) {
            builder.append(userLink);
            builder.append(new SpannableString(" likes "));
            builder.append(relLink);
            builder.append(new SpannableString(" album photo"));
        } else if (type.equals("favorite-profile")) {
            builder.append(userLink);
            builder.append(new SpannableString(" added "));
            builder.append(relLink);
            builder.append(new SpannableString("  to favorite profiles."));
        } else if (type.equals("profile-photo")) {
            builder.append(userLink);
            builder.append(new SpannableString(" updated photo profile"));
        } else if (type.equals("profile-updated")) {
            builder.append(userLink);
            builder.append(new SpannableString(" updated profile info"));
        } else if (type.equals("liked-status")) {
            builder.append(userLink);
            builder.append(new SpannableString(" liked "));
            builder.append(relLink);
            builder.append(new SpannableString(" status"));
        } else if (type.equals("profile-photo")) {
            builder.append(userLink);
            builder.append(new SpannableString(" changed the profile photo."));
        } else if (type.equals("confirm-email")) {
            builder.append(new SpannableString(message));
        } else if (type.equals("payment-confirmed")) {
            builder.append(new SpannableString(message));
        } else if (type.equals("commented-photo")) {
            builder.append(userLink);
            builder.append(new SpannableString(" commented on "));
            builder.append(relLink);
            builder.append(new SpannableString(" album photo"));
        } else if (type.equals("profile-commented")) {
            builder.append(userLink);
            builder.append(new SpannableString(" commented on "));
            builder.append(relLink);
        } else if (type.equals("followed-profile")) {
            builder.append(userLink);
            builder.append(new SpannableString(" is following"));
        }
        return builder;
    }

    @Override
    public int getItemCount() {
        // A null list still gives one row, the header.
        if ( this.alertlist == null )
            return 1;
        return alertlist.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header type 1; every alert row is type 0.
        if (position == 0) {
            return 1;
        }
        return 0;
    }
}
