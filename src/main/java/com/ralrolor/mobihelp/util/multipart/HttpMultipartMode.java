package com.ralrolor.mobihelp.util.multipart;

/**
 * STRICT writes every part header in the default charset; BROWSER_COMPATIBLE writes only
 * Content-Disposition (and Content-Type for files) in the entity charset, as browsers do.
 */
public enum HttpMultipartMode {
	STRICT,
	BROWSER_COMPATIBLE
}
