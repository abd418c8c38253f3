/*
 * Compresses a single file into a zip archive placed next to it, streaming the source through a 4
 * KB buffer into one entry named after the file.
 */
package com.pelnolor.ssdl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTools {
	/**
	 * Writes one zip entry beside the source, e.g. "/sdcard/a.txt" becomes "/sdcard/a.zip" holding
	 * entry "a.txt" ("/sdcard/a" becomes "/sdcard/a.zip"); returns that path, or "" if writing fails.
	 */
	public static String zip(String srcPath) {
		int offset = srcPath.lastIndexOf(".");
		// A dot at or before the last slash belongs to a directory, not an extension, so the whole
		// path is kept; e.g. "/sd.card/a" has its dot at 3 and slash at 8, giving
		// "/sd.card/a.zip".
		if (offset <= srcPath.lastIndexOf("/")) {
			offset = srcPath.length();
		}
		String zipPath = srcPath.subSequence(0, offset).toString();
		zipPath += ".zip";
		// With no slash, lastIndexOf gives -1, so the entry name is the whole path.
		String name = srcPath.substring(srcPath.lastIndexOf("/") + 1,
				srcPath.length());
		ZipOutputStream zipOut = null;
		FileInputStream in = null;
		try {
			byte[] buffer = new byte[4096];
			File zip = new File(zipPath);
			if (!zip.exists()) {
				zip.createNewFile();
			}
			zipOut = new ZipOutputStream(new FileOutputStream(zipPath));
			zipOut.putNextEntry(new ZipEntry(name));
			in = new FileInputStream(srcPath);
			int len;
			while ((len = in.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a missing source, is reported only by this empty return and
			// the printed stack trace.
			zipPath = "";
		} finally {
			// Closing zipOut finishes the entry and writes the archive's central directory; each
			// stream is closed in its own try so one failing close does not skip the other.
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return zipPath;
	}
}
