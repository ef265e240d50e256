/*
 * Keeps a single current History fetched from a HistoryProvider for the chosen range and period,
 * and replaces it whenever the provider, range or period changes. Each change releases the old
 * history through the provider, moves the range start down to a period boundary and asks the
 * subclass's requestHistory for a new one. Nothing is requested until provider, range and period
 * are all non-null. Events from the held history arrive through one shared listener, which ends
 * the waiting state and forwards them to overridable hooks. The two nested subclasses differ in
 * which provider method builds the history, and the tick one also starts with a default period.
 */
package de.lorvivia.toolkit.history;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HistoryManager<T extends Hist> {

    private static final Logger logger = Logger.getLogger(HistoryManager.class.getName());

    // Our members

    protected HistoryProvider historyProvider;
    private History<T> history; // Always in absolute form.
    /**
     * The range is resolved against the provider's calendar again on each request rather than
     * being stored in resolved form.
     */
    private HistoryRange range = new AbsoluteHistoryRange(); // May be in an relative form.
    protected HistoryPeriod period = null;
    /**
     * Copied from the held history's isWaiting when that history is set, and reset to false by any
     * event from that history.
     */
    private boolean waiting = false;

    public History<T> getHistory() {
        return history;
    }

    public void setHistoryProvider(HistoryProvider historyProvider) {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("historyProvider=" + historyProvider);
        // Must run before the field is replaced, so the old history goes back to the provider that
        // issued it; a null argument therefore only detaches and requests nothing.
        unsetInstrumentExchange();
        if (historyProvider != null) {
            this.historyProvider = historyProvider;
            updateHistoryRequest();
        }
    }

    private void unsetInstrumentExchange() {
        if (historyProvider != null) {
            logger.finest("Unsetting");
            clearHistory();
            historyProvider = null;
        }

        // Note: Period is persistent so can be dealt with on set.
    }

    /**
     * Unlike clearHistory, this releases the history without calling handleHistoryCleared, so
     * subclasses get no change notification on teardown.
     */
    public void dispose() {
        if (historyProvider != null && history != null) {
            historyProvider.releaseHistory(history);
            history = null; // So we are sure we forget about it.
        }
    }

    /**
     * handleHistoryCleared fires only if a history was actually held, so repeated clears notify
     * once.
     */
    private void clearHistory() {
        if (historyProvider != null && history != null) {
            historyProvider.releaseHistory(history);
            history = null;
            handleHistoryCleared();
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * handleWaitChange runs only on a real transition such as false to true, not when the same
     * value is set again.
     */
    private void setWaiting(boolean waiting) {
        if (waiting != this.waiting) {
            this.waiting = waiting;
            handleWaitChange();
        }
    }

    public HistoryProvider getHistoryProvider() {
        return historyProvider;
    }

    public HistoryRange getRange() {
        return range;
    }

    /**
     * Unlike setPeriod, this makes no sameness check, so even the same range object drops the
     * current history and requests it again.
     */
    public void setRange(HistoryRange range) {
        this.range = range;
        clearHistory();
        updateHistoryRequest();
    }

    public HistoryPeriod getPeriod() {
        return period;
    }

    /**
     * The check below compares by identity, so an equal but distinct HistoryPeriod still clears
     * the history and issues a new request.
     */
    public void setPeriod(HistoryPeriod period) {
        // Don't spin our wheels unnecessarily.
        if (this.period == period)
            return;
        this.period = period;
        clearHistory();
        updateHistoryRequest();
    }

    public void setRangeAndPeriod(HistoryRange range, HistoryPeriod period) {
        // Don't spin our wheels unnecessarily.
        if (this.range == range && this.period == period)
            return;
        this.range = range;
        this.period = period;
        clearHistory();
        updateHistoryRequest();
    }

    /**
     * The same listener instance is added to each history the manager takes, so events from
     * histories that are no longer current can still arrive; the identity check below drops them.
     */
    private HistoryListener<Hist> historyListener = new HistoryListener<Hist>() {
        @Override
        public void historyChanged(History<?> which, HistoryChange what, int deletePos, int deleteLen, int addPos,
                int addLen) {
            if (logger.isLoggable(Level.FINE)) {
                if (history != which)
                    logger.fine(
                            "Received change not for our history (presumably for an old one). Our history: " + history);
                logger.fine("which=" + which + ", what=" + what + ", deletePos=" + deletePos + ", deleteLen="
                        + deleteLen + ", addPos=" + addPos + ", addLen=" + addLen);
            }

            if (history == null) {
                return;
            }

            // Ignore changes of histories other than the current one.
            if (which != history)
                return;

            // Any event for the current history ends the waiting state, including kinds the switch
            // does not handle.
            setWaiting(false);

            switch (what) {
                case COMPLETED:
                    handleHistoryCompleted();
                    break;

                case EXTENDED:
                    handleHistoryExtended();
                    break;

                case UPDATED:
                    handleHistoryUpdated();
                    break;
            }
            return;

        }
    };

    /**
     * The previous history is detached and released before the new one is stored; waiting is then
     * copied from the new history, so a null history never leaves the manager waiting.
     */
    private void setHistory(History<T> history) {
        if (this.history != null) {
            this.history.removeListener(historyListener);
            historyProvider.releaseHistory(this.history);
        }
        this.history = history;
        if (history != null)
            history.addListener(historyListener);
        setWaiting(history == null ? false : history.isWaiting());
    }

    /**
     * Works on a clone, so the provider's own calendar is not changed. A start of NOW is left as
     * it is; otherwise the start moves down to the period boundary, e.g. with a 1 HOUR period a
     * start of 10:37:12 becomes 10:00:00.000 while the end is kept. A TICK period leaves the start
     * unchanged, so the resolved range comes back as is.
     */
    private AbsoluteHistoryRange clearRange(HistoryRange range, HistoryPeriod period) {
        // First, resolve the range to an absolute one.
        Calendar calendar = (Calendar) historyProvider.getCalendar().clone();
        AbsoluteHistoryRange absRange = range.resolveAbsolute(calendar);
        if (absRange.isStartNow())
            return absRange;
        long newTime = period.getStartTime(calendar, absRange.getStart().getTime());
        if (newTime == absRange.getStart().getTime())
            return absRange; // We already are clear
        return new AbsoluteHistoryRange(new HistoryMarker(newTime), absRange.getEnd());
    }

    /**
     * Returns silently while provider, range or period is missing, so the setters may be called in
     * any order and the request goes out once the last of the three is set.
     */
    private void updateHistoryRequest() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("historyProvider=" + historyProvider + ", range=" + range + ", period=" + period);
        }

        if (historyProvider == null)
            return;

        if (range == null)
            return;

        if (period == null)
            return;

        AbsoluteHistoryRange requestRange = clearRange(range, period);

        // If the held history already has this range and period, it is kept and a NOTHING event is
        // fired on it; otherwise the aligned range is requested and the result replaces the held
        // history.
        if (history != null && range.equals(history.getRange()) && period.equals(history.getPeriod())) {
            logger.finest("Range is unchanged.");
            // Need to let our listeners know we calmed down.
            history.fireHistChanged(HistoryListener.HistoryChange.NOTHING, 0, 0, 0, 0);
        } else {
            setHistory(requestHistory(period, requestRange));
        }
    }

    /**
     * Called only from updateHistoryRequest, with a non-null period and a range whose start is
     * aligned to the period unless it is NOW. A null result leaves no history and waiting false.
     */
    public abstract History<T> requestHistory(HistoryPeriod period, AbsoluteHistoryRange range);

    /**
     * Each of the four event hooks defaults to handleHistoryChanged, which does nothing, so a
     * subclass can override either that single catch-all or the individual hooks.
     */
    protected void handleHistoryCompleted() {
        handleHistoryChanged();
    }

    protected void handleHistoryCleared() {
        handleHistoryChanged();
    }

    protected void handleHistoryExtended() {
        handleHistoryChanged();
    }

    protected void handleHistoryUpdated() {
        handleHistoryChanged();
    }

    protected void handleHistoryChanged() {
    }

    protected void handleWaitChange() {
    }

    public void quoteDisconnected() {
    }

    public static class AggregateHistoryManager extends HistoryManager<HistAggregate> {

        @Override
        public History<HistAggregate> requestHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
            return historyProvider.requestAggregateHistory(period, range);
        }
    }

    public static class TickHistoryManager extends HistoryManager<HistTick> {
        /**
         * Starts the tick manager with a TICK period that holds the mask of four tick types, so
         * setting a provider alone is enough to trigger the first request.
         */
        public TickHistoryManager() {
            // Tick history without any flags is nothing, which would be quite useless.
            period = new HistoryPeriod(EnumSet.of(HistTick.Type.LAST, HistTick.Type.BID, HistTick.Type.ASK, HistTick.Type.IND));
        }

        @Override
        public History<HistTick> requestHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
            return historyProvider.requestTickHistory(period, range);
        }
    }

}
