/*
 * Wraps the pager's two touch entry points. While locked, neither one intercepts nor consumes
 * touches, so they are left to the page's child views. An IllegalArgumentException from the
 * pager's own touch handling is logged and treated as not handled.
 */
package com.aldelin.mobilelibrary.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that swallows the IllegalArgumentException ("pointerIndex out of range") that
 * multitouch zooming inside a page can throw, and that can be locked to stop paging.
 */
public class HackyViewPager extends ViewPager {

    /**
     * Read on every touch event and changed only through setLocked; it starts false, so paging
     * works until it is locked.
     */
    private boolean isLocked;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // False means the event is not intercepted, so the child view keeps the gesture
            // instead of the pager taking it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isLocked) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
