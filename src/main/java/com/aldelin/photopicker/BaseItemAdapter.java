/*
 * Holds a list of items for an AdapterView and hands them out by position, leaving getView to
 * subclasses. setItems replaces the list's contents and notifies observers, and getCount and
 * getItem read that list with bounds checks. Scroll callbacks from the list are forwarded to each
 * listener in an internal list.
 */
package com.aldelin.photopicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    /**
     * Subclasses refill this list in place rather than replacing it, so the same list object is
     * kept for the adapter's lifetime.
     */
    protected List<T> items = new ArrayList<>();
    private List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();
    protected Context context;
    protected LayoutInflater inflater;

    public BaseItemAdapter(Context context) {
        this.context = context;
        // inflateItem depends on this inflater, so it needs a non-null context at construction.
        if (this.context != null) inflater = LayoutInflater.from(context);
    }

    /**
     * inflate the layout view from xml
     */
    public View inflateItem(int item) {
        // Inflated with no parent, so the layout root's params are not resolved against a
        // container.
        return inflater.inflate(item, null);
    }

    /**
     * Set raw items to adapter
     */
    public void setItems(List<T> items) {
        // Contents are copied into the existing list, and a null argument just leaves it empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override public T getItem(int position) {
        // Returns null at or past the end, e.g. position 3 in a 3-item list.
        return items != null && items.size() > position ? items.get(position) : null;
    }

    @Override public long getItemId(int position) {
        // The id is the position itself, so an id follows the slot rather than the item across
        // setItems calls.
        return position;
    }

    @Override public void onMovedToScrapHeap(View view) {
    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener listener : scrollListeners) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }
}
