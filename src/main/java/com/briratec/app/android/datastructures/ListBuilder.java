/*
 * Collects items through chained add calls and hands out copies: the starting list is copied in
 * and build returns a new list, so later adds leave earlier results unchanged.
 */
package com.briratec.app.android.datastructures;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder<T> {

	private List<T> data;

	public ListBuilder() {
		data = new ArrayList<>();
	}

	public ListBuilder(List<T> initialState) {
		data = new ArrayList<>(initialState);
	}

	public ListBuilder<T> add(T item) {
		data.add(item);
		return this;
	}

	public List<T> build() {
		return new ArrayList<>(data);
	}
}
