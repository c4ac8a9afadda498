package com.aldelin.mobilelibrary.d;

import android.os.Handler;
import android.os.Looper;

import com.aldelin.mobilelibrary.b.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.ResponseBody;

/**
 * Downloads url into the directory path, as a file named by the last segment of the url, on a
 * background thread with the shared OkHttp client. Every callback runs on the main thread.
 * <p>
 * Order on success: onStart(String), [onResume], onStart(int), onRunning, onProgress...,
 * onFileSaved, onSuccess, onComplete, onFinish. On failure: onError, onStopped, onRetry.
 */
public class TimedRequest {

    /**
     * Shared by all instances; every callback reaches the main thread through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final String path;
    private final HttpMethod callback;
    private final File file;
    private Transfer current;

    public TimedRequest(String url, String path, HttpMethod callback) {
        this.url = url;
        this.path = path;
        this.callback = callback;
        // The name is everything after the last '/', query included: ".../a/b.apk?v=2" gives
        // "b.apk?v=2". A url without '/' is used whole.
        this.file = new File(path, url.substring(url.lastIndexOf('/') + 1));
    }

    /**
     * Downloads the whole file again. A transfer still running is cancelled first (onCancel).
     */
    public synchronized void start() {
        // Only one transfer is current; an unfinished one is cancelled before a new one replaces
        // it.
        if (current != null && !current.finished) {
            final Transfer old = current;
            // Same lock as in download(): either the call is already set and is cancelled here, or
            // download() sees the flag and never executes it.
            synchronized (old) {
                old.cancelled = true;
                if (old.call != null) {
                    old.call.cancel();
                }
            }
            // Posted directly, not through post(), which would drop it because this transfer is
            // now cancelled.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel(file, old.response);
                }
            });
        }
        execute(false);
    }

    /**
     * Continues from the length of the file already written (HTTP Range). Does nothing while a
     * transfer is running.
     */
    public synchronized void resume() {
        // Ignored while a transfer is unfinished; start() is the call that replaces a running one.
        if (current != null && !current.finished) {
            return;
        }
        execute(true);
    }

    private void execute(boolean resume) {
        // A replaced transfer's thread runs on until it sees its cancelled flag; post() drops its
        // queued events.
        current = new Transfer(resume);
        new Thread(current).start();
    }

    private void post(final Transfer transfer, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the event runs on the main thread, so events queued before a cancel
                // are dropped too.
                if (!transfer.cancelled) {
                    event.run();
                }
            }
        });
    }

    private void download(final Transfer transfer) {
        final long startTime = System.currentTimeMillis();
        final String filePath = file.getAbsolutePath();
        long offset = 0;
        long fetched = 0;
        long total = -1;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Only resume() keeps the bytes on disk; start() rewrites the file from byte 0.
            if (transfer.resume && file.exists()) {
                offset = file.length();
            }
            post(transfer, new Runnable() {
                @Override
                public void run() {
                    callback.onStart(filePath);
                }
            });

            Request.Builder builder = new Request.Builder().url(url);
            // No Range header when nothing is on disk, so an empty or missing file downloads
            // whole.
            if (offset > 0) {
                builder.header("Range", "bytes=" + offset + "-");
            }
            Call call = ApiClient.getClient().newCall(builder.build());
            synchronized (transfer) {
                if (transfer.cancelled) {
                    return;
                }
                transfer.call = call;
            }
            okhttp3.Response httpResponse = call.execute();
            try {
                // A non-2xx answer reaches the catch below as an IOException; the finally still
                // closes the response.
                if (!httpResponse.isSuccessful()) {
                    throw new IOException("Server error status code:" + httpResponse.code());
                }
                // Only a 206 answer continues the file; a full answer rewrites it from the start.
                boolean append = offset > 0 && httpResponse.code() == 206;
                if (!append) {
                    offset = 0;
                }
                ResponseBody body = httpResponse.body();
                long length = body.contentLength();
                // The content length counts only the bytes sent: 1000 bytes on disk plus a 206 of
                // 500 gives a total of 1500. An unknown length gives -1.
                total = length >= 0 ? offset + length : -1;
                transfer.response.statusCode = httpResponse.code();
                transfer.response.contentLength = total;

                final long totalSize = total;
                final long startPoint = offset;
                if (append) {
                    post(transfer, new Runnable() {
                        @Override
                        public void run() {
                            callback.onResume(filePath, totalSize, startPoint);
                        }
                    });
                }
                post(transfer, new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart((int) totalSize);
                        callback.onRunning(filePath);
                    }
                });

                // Counting from the offset reports progress on the whole file: 1200 of 1500 is 80.
                fetched = offset;
                int lastPercent = -1;
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // A cancelled transfer writes no more; the finally blocks close both
                        // streams and mark it finished.
                        if (transfer.cancelled) {
                            return;
                        }
                        out.write(buffer, 0, read);
                        fetched += read;
                        // With an unknown length the percent stays 0. An event goes out only when
                        // the percent changes, so a known length gives at most 101.
                        final int percent = total > 0 ? (int) (fetched * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            final long currentSize = fetched;
                            post(transfer, new Runnable() {
                                @Override
                                public void run() {
                                    callback.onProgress(currentSize, totalSize, percent);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                httpResponse.close();
            }

            // Runs only after the file and the response are closed, so the callbacks see the
            // complete file.
            post(transfer, new Runnable() {
                @Override
                public void run() {
                    callback.onFileSaved(file, transfer.response);
                    callback.onSuccess(file, transfer.response);
                    callback.onComplete(file, transfer.response);
                    callback.onFinish(file, transfer.response);
                }
            });
        } catch (Exception e) {
            // Cancelling makes execute or the read fail; that failure is not reported.
            if (transfer.cancelled) {
                return;
            }
            final TimingException exception = new TimingException(e);
            exception.setStartTime(startTime);
            exception.setEndTime(System.currentTimeMillis());
            // currentSize includes the bytes that were on disk before a resume.
            final long currentSize = fetched;
            final long totalSize = total;
            post(transfer, new Runnable() {
                @Override
                public void run() {
                    callback.onError(exception);
                    callback.onStopped(filePath, currentSize, totalSize);
                    callback.onRetry(filePath, totalSize, currentSize);
                }
            });
        } finally {
            // Set on every path, cancellation included, after the last event is queued. start()
            // and resume() read it.
            transfer.finished = true;
        }
    }

    /**
     * One download attempt. The download thread and the callers of start() and resume() share its
     * volatile flags; call is guarded by the transfer's own lock.
     */
    private class Transfer implements Runnable {
        final boolean resume;
        final Response response = new Response();
        volatile boolean cancelled;
        volatile boolean finished;
        Call call;

        Transfer(boolean resume) {
            this.resume = resume;
        }

        @Override
        public void run() {
            download(this);
        }
    }

    /**
     * What the server answered: the HTTP status and the full file length (-1 when unknown).
     */
    public static class Response {
        public int statusCode;
        public long contentLength = -1;
    }

    /**
     * Download callbacks, all run on the main thread; implement only the ones needed.
     */
    public interface HttpMethod {
        /** The transfer begins; filePath is the file being written. */
        default void onStart(String filePath) {
        }

        /** The server answered; totalSize is the full file length, -1 when unknown. */
        default void onStart(int totalSize) {
        }

        /** resume() continues the file from startPoint bytes. */
        default void onResume(String filePath, long totalSize, long startPoint) {
        }

        /** Data is being received. */
        default void onRunning(String filePath) {
        }

        /** percent is 0..100, or 0 when the length is unknown. */
        default void onProgress(long currentSize, long totalSize, int percent) {
        }

        default void onFileSaved(File file, Response response) {
        }

        default void onSuccess(File file, Response response) {
        }

        default void onComplete(File file, Response response) {
        }

        default void onFinish(File file, Response response) {
        }

        /** start() was called again while this transfer was running. */
        default void onCancel(File file, Response response) {
        }

        default void onError(TimingException exception) {
        }

        /** The transfer stopped after a failure at currentSize bytes. */
        default void onStopped(String filePath, long currentSize, long totalSize) {
        }

        /** After a failure: resume() can continue from currentSize bytes. */
        default void onRetry(String filePath, long totalSize, long currentSize) {
        }
    }
}
