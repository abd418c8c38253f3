/*
 * Builds form-parameter lists for server commands, sends them through
 * JsJavaInvoke.httpClientRequest and turns each JSON reply into an MCResult with getMCResult. A
 * file is uploaded by reading it in fixed-size slices, Base64-encoding each one, attaching an
 * MD5-based checksum and posting every slice under one shared msgSign. A later requestMsgCmdP call
 * then submits the message by that msgSign and its slice count. Every request adds the login name
 * and password read from preferences through AccessServer.sysContext, so that context must be set
 * before any call. The static NETState field picks the slice size for all callers.
 */
package com.pelnolor.ssdl.net;

import android.util.Base64;
import android.util.Log;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.bean.QiepianBean;
import com.pelnolor.ssdl.bean.SliceBean;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据请求地址发送请求
 * 
 */
public class HttpProvider {
	// 网络状态，决定分片大小
	public static int NETState = 0;

	/**
	 * 发送文字请求
	 **/
	public synchronized static MCResult requestExeCmdP(
			String companySign, String version, String strCmdName,
			String strArgs, String warrant) {
		// A fresh UUID is sent as cmdSign, so every command call carries its own identifier.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("companySign", companySign));
		params.add(new BasicNameValuePair("version", version));
		String uuid = ToolsUtils.getUUID();
		Log.e("hhstag1", uuid);
		params.add(new BasicNameValuePair("cmdSign", uuid));
		params.add(new BasicNameValuePair("cmdName", strCmdName));
		params.add(new BasicNameValuePair("args", strArgs));
		params.add(new BasicNameValuePair("autSign", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue(
						"loginname")));
		params.add(new BasicNameValuePair("autPass", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue("pass")));
		params.add(new BasicNameValuePair("warrant", warrant));
		String strResult = JsJavaInvoke.httpClientRequest(params, "ExeCmdP");
		System.out.println(strResult);
		return getMCResult(strResult);
	}

	/**
	 * 分片上传
	 * **/
	public synchronized static QiepianBean requestMsgSegCmdP(String strFileName,
			String strFileType, String warrant) {
		QiepianBean qiepianbean = new QiepianBean();
		boolean resultState = false;
		String msgSign = ToolsUtils.getUUID();
		// Slice size comes from NETState: 0 and 2 give 16384 bytes, 1 gives 4096, and 3 and 4 give
		// 32768. Any other value keeps the default of 16384.
		int fileSize = 16384;
		if (NETState == 0) {
			fileSize = 16384;
		} else if (NETState == 1) {
			fileSize = 4096;
		} else if (NETState == 2) {
			fileSize = 16384;
		} else if (NETState == 3) {
			fileSize = 32768;
		} else if (NETState == 4) {
			fileSize = 32768;
		}
		long startPosition = 0;
		File file = new File(strFileName);
		if (file == null || file.equals("")) {
			throw new NullPointerException("无效的文件路径");
		}
		// A missing or empty file has length 0, so the loop is skipped and the returned bean
		// reports failure.
		int size = (int) file.length();// 获取文件的大小
		if (size > 0) {
			// Rounds up to whole slices. For example, a 40000-byte file at 16384 bytes per slice
			// gives 40000/16384 = 2, and the remainder of 7232 adds a third slice.
			int numfullpackage = size / fileSize;// 获取文件可以切割成多少组数据包
			if (size % fileSize != 0) {
				numfullpackage = numfullpackage + 1;
			}
			try (RandomAccessFile randomFile = new RandomAccessFile(file, "r")) {
				int successCount = 1;
				for (int j = 1; j <= numfullpackage; j++) {
					long endPosition = startPosition + fileSize;
					// Trims the last slice to the bytes that remain. In the example, slice 3
					// starts at 32768 and would end at 49152, so it is cut to 40000 and fileSize
					// becomes 7232.
					if (endPosition > randomFile.length()) {
						endPosition = randomFile.length();
						fileSize = (int) (endPosition - startPosition);
					}
					byte[] writecontent = new byte[fileSize];
					randomFile.seek(startPosition);// 利用随机读取文件的函数，指定指针的起始位置为本次循环的结束位置
					randomFile.read(writecontent, 0, writecontent.length);// 从文件中读取全部的字节，并且从字节组的0位置开始存放这些数据
					startPosition = endPosition;// 下次读取文件的起始位置，设置为本次读取文件的终点
					String data = Base64.encodeToString(writecontent,
							Base64.NO_WRAP);
					// The MD5 is taken over the Base64 text, not the raw bytes, and msgSegRequest
					// sends only its first 8 characters.
					String checkSum = ToolsUtils.encrypByMd5(data);
					MCResult resultMessage = msgSegRequest(j, data, checkSum,
							msgSign, numfullpackage, strFileName, strFileType,
							warrant);
					if (resultMessage.isMCState()) {
						String resultMsg = resultMessage.getMCMsg().toString();
						System.out.println(successCount + "resultmsg:" + resultMsg);
						successCount++;
						System.out.println("segCount:" + numfullpackage
								+ ",successCount:" + successCount);
						// successCount starts at 1 and grows only on accepted slices, so it
						// reaches numfullpackage + 1 only when every slice was accepted. Only then
						// is the source file deleted and the msgSign and count stored for the
						// confirming request.
						if (successCount == numfullpackage + 1) {// success++<=index始终成立，即循环执行了index次，也就是切片数目，所以表示全部提交成功。
							// 切片全部提交成功才做回调
							System.out.println("切片全部提交成功");
							File f = new File(strFileName);
							if (f.exists()) {
								f.delete();
							}
							resultState = true;
							qiepianbean.setSegCount(numfullpackage);
							qiepianbean.setMsgSign(msgSign);
						}
					} else {
						// The first rejected slice ends the upload and the file is kept. This path
						// makes no retry.
						resultState = false;
						break;
					}
				}
			} catch (FileNotFoundException e) {
				resultState = false;
				LogUtils.e("SSDL", e.getMessage());
			} catch (IOException e) {
				LogUtils.e("SSDL", e.getMessage());
			}
		}
		qiepianbean.setSuccess(resultState);
		return qiepianbean;
	}

