/*
 * Activity form of the push dialog: it uses the dialog_confirm layout as its own screen, reads the
 * JSON "message" extra from its launching Intent and fills the text and OK button by the message's
 * Tag. Only WORKORDER and WAREHOUSE are handled. For WORKORDER, OK starts DownDataThread with this
 * activity's handler, which on the reply hides the progress dialog, calls the page's RefreshData
 * through the shared AccessServer.mWebView and finishes.
 */
package com.pelnolor.songxia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnolor.songxia.R;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.activity.BaseChannelActivity;
import com.pelnolor.ssdl.i.CallBackInterface;
import com.pelnolor.ssdl.thread.DownDataThread;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.ToolsUtils;
import com.pelnolor.ssdl.view.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDialogActivity extends BaseChannelActivity {
	Context context;
	public Button cancel;
	public Button ok;
	public TextView title;
	public TextView message;
	public EditText et_message;
	public Button btn_ok;
	public String Tag;
	private String intentMessage;
	private String msg;

	/**
	 * CLEAR_TOP removes activities above an existing MainActivity in its task; the extras carry a
	 * list page name and the success flag.
	 */
	private void gotoMain(final boolean isSuccess) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("listname", "Rcby-RwList.html");
		intent.putExtra("isSuccess", isSuccess);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void initData() {

	}

	protected void initUI() {
		this.setContentView(R.layout.dialog_confirm);

		LogUtils.v("SSDL", "webview是否为空：" + AccessServer.mWebView);
		mDialog = new CustomProgressDialog(this, R.style.CustomProgressDialog);
		title = (TextView) this.findViewById(R.id.title);
		message = (TextView) this.findViewById(R.id.message);
		et_message = (EditText) this.findViewById(R.id.et_message);
		ok = (Button) this.findViewById(R.id.positiveButton);
		cancel = (Button) this.findViewById(R.id.negativeButton);

		// The cancel button is hidden, leaving OK as the only action.
		cancel.setVisibility(View.GONE);
		title.setText("推送信息");

		Intent intent = getIntent();
		intentMessage = intent.getStringExtra("message");

		try {
			// Same parse as MainActivity's receiver; on failure the Tag field stays null, so
			// neither branch below runs.
			JSONObject obj = new JSONObject(intentMessage);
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
				message.setText(msg);
			}
			// OK does not finish here; the activity closes only when the handler gets
			// DownDataThread's reply.
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 开启更新工单数据线程
					showDialog("正在下载工单数据");
					DownDataThread downDataThread = new DownDataThread(
							getApplicationContext(), handler, intentMessage);
					downDataThread.start();

				}
			});

		} else if (Tag != null && Tag.equals("WAREHOUSE")) {// 判断Tag为调度推送
			String OrderNo = "";
			String Reservation = "";
			// The listener is set before parsing, so OK closes the activity even when the message
			// fails to parse.
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();

				}
			});
			JSONObject obj;
			try {
				obj = new JSONObject(intentMessage);
				if (obj != null && !obj.isNull("Tag")) {
					JSONObject jo = obj.getJSONObject("Params");
					if (jo != null && jo.length() > 0) {
						OrderNo = jo.getString("OrderNo");

						Reservation = ToolsUtils.getFormatDate(
								jo.getString("Reservation"), "yyyy-MM-dd HH:mm");
					}

				}
			} catch (JSONException e) {
				LogUtils.e("SSDL", e.getMessage());
			}
			message.setText("单号：" + OrderNo + "，调度已确认备货，\n" + "另约时间：" + Reservation);

		}
	}

	/**
	 * Created on the UI thread while the activity is built, so replies posted from DownDataThread
	 * are handled on that thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// The progress dialog is hidden for every reply, success or not.
			disMissDialog();
			Bundle data = msg.getData();
			data.getString("cmdName");
			String dataValue = data.getString("dataValue");
			String value = data.getString("value");
			// 4132 (DownDataThread: every table stored) passes success=true to the page's RefreshData
			// and 4133 passes false. Any other code skips the refresh.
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

			// The activity finishes after any reply, including codes that skip the refresh.
			finish();
		};
	};

	@Override
	protected CallBackInterface.JsCallJavaListener getJsCallJavaListener() {
		// Returns null, so this activity gives its base class no JS-to-Java listener.
		return null;
	}
}
