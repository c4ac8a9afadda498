/*
 * Describes one request: subclasses build the OkHttp request, parse its response into T and supply
 * the callback. The client fills in the activity, dialog and call fields while the request runs.
 */
package com.aldelin.mobilelibrary.b;

import android.app.Activity;
import android.app.Dialog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class RequestTask <T> {
    public Activity activity;
    public Dialog dialog;
    public Call call;

    public abstract ResponseCallback<T> getCallback();

    public enum HttpMethod {
        GET,
        POST,
        HEAD
    }

    public abstract Request buildRequest();
    public abstract T parseResponse(Response response) throws IOException;
}
