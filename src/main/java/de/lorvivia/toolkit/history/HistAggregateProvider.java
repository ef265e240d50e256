package de.lorvivia.toolkit.history;

/**
 * Interface for objects capable of providing historical prices
 * aggregated over a time period (such as OHLC).
 *
 */
public interface HistAggregateProvider {
    /**
     * Sends a request for historical aggregates.
     *
     * @param recipient the recipient for the replies.
     * @param period the period.
     * @param range the range.
     * @return The id of this request.
     */
    public int requestHistAggregates(HistRecipient<? super HistAggregate> recipient, HistoryPeriod period, AbsoluteHistoryRange range);

}
