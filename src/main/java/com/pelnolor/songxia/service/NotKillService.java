/*
 * A started, unbound service that does nothing when started except ask the system to recreate it
 * after it is killed.
 */
package com.pelnolor.songxia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 不死服务：被系统杀掉后自动重启（START_STICKY）
 */
public class NotKillService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
