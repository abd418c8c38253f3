/*
 * Bridges JavaScript running in a web view to native Android features. The inner ChannelInnerClass
 * receives each page command with a sign string, a command name and an args string. It then
 * queries or writes the local database, calls the server, starts camera, scanner or file
 * activities, shows dialogs or writes image files. Results go back to the page through callbackJs
 * or callBackJs_Result, keyed by the same sign. Network and file work runs on plain background
 * threads, which post Message objects to the shared handler; the handler's what code chooses the
 * reply on the main thread. Subclasses supply getMainActivity, the activity used as the context
 * for dialogs and intents.
 */
package com.pelnolor.ssdl.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.datasyn.DataSynCommit;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.encoding.EncodingHandler;
import com.pelnolor.ssdl.i.CallBackInterface;
import com.pelnolor.ssdl.i.JsCallJavaAbstract;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.thread.DownAttachThread;
import com.pelnolor.ssdl.thread.DownPicThread;
import com.pelnolor.ssdl.thread.UpdateApkThread2;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyFileIntent;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomDialogConfirm;
import com.pelnolor.ssdl.view.CustomDialogTime;
import com.pelnolor.ssdl.view.wheelview.JudgeDate;
import com.pelnolor.ssdl.view.wheelview.ScreenInfo;
import com.pelnolor.ssdl.view.wheelview.WheelMain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通道
 *js调android方法 集合
 */
public abstract class ChannelActivity extends BaseChannelActivity {

	/**
	 * Wheel picker built by getTime. It is held in a field so the dialog's OK listener can read
	 * the selection after getTime has returned. Each getTime call replaces it.
	 */
	private WheelMain wheelMain = null;
	/**
	 * Target file of the latest downloadAttachment call. The getAttach_Finish handler case opens
	 * whatever path was stored last, so this must be set before the download thread starts.
	 */
	private File localAttachPath;
	
	
	@Override
	protected void initUI() {
		LogUtils.v("SSDL", "initUI---Channel");
		LogUtils.v("SSDL","ChannelActivity---webview是否为空："+ AccessServer.mWebView);
		super.initUI();
	}

	@Override
	protected void initData() {
		LogUtils.v("SSDL","initData---Channel");
		// The handler is registered with the base class before super.initData runs, so it is
		// already in place while base initialization proceeds.
		setHandler(handler);
		super.initData();	
	}
	
	/**
	 * Created in a field initializer while the activity is constructed, so it is bound to the main
	 * looper and every case may touch views and dialogs. Background threads in this class reach
	 * the UI only by posting here.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so any progress dialog opened by showDialog before a
			// background task is closed whatever the outcome.
			disMissDialog();
			// Holds the sign only for messages that carry it in obj. It is null for
			// sendEmptyMessage and for messages that carry their sign in the Bundle instead; those
			// cases read "sign" from getData.
			final String sign = (String) msg.obj;
			switch (msg.what) {
			case AccessServer.Message_UpdateAPK:
				System.out.println("跳转到升级界面");
				ToolsUtils.showToast(getApplicationContext(), "发现新版本，请升级！");
				break;
			case AccessServer.Message_NotUpdateAPK:
				ToolsUtils.showToast(getApplicationContext(), "当前已是最新版本");
				break;
			// Shows a confirm dialog with its cancel button hidden. OK sends the user to the login
			// screen of the running package, so the new password must be used to log in again.
			case AccessServer.ModifyPassword_Success:
			{
				CustomDialogConfirm confirm = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
				confirm.show();
				confirm.message.setText("修改密码完成，马上重新登录");

				confirm.cancel.setVisibility(View.GONE);
				confirm.ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String packageName = getApplicationContext().getPackageName();
						mainToLogin(packageName);
					}
				});
			}
				break;
			case AccessServer.ModifyPassword_Fail:
			{
				final CustomDialogConfirm failConfirm = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
				failConfirm.show();
				failConfirm.message.setText("修改密码失败");
				failConfirm.cancel.setVisibility(View.GONE);

				failConfirm.ok.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						failConfirm.dismiss();
					}
				});
			}
				break;
			// After the warrant files are deleted the session is no longer valid, so this case
			// goes straight to login with no confirmation.
			case AccessServer.REFRESHWARRANT_SUCCESS:
			{
				ToolsUtils.showToast(getMainActivity(), "刷新授权成功");
				String packageName = getApplicationContext().getPackageName();
				mainToLogin(packageName);
			}
				break;
			case AccessServer.REFRESHWARRANT_FAILED:
				ToolsUtils.showToast(getMainActivity(), "刷新授权失败");
				break;
			case AccessServer.JSONPARSEEXCEPTION:
				ToolsUtils.showToast(getMainActivity(), "数据异常");
				break;
			case AccessServer.Download_NoInsertDB_Success:
			{
				// The Bundle from downloadNotInsertDB holds the raw server message under "data"
				// and the caller's sign under "sign".
				Bundle bundle = msg.getData();				
				String notInsertResult = bundle.getString("data");
				System.out.println("not insert db:" + notInsertResult);
				String notInsert_sign = bundle.getString("sign");				
				try {
					// The server message must be JSON array text. If parsing fails, the error is
					// only logged and the page receives no reply for this sign.
					JSONArray array = new JSONArray(notInsertResult);
					callBackJs_Result(notInsert_sign, true, array, "");
				} catch (JSONException e) {
					LogUtils.v("SSDL", e.getMessage());
				}
			}
				break;
			case AccessServer.Download_NoInsertDB_Fail:							
				callBackJs_Result(sign, false, "", "下载失败");		
				break;
			case AccessServer.Download_Chart_Success:
			{
				// The chart payload is handed to ReportFromActivity unchanged as the "obj" extra.
				String chartdata = msg.getData().getString("data");
				Intent intent = new Intent(getMainActivity(), ReportFromActivity.class);
				intent.putExtra("obj", chartdata.toString());
				startActivity(intent);
			}
				break;
			case AccessServer.Download_Chart_Fail:
				ToolsUtils.showToast(getApplicationContext(), "下载报表数据失败");
				break;
			case AccessServer.UpdateData_Success:
				callbackJs(sign, "成功");
				break;
			case AccessServer.UpdateData_Fail:
				callbackJs(sign, "失败");
				break;
			case AccessServer.DownPic_Finish:
			{
				// Joins the local image paths into one comma-separated string. Each path is
				// appended with a leading comma, and substring(1) drops the first one. For
				// example, ["/p/a.png","/p/b.png"] gives ",/p/a.png,/p/b.png", which becomes
				// "/p/a.png,/p/b.png". The list must not be empty, since substring(1) on an empty
				// buffer throws.
				ArrayList<String> dataList = msg.getData().getStringArrayList("data");
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<dataList.size();i++){
					sb.append(","+dataList.get(i));
				}
				String backSign = msg.getData().getString("sign");
				callbackJs(backSign, sb.substring(1));
			}
				break;
			case AccessServer.getAttach_Finish:
				LogUtils.v("SSDL", "附件下载完成！");
				disMissDialog();
				try {
					// Opens the file saved by the attachment download. Any exception, including
					// when no installed app handles the file type, ends in a toast.
					startActivity(MyFileIntent.openFile(localAttachPath.getPath()));
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "本地没有打开该文件的软件", Toast.LENGTH_SHORT).show();
				}
				break;
			case AccessServer.getUserInfo_Finish:
			{
				MCResult result = (MCResult) msg.getData().getSerializable("data");
				String user_sign = msg.getData().getString("sign");
				// A reply goes out only when the request carried a non-empty sign. The query
				// outcome decides between returning the value and the failure text.
				if(user_sign!=null&&!user_sign.equals("")){
					callbackJs(user_sign, result.isMCState(), result.getMCValue(), "查询失败");
				}
			}
				break;
			case AccessServer.URLSTACK_BACK:
				// Pops the current page and reloads the new top entry. The history needs at least
				// two entries here, otherwise remove or get throws.
				loadHistoryUrls.remove((loadHistoryUrls.size()-1));
				wv.loadUrl(loadHistoryUrls.get((loadHistoryUrls.size()-1)));
				break;
			case AccessServer.DOWNLOAD_DATA_SUCCESS:
				callBackJs_Result(sign, true, "", "");
				break;
			case AccessServer.DOWNLOAD_DATA_FAIL:
				callBackJs_Result(sign, false, "", "下载失败");
				break;
			case AccessServer.DOWNLOAD_DATA_SUCCESS_INVOKE:
			{
				Bundle pathBundle = msg.getData();				
				String dataValue = pathBundle.getString("dataValue");
				String value = pathBundle.getString("value");
				LogUtils.v("SSDL", "webview是否为空："+ AccessServer.mWebView);
				LogUtils.v("SSDL", "调用invokeJS_Result：");							
				// The refresh result goes to the page's RefreshData function on
				// AccessServer.mWebView rather than to a sign-keyed callback, which is why the
				// sign argument is empty.
				invokeJS_Result("RefreshData", "", true, dataValue, value, AccessServer.mWebView);
			}
				break;
			case AccessServer.DOWNLOAD_DATA_FAIL_INVOKE:
			{
				Bundle pathBundleError = msg.getData();				
				String dataValueError = pathBundleError.getString("dataValue");
				String valueError = pathBundleError.getString("value");
				
				invokeJS_Result("RefreshData", "", false, dataValueError, valueError, AccessServer.mWebView);
			}
				break;	
			case AccessServer.QUERYSQL:
			{
				String query_result = msg.getData().getString("data");
				JSONArray array = null;
				try {
					array = new JSONArray(query_result);
					String query_sign = msg.getData().getString("sign");
					// An empty query_sign means nobody is waiting, so the message is dropped. The
					// replies below are still addressed with sign taken from msg.obj.
					if(query_sign==null||query_sign.equals("")){
						return;
					}
					if(array==null){
						callBackJs_Result(sign, true, "", "查询结果为空");
					}else if(array.length()==0){
						callBackJs_Result(sign, true, "", "查询结果无数据");
					}else{
						callBackJs_Result(sign, true,array.toString(),"");
					}
					
				} catch (JSONException e) {
					LogUtils.v("SSDL", e.getMessage());
				}
			}
				break;	
			case AccessServer.ShareSuccess:								
				callbackJs(sign, "成功");		
				break;
				
			default:
				break;
			}
		}

		
	};
	
	@Override
	protected CallBackInterface.JsCallJavaListener getJsCallJavaListener() {
		return new ChannelInnerClass();
	}
	
	/**
	 * Implements each JavaScript-callable command. The sign identifies the pending page call, and
	 * args is usually JSON text. Methods that touch views hop to the main thread with
	 * runOnUiThread, and network work is pushed to new threads that answer through the handler.
	 */
	class ChannelInnerClass extends JsCallJavaAbstract{

