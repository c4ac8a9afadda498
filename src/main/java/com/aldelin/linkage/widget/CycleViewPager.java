/*
 * Makes a pager wrap around endlessly over an adapter that repeats its pages three times. The
 * current item is kept in the middle copy: it starts there, and whenever scrolling settles outside
 * it the pager jumps without animation to the matching page inside it. A private forwarder
 * translates positions to real ones before passing events to the caller's listener.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CycleViewPager extends ViewPager {

  class PageChangeForwarder implements OnPageChangeListener {

    @Override
    public void onPageScrollStateChanged(int state) {
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        moveItemIfNeed();
      }
      if (mPagelistener != null) {
        mPagelistener.onPageScrollStateChanged(state);
      }
    }

    @Override
    public void onPageScrolled(
        int position, float positionOffset, int positionOffsetPixels) {
      if (mPagelistener != null) {
        int realposition = mAdapter.getRealPosition(position);
        mPagelistener.onPageScrolled(realposition, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageSelected(int position) {
      int realposition = mAdapter != null ? mAdapter.getRealPosition(position) : 0;
      if (mPagelistener != null) {
        mPagelistener.onPageSelected(realposition);
      }
    }
  }

  protected CyclePagerAdapter mAdapter;
  protected OnPageChangeListener mPagelistener;

  public CycleViewPager(Context context) {
    super(context);
    // The caller's listener is stored separately by the overridden setOnPageChangeListener, so
    // this forwarder stays registered.
    super.setOnPageChangeListener(new PageChangeForwarder());
  }

  public CycleViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    super.setOnPageChangeListener(new PageChangeForwarder());
  }

  private void moveItemIfNeed() {
    if (mAdapter != null) {
      int count = mAdapter.getRealCount();
      int selectedItem = getCurrentItem();
      if (selectedItem < count || selectedItem >= 2 * count) {
        // With 5 real pages, item 10 moves to 5 and item 4 moves to 9.
        selectedItem = count + selectedItem % count;
        super.setCurrentItem(selectedItem, false);
      }
    }
  }

  @Override
  public void setAdapter(PagerAdapter adapter) {
    if (!(adapter instanceof CyclePagerAdapter)) {
      throw new IllegalArgumentException("The adapter must be CycleViewPagerAdapter!");
    }
    super.setAdapter(adapter);
    mAdapter = (CyclePagerAdapter) adapter;
    // Starts on the first real page in the middle copy.
    super.setCurrentItem(mAdapter.getRealCount());
  }

  @Override
  public void setCurrentItem(int item) {
    setCurrentItem(item, true);
  }

  @Override
  public void setCurrentItem(int item, boolean animated) {
    if (mAdapter != null) {
      int count = mAdapter.getRealCount();
      // Positions are reduced modulo the real count, which must be above zero. With 5 pages,
      // current item 7 and target 4, forward is 2 steps and back is 3, so the pager moves forward
      // to 9. Ties go forward.
      int currentFirst = getCurrentItem() % count;
      int newFirst = item % count;
      int toEnd = 0;
      int toStart = 0;
      if (newFirst > currentFirst) {
        toEnd = newFirst - currentFirst;
        toStart = count - newFirst + currentFirst;
      } else {
        toEnd = count - currentFirst + newFirst;
        toStart = currentFirst - newFirst;
      }
      if (toEnd > toStart) {
        super.setCurrentItem(getCurrentItem() - toStart, animated);
      } else {
        super.setCurrentItem(getCurrentItem() + toEnd, animated);
      }
    }
  }

  @Override
  public void setOnPageChangeListener(OnPageChangeListener listener) {
    this.mPagelistener = listener;
  }
}
