/*
 * Shows text clipped to a fixed number of lines, with a separately bound toggle view that switches
 * between the clipped and the full height. Each text change marks the text as changed and posts a
 * re-measure to run after layout. That re-measure recomputes both heights, collapses the text and
 * sets the toggle's label. A click on the toggle only flips between the two stored heights.
 * Nothing happens until bindToggle has supplied the toggle.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CollapsibleTextView extends TextView implements TextWatcher, View.OnClickListener {

  class LayoutUpdater implements Runnable {

    @Override
    public void run() {
      updateLayout(true);
    }
  }

  private int collapseHeight;
  private String collapseText;
  private int collapsingLineCount = 6;
  private String expandText;
  private int fullHeight;
  private LayoutUpdater layoutUpdater = new LayoutUpdater();
  private Rect lineBounds = new Rect();
  private TextView toggleView;
  private boolean textChanged;
  /**
   * Mirrors the last value passed to setMaxHeight, so a toggle click can tell whether the full
   * height is showing.
   */
  private int currentMaxHeight = Integer.MAX_VALUE;

  public CollapsibleTextView(Context context) {
    this(context, null);
  }

  public CollapsibleTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    addTextChangedListener(this);
  }

  private void updateLayout(boolean updateHeight) {
    int lineCount = getLineCount();
    if (toggleView == null || lineCount == 0) {
      return;
    }
    if (updateHeight) {
      getLineBounds(lineCount - 1, lineBounds);
      fullHeight = lineBounds.top + lineBounds.bottom;
      if (lineCount > collapsingLineCount) {
        getLineBounds(collapsingLineCount, lineBounds);
        collapseHeight = lineBounds.top + getPaddingBottom();
      } else {
        collapseHeight = 0;
      }
    }
    if (collapseHeight == 0) {
      setMaxHeight(fullHeight);
      toggleView.setVisibility(GONE);
      textChanged = false;
      return;
    }
    toggleView.setVisibility(VISIBLE);
    if (updateHeight || currentMaxHeight == fullHeight) {
      setMaxHeight(collapseHeight);
      toggleView.setText(collapseText);
    } else {
      setMaxHeight(fullHeight);
      toggleView.setText(expandText);
    }
    textChanged = false;
  }

  public void bindToggle(TextView textView, String collapse, String expand) {
    toggleView = textView;
    collapseText = collapse;
    expandText = expand;
    toggleView.setOnClickListener(this);
  }

  @Override
  public void afterTextChanged(Editable s) {
    textChanged = true;
    post(layoutUpdater);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onClick(View v) {
    updateLayout(false);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Retries the pending re-measure once the view has a real size, since textChanged stays set
    // until updateLayout gets past its early exits.
    if (w > 0 && h > 0 && textChanged) {
      post(layoutUpdater);
    }
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  public void setCollapsingLineCount(int lines) {
    collapsingLineCount = lines > 0 ? lines : 6;
  }

  @Override
  public void setMaxHeight(int maxHeight) {
    super.setMaxHeight(maxHeight);
    currentMaxHeight = maxHeight;
  }
}
