/*
 * Builds a view intent for a local file and picks its MIME type from the file's extension.
 */
package com.pelnolor.ssdl.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 按扩展名生成打开本地文件的 Intent
 */
public class MyFileIntent {

	/**
	 * ACTION_VIEW，MIME 类型取自扩展名；不认识的扩展名用 任意类型
	 */
	public static Intent openFile(String path) {
		File file = new File(path);
		String name = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole lowercased name becomes the extension;
		// "a.PDF" gives "pdf".
		String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type);
		return intent;
	}
}
