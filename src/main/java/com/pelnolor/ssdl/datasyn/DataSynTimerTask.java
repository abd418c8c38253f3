/*
 * A TimerTask that runs one sync on the timer's thread each time it fires, and skips the run when
 * there is no network.
 */
package com.pelnolor.ssdl.datasyn;

import android.content.Context;

import com.pelnolor.ssdl.AccessServer;

import java.util.TimerTask;

/**
 * 定时同步：有网络时上传待上传的数据
 */
public class DataSynTimerTask extends TimerTask {
	private Context mCtx;

	public DataSynTimerTask(Context context) {
		mCtx = context;
	}

	@Override
	public void run() {
		if (AccessServer.isNetwork(mCtx)) {
			DataSynCommit.getInstance(mCtx).dataCommit();
		}
	}
}
