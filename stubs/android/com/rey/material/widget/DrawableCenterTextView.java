/*
 * Stand-in for DrawableCenterTextView (com.rey.material.widget; rey5137 material 1.2.2, the
 * served version, does not have it): a TextView that draws its left compound drawable and its
 * text as one group centred horizontally, instead of pinning the drawable to the left edge.
 * Its horizontal gravity is start (the group is shifted to the centre when drawn); other
 * compound drawables are drawn where TextView puts them.
 */
package com.rey.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context) {
        super(context);
        init();
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.START | (getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        Layout layout = getLayout();
        if (left == null || layout == null) {
            super.onDraw(canvas);
            return;
        }
        float textWidth = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            textWidth = Math.max(textWidth, layout.getLineWidth(i));
        }
        float groupWidth = left.getBounds().width() + getCompoundDrawablePadding() + textWidth;
        float available = getWidth() - getCompoundPaddingRight() - getPaddingLeft();
        canvas.save();
        canvas.translate(Math.max(0, (available - groupWidth) / 2), 0);
        super.onDraw(canvas);
        canvas.restore();
    }
}
