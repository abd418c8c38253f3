/*
 * Calls the bridge commands on the logged-in main screen the way the page does:
 * JsJavaInvoke.ReceiveCall runs on a separate thread, and the answer is read from the WebView's
 * last loaded ReceiveCallBack URL. Commands that only answer use ask. Commands that open dialogs
 * use call, then confirm, timeDialog or toast, followed by clicks. Expected answers come from ok
 * and failed, which build the same Result/DataValue/value JSON that the bridge returns. A shadow
 * subclass makes WebView.clearCache throw off the main thread, so one test can check the thread
 * that command uses.
 */
package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.LoginActivity;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.view.CustomDialogConfirm;
import com.pelnolor.ssdl.view.CustomDialogTime;
import com.pelnolor.ssdl.view.wheelview.WheelView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's data and account commands called on the main screen as the page calls them:
 * JsJavaInvoke.ReceiveCall from the page's thread, the answer read from window.SSDLJS.ReceiveCallBack.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest {
	private ServerStandIn server;
	private MainActivity main;
	/**
	 * Counts calls within one test so each sign is unique, for example "QuerySQL-3", and answer
	 * cannot pick up an earlier reply.
	 */
	private int calls;

	@Before
	public void startServer() throws Exception {
		server = new ServerStandIn();
		Screens.newProcess();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	// ---- one test per command

	@Test
	public void executeSqlRunsThePagesStatements() throws Exception {
		login();
		// Both statements are sent in one sqlStringList and answer success with an empty
		// DataValue.
		assertEquals(ok(""), ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID,Status) values ('WO9001','0')",
				"insert into WO_WorkOrder (FID,Status) values ('WO9002','0')")));
		assertEquals(ok(""), ask("ExecuteSQL", sqls("update WO_WorkOrder set Status='2' where FID='WO9001'")));
		assertEquals("[{\"FID\":\"WO9001\",\"Status\":\"2\"},{\"FID\":\"WO9002\",\"Status\":\"0\"}]",
				rows("select FID,Status from WO_WorkOrder order by FID"));
		// A statement on a missing table answers Result "1" with the insert-failure text.
		assertEquals(failed("插入失败"), ask("ExecuteSQL", sqls("insert into NoSuchTable values (1)")));
	}

	@Test
	public void querySqlAnswersTheRows() throws Exception {
		login();
		ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID,Title,Status) values ('WO9001','甲','0')",
				"insert into WO_WorkOrder (FID,Title,Status) values ('WO9002','乙','1')"));
		assertEquals("[{\"FID\":\"WO9001\",\"Title\":\"甲\"},{\"FID\":\"WO9002\",\"Title\":\"乙\"}]",
				rows("select FID,Title from WO_WorkOrder order by FID"));
		// Aggregates come back as strings, so count(*) reads "1".
		assertEquals("[{\"n\":\"1\"}]", rows("select count(*) n from WO_WorkOrder where Status='1'"));
		// An empty result is still Result "0", with the empty-query text in value.
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", query("select * from WO_WorkOrder where FID='none'")));
	}

	@Test
	public void downloadInfomationStoresTheServersRows() throws Exception {
		login();
		String s = "{\"WO_WorkOrder\":{\"PrimaryDB\":\"S\",\"PrimaryKey\":\"FID\"}}";
		// With warrant P2001 and Status "1" the server gives one row, WO1002.
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{\"Status\":\"1\"}", "P2001", s)));
		assertEquals("[{\"FID\":\"WO1002\",\"Title\":\"洗衣机安装\",\"LoginID\":\"U1001\"}]",
				rows("select FID,Title,LoginID from WO_WorkOrder"));
		// With primary mode "S" the next download replaces the local rows, leaving only WO1001.
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{\"Status\":\"0\"}", "P1000", s)));
		assertEquals("[{\"FID\":\"WO1001\"}]", rows("select FID from WO_WorkOrder"));
	}

	@Test
	public void downloadNotInsertDbGivesTheRowsToThePage() throws Exception {
		login();
		// With no dbCondition the rows are returned in DataValue and nothing is stored.
		JSONObject answer = new JSONObject(ask("DownloadNotInsertDB", download("QueryWorkOrders", "{\"Status\":\"0\"}", "P2001", null)));
		assertEquals("0", answer.getString("Result"));
		assertEquals("WO1001", answer.getJSONArray("DataValue").getJSONObject(0).getString("FID"));
		assertEquals(1, answer.getJSONArray("DataValue").length());
		// Two comma-separated order types give two rows.
		answer = new JSONObject(ask("DownloadNotInsertDB", download("QueryWorkOrders", "{\"OrderType\":\"T1,T2\"}", "P2001", null)));
		assertEquals(2, answer.getJSONArray("DataValue").length());
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", query("select * from WO_WorkOrder")));
	}

	@Test
	public void getUserInfoAnswersTheUserWithEachWarrant() throws Exception {
		login();
		// One row for each of the user's two warrants, each carrying the same user data.
		JSONArray rows = new JSONArray(ask("GetUserInfo", ""));
		assertEquals(2, rows.length());
		for (int i = 0; i < rows.length(); i++) {
			assertEquals("张三", rows.getJSONObject(i).getString("UserName"));
			assertEquals("维修一部", rows.getJSONObject(i).getJSONObject("JsonContent").getString("Dept"));
		}
		assertEquals("P1000,P2001", rows.getJSONObject(0).getString("PressionlistID") + ","
				+ rows.getJSONObject(1).getString("PressionlistID"));
	}

	@Test
	public void getVersionAnswersTheInstalledVersion() throws Exception {
		login();
		assertEquals("{\"versionName\":\"1.0\",\"versionCode\":1}", ask("GetVersion", ""));
	}

	@Test
	public void getPasswordAnswersTheLoginPassword() throws Exception {
		login();
		assertEquals("123456", ask("GetPassword", ""));
	}

	@Test
	public void switchAccountKeepsTheAccountAndGoesBackToLogin() throws Exception {
		login();
		// call rather than ask, because the result is a confirm dialog rather than a callback.
		call("SwitchAccount", "");
		CustomDialogConfirm confirm = confirm();
		assertEquals("是否切换账号", confirm.message.getText().toString());
		confirm.ok.performClick();
		assertTrue(loginScreenStarted());
		MyPreferencesHelper prefs = MyPreferencesHelper.getInstance(Screens.app());
		// The login name and warrant file ID are kept, while the password and user ID are cleared.
		assertEquals("zhangsan", prefs.getStringValue("loginname"));
		assertEquals("101", prefs.getStringValue("warrantfileID"));
		assertEquals("", prefs.getStringValue("pass"));
		assertEquals("", prefs.getStringValue("UserID"));
	}

	@Test
	public void refreshWarrantDeletesTheNamedPackageAndGoesBackToLogin() throws Exception {
		login();
		// After login the warrant package is stored as a file named by its ID under WHFilePath.
		assertTrue(new File(AccessServer.WHFilePath + "101").exists());
		call("RefreshWarrant", "{\"isDelFromWarrFileID\":true,\"warrantFileIDs\":\"101\"}");
		CustomDialogConfirm confirm = confirm();
		assertEquals("刷新授权需重新登录", confirm.message.getText().toString());
		confirm.ok.performClick();
		assertTrue(loginScreenStarted());
		assertEquals("刷新授权成功", Screens.latestToast());
		assertFalse(new File(AccessServer.WHFilePath + "101").exists());
	}

	@Test
	public void modifyPasswordChangesItOnTheServerAndTheNewOneLogsIn() throws Exception {
		login();
		call("ModifyPassword", password("123456", "654321"));
		CustomDialogConfirm done = confirm();
		assertEquals("修改密码完成，马上重新登录", done.message.getText().toString());
		done.ok.performClick();
		// The first screen started after confirming, waited for up to 10000 ms.
		Activity login = Screens.next(10000);
		assertTrue(login instanceof LoginActivity);
		Screens.typeLogin(login, "zhangsan", "654321");
		Activity screen;
		// Skips any screens in between until MainActivity appears or 60000 ms pass without another
		// screen.
		while ((screen = Screens.next(60000)) != null && !(screen instanceof MainActivity)) {
		}
		assertTrue(screen instanceof MainActivity);
	}

	@Test
	public void clearCacheDeletesThePictures() throws Exception {
		login();
		File picture = new File(AccessServer.WHImagePath, "photo.png");
		picture.getParentFile().mkdirs();
		assertTrue(picture.createNewFile());
		call("ClearCache", "{\"clearCacheType\":\"0\"}");
		CustomDialogConfirm confirm = confirm();
		assertTrue(confirm.message.getText().toString().contains("清除图片缓存"));
		confirm.ok.performClick();
		assertEquals("清除图片缓存成功", Screens.latestToast());
		assertFalse(picture.exists());
	}

	@Test
	public void updateVersionChecksTheServersVersion() throws Exception {
		login();
		call("UpdateVersion", "");
		assertEquals("当前已是最新版本", toast("当前已是最新版本"));
		// The waiting dialog is closed once the check is done.
		assertFalse(main.mDialog.isShowing());
		// 服务器上有了新版本
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shost-data.json")), "UTF-8"));
		data.getJSONObject("app").put("versionCode", 2).put("versionName", "2.0");
		File newer = File.createTempFile("shost-newer", ".json");
		newer.deleteOnExit();
		Files.write(newer.toPath(), data.toString().getBytes("UTF-8"));
		server.close();
		server = new ServerStandIn(newer.getPath());
		call("UpdateVersion", "");
		assertEquals("发现新版本，请升级！", toast("发现新版本，请升级！"));
		// The newer version name is saved in preferences.
		assertEquals("2.0", MyPreferencesHelper.getInstance(Screens.app()).getStringValue("newVersionName"));
		assertFalse(main.mDialog.isShowing());
	}

	@Test
	public void getTimeAnswersTheTimeChosenOnTheWheels() throws Exception {
		login();
		// The sign is kept because the answer only arrives after OK is clicked.
		String sign = call("GetTime", "{\"value\":\"2024-03-05\",\"datetype\":\"day\"}");
		CustomDialogTime wheels = timeDialog();
		// Confirming with the wheels unchanged answers the given value.
		wheels.ok.performClick();
		assertEquals("2024-03-05", answer(sign, 5000));
		sign = call("GetTime", "{\"value\":\"2024-03-05 08:30\",\"datetype\":\"mm\"}");
		wheels = timeDialog();
		((WheelView) wheels.message.findViewById(R.id.hour)).setCurrentItem(17);
		wheels.ok.performClick();
		assertEquals("2024-03-05 17:30", answer(sign, 5000));
		assertFalse(wheels.isShowing());
	}

	// ---- the branches these rest on

	@Test
	public void emptyArgumentsGetTheCodesAnswers() throws Exception {
		login();
		// Each command answers empty args in its own way: failed JSON, a plain text, or an empty
		// query result.
		assertEquals(failed("args为空"), ask("DownloadInfomation", ""));
		assertEquals(failed("args为空"), ask("DownloadNotInsertDB", ""));
		assertEquals("数据异常", ask("RefreshWarrant", ""));
		assertEquals("数据异常", ask("ModifyPassword", ""));
		assertEquals("数据异常", ask("ClearCache", ""));
		assertEquals(failed("插入失败"), ask("ExecuteSQL", ""));
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", ""));
	}

	@Test
	public void executeSqlRunsSeveralStatementsAsOneAndSetsTheDefaultWarrant() throws Exception {
		login();
		// The second statement fails and the first is not kept either: the table is empty
		// afterwards.
		assertEquals(failed("插入失败"), ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID) values ('WO9001')",
				"insert into NoSuchTable values (1)")));
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", query("select * from WO_WorkOrder")));
		// DefaultWarrantID in the args is saved as warrantfileID.
		JSONObject args = new JSONObject(sqls("delete from WO_WorkOrder")).put("DefaultWarrantID", "102");
		assertEquals(ok(""), ask("ExecuteSQL", args.toString()));
		assertEquals("102", MyPreferencesHelper.getInstance(Screens.app()).getStringValue("warrantfileID"));
	}

	@Test
	public void downloadFailuresAnswerDownloadFailed() throws Exception {
		login();
		String s = "{\"WO_WorkOrder\":{\"PrimaryDB\":\"S\",\"PrimaryKey\":\"FID\"}}";
		// Fills the table with the two rows the server gives for P2001.
		ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P2001", s));
		// 别人的授权、回答里没有的表：下载失败，本地不动
		assertEquals(failed("下载失败"), ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P3001", s)));
		// A dbCondition naming DIC_OrderType, which the reply lacks, fails the whole download.
		assertEquals(failed("下载失败"), ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P2001",
				"{\"WO_WorkOrder\":{\"PrimaryDB\":\"S\",\"PrimaryKey\":\"FID\"},\"DIC_OrderType\":{\"PrimaryDB\":\"S\",\"PrimaryKey\":\"FID\"}}")));
		assertEquals(failed("下载失败"), ask("DownloadNotInsertDB", download("QueryWorkOrders", "{}", "P3001", null)));
		// None of the failures above touched the two stored rows.
		assertEquals("[{\"n\":\"2\"}]", rows("select count(*) n from WO_WorkOrder"));
		// 服务器没有数据：以服务器为主时清空本地
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{\"Status\":\"9\"}", "P2001", s)));
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", query("select * from WO_WorkOrder")));
	}

	@Test
	public void downloadMergesByEachPrimaryDbMode() throws Exception {
		login();
		// C：本地为主，只加本地没有的行
		ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID,Title) values ('WO1001','本地')"));
		// WO1001 keeps its local title and only WO1002 is added.
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P2001", mode("C"))));
		assertEquals("[{\"FID\":\"WO1001\",\"Title\":\"本地\"},{\"FID\":\"WO1002\",\"Title\":\"洗衣机安装\"}]", titles());
		// N：同一行取较新的，本地独有且未排队上传的行删掉
		ask("ExecuteSQL", sqls("delete from WO_WorkOrder",
				"insert into WO_WorkOrder (FID,Title,FEDate) values ('WO1001','旧','2024-01-01 00:00:00')",
				"insert into WO_WorkOrder (FID,Title,FEDate) values ('WO1002','新','2024-12-01 00:00:00')",
				"insert into WO_WorkOrder (FID,Title,FEDate) values ('WO8000','独有','2024-01-01 00:00:00')"));
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P2001", mode("N"))));
		// WO1001's local row is older than the server's, so it takes the server's title; WO1002's
		// local row is newer, so it is kept; WO8000 is dropped.
		assertEquals("[{\"FID\":\"WO1001\",\"Title\":\"空调不制冷\"},{\"FID\":\"WO1002\",\"Title\":\"新\"}]", titles());
		// NS：服务器的行替换同号的行，本地其他行留着
		ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID,Title) values ('WO8000','独有')"));
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{}", "P2001", mode("NS"))));
		assertEquals("[{\"FID\":\"WO1001\",\"Title\":\"空调不制冷\"},{\"FID\":\"WO1002\",\"Title\":\"洗衣机安装\"},"
				+ "{\"FID\":\"WO8000\",\"Title\":\"独有\"}]", titles());
		// P：推送的一行
		ask("ExecuteSQL", sqls("delete from WO_WorkOrder"));
		assertEquals(ok(""), ask("DownloadInfomation", download("GetWorkOrderList", "{\"FID\":\"WO1002\"}", "P2001", mode("P"))));
		// Mode "P" stores only the filtered row.
		assertEquals("[{\"FID\":\"WO1002\",\"Title\":\"洗衣机安装\"}]", titles());
	}

	@Test
	public void getTimeRefusesAWrongDateAndCancelAnswersNothing() throws Exception {
		login();
		String sign = call("GetTime", "{\"value\":\"2024-03-05\",\"datetype\":\"day\"}");
		CustomDialogTime wheels = timeDialog();
		((WheelView) wheels.message.findViewById(R.id.month)).setCurrentItem(2);
		((WheelView) wheels.message.findViewById(R.id.day)).setCurrentItem(30);
		wheels.ok.performClick();
		assertEquals("时间有误,请重新选择", Screens.latestToast());
		// After a refused date the dialog stays open with a toast.
		assertTrue(wheels.isShowing());
		wheels.cancel.performClick();
		assertFalse(wheels.isShowing());
		// Cancel sends no callback, so nothing arrives within 500 ms.
		assertNull(answer(sign, 500));
		sign = call("GetTime", "{\"value\":\"2019\",\"datetype\":\"year\"}");
		timeDialog().ok.performClick();
		// A year-only value comes back as the year alone.
		assertEquals("2019", answer(sign, 5000));
	}

	@Test
	public void modifyPasswordRefusedShowsTheFailureDialog() throws Exception {
		login();
		call("ModifyPassword", password("000000", "654321"));
		CustomDialogConfirm failed = confirm();
		assertEquals("修改密码失败", failed.message.getText().toString());
		failed.ok.performClick();
		assertFalse(failed.isShowing());
		// 参数缺字段：也是失败，等待框关掉
		call("ModifyPassword", "{\"version\":\"1\"}");
		assertEquals("修改密码失败", confirm().message.getText().toString());
		assertFalse(main.mDialog.isShowing());
	}

	/** The device's WebView: its methods throw off the main thread. */
	@Implements(WebView.class)
	public static class MainThreadWebView extends ShadowWebView {
		@Implementation
		@Override
		protected void clearCache(boolean includeDiskFiles) {
			// Throws when called off the main looper, so the test fails if the bridge clears the
			// cache from the page's thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				throw new IllegalStateException("A WebView method was called on thread " + Thread.currentThread().getName());
			}
			super.clearCache(includeDiskFiles);
		}
	}

	@Test
	@Config(shadows = MainThreadWebView.class)
	public void refreshWarrantOfAllOrOfAMissingPackage() throws Exception {
		login();
		call("RefreshWarrant", "{\"isDelFromWarrFileID\":true,\"warrantFileIDs\":\"101,999\"}");
		confirm().ok.performClick();
		// One missing package (999) makes the refresh fail.
		assertEquals("刷新授权失败", toast("刷新授权失败"));
		call("RefreshWarrant", "{\"isDelFromWarrFileID\":false}");
		// Cancelling leaves the whole warrant directory in place.
		confirm().cancel.performClick();
		assertTrue(new File(AccessServer.WHFilePath).exists());
		call("RefreshWarrant", "{\"isDelFromWarrFileID\":false}");
		confirm().ok.performClick();
		assertTrue(loginScreenStarted());
		// Refreshing all removes the directory, and clearCache ran on the main thread, otherwise
		// the shadow would have thrown.
		assertFalse(new File(AccessServer.WHFilePath).exists());
		assertTrue(shadowOf(page()).wasClearCacheCalled());
	}

	@Test
	public void clearCacheOfOrderTablesOrNoPicturesAndCancelledConfirms() throws Exception {
		login();
		ask("ExecuteSQL", sqls("insert into WO_WorkOrder (FID) values ('WO9001')"));
		call("ClearCache", "{\"clearCacheType\":\"1\",\"tableNames\":\"WO_WorkOrder\"}");
		confirm().ok.performClick();
		// Type "1" deletes the rows of the named tables.
		assertEquals("清除工单缓存成功", Screens.latestToast());
		assertEquals(ok("", "查询结果为空"), ask("QuerySQL", query("select * from WO_WorkOrder")));
		call("ClearCache", "{\"clearCacheType\":\"1\",\"tableNames\":\"WO_WorkOrder,NoSuchTable\"}");
		confirm().ok.performClick();
		// A missing table in the list turns the whole clear into a failure.
		assertEquals("清除工单缓存失败", Screens.latestToast());
		call("ClearCache", "{\"clearCacheType\":\"0\"}");
		confirm().ok.performClick();
		// With no pictures stored, type "0" reports that there is no cache.
		assertEquals("本地无图片缓存", Screens.latestToast());
		call("SwitchAccount", "");
		confirm().cancel.performClick();
		// Cancelling SwitchAccount keeps the stored password.
		assertEquals("123456", MyPreferencesHelper.getInstance(Screens.app()).getStringValue("pass"));
	}

	// ---- helpers

	private void login() throws Exception {
		main = (MainActivity) Screens.loginTo("zhangsan", "123456", MainActivity.class);
		// 加载页已按第三行下载了工单；各测试从空表开始
		DBService.getInstance().MCExeSql_JS(Collections.singletonList("delete from WO_WorkOrder"), false);
	}

	private WebView page() {
		return (WebView) main.findViewById(R.id.webview);
	}

	/** Calls the bridge from the page's own thread and gives the answer the page receives. */
	private String ask(String cmd, String params) throws Exception {
		String sign = call(cmd, params);
		return answer(sign, 30000);
	}

	private String call(final String cmd, final String params) throws Exception {
		// The sign is the command name plus the call count.
		final String sign = cmd + "-" + (++calls);
		final JsJavaInvoke bridge = (JsJavaInvoke) shadowOf(page()).getJavascriptInterface("JsJavaInvoke");
		Thread js = new Thread(() -> bridge.ReceiveCall(sign, cmd, params));
		js.start();
		// ReceiveCall has returned once join completes, but its answer may arrive later, so answer
		// polls.
		js.join();
		return sign;
	}

	/** The params of window.SSDLJS.ReceiveCallBack(sign, params), unescaped, or null when none came. */
	private String answer(String sign, long millis) {
		// Each callback URL for this sign starts with this prefix.
		final String head = "javascript:window.SSDLJS.ReceiveCallBack('" + sign + "','";
		String url = Screens.waitFor(() -> {
			String last = shadowOf(page()).getLastLoadedUrl();
			return last != null && last.startsWith(head) ? last : null;
		}, millis);
		if (url == null) {
			return null;
		}
		// Drops the prefix and the trailing "')" and then unescapes; for example
		// ReceiveCallBack('GetPassword-1','123456') gives 123456.
		return Screens.unescape(url.substring(head.length(), url.length() - 2));
	}

	private static String query(String sql) throws Exception {
		return new JSONObject().put("sqlString", sql).toString();
	}

	/** The DataValue of a QuerySQL answer. */
	private String rows(String sql) throws Exception {
		JSONObject answer = new JSONObject(ask("QuerySQL", query(sql)));
		// Requires a successful query, so a failure shows up here rather than as a wrong row list.
		assertEquals("0", answer.getString("Result"));
		return answer.get("DataValue").toString();
	}

	private static String sqls(String... statements) throws Exception {
		return new JSONObject().put("sqlStringList", new JSONArray(java.util.Arrays.asList(statements))).toString();
	}

	private static String download(String cmdName, String args, String warrant, String dbCondition) throws Exception {
		JSONObject o = new JSONObject().put("companySign", "CRM_Common").put("version", "1").put("cmdName", cmdName)
				.put("args", args).put("warrant", warrant);
		// Without dbCondition the key is left out entirely, which is the form DownloadNotInsertDB
		// takes.
		return (dbCondition == null ? o : o.put("dbCondition", new JSONObject(dbCondition))).toString();
	}

	private static String mode(String primaryDb) {
		return "{\"WO_WorkOrder\":{\"PrimaryDB\":\"" + primaryDb + "\",\"PrimaryKey\":\"FID\"}}";
	}

	private String titles() throws Exception {
		return rows("select FID,Title from WO_WorkOrder order by FID");
	}

	private static String password(String old, String now) throws Exception {
		String args = new JSONObject().put("OldPassword", old).put("NewPassword", now).toString();
		return new JSONObject().put("companySign", "CRM_Common").put("version", "1").put("cmdName", "ModifyPassword")
				.put("args", args).put("warrant", "P2001").toString();
	}

	/** The confirm dialog the command shows. */
	private CustomDialogConfirm confirm() {
		// Waits up to 20000 ms for a showing confirm dialog, giving null if none appears.
		return Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogConfirm
				&& ShadowDialog.getLatestDialog().isShowing() ? (CustomDialogConfirm) ShadowDialog.getLatestDialog() : null, 20000);
	}

	private CustomDialogTime timeDialog() {
		return Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogTime
				&& ShadowDialog.getLatestDialog().isShowing() ? (CustomDialogTime) ShadowDialog.getLatestDialog() : null, 10000);
	}

	/** Waits for the toast with this text; gives the latest toast. */
	private String toast(String text) {
		// Waits up to 20000 ms but gives the latest toast even on timeout, so a failing assertion
		// shows the text that was actually seen.
		Screens.waitFor(() -> text.equals(Screens.latestToast()) ? true : null, 20000);
		return Screens.latestToast();
	}

	private boolean loginScreenStarted() {
		return Screens.waitFor(() -> {
			// Each poll takes the next started intent off the queue, so intents for other screens
			// are dropped until LoginActivity appears.
			Intent started = shadowOf(Screens.app()).getNextStartedActivity();
			return started != null && LoginActivity.class.getName().equals(started.getComponent().getClassName()) ? true : null;
		}, 10000) != null;
	}

	private static String ok(String dataValue) throws Exception {
		return ok(dataValue, "");
	}

	private static String ok(Object dataValue, String value) throws Exception {
		return result("0", dataValue, value);
	}

	private static String failed(String value) throws Exception {
		return result("1", "", value);
	}

	private static String result(String result, Object dataValue, String value) throws Exception {
		// The answers are compared as whole strings, so the key order here must match the bridge's
		// JSON.
		return new JSONObject().put("Result", result).put("DataValue", dataValue).put("value", value).toString();
	}
}
