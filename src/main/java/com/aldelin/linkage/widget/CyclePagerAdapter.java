/*
 * Reports three copies of the real pages so that a pager can stay within the middle copy.
 */
package com.aldelin.linkage.widget;

import android.support.v4.view.PagerAdapter;

public abstract class CyclePagerAdapter extends PagerAdapter {
  public abstract int getRealCount();

  public abstract int getRealPosition(int position);

  @Override
  public int getCount() {
    return getRealCount() * 3;
  }
}
