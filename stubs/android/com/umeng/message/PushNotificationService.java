/*
 * Stand-in for the Umeng push SDK's message handler service (not served by any registry): the
 * service for the action "com.umeng.message.message.handler.action", to which the app's push
 * service forwards a message (extra "body", the message's JSON). It shows the message's title and
 * text as a notification under the app's icon.
 */
package com.umeng.message;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.umeng.common.message.Log;
import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService extends IntentService {

    private static final String TAG = PushNotificationService.class.getName();
    private static final String CHANNEL_ID = "push";

    public PushNotificationService() {
        super("PushNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        UMessage message;
        try {
            message = new UMessage(new JSONObject(intent.getStringExtra("body")));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(message.msg_id == null ? 0 : message.msg_id.hashCode(),
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(message.title)
                        .setContentText(message.text)
                        .setAutoCancel(true)
                        .build());
    }
}
