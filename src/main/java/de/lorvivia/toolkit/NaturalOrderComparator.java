package de.lorvivia.toolkit;

import java.util.Comparator;

/**
 * Compares the toString() texts of objects in natural order: runs of digits compare by their
 * numeric value, so "A2" comes before "A10". Texts that differ only in leading zeros (or, for the
 * case-last order, in case) are finally ordered by String.compareTo, so only equal texts compare
 * as 0.
 *
 * @param <T> the type of the compared objects
 */
public class NaturalOrderComparator<T> implements Comparator<T> {

	/**
	 * Natural order ignoring case, with case as the last tie breaker.
	 */
	public static final Comparator<String> CASE_LAST_STRING_COMPARATOR = new Comparator<String>() {
		public int compare(String s1, String s2) {
			return compareStringsCaseLast(s1, s2);
		}
	};

	public int compare(T o1, T o2) {
		return compareStrings(o1.toString(), o2.toString());
	}

	public static int compareStrings(String s1, String s2) {
		int result = compareNatural(s1, s2, false);
		// A natural tie such as "a01" against "a1" falls back to String order, so only equal texts
		// give 0.
		return result != 0 ? result : s1.compareTo(s2);
	}

	public static int compareStringsCaseLast(String s1, String s2) {
		int result = compareNatural(s1, s2, true);
		// A case-insensitive tie goes on to the case-sensitive natural order, then to String
		// order.
		return result != 0 ? result : compareStrings(s1, s2);
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private static int compareNatural(String s1, String s2, boolean ignoreCase) {
		final int len1 = s1.length();
		final int len2 = s2.length();
		int i1 = 0;
		int i2 = 0;
		while (i1 < len1 && i2 < len2) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (isDigit(c1) && isDigit(c2)) {
				// skip leading zeros, then the longer run of digits is the larger number
				while (i1 < len1 && s1.charAt(i1) == '0') i1++;
				while (i2 < len2 && s2.charAt(i2) == '0') i2++;
				int end1 = i1;
				int end2 = i2;
				while (end1 < len1 && isDigit(s1.charAt(end1))) end1++;
				while (end2 < len2 && isDigit(s2.charAt(end2))) end2++;
				// After skipping zeros, more significant digits means a larger number. "A2"
				// against "A10" gives 1 - 2 = -1.
				int diff = (end1 - i1) - (end2 - i2);
				if (diff != 0) return diff;
				// Runs of equal length compare digit by digit from the left.
				for (; i1 < end1; i1++, i2++) {
					diff = s1.charAt(i1) - s2.charAt(i2);
					if (diff != 0) return diff;
				}
				continue;
			}
			if (c1 != c2) {
				if (ignoreCase) {
					// Folding to upper, then to lower, also matches letters whose case pairs
					// differ only one way.
					c1 = Character.toLowerCase(Character.toUpperCase(c1));
					c2 = Character.toLowerCase(Character.toUpperCase(c2));
				}
				if (c1 != c2) return c1 - c2;
			}
			i1++;
			i2++;
		}
		// The text with chars left over sorts later, so "A" comes before "A1".
		return (len1 - i1) - (len2 - i2);
	}
}
