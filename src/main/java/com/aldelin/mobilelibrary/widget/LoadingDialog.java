/*
 * Modal progress dialog built from the progress_bar layout, with an optional text line that shows
 * only for a positive string resource id. The single-argument constructor passes -1, which hides
 * the line; setMessage can change it later.
 */
package com.aldelin.mobilelibrary.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aldelin.mobilelibrary.R;

public class LoadingDialog extends ActivityDialog {

	private View progressView;
	private TextView messageView;

	public LoadingDialog(Context context) {
		this(context, R.style.LoadingDialog, -1);
	}

	public LoadingDialog(Context context, int defStyle, int messageId) {
		super(context, defStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		progressView = inflater.inflate(R.layout.progress_bar, null);
		messageView = (TextView) progressView.findViewById(R.id.msg);
		setMessage(messageId);
		setContentView(progressView);
	}

	/**
	 * Any id at or below zero hides the text.
	 */
	public void setMessage(int id) {
		if (id > 0) {
			messageView.setText(id);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	public void show() {
		super.show();
	}
}
