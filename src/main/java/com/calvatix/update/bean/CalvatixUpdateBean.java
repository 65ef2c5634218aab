/*
 * Holds the fields of one update answer as plain getters and setters with no checks, so a field
 * that is never set keeps its Java default of null, 0 or false.
 */
package com.calvatix.update.bean;

/**
 * 服务器返回的更新信息，字段由CalvatixUpdateTask从JSON中解析
 */
public class CalvatixUpdateBean {
	/** 版本名称 version_name */
	private String versionName;
	/** 安装包下载地址 update_url */
	private String updateUrl;
	/** 版本号 code，与应用的versionCode比较 */
	private int versionCode;
	/** 是否强制更新 force */
	private boolean force;
	/** 更新时间 update_time */
	private long updateTime;
	/** 安装包大小 file_size */
	private int fileSize;
	/** 更新描述 log */
	private String updateInfo;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * updateTime is a long, and values such as 1700000000000 are far above the int limit of
	 * 2147483647.
	 */
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}
}
