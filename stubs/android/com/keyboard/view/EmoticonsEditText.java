/*
 * Stand-in for the emoticons keyboard library's EmoticonsEditText (not served by any registry):
 * an EditText that tells its OnTextChangedInterface the whole text after every change. Emoticons
 * are plain unicode emoji here, so no image spans are needed.
 */
package com.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmoticonsEditText extends EditText {

    public interface OnTextChangedInterface {

        void onTextChanged(CharSequence text);
    }

    private OnTextChangedInterface onTextChangedInterface;

    public EmoticonsEditText(Context context) {
        super(context);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTextChangedInterface(OnTextChangedInterface listener) {
        onTextChangedInterface = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the EditText constructor too, before the field is set.
        if (onTextChangedInterface != null) {
            onTextChangedInterface.onTextChanged(text);
        }
    }
}
