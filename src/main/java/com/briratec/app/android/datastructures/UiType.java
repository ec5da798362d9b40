/*
 * Three constants naming UI variants: DEFAULT, ACER and OLD.
 */
package com.briratec.app.android.datastructures;

public enum UiType{
	DEFAULT,
	ACER,
	OLD,
}
