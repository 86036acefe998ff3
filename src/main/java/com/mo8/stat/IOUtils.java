/*
 * Small byte and stream helpers used by the stat code.
 */
package com.mo8.stat;

import java.io.Closeable;

public class IOUtils {

	/**
	 * 低字节在前，取第一个字节即得单字节字段：13 -> {13, 0, 0, 0}
	 */
	public static byte[] intToByteArray(int value) {
		// Each shift brings the next byte down: 258 gives {2, 1, 0, 0}, and -1 gives four bytes of
		// -1.
		return new byte[] { (byte) value, (byte) (value >> 8),
				(byte) (value >> 16), (byte) (value >> 24) };
	}

	/** 同 com.lidroid.xutils.util.IOUtils.closeQuietly */
	public static void closeQuietly(Closeable closeable) {
		com.lidroid.xutils.util.IOUtils.closeQuietly(closeable);
	}
}