		@Override
		public void scanner(String sign, String cmd, String args) {
			// The scan result comes back later through the activity result under request code
			// Action_Scanner. The sign rides along as requestSign so that result can be matched to
			// this call.
			Intent intent = new Intent(getMainActivity(),FunctionActivity.class);
			intent.putExtra("requestIntent", "扫码");
			intent.putExtra("requestSign", sign);//记录当前扫描状态
			startActivityForResult(intent, AccessServer.Action_Scanner);//处理扫码
			
		}

		@Override
		public void camera(String sign, String cmd, String args) {
			boolean isHead = false;
			// A missing, null or malformed args string lands in the catch, leaving isHead false,
			// so the camera still opens in normal mode.
			try {
				JSONObject obj = new JSONObject(args);
				if(obj.has("header")){
					String value = obj.getString("header");
					if("true".equals(value)){
						isHead = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(getMainActivity(),FunctionActivity.class);
			intent.putExtra("requestIntent", "拍照");
			intent.putExtra("requestSign", sign);
			// The raw args text is forwarded whole, so FunctionActivity can read options beyond
			// the header flag.
			if(args!=null){
				intent.putExtra("args", args);
			}
			if(isHead){
				intent.putExtra("headerFlag", "yes");
			}
			startActivityForResult(intent, AccessServer.Action_Camera);//拍照
			
		}
		
		@Override
		public void executeSQL(final String sign, String cmd,
				final String args) {
			LogUtils.v("SSDL", "executeSQL");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The statement runs synchronously on the main thread. Its boolean result
					// alone decides whether the page hears success or "插入失败".
					if(DBService.getInstance().sqlOther(args)){
						try {
							JSONObject obj = new JSONObject(args);
							// getString throws when the args object has no "isSyn" key. The catch
							// below swallows this, so a plain SQL call without that key still
							// reaches the success reply.
							String isSyn = obj.getString("isSyn");
							if(isSyn!=null&& isSyn.equals("true")){
								final DataSynCommit commit = DataSynCommit.getInstance(AccessServer.sysContext);
								boolean hasNetwork = AccessServer.isNetwork(getApplicationContext());
								if(hasNetwork){
									// Upload starts only when "isSyn" is exactly "true" and a
									// network is present. It runs detached: its result is not
									// reported on this sign.
									new Thread(){
										@Override
										public void run() {
											commit.dataCommit();
										}
									}.start();
								}
							}

						} catch (JSONException e) {
							LogUtils.e("SSDL", e.getMessage());
						}
						callBackJs_Result(sign, true, "", "");
					}else{
						callBackJs_Result(sign, false, "", "插入失败");
					}
				}
			});
		}

		@Override
		public void querySQL(final String sign, String cmd,
				final String args) {
			LogUtils.v("SSDL", "querySql...");
			
			runOnUiThread(new Runnable() {//run in UI-Thread
				JSONArray array = null;
				@Override
				public void run() {
					// Three outcomes all report a true state and differ only by message. A null
					// result gives "查询结果为空", an empty array gives "查询结果无数据", and any rows are
					// returned as the array.
					array = DBService.getInstance().sqlQuary(args);
					if (array == null) {
						callBackJs_Result(sign, true, "", "查询结果为空");
					} else {
						if (array.length() == 0) {
							callBackJs_Result(sign, true, "", "查询结果无数据");
						} else {
							callBackJs_Result(sign, true, array, "");
						}
					}		
					
				}
			});
		}

