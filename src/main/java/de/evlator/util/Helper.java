package de.evlator.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Small static helpers for values, arrays and strings.
 */
public final class Helper {

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private Helper() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object pFirst, Object pSecond) {
		return (pFirst == null) ? (pSecond == null) : pFirst.equals(pSecond);
	}

	/**
	 * Returns the smallest size of the form 2^n - 12 that holds pNeed bytes, so that an array and
	 * its header fill a power of two.
	 */
	public static int idealByteArraySize(int pNeed) {
		// Starts at 2^4 - 12 = 4; e.g. a need of 20 gives 20 (32 - 12), and 21 gives 52 (64 - 12).
		for (int i = 4; i < 32; i++) {
			if (pNeed <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return pNeed;
	}

	/**
	 * Returns a copy of pArray without the pCount elements starting at pIndex.
	 */
	public static <T> T[] remove(T[] pArray, int pIndex, int pCount) {
		// pIndex and pCount must lie inside the array, or array creation or arraycopy throws.
		final T[] result = newArray(pArray, pArray.length - pCount);
		System.arraycopy(pArray, 0, result, 0, pIndex);
		System.arraycopy(pArray, pIndex + pCount, result, pIndex, pArray.length - pIndex - pCount);
		return result;
	}

	/**
	 * Returns a copy of pArray with pLength elements, cut or filled up with null.
	 */
	public static <T> T[] resize(T[] pArray, int pLength) {
		final T[] result = newArray(pArray, pLength);
		// Elements are copied by reference; the objects themselves are shared.
		System.arraycopy(pArray, 0, result, 0, Math.min(pLength, pArray.length));
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] newArray(T[] pTemplate, int pLength) {
		// Uses the runtime component type, so a String[] stays a String[] and does not become an
		// Object[].
		return (T[]) Array.newInstance(pTemplate.getClass().getComponentType(), pLength);
	}

	/**
	 * Returns the first value that is not equal to pNot, or null.
	 */
	public static <T> T selectNot(T pNot, T... pValues) {
		for (T value : pValues) {
			// Uses the null-safe equals, so pNot may be null.
			if (!equals(pNot, value)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns the first value that is neither null nor empty, or null.
	 */
	public static String selectNotEmpty(String... pValues) {
		for (String value : pValues) {
			if ((value != null) && (value.length() > 0)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns the first value that is not null, or null.
	 */
	public static <T> T selectNotNull(T... pValues) {
		return selectNot(null, pValues);
	}

	/**
	 * Splits pText at every pSeparator, keeping empty parts; "a//b" gives a, "" and b.
	 */
	public static String[] split(String pText, char pSeparator) {
		final ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		// A trailing separator adds a last empty part, and a text without separators gives one
		// part: the whole text.
		for (int end = pText.indexOf(pSeparator); end >= 0; end = pText.indexOf(pSeparator, start)) {
			parts.add(pText.substring(start, end));
			start = end + 1;
		}
		parts.add(pText.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Returns a new mutable map holding one entry.
	 */
	public static <K, V> Map<K, V> toMap(K pKey, V pValue) {
		final Map<K, V> map = new HashMap<K, V>();
		map.put(pKey, pValue);
		return map;
	}
}
