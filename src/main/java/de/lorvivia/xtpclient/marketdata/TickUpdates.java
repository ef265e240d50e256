/*
 * A read-only view of one batch of market-data changes for an instrument-exchange: subscription
 * outcomes, feed status, phase, day total size, L1 ticks, incremental and snapshot L2 maps per
 * side, and whole-side clear flags.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.L2Tick;

import java.util.List;
import java.util.Map;

public interface TickUpdates {
    String getInstrumentExchangeID();

    SubscriptionCompletion<L1SubscriptionError> getL1SubscriptionCompletion();

    SubscriptionCompletion<L2SubscriptionError> getL2SubscriptionCompletion();

    boolean isFeedGone();

    boolean isFeedChanged();

    int getFeedChangedScore();

    int getFeedChangedQuality();

    boolean isFeedQuoteComplete();

    long getDayTotalSize();

    boolean isPhaseChanged();

    String getPhase();

    List<HistTick> getL1Ticks();

    /**
     * In MutableTickUpdates, a null value in this map means that MMID's entry is removed, and the
     * map itself is null when there were no changes.
     */
    Map<String, L2Tick> getL2Bid();

    Map<String, L2Tick> getL2Ask();

    boolean shouldClearL2Bid();

    boolean shouldClearL2Ask();

    Map<String, L2Tick> getL2SnapshotBid();

    Map<String, L2Tick> getL2SnapshotAsk();

    boolean isL2SnapshotComplete();
}
