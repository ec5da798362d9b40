package com.ralrolor.mobihelp.util;

import java.util.LinkedList;

public class BoundedLinkedList extends LinkedList {


	private int maxSize;

	/**
	 * Only add(Object) enforces the bound by dropping the oldest element; with maxSize 0, every
	 * added element is removed at once.
	 */
	public boolean add(Object o) {
		boolean result = super.add(o);	
		if (this.size() > this.getMaxSize()) {
			removeFirst();            
		}
		return result;
	}

	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * @param maxSize
	 *            size of the bounded linked list
	 */
	public BoundedLinkedList(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public BoundedLinkedList() {
	}

	/**
	 * @param maxSize
	 *            size of the bounded linked list
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
