/*
 * Error handed to ResponseCallback.onError, holding a string code such as the client's -1000 to
 * -1004 and a description.
 */
package com.aldelin.mobilelibrary.b;

public class ApiException extends Throwable{
    protected String code;
    protected String description;
    protected int statusCode = 200;

    public ApiException(String code, String description) {
        this.code = code;
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
}
