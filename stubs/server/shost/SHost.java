// Stand-in for the app's server (SHost): a small local replacement used for tests and local runs.
package shost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器替身：在 127.0.0.1 的 802 和 806 端口提供 /SHost/ 下的接口（ExeCmdP、MsgSegCmdP、ExeMsgP、
 * 授权包 WarrantFile 与 files/ 下的文件）。所有回答都由数据文件和请求算出，改动只留在内存里。
 * 用法：shost.SHost &lt;数据文件&gt; [&lt;Panasonic.zip&gt;]
 */
public class SHost implements HttpHandler {
	private static final long ZIP_TIME = 1704067200000L; // 固定的压缩条目时间，同一内容每次字节相同

	private final JSONObject data;
	private final File pageZip;
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, byte[]> dicZips = new HashMap<String, byte[]>(); // DownloadDic 的 zip，按 MsgSign
	private final Map<String, TreeMap<Integer, String>> segments = new HashMap<String, TreeMap<Integer, String>>();
	private final Map<String, String> finished = new HashMap<String, String>();
	private int seq = 5000;

	public static void main(String[] args) throws Exception {
		SHost host = new SHost(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
		for (int port : new int[] { 802, 806 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", host);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("SHost ready");
	}

	public SHost(File dataFile, File pageZip) throws IOException, JSONException {
		this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		this.pageZip = pageZip;
		JSONObject list = data.getJSONObject("files");
		for (Iterator<String> it = list.keys(); it.hasNext();) {
			String name = it.next();
			JSONObject f = list.getJSONObject(name);
			byte[] one = f.has("base64") ? Base64.getDecoder().decode(f.getString("base64"))
					: f.getString("text").getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < f.optInt("repeat", 1); i++) {
				out.write(one);
			}
			files.put(name, out.toByteArray());
		}
		// 安装包：一个只含版本说明的 zip，由版本数据生成
		JSONObject app = data.getJSONObject("app");
		files.put(app.getString("apk"), zip("version.txt", ("versionCode=" + app.getInt("versionCode")
				+ "\nversionName=" + app.getString("versionName") + "\n").getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod())) {
				JSONObject req = readRequest(ex);
				JSONObject reply;
				synchronized (this) {
					if (path.equals("/SHost/ExeCmdP")) {
						reply = Commands.exeCmdP(this, req, "http://" + host(ex) + "/SHost/");
					} else if (path.equals("/SHost/MsgSegCmdP")) {
						reply = msgSegCmdP(req);
					} else if (path.equals("/SHost/ExeMsgP")) {
						reply = exeMsgP(req);
					} else {
						send(ex, 404, null, 0, -1);
						return;
					}
				}
				byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				send(ex, 200, body, 0, body.length - 1);
			} else if (path.equals("/SHost/WarrantFile")) {
				String fid = query(ex.getRequestURI().getRawQuery()).get("WarrantFileFID");
				byte[] zip = warrantZip(fid == null ? "" : fid);
				ex.getResponseHeaders().set("Content-Type", "application/zip");
				send(ex, zip == null ? 404 : 200, zip, 0, zip == null ? -1 : zip.length - 1);
			} else if (path.startsWith("/SHost/files/")) {
				serveFile(ex, path.substring("/SHost/files/".length()));
			} else {
				send(ex, 404, null, 0, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null, 0, -1);
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- 数据访问（供 Commands 使用）

	JSONObject data() {
		return data;
	}

	/** 按登录名找用户，没有时为 null。 */
	JSONObject user(String loginname) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("loginname").equals(loginname)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** autSign/autPass 对得上的用户，否则 null。 */
	JSONObject authUser(JSONObject req) throws JSONException {
		JSONObject u = user(req.optString("autSign"));
		return u != null && u.getString("password").equals(req.optString("autPass")) ? u : null;
	}

	/** warrant 为空或是该用户的某个 PressionlistID。 */
	boolean ownsWarrant(JSONObject user, String warrant) throws JSONException {
		JSONArray ws = user.getJSONArray("warrants");
		for (int i = 0; i < ws.length(); i++) {
			if (ws.getJSONObject(i).getString("PressionlistID").equals(warrant)) {
				return true;
			}
		}
		return warrant.isEmpty();
	}

	/** 用户的表（没有就建一个空表）；不是用户表而是字典时给字典的行。 */
	JSONArray rows(JSONObject user, String table, boolean create) throws JSONException {
		JSONObject tables = user.optJSONObject("tables");
		if (tables == null) {
			tables = new JSONObject();
			user.put("tables", tables);
		}
		if (!tables.has(table) && !create && data.getJSONObject("dictionaries").has(table)) {
			return data.getJSONObject("dictionaries").getJSONArray(table);
		}
		if (!tables.has(table)) {
			tables.put(table, new JSONArray());
		}
		return tables.getJSONArray(table);
	}

	synchronized String newId(String prefix) {
		return prefix + (++seq);
	}

	static JSONObject reply(String result, String dataValue, String value) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("Result", result);
		o.put("DataValue", dataValue);
		o.put("value", value);
		return o;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- 切片上传

	/** 收一片：校验和是 data 文本 MD5 十六进制的前 8 位（不分大小写）；同一片再来一次只是覆盖。 */
	private JSONObject msgSegCmdP(JSONObject req) throws Exception {
		String piece = req.optString("data");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(piece.getBytes(StandardCharsets.US_ASCII));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5) {
			hex.append(String.format("%02x", b));
		}
		if (!hex.substring(0, 8).equalsIgnoreCase(req.optString("checksum"))) {
			return reply("1", "", "切片内容校验不通过");
		}
		String sign = req.optString("msgSign");
		if (!segments.containsKey(sign)) {
			segments.put(sign, new TreeMap<Integer, String>());
		}
		segments.get(sign).put(toInt(req.optString("segNo")), piece);
		return reply("0", "", "成功");
	}

	/** 所有片都到了才拼起来执行 msgCmdName；缺片时给出缺的序号；同一 msgSign 再来一次仍算成功。 */
	private JSONObject exeMsgP(JSONObject req) throws Exception {
		String sign = req.optString("msgSign");
		if (finished.containsKey(sign)) {
			return reply("0", "", finished.get(sign));
		}
		JSONObject user = authUser(req);
		if (user == null || !ownsWarrant(user, req.optString("warrant"))) {
			return reply("2", "", "用户名或密码错误");
		}
		TreeMap<Integer, String> got = segments.containsKey(sign) ? segments.get(sign) : new TreeMap<Integer, String>();
		List<String> missing = new ArrayList<String>();
		int count = toInt(req.optString("segCount"));
		for (int i = 1; i <= count; i++) {
			if (!got.containsKey(i)) {
				missing.add(String.valueOf(i));
			}
		}
		if (count <= 0 || !missing.isEmpty()) {
			JSONObject miss = new JSONObject();
			miss.put("message", "丢失切片信息");
			miss.put("missseg", String.join(",", missing));
			return reply("1", "", miss.toString());
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 1; i <= count; i++) {
			all.write(Base64.getDecoder().decode(got.get(i)));
		}
		byte[] bytes = all.toByteArray();
		if (bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K') { // zip：取其中的文件
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes));
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				if (!e.isDirectory()) {
					bytes = zin.readAllBytes();
				}
			}
		}
		String text = new String(bytes, StandardCharsets.UTF_8);
		String cmd = req.optString("msgCmdName");
		JSONObject cfg = data.getJSONObject("writes").optJSONObject(cmd);
		String value = "成功";
		if (cfg != null) {
			try {
				value = Commands.write(this, user, cfg, new JSONObject(text));
			} catch (JSONException e) {
				return reply("2", "", "提交内容不是有效的数据");
			}
		} else {
			// 其他命令的内容原样存到以命令名为名的表里，时间取 服务器现在 - timeDiff
			JSONObject row = new JSONObject();
			row.put("FID", newId("UP"));
			row.put("OrderTime", String.valueOf(System.currentTimeMillis() - 1000L * toInt(req.optString("timeDiff"))));
			row.put("Content", text);
			rows(user, cmd, true).put(row);
		}
		segments.remove(sign);
		finished.put(sign, value);
		return reply("0", "", value);
	}

