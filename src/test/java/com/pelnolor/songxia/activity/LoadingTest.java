/*
 * Robolectric tests for the path from login through the loading screen to the warrant chooser or
 * the main screen. Each runs against a separate server process that ServerStandIn starts from
 * stubs/shost-data.json or an edited copy. Most tests act as a user through Screens, then read the
 * app's SQLite data through DBService and its settings through MyPreferencesHelper. The database
 * tests call DBService and ProgressActivity directly without logging in. Every test rebinds the
 * process-wide singletons first and stops MCApp's sync timer afterwards.
 */
package com.pelnolor.songxia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.tableupdate.DicDownUpdateUtil;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The loading screen, the warrant chooser, the main screen, and the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	/** A new process binds the shared preferences to its own application; here the JVM outlives each test's. */
	@Before
	public void bindPreferences() {
		Screens.newProcess();
	}

	@After
	public void stopSyncTimer() {
		// A test that reaches the main screen leaves the timer running, as isMsgTimerTaskStarted
		// shows, so it is stopped after every test.
		MCApp.getInstance(null).stopMsgTimer();
	}

	/** The four steps turn done in order; warrants, line 4 tables, line 3 data and dictionaries are in. */
	@Test
	public void loadingScreenFillsTheDatabaseAndEntersTheMainScreen() throws Exception {
		// try-with-resources ends the server process even when an assertion fails.
		try (ServerStandIn server = new ServerStandIn()) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			// Waits up to 30 s for the screen the login starts and opens it.
			Activity loading = Screens.next(30000);
			assertTrue(loading instanceof ProgressActivity);
			List<Integer> done = new ArrayList<Integer>();
			int[] steps = { R.id.tv_message1, R.id.tv_message2, R.id.tv_message3, R.id.tv_message4 };
			int blue = loading.getResources().getColor(R.color.bg_blue);
			// The condition runs after each looper pass. It records each step number once its
			// background turns blue and returns the next started intent, which ends the wait when
			// the loading screen starts the main one.
			Intent started = Screens.waitFor(() -> {
				for (int i = 0; i < steps.length; i++) {
					ColorDrawable bg = (ColorDrawable) loading.findViewById(steps[i]).getBackground();
					// The check keeps a step from being added twice. Steps that turn blue between
					// two passes are still added in index order.
					if (bg.getColor() == blue && !done.contains(i + 1)) {
						done.add(i + 1);
					}
				}
				return shadowOf(Screens.app()).getNextStartedActivity();
			}, 60000);
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(Arrays.asList(1, 2, 3, 4), done);
			assertEquals("全部加载完成", ((TextView) loading.findViewById(R.id.tv_loading)).getText().toString());

			// The values below come from stubs/shost-data.json as the server sends it for
			// zhangsan, whose user id is U1001.
			assertEquals("张三", rows("select UserName from userinfo where UserID = ?", "U1001").getJSONObject(0).getString("UserName"));
			assertEquals(2, rows("select * from warrantinfo where UserID = ?", "U1001").length());
			// Warrant file id 101 is the one whose package gets unpacked and whose page the main
			// screen loads.
			assertEquals("101", pref("warrantfileID"));
			assertEquals(1, rows("select IsDefault from warrantinfo where WarrantGUID = ?", "GUID-WO-A").getJSONObject(0).getInt("IsDefault"));
			JSONArray orders = rows("select * from WO_WorkOrder order by FID");
			assertEquals(2, orders.length());
			assertEquals("GD-0002", orders.getJSONObject(1).getString("OrderNo"));
			assertEquals("U1001", orders.getJSONObject(1).getString("LoginID"));
			// Nine is the column count of the first order row, so an extra or missing column fails
			// here.
			assertEquals(9, orders.getJSONObject(0).length());
			JSONArray types = rows("select FID from DIC_OrderType order by FID");
			assertEquals("[{\"FID\":\"T1\"},{\"FID\":\"T2\"},{\"FID\":\"T3\"}]", types.toString());
			assertEquals(1, rows("select * from CRM_Attachment where FID = ?", "A1").length());
			// The dictionary's control row holds the update time the server data gives
			// DIC_OrderType.
			assertEquals("2024-02-15 08:00:00", rows("select UpdateTime from WorkOrder_DicControl where TableName = ?",
					"DIC_OrderType").getJSONObject(0).getString("UpdateTime"));
		}
	}

	/** More warrants → chooser: Back stays with a toast, a pick becomes the default and opens the main screen. */
	@Test
	public void chooserMakesThePickedWarrantTheDefault() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			// loginTo opens each started screen until it reaches the chooser, or returns null
			// after 60 s with nothing new.
			Activity chooser = Screens.loginTo("lisi", "abcd", SelectWarrentFileActivity.class);
			assertNotNull(chooser);
			ListView list = chooser.findViewById(R.id.listview);
			// waitFor treats false as not done, so the looper keeps running until the list holds
			// three warrants.
			assertNotNull(Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));

			// Back acts on the key-up event, so a full press needs both events.
			chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertFalse(chooser.isFinishing());
			assertEquals("请选择一个默认授权，不再弹出！", Screens.latestToast());

			assertEquals("", pref("warrantfileID"));
			// Position 2 is the third row, which the checks below expect to be GUID-WH-B with file
			// id 101.
			list.performItemClick(null, 2, 2);
			assertTrue(Screens.next(5000) instanceof MainActivity);
			assertEquals("101", pref("warrantfileID"));
			assertTrue(MyPreferencesHelper.getInstance(null).getBoolValue("defaultwarrant"));
			JSONArray picked = rows("select IsDefault from warrantinfo where UserID = ? and WarrantGUID = ?", "U1002", "GUID-WH-B");
			assertEquals(1, picked.getJSONObject(0).getInt("IsDefault"));
			assertTrue(chooser.isFinishing());
		}
	}

	/** The warrant's page, its bridge answering QuerySQL with the rows, the sync timer while the screen lives. */
	@Test
	public void mainScreenShowsTheWarrantPageAndAnswersTheBridge() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			// loginToMain opens every started screen except the main one and returns its intent.
			// The test then builds MainActivity itself, with a controller it can pause and
			// destroy.
			Intent toMain = loginToMain("zhangsan", "123456");
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
			WebView page = main.get().findViewById(R.id.webview);
			String url = shadowOf(page).getLastLoadedUrl();
			// The page is index.html inside the folder unpacked for warrant file id 101.
			assertEquals("file://" + AccessServer.WHFilePath + "101/Panasonic/index.html", url);
			assertTrue(new File(url.substring("file://".length())).isFile());
			assertTrue(MCApp.isMsgTimerTaskStarted);

			// The bridge is called directly, as the page's script would call it. The answer comes
			// back as a javascript: URL loaded into the WebView.
			JsJavaInvoke bridge = (JsJavaInvoke) shadowOf(page).getJavascriptInterface("JsJavaInvoke");
			bridge.ReceiveCall("s1", "QuerySQL", "{\"sqlString\":\"select OrderNo from WO_WorkOrder order by OrderNo\"}");
			String answer = Screens.waitFor(() -> {
				String last = shadowOf(page).getLastLoadedUrl();
				return last.startsWith("javascript:window.SSDLJS.ReceiveCallBack(") ? Screens.unescape(last) : null;
			}, 5000);
			// The same shape resultJson builds: Result "0" and the query's rows as an array in
			// DataValue.
			assertEquals("javascript:window.SSDLJS.ReceiveCallBack('s1','{\"Result\":\"0\",\"DataValue\":"
					+ "[{\"OrderNo\":\"GD-0001\"},{\"OrderNo\":\"GD-0002\"}],\"value\":\"\"}')", answer);

			// Tearing the activity down must stop the sync timer.
			main.pause().stop().destroy();
			assertFalse(MCApp.isMsgTimerTaskStarted);
		}
	}

	/** A failed warrant check (the server knows no package for the warrant) still enters, with warrant 8. */
	@Test
	public void failedWarrantCheckEntersWithWarrant8() throws Exception {
		JSONObject data = serverData();
		// An empty packages object leaves every warrant without a package on the server.
		data.put("packages", new JSONObject());
		try (ServerStandIn server = new ServerStandIn(write(data))) {
			Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
			assertNotNull(main);
			assertEquals("检查授权失败", Screens.latestToast());
			assertEquals("8", pref("warrantfileID"));
			String url = shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
			assertEquals("file://" + AccessServer.WHFilePath + "8/Panasonic/index.html", url);
			assertTrue(new File(url.substring("file://".length())).isFile());
		}
	}

	/** A failed warrant check after a package update still finds warrant 8's page. */
	@Test
	public void failedWarrantCheckAfterAnUpdateFindsWarrant8() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			// The first login with the normal data unpacks package 101 before the second server,
			// which has no packages, is started.
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		}
		JSONObject data = serverData();
		data.put("packages", new JSONObject());
		try (ServerStandIn server = new ServerStandIn(write(data))) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
			assertEquals("8", pref("warrantfileID"));
			assertTrue(new File(AccessServer.WHFilePath + "8/Panasonic/index.html").isFile());
		}
	}

	/** A second login with nothing new on the server keeps the unpacked package and the data. */
	@Test
	public void secondLoginDownloadsNoPackageAgain() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
			// This message shows the first login downloaded the package.
			assertEquals("下载授权中", Screens.latestToast());
			File marker = new File(AccessServer.WHFilePath + "101/marker");
			// The marker sits inside the unpacked folder and survives only if the second login
			// neither unpacks nor deletes that folder again.
			assertTrue(marker.createNewFile());

			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			Activity screen;
			// next opens each started screen. The loop stops at the main screen, or after 60 s
			// with nothing started.
			while ((screen = Screens.next(60000)) != null && !(screen instanceof MainActivity)) {
			}
			assertNotNull(screen);
			assertTrue(marker.exists());
			assertEquals("2", rows("select NewVertionCode from CRM_VersionApk where FID = 1").getJSONObject(0).getString("NewVertionCode"));
			assertEquals(2, rows("select * from WO_WorkOrder").length());
			assertEquals(3, rows("select * from DIC_OrderType").length());
		}
	}

	/** A warrant file whose line 3 is empty downloads no data and still enters, its line 4 tables made. */
	@Test
	public void emptyLine3StillEnters() throws Exception {
		JSONObject data = serverData();
		data.getJSONObject("packages").getJSONObject("101").getJSONArray("WarrantFile").put(2, "");
		try (ServerStandIn server = new ServerStandIn(write(data))) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
			assertEquals(0, rows("select * from WO_WorkOrder").length());
		}
	}

	/** Two warrants, neither the certification one, enter the main screen once; certification alone opens the chooser. */
	@Test
	public void twoWarrantsEnterOnceAndCertificationAloneOpensTheChooser() throws Exception {
		JSONObject data = serverData();
		JSONArray warrants = data.getJSONArray("users").getJSONObject(0).getJSONArray("warrants");
		// The same JSONObject is edited again below, and each write gives the next server a new
		// temporary file.
		warrants.getJSONObject(0).put("WarrantGUID", "GUID-WO-B");
		try (ServerStandIn server = new ServerStandIn(write(data))) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
			// Nothing is started after the main screen, so it was entered once.
			assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		}
		// The chooser test shows this flag is set once a warrant becomes the default, so the
		// second login starts with it cleared.
		MyPreferencesHelper.getInstance(null).setUpBool("defaultwarrant", false);
		warrants.getJSONObject(0).put("WarrantGUID", "CERTIFICATION");
		warrants.getJSONObject(1).put("WarrantGUID", "CERTIFICATION");
		try (ServerStandIn server = new ServerStandIn(write(data))) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", SelectWarrentFileActivity.class));
		}
	}

	/** Login info without the warrant info goes back to the login screen. */
	@Test
	public void loginInfoWithoutWarrantInfoGoesBackToLogin() throws Exception {
		// Only the fileinfo extra is given, and it holds no warrant info, so no server is needed.
		Intent intent = new Intent(Screens.app(), ProgressActivity.class).putExtra("fileinfo", "{\"warrantFileAdress\":\"\"}");
		Robolectric.buildActivity(ProgressActivity.class, intent).setup();
		Intent back = Screens.waitFor(() -> shadowOf(Screens.app()).getNextStartedActivity(), 5000);
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
	}

	/** Line 3's DBCondition modes: S replaces, C keeps local rows, N merges by FEDate, NS replaces by key. */
	@Test
	public void line3PrimaryDBModes() throws Exception {
		// Opens the data as a login leaves it for U9, so rows taken from the server get LoginID
		// U9.
		openDatabase();
		// K is named in commitTableIDs, so it counts as waiting for upload.
		exec("insert into WorkOrder_Commit (FID, commitTableIDs) values ('c1', 'X,K')");
		String create = " (FID TEXT, Name TEXT, FEDate TEXT, FIsDel TEXT, LoginID TEXT)";
		// Each mode gets its own table with the same local rows and the same server rows.
		for (String mode : new String[] { "S", "C", "N", "NS" }) {
			exec("create table T" + mode + create);
			// Local rows: A and B dated January 2, L and K dated January 1, all with no LoginID.
			exec("insert into T" + mode
					+ " (FID, Name, FEDate, FIsDel) values ('A','local A','2024-01-02 00:00:00','0'),"
					+ " ('B','local B','2024-01-02 00:00:00','0'), ('L','local only','2024-01-01 00:00:00','0'),"
					+ " ('K','kept for upload','2024-01-01 00:00:00','0')");
			// Server rows: A is newer than the local one, B is older and marked deleted, and N is
			// new.
			JSONArray server = new JSONArray("[{\"FID\":\"A\",\"Name\":\"server A\",\"FEDate\":\"2024-01-03 00:00:00\",\"FIsDel\":\"0\"},"
					+ "{\"FID\":\"B\",\"Name\":\"server B\",\"FEDate\":\"2024-01-01 00:00:00\",\"FIsDel\":\"1\"},"
					+ "{\"FID\":\"N\",\"Name\":\"server new\",\"FEDate\":\"2024-01-01 00:00:00\",\"FIsDel\":\"0\"}]");
			// The arguments are mode, key column, table and rows; the mode is the message, so a
			// failure names it.
			assertTrue(mode, DBService.getInstance().insertTableWithList(mode, "FID", "T" + mode, server));
		}

		// S: every local row is gone, K included, and only the server rows remain, each with
		// LoginID U9.
		assertEquals("A:server A:U9,B:server B:U9,N:server new:U9", names("TS"));
		// C: the local rows stay untouched and only N is added.
		assertEquals("A:local A:,B:local B:,K:kept for upload:,L:local only:,N:server new:U9", names("TC"));
		// N: A newer on the server replaces, B older stays local, N comes in, L goes, K stays while an upload names it
		assertEquals("A:server A:U9,B:local B:,K:kept for upload:,N:server new:U9", names("TN"));
		// NS: A and N come from the server, B is gone, and L and K stay.
		assertEquals("A:server A:U9,K:kept for upload:,L:local only:,N:server new:U9", names("TNS"));
	}

	/** createDB: a new table gets its control row; a table whose columns changed is rebuilt empty, its dictionary time reset. */
	@Test
	public void createDBRebuildsATableWhoseColumnsChanged() throws Exception {
		openDatabase();
		// The screen is built with no extras, only so createDB can be called on it.
		ProgressActivity loading = Robolectric.buildActivity(ProgressActivity.class).setup().get();
		String line4 = "[{\"TableName\":\"DIC_Area\",\"TablePK\":\"FID\",\"Field\":["
				+ "{\"FieldName\":\"FID\",\"FieldType\":\"MCString\",\"FieldSize\":\"50\",\"IsNull\":\"true\"},"
				+ "{\"FieldName\":\"Code\",\"FieldType\":\"MCInt\",\"FieldSize\":\"10\",\"IsNull\":\"true\"}]}]";
		loading.createDB(line4);
		exec("insert into DIC_Area (FID, Code) values ('1', 7)");
		// The update time is set so the rebuild further down can be seen to clear it.
		exec("update WorkOrder_DicControl set UpdateTime = '2024-01-01' where TableName = 'DIC_Area'");
		assertEquals("[{\"TablePK\":\"FID\",\"UserID\":\"U9\",\"UpdateTime\":\"2024-01-01\"}]",
				rows("select TablePK, UserID, UpdateTime from WorkOrder_DicControl where TableName = ?", "DIC_Area").toString());

		// Running the same definition again keeps the table and its row.
		loading.createDB(line4);
		assertEquals(1, rows("select * from DIC_Area").length());

		// Adding a Weight column counts as a change. The table is rebuilt empty with the new
		// column, and its control time is cleared.
		loading.createDB(line4.replace("]}]", ",{\"FieldName\":\"Weight\",\"FieldType\":\"MCFloat\",\"FieldSize\":\"8\",\"IsNull\":\"true\"}]}]"));
		assertEquals(0, rows("select * from DIC_Area").length());
		exec("insert into DIC_Area (FID, Code, Weight) values ('2', 3, 1.5)");
		assertEquals("1.5", rows("select Weight from DIC_Area").getJSONObject(0).getString("Weight"));
		assertEquals("", rows("select UpdateTime from WorkOrder_DicControl where TableName = ?", "DIC_Area")
				.getJSONObject(0).getString("UpdateTime"));
	}

	/** Dictionaries bigger than one piece (100 KB) arrive in several pieces and land whole. */
	@Test
	public void dictionaryInSeveralPiecesLandsWhole() throws Exception {
		try (ServerStandIn server = new ServerStandIn(write(bigDictionary()))) {
			assertNotNull(Screens.loginTo("zhangsan", "123456", MainActivity.class));
		}
		File[] zips = new File(AccessServer.WHOrderPath).listFiles((dir, name) -> name.endsWith(".zip"));
		// A zip larger than two 100 KB pieces arrives in at least three pieces.
		assertTrue(zips[0].length() > 2 * 100 * 1024);
		// 12000 added rows plus the 3 from the data file.
		assertEquals(12003, rows("select * from DIC_OrderType").length());
		assertEquals(0, rows("select * from DIC_OrderType where FID = ?", "T9").length());
		assertEquals("2024-03-01 08:00:00", rows("select UpdateTime from WorkOrder_DicControl where TableName = ?",
				"DIC_OrderType").getJSONObject(0).getString("UpdateTime"));
	}

	/** A stop between the pieces imports none of them and tells the loading screen the update failed. */
	@Test
	public void dictionaryStoppedBetweenPiecesImportsNothing() throws Exception {
		// The downloader is taken before the run so the log hook below can stop it.
		DicDownUpdateUtil dic = DicDownUpdateUtil.getIntance(null);
		// Every logged line passes through this println. The stop is requested when piece 1 of a
		// download with more than one piece is logged, which falls between pieces.
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override
			public void println(String line) {
				// The trailing space tells a total of 1 apart from totals such as 12.
				if (line.contains("当前片数：1") && !line.contains("总片数：1 ")) {
					dic.stopDicDown();
				}
			}
		};
		try (ServerStandIn server = new ServerStandIn(write(bigDictionary()))) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			assertTrue(Screens.next(30000) instanceof ProgressActivity);
			// Waits for the first SSDL log line about the dictionary update and expects the
			// failure text.
			assertEquals("字典表更新失败", Screens.waitFor(() -> ShadowLog.getLogsForTag("SSDL").stream()
					.map(item -> item.msg).filter(msg -> msg.startsWith("字典表更新")).findFirst().orElse(null), 60000));
			// The app still reaches the main screen after the failure.
			assertTrue(Screens.next(30000) instanceof MainActivity);
		} finally {
			// The normal log stream is restored so later tests log as usual.
			ShadowLog.stream = null;
		}
		assertEquals(0, rows("select * from DIC_OrderType").length());
		assertEquals("", rows("select UpdateTime from WorkOrder_DicControl where TableName = ?", "DIC_OrderType")
				.getJSONObject(0).getString("UpdateTime"));
	}

	// ---- helpers

	/** The server's data with 12000 more order types, a dictionary of several pieces. */
	private static JSONObject bigDictionary() throws Exception {
		JSONObject data = serverData();
		JSONArray types = data.getJSONObject("dictionaries").getJSONArray("DIC_OrderType");
		// The fixed seed gives the same names on every run. Random hex text compresses poorly, so
		// the zip spans several pieces.
		Random random = new Random(7);
		for (int i = 0; i < 12000; i++) {
			types.put(new JSONObject().put("FID", "R" + i).put("Name", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()))
					.put("FIsDel", "0").put("UpdateTime", "2024-03-01 08:00:00"));
		}
		return data;
	}

	private static Intent loginToMain(String name, String password) throws Exception {
		Screens.typeLogin(Screens.launch(), name, password);
		Intent started;
		// Each started screen other than the main one is opened so the chain goes on. The main
		// screen's intent is returned unopened, or null after 60 s.
		while ((started = Screens.waitFor(() -> shadowOf(Screens.app()).getNextStartedActivity(), 60000)) != null
				&& !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
			Screens.open(started);
		}
		return started;
	}

	/** The database as the login leaves it, for user U9, without a login. */
	private static void openDatabase() throws Exception {
		AccessServer.sysContext = Screens.app();
		MyPreferencesHelper.getInstance(null).setUpString("UserID", "U9");
		DBService.getInstance().copyDB(Screens.app());
	}

	private static void exec(String sql) {
		SQLiteDatabase db = DBService.getInstance().getWritableDatabase();
		db.execSQL(sql);
		// The database is closed after each statement.
		db.close();
	}

	private static JSONArray rows(String sql, String... params) throws Exception {
		// An empty value means no rows and becomes "[]", so callers always get an array.
		String value = DBService.getInstance().sqlRequest(DBService.query, sql, Arrays.asList(params)).getMCValue();
		return new JSONArray(value.isEmpty() ? "[]" : value);
	}

	private static String names(String table) throws Exception {
		// Ordered by FID so the joined text is the same on every run.
		JSONArray rows = rows("select FID, Name, LoginID from " + table + " order by FID");
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			out.append(i == 0 ? "" : ",").append(row.getString("FID")).append(':').append(row.getString("Name"))
					.append(':').append(row.getString("LoginID"));
		}
		return out.toString();
	}

	private static String pref(String key) {
		return MyPreferencesHelper.getInstance(null).getStringValue(key);
	}

	private static JSONObject serverData() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/shost-data.json").toPath()), StandardCharsets.UTF_8));
	}

	private static String write(JSONObject data) throws Exception {
		File file = File.createTempFile("shost-data", ".json");
		// The temporary file is deleted when the JVM exits; its path is handed to ServerStandIn.
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

}
