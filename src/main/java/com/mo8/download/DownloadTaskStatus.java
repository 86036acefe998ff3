/*
 * Mutable in-memory status for one task, keyed by task id and url.
 */
package com.mo8.download;

/**
 * 内存中的任务实时状态（0添加 1下载中 2暂停 5失败 8完成）
 */
public class DownloadTaskStatus {

	private long taskId;
	private String url;
	/**
	 * 0 until set, which in the codes above means added.
	 */
	private int currentStatus;

	public DownloadTaskStatus(long taskId, String url) {
		this.taskId = taskId;
		this.url = url;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getUrl() {
		return url;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Returns this so that it can be chained right after the constructor.
	 */
	public DownloadTaskStatus setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
		return this;
	}
}
