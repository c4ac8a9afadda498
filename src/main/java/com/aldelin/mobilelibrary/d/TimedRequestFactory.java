/*
 * Creates a TimedRequest for the given URL, path and method, and calls start() on it before
 * returning it.
 */
package com.aldelin.mobilelibrary.d;

public class TimedRequestFactory {
    public static TimedRequest createTimedRequest(String url, String path, TimedRequest.HttpMethod method) {
        TimedRequest request = new TimedRequest(url, path, method);
        request.start();
        return request;
    }
}
