package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.aldelin.linkage.R;

/**
 * On/off switch drawn as a rounded track with a white knob: theme colour with the knob on the
 * right when checked, grey with the knob on the left when not. A click toggles it.
 */
public class WiperSwitch extends View {

    public interface OnChangedListener {
        void onChanged(WiperSwitch wiperSwitch, boolean checkState);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int onColor;
    private final int offColor;
    private final int defaultWidth;
    private final int defaultHeight;
    private boolean checked;
    private OnChangedListener listener;

    public WiperSwitch(Context context) {
        this(context, null);
    }

    public WiperSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = getResources().getColor(R.color.theme_color);
        offColor = getResources().getColor(R.color.listview_divider_color);
        // Size used when the parent leaves it open: 50 by 30dp, plus padding.
        defaultWidth = dipToPixels(50);
        defaultHeight = dipToPixels(30);
        setClickable(true);
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the parent's exact size, or the default capped by an AT_MOST limit.
        setMeasuredDimension(resolveSize(defaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(defaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        // Half the track height gives fully round ends. A track 30 high gives radius 15 and knob
        // radius 13.
        float radius = track.height() / 2;
        paint.setColor(checked ? onColor : offColor);
        canvas.drawRoundRect(track, radius, radius, paint);

        // The knob sits inside the track with a 2px border.
        float knobRadius = radius - 2;
        // The knob centre is one radius in from the end, so it rests in the end cap.
        float cx = checked ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, track.centerY(), knobRadius, paint);
    }

    @Override
    public boolean performClick() {
        // The state changes before super.performClick, so click listeners already see the new
        // value.
        setChecked(!checked);
        return super.performClick();
    }

    /**
     * The listener hears every change, including ones made in code, but not a set to the state
     * the switch already has.
     */
    public void setChecked(boolean checked) {
        // An unchanged state neither redraws nor notifies.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onChanged(this, checked);
        }
    }

    public void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }
}
