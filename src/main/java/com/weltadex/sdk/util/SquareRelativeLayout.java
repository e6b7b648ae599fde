/*
 * A RelativeLayout whose measured height follows its width, so its children are laid out in a
 * square.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public SquareRelativeLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public SquareRelativeLayout(Context context) {
	    super(context);
	}

	/**
	 * Passing the width spec twice means an exact width of 300 px also measures 300 px tall, and
	 * the given height spec is ignored.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Use the width for the height to keep the layout square
	    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
