/*
 * Tests the update flow around UpdateApkActivity. With a ServerStandIn serving a data file whose
 * version is one above the installed package, logging in opens the update screen instead of
 * ProgressActivity. newerData builds that file by rewriting versionCode, versionName and force
 * from stubs/shost-data.json into a temporary file. An optional update downloads with progress and
 * launches the package installer, or can be closed so the login goes on. A forced update refuses
 * back, and closing it ends the login screen too. The last test sets the screen's preferences
 * directly to check the SD card and failed-download toasts.
 */
package com.pelnolor.ssdl.softupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.ProgressActivity;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** App update: a newer version on the server opens the update screen from the login. */
@RunWith(RobolectricTestRunner.class)
public class UpdateApkActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The preferences singleton outlives a test's application: bind it to this one's, as one app process would. */
	@Before
	public void bindPreferences() {
		Screens.newProcess();
	}

	@Test
	public void newerVersionDownloadsAndOpensInstaller() throws Exception {
		try (ServerStandIn server = new ServerStandIn(newerData(false))) {
			Activity update = loginToUpdate();
			JSONObject app = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shost-data.json")),
					StandardCharsets.UTF_8)).getJSONObject("app");
			// The screen shows the server's content text with two leading spaces.
			assertEquals("  " + app.getString("content"), text(update, R.id.infocontent));
			assertEquals(installed().versionName, text(update, R.id.oldversiontv));
			assertEquals(newerName(), text(update, R.id.newversiontv));

			update.findViewById(R.id.buttonDown).performClick();
			ProgressBar bar = (ProgressBar) update.findViewById(R.id.ProgressBar01);
			// Waits up to 30 s for a full bar. Requiring progress above 0 stops an untouched bar,
			// whose progress and max are both 0, from passing.
			assertTrue(Screens.waitFor(() -> bar.getProgress() > 0 && bar.getProgress() == bar.getMax(), 30000));
			// AppURL is the address the login saved; fetching it again gives the bytes to compare
			// with the bar's max and with the installed file.
			byte[] served = read(MyPreferencesHelper.getInstance(Screens.app()).getStringValue("AppURL"));
			assertEquals(served.length, bar.getMax());
			assertEquals("100%", text(update, R.id.TextView01));

			// Runs two seconds of main-looper time so that a delayed start of the installer has
			// happened before it is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent install = shadowOf(Screens.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer's data URI is the downloaded file, which must match the served bytes
			// exactly.
			assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
			assertTrue(update.isFinishing());
		}
	}

	@Test
	public void forcedUpdateRefusesBackAndCloseEndsLogin() throws Exception {
		try (ServerStandIn server = new ServerStandIn(newerData(true))) {
			Activity login = Screens.launch();
			Screens.typeLogin(login, "zhangsan", "123456");
			Activity update = Screens.next(30000);
			assertTrue(update instanceof UpdateApkActivity);

			// On a forced update, back shows the low-version toast and leaves the screen open.
			update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("您当前使用的版本过低,请及时升级!", Screens.latestToast());
			assertFalse(update.isFinishing());

			update.findViewById(R.id.update_close_button).performClick();
			// The close is carried through on the main looper, so the looper is idled before
			// checking that both activities finish.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(update.isFinishing());
			assertTrue(login.isFinishing());
			// No further screen opens within 1000 ms, so the login does not go on.
			assertNull(Screens.next(1000));
		}
	}

	@Test
	public void optionalUpdateClosedGoesOnToLogIn() throws Exception {
		try (ServerStandIn server = new ServerStandIn(newerData(false))) {
			Activity update = loginToUpdate();
			update.findViewById(R.id.update_close_button).performClick();
			assertTrue(update.isFinishing());
			assertTrue(Screens.next(30000) instanceof ProgressActivity);
		}
	}

	@Test
	public void sameVersionLogsInWithoutUpdate() throws Exception {
		// The unmodified data file matches the installed version, so the login skips the update
		// screen.
		try (ServerStandIn server = new ServerStandIn()) {
			Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
			assertTrue(Screens.next(30000) instanceof ProgressActivity);
		}
	}

	/** Without an SD card nothing downloads; a download that fails (no server) shows the error. */
	@Test
	public void downloadRefusedOrFailedShowsToast() throws Exception {
		MyPreferencesHelper prefs = MyPreferencesHelper.getInstance(Screens.app());
		// The activity reads its URL and force flag from preferences, so setting them here lets it
		// open without a login; no server runs in this test.
		prefs.setUpString("AppURL", "http://app-host.example:802/SHost/files/app-update.apk");
		prefs.setUpString("IfForceUpdate", "false");
		Activity update = Screens.open(new Intent(Screens.app(), UpdateApkActivity.class));

		// With storage removed, the click is refused at once and the button stays clickable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		update.findViewById(R.id.buttonDown).performClick();
		assertEquals("SD卡未链接，请检测您手机的SD安装！", Screens.latestToast());
		assertTrue(update.findViewById(R.id.buttonDown).isClickable());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		update.findViewById(R.id.buttonDown).performClick();
		// With storage mounted, the download starts and fails, which shows up as the error toast
		// within 30 s; the button is clickable again and the screen stays open.
		assertTrue(Screens.waitFor(() -> "下载异常！".equals(Screens.latestToast()), 30000));
		assertTrue(update.findViewById(R.id.buttonDown).isClickable());
		assertFalse(update.isFinishing());
	}

	private static Activity loginToUpdate() throws Exception {
		Screens.typeLogin(Screens.launch(), "zhangsan", "123456");
		Activity update = Screens.next(30000);
		assertTrue(update instanceof UpdateApkActivity);
		return update;
	}

	/** A copy of the stand-in's data whose app version is one above the installed one, forced or not. */
	private String newerData(boolean force) throws Exception {
		// Each replaceFirst changes only the first match of its key. For example, an installed
		// versionCode 1 becomes 2 and versionName becomes "2.0", and force takes the argument.
		String data = new String(Files.readAllBytes(Paths.get("stubs/shost-data.json")), StandardCharsets.UTF_8)
				.replaceFirst("\"versionCode\":\\s*\\d+", "\"versionCode\": " + (installed().versionCode + 1))
				.replaceFirst("\"versionName\":\\s*\"[^\"]*\"", "\"versionName\": \"" + newerName() + "\"")
				.replaceFirst("\"force\":\\s*(true|false)", "\"force\": " + force);
		File file = temp.newFile("shost-data.json");
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	private static String newerName() throws Exception {
		// Derived from the code alone, for example installed code 3 gives "4.0".
		return (installed().versionCode + 1) + ".0";
	}

	private static android.content.pm.PackageInfo installed() throws Exception {
		// Flags 0 ask for the basic package info, which already holds versionCode and versionName.
		return Screens.app().getPackageManager().getPackageInfo(Screens.app().getPackageName(), 0);
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
