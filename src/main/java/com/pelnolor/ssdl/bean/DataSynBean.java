/*
 * Groups the result of a data sync as four text properties: count, work order type, work order
 * number and message, each read and written directly without checks.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class DataSynBean implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a String rather than a number, so callers must parse it themselves and handle null
     * or non-numeric text.
     */
    private String syncount;//工单数量
    private String gdType;//工单类型
    private String gdNumber;//工单编号
    private String msginfo;//上传信息
    public String getSyncount()
    {
        return syncount;
    }
    public void setSyncount(String syncount)
    {
        this.syncount = syncount;
    }

    public String getGdType()
    {
        return gdType;
    }
    public void setGdType(String gdType)
    {
        this.gdType = gdType;
    }
    public String getGdNumber()
    {
        return gdNumber;
    }
    public void setGdNumber(String gdNumber)
    {
        this.gdNumber = gdNumber;
    }
    public String getMsginfo()
    {
        return msginfo;
    }
    public void setMsginfo(String msginfo)
    {
        this.msginfo = msginfo;
    }
    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }
    
    
}
