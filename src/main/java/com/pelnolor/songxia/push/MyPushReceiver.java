/*
 * Receives JPush broadcasts and acts on custom messages. Each message is parsed as JSON and its
 * Tag picks a branch, and most branches act only when the message's warrant equals the sign-in ID
 * stored in preferences under PressionlistID. A matching message is forwarded as a local
 * PUSH_SHOWDIALOG broadcast, handed to a DownDataThread together with the handler field, or passed
 * to the database as a statement, while Notice messages are first filtered by the user's module
 * permissions. The handler turns download success or failure messages into a JSON result for the
 * RefreshData listener of AccessServer.mWebView. onReceive must run first, because it sets the
 * context and NotificationManager that the other methods use.
 */
package com.pelnolor.songxia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.i.CallBackInterface;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.thread.DownDataThread;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyPushReceiver extends BroadcastReceiver {
	private static final String TAG = MyPushReceiver.class.getSimpleName();
	/**
	 * Obtained lazily on the first onReceive and reused by sendNotify; if it were still null
	 * there, the failure would be swallowed by sendNotify's catch.
	 */
	private NotificationManager nm;
	/**
	 * Overwritten on every onReceive so that methods without a context parameter, such as the
	 * Notice branch, getWarrentFileIdList and sendDevGPS, can reach preferences.
	 */
	private Context mCtx;
	private JsJavaInvoke jsJavaInvoke = new JsJavaInvoke();
	/**
	 * disMissDialog checks this for null before use, but showDialog assumes it is already set.
	 */
	protected CustomProgressDialog mDialog;
	/**
	 * Every notify call uses this one ID, so a new notification replaces the previous one instead
	 * of stacking.
	 */
	public static final int MY_NOTIFY_ID = 123456;

	// 将刷新结果回传给网页
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			disMissDialog();
			Bundle bundle = msg.getData();
			bundle.getString("cmdName");
			String dataValue = bundle.getString("dataValue");
			String value = bundle.getString("value");
			switch (msg.what) {
			case AccessServer.DOWNLOAD_DATA_SUCCESS_INVOKE:
				LogUtils.v("SSDL", "webview是否为空：" + AccessServer.mWebView);
				LogUtils.v("SSDL", "调用invokeJS_Result：");
				invokeJS_Result("RefreshData", "", true, dataValue, value,
						AccessServer.mWebView);
				break;
			case AccessServer.DOWNLOAD_DATA_FAIL_INVOKE:
				invokeJS_Result("RefreshData", "", false, dataValue, value,
						AccessServer.mWebView);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Stored before any branch runs, because processCustomMessage and sendNotify rely on mCtx
		// and nm being set.
		mCtx = context;
		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// Registration, notification-received and notification-opened actions are ignored or only
		// logged; only ACTION_MESSAGE_RECEIVED leads to processing.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			LogUtils.v("SSDL", "收到了自定义消息。消息内容是："
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED
				.equals(intent.getAction())) {
			LogUtils.v("SSDL", "收到了通知");
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			LogUtils.v("SSDL", "用户点击打开了通知");
		}
	}

	private void processCustomMessage(Context context, Bundle bundle) {

		// Any failure, such as unparsable JSON or a missing Tag, warrant, Params or dealMark key
		// (getString and getJSONObject throw JSONException), ends processing with only a stack
		// trace.
		try {
			LogUtils.v("SSDL", "processCustomMessage");
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			LogUtils.v("SSDL", "message:" + message);
			// A null or empty payload skips all tag handling and goes straight to the
			// new-work-order notification in the else branch.
			if (message != null && !message.equals("")) {
				JSONObject obj = new JSONObject(message);
				/**
				 * 库房变更push{"warrant":"签权ID","Tag" : "WAREHOUSE","Params":[{"PlaceState"
				 * : "0","Reason":"1"}]}
				 * 工单变更push{"warrant":"签权ID","Tag":"WORKORDER","Params":{
				 * "dealMark":"insert","warrant":"签权ID"}}
				 * 单表与多表删除push{"Tag":"DELETE_TABLE","warrant":"签权ID"}
				 * 工作流后台提示推送{ "warrant":"签权ID","Tag":"Tip","Params":{"Result":
				 * "yes","Info":"用户ID"}}
				 */
				String tag = obj.getString("Tag");
				// WAREHOUSE and Tip compare the top-level warrant and, on a match, forward the
				// whole raw message to PUSH_SHOWDIALOG listeners. A mismatch is only logged, and
				// an empty warrant does nothing.
				if (tag != null && tag.equals("WAREHOUSE")) {
					String push_warrant = obj.getString("warrant");// 推送的signid
					String local_warrant = MyPreferencesHelper.getInstance(
							context).getStringValue("PressionlistID");// 当前登录的signid
					String userID = MyPreferencesHelper.getInstance(context)
							.getStringValue("UserID");
					if (push_warrant != null && !push_warrant.equals("")) {
						if (push_warrant.equals(local_warrant)) {// 如果push_warrant等于signid
							LogUtils.v("SSDL", "warrant相同是："
									+ push_warrant);
							// 库房变动从弹出框提示
							Intent it = new Intent(AccessServer.PUSH_SHOWDIALOG);
							it.putExtra("message", message);
							LocalBroadcastManager.getInstance(context).sendBroadcast(it);
						} else {
							LogUtils.v("SSDL", "warrant不同本地是："
									+ local_warrant);
							LogUtils.v("SSDL", "userID:" + userID);
						}
					}
				} else if (tag != null && tag.equals("WORKORDER")) {
					// Unlike the other tags, WORKORDER reads its warrant from inside Params rather
					// than from the top level.
					JSONObject paramsObj = obj.getJSONObject("Params");
					String push_warrant = paramsObj.getString("warrant");
					String local_warrant = MyPreferencesHelper.getInstance(
							context).getStringValue("PressionlistID");// 当前登录的signid
					String userID = MyPreferencesHelper.getInstance(context)
							.getStringValue("UserID");
					if (push_warrant != null && !push_warrant.equals("")) {// 如果push_warrant非空
						if (push_warrant.equals(local_warrant)) {// 如果push_warrant等于signid
							LogUtils.v("SSDL", "warrant相同是："
									+ push_warrant);
							// 工单增加从弹出框提示，工单有变更，走更新
							String dealMark = paramsObj.getString("dealMark");
							// insert shows a dialog through the local broadcast, and update starts
							// a DownDataThread with the raw message and the handler. Any other
							// dealMark is ignored.
							if (dealMark != null) {
								if (dealMark.equals("insert")) {
									Intent it = new Intent();
									it.setAction(AccessServer.PUSH_SHOWDIALOG);
									it.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
									it.putExtra("message", message);
									LocalBroadcastManager.getInstance(context).sendBroadcast(it);
								} else if (dealMark.equals("update")) {
									LogUtils.v("SSDL", "走更新");
									DownDataThread ddt = new DownDataThread(
											context, handler, message);
									ddt.start();
								}
							}
						} else {
							LogUtils.v("SSDL", "warrant不同本地是："
									+ local_warrant);
							LogUtils.v("SSDL", "userID:" + userID);
						}
					}
				} else if (tag != null && tag.equals("DELETE_TABLE")) {
					String push_warrant = obj.getString("warrant");
					String local_warrant = MyPreferencesHelper.getInstance(
							context).getStringValue("PressionlistID");// 当前登录的signid
					String userID = MyPreferencesHelper.getInstance(context)
							.getStringValue("UserID");
					if (push_warrant != null && !push_warrant.equals("")) {// 如果push_warrant非空
						if (push_warrant.equals(local_warrant)) {// 如果push_warrant等于signid
							LogUtils.v("SSDL", "warrant相同是："
									+ push_warrant);
							// The entire push JSON is passed to sqlOther; its return value is only
							// logged and nothing else depends on it.
							boolean isDeleted = DBService.getInstance().sqlOther(
									message);
							LogUtils.v("SSDL", "删除数据库表是否成功:"
									+ isDeleted);
						} else {
							LogUtils.v("SSDL", "warrant不同本地是："
									+ local_warrant);
							LogUtils.v("SSDL", "userID:" + userID);
						}
					}
				} else if (tag != null && tag.equals("Tip")) {
					String push_warrant = obj.getString("warrant");
					String local_warrant = MyPreferencesHelper.getInstance(
							context).getStringValue("PressionlistID");// 当前登录的signid
					String userID = MyPreferencesHelper.getInstance(context)
							.getStringValue("UserID");
					if (push_warrant != null && !push_warrant.equals("")) {
						if (push_warrant.equals(local_warrant)) {// 如果push_warrant等于signid
							LogUtils.v("SSDL", "warrant相同是："
									+ push_warrant);
							Intent it = new Intent(AccessServer.PUSH_SHOWDIALOG);
							it.putExtra("message", message);
							LocalBroadcastManager.getInstance(context).sendBroadcast(it);
						} else {
							LogUtils.v("SSDL", "warrant不同本地是："
									+ local_warrant);
							LogUtils.v("SSDL", "userID:" + userID);
						}
					}
				}
				else if (tag != null && tag.equals("Notice")) {
					// A notice without Params is dropped silently, because isShow stays false.
					boolean isShow=false;
					if(obj.has("Params")){
						JSONObject paramsObj = obj.getJSONObject("Params");
						String permission=paramsObj.getString("Permission");
						// Permission is a comma-separated list of entries of the form U5|module;
						// an entry only matches when the whole string is equal.
						String[] perlist=permission.split(",");
						String U4=MyPreferencesHelper.getInstance(mCtx).getStringValue("U4");			
						String U5=MyPreferencesHelper.getInstance(mCtx).getStringValue("U5");
						//获取模块权限ID， 0是全部.顺序是0全，1违法,2事故；
						    if("0".equals(U4)){
						    	String flag1=U5+"|1";
						    	String flag2=U5+"|2";
						    	for(int i =0;i<perlist.length;i++){
						    		if(flag1.equals(perlist[i])||flag2.equals(perlist[i])){
						    			isShow=true;
						    			break;
						    		}
						    	}
						    }else{
						    	String flag=U5+"|"+U4;
						    	for(int i =0;i<perlist.length;i++){
						    		if(flag.equals(perlist[i])){
						    			isShow=true;
						    			break;
						    		}
						    	}
						    }
					}					
					// An accepted notice both raises a status-bar notification and forwards the
					// message for an in-app dialog.
					if(isShow){
					    sendNotify(mCtx,"新公告提醒","您有1条新公告",bundle);
					    Intent it = new Intent(AccessServer.PUSH_SHOWDIALOG);
						it.putExtra("message", message);
						LocalBroadcastManager.getInstance(context).sendBroadcast(it);
					}				    
				}
			} else {
				// The push bundle becomes the notification's extras, so tapping it opens
				// MainActivity with the original push data.
				sendNotify(mCtx, "新工单提醒", "您有1条新工单",bundle);
			}
                     
		} catch (Exception e) {
		e.printStackTrace();
		}
	}

	// 获取当前用户的WarrantFileID列表
	private List<String> getWarrentFileIdList() {
		// Returns null when the query fails, otherwise one WarrantFileID per row for the stored
		// UserID. A JSONException partway through returns the IDs collected up to that row.
		String sql = "select WarrantFileID from warrantinfo where UserID = ?";
		ArrayList<String> lis = new ArrayList<String>();
		lis.add(MyPreferencesHelper.getInstance(mCtx).getStringValue("UserID"));
		List<String> fileIdList = null;
		MCResult qr = DBService.getInstance().sqlRequest(
				DBService.query, sql, lis);
		if (qr.isMCState()) {
			try {
				JSONArray array = new JSONArray(qr.getMCValue());
				if (array != null) {
					fileIdList = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						if (obj != null) {
							String fileID = obj.getString("WarrantFileID");
							fileIdList.add(fileID);
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fileIdList;
	}

	private void showDialog(String msg) {
		// The text is set only when the dialog was not already visible, so a second call keeps the
		// first message.
		if (!mDialog.isShowing()) {
			mDialog.show();
			mDialog.setMText(msg);
		}
	}

	private void disMissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

	}

	/**
	 * @param cmdName方法名
	 * @param jsScript
	 *            要回收数据的script
	 * @param isSuccess
	 *            是否成功
	 * @param dataValue
	 *            数据源
	 * @param Value
	 *            要回参数
	 */
	private void invokeJS_Result(final String cmdName, final String jsScript,final boolean isSuccess, Object dataValue, String Value,final WebView wv) {
		// Packs the flag, the data source and the return value into one MCResult so that
		// invokeJS_JSON can serialize them in a single shape.
		MCResult result = new MCResult();
		result.setMCState(isSuccess);
		result.setMCMsg(dataValue);
		result.setMCValue(Value);
		invokeJS_JSON(cmdName, jsScript, result,wv);
	}
	/**
	 * 主要是拼接JSON格式大的字符串返回到网页的listen方法，让那个方法属性返回
	 * 
	 * @param cmdName
	 *            jsListen方法名
	 * @param jsScript
	 *            成功后的操作
	 * @param result
	 *            要返回的结果
	 */
	private void invokeJS_JSON(final String cmdName, final String jsScript, final MCResult result,final WebView wv) {

		// The page always receives a JSON string built from the MCResult, not the object itself.
		String args = objToJson(result);
		LogUtils.v("SSDL", args);
		// 生成回调方法
		CallBackInterface.BackHandle backhandle = new CallBackInterface.BackHandle() {
			@Override
			public void onBack(String args) {
			}
		};
		jsJavaInvoke.Invoke(wv, cmdName, args,
				jsScript, backhandle);// 调用js上的方法
		
	}
	/**
	 * objTojson
	 * 
	 * @param result
	 *            MCResult
	 * @return
	 */
	private String objToJson(MCResult result) {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			// Success maps to "0" and failure to "1"; for example, a successful refresh sends
			// {"Result":"0","DataValue":dataValue,"value":value}.
			obj.put("Result", result.isMCState()?"0":"1");
			obj.put("DataValue", result.getMCMsg());
			obj.put("value", result.getMCValue());
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.getMessage());
		}
		return obj.toString();
	}

	// 上传设备GPS位置
	private void sendDevGPS() {
		LogUtils.v("SSDL", "开始上传GPS");
		// The request runs on a new thread, so the caller is not blocked, and its outcome is only
		// logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				
				try {
					// The coordinates are the strings last saved under strlon and strlat; nothing
					// here reads a location provider.
					json.put("UserID",
							MyPreferencesHelper.getInstance(mCtx)
									.getStringValue("UserID"));
					json.put("Longitude",
							MyPreferencesHelper.getInstance(mCtx)
									.getStringValue("strlon"));
					json.put("Latitude",
							MyPreferencesHelper.getInstance(mCtx)
									.getStringValue("strlat"));

				} catch (JSONException e) {
					e.printStackTrace();
				}
				MCResult qr = HttpProvider.requestExeCmdP("", "1", "SendDevGPS", json.toString(), "");
				if (qr.isMCState()) {
					LogUtils.v("SSDL", "GPS上传成功！！！");
				} else {
					LogUtils.v("SSDL", "GPS上传失败！！！");

				}
			}
		}).start();

	}
	//消息通知
	public void sendNotify(Context context, String title,
			String msg, Bundle bundle) {
		try {			
			long when = System.currentTimeMillis();
			String time =ToolsUtils.getCurrentTime(); 
			int notificationImgId = R.drawable.ic_launcher;
			Notification mNotification = new Notification(notificationImgId,
					title, when);

			// FLAG_AUTO_CANCEL removes the notification when it is tapped, while FLAG_NO_CLEAR
			// keeps a clear-all action from dismissing it.
			mNotification.flags |= Notification.FLAG_NO_CLEAR;  
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;  
			// The custom layout shows the title, the message (with a fallback text when msg is
			// null), the current time string and the launcher icon.
			RemoteViews contentView = new RemoteViews(context.getPackageName(),R.layout.notify_layout);  
			contentView.setTextViewText(R.id.notify_name1, title);  
			contentView.setTextViewText(R.id.notify_msg1,msg == null ? "来自服务的内容" : msg); 
			contentView.setTextViewText(R.id.notify_time1,time); 
			contentView.setImageViewResource(R.id.img_icon, notificationImgId);  
			mNotification.contentView = contentView; 			
			Intent notificationIntent = new Intent(context,  
					MainActivity.class);
			notificationIntent.putExtras(bundle);  
	        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
	        // brings an existing MainActivity forward by clearing the activities above it.
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, whose extras are replaced by those of the newest push.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent=contentIntent;
			initNotification(mNotification);
			// Any exception while building or posting is swallowed, so a failure shows nothing and
			// leaves no log.
			nm.notify(MY_NOTIFY_ID, mNotification);  
		} catch (Exception e) {
         
		}
	}
	
	/**
	 * Adds the system default sound and vibration on top of the flags already set by sendNotify.
	 */
	private static void initNotification(Notification notification) {
		notification.defaults |= Notification.DEFAULT_SOUND;// 系统提示音
		notification.defaults |= Notification.DEFAULT_VIBRATE;// 系统提示震动
	}

}
