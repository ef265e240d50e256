/*
 * Defines a market-data source that can send L2 snapshot requests, move an instrument-exchange
 * subscription from one requested level to another, and create a per-instrument history provider.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.HistProvider;
import de.lorvivia.xtpclient.InstrumentExchange;

public interface MDProvider {
    void requestL2Snapshot(InstrumentExchange instrumentExchange);

    boolean requestSubscription(InstrumentExchange instrumentExchange,
                                SubscriptionLevel oldRequestedLevel,
                                SubscriptionLevel newRequestedLevel,
                                boolean highPriority);

    HistProvider createHistProvider(InstrumentExchange instrumentExchange);
}
