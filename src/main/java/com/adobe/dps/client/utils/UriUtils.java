package com.adobe.dps.client.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Percent-encoding of relative paths, one segment at a time so that the slashes stay.
 */
public class UriUtils {

	/**
	 * For example, "a b/c.txt" gives "a%20b/c.txt".
	 */
	public static String encode(String path) {
		StringJoiner joiner = new StringJoiner("/");
		// A limit of -1 keeps trailing empty segments, so "a//b/" keeps all of its slashes.
		for (String segment : path.split("/", -1)) {
			// URLEncoder does form encoding and turns a space into '+'. Since a literal '+' is
			// already encoded as %2B, replacing '+' with %20 only touches spaces.
			joiner.add(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return joiner.toString();
	}

	/**
	 * The reverse of encode; a '+' stays a '+'.
	 */
	public static String decode(String path) {
		// A '+' is protected as %2B first, because URLDecoder would otherwise turn it into a
		// space.
		return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
