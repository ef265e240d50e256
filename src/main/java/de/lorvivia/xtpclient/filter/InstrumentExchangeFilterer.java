/*
 * Filter contract for deciding whether an InstrumentExchange passes, with clone narrowed to this
 * type.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.xtpclient.InstrumentExchange;

public interface InstrumentExchangeFilterer extends Filter {
	public boolean filterInstrumentExchange(InstrumentExchange instrExchange);
	
	@Override
	public InstrumentExchangeFilterer clone();
}
