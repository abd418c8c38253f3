/*
 * Main screen of the app. initUI starts a keep-alive service and the sync timer, loads the web
 * page for the warrant file saved in preferences, and registers a local receiver for push-dialog
 * broadcasts. initData binds the device IMEI as the push alias. Each push broadcast carries a JSON
 * "message" whose Tag chooses how a non-cancelable confirm dialog is filled; for WORKORDER the OK
 * button starts DownDataThread with the inherited handler. onDestroy reverses initUI by stopping
 * the service and timer and unregistering the receiver.
 */
package com.pelnolor.songxia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.service.NotKillService;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.activity.ChannelActivity;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.thread.DownDataThread;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyData;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomDialogConfirm;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ChannelActivity {
	private MyPushShowDialogReceiver receiver_push;
	private Intent serviceIntent;

	protected void initUI() {
		LogUtils.v("SSDL", "initUI---MainActivity");
		MyData.add(this);


		// 启动不死服务
		serviceIntent = new Intent(MainActivity.this, NotKillService.class);
		startService(serviceIntent);
		// 启动同步定时任务
		MCApp.getInstance(getApplicationContext()).startMsgTimer(getApplicationContext());

		// This is the ID SelectWarrentFileActivity saves under the same "warrantfileID" key.
		String warrantfileID = MyPreferencesHelper.getInstance(
				getApplicationContext()).getStringValue("warrantfileID");
		LogUtils.v("SSDL", "授权文件ID：" + warrantfileID);

		// 获取sdcard的路径：外存卡
		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		Log.e("sdcardPath", sdcardPath);
		onSetUrl("file://" + sdcardPath + "/MC_SSDLSongXia/MCCFile/", warrantfileID,
				"/Panasonic/index.html");
		LogUtils.v("SSDL", "MainActivity webview是否为空：" + AccessServer.mWebView);
		// 设置主页面颜色
		setThemeColor(getResources().getColor(R.color.bg_blue));

		// Registered through LocalBroadcastManager, so only in-process broadcasts sent the same
		// way reach it; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(AccessServer.PUSH_SHOWDIALOG);
		receiver_push = new MyPushShowDialogReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver_push,
				filter);
		LogUtils.v("SSDL", "注册接受推送广播成功。。。");
		super.initUI();
	}

	// 定义推送标签设置回调
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			// Results are only logged: 0 means success, 6002 a timeout, and nothing here retries
			// on any code.
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				LogUtils.v("SSDL", logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				LogUtils.v("SSDL", logs);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				LogUtils.v("SSDL", logs);
			}
		}

	};

	@Override
	protected void initData() {
		LogUtils.v("SSDL", "initData---MainActivity");

		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The IMEI is the push alias below; the shared tag set is cleared just before the call, so
		// each visit binds the alias with no tags.
		String Imei = telephonyManager.getDeviceId();
		LogUtils.v("SSDL", "imei:" + Imei);

		// 设置标签alias
		// 标签alias绑定
		MCApp.getInstance(getApplicationContext()).set.clear();
		// 每次进入主页面都先清除标签值
		// 设置alias和tags
		JPushInterface.setAliasAndTags(getApplicationContext(), Imei,
				MCApp.getInstance(getApplicationContext()).set, mAliasCallback);

		super.initData();
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopService(serviceIntent);
		MCApp.getInstance(getApplicationContext()).stopMsgTimer();
		if (receiver_push != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_push);
		}
		super.onDestroy();
	}

	// 消息通知对话框接收器
	class MyPushShowDialogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.v("SSDL", "收到推送广播消息、、、、");
			String action = intent.getAction();

			// A broadcast with no action is ignored before any dialog is built.
			if (action == null) {
				return;
			}
			if (action.equals(AccessServer.PUSH_SHOWDIALOG)) {
				final String message = intent.getStringExtra("message");
				String Tag = "";
				String msg = "";

				// The dialog is shown before the message is parsed; it cannot be cancelled and its
				// cancel button is hidden, so OK is its only button.
				final CustomDialogConfirm confirm = ToolsUtils.getConfirmDiloag(
						MainActivity.this,
						MainActivity.this.getResources()
								.getColor(R.color.bg_blue));
				confirm.setCanceledOnTouchOutside(false);
				confirm.setCancelable(false);
				confirm.show();
				confirm.title.setText("推送信息");
				confirm.cancel.setVisibility(View.GONE);
				try {
					// Reads Tag and, when present, Params.msg; e.g.
					// {"Tag":"Notice","Params":{"msg":"hi"}} gives Tag "Notice" and msg "hi". On
					// bad JSON both stay "", which matches none of the branches below.
					JSONObject obj = new JSONObject(message);
					if (obj != null && !obj.isNull("Tag")) {
						Tag = obj.getString("Tag");

						if (obj.has("Params")) {
							JSONObject jo = obj.getJSONObject("Params");
							msg = jo.getString("msg");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// 判断Tag是否是工单推送
				if (Tag != null && Tag.equals("WORKORDER")) {
					if (msg != null) {
						confirm.message.setText(msg);
					}

					confirm.ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 开启更新工单数据线程
							showDialog("正在加载");
							DownDataThread downDataThread = new DownDataThread(
									getApplicationContext(), handler, message);
							downDataThread.start();

							confirm.dismiss();
						}
					});

				} else if (Tag != null && Tag.equals("WAREHOUSE")) { // 判断Tag为调度推送
					// Parses the message again; a missing Params or OrderNo throws into the catch,
					// leaving the blanks in the text shown.
					String OrderNo = "";
					String Reservation = "";

					JSONObject obj;
					try {
						obj = new JSONObject(message);
						if (obj != null && !obj.isNull("Tag")) {
							JSONObject jo = obj.getJSONObject("Params");
							if (jo != null && jo.length() > 0) {
								OrderNo = jo.getString("OrderNo");
								// Reservation is reformatted to "yyyy-MM-dd HH:mm" before display.
								Reservation = ToolsUtils.getFormatDate(
										jo.getString("Reservation"),
										"yyyy-MM-dd HH:mm");
							}

						}
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
					}
					confirm.message.setText("单号：" + OrderNo + "，调度已确认备货，\n"
							+ "另约时间：" + Reservation);
					confirm.ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirm.dismiss();
						}
					});
				} else if (Tag != null && Tag.equals("Tip")) {
					// 判断Tag为Tip提示推送
					JSONObject obj;

					try {
						obj = new JSONObject(message);
						if (obj != null && !obj.isNull("Tag")) {

							// Tip reads msg from the top level of the message, unlike WORKORDER
							// and Notice, which take it from Params.
							String mess = obj.getString("msg");
							if (mess != null) {
								confirm.message.setText(mess);
							}
						}
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
					}
					confirm.ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirm.dismiss();
						}
					});
				} else if (Tag != null && Tag.equals("Notice")) {// 判断Tag为公告推送
					// Notice reuses the msg from the first parse, so it is "" when Params had no
					// msg.
					confirm.message.setText(msg);
					confirm.ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							confirm.dismiss();
						}
					});

				}
			}
		}

	}

	@Override
	protected ChannelActivity getMainActivity() {
		// Gives the base class this activity as the main one.
		return this;
	}

	@Override
	public void processResult(String cmdName, MCResult result, String obj) {
		super.processResult(cmdName, result, obj);
	}

}
