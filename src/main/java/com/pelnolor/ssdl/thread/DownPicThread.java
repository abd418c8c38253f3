/*
 * Downloads a batch of images from a map of local save paths to URLs, then tells the Handler once
 * all entries are processed. run walks the map entries in iteration order and calls downloadPic
 * for each. After the last entry it sends DownPic_Finish with the given list under "data" and the
 * sign under "sign". downloadPic streams each URL into its local file in 1024-byte chunks and
 * deletes the file on any exception.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 批量下载图片的线程
 * 
 */
public class DownPicThread extends Thread {
	// 本地保存路径到下载地址的映射
	private HashMap<String, String> local_ServerMap;

	/**
	 * Only passed back in the finish Bundle; it is not matched against which downloads succeeded.
	 */
	private ArrayList<String> allList;
	private Handler mhandler;
	private String sign;

	public DownPicThread(String sign, Handler handler,
			ArrayList<String> alllist, HashMap<String, String> alocal_ServerMap) {
		this.sign = sign;
		this.mhandler = handler;
		this.allList = alllist;
		this.local_ServerMap = alocal_ServerMap;
	}

	@Override
	public void run() {
		super.run();

		int count = 0;
		Set<Map.Entry<String, String>> set = local_ServerMap.entrySet();
		Iterator<Map.Entry<String, String>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String localSavePath = entry.getKey();
			String downloadPath = entry.getValue();
			// Failures are caught inside downloadPic, so the loop always moves on.
			downloadPic(downloadPath, localSavePath);
			count++;
			// Reaching the map size means the last entry is done. An empty map never enters the
			// loop, so no finish message is sent, and per-file failures send the same finish
			// message.
			if (count == local_ServerMap.size()) {
				Message msg = new Message();
				msg.what = AccessServer.DownPic_Finish;
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("data", allList);
				bundle.putString("sign", sign);
				msg.setData(bundle);
				mhandler.sendMessage(msg);
				break;
			}

		}

	}

	/**
	 * 从网络路径下载图片到本地文件
	 */
	private void downloadPic(String urlString, String filename) {

		InputStream inputStream = null;
		OutputStream fileout = null;
		// 构造URL
		try {
			// A malformed URL or a connection error goes to the catch, which also deletes a file
			// already at that path.
			URL url = new URL(urlString);
			// 打开连接
			URLConnection con = url.openConnection();
			inputStream = con.getInputStream();

			// 设置每次写入1024bytes
			byte[] bs = new byte[1024];
			int len;
			File file = new File(filename);// 图片的本地完整路径
			if (!file.exists()) {
				file.createNewFile();
			}

			// An existing file is truncated. If reading fails partway, the partial file is deleted,
			// so the next DownloadPicture fetches it again.
			fileout = new FileOutputStream(file);

			// 开始读取
			while ((len = inputStream.read(bs)) != -1) {
				fileout.write(bs, 0, len);
			}
		} catch (Exception e) {
			LogUtils.e("SSDL", e.getMessage());
			new File(filename).delete();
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
