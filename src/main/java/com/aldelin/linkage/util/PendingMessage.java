package com.aldelin.linkage.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * A message kept for showing later as a toast; an empty one means there is nothing to report.
 */
public class PendingMessage {

    /**
     * The toast is made with this context whenever showMessage() runs.
     */
    private final Context context;
    private final String message;

    public PendingMessage(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public boolean isEmpty() {
        // TextUtils.isEmpty counts null as empty, so a null message also means nothing to report.
        return TextUtils.isEmpty(message);
    }

    /**
     * Does nothing when the message is empty.
     */
    public void showMessage() {
        if (!isEmpty()) {
            ToastUtil.showToast(context, message);
        }
    }
}
