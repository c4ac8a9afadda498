/*
 * On each connectivity broadcast that finds a network available, posts an empty Blank event on the
 * default EventBus. If the app's area still has no department number, it also starts EnterService
 * to look up the area.
 */
package com.aldelin.linkage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.aldelin.linkage.App;
import com.aldelin.linkage.event.Blank;
import com.aldelin.linkage.service.EnterService;
import com.aldelin.mobilelibrary.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		App app = App.getInstance();
		if (NetworkUtil.isNetworkAvailable(app)) {
			EventBus.getDefault().post(new Blank());

			if (TextUtils.isEmpty(app.getAreaEntity().departmentNo)) {
				app.startService(new Intent(app, EnterService.class));
			}
		}
	}
}
