package com.welsaza.library.utils;

/**
 * Argument checks that throw unchecked exceptions.
 */
public class Preconditions {

	/** @throws NullPointerException if {@code reference} is null */
	public static <T> T checkNotNull(T reference) {
		// Returns the reference so the check can wrap an assignment.
		if (reference == null)
			throw new NullPointerException("null reference");
		return reference;
	}

	/** @throws IndexOutOfBoundsException unless 0 <= index < size */
	public static int checkElementIndex(int index, int size) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("index " + index + " out of 0.." + (size - 1));
		return index;
	}

	/** @throws IndexOutOfBoundsException unless 0 <= start <= end <= size */
	public static void checkPositionIndexes(int start, int end, int size) {
		// start == end, an empty range, and end == size are both allowed.
		if (start < 0 || end < start || end > size)
			throw new IndexOutOfBoundsException("positions " + start + ".." + end + " out of 0.." + size);
	}
}
