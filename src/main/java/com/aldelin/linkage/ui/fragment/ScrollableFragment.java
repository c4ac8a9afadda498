/*
 * Abstract fragment base that also implements ScrollHelper.ScrollableViewProvider, leaving that
 * interface's methods to subclasses.
 */
package com.aldelin.linkage.ui.fragment;

import android.support.v4.app.Fragment;

import com.aldelin.linkage.widget.ScrollHelper;

public abstract class ScrollableFragment extends Fragment implements
        ScrollHelper.ScrollableViewProvider {
}
