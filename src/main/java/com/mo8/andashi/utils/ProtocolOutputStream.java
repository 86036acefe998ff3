/*
 * Byte buffer for protocol data. Each write() keeps only the low 8 bits of its argument, so
 * shifting by 8 per byte lays numbers out low byte first.
 */
package com.mo8.andashi.utils;

import java.io.ByteArrayOutputStream;

/**
 * 组协议数据用的字节流，数字低字节在前（与 com.mo8.stat.IOUtils.intToByteArray 相同）
 */
public class ProtocolOutputStream extends ByteArrayOutputStream {

	/** 4 字节无符号整数 */
	public void writeUnsignedInt(long value) {
		// For example, 0x01020304 writes 04 03 02 01; bits above the 32nd are dropped.
		for (int i = 0; i < 4; i++) {
			write((int) (value >> (8 * i)));
		}
	}

	/** 2 字节无符号整数 */
	public void writeUnsignedShort(int value) {
		write(value);
		write(value >> 8);
	}
}
