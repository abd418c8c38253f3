/*
 * Records control data for one edited row: an auto-increment key, the table type code and primary
 * key, the editing user and time, the reviewer and review date, and the original edit time. Every
 * String field starts as an empty string rather than null and the key starts at 0, so a fresh
 * instance reads as blank values; the setters still accept null.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class DicControlBean implements Serializable {

    private static final long serialVersionUID = 2641197021352370899L;
	/**
	 * 自增主键
	 */
	private int FID=0;
    /**
     * Starts empty, so a caller checking for a missing key should test for empty text, not only
     * null.
     */
    private String TablePK="";
    public String getTablePK() {
		return TablePK;
	}

	public void setTablePK(String tablePK) {
		TablePK = tablePK;
	}

    /**
     * 表类型
      1-地物表
      2-隐患表
      3-联系人表
      4-桩表
      5-二维表
      6-敷设表
       
     */
    private String TableName="";
    /**
     * 登陆身份ID
     */
    private String UserID="";
    /**
     * 作业时间
     */
    private String UpdateTime="";
    
    /**
     * 复查人
     */
    private String FCUser="";
    
    /**
     * 复查时间
     */
    private String FCDate="";
    
    /**
     * 数据原始编辑时间
     */
    private String OldTime="";
    
	public int getFID() {
		return FID;
	}
	public void setFID(int fID) {
		FID = fID;
	}
	public String getTableName() {
		return TableName;
	}
	public void setTableName(String tableName) {
		TableName = tableName;
	}

	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userID) {
		UserID = userID;
	}
	public String getUpdateTime() {
		return UpdateTime;
	}
	public void setUpdateTime(String updateTime) {
		UpdateTime = updateTime;
	}
	public String getFCUser() {
		return FCUser;
	}
	public void setFCUser(String fCUser) {
		FCUser = fCUser;
	}
	public String getFCDate() {
		return FCDate;
	}
	public void setFCDate(String fCDate) {
		FCDate = fCDate;
	}
	public String getOldTime() {
		return OldTime;
	}
	public void setOldTime(String oldTime) {
		OldTime = oldTime;
	}
	

    
}
