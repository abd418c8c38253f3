/*
 * Downloads one URL into a file under saveDir using several threads at once. The constructor asks
 * the server for the content length once. download() then sizes the file to that length and splits
 * the byte span into threadNum contiguous ranges, one per thread. Each thread sends its own HTTP
 * Range request and writes its bytes at its own offset. Every thread adds its bytes to one shared
 * count under the object's lock and reports the new total to the listener. download() waits for
 * all threads, then rethrows a recorded failure or returns the total.
 */
package com.pelnolor.ssdl.softupdate;

import android.content.Context;

import com.pelnolor.ssdl.util.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载：构造时取文件大小，download 用 threadNum 个线程按 Range 分段下载到
 * saveDir/<地址最后一段>，并回报累计已下载字节数
 */
public class FileDownloader {

	private String downloadUrl;
	private File saveFile;
	private int threadNum;
	private int fileSize = 0;
	/**
	 * Running total shared by every part thread; only append() changes it.
	 */
	private int downloadSize = 0;
	/**
	 * Written by whichever part thread fails; read only after every thread has been joined.
	 */
	private Exception error;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.threadNum = threadNum;
		// The file name is everything after the last '/', so ".../app.apk" is saved as
		// saveDir/app.apk.
		this.saveFile = new File(saveDir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
		try {
			// Only the length header is used; the connection is closed without reading any body.
			HttpURLConnection conn = open();
			fileSize = conn.getContentLength();
			conn.disconnect();
		} catch (Exception e) {
			LogUtils.e("SSDL", e.toString());
		}
	}

	/**
	 * 文件大小（字节），取不到时为 0 或 -1
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 下载整个文件，返回已下载字节数；任一段失败即抛出
	 */
	public int download(final DownloadProgressListener listener) throws Exception {
		if (fileSize <= 0) {
			throw new Exception("无法获取文件大小");
		}
		saveFile.getParentFile().mkdirs();
		// Sizing the file first lets each thread seek straight to its offset, and no thread has to
		// grow the file under another.
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		raf.setLength(fileSize);
		raf.close();
		// Ceiling division covers every byte. For 10 bytes and 3 threads, block is 4, so the
		// ranges are 0-3, 4-7 and 8-9. For 5 bytes and 8 threads, block is 1, and threads 5 to 7
		// get empty ranges.
		int block = (fileSize + threadNum - 1) / threadNum;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			// The end is inclusive to match the HTTP form bytes=start-end, and it is clipped to
			// the last byte.
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread() {
				public void run() {
					try {
						downloadPart(start, end, listener);
					} catch (Exception e) {
						// An exception cannot leave run(), so it is kept here for download() to
						// rethrow.
						error = e;
					}
				}
			};
			threads[i].start();
		}
		// Every part must finish before error and downloadSize are read.
		for (Thread t : threads) {
			t.join();
		}
		if (error != null) {
			throw error;
		}
		return downloadSize;
	}

	private void downloadPart(int start, int end, DownloadProgressListener listener) throws Exception {
		// An empty range happens when there are more threads than bytes, so nothing is requested.
		if (start > end) {
			return;
		}
		HttpURLConnection conn = open();
		// The header has to be set before getInputStream(), which sends the request.
		conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		InputStream in = conn.getInputStream();
		// Each thread opens its own RandomAccessFile so the threads never share a file position.
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			raf.seek(start);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				// Progress is reported after every buffer, from the part threads and not from the
				// caller's thread.
				append(len, listener);
			}
		} finally {
			// Runs on both success and failure, so no file handle or connection stays open when a
			// read or write throws.
			raf.close();
			in.close();
			conn.disconnect();
		}
	}

	/**
	 * 累加并回报，加锁保证回报的数值递增
	 */
	private synchronized void append(int len, DownloadProgressListener listener) {
		downloadSize += len;
		listener.onDownloadSize(downloadSize);
	}

	private HttpURLConnection open() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		// These 30 s limits apply to the length request and to every part request.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}
}
