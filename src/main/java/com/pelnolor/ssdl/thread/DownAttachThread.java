package com.pelnolor.ssdl.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * 下载附件的线程
 * 
 */
public class DownAttachThread extends Thread {

	private Handler mhandler;
	private String sign;
	private String urlString = "";// 附件的网络路径
	private String filename = "";// 附件的存储路径和文件名称

	public DownAttachThread(String sign, Handler handler, String urlString,
			String filename) {
		this.sign = sign;
		this.mhandler = handler;
		this.urlString = urlString;
		this.filename = filename;

	}

	/**
	 * getAttach_Finish is sent with the sign when the attachment downloaded; a failed download
	 * sends Download_NoInsertDB_Fail, whose handler answers the page's sign with a failure.
	 */
	@Override
	public void run() {
		super.run();
		boolean done = downloadAttach(urlString, filename);

		Message msg = new Message();
		msg.what = done ? AccessServer.getAttach_Finish : AccessServer.Download_NoInsertDB_Fail;
		msg.obj = sign;
		Bundle bundle = new Bundle();
		bundle.putString("sign", sign);
		msg.setData(bundle);
		mhandler.sendMessage(msg);

	}

	/**
	 * 从网络路径下载附件到本地文件；失败时删掉写了一半的文件，返回 false
	 */
	private boolean downloadAttach(String urlString, String filename) {

		InputStream inputStream = null;
		OutputStream fileout = null;
		// 构造URL
		try {

			// Only the last path segment is encoded, e.g. "a b.doc" becomes "a%20b.doc". A URL
			// without "/" throws here and fails the download.
			String docname = urlString.substring(urlString.lastIndexOf("/") + 1);
			String newurlstring = urlString.substring(0,
					urlString.lastIndexOf("/"))
					+ "/" + URLEncoder.encode(docname, "utf-8");

			// URLEncoder writes a space as "+", which becomes %20. Encoded & and = are restored to
			// their literal form.
			newurlstring = newurlstring.replaceAll("\\+", "%20");
			newurlstring = newurlstring.replaceAll("%26", "&");
			newurlstring = newurlstring.replaceAll("%3D", "=");

			URL url = new URL(newurlstring);

			// 打开连接
			URLConnection con = url.openConnection();
			inputStream = con.getInputStream();

			// 设置每次写入1024bytes
			byte[] bs = new byte[1024];
			int len;
			File file = new File(filename);// 附件的本地完整路径
			if (!file.exists()) {
				file.createNewFile();
			}

			// An existing file is truncated and overwritten.
			fileout = new FileOutputStream(file);

			// 开始读取
			while ((len = inputStream.read(bs)) != -1) {
				fileout.write(bs, 0, len);
			}
			return true;
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			new File(filename).delete();
			return false;
		} finally {
			try {
				if (fileout != null) {
					fileout.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				LogUtils.e("SSDL", e.getMessage());
			}
		}
	}

}
