/*
 * Keeps order on insert by scanning from the end, one comparison for each larger element.
 */
package com.jalvirel.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list kept in comparator order; an element goes after those it compares equal to.
 */
public class SortedList<T> {
	private final Comparator<T> comparator;
	private final ArrayList<T> list = new ArrayList<T>();

	public SortedList(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	public void add(T item) {
		int i = list.size();
		// Stops at the first element that is not greater: adding 3 to [1, 3, 5] inserts at index
		// 2, after the existing 3.
		while (i > 0 && comparator.compare(list.get(i - 1), item) > 0) {
			i--;
		}
		list.add(i, item);
	}

	public T get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}
}
