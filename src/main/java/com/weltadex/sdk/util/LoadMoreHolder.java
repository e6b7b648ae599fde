/*
 * RecyclerView holder that only wraps the given item view, with no fields of its own.
 */
package com.weltadex.sdk.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LoadMoreHolder extends RecyclerView.ViewHolder {

    public LoadMoreHolder(View itemView) {
        super(itemView);
    }
}
