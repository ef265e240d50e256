/*
 * Lookup result listing every pair found for one search text; that text is the list's ID and
 * symbol, which the picker compares with its current symbol.
 */
package de.lorvivia.xtpclient;

import java.util.ArrayList;

/**
 * Holds all Exchanges available for one Instrument
 */
public class InstrumentExchanges extends ArrayList<InstrumentExchange> implements LookupElement {
	private String search;
	
	public InstrumentExchanges(String search) {
		this.search = search;
	}
	
	@Override
	public String getID() {
		return search;
	}

	@Override
	public String getSymbol() {
		return search;
	}
}
