/*
 * A download target that travels as a Serializable Intent extra to the download service. length
 * can be changed after creation so a size found later can be filled in.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

/**
 * 要下载的文件：id、地址、文件名、总长度、已完成长度。随 Intent 传给下载服务
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String url;
	private String fileName;
	private int length;
	private int finished;

	public FileInfo(String id, String url, String fileName, int length, int finished) {
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.length = length;
		this.finished = finished;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
