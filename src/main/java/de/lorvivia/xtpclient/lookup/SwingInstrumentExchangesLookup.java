package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.InstrumentExchanges;

public class SwingInstrumentExchangesLookup extends SwingLookup implements InstrumentExchangesLookup {
    /**
     * Defaults to request type 4 and sends the request at once.
     */
    public SwingInstrumentExchangesLookup(String request) {
        super(request, 4, true);
    }
    public SwingInstrumentExchangesLookup(String request, int requestType) {
        super(request, requestType, true);
    }
    public SwingInstrumentExchangesLookup(String request, int requestType, boolean doRequest) {
        super(request, requestType, doRequest);
    }

    /**
     * Null until the lookup is FOUND.
     */
    public InstrumentExchanges getInstrumentExchanges() { return (InstrumentExchanges) element; }
}
