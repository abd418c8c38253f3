package com.pelnolor.songxia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would under Robolectric: launches, waits on the main looper, follows started screens. */
public final class Screens {
	private Screens() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Each test is a new process of the app: the statics that outlive a test bind to this test's application. */
	public static void newProcess() {
		AccessServer.sysContext = app();
		MyPreferencesHelper.getInstance(app()).init(app());
	}

	/** Starts the activity the manifest names MAIN/LAUNCHER, as the launcher does, on a device with its SD card in. */
	public static Activity launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app(), found.get(0).activityInfo.name);
		return open(main);
	}

	public static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition gives a value or the time is up (then null). */
	public static <T> T waitFor(Supplier<T> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The next activity the app starts, opened as Android would open it, or null. */
	public static Activity next(long millis) throws Exception {
		Intent started = waitFor(() -> shadowOf(app()).getNextStartedActivity(), millis);
		return started == null ? null : open(started);
	}

	/** Types the login into the login screen and taps its button, as a user does. */
	public static void typeLogin(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.layout_login_account_name)).setText(name);
		((EditText) login.findViewById(R.id.layout_login_account_pwd)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Launches the app, logs in (the server stand-in must run) and follows the screens to the given one, or null. */
	public static Activity loginTo(String name, String password, Class<? extends Activity> target) throws Exception {
		typeLogin(launch(), name, password);
		Activity screen;
		while ((screen = next(60000)) != null && !target.isInstance(screen)) {
		}
		return screen;
	}

	/** A javascript: URL's text with JsJavaInvoke's \\uXXXX escapes undone. */
	public static String unescape(String js) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < js.length(); i++) {
			if (js.startsWith("\\u", i)) {
				out.append((char) Integer.parseInt(js.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				out.append(js.charAt(i));
			}
		}
		return out.toString();
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the screen shows: its texts, inputs, buttons and images, one a line. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof WebView) {
			out.append("page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
		} else if (view instanceof EditText) {
			EditText edit = (EditText) view;
			out.append("input ").append(id).append(": '").append(edit.getText()).append("' (").append(edit.getHint()).append(")\n");
		} else if (view instanceof Button) {
			out.append("button ").append(id).append(": ").append(((Button) view).getText()).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("text ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && !id.isEmpty()) {
			out.append("image ").append(id).append(view.getTag() == null ? "" : ": " + view.getTag()).append('\n');
		} else if (!(view instanceof ViewGroup) && !id.isEmpty()) {
			out.append(view.getClass().getSimpleName()).append(' ').append(id).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), out);
			}
		}
	}
}
