package de.lorvivia.clienttoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.swing.JFormattedTextField;

import org.junit.Test;

public class UtilTest {
	/**
	 * Prices show at least 2 and at most 6 fraction digits, rounded half-even beyond that.
	 */
	@Test
	public void pricesShowTwoToSixFractionDigits() {
		char sep = new DecimalFormatSymbols().getDecimalSeparator();
		assertEquals("12" + sep + "00", Util.formatPrice(12));
		assertEquals("1" + sep + "50", Util.formatPrice(1.5));
		assertEquals("0" + sep + "1234", Util.formatPrice(0.1234));
		assertEquals("1" + sep + "234568", Util.formatPrice(1.23456789));
	}

	/**
	 * The number field's formatter reads blank text as zero and refuses text that is no number with
	 * a ParseException, which the field and the order spinners' auto commit handle.
	 */
	@Test
	public void numericFormatterRefusesTextThatIsNoNumber() throws Exception {
		JFormattedTextField.AbstractFormatter formatter = new NumericFormatter(Integer.class);
		assertEquals(Integer.valueOf(0), formatter.stringToValue(""));
		try {
			formatter.stringToValue("x");
			fail();
		} catch (ParseException expected) {
		}
	}
}
