package com.aldelin.linkage.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Vertical layout whose first child is a header that scrolls away before the content below it
 * scrolls. The layout is measured one header taller than its parent, so once the header is gone
 * the remaining children fill the screen. Dragging up hides the header first; dragging down shows
 * it again only when the scrollable view given to getHelper() is at its top.
 */
public class ScrollableLayout extends LinearLayout {

    private final ScrollHelper helper = new ScrollHelper();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;
    private final int maximumVelocity;
    private VelocityTracker velocityTracker;

    /**
     * Header height from the last measure; the layout scrolls only within 0..maxY.
     */
    private int maxY;
    private float downX;
    private float downY;
    private float lastY;
    // Set once the drag has passed the touch slop; vertical tells which way it went.
    private boolean directionDecided;
    private boolean vertical;
    // True while this layout, not its children, moves with the finger.
    private boolean dragging;
    /**
     * Direction of the running fling; lastScrollerY is the scroller position at the last
     * computeScroll, used for the step of a downward fling.
     */
    private boolean flingUp;
    private int lastScrollerY;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public ScrollHelper getHelper() {
        return helper;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View head = getChildAt(0);
        if (head != null) {
            // Measured with unspecified height so the header keeps its full natural height
            // whatever the parent allows.
            measureChildWithMargins(head, widthMeasureSpec, 0, MeasureSpec.UNSPECIFIED, 0);
            maxY = head.getMeasuredHeight();
        }
        // Parent height plus header height: with a 1920 px parent and a 400 px header the layout
        // is 2320 px, so after scrolling 400 the rest fills 1920.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
    }

    private boolean isSticked() {
        // True once the header has fully scrolled away.
        return getScrollY() >= maxY;
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy and flings pass through here, so every scroll is clamped to 0..maxY.
        super.scrollTo(x, Math.max(0, Math.min(y, maxY)));
    }

    /**
     * Hands the children a copy of the event with another action: a cancel when this layout takes
     * the drag over, or a down when it gives the drag back, so their gesture stays consistent.
     */
    private void dispatchAs(MotionEvent ev, int action) {
        // A copy, so the original event keeps its action; it is recycled once dispatched.
        MotionEvent copy = MotionEvent.obtain(ev);
        copy.setAction(action);
        super.dispatchTouchEvent(copy);
        copy.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // One tracker per gesture: obtained on the first event and recycled on up or cancel.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling.
                scroller.forceFinished(true);
                downX = x;
                downY = y;
                lastY = y;
                directionDecided = false;
                vertical = false;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which scrolls the layout up.
                float deltaY = lastY - y;
                lastY = y;
                if (!directionDecided) {
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);
                    // The direction is fixed once either axis passes the slop, and the larger one
                    // wins; a tie counts as horizontal, and horizontal gestures never move the
                    // layout.
                    if (dx > touchSlop || dy > touchSlop) {
                        directionDecided = true;
                        vertical = dy > dx;
                    }
                }
                if (vertical && deltaY != 0) {
                    // Up drags move the layout until the header is gone; down drags move it only
                    // while the inner view cannot scroll further up.
                    boolean layoutMoves = deltaY > 0 ? !isSticked() : getScrollY() > 0 && helper.isAtTop();
                    // Taking over cancels the children's gesture; giving back starts a fresh one
                    // for them at the current point.
                    if (layoutMoves && !dragging) {
                        dragging = true;
                        dispatchAs(ev, MotionEvent.ACTION_CANCEL);
                    } else if (!layoutMoves && dragging) {
                        dragging = false;
                        dispatchAs(ev, MotionEvent.ACTION_DOWN);
                    }
                }
                if (dragging) {
                    // Scrolls whole pixels and keeps the remainder in lastY: a deltaY of 2.6
                    // scrolls 3 and takes the extra 0.4 off the next move.
                    int step = Math.round(deltaY);
                    scrollBy(0, step);
                    lastY += deltaY - step;
                    // The move is withheld from the children while the layout drags.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                if (wasDragging && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Pixels per second, capped at the maximum fling velocity; negated so that,
                    // like deltaY, positive means up.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) -velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minimumVelocity) {
                        flingUp = velocity > 0;
                        // The fling is unbounded here; scrollTo clamps it, and computeScroll hands
                        // the rest to the inner view.
                        scroller.fling(0, getScrollY(), 0, velocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                        lastScrollerY = getScrollY();
                        invalidate();
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                // A gesture the layout dragged ends here; the children already got a cancel and
                // never see the up.
                if (wasDragging) {
                    return true;
                }
                break;
        }
        // Returns true either way so this layout receives the rest of the gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * An upward fling that hides the header passes what is left of it to the inner view. A
     * downward fling moves the layout only while the inner view is at its top.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            if (flingUp) {
                if (isSticked()) {
                    // What the fling had left, in distance and time, goes to the inner view; the
                    // time is clamped at 0 if the scroller has run past its duration.
                    int distance = scroller.getFinalY() - currY;
                    int duration = scroller.getDuration() - scroller.timePassed();
                    helper.fling((int) scroller.getCurrVelocity(), distance, Math.max(duration, 0));
                    scroller.forceFinished(true);
                    return;
                }
                scrollTo(0, currY);
            } else {
                if (helper.isAtTop()) {
                    // Moves by the scroller's step since the last frame, not to its position,
                    // because the layout may start following mid-fling once the inner view reaches
                    // its top.
                    scrollBy(0, currY - lastScrollerY);
                    // Stops once the header is fully shown.
                    if (getScrollY() <= 0) {
                        scroller.forceFinished(true);
                        return;
                    }
                }
            }
            // Advances even while the layout does not move, so it does not jump when it starts
            // following.
            lastScrollerY = currY;
            invalidate();
        }
    }
}
