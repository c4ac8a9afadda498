package com.aldelin.linkage.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.keyboard.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情键盘：在窗口底部显示表情表格，点击表情插入到绑定输入框的光标处
 *
 * The popup does not take focus, so the back key still reaches the activity, which dismisses it.
 */
public class EmojiKeyboard extends PopupWindow implements AdapterView.OnItemClickListener {

    /**
     * Fixed number of grid columns, whatever the screen width.
     */
    private static final int COLUMNS = 7;

    private final Activity activity;
    private final ArrayAdapter<String> adapter;
    private EmoticonsEditText editText;

    public EmojiKeyboard(Activity activity) {
        super(activity);
        this.activity = activity;
        GridView gridView = new GridView(activity);
        gridView.setNumColumns(COLUMNS);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(this);
        // The adapter owns this list, so setEmoticons refills it in place and the grid keeps the
        // same adapter.
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1's root is a TextView, which the cast relies on. Recycled
                // views get their gravity and size set again each time.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                return view;
            }
        };
        gridView.setAdapter(adapter);
        setContentView(gridView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The same height ClueDetailActivity passes to setKeyboardHeight.
        setHeight(com.keyboard.d.d.getKeyboardHeight(activity));
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // The popup does not ask for the input method, so it may cover the area where the soft
        // keyboard was.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        setFocusable(false);
        setOutsideTouchable(false);
    }

    /**
     * Null or an empty list leaves the grid empty, and the next show then loads the defaults
     * again.
     */
    public void setEmoticons(List<String> emoticons) {
        adapter.clear();
        if (emoticons != null) {
            adapter.addAll(emoticons);
        }
    }

    public void setEditText(EmoticonsEditText editText) {
        this.editText = editText;
    }

    /**
     * A non-positive height, such as an unknown keyboard height, keeps the current height.
     */
    public void setKeyboardHeight(int height) {
        if (height > 0) {
            setHeight(height);
        }
    }

    /**
     * Hides the soft keyboard and shows the emoticons at the bottom of the anchor's window, where
     * the soft keyboard was. Without setEmoticons the default emoticons are loaded first.
     */
    public void show(View anchor) {
        if (adapter.isEmpty()) {
            setEmoticons(com.keyboard.d.d.getEmoticons(activity));
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        // Calling show while the popup is visible only hides the soft keyboard again.
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Replaces the selection of the bound edit text with the emoticon, or inserts it at the
     * cursor; the cursor ends up after it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editText == null) {
            return;
        }
        String emoticon = adapter.getItem(position);
        Editable text = editText.getText();
        // A selection of -1, meaning no cursor, is clamped to 0, so the emoticon goes at the
        // start. min and max order a selection made backwards.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emoticon);
    }
}
