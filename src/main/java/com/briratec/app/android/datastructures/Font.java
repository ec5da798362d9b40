/*
 * Lists the font faces the app uses, each paired with the name string that getName returns.
 */
package com.briratec.app.android.datastructures;

public enum Font {

	OPEN_SANS("OpenSans-Regular"),
	OPEN_SANS_LIGHT("OpenSans-Light"),
	OPEN_SANS_BOLD("OpenSans-Bold"),
	OPEN_SANS_COND_BOLD("OpenSans-CondBold"),
	OPEN_SANS_EXTRA_BOLD("OpenSans-ExtraBold"),
	OPEN_SANS_SEMI_BOLD("OpenSans-Semibold"),
	OPEN_SANS_ITALIC("OpenSans-Italic"),
	;

	private final String name;

	Font(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
