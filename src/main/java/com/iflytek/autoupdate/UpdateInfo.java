/*
 * Immutable holder of one update-check result: whether an update is needed, the new version name,
 * the package URL and the change text. JsonParser fills it and IFlytekUpdate.showUpdateInfo shows
 * it.
 */
package com.iflytek.autoupdate;

/**
 * 服务器返回的更新信息
 */
public class UpdateInfo {

	private UpdateType updateType;
	private String updateVersion;
	private String downloadUrl;
	private String updateDetail;

	public UpdateInfo(UpdateType updateType, String updateVersion, String downloadUrl, String updateDetail) {
		this.updateType = updateType;
		this.updateVersion = updateVersion;
		this.downloadUrl = downloadUrl;
		this.updateDetail = updateDetail;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}

	public String getUpdateVersion() {
		return updateVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getUpdateDetail() {
		return updateDetail;
	}
}
