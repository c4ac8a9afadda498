/*
 * RemoteImageView preset with a CircleTransformation, and with the default user head icon as both
 * placeholder and error image.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.aldelin.linkage.R;

public class RemoteCircleImageView extends RemoteImageView {

    public RemoteCircleImageView(Context context) {
        super(context);
        setupCircle();
    }

    public RemoteCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupCircle();
    }

    public RemoteCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupCircle();
    }

    /**
     * Runs after the parent constructor, so these values replace the parent's defaults; every
     * constructor calls it.
     */
    private void setupCircle() {
        transformation = new CircleTransformation(getContext());
        defaultImageResource = R.drawable.icon_default_user_head;
        errorImageResource = R.drawable.icon_default_user_head;
    }

}
