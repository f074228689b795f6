/*
 * Plain record of one download. DownloadTaskStore mirrors it column by column, and it is passed
 * between the download service, the notifications and the broadcasts. The service sets its status
 * as a transfer moves from pending to running to finished, stopped or failed.
 */
package com.iflytek.autoupdate.download;

/**
 * 下载任务。状态：0 等待，1 准备，2 下载中，3 完成，4 停止，5 出错
 */
public class DownloadTask {

	/**
	 * Stays -1 until DownloadTaskStore.insert stores the row id. The same id also serves as the
	 * notification id.
	 */
	private long id = -1;
	private int type;
	private int status;
	/**
	 * Tasks that are not visible get no notification updates.
	 */
	private boolean visible = true;
	private boolean range = true;
	private String url;
	private String title;
	private String filePath;
	/**
	 * ETag from the last response, sent back when the download resumes.
	 */
	private String etag;
	private long totalLength;
	/**
	 * Bytes on disk so far, including any resumed part.
	 */
	private long currentLength;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** 是否允许断点续传 */
	public boolean isRange() {
		return range;
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public long getCurrentLength() {
		return currentLength;
	}

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}
}