		@Override
		public void dingwei(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// 启动定位服务
					baiduUtil.startGpsService(getApplicationContext());
					baiduUtil.setSign(sign);
				
				}
			});
		}	
		
		@Override
		public void download(final String sign, String cmd, 	final String args) {
		    LogUtils.v("SSDL", "download...");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Both checks run on the main thread before a worker is started. An empty args
					// string or no network answers the page at once with a failure message.
					if (TextUtils.isEmpty(args)) {
						callBackJs_Result(sign, false, "", "args为空");
						return;
					}
					
					boolean hasNetwork = AccessServer.isNetwork(getApplicationContext());
					if (!hasNetwork) {
						callBackJs_Result(sign, false, "", "无网络,请检查网络");
						return;
					}
					
					new Thread() {
						
						@Override
						public void run() {
							try {
								/**
								 *  1.解析数据
						    	    2.网络访问获取数据 
						    	    3.插入数据库 
								 */
								System.out.println("args:" + args);
								// Every one of companySign, version, cmdName, args, warrant and
								// dbCondition is required. A missing key throws, and the outer
								// catch turns that into DOWNLOAD_DATA_FAIL.
								JSONObject jsonObj = new JSONObject(args);
								if (jsonObj != null && jsonObj.length() > 0) {
									String companySign = jsonObj.getString("companySign");// 请求的companySign
									String version = jsonObj.getString("version");// 请求的version
									String cmdName = jsonObj.getString("cmdName");// 请求的MappingType
									String requestArgs = jsonObj.getString("args");// 请求的参数，即cmd
									String warrant = jsonObj.getString("warrant");// WarrantID
									JSONObject dbCondition = jsonObj.getJSONObject("dbCondition");
									
								
									//访问网络
									MCResult result = HttpProvider.requestExeCmdP(companySign, version, cmdName, requestArgs, warrant);
									if(result.isMCState()){
										// Only for one specific application package name, and only
										// when the request lists ExecuteSqls, these statements run
										// before any rows are stored. A single statement is passed
										// with false and several with true.
										if("com.pelnolor.crmmobile".equals(getApplicationContext().getPackageName())&&jsonObj.has("ExecuteSqls")){
											String arrayStr = jsonObj.getString("ExecuteSqls");	
											JSONArray array = new JSONArray(arrayStr);		
											ArrayList<String> sqlList = new ArrayList<String>();
											for (int i = 0; i < array.length(); i++) {
												String sql = array.getString(i);
												sqlList.add(sql);												
											}
											if(0<sqlList.size()){
												if(1==sqlList.size()){
													DBService.getInstance().MCExeSql_JS(sqlList,false);
																						
												}else{
													DBService.getInstance().MCExeSql_JS(sqlList,true);
												}
											}				
													
										}
									
										JSONObject msgJson = new JSONObject();
										boolean hasData = false;
										// Scans the server's table map and stops at the first
										// table holding a non-empty array. For
										// {"A":"[]","B":"[{...}]"}, A is skipped and B sets
										// hasData.
										String msg = result.getMCMsg().toString();
										if(!TextUtils.isEmpty(msg)){
											msgJson = new JSONObject(msg);
											
											//为了判断是都是空数据
											Iterator<String> it = msgJson.keys();
											while(it.hasNext()){
												String tableName = it.next();
												// getString on an array value yields its JSON text,
												// which is parsed again to count its elements. A
												// non-array value here throws and ends as
												// DOWNLOAD_DATA_FAIL.
												String value = msgJson.getString(tableName);
												if(!TextUtils.isEmpty(value)){
													JSONArray valueArray = new JSONArray(value);
													if(0!=valueArray.length()){
														hasData = true;
														break;
													}
												}
												
											}
										}
										
										// Even with no rows returned, every table named in
										// dbCondition is still passed to insertTableWithList, with
										// an empty array. The success or failure of that step is
										// what gets reported.
										if(!hasData){
											Iterator<String> it = dbCondition.keys();
											// resultFlag becomes true only when count reaches
											// countsize, meaning every table succeeded. With three
											// tables giving true, false, true, count ends at 2, so
											// resultFlag stays false. The failCount branch only
											// logs. An empty dbCondition runs no loop and reports
											// failure.
											int countsize = dbCondition.length();
											int count = 0;
											int failCount = 0;
											boolean resultFlag = false;
											boolean flag = false;
											while (it.hasNext()) {
												String tableName = it.next();
												JSONArray jsonArray = new JSONArray();
																					
												JSONObject obj = (JSONObject) dbCondition.get(tableName);
												String primaryDB = obj.getString("PrimaryDB");
												String primaryKey = obj.getString("PrimaryKey");
												
												if(obj.has("SqlCondition")){
													flag = DBService.getInstance().insertTableWithList(obj, primaryDB, primaryKey, tableName, jsonArray);
												}else{
													flag = DBService.getInstance().insertTableWithList(primaryDB, primaryKey, tableName, jsonArray);
												}
												LogUtils.v("SSDL","下载插入是否成功："+flag);
												if (flag) {
													count++;
													if (count == countsize) {
														resultFlag = true;
														LogUtils.v("SSDL", "下载完成。且都成功");
													}
												} else {
													failCount++;
													if (failCount == (countsize - count)) {
														LogUtils.v("SSDL","下载完成。且失败个数"+failCount);
														resultFlag = false;
													}
												}
											}
											if ((sign != null) && !(sign.equals(""))) {

												if (resultFlag) {
													LogUtils.v("SSDL", "发送成功消息");
													sendMessage(AccessServer.DOWNLOAD_DATA_SUCCESS, sign);
												} else {
													LogUtils.v("SSDL", "发送失败消息");
													sendMessage(AccessServer.DOWNLOAD_DATA_FAIL,sign);
												}
											}
											// Returns so the data branch below is skipped; this
											// path has already sent its reply.
											return;
											
										}else{
											msgJson = new JSONObject(msg);
											
											if (msgJson != null && msgJson.length() > 0) {
												Iterator<String> it = dbCondition.keys();
												int countsize = dbCondition.length();
												int count = 0;
												int failCount = 0;
												boolean resultFlag = false;
												boolean flag = false;
												while (it.hasNext()) {
													String tableName = it.next();
													// JSONObject.get throws when the server omitted a
													// table that dbCondition names. The outer catch then
													// reports DOWNLOAD_DATA_FAIL.
													String arrayStr = msgJson.get(tableName).toString();// 获取数据
													JSONArray jsonArray = new JSONArray(arrayStr);
													// 插入数据库
													JSONObject obj = (JSONObject) dbCondition.get(tableName);
													String primaryDB = obj.getString("PrimaryDB");
													String primaryKey = obj.getString("PrimaryKey");
													if(obj.has("SqlCondition")){
														// Tables whose condition carries SqlCondition use
														// the overload that also receives the whole
														// condition object. The others get only the primary
														// database and primary key.
														flag = DBService.getInstance().insertTableWithList(obj, primaryDB, primaryKey, tableName, jsonArray);
													}else{
														flag = DBService.getInstance().insertTableWithList(primaryDB, primaryKey, tableName, jsonArray);
													}
													LogUtils.v("SSDL","下载插入是否成功："+flag);
													if (flag) {
														count++;
														if (count == countsize) {
															resultFlag = true;
															LogUtils.v("SSDL", "下载完成。且都成功");
														}
													} else {
														failCount++;
														if (failCount == (countsize - count)) {
															LogUtils.v("SSDL", "下载完成。且失败个数" + failCount);
															resultFlag = false;
														}
													}
												}
												if ((sign != null) && !(sign.equals(""))) {

													if (resultFlag) {
														LogUtils.v("SSDL", "发送成功消息");
														sendMessage(AccessServer.DOWNLOAD_DATA_SUCCESS, sign);
													} else {
														LogUtils.v("SSDL", "发送失败消息");
														sendMessage(AccessServer.DOWNLOAD_DATA_FAIL, sign);
													}
												}
											} else {
												if ((sign != null) && !(sign.equals(""))) {
													LogUtils.v("SSDL", "返回数据为空");
													sendMessage(AccessServer.DOWNLOAD_DATA_FAIL, sign);
												}
											}
										}
									}else {
										if ((sign != null) && !(sign.equals(""))) {
											LogUtils.v("SSDL", "下载数据真的失败");
											String msg = result.getMCValue();
											try {
												// If the failure value is JSON with an
												// "alertmessage", that text is toasted on the main
												// thread. Any parse problem is silently ignored, and
												// the page still gets DOWNLOAD_DATA_FAIL.
												JSONObject valueJson = new JSONObject(msg);
												if(valueJson.has("alertmessage")){
													final String value = valueJson.getString("alertmessage");
													runOnUiThread(new Runnable() {
														
														@Override
														public void run() {
															Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
														}
													});
												}
											} catch (Exception e) {
											}
											sendMessage(AccessServer.DOWNLOAD_DATA_FAIL, sign);
										}
									}
								}else {
									if ((sign != null) && !(sign.equals(""))) {
										LogUtils.v("SSDL", "请求的args为空");
										sendMessage(AccessServer.DOWNLOAD_DATA_FAIL, sign);
									}
								}
							} catch (Exception e) {
								// Catches everything thrown on this worker, including a null
								// result from the server call. A sign is answered only when
								// present.
								LogUtils.e("SSDL", e.getMessage());
								if ((sign != null) && !(sign.equals(""))) {
									LogUtils.v("SSDL", "出现异常");
									sendMessage(AccessServer.DOWNLOAD_DATA_FAIL, sign);
								}
							}
						}
					}.start();
				}
			});
		}

		@Override
		public void downloadNotInsertDB(final String sign, String cmd, final String args) {
			// Same guards and request keys as download, except dbCondition, but nothing is stored.
			// The raw server message is handed back to the page through
			// Download_NoInsertDB_Success.
			LogUtils.v("SSDL", "download2...");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (TextUtils.isEmpty(args)) {
						callBackJs_Result(sign, false, "", "args为空");
						return;
					}
					
					boolean hasNetwork = AccessServer.isNetwork(getApplicationContext());
					if (!hasNetwork) {
						callBackJs_Result(sign, false, "", "无网络,请检查网络");
						return;
					}
					
					new Thread() {
						
						@Override
						public void run() {
							try {
								JSONObject jsonObj = new JSONObject(args);
								if (jsonObj != null && jsonObj.length() > 0) {
									String companySign = jsonObj.getString("companySign");// 请求的companySign
									String version = jsonObj.getString("version");// 请求的version
									String cmdName = jsonObj.getString("cmdName");// 请求的MappingType
									String requestArgs = jsonObj.getString("args");// 请求的参数，即cmd
									String warrant = jsonObj.getString("warrant");// WarrantID
									MCResult result = HttpProvider.requestExeCmdP(companySign, version, cmdName, requestArgs, warrant);
									if(result.isMCState()){
										// 数据不入库，直接返回给js
										String msg = result.getMCMsg().toString();
										Message message = Message.obtain();
										message.what = AccessServer.Download_NoInsertDB_Success;
										// A Bundle is used because the message carries two
										// strings. The handler case reads "data" and "sign" from
										// it rather than from obj.
										Bundle bundle = new Bundle();
										bundle.putString("data", msg);
										bundle.putString("sign", sign);
										message.setData(bundle);
										handler.sendMessage(message);
									}else if ((sign != null) && !(sign.equals(""))) {
										sendMessage(AccessServer.Download_NoInsertDB_Fail, sign);
									}
								}else if ((sign != null) && !(sign.equals(""))) {
									sendMessage(AccessServer.Download_NoInsertDB_Fail, sign);
								}
							} catch (JSONException e) {
								LogUtils.e("SSDL", e.getMessage());
								if ((sign != null) && !(sign.equals(""))) {
									sendMessage(AccessServer.Download_NoInsertDB_Fail, sign);
								}
							}
						}
					}.start();
				}
			});
		}

		@Override
		public void getUserInfo(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					final ArrayList<String> params = new ArrayList<String>();
					// The current user's ID is read on the main thread and bound as the single
					// parameter of the join query below.
					params.add(MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("UserID"));
					new Thread() {
						
						@Override
						public void run() {
							MCResult result = DBService.getInstance().sqlRequest(DBService.query,
									"select ui.*,wi.* from userinfo ui INNER JOIN warrantinfo wi on ui.UserID=wi.UserID where wi.UserID=?;",
									params);
							// A null result sends no message, so the page gets no reply for this
							// sign.
							if(result!=null){
								Message message = Message.obtain();
								message.what = AccessServer.getUserInfo_Finish;
								Bundle bundle = new Bundle();
								bundle.putString("sign", sign);
								bundle.putSerializable("data", result);
								message.setData(bundle);
								handler.sendMessage(message);
							}
						}
					}.start();
				}
			});
		}

		@Override
		public void triggerSyn(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An args value of "0" means there is nothing to upload, and only a toast is
					// shown. Any other value, including null, goes on to the network check.
					if (args != null && args.equals("0")) {
						ToolsUtils.showToast(getApplicationContext(), "亲，还没有需要同步的数据呢！");
					} else {
						// 说明需要上传
						// 判断本地是否有网
						boolean isNetWork = AccessServer.isNetwork(AccessServer.sysContext);
						if (!isNetWork) {
							ToolsUtils.showToast(getApplicationContext(), "请先设置网络，再同步");
						} else {
							showDialog("正在同步");
							new Thread(){
								@Override
								public void run() {
									// The sign is set on the shared commit object before
									// dataCommit runs, so the upload is tied to this page call.
									// The progress dialog stays up until a handler message
									// dismisses it.
									commit.setSign(sign);		// 设置当前同步的sign值
									commit.dataCommit();
								}
							}.start();
						}
					}
				}
			});
		}

		@Override
		public void switchAccount(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CustomDialogConfirm dialog = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
					dialog.show();
					dialog.title.setText("切换账号");
					dialog.message.setText("是否切换账号");
					dialog.ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// These six preference values are read before the preferences are
							// wiped, then written back after clearShare. The next login therefore
							// keeps the login name, warrant settings, version marks and zip flag
							// while everything else is dropped.
							int versionCode = MyPreferencesHelper.getInstance(getApplicationContext()).getIntValue("appSign");
							String loginName = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("loginname");
							boolean isDefaultWarrent = MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("defaultwarrant");
							String warrentFileId = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("warrantfileID");
							int updateApka = MyPreferencesHelper.getInstance(getApplicationContext()).getIntValue("updateApka44");
							boolean hasZip = MyPreferencesHelper.getInstance(getApplicationContext()).getBoolValue("hasZip");
							
							MyPreferencesHelper.getInstance(getApplicationContext()).init(getApplicationContext());
							// If clearShare reports false, nothing is restored and the user stays
							// on the page; only a log line is written.
							if(MyPreferencesHelper.getInstance(getApplicationContext()).clearShare()){
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("appSign",versionCode);
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("loginname", loginName);
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("defaultwarrant", isDefaultWarrent);
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpString("warrantfileID", warrentFileId);
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpInt("updateApka44", updateApka);
								MyPreferencesHelper.getInstance(getApplicationContext()).setUpBool("hasZip", hasZip);
								
								String packageName = getApplicationContext().getPackageName();
								mainToLogin(packageName);
							}else {
								LogUtils.v("SSDL", "share为空");
							}
						}
					});
					dialog.cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		}

		@Override
		public void refreshWarrant(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty args string answers "数据异常" at once, without showing the confirm
					// dialog.
					if (TextUtils.isEmpty(args)) {
						callbackJs(sign, "数据异常");
						return;
					}
					final CustomDialogConfirm dialog = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
					dialog.show();
					dialog.title.setText("刷新授权");
					dialog.message.setText("刷新授权需重新登录");
					dialog.ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							showDialog("刷新授权中");
							new Thread() {
								@Override
								public void run() {
									
									// 删除授权文件（全部或按授权文件ID），不删除数据库中的数据
									try {
										JSONObject obj = new JSONObject(args);
										// isDelFromWarrFileID picks the mode. True deletes only
										// the listed warrant files, and false deletes the whole
										// warrant directory and also clears the web view cache.
										// Database data is left in both modes.
										boolean isDeleteByID = obj.getBoolean("isDelFromWarrFileID");
										if(isDeleteByID){
											boolean isDelFile = true;
											// IDs are comma-separated. "a,b" deletes
											// WHFilePath+"a" and WHFilePath+"b", and the &= keeps
											// isDelFile true only if every delete succeeds. An
											// empty ID string deletes nothing and still reports
											// success.
											String ids =obj.getString("warrantFileIDs");
											if(!TextUtils.isEmpty(ids)){
												if(ids.contains(",")){
													String[] array = ids.split(",");
													for(int i=0;array!=null&&i<array.length;i++){
														isDelFile &=  ToolsUtils.deleteFiles(AccessServer.WHFilePath+array[i]);
													}
												}else {
													isDelFile = ToolsUtils.deleteFiles(AccessServer.WHFilePath+ids);
												}
											}
											if (isDelFile) {
												handler.sendEmptyMessage(AccessServer.REFRESHWARRANT_SUCCESS);
											} else {
												handler.sendEmptyMessage(AccessServer.REFRESHWARRANT_FAILED);
											}
										}else {
											boolean isDelFile = ToolsUtils.deleteFiles(AccessServer.WHFilePath);
											// WebView methods must run on the main thread, so the
											// cache clear is posted there. The deletion result is
											// reported separately through the handler.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													wv.clearCache(true);
												}
											});
											if (isDelFile) {
												handler.sendEmptyMessage(AccessServer.REFRESHWARRANT_SUCCESS);
											} else {
												handler.sendEmptyMessage(AccessServer.REFRESHWARRANT_FAILED);
											}
										}
										
									} catch (JSONException e) {
										LogUtils.e("SSDL", e.getMessage());
										// Any missing key or bad JSON in args ends in the
										// JSONPARSEEXCEPTION toast rather than a sign-keyed reply.
										handler.sendEmptyMessage(AccessServer.JSONPARSEEXCEPTION);
									}
								}
							}.start();
						}
					});
					dialog.cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
				}
			});
		}

		@Override
		public void modifyPassword(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (TextUtils.isEmpty(args)) {
						callbackJs(sign, "数据异常");
						return;
					}
					// The progress dialog shown here is closed by the handler when
					// ModifyPassword_Success or ModifyPassword_Fail arrives.
					showDialog("正在修改");
					new Thread() {
						@Override
						public void run() {
							try {
								JSONObject jsonObj = new JSONObject(args);
								if (jsonObj != null && jsonObj.length() > 0) {
									String companySign = jsonObj.getString("companySign");// 请求的companySign
									String version = jsonObj.getString("version");// 请求的version
									String cmdName = jsonObj.getString("cmdName");// 请求的MappingType
									String requestArgs = jsonObj.getString("args");// 请求的参数，即cmd
									
									// The inner args must itself be JSON object text. The stored
									// login name is written into it, replacing any LoginName the
									// page sent, before it is serialized for the request.
									JSONObject argsObj  = new JSONObject(requestArgs);
									argsObj.put("LoginName",
											MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue("loginname"));
									
									
									String warrant = jsonObj.getString("warrant");// WarrantID
									MCResult result = HttpProvider.requestExeCmdP(companySign, version, cmdName, argsObj.toString(), warrant);
									if (result.isMCState()) {
										// These messages carry no sign. The outcome is shown
										// through the handler's dialogs rather than returned to
										// the page.
										sendMessage(AccessServer.ModifyPassword_Success);
									} else {
										sendMessage(AccessServer.ModifyPassword_Fail);
									}
								} else {
									sendMessage(AccessServer.ModifyPassword_Fail);
								}
							} catch (JSONException e) {
								LogUtils.v("SSDL", "modifyPassword.json异常：" + e.getMessage());
								sendMessage(AccessServer.ModifyPassword_Fail);
							}
						}
					}.start();
				}
			});
		}

		@Override
		public void clearCache(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty args string answers "数据异常" at once, without showing the confirm
					// dialog.
					if (TextUtils.isEmpty(args)) {
						callbackJs(sign, "数据异常");
						return;
					}
					final CustomDialogConfirm confirm = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
					confirm.show();
					confirm.title.setText("清除缓存");
					final JSONObject obj;
					final String type;
					try {
						obj = new JSONObject(args);
						// clearCacheType "0" clears the image cache and "1" clears database
						// tables. For any other value the dialog shows no message, and OK only
						// dismisses it.
						type = obj.getString("clearCacheType");
						if("0".equals(type)){
							confirm.message.setText("完单前清除图片缓存可能需要重新操作过程反馈或者工单无法同步，确定要清除吗？");
						}else if("1".equals(type)){
							confirm.message.setText("清除工单缓存会导致未同步工单无法同步，确定清除吗？");
						}
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
						return;
					}
					
					confirm.ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								
								confirm.dismiss();
								if("0".equals(type)){
									// Image clearing requires a mounted SD card and an existing
									// image directory. For one specific package name it also
									// deletes the CRM_Header rows of the current user, whatever
									// the file deletion result.
									if (ToolsUtils.isSD()) {// 判断sd卡是否可用
										File picFile = new File(AccessServer.WHImagePath);
										if (picFile.exists()) {// 判断图片缓存是否存在
											boolean flag = ToolsUtils.deleteFiles(AccessServer.WHImagePath);// 删除图片缓存
											String packageName = getPackageName();
											if ("com.pelnolor.sellafteradd".equals(packageName)) {
												String userid = MyPreferencesHelper.getInstance(ChannelActivity.this)
														.getStringValue("UserID");
												ArrayList<String> list = new ArrayList<String>();
												list.add(userid);
												String sql = "delete from CRM_Header where LoginID = ?";
												DBService.getInstance().sqlRequest(DBService.delete, sql,list);
											}
											if (flag) {						
												ToolsUtils.showToast(getMainActivity(), "清除图片缓存成功");
											} else {			
												ToolsUtils.showToast(getMainActivity(), "清除图片缓存失败");
											}
										} else {		
											ToolsUtils.showToast(getMainActivity(), "本地无图片缓存");
										}

									} else {			
										ToolsUtils.showToast(getMainActivity(), "未挂载SD卡");
									}
								}else if("1".equals(type)){
									DBService dbService = DBService.getInstance();
									// tableNames is a comma-separated list; "a,b" becomes
									// ["a","b"], and a single name is wrapped in a list. An empty
									// value clears nothing and shows no toast.
									String values = obj.getString("tableNames");
									if(!TextUtils.isEmpty(values)){
										boolean flag;
										List<String> tableNames = null;
										if(values.contains(",")){
											String[] array = values.split(",");
											tableNames  = Arrays.asList(array); 
											flag = dbService.clearTables(tableNames);
										}else{
											tableNames = new ArrayList<String>();
											tableNames.add(values);
											flag = dbService.clearTables(tableNames);
										}
										
										if (flag) {			
											ToolsUtils.showToast(getMainActivity(), "清除工单缓存成功");
										} else {		
											ToolsUtils.showToast(getMainActivity(), "清除工单缓存失败");
										}
									}
								}
								
							} catch (JSONException e) {
								LogUtils.e("SSDL", e.getMessage());			
							}
						}
					});
					confirm.cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirm.dismiss();
						}
					});
				}
			});
		}

		@Override
		public void updateVersion(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog("正在检测版本");
					try {
						// The installed versionCode is sent to the update thread along with the
						// handler. The handler's Message_UpdateAPK and Message_NotUpdateAPK cases
						// toast the outcome and close the dialog.
						int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						new UpdateApkThread2(getApplicationContext(), handler, String.valueOf(versionCode), "Panasonic").start();
					} catch (Exception e) {
						LogUtils.e("SSDL", e.getMessage());
						// If the version lookup or thread start fails, the dialog is closed here,
						// because no handler message will come.
						disMissDialog();
					}
				}
			});
		}

		@Override
		public void getVersion(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						PackageInfo packInfo = getMainActivity().getPackageManager().getPackageInfo(
								getMainActivity().getPackageName(), 0);
						if (packInfo != null) {
							String versionName = packInfo.versionName;
							int versionCode = packInfo.versionCode;
							// The page receives JSON text such as
							// {"versionName":"1.0","versionCode":3}. Any failure returns "异常"
							// instead.
							JSONObject obj = new JSONObject();
							obj.put("versionName", versionName);
							obj.put("versionCode", versionCode);
							callbackJs(sign, obj.toString());
						}
						
					} catch (Exception e) {
						LogUtils.e("SSDL", e.getMessage());
						callbackJs(sign, "异常");
					}
				}
			});
		}

		@Override
		public void getPassword(final String sign, String cmd, String args) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Returns the stored "pass" preference unchanged; a missing value is whatever
					// getStringValue yields.
					String password = MyPreferencesHelper.getInstance(getApplicationContext()).getStringValue("pass");
					callbackJs(sign, password);
				}
			});
		}

		@Override
		public void qiepianUpload(String sign, String cmd, String args) {
		}

		@Override
		public void UploadInformation(String sign, String cmd, String args) {
			// Unlike most commands this runs directly on the calling thread, including the server
			// request below. An empty args string replies "失败" immediately.
			if(TextUtils.isEmpty(args)){
				callbackJs(sign, "失败");
				return;
			}
			try {
				JSONObject obj = new JSONObject(args);
				/*
				 *    {
						ServerData:{
							CompanySign:"",
							Version:0,
							CmdName:"",
							Mapping:"",//带请求的参数
							WarrantID:""
						},
						LocalData:{
							sqlStringList:"" 
						}
					}
				 * */
				
				JSONObject serverData = obj.getJSONObject("ServerData");//服务器授权数据
				String companySign = serverData.getString("CompanySign");
				String version = serverData.getString("Version");
				String cmdName = serverData.getString("CmdName");
				String mapping = serverData.getString("Mapping");
				String warrantID = serverData.getString("WarrantID");
				MCResult result = HttpProvider.requestExeCmdP(companySign, version, cmdName, mapping, warrantID);
				if(result!=null&&result.isMCState()){
					String json = result.getMCValue();
					
					JSONObject localData = obj.getJSONObject("LocalData");//客户端本地数据
					String sqls = localData.getString("sqlStringList");//待执行的sql的集合
						
					// A server value of exactly "成功" means no new keys were issued, and the local
					// SQL runs unchanged. Any other value must be JSON with an OrderFID object and
					// a RecordFIDList array of oldid/newid pairs.
					if(json.equals("成功")){// 没有产生新的主键 
						
					} else {// 有新的主键产生
						JSONObject value = new JSONObject(json);
						JSONObject orderData = value.getJSONObject("OrderFID");//单据主键
						String old_SalesOrderID = orderData.getString("oldid");
						String new_SalesOrderID = orderData.getString("newid");
						// The SQL list is handled as raw text, and String.replace swaps every
						// literal occurrence of the old ID. For example, OrderFID oldid "t1" and
						// newid "88" turn each "t1" in the statements into "88" before they are
						// parsed and executed.
						sqls = sqls.replace(old_SalesOrderID, new_SalesOrderID);
						
						JSONArray recordArray = value.getJSONArray("RecordFIDList");	
						for (int i = 0; recordArray != null && i < recordArray.length(); i++) {
							String old_GoodsSaleRecordID = recordArray.getJSONObject(i).getString("oldid");
							String new_GoodsSaleRecordID = recordArray.getJSONObject(i).getString("newid");
							sqls = sqls.replace(old_GoodsSaleRecordID, new_GoodsSaleRecordID);
						}
					}
					
					// After substitution the text must still be a JSON array of SQL strings. All
					// of them run together with the true flag, and the single boolean result
					// decides the reply.
					JSONArray array = new JSONArray(sqls);
					List<String> insert_sqls = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						String sql = array.getString(i);
						insert_sqls.add(sql);												
					}
					boolean insert_success = DBService.getInstance().MCExeSql_JS(insert_sqls,true);
					
					if(!TextUtils.isEmpty(sign)){
						if(insert_success){
							sendMessage(AccessServer.UpdateData_Success,sign);
						}else{
							sendMessage(AccessServer.UpdateData_Fail,sign);
						}
					}
					
				}else {
					// A failed or null server result is reported on this path even when the sign
					// is empty.
					sendMessage(AccessServer.UpdateData_Fail, sign);
				}
			} catch (JSONException e) {
				LogUtils.e("SSDL", e.getMessage());
				callbackJs(sign, "失败");
			}
		}

		@Override
		public void getChart(final String sign, String cmd, final String args) {
			// args is passed straight through as the "obj" extra; a null args throws at toString.
			Intent intent = new Intent(getMainActivity(), ReportFromActivity.class);
			intent.putExtra("obj", args.toString());
			startActivity(intent);
		}
		
		@SuppressLint("SimpleDateFormat")
		@Override
		public void getBase64Picture(final String sign, String cmd,
				final String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Decodes the page's Base64 image bytes and saves them as <photo
					// dir>/<sign>_yyyyMMddHHmmss.PNG. Without an SD card the path stays empty, so
					// the name begins with "/". The boolean from byteToFile decides between
					// returning the path and "失败".
					byte[] bitmapArray = Base64.decode(args, Base64.DEFAULT);
					String path = "" ;
		        	if(ToolsUtils.isSD()){
		        		path = ToolsUtils.makePhotoDirs();
		        	}
		        	else{
		        		ToolsUtils.showToast(getApplicationContext(), "请检测SD卡");
		        	}
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String picDate = sdf.format(new Date());
					String imgName = path + "/" + sign + "_" + picDate + ".PNG";
					
						File file = new File(imgName);
						boolean saved = ToolsUtils.byteToFile(bitmapArray,file);
						callbackJs(sign, saved, imgName, "失败");
				}
			});
			
		}

		/*
		 * 本地不存在的图片放到线程中下载
		 */
		@Override
		public void downloadPicture(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						//1.查询数据库工单条件下地址
						boolean flag = false;//排除isDel标志
						// Builds a WHERE clause from the args keys. Each key becomes "key=? and "
						// with its value bound as a parameter. {"OrderID":"7","FIsDel":"0"} gives
						// "OrderID=? and (FIsDel is null or FIsDel = 0)" with parameters ["7"].
						// The FIsDel value is never bound; its presence only adds the not-deleted
						// test.
						StringBuffer wheresql_sb = new StringBuffer();
						ArrayList<String> whereArgs = new ArrayList<String>();
						JSONObject whereObj = new JSONObject(args);
						Iterator<String> it = whereObj.keys();
						while (it.hasNext()) {
							String key = it.next();
							String value = whereObj.getString(key);
							
							if("FIsDel".equals(key)){
								flag = true;
								continue;
							}
							wheresql_sb.append(key+"=? and ");
							whereArgs.add(value);
							
						}
						
						int indexlast_and = 0;
						String whereSql = "";
						if(!flag){
							// Without FIsDel the trailing "and " is cut off, so {"OrderID":"7"}
							// gives "OrderID=? ". At least one key is needed here, because
							// lastIndexOf returns -1 on an empty buffer and substring then throws.
							indexlast_and = wheresql_sb.lastIndexOf("and ");
							whereSql = wheresql_sb.substring(0, indexlast_and);
						}else{
							wheresql_sb.append("(FIsDel is null or FIsDel = 0)");
							whereSql = wheresql_sb.toString();
						}
						
						String querySql = "select * from CRM_Attachment where "+whereSql;
						MCResult result = DBService.getInstance().sqlRequest(DBService.query, querySql,
								whereArgs.isEmpty() ? null : whereArgs);
						if(!result.isMCState()){
							callbackJs(sign, ToolsUtils.geneExcepJson("查询CRM_Attachment失败"));
							return;
						}
						String mcValue = result.getMCValue();
						// An empty value or an empty array means no attachments match, and the
						// page receives an empty string.
						if(mcValue.equals("")){
							callbackJs(sign, "");
							return;
						}
						JSONArray array = new JSONArray(mcValue);
						if(array.length()==0){
							callbackJs(sign, "");
							return;
						}
						
						//2.检查本地全路径是否不存在,下载不存在的图片
						ArrayList<String> localAllPathList = new ArrayList<String>();
						ArrayList<String> localPathNotExistList = new ArrayList<String>();
						HashMap<String, String> urlMap = new HashMap<String, String>();
						
						String path = "";
						
			        	if(ToolsUtils.isSD()){
			        		path = ToolsUtils.makePhotoDirs();
			        	}
			        	else{
			        		ToolsUtils.showToast(getApplicationContext(), "请检测SD卡");
			        	}				
						
					    if(array.length()>0){
					    	for(int i=0;i<array.length();i++){
					    		JSONObject row = array.getJSONObject(i);
					    		it = row.keys();
					    		while (it.hasNext()) {
									String key = it.next();
									String value = row.getString(key);
									
									if (key != null && key.equals("CompileName")) {
										String imgName = path + "/" + value;
										
										File localPicPath = new File(imgName);
										if(!localPicPath.exists()||localPicPath.length()<=0){
											localPathNotExistList.add(imgName);
											// A row lacking Path throws here, and the catch below
											// replies with the parse-error JSON.
											String sharePath = row.getString("Path");
											String shortPath = row.getString("CompileName");
											String pathurl = "http://"+sharePath + shortPath;
											urlMap.put(imgName, pathurl);
										}
										localAllPathList.add(imgName);
									}
									
								}
					    	}
					    	
					    	//3.有本地不存在的图片时执行下载（多线程）
					    	if(localPathNotExistList.size()>0){
					    		
					    		// Only the missing files get URLs in urlMap, but the thread
					    		// receives the full path list. The DownPic_Finish handler case
					    		// joins whatever list it receives into the reply.
					    		showDialog("正在下载图片");
					    		//开启下载线程
					    		new DownPicThread(sign, handler, localAllPathList, urlMap).start();
					    	}else {
					    		// When every file already exists, the reply is built at once in
					    		// the same comma-joined form, for example "/p/a.png,/p/b.png".
					    		StringBuffer sb = new StringBuffer();
					    		for(int i=0;i<localAllPathList.size();i++){
					    			sb.append(","+localAllPathList.get(i));
					    		}
					    		callbackJs(sign, sb.substring(1));
								return;
							}
					    }
						
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
						callbackJs(sign, ToolsUtils.geneExcepJson("数据解析异常"));
						return;
					}
					
				}
			});
		}

	
		@SuppressLint("SimpleDateFormat")
		@Override
		public void createQrCode(final String sign, String cmd, final String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(args!=null&&!args.equals("")){
						
						Bitmap qrCodeBitmap = null;
						try {
							// Encodes the args text as a 300-pixel QR bitmap. An encoding failure
							// replies with an empty string.
							qrCodeBitmap = EncodingHandler.createQRCode(args, 300);
						} catch (WriterException e) {
							LogUtils.e("SSDL", e.getMessage());
							callbackJs(sign, "");
							return;
						}

						String path = "";
			        	if(ToolsUtils.isSD()){
			        		path = ToolsUtils.makePhotoDirs();
			        	}
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						String picDate = sdf.format(new Date());
						// Saved as <photo dir>/<sign>_yyyyMMddHHmmss.JPG at JPEG quality 100.
						// Without an SD card the path is empty, so the name begins with "/".
						String imgName = path + "/" + sign + "_" + picDate + ".JPG";
						
						BufferedOutputStream bos = null;
						
						try
						{
							bos = new BufferedOutputStream(new FileOutputStream(imgName));
				            //压缩
							qrCodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				            //刷新
							bos.flush();
							bos.close();
						}
						catch (IOException e) {
							LogUtils.e("SSDL", e.getMessage());
							imgName = "";
						}
						finally {
							// The finally block replies on both outcomes: with the file path on
							// success, or with an empty string after an IOException.
							callbackJs(sign, imgName);
						}
					}else {
						// Empty args shows only a toast; the page gets no reply for this sign.
						ToolsUtils.showToast(getMainActivity(), "找不到用户ID,不能生成二维码");
					}
				}
			});
		
		}

		
		@Override
		public void getTime(final String sign, String cmd,	final String args) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					if (TextUtils.isEmpty(args)) {
						return;
					}
					try {
						JSONObject dateArgs = new JSONObject(args);
						if(dateArgs!=null&&dateArgs.length()>0){
							String date = dateArgs.getString("value");
							String type = dateArgs.getString("datetype");
							// Maps datetype to a date pattern. "day" gives yyyy-MM-dd, "month"
							// yyyy-MM, "year" yyyy, "hh" yyyy-MM-dd HH and "mm" yyyy-MM-dd HH:mm.
							// Any other type falls back to yyyy-MM-dd.
							String pattern = "yyyy-MM-dd";
							if("day".equals(type)){
								pattern = "yyyy-MM-dd";
							}else if("month".equals(type)){
								pattern = "yyyy-MM";
							}else if("year".equals(type)){
								pattern = "yyyy";
							}else if("hh".equals(type)){
								pattern = "yyyy-MM-dd HH";
							}else if("mm".equals(type)){
								pattern = "yyyy-MM-dd HH:mm";
							}
							
							final String temp_pattern = pattern;
							LayoutInflater inflater = LayoutInflater.from(getMainActivity());
							//创建视图容器并设置布局
							View timepickerview = inflater.inflate(R.layout.timepicker, null);
							ScreenInfo screenInfo = new ScreenInfo(getMainActivity());
							boolean isHourOrMinute = false;
							// The hour and minute types switch the wheel to show time columns as
							// well as the date.
							if(type.equals("hh") || type.equals("mm")){
								isHourOrMinute = true;
							}
							wheelMain = new WheelMain(timepickerview, isHourOrMinute, pattern);
							wheelMain.screenheight = screenInfo.getHeight();
							
							Calendar calendar = Calendar.getInstance();
							DateFormat dateFormat =	new SimpleDateFormat(pattern);
							// The wheel starts at the page's value only when it matches the chosen
							// pattern. Otherwise the calendar keeps the current time. A parse
							// failure after the check also leaves the current time.
							if (JudgeDate.isDate(date, pattern)) {
								try {
									calendar.setTime(dateFormat.parse(date));
								} catch (ParseException e) {
									LogUtils.e("SSDL", e.getMessage());
								}
							}
							int year = calendar.get(Calendar.YEAR);
							// Calendar.MONTH is zero-based and is passed to the picker as-is.
							int month = calendar.get(Calendar.MONTH);
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							if(type.equals("hh") || type.equals("mm")){
								int hour = calendar.get(Calendar.HOUR_OF_DAY);
								int minute = calendar.get(Calendar.MINUTE);
								wheelMain.initDateTimePicker(year, month, day, hour, minute);
							}else {
								wheelMain.initDateTimePicker(year, month, day);
							}
							
							final CustomDialogTime dialog = ToolsUtils.getConfirmDiloag_Time(getMainActivity(),themeColor);
							dialog.show();
							dialog.title.setText("选择时间");
							dialog.message.addView(timepickerview);
							dialog.ok.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// The wheel's text is reformatted with the same pattern. The
									// "时间有误" marker from getFormatDate keeps the dialog open with
									// a toast instead of replying.
									String time = ToolsUtils.getFormatDate(wheelMain.getTime(temp_pattern),temp_pattern);
									if("时间有误".equals(time)){
										Toast.makeText(getApplicationContext(), "时间有误,请重新选择", Toast.LENGTH_SHORT).show();
										return;
									}
									callbackJs(sign, time);
									dialog.dismiss();
								}
							});
							dialog.cancel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
								
							
						}else{
							// An args object with no keys replies with an empty string.
							callbackJs(sign, "");
						}						
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
					}
				}
			});
		}
		
		
		
		
		@Override
		public void downloadAttachment(final String sign, String cmd,final String args) {
			/**
			 *      1.根据下载地址获取文件名，附件存放在附件目录下
			 *      2.本地存在则直接打开；不存在则检查网络，
			 *        wifi下直接下载，移动网络下提示用户确认后下载
			 * **/
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (TextUtils.isEmpty(args)) {
						callbackJs(sign, "无参数");
						return;
					}
					
					try {						
						//1.根据下载地址获取文件名
						String pathurl = "";
						JSONObject obj = new JSONObject(args);
						String fileUrl = obj.getString("FileAddress");

						// The file name is the text after the last "/", so "dir/sub/a.pdf" gives
						// "a.pdf". With no slash, the whole string becomes the name. A trailing
						// slash yields an empty name, and nothing happens after that, not even a
						// reply.
						String fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.length());
						try {
							String prefixName = fileUrl.substring(0, fileUrl.lastIndexOf("/")+1);
							pathurl = prefixName + fileName;
						}catch (Exception e) {
							e.printStackTrace();
						}  

						if(!TextUtils.isEmpty(fileName)){							
							String path = "" ;
				        	if(!ToolsUtils.isSD()){
				        		ToolsUtils.showToast(getApplicationContext(), "请检测SD卡");
				        		return ;
				        	}
				        	path = ToolsUtils.makeAttachDirs();
							// Stored in the shared field before any download starts, so the
							// getAttach_Finish case opens this same file.
							localAttachPath = new File(path +"/"+ fileName);
							LogUtils.v("SSDL", "本地附件路径："+String.valueOf(localAttachPath));
							//2.检查本地全路径是否存在
							if(localAttachPath.exists()&&localAttachPath.length()>0){
								try {
									LogUtils.v("SSDL", "本地存在此附件，直接打开");
									startActivity(MyFileIntent.openFile(localAttachPath.getPath()));
									return;
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "本地没有打开该文件的软件", Toast.LENGTH_SHORT).show();
									return;
								}
							}
							
							if(!AccessServer.isNetwork(getApplicationContext())){
								Toast.makeText(getApplicationContext(), "当前没有可用网络", Toast.LENGTH_SHORT).show();
								return ;
							}
							
							// On Wi-Fi the download starts at once. On other networks a confirm
							// dialog must be accepted first.
							boolean isWifi = AccessServer.isWifi(getApplicationContext());
							if(isWifi){//如果是WiFi开始执行下载
								LogUtils.v("SSDL", "本地不存在此附件，去下载");
								showDialog("正在下载附件");
								new DownAttachThread(sign, handler, pathurl,path+ "/" +fileName).start();
								
							}else {
								final CustomDialogConfirm dialog = ToolsUtils.getConfirmDiloag(getMainActivity(), themeColor);
								dialog.show();
								dialog.message.setText("当前环境不是wifi,确认下载吗?");
								dialog.cancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										dialog.dismiss();
									}
								});
								// Final copies are needed so the click listener can use these
								// values after run returns.
								final String temp_url = pathurl;
								final String attachDir = path;
								dialog.ok.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										LogUtils.v("SSDL", "本地不存在此附件，去下载");
										showDialog("正在下载附件");
										new DownAttachThread(sign, handler, temp_url,attachDir+ "/" +fileName).start();
									}
								});
							}			
						}
					} catch (JSONException e) {
						LogUtils.e("SSDL", e.getMessage());
					}
					
				}
			});
			
			
		}

		@Override
		public void photoSelect(String sign, String cmd, String args) {
			boolean isHead = false;
			try {
				// A malformed or null args string only skips the header flag; the gallery still
				// opens.
				JSONObject obj = new JSONObject(args);
				if(obj.has("header")){
					String value = obj.getString("header");
					if("true".equals(value)){
						isHead = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(getMainActivity(),FunctionActivity.class);
			intent.putExtra("requestIntent", "图库");
			intent.putExtra("requestSign", sign);
			if(isHead){
				intent.putExtra("headerFlag", "yes");
			}
			
            startActivityForResult(intent, AccessServer.Action_PhotoSelect);
		}
		
		@Override
		public void Share(String sign, String cmd,
				String args) {
			// SHARE
			LogUtils.e("share", "share");
//			给出分享消息
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			// Shares the args text as plain text through the system send chooser. Success is
			// reported as soon as the chooser starts, without waiting for any share target.
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					args);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			sendMessage(AccessServer.ShareSuccess, sign);
		}
		
		@Override
		public void DownloadFile(final String sign, String cmd,String args) {
			// 解析下载地址
			try {
				JSONObject obj = new JSONObject(args);
				// Only FileUrl is read. A missing key or bad JSON is printed, and the page gets no
				// reply.
				String FileUrl = obj.getString("FileUrl");
				Intent intent = new Intent(ChannelActivity.this,DownLoadFileActivity.class);
				intent.putExtra("fileUrl", FileUrl);
				intent.putExtra("sign", sign);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	
		
		@Override
		public void PlayMedia(String sign, String cmd, String args) {
			try {
				JSONObject obj = new JSONObject(args);
				String FileUrl = obj.getString("FileUrl");
				// FileName must be present or getString throws, yet only FileUrl is passed on to
				// the player.
				String FileName = obj.getString("FileName");
				Intent intent = new Intent(ChannelActivity.this,PlayMusicActivity.class);
				intent.putExtra("FileUrl", FileUrl);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void SelectFile(final String sign, String cmd,String args) {
			try {	
				Intent intent = new Intent(getMainActivity(),FunctionActivity.class);
				intent.putExtra("requestIntent", "选任意文件");
				intent.putExtra("requestSign", sign);
				
	            // The selected file comes back later through the activity result under request
	            // code Action_FileSelect.
	            startActivityForResult(intent, AccessServer.Action_FileSelect);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		

		@Override
		public void PlayVideo(String sign, String cmd, String args) {
			// 解析视频地址
			try {
				JSONObject obj = new JSONObject(args);
				String  FileUrl = obj.getString("FileUrl");//这里是视频播放的路径地址
			       Intent intent = new Intent(Intent.ACTION_VIEW);
			       // Opens the video URL with whatever app handles ACTION_VIEW. If no app matches,
			       // the thrown exception is caught and only printed.
			       Uri uri = Uri.parse(FileUrl);//这里是视频的地址  
			       intent.setData(uri);  
			       startActivity(intent);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Loads the login activity by reflection as <packageName>.activity.LoginActivity, so each app
	 * package must provide a class at that name. NEW_TASK with CLEAR_TOP starts it in a fresh task
	 * state. If the class is missing, the failure is only logged and the user stays where they
	 * are.
	 */
	private void mainToLogin(String packageName) {
		try {
			Class<?> loginClass = Class.forName(packageName + ".activity.LoginActivity");
			Intent intent = new Intent(getMainActivity(), loginClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
		}
		
	}
	
	/**
	 * The concrete activity used as the context for dialogs and intents throughout this class.
	 */
	protected abstract ChannelActivity getMainActivity();

}
