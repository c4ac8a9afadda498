/*
 * Shows an alert dialog built from a fixed layout, with an optional title, message, custom view
 * and up to three buttons. The nested Builder collects these settings, and create inflates the
 * layout, hides the panels that have no content, wires the buttons and sets the cancel behaviour.
 * The dialog and its Builder keep references to each other, so setTitle and setMessage called
 * after create still update the views. The dialog handles taps on the background and content views
 * itself, hiding the soft keyboard and, if allowed, dismissing.
 */
package com.aldelin.linkage.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldelin.linkage.R;

public class CustomAlertDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Set by create from the Builder's canceledOnTouchOutside, and decides whether a background
	 * tap dismisses.
	 */
	private boolean cancelable;
	private Builder builder;

	public CustomAlertDialog(Context context, int themeResId)
	{
		super(context, themeResId);
	}

	@Override
	public void onClick(View v)
	{
		// Taps on the tq_dialog_bg view always hide the keyboard, and dismiss only when cancelable
		// is true.
		switch ( v.getId() )
		{
			case R.id.tq_dialog_bg :
			{
				hideKeyboard();
				if ( cancelable )
				{
					dismiss();
				}
			}
				break;
			// Registering a listener here makes the content view take its own taps, so a tap
			// inside the content only hides the keyboard and does not count as a background tap.
			case R.id.tq_dialog_content :
			{
				hideKeyboard();
			}
				break;
			default :
				break;
		}
	}

	public static class Builder
	{
		public final LayoutInflater inflater;
		private CharSequence title;
		private TextView titleView;
		private CharSequence message;
		private TextView messageView;
		/**
		 * Passed to Dialog.setCancelable in create, so it governs cancelling by back press.
		 */
		private boolean cancelable = true;
		private boolean canceledOnTouchOutside;
		private Context context;

		private View customView;
		private String positiveButtonText;
		private String neutralButtonText;
		private String negativeButtonText;
		private OnClickListener positiveListener;
		private OnClickListener neutralListener;
		private OnClickListener negativeListener;
		private OnCancelListener cancelListener;
		/**
		 * Set by create and read by the button listeners when they are clicked; it is null until
		 * then.
		 */
		private DialogInterface dialog;

		private int paddingLeft;
		private int paddingTop;
		private int paddingRight;
		private int paddingBottom;
		private boolean hasPadding = false;
		private Button positiveButton;
		private Button neutralButton;
		private Button negativeButton;

		/**
		 * 默认点击按钮后，隐藏dialog
		 */
		private boolean autoDismiss = true;

		public Builder(Context context)
		{
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public Builder setTitle(int resId)
		{
			return setTitle(context.getText(resId));
		}

		/**
		 * After create, the view changes only if a title was set before create, since titleView is
		 * bound, and the panel shown, only then.
		 */
		public Builder setTitle(CharSequence title)
		{
			this.title = title;
			if ( titleView != null )
				titleView.setText(title);
			return this;
		}

		public Builder setMessage(int resId)
		{
			return setMessage(context.getText(resId));
		}

		public Builder setMessage(CharSequence message)
		{
			this.message = message;
			if ( messageView != null )
				messageView.setText(message);
			return this;
		}

		/**
		 * Despite the parameter name, this sets the flag for Dialog.setCancelable, not the
		 * outside-touch flag.
		 */
		public Builder setCancelable(boolean canceledOnTouchOutside)
		{
			cancelable = canceledOnTouchOutside;
			return this;
		}

		public Builder setAutoDismiss(boolean autoDismiss)
		{
			this.autoDismiss = autoDismiss;
			return this;
		}

		/**
		 * Does nothing if create has not run yet.
		 */
		public void dismiss()
		{
			if ( dialog != null )
			{
				dialog.dismiss();
			}
		}

		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
		{
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public Builder setPositiveButton(int strResId, OnClickListener listener)
		{
			positiveButtonText = (String)context.getText(strResId);
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(String strText, OnClickListener listener)
		{
			this.positiveButtonText = strText;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String strText, OnClickListener listener)
		{
			this.negativeButtonText = strText;
			negativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int strResId, OnClickListener listener)
		{
			neutralButtonText = (String)context.getText(strResId);
			neutralListener = listener;
			return this;
		}

		public Builder setNegativeButton(int strResId, OnClickListener listener)
		{
			negativeButtonText = (String)context.getText(strResId);
			negativeListener = listener;
			return this;
		}

		/**
		 * Clears hasPadding, so create adds the view without setting padding.
		 */
		public Builder setCustomView(View value)
		{
			customView = value;
			hasPadding = false;
			return this;
		}

		public CustomAlertDialog create()
		{
			final CustomAlertDialog dialog = new CustomAlertDialog(context, R.style.AldelinAlertDialog);
			// Assigned before bindButtons so the button listeners have a dialog to pass and
			// dismiss.
			this.dialog = dialog;

			View layout = inflater.inflate(R.layout.dialog_layout, null);

			// set the dialog title
			View titlePanel = layout.findViewById(R.id.titlePanel);
			// With no title set before create, the title panel is hidden.
			titlePanel.setVisibility(title == null ? View.GONE : View.VISIBLE);
			if ( title != null )
			{
				titleView = (TextView)layout.findViewById(R.id.tq_title_msg);
				titleView.setText(title);
			}

			// bind message
			bindMessage(layout);

			// bind buttons
			bindButtons(layout);

			// customPanel
			FrameLayout customPanel = (FrameLayout)layout.findViewById(R.id.customPanel);
			if ( customView != null )
			{
				FrameLayout custom = (FrameLayout)layout.findViewById(R.id.custom);
				custom.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				if ( hasPadding )
				{
					custom.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			}
			else
			{
				customPanel.setVisibility(View.GONE);
			}

			layout.setOnClickListener(dialog);
			layout.findViewById(R.id.tq_dialog_content).setOnClickListener(dialog);
			// Background-tap dismissal follows the outside-touch flag, not the cancelable flag.
			dialog.cancelable = canceledOnTouchOutside;
			dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			dialog.setContentView(layout);

			// Lets the dialog's setTitle forward to this Builder.
			dialog.builder = this;

			return dialog;
		}

		/**
		 * Hides the scrolling message panel when no message was set; if the message view is
		 * missing, the panel is left as inflated.
		 */
		private void bindMessage(View layout)
		{
			ScrollView messagePanel = (ScrollView)layout.findViewById(R.id.messagePanel);
			messagePanel.setFocusable(false);
			messageView = (TextView)layout.findViewById(R.id.tq_dialog_msg);
			if ( messageView != null )
			{
				if ( message != null )
				{
					messageView.setText(message);
					messagePanel.setVisibility(View.VISIBLE);
				}
				else
				{
					messagePanel.setVisibility(View.GONE);
				}
			}
		}

		private void bindButtons(View layout)
		{
			// Records which buttons have text, and counts them in visiExtend, to choose dividers
			// and backgrounds afterwards.
			boolean hasButton1 = false;
			boolean hasButton2 = false;
			boolean hasButton3 = false;
			View.OnClickListener btlistener;
			int visiExtend = 0;

			positiveButton = (Button)layout.findViewById(R.id.tq_dialog_ok);
			if ( positiveButtonText != null )
			{
				positiveButton.setText(positiveButtonText);
				btlistener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if ( positiveListener != null )
						{
							// Listeners receive the Builder's dialog field and the matching
							// DialogInterface button constant.
							positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
						// autoDismiss is shared by all three buttons and is applied after the
						// user's listener has run.
						if ( autoDismiss )
						{
							dialog.dismiss();
						}
					}
				};
				positiveButton.setOnClickListener(btlistener);
				visiExtend++;
				hasButton1 = true;
			}
			else
			{
				positiveButton.setVisibility(View.GONE);
			}

			neutralButton = (Button)layout.findViewById(R.id.tq_dialog_middle);
			if ( neutralButtonText != null )
			{
				neutralButton.setText(neutralButtonText);
				btlistener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if ( neutralListener != null )
						{
							neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
						}
						if ( autoDismiss )
						{
							dialog.dismiss();
						}
					}
				};
				neutralButton.setOnClickListener(btlistener);
				visiExtend++;
				hasButton2 = true;
			}
			else
			{
				neutralButton.setVisibility(View.GONE);
			}

			negativeButton = (Button)layout.findViewById(R.id.tq_dialog_cancel);
			if ( negativeButtonText != null )
			{
				negativeButton.setText(negativeButtonText);
				btlistener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if ( negativeListener != null )
						{
							negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						if ( autoDismiss )
						{
							dialog.dismiss();
						}
					}
				};
				layout.findViewById(R.id.tq_dialog_cancel).setOnClickListener(btlistener);
				visiExtend++;
				hasButton3 = true;
			}
			else
			{
				negativeButton.setVisibility(View.GONE);
			}

			// 根据显示的按钮数量显示分割线
			if ( visiExtend == 1 )
			{
				// Exactly one button: it gets the tq_dialog_btn_lr background and both dividers
				// are hidden.
				if ( hasButton1 )
					positiveButton.setBackgroundResource(R.drawable.tq_dialog_btn_lr);
				if ( hasButton2 )
					neutralButton.setBackgroundResource(R.drawable.tq_dialog_btn_lr);
				if ( hasButton3 )
					negativeButton.setBackgroundResource(R.drawable.tq_dialog_btn_lr);
				layout.findViewById(R.id.tq_dialog_diveder1).setVisibility(View.GONE);
				layout.findViewById(R.id.tq_dialog_diveder2).setVisibility(View.GONE);
			}
			else if ( visiExtend == 2 )
			{
				// Two buttons: if the negative one is among them, divider1 is hidden and divider2
				// shown, e.g. positive plus negative; positive plus neutral shows divider1 only.
				if ( negativeButtonText != null )
				{
					layout.findViewById(R.id.tq_dialog_diveder1).setVisibility(View.GONE);
					layout.findViewById(R.id.tq_dialog_diveder2).setVisibility(View.VISIBLE);
				}
				else
				{
					layout.findViewById(R.id.tq_dialog_diveder1).setVisibility(View.VISIBLE);
					layout.findViewById(R.id.tq_dialog_diveder2).setVisibility(View.GONE);
				}
			}
			else if ( visiExtend == 3 )
			{
				// All three buttons show both dividers.
				layout.findViewById(R.id.tq_dialog_diveder1).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.tq_dialog_diveder2).setVisibility(View.VISIBLE);
			}

			// With no button text at all, the whole button panel is hidden.
			layout.findViewById(R.id.buttonPanel).setVisibility(visiExtend == 0 ? View.GONE : View.VISIBLE);
		}

		public CustomAlertDialog show()
		{
			// Creates a new dialog on each call and shows it.
			CustomAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

	@Override
	public void setTitle(CharSequence title)
	{
		// Expects a dialog made by Builder.create; builder is set only there.
		builder.setTitle(title);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Runs only while the input method is active and a view in the dialog has focus, since its
		// window token is needed.
		if ( imm.isActive() && getCurrentFocus() != null )
		{
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
}
