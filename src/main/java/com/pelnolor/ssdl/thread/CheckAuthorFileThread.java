/*
 * Asks the server whether an update is needed and passes the answer to a Handler. run builds a
 * JSON "args" object from the device type, the new version code and the company code. It adds that
 * object to form pairs holding the local auth sign, the version and the command name, and posts
 * them through JsJavaInvoke.httpClientRequest to "ExeCmdP". The reply's "Result" picks the
 * message: 1 or 2 sends what 4138 with "value" under key "1huo2", 0 sends 4137 with "DataValue"
 * under "info", and an empty reply sends 4140.
 */
package com.pelnolor.ssdl.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *检测授权
 *
 */
public class CheckAuthorFileThread extends Thread {
	private Context mcontext;

	private Handler mhandler;
	private String mMobileType;// 手机设备类型
	private String mNewVertionCode;// 更新文件版本号
	private String companySign;// 本地授权码
	private String version;// 本地平台版本号
	private String CompanyCode;
	private String CmdName;

	public CheckAuthorFileThread(Context context, Handler handler,
			String MobileType, String NewVertionCode, String companySign,
			String version, String companyCode, String cmdName) {
		mcontext = context;
		mhandler = handler;
		mMobileType = MobileType;
		mNewVertionCode = NewVertionCode;
		this.companySign = companySign;
		this.version = version;
		this.CompanyCode = companyCode;
		this.CmdName = cmdName;

	}

	@Override
	public void run() {
		super.run();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		JSONObject args = new JSONObject();
		try {
			args.put("MobileType", mMobileType);
			args.put("NewVertionCode", mNewVertionCode);
			args.put("CompanyCode", CompanyCode);
		} catch (JSONException e) {
			LogUtils.v("SSDL", e.getMessage());
		}
		qparams.add(new BasicNameValuePair("companySign", companySign)); // 授权码
		qparams.add(new BasicNameValuePair("version", version)); // 版本
		qparams.add(new BasicNameValuePair("cmdSign", "")); // 同步命令特征
		qparams.add(new BasicNameValuePair("cmdName", this.CmdName));
		qparams.add(new BasicNameValuePair("args", args.toString())); // json格式的参数
		// "cmdSign", "autSign", "autPass" and "warrant" are always sent, each as an empty string.
		qparams.add(new BasicNameValuePair("autSign", "")); // 其他的授权码
		qparams.add(new BasicNameValuePair("autPass", ""));
		qparams.add(new BasicNameValuePair("warrant", ""));

		String info = JsJavaInvoke.httpClientRequest(qparams, "ExeCmdP");
		LogUtils.v("SSDL", info);
		if (!"".equals(info)) {
			try {
				JSONObject obj = new JSONObject(info);

				int result = obj.getInt("Result");
				// 1 或 2 表示需要升级，0 表示不需要升级
				String valuse = obj.getString("value");
				// Both "value" and "DataValue" are read before the branch, so a reply missing
				// either key throws JSONException and no message is sent, even when Result is 0.
				String datevaluse = obj.getString("DataValue");

				// Any other Result value, or a reply that is not valid JSON, ends the thread
				// without messaging the handler.
				if (result == 1 || result == 2) {
					Message m = new Message();
					m.getData().putString("1huo2", valuse);
					m.what = 4138;
					mhandler.sendMessage(m);

				} else if (result == 0) {// 不需要
					Message m = new Message();
					m.getData().putString("info", datevaluse.toString());
					m.what = 4137;
					mhandler.sendMessage(m);
				}
			} catch (JSONException e) {
				LogUtils.v("SSDL", e.getMessage());

			}

		} else {
			// An empty reply string is reported with its own code, separate from the two Result
			// cases.
			mhandler.sendEmptyMessage(4140);
		}
	}

}
