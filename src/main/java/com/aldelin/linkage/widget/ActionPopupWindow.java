/*
 * A full-width, focusable popup is inflated from a given layout, with a transparent background and
 * bottom animation. It closes when its cancel button is pressed or when a touch is released above
 * its panel. Callers attach click handlers to items by id through a chainable method, then show
 * the window themselves.
 */
package com.aldelin.linkage.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.aldelin.linkage.R;

public class ActionPopupWindow extends PopupWindow {

    private View contentView;
    private Activity activity;

    public ActionPopupWindow(Activity context, int contentViewId) {
        super(context);
        activity = context;
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = factory.inflate(contentViewId, null);
        // Both measure specs of zero mean UNSPECIFIED, so the content is measured at its natural
        // size before the window is configured.
        contentView.measure(0, 0);

        final Button buttonCancel = (Button) contentView.findViewById(R.id.btn_cancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        this.setContentView(contentView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // Colour value zero is fully transparent, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0);
        this.setBackgroundDrawable(dw);

        // A release whose y lies above the pop_layout child's top dismisses the window, for
        // example y 40 against a top of 300, since that area is empty. Returning true consumes
        // every touch on the content view.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View lt = contentView.findViewById(R.id.pop_layout);
                if (lt != null) {
                    int top = lt.getTop();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < top) {
                            dismiss();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Returns this so calls can chain; a null listener or an id absent from the layout is ignored.
     */
    public ActionPopupWindow setItemClickListener(int id,
                                                  View.OnClickListener listener) {
        if (contentView == null || listener == null) {
            return this;
        }

        View v = contentView.findViewById(id);
        if (v != null) {
            v.setOnClickListener(listener);
        }
        return this;
    }
}
