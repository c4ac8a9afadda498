/*
 * Shows a modal progress dialog while a TimedRequest downloads an APK to a given path, then passes
 * the finished file to a callback or opens the system package installer. The constructor inflates
 * the layout, builds the dialog and registers a connectivity receiver. startDownload creates the
 * request with this object as its listener and shows the dialog. The request's callbacks update
 * the title, percentage text and buttons, and completion dismisses the dialog and unregisters the
 * receiver. The static instance field holds the most recently constructed dialog.
 */
package com.aldelin.linkage.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldelin.linkage.R;
import com.aldelin.linkage.dialog.CustomAlertDialog;
import com.aldelin.linkage.receiver.ConnectivityReceiver;
import com.aldelin.mobilelibrary.d.TimedRequest;
import com.aldelin.mobilelibrary.d.TimedRequestFactory;
import com.aldelin.mobilelibrary.d.TimingException;

import java.io.File;

public class ApkDownloadDialog implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener,
	TimedRequest.HttpMethod {
    private String url;
    private String filePath;
    private File apkFile;
    private Dialog dialog;
    private TimedRequest downloader;

    private ProgressBar progressBar;
    private TextView progressText;
    private Button actionButton, goOnButton;
    private Context context;
    private ConnectivityReceiver networkReceiver;
    private ApkReadyCallback callback;
    private boolean cancelable, hideProgressText;

    public ApkDownloadDialog(Context ctx, String url, String filePath) {
	// Defaults: not cancelable, no ApkReadyCallback, and the percentage text hidden.
	this(ctx, url, filePath, false, null, true);
    }

    public ApkDownloadDialog(Context ctx, String url, String filePath,
                             boolean cancelable, ApkReadyCallback callback, boolean hideProgressText) {
	this.url = url;
	this.filePath = filePath;
	this.context = ctx;
	// Each new dialog overwrites instance, so only the latest one can be reached through it;
	// nothing in this class clears it.
	instance = this;
	this.hideProgressText = hideProgressText;
	this.callback = callback;
	this.cancelable = cancelable;
	initDialog(ctx);
    }

    private void initDialog(Context ctx) {
	View view = LayoutInflater.from(ctx).inflate(
		R.layout.dialog_download_progress, null);

	progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
	progressText = (TextView) view
		.findViewById(R.id.download_progress_text);
	actionButton = (Button) view.findViewById(R.id.download_action_button);
	goOnButton = (Button)view.findViewById(R.id.download_action_button_go_on);
	actionButton.setOnClickListener(this);
	goOnButton.setOnClickListener(this);

	if(hideProgressText)
	    progressText.setVisibility(View.GONE);

	CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(ctx);
	builder.setTitle(R.string.update_on_running);
	builder.setCustomView(view);
	builder.setCancelable(cancelable);
	dialog = builder.create();

    // The receiver registered here is unregistered in onComplete.
    networkReceiver = new ConnectivityReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    this.context.registerReceiver(networkReceiver, filter);
    }

    private void installApk() {
	if (apkFile != null && apkFile.exists()) {
	    if (callback != null) {
		callback.onApkReady(apkFile);
	    } else if (Build.VERSION.SDK_INT>=24) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    Uri imageContentUri = FileProvider.getUriForFile(context, context.getPackageName()+ ".fileprovider", apkFile);
		    intent.setDataAndType(imageContentUri, "application/vnd.android.package-archive");
		    dialog.getContext().startActivity(intent);

	    } else {
		// Below API 24 a plain file URI is handed to the installer instead.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apkFile),
			"application/vnd.android.package-archive");
		dialog.getContext().startActivity(intent);
	    }
	}
    }

    // #################### public methods ################################

    public void startDownload() {
	// downloader stays null until this runs, and both buttons in onClick call methods on it, so
	// startDownload must come before any click.
	downloader = TimedRequestFactory.createTimedRequest(url, filePath, this);
	dialog.show();
    }

    @Override
    public void onStart(int totalSize) {
    }

    @Override
    public void onProgress(long currentSize, long totalSize, int currentEach) {
		// currentEach is used as a percentage: the bar gets the raw value, but the text is capped,
		// so 130 shows as "100%".
		progressBar.setProgress(currentEach);

		// setText resets the label on every update before append adds the number, so the text
		// never accumulates.
		progressText.setText(R.string.update_downloaded);
		int each = currentEach > 100 ? 100 : currentEach;
		progressText.append(each + "%");
    }

    @Override
    public void onFileSaved(File file, TimedRequest.Response response) {
    }

	public static ConnectivityReceiver.ConnectivityListener instance;
    @Override
    public void onError(TimingException ex) {
	// Showing the go-on button lets the user restart the request after a failure.
	dialog.setTitle(R.string.download_failed);
	goOnButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComplete(File file, TimedRequest.Response response) {
	// The file is stored before installApk because installApk, and later action-button clicks,
	// read apkFile rather than the parameter.
	apkFile = file;
	dialog.setTitle(R.string.update_complete);
	actionButton.setText(R.string.download_setup);
	installApk();

    dialog.dismiss();

    if(networkReceiver!=null){
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the exception is only logged.
        try {
            context.unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("tag", e.getMessage());
        }
    }

    }

    @Override
    public void onRunning(String filePath) {
	dialog.setTitle(R.string.update_on_running);
    }

    @Override
    public void onRetry(String filePath, long contentLength, long fetchedSize) {
	// A retry is presented to the user the same way as an error.
	dialog.setTitle(R.string.download_failed);
	goOnButton.setVisibility(View.VISIBLE);
    }

    // #################### onClick callback ################################

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.download_action_button:
	    if (dialog != null && dialog.isShowing()) {
		// Once a file has arrived, the action button installs it again; before that it resumes the
		// request. In both cases the dialog is then dismissed.
		if (apkFile != null) {
		    installApk();
		} else {
		    downloader.resume();
		}
		dialog.dismiss();
	    }
	    break;
	case R.id.download_action_button_go_on:
		downloader.start();
		// The go-on button stays hidden until onError or onRetry shows it again.
		v.setVisibility(View.GONE);
		break;
	}
    }

    // #################### callback ################################

    public static interface ApkReadyCallback {
	/**
	 * 回调方法中执行安装Apk
	 *
	 * @param apkFile
	 */
	public void onApkReady(File apkFile);
    }

}
