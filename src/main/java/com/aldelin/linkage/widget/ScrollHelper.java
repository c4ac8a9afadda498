/*
 * Reports whether a scrollable view is scrolled to its top and forwards fling gestures to it. The
 * view is fetched from a provider on every call, so the target can change between calls. Adapter,
 * scroll, recycler and web views are each checked with their own rule.
 */
package com.aldelin.linkage.widget;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollHelper {

    public interface ScrollableViewProvider { View getScrollableView(); }
    /**
     * With no provider there is no view, so isAtTop answers true and fling does nothing.
     */
    private ScrollableViewProvider provider;

    /* ******************************************************************** */
    /* ************************ ScrollableView ************************** */
    /* ******************************************************************** */
    private static boolean isRecyclerViewAtTop(RecyclerView rv){
        if(rv != null) {
            RecyclerView.LayoutManager lm = rv.getLayoutManager();
            // Only a LinearLayoutManager is examined; any other layout manager reports not at top.
            if(lm instanceof LinearLayoutManager){
                LinearLayoutManager llm = (LinearLayoutManager) lm;
                int firstItem = llm.findFirstVisibleItemPosition();
                View firstView = rv.getChildAt(0);
                // An empty list counts as at top. Otherwise item 0 must be the first visible item
                // with its view's top at 0, so item 0 at top -12 is still scrolled.
                if(firstView == null || (firstItem == 0 && firstView.getTop() == 0))
                    return true;
            }
        }
        return false;
    }

    private static boolean isWebViewAtTop(WebView wv){
        return wv != null && wv.getScrollY() <= 0;
    }

    private static boolean isAdapterViewAtTop(AdapterView av){
        if(av != null){
            int firstItem = av.getFirstVisiblePosition();
            View firstView = av.getChildAt(0);
            // Same rule as the recycler check: no children, or item 0 flush at 0.
            if(firstView == null || (firstItem == 0 && firstView.getTop() == 0))
                return true;
        }
        return false;
    }

    private static boolean isScrollViewAtTop(ScrollView sv){
        return sv != null && sv.getScrollY() <= 0;
    }

    private View getScrollableView(){
        return provider == null ? null : provider.getScrollableView();
    }

    @SuppressLint("NewApi")
    public void fling(int velocityY, int distance, int duration){
        View v = getScrollableView();
        if(v instanceof AbsListView){
            AbsListView lv = (AbsListView) v;
            // AbsListView.fling exists from API 21; older versions fall back to a smooth scroll by
            // distance over duration milliseconds.
            if(Build.VERSION.SDK_INT >= 21)
                lv.fling(velocityY);
            else lv.smoothScrollBy(distance, duration);
        }else if(v instanceof ScrollView){
            ScrollView sv = (ScrollView) v;
            sv.fling(velocityY);
        }else if(v instanceof RecyclerView){
            RecyclerView rv = (RecyclerView) v;
            // Horizontal velocity is zero, so only a vertical fling is made.
            rv.fling(0, velocityY);
        }else if (v instanceof WebView){
            WebView wv = (WebView) v;
            wv.flingScroll(0, velocityY);
        }
    }

    public void setProvider(ScrollableViewProvider provider) {
        this.provider = provider;
    }

    public boolean isAtTop(){
        View v = getScrollableView();

        // Types are checked in order; any other view type throws IllegalStateException.
        if(v == null) return true;
        else if(v instanceof AdapterView){
            return isAdapterViewAtTop((AdapterView) v);
        }else if (v instanceof ScrollView){
            return isScrollViewAtTop((ScrollView) v);
        }else if (v instanceof RecyclerView){
            return isRecyclerViewAtTop((RecyclerView) v);
        }else if (v instanceof WebView){
            return isWebViewAtTop((WebView) v);
        }else{
            throw new IllegalStateException("scrollableView must be a instance of " +
                    "AdapterView|ScrollView|RecyclerView");
        }

    }
}
