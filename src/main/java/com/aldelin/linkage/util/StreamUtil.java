package com.aldelin.linkage.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class StreamUtil {

    /**
     * Closes the stream and ignores a failure to close; a null stream is skipped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; a runtime exception from close() still
                // propagates.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
