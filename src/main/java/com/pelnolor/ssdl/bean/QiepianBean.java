/*
 * Reports the outcome of a slicing step: success flag, returned slice count and user identifier.
 * Unlike most beans here it is not Serializable, and the flag and count start as false and 0.
 */
package com.pelnolor.ssdl.bean;

/**
 * 切片实体类
 */
public class QiepianBean {
	private boolean isSuccess;    //切片是否成功
	private int segCount;         //切片返回数量
	private String msgSign;       //用户标示符
	public String getMsgSign() {
		return msgSign;
	}
	public void setMsgSign(String msgSign) {
		this.msgSign = msgSign;
	}
	public void setSegCount(int segCount) {
		this.segCount = segCount;
	}
	
	/**
	 * 返回切片数量
	 */
	public int getSegCount() {
		return segCount;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
