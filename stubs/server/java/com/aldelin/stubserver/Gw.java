// Stand-in for the app's real server (which can't be had here): a gateway error.
package com.aldelin.stubserver;

/** Gateway error: success:false, errorInfo{errorCode, errorMsg} (codes as the app's GatewayError). */
final class Gw extends RuntimeException {
    final String code;

    Gw(String code, String message) {
        super(message);
        this.code = code;
    }
}
