/*
 * Base class for screens that host one WebView page and answer its commands. initUI builds the
 * view and publishes it as AccessServer.mWebView, then creates the wait dialog and the
 * DataSynCommit singleton. initData then wires the subclass listener into the JsJavaInvoke bridge,
 * hands the handler to the sync object, registers the download receiver and loads the start URL.
 * Values from setHandler and onSetUrl take effect in initData only if they are set before it runs.
 * Every answer to the page goes through callbackJs.
 */
package com.pelnolor.ssdl.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnolor.songxia.util.DealResult;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.datasyn.DataSynCommit;
import com.pelnolor.ssdl.gpslocation.GpsUtil;
import com.pelnolor.ssdl.i.CallBackInterface;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 网页通道基类：建 WebView，把 JsJavaInvoke 以 "JsJavaInvoke" 之名交给网页，
 * 并提供回调网页（window.SSDLJS）、等待框、消息和结果的公共方法；
 * FunctionActivity 的结果和文件下载完成（ACTION_DOWNLOADCOMPLETE）也在这里回给网页。
 */
public abstract class BaseChannelActivity extends BaseActivity {
	protected WebView wv;
	protected int themeColor;
	/**
	 * Consecutive repeats of the same URL are stored once. A size above one makes the back key go
	 * through the handler.
	 */
	protected List<String> loadHistoryUrls = new ArrayList<String>();
	protected CustomProgressDialog mDialog;
	protected DataSynCommit commit;
	protected GpsUtil baiduUtil = new GpsUtil();

	private JsJavaInvoke jsJavaInvoke = new JsJavaInvoke();
	/**
	 * The subclass handler that receives URLSTACK_BACK and the sendMessage messages. While it is
	 * null, the back key falls through to the default handling.
	 */
	private Handler mHandler;
	/**
	 * Stays null unless onSetUrl ran; in that case initData loads no page.
	 */
	private String mUrl;

	// 文件下载完成（DdxcDownLoadThread）时把本地路径回给网页
	private BroadcastReceiver downloadReceiver = null;

	/**
	 * 网页命令的监听者
	 */
	protected abstract CallBackInterface.JsCallJavaListener getJsCallJavaListener();

