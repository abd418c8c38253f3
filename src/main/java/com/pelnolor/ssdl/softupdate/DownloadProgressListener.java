package com.pelnolor.ssdl.softupdate;

/**
 * 监听下载数量的变化
 */
public interface DownloadProgressListener{
		/**
		 * 已下载的大小发生变化时回调
		 */
		public  void onDownloadSize(int size); 
}
