/*
 * getMap hands out the live map itself, so callers edit these pairs through it.
 */
package com.peltabex.mediation.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Game data: values by key.
 */
public class GameKeyValuePairs {

	private final HashMap<String, GameValue> map = new HashMap<String, GameValue>();

	public Map<String, GameValue> getMap() {
		return map;
	}
}
