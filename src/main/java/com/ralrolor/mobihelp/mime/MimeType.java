/*
 * Holds a MIME string and splits it into type and subtype. A null string is rejected.
 */
package com.ralrolor.mobihelp.mime;

public abstract class MimeType implements MimeTyped {
	private final String mimeType;
	private final String type;
	private final String subtype;
	  	  
	public MimeType(String mimeType) {
		if(mimeType == null)
			throw new IllegalArgumentException("MIME type may not be null");
		this.mimeType = mimeType;
		// Splits at the first slash: "a/b/c" gives type "a" and subtype "b/c", and "text" gives a
		// null subtype.
		int slashIndex = mimeType.indexOf('/');
		if (slashIndex == -1) {
			type = mimeType;
			subtype = null;
		} else {
			type = mimeType.substring(0, slashIndex);
			subtype = mimeType.substring(slashIndex + 1);
		}			
	}
	
	@Override
	public String getMimeType() {
		return mimeType;
	}
	
}
