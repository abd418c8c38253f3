/*
 * Robolectric tests that drive the login screen the way a user would, and check what it saves and
 * which screen it starts next. Before each test, Screens.newProcess runs. Tests that need server
 * replies open a ServerStandIn in try-with-resources, and the ones without it check the offline
 * paths. Login results are read back through the shared preferences, the intent of the next
 * started activity, files under AccessServer.WHFilePath and row counts taken through DBService.
 */
package com.pelnolor.songxia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The login screen as a user meets it and the table clean-up when another user logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** On a device each test would be a new process: bind the preference singleton to this test's app. */
	@Before
	public void freshPreferences() {
		Screens.newProcess();
	}

	@Test
	public void theStartShowsTheLoginScreenAndTheNextStartRestoresTheRememberedAccount() throws Exception {
		// Try-with-resources closes the server when the test ends, even after a failed assertion,
		// so the next test does not inherit it.
		try (ServerStandIn server = new ServerStandIn()) {
			Activity login = Screens.launch();
			assertTrue(Screens.app() instanceof MCApp);
			// The later login test looks for unpacked pages under this folder, so its suffix is
			// checked right after the launch.
			assertTrue(AccessServer.WHFilePath.endsWith("/MC_SSDLSongXia/MCCFile/"));
			String screen = Screens.describe(login);
			// describe yields one header line and then one line per view, as "kind id: value". A
			// fresh start must show empty inputs with their hints and both switches off.
			assertTrue(screen, screen.startsWith("== LoginActivity\n"));
			assertTrue(screen, screen.contains("input layout_login_account_name: '' (账号)\n"));
			assertTrue(screen, screen.contains("input layout_login_account_pwd: '' (密码)\n"));
			assertTrue(screen, screen.contains("image iv_login_password_check: false\n"));
			assertTrue(screen, screen.contains("image iv_login_auto_check: false\n"));
			assertTrue(screen, screen.contains("button login_button: 登录\n"));

			// Only remember-password is turned on before logging in, so the next launch should
			// refill both fields and leave auto-login off.
			login.findViewById(R.id.ll_remember_pass).performClick();
			Screens.typeLogin(login, "zhangsan", "123456");
			// The login counts as accepted once the loading screen is started, which
			// startedActivity waits up to 30 s for.
			assertLoadingScreen(startedActivity());

			// A second launch in the same test has to rebuild its state from the preferences the
			// first login saved.
			Activity next = Screens.launch();
			assertEquals("zhangsan", text(next, R.id.layout_login_account_name));
			assertEquals("123456", text(next, R.id.layout_login_account_pwd));
			assertSwitch(next, R.id.iv_login_password_check, true);
			assertSwitch(next, R.id.iv_login_auto_check, false);
		}
	}

	@Test
	public void theSwitchesChangeTheirImagesAndSavedStateAndHoldEachOther() throws Exception {
		Activity login = Screens.launch();
		// Auto-login pulls remember-password on with it. Turning remember-password off then drops
		// auto-login, and turning it back on leaves auto-login off, as the assertions below check
		// in that order.
		login.findViewById(R.id.ll_auto_login).performClick();
		assertSwitch(login, R.id.iv_login_auto_check, true);
		assertSwitch(login, R.id.iv_login_password_check, true);

		login.findViewById(R.id.ll_remember_pass).performClick();
		assertSwitch(login, R.id.iv_login_password_check, false);
		assertSwitch(login, R.id.iv_login_auto_check, false);

		login.findViewById(R.id.ll_remember_pass).performClick();
		assertSwitch(login, R.id.iv_login_password_check, true);
		assertSwitch(login, R.id.iv_login_auto_check, false);

		// The new launch must show the last switch state from the preferences, not the layout
		// defaults.
		Activity next = Screens.launch();
		assertSwitch(next, R.id.iv_login_password_check, true);
		assertSwitch(next, R.id.iv_login_auto_check, false);
	}

	@Test
	public void aRightLoginUnpacksThePagesSavesTheAccountAndOpensTheLoadingScreen() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			Intent loading = startedActivity();
			assertLoadingScreen(loading);
			// The fileinfo extra is a JSON string; its warrantInfo.UserID comes from the server's
			// login reply.
			JSONObject info = new JSONObject(loading.getStringExtra("fileinfo"));
			assertEquals("U1001", info.getJSONObject("warrantInfo").getString("UserID"));
			// The unpacked pages land under WHFilePath, so this file exists only after a
			// successful login.
			assertTrue(new File(AccessServer.WHFilePath + "8/Panasonic/index.html").isFile());
			assertEquals("zhangsan", prefs().getStringValue("loginname"));
			assertEquals("123456", prefs().getStringValue("pass"));
		}
	}

	@Test
	public void aWrongPasswordShowsTheServersTextAndStaysOnTheLoginScreen() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "654321");
			// Waits up to 30 s for the first toast and compares its text with the server's
			// wording.
			assertEquals("密码错误", Screens.waitFor(Screens::latestToast, 30000));
			assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		}
	}

	@Test
	public void anEmptyNameOrAPasswordOutside4To10CharactersShowsTheCodesToastAndSendsNoLogin() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Activity login = Screens.launch();
			String[][] cases = { { "", "123456", "用户名或密码不能为空！" }, { "zhangsan", "123", "密码只能4-10位" },
					{ "zhangsan", "12345678901", "密码只能4-10位" } };
			for (int i = 0; i < cases.length; i++) {
				// Copied into an effectively final local for the lambda. Each earlier case showed
				// one toast, so the third case waits for a count above 2.
				int before = i;
				Screens.typeLogin(login, cases[i][0], cases[i][1]);
				Screens.waitFor(() -> ShadowToast.shownToastCount() > before, 30000);
				assertEquals(cases[i][2], Screens.latestToast());
			}
			// 发出的 CLogin 会带来服务器的提示或下一屏
			Screens.waitFor(() -> ShadowToast.shownToastCount() > cases.length, 1500);
			// Exactly one toast per case shows that no login request went out and answered after
			// the checks.
			assertEquals(cases.length, ShadowToast.shownToastCount());
			assertNull(shadowOf(Screens.app()).getNextStartedActivity());
		}
	}

	@Test
	public void withoutTheServerTheNetworkErrorShows() throws Exception {
		// No ServerStandIn is open here, so the login request fails and the network-error toast
		// must appear.
		Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
		assertEquals("网络连接异常！请稍候重试！", Screens.waitFor(Screens::latestToast, 30000));
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}

	@Test
	public void afterALoginWithAutoLoginOnTheNextStartLogsInByItself() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Activity login = Screens.launch();
			login.findViewById(R.id.ll_auto_login).performClick();
			Screens.typeLogin(login, "zhangsan", "123456");
			assertLoadingScreen(startedActivity());

			// The saved isAutoLogin makes this launch log in without typing, reaching the loading
			// screen again.
			Screens.launch();
			assertLoadingScreen(startedActivity());
		}
	}

	@Test
	public void autoLoginWithoutNetworkStillHearsTheUpdateScreen() throws Exception {
		autoLogin();
		// With the default network reported inactive, the auto-login launch stops at the
		// no-network toast instead of logging in.
		shadowOf((ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		Activity login = Screens.launch();
		assertEquals("网络未连接，请检查网络！", Screens.latestToast());
		Screens.app().sendBroadcast(new Intent(AccessServer.MUSTUPDATESOFT_LOGIN));
		// Idling the main looper delivers the broadcast; the screen finishing shows its receiver
		// was registered even without a network.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
	}

	/** The launcher's second start, brought to the front of the running app, only closes itself. */
	@Test
	public void aStartBroughtToTheFrontWithAutoLoginOnlyFinishes() throws Exception {
		autoLogin();
		// This flag marks a start that brings the running app to the front; with auto-login saved,
		// the screen must finish without starting anything.
		Intent again = new Intent(Screens.app(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		assertTrue(Screens.open(again).isFinishing());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}

	@Test
	public void loggingInAsTheOtherUserEmptiesTheTablesNamedInDeltname() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			assertLoadingScreen(startedActivity());
			// 张三留在本地的数据：一张用户表、一张字典表
			SQLiteDatabase db = DBService.getInstance().getWritableDatabase();
			db.execSQL("create table WO_WorkOrder (FID text, Title text)");
			db.execSQL("insert into WO_WorkOrder values ('WO1001', 'a'), ('WO1002', 'b')");
			db.execSQL("create table DIC_OrderType (FID text, Name text)");
			db.execSQL("insert into DIC_OrderType values ('T1', 'c')");
			db.close();

			// The same user logging in again must keep both of that user's rows.
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			assertLoadingScreen(startedActivity());
			assertEquals(2, count("WO_WorkOrder"));

			// The login reply for lisi names WO_WorkOrder in deltname. That table is emptied,
			// while DIC_OrderType, which is not named, keeps its single row.
			Screens.typeLogin(Screens.launch(), "lisi", "abcd");
			JSONObject info = new JSONObject(startedActivity().getStringExtra("fileinfo"));
			assertEquals("WO_WorkOrder", info.getString("deltname"));
			assertEquals(0, count("WO_WorkOrder"));
			assertEquals(1, count("DIC_OrderType"));
		}
	}

	private static void autoLogin() {
		// These are the keys a login with auto-login saves; state is set as the login screen
		// expects it.
		prefs().setUpInt("state", 1);
		prefs().setUpString("loginname", "zhangsan");
		prefs().setUpString("pass", "123456");
		prefs().setUpBool("isAutoLogin", true);
	}

	private static MyPreferencesHelper prefs() {
		return MyPreferencesHelper.getInstance(Screens.app());
	}

	private static Intent startedActivity() {
		// getNextStartedActivity takes the next started intent off the queue, so each call sees a
		// new start; waitFor polls for up to 30 s.
		return Screens.waitFor(() -> shadowOf(Screens.app()).getNextStartedActivity(), 30000);
	}

	private static void assertLoadingScreen(Intent started) {
		assertEquals(ProgressActivity.class.getName(), started.getComponent().getClassName());
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** The switch's image and tag on screen and the preference it saves in. */
	private static void assertSwitch(Activity activity, int id, boolean on) {
		ImageView image = (ImageView) activity.findViewById(id);
		// The tag holds "true" or "false" as a string, matching String.valueOf(on).
		assertEquals(String.valueOf(on), image.getTag());
		assertEquals(on ? R.drawable.login_check_on : R.drawable.login_check_no,
				shadowOf(image.getDrawable()).getCreatedFromResId());
		// The auto-login image maps to isAutoLogin, and any other id maps to isSavePwd.
		assertEquals(on, prefs().getBoolValue(id == R.id.iv_login_auto_check ? "isAutoLogin" : "isSavePwd"));
	}

	private static int count(String table) throws Exception {
		// sqlQuary takes a JSON object with sqlString and returns rows as objects keyed by column
		// alias. For example, count("WO_WorkOrder") after the two inserts reads n = 2 from row 0.
		JSONArray rows = DBService.getInstance().sqlQuary("{\"sqlString\":\"select count(*) n from " + table + "\"}");
		return rows.getJSONObject(0).getInt("n");
	}
}
