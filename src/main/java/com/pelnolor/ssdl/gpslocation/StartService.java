/*
 * A background service that keeps the latest device coordinates in preferences. It saves the last
 * known fix when created, then each update from the best enabled provider until it is destroyed.
 * With no enabled provider at creation it registers nothing and stores nothing.
 */
package com.pelnolor.ssdl.gpslocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnolor.ssdl.util.MyPreferencesHelper;

/**
 * 定位服务：持续接收位置更新，把最新经纬度存入 "strlon"/"strlat"。
 */
public class StartService extends Service {
	private LocationManager lm;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			savePosition(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getBestProvider(new Criteria(), true);
		if (provider != null) {
			savePosition(lm.getLastKnownLocation(provider));
			// 每分钟最多一次
			lm.requestLocationUpdates(provider, 60 * 1000, 0, listener);
		}
	}

	@Override
	public void onDestroy() {
		lm.removeUpdates(listener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void savePosition(Location location) {
		// A null fix, such as no cached location, leaves the stored values unchanged.
		if (location != null) {
			MyPreferencesHelper helper = MyPreferencesHelper.getInstance(getApplicationContext());
			helper.setUpString("strlon", String.valueOf(location.getLongitude()));
			helper.setUpString("strlat", String.valueOf(location.getLatitude()));
		}
	}
}
