/*
 * Hosts two tabs of the user's comments, clue comments first and topic comments second, in a
 * ViewPager whose tab strip is built from the pager's titles. Both pages are MyCommentFragment
 * instances, each configured by position when first created. The layout is the one the concern
 * screen also uses.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.rey.material.widget.TabIndicatorView;
import com.aldelin.linkage.R;
import com.aldelin.linkage.ui.fragment.MyCommentFragment;

public class MyCommentActivity extends ActionBarActivity {

    private TabIndicatorView tabIndicatorView;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_concern);
        setTitle(R.string.my_comment);
        needSession();
        tabIndicatorView = (TabIndicatorView) findViewById(R.id.tab_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new CommentPagerAdapter(getSupportFragmentManager()));
        tabIndicatorView.setTabIndicatorFactory(new TabIndicatorView.ViewPagerIndicatorFactory(viewPager));
    }

    class CommentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are indexed by page position and must stay in the same order as the fragments
         * built in getItem.
         */
        private String[] titles = new String[] {
                getString(R.string.clue),
                getString(R.string.topic)
        };
        /**
         * Fragments are created lazily and cached here, so each position gets one instance for the
         * adapter's lifetime.
         */
        private android.support.v4.app.Fragment[] fragments = new Fragment[2];

        public CommentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the two-element titles and fragments arrays; a larger count would index
            // past them.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is set up with asClueComment and any other position with asTopicComment
            // before the fragment is returned to the pager.
            if (fragments[position] == null) {
                if (position == 0) {
                    fragments[position] = new MyCommentFragment();
                } else {
                    fragments[position] = new MyCommentFragment();
                }
                if(position==0){
                    ((MyCommentFragment) fragments[position]).asClueComment();
                }else {
                    ((MyCommentFragment) fragments[position]).asTopicComment();
                }
            }
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
