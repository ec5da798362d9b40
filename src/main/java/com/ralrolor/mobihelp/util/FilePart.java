/*
 * Holds a form field name and its file; ApiRequest.addFile stores these in its file list.
 */
package com.ralrolor.mobihelp.util;

import java.io.File;

class FilePart {
	String name;
	File file;
 
	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	public FilePart(String name, File file) {
		this.name = name;
		this.file = file;
	}
}
