package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

public class SwingInstrumentLookup extends SwingLookup implements InstrumentLookup {
    public SwingInstrumentLookup(Instrument instrument) {
        super(instrument);
    }
    public SwingInstrumentLookup(String request)
    {
	// Defaults to request type LOOKUP_INSTRUMENT and sends the request at once.
	super(request, QuoteNetHandler.LOOKUP_INSTRUMENT, true);
    }

    public Instrument getInstrument() { return (Instrument) element; }
}
