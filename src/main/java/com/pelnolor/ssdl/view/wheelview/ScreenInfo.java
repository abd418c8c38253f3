/*
 * Reads the display height from the activity's resources on every call rather than storing it.
 */
package com.pelnolor.ssdl.view.wheelview;

import android.app.Activity;

/**
 * 屏幕尺寸
 */
public class ScreenInfo {

	private Activity activity;

	public ScreenInfo(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 屏幕高度（像素）
	 */
	public int getHeight() {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}
}
