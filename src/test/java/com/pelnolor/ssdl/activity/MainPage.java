package com.pelnolor.ssdl.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The main screen's page as the tests drive it: calls the bridge as the page does and reads the
 * window.SSDLJS.ReceiveCallBack answer; plays the device's apps that answer the app's intents.
 */
final class MainPage {
	private static final String CALLBACK = "javascript:window.SSDLJS.ReceiveCallBack('";

	private MainPage() {
	}

	/** The main screen as the loading screen leaves it: SD card in, the shipped database copied. */
	static MainActivity open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DBService.getInstance().copyDB(Screens.app());
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static WebView webView(Activity main) {
		return (WebView) main.findViewById(R.id.webview);
	}

	/** window.JsJavaInvoke.ReceiveCall(sign, cmd, params), as the page calls it. */
	static void call(Activity main, String sign, String cmd, String params) {
		((JsJavaInvoke) shadowOf(webView(main)).getJavascriptInterface("JsJavaInvoke")).ReceiveCall(sign, cmd, params);
	}

	/** The params of the page's last answer if it went to sign, else null. */
	static String answer(Activity main, String sign) {
		String url = shadowOf(webView(main)).getLastLoadedUrl();
		if (url == null || !url.startsWith(CALLBACK)) {
			return null;
		}
		String[] args = url.substring(CALLBACK.length(), url.length() - 2).split("','", -1);
		return Screens.unescape(args[0]).equals(sign) ? Screens.unescape(args[1]) : null;
	}

	/** Waits for the answer to sign (null when none came). */
	static String awaitAnswer(Activity main, String sign, long millis) {
		return Screens.waitFor(() -> answer(main, sign), millis);
	}


	/** The started activity the app asked a result for, answered as Android delivers it back. */
	static Intent startedForResult(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Runs FunctionActivity from the intent the main screen started, as Android starts it. */
	static FunctionActivity function(Intent intent) {
		return Robolectric.buildActivity(FunctionActivity.class, intent).setup().get();
	}

	/** Hands FunctionActivity's result back to the main screen, as Android delivers it. */
	static void deliver(Activity main, Intent started, Activity function) {
		shadowOf(main).receiveResult(started, shadowOf(function).getResultCode(), shadowOf(function).getResultIntent());
	}

	/**
	 * Stands in for the device's media provider ("media"): MediaStore.scanFile turns the camera's
	 * file:// output into a content://media uri; the gallery's uris resolve to their files (_data).
	 */
	static class MediaStandIn extends ContentProvider {
		private final List<File> files = new ArrayList<File>();

		static MediaStandIn register() {
			return Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		}

		Uri add(File file) {
			files.add(file);
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		/** The file a content://media uri stands for, as the media provider keeps it. */
		File file(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			}
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
