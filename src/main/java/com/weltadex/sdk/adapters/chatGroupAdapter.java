/*
 * Lists chat groups in a RecyclerView below a header row whose title comes from the constructor or
 * setTitle, so position p binds chatgrouplist.get(p - 1). Each row shows the unread count, last
 * message, a formatted time, a type icon, online markers for paid sessions and a profile image
 * loaded through the shared Session request queue. Rows and the header menu button carry Integer
 * position tags: tag 0 calls the menu listener, any other tag becomes a list index for
 * onAdapterEvent.onSelect. Binding the last row calls onLoadMore while loadMore is on.
 */
package com.weltadex.sdk.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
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
import com.weltadex.sdk.util.ChatGroup;
import com.weltadex.sdk.util.HeaderCellHolder;
import com.weltadex.sdk.util.Session;
import com.weltadex.sdk.util.onAdapterEvent;
import com.weltadex.sdk.util.onMenuSelected;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class chatGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Holder for one chat row; imageRequest keeps the last image request so the next bind of this
     * recycled holder can cancel it.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView status;
        public TextView date;
        public TextView statusImage;
        public ImageView profileImage;
        public TextView messageCount;
        public Button onlineon;
        public Button onlineoff;
        public View rootView;
        public View container;
        ImageRequest imageRequest;

        public MyViewHolder(View view) {
            super(view);
            this.rootView = view;
            name = (TextView) view.findViewById(R.id.name);
            status = (TextView) view.findViewById(R.id.status);
            profileImage = (ImageView) view.findViewById(R.id.image);
            statusImage = (TextView) view.findViewById(R.id.statusimage);
            // statusImage starts hidden; onBindViewHolder shows it only for sent sms rows and
            // favourite rows.
            statusImage.setVisibility(View.GONE);
            date = (TextView) view.findViewById(R.id.data);
            container =  view.findViewById(R.id.container);
            onlineon = (Button) view.findViewById(R.id.onlineon);
            onlineoff = (Button) view.findViewById(R.id.onlineoff);
            messageCount = (TextView) view.findViewById(R.id.messagecount);
        }
    }

    /**
     * May be null, in which case getItemCount reports only the header.
     */
    private ArrayList<ChatGroup> chatgrouplist;
    private String title;
    private boolean loadMore;

    public void enableLoadMore(boolean val) {
        this.loadMore = val;
    }

    public chatGroupAdapter(ArrayList<ChatGroup> arr, String title) {
        this.chatgrouplist = arr;
        this.title = title;
    }

    public void setTitle(String val) {
        this.title = val;
    }

    public void setArray(ArrayList<ChatGroup> arr) {
        this.chatgrouplist = arr;
    }

    public onAdapterEvent _listener;
    protected onMenuSelected _listenerMenu;

    @Override
    public void onClick(View v) {
        // Tag 0 is the header button; row tags are adapter positions, so index - 1 is the list
        // index, e.g. tag 1 selects the first chat group.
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

    public void setOnSelectListener(onAdapterEvent l) {
        this._listener = l;
    }

    public void setOnMenuSelect(onMenuSelected l) {
        this._listenerMenu = l;
    }

    private Context _context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.headercell, parent, false);
            return new HeaderCellHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chatgroupcell, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position == 0) {
            HeaderCellHolder myHolder = (HeaderCellHolder) holder;
            myHolder.txtTitle.setText(title);
            myHolder.btnMenu.setTag(0);
            myHolder.btnMenu.setOnClickListener(this);
        } else {
            // Positions past the end of the list leave the holder unbound.
            if (position <= chatgrouplist.size()) {
                MyViewHolder myHolder = (MyViewHolder) holder;
                final ChatGroup chat = chatgrouplist.get(position - 1);
                // A zero count makes the badge INVISIBLE rather than GONE, so it still takes its
                // space in the layout.
                if ( chat.unread > 0) {
                    myHolder.messageCount.setText(String.valueOf(chat.unread));
                    myHolder.messageCount.setVisibility(View.VISIBLE);
                } else {
                    myHolder.messageCount.setText("");
                    myHolder.messageCount.setVisibility(View.INVISIBLE);
                }
                if (chat.name != null) {
                    myHolder.name.setText(chat.name);
                }
                if (chat.message != null) {
                    myHolder.status.setText(chat.message);
                }
                if (chat.dateText != null) {
                    // chat.type must be non-null. Favourite rows clear the date. Other rows format
                    // stamp rather than dateText; dateText only gates whether the date is touched.
                    if (!(chat.type.equals("favorite"))) {
                        SimpleDateFormat simpleDateFormat;
                        // The stamp is multiplied by 1000 to get the milliseconds Date and isToday
                        // expect; the L suffix makes the product a long so it cannot overflow int.
                        java.util.Date date = new Date((chat.stamp) * 1000L);
                        if (DateUtils.isToday(chat.stamp * 1000L)) {
                            // Today's rows show hh:mm, a 12-hour time with no AM/PM marker; other
                            // days show dd/MM. Both use the default locale and time zone.
                            simpleDateFormat = new SimpleDateFormat("hh:mm");
                        } else {
                            simpleDateFormat = new SimpleDateFormat("dd/MM");
                        }
                        myHolder.date.setText(simpleDateFormat.format(date));
                    } else
                        myHolder.date.setText("");
                }

                // chat.dir must be non-null for sms rows. The escaped characters are private-use
                // code points, so what they show depends on the TextView's font.
                if (chat.type.equals("sms")) {
                    if (chat.dir.equals("sent")) {
                        myHolder.statusImage.setText("\uf3e5");
                        myHolder.statusImage.setVisibility(View.VISIBLE);
                    } else {
                        myHolder.statusImage.setVisibility(View.GONE);
                    }
                } else if (chat.type.equals("favorite")) {
                    myHolder.statusImage.setText("\uf005");
                    // Favourite rows replace the last message text with "Favorited".
                    myHolder.status.setText("Favorited");
                    myHolder.statusImage.setVisibility(View.VISIBLE);
                } else {
                    myHolder.statusImage.setVisibility(View.GONE);
                }

                // Only paid sessions see online state, with exactly one of the two buttons
                // visible; other sessions hide both with GONE so they take no space.
                if (Session.getSharedInstance().isPaid()) {
                    if (chat.online > 0) {
                        myHolder.onlineon.setVisibility(View.VISIBLE);
                        myHolder.onlineoff.setVisibility(View.INVISIBLE);
                    } else {
                        myHolder.onlineon.setVisibility(View.INVISIBLE);
                        myHolder.onlineoff.setVisibility(View.VISIBLE);
                    }
                } else {
                    myHolder.onlineon.setVisibility(View.GONE);
                    myHolder.onlineoff.setVisibility(View.GONE);
                }

                String imageUrl = chat.pictureUrl;
                final ImageView mImageView = myHolder.profileImage;
                // The image is cleared before loading, so a recycled row does not show the
                // previous bitmap while the request is pending. A request left by an earlier bind
                // of this holder is cancelled, so its late reply cannot overwrite this row.
                myHolder.profileImage.setImageBitmap(null);
                if (myHolder.imageRequest != null) myHolder.imageRequest.cancel();

                // nsfw 0 sends a request; any other value shows the banpicture drawable and sends
                // none.
                if (chat.nsfw == 0) {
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
                // Stores the Integer position that onClick reads back.
                myHolder.rootView.setTag(position);
                myHolder.rootView.setOnClickListener(this);
                // Because of the header offset the last group sits at position
                // chatgrouplist.size(), so binding it asks for more while loadMore is true.
                if ((position == chatgrouplist.size()) && (loadMore)) {
                    if (_listener != null)
                        _listener.onLoadMore();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list still gives one row, the header.
        if (this.chatgrouplist == null)
            return 1;
        return chatgrouplist.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header type 1; every chat row is type 0.
        if (position == 0) {
            return 1;
        }
        return 0;
    }
}
