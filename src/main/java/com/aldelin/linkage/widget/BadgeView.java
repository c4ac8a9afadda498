package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;

/**
 * Small red count badge over the top right corner of a target view. It starts hidden; setText
 * sets the count and show/hide toggle it.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        // Padding is horizontal only. The 16dp minimum size, with the 8dp corner radius, keeps a
        // one-digit badge round.
        int padding = dipToPixels(4);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth(dipToPixels(16));
        setMinHeight(dipToPixels(16));
        setBackgroundDrawable(createBackground());
        // Starts hidden; show() makes it visible.
        setVisibility(View.GONE);
        // applyTo reads the target's parent, so the target must already be added to a parent.
        applyTo(target);
    }

    private ShapeDrawable createBackground() {
        int r = dipToPixels(8);
        // Eight radii, two for each corner; 8dp on a 16dp-high badge gives fully rounded ends.
        float[] outerR = new float[] {r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(getResources().getColor(R.color.red));
        return drawable;
    }

    /**
     * Puts a FrameLayout in the target's place in its parent, with the target's layout params and
     * index, then adds the target and this badge to it. The target must already have a parent.
     */
    private void applyTo(View target) {
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        // The index is read before removal, so the container takes the target's exact place.
        int index = parent.indexOfChild(target);
        parent.removeView(target);
        // The container takes the target's layout params, so the parent lays it out as it did the
        // target.
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        // Added after the target, so the badge is drawn on top of it.
        container.addView(this, badgeParams);
        parent.invalidate();
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
