/*
 * Lookup exposing a found InstrumentExchange together with its Instrument, restating
 * InstrumentLookup's getInstrument.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;

public interface InstrumentExchangeLookup extends InstrumentLookup {
    public InstrumentExchange getInstrumentExchange();
    public Instrument getInstrument();
}
