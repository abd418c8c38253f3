/*
 * A mutable bean for one download thread's byte range and progress, filled through setters. The
 * download service makes one spanning 0 to the file length, with finished 0, when no stored row
 * exists.
 */
package com.pelnolor.ssdl.bean;

/**
 * 一个下载线程的进度，对应表 ThreadInfo(threadId,url,starts,ends,finished)
 */
public class ThreadInfo {

	private String id;
	private String url;
	private int start;
	private int end;
	private int finished;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getFinished() {
		return finished;
	}

	public void setFinished(int finished) {
		this.finished = finished;
	}
}
