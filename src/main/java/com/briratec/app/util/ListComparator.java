package com.briratec.app.util;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * A comparator that orders elements by their position in a given list.
 * 
 * Elements that are not in the list compare as equal to each other, so a
 * stable sort leaves them in their existing order. They are placed after the
 * listed elements, or before them when {@link Option#REVERSE_UNSPECIFIED} is set.
 * 
 * With {@link Option#SPECIFIED_ONLY}, comparing two elements that are both
 * missing from the list throws an IllegalArgumentException.
 */
public class ListComparator<T> implements Comparator<T> {

	public static enum Option {
		SPECIFIED_ONLY,
		REVERSE_UNSPECIFIED
	}
	
	private final List<T> order;
	private final EnumSet<Option> options;
	
	/**
	 * Create a comparator with the given options.
	 * @param options If null, then the default (no options) are used.
	 */
	public ListComparator(List<T> order, EnumSet<Option> options) {
		this.order = order;
		this.options = (options == null) ? EnumSet.noneOf(Option.class) : options;
	}
	
	/**
	 * @return A negative integer, zero, or a positive integer as the first
	 * object precedes, matches, or follows the second in this collections
	 * comparator.
	 */
	@Override
	public int compare(T object1, T object2) {
		// Throws only when both are missing; one missing element is still placed by
		// unspecifiedValue.
		if (options.contains(Option.SPECIFIED_ONLY) &&
			!order.contains(object1) && !order.contains(object2)) {
			throw new IllegalArgumentException("Unspecified element given to ListComparator: " +
												object1 + " / " + object2 + ".");
		}
		
		// 1 sorts unspecified elements after listed ones; -1 sorts them before.
		int unspecifiedValue = 1;
		if (options.contains(Option.REVERSE_UNSPECIFIED)) {
			unspecifiedValue = -1;
		}
		
		if (!order.contains(object1)) {
			if (!order.contains(object2)) {
				return 0;
			} else {
				return unspecifiedValue;
			}
		} else {
			if (!order.contains(object2)) {
				return -1*unspecifiedValue;
			} else {
				// Index difference. With order [a, b, c], compare(c, a) is 2 - 0 = 2. Duplicates
				// use their first index, and each call scans the list linearly.
				return order.indexOf(object1) - order.indexOf(object2);
			}
		}
	}
}
