/*
 * Swing-thread lookup whose element is read back as InstrumentExchanges. The constructors differ
 * only in request type and in whether the request goes out at once.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.InstrumentExchanges;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

public class SwingInstrumentExchangesLookup extends SwingLookup implements InstrumentExchangesLookup {
    /**
     * Defaults to request type LOOKUP_INSTRUMENTEXCHANGES and sends the request at once.
     */
    public SwingInstrumentExchangesLookup(String request) {
        super(request, QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES, true);
    }
    public SwingInstrumentExchangesLookup(String request, int requestType) {
        super(request, requestType, true);
    }
    public SwingInstrumentExchangesLookup(String request, int requestType, boolean doRequest) {
        super(request, requestType, doRequest);
    }

    /**
     * Returns null while LOOKING or after FAILED; a stored reply of another type makes the cast
     * throw.
     */
    public InstrumentExchanges getInstrumentExchanges() { return (InstrumentExchanges) element; }
}
