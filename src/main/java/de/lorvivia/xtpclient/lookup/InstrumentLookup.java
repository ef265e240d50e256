/*
 * Lookup whose result is read back as an Instrument.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;

public interface InstrumentLookup extends Lookup {
    public Instrument getInstrument();
}
