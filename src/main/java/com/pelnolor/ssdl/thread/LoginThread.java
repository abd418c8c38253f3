/*
 * Sends a login command for the given name and password on a background thread and reports the
 * outcome to the caller's Handler. run gathers a device identifier and packs it with the
 * credentials into a JSON args string. It posts that with the command fields through
 * JsJavaInvoke.httpClientRequest, then maps the reply's Result code to a success, login-error or
 * connection-error message.
 */
package com.pelnolor.ssdl.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录验证
 */
public class LoginThread extends Thread {
	private Context mcontext;
	private Handler mhandler;
	private String loginname;
	private String pass;
	private String companySign;// 公司标识
	private String version;// 版本号

	/**
	 * Leaves companySign and version null, so those two form fields are built with null values.
	 */
	public LoginThread(Context mcontext, Handler mhandler, String loginname,
			String pass) {
		super();
		this.mcontext = mcontext;
		this.mhandler = mhandler;
		this.loginname = loginname;
		this.pass = pass;
	}

	public LoginThread(Context mcontext, Handler mhandler, String loginname,
			String pass, String companySign, String version) {
		super();
		this.mcontext = mcontext;
		this.mhandler = mhandler;
		this.loginname = loginname;
		this.pass = pass;
		this.companySign = companySign;
		this.version = version;
	}

	@Override
	public void run() {
		super.run();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		TelephonyManager tm = (TelephonyManager) mcontext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String GUID = tm.getDeviceId();
		// Falls back to a random UUID when the device gives no ID, so each such login carries a
		// new GUID.
		if ("".equals(GUID) || GUID == null) {
			GUID = UUID.randomUUID().toString();
		}
		JSONObject jo = new JSONObject();
		try {
			jo.put("loginname", loginname.toString());
			jo.put("loginpwd", pass.toString());
			jo.put("GUID", GUID);
		} catch (JSONException e) {
			LogUtils.v("SSDL", e.getMessage());
		}

		data.add(new BasicNameValuePair("companySign", companySign));
		data.add(new BasicNameValuePair("version", version));
		data.add(new BasicNameValuePair("cmdSign", ""));
		data.add(new BasicNameValuePair("cmdName", "CLogin"));
		data.add(new BasicNameValuePair("args", jo.toString()));
		// The credentials go both inside args and as the separate autSign and autPass fields.
		data.add(new BasicNameValuePair("autSign", loginname.toString()));
		data.add(new BasicNameValuePair("autPass", pass.toString()));
		data.add(new BasicNameValuePair("warrant", ""));

		String result = JsJavaInvoke.httpClientRequest(data, "ExeCmdP");
		LogUtils.v("SSDL", result);
		// An empty reply is treated as a failed request and reported as a connection error.
		if (!"".equals(result)) {
			try {
				JSONObject resultJson = new JSONObject(result);
				// A missing "Result", "value" or "DataValue" key throws, and the handler gets 4110.
				int resultCode = resultJson.getInt("Result");

				String value = resultJson.getString("value");
				String dataValue = resultJson.getString("DataValue");
				// Result 0 passes DataValue under "info"; 1 or 2 pass value under "1huo2"; any
				// other code sends the handler nothing.
				switch (resultCode) {
				case 0:
					Message message = new Message();
					message.getData().putString("info", dataValue);
					message.what = AccessServer.Message_LoginSuccess;
					mhandler.sendMessage(message);
					break;
				case 1:
				case 2:
					Message message1 = new Message();
					message1.getData().putString("1huo2", value);
					message1.what = AccessServer.Message_LoginError;
					mhandler.sendMessage(message1);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				LogUtils.v("SSDL", e.getMessage());
				mhandler.sendEmptyMessage(AccessServer.Message_NetConnectError);
			}
		} else {
			mhandler.sendEmptyMessage(AccessServer.Message_NetConnectError);// 访问失败了
		}
	}

}
