/*
 * Answers one location request from the page. startGpsService takes the best enabled provider.
 * With no provider, or when a cached fix exists, it posts the answer to the main looper; otherwise
 * it waits for one update on the main looper. answer reads the sign field only when it runs, which
 * is why setSign may follow the start call.
 */
package com.pelnolor.ssdl.gpslocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.ToolsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页的定位命令：用系统 LocationManager 取最近位置（没有就等一次定位），
 * 以 {"Result":"0","DataValue":{"Longitude","Latitude"},"value":""} 回给 setSign 设的 sign。
 */
public class GpsUtil {
	private String sign;
	private Handler handler = new Handler(Looper.getMainLooper());
	private JsJavaInvoke jsJavaInvoke = new JsJavaInvoke();

	/**
	 * 开始定位；结果在主线程稍后返回，所以紧接着调用 setSign 即可
	 */
	public void startGpsService(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The true argument limits the choice to enabled providers; the result is null when none
		// is on.
		String provider = lm.getBestProvider(new Criteria(), true);
		// 没有可用的定位方式时以 null 回答（定位失败）
		final Location last = provider == null ? null : lm.getLastKnownLocation(provider);
		if (provider == null || last != null) {
			// Even an immediate answer is posted rather than run inline, so a setSign call made
			// right after start is seen.
			handler.post(new Runnable() {
				@Override
				public void run() {
					answer(last);
				}
			});
		} else {
			// Asks for exactly one fix, delivered on the main looper, after which the listener
			// gets no more updates.
			lm.requestSingleUpdate(provider, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					answer(location);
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
			}, Looper.getMainLooper());
		}
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	private void answer(Location location) {
		// A null location, from no provider or no fix, becomes an error answer for the page.
		if (location == null) {
			jsJavaInvoke.CallBack(AccessServer.mWebView, sign, ToolsUtils.geneExcepJson("定位失败，请打开定位服务"));
			return;
		}
		JSONObject point = new JSONObject();
		try {
			// Coordinates are sent as decimal strings, not numbers.
			point.put("Longitude", String.valueOf(location.getLongitude()));
			point.put("Latitude", String.valueOf(location.getLatitude()));
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.getMessage());
		}
		jsJavaInvoke.CallBack(AccessServer.mWebView, sign, ToolsUtils.resultJson(true, point, ""));
	}
}
