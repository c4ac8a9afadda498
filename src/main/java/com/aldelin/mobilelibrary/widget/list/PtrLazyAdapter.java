/*
 * LazyLoadAdapter for a PtrLazyListView that adds pull-to-refresh. Pulling the list down at its
 * top resets the paging flags and asks the PtrPageRequestListener for page 1 through requestPage.
 * Loading by scrolling still goes through onLoadPage. A refresh result comes back through
 * refreshData, which replaces the items and ends the refresh header, while onRefreshEmpty ends the
 * header after a failed refresh. Paging ends by the page count set through setTotalPages rather
 * than by page length.
 */
package com.aldelin.mobilelibrary.widget.list;

import android.content.Context;
import android.view.View;

import com.aldelin.mobilelibrary.R;
import com.aldelin.mobilelibrary.widget.EmptyView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

public abstract class PtrLazyAdapter<T> extends LazyLoadAdapter<T> {


    protected PtrLazyListView ptrListView;

    public PtrLazyAdapter(Context context, PtrLazyListView listView) {
        // Uses the list's own EmptyView; the inherited constructor does not attach the adapter, so
        // PtrLazyListView.setAdapter must still be called.
        this(context, listView, listView.getEmptyView());
    }

    public PtrLazyAdapter(Context context, PtrLazyListView ptrListView,
                          EmptyView emptyView) {

        super(context, ptrListView.getLazyLoadListView(), emptyView);
        this.ptrListView = ptrListView;
        this.ptrListView.getPtrPtrFrameLayout().setPtrHandler(
                new PtrHandler() {

                    @Override
                    public void onRefreshBegin(PtrFrameLayout frame) {
                        // Without a request listener the pull sends no request.
                        if (listener != null) {
                            canLoadMore = true;
                            reachedEnd = false;
                            loading = false;
                            // Items and pageIndex stay as they are until refreshData replaces
                            // them.
                            listener.requestPage(1,
                                    PtrLazyAdapter.this.getPageSize());
                        }
                    }

                    @Override
                    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                          View header) {
                        // The pull is allowed only when the inner list cannot scroll further up.
                        return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                                PtrLazyAdapter.this.ptrListView.getLazyLoadListView(),
                                header);
                    }
                });


    }

    public abstract static class PtrPageRequestListener extends LoadPageListener {
      public abstract void requestPage(int pageIndex, int pageSize);
    }

    private PtrPageRequestListener listener;

    public void setRequestListener(PtrPageRequestListener listener) {
        this.listener = listener;
        // The same object serves both paths: onLoadPage for scroll paging and requestPage for
        // pulls.
        this.setPageLoader(listener);
    }


    protected int totalPages = 1;

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    protected boolean isFullPage(List<T> list) {
        // Ignores the page list; when this runs, pageIndex already points past the page just
        // added. With totalPages 3, pageIndex is 4 after page 3, so paging ends; the default of 1
        // ends paging after the first page.
        return totalPages >= pageIndex ? true : false;
    }

    public void refreshData(List<T> data) {
        items.clear();
        ptrListView.getLazyLoadListView().resetNoMoreData();
        if (data != null && data.size() > 0) {
            // Rewinds pageIndex to 1 so the append below moves it to 2, ready for the next scroll
            // load.
            pageIndex = 1;
        }
        appendItems(data);
        if (getCount() == 0) {
            showEmptyStatus(R.string.lazy_refresh_no_data_area);
        }
        // Ends the pull-to-refresh header whatever the result.
        ptrListView.getPtrPtrFrameLayout().refreshComplete();

    }


    @Override
    public void refresh() {
        resetState();
        if (items.size() > 0) {
            autoRefresh();
        } else {
            onLoadMore();
        }
    }

    public void onRefreshEmpty() {
        if (getCount() == 0) {
            showReloadPrompt();
            listView.hideFooter();
        }
        ptrListView.getPtrPtrFrameLayout().refreshComplete();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    public void autoRefresh() {

        // Waits 120 ms before asking the frame to start a refresh.
        ptrListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrListView.getPtrPtrFrameLayout()
                        .autoRefresh();
            }
        }, 120);

    }

}
