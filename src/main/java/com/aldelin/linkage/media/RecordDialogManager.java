package com.aldelin.linkage.media;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The dialog shown while a voice clip is recorded: a volume meter and a hint that changes with the
 * state (recording, finger moved out to cancel, clip too short).
 */
public class RecordDialogManager {

    /**
     * AudioRecordView reports volume levels from 1 to 7.
     */
    private static final int MAX_LEVEL = 7;

    private final Context context;
    private Dialog dialog;
    private TextView levelView;
    private TextView hintView;

    public RecordDialogManager(Context context) {
        this.context = context;
    }

    /**
     * A new dialog is built for each recording; it starts at level 1.
     */
    public void showRecordingDialog() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = dp(16);
        content.setPadding(padding, padding, padding, padding);
        content.setMinimumWidth(dp(150));
        GradientDrawable background = new GradientDrawable();
        // 0xCC is the alpha: black at about 80% opacity (204 of 255).
        background.setColor(0xCC000000);
        background.setCornerRadius(dp(8));
        content.setBackgroundDrawable(background);

        levelView = new TextView(context);
        levelView.setTextColor(Color.WHITE);
        levelView.setTextSize(24);
        levelView.setGravity(Gravity.CENTER);
        levelView.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_btn_speak_now, 0, 0);
        content.addView(levelView);

        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(14);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(0, dp(8), 0, 0);
        content.addView(hintView);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        // Transparent window, so only the rounded, translucent content background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The recording is driven by touches on AudioRecordView, so the dialog must not take them.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Back can't close it. It closes only through dismissDialog.
        dialog.setCancelable(false);
        // Set before show, so the bar appears with one block filled.
        updateVoiceLevel(1);
        dialog.show();
    }

    public void recording() {
        // Every state change is ignored when no dialog is showing.
        if (isShowing()) {
            hintView.setText("手指上滑，取消发送");
            hintView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void wantToCancel() {
        if (isShowing()) {
            hintView.setText("松开手指，取消发送");
            // A colored hint background marks the cancel state; recording and tooShort reset it to
            // transparent.
            hintView.setBackgroundColor(0xFFB94A48);
        }
    }

    public void tooShort() {
        if (isShowing()) {
            // The bar is replaced by "!". The next showRecordingDialog builds a fresh dialog with
            // a new bar.
            levelView.setText("!");
            hintView.setText("录音时间过短");
            hintView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void dismissDialog() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog wasn't showing, so updateVoiceLevel does nothing until the
        // next showRecordingDialog.
        dialog = null;
    }

    /**
     * Shows the level (1 to 7) as a bar of that many blocks.
     */
    public void updateVoiceLevel(int level) {
        if (dialog != null) {
            // Clamps out-of-range levels: 0 shows one block and 9 shows seven.
            int shown = Math.max(1, Math.min(level, MAX_LEVEL));
            StringBuilder bar = new StringBuilder();
            for (int i = 0; i < MAX_LEVEL; i++) {
                // For example, level 3 gives three filled blocks followed by four empty ones.
                bar.append(i < shown ? '▮' : '▯');
            }
            levelView.setText(bar);
        }
    }

    private boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private int dp(int value) {
        // For example, 16 dp at density 2.0 is 32 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
