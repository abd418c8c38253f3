/*
 * Models one slice of a work order's content for upload: the order and user it belongs to, its
 * index among all slices, a checksum, the content text, and its upload state and error. Every
 * field, including the index, count and checksum, is held as a String, so callers convert and
 * compare them themselves. Nothing here checks that the index lies within the slice count or that
 * the checksum matches the content.
 */
package com.pelnolor.ssdl.bean;

/**
 * 切片的数据模型
 */
public class SliceBean {
	public String getOrderID() {
		return orderID;
	}
	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}
	//工单开始时间
	private String time;
	//时间戳
	private String orderID;
	//切片类型
	private String type;
	/**
	 * Stored as text like slicesCount; nothing in this class compares the two.
	 */
	private String index;
	//切片总数
	private String slicesCount;
	//校验和
	private String checkSum;
	//编号
	private String warrantID;
	//切片内容
	private String sliceContent;
	//标识符
	private String msgSign;
	//用户id
	private String userID;
	//错误信息
	private String errorMsg;
	//上传状态
	private String uploadState;
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	public String getSlicesCount() {
		return slicesCount;
	}
	public void setSlicesCount(String slicesCount) {
		this.slicesCount = slicesCount;
	}
	public String getCheckSum() {
		return checkSum;
	}
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
	public String getWarrantID() {
		return warrantID;
	}
	public void setWarrantID(String warrantID) {
		this.warrantID = warrantID;
	}

	public String getMsgSign() {
		return msgSign;
	}
	public void setMsgSign(String msgSign) {
		this.msgSign = msgSign;
	}

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public String getUploadState() {
		return uploadState;
	}
	public void setUploadState(String uploadState) {
		this.uploadState = uploadState;
	}

    public String getSliceContent() {
        return sliceContent;
    }
    public void setSliceContent(String sliceContent) {
        this.sliceContent = sliceContent;
    }

}
