package com.aldelin.linkage.util;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * On-screen keyboard for typing an ID number: the digits, X, delete and a confirm key, shown in a
 * popup at the bottom of the screen. Confirm passes the text of the field to onSubmit. The field
 * should have InputType.TYPE_NULL so the system keyboard stays closed.
 */
public abstract class CustomKeyboard implements View.OnClickListener {

    /**
     * Laid out row by row, three keys to a row, like a phone pad. The row count is KEYS.length /
     * 3, so the length must stay a multiple of 3.
     */
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "X", "0", "删除"};
    /**
     * The delete key is recognised by its label, so this must equal the label in KEYS.
     */
    private static final String KEY_DELETE = "删除";
    /**
     * Further keys are ignored once the field holds this many characters.
     */
    private static final int MAX_LENGTH = 18;

    private final Activity activity;
    private final EditText editText;
    private final PopupWindow popupWindow;
    private final Button confirmButton;

    public CustomKeyboard(Activity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;

        LinearLayout keyboard = new LinearLayout(activity);
        keyboard.setOrientation(LinearLayout.VERTICAL);
        keyboard.setBackgroundColor(Color.parseColor("#D2D5DB"));
        // Key (row, col) is KEYS[row * 3 + col]; for example row 3, col 2 is KEYS[11], the delete
        // key.
        for (int row = 0; row < KEYS.length / 3; row++) {
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                // Width 0 with weight 1 makes the three keys of a row share the width equally.
                line.addView(createKey(KEYS[row * 3 + col]),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            keyboard.addView(line);
        }
        // The confirm key spans the full width below the grid. onClick tells it apart by identity,
        // not by its tag.
        confirmButton = createKey("确定");
        keyboard.addView(confirmButton);

        popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the field keeps its cursor and the Back key still reaches the activity.
        popupWindow.setFocusable(false);
        // A touch outside does not dismiss the popup; it closes only when the field leaves its
        // window.
        popupWindow.setOutsideTouchable(false);
        // Closes the popup together with the screen, so its window is not leaked.
        editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Called with the current text when the confirm key is pressed.
     */
    public abstract void onSubmit(String text);

    /**
     * May be called from onCreate: the popup needs the field's window, so it is shown once the
     * field is attached.
     */
    public void show() {
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !popupWindow.isShowing()) {
                    popupWindow.showAtLocation(editText.getRootView(), Gravity.BOTTOM, 0, 0);
                }
            }
        });
    }

    private Button createKey(String text) {
        Button key = new Button(activity);
        key.setText(text);
        // The label doubles as the tag; onClick reads it back to know what to append.
        key.setTag(text);
        key.setOnClickListener(this);
        return key;
    }

    /**
     * Keys add to or delete from the end of the text.
     */
    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            onSubmit(editText.getText().toString());
            return;
        }
        Editable text = editText.getText();
        String key = (String) v.getTag();
        if (KEY_DELETE.equals(key)) {
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
        } else if (text.length() < MAX_LENGTH) {
            text.append(key);
        }
        // Keeps the cursor at the end after every change, including a key ignored at MAX_LENGTH.
        editText.setSelection(text.length());
    }
}
