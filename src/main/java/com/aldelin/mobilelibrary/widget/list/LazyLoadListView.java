/*
 * ListView that adds a single status footer and watches its own scrolling, asking for more data
 * when the last row comes into view. The footer moves between loading, complete, error and hidden
 * states. Entering loading calls the OnLazyLoadListener, normally the LazyLoadAdapter, which later
 * reports the result through setLoadResultUI, showCompleteFooter and setCanLazyLoadUI. The list
 * registers itself as its own scroll listener and forwards events to any listener set from
 * outside. Scroll-driven loading needs the adapter to be set through the LazyLoadAdapter overload
 * of setAdapter.
 */
package com.aldelin.mobilelibrary.widget.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.mobilelibrary.R;

public class LazyLoadListView extends ListView implements AbsListView.OnScrollListener{

    private View footerView;
    private TextView footerTitle;
    private View progressBar;
    private int loadingHint = R.string.lazy_refreshing;
    private int errorHint = R.string.lazy_refresh_fail;
    private int completeHint = R.string.lazy_refresh_complete;
    private OnLazyLoadListener lazyLoadListener;
    private OnScrollListener scrollListener;
    private LazyLoadAdapter<?> lazyAdapter;
    /**
     * Set once the end has been shown; while true, scrolling away from the bottom no longer hides
     * the footer, until resetNoMoreData clears it.
     */
    private boolean noMoreData = false ;


    public LazyLoadListView(Context context) {
        super(context);
        initFooter(context,null,0,0);
    }

    public LazyLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context,attrs,0,0);
    }

    public LazyLoadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        initFooter(context,attrs,defStyleAttr,0);
    }

    public LazyLoadListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
        initFooter(context,attrs,defStyleAttr,defStyleRes);
    }

    private void initFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        footerView = inflate(context,R.layout.lazy_list_footer,null);
        progressBar = footerView.findViewById(R.id.lazy_list_foot_progressbar);
        footerTitle = (TextView)footerView.findViewById(R.id.lazy_list_foot_title);
        footerView.setVisibility(View.GONE);
        // Added as not selectable, so taps on the footer give no item click.
        addFooterView(footerView, null, false);
        // Registers with the superclass directly, because the overridden setOnScrollListener only
        // stores an outside listener.
        super.setOnScrollListener(this);
    }

    /**
     * 0 = loading, 1 = complete, 2 = error, 3 = hidden. The starting value is 3, matching the
     * footer, which starts GONE.
     */
    private int footerState = 3 ;

    private void setFooterState(int state){
        // A call with the current state does nothing, so scroll events that keep reporting the
        // bottom trigger at most one load request each time loading is entered.
        if(footerState == state) return;
        if(footerView == null) return;
        footerState = state ;
        switch (state){
            case 0:
                footerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // A hint of -1 means no text.
                if(loadingHint != -1){
                    footerTitle.setText(loadingHint);
                }else{
                    footerTitle.setText("");
                }
                // Skips the request while the adapter is already waiting for a page.
                if(lazyLoadListener != null && !lazyAdapter.loading){
                    lazyLoadListener.onLoadMore();
                }
                break;
            case 1:
                footerView.setVisibility(View.VISIBLE);
                footerView.setClickable(false);
                progressBar.setVisibility(View.GONE);
                if(completeHint != -1){
                    footerTitle.setText(completeHint);
                }else{
                    footerTitle.setText("");
                }
                break;
            case 2:
                // Leaves footer visibility as it was, so the error text shows only if the footer
                // is already visible, as it is after the loading state.
                progressBar.setVisibility(View.GONE);
                if(errorHint != -1){
                    footerTitle.setText(errorHint);
                }else{
                    footerTitle.setText("");
                }
                break;
            case 3:
                footerView.setVisibility(View.GONE);
                break;
        }
    }

    public void setCanLazyLoadUI(boolean canLoadMore) {
        if(!canLoadMore){
            setFooterState(3);
        }
    }

    public void hideFooter() {
        if(footerView != null){
            setFooterState(3);
        }
    }

    public void resetNoMoreData(){
        noMoreData = false ;
    }

    public void showCompleteFooter() {
        setFooterState(1);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(scrollListener != null){
            scrollListener.onScroll(absListView,firstVisibleItem,visibleItemCount,totalItemCount);
        }
        // Scrolling loads nothing while the list has no data, so the first page must be requested
        // through the adapter, for example with refresh.
        if (lazyAdapter == null || lazyAdapter.getCount() == 0) {
            return;
        }

        // True when the last visible position reaches the total, which counts the footer row; for
        // example, first 5 plus 6 visible equals a total of 11.
        boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;
        if(loadMore && !lazyAdapter.reachedEnd && lazyAdapter.canLoadMore){
            setFooterState(0);
        }else if(lazyAdapter.reachedEnd){
            setFooterState(1);
            noMoreData = true;
        }else if(!noMoreData){
            setFooterState(3);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if(scrollListener != null){
            scrollListener.onScrollStateChanged(absListView,scrollState);
        }
    }

    public void setLoadResultUI(boolean pullResult) {
        // A successful load hides the footer, so the next scroll to the bottom can enter loading
        // again.
        if(pullResult){
            setFooterState(3);
        }else{
            setFooterState(2);
        }
    }
    public void setOnLazyLoadListener(OnLazyLoadListener lazyLoadListener) {
        this.lazyLoadListener = lazyLoadListener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }

    /**
     * An overload, not an override of ListView.setAdapter; passing the adapter as a plain
     * ListAdapter leaves lazyAdapter unset and turns off scroll loading.
     */
    public void setAdapter(LazyLoadAdapter<?> lazyAdapter) {
        super.setAdapter(lazyAdapter);
        this.lazyAdapter = lazyAdapter;
    }


    public void setLoadingHint(int loadingHint) {
        this.loadingHint = loadingHint;
    }

    public void setErrorHint(int errorHint) {
        this.errorHint = errorHint;
    }

    public void setCompleteHint(int completeHint) {
        this.completeHint = completeHint;
    }


    public static interface OnLazyLoadListener {
        /**
         * Called when more data is needed.
         */
        public void onLoadMore();
    }
}
