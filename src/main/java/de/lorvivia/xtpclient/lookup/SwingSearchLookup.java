/*
 * Search lookup that sends its request through QuoteNetHandler.doSearch instead of doLookup,
 * optionally limited to sets of exchanges and instrument types. Its ScoredInstrumentExchanges
 * result is delivered on the Swing thread.
 */
package de.lorvivia.xtpclient.lookup;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.ScoredInstrumentExchanges;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

import java.util.Set;

public class SwingSearchLookup extends SwingLookup implements SearchLookup {
    private final Set<Exchange> acceptedExchanges;
    private final Set<Instrument.Type> acceptedInstrumentTypes;

    public SwingSearchLookup(final String request) {
        // Without filters, both sets stay null and the request goes out from the superclass
        // constructor.
        super(request, 7, true);
        acceptedExchanges = null;
        acceptedInstrumentTypes = null;
    }

    public SwingSearchLookup(final String request,
                             final Set<Exchange> acceptedExchanges,
                             final Set<Instrument.Type> acceptedInstrumentTypes) {
        // The request is deferred because the superclass constructor would call the overridden
        // doRequest before the filter fields are assigned, so it would see them as null.
        super(request, 7, false);
        this.acceptedExchanges = acceptedExchanges;
        this.acceptedInstrumentTypes = acceptedInstrumentTypes;
        doRequest(request, requestType);
    }

    @Override
    protected void reallyDoRequest(String request, int requestType) {
        QuoteNetHandler.doSearch(this, request, acceptedExchanges, acceptedInstrumentTypes);
    }

    @Override
    protected void doRequest(String request, int requestType) {
        // && binds tighter than ||, so an empty non-null set of either kind makes the lookup
        // FAILED with no search sent. Null sets skip this check.
        if (acceptedExchanges != null && acceptedExchanges.isEmpty()
                || acceptedInstrumentTypes != null && acceptedInstrumentTypes.isEmpty()) {
            // don't do useless request
            setElement(null);
            return;
        }
        super.doRequest(request, requestType);
    }

    public ScoredInstrumentExchanges getScoredInstrumentExchanges() {
        return (ScoredInstrumentExchanges) element;
    }

    public Set<Exchange> getAcceptedExchanges() {
        return acceptedExchanges;
    }

    public Set<Instrument.Type> getAcceptedInstrumentTypes() {
        return acceptedInstrumentTypes;
    }
}
