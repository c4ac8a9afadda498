// Stand-in for the app's real server (which can't be had here): a business error.
package com.aldelin.stubserver;

/** Business error: success:true, response.success:false with errorCode and errorMessage. */
final class Biz extends RuntimeException {
    static final String SESSION = "IOE100-01";
    final String code;

    Biz(String message) {
        this("E400", message);
    }

    Biz(String code, String message) {
        super(message);
        this.code = code;
    }
}
