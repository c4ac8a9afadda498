/*
 * Bottom action sheet dialog. Its full-window layout has an inner container that holds one
 * caller-supplied view. On show the container slides up from one container height below its
 * resting place. On dismiss it slides back down, and the dialog closes only when that slide ends.
 * Both animations run from runnables posted to a main-looper handler and share the slideAnimation
 * field. The final close goes through ActivityDialog, which skips it while the owning Activity is
 * finishing.
 */
package com.aldelin.mobilelibrary.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.aldelin.mobilelibrary.R;

/**
 * 自定义底部弹出菜单
 */
@SuppressLint("NewApi")
public class ActionSheetDialog extends ActivityDialog {

	private Context context;

	private LayoutInflater inflater;

	private Handler handler;

	private View contentView;

	private LinearLayout actionContainer;

	private TranslateAnimation slideAnimation;

	public ActionSheetDialog(Context context) {
		this(context, false);
	}

	public ActionSheetDialog(Context context, boolean imeDismissible) {
		super(context, R.style.MenuDialogStyle);
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		handler = new Handler(Looper.getMainLooper());

		// Inflated without a parent, so the layout root's own params are not applied, and the root
		// becomes the dialog's whole content.
		contentView = inflater.inflate(R.layout.action_sheet_dialog, null);
		super.setContentView(contentView);

		// Taps on the backdrop around the container close the sheet through the animated
		// dismiss().
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		actionContainer = (LinearLayout) contentView.findViewById(R.id.action_dialog);
		// Setting a click listener, even a null one, makes the container clickable, so taps inside
		// it are consumed and never reach the backdrop's dismiss handler.
		actionContainer.setOnClickListener(null);
	}

	/**
	 * 添加用来显示的View
	 */
	public void setActionView(View view, LinearLayout.LayoutParams layoutParams) {
		if (view != null) {
			// Only one view is kept, because each call replaces the previous content; a null view
			// leaves the container untouched.
			actionContainer.removeAllViews();

			if (layoutParams == null) {
				layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			actionContainer.addView(view, layoutParams);
		}
	}

	public void dismiss() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int height = actionContainer.getHeight();
				// Slides from the current position down by the container's height; for example, a
				// 300 px tall sheet ends 300 px lower, out of view.
				slideAnimation = new TranslateAnimation(0, 0, 0, height);
				slideAnimation.setInterpolator(AnimationUtils.loadInterpolator(
						context, android.R.anim.decelerate_interpolator));
				slideAnimation.setDuration(200);
				// Keeps the sheet at its end position so it does not snap back into view before
				// the window closes.
				slideAnimation.setFillAfter(true);
				actionContainer.startAnimation(slideAnimation);

				slideAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								try {
									// Calls ActivityDialog.dismiss directly, skipping this
									// override so the slide-out is not started again; any
									// exception from the close is swallowed.
									ActionSheetDialog.super.dismiss();
								} catch (Exception e) {
								}
							}
						});

			}
		}, 0);

	}

	public void show() {
		super.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int height = actionContainer.getHeight();
				// Starts height pixels below the resting place and moves up to zero offset over
				// 500 ms.
				slideAnimation = new TranslateAnimation(0, 0, height, 0);
				slideAnimation.setFillEnabled(true);
				slideAnimation.setInterpolator(AnimationUtils.loadInterpolator(
						context, android.R.anim.decelerate_interpolator));
				slideAnimation.setDuration(500);
				actionContainer.startAnimation(slideAnimation);
			}
		}, 0);

	}

}