	/**
	 * Posts one slice, using the caller's strFileType as the action name. The parameters pass
	 * through a HashMap, so their order in the request follows the map's iteration order rather
	 * than the put order.
	 */
	private static MCResult msgSegRequest(int num, String data,
			String checkSum, String msgSign, int numfullpackage,
			String strFileName, String strFileType, String warrant) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("aid", warrant);
		parameters.put("msgSign", msgSign);
		Log.e("hhstag2", msgSign);
		parameters.put("segCount", numfullpackage);
		parameters.put("segNo", num);
		parameters.put("data", data);
		parameters.put("checksum", checkSum.substring(0, 8));
		parameters.put("autSign", MyPreferencesHelper.getInstance(
				AccessServer.sysContext).getStringValue("loginname"));
		parameters.put("autPass", MyPreferencesHelper.getInstance(
				AccessServer.sysContext).getStringValue("pass"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()
					.toString()));
		}
		String strResult = JsJavaInvoke.httpClientRequest(params, strFileType);
		return getMCResult(strResult);
	}

	/**
	 * Public entry point for sending a prepared slice, allowing up to two retries.
	 */
	public static MCResult msgSegRequest(SliceBean segment) {
		return msgSegRequest(segment, 2);
	}

	private static MCResult msgSegRequest(SliceBean segment, int retries) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("aid", segment.getWarrantID());
		parameters.put("msgSign", segment.getMsgSign());
		Log.e("hhstag3", segment.getMsgSign());
		parameters.put("segCount", segment.getSlicesCount());
		parameters.put("segNo", segment.getIndex());
		parameters.put("data", segment.getSliceContent());
		parameters.put("checksum", segment.getCheckSum().substring(0, 8));
		parameters.put("autSign", MyPreferencesHelper.getInstance(
				AccessServer.sysContext).getStringValue("loginname"));
		parameters.put("autPass", MyPreferencesHelper.getInstance(
				AccessServer.sysContext).getStringValue("pass"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()
					.toString()));
		}
		String strResult = JsJavaInvoke.httpClientRequest(params, "MsgSegCmdP");
		MCResult result = getMCResult(strResult);
		// Retries only when the reply is a failure other than the server's checksum rejection
		// ("slice content check failed"). Resending identical content after that rejection would
		// fail again.
		if (result != null && !result.isMCState()
				&& !"切片内容校验不通过".equals(result.getMCValue())) {
			for (int i = 0; i < retries; i++) {
				if (AccessServer.isNetwork(AccessServer.sysContext)) {// 网络正在连接，尝试重新上传两次。
					// Each retry calls itself with zero retries, so nested calls never retry again
					// and a slice is sent at most three times. Retrying stops as soon as the
					// network is reported down.
					result = msgSegRequest(segment, 0);
					if (result != null && result.isMCState()) {
						return result;
					}
				} else {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 确认提交
	 * 
	 * */
	public synchronized static MCResult requestMsgCmdP(
			SliceBean slicebean, String companySign, String version,
			String msgCmdName) {
		System.out.println("确认提交");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgSign", slicebean.getMsgSign()));
		Log.e("hhstag4", slicebean.getMsgSign());
		// This overload always sends an empty exeType and the action name "ExeMsgP".
		params.add(new BasicNameValuePair("exeType", ""));
		params.add(new BasicNameValuePair("segCount", slicebean.getSlicesCount()));
		params.add(new BasicNameValuePair("companySign", companySign));
		Log.e("hhstag4", companySign + "companySign");
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("msgCmdName", msgCmdName));
		long timeMills = System.currentTimeMillis();
		// getTime must hold epoch milliseconds as text, or parseLong throws NumberFormatException.
		// The difference is truncated to whole seconds, so 65999 ms is sent as "65".
		long timeDiff = timeMills
				- Long.parseLong(slicebean.getTime());
		// 时间差以秒为单位
		params.add(new BasicNameValuePair("timeDiff", String
				.valueOf(timeDiff / 1000)));
		params.add(new BasicNameValuePair("warrant", slicebean.getWarrantID()));
		params.add(new BasicNameValuePair("autSign", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue(
						"loginname")));
		params.add(new BasicNameValuePair("autPass", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue("pass")));
		String strResult = JsJavaInvoke.httpClientRequest(params, "ExeMsgP");
		return getMCResult(strResult);
	}

	/**
	 * Unlike the SliceBean overload, the caller supplies the action name and exeType here, and no
	 * timeDiff is sent.
	 */
	public synchronized static MCResult requestMsgCmdP(
			final String msgCmdName, String actionType, final String msgSign,
			String exeType, int segCount, String companySign,
			String version, String warrant) {
		System.out.println("确认提交");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgSign", msgSign));
		Log.e("hhstag5", msgSign);
		params.add(new BasicNameValuePair("exeType", exeType));
		params.add(new BasicNameValuePair("segCount", String
				.valueOf(segCount)));
		params.add(new BasicNameValuePair("companySign", companySign));
		Log.e("hhstag5", companySign + "companySign");
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("msgCmdName", msgCmdName));
		params.add(new BasicNameValuePair("warrant", warrant));
		params.add(new BasicNameValuePair("autSign", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue(
						"loginname")));
		params.add(new BasicNameValuePair("autPass", MyPreferencesHelper
				.getInstance(AccessServer.sysContext).getStringValue("pass")));
		String strResult = JsJavaInvoke.httpClientRequest(params, actionType);
		return getMCResult(strResult);
	}

	/**
	 * 返回请求结果
	 * **/
	private static MCResult getMCResult(String strResult) {
		// Result "0" marks success, and "1" or "2" marks failure with that state number. Any other
		// code leaves MCState and the state number at MCResult's defaults.
		MCResult result = new MCResult();
		if (!strResult.equals("")) {
			try {
				JSONObject json = new JSONObject(strResult);
				String resultCode = json.getString("Result");// 0表示成功
				// DataValue and value are read before the code is checked. If any of the three
				// keys is missing, a JSONException falls through to the network-error message with
				// state number 1.
				result.setMCMsg(json.getString("DataValue"));
				result.setMCValue(json.getString("value"));
				if (resultCode.equals("0")) {
					result.setMCState(true);
					result.setMCStateNum("0");
				} else if (resultCode.equals("1")) {
					result.setMCState(false);
					result.setMCStateNum("1");
				} else if (resultCode.equals("2")) {
					result.setMCState(false);
					result.setMCStateNum("2");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				result.setMCValue("未连接上服务器或是网络连接异常！");
				result.setMCStateNum("1");
			}
		} else {
			// An empty reply is treated as no server connection.
			result.setMCState(false);
			result.setMCValue("未连接上服务器或是网络连接异常！");
			result.setMCStateNum("1");
		}
		return result;
	}
}
