package com.ralrolor.mobihelp.mime;

import java.io.OutputStream;

/**
 * The body of one multipart form part: its MIME type, its file name (null for a plain field), its
 * length in bytes, and its bytes.
 */
public interface MimeTyped {

	String getMimeType();

	String getFilename();

	long getContentLength();

	/**
	 * Write failures surface unchecked, as in MultipartEntity.
	 */
	void writeTo(OutputStream out);
}
