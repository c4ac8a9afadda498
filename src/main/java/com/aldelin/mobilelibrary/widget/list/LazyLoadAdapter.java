/*
 * Paged list adapter. onLoadMore asks a LoadPageListener for the page at pageIndex, and the caller
 * reports back through onDataLoaded or onLoadFailed. The adapter then appends the items, advances
 * pageIndex and tells the LazyLoadListView which footer to show. The list view's scroll handler
 * reads the loading, canLoadMore and reachedEnd flags directly to decide when to ask for the next
 * page. Subclasses supply getView, and refresh or resetState starts paging again from page 1.
 */
package com.aldelin.mobilelibrary.widget.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.aldelin.mobilelibrary.R;
import com.aldelin.mobilelibrary.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

public abstract class LazyLoadAdapter<T> extends BaseAdapter implements
        LazyLoadListView.OnLazyLoadListener {
    protected Context context;
    protected LazyLoadListView listView;
    protected LayoutInflater inflater;
    protected boolean loading = false;
    protected boolean canLoadMore = true;
    protected boolean reachedEnd = false;
    protected List<T> items = new ArrayList<T>();
    protected int pageSize = 10;
    protected int pageIndex = 1;
    protected boolean hasNextPage = true;

    protected EmptyView emptyView;

    protected LoadPageListener pageLoader;

    public LazyLoadAdapter(Context context, LazyLoadListView listView) {
        this.context = context;
        this.listView = listView;
        // A null context leaves inflater null for subclasses.
        if (this.context != null) this.inflater = LayoutInflater.from(context);
        this.listView.setOnLazyLoadListener(this);
        // Here this has static type LazyLoadAdapter, so the list's overload that also stores the
        // adapter for its scroll logic is the one chosen.
        this.listView.setAdapter(this);
    }

    /**
     * Unlike the other constructor, this one does not install itself as the list's adapter, so the
     * caller must call setAdapter on the list.
     */
    public LazyLoadAdapter(Context context, LazyLoadListView listView, EmptyView emptyView) {
        this.context = context;
        this.emptyView = emptyView;
        this.listView = listView;
        if (this.context != null) this.inflater = LayoutInflater.from(context);
        if (this.emptyView != null) {
            this.listView.setEmptyView(this.emptyView);
            this.emptyView.setOnRefreshClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retrying from the reload prompt asks for the current page again, because
                    // pageIndex only advances after a non-empty page.
                    onLoadMore();
                }
            });
        }
        this.listView.setOnLazyLoadListener(this);
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageLoader(LoadPageListener pageLoader) {
        this.pageLoader = pageLoader;
    }


    public void onDataLoaded(List<T> data) {
        loading = false;
        appendItems(data);
        // With no items at all after the append, the empty message replaces the list and the
        // footer is hidden.
        if(getCount() == 0){
            showEmptyStatus(R.string.lazy_refresh_no_data_area);
            listView.hideFooter();
        }
    }

    public List<T> getItems() {
        return items;
    }

    public void appendItems(List<T> data) {
        // Hides the footer first; showCompleteFooter below can then switch it to the finished
        // state.
        listView.setLoadResultUI(true);
        if (data != null && data.size() > 0) {
            items.addAll(data);
            // A null or empty page leaves pageIndex as it is, so the next request asks for the
            // same page.
            pageIndex++;
        }
        // Under the default rule a page shorter than pageSize ends paging; with page size 10, a
        // page of 7 items marks the end, while 10 items allow another request.
        hasNextPage = isFullPage(data);
        if (!hasNextPage) {
            listView.showCompleteFooter();
            listView.setCanLazyLoadUI(false);
            canLoadMore = false;
            reachedEnd = true;
        }
        notifyDataSetChanged();
    }


    public void showEmptyStatus(int reminderRes){
        if (emptyView != null) {
            emptyView.setEmptyStatus(reminderRes);
        }
    }

    @Override
    public void onLoadMore() {
        if (pageLoader != null) {
            loading = true;
            if (emptyView != null) {
                emptyView.showLoading();
            }
            // A zero or negative size is replaced by 10 before the request.
            if (pageSize <= 0) {
                pageSize = 10;
            }
            int toLoadPageIndex = getPageIndex();
            pageLoader.onLoadPage(toLoadPageIndex, pageSize);
        } else {
            // With no loader, paging is switched off and the footer hidden, so scrolling no longer
            // asks for pages.
            canLoadMore = false;
            listView.setCanLazyLoadUI(false);
        }
    }

    protected boolean isFullPage(List<T> list) {
        return list != null && list.size() >= pageSize;
    }

    protected int getPageIndex() {
        return pageIndex;
    }

    public void refresh() {
        resetState();
        onLoadMore();
    }
    public void resetState() {
        canLoadMore = true;
        reachedEnd = false;
        loading = false;
        hasNextPage = true;
        items.clear();
        pageIndex = 1;
        notifyDataSetChanged();
    }
    public void onLoadFailed() {
        loading = false;
        if(getCount() == 0){
            showReloadPrompt();
            listView.hideFooter();
        }else{
            // Shows the error hint in the footer and leaves the items already loaded in place.
            listView.setLoadResultUI(false);
        }
    }

    public void showReloadPrompt(){
        if(emptyView != null){
            emptyView.showReloadPrompt();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // Positions at or past the end return null.
        return (this.items != null && this.items.size() > position) ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public static abstract class LoadPageListener {
        public abstract void onLoadPage(int page, int pageSize);
    }

}
