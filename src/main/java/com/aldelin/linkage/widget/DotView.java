/*
 * Draws a row of page-indicator dots, one per page, with the current page shown by a separate and
 * possibly larger drawable. Sizes, spacing, drawables and alignment come from styled attributes in
 * the three-argument constructor. onSizeChanged then fits those sizes to the content height, and
 * onDraw lays out the row from them. Callers set the page count with setTotal before moving the
 * current page with setIndex, since the index is clamped against the total.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.aldelin.linkage.R;

/**
 * 点状页面指示
 */
public class DotView extends View {

    private Drawable   selectedDrawable;
    private Drawable   dotDrawable;
    /**
     * Sizes and spacing are in pixels; -1 from the attributes means unset and is resolved in
     * onSizeChanged.
     */
    private int        dotSize;
    private int        selectedSize;
    private int        spacing;
    private int        total;
    private int        index;
    /**
     * Content size excludes padding and stays zero until the first size change, which keeps onDraw
     * from drawing.
     */
    private int        contentWidth;
    private int        contentHeight;

    /**
     * Padding is cached once in the constructor, so padding changed later is not used by layout or
     * drawing.
     */
    private int        paddingLeft;
    private int        paddingTop;
    private int        paddingRight;
    private int        paddingBottom;

    // 0 居中, 2 居右, 其他居左
    private int        mode;

    /**
     * Reads no attributes and caches no padding, so the dot sizes later default to the content
     * height and spacing stays 0.
     */
    public DotView(Context context) {
        super(context);
    }

    public DotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute positions index R.styleable.DotView; selectedSize falls back to dotSize when
        // absent, and mode defaults to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotView, defStyle, 0);
        selectedDrawable = a.getDrawable(0);
        dotDrawable = a.getDrawable(3);
        spacing = a.getDimensionPixelSize(5, -1);
        dotSize = a.getDimensionPixelSize(4, -1);
        selectedSize = a.getDimensionPixelSize(1, dotSize);
        mode = a.getInt(2, 0);
        a.recycle();
        cachePadding();
    }

    private void cachePadding() {
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dotSize > 0 && contentWidth > 0 && total > 0) {
            canvas.save();

            int footLeft = paddingLeft;
            if (mode == 0) { // 居中
                // The row is one selected slot plus (total-1) dot slots, each with its spacing;
                // e.g. contentWidth 100, total 3, dotSize 10, spacing 10 and selectedSize 16 give
                // a row of 16 + 2*20 = 56, so it starts 22 px in.
                footLeft = paddingLeft + (contentWidth - (selectedSize + (total - 1) * (spacing + dotSize))) / 2;
            } else if (mode == 2) { // 居右
                footLeft = paddingLeft + (contentWidth - (selectedSize + (total - 1) * (spacing + dotSize)));
            }
            // Dots and the selected drawable are centered vertically on their own sizes, so
            // different sizes share one center line.
            int top = paddingTop + (contentHeight - dotSize) / 2;

            for (int i = 0; i < total; ++i) {
                if (i < index) {
                    int left = footLeft + (spacing + dotSize) * i;
                    dotDrawable.setBounds(left, top, dotSize + left, dotSize + top);
                    dotDrawable.draw(canvas);
                } else if (i > index) {
                    // Dots after the current one shift right by the selected slot's extra width;
                    // with the numbers above and index 1, dot 2 starts at 40 + 6 = 46.
                    int left = footLeft + (spacing + dotSize) * i + (selectedSize - dotSize);
                    dotDrawable.setBounds(left, top, dotSize + left, dotSize + top);
                    dotDrawable.draw(canvas);
                }
            }

            // The selected slot starts where an ordinary dot at this index would.
            int left = footLeft + (index) * (spacing + dotSize);
            top = paddingTop + (contentHeight - selectedSize) / 2;

            selectedDrawable.setBounds(left, top, selectedSize + left, selectedSize + top);
            selectedDrawable.draw(canvas);

            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0 && h > 0) {
            contentHeight = h - paddingTop - paddingBottom;
            contentWidth = w - paddingLeft - paddingRight;
            // Sizes that are unset or taller than the content are clamped to the content height,
            // and unset spacing becomes the dot size.
            if (dotSize <= 0 || dotSize > contentHeight) {
                dotSize = contentHeight;
            }
            if (selectedSize <= 0 || selectedSize > contentHeight) {
                selectedSize = contentHeight;
            }
            if (spacing == -1) {
                spacing = dotSize;
            }
        }

    }

    /**
     * Clamps to 0..total-1 and redraws; postInvalidate may also be called off the UI thread.
     */
    public void setIndex(int index) {
        if (index <= 0) {
            this.index = 0;
        } else {
            this.index = Math.min(index, total - 1);
        }
        postInvalidate();
    }

    /**
     * Takes effect on the next redraw, since nothing is invalidated here.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Stores at least 1 and does not redraw, so the change shows on the next draw.
     */
    public void setTotal(int total) {
        if (total < 1) {
            this.total = 1;
        } else {
            this.total = total;
        }
    }
}
