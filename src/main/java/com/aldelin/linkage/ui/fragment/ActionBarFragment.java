/*
 * Wraps a subclass's content layout inside a shared action-bar layout and forwards title,
 * right-button and left-button calls to the ActionBarHost found there. Those calls take effect
 * only after onCreateView has run. Until then mActionBarHost is null, so the setters do nothing
 * and addRightButton returns null.
 */
package com.aldelin.linkage.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.linkage.R;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.ActionButton;

/**
 * 带actionbar的Fragment
 */
public abstract class ActionBarFragment extends BaseFragment {

    protected ActionBarHost mActionBarHost;

    /**
     * 内容区布局
     */
    protected abstract int getContentViewId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.activity_action_bar, container, false);
        mActionBarHost = (ActionBarHost) content.findViewById(R.id.action_bar_host);

        // Passing the host's content view as root makes the inflater attach the subclass layout to
        // it, so the result is discarded and the outer layout is returned.
        inflater.inflate(getContentViewId(), mActionBarHost.getContentView());
        return content;
    }

    public void setTitle(CharSequence title) {
        if (mActionBarHost != null) {
            mActionBarHost.setTitle(title);
        }
    }

    public void setTitle(int title) {
        if (mActionBarHost != null) {
            mActionBarHost.setTitle(title);
        }
    }

    public ActionButton addRightButton(ActionBarHost.ActionItem item) {
        if (mActionBarHost != null) {
            return mActionBarHost.addAction(item);
        }
        return null;
    }

    public void setLeftButtonListener(View.OnClickListener listener) {
        if (mActionBarHost != null) {
            mActionBarHost.setLeftButtonListener(listener);
        }
    }

    public ActionBarHost getActionBarHost() {
        return mActionBarHost;
    }
}
