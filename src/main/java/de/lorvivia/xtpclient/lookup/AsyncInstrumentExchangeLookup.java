/*
 * Instrument-exchange lookup that sends its request at once and applies the reply on whichever
 * thread delivers it, with no hand-off to Swing.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

public class AsyncInstrumentExchangeLookup extends AbstractLookup implements InstrumentExchangeLookup {
    public AsyncInstrumentExchangeLookup(Instrument instrument, Exchange exchange)
    {
	// The request is the instrument ID and the exchange ID joined by a dot.
	this(instrument.getID() + "." + exchange.getID());
    }
    public AsyncInstrumentExchangeLookup(String request)
    {
	super(request, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE, true);
    }

    protected void handleEvent(LookupEvent lookupEvent)
    {
	// Any reply that is not an InstrumentExchange, including null, makes the lookup FAILED.
	if (lookupEvent.getReply() instanceof InstrumentExchange) setElement(lookupEvent.getReply());
	else setElement(null);
    }

    public synchronized InstrumentExchange getInstrumentExchange() { return (InstrumentExchange) element; }

    public Instrument getInstrument()
    {
	if (element == null) return null;
	return ((InstrumentExchange) element).getInstrument();
    }
}
