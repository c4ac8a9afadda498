package com.aldelin.linkage.api.response;

/**
 * The service's reply inside a gateway response: success flag, error code and message, and the
 * payload in module.
 */
public class BaseJsonResponse<T> {

    public boolean success;
    public String errorCode;
    public String errorMessage;
    /**
     * The payload, whose type each call picks through T. It is null until set.
     */
    public T module;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getModule() {
        return module;
    }
}
