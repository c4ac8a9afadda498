/*
 * Supplies pager pages from a pool of reusable views. Four are created up front; each page shown
 * is taken from the pool, or newly created when the pool is empty, and rebound to its position.
 * The view goes back to the pool when the pager destroys it.
 */
package com.aldelin.linkage.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CycleViewPagerAdapter extends CyclePagerAdapter {

  private List<View> mViews = new ArrayList<View>();

  public CycleViewPagerAdapter() {
    // createView runs inside this constructor, before any subclass constructor body or field
    // initializer.
    for (int i = 0; i < 4; i++) {
      mViews.add(createView());
    }
  }

  public abstract void bindView(View convertView, int position);

  public abstract View createView();

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    View view = (View) object;
    container.removeView(view);
    mViews.add(view);
  }

  @Override
  public int getItemPosition(Object object) {
    return super.getItemPosition(object);
  }

  private View getView(int position) {
    View view = null;
    if (mViews.size() == 0) {
      view = createView();
      bindView(view, position);
    } else {
      view = mViews.get(0);
      mViews.remove(0);
      bindView(view, position);
    }
    return view;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = getView(position);
    container.addView(view);
    return view;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
