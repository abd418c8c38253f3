/*
 * Wraps the outcome of an interface call: a state flag, a status code, a value code and a parsed
 * message payload of any type. No field has an initial value, so the flag reads false and the
 * others read null until set.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class MCResult implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
	 * 返回信息代码
	 */
	private String MCValue;
	/**
	 * 接口执行状态
	 */
	private boolean MCState;
	/**
	 * 返回接口执行状态代码
	 */
	private String MCStateNum;
	/**
	 * 解析信息接口
	 */
	private Object MCMsg;
	
	public boolean isMCState() {
		return MCState;
	}
	public void setMCState(boolean mCState) {
		MCState = mCState;
	}
	public Object getMCMsg() {
		return MCMsg;
	}
	public void setMCMsg(Object mCMsg) {
		MCMsg = mCMsg;
	}
	public String getMCValue() {
		return MCValue;
	}
	public void setMCValue(String mCValue) {
		MCValue = mCValue;
	}
	public String getMCStateNum() {
		return MCStateNum;
	}
	public void setMCStateNum(String mCStateNum) {
		MCStateNum = mCStateNum;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
