/*
 * Shows the user's concern lists for clues and topics as two tabs in a ViewPager linked to a tab
 * indicator. Page 0 is a ClueListFragment and page 1 a TopicListFragment, each switched to its
 * concern list mode through setMyConcernListType when first created. Titles and fragments share
 * the same position order.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.rey.material.widget.TabIndicatorView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.ClueListFragment;
import com.aldelin.linkage.ui.fragment.SquareBaseListFragment;
import com.aldelin.linkage.ui.fragment.TopicListFragment;

public class MyConcernActivity extends ActionBarActivity {

    private TabIndicatorView tabIndicatorView;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_concern);
        setTitle(R.string.my_concern);
        needSession();
        tabIndicatorView = (TabIndicatorView) findViewById(R.id.tab_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ConcernPagerAdapter(getSupportFragmentManager()));
        tabIndicatorView.setTabIndicatorFactory(new TabIndicatorView.ViewPagerIndicatorFactory(viewPager));
    }

    class ConcernPagerAdapter extends FragmentPagerAdapter {
        /**
         * Title order matches page order: clue first, topic second.
         */
        private String[] titles = new String[] {
                getString(R.string.clue),
                getString(R.string.topic)
        };
        /**
         * One cached fragment per page, filled on first request; a count of 2 keeps positions
         * within its bounds.
         */
        private android.support.v4.app.Fragment[] fragments = new Fragment[2];

        public ConcernPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Both concrete list fragments are used through the SquareBaseListFragment type, so
            // one cast sets the concern mode for either page before the pager attaches it.
            if (fragments[position] == null) {
                if (position == 0) {
                    fragments[position] = new ClueListFragment();
                } else {
                    fragments[position] = new TopicListFragment();
                }
                ((SquareBaseListFragment)fragments[position]).setMyConcernListType();
            }
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
