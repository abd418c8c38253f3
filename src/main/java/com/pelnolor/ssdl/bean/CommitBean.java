/*
 * Carries one commit record as mutable serializable properties: who finished which work order, the
 * interface and command used, the cached report content, the upload outcome and the error text. It
 * has no logic; every accessor reads or writes one field directly. Only IsUpload and num start
 * with a value (0), so all other fields are null until set.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class CommitBean  implements Serializable
{
    private static final long serialVersionUID = -2497469842463012566L;
    private String time;//工单结束时间
    private String loginID;//用户名
    private String warrantID;//工单编号
    private String FID;//固定ID
    private String interName;//接口类型
    private String cmdName;//指令
    private String mapping;//上报文件缓存
    /**
     * Stays 0 until setIsUpload is called; this class does not define which other values mean
     * success.
     */
    private int IsUpload=0;//是否上传成功
    private String CompanySign;//公司编号
    private String Version;//版本号
    private String ErrString;//错误提示语
    /**
     * Starts at 0, and nothing in this class changes it except setNum.
     */
    private int num=0;
    public String getCommitTableIDs() {
		return commitTableIDs;
	}
	public void setCommitTableIDs(String commitTableIDs) {
		this.commitTableIDs = commitTableIDs;
	}
	/**
	 * Declared after its own accessors, which Java permits; like the other strings it is null
	 * until set.
	 */
	private String commitTableIDs;
    public String getCompanySign()
    {
        return CompanySign;
    }
    public void setCompanySign(String companySign)
    {
        CompanySign = companySign;
    }
    public String getVersion()
    {
        return Version;
    }
    public void setVersion(String version)
    {
        Version = version;
    }
    /**
     * Static accessor for the serialization version constant; it needs no instance and returns the
     * same value for every object.
     */
    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }
    public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public String getTime()
    {
        return time;
    }
    public void setTime(String time)
    {
        this.time = time;
    }
    public String getLoginID()
    {
        return loginID;
    }
    public void setLoginID(String loginID)
    {
        this.loginID = loginID;
    }
    public String getWarrantID()
    {
        return warrantID;
    }
    public void setWarrantID(String warrantID)
    {
        this.warrantID = warrantID;
    }
    public String getFID()
    {
        return FID;
    }
    public void setFID(String fID)
    {
        FID = fID;
    }
    public String getInterName()
    {
        return interName;
    }
    public void setInterName(String interName)
    {
        this.interName = interName;
    }
    public String getCmdName()
    {
        return cmdName;
    }
    public void setCmdName(String cmdName)
    {
        this.cmdName = cmdName;
    }
    public String getMapping()
    {
        return mapping;
    }
	public String getErrString() {
		return ErrString;
	}
	public void setErrString(String errString) {
		ErrString = errString;
	}
	public void setMapping(String mapping)
    {
        this.mapping = mapping;
    }
    public int getIsUpload()
    {
        return IsUpload;
    }
    public void setIsUpload(int isUpload)
    {
        IsUpload = isUpload;
    }
    
}
