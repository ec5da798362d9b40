package com.ralrolor.mobihelp.util;

import java.util.LinkedHashMap;

/**
 * Name/value pairs by key, kept in the order they were first added.
 */
public class OrderedParamMap extends LinkedHashMap<String, NameValuePair> {

	public OrderedParamMap(int size) {
		super(size);
	}
}
