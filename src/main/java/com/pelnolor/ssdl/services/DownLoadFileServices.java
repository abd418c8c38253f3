/*
 * A started service that runs file downloads through two threads. ACTION_START records the
 * caller's sign, clears the shared pause flag and starts InitDownLoadThread. That thread's what=0
 * message makes the handler resume from the first stored ThreadInfo for the URL, or create one
 * spanning the whole file, and then start DdxcDownLoadThread with that sign. ACTION_STOP only
 * raises the pause flag.
 */
package com.pelnolor.ssdl.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.FileInfo;
import com.pelnolor.ssdl.bean.ThreadInfo;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.thread.DdxcDownLoadThread;
import com.pelnolor.ssdl.thread.InitDownLoadThread;

import java.util.List;

/**
 * 文件下载服务：ACTION_START 先取文件长度（InitDownLoadThread），再按 ThreadInfo 记录断点续传
 * （DdxcDownLoadThread）；ACTION_STOP 暂停，进度留在 ThreadInfo 表里。
 */
public class DownLoadFileServices extends Service {
	/** 下载文件存放目录 */
	public static String DOWNLOADPATH = null;
	/**
	 * Holds only the sign of the latest start; the handler reads it once the length arrives.
	 */
	private String sign;

	// InitDownLoadThread 取到长度后发 what=0，obj=FileInfo
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				FileInfo fileInfo = (FileInfo) msg.obj;
				List<ThreadInfo> threads = DBService.getInstance().getThreads(fileInfo.getUrl());
				ThreadInfo threadInfo;
				if (threads != null && threads.size() > 0) {
					// Only the first stored row is used, so each file downloads on a single
					// thread.
					threadInfo = threads.get(0);// 接着上次的进度
				} else {
					threadInfo = new ThreadInfo();
					threadInfo.setId("0");
					threadInfo.setUrl(fileInfo.getUrl());
					threadInfo.setStart(0);
					// A fresh range runs from 0 to the length found by InitDownLoadThread.
					threadInfo.setEnd(fileInfo.getLength());
					threadInfo.setFinished(0);
				}
				new DdxcDownLoadThread(threadInfo, fileInfo, DownLoadFileServices.this, DBService.getInstance(), sign)
						.start();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Set when the service is created, before any start command is handled.
		DOWNLOADPATH = AccessServer.path + "/MCCDownLoad/";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("ACTION_START".equals(intent.getAction())) {
				FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
				sign = intent.getStringExtra("sign");
				// The flag is static, so clearing it affects every DdxcDownLoadThread, not only
				// the new one.
				DdxcDownLoadThread.isPause = false;
				new InitDownLoadThread(fileInfo, handler).start();
			} else if ("ACTION_STOP".equals(intent.getAction())) {
				DdxcDownLoadThread.isPause = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
