/*
 * Base activity that fixes a creation order for subclasses: their initUI and initData hooks run,
 * then a connectivity broadcast receiver is registered, and it is unregistered again in onDestroy.
 * Each connectivity broadcast becomes a call to refreshByNetworkChange with the current network
 * state, which subclasses override to refresh themselves. thisGoIntoTarget starts another activity
 * by its class.
 */
package com.pelnolor.ssdl.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.util.LogUtils;

/**
 * Activity基类
 */
public abstract class BaseActivity extends Activity {
	/**
	 * Set by registerNetReceiver in onCreate and passed to unregisterReceiver in onDestroy, so
	 * both calls act on the same instance.
	 */
	private NetReceiver mNetReceiver;
	
	/**
	 * 初始化UI
	 */
	protected abstract void initUI();

	/**
	 * 初始化Activity数据
	 */
	protected abstract void initData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		initUI();
		initData();
		registerNetReceiver();
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	@Override
	protected void onDestroy() {
		unRegisterMyReceiver();
		super.onDestroy();
	}
	/**
	 * 统一在基类处理Activity之间跳转方法
	 * @param targetClass    目标Activity的字节码
	 */
	protected void thisGoIntoTarget(Class<?> targetClass) {
		Intent intent = new Intent();
		intent.setClass(this, targetClass);
		startActivity(intent);
	}
	
	// 监听网络变化
	private void registerNetReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetReceiver = new NetReceiver();
		registerReceiver(mNetReceiver, filter);
	}
	
	private class NetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The network state is read fresh through AccessServer when the broadcast arrives, not
			// taken from the intent's extras.
			refreshByNetworkChange(AccessServer.isNetwork(context));
		}
		
	}
	
	private void unRegisterMyReceiver() {
		unregisterReceiver(mNetReceiver);
	}
	
	/**
	 * 当网络状态改变时，相应的刷新操作
	 */
	protected void refreshByNetworkChange (boolean isConnect) {
		LogUtils.e("SSDL", "基类网络变化" +isConnect);
	}
}
