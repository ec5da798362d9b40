package com.ralrolor.mobihelp.util;

public class UnicodeSanitizer {
	public static String replaceSupplementaryChars(String str) {
		return str.replaceAll("[^\\u0000-\\uFFFF]", " ");
	}
}
