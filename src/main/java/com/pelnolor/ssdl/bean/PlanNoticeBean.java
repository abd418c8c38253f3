/*
 * Holds one schedule (contact plan) entry as plain String fields, each with a getter and setter
 * that store and return the value unchanged. There is no validation, parsing or default, so every
 * field stays null until its setter is called.
 */
package com.pelnolor.ssdl.bean;

public class PlanNoticeBean {
    private String EnteCode;//企业代码
    /**
     * The date is kept as free text, and no format is checked or converted here.
     */
    private String ContactPlanDate;//日程时间
    private String ContactPlanDesc;//日程内容
    private String RelationID;
    /**
     * The customer code and name are set separately, so nothing keeps them matching.
     */
    private String CustomerID;//客商代码
    private String CustomerName;//客商名称
    /**
     * The status code and status name are independent, so a caller changing one must update the
     * other.
     */
    private String StatusID;//日程状态代码
    private String Status;//日程状态名称
    /**
     * The source code and source name pair works the same way as the status pair.
     */
    private String ContactPlanSourceID;//日程来源代码
    private String ContactPlanSource;//日程来源名称
    /**
     * This deletion flag is a String rather than a boolean, and this class never interprets it.
     */
    private String FIsDel;//是否删除
    private String LoginID;//业务员代码

    public String getEnteCode() {
        return EnteCode;
    }

    public void setEnteCode(String enteCode) {
        EnteCode = enteCode;
    }

    public String getContactPlanDate() {
        return ContactPlanDate;
    }

    public void setContactPlanDate(String contactPlanDate) {
        ContactPlanDate = contactPlanDate;
    }

    public String getContactPlanDesc() {
        return ContactPlanDesc;
    }

    public void setContactPlanDesc(String contactPlanDesc) {
        ContactPlanDesc = contactPlanDesc;
    }

    public String getRelationID() {
        return RelationID;
    }

    public void setRelationID(String relationID) {
        RelationID = relationID;
    }

    public String getCustomerID() {
        return CustomerID;
    }

    public void setCustomerID(String customerID) {
        CustomerID = customerID;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getStatusID() {
        return StatusID;
    }

    public void setStatusID(String statusID) {
        StatusID = statusID;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getContactPlanSourceID() {
        return ContactPlanSourceID;
    }

    public void setContactPlanSourceID(String contactPlanSourceID) {
        ContactPlanSourceID = contactPlanSourceID;
    }

    public String getContactPlanSource() {
        return ContactPlanSource;
    }

    public void setContactPlanSource(String contactPlanSource) {
        ContactPlanSource = contactPlanSource;
    }

    public String getFIsDel() {
        return FIsDel;
    }

    public void setFIsDel(String fIsDel) {
        FIsDel = fIsDel;
    }

    public String getLoginID() {
        return LoginID;
    }

    /**
     * The fields start with a capital letter, so each setter can assign without using this.
     */
    public void setLoginID(String loginID) {
        LoginID = loginID;
    }
}
