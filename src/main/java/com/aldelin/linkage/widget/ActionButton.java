/*
 * A centred container that builds its icon and label children only when a setter first needs them,
 * and passes its enabled and selected state down to those children. Children are appended in the
 * order they are first created, so calling setImageResource before setText puts the icon before
 * the label.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionButton extends LinearLayout {

  private ImageView icon;
  private TextView label;

  public ActionButton(Context context) {
    this(context, null, 0);
  }

  public ActionButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ActionButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(context, attrs, defStyle);
  }

  /**
   * Duplicating parent state lets the label's state-based colours follow the button's own drawable
   * state.
   */
  private void initLabel() {
    if (label == null) {
      label = new TextView(getContext());
      addView(label, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT));
      label.setDuplicateParentStateEnabled(true);
    }
  }

  private void setup(Context context, AttributeSet attrs, int defStyle) {
    setGravity(Gravity.CENTER);
  }

  private void initIcon() {
    if (icon == null) {
      icon = new ImageView(getContext());
      addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT));
      icon.setDuplicateParentStateEnabled(true);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Applies the flag to every child that exists now; a child created later by a setter keeps its
    // own default.
    for (int i = 0, count = getChildCount(); i < count; i++) {
      View child = getChildAt(i);
      child.setEnabled(enabled);
    }
  }

  public void setImageResource(int resId) {
    initIcon();
    icon.setImageResource(resId);
  }

  public void setScaleType(ImageView.ScaleType type) {
    initIcon();
    icon.setScaleType(type);
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);

    // Same propagation as setEnabled, covering only the children that already exist.
    for (int i = 0, count = getChildCount(); i < count; i++) {
      View child = getChildAt(i);
      child.setSelected(selected);
    }
  }

  public void setText(String text) {
    initLabel();
    label.setText(text);
  }

  public void setTextColor(int color) {
    initLabel();
    label.setTextColor(color);
  }

  public void setTextColor(ColorStateList colors) {
    initLabel();
    label.setTextColor(colors);
  }

  /**
   * The size is taken in raw pixels, not scaled pixels; ActionBarHost passes a pixel dimension
   * here.
   */
  public void setTextSize(float size) {
    initLabel();
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }
}
