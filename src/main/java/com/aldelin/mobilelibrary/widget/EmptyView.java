/*
 * Placeholder view that switches one inflated layout between three states: loading (progress,
 * optionally with a caption), empty (a tip) and reload (a tip that forwards taps to the refresh
 * listener). Each state method makes the view itself visible only when it is not a sibling
 * ListView's empty view. In that case the list shows and hides it by adapter content. The refresh
 * listener is read when the tip is tapped, so it can be set before or after the reload state is
 * shown.
 */
package com.aldelin.mobilelibrary.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.mobilelibrary.R;

public class EmptyView extends FrameLayout {

	private TextView			tipText;
	private View				progressView;
	private TextView			progressTipText;
	private OnClickListener		refreshClickListener;

	public EmptyView(Context context) {
		this(context, null);
	}

	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		View rootView = inflate(getContext(), R.layout.loading_view, this);
		tipText = (TextView) rootView.findViewById(R.id.tv_tip);
		progressView = rootView.findViewById(R.id.progress);
		progressTipText = (TextView) rootView.findViewById(R.id.progress_tip);
	}

	public void showLoading() {
		if (!isListEmptyView()) {
			setVisibility(VISIBLE);
		}
		progressView.setVisibility(VISIBLE);
		progressTipText.setVisibility(GONE);
		tipText.setVisibility(GONE);
	}

	/**
	 * Uses INVISIBLE, so the view still keeps its space in the layout.
	 */
	public void hide() {
		setVisibility(INVISIBLE);
	}

	public void showReloadPrompt() {
		setReloadState(null);
	}

	/**
	 * Scans only the parent's direct children, so a ListView elsewhere in the tree that uses this
	 * view is not found; with no ViewGroup parent the result is false.
	 */
	public boolean isListEmptyView() {
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) parent;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof ListView) {
					if (((ListView) child).getEmptyView() == this) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public OnClickListener getOnRefreshClick() {
		return refreshClickListener;
	}

	public void setEmptyStatus(int emptyTip) {
		if (!isListEmptyView()) {
			setVisibility(VISIBLE);
		}
		progressView.setVisibility(GONE);
		progressTipText.setVisibility(GONE);
		tipText.setVisibility(VISIBLE);
		tipText.setText(emptyTip);
		// Removes any retry handler left by the reload state so tapping the empty tip does
		// nothing.
		tipText.setOnClickListener(null);
	}

	public void setEmptyStatus(String emptyTip) {
		if (!isListEmptyView()) {
			setVisibility(VISIBLE);
		}
		progressView.setVisibility(GONE);
		progressTipText.setVisibility(GONE);
		tipText.setVisibility(VISIBLE);
		tipText.setText(emptyTip);
		tipText.setOnClickListener(null);
	}

	public void setLoadingStatus(int emptyStatus) {
		setLoadingStatus(getResources().getString(emptyStatus));
	}

	public void setLoadingStatus(String emptyStatus) {
		if (!isListEmptyView()) {
			setVisibility(VISIBLE);
		}
		progressView.setVisibility(VISIBLE);
		progressTipText.setVisibility(VISIBLE);
		// Touches only the progress and its caption; the tip keeps whatever visibility it had.
		progressTipText.setText(emptyStatus);
	}

	public void setOnRefreshClick(OnClickListener onRefreshClick) {
		this.refreshClickListener = onRefreshClick;

	}

	public void setReloadState(String reloadTip) {
		if (!isListEmptyView()) {
			setVisibility(VISIBLE);
		}
		CharSequence tip = reloadTip;
		if (reloadTip == null) {
			// Default text when no tip is given; the span over characters 5 to 9 colors the last
			// four characters, the tap-to-retry part.
			SpannableString spannableString = new SpannableString("请求失败，点击重试");
			spannableString.setSpan(new ForegroundColorSpan(0xFFF5A623), 5, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tip = spannableString;
		}
		tipText.setText(tip);
		if (reloadTip != null) {
			// A custom tip is colored as a whole instead of in part.
			tipText.setTextColor(0xFFF5A623);
		}
		progressView.setVisibility(GONE);
		progressTipText.setVisibility(GONE);
		tipText.setVisibility(VISIBLE);
		// Looks up refreshClickListener at tap time, so if no listener is set the tap does
		// nothing.
		tipText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refreshClickListener != null) {
					refreshClickListener.onClick(v);
				}
			}
		});
	}
}
