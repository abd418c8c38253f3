/*
 * Uploads a local file in slices from a timer task. It splits the file at orderPath into 8192-byte
 * pieces and stores each as a Base64 row in WorkOrder_Slices, keyed by order time and user. It
 * then sends the rows one by one through HttpProvider. uploadState carries progress between runs:
 * 0 means pending and 1 means accepted, so a rerun for the same time and user skips slicing and
 * sends only pending rows. Once every slice is accepted it sends the command request and passes
 * the result to the handler; failures along the way are written to the commit record through
 * ToolsUtils.updateCommitData.
 */
package com.pelnolor.ssdl.datasyn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.bean.SliceBean;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlicesTask extends TimerTask {
	private String cmdName;
	private String orderPath;
	private String warrantID;
	private String time;
	/**
	 * A fresh UUID for each task instance, written into every row this instance inserts; rows left
	 * by an earlier run keep that run's value.
	 */
	private String msgSign;
	private String type;
	/**
	 * Results reach the UI side through this handler, because run executes on the Timer thread.
	 */
	private Handler handler;
	private String userID;
	private String companySign;
	private String version;
	/**
	 * Raw bytes per slice before Base64 encoding.
	 */
	private static final int BUFFERSIZE = 8192;
	private Context mCtx;

	public SlicesTask(Context context, String cmdName, String orderPath,
			String warrantID, String time, String type, String companySign,
			String version, Handler handler) {
		this.cmdName = cmdName;
		this.orderPath = orderPath;
		this.warrantID = warrantID;
		this.time = time;
		this.msgSign = ToolsUtils.getUUID();
		this.type = type;
		this.companySign = companySign;
		this.version = version;
		this.handler = handler;
		this.userID = MyPreferencesHelper.getInstance(context).getStringValue(
				"UserID");
		this.mCtx = context;
	}

	@Override
	public void run() {
		// If any slice row already exists for this time and user, slicing is skipped so a rerun
		// resumes the earlier upload. A slicing failure still goes on to upload; uploadSlice then
		// sees the row count short of slicesCount, or uploadSlices sees no row, and reports the failure.
		boolean exists = isExists(this.time, this.userID);
		if (!exists) {
			try {
				sliceAndInsert(this.orderPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			uploadSlices(this.time, this.userID);
		} else {
			uploadSlices(this.time, this.userID);
		}
	}

	/**
	 * 判断切图是否已经入库
	 * 
	 * @param orderTime
	 * @param userID
	 */
	private boolean isExists(String orderTime, String userID) {
		List<String> values = new ArrayList<String>();
		// Any matching row counts as existing, even a partial set; uploadSlice later rejects such
		// a set by comparing the row count with slicesCount.
		String sqls = "select distinct orderTime from WorkOrder_Slices where orderTime=? and userID=?";
		values.add(orderTime);
		values.add(userID);
		MCResult sqlRequest = DBService.getInstance().sqlRequest(
				DBService.query, sqls, values);
		// Relies on the query value being empty when no row matches; a null result counts as not
		// existing.
		return sqlRequest != null
				&& !TextUtils.isEmpty(sqlRequest.getMCValue());
	}

	/**
	 * 对切片图，做切图处理
	 * 
	 * @param orderPath
	 * @throws Exception
	 */
	private void sliceAndInsert(String orderPath) throws Exception {
		File localFile = new File(orderPath);
		// A missing or empty file inserts no rows, so uploadSlices finds nothing to send and
		// records the failure.
		if ((localFile == null) || (!localFile.exists()))
			return;
		// Narrowed to int, so the arithmetic below assumes a file under 2 GB.
		int fileSize = (int) localFile.length();
		if (fileSize <= 0)
			return;
		byte[] sliceBytes = null;
		int curPos = 0;
		int sliceSize = BUFFERSIZE;
		// Ceiling division: a 20000-byte file gives 2 with remainder 3616, so 3 slices of 8192,
		// 8192 and 3616 bytes.
		int slicesCount = fileSize / BUFFERSIZE;
		if (fileSize % BUFFERSIZE != 0) {
			slicesCount += 1;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(localFile, "r");
			// Indexes are 1-based and stored as text; the update queries later match them by
			// sliceIndex.
			for (int i = 1; i <= slicesCount; i++) {
				int endPos = curPos + BUFFERSIZE;
				// This branch runs only for the last slice, so sliceSize shrinks only for that
				// final read.
				if (endPos > fileSize) {
					endPos = fileSize;
					sliceSize = endPos - curPos;
				}
				sliceBytes = new byte[sliceSize];
				raf.seek(curPos);
				raf.read(sliceBytes, 0, sliceSize);
				curPos = endPos;
				String base64Img = Base64.encodeToString(sliceBytes,
						Base64.NO_WRAP);
				// The checksum is taken over the Base64 text, not over the raw bytes.
				String checkSum = ToolsUtils.encrypByMd5(base64Img);
				SliceBean sliceBean = new SliceBean();
				sliceBean.setTime(this.time);
				sliceBean.setType(type);
				sliceBean.setIndex(String.valueOf(i));
				sliceBean.setSlicesCount(String.valueOf(slicesCount));
				sliceBean.setCheckSum(checkSum);
				sliceBean.setWarrantID(warrantID);
				sliceBean.setMsgSign(msgSign);
				sliceBean.setUserID(userID);
				sliceBean.setErrorMsg("");
				// New rows start pending, which is the state uploadSlice sends.
				sliceBean.setUploadState("0");
				sliceBean.setSliceContent(base64Img);
				insertSlice(sliceBean);
			}
		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	private void insertSlice(SliceBean sliceBean) {
		// The eleven values below must be added in the same order as this column list.
		String sql = "insert into WorkOrder_Slices(orderTime,type,sliceIndex,slicesCount,checkSum,warrantID,msgSign,userID,errorMsg,uploadState,sliceContent) values(?,?,?,?,?,?,?,?,?,?,?)";
		List<String> values = new ArrayList<String>();
		values.add(sliceBean.getTime());
		values.add(sliceBean.getType());
		values.add(sliceBean.getIndex());
		values.add(sliceBean.getSlicesCount());
		values.add(sliceBean.getCheckSum());
		values.add(sliceBean.getWarrantID());
		values.add(sliceBean.getMsgSign());
		values.add(sliceBean.getUserID());
		values.add(sliceBean.getErrorMsg());
		values.add(sliceBean.getUploadState());
		values.add(sliceBean.getSliceContent());
		DBService.getInstance().sqlRequest(DBService.insert, sql, values);
	}

	/**
	 * 挨个上传切片
	 * 
	 * @param orderTime
	 * @param userID
	 */
	private void uploadSlices(String orderTime, String userID) {
		String select = "select * from WorkOrder_Slices where orderTime=? and userID=? order by sliceIndex asc";
		List<String> values = new ArrayList<String>();
		values.add(orderTime);
		values.add(userID);
		MCResult sqlRequest = DBService.getInstance().sqlRequest(
				DBService.query, select, values);
		List<SliceBean> slicesList = null;
		// A null query result ends silently, and no failure is recorded.
		if (sqlRequest != null) {
			String mcValue = sqlRequest.getMCValue();
			if (!TextUtils.isEmpty(mcValue)) {
				try {
					slicesList = new ArrayList<SliceBean>();
					JSONArray jsonArray = new JSONArray(mcValue);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						SliceBean sliceBean = new SliceBean();
						sliceBean.setTime(jsonObject.getString("orderTime"));
						sliceBean.setType(jsonObject.getString("type"));
						sliceBean.setIndex(jsonObject.getString("sliceIndex"));
						sliceBean.setSlicesCount(jsonObject
								.getString("slicesCount"));
						sliceBean.setCheckSum(jsonObject.getString("checkSum"));
						sliceBean.setWarrantID(jsonObject
								.getString("warrantID"));
						sliceBean.setMsgSign(jsonObject.getString("msgSign"));
						sliceBean.setUserID(jsonObject.getString("userID"));
						sliceBean.setErrorMsg(jsonObject.getString("errorMsg"));
						sliceBean
								.setUploadState(jsonObject
										.getString("uploadState"));
						sliceBean.setSliceContent(jsonObject
								.getString("sliceContent"));
						slicesList.add(sliceBean);
					}
					uploadSlice(slicesList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				MCResult failMessage = new MCResult();
				failMessage.setMCValue("切片没有都插入成功");
				this.sendFalseMsg(failMessage);
			}
		}
	}

	/**
	 * 遍历上传切片
	 * 
	 * @param slicesList
	 */
	private void uploadSlice(List<SliceBean> slicesList) {
		if (slicesList == null || slicesList.isEmpty()) {
			return;
		}
		// The first row's slicesCount is taken as the expected total; rows from one slicing all
		// carry the same value.
		SliceBean sliceBean = slicesList.get(0);
		String slicesCount_str = sliceBean.getSlicesCount();
		int slicesCount = Integer.valueOf(slicesCount_str);
		// Fewer rows than expected, for example 2 of 3 after a slicing error, makes the set
		// unusable. The commit and its slices are deleted, and the failure is recorded with state
		// number 1.
		if (slicesCount != slicesList.size()) {
			this.deleteCommitSlices(sliceBean.getTime());// 删除提交工单以及切图信息
			MCResult failMessage = new MCResult();
			failMessage.setMCState(false);
			failMessage.setMCValue("切片没有都插入成功");
			failMessage.setMCStateNum("1");
			this.sendFalseMsg(failMessage);
			ToolsUtils.updateCommitData(sliceBean.getTime(), failMessage);
			return;
		}
		for (SliceBean slice : slicesList) {// 挨个上传切图信息
			// Only pending slices are sent, so on a rerun the slices already accepted are skipped.
			if ("0".equals(slice.getUploadState())) {
				this.dealResult(HttpProvider.msgSegRequest(slice), slice);
			}
		}
		// Success is recounted from the table, so slices accepted in earlier runs also count. A
		// count error leaves 0, which is reported as a failure.
		int successSliceCount = 0;
		try {
			successSliceCount = this.querySuccessSliceCount(sliceBean);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (successSliceCount <= 0
				|| successSliceCount != Integer.parseInt(slicesCount_str)) {
			MCResult failMessage = new MCResult();
			failMessage.setMCState(false);
			failMessage.setMCValue("有切片数据提交失败");
			failMessage.setMCStateNum("1");
			this.sendFalseMsg(failMessage);
			return;
		}

		// Sent only when every slice is marked 1. It uses the first row plus this task's
		// companySign, version and cmdName.
		MCResult msgCmdP = HttpProvider.requestMsgCmdP(sliceBean,
				this.companySign, this.version, this.cmdName);
		// 请求失败且不是网络异常时：已有工单错误信息则删除提交数据，否则处理丢失的切片
		if (!msgCmdP.isMCState()
				&& !"未连接上服务器或是网络连接异常！".equals(msgCmdP.getMCValue())) {
			String mcStateNum = msgCmdP.getMCStateNum();
			// State number 2 records the failure and returns before the handler is told.
			if ("2".equals(mcStateNum)) {
				this.sendFalseMsg(msgCmdP);
				return;
			}
			String orderErrorMsg = this.queryOrderErrorMsg(sliceBean);
			if (TextUtils.isEmpty(orderErrorMsg)) {
				try {
					String mcValue = msgCmdP.getMCValue();
					if (TextUtils.isEmpty(mcValue)) {
						Log.e("mcValue", "mcValue为空");
						return;
					}
					JSONObject jsonObject = new JSONObject(mcValue);
					String message = jsonObject.getString("message");
					// Resets the listed slices to pending, so a later run resends only those.
					if ("丢失切片信息".equals(message)) {
						String missedSliceIndex = jsonObject
								.getString("missseg");
						if (!TextUtils.isEmpty(missedSliceIndex)) {
							this.updateSliceState(sliceBean, missedSliceIndex);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// An error was already stored, so this second failure removes the commit and its
				// slices.
				this.deleteCommitSlices(sliceBean.getTime());
			}
		}
		// Reached on success, on the network-error text, and after the missing-slice or delete
		// handling; the handler receives the raw command result.
		this.sendMessageData(this.cmdName, msgCmdP, sliceBean.getTime());
	}

	/**
	 * 给界面发送数据
	 * 
	 * @param cmdName
	 * @param value
	 * @param time
	 */
	private void sendMessageData(String cmdName, MCResult value, String time) {
		if (value == null) {
			return;
		}
		// obtainMessage binds the message to this handler, so sendToTarget delivers it on the
		// handler's thread.
		Message message = handler.obtainMessage();
		message.what = AccessServer.havetongbu;
		Bundle bundle = new Bundle();
		bundle.putString("cmdName", cmdName);
		bundle.putString("time", time);
		message.setData(bundle);
		message.obj = value;
		message.sendToTarget();
	}

	/**
	 * 随机休眠
	 * 
	 * @param num
	 */
	private void randomSleep(int num) {
		Random rand = new Random();
		int randnum = 0;
		int addNum=0;
		// Only 750 and 25000 are handled. 750 sleeps 20 to 769 ms and 25000 sleeps 5000 to 29999
		// ms; any other value leaves bound 0, and nextInt throws IllegalArgumentException.
		switch (num) {
		case 750:
			randnum = 750;
			addNum=20;
			break;
		case 25000:
			randnum = 25000;
			addNum=5000;
			break;
		}
		int i = rand.nextInt(randnum);
		i=i+addNum;
		// An interrupt only cuts this pause short, and the upload continues.
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除提交的数据
	 * 
	 * @param time
	 */
	private void deleteCommitSlices(String time) {
		DBService.getInstance().deleteCommitSlices(time);
	}

	/**
	 * 获取工单错误信息
	 * 
	 * @param sliceBean
	 */
	private String queryOrderErrorMsg(SliceBean sliceBean) {
		String errorMsg = "";
		String sqls = "select ErrorString from WorkOrder_Commit where time=?";
		List<String> wheresValue = new ArrayList<String>();
		wheresValue.add(sliceBean.getTime());
		MCResult sqlRequest = DBService.getInstance().sqlRequest(
				DBService.query, sqls, wheresValue);
		// Returns the first row's ErrorString, or an empty string when there is no row or the JSON
		// fails to parse.
		String mcValue = sqlRequest.getMCValue();
		if (!TextUtils.isEmpty(mcValue)) {
			try {
				JSONArray jsonArray = new JSONArray(mcValue);
				if (jsonArray != null && jsonArray.length() > 0) {
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					errorMsg = jsonObject.getString("ErrorString");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return errorMsg;
	}

	/**
	 * 更新工单提交结果
	 * 
	 * @param failMessage
	 */
	private void sendFalseMsg(MCResult failMessage) {
		// Writes against this task's time whatever failMessage holds, and posts nothing to the
		// handler.
		ToolsUtils.updateCommitData(this.time, failMessage);
	}

	/**
	 * 查询成功切片个数
	 * 
	 * @param sliceBean
	 * @throws JSONException
	 */
	private int querySuccessSliceCount(SliceBean sliceBean)
			throws JSONException {
		// The count alias is the key the JSON parse below reads back.
		String sqls = "select count(*) as count from WorkOrder_Slices where orderTime=? and userID=? and uploadState=1";
		List<String> wheresValue = new ArrayList<String>();
		wheresValue.add(sliceBean.getTime());
		wheresValue.add(sliceBean.getUserID());
		MCResult sqlRequest = DBService.getInstance().sqlRequest(
				DBService.query, sqls, wheresValue);
		int count = 0;
		if (sqlRequest != null) {
			String mcValue = sqlRequest.getMCValue();
			if (!TextUtils.isEmpty(mcValue)) {
				JSONArray jsonArray = new JSONArray(mcValue);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				count = Integer.parseInt(jsonObject.getString("count"));
			}
		}
		return count;
	}

	/**
	 * 处理切片上传请求的返回数据
	 * 
	 * @param result
	 * @param sliceBean
	 */
	private void dealResult(MCResult result, SliceBean sliceBean) {
		// Accepted: mark the slice uploaded and pause briefly before the next send.
		if (result.isMCState()) {
			this.updateSliceState(sliceBean);
			this.randomSleep(750);
		} else {
			String error_server = result.getMCValue();
			// A server rejection gets one retry. The first failure stores its text on the slice,
			// and a second failure of the same slice deletes the whole commit; network errors
			// store nothing.
			if (!"未连接上服务器或是网络连接异常！".equals(error_server)) {
				String errorMsg = querySliceErrorMsg(sliceBean);
				if (TextUtils.isEmpty(errorMsg)) {
					this.updateSliceErrorMsg(error_server, sliceBean);
				} else {
					this.deleteCommitSlices(sliceBean.getTime());
				}
			}
			// Every failure, network errors included, waits 5 to 30 seconds. The slice stays
			// pending, so the later success count falls short.
			this.randomSleep(25000);
		}
	}

	/**
	 * 查询切片错误信息
	 * 
	 * @param sliceBean
	 */
	private String querySliceErrorMsg(SliceBean sliceBean) {
		String errorMsg = "";
		// Keyed by the row's own msgSign, so rows inserted by an earlier task instance still
		// match.
		String sqls = "select errorMsg from WorkOrder_Slices where orderTime=? and sliceIndex=? and msgSign=?";
		List<String> wheresValue = new ArrayList<String>();
		wheresValue.add(sliceBean.getTime());
		wheresValue.add(sliceBean.getIndex());
		wheresValue.add(sliceBean.getMsgSign());
		MCResult sqlRequest = DBService.getInstance().sqlRequest(
				DBService.query, sqls, wheresValue);
		String mcValue = sqlRequest.getMCValue();
		if (!TextUtils.isEmpty(mcValue)) {
			try {
				JSONArray jsonArray = new JSONArray(mcValue);
				if (jsonArray != null && jsonArray.length() > 0) {
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					errorMsg = jsonObject.getString("errorMsg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return errorMsg;
	}

	/**
	 * 记录切片上传失败的错误信息
	 * 
	 * @param error_server
	 * @param sliceBean
	 */
	private void updateSliceErrorMsg(String error_server, SliceBean sliceBean) {
		// The error text is the first parameter, followed by the three key values in where-clause
		// order.
		String sql = "update WorkOrder_Slices set errorMsg=? where orderTime=? and sliceIndex=? and msgSign=?";
		List<String> value = new ArrayList<String>();
		value.add(error_server);
		value.add(sliceBean.getTime());
		value.add(sliceBean.getIndex());
		value.add(sliceBean.getMsgSign());
		DBService.getInstance().sqlRequest(DBService.update, sql, value);
	}

	/**
	 * 更新切片状态
	 * 
	 * @param sliceBean
	 */
	private void updateSliceState(SliceBean sliceBean) {
		String sql = "update WorkOrder_Slices set uploadState=1 where orderTime=? and userID=? and sliceIndex=?";
		List<String> value = new ArrayList<String>();
		value.add(sliceBean.getTime());
		value.add(sliceBean.getUserID());
		value.add(sliceBean.getIndex());
		DBService.getInstance().sqlRequest(DBService.update, sql, value);
	}

	/**
	 * 更新切片丢失状态
	 * 
	 * @param sliceBean
	 * @param indexes
	 *            逗号分隔的切图序号
	 */
	private void updateSliceState(SliceBean sliceBean, String indexes) {
		// Builds one placeholder per listed index. For "3, 7" the SQL ends in (?,?) with values
		// time, user, "3" and "7" after trimming; String.split drops trailing empty entries, so
		// "3," yields one placeholder.
		String[] missedIndexes = indexes.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < missedIndexes.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
		}
		String sql = "update WorkOrder_Slices set uploadState=0 where orderTime=? and userID=? and sliceIndex in ("
				+ placeholders + ")";
		List<String> value = new ArrayList<String>();
		value.add(sliceBean.getTime());
		value.add(sliceBean.getUserID());
		for (String index : missedIndexes) {
			value.add(index.trim());
		}
		DBService.getInstance().sqlRequest(DBService.update, sql, value);
	}

}
