/*
 * Formats ValidatedValue cells: no validity gives an empty string, and partial validity puts "~"
 * before the number. Otherwise the inner value is formatted the way DoubleCellFormatting formats
 * it.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.xtpclient.ValidatedValue;

public class ValidatedValueFormatting extends DoubleCellFormatting {
	public ValidatedValueFormatting(String styleID, String columnID) {
		super(styleID, columnID);
	}

	public ValidatedValueFormatting(String styleID, String columnID, boolean defaultGroupingUsed,
			int defaultFractionMinDigits, int defaultFractionMaxDigits) {
		super(styleID, columnID, defaultGroupingUsed, defaultFractionMinDigits,
				defaultFractionMaxDigits, false, false);
	}

	public Object processValue(Object value) {
		// Other values are returned as they are, without passing through the superclass
		// formatting.
		if (!(value instanceof ValidatedValue))
			return value;
		ValidatedValue profitValue = (ValidatedValue) value;
		if (profitValue.validity == ValidatedValue.VALIDITY_NONE)
			return "";
		// The cast relies on the superclass returning a String for the inner value.
		String val = (String) super.processValue(profitValue.value);
		if (profitValue.validity == ValidatedValue.VALIDITY_PARTIAL)
			return "~" + val;
		else
			return val;
	}
}
