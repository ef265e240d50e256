/*
 * A double value for a cell that carries the currency and price factor along with it, so
 * formatters can read them while tables sort and convert it like any other Number. Values are
 * ordered by value, then by price factor, then by currency, with a null currency first.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.marketdata.Ticker;

public class ExtendedNumber extends Number implements Comparable<ExtendedNumber> {

	public final double value;
	public final String currency;
	public final double priceFactor;


	public ExtendedNumber(double value, Ticker ticker) {
		this(value, ticker.getInstrumentExchange());
	}

	public ExtendedNumber(double value, InstrumentExchange instrumentExchange) {
		this(value, instrumentExchange.getCurrency(), instrumentExchange.getInstrument().getPriceFactor());
	}

	public ExtendedNumber(double value, String currency, double priceFactor) {
		this.value = value;
		this.currency = currency;
		this.priceFactor = priceFactor;
	}

	@Override
	public int compareTo(ExtendedNumber o) {
		if (value < o.value)
			return -1;
		else if (value > o.value)
			return 1;
		if (priceFactor < o.priceFactor)
			return -1;
		else if (priceFactor > o.priceFactor)
			return 1;
		// The reference check covers both-null and same-instance cases. Equal strings held in
		// distinct objects fall through to compareTo, which returns 0.
		if (currency == o.currency)
			return 0;
		if (currency == null)
			return -1;
		else if (o.currency == null)
			return 1;
		return currency.compareTo(o.currency);
	}

	@Override
	public int intValue() {
		// Narrowing casts truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
		return (int)value;
	}

	@Override
	public long longValue() {
		return (long)value;
	}

	@Override
	public float floatValue() {
		return (float)value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

}
