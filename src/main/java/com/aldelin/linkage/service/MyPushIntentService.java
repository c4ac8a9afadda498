/*
 * Receives custom push messages from the Umeng SDK, parses the JSON body into a UMessage and reads
 * its extra fields into a UMessageCustom. Messages whose messageVer is above 3 are only tracked as
 * dismissed. All other messages are forwarded, with their body, id and task_id, to the service
 * that handles the Umeng message handler action. Any parsing failure is logged and the message is
 * dropped.
 */
package com.aldelin.linkage.service;

import android.content.Context;
import android.content.Intent;

import com.aldelin.linkage.api.entity.UMessageCustom;
import com.umeng.common.message.Log;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {

	private static final String TAG = MyPushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);

		try {
			String jsonString = intent.getStringExtra("body");
			UMessage msg = new UMessage(new JSONObject(jsonString));

			UMessageCustom customEntity = new UMessageCustom(msg.extra);
			if (customEntity != null
					&& customEntity.messageVer > 3) {
				// 调用Tracker接口，对当前的自定义消息相关信息进行统计。
				UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
			} else {
				/**
				 *  执行默认操作 start
				 */
				Intent intent1 = new Intent();
				// setPackage keeps the intent inside this app, so only a service here that handles
				// the action receives it.
				intent1.setPackage(context.getPackageName());
				intent1.setAction("com.umeng.message.message.handler.action");
				intent1.putExtra("body", jsonString);
				intent1.putExtra("id", intent.getStringExtra("id"));
				intent1.putExtra("task_id", intent.getStringExtra("task_id"));
				context.startService(intent1);
                /**
                 *  执行默认操作 end
                 */
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
    }

}