	@Override
	protected void initUI() {
		setContentView(R.layout.webview);
		wv = (WebView) findViewById(R.id.webview);
		// 记录加载过的地址，返回键按此回退
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A URL equal to the last one recorded is skipped. For example, reloading B after
				// A then B leaves the list as A, B rather than A, B, B.
				if (loadHistoryUrls.isEmpty() || !url.equals(loadHistoryUrls.get(loadHistoryUrls.size() - 1))) {
					loadHistoryUrls.add(url);
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		// This static reference is how DataSynCommit and GpsUtil reach the current page to answer
		// it.
		AccessServer.mWebView = wv;
		// Filled only when empty, so a context already stored is kept.
		if (AccessServer.sysContext == null) {
			AccessServer.sysContext = getApplicationContext();
		}
		mDialog = new CustomProgressDialog(this, R.style.CustomProgressDialog);
		commit = DataSynCommit.getInstance(getApplicationContext());
	}

	@Override
	protected void initData() {
		// The listener is set before the bridge is exposed and before the page loads, so the
		// page's commands find a receiver.
		jsJavaInvoke.setJsCallJavaListener(getJsCallJavaListener());
		wv.addJavascriptInterface(jsJavaInvoke, "JsJavaInvoke");
		// Passes the handler held at this moment; a later setHandler does not reach DataSynCommit.
		// Because DataSynCommit is a singleton, the screen that ran initData last gets the
		// end-of-sync messages.
		commit.setHandler(mHandler);
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The download broadcast carries sign and LocalPath, and the local path goes
				// straight back to the page as the answer.
				callbackJs(intent.getStringExtra("sign"), intent.getStringExtra("LocalPath"));
			}
		};
		// onDestroy unregisters this receiver, and its null check there covers a screen destroyed
		// before initData ran.
		registerReceiver(downloadReceiver, new IntentFilter("ACTION_DOWNLOADCOMPLETE"));
		if (mUrl != null) {
			jsJavaInvoke.loadMain(wv, mUrl);
		}
	}

	/**
	 * 记下首页地址（前缀 + 授权文件ID + 页面），initData 时加载
	 */
	protected void onSetUrl(String prefix, String warrantFileId, String page) {
		// Plain concatenation with nothing inserted between the parts. For example, "a/" + "7" +
		// "/b.html" gives "a/7/b.html".
		mUrl = prefix + warrantFileId + page;
	}

	/**
	 * 设置主题色，并存入 "themeColor" 供图表使用
	 */
	protected void setThemeColor(int color) {
		themeColor = color;
		MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("themeColor", color);
	}

	protected void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * 发消息给 setHandler 设的 handler，obj 为 sign
	 */
	protected void sendMessage(int what, String sign) {
		if (mHandler != null) {
			// obtainMessage places the sign in msg.obj for the handler to read.
			mHandler.obtainMessage(what, sign).sendToTarget();
		}
	}

	protected void sendMessage(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}

	protected void showDialog(String msg) {
		// Shows the dialog only when it is hidden, so a second call while it is showing keeps the
		// first text.
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
			mDialog.setMText(msg);
		}
	}

	protected void disMissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * 把结果返回给网页 window.SSDLJS.ReceiveCallBack(sign, params)
	 */
	protected void callbackJs(final String sign, final String params) {
		// Callers may run on any thread, such as JavaScript bridge threads, so the WebView call is
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				jsJavaInvoke.CallBack(wv, sign, params);
			}
		});
	}

	/**
	 * 成功时返回 value，失败时返回 failMsg
	 */
	protected void callbackJs(String sign, boolean isSuccess, String value, String failMsg) {
		// For example, a failure sends failMsg as the whole answer, with no result wrapper.
		callbackJs(sign, isSuccess ? value : failMsg);
	}

	/**
	 * 以 {"Result":"0"/"1","DataValue":…,"value":…} 返回给网页
	 */
	protected void callBackJs_Result(String sign, boolean isSuccess, String dataValue, String value) {
		callbackJs(sign, ToolsUtils.resultJson(isSuccess, dataValue, value));
	}

	protected void callBackJs_Result(String sign, boolean isSuccess, JSONArray dataValue, String value) {
		callbackJs(sign, ToolsUtils.resultJson(isSuccess, dataValue, value));
	}

	/**
	 * 调用网页的 cmdName（window.SSDLJS.ReceiveInvoke），参数为结果 JSON
	 */
	protected void invokeJS_Result(String cmdName, String jsScript, boolean isSuccess, Object dataValue, String value,
			WebView webView) {
		String args = ToolsUtils.resultJson(isSuccess, dataValue, value);
		LogUtils.v("SSDL", args);
		// The page's reply to this invocation is discarded.
		CallBackInterface.BackHandle backhandle = new CallBackInterface.BackHandle() {
			@Override
			public void onBack(String args) {
			}
		};
		// Runs against the webView passed in, which need not be this screen's wv.
		jsJavaInvoke.Invoke(webView, cmdName, args, jsScript, backhandle);
	}

	/**
	 * 同步上传结果的处理
	 */
	public void processResult(String cmdName, MCResult result, String obj) {
		DealResult.processResult(cmdName, result, obj);
	}

	/**
	 * FunctionActivity（扫码、拍照、图库、选文件）的结果返回给网页
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the four FunctionActivity request codes are answered. Any other code, a cancel or
		// missing data sends nothing back to the page.
		if ((requestCode == AccessServer.Action_Scanner || requestCode == AccessServer.Action_Camera
				|| requestCode == AccessServer.Action_PhotoSelect || requestCode == AccessServer.Action_FileSelect)
				&& resultCode == RESULT_OK && data != null) {
			// FunctionActivity echoes requestSign, so the answer reaches the page call that
			// started it.
			callbackJs(data.getStringExtra("requestSign"), data.getStringExtra("result"));
		}
	}

	@Override
	protected void onDestroy() {
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 返回键：网页有上一页时回退（URLSTACK_BACK）
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With more than one recorded page and a handler set, the handler does the navigation.
		// Otherwise the default Activity handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && loadHistoryUrls.size() > 1 && mHandler != null) {
			sendMessage(AccessServer.URLSTACK_BACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
