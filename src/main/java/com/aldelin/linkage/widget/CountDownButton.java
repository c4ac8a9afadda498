/*
 * Disables itself and shows a countdown once per second, measured from uptime. When the time runs
 * out or cancel is called, it re-enables itself with a resend label.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.R;

public class CountDownButton extends TextView {

  private long startTime;
  private int totalSeconds = 60;
  private Runnable tickTask = new Runnable() {

    @Override
    public void run() {
      // A hidden or gone button stops rescheduling, so the countdown freezes until start is called
      // again.
      if (getVisibility() == View.VISIBLE) {
        tick();
      }
    }
  };

  public CountDownButton(Context context) {
    super(context);
  }

  public CountDownButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CountDownButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private void tick() {
    long passedSeconds = (SystemClock.uptimeMillis() - startTime) / 1000;
    // With 60 seconds the label runs from 60 down to 0, and this check first fails once 61 seconds
    // have passed.
    if (totalSeconds - passedSeconds >= 0) {
      setText(String.format(getContext().getString(R.string.msm_second_remain),
          String.format("%d", totalSeconds - passedSeconds)));
      postDelayed(tickTask, 1000);
    } else {
      showResend();
    }
  }

  private void showResend() {
    setText(R.string.msm_resend);
    setEnabled(true);
  }

  public void cancel() {
    removeCallbacks(tickTask);
    showResend();
  }

  public void start(int totalSeconds) {
    // Dropping any queued tick keeps a restart from running two chains of ticks.
    removeCallbacks(tickTask);
    setEnabled(false);
    this.totalSeconds = totalSeconds;
    startTime = SystemClock.uptimeMillis();
    post(tickTask);
  }
}
