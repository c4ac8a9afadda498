/*
 * Abstract base for screens that show tabs as fragment pages in a `ViewPager`, with a
 * `TabIndicator` strip above them. Subclasses fill the tab list in `supplyTabs` and return the
 * starting position. Calling `setContentView(int)` with a layout holding `R.id.pager` and
 * `R.id.pagerindicator` then builds the adapter, pager and indicator. Pager callbacks drive the
 * indicator with pixel scroll offsets and page switches. `MyAdapter` shares the `mTabs` list,
 * creates each tab's fragment through `TabInfo`, and records `ScrollTabHolderFragment` pages by
 * position, handing each one the shared `ScrollListener` when one is set.
 */
package com.aldelin.linkage.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.SquareScrollBaseFragment;
import com.aldelin.linkage.widget.ScrollListener;
import com.aldelin.linkage.widget.ScrollTabHolderFragment;
import com.aldelin.linkage.widget.TabIndicator;

import java.util.ArrayList;
import java.util.List;

public abstract class IndicatorFragmentActivity extends ActionBarActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "DxFragmentActivity";
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_QUIT = "extra.quit";
    protected TabIndicator mIndicator;
    protected ViewPager mPager;
    protected int mCurrentTab = 0;
    protected int mLastTab = -1;

    protected ArrayList<TabInfo> mTabs = new ArrayList<IndicatorFragmentActivity.TabInfo>();
    /**
     * Runs from `setContentView` after the layout is inflated, so the `findViewById` calls find
     * the pager and indicator. `EXTRA_TAB` overrides the position returned by `supplyTabs` and is
     * used as a page index.
     */
    private final void initViews() {
        mCurrentTab = supplyTabs(mTabs);
        Intent intent = getIntent();
        if (intent != null) {
            mCurrentTab = intent.getIntExtra(EXTRA_TAB, mCurrentTab);
        }
        Log.d(TAG, "mTabs.size() == " + mTabs.size() + ", cur: " + mCurrentTab);
        myAdapter = new MyAdapter(this, getSupportFragmentManager(), mTabs);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(myAdapter);
        mPager.setOnPageChangeListener(this);
        // The limit equals the tab count, so with 4 tabs every page stays alive and no fragment is
        // torn down while swiping.
        mPager.setOffscreenPageLimit(mTabs.size());

        // The indicator is assigned before `setCurrentItem`, because a page change can call
        // `onPageSelected`, which uses `mIndicator`.
        mIndicator = (TabIndicator) findViewById(R.id.pagerindicator);
        mIndicator.init(mCurrentTab, mTabs, mPager);
        mPager.setCurrentItem(mCurrentTab);

        mLastTab = mCurrentTab;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public interface TabSelectListener {
        public void onTabSelected(int tabId);
    }

    protected abstract int supplyTabs(List<TabInfo> tabs);

    public static class TabInfo implements Parcelable {
        private int tabId;
        private String title = null;
        private int position;
        private int fragmentType = 0;
        public boolean visible = false;
        public Fragment fragment = null;
        public boolean selected = false;
        public Class fragmentClass = null;
        private TextView indicatorView;
        private TabSelectListener api;


        /**
         * Reads fields in exactly the order `writeToParcel` writes them. The fragment, its class,
         * the indicator view, the listener and `visible` are not parcelled.
         */
        public TabInfo(Parcel in) {
            this.tabId = in.readInt();
            this.title = in.readString();
            this.position = in.readInt();
            this.selected = in.readInt() == 1  ? true : false;
            this.fragmentType = in.readInt();
        }

        public int getTabId() {
            return tabId;
        }

        public void setIndicatorView(TextView indicatorView) {
            this.indicatorView = indicatorView;
        }

        public String getTitle() {
            return title;
        }

        public int getPosition(){
            return position;
        }

        public Fragment getFragment() {
            // The fragment is made on first use and cached. `instantiateItem` may later replace it
            // with the instance the `FragmentManager` actually holds.
            if (fragment == null) {
                fragment = SquareScrollBaseFragment.newInstance(fragmentType, fragmentClass);
            }
            return fragment;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<TabInfo> CREATOR
                = new Parcelable.Creator<TabInfo>() {
            public TabInfo createFromParcel(Parcel in) {
                return new TabInfo(in);
            }

            public TabInfo[] newArray(int size) {
                return new TabInfo[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(tabId);
            dest.writeString(title);
            dest.writeInt(position);
            dest.writeInt(selected ? 1 : 0);
            dest.writeInt(fragmentType);
        }

        public TabSelectListener getApi() {
            return api;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * `myAdapter` exists only after `setContentView`, so this and `addTabInfos` must not run
     * before it.
     */
    public void addTabInfo(TabInfo tabInfo) {
        mTabs.add(tabInfo);
        myAdapter.notifyDataSetChanged();
    }

    public void addTabInfos(ArrayList<TabInfo> tabInfos) {
        mTabs.addAll(tabInfos);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Returns 0 until the indicator has been set up.
     */
    public int getCurrentTab() {
        if (mIndicator == null) {
            return 0;
        }
        return mIndicator.getCurrentTab();
    }

    /**
     * Linear search by tab id; returns null when no tab matches.
     */
    protected TabInfo getFragmentById(int fragmentId){
        if(mTabs != null){
            final int size = mTabs.size();
            TabInfo tabInfo;
            for (int i = 0; i < size; i++) {
                tabInfo = mTabs.get(i);
                if(tabInfo.getTabId() == fragmentId){
                    return tabInfo;
                }
            }
            return null;
        }
        return null;
    }

    public TabIndicator getIndicator() {
        return mIndicator;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // `mLastTab` changes only once scrolling settles, so during a swipe it still holds the tab
        // the swipe started from.
        if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
            mLastTab = mCurrentTab;
        }

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        int width = mPager.getWidth();
        int margin = mPager.getPageMargin();
        // This gives the pixel offset across all pages. For example, width 1080, margin 20, page 2
        // and 300 px into it gives 1100 × 2 + 300 = 2500.
        int offsetx = (width + margin) * arg0 + arg2;
        mIndicator.onScrolled(offsetx);
    }

    @Override
    public void onPageSelected(int arg0) {
        mIndicator.onSwitched(arg0);
        mCurrentTab = arg0;
    }

    public void navigate(int tabId) {
        final int size = mTabs.size();

        // There is no break, so if two tabs share an id the pager ends on the last match.
        for (int i = 0; i < size; i++) {
            if (mTabs.get(i).getTabId() == tabId) {
                mPager.setCurrentItem(i);
            }
        }
    }

    /**
     * Only this overload runs `initViews`, so subclasses must use it. The margin is set afterwards
     * because `mPager` is assigned inside `initViews`.
     */
    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        initViews();
        mPager.setPageMargin(getResources().getDimensionPixelSize(
                R.dimen.page_margin_width));
        mPager.setPageMarginDrawable(R.color.background_activity);
    }

    public synchronized void setCurrentTab(int tabId) {
        // Does nothing before the indicator exists; the id is passed through to the indicator
        // unchanged.
        if(mIndicator != null){
            mIndicator.setCurrentTab(tabId);
        }
    }

    protected MyAdapter myAdapter = null;

    public SparseArrayCompat<ScrollListener> getScrollTabHolders() {
        return myAdapter != null ? myAdapter.getScrollTabHolders() : null;
    }

    public void setTabHolderScrollingContent(ScrollListener mListener) {
        if (myAdapter != null) {
            myAdapter.setTabHolderScrollingContent(mListener);
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter is told the list is empty before it and the pager are released. This assumes
        // `setContentView` ran, since `myAdapter` and `mPager` are used without null checks.
        mTabs.clear();
        mTabs = null;
        myAdapter.notifyDataSetChanged();
        myAdapter = null;
        mPager.setAdapter(null);
        mPager = null;
        mIndicator = null;
        super.onDestroy();
    }

    /**
     * `tabs` is the same list object as `mTabs`, so tabs added through `addTabInfo` reach the
     * pager after `notifyDataSetChanged`.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        private SparseArrayCompat<ScrollListener> mScrollTabHolders;
        ArrayList<TabInfo> tabs = null;
        Context context = null;
        private ScrollListener mListener;

        public MyAdapter(Context context, FragmentManager fm, ArrayList<TabInfo> tabs) {
            super(fm);
            this.tabs = tabs;
            this.context = context;
            mScrollTabHolders = new SparseArrayCompat<ScrollListener>();
        }

        public void setTabHolderScrollingContent(ScrollListener mListener) {
            this.mListener = mListener;
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment f = null;
            TabInfo tabInfo;
            // A position past the end, or a null entry, yields a null fragment.
            if ((tabs != null) && (pos < tabs.size())) {
                tabInfo = tabs.get(pos);
                if(tabInfo == null){
                    return f;
                }
                f = tabInfo.getFragment();
            }
            if(f instanceof ScrollTabHolderFragment){
                ScrollTabHolderFragment holderFragment = (ScrollTabHolderFragment)f;
                mScrollTabHolders.put(pos, holderFragment);
                if(mListener != null){
                    holderFragment.setScrollTabHolder(mListener);
                }
            }
            return f;
        }

        @Override
        public int getCount() {
            int count = 0;
            if ((tabs != null) && (tabs.size() > 0)) {
                count = tabs.size();
            }
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so each `notifyDataSetChanged` makes the pager
            // rebuild all pages rather than keep their old positions.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            TabInfo tabInfo = tabs.get(position);
            // The superclass may return a fragment that already exists in the `FragmentManager`,
            // for example after recreation, instead of calling `getItem`. Storing it back keeps
            // `TabInfo.fragment` pointing at the attached instance. Registering the scroll holder
            // here covers pages whose `getItem` never ran.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            tabInfo.fragment = fragment;

            if (fragment instanceof ScrollTabHolderFragment) {
                ScrollTabHolderFragment scrollTabHolderFragment = (ScrollTabHolderFragment) fragment;
                mScrollTabHolders.put(position, scrollTabHolderFragment);

                if (mListener != null) {
                    scrollTabHolderFragment.setScrollTabHolder(mListener);
                }
            }

            return fragment;
        }

        public SparseArrayCompat<ScrollListener> getScrollTabHolders() {
            return mScrollTabHolders;
        }
    }
}
