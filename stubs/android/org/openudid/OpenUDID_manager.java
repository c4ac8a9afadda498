/*
 * Stand-in for the OpenUDID library's OpenUDID_manager (not served by any registry): gives an
 * identifier for this installation. Without a context to read or store one, it is a random
 * 128-bit value (32 lowercase hex digits) made once and kept for the life of the process.
 */
package org.openudid;

import java.security.SecureRandom;

public class OpenUDID_manager {

    private static String openUdid;

    /**
     * This never gives null, unlike the library's manager, which gives null until its
     * sync(context) has run.
     */
    public static synchronized String getOpenUDID() {
        if (openUdid == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder(32);
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            openUdid = hex.toString();
        }
        return openUdid;
    }
}
