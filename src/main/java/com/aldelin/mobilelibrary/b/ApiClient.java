/*
 * Runs HTTP requests described by RequestTask objects on one shared OkHttp client, optionally
 * behind a loading dialog. fetch and fetchWithDialogOptions hand the task to a fixed thread pool,
 * where enqueueCall builds the request and queues it on the client. OkHttp's callback thread then
 * parses the response and runs onParsed. Results or coded errors are posted to the main thread,
 * which dismisses the dialog before calling the callback. The client, its TLS setup, the timeouts
 * and each task's call, dialog and activity fields are state that these static methods share.
 */
package com.aldelin.mobilelibrary.b;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonParseException;
import com.aldelin.mobilelibrary.e.LogUtils;
import com.aldelin.mobilelibrary.widget.LoadingDialog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class ApiClient {
    /**
     * Timeouts in seconds, read only when the client is first built.
     */
    private static int connectTimeout = 60;
    private static int readTimeout = 60;
    private static OkHttpClient client;

    public static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    private static Interceptor interceptor;

    private static SSLSocketFactory sslSocketFactory;

    private static X509TrustManager trustManager;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Pool size is one more than the core count, e.g. five threads on a four-core device. Pool
     * threads only build and enqueue requests, since OkHttp runs the network I/O on its own
     * threads.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(cpuCount + 1);
    /**
     * Bound to the main looper so dialog dismissal and all callback delivery except onParsed run
     * on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only cancelable dialogs get a cancel listener. It dismisses the dialog and cancels
     * task.call, but task.call is set only once enqueueCall runs on the pool, so a cancel before
     * that finds it null. A cancelled call ends in onFailure, so the callback then receives the
     * -1000 error.
     */
    private static Dialog buildDialog(final Activity activity, final RequestTask task, boolean cancelable) {
        Dialog dialog = new LoadingDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        if (cancelable) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (task.call != null) {
                        task.call.cancel();
                    }
                }
            });
        }
        return dialog;
    }

    /**
     * Builds the client lazily on first use. The second null check inside the class lock keeps two
     * threads from both building it.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (ApiClient.class) {
                if (client == null) {
                    buildClient();
                }
            }
        }
        return client;
    }

    /**
     * Starts the task with no dialog; callbacks still arrive on the main thread.
     */
    public static void fetch(final RequestTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueCall(task);
            }
        });
    }

    /**
     * Same as fetchWithDialogOptions with a cancelable dialog.
     */
    public static void createDialog(RequestTask task, Activity activity, boolean needLoadingDlg) {
        fetchWithDialogOptions(task, activity, needLoadingDlg, true);
    }

    public static void fetchWithDialogOptions(final RequestTask task , Activity activity, boolean needLoadingDlg, boolean cancelable) {

        // The dialog and the task's activity are set only when a dialog is asked for and the
        // activity is not finishing. Otherwise the request runs without one and task.dialog keeps
        // whatever it held.
        if (activity != null && !activity.isFinishing() && needLoadingDlg) {
            task.activity = activity;
            task.dialog = buildDialog(activity, task, cancelable);
            task.dialog.show();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueCall(task);
            }
        });
    }

    private static void buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        builder.readTimeout(readTimeout, TimeUnit.SECONDS);
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        // Must run before the trust manager check below, because createSslSocketFactory is what
        // sets trustManager. If it fails, both stay null and the builder keeps OkHttp's default
        // TLS setup.
        if (sslSocketFactory == null) {
            sslSocketFactory = createSslSocketFactory();
        }
        if (sslSocketFactory != null && trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }
        // Connection failures are not retried by the client, so they reach onFailure and surface
        // as -1000 errors.
        builder.retryOnConnectionFailure(false);

        client = builder.build();
    }




    private static void deliverSuccess(final RequestTask task, final Object result, final ResponseCallback callback) {
        // Posts nothing when there is neither a callback to call nor a dialog to dismiss.
        if (callback != null || task.dialog != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed only while it is showing and its activity is not
                    // finishing.
                    if (task.dialog != null && task.dialog.isShowing() && task.activity != null &&  !task.activity.isFinishing()) {
                        task.dialog.dismiss();
                    }
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }

    private static void deliverError(final RequestTask task, final String errorCode, final String errorMsg, final ResponseCallback callback) {
        if (callback != null || task.dialog != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (task.dialog != null && task.dialog.isShowing() && task.activity != null && !task.activity.isFinishing()) {
                        task.dialog.dismiss();
                    }

                    if (callback == null) {
                        return;
                    }

                    // With debugging on, the caller sees the real code and message. With it off,
                    // the code is kept but the message is replaced by a fixed generic text.
                    if (DebugSwitch.isEnabled()) {
                        callback.onError(new ApiException(errorCode, errorMsg));
                    } else {
                        callback.onError(new ApiException(errorCode, "网络错误，请稍后重试!"));
                    }
                }
            });
        }
    }

    private static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try
        {
            // Uses the platform's default trust store (a null KeyStore) and the first X509 trust
            // manager it offers. Any exception along the way leaves the returned factory null.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager tm = null;
            for (TrustManager candidate : tmf.getTrustManagers()) {
                if (candidate instanceof X509TrustManager) {
                    tm = (X509TrustManager) candidate;
                    break;
                }
            }
            if (tm != null) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]
                        { tm }, new SecureRandom());

                ssfFactory = sc.getSocketFactory();
                trustManager = tm;
            }
        }
        catch (Exception e)
        {
        }

        return ssfFactory;
    }

    private static void enqueueCall(final RequestTask task) {
        // Runs on a pool thread, so buildRequest executes there. The call is stored before
        // enqueueing so that the dialog's cancel listener can reach it.
        task.call = getClient().newCall(task.buildRequest());
        task.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1000 covers transport failures and cancellations; the URL and exception message
                // are logged only in debug mode.
                deliverError(task, "-1000", "网络错误", task.getCallback());

                if (DebugSwitch.isEnabled()) {
                    String error = String.format("API url=%1$s , Error:%2$s", call.request().url().toString(), e.getMessage());
                    LogUtils.log("API", error);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any non-2xx status becomes -1002 and the body is not parsed.
                if (!response.isSuccessful()) {
                    deliverError(task, "-1002", "Server error status code:" + response.code() , task.getCallback());
                    if (DebugSwitch.isEnabled()) {
                        String log = String.format("API url=%1$s , Server error status code:%2$d:", call.request().url().toString(), response.code());
                        LogUtils.log("API", log);
                    }
                } else {
                    try {
                        // Parsing and onParsed run on OkHttp's callback thread, before onSuccess
                        // runs on the main thread. An exception thrown by onParsed is printed and
                        // does not stop delivery.
                        final Object result = task.parseResponse(response);
                        if (task.getCallback() != null) {
                            try {
                                task.getCallback().onParsed(result);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        deliverSuccess(task, result, task.getCallback());
                    } catch (JsonParseException e) {
                        deliverError(task, "-1003", "Json parse error", task.getCallback());
                        LogUtils.log("API", "Json解析错误:" + call.request().url().toString());
                        e.printStackTrace();
                    } catch (Throwable t) {
                        deliverError(task, "-1004", t.getMessage(), task.getCallback());
                        t.printStackTrace();
                    }
                }
            }

        });
    }
}
