package com.ralrolor.mobihelp.util.multipart;

import java.nio.charset.Charset;

/**
 * Charset for the multipart framing ("--", CRLF, header separators) and strict-mode headers.
 */
public class MultipartDefaults {

	public static final Charset defaultCharset = Charset.forName("US-ASCII");
}
