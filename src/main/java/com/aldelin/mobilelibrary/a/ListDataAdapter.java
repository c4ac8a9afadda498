/*
 * Base list adapter that keeps its own copy of the data, answers count and item lookups with
 * bounds guards, and passes every scroll event on to a list of extra scroll listeners. Subclasses
 * still supply getView, usually with the inflater made from the constructor's context. Data enters
 * only through replaceItems, which then tells the attached list to redraw.
 */
package com.aldelin.mobilelibrary.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListDataAdapter<T> extends BaseAdapter implements AbsListView.OnScrollListener, AbsListView.RecyclerListener{
    /**
     * context
     */
    protected Context context;
    /**
     * dataSource
     */
    protected List<T> items = new ArrayList<>();
    /**
     * 如果在adapter里包含滚动监听器，需要在这里添加滚动监听器
     */
    private List<AbsListView.OnScrollListener> scrollListeners = new ArrayList<>();
    /**
     * Stays null when the adapter is built with a null context, so subclasses must not inflate in
     * that case.
     */
    protected LayoutInflater inflater;

    public ListDataAdapter(Context context) {
        this.context = context;
        if (this.context != null) {
            inflater = LayoutInflater.from(this.context);
        }
    }

    /**
     * Clears first, then copies the given elements into the adapter's own list. A null argument
     * empties the adapter, and later edits to the caller's list don't show until the next call.
     */
    public void replaceItems(List<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int i) {
        // Returns null for an index at or past the end, e.g. i = 3 when there are three items.
        return (items != null && items.size() > i) ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift whenever items are inserted or removed before it.
        return i;
    }

    @Override
    public void onMovedToScrapHeap(View view) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // Listeners are called in the order they sit in scrollListeners, with the same arguments
        // the list passed in.
        for (AbsListView.OnScrollListener onScrollListener : scrollListeners) {
            onScrollListener.onScroll(absListView, i, i1, i2);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        for (AbsListView.OnScrollListener onScrollListener : scrollListeners) {
            onScrollListener.onScrollStateChanged(absListView, i);
        }
    }

}
