/*
 * Builds a reverse lookup from each constant's toInt value.
 */
package com.renvaren.tgv.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the engine's integer codes back onto the constants of a TGVEnum; get returns null for an
 * unknown code.
 */
public class TGVEnumMap<E extends TGVEnum> {

	private final Map<Integer, E> map = new HashMap<Integer, E>();

	protected TGVEnumMap(E[] values) {
		for (E value : values) {
			// If two constants share a code, the later one in the array replaces the earlier.
			map.put(value.toInt(), value);
		}
	}

	public E get(int code) {
		// The int is boxed for the lookup.
		return map.get(code);
	}
}
