/*
 * Pairs a number with a validity level of none, partial or complete. Instances are ordered by
 * value alone and rendered as text that marks partial values with a tilde and shows invalid ones
 * as empty.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;

import java.text.NumberFormat;

public class ValidatedValue implements Comparable<ValidatedValue> {
	public static final int VALIDITY_NONE = 0;
	public static final int VALIDITY_PARTIAL = 1;
	public static final int VALIDITY_COMPLETE = 2;
	
	public static String getText(int validity, double value, NumberFormat df) {
		if (validity == VALIDITY_COMPLETE) {
			// A null format falls back to Util.formatPrice, both here and for partial values.
			return (df == null ? Util.formatPrice(value) : df.format(value));
		} else if (validity == VALIDITY_PARTIAL) {
			return "~" + (df == null ? Util.formatPrice(value) : df.format(value));
		} else {
			// Any validity other than partial or complete, including VALIDITY_NONE, yields an
			// empty string.
			return "";
		}
	}
	
	public static int getWorstValidity ( int validity1, int validity2 ) {
		// A lower constant is worse, so the minimum wins; for example, PARTIAL and COMPLETE give
		// PARTIAL.
		return Math.min( validity1, validity2 );
	}
	
	
	public final int validity;
	public final double value;
	
	public ValidatedValue(int validity, double value) {
		this.validity = validity;
		// -0.0 == 0 is true, so a negative zero is replaced by the literal positive 0.
		this.value = (value == 0 ? 0 : value); // to prevent -0.0 from showing up
	}
	

	@Override
	public int compareTo(ValidatedValue other) {
		// Validity plays no part in the ordering; a NaN value compares equal to everything.
		if (this.value < other.value)
			return -1;
		if (this.value > other.value)
			return 1;
		return 0;
	}
	
	public String getText(NumberFormat df) {
		return getText(validity, value, df);
	}
	
	public String getText() {
		return getText(null);
	}
	
	@Override
	public String toString() {
		return "[ValidatedValue: " + getText() + "]";
	}
}
