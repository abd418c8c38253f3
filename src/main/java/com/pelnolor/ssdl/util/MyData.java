/*
 * Keeps activities in one public static list for the whole process; add() appends, so an activity
 * added twice appears twice.
 */
package com.pelnolor.ssdl.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 管理器：打开的 Activity 都登记在这里
 */
public class MyData {

	public static List<Activity> activityList = new ArrayList<Activity>();

	/**
	 * 将此Activity加入管理器
	 */
	public static void add(Activity activity) {
		activityList.add(activity);
	}
}
