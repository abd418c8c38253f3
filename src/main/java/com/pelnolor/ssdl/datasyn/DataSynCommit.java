/*
 * A singleton that uploads the current user's pending commit rows in turn on the calling thread.
 * ExeCmdP rows go out through HttpProvider and are settled at once. Other rows are written to a
 * file named by the row's time and handed to SlicesTask, whose results reach the main-thread
 * handler; on success it deletes the slices and the file. After the loop, a sign stored by setSign
 * makes answer run on the main thread, which recounts the pending rows.
 */
package com.pelnolor.ssdl.datasyn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnolor.songxia.util.DealResult;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.CommitBean;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * 数据同步：上传 WorkOrder_Commit 中待上传（IsUpload=0）的记录。
 * InterfaceName 为 ExeCmdP 的直接请求，其余把 Mapping 写成文件后切片上传（SlicesTask）。
 * 成功交给 DealResult.processResult（删除记录），失败记下错误（IsUpload=0, ErrorString）。
 * 设了 sign 时，同步完把结果回给网页，并通知界面关闭等待框。
 */
public class DataSynCommit {
	private static final int SYN_FINISH = 1;
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	private static DataSynCommit instance = null;
	private Context mCtx;
	private String sign;
	private Handler screenHandler;
	private JsJavaInvoke jsJavaInvoke = new JsJavaInvoke();

	// SlicesTask 的结果（4129）和同步结束都在主线程按顺序处理
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AccessServer.havetongbu:
				String time = msg.getData().getString("time");
				// Cleanup happens only on success. After a failure the file and slices stay for a
				// later run.
				if (dealResult(msg.getData().getString("cmdName"), (MCResult) msg.obj, time)) {
					DBService.getInstance().deleteCommitSlices(time);
					// The file name is the row's time, which matches the path written in
					// dataCommit.
					new File(AccessServer.WHOrderPath + time).delete();
				}
				break;
			case SYN_FINISH:
				answer((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private DataSynCommit(Context context) {
		mCtx = context;
	}

	public static synchronized DataSynCommit getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the long-lived singleton holds no activity.
			instance = new DataSynCommit(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 设置当前同步的sign，同步结束后回给网页
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * 界面的 handler：同步结束时收到 nothavetongbu，用来关闭等待框
	 */
	public void setHandler(Handler handler) {
		screenHandler = handler;
	}

	/**
	 * 上传当前用户所有待上传的记录（在子线程调用，一次只跑一个）
	 */
	public synchronized void dataCommit() {
		String backSign = sign;
		// The sign is taken and cleared first, so a sign set during this run is answered by the
		// next run.
		sign = null;
		String userId = MyPreferencesHelper.getInstance(mCtx).getStringValue("UserID");
		// Rows are read once, so rows added during the loop wait for the next run.
		ArrayList<CommitBean> list = DBService.getInstance().selectCommitData(userId);
		for (CommitBean bean : list) {
			if (AccessServer.EXECMDP.equals(bean.getInterName())) {
				MCResult result = HttpProvider.requestExeCmdP(bean.getCompanySign(), bean.getVersion(),
						bean.getCmdName(), bean.getMapping(), bean.getWarrantID());
				dealResult(bean.getCmdName(), result, bean.getTime());
			} else {
				String orderPath = AccessServer.WHOrderPath + bean.getTime();
				// When the file cannot be written, the row is skipped and stays pending.
				if (ToolsUtils.byteToFile(bean.getMapping().getBytes(UTF_8), new File(orderPath))) {
					new SlicesTask(mCtx, bean.getCmdName(), orderPath, bean.getWarrantID(), bean.getTime(),
							bean.getInterName(), bean.getCompanySign(), bean.getVersion(), handler).run();
				}
			}
		}
		if (backSign != null) {
			// The main looper handles messages in order, so answer runs after SlicesTask messages
			// already queued and its recount sees their deletions.
			handler.obtainMessage(SYN_FINISH, backSign).sendToTarget();
		}
	}

	/**
	 * 成功：DealResult 删除记录；失败：记下错误信息
	 */
	private boolean dealResult(String cmdName, MCResult result, String time) {
		if (result.isMCState()) {
			DealResult.processResult(cmdName, result, time);
			return true;
		}
		ToolsUtils.updateCommitData(time, result);
		return false;
	}

	/**
	 * 同步结束：剩余未上传条数为0则成功，回给网页并通知界面
	 */
	private void answer(String backSign) {
		String userId = MyPreferencesHelper.getInstance(mCtx).getStringValue("UserID");
		// Success means no pending rows are left. For example, 3 left gives a failure whose
		// message names 3 rows.
		int left = DBService.getInstance().selectCommitData(userId).size();
		jsJavaInvoke.CallBack(AccessServer.mWebView, backSign,
				ToolsUtils.resultJson(left == 0, "", left == 0 ? "同步完成" : "还有" + left + "条数据未同步"));
		if (screenHandler != null) {
			// Tells the screen the sync has ended so it can close its wait dialog.
			screenHandler.sendEmptyMessage(AccessServer.nothavetongbu);
		}
	}
}
