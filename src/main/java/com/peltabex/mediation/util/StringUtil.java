package com.peltabex.mediation.util;

import java.util.Collection;

public class StringUtil {

	/**
	 * Joins the items' strings with the delimiter between them.
	 */
	public static String join(Collection<?> items, String delimiter) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				result.append(delimiter);
			}
			result.append(item);
			first = false;
		}
		return result.toString();
	}
}
