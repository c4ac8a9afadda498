/*
 * TextView that can draw a solid bar along the bottom of its canvas, switched on and off through
 * setChecked. Each constructor sets the bar's height the same way, from a dimension resource, and
 * its color is fixed.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.aldelin.linkage.R;

public class UnderLineTextView extends TextView {

    Paint underlinePaint = new Paint();

    private int   underlineHeight;
    private boolean  underlined;

    public UnderLineTextView(Context context) {
        super(context);
        // The int cast truncates the dimension to whole pixels.
        underlineHeight = (int)getResources().getDimension(R.dimen.h4);
        underlined = false;
    }

    public UnderLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        underlineHeight = (int)getResources().getDimension(R.dimen.h4);
        underlined = false;
    }

    public UnderLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        underlineHeight = (int)getResources().getDimension(R.dimen.h4);
        underlined = false;
    }

    private void drawUnderline(Canvas canvas) {
        underlinePaint.setColor(Color.parseColor("#00ace3"));
        // The bar spans the full canvas width and sits flush with its bottom edge; onDraw paints
        // it after the text, so it lies on top.
        canvas.drawRect(0, canvas.getHeight() - underlineHeight, canvas.getWidth(),
                canvas.getHeight(), underlinePaint);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underlined)
            drawUnderline(canvas);
    }

    /**
     * Only changes the flag and invalidates, so the bar appears or vanishes on the next draw.
     */
    public void setChecked(boolean checked) {
        underlined = checked;
        invalidate();
    }
}
