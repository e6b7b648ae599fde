/*
 * RecyclerView holder for a header row that looks up its menu and title text views by id once,
 * when the holder is created.
 */
package com.weltadex.sdk.util;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltadex.sdk.R;

public class HeaderCellHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView btnMenu;
        public TextView txtTitle;

        public HeaderCellHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            btnMenu = rootView.findViewById(R.id.btnmenu);
            txtTitle = rootView.findViewById(R.id.title);

        }

}
