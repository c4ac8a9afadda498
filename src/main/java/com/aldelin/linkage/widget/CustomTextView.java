/*
 * Handles taps on clickable spans itself and sends other taps to its own stored click listener,
 * ignoring any tap held past the long-press timeout. onTouchEvent passes each event to
 * handleTouch, which maps the touch point to a character offset and acts only on down and up
 * events.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class CustomTextView extends TextView {

    private long lastPressTime = -1;
    private OnClickListener clickListener;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * On down it highlights the touched span and records the time; on an up within the long-press
     * timeout it runs the span's onClick and clears the highlight. With no span under the touch,
     * the same timing applies to the stored listener. Returns true when it consumed the event.
     */
    private boolean handleTouch(TextView widget, Spannable text, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removing padding and adding scroll makes the coordinates relative to the laid-out
            // text, which is what Layout expects.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first span at the offset is used when several overlap.
            ClickableSpan[] links = text != null ? text.getSpans(off, off, ClickableSpan.class) : new ClickableSpan[0];
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - lastPressTime > ViewConfiguration.getLongPressTimeout()) {
                        // long press, exit
                        return false;
                    }
                    links[0].onClick(widget);
                    Selection.removeSelection(text);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(text, text.getSpanStart(links[0]), text.getSpanEnd(links[0]));
                    lastPressTime = System.currentTimeMillis();
                }
                return true;
            } else if (clickListener != null) {
                if (action == MotionEvent.ACTION_UP) {
                    if (System.currentTimeMillis() - lastPressTime > ViewConfiguration.getLongPressTimeout()) {
                        // long press, exit
                        return false;
                    }
                    if (text != null) {
                        Selection.removeSelection(text);
                    }
                    clickListener.onClick(this);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    lastPressTime = System.currentTimeMillis();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        CharSequence text = getText();
        // Non-Spannable or null text is passed on as null, so only the click listener handles it.
        if (text instanceof Spannable || clickListener != null) {
            handled = handleTouch(this, text instanceof Spannable ? (Spannable) text : null, event);
        }
        // The base class still sees every event, so its default handling runs in addition to this
        // one.
        return super.onTouchEvent(event) || handled;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        this.clickListener = l;
    }
}
