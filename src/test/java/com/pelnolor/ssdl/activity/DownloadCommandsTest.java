package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.ThreadInfo;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.services.DownLoadFileServices;
import com.pelnolor.ssdl.view.CustomDialogConfirm;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Page commands that fetch from the server (DownloadPicture, DownloadAttachment,
 * DownloadFile with its screen and resumable download service), with the server stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCommandsTest {
	@Before
	public void newProcess() {
		// Runs before each test, so state left by one test does not carry into the next.
		Screens.newProcess();
	}

	/**
	 * The last path segment holds non-ASCII text and a space; the saved file is expected to keep
	 * the same name.
	 */
	private static final String ATTACHMENT = "http://app-host.example:802/SHost/files/attachments/维修 指南.txt";
	/**
	 * The exact content the test expects the attachment download to write.
	 */
	private static final byte[] ATTACHMENT_TEXT = "维修指南\n1. 断电\n2. 检查\n".getBytes(StandardCharsets.UTF_8);
	/**
	 * MANUAL is also used with suffixes: MANUAL + "x" has nothing behind it, and MANUAL + "2" is
	 * only a key for a saved progress row.
	 */
	private static final String MANUAL = "http://app-host.example:802/SHost/files/media/manual.txt";

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void onWifi() {
		// The active network is a connected wifi network.
		shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static void offline() {
		// Both the default-network flag and the active network info are cleared, so either kind of
		// check sees no network.
		shadowOf(connectivity()).setDefaultNetworkActive(false);
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	/**
	 * The line is 53 bytes, so the file is 53 * 4000 = 212000 bytes. That is large enough that
	 * pausing right after starting leaves it unfinished, as the test asserts.
	 */
	private static byte[] manualBytes() {
		byte[] line = "Service manual line for the resumable download test.\n".getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[line.length * 4000];
		for (int i = 0; i < 4000; i++) {
			System.arraycopy(line, 0, all, i * line.length, line.length);
		}
		return all;
	}

	/** The next service the screen started for the download service (the main screen's own are skipped). */
	private static Intent downloadService(Activity screen) {
		Intent started;
		// The empty loop drops starts of other services. It returns null once the recorded starts
		// run out.
		while ((started = shadowOf(screen).getNextStartedService()) != null
				&& !DownLoadFileServices.class.getName().equals(started.getComponent().getClassName())) {
		}
		return started;
	}

	/** The VIEW intent MyFileIntent gives, once the app starts one. */
	private static Intent awaitViewer(Activity main) {
		// Polls up to 10 s because the viewer is only started after the download ends.
		return Screens.waitFor(() -> shadowOf(main).getNextStartedActivity(), 10000);
	}

	@Test
	public void downloadPictureFetchesMissingPicturesAndAnswersEveryPath() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
			String where = "{\"OrderFID\":\"WO1001\",\"FIsDel\":\"0\"}";
			File picture = new File(AccessServer.WHImagePath, "wo1001.png");
			// The precondition that the picture is absent makes the first call go to the server.
			assertFalse(picture.exists());
			MainPage.call(main, "pic1", "DownloadPicture", where);
			assertEquals(picture.getPath(), MainPage.awaitAnswer(main, "pic1", 10000));
			// The file written must match these bytes exactly.
			assertArrayEquals(Base64.getDecoder().decode(
					"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGMwnnkGK2IYWhIAtNFmAVCW3mYAAAAASUVORK5CYII="),
					Files.readAllBytes(picture.toPath()));
			// 本地已有：不再下载，直接回路径
			MainPage.call(main, "pic2", "DownloadPicture", where);
			// The answer is read without polling, so it must already be there when the call
			// returns.
			assertEquals(picture.getPath(), MainPage.answer(main, "pic2"));
			MainPage.call(main, "pic3", "DownloadPicture", "{\"OrderFID\":\"WO9999\"}");
			// An order with no picture gives an empty answer.
			assertEquals("", MainPage.awaitAnswer(main, "pic3", 2000));
			MainPage.call(main, "pic4", "DownloadPicture", "");
			// Empty arguments give a JSON answer whose value carries the parse-error text.
			assertEquals("数据解析异常", new JSONObject(MainPage.awaitAnswer(main, "pic4", 2000)).getString("value"));
		}
	}

	@Test
	public void downloadAttachmentOnWifiFetchesTheFileAndOpensIt() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			MainActivity main = MainPage.open();
			// On wifi the download starts with no confirm dialog; compare the next test, which
			// never calls onWifi.
			onWifi();
			MainPage.call(main, "att", "DownloadAttachment", new JSONObject().put("FileAddress", ATTACHMENT).toString());
			Intent viewer = awaitViewer(main);
			// The file is saved under AccessServer.path + "/MCCAttach", named after the URL's last
			// segment.
			File local = new File(AccessServer.path + "/MCCAttach", "维修 指南.txt");
			assertEquals(Intent.ACTION_VIEW, viewer.getAction());
			assertEquals(Uri.fromFile(local), viewer.getData());
			assertEquals("text/plain", viewer.getType());
			assertArrayEquals(ATTACHMENT_TEXT, Files.readAllBytes(local.toPath()));

			// 服务器上没有的附件：回网页下载失败，不打开
			MainPage.call(main, "att3", "DownloadAttachment", new JSONObject().put("FileAddress", MANUAL + "x").toString());
			assertEquals("下载失败", new JSONObject(MainPage.awaitAnswer(main, "att3", 10000)).getString("value"));
			// A failed download must not open any viewer.
			assertNull(shadowOf(main).getNextStartedActivity());

			// 本地已有：没有网络也直接打开
			offline();
			// The same attachment, now on disk, is expected to open with no network at all.
			MainPage.call(main, "att2", "DownloadAttachment", new JSONObject().put("FileAddress", ATTACHMENT).toString());
			assertEquals(Uri.fromFile(local), awaitViewer(main).getData());
		}
	}

	@Test
	public void downloadAttachmentOnAnotherNetworkFetchesOnlyAfterTheUserConfirms() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			MainActivity main = MainPage.open();
			String args = new JSONObject().put("FileAddress", ATTACHMENT).toString();
			MainPage.call(main, "att", "DownloadAttachment", args);
			// Without onWifi, the app asks for confirmation before downloading.
			CustomDialogConfirm confirm = (CustomDialogConfirm) ShadowDialog.getLatestDialog();
			assertEquals("当前环境不是wifi,确认下载吗?", confirm.message.getText().toString());
			// After Cancel, nothing may be started within 500 ms.
			confirm.cancel.performClick();
			assertNull(Screens.waitFor(() -> shadowOf(main).getNextStartedActivity(), 500));

			MainPage.call(main, "att", "DownloadAttachment", args);
			((CustomDialogConfirm) ShadowDialog.getLatestDialog()).ok.performClick();
			File local = new File(AccessServer.path + "/MCCAttach", "维修 指南.txt");
			assertEquals(Uri.fromFile(local), awaitViewer(main).getData());
			assertArrayEquals(ATTACHMENT_TEXT, Files.readAllBytes(local.toPath()));
		}
	}

	@Test
	public void downloadAttachmentWithoutArgsCardOrNetworkOnlyTellsThePageOrTheUser() throws Exception {
		MainActivity main = MainPage.open();
		// Empty arguments are answered with the no-parameters text.
		MainPage.call(main, "att", "DownloadAttachment", "");
		assertEquals("无参数", MainPage.awaitAnswer(main, "att", 1000));

		String args = new JSONObject().put("FileAddress", ATTACHMENT).toString();
		offline();
		MainPage.call(main, "att", "DownloadAttachment", args);
		// Offline, the user gets a toast and the page gets no answer.
		assertEquals("当前没有可用网络", Screens.waitFor(Screens::latestToast, 1000));

		// The waiter below matches only this exact text, so the earlier no-network toast cannot
		// satisfy it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainPage.call(main, "att", "DownloadAttachment", args);
		assertEquals("请检测SD卡", Screens.waitFor(() -> "请检测SD卡".equals(Screens.latestToast()) ? Screens.latestToast() : null, 1000));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void downloadFileDownloadsOnItsScreenPausesAndResumesWhereItStopped() throws Exception {
		try (ServerStandIn server = new ServerStandIn()) {
			MainActivity main = MainPage.open();
			// The command starts DownLoadFileActivity, and the test builds the screen from that
			// started intent.
			MainPage.call(main, "file1", "DownloadFile", new JSONObject().put("FileUrl", MANUAL).toString());
			Activity screen = Robolectric.buildActivity(DownLoadFileActivity.class, shadowOf(main).getNextStartedActivity())
					.setup().get();
			// The shown name is the URL's last segment.
			assertEquals("manual.txt", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

			// 开始，马上暂停：服务只写下第一块，进度存进 ThreadInfo
			screen.findViewById(R.id.btn_download).performClick();
			// The click only records a service start. The test creates the service and delivers
			// that start with startId 1.
			ServiceController<DownLoadFileServices> service = Robolectric
					.buildService(DownLoadFileServices.class, downloadService(screen)).create()
					.startCommand(0, 1);
			// The second click pauses the download; its start is delivered as startId 2.
			screen.findViewById(R.id.btn_download).performClick();
			service.withIntent(downloadService(screen)).startCommand(0, 2);
			// Waits until exactly one ThreadInfo row exists for MANUAL and it records some
			// progress.
			ThreadInfo paused = Screens.waitFor(() -> {
				List<ThreadInfo> rows = DBService.getInstance().getThreads(MANUAL);
				return rows.size() == 1 && rows.get(0).getFinished() > 0 ? rows.get(0) : null;
			}, 10000);
			byte[] manual = manualBytes();
			assertTrue(paused.getFinished() < manual.length);
			// The row's end equals the full length, so this single row covers the whole file.
			assertEquals(manual.length, paused.getEnd());

			// 已下载的部分换成记号：续传只取其后的部分
			File local = new File(DownLoadFileServices.DOWNLOADPATH, "manual.txt");
			// Overwrites the downloaded prefix with 'X'. If the resume fetched from byte 0, those
			// marks would be replaced and the check below would fail.
			try (RandomAccessFile raf = new RandomAccessFile(local, "rw")) {
				byte[] mark = new byte[paused.getFinished()];
				Arrays.fill(mark, (byte) 'X');
				raf.write(mark);
			}
			screen.findViewById(R.id.btn_download).performClick();
			// The third click resumes; its start is delivered as startId 3.
			service.withIntent(downloadService(screen)).startCommand(0, 3);
			assertEquals(local.getAbsolutePath(), MainPage.awaitAnswer(main, "file1", 20000));
			byte[] got = Files.readAllBytes(local.toPath());
			assertEquals(manual.length, got.length);
			for (int i = 0; i < paused.getFinished(); i++) {
				assertEquals('X', got[i]);
			}
			assertArrayEquals(Arrays.copyOfRange(manual, paused.getFinished(), manual.length),
					Arrays.copyOfRange(got, paused.getFinished(), got.length));
			// When the download completes, its row is gone and the screen is finishing.
			assertTrue(DBService.getInstance().getThreads(MANUAL).isEmpty());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void theDownloadScreenShowsSavedProgressAndNeedsANetworkToStart() throws Exception {
		MainActivity main = MainPage.open();
		// A saved row with ends 2048 and finished 512 should show 512 * 100 / 2048 = 25%.
		DBService.getInstance().sqlOther("{\"sqlStringList\":[\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('0','"
				+ MANUAL + "',0,2048,512)\"]}");
		MainPage.call(main, "file1", "DownloadFile", new JSONObject().put("FileUrl", MANUAL).toString());
		Activity screen = Robolectric.buildActivity(DownLoadFileActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals("下载进度25%", ((TextView) screen.findViewById(R.id.tv_progress)).getText().toString());
		// 大文件（60 MB 下了一半）
		DBService.getInstance().sqlOther("{\"sqlStringList\":[\"insert into ThreadInfo (threadId,url,starts,ends,finished) values ('0','"
				+ MANUAL + "2',0,60000000,30000000)\"]}");
		// Here finished * 100 is 3,000,000,000, beyond int's 2,147,483,647, yet 50% is expected.
		// The screen is built directly with the fileUrl extra.
		Activity big = Robolectric.buildActivity(DownLoadFileActivity.class,
				new Intent().putExtra("fileUrl", MANUAL + "2")).setup().get();
		assertEquals("下载进度50%", ((TextView) big.findViewById(R.id.tv_progress)).getText().toString());

		offline();
		screen.findViewById(R.id.btn_download).performClick();
		assertEquals("没有网络", Screens.latestToast());
		// Offline, the click shows a toast and records no service start.
		assertNull(downloadService(screen));
		// offline() cleared both the default-network flag and the network info, so both are set
		// back.
		shadowOf(connectivity()).setDefaultNetworkActive(true);
		onWifi();
		screen.findViewById(R.id.btn_download).performClick();
		// Once online, the click requests a start with action "ACTION_START".
		assertEquals("ACTION_START", downloadService(screen).getAction());
	}
}
