/*
 * Builds a URL query string step by step: the constructor writes the first name=value pair, add
 * appends more pairs joined by '&', and getQuery or toString returns the text built so far. Names
 * and values are encoded as UTF-8.
 */
package com.peltabex.mediation.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryString {

	private StringBuilder queryBuf = new StringBuilder();

	public QueryString(String name, String value) {
		encode(name, value);
	}

	private void encode(String name, String value) {
		try {
			queryBuf.append(URLEncoder.encode(name, "UTF-8"));
			queryBuf.append('=');
			queryBuf.append(URLEncoder.encode(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this should never be thrown.
			throw new RuntimeException("Broken VM does not support UTF-8");
		}
	}

	public void add(String name, String value) {
		// A null value skips the whole pair, so neither the '&' nor the name is written.
		if (value != null) {
			queryBuf.append('&');
			encode(name, value);
		}
	}

	public String getQuery() {
		return queryBuf.toString();
	}

	@Override
	public String toString() {
		return getQuery();
	}
}
