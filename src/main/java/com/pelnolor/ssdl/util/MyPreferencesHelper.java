/*
 * Wraps one SharedPreferences file behind a lazily created singleton. getInstance binds the file
 * the first time it gets a non-null context, and later callers may pass null. Every getter and
 * setter uses the bound file, so a context must reach getInstance or init before any of them is
 * called.
 */
package com.pelnolor.ssdl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 全应用共用的 SharedPreferences（文件名 "ssdl_share"）单例。
 * 缺少的键返回 ""、0、false；写入用 commit，写完即可读到。
 */
public class MyPreferencesHelper {

	private static final String SHARE_NAME = "ssdl_share";
	private static MyPreferencesHelper instance = null;
	private SharedPreferences share;

	private MyPreferencesHelper() {
	}

	/**
	 * context 可为 null（如 AccessServer.sysContext 尚未赋值），此时沿用已绑定的文件。
	 */
	public static synchronized MyPreferencesHelper getInstance(Context context) {
		if (instance == null) {
			instance = new MyPreferencesHelper();
		}
		// Binding happens here only once. A later context is ignored, which is why code that needs
		// to point at another application calls init directly.
		if (instance.share == null && context != null) {
			instance.init(context);
		}
		return instance;
	}

	/**
	 * 绑定到应用的偏好文件
	 */
	public void init(Context context) {
		// The application context keeps the singleton from holding on to an activity.
		share = context.getApplicationContext().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 清空全部键
	 */
	public boolean clearShare() {
		return share.edit().clear().commit();
	}

	public String getStringValue(String key) {
		return share.getString(key, "");
	}

	public int getIntValue(String key) {
		return share.getInt(key, 0);
	}

	public boolean getBoolValue(String key) {
		return share.getBoolean(key, false);
	}

	public boolean setUpString(String key, String value) {
		// commit writes synchronously and returns false if the write fails; the other setters work
		// the same way.
		return share.edit().putString(key, value).commit();
	}

	public boolean setUpInt(String key, int value) {
		return share.edit().putInt(key, value).commit();
	}

	public boolean setUpBool(String key, boolean value) {
		return share.edit().putBoolean(key, value).commit();
	}
}
