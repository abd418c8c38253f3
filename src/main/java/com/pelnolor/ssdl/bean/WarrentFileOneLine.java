/*
 * Describes a work order package by its organisation name, version, company code, GID, icon,
 * resource reference and entry page, as serializable text properties with no initial values or
 * checks.
 */
package com.pelnolor.ssdl.bean;

import java.io.Serializable;

public class WarrentFileOneLine implements Serializable {

    private static final long serialVersionUID = 1L;
    private String OrganName;
    private String Version;
	private String CompanyCode;
	/**
	 * Held as given; this class does not generate or check it.
	 */
	private String GID;
	private String ICON;
	private String RES;
	private String indexPage;//工单包入口页面
	public String getOrganName() {
		return OrganName;
	}
	public void setOrganName(String organName) {
		OrganName = organName;
	}
	public String getVersion() {
		return Version;
	}
	public void setVersion(String version) {
		Version = version;
	}
	public String getCompanyCode() {
		return CompanyCode;
	}
	public void setCompanyCode(String companyCode) {
		CompanyCode = companyCode;
	}
	public String getGID() {
		return GID;
	}
	public void setGID(String gID) {
		GID = gID;
	}
	public String getICON() {
		return ICON;
	}
	public void setICON(String iCON) {
		ICON = iCON;
	}
	public String getRES() {
		return RES;
	}
	public void setRES(String rES) {
		RES = rES;
	}
	public String getIndexPage() {
		return indexPage;
	}
	public void setIndexPage(String indexPage) {
		this.indexPage = indexPage;
	}
	/**
	 * Static accessor returning the fixed serialization version; the value does not vary per
	 * instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
