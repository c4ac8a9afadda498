package com.aldelin.linkage.api;

import org.json.JSONObject;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signature: lowercase hex MD5 of the parameters (or the JSON body) followed by the app
 * secret.
 */
public class SignUtil {

    public static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * MD5 of k1=v1&k2=v2&... in key order (raw values, any "sign" key skipped), then &secret=APP_SECRET.
     */
    public static String sign(TreeMap<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The sign parameter is left out, so a map that already holds the signature signs the
            // same.
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Values are used raw, not URL-encoded. For example, {b=2, a=1} gives
            // "a=1&b=2&secret=" followed by the secret.
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // For an empty map the text starts with the ampersand: "&secret=" followed by the secret.
        sb.append("&secret=").append(APP_SECRET);
        return md5(sb.toString());
    }

    /**
     * MD5 of the JSON text followed by APP_SECRET.
     */
    public static String sign(JSONObject json) throws IOException {
        return md5(json.toString() + APP_SECRET);
    }

    private static String md5(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to unsigned gives two lowercase hex digits per byte, so 16 bytes give 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal with a single checked exception type.
            throw new IOException(e);
        }
    }
}
