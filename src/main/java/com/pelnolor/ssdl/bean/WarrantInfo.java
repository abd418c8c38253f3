/*
 * Holds one work order's descriptive data together with the identity and organisation of the user
 * it belongs to: version, GUID, file ID, status, link paths, company contacts and a safety tip.
 * Every field starts as an empty string, so an object built without setters serializes and reads
 * as blanks rather than nulls. There is no logic; each accessor reads or writes one field, and a
 * setter given null replaces the empty default with null.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class WarrantInfo implements Serializable
{

    /**
     * 工单信息实体类
     */
    private static final long serialVersionUID = 7509238587099281237L;
    private String UserID="";//身份ID
    private String OrganCompany="";//用户所在公司
    private String OrganCompanylist="";//用户所在部门
    private String Pressionlist="";//用户职位
    private String PressionlistID="";//用户职位ID
    /**
     * Kept as text, so any version comparison is left to the caller and would be lexical if done
     * on the string directly.
     */
    private String WarrantVersion="";//工单版本号
    private String WarrantGUID="";//工单GUID
    private String WarrantFileID="";//工单文件ID
    private String WarrantStatus="";//工单状态
    /**
     * Holds the name and path link as one string; this class does not split or validate it.
     */
    private String WarrantNameLinkPath="";//工单名和工单路径链接
    /**
     * Set independently of WarrantNameLinkPath; nothing here keeps the two consistent.
     */
    private String WarrantLinkPath="";//工单路径
    private String EnteUserID="";//公司工单人
    /**
     * Separate from WarrantGUID and WarrantFileID; this class does not link the company's work
     * order ID to either.
     */
    private String EnteWarrantID="";//公司工单Id
    private String entetel="";//公司反馈電話
    private String safetip="";//安全提示
    public String getEnteUserID() {
		return EnteUserID;
	}
	public void setEnteUserID(String enteUserID) {
		EnteUserID = enteUserID;
	}
	public String getEnteWarrantID() {
		return EnteWarrantID;
	}
	public void setEnteWarrantID(String enteWarrantID) {
		EnteWarrantID = enteWarrantID;
	}
	public String getUserID()
    {
        return UserID;
    }
    public void setUserID(String userID)
    {
        UserID = userID;
    }
    public String getOrganCompany()
    {
        return OrganCompany;
    }
    public void setOrganCompany(String organCompany)
    {
        OrganCompany = organCompany;
    }
    public String getOrganCompanylist()
    {
        return OrganCompanylist;
    }
    public void setOrganCompanylist(String organCompanylist)
    {
        OrganCompanylist = organCompanylist;
    }
    public String getPressionlist()
    {
        return Pressionlist;
    }
    public void setPressionlist(String pressionlist)
    {
        Pressionlist = pressionlist;
    }
    public String getPressionlistID()
    {
        return PressionlistID;
    }
    public void setPressionlistID(String pressionlistID)
    {
        PressionlistID = pressionlistID;
    }
    public String getWarrantVersion()
    {
        return WarrantVersion;
    }
    public void setWarrantVersion(String warrantVersion)
    {
        WarrantVersion = warrantVersion;
    }
    public String getWarrantGUID()
    {
        return WarrantGUID;
    }
    public void setWarrantGUID(String warrantGUID)
    {
        WarrantGUID = warrantGUID;
    }
    public String getWarrantFileID()
    {
        return WarrantFileID;
    }
    public void setWarrantFileID(String warrantFileID)
    {
        WarrantFileID = warrantFileID;
    }
    public String getWarrantStatus()
    {
        return WarrantStatus;
    }
    public void setWarrantStatus(String warrantStatus)
    {
        WarrantStatus = warrantStatus;
    }
    public String getWarrantNameLinkPath()
    {
        return WarrantNameLinkPath;
    }
    public void setWarrantNameLinkPath(String warrantNameLinkPath)
    {
        WarrantNameLinkPath = warrantNameLinkPath;
    }
    public String getWarrantLinkPath()
    {
        return WarrantLinkPath;
    }
    public void setWarrantLinkPath(String warrantLinkPath)
    {
        WarrantLinkPath = warrantLinkPath;
    }
    public String getEntetel()
    {
        return entetel;
    }
    public void setEntetel(String entetel)
    {
        this.entetel = entetel;
    }
    public String getSafetip()
    {
        return safetip;
    }
    public void setSafetip(String safetip)
    {
        this.safetip = safetip;
    }
    /**
     * Static accessor for the serialization constant, the same for every instance and callable
     * without one.
     */
    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }
    
    
}
