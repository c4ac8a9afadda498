/*
 * Wraps the result of one gateway call. When success is true, the typed body in response supplies
 * the error details and status. Otherwise errorInfo supplies the error.
 */
package com.aldelin.linkage.api.response;

public class BaseGatewayResponse<T> implements GatewayResult {

    public GatewayError errorInfo;//调用网关出错时，存这里。
    public BaseJsonResponse<T> response;
    public boolean success;//通过调用网关，标志是否从网关得到返回。

    @Override
    public String getErrorCode(){
        return success ? response.getErrorCode() : errorInfo.errorCode;
    }

    public String getErrorMessage(){
        return success ? response.getErrorMessage() : errorInfo.errorMsg;
    }

    @Override
    public boolean isSuccess() {
        // True only when the gateway replied and the body itself reports success.
        return success && response.isSuccess();
    }
}
