/*
 * A view group that places its children as equal squares of childSize pixels, separated by 10
 * pixel gaps. onMeasure computes and caches one rectangle per child together with the total
 * height, and onLayout gives child i rectangle i, so layout depends on a measure pass having run
 * first. A change to width or childSize with the same child count keeps the old rectangles.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ImageGroup extends ViewGroup {

    /**
     * Total height of the cached layout; 0 means no layout has been computed yet and forces a
     * rebuild.
     */
    protected int           heightSize = 0;
    public boolean          clipping;
    private ArrayList<Rect> measuredChilds;
    /**
     * Side length of each square cell in pixels; with 0, every cell is an empty rectangle.
     */
    public int              childSize;

    public ImageGroup(Context context) {
        super(context);

    }
    public ImageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public ImageGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Reads the rectangles cached by onMeasure; measuredChilds is null until the first
        // measure.
        int size = measuredChilds.size();
        for(int i=0;i<size;i++) {
            View v = getChildAt(i);
            Rect rect = measuredChilds.get(i);
            v.layout(rect.left,rect.top, rect.right, rect.bottom);
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // the layout is computed again whenever the number of children changed since it was made
        if(heightSize==0 || measuredChilds.size() != getChildCount()) {
            // With no children the loop never runs and heightSize stays 0, so every later measure
            // rebuilds the layout.
            heightSize = 0;

            int height = MeasureSpec.getSize(heightMeasureSpec);

            int lf = getPaddingLeft();
            int topf = getPaddingTop();
            int bottomf = getPaddingBottom();

            measuredChilds = new ArrayList<>(10);

            int contentWidth = width - getPaddingRight() - getPaddingLeft();
            int contentHeight = height - getPaddingTop() - getPaddingBottom();

            int ptx = lf;
            int pty = topf;
            // ny is the bottom padding added below the last row.
            int ny = bottomf;
            int rowWidth = contentWidth;

            int cnt = getChildCount();

            // children are placed left to right, wrapping to a new row when the width is used up
            for(int i=0;i<cnt;i++) {


                // A row wraps when the cell's right edge would reach or pass rowWidth. For
                // example, with width 330, no padding and childSize 100, cells start at x = 0, 110
                // and 220 (220+100 = 320 < 330), and the next one at x = 330 wraps to a row at y =
                // 110.
                if( ptx+childSize>=rowWidth) {

                    ptx = lf;

                    pty+=childSize+10;
                }

                measuredChilds.add( new Rect(ptx,pty,ptx+childSize,pty+childSize));
                // This is recomputed for each child, so after the loop it is the bottom of the
                // last row plus bottom padding. In the example, two rows give 110+100+0 = 210.
                heightSize = pty+childSize+ny;
                ptx = ptx+childSize+10;

            }

        }


        // The width comes straight from the spec in any mode, while the height is the cached value
        // and ignores the parent's limit.
        setMeasuredDimension(width,heightSize);

    }


}
