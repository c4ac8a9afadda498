package com.aldelin.linkage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldelin.linkage.widget.ApkDownloadDialog;

/**
 * Registered for CONNECTIVITY_CHANGE while the update download runs; passes the new network state
 * to the listener held in ApkDownloadDialog.instance.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Network type reported when no network is connected.
     */
    public static final int TYPE_NONE = -1;

    /**
     * Told of each connectivity change.
     */
    public interface ConnectivityListener {
        /**
         * networkType is the ConnectivityManager type of the connected network (TYPE_WIFI,
         * TYPE_MOBILE, ...), or TYPE_NONE when the network is disconnected.
         */
        void onStart(int networkType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Does nothing while no download dialog is held in instance.
        ConnectivityListener listener = ApkDownloadDialog.instance;
        if (listener != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // null when no network is active.
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A network that exists but isn't connected is also reported as TYPE_NONE.
            listener.onStart(info != null && info.isConnected() ? info.getType() : TYPE_NONE);
        }
    }
}
