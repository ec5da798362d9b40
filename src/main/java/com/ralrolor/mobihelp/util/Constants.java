/*
 * Holds a shared flag and charsets, with defaultCharset falling back to the platform default when
 * UTF-8 is unsupported.
 */
package com.ralrolor.mobihelp.util;

import java.nio.charset.Charset;

public class Constants {

    public static boolean enabled = false;
	
	public static final Charset UTF8 =  Charset.forName("UTF-8");
	
	public static final Charset defaultCharset = !Charset.isSupported("UTF-8") ? Charset.defaultCharset() : UTF8;
}
