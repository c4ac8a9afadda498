// Stand-in for the app's real server (which can't be had here): JSON, hashing, crypto and PNG helpers.
package com.aldelin.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class J {
    /** Same values as the app's SignUtil.APP_SECRET and CryptoUtil.KEY. */
    static final String APP_SECRET = "YOUR_APP_SECRET";
    static final String MOBILE_KEY = "linkage-mobile16";

    private J() {
    }

    // ---- reading JsonObjects ----

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long l(JsonObject o, String k) {
        return num(s(o, k), 0);
    }

    static double d(JsonObject o, String k) {
        String v = s(o, k);
        if (v == null || v.isBlank()) return 0;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new Gw("102", "参数格式错误: " + k);
        }
    }

    /** Numeric strings arrive from the app as "3", "3.0" or "116.40"; "" and null mean def. */
    static long num(String v, long def) {
        if (v == null || v.isBlank()) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                throw new Gw("102", "参数格式错误: " + v);
            }
        }
    }

    static boolean empty(String v) {
        return v == null || v.isEmpty();
    }

    // ---- building JsonObjects ----

    /** obj("k1", v1, "k2", v2, ...) with String/Number/Boolean/JsonElement/null values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static void put(JsonObject o, String k, Object v) {
        o.add(k, el(v));
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /**
     * The copy that goes on the wire: keys starting with "_" (server-only data such as passwords,
     * owners, coordinates) are dropped, and "/files/…" or "/share/…" paths (also in comma lists
     * and in HTML src="…") become absolute URLs on base.
     */
    static JsonElement out(JsonElement e, String base) {
        if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (!en.getKey().startsWith("_")) o.add(en.getKey(), out(en.getValue(), base));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(x, base));
            return a;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isString() ? new JsonPrimitive(absolute(p.getAsString(), base)) : p;
    }

    static String absolute(String s, String base) {
        if (s.startsWith("/files/") || s.startsWith("/share/")) {
            StringBuilder sb = new StringBuilder();
            for (String part : s.split(",", -1)) {
                if (sb.length() > 0) sb.append(',');
                sb.append(part.startsWith("/") ? base + part : part);
            }
            return sb.toString();
        }
        return s.contains("\"/files/") ? s.replace("\"/files/", "\"" + base + "/files/") : s;
    }

    // ---- hashing and the app's crypto ----

    static String md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) md.update(p);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reverses the app's CryptoUtil.encrypt: AES/ECB/PKCS5Padding, key "linkage-mobile16", Base64. */
    static String decryptMobile(String base64) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MOBILE_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Biz("手机号无法解密");
        }
    }

    static byte[] base64(String data) {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new Gw("102", "附件数据不是Base64");
        }
    }

    // ---- generated files ----

    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111",
            "111001001001001", "111101111101111", "111101111001111"};

    /** A small RGB PNG of one colour with the digits of label drawn on it (3x5 pixel font, scaled). */
    static byte[] png(int w, int h, int rgb, String label) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, rgb);
        String digits = label == null ? "" : label.replaceAll("\\D", "");
        if (!digits.isEmpty()) {
            int scale = Math.max(1, Math.min(h / 7, w / (4 * digits.length() + 1)));
            int x0 = (w - (4 * digits.length() - 1) * scale) / 2, y0 = (h - 5 * scale) / 2;
            for (int n = 0; n < digits.length(); n++) {
                String g = DIGITS[digits.charAt(n) - '0'];
                for (int i = 0; i < 15; i++) {
                    if (g.charAt(i) != '1') continue;
                    for (int dy = 0; dy < scale; dy++) {
                        for (int dx = 0; dx < scale; dx++) {
                            int x = x0 + (n * 4 + i % 3) * scale + dx, y = y0 + (i / 3) * scale + dy;
                            if (x >= 0 && x < w && y >= 0 && y < h) px[y * w + x] = 0x202020;
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                raw.write(c >> 16 & 0xff);
                raw.write(c >> 8 & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A placeholder "APK": a zip holding one text entry (the app only downloads it). */
    static byte[] placeholderApk(String note) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(b)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(note.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return b.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
