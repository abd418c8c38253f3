/*
 * Wraps android.util.Log behind one static switch: each level method passes tag and message to the
 * matching Log call while printing is on, and returns -1 without logging once setPrintable(false)
 * has been called.
 */
package com.pelnolor.ssdl.util;

import android.util.Log;

/**
 *
 * 日志输出工具类
 *
 */
public final class LogUtils {

	private LogUtils() {
	}
	// 日志输出开关
	private static boolean isPrint = true;

	/**
	 * 设置日志输出开关
	 *
	 * @param log
	 *            是否输出日志
	 */
	public static void setPrintable(boolean log) {
		isPrint = log;
	}

	/**
	 * 输出Verbose日志
	 *
	 * @param tag
	 *            输出地标
	 * @param msg
	 *            输出内容
	 */
	public static int v(String tag, String msg) {
		// Returns the Log call's own result when printing is on, so -1 marks a message that was
		// suppressed.
		return LogUtils.isPrint ? Log.v(tag, msg) : -1;
	}

	/**
	 * 输出Debugger日志
	 */
	public static int d(String tag, String msg) {
		return LogUtils.isPrint ? Log.d(tag, msg) : -1;
	}

	/**
	 * 输出Infomation日志
	 */
	public static int i(String tag, String msg) {
		return LogUtils.isPrint ? Log.i(tag, msg) : -1;
	}

	/**
	 * 输出Warning警告日志
	 */
	public static int w(String tag, String msg) {
		return LogUtils.isPrint ? Log.w(tag, msg) : -1;
	}

	/**
	 * 输出Error日志
	 */
	public static int e(String tag, String msg) {
		return LogUtils.isPrint ? Log.e(tag, msg) : -1;
	}
}
