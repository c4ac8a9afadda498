package com.aldelin.mobilelibrary.util;

import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * String helpers: emptiness, name check, nickname and file-name formatting, MD5 and joining.
 */
public class StringUtil {

    /**
     * Two to fifteen Chinese characters; a middle dot may separate the parts of a minority name.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*$");

    /**
     * A string of spaces is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The middle dot counts toward the 2..15 length.
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() >= 2 && name.length() <= 15
                && NAME_PATTERN.matcher(name).matches();
    }

    /**
     * Trims the surrounding blanks; formatting an already formatted name gives the same name.
     */
    public static String formatNickName(String nickName) {
        return nickName == null ? null : nickName.trim();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the concatenated parts.
     */
    public static String md5(String... parts) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(join(parts).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so each byte prints as exactly two digits: -1 becomes
                // "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plain concatenation of the parts.
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                // A null part adds the text "null".
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The last path segment of a URL without its query, or the MD5 of the URL when there is none.
     */
    public static String toFileName(String url) {
        if (isEmpty(url)) {
            // A null or empty url gets the current time in milliseconds, so two calls may return
            // different names.
            return String.valueOf(System.currentTimeMillis());
        }
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        // ".../a/b.png?x=1" gives "b.png". A url ending in '/' falls back to the MD5 of the whole
        // url, query included.
        name = name.substring(name.lastIndexOf('/') + 1);
        return isEmpty(name) ? md5(url) : name;
    }
}
