/*
 * Base activity that wraps each subclass's content in a shared action-bar layout. initActionBar
 * inflates that wrapper lazily on the first call that needs it. The setContentView and setTitle
 * overrides all route through it, so subclass content lands in the host's content container
 * beneath the bar.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.aldelin.linkage.R;
import com.aldelin.linkage.widget.ActionBarHost;
import com.aldelin.linkage.widget.ActionButton;

/**
 * 统一ActionBar
 */
public class ActionBarActivity extends BaseActivity {

	protected ActionBarHost mActionBarHost;

	private void initActionBar() {
		if (mActionBarHost == null) {
			// Calls the superclass version because this class's own override would call
			// initActionBar again before mActionBarHost is set and recurse without end.
			super.setContentView(R.layout.activity_action_bar);
			mActionBarHost = (ActionBarHost) findViewById(R.id.action_bar_host);
		}
	}

	public ActionButton addRightButton(ActionBarHost.ActionItem item) {
		initActionBar();
		return mActionBarHost.addAction(item);
	}

	public ActionBarHost getActionBarHost() {
		initActionBar();
		return mActionBarHost;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID) {
		initActionBar();
		// Clearing first means a second setContentView replaces the content instead of stacking
		// it.
		mActionBarHost.getContentView().removeAllViews();
		LayoutInflater.from(this).inflate(layoutResID, mActionBarHost.getContentView());
	}

	@Override
	public void setContentView(View view) {
		initActionBar();
		mActionBarHost.getContentView().removeAllViews();
		mActionBarHost.getContentView().addView(view);
	}

	public void setLeftButtonListener(View.OnClickListener listener) {
		initActionBar();
		mActionBarHost.setLeftButtonListener(listener);
	}

	@Override
	public void setTitle(int id) {
		initActionBar();
		super.setTitle(id);
		mActionBarHost.setTitle(id);
	}

	@Override
	public void setTitle(CharSequence title) {
		initActionBar();
		super.setTitle(title);
		mActionBarHost.setTitle(title);
	}
}
