/*
 * Lookup whose result is read back as an InstrumentExchanges object.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.InstrumentExchanges;

public interface InstrumentExchangesLookup extends Lookup {
    public InstrumentExchanges getInstrumentExchanges();
}
