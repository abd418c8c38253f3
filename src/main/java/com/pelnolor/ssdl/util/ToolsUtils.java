/*
 * Stateless static helpers used across the app. They cover user messages, dialogs, dates, files,
 * zip archives, JSON answers for the web page and small database chores. The state they touch is
 * AccessServer's static paths, the file system and the DBService singleton. The date helpers build
 * a new formatter on every call, and the database write runs on a thread of its own.
 */
package com.pelnolor.ssdl.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.view.CustomDialogConfirm;
import com.pelnolor.ssdl.view.CustomDialogTime;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 公共工具：提示、对话框、日期、文件、解压、MD5 等
 */
public class ToolsUtils {

	/**
	 * 任何线程都可调用：非主线程时转到主线程再显示
	 */
	public static void showToast(final Context context, final String msg) {
		// A Toast needs a looper thread; comparing loopers decides whether to show it now or post
		// it to the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 确认对话框，color 为标题和确定按钮的颜色
	 */
	public static CustomDialogConfirm getConfirmDiloag(Context context, int color) {
		return new CustomDialogConfirm(context, R.style.CustomDialog, color);
	}

	/**
	 * 时间选择对话框，color 为标题和确定按钮的颜色
	 */
	public static CustomDialogTime getConfirmDiloag_Time(Context context, int color) {
		return new CustomDialogTime(context, R.style.CustomDialog, color);
	}

	/**
	 * 按 pattern 严格解析再格式化（多余的尾部忽略），失败返回 "时间有误"
	 */
	public static String getFormatDate(String date, String pattern) {
		try {
			// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Strict parsing rejects "2024-02-30" instead of rolling it into March. Formatting
			// then normalizes the text, so "2024-2-5" with "yyyy-MM-dd" gives "2024-02-05".
			sdf.setLenient(false);
			return sdf.format(sdf.parse(date));
		} catch (Exception e) {
			return "时间有误";
		}
	}

	/**
	 * 删除文件夹或文件
	 */
	public static boolean deleteFiles(String path) {
		File file = new File(path);
		// Children are deleted first because File.delete cannot remove a directory that is not
		// empty.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				deleteFiles(files[i].getPath());
			}
		}
		// Only the top item's result is returned; a child that could not be deleted shows up as
		// this delete failing.
		return file.delete();
	}

	/**
	 * 存储卡是否挂载
	 */
	public static boolean isSD() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 建好图片目录，返回不带结尾 "/" 的路径
	 */
	public static String makePhotoDirs() {
		File dir = new File(AccessServer.WHImagePath);
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 建好附件目录，返回不带结尾 "/" 的路径
	 */
	public static String makeAttachDirs() {
		File dir = new File(AccessServer.path + "/MCCAttach");
		dir.mkdirs();
		return dir.getPath();
	}

	/**
	 * 字节写入文件（覆盖）
	 */
	public static boolean byteToFile(byte[] bytes, File file) {
		FileOutputStream fos = null;
		try {
			// Missing parent folders are created first, so a new path still gets written.
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file);
			fos.write(bytes);
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.toString());
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					LogUtils.e("SSDL", e.toString());
				}
			}
		}
	}

	/**
	 * 返回给网页的失败结果，格式同其它回调：{"Result":"1","DataValue":"","value":msg}
	 */
	public static String geneExcepJson(String msg) {
		return resultJson(false, "", msg);
	}

	/**
	 * 返回给网页的结果：{"Result":"0"（成功）/"1","DataValue":dataValue,"value":value}
	 */
	public static String resultJson(boolean isSuccess, Object dataValue, String value) {
		// Example: resultJson(true, rows, "") gives {"Result":"0","DataValue":rows,"value":""}.
		JSONObject obj = new JSONObject();
		try {
			obj.put("Result", isSuccess ? "0" : "1");
			obj.put("DataValue", dataValue);
			obj.put("value", value);
		} catch (JSONException e) {
			LogUtils.e("SSDL", e.toString());
		}
		return obj.toString();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 32 位小写十六进制 MD5（UTF-8）
	 */
	public static String encrypByMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff" and
				// each byte always gives two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			LogUtils.e("SSDL", e.toString());
			return "";
		}
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentTime() {
		// Uses the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 把 zip 流解压到 dir，保留包内路径，缺少的上级目录一并创建
	 */
	public static boolean zipToFile(InputStream input, String dir) {
		ZipInputStream zis = new ZipInputStream(input);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// The entry's name is resolved under dir, so "pkg/index.html" lands in
				// dir/pkg/index.html.
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are created here so archives that list no directory entries still
				// extract.
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int len;
				// read returns -1 at the end of the current entry, so this loop copies exactly one
				// file.
				while ((len = zis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			// Returns true only after every entry has been written. Any failure logs and returns
			// false, and files already written stay on disk.
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.toString());
			return false;
		} finally {
			try {
				// Closing the ZipInputStream also closes the caller's input stream.
				zis.close();
			} catch (Exception e) {
				LogUtils.e("SSDL", e.toString());
			}
		}
	}

	/**
	 * 授权包解压到 WHFilePath + id；isFirst 为本轮第几个包，解压本身不区分
	 */
	public static boolean XZip(String id, InputStream input, int isFirst) {
		// The id is appended with no separator, so id "101" gives the folder WHFilePath + "101".
		return zipToFile(input, AccessServer.WHFilePath + id);
	}

	/**
	 * 授权的 "companySign-version"：warid 为 PressionlistID，取 warrantinfo 的 WarrantGUID-WarrantVersion
	 */
	public static String getNWPData(String warid) {
		return DBService.getInstance().SelectaidWarrentInfo(warid);
	}

	/**
	 * 拼 insert 语句：sep 为 "," 时返回 "k1,k2,…"，sep 为空时每个键一个占位符 "?,?,…"
	 */
	public static String getNewString(List<String> keys, String sep, String type) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			// Commas separate the items either way. Keys [a,b,c] give "?,?,?" when sep is "" and
			// "a,b,c" otherwise.
			sb.append("".equals(sep) ? "?" : keys.get(i));
		}
		return sb.toString();
	}

	/**
	 * 比较 yyyy-MM-dd HH:mm:ss 时间：a 晚于 b 为 1，相等 0，早于 -1，解析失败 2
	 */
	public static int compareDate(String a, String b) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// The two parses use lenient defaults, unlike getFormatDate. For a "2024-01-02
			// 00:00:00" and b "2024-01-01 00:00:00" the difference is positive, giving 1.
			long d = sdf.parse(a).getTime() - sdf.parse(b).getTime();
			return d > 0 ? 1 : (d < 0 ? -1 : 0);
		} catch (Exception e) {
			LogUtils.e("SSDL", e.toString());
			return 2;
		}
	}

	/**
	 * 工单提交失败：置回未上传并记下服务端信息（在新线程里写库）
	 */
	public static void updateCommitData(final String time, final MCResult result) {
		// The update runs on a new thread, so the row may still be unchanged when this method
		// returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are matched by their Time value, so every commit row with that time is
				// reset.
				String sql = "update WorkOrder_Commit set IsUpload = 0,ErrorString=? where Time = ?";
				List<String> lis = new ArrayList<String>();
				lis.add(result.getMCValue());
				lis.add(time);
				DBService.getInstance().sqlRequest(DBService.update, sql, lis);
			}
		}).start();
	}
}
