/*
 * Base fragment that reports page start and end to Analytics from onResume and onPause under the
 * runtime class's simple name. It also caches the app's current user in onCreate and offers
 * helpers for lifecycle checks, detaching a view and toasting only while shown.
 */
package com.aldelin.linkage.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.util.ToastUtil;

public class BaseFragment extends Fragment {

    /**
     * Taken from getClass() at construction, so each subclass reports its own name rather than
     * BaseFragment.
     */
    private final String PAGE_NAME = getClass().getSimpleName();

    /**
     * Null until onCreate runs.
     */
    protected User user;

    protected boolean isFinishing() {
        // Also true once the fragment is detached, when getActivity() returns null.
        return getActivity() == null || getActivity().isFinishing();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = App.getInstance().getUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(PAGE_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(PAGE_NAME);

    }

    protected void removeSelf(View v) {
        // Does nothing when the view has no parent.
        ViewGroup p = (ViewGroup) v.getParent();
        if (p != null) {
            p.removeView(v);
        }
    }

    protected void toastIfResumed(int resid) {
        // The toast is dropped unless the fragment is both visible and resumed.
        if (isVisible() && isResumed())
            ToastUtil.showToast(getActivity(), resid);
    }

    protected void toastIfResumed(String text) {
        if (isVisible() && isResumed())
            ToastUtil.showToast(getActivity(), text);
    }
}
