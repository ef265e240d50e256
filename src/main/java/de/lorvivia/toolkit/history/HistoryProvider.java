/*
 * Builds tick or aggregate histories for a period and an absolute range, takes them back through
 * releaseHistory, and supplies the Calendar that range resolution clones.
 */
package de.lorvivia.toolkit.history;

import java.util.Calendar;

public interface HistoryProvider {

    History<HistTick> requestTickHistory(HistoryPeriod tickPeriod, AbsoluteHistoryRange range);

    History<HistAggregate> requestAggregateHistory(HistoryPeriod period, AbsoluteHistoryRange range);

    void releaseHistory(History<?> history);

    Calendar getCalendar();
}
