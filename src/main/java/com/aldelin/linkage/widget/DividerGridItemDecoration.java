/*
 * Computes spacing and paints divider lines for a RecyclerView grid. getItemOffsets reserves
 * DIVIDER_SIZE pixels to the right of and below each cell, and onDraw fills exactly those gaps
 * with the paint set up in the constructor. Both methods decide through the same helpers,
 * isLastColumn and isLastRow, fed by getSpanCount and the state's item count, so the reserved
 * space and the drawn lines stay in step. Cells without an adapter position get neither.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.aldelin.linkage.R;

/**
 * Draws 1px lines between the cells of a grid: right of every cell but the last in its row, and
 * below every cell but those in the last row.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Thickness in pixels, used both as the reserved offset and as the drawn width, so the drawn
     * rectangles exactly fill the space getItemOffsets leaves.
     */
    private static final int DIVIDER_SIZE = 1;

    /**
     * Created once and reused for every rectangle drawn in onDraw.
     */
    private final Paint paint = new Paint();

    public DividerGridItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.listview_divider_color));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Any layout manager other than GridLayoutManager, including none, counts as one column, so
     * every cell is a last column and only bottom lines appear.
     */
    private static int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            return ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return 1;
    }

    private static boolean isLastColumn(int position, int spanCount) {
        // With 3 columns, position 2 gives 3 % 3 == 0 and is last in its row, while position 4
        // gives 5 % 3 == 2 and is not.
        return (position + 1) % spanCount == 0;
    }

    /**
     * With 7 items in 3 columns the last row starts at 6, so items 6 and later get no bottom line.
     */
    private static boolean isLastRow(int position, int spanCount, int itemCount) {
        // With 6 items in 3 columns the remainder is 0, so a full row of 3 is subtracted and the
        // last row starts at 3.
        int lastRowStart = itemCount - (itemCount % spanCount == 0 ? spanCount : itemCount % spanCount);
        return position >= lastRowStart;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Such a view gets no space at all rather than being checked against the row rules.
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int spanCount = getSpanCount(parent);
        // onDraw reads the count from the same source, so both methods agree on which row is last.
        int itemCount = state.getItemCount();
        // Left and top stay 0, so each gap belongs to the cell on its left or above.
        outRect.set(0, 0,
                isLastColumn(position, spanCount) ? 0 : DIVIDER_SIZE,
                isLastRow(position, spanCount, itemCount) ? 0 : DIVIDER_SIZE);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int spanCount = getSpanCount(parent);
        int itemCount = state.getItemCount();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            // Margins are added so the line sits outside the child's margin box, where the
            // decoration offset was reserved.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = child.getLeft() - params.leftMargin;
            int top = child.getTop() - params.topMargin;
            int right = child.getRight() + params.rightMargin;
            int bottom = child.getBottom() + params.bottomMargin;
            if (!isLastColumn(position, spanCount)) {
                // This fills the DIVIDER_SIZE-wide column reserved as the right offset.
                c.drawRect(right, top, right + DIVIDER_SIZE, bottom, paint);
            }
            if (!isLastRow(position, spanCount, itemCount)) {
                // The bottom line also covers the crossing with the vertical line on its right.
                c.drawRect(left, bottom, right + DIVIDER_SIZE, bottom + DIVIDER_SIZE, paint);
            }
        }
    }
}
