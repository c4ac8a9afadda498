/*
 * Stand-in for the emoticons keyboard library's text helper, known only by its obfuscated name
 * com.keyboard.d.d (not served by any registry). Its emoticons are plain unicode emoji, which
 * TextViews draw themselves, so showing a text needs no image spans: setText puts it on the
 * view as it is. The keyboard height is a default (no height is ever measured or stored).
 */
package com.keyboard.d;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class d {

    private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 260;

    private static final List<String> EMOTICONS = Collections.unmodifiableList(Arrays.asList(
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE09",
            "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDE2E", "\uD83D\uDE34",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\uD83D\uDCAA", "\u2764\uFE0F",
            "\uD83C\uDF39"));

    /** Clears builder, fills it with text (null as empty) and shows it on textView. */
    public static void setText(Activity activity, TextView textView, String text,
            SpannableStringBuilder builder) {
        builder.clear();
        builder.clearSpans();
        if (text != null) {
            builder.append(text);
        }
        setText(activity, textView, builder);
    }

    /** Shows builder's text (with its spans) on textView. */
    public static void setText(Activity activity, TextView textView, SpannableStringBuilder builder) {
        textView.setText(builder);
    }

    /** Height in pixels to give an emoticons panel that takes the soft keyboard's place. */
    public static int getKeyboardHeight(Activity activity) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_KEYBOARD_HEIGHT_DP, activity.getResources().getDisplayMetrics()));
    }

    /** The emoticons the keyboard offers, as unicode emoji strings. */
    public static List<String> getEmoticons(Activity activity) {
        return EMOTICONS;
    }
}
