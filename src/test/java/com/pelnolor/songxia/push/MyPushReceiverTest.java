/*
 * Drives MyPushReceiver the way the push SDK does, by broadcasting ACTION_MESSAGE_RECEIVED with
 * the raw text in EXTRA_MESSAGE, and checks what each message leaves behind. The effects checked
 * are the latest CustomDialogConfirm text, the posted notifications, the WO_WorkOrder rows and the
 * RefreshData call loaded into the main screen's WebView. Each test logs in first, except the
 * empty-message test, then sends JSON built inline or by workOrder and reads the results through
 * dialogText, notifications, query and refreshed. push idles the main looper so that main-thread
 * work from the receiver has finished before any assertion, while refreshed polls for download
 * results.
 */
package com.pelnolor.songxia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.MCApp;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.view.CustomDialogConfirm;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push messages as the SDK delivers them (ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE) to MyPushReceiver, with
 * zhangsan (warrant P2001, U4 "0", U5 "3") on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPushReceiverTest {
	/**
	 * A new server is created for each test in startServer and closed in stopServer.
	 */
	private ServerStandIn server;

	@Before
	public void startServer() throws Exception {
		server = new ServerStandIn();
		// Runs after the server is created, so the fresh app process starts with a server already
		// listening.
		Screens.newProcess();
	}

	@After
	public void stopServer() throws Exception {
		// The app's message timer is stopped before the server is closed.
		MCApp.getInstance(null).stopMsgTimer();
		server.close();
	}

	@Test
	public void warehouseForThisUsersWarrantShowsTheMainScreensDialog() throws Exception {
		// loginTo yields null unless the main screen was reached, so every later push finds a
		// logged-in user.
		assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		// The warrant matches the user's P2001; the expected text shows the order number and the
		// reservation with its seconds part dropped.
		push("{\"warrant\":\"P2001\",\"Tag\":\"WAREHOUSE\",\"Params\":{\"OrderNo\":\"GD-0002\",\"Reservation\":\"2024-03-05 14:30:00\"}}");
		assertEquals("单号：GD-0002，调度已确认备货，\n另约时间：2024-03-05 14:30", dialogText());
	}

	@Test
	public void tipAndWorkOrderInsertShowTheDialogWithTheirText() throws Exception {
		assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		// For Tip the dialog shows the top-level msg; Params add nothing to the text.
		push("{\"warrant\":\"P2001\",\"Tag\":\"Tip\",\"msg\":\"流程已审批\",\"Params\":{\"Result\":\"yes\",\"Info\":\"U1001\"}}");
		assertEquals("流程已审批", dialogText());
		// The insert variant shows the msg that workOrder always puts into Params.
		push(workOrder("insert", "P2001", "GetWorkOrderByFID", "{\"FID\":\"WO1002\"}", "C"));
		assertEquals("您有新工单", dialogText());
	}

	@Test
	public void workOrderUpdateDownloadsTheRowsAndRefreshesThePage() throws Exception {
		MainActivity main = (MainActivity) Screens.loginTo("zhangsan", "123456", MainActivity.class);
		// 后台改了工单 WO1002 的状态，再推送 update
		assertTrue(HttpProvider.requestExeCmdP("CRM_Common", "1", "SaveWorkOrder",
				"{\"FID\":\"WO1002\",\"Status\":\"2\"}", "P2001").isMCState());
		// Kept so the last assertion can prove the update path opened no dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		push(workOrder("update", "P2001", "GetWorkOrderList", "{\"FIsDel\":\"0\"}", "S"));
		// Result "0" with empty DataValue and value is the page's signal that the download
		// succeeded.
		assertEquals("'RefreshData','{\"Result\":\"0\",\"DataValue\":\"\",\"value\":\"\"}'", refreshed(main));
		// The local table now holds the server's rows, including the Status "2" written just
		// before the push.
		assertEquals("[{\"FID\":\"WO1001\",\"Status\":\"0\"},{\"FID\":\"WO1002\",\"Status\":\"2\"}]",
				query("select FID,Status from WO_WorkOrder order by FID"));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void workOrderUpdateAnswersThePageWhenTheReplyLacksATableOrHasNoRows() throws Exception {
		MainActivity main = (MainActivity) Screens.loginTo("zhangsan", "123456", MainActivity.class);
		// Renaming the dbCondition table makes it name a table the reply lacks, which answers
		// Result "1" with the failure text.
		push(workOrder("update", "P2001", "GetWorkOrderList", "{}", "S").replace("WO_WorkOrder", "WO_Other"));
		assertEquals("'RefreshData','{\"Result\":\"1\",\"DataValue\":\"\",\"value\":\"下载失败\"}'", refreshed(main));
		((WebView) main.findViewById(R.id.webview)).loadUrl("about:blank");
		String rows = query("select * from WO_WorkOrder");
		// A filter for an FID the server has no rows for still answers success and leaves the
		// table as it was, even in primary mode "S".
		push(workOrder("update", "P2001", "GetWorkOrderList", "{\"FID\":\"WO9999\"}", "S"));
		assertEquals("'RefreshData','{\"Result\":\"0\",\"DataValue\":\"\",\"value\":\"\"}'", refreshed(main));
		assertEquals(rows, query("select * from WO_WorkOrder"));
	}

	@Test
	public void deleteTableRunsItsSqlOnlyForThisUsersWarrant() throws Exception {
		assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		seed("WOX1", "WOX2");
		// P3001 is not the user's warrant, so its delete statement is not run and both seeded rows
		// remain.
		push("{\"Tag\":\"DELETE_TABLE\",\"warrant\":\"P3001\",\"sqlStringList\":[\"delete from WO_WorkOrder\"]}");
		assertEquals("[{\"FID\":\"WOX1\"},{\"FID\":\"WOX2\"}]", query("select FID from WO_WorkOrder where FID like 'WOX%' order by FID"));
		// With the user's warrant the statement runs, deleting WOX1 only.
		push("{\"Tag\":\"DELETE_TABLE\",\"warrant\":\"P2001\",\"sqlStringList\":[\"delete from WO_WorkOrder where FID = 'WOX1'\"]}");
		assertEquals("[{\"FID\":\"WOX2\"}]", query("select FID from WO_WorkOrder where FID like 'WOX%' order by FID"));
	}

	@Test
	public void noticeForThisUsersPermissionPostsTheNotificationAndShowsTheDialog() throws Exception {
		assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		// U4 "0"：U5|1 与 U5|2 都算；5|1 是别人的模块
		Dialog before = ShadowDialog.getLatestDialog();
		push("{\"Tag\":\"Notice\",\"Params\":{\"Permission\":\"5|1\",\"msg\":\"别人的公告\"}}");
		// Neither a notification nor a dialog follows when no listed permission applies.
		assertEquals(0, notifications().length);
		assertSame(before, ShadowDialog.getLatestDialog());
		// One matching entry in the comma-separated list is enough to post and show.
		push("{\"Tag\":\"Notice\",\"Params\":{\"Permission\":\"5|1,3|2\",\"msg\":\"停水通知\"}}");
		assertEquals("停水通知", dialogText());
		Notification[] posted = notifications();
		assertEquals(1, posted.length);
		// The notification uses the custom notify_layout view.
		assertEquals(R.layout.notify_layout, posted[0].contentView.getLayoutId());
	}

	@Test
	public void anotherUsersWarrantOrAMalformedMessageChangesNothing() throws Exception {
		MainActivity main = (MainActivity) Screens.loginTo("zhangsan", "123456", MainActivity.class);
		seed("WOX1");
		Dialog before = ShadowDialog.getLatestDialog();
		String rows = query("select * from WO_WorkOrder");
		String page = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
		// Each of the following pushes has either another user's warrant or missing or malformed
		// content.
		push("{\"warrant\":\"P3002\",\"Tag\":\"WAREHOUSE\",\"Params\":{\"OrderNo\":\"GD-0101\",\"Reservation\":\"2024-03-05 14:30:00\"}}");
		push("{\"warrant\":\"P3001\",\"Tag\":\"Tip\",\"msg\":\"别人的提示\"}");
		push(workOrder("insert", "P3001", "GetWorkOrderByFID", "{\"FID\":\"WO2001\"}", "C"));
		push(workOrder("update", "P3001", "GetWorkOrderList", "{}", "S"));
		push("{\"Tag\":\"WORKORDER\",\"warrant\":\"P2001\"}");
		push("{\"Tag\":\"DELETE_TABLE\"}");
		push("not json");
		// The supplier never gives a value, so this just waits the full 1000 ms for any late
		// background effect to appear.
		Screens.waitFor(() -> null, 1000);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(0, notifications().length);
		assertEquals(rows, query("select * from WO_WorkOrder"));
		assertEquals(page, shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void anEmptyMessagePostsTheNewWorkOrderNotification() throws Exception {
		// No login happens here; an empty message alone posts one notification with this ticker.
		push("");
		Notification[] posted = notifications();
		assertEquals(1, posted.length);
		assertEquals("新工单提醒", posted[0].tickerText);
	}

	/** 按 SDK 的方式把自定义消息发给 MyPushReceiver */
	public static void push(String message) {
		// Built like the SDK broadcast: the action, a category, the app's own package and the raw
		// message text.
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.pelnolor.songxia")
				.setPackage(Screens.app().getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, message);
		Screens.app().sendBroadcast(intent);
		// Runs onReceive and anything it posted to the main looper before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** WORKORDER 消息：Params 里是 DownDataThread 要的命令和入库条件 */
	public static String workOrder(String dealMark, String warrant, String cmdName, String args, String primaryDB) {
		// Quotes in args are escaped because args sits inside a JSON string; for example
		// {"FID":"WO1002"} becomes {\"FID\":\"WO1002\"}. dbCondition always names WO_WorkOrder
		// keyed by FID.
		return "{\"Tag\":\"WORKORDER\",\"Params\":{\"dealMark\":\"" + dealMark + "\",\"warrant\":\"" + warrant
				+ "\",\"msg\":\"您有新工单\",\"companySign\":\"CRM_Common\",\"version\":\"1\",\"cmdName\":\"" + cmdName
				+ "\",\"args\":\"" + args.replace("\"", "\\\"") + "\",\"dbCondition\":{\"WO_WorkOrder\":{\"PrimaryDB\":\""
				+ primaryDB + "\",\"PrimaryKey\":\"FID\"}}}}";
	}

	public static String dialogText() {
		// Fails with a ClassCastException if the latest dialog is of another type, and the dialog
		// must still be showing.
		CustomDialogConfirm confirm = (CustomDialogConfirm) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		return confirm.message.getText().toString();
	}

	/** 本地工单表里先放几行 */
	public static void seed(String... fids) {
		for (String fid : fids) {
			// Each FID is bound as a parameter and inserted with Status '0'; every insert must
			// succeed.
			assertTrue(DBService.getInstance().sqlRequest(DBService.insert,
					"insert into WO_WorkOrder (FID, Status) values (?, '0')", Arrays.asList(fid)).isMCState());
		}
	}

	/** 等页面收到 RefreshData（window.SSDLJS.ReceiveInvoke），给出命令名和参数（已还原转义） */
	public static String refreshed(Activity main) {
		WebView page = (WebView) main.findViewById(R.id.webview);
		// Polls for up to 20000 ms until a loaded URL mentions RefreshData.
		String url = Screens.waitFor(() -> {
			String last = shadowOf(page).getLastLoadedUrl();
			return last != null && last.contains("RefreshData") ? last : null;
		}, 20000);
		assertNotNull(url);
		// Keeps the text from 'RefreshData' up to the last comma and drops the argument after it,
		// then undoes the URL escaping.
		return Screens.unescape(url.substring(url.indexOf("'RefreshData'"), url.lastIndexOf(",")));
	}

	public static String query(String sql, String... args) {
		// Gives the rows as the JSON array text held in MCValue.
		return DBService.getInstance().sqlRequest(DBService.query, sql, Arrays.asList(args)).getMCValue();
	}

	public static Notification[] notifications() {
		NotificationManager nm = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification posted through the shadowed manager, in an array that is empty when
		// none was posted.
		return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
	}
}