	// ---------------------------------------------------------------- GET

	/** 授权包：WarrantFile.txt（数据里的 1-4 行）加上页面包里的 Panasonic/ 目录。 */
	private byte[] warrantZip(String fid) throws Exception {
		JSONObject pack = data.getJSONObject("packages").optJSONObject(fid);
		if (pack == null) {
			return null;
		}
		StringBuilder txt = new StringBuilder();
		JSONArray lines = pack.getJSONArray("WarrantFile");
		for (int i = 0; i < lines.length(); i++) {
			txt.append(lines.get(i).toString()).append('\n');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(out);
		putEntry(zout, "WarrantFile.txt", txt.toString().getBytes(StandardCharsets.UTF_8));
		if (pageZip != null && pageZip.isFile()) {
			ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(pageZip.toPath())));
			for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
				putEntry(zout, e.getName(), e.isDirectory() ? null : zin.readAllBytes());
			}
		}
		zout.close();
		return out.toByteArray();
	}

	/** 静态文件：带 Content-Length，支持单段 Range（206）。 */
	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] b = files.get(name);
		if (b == null) {
			send(ex, 404, null, 0, -1);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(name);
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, b, 0, b.length - 1);
			return;
		}
		String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
		long from = p[0].isEmpty() ? Math.max(0, b.length - Long.parseLong(p[1])) : Long.parseLong(p[0]);
		long to = p[0].isEmpty() || p.length < 2 || p[1].isEmpty() ? b.length - 1 : Math.min(Long.parseLong(p[1]), b.length - 1);
		if (from >= b.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(ex, 416, null, 0, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		send(ex, 206, b, (int) from, (int) to);
	}

	// ---------------------------------------------------------------- 工具

	private static void send(HttpExchange ex, int code, byte[] b, int from, int to) throws IOException {
		int len = b == null ? 0 : to - from + 1;
		ex.sendResponseHeaders(code, len > 0 ? len : -1);
		if (len > 0) {
			ex.getResponseBody().write(b, from, len);
		}
	}

	private static String host(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Host");
		return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
	}

	/** 请求体是 JSON 对象（客户端的做法），也接受表单 name=value&amp;…。 */
	private static JSONObject readRequest(HttpExchange ex) throws IOException, JSONException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (body.startsWith("{")) {
			return new JSONObject(body);
		}
		return new JSONObject(query(body));
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : (q == null ? "" : q).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(out);
		putEntry(zout, name, content);
		zout.close();
		return out.toByteArray();
	}

	private static void putEntry(ZipOutputStream zout, String name, byte[] content) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setTime(ZIP_TIME);
		zout.putNextEntry(e);
		if (content != null) {
			zout.write(content);
		}
		zout.closeEntry();
	}

	static List<String> split(String s) {
		return Arrays.asList(s.split(","));
	}
}
