/*
 * Checked error that CSVParser.parse throws when a line ends inside an open quote; the message
 * carries that whole line.
 */
package com.mo8.andashi.utils;

/**
 * CSV 行无法解析（引号没有闭合）
 */
public class CSVParseException extends Exception {

	public CSVParseException(String message) {
		super(message);
	}
}
