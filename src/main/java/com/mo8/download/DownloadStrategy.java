/*
 * Parses a DownloadStrategy from JSON text or from a JSONObject.
 */
package com.mo8.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载策略：step为进度消息的间隔（百分比），如{"step":25}
 */
public class DownloadStrategy {

	/**
	 * -1 means that no step was given.
	 */
	public int step = -1;

	public static DownloadStrategy parseFromJsonString(String json) {
		// Null input and malformed JSON both give null. A valid object without "step" gives a
		// strategy with step -1.
		if (json == null) {
			return null;
		}
		try {
			return parseFromJsonObject(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public static DownloadStrategy parseFromJsonObject(JSONObject obj) {
		DownloadStrategy ds = new DownloadStrategy();
		// optInt also takes a number stored as a string, such as "25".
		ds.step = obj.optInt("step", -1);
		return ds;
	}
}
