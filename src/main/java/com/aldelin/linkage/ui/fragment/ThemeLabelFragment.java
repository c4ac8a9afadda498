/*
 * Shows a tab bar and a ViewPager of list pages, one page per theme label fetched for the current
 * area's department, with a default "最新" tab of id -1 always placed first. The type argument, clue
 * or topic, decides both the label type sent to the server and which list class each page is. The
 * layout is inflated once, and later onCreateView calls return the same view. On resume, or on an
 * AreaChangedEvent while resumed, a changed department number reloads the labels; otherwise a page
 * asked for earlier by a TimedItem event is selected. A TimedItem of this fragment's type jumps to
 * the tab whose label id equals its theme id.
 */
package com.aldelin.linkage.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rey.material.widget.TabIndicatorView;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.ThemeLabel;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.api.response.ThemeLabelListResponse;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.event.TimedItem;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.widget.EmptyView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ThemeLabelFragment extends BaseFragment {

    public static final int TYPE_CLUE = 1;
    public static final int TYPE_TOPIC = 2;

    protected View contentView;
    protected TabIndicatorView tabIndicatorView;
    protected ViewPager viewPager;
    protected List<ThemeLabel> labelList;
    protected int currentPagerItem = 0;
    private String departmentNo = null;

    protected LinearLayout viewContainer;
    private LabelPagerAdapter myFragmentPagerAdapter = null;
    protected EmptyView emptyView;

    protected int type = TYPE_CLUE;
    protected View indicatorLine;
    private int eventPageIndex = -1;

    /**
     * Empties the labels and starts the asynchronous load. It needs emptyView, so it runs only
     * after onCreateView has bound the views.
     */
    public void initData() {
        labelList = new ArrayList<>();
        loadThemeLabel();
    }

    /**
     * The department number is stored before the request, so doOnResume compares later numbers
     * with the one last requested. Label type 0 is sent for clue pages and 5 for any other type.
     * Both success and error end in initViewPagerList, and a failed or empty reply passes null,
     * which still leaves the default tab.
     */
    private void loadThemeLabel() {
        departmentNo = App.getInstance().getAreaEntity().departmentNo;
        int labelType = 0;
        if (type == TYPE_CLUE) {
            labelType = 0;
        } else {
            labelType = 5;
        }
        emptyView.showLoading();
        ClueApi.loadThemeContentByDepartment(getActivity(), departmentNo, labelType,
                new GatewayCallback<ThemeLabelListResponse>() {
                    @Override public void handleResponse(ThemeLabelListResponse response) {
                        List<ThemeLabel> labels=null;
                        emptyView.hide();
                        if (response.isSuccess() && response.response != null) {
                            labels = response.response.getModule();
                        }
                        initViewPagerList(labels);
                    }

                    @Override public void onError(ApiException e) {
                        emptyView.hide();
                        initViewPagerList(null);
                    }
                });
    }

    /**
     * Adds up the name lengths, counting a null name as 0, and returns 1 only for fewer than 5
     * labels under 13 characters in total. For example, the default tab (2) plus three 3-character
     * labels totals 11 over 4 labels and gives 1, while one more label gives 0. The result is
     * compared with MODE_FIXED to pick the fixed style.
     */
    private int calculateTabIndicatorMode(List<ThemeLabel> labels) {
        int length = 0;
        for (ThemeLabel label : labels)
            length += (label.name != null ? label.name.length() : 0);
        int mode = (labels.size() < 5 && length < 13) ? 1 : 0;// 是否是滚动indicator
        return mode;
    }

    /**
     * Returns early once the fragment is detached or its activity is finishing, because the server
     * reply can arrive after that. The list is refilled in place, and the adapter holds this same
     * list object, so it sees the new labels.
     */
    private void initViewPagerList(List<ThemeLabel> labels) {
        if (!isAdded() || (getActivity() != null && getActivity().isFinishing())) return;

        if (labelList == null)
            labelList = new ArrayList<>();
        else
            labelList.clear();

        ThemeLabel l = new ThemeLabel();
        l.name = "最新";
        l.id=-1;
        labelList.add(0, l);

        if (labels != null)
            labelList.addAll(labels);

        // A new indicator is built on every rebuild, so the old one is first taken out of its
        // parent.
        if (tabIndicatorView != null && tabIndicatorView.getParent() != null)
            ((ViewGroup) tabIndicatorView.getParent()).removeView(tabIndicatorView);

        tabIndicatorView = null;

        // With only the default tab there is no indicator and the divider line is hidden.
        // tabIndicatorView stays null, and the null check below depends on that.
        if (labelList.size() == 1) {
            indicatorLine.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.h70));

            tabIndicatorView = new TabIndicatorView(getActivity());
            tabIndicatorView.setLayoutParams(params);
            tabIndicatorView.setBackgroundColor(Color.WHITE);
            tabIndicatorView.setVisibility(View.VISIBLE);
            indicatorLine.setVisibility(View.VISIBLE);

            // Index 0 places the bar above the pager inside the container.
            viewContainer.addView(tabIndicatorView, 0);
            int mode = calculateTabIndicatorMode(labelList);
            // rey material 1.2.2 sets mode, indicator colour (theme accent) and text through a style.
            tabIndicatorView.applyStyle(mode == TabIndicatorView.MODE_FIXED
                    ? com.rey.material.R.style.Material_Widget_TabPageIndicator_Fixed_Light
                    : com.rey.material.R.style.Material_Widget_TabPageIndicator_Light);
        }
        if (myFragmentPagerAdapter == null)
            myFragmentPagerAdapter = new LabelPagerAdapter(getChildFragmentManager(), labelList);
        else
            myFragmentPagerAdapter.labels = labelList;
        // Cached pages are removed and the cache emptied before the pager is rebound, so pages
        // are rebuilt for the new labels; POSITION_NONE in getItemPosition forces the pager to
        // drop its old items.
        myFragmentPagerAdapter.clearFragments();
        viewPager.setAdapter(myFragmentPagerAdapter);
        myFragmentPagerAdapter.notifyDataSetChanged();

        if (tabIndicatorView != null)
            tabIndicatorView.setTabIndicatorFactory(
                    new TabIndicatorView.ViewPagerIndicatorFactory(viewPager));

        // With only the default tab, page 0 is chosen and currentPagerItem is ignored.
        if(labelList.size()>1)
            viewPager.setCurrentItem(currentPagerItem);
        else
            viewPager.setCurrentItem(0);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        departmentNo = App.getInstance().getAreaEntity().departmentNo;
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views, type and data are set up only on the first call. Later calls give the same view
        // to removeSelf and return it without loading again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_theme_label, null);
            viewContainer=(LinearLayout)contentView.findViewById(R.id.view_container);
            viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
            indicatorLine = contentView.findViewById(R.id.indicator_line);
            emptyView = (EmptyView) contentView.findViewById(R.id.empty_view);
            Bundle bundle = getArguments();
            // With no bundle or no key, type stays TYPE_CLUE.
            if (bundle != null) type = bundle.getInt("type",TYPE_CLUE);
            initData();
        } else {
            removeSelf(contentView);
        }
        return contentView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps its own cache of one page per position, so getItem returns the same page for a
     * position until clearFragments empties the cache.
     */
    private class LabelPagerAdapter extends FragmentPagerAdapter {

        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

        private FragmentManager fragmentManager;
        List<ThemeLabel> labels;

        public LabelPagerAdapter(FragmentManager fm, List<ThemeLabel> labels) {
            super(fm);
            this.fragmentManager = fm;
            this.labels = labels;
        }

        public void clearFragments() {
            // Removes each cached page, so the pager asks getItem for new ones, and commits
            // (allowing state loss, as this runs from a server reply).
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < fragments.size(); i++)
                transaction.remove(fragments.valueAt(i));
            transaction.commitAllowingStateLoss();
            fragments.clear();
        }

        public boolean isHotTab(int i) {
            // Whether the label at that index is hot; rey material 1.2.2's tabs cannot mark it.
            return labels.get(i).isHot();
        }

        @Override public int getCount() {
            return labels.size();
        }

        @Override public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override public CharSequence getPageTitle(int position) {
            return labels.get(position).name;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            ThemeLabel label = labels.get(position);
            if (fragment == null) {
                if (type == TYPE_CLUE) {
                    fragment = new ClueListFragment();
                } else {
                    fragment = new TopicListFragment();
                }
                // Only positive label ids are passed on, so the default tab's -1 becomes null and
                // id 17 becomes "17". Any type other than TYPE_CLUE builds a topic page, and both
                // page classes must be SquareBaseListFragment types for the cast below to work.
                String id = null;
                if (label.id > 0) id = String.valueOf(label.id);
                ((SquareBaseListFragment) fragment).setPublicListType(id,label.name);
                fragments.put(position, fragment);
            }
            return fragment;
        }
    }

    @Override public void onResume() {
        super.onResume();
        doOnResume();
    }

    /**
     * A null current number never reloads. With an unchanged number, a page index stored by a
     * TimedItem is applied and then cleared, so each request is used at most once; -1 means none
     * is pending.
     */
    private void doOnResume() {
        String newNo = App.getInstance().getAreaEntity().departmentNo;
        if (newNo != null && !newNo.equals(departmentNo)) {
            loadThemeLabel();
        } else {
            changePager(eventPageIndex);
            eventPageIndex = -1;
        }
    }

    /**
     * Ignored unless resumed, because onResume makes the same check later.
     */
    @Subscribe public void onEventMainThread(AreaChangedEvent event) {
        if (isResumed()) {
            doOnResume();
        }
    }

    @Subscribe public void onEventMainThread(TimedItem item) {
        // The event's label type is compared with the page type, so each instance only reacts to
        // events for its own type.
        if (item.labelType != type) return;
        // The loop stops at the first label whose id matches.
        long themeId = item.themeId;
        int index = -1;
        for(int i=0;i<labelList.size();i++){
            // The event's theme id is matched against label ids; when nothing matches the index
            // stays -1 and no page change occurs.
            if (themeId == labelList.get(i).id) {
                index = i;
                break;
            }
        }
        // The index is stored as well as applied now, so the next resume selects it again if the
        // department number has not changed.
        eventPageIndex = index;
        changePager(index);
    }

    /**
     * Rejects -1, a missing adapter and indices past the last page, such as index 4 with 4 pages.
     * It selects eventPageIndex, which each caller has just set from index or passed in as index,
     * so the two values match.
     */
    private void changePager(int index) {
        if (index == -1 || myFragmentPagerAdapter == null || index >= myFragmentPagerAdapter
                .getCount())
            return;
        viewPager.setCurrentItem(eventPageIndex);
    }
}
