/*
 * Minimal contract for any response: an error code and a success flag.
 */
package com.aldelin.linkage.api.response;

public interface GatewayResult {
    String getErrorCode();

    boolean isSuccess();
}
