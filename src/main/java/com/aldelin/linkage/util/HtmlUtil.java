package com.aldelin.linkage.util;

/**
 * Turns HTML content into plain text for list items and share descriptions.
 */
public class HtmlUtil {

    /**
     * Drops script and style blocks and every tag, then trims. Entities such as "&nbsp;" are left
     * as they are. A null input gives "".
     */
    public static String stripHtml(String html) {
        if (html == null) {
            return "";
        }
        // Script and style blocks go first, so their contents are dropped along with their tags.
        // \1 pairs each closing tag with its opening one, and (?is) matches any case across lines.
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "")
                .replaceAll("(?s)<[^>]*>", "")
                .trim();
    }
}
