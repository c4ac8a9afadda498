/*
 * Started service that takes one location fix from the Baidu LocationClient, converts it from bd09
 * to WGS-84, and asks the server which area that point falls in. If the app still has no
 * department number when the answer arrives, the returned area is stored and an AreaChangedEvent
 * is posted. The service then stops itself whether the request succeeded or failed. The locating
 * flag, cleared in onDestroy and onLowMemory, makes any fix that arrives after that get ignored.
 */
package com.aldelin.linkage.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.aldelin.linkage.App;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.AreaSpecialEntity;
import com.aldelin.linkage.api.entity.Gps;
import com.aldelin.linkage.api.response.AreaSpecialResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.event.AreaChangedEvent;
import com.aldelin.linkage.util.GpsConverter;
import com.aldelin.mobilelibrary.b.ApiException;

import org.greenrobot.eventbus.EventBus;

public class EnterService extends Service {

	private LocationClient locationClient;

	private boolean locating = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		locating = false;
		stopLocation();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		locating = false;
		stopLocation();
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startLocation();
		return super.onStartCommand(intent, flags, startId);
	}

	private void startLocation() {
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (!locating || location == null) {
					return;
				}
				// Stopping after the first usable fix makes this a one-shot lookup.
				stopLocation();
				Gps gps = GpsConverter.bd09ToWgs84(location.getLatitude(), location.getLongitude());
				uploadLocation(gps.getWgLon(), gps.getWgLat());
			}
		});

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// A scan span of 0 asks for a single location rather than periodic updates.
		option.setScanSpan(0);
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.start();
	}

	private void uploadLocation(double lon, double lat) {
		ClueApi.loadAreaCapture(null, lon, lat, new GatewayCallback<AreaSpecialResponse>() {

			@Override
			public void handleResponse(AreaSpecialResponse result) {
				if (result.isSuccess()) {
					App app = App.getInstance();
					AreaSpecialEntity entity = result.response.getModule();
					// The department number is checked again when the response arrives, so an area
					// that is already set is never overwritten.
					if (TextUtils.isEmpty(app.getAreaEntity().departmentNo) && entity != null) {
						app.setArea(entity, true);
						EventBus.getDefault().post(new AreaChangedEvent());
					}
				}
				// One response ends the service; onDestroy then stops the location client if it is
				// still running.
				stopSelf();
			}

			@Override
			public void onError(ApiException exception) {
				super.onError(exception);
				stopSelf();
			}
		});
	}

	private void stopLocation() {
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
	}
}
