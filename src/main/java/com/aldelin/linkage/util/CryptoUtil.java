package com.aldelin.linkage.util;

import android.util.Base64;

import org.openudid.OpenUDID_manager;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values the server must be able to read back (mobile numbers, the device key):
 * AES/ECB/PKCS5Padding with a fixed 16-byte key, returned as Base64 without line breaks.
 */
public class CryptoUtil {

    public static final String KEY = "linkage-mobile16";

    /**
     * Throws a RuntimeException when encryption fails; the callers catch it and show an error.
     */
    public static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key is the ASCII bytes of KEY; its 16 characters give a 16-byte key, which
            // selects AES-128.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"));
            // PKCS5 padding rounds up to the next whole 16-byte block: 11 bytes of UTF-8 give 16,
            // and exactly 16 give 32.
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 text on one line, so no newline ends up in the value sent.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's OpenUDID, encrypted with encrypt.
     */
    public static String getMobileKeyEncrypt() {
        return encrypt(OpenUDID_manager.getOpenUDID());
    }
}
