package com.aldelin.linkage.util;

/**
 * Tidies user-entered text before it is sent.
 */
public class TextFormatUtil {

    /**
     * Collapses each run of blank (empty or whitespace-only) lines into one blank line and trims
     * the result; for example "a\n\n\n\nb" becomes "a\n\nb".
     */
    public static String collapseBlankLines(String text) {
        if (text == null) {
            return null;
        }
        // A run needs two or more blank lines to match, so a single blank line stays. Only spaces
        // and tabs count as blank, and CRLF breaks are matched too.
        return text.replaceAll("\\r?\\n([ \\t]*\\r?\\n){2,}", "\n\n").trim();
    }
}
