/*
 * Draws a rounded box, filled and outlined, with the integer field number printed in bold and
 * centred inside it. onDraw reads number and the colour fields on each pass and builds fresh Paint
 * objects every time; the colour constructor and setters change only the stored colours.
 */
package com.weltadex.sdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class CardNumberView extends View {
    /**
     * Read by onDraw on each pass; the text shown is String.valueOf of it, so -5 shows as "-5".
     */
    public int number;

    protected int rgbBorder = 0xff8d9499;
    protected int rgbFill = 0xffdee2e6;
    protected int borderWidth = 1;

    public CardNumberView(Context context) {
        super(context);
    }

    public CardNumberView(Context context, int colorBorder, int colorFill, int borderWidth) {
        super(context);

        // For a value without an alpha byte, subtracting 0x1000000 makes it opaque: 0x8d9499
        // becomes 0xff8d9499. The two colour setters below do the same.
        rgbBorder = colorBorder - 0x1000000;
        rgbFill = colorFill - 0x1000000;
        this.borderWidth = borderWidth;
    }

    public void setRgbBorder(int rgbBorder) {
        this.rgbBorder = rgbBorder - 0x1000000;
    }

    public void setRgbFill(int rgbFill) {
        this.rgbFill = rgbFill - 0x1000000;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rgbFill);
        paint.setAntiAlias(true);
        // The box is inset 2 pixels at left and top and 4 at right and bottom, leaving room for
        // the 2-pixel stroke drawn next over the same rectangle.
        canvas.drawRoundRect(new RectF(2, 2, canvas.getWidth() - 4, canvas.getHeight() - 4), 10, 10, paint);

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(rgbBorder);
        borderPaint.setStrokeWidth(2);
        borderPaint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(2, 2, canvas.getWidth() - 4, canvas.getHeight() - 4), 10, 10, borderPaint);

        // the number is drawn with the fill paint
        int len;
        paint.setColor(0xff8d9499);
        paint.setTextSize(46);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        String drawNumber = String.valueOf(number);
        len = drawNumber.length();
        Rect bounds = new Rect();
        paint.getTextBounds(drawNumber, 0, len, bounds);
        // Integer division: width 200 and bounds.right 50 start the text at x 75. The baseline sits
        // half the text's height below the middle, so the number is centred vertically.
        canvas.drawText(drawNumber, (canvas.getWidth() - bounds.right) / 2, (canvas.getHeight() + bounds.height()) / 2, paint);
    }
}
