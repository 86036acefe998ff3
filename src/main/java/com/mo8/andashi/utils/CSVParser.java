/*
 * Splits one CSV line into fields in a single left-to-right pass, with the quoted flag deciding
 * how each character is read. Quotes may open and close anywhere in a field: a"b,c"d gives the one
 * field ab,cd.
 */
package com.mo8.andashi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析一行 CSV：逗号分隔，字段可用双引号括起，引号内可有逗号，两个双引号表示一个双引号
 */
public class CSVParser {

	public List<String> parse(String line) throws CSVParseException {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c != '"') {
					field.append(c);
				} else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// Still inside quotes at the end means the closing quote never came.
		if (quoted) {
			throw new CSVParseException("unterminated quote: " + line);
		}
		// The last field has no comma after it, so it is added here. As a result, n commas give
		// n+1 fields, and an empty line gives one empty field.
		fields.add(field.toString());
		return fields;
	}
}
