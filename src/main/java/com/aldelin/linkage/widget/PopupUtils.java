/*
 * Hides the soft keyboard, then opens the action popup as a drop-down under an anchor view;
 * keyboard hiding is also offered on its own.
 */
package com.aldelin.linkage.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.aldelin.linkage.R;

public class PopupUtils {
    public static ActionPopupWindow showPopup(Activity context, View anchor, View.OnClickListener itemClickListener) {
        hideKeyboard(context, anchor);
        ActionPopupWindow window = new ActionPopupWindow(context,R.layout.dialog_around_progress);
        // One listener serves all five items, so it must tell them apart by view id.
        window
                .setItemClickListener(R.id.tv_all, itemClickListener)
                .setItemClickListener(R.id.tv_increased, itemClickListener)
                .setItemClickListener(R.id.tv_accept, itemClickListener)
                .setItemClickListener(R.id.tv_manage, itemClickListener)
                .setItemClickListener(R.id.tv_lawsuit, itemClickListener);

        // Replaces the bottom animation the constructor set, before the window is shown.
        window.setAnimationStyle(R.style.AnimTop);
        window.showAsDropDown(anchor);

        return window;
    }

    public static void hideKeyboard(Context context, View view) {
        try {
            // Only a view attached to a window has a token; anything thrown while hiding is
            // swallowed.
            if (view != null && view.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch(Throwable e) {}
    }

}
