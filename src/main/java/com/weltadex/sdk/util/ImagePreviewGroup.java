/*
 * A view group that divides whatever size the parent gives into equal cells with 10 pixel gaps and
 * places its children row by row. onMeasure rebuilds the cell rectangles on every pass, and
 * onLayout gives child i rectangle i, so layout needs a prior measure.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ImagePreviewGroup extends ViewGroup {

    protected int           heightSize = 0;
    public boolean          clipping;
    private ArrayList<Rect> measuredChilds;
    public int              childSize;

    public ImagePreviewGroup(Context context) {
        super(context);

    }
    public ImagePreviewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public ImagePreviewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children past the ninth have no rectangle, so they are never positioned.
        int size = measuredChilds.size();
        for(int i=0;i<size;i++) {
            View v = getChildAt(i);
            Rect rect = measuredChilds.get(i);
            v.layout(rect.left,rect.top, rect.right, rect.bottom);
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

            int height = MeasureSpec.getSize(heightMeasureSpec);

            int lf = getPaddingLeft();
            int topf = getPaddingTop();

            measuredChilds = new ArrayList<>(9);

            int contentWidth = width - getPaddingRight() - getPaddingLeft();
            int contentHeight = height - getPaddingTop() - getPaddingBottom();

            // Three cells plus four 10 pixel gaps fill the content. For example, a content size of
            // 340 gives (340-40)/3 = 100 per cell.
            int cellHeight = (contentHeight-40)/3;

            int cellWidth = (contentWidth-40)/3;

            int cnt = getChildCount();

            // at most nine children, laid out in a 3x3 grid
            for(int i=0;i<cnt && i<9;i++) {

                int cx = i % 3;
                int cy = i / 3;

                // Column cx is preceded by cx+1 gaps, so with 100 pixel cells and no left padding
                // the columns start at 10, 120 and 230 and the last one ends at 330.
                int ptx = cellWidth*cx+lf+(cx+1)*10;
                int pty = cellHeight*cy+topf+(cy+1)*10;

                measuredChilds.add( new Rect(ptx,pty,ptx+cellWidth,pty+cellHeight));

                View vv = getChildAt(i);

            }

        // Takes the width and height from the specs in any mode, so the parent alone decides the
        // group's size.
        setMeasuredDimension(width,height);

    }


}
