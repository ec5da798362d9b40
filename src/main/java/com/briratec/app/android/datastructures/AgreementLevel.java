package com.briratec.app.android.datastructures;

/**
 * How the terms of service and privacy policy are presented: SHOW only offers them from the
 * settings, REQUIRE makes the user accept them before signing up.
 */
public enum AgreementLevel {
	SHOW,
	REQUIRE,
}
