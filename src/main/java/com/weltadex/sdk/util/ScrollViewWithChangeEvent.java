/*
 * Reports scrolling of its content to one optional listener, as a fraction of the scrollable range
 * and, inside that range, the direction of travel.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithChangeEvent extends ScrollView {
    public interface onPercentScrollListener {
        /**
         * Called when the scroll position changes
         * <p>
         * 0.0 = top
         * 1.0 = bottom
         *
         * @param percent
         */
        void onPercentScroll(double percent);

        /**
         * Called while scrolling, with the current direction of the scroll
         *
         * @param direction
         * @param percent
         */
        void onDirectionChange(final int direction, final double percent);
    }

    /**
     * Direction codes passed to onDirectionChange; down means the scroll offset grew.
     */
    public static int DIRECTION_UP = 1;
    public static int DIRECTION_DOWN = 2;

    private onPercentScrollListener _listener;

    public ScrollViewWithChangeEvent(Context context) {
        super(context);
    }

    public ScrollViewWithChangeEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forwards to the four-argument super constructor with 0 as the style resource.
     */
    public ScrollViewWithChangeEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, 0);
    }

    public ScrollViewWithChangeEvent(final Context context, final AttributeSet attrs, final int defStyleAttr, final int res) {
        super(context, attrs, defStyleAttr, res);
    }

    public void setOnPercentScrollListener(onPercentScrollListener listener) {
        _listener = listener;
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The range is measured from the last child's bottom. A child ending at 2000 in a 500-tall
        // view gives maxY 1500, so scrollY 750 reports 0.5. If the content fits the view, maxY is
        // 0 or less and the fraction falls outside 0..1.
        final int childBottom = getChildAt(getChildCount() - 1).getBottom();
        final int maxY = childBottom - getHeight();
        final double percent = 1.0 * getScrollY() / maxY;

        super.onScrollChanged(l, t, oldl, oldt);
        if (_listener != null) {
            // Direction is reported only strictly inside the range and while the old offset was
            // below the end, so reaching the top or bottom sends only the percent.
            if (t > 0 && t < maxY && oldt < maxY) {
                if (t > oldt) {
                    _listener.onDirectionChange(DIRECTION_DOWN, percent);
                }
                else {
                    _listener.onDirectionChange(DIRECTION_UP, percent);
                }
            }
            _listener.onPercentScroll(percent);
        }
    }
}
