/*
 * Callbacks for resuming scrolling and for list scroll updates with item counts.
 */
package com.aldelin.linkage.widget;

import android.widget.AbsListView;

public interface ScrollListener {
    void resumScroll();
    void onScroll(AbsListView view, int totalItemCount, int firstVisibleItem, int lastItemCount, int unLoadedUsers);
}
