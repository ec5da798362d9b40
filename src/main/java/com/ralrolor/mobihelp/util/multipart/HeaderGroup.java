/*
 * Keeps headers in insertion order for iteration and also indexes them by lowercase name. Because
 * of that index, getFirstHeader finds the earliest header added under a name regardless of case.
 */
package com.ralrolor.mobihelp.util.multipart;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeaderGroup implements Iterable {
    private final List headers;
    private final Map headersByName;

    public HeaderGroup() {
        this.headers = new LinkedList();
        this.headersByName = new HashMap();
    }

    /**
     * Null headers are ignored, and each duplicate of a name is kept in the order it was added.
     */
    public void addHeader(final Header header) {
        if (header == null) {
            return;
        }
        final String name = header.getName().toLowerCase(Locale.US);
        List list = (List) this.headersByName.get(name);
        if (list == null) {
            list = new LinkedList();
            this.headersByName.put(name, list);
        }
        list.add(header);
        this.headers.add(header);
    }

	public Header getFirstHeader(final String s) {
        if (s != null) {
        	final String s2 = s.toLowerCase(Locale.US);
        	final List list;
   			if ((list = (List) this.headersByName.get(s2)) != null && !list.isEmpty()) {
   				return (Header) list.get(0);
            }
            return null;
        }
        return null;
    }

	/**
	 * The iterator is read-only, so removing through it throws instead of leaving the name index
	 * out of step.
	 */
	public Iterator iterator() {
        return Collections.unmodifiableList(this.headers).iterator();
    }

	@Override
    public String toString() {
        return this.headers.toString();
    }
}
