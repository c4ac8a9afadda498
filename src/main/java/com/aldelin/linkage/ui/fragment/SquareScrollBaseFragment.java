/*
 * Base class for list pages that sit under a shared scrolling header. It puts a white placeholder
 * header with a chosen top padding into the subclass's ListView, sets the adapter again, and
 * records the first visible row and its offset as the list scrolls, so that adjustScroll can
 * return to that spot. Scroll events go to mScrollTabHolder, when it is set, together with the
 * page position. mListView is assigned only in resetPlaceHolderViewTop, so adjustScroll,
 * resumScroll and setListViewScroll do nothing until that method has run. A Badge with a positive
 * count, delivered through EventManager between onCreate and onDestroy, resets the placeholder
 * padding to that count.
 */
package com.aldelin.linkage.ui.fragment;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.event.Badge;
import com.aldelin.linkage.widget.ScrollTabHolderFragment;
import com.aldelin.mobilelibrary.c.EventManager;

public abstract class SquareScrollBaseFragment extends ScrollTabHolderFragment
        implements View.OnClickListener {
    public static final String ARG_POSITION = "position";

    private int mPosition;

    private ListView mListView;
    public View placeHolderView;
    protected String clueId;

    /**
     * Builds the page through the class's public no-argument constructor and stores the position
     * under ARG_POSITION. Any failure, including a class that is not a Fragment and so fails the
     * cast, is printed and gives null, which callers must handle.
     */
    public static Fragment newInstance(int position, Class<?> clazz) {
        Fragment f = null;
        try {
            f = (Fragment) clazz.getConstructor().newInstance();
            Bundle b = new Bundle();
            b.putInt(ARG_POSITION, position);
            f.setArguments(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public SquareScrollBaseFragment() {
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    protected abstract void setAdapter();

    protected abstract ListView getListView();

    /**
     * Asks the subclass for its list on every call and does nothing if the list is null. The
     * placeholder is inflated once and reused, and its padding becomes the top band: for example,
     * 120 leaves 120 pixels of white above the first row. The adapter is then set again and the
     * scroll listener attached.
     */
    public void resetPlaceHolderViewTop(int top) {
        mListView = getListView();
        if (mListView != null) {
            if (placeHolderView == null)
                placeHolderView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_header_placeholder, mListView, false);
            // The view is inflated without attaching it, so a parent here means it is still a
            // header from an earlier call; removing it first keeps a single copy in the list.
            if (placeHolderView.getParent() != null) {
                mListView.removeHeaderView(placeHolderView);
            }
            placeHolderView.setBackgroundColor(Color.WHITE);
            placeHolderView.setPadding(0, top, 0, 0);
            // A failure to add the header is only logged, and the method still goes on to set the
            // adapter and listener.
            try {
                mListView.addHeaderView(placeHolderView);//在上部占位view
            } catch (Throwable e) {
                e.printStackTrace();
                Log.d("resetPlaceHolderViewTop", getClass().getName() + ":e=" + e
                        .getLocalizedMessage());
            }
            setAdapter();
            setListViewScroll();
        }
    }

    @Override public void onClick(View v) {

    }

    /**
     * If the caller reports an empty adapter and the list's adapter really is empty, the holder
     * resumes its own scroll and the list is left alone. A scrollHeight of 0 while the list is
     * already past position 0 also leaves it alone. Otherwise the list goes back to the spot
     * ScrollListener last recorded: for example, index 3 with top -40 shows row 3 with 40 pixels
     * cut off above the list.
     */
    public void adjustScroll(int scrollHeight, boolean isAdapterEmpty) {
        if (mListView == null)
            return;
        if (isAdapterEmpty) {
            ListAdapter adapter = mListView.getAdapter();
            if (adapter != null && adapter.isEmpty()) {
                if (mScrollTabHolder != null) {
                    mScrollTabHolder.resumScroll();
                }
                return;
            }
        }
        if (scrollHeight == 0 && mListView.getFirstVisiblePosition() >= 1) {
            return;
        }
        mListView.setSelectionFromTop(firstVisibleIndex, top);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventManager.getInstance().register(this);
        // Arguments must exist, as newInstance sets them. A missing clue_id leaves clueId null.
        mPosition = getArguments().getInt(ARG_POSITION);
        clueId=getArguments().getString("clue_id");
    }

    @Override public void onDestroy() {
        EventManager.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Setting the listener replaces any earlier one, so repeated resets never stack listeners.
     */
    private void setListViewScroll() {
        if (mListView == null)
            return;
        mListView.setOnScrollListener(new ScrollListener());
        // Below API level 11, a touch also sends the holder a scroll with all counts zero.
        // Returning false still lets the list handle the touch itself.
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 11) {
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mScrollTabHolder != null) {
                        mScrollTabHolder.onScroll(mListView, 0, 0, 0, mPosition);
                    }
                    return false;
                }
            });
        }
    }

    //监听列表滚动，记录当前停止可见和部分可见的item，和屏幕顶部的位移
    int firstVisibleIndex = 0;
    /**
     * Pixel top of the first visible child relative to the list, or 0 when the list has no
     * children.
     */
    int top = 0;
    int headerTranslationY = 0;

    public class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // firstVisibleItem counts header views too, so it is the same index that
            // setSelectionFromTop takes in adjustScroll.
            firstVisibleIndex = firstVisibleItem;
            View c = view.getChildAt(0);
            top = c == null ? 0 : c.getTop();
            //调用辅助类的函数，辅助上下滚动的位移
            if (mScrollTabHolder != null) {
                mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                        mPosition);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int i) {

        }
    }

    public int getCurrPosition() {
        return mPosition;
    }

    public void onPageSelected(int mCurrentPosition) {

    }

    /**
     * Puts position 1, the first entry after the header at position 0, flush with the list top.
     */
    @Override public void resumScroll() {
        if (mListView != null)
            mListView.setSelectionFromTop(1, 0);
    }

    /**
     * Moves this list first and then asks the holder, when set, to resume its own scroll.
     */
    public void resumMyScroll() {
        resumScroll();
        if (mScrollTabHolder != null)
            mScrollTabHolder.resumScroll();
    }

    /**
     * 键盘弹出,收起时更新fragment的列表位置
     */
    public void onScroll4Keyboard(int y, int duration, boolean show) {

    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                   int totalItemCount, int position) {

    }

    /**
     * Counts of zero or less are ignored. A count of 48 adds the placeholder again with 48 pixels
     * of top padding.
     */
    public void onEventMainThread(Badge badge) {
        if (badge != null && badge.count > 0) {
            resetPlaceHolderViewTop(badge.count);// 增加顶部占位
        }
    }
}
