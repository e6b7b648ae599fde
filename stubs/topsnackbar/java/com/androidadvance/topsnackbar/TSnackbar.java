// Stand-in for TSnackbar of the topsnackbar library, which no registry here serves: only the
// members the app calls. A bar with a text (R.id.snackbar_text) shown over the top of the screen,
// removed after a while.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    private final ViewGroup root;
    private final FrameLayout bar;
    private final TextView text;
    private final int duration;

    private TSnackbar(View parent, CharSequence message, int duration) {
        root = (ViewGroup) parent.getRootView();
        bar = new FrameLayout(parent.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        text = new TextView(parent.getContext());
        text.setId(R.id.snackbar_text);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(32, 32, 32, 32);
        bar.addView(text);
        this.duration = duration;
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(view, text, duration);
    }

    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public View getView() {
        return bar;
    }

    // duration as the library has it: -1 short, 0 long, -2 until removed
    public void show() {
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (duration != -2) {
            bar.postDelayed(() -> root.removeView(bar), duration == -1 ? 1500 : 2750);
        }
    }
}
