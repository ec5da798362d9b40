package com.ralrolor.mobihelp.core.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class JsonMapper can write and read; name is the key the object is wrapped under and
 * the key ClassRegistry finds the class by.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonType {
	String name();
}
