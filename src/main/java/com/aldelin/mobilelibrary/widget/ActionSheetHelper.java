/*
 * Builds an ActionSheetDialog that uses the menu window animation style. The given view fills the
 * sheet container in both directions, and a touch outside the dialog closes it.
 */
package com.aldelin.mobilelibrary.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aldelin.mobilelibrary.R;

public class ActionSheetHelper {
	public static ActionSheetDialog createActionSheet(Context context,
			View contentView) {
		ActionSheetDialog menuDialog = new ActionSheetDialog(context);
		menuDialog.getWindow().setWindowAnimations(R.style.MenuDialogAnimation);
		menuDialog.setActionView(contentView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		menuDialog.setCanceledOnTouchOutside(true);
		return menuDialog;
	}

}
