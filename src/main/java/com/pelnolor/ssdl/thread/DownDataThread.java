/*
 * Turns a pushed message into a data download and stores the result in local tables. run parses
 * the message, takes its "Params" string and hands it to download. download reads the command
 * fields and a "dbCondition" object, calls HttpProvider.requestExeCmdP, and parses the reply as
 * JSON keyed by table name. Each table named in dbCondition is written through
 * DBService.insertTableWithList, using the overload that takes the condition object when
 * "SqlCondition" is present. The outcome reaches the Handler through sendMessage as
 * DOWNLOAD_DATA_SUCCESS_INVOKE or DOWNLOAD_DATA_FAIL_INVOKE, with cmdName and a reason in the
 * Bundle.
 */
package com.pelnolor.ssdl.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步进度界面下载
 * 
 */
public class DownDataThread extends Thread {
	private Handler mhandler;
	private String message;
	private Context mcontext;

	public DownDataThread(Context context, Handler handler, String intentMessage) {
		this.mcontext = context;
		this.mhandler = handler;
		this.message = intentMessage;
	}

	/**
	 * The message must be JSON whose "Params" string is itself JSON; otherwise the handler gets
	 * 4133.
	 */
	@Override
	public void run() {
		super.run();
		try {
			JSONObject obj = new JSONObject(message);
			// An empty JSON object is only logged; the handler is not told.
			if (obj != null && obj.length() > 0) {
				download(obj.getString("Params"));
			} else {
				LogUtils.v("SSDL", "推送Params...无");
			}
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.getMessage());
			sendMessage(AccessServer.DOWNLOAD_DATA_FAIL_INVOKE, "", "", "下载失败");
		}
	}

	/**
	 * 下载
	 */
	private void download(String args) {
		LogUtils.v("SSDL", "download...");
		// Empty args and a missing network only show a toast; no handler message is sent in either
		// case.
		if (TextUtils.isEmpty(args)) {
			ToolsUtils.showToast(mcontext, "args为空");
		} else {
			if (!AccessServer.isNetwork(mcontext)) {
				ToolsUtils.showToast(mcontext, "无网络,请检查网络");
			} else {
				try {
					// A missing key throws; the handler then gets 4133.
					JSONObject jsonObj = new JSONObject(args);
					if (jsonObj != null && jsonObj.length() > 0) {
						String companySign = jsonObj.getString("companySign");
						String version = jsonObj.getString("version");
						String cmdName = jsonObj.getString("cmdName");
						String cmdArgs = jsonObj.getString("args");
						String warrant = jsonObj.getString("warrant");
						JSONObject dbCondition = jsonObj
								.getJSONObject("dbCondition");

						MCResult mcresult = HttpProvider.requestExeCmdP(
								companySign, version, cmdName, cmdArgs,
								warrant);

						// A reply with a false state sends the failure message carrying cmdName.
						if (mcresult.isMCState()) {
							String msg = mcresult.getMCMsg().toString();
							LogUtils.v("SSDL", "DownDataThread返回数据:" + msg);

							// An empty reply body only shows a toast and sends no handler message.
							if (msg.equals("")) {
								ToolsUtils.showToast(mcontext, "下载成功，无数据");
							} else {

								JSONObject msgJson = new JSONObject(msg);
								if (msgJson != null && msgJson.length() > 0) {
									// Every table named in dbCondition must be a key in the reply,
									// or the whole loop aborts and the handler gets 4133.
									Iterator<String> it = dbCondition.keys();
									// allStored becomes true only when count reaches countsize,
									// meaning every table was stored or empty; e.g. 3 tables with
									// one failed insert leave count at 2, so the failure message
									// is sent.
									boolean allStored = false;
									int countsize = dbCondition.length();
									int count = 0;
									int failCount = 0;
									while (it.hasNext()) {
										String tablename = it.next();// 表名
										JSONArray jsonarray = new JSONArray(
												msgJson.get(tablename)
														.toString());
										// A table with an empty array has nothing to store and
										// counts as a success.
										if (jsonarray.length() > 0) {
											// Each dbCondition entry must be an object with
											// "PrimaryDB" and "PrimaryKey" strings; otherwise the
											// loop throws to the catch below.
											JSONObject obj = (JSONObject) dbCondition
													.get(tablename);
											String PrimaryDB = obj
													.getString("PrimaryDB");
											String PrimaryKey = obj
													.getString("PrimaryKey");
											if (obj.has("SqlCondition")) {
												if (DBService.getInstance()
														.insertTableWithList(
																obj,
																PrimaryDB,
																PrimaryKey,
																tablename,
																jsonarray)) {
													count++;
												} else {
													failCount++;
													// failCount + count equals countsize when the table
													// that just failed is the last one processed; e.g.
													// with 3 tables, 2 stored and the third failing,
													// this logs a failure count of 1.
													if (failCount == (countsize - count)) {
														LogUtils.v("SSDL",
																"下载完成。且失败个数"
																		+ failCount);
														allStored = false;
													}
												}
											} else {
												if (DBService
														.getInstance()
														.insertTableWithList(
																PrimaryDB,
																PrimaryKey,
																tablename,
																jsonarray)) {
													count++;
												} else {
													failCount++;
													if (failCount == (countsize - count)) {
														LogUtils.v("SSDL",
																"下载完成。且失败个数"
																		+ failCount);
														allStored = false;
													}
												}
											}
										} else {
											count++;
										}
										if (count == countsize) {
											LogUtils.v("SSDL", "下载完成。且都成功");
											allStored = true;
										}
									}
									if (allStored) {
										sendMessage(AccessServer.DOWNLOAD_DATA_SUCCESS_INVOKE,
												cmdName, "", "");
									} else {

										sendMessage(AccessServer.DOWNLOAD_DATA_FAIL_INVOKE,
												cmdName, "", "插入数据库失败");
									}

								} else {
									// A reply that parses to an empty object is reported with
									// reason "下载返回无数据".
									sendMessage(AccessServer.DOWNLOAD_DATA_FAIL_INVOKE,
											cmdName, "", "下载返回无数据");
								}
							}
						} else {
							sendMessage(AccessServer.DOWNLOAD_DATA_FAIL_INVOKE, cmdName, "",
									"下载失败");
						}
					}
				} catch (Exception e) {
					LogUtils.e("SSDL", e.getMessage());
					// Failures caught here report an empty cmdName, unlike the later failure
					// messages, which carry it.
					sendMessage(AccessServer.DOWNLOAD_DATA_FAIL_INVOKE, "", "", "下载失败");
				}
			}
		}
	}

	/**
	 * Obtains a pooled Message and puts three strings in its Bundle under "cmdName", "dataValue"
	 * and "value"; every caller here passes "" for dataValue, and with a null handler the message
	 * is dropped.
	 */
	protected void sendMessage(int what, String cmdName, String datavalue,
			String value) {
		Message msg = Message.obtain();
		msg.what = what;
		Bundle data = new Bundle();
		data.putString("cmdName", cmdName);
		data.putString("dataValue", datavalue);
		data.putString("value", value);
		msg.setData(data);
		if (mhandler != null) {
			mhandler.sendMessage(msg);
		}
	}
}
