/*
 * Streams an HTTP response into dir/fileName.tmp and renames that file to dir/fileName once it is
 * complete. The file length left by an earlier run becomes a Range request, and the reply code
 * decides whether to append or rewrite. setInterrupt ends the loop from another thread and keeps
 * the temp file, so the next run can resume.
 */
package com.mo8.download.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载到文件：先写临时文件（文件名.tmp），完成后改名；已有临时文件时用Range请求续传
 */
public class FileHttpResponseHandler extends AsyncHttpResponseHandler {

	private final long taskId;
	private final String url;
	private final File file;
	private final File tempFile;
	/**
	 * volatile because setInterrupt is called from another thread while the read loop checks the
	 * flag.
	 */
	private volatile boolean interrupt = false;
	/**
	 * volatile so that the getters see the transfer thread's updates; 0 means the total is
	 * unknown.
	 */
	private volatile long totalSize = 0;
	private volatile long downloadSize = 0;

	public FileHttpResponseHandler(long taskId, String url, String dir,
			String fileName) throws MalformedURLException {
		// Only checks the url; the parsed URL is discarded.
		new URL(url);// 不是有效的url时抛出MalformedURLException
		this.taskId = taskId;
		this.url = url;
		this.file = new File(dir, fileName);
		this.tempFile = new File(dir, fileName + ".tmp");
	}

	/**
	 * 下载进度，speed单位KB/s
	 */
	public void onProgress(long totalSize, long currentSize, long speed) {
	}

	@Override
	void prepareRequest(HttpURLConnection conn) {
		// File.length is 0 for a missing temp file, so a fresh download sends no Range header.
		long done = tempFile.length();
		if (done > 0) {
			conn.setRequestProperty("Range", "bytes=" + done + "-");
		}
	}

	@Override
	String handleResponse(HttpURLConnection conn) throws IOException {
		// 206为续传，200表示服务器忽略了Range，从头写
		long offset = conn.getResponseCode() == 206 ? tempFile.length() : 0;
		// -1 when the server sends no length.
		long length = conn.getContentLengthLong();
		// On resume the total adds the bytes already on disk. For example, 400 bytes in the temp
		// file plus a 206 with length 600 gives 1000. An unknown length leaves 0, which turns off
		// both progress reports and the completeness check.
		totalSize = length > 0 ? offset + length : 0;
		// Progress and the completeness check count from the bytes already kept.
		downloadSize = offset;
		long start = System.currentTimeMillis();
		int lastPercent = -1;
		InputStream in = null;
		// Appends only when resuming; a 200 reply rewrites the temp file from the start.
		OutputStream out = new FileOutputStream(tempFile, offset > 0);
		try {
			in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			// The flag is checked before each read, so a stop takes effect after at most one more
			// buffer.
			while (!interrupt && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				downloadSize += n;
				// 百分比变化时报告一次进度
				int percent = totalSize > 0 ? (int) (100 * downloadSize / totalSize) : -1;
				// Reports only when the whole percent changes, so a download gives at most about
				// 101 reports.
				if (percent != lastPercent && percent >= 0) {
					lastPercent = percent;
					// At least 1 ms, to avoid division by zero. Speed counts only this session's
					// bytes. For example, 2097152 bytes in 2000 ms gives 2097152*1000/1024/2000 =
					// 1024 KB/s.
					long elapsed = Math.max(1, System.currentTimeMillis() - start);
					onProgress(totalSize, downloadSize,
							(downloadSize - offset) * 1000 / 1024 / elapsed);
				}
			}
		} finally {
			// The output is closed even after a failed read, so the bytes written stay usable for
			// a later resume.
			out.close();
			conn.disconnect();
			if (in != null) {
				in.close();
			}
		}
		// When stopped, the temp file stays and the rename is skipped.
		if (interrupt) {
			return null;
		}
		// A connection that ends before the announced length is treated as a failure, not a
		// success.
		if (totalSize > 0 && downloadSize < totalSize) {
			throw new IOException("incomplete " + downloadSize + "/" + totalSize);
		}
		// The target is only named as the real file once every byte has arrived.
		if (!tempFile.renameTo(file)) {
			throw new IOException("cannot rename " + tempFile);
		}
		// This absolute path is what onSuccess receives.
		return file.getAbsolutePath();
	}

	public void setInterrupt(boolean interrupt) {
		this.interrupt = interrupt;
	}

	public File getFile() {
		return file;
	}

	public File getTempFile() {
		return tempFile;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getDownloadSize() {
		return downloadSize;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getUrl() {
		return url;
	}
}
