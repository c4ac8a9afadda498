/*
 * Shows every item of a ListAdapter as a child view, wrapping them left to right into rows that
 * all share the tallest child height. setAdapter and the data-set observer rebuild all children
 * from the adapter and request layout. onMeasure then splits the children into rows and records
 * each row's item count in rowItemCounts, which onLayout reads to place them. Clicks on children
 * go to the AdapterView item-click listener, keyed by child index.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

    public class FlowLayout extends AdapterView<ListAdapter> implements View.OnClickListener {
        /**
         * Gaps between rows and between items in a row, in pixels, read by both measure and
         * layout.
         */
        public int               verticalSpacing   = 15;
        public int               horizontalSpacing = 30;

        private ListAdapter      adapter;
        /**
         * Maps row number to item count; rebuilt on each measure pass that has an adapter.
         */
        private SparseIntArray   rowItemCounts     = new SparseIntArray();
        private int              rowHeight;
        private AdapterDataObserver observer;

        public FlowLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Creates a fresh view for each position with no convert view, so no views are reused;
         * addViewInLayout adds them without requesting another layout.
         */
        private void fillFromAdapter() {
            removeAllViewsInLayout();
            int count = adapter.getCount();
            for (int position = 0; position < count; ++position) {
                View child = adapter.getView(position, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                this.addViewInLayout(child, position, params);
            }
        }

        @Override
        public ListAdapter getAdapter() {
            return adapter;
        }

        /**
         * No selection is tracked: getSelectedView returns null and setSelection ignores its
         * argument.
         */
        @Override
        public View getSelectedView() {
            return null;
        }

        @Override
        public void onClick(View view) {
            // The child index equals the adapter position because children are added in adapter
            // order; the id passed is always 0.
            int positon = indexOfChild(view);
            performItemClick(view, positon, 0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // rowItemCounts.size() is the number of rows here.
            int itemCount = rowItemCounts.size();
            int itemIndex = 0;
            for (int row = 0; row < itemCount; ++row) {
                int childCount = rowItemCounts.get(row);
                // Every row is rowHeight tall, so a row's top depends only on its number.
                int top = getPaddingTop() + row * rowHeight + row * verticalSpacing;
                int left = getPaddingLeft();
                int bottom = top + rowHeight;
                for (int position = 0; position < childCount; ++position) {
                    View child = getChildAt(itemIndex);
                    // Stops if the rows hold more items than there are children, e.g. when
                    // children changed after the last measure.
                    if (child == null) {
                        return;
                    }
                    itemIndex++;
                    // Setting the listener here covers the new views made on each refill.
                    child.setOnClickListener(this);
                    int width = child.getMeasuredWidth();
                    // Each child keeps its measured width but is given the shared row height.
                    child.layout(left, top, left + width, bottom);
                    left += width + horizontalSpacing;
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

            int width = getPaddingLeft() + getPaddingRight();

            if (adapter != null) {
                final int count = getChildCount();
                rowItemCounts.clear();
                int maxWidth = 0; // 实际最大的行宽
                int row = 0;
                int itemCount = 0;
                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    // rowHeight is only raised, never reset, so it keeps the tallest child
                    // measured so far.
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                    int itemWidth = child.getMeasuredWidth();
                    // Wraps when the next item would overflow the available width; e.g. width 200,
                    // no padding, spacing 30 and items 80 wide: the first two bring width to 110
                    // then 220, so the third, at 220 + 80, starts row 1, and row 0 is 190 wide
                    // once the trailing spacing is removed.
                    if (width + itemWidth > widthSize) { // 超过一行了，需要换行
                        rowItemCounts.put(row, itemCount);
                        maxWidth = Math.max(maxWidth, width - horizontalSpacing);
                        width = getPaddingLeft() + getPaddingRight();
                        row++;
                        itemCount = 0;
                    }
                    itemCount++;
                    width += itemWidth + horizontalSpacing;
                    // The last child closes the final row, since the wrap check only closes a row
                    // when another item overflows it.
                    if (i == count - 1) { // 最后一个View
                        rowItemCounts.put(row, itemCount);
                        width -= horizontalSpacing;
                        maxWidth = Math.max(maxWidth, width);
                        itemCount = 0;
                    }
                }

                // Without an exact width the view takes its widest row; maxWidth already includes
                // horizontal padding because width started from it.
                width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : maxWidth;

                int height;
                if (heightMode == View.MeasureSpec.EXACTLY) {
                    height = heightSize;
                } else { // wrap_content
                    row = rowItemCounts.size(); // 行数
                    // E.g. 2 rows of 40 px with 15 px spacing give 95 px plus vertical padding; no
                    // rows give just the padding.
                    height = getPaddingTop() + getPaddingBottom() + row * rowHeight + Math.max(row - 1, 0)
                            * verticalSpacing;
                }
                setMeasuredDimension(width, height);
            }
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            // The old adapter is detached first so its changes stop rebuilding this view.
            if (this.adapter != null && observer != null) {
                this.adapter.unregisterDataSetObserver(observer);
            }
            this.adapter = adapter;
            if (this.adapter != null) {
                observer = new AdapterDataObserver();
                this.adapter.registerDataSetObserver(observer);
                fillFromAdapter();
                requestLayout();
            } else {
                // With no adapter, onMeasure skips the row pass and keeps the default measurement.
                removeAllViewsInLayout();
                invalidate();
            }
        }

        @Override
        public void setSelection(int position) {
        }

        private class AdapterDataObserver extends DataSetObserver {

            /**
             * Any data change rebuilds all child views and requests a new measure and layout.
             */
            @Override
            public void onChanged() {
                super.onChanged();
                fillFromAdapter();
                FlowLayout.this.requestLayout();
            }
            
        }
        
    }
