/*
 * Swing-thread lookup whose element is an InstrumentExchange. It can be built from a ready result,
 * from an instrument-and-exchange pair, or from a request string with an optional request type.
 * wrap adapts any InstrumentExchangeLookup to this class.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.logging.Logger;

public class SwingInstrumentExchangeLookup extends SwingLookup implements InstrumentExchangeLookup {
    private static final Logger logger = Logger.getLogger(SwingInstrumentExchangeLookup.class.getName());

    /**
     * Converts an InstrumentExchangeLookup to a SwingInstrumentExchangeLookup if possible.
     *
     * @param instrumentExchangeLookup to convert
     * @return SwingInstrumentExchangeLookup or null if instrumentExchangeLookup couldn't get converted
     */
    public static SwingInstrumentExchangeLookup wrap(InstrumentExchangeLookup instrumentExchangeLookup) {
        // The checks run in order. An object that is already this class is returned as is.
        // Otherwise a finished result is copied into a new lookup that is FOUND at once and has no
        // request. Otherwise an AbstractLookup's request and type are sent again as a fresh
        // request, even if the original failed.
        if (instrumentExchangeLookup instanceof SwingInstrumentExchangeLookup) {
            return (SwingInstrumentExchangeLookup) instrumentExchangeLookup;
        } else if (instrumentExchangeLookup.getInstrumentExchange() != null) {
            return new SwingInstrumentExchangeLookup(instrumentExchangeLookup.getInstrumentExchange());
        } else if (instrumentExchangeLookup instanceof AbstractLookup) {
            final AbstractLookup abstractLookup = (AbstractLookup) instrumentExchangeLookup;
            return new SwingInstrumentExchangeLookup(abstractLookup.getRequest(), abstractLookup.getRequestType());
        } else {
            logger.warning("Unable to wrap InstrumentExchangeLookup " + instrumentExchangeLookup);
            return null;
        }
    }

    public SwingInstrumentExchangeLookup(InstrumentExchange instrumentExchange) {
        super(instrumentExchange);
    }
    public SwingInstrumentExchangeLookup(Instrument instrument, Exchange exchange)
    {
	// The instrument ID and exchange ID are joined with a dot and sent as
	// LOOKUP_INSTRUMENTEXCHANGE through the string constructor.
	this(instrument.getID() + "." + exchange.getID());
    }
    public SwingInstrumentExchangeLookup(String request)
    {
	super(request, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGE, true);
    }
    public SwingInstrumentExchangeLookup(String request, int requestType) {
        super(request, requestType, true);
    }
    public SwingInstrumentExchangeLookup(String request, int requestType, boolean doRequest) {
        super(request, requestType, doRequest);
    }

    /**
     * The cast throws ClassCastException if a reply of another type was stored; null stays null.
     */
    public InstrumentExchange getInstrumentExchange() { return (InstrumentExchange) element; }

    public Instrument getInstrument()
    {
	if (element == null) return null;
	return ((InstrumentExchange) element).getInstrument();
    }
}
