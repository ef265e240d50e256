/*
 * Implements MDProvider by delegating every request to static QuoteNetHandler calls. Subscription
 * changes are computed from the old and new requested levels, so only the difference goes out to
 * the network. History requests go through a small per-instrument provider that draws a fresh
 * request ID for each call. A single shared instance is exposed, and it holds no state.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistProvider;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.net.QuoteNetHandler;

public class QSMDProvider implements MDProvider {
    /**
     * Shared instance; the class keeps no fields, so one instance serves all callers.
     */
    public static final QSMDProvider INSTANCE = new QSMDProvider();

    /**
     * Binds one instrument-exchange to history requests; each call draws a new ID from
     * QuoteNetHandler.
     */
    public static class QSHistProvider implements HistProvider {
        public final InstrumentExchange instrumentExchange;

        public QSHistProvider(InstrumentExchange instrumentExchange) {
            this.instrumentExchange = instrumentExchange;
        }

        @Override
        public int requestHistTicks(HistRecipient<? super HistTick> recipient, HistoryPeriod period, AbsoluteHistoryRange range) {
            // The same ID is passed to the network request and returned to the caller, who can use
            // it to tell apart the results of several requests.
            Integer requestID = QuoteNetHandler.getNextRequestID();
            QuoteNetHandler.requestTickHistory(recipient, requestID, instrumentExchange, period, range);
            return requestID;
        }

        @Override
        public int requestHistAggregates(HistRecipient<? super HistAggregate> recipient, HistoryPeriod period, AbsoluteHistoryRange range) {
            Integer requestID = QuoteNetHandler.getNextRequestID();
            QuoteNetHandler.requestAggregateHistory(recipient, requestID, instrumentExchange, period, range);
            return requestID;
        }
    }

    @Override
    public void requestL2Snapshot(InstrumentExchange instrumentExchange) {
        QuoteNetHandler.requestL2Snapshot(instrumentExchange);
    }

    @Override
    public boolean requestSubscription(InstrumentExchange instrumentExchange,
                                SubscriptionLevel oldRequestedLevel,
                                SubscriptionLevel newRequestedLevel,
                                boolean highPriority)
    {
        // Sends only the transition. For example, NONE to L2 subscribes L1 and then L2, L1 to L2
        // adds only L2, and L2 to L1 removes only L2, while L2 to NONE calls only unsubscribeL1.
        // Equal levels send nothing, and a null level throws NullPointerException at the switch.
        switch (oldRequestedLevel) {
        case NONE:
            switch (newRequestedLevel) {
            case NONE:
                break;
            case L1:
                // highPriority is used only here and at the NONE to L2 step, where an L1
                // subscription is newly made.
                QuoteNetHandler.subscribeL1(instrumentExchange.getInstrument().getID(),
                                            instrumentExchange.getExchange().getID(),
                                            highPriority);
                break;
            case L2:
                QuoteNetHandler.subscribeL1(instrumentExchange.getInstrument().getID(),
                                            instrumentExchange.getExchange().getID(),
                                            highPriority);
                QuoteNetHandler.subscribeL2(instrumentExchange.getInstrument().getID(),
                                            instrumentExchange.getExchange().getID());
                break;
            }
            break;
        case L1:
            switch (newRequestedLevel) {
            case NONE:
                QuoteNetHandler.unsubscribeL1(instrumentExchange.getInstrument().getID(),
                                              instrumentExchange.getExchange().getID());
                break;
            case L1:
                break;
            case L2:
                QuoteNetHandler.subscribeL2(instrumentExchange.getInstrument().getID(),
                                            instrumentExchange.getExchange().getID());
                break;
            }
            break;
        case L2:
            switch (newRequestedLevel) {
            case NONE:
                QuoteNetHandler.unsubscribeL1(instrumentExchange.getInstrument().getID(),
                                              instrumentExchange.getExchange().getID());
                break;
            case L2:
                break;
            case L1:
                QuoteNetHandler.unsubscribeL2(instrumentExchange.getInstrument().getID(),
                                              instrumentExchange.getExchange().getID());
                break;
            }
            break;
        }
        // Returns true on every path, whatever the levels were.
        return true;
    }

    @Override
    public HistProvider createHistProvider(InstrumentExchange instrumentExchange) {
        return new QSHistProvider(instrumentExchange);
    }
}
