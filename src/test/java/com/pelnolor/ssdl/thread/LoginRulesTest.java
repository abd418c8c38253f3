/*
 * Runs LoginThread and UpdateApkThread directly, after the login screen has been launched, against
 * one ServerStandIn shared by the whole class. Each thread reports through a Handler on the main
 * looper. run starts the thread, waits for the message and checks that its what code is the one
 * the test expects. The assertions then read the message's data or the preferences the thread
 * wrote.
 */
package com.pelnolor.ssdl.thread;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's login rules (UpdateSoftware, CLogin) as the login screen's threads meet them. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	/**
	 * Started once before the class and closed after it, so every test talks to the same server.
	 */
	private static ServerStandIn server;

	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The message is copied because Android recycles it once handleMessage returns; the
			// test thread reads got afterwards.
			got = Message.obtain(msg);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ServerStandIn();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/** The login screen sets the server address and the shared context the threads use. */
	@Before
	public void openLoginScreen() throws Exception {
		Screens.newProcess();
		Screens.launch();
	}

	@Test
	public void aRightPasswordGetsThatUsersWarrantsAndTables() throws Exception {
		// The info extra is a JSON string with the warrant file address, phone, table name and
		// this user's warrant list.
		JSONObject info = new JSONObject(run(new LoginThread(Screens.app(), handler, "lisi", "abcd", "CRM_Common", "1"), 4106)
				.getData().getString("info"));
		assertEquals("http://app-host.example:802/SHost/WarrantFile?", info.getString("warrantFileAdress"));
		assertEquals("400-000-0002", info.getString("entetel"));
		assertEquals("WO_WorkOrder", info.getString("deltname"));
		JSONObject warrantInfo = info.getJSONObject("warrantInfo");
		assertEquals("U1002", warrantInfo.getString("UserID"));
		JSONArray warrants = warrantInfo.getJSONArray("WarrantInfoList");
		assertEquals(3, warrants.length());
		assertEquals("P3002", warrants.getJSONObject(2).getString("PressionlistID"));
		assertEquals("2", warrants.getJSONObject(2).getString("WarrantVersion"));
	}

	@Test
	public void aWrongPasswordOrAnUnknownUserGetsTheServersText() throws Exception {
		// A refusal carries the server's text in the 1huo2 extra, which differs between a wrong
		// password and an unknown user.
		assertEquals("密码错误", run(new LoginThread(Screens.app(), handler, "lisi", "abcde", "CRM_Common", "1"), 4107)
				.getData().getString("1huo2"));
		assertEquals("用户名不存在", run(new LoginThread(Screens.app(), handler, "wangwu", "abcd", "CRM_Common", "1"), 4107)
				.getData().getString("1huo2"));
	}

	@Test
	public void anOlderAppIsOfferedTheServersVersion() throws Exception {
		// Version "0" is below the server's, so the thread stores the offer in preferences for the
		// update screen to read.
		run(new UpdateApkThread(Screens.app(), handler, "0", "Panasonic", Build.MODEL, Build.VERSION.RELEASE, "lisi"), 4108);
		MyPreferencesHelper prefs = MyPreferencesHelper.getInstance(Screens.app());
		assertEquals("http://app-host.example:802/SHost/files/app-update.apk", prefs.getStringValue("AppURL"));
		assertEquals("1.0", prefs.getStringValue("newVersionName"));
		assertEquals("1. 修复已知问题\n2. 优化工单同步", prefs.getStringValue("UpdateContent"));
		assertEquals("false", prefs.getStringValue("IfForceUpdate"));
	}

	@Test
	public void theCurrentAppGoesOnToLogin() throws Exception {
		// With version "1", only the message code is checked.
		run(new UpdateApkThread(Screens.app(), handler, "1", "Panasonic", Build.MODEL, Build.VERSION.RELEASE, "lisi"), 4109);
	}

	private Message run(Thread thread, int what) {
		// Cleared first so that a message from an earlier run cannot end the wait.
		got = null;
		thread.start();
		// Waits up to 30 s for handleMessage to set got.
		assertEquals(what, Screens.waitFor(() -> got, 30000).what);
		return got;
	}
}
