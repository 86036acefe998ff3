/*
 * Plain holder for one row of DBUtil's download table; DBUtil.read fills it field by field.
 * Equality and hashing use only the url.
 */
package com.mo8.download;

/**
 * 下载任务：数据库中的一条任务记录，也是下载管理界面和商店列表显示的对象
 */
public class DownloadTask {

	private long id = -1;// 写入数据库之前为-1
	private String url;
	private String cnname;// 显示名称
	private String name;// 文件名
	private String packageName;
	private String savepath;
	/**
	 * Status code as stored in the database: DBUtil inserts 0, and it treats 8 as completed.
	 */
	private int status;
	private int progress;
	/**
	 * Not a column in DBUtil's table, so tasks read from the database keep 0.
	 */
	private long speed;// KB/s
	/**
	 * When DBUtil writes a savepath, it sets this column to that file's current length.
	 */
	private long filesize;
	private String iconURL;
	private String versionName;
	private String downloadStrategy;// DownloadStrategy的json

	/**
	 * Used when fields are filled one by one through the setters.
	 */
	public DownloadTask() {
	}

	/**
	 * cnname has no setter, so this constructor is the only way to set it.
	 */
	public DownloadTask(String url, String cnname) {
		this.url = url;
		this.cnname = cnname;
	}

	public long getId() {
		return id;
	}

	/**
	 * The setters that return this can be chained, as in new DownloadTask().setId(1).setStatus(0).
	 */
	public DownloadTask setId(long id) {
		this.id = id;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCnname() {
		return cnname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getSavepath() {
		return savepath;
	}

	public DownloadTask setSavepath(String savepath) {
		this.savepath = savepath;
		return this;
	}

	public int getStatus() {
		return status;
	}

	public DownloadTask setStatus(int status) {
		this.status = status;
		return this;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDownloadStrategy() {
		return downloadStrategy;
	}

	public void setDownloadStrategy(String downloadStrategy) {
		this.downloadStrategy = downloadStrategy;
	}

	/**
	 * 一个url只对应一个任务，界面用刚查询出的任务在列表中查找，所以按url比较
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Objects that are not DownloadTask, including null, are never equal to a task.
		if (!(o instanceof DownloadTask)) {
			return false;
		}
		String other = ((DownloadTask) o).url;
		// Only the url is compared, so two tasks with different ids but the same url are equal,
		// and two tasks with null urls are equal.
		return url == null ? other == null : url.equals(other);
	}

	@Override
	public int hashCode() {
		// Built from the same single field as equals, so equal tasks hash alike in sets and maps.
		return url == null ? 0 : url.hashCode();
	}
}
