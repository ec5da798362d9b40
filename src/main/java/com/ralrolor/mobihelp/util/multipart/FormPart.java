/*
 * Builds one part of a multipart/form-data body. The constructor rejects a null name or body and
 * fixes the part's two headers once; the getters then hand out those same objects.
 */
package com.ralrolor.mobihelp.util.multipart;

import com.ralrolor.mobihelp.mime.MimeTyped;

/**
 * One named part of a multipart/form-data body, with its Content-Disposition and Content-Type
 * headers.
 */
public class FormPart {

	private final String name;
	private final MimeTyped body;
	private final HeaderGroup headers;

	public FormPart(final String name, final MimeTyped body) {
		if (name == null) {
			throw new IllegalArgumentException("Name may not be null");
		}
		if (body == null) {
			throw new IllegalArgumentException("Body may not be null");
		}
		this.name = name;
		this.body = body;
		this.headers = new HeaderGroup();

		// Example: name "file" with a body whose filename is a.txt gives the value form-data;
		// name="file"; filename="a.txt". Without a filename only the name is written.
		StringBuilder disposition = new StringBuilder("form-data; name=\"").append(name).append("\"");
		if (body.getFilename() != null) {
			disposition.append("; filename=\"").append(body.getFilename()).append("\"");
		}
		headers.addHeader(new Header("Content-Disposition", disposition.toString()));
		// Content-Type is added for every part, using whatever getMimeType returns.
		headers.addHeader(new Header("Content-Type", body.getMimeType()));
	}

	public String getName() {
		return name;
	}

	public MimeTyped getBody() {
		return body;
	}

	public HeaderGroup getHeaders() {
		return headers;
	}
}
