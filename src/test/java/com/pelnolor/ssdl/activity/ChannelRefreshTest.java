package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.MCApp;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.view.CustomDialogConfirm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ChannelActivity's 4132/4133: a pushed work order's download, done or failed, refreshes the page (RefreshData). */
@RunWith(RobolectricTestRunner.class)
public class ChannelRefreshTest {

	@After
	public void stopSyncTimer() {
		// JUnit runs this after every test, even a failing one, so the timer stopped here never
		// runs on into the next test.
		MCApp.getInstance(null).stopMsgTimer();
	}

	@Test
	public void pushedWorkOrderDownloadRefreshesThePage() throws Exception {
		Screens.newProcess();
		try (ServerStandIn server = new ServerStandIn()) {
			Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
			assertNotNull(main);
			WebView page = main.findViewById(R.id.webview);

			// Expected outcomes: "GetWorkOrderByFID" gives Result "0" with empty value; the
			// unknown "NoSuchCommand" gives Result "1" with the failure text.
			assertEquals("{\"Result\":\"0\",\"DataValue\":\"\",\"value\":\"\"}", pushAndConfirm(main, page, "GetWorkOrderByFID"));
			assertEquals("{\"Result\":\"1\",\"DataValue\":\"\",\"value\":\"下载失败\"}", pushAndConfirm(main, page, "NoSuchCommand"));
		}
	}

	/** Sends the WORKORDER push the main screen shows, taps OK and returns the params of the page's RefreshData call. */
	private static String pushAndConfirm(Activity main, WebView page, String cmdName) throws Exception {
		JSONObject params = new JSONObject().put("msg", "新工单").put("companySign", "CRM_Common").put("version", "1")
				.put("cmdName", cmdName).put("args", "{\"FID\":\"WO1001\"}").put("warrant", "")
				.put("dbCondition", new JSONObject("{\"WO_WorkOrder\":{\"PrimaryDB\":\"N\",\"PrimaryKey\":\"FID\"}}"));
		String message = new JSONObject().put("Tag", "WORKORDER").put("Params", params).toString();
		// Blanking the page first means the wait below can only match this push's invoke, not the
		// one left by the previous call.
		page.loadUrl("about:blank");
		LocalBroadcastManager.getInstance(main).sendBroadcast(
				new Intent(AccessServer.PUSH_SHOWDIALOG).putExtra("message", message));
		Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogConfirm, 5000);
		((CustomDialogConfirm) ShadowDialog.getLatestDialog()).ok.performClick();
		String call = Screens.waitFor(() -> {
			String last = shadowOf(page).getLastLoadedUrl();
			return last.startsWith("javascript:window.SSDLJS.ReceiveInvoke(") ? last : null;
		}, 20000);
		// A URL such as ReceiveInvoke('s','RefreshData','p') splits on quotes into [prefix, s,
		// ",", RefreshData, ",", p, ...]. Index 3 is therefore the second argument and index 5 the
		// third.
		String[] args = call.split("'");
		assertEquals("RefreshData", args[3]);
		return Screens.unescape(args[5]);
	}

}
