/*
 * Holds a header name and value that cannot change, and toString renders them as a "name: value"
 * line.
 */
package com.ralrolor.mobihelp.util.multipart;

public class Header {

	private final String name;
    private final String value;
	
    Header(final String name, final String value) {
		this.name = name;
		this.value = value;
	}

	public String getBody() {
        return value;
    }

	public String getName() {
        return name;
    }

	@Override
    public String toString() {
    	StringBuilder buf = new StringBuilder();
        buf.append(name);
        buf.append(": ");
        buf.append(value);
        return buf.toString();
	}
	
}
