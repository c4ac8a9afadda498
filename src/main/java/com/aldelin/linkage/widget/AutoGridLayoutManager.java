package com.aldelin.linkage.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout manager for small grids such as attachments: with a wrap_content RecyclerView its
 * height follows the rows of its items, and the grid never scrolls by itself, so a surrounding
 * scroll view gets the vertical drags.
 */
public class AutoGridLayoutManager extends GridLayoutManager {

    public AutoGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        // The RecyclerView takes no vertical drags, so they reach the surrounding scroll view.
        return false;
    }
}
