// Stand-in for the app's server (SHost): the ExeCmdP commands, computed from the data file and the request.
package shost;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExeCmdP 按 cmdName 分派：UpdateSoftware、CLogin、DownLoadWarrantFile 不要求凭据；其余命令先核对
 * autSign/autPass 与 warrant，再做 DownloadDic、ModifyPassword、SendDevGPS、数据文件 commands 里的
 * 查询命令或 writes 里的写入命令。
 */
final class Commands {
	private Commands() {
	}

	static JSONObject exeCmdP(SHost s, JSONObject req, String base) throws Exception {
		String cmd = req.optString("cmdName");
		JSONObject args;
		try {
			args = new JSONObject(req.optString("args"));
		} catch (JSONException e) {
			args = new JSONObject();
		}
		if (cmd.equals("UpdateSoftware")) {
			return updateSoftware(s, args, base);
		} else if (cmd.equals("CLogin")) {
			return login(s, args, base);
		} else if (cmd.equals("DownLoadWarrantFile")) {
			return checkWarrant(s, args, base);
		}
		JSONObject user = s.authUser(req);
		if (user == null) {
			return SHost.reply("1", "", "用户名或密码错误");
		}
		if (!s.ownsWarrant(user, req.optString("warrant"))) {
			return SHost.reply("1", "", "没有该授权：" + req.optString("warrant"));
		}
		JSONObject data = s.data();
		if (cmd.equals("DownloadDic")) {
			return downloadDic(s, args);
		} else if (cmd.equals("ModifyPassword")) {
			return modifyPassword(user, args);
		} else if (cmd.equals("SendDevGPS")) {
			JSONObject gps = new JSONObject();
			gps.put("Longitude", args.optString("Longitude"));
			gps.put("Latitude", args.optString("Latitude"));
			gps.put("Time", String.valueOf(System.currentTimeMillis()));
			s.rows(user, "DevGPS", true).put(gps);
			return SHost.reply("0", "", "成功");
		} else if (data.getJSONObject("commands").has(cmd)) {
			return query(s, user, data.getJSONObject("commands").getJSONObject(cmd), args);
		} else if (data.getJSONObject("writes").has(cmd)) {
			return SHost.reply("0", "", write(s, user, data.getJSONObject("writes").getJSONObject(cmd), args));
		}
		return SHost.reply("1", "", "未知命令：" + cmd);
	}

	/** 版本比数据里的旧时 value "1"，DataValue 给下载地址、说明、版本名、是否强制。 */
	private static JSONObject updateSoftware(SHost s, JSONObject args, String base) throws JSONException {
		JSONObject app = s.data().getJSONObject("app");
		if (!app.getString("MobileType").equals(args.optString("MobileType"))
				|| app.getInt("versionCode") <= SHost.toInt(args.optString("MobileVer"))) {
			return SHost.reply("0", "", "0");
		}
		JSONObject dv = new JSONObject();
		dv.put("AppUrl", base + "files/" + app.getString("apk"));
		dv.put("AppContent", app.getString("content"));
		dv.put("VersionName", app.getString("versionName"));
		dv.put("IfForceUpdate", String.valueOf(app.getBoolean("force")));
		return SHost.reply("0", dv.toString(), "1");
	}

	/** 核对密码，成功时由该用户的数据拼出登录信息。 */
	private static JSONObject login(SHost s, JSONObject args, String base) throws JSONException {
		JSONObject u = s.user(args.optString("loginname"));
		if (u == null) {
			return SHost.reply("1", "", "用户名不存在");
		}
		if (!u.getString("password").equals(args.optString("loginpwd"))) {
			return SHost.reply("1", "", "密码错误");
		}
		JSONObject info = new JSONObject();
		for (String k : new String[] { "UserID", "UserName", "UserTel", "U1", "U2", "U3", "U4", "U5" }) {
			info.put(k, u.optString(k));
		}
		info.put("JsonContent", String.valueOf(u.opt("JsonContent")));
		JSONArray list = new JSONArray();
		List<String> userTables = new ArrayList<String>();
		JSONArray ws = u.getJSONArray("warrants");
		for (int i = 0; i < ws.length(); i++) {
			JSONObject w = new JSONObject(ws.getJSONObject(i).toString());
			JSONObject pack = s.data().getJSONObject("packages").optJSONObject(w.getString("WarrantFileID"));
			w.put("WarrantVersion", pack == null ? "0" : pack.getString("version"));
			list.put(w);
			// 用户表 = 授权包第 4 行里不是字典的表
			JSONArray tables = pack == null ? new JSONArray() : pack.getJSONArray("WarrantFile").getJSONArray(3);
			for (int t = 0; t < tables.length(); t++) {
				String name = tables.getJSONObject(t).getString("TableName");
				if (!s.data().getJSONObject("dictionaries").has(name) && !userTables.contains(name)) {
					userTables.add(name);
				}
			}
		}
		info.put("WarrantInfoList", list);
		JSONObject dv = new JSONObject();
		dv.put("warrantFileAdress", base + "WarrantFile?");
		dv.put("entetel", u.optString("entetel"));
		dv.put("safetip", u.optString("safetip"));
		dv.put("deltname", String.join(",", userTables));
		dv.put("warrantInfo", info);
		return SHost.reply("0", dv.toString(), "登录成功");
	}

