package com.adobe.dps.client.utils;

/**
 * String helpers for log lines.
 */
public class StringUtils {

	/**
	 * Makes a value safe for a "key=value, ..." log line: a value holding a space, a comma, an
	 * equals sign or a quote is put in double quotes, with its quotes and backslashes escaped.
	 * Null gives "null".
	 */
	public static String quoteSplunkFieldValue(String value) {
		if (value == null) {
			return "null";
		}
		for (char c : value.toCharArray()) {
			// A backslash alone does not force quotes; it is escaped only when quoting happens
			// anyway. For example, a\b stays a\b, while a b\c gives "a b\\c".
			if (Character.isWhitespace(c) || c == ',' || c == '=' || c == '"') {
				return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			}
		}
		return value;
	}
}
