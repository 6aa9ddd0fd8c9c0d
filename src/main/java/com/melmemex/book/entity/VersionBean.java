/*
 * Holder for version data: a version code, a current code, a name, a description and an Android
 * download address. The fields start with capitals, so each setter's lower-case parameter differs
 * from its field and plain assignment works without "this.". Getters return the stored values
 * unchanged; int codes default to 0 and strings to null.
 */
package com.melmemex.book.entity;

public class VersionBean {
	private int VersionCode;

	private int CurCode;
	private String VersionName;
	
	private String VersionDesc;	
	private String AndroidUrl;
	
	public int getVersionCode() {
		return VersionCode;
	}
	public void setVersionCode(int versionCode) {
		VersionCode = versionCode;
	}
	public int getCurCode() {
		return CurCode;
	}
	public void setCurCode(int curCode) {
		CurCode = curCode;
	}
	public String getVersionName() {
		return VersionName;
	}
	public void setVersionName(String versionName) {
		VersionName = versionName;
	}
	public String getVersionDesc() {
		return VersionDesc;
	}
	public void setVersionDesc(String versionDesc) {
		VersionDesc = versionDesc;
	}
	public String getAndroidUrl() {
		return AndroidUrl;
	}
	public void setAndroidUrl(String androidUrl) {
		AndroidUrl = androidUrl;
	}
	
	
}