	/** CompanyCode 是某个授权的 WarrantGUID；包版本比 NewVertionCode 新时要求下载。 */
	private static JSONObject checkWarrant(SHost s, JSONObject args, String base) throws JSONException {
		String guid = args.optString("CompanyCode");
		JSONArray users = s.data().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONArray ws = users.getJSONObject(i).getJSONArray("warrants");
			for (int j = 0; j < ws.length(); j++) {
				String fid = ws.getJSONObject(j).getString("WarrantFileID");
				JSONObject pack = s.data().getJSONObject("packages").optJSONObject(fid);
				if (ws.getJSONObject(j).getString("WarrantGUID").equals(guid) && pack != null) {
					int version = SHost.toInt(pack.getString("version"));
					JSONObject dv = new JSONObject();
					dv.put("IsUpdateWarrantFile", version > SHost.toInt(args.optString("NewVertionCode")) ? "1" : "0");
					dv.put("NewVertionCode", String.valueOf(version));
					dv.put("warrantFileAdress", base + "WarrantFile?");
					dv.put("WarrantFileID", fid);
					return SHost.reply("0", dv.toString(), "");
				}
			}
		}
		return SHost.reply("1", "", "未找到授权文件：" + guid);
	}

	/**
	 * 字典：Table 里每张表取 UpdateTime 晚于所给时间的行（含 FIsDel 标记的行），写成
	 * "#表$最大时间" 加每行一个 JSON，压成 zip，按 MsgSign 缓存，按 Block 切片给第 SegNo 片。
	 */
	private static JSONObject downloadDic(SHost s, JSONObject args) throws Exception {
		String sign = args.optString("MsgSign");
		byte[] zip = s.dicZips.get(sign);
		if (zip == null) {
			JSONObject tables = new JSONObject(args.optString("Table", "{}"));
			JSONObject dics = s.data().getJSONObject("dictionaries");
			StringBuilder text = new StringBuilder();
			for (Iterator<String> it = tables.keys(); it.hasNext();) {
				String table = it.next();
				String since = tables.optString(table);
				JSONArray rows = dics.optJSONArray(table);
				StringBuilder lines = new StringBuilder();
				String max = "";
				for (int i = 0; rows != null && i < rows.length(); i++) {
					String time = rows.getJSONObject(i).optString("UpdateTime");
					if (time.compareTo(since) > 0) {
						// 行里的 # 和 $ 转义，免得被当成表头
						lines.append(rows.getJSONObject(i).toString().replace("#", "\\u0023").replace("$", "\\u0024")).append('\n');
						max = time.compareTo(max) > 0 ? time : max;
					}
				}
				if (lines.length() > 0) {
					text.append('#').append(table).append('$').append(max).append('\n').append(lines);
				}
			}
			if (text.length() == 0) {
				return SHost.reply("0", "", "无需要更新的字典表");
			}
			zip = SHost.zip(sign + ".txt", text.toString().getBytes(StandardCharsets.UTF_8));
			s.dicZips.put(sign, zip);
		}
		long block = Math.max(1, args.optLong("Block", 102400));
		long segNo = Math.max(1, args.optLong("SegNo", 1));
		int from = (int) Math.min(zip.length, (segNo - 1) * block);
		int to = (int) Math.min(zip.length, segNo * block);
		JSONObject dv = new JSONObject();
		dv.put("msgSign", sign);
		dv.put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(zip, from, to)));
		dv.put("segCount", String.valueOf((zip.length + block - 1) / block));
		return SHost.reply("0", dv.toString(), "");
	}

	/** 新密码放在 args 的 NewPassword（4-10 位）；给了 OldPassword 时须与现密码相同。只改内存。 */
	private static JSONObject modifyPassword(JSONObject user, JSONObject args) throws JSONException {
		String password = args.optString("NewPassword");
		if (args.has("OldPassword") && !args.getString("OldPassword").equals(user.getString("password"))) {
			return SHost.reply("1", "", "原密码错误");
		}
		if (password.length() < 4 || password.length() > 10) {
			return SHost.reply("1", "", "密码只能4-10位");
		}
		user.put("password", password);
		return SHost.reply("0", "", "修改成功");
	}

	/**
	 * 查询命令：对每张表取该用户的行（用户表没有时取同名字典），args 里与行同名的键按值过滤
	 * （值可用逗号分隔多个）。回答 {表:[行]}，命令标了 array 时回答所有行的数组。
	 */
	private static JSONObject query(SHost s, JSONObject user, JSONObject cfg, JSONObject args) throws JSONException {
		JSONObject byTable = new JSONObject();
		JSONArray all = new JSONArray();
		JSONArray tables = cfg.getJSONArray("tables");
		for (int t = 0; t < tables.length(); t++) {
			JSONArray rows = s.rows(user, tables.getString(t), false);
			JSONArray hit = new JSONArray();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				boolean ok = true;
				for (Iterator<String> it = args.keys(); it.hasNext() && ok;) {
					String key = it.next();
					String want = args.optString(key);
					ok = !row.has(key) || want.isEmpty() || SHost.split(want).contains(row.optString(key));
				}
				if (ok) {
					hit.put(row);
					all.put(row);
				}
			}
			byTable.put(tables.getString(t), hit);
		}
		return SHost.reply("0", cfg.optBoolean("array") ? all.toString() : byTable.toString(), "");
	}

	/**
	 * 写入命令：按 FID 更新该用户表里已有的行，FID 空或没有的行作为新行并给新 FID；delete 时删掉该 FID。
	 * answer "id" 回答 FID；"ids" 有新行时回答 {OrderFID:{oldid,newid},RecordFIDList:[…]}，否则 "成功"。
	 */
	static String write(SHost s, JSONObject user, JSONObject cfg, JSONObject rec) throws JSONException {
		JSONArray rows = s.rows(user, cfg.getString("table"), true);
		if (cfg.optBoolean("delete")) {
			for (int i = rows.length() - 1; i >= 0; i--) {
				if (rows.getJSONObject(i).optString("FID").equals(rec.optString("FID"))) {
					rows.remove(i);
				}
			}
			return "成功";
		}
		Object lines = cfg.has("linesKey") ? rec.remove(cfg.getString("linesKey")) : null;
		JSONObject order = upsert(s, rows, rec, cfg.optString("prefix"));
		boolean fresh = !order.getString("oldid").equals(order.getString("newid"));
		JSONArray records = new JSONArray();
		if (lines instanceof JSONArray) {
			JSONArray lineRows = s.rows(user, cfg.getString("lines"), true);
			for (int i = 0; i < ((JSONArray) lines).length(); i++) {
				JSONObject ids = upsert(s, lineRows, ((JSONArray) lines).getJSONObject(i), cfg.optString("linePrefix"));
				fresh |= !ids.getString("oldid").equals(ids.getString("newid"));
				records.put(ids);
			}
		}
		if ("id".equals(cfg.optString("answer"))) {
			return order.getString("newid");
		} else if ("ids".equals(cfg.optString("answer")) && fresh) {
			JSONObject v = new JSONObject();
			v.put("OrderFID", order);
			v.put("RecordFIDList", records);
			return v.toString();
		}
		return "成功";
	}

	private static JSONObject upsert(SHost s, JSONArray rows, JSONObject rec, String prefix) throws JSONException {
		JSONObject ids = new JSONObject();
		String old = rec.optString("FID");
		ids.put("oldid", old);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			if (!old.isEmpty() && old.equals(row.optString("FID"))) {
				for (Iterator<String> it = rec.keys(); it.hasNext();) {
					String k = it.next();
					row.put(k, rec.get(k));
				}
				ids.put("newid", old);
				return ids;
			}
		}
		String id = s.newId(prefix);
		rec.put("FID", id);
		rows.put(rec);
		ids.put("newid", id);
		return ids;
	}
}
