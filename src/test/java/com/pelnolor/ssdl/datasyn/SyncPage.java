package com.pelnolor.ssdl.datasyn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pelnolor.songxia.R;
import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.channel.JsJavaInvoke;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync tests' helpers: the main screen's page (the bridge it calls and the answers it gets), the local
 * database, and the code's 5-30 s back-off after a failed piece (SlicesTask.randomSleep) cut short.
 */
public final class SyncPage {
	public final Activity main;
	public final WebView web;
	public final JsJavaInvoke bridge;

	private SyncPage(Activity main) {
		this.main = main;
		web = (WebView) main.findViewById(R.id.webview);
		bridge = (JsJavaInvoke) shadowOf(web).getJavascriptInterface("JsJavaInvoke");
	}

	/** Logs in as zhangsan (the server stand-in must run) and takes the main screen's page. */
	public static SyncPage login() throws Exception {
		return new SyncPage(Screens.loginTo("zhangsan", "123456", MainActivity.class));
	}

	/** The page calls the bridge and waits for its answer to sign (window.SSDLJS.ReceiveCallBack), or null. */
	public String call(String sign, String cmd, String params) {
		bridge.ReceiveCall(sign, cmd, params);
		return answer(sign, 60000);
	}

	public String answer(String sign, long millis) {
		String head = "javascript:window.SSDLJS.ReceiveCallBack('" + sign + "','";
		return waitFor(() -> {
			String url = shadowOf(web).getLastLoadedUrl();
			return url != null && url.startsWith(head) ? Screens.unescape(url.substring(head.length(), url.length() - 2)) : null;
		}, millis);
	}

	/** Without the screens: the state a login leaves (server address, user and password stored, the shipped database). */
	public static void signedIn() throws Exception {
		Screens.newProcess();
		MyPreferencesHelper prefs = MyPreferencesHelper.getInstance(Screens.app());
		prefs.setUpString("Url", "http://app-host.example:802/SHost/");
		prefs.setUpString("loginname", "zhangsan");
		prefs.setUpString("pass", "123456");
		prefs.setUpString("UserID", "U1001");
		DBService.getInstance().copyDB(Screens.app());
	}

	/** One queue row of zhangsan's warrant P2001, as the page's SQL writes it. */
	public static void queueRow(String time, String interfaceName, String cmdName, String mapping) {
		DBService.getInstance().sqlRequest(DBService.insert, "insert into WorkOrder_Commit(FID,Time,LoginID,WarrantID,"
				+ "InterfaceName,CmdName,Mapping,IsUpload,num,CompanySign,Version,ErrorString,commitTableIDs) "
				+ "values(?,?,'U1001','P2001',?,?,?,0,1,'CRM_Common','1','','')",
				Arrays.asList(time, time, interfaceName, cmdName, mapping));
	}

	/** The page's ExecuteSQL arguments that queue one upload in WorkOrder_Commit, sent in slices (InterfaceName ExeMsgP). */
	public static String queueOrder(String time, String warrant, String cmdName, String mapping, String isSyn) throws Exception {
		String insert = "insert into WorkOrder_Commit(FID,Time,LoginID,WarrantID,InterfaceName,CmdName,Mapping,IsUpload,num,"
				+ "CompanySign,Version,ErrorString,commitTableIDs) values('" + time + "','" + time + "','U1001','" + warrant
				+ "','ExeMsgP','" + cmdName + "','" + mapping + "',0,1,'CRM_Common','1','','')";
		return new JSONObject().put("sqlStringList", new JSONArray().put(insert).toString()).put("isSyn", isSyn).toString();
	}

	/** Rows of a local query with ? parameters, as JSON objects (an empty array when none). */
	public static JSONArray rows(String sql, String... values) throws Exception {
		String found = DBService.getInstance().sqlRequest(DBService.query, sql, Arrays.asList(values)).getMCValue();
		return found == null || found.isEmpty() ? new JSONArray() : new JSONArray(found);
	}

	public static void exec(String sql, String... values) {
		DBService.getInstance().sqlRequest(DBService.update, sql, Arrays.asList(values));
	}

	/** The queue row of the given time, or null. */
	public static JSONObject queued(String time) throws Exception {
		JSONArray found = rows("select * from WorkOrder_Commit where Time=?", time);
		return found.length() == 0 ? null : found.getJSONObject(0);
	}

	/** Screens.waitFor with the back-off of failed pieces cut short. */
	public static <T> T waitFor(Supplier<T> condition, long millis) {
		return Screens.waitFor(() -> {
			cutBackOff();
			return condition.get();
		}, millis);
	}

	/**
	 * Wakes each thread sleeping in SlicesTask.randomSleep: the code catches the interrupt and goes on as when
	 * the sleep ends, so only the wait is shortened.
	 */
	public static void cutBackOff() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = e.getValue();
			for (int i = 0; i < stack.length && i < 4; i++) {
				if (stack[i].getClassName().equals(SlicesTask.class.getName()) && stack[i].getMethodName().equals("randomSleep")
						&& e.getKey().getState() == Thread.State.TIMED_WAITING) {
					e.getKey().interrupt();
				}
			}
		}
	}

}
