/*
 * Tests page commands that hand work to FunctionActivity, the device's apps or device services,
 * then read the page's answer. A camera, gallery or file-chooser command takes three hops. The
 * main screen starts FunctionActivity for a result, and FunctionActivity starts the outside app.
 * The test answers that app's intent, feeds the result to FunctionActivity, and passes
 * FunctionActivity's result back with MainPage.deliver. Photos are generated QR codes, so decodeQr
 * can prove which picture the app kept. Camera tests register MediaStandIn before opening the
 * screen, so output uris map back to files.
 */
package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page commands that hand work to the device's own apps or write pictures: the
 * page calls the bridge on the main screen, the test answers the app's intents as the device's
 * camera, gallery, file chooser and location service would, and reads the page's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
	@Before
	public void newProcess() {
		// Runs before each test, so no test sees another's screens or files.
		Screens.newProcess();
	}


	/**
	 * The camera: writes the photo (a QR code of text, or a blank page) to the file behind the media
	 * uri the app's output became.
	 */
	private static void takePhoto(MainPage.MediaStandIn media, Intent camera, String text) throws Exception {
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is 400x400 pixels, the same size as the QR matrix, so x and y index both
		// directly. With text null the code is null and every pixel is white, leaving nothing to
		// scan.
		BufferedImage photo = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		// The UTF-8 hint lets non-ASCII text, such as the second scan sample, encode without loss.
		BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				// Dark modules become black (0) and all others white (0xffffff).
				photo.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xffffff);
			}
		}
		ImageIO.write(photo, "jpg", media.file(output));
	}

	/**
	 * Reads the JPEG back, converts it to luminance and binarizes it before decoding.
	 * MultiFormatReader throws when it finds no code, which fails the calling test.
	 */
	private static String decodeQr(File jpg) throws Exception {
		BufferedImage image = ImageIO.read(jpg);
		int w = image.getWidth();
		int h = image.getHeight();
		// With a null array, getRGB allocates w*h ints, filled row by row with offset 0 and scan
		// width w.
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
				.getText();
	}

	/** Runs the command whose FunctionActivity asks the camera; returns the FunctionActivity after the photo. */
	private static FunctionActivity shoot(MainPage.MediaStandIn media, Activity main, String sign, String cmd,
			String args, String qrText) throws Exception {
		// Each startedForResult call pops the next recorded start. So the main screen's start is
		// taken first, then FunctionActivity's own camera start.
		MainPage.call(main, sign, cmd, args);
		Intent started = MainPage.startedForResult(main);
		FunctionActivity function = MainPage.function(started);
		Intent camera = MainPage.startedForResult(function);
		// A wrong intent fails here, before takePhoto reads an output uri it may not have.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		takePhoto(media, camera, qrText);
		// The result data is null because the photo lives in the output file, not in the result
		// intent.
		shadowOf(function).receiveResult(camera, Activity.RESULT_OK, null);
		MainPage.deliver(main, started, function);
		return function;
	}

	@Test
	public void codeScanningAnswersTheTextOfTheScannedCode() throws Exception {
		MainPage.MediaStandIn media = MainPage.MediaStandIn.register();
		MainActivity main = MainPage.open();
		for (String text : new String[] { "WO1001", "工单 WO1002" }) {
			// A fresh sign on each pass keeps awaitAnswer from matching the previous pass's
			// answer.
			shoot(media, main, "scan-" + text, "CodeScanning", "", text);
			assertEquals(text, MainPage.awaitAnswer(main, "scan-" + text, 2000));
		}
		// 扫码用的照片识别后删掉
		assertEquals(0, new File(AccessServer.WHImagePath).list().length);
	}

	@Test
	public void photographAnswersThePathOfThePhotoTaken() throws Exception {
		MainPage.MediaStandIn media = MainPage.MediaStandIn.register();
		MainActivity main = MainPage.open();
		// The text "any" makes the photo a QR code, so decoding the answered file proves it is the
		// photo taken.
		shoot(media, main, "cam1", "Photograph", "{\"header\":\"true\"}", "any");
		String path = MainPage.awaitAnswer(main, "cam1", 2000);
		// The expected name starts with the sign and an underscore inside WHImagePath, for example
		// "cam1_...".
		assertTrue(path, path.startsWith(new File(AccessServer.WHImagePath, "cam1_").getPath()));
		assertEquals("any", decodeQr(new File(path)));
	}

	@Test
	public void aCancelledCameraOrAPhotoWithoutACodeLeavesThePageUnanswered() throws Exception {
		MainPage.MediaStandIn media = MainPage.MediaStandIn.register();
		MainActivity main = MainPage.open();
		// A null qrText gives a blank photo. The expected outcome is RESULT_CANCELED with no
		// picture left behind.
		FunctionActivity function = shoot(media, main, "blank", "CodeScanning", "", null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(function).getResultCode());
		assertEquals(0, new File(AccessServer.WHImagePath).list().length);

		// Second case: the camera itself is cancelled for a Photograph command.
		MainPage.call(main, "back", "Photograph", "");
		Intent started = MainPage.startedForResult(main);
		function = MainPage.function(started);
		// The camera intent is answered with RESULT_CANCELED and no data.
		shadowOf(function).receiveResult(MainPage.startedForResult(function), Activity.RESULT_CANCELED, null);
		MainPage.deliver(main, started, function);
		assertTrue(function.isFinishing());
		// The short wait is expected to time out and return null: the blank scan never produced an
		// answer.
		assertNull(MainPage.awaitAnswer(main, "blank", 300));
		// Nothing is expected for this sign, so the last answer is read once, without waiting.
		assertNull(MainPage.answer(main, "back"));
	}

	@Test
	public void photoSelectAnswersThePathOfThePictureChosenInTheGallery() throws Exception {
		MainPage.MediaStandIn media = MainPage.MediaStandIn.register();
		MainActivity main = MainPage.open();
		// Only the path is answered, so the three bytes written are never read as an image.
		File picture = new File(Screens.app().getExternalFilesDir(null), "DCIM/p1.jpg");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });

		MainPage.call(main, "pick", "PhotoSelect", "{}");
		Intent started = MainPage.startedForResult(main);
		FunctionActivity function = MainPage.function(started);
		Intent gallery = MainPage.startedForResult(function);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		shadowOf(function).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(media.add(picture)));
		MainPage.deliver(main, started, function);
		assertEquals(picture.getPath(), MainPage.awaitAnswer(main, "pick", 2000));
	}

	@Test
	public void selectFileAnswersThePathOfTheFileChosen() throws Exception {
		MainActivity main = MainPage.open();
		MainPage.call(main, "file", "SelectFile", "");
		Intent started = MainPage.startedForResult(main);
		FunctionActivity function = MainPage.function(started);
		Intent chooser = MainPage.startedForResult(function);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertEquals("*/*", chooser.getType());
		// 文件管理器返回 file:// 地址
		shadowOf(function).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///sdcard/Download/report%201.pdf")));
		MainPage.deliver(main, started, function);
		// The expected answer is the decoded path: "%20" in the uri becomes a space.
		assertEquals("/sdcard/Download/report 1.pdf", MainPage.awaitAnswer(main, "file", 2000));
	}

	@Test
	public void locationAnswersTheCoordinatesOfTheLocationService() throws Exception {
		MainActivity main = MainPage.open();
		LocationManager lm = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled with a last known location, so the answer can come without waiting for an
		// update.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLongitude(121.47);
		here.setLatitude(31.23);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainPage.call(main, "gps", "Location", "");
		JSONObject answer = new JSONObject(MainPage.awaitAnswer(main, "gps", 2000));
		// Result "0" marks success; the coordinates sit in the DataValue object as strings.
		assertEquals("0", answer.getString("Result"));
		assertEquals("121.47", answer.getJSONObject("DataValue").getString("Longitude"));
		assertEquals("31.23", answer.getJSONObject("DataValue").getString("Latitude"));
	}

	@Test
	public void locationWaitsForAFixWhenNoneIsKnownAndFailsWithoutAProvider() throws Exception {
		MainActivity main = MainPage.open();
		LocationManager lm = (LocationManager) Screens.app().getSystemService(Context.LOCATION_SERVICE);
		// 定位服务关着
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		MainPage.call(main, "off", "Location", "");
		JSONObject failed = new JSONObject(MainPage.awaitAnswer(main, "off", 2000));
		assertEquals("1", failed.getString("Result"));
		assertEquals("定位失败，请打开定位服务", failed.getString("value"));

		// Now GPS is enabled but has no last known location, so no answer is expected until a fix
		// arrives.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainPage.call(main, "fix", "Location", "");
		assertNull(MainPage.awaitAnswer(main, "fix", 300));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		// simulateLocation delivers the fix to the listeners registered with the manager, which
		// should produce the answer.
		shadowOf(lm).simulateLocation(fix);
		JSONObject answer = new JSONObject(MainPage.awaitAnswer(main, "fix", 2000));
		assertEquals("116.4", answer.getJSONObject("DataValue").getString("Longitude"));
		assertEquals("39.9", answer.getJSONObject("DataValue").getString("Latitude"));
	}

	@Test
	public void createQrCodeWritesAJpgThatDecodesBackToTheText() throws Exception {
		MainActivity main = MainPage.open();
		// One ASCII and one non-ASCII sample; decoding the written JPG back proves its content.
		for (String text : new String[] { "U1001", "张三 13800000001" }) {
			MainPage.call(main, "qr", "CreateQrCode", text);
			String path = MainPage.awaitAnswer(main, "qr", 2000);
			// The file's extension is expected in upper case.
			assertTrue(path, path.endsWith(".JPG"));
			assertEquals(text, decodeQr(new File(path)));
		}
		// 二维码装不下的长文本：没有图片
		MainPage.call(main, "qr2", "CreateQrCode", "a".repeat(3000));
		// 3000 bytes exceed a QR code's largest byte-mode capacity (2953 bytes at version 40,
		// level L), so the expected answer is an empty path.
		assertEquals("", MainPage.awaitAnswer(main, "qr2", 2000));
	}

	@Test
	public void createQrCodeWithoutTextOnlyTellsTheUser() throws Exception {
		MainActivity main = MainPage.open();
		MainPage.call(main, "qr", "CreateQrCode", "");
		// With empty text the expected result is a toast and no answer to the page at all.
		assertEquals("找不到用户ID,不能生成二维码", Screens.waitFor(Screens::latestToast, 1000));
		assertNull(MainPage.answer(main, "qr"));
	}

	@Test
	public void decodeBase64PictureAnswersThePathOfThePngWritten() throws Exception {
		MainActivity main = MainPage.open();
		// The JDK decoder turns the literal into the exact bytes the written file must match.
		byte[] png = Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGMwnnkGK2IYWhIAtNFmAVCW3mYAAAAASUVORK5CYII=");
		// android.util.Base64.DEFAULT wraps lines, so the command also receives text with line
		// breaks in it.
		MainPage.call(main, "b64", "DecodeBase64_picture", android.util.Base64.encodeToString(png, android.util.Base64.DEFAULT));
		String path = MainPage.awaitAnswer(main, "b64", 2000);
		assertTrue(path, path.startsWith(new File(AccessServer.WHImagePath, "b64_").getPath()));
		assertTrue(path, path.endsWith(".PNG"));
		// The saved PNG must equal the input byte for byte.
		assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void shareSendsTheTextToTheChosenAppAndAnswersSuccess() throws Exception {
		MainActivity main = MainPage.open();
		MainPage.call(main, "share", "Share", "工单 WO1001 已完成");
		// The share intent is started directly, not for a result, and is read without any chooser
		// wrapped around it.
		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("工单 WO1001 已完成", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("成功", MainPage.awaitAnswer(main, "share", 2000));
	}

	@Test
	public void playVideoOpensTheVideoInTheDevicesPlayer() throws Exception {
		MainActivity main = MainPage.open();
		MainPage.call(main, "video", "PlayVideo", "{\"FileUrl\":\"http://app-host.example:802/SHost/files/media/intro.mp4\"}");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://app-host.example:802/SHost/files/media/intro.mp4"), view.getData());
		// With no FileUrl, no activity may be started.
		MainPage.call(main, "video2", "PlayVideo", "{}");
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
