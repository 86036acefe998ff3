/*
 * Checks CSVParser.parse on single lines. Quoted fields keep their commas and turn doubled quotes
 * into one, a trailing comma yields an empty last field, and an unclosed quote throws
 * CSVParseException.
 */
package com.mo8.andashi.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class CSVParserTest {

	@Test
	public void quotedFieldsKeepCommasAndDoubledQuotes() throws Exception {
		assertEquals(Arrays.asList("电话", "a, b", "say \"hi\"", ""),
				new CSVParser().parse("电话,\"a, b\",\"say \"\"hi\"\"\","));
	}

	@Test(expected = CSVParseException.class)
	public void unterminatedQuoteIsAnError() throws Exception {
		new CSVParser().parse("a,\"open, never closed");
	}
}
