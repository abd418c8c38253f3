/*
 * Sets up the push SDK and the app's storage folders when the process starts, and owns one
 * periodic data-sync timer shared through static fields. onCreate fills AccessServer's static path
 * fields with folders under the SD card root, so code that reads those paths relies on it having
 * run first. startMsgTimer and stopMsgTimer are paired through isMsgTimerTaskStarted: a second
 * start is ignored until a stop clears the flag. getInstance lazily builds one MCApp and stores
 * the context of that first call, if it is non-null.
 */
package com.pelnolor.songxia.activity;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.datasyn.DataSynTimerTask;
import com.pelnolor.ssdl.util.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class MCApp extends Application {
	public static Context mContext;
	private static MCApp mInstance = null;

	/**
	 * Static, so the timer, its task and the started flag are shared by every caller of
	 * startMsgTimer and stopMsgTimer.
	 */
	public static Timer msgTimer = null;
	public static DataSynTimerTask msgTimerTask = null;
	public static boolean isMsgTimerTaskStarted = false;

	/**
	 * Period in milliseconds for scheduleAtFixedRate: 150000 ms is one sync every 2.5 minutes.
	 */
	public int MSG_RATE = 150000;

	// 推送标签集合
	public Set<String> set = new HashSet<String>();

	public void onCreate() {
		LogUtils.v("SSDL", "推送初始化");
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		// Every folder path but the root ends with "/", so callers can append a file name
		// directly.
		AccessServer.path = AccessServer.getSDCardPath() + "/" + "MC_SSDLSongXia";
		AccessServer.WHdbPath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCDB/";// 数据库位置
		AccessServer.WHFilePath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCFile/";// 文件位置
		AccessServer.WHImagePath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCImage/";// 图片位置
		AccessServer.WHOrderPath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCOrder/";// 工单数据位置
		AccessServer.WHAPKPath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCApk/";// apk下载位置
		AccessServer.WHDEBUGPath = AccessServer.getSDCardPath() + "/"
				+ "MC_SSDLSongXia/MCCDebug/";// debug位置
		super.onCreate();
	}

	public static MCApp getInstance(Context context) {
		// Only the first call builds the instance and saves its context; later calls return that
		// instance and ignore their argument.
		if (mInstance == null) {
			mInstance = new MCApp();
			if (context != null) {
				mContext = context;
				inital();
			}
		}
		return mInstance;
	}

	private static void inital() {

	}


	// 启动同步定时任务
	public void startMsgTimer(Context context) {
		// Guards against scheduling a second task while one runs; the flag is set before
		// scheduling and cleared only by stopMsgTimer.
		if (!isMsgTimerTaskStarted) {
			isMsgTimerTaskStarted = true;

			// A new Timer is made on each start because stopMsgTimer cancels the old one, and a
			// cancelled Timer rejects new tasks.
			msgTimer = new Timer();
			if (msgTimer != null) {
				// 消息监听处理
				if (msgTimerTask != null) {
					msgTimerTask.cancel();
				}
				// A TimerTask can be scheduled only once, so each start builds a fresh
				// DataSynTimerTask after cancelling any earlier one.
				msgTimerTask = new DataSynTimerTask(context);
				// The first sync runs at once (delay 0), then every MSG_RATE ms.
				msgTimer.scheduleAtFixedRate(msgTimerTask, 0, MSG_RATE);
			}

		}
	}

	// 停止同步定时任务
	public void stopMsgTimer() {
		if (isMsgTimerTaskStarted) {
			isMsgTimerTaskStarted = false;

			if (msgTimerTask != null) {
				msgTimerTask.cancel();
			}

			if (msgTimer != null) {
				msgTimer.cancel();
			}

		}

	}

}
