/*
 * Holds an instrument together with an optional chosen exchange and a default exchange to fall
 * back on. The default is the instrument's home exchange unless another is given. The nested
 * stringifier adapts any exchange stringifier to this type by converting to the exchange in
 * effect. The two constants apply it to Exchange's name-or-empty and symbol stringifiers.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.stringifier.DelegatingStringifier;
import de.lorvivia.xtpclient.stringifier.Stringifier;

public class SelectableExchange {

	public static class ExchangeStringifier
			extends DelegatingStringifier<SelectableExchange, Exchange> {

		public ExchangeStringifier(Stringifier<Exchange> delegate) {
			super(delegate);
		}

		@Override
		public Exchange convert(SelectableExchange from) {
			return from.getSelectedExchange();
		}

	}

	public static final Stringifier<SelectableExchange> EXCHANGE_NAME_OR_EMPTY_STRINGIFIER = new ExchangeStringifier(
			Exchange.NAME_OR_EMPTY_STRINGIFIER);

	public static final Stringifier<SelectableExchange> EXCHANGE_SYMBOL_STRINGIFIER = new ExchangeStringifier(
			Exchange.SYMBOL_STRINGIFIER);

	/**
	 * Null in gives null out. Otherwise the default is the instrument's home exchange and the
	 * selection is the pair's exchange.
	 */
	public static SelectableExchange create(InstrumentExchange instrumentExchange) {
		if (instrumentExchange == null)
			return null;
		return new SelectableExchange(instrumentExchange.getInstrument(), instrumentExchange
				.getInstrument().getHomeExchange(), instrumentExchange.getExchange());
	}

	private final Instrument instrument;
	private final Exchange defaultExchange;
	private final Exchange selectedExchange;

	public SelectableExchange(Instrument inst, Exchange def, Exchange selected) {
		// The instrument is required, because the default falls back to its home exchange.
		if (inst == null)
			throw new NullPointerException("instrument");
		instrument = inst;
		// A null default is replaced by the instrument's home exchange, so defaultExchange is null
		// only if that home exchange is.
		defaultExchange = def == null ? inst.getHomeExchange() : def;
		selectedExchange = selected;
	}

	/**
	 * The exchange in effect: the selection if one was given, else the default.
	 */
	public Exchange getSelectedExchange() {
		if (selectedExchange == null)
			return defaultExchange;
		return selectedExchange;
	}

	/**
	 * True only when no exchange was selected. A selection equal to the home exchange still
	 * returns false.
	 */
	public boolean isHomeExchange() {
		return selectedExchange == null;
	}

	public Instrument getInstrument() {
		return instrument;
	}

}
