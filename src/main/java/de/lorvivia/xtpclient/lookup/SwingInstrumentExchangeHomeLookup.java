package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

/**
 * Like SwingInstrumentExchangeLookup, but requests the home InstrumentExchange of an instrument.
 * getID() returns the ID of the found instrument.
 */
public class SwingInstrumentExchangeHomeLookup extends SwingInstrumentExchangeLookup {
    public SwingInstrumentExchangeHomeLookup(Instrument instrument) {
	this(instrument.getID());
    }
    public SwingInstrumentExchangeHomeLookup(String request) {
        // Request type LOOKUP_INSTRUMENTEXCHANGE_HOME is sent immediately; the reply becomes the element.
        super(request, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE_HOME, true);
    }
    /**
     * Once found, the ID is the instrument's rather than the request string.
     */
    public synchronized String getID() {
	final InstrumentExchange instrumentExchange = getInstrumentExchange();
	if (instrumentExchange != null) return instrumentExchange.getInstrument().getID();
	else return super.getID();
    }
}
