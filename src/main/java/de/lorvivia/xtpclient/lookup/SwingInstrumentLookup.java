package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;

public class SwingInstrumentLookup extends SwingLookup implements InstrumentLookup {
    public SwingInstrumentLookup(Instrument instrument) {
        super(instrument);
    }
    public SwingInstrumentLookup(String request)
    {
	// Defaults to request type 1 and sends the request at once.
	super(request, 1, true);
    }

    public Instrument getInstrument() { return (Instrument) element; }
}
