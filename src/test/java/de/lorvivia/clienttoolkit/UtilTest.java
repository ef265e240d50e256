package de.lorvivia.clienttoolkit;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormatSymbols;

import org.junit.Test;

public class UtilTest {
	/**
	 * Prices show at least 2 and at most 6 fraction digits, rounded half-even beyond that.
	 */
	@Test
	public void pricesShowTwoToSixFractionDigits() {
		// Expectations use the default locale's separator, so the test passes under any locale.
		char sep = new DecimalFormatSymbols().getDecimalSeparator();
		assertEquals("12" + sep + "00", Util.formatPrice(12));
		assertEquals("1" + sep + "50", Util.formatPrice(1.5));
		assertEquals("0" + sep + "1234", Util.formatPrice(0.1234));
		// Beyond six digits it rounds: 1.23456789 gives 1.234568.
		assertEquals("1" + sep + "234568", Util.formatPrice(1.23456789));
	}
}
