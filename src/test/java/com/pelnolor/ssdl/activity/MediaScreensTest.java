/*
 * Drives two media screens under Robolectric. The audio tests call the page's PlayMedia through
 * the main screen and start PlayMusicActivity from the intent that call fired. They then step the
 * main looper's clock with idleFor, so the screen's position text moves and ShadowMediaPlayer's
 * 400 ms seek delay passes without real waiting. The media info provider fixes the duration at
 * 185000 ms whatever the file holds. The signature test feeds touch events to the DrawBoard and
 * reads back the path it draws onto a bitmap canvas, before and after Clear.
 */
package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.view.DrawBoard;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPath;

/** The audio screen the page's PlayMedia opens and the signature screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

	@Before
	public void newProcess() {
		Screens.newProcess();
	}

	/**
	 * Reads the shown text of a view by id; it throws ClassCastException if the id names a view
	 * that is not a TextView.
	 */
	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main looper's fake clock, running every message posted for that span, so timed
	 * updates happen at once.
	 */
	private static void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playMediaPlaysPausesAndSeeksALocalAudioFile() throws Exception {
		// 设备的解码器：这段音频长 3 分 5 秒
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
		// 每次跳转要停 0.4 秒：放着时不该跳转
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setSeekDelay(400));
		MainActivity main = MainPage.open();
		// The file sits under AccessServer.path + "/MCCDownLoad", and its full path goes to the
		// page call as FileUrl.
		File song = new File(AccessServer.path + "/MCCDownLoad", "工单录音.mp3");
		song.getParentFile().mkdirs();
		// Writes 3072 zero bytes: the size label shows 3072 / 1024 = "3.00KB", and the duration
		// comes from the info provider, not from the content.
		Files.write(song.toPath(), new byte[3072]);
		MainPage.call(main, "play", "PlayMedia",
				new JSONObject().put("FileUrl", song.getPath()).put("FileName", song.getName()).toString());
		// Building from the intent main started gives the screen the extras PlayMedia put into it.
		PlayMusicActivity screen = Robolectric
				.buildActivity(PlayMusicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("工单录音.mp3", text(screen, R.id.tv_name));
		assertEquals("3.00KB", text(screen, R.id.tv_size));
		// 185000 ms is 185 s, or 3 min 5 s, shown as "03:05".
		assertEquals("03:05", text(screen, R.id.tv_all_time));
		// 3723000 ms is 3723 s = 1 h 2 min 3 s, so past an hour the format grows an hours field,
		// "01:02:03".
		assertEquals("01:02:03", screen.ShowTime(3723000));

		View button = screen.findViewById(R.id.btn_playorstop);
		button.performClick();
		// 2.5 s of playing shows whole seconds only, "00:02", and the button takes the stopmusic
		// drawable while playing.
		idleFor(2500);
		assertEquals("00:02", text(screen, R.id.tv_start_time));
		assertEquals(R.drawable.stopmusic, shadowOf(button.getBackground()).getCreatedFromResId());

		button.performClick();
		// While paused, 3 more seconds pass and the position stays at 00:02; the button goes back
		// to musicstart.
		idleFor(3000);
		assertEquals("00:02", text(screen, R.id.tv_start_time));
		assertEquals(R.drawable.musicstart, shadowOf(button.getBackground()).getCreatedFromResId());

		// 用户把进度条拖到 1 分钟处
		SeekBar bar = (SeekBar) screen.findViewById(R.id.sb_seek);
		// The x lies on the track, between the paddings, at the fraction 60500 / 185000 of its
		// width, so the touch maps to about 60.5 s, which the label shows as 01:00.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 60500f / 185000;
		touch(bar, MotionEvent.ACTION_DOWN, x, 1);
		touch(bar, MotionEvent.ACTION_UP, x, 1);
		// One second covers the 400 ms seek delay set for each player.
		idleFor(1000);
		assertEquals("01:00", text(screen, R.id.tv_start_time));
		button.performClick();
		idleFor(2500);
		// 接着 1 分钟处往下放
		String at = text(screen, R.id.tv_start_time);
		// The labels are zero-padded mm:ss of equal length, so string order matches time order;
		// the 01:01 to 01:03 range allows for where the updates fell within the 2.5 s.
		assertTrue(at, at.compareTo("01:01") >= 0 && at.compareTo("01:03") <= 0);
	}

	@Test
	public void playMediaOfAMissingFileTellsTheUser() throws Exception {
		MainActivity main = MainPage.open();
		MainPage.call(main, "play", "PlayMedia",
				new JSONObject().put("FileUrl", AccessServer.path + "/none.mp3").put("FileName", "none.mp3").toString());
		PlayMusicActivity screen = Robolectric
				.buildActivity(PlayMusicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A missing file shows the toast and leaves the name label empty.
		assertEquals("文件不存在", Screens.latestToast());
		assertEquals("", text(screen, R.id.tv_name));
		// 没有播放器：点播放什么也不做
		View button = screen.findViewById(R.id.btn_playorstop);
		// No assertion follows, so the test fails only if tapping the button with no player
		// throws.
		touch(button, MotionEvent.ACTION_DOWN, 1, 1);
		touch(button, MotionEvent.ACTION_UP, 1, 1);
		idleFor(1000);
	}

	/** The strokes the board draws now, one point a line. */
	private static java.util.List<ShadowPath.Point> drawn(DrawBoard board) {
		// A 200 by 200 ARGB bitmap gives the board a real canvas, which Robolectric records the
		// drawn paths on.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		board.draw(canvas);
		// Takes the first path drawn on the canvas and lists its points through ShadowPath.
		return shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down and event time are both now, which is enough for a single touch event the views
		// accept.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void theSignatureBoardDrawsTheStrokeAndClearWipesIt() throws Exception {
		SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class).setup().get();
		DrawBoard board = (DrawBoard) screen.findViewById(R.id.gov1);
		touch(board, MotionEvent.ACTION_DOWN, 10, 20);
		touch(board, MotionEvent.ACTION_MOVE, 50, 60);
		touch(board, MotionEvent.ACTION_MOVE, 90, 40);
		touch(board, MotionEvent.ACTION_UP, 90, 40);
		java.util.List<ShadowPath.Point> stroke = drawn(board);
		// Three points: the down at (10,20) opens the path with MOVE_TO, the two moves add points,
		// and the up at the same spot as the last move adds no fourth point.
		assertEquals(3, stroke.size());
		assertEquals(new ShadowPath.Point(10, 20, ShadowPath.Point.Type.MOVE_TO), stroke.get(0));
		assertEquals(new ShadowPath.Point(90, 40, ShadowPath.Point.Type.LINE_TO), stroke.get(2));

		screen.findViewById(R.id.btn_clear).performClick();
		// After Clear, drawing the board records a path with no points.
		assertTrue(drawn(board).isEmpty());
	}
}
