/*
 * Wraps a vertical bar whose title, left button, right-hand action area and content frame are
 * child views inflated from XML. onFinishInflate looks these children up by id and wires the left
 * button to finish the hosting Activity. Callers then set the title and the left-button content,
 * and add right-side actions through addAction, which turns each ActionItem into an inflated
 * ActionButton. Every other method uses the looked-up child references, so each one needs
 * inflation to have finished first.
 */
package com.aldelin.linkage.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.linkage.R;

import java.util.ArrayList;
import java.util.List;

public class ActionBarHost extends LinearLayout {

  /**
   * Describes one right-side action: an icon resource, optional text and a click listener, plus
   * the ActionButton that addAction binds to it.
   */
  public static class ActionItem {
    private int iconResId;
    private View.OnClickListener listener;
    private String text;
    private ActionButton button;
    public ActionItem(int iconResId, View.OnClickListener l) {
      this.iconResId = iconResId;
      listener = l;
      if (button != null) {
        button.setOnClickListener(l);
      }
    }
    public ActionItem(String text, int iconResId, View.OnClickListener l) {
      this.text = text;
      this.iconResId = iconResId;
      this.listener = l;
    }
    public ActionItem(String text, View.OnClickListener l) {
      this.text = text;
      this.listener = l;
      if (button != null) {
        button.setOnClickListener(l);
        button.setText(text);
      }
    }
    public void bindButton(ActionButton button) {
      this.button = button;
    }
  }

  /**
   * Created lazily by the first addAction call. It keeps items in the order they were added, while
   * their buttons appear in reverse order on screen.
   */
  public List<ActionItem> actionItems;
  private FrameLayout contentView;
  private LinearLayout rightView;
  private TextView titleView;
  private View leftBtn;
  private ImageView leftIcon;
  private TextView leftText;
  private View topBar;

  public ActionBarHost(Context context) {
    this(context, null);
  }

  public ActionBarHost(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public ActionButton addAction(ActionItem item) {
    if (actionItems == null) {
      actionItems = new ArrayList<ActionItem>();
    }
    actionItems.add(item);
    rightView.setVisibility(VISIBLE);
    // The button comes from the action_button layout and is cast to ActionButton, so that layout's
    // root must be an ActionButton.
    ActionButton btn = (ActionButton) inflate(getContext(), R.layout.action_button, null);
    item.bindButton(btn);
    // A resource id of 0 or below means no icon, so no ImageView child is created for it.
    if (item.iconResId > 0) {
      btn.setImageResource(item.iconResId);
      btn.setScaleType(ImageView.ScaleType.CENTER);
    }

    if (!TextUtils.isEmpty(item.text)) {
      btn.setText(item.text);
      btn.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.action_bar_text));
      // The dimension is read in pixels, and ActionButton.setTextSize applies it as pixels, so the
      // value is used as is.
      btn.setTextSize(getResources().getDimensionPixelSize(R.dimen.w32));
    }
    btn.setOnClickListener(item.listener);
    // Inserting at index 0 puts each new action first: adding A and then B shows B to the left of
    // A.
    rightView.addView(btn, 0, new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    return btn;
  }

  public FrameLayout getContentView() {
    return contentView;
  }

  public View getLeftBtn() {
    return leftBtn;
  }

  public LinearLayout getRightView() {
    return rightView;
  }

  public TextView getTitleView() {
    return titleView;
  }

  public View getTopBar() {
    return topBar;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    rightView = (LinearLayout) findViewById(R.id.rl_right);
    leftBtn = findViewById(R.id.left_btn);
    leftIcon = (ImageView) findViewById(R.id.left_icon);
    leftText = (TextView) findViewById(R.id.left_text);
    titleView = (TextView) findViewById(R.id.action_bar_title);
    topBar = findViewById(R.id.top_bar);
    contentView = (FrameLayout) findViewById(R.id.content_view);
    // By default a click closes the Activity when the view's context is one; setLeftButtonListener
    // replaces this listener.
    leftBtn.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        Context context = getContext();
        if (context instanceof Activity) {
          ((Activity) context).finish();
        }
      }
    });
  }

  public void setLeftButtonListener(OnClickListener l) {
    leftBtn.setOnClickListener(l);
  }

  public void setLeftButtonVisibility(int visibility) {
    leftBtn.setVisibility(visibility);
  }

  public void setLeftIcon(int resId) {
    leftIcon.setImageResource(resId);
  }

  public void setLeftText(String text) {
    // The left text is made visible on every call, whatever text is passed.
    leftText.setVisibility(View.VISIBLE);
    leftText.setText(text);
  }

  public void setTitle(int resId) {
    titleView.setText(resId);
  }

  public void setTitle(CharSequence title) {
    titleView.setText(title);
  }
}
