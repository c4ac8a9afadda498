package com.aldelin.linkage.widget;

import android.support.v4.app.Fragment;

public abstract class ScrollTabHolderFragment extends Fragment implements ScrollListener {

    /**
     * Set by the host through setScrollTabHolder; it stays null until then.
     */
    protected ScrollListener mScrollTabHolder;
	
	public void setScrollTabHolder(ScrollListener scrollTabHolder) {
		mScrollTabHolder = scrollTabHolder;
	}

}
