package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic base class for an implementation of {@link FeedableHistory}.
 * 
 * It leaves one method open to concrete subclasses ({@link #add(History, Hist, TickDate)}.
 * 
 * @param <ACCEPTS> The type of historical data this history accepts.
 * @param <PROVIDES> The type of historical data this history provides.
 */
public abstract class AbstractHistory<ACCEPTS extends Hist, PROVIDES extends ACCEPTS>
        implements FeedableHistory<ACCEPTS, PROVIDES>, HistoryListener<ACCEPTS> {
    private final static Logger logger = Logger.getLogger(AbstractHistory.class.getName());

    /**
     * The calendar used.
     */
    protected final Calendar calendar;

    /**
     * The request id. Reset to zero when the request is completed.
     */
    protected int requestid = 0;

    /**
     * We are waiting for this many histories.
     * 
     * <p>
     *     Incremented by {@link #addSource(History)}.
     * </p>
     * <p>
     *     Decremented by received completed events of sources.
     * </p>
     */
    protected int waiting = 0;

    /**
     * The period.
     */
    protected final HistoryPeriod period;

    /**
     * The range, may not change.
     */
    protected final AbsoluteHistoryRange range;

    /**
     * THe sources feeding into this.
     */
    protected final List<History<? extends ACCEPTS>> sources = new Vector<History<? extends ACCEPTS>>();

    /**
     * The listeners.
     */
    protected final List<HistoryListener<? super PROVIDES>> listeners = new Vector<HistoryListener<? super PROVIDES>>();

    /**
     * 
     * @param calendar
     * @param period
     * @param range
     */
    public AbstractHistory(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range) {
        // The calendar is cloned so later changes by the caller cannot shift period boundaries
        // here.
        this.calendar = (Calendar)calendar.clone();
        this.period = period;
        this.range = range;
    }

    /**
     * The period, as passed at creation.
     * 
     * @return Period of this hist.
     */
    public HistoryPeriod getPeriod() {
        return this.period;
    }

    /**
     * Range after which this history is complete.
     * 
     * @return The range.
     */
    public AbsoluteHistoryRange getRange() {
        return this.range;
    }

    /**
     * Returns the identity hash code.
     * 
     * @return The ID
     */
    protected String debugGetID() {
        return Integer.toString(System.identityHashCode(this));
    }

    /**
     * Add a source for data to process.
     * Must be called before any data must be processed.
     *
     * @param source the source.
     */
    public void addSource(History<? extends ACCEPTS> source) {
        synchronized (sources) {
            if (this.sources.contains(source)) {
                logger.warning("[" + debugGetID() + "] Attempting to add already existing source: " + source);
                return;
            }
            this.sources.add(source);
            source.addListener(this);
            // Only a source with an outstanding request (nonzero id) is awaited. A source that has
            // already finished adds nothing to waiting.
            boolean wait = source.getRequestID() != 0;
            if (wait) {
                waiting++;
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("[" + debugGetID() + "] Added source: " + source + ", wait=" + wait + ", new waiting=" + waiting);
            }
        }
    }

    public void addListener(HistoryListener<? super PROVIDES> listener) {
        // Listeners are matched by identity, not equals, so a listener can be registered only
        // once.
        for (int c = 0; c < this.listeners.size(); c++) {
            if (this.listeners.get(c) == listener) {
                return;
            }
        }
        this.listeners.add(listener);
    }

    public void removeListener(HistoryListener<? super PROVIDES> listener) {
        // Removing at index c shifts the next element into c, which is then skipped. This works
        // because addListener never stores duplicates.
        for (int c = 0; c < this.listeners.size(); c++) {
            if (this.listeners.get(c) == listener) {
                this.listeners.remove(c);
            }
        }
    }

    /**
     * Notifies all listeners.
     *
     * @param what what happened.
     * @param deletepos what was replaced/deleted.
     * @param deletelen how much was replaced/deleted.
     * @param addpos what is new.
     * @param addlen how much data is new.
     */
    public void fireHistChanged(HistoryChange what, int deletepos, int deletelen, int addpos, int addlen) {
        // A copy is iterated so listeners can add or remove themselves while being notified.
        List<HistoryListener<? super PROVIDES>> listenerscopy = new ArrayList<HistoryListener<? super PROVIDES>>(this.listeners);
        for (HistoryListener<? super PROVIDES> listener: listenerscopy) {
            listener.historyChanged(this, what, deletepos, deletelen, addpos, addlen);
        }
    }

    /**
     * The request is finished, successfully or not.
     * Reset the requestid and report completed.
     */
    public void completed() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("[" + debugGetID() + "] requestid=" + this.requestid + " waiting=" + this.waiting);
        }
        // Clearing the id before firing matters: appendHistAggregate checks requestid == 0 to
        // decide whether to fire EXTENDED/UPDATED events.
        this.requestid = 0;
        fireHistChanged(HistoryChange.COMPLETED, 0, 0, 0, 0);
    }

    /**
     * Called after we got a complete event from our last waited-for source.
     * Leeches the data of all sources and reports completed.
     */
    public void complete() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("[" + debugGetID() + "] Complete");
        }
        leechSources();
        fireHistChanged(HistoryChange.COMPLETED, 0, 0, 0, 0);
    }

    public int getRequestID() {
        return this.requestid;
    }

    /**
     * Prints a set with all sources.
     * 
     * @return A set with all sources as string.
     */
    public String sourcesToString() {
        StringBuilder result = new StringBuilder("{");
        synchronized (this.sources) {
            boolean first = true;
            for (History<? extends ACCEPTS> s : this.sources) {
                if (!first) {
                    result.append(", ");
                } else {
                    first = false;
                }
                result.append(s.toString());
            }
        }
        return result.append("}").toString();
    }

    /**
     * Prints this hist with requestid, waiting, period, range, size, sourcesToString().
     * 
     * @return A description of this.
     */
    @Override
    public String toString() {
        return "[" + this.getClass().getName() + "@" + System.identityHashCode(this) + ": requestid=" + this.requestid
                + " waiting=" + this.waiting + " period=" + this.period
                + " range=" + this.range
                + " size=" + this.size()
                + " sources=" + sourcesToString()
                + "]";
    }

    /**
     * All sources added by {@link #addSource(History)}.
     *
     * @return the sources.
     */
    public List<History<? extends ACCEPTS>> getSources() {
        return this.sources;
    }

    /**
     * Something received as reply to one request.
     * <p>
     *     With hists
     * </p>
     * <p>
     *     With id and error
     * </p>
     * 
     * @param id The receiveid provided by the caller,
     * @param reply the complete reply.
     */
    public void histReceived(Integer id, HistReply<? extends PROVIDES> reply) {
        if (reply.isError()) {
            logger.info("[" + debugGetID() + "] id=" + id + ", reply=" + reply);
            // An error reply ends the request just like a normal one. Any hist still held back is
            // not flushed.
            completed();
            return;
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("[" + debugGetID() + "] id=" + id + ", reply=" + reply);
        }
        for (PROVIDES hist : reply.hists) {
            processHist(hist, -1);
        }
        // The final call with a null hist flushes the held-back hist, using lastTime as its
        // inclusive end.
        processHist(null, reply.lastTime);
    }

    /**
     * Handles hist received to extend this history.
     * <p>
     *     Each hist is held back until the next one arrives, so the last one
     *     can be added together with the end.
     * </p>
     * <p>
     *     end != -1: this is the last call for this reply, fire completed.
     * </p>
     *
     * @param hist the hist received, or null.
     * @param end if -1 there is no end marked, otherwise the end time of the reply.
     */
    private void processHist(PROVIDES hist, long end) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("[" + debugGetID() + "] hist=" + hist + ", end=" + end);
        }
        if (this.delayedReceivedHist != null) {
            Hist.Acc acc = add(null, delayedReceivedHist, 
                    (hist == null && end != -1 && end != 0)
                        ? new TickDate(end)
                        : null);
            if (acc.ignored && logger.isLoggable(Level.FINER)) {
                logger.finer("[" + debugGetID() + "]  hist=" + hist + ", end=" + end + ", acc=" + acc);
            }
            this.delayedReceivedHist = null;
        }

        if (end != -1) {
            if (hist != null) {
                Hist.Acc acc = add(null, hist, (end == 0) ? null : new TickDate(end));
                if (acc.ignored && logger.isLoggable(Level.FINER)) {
                    logger.finer("[" + debugGetID() + "] acc=" + acc);
                }
            }
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("[" + debugGetID() + "] History request fulfilled");
            }
            completed();
        } else {
            this.delayedReceivedHist = hist;
        }
    }

    /**
     * One of the sources changed.
     *
     * Only the COMPLETED and EXTENDED changes are handled.
     *
     * @param which (maybe partial) histdata.
     * @param what happened.
     * @param deletepos what is replaced/deleted.
     * @param deletelen how much data is replaced/deleted.
     * @param addpos what was added.
     * @param addlen how much data is added.
     */
    public void historyChanged(History<? extends ACCEPTS> which, HistoryChange what, int deletepos, int deletelen, int addpos, int addlen) {
        switch(what) {

            case COMPLETED:
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("[" + debugGetID() + "] HISTORYCHANGED_COMPLETE: " + System.identityHashCode(which) + ", old waiting=" + this.waiting);
                }
                // The complete() call happens before waiting is decremented, so waiting is still 1
                // while sources are leeched. This stops appendHistAggregate from firing per-entry
                // events during the leech. A COMPLETED event that arrives while no source is
                // awaited leaves waiting at zero.
                if (this.waiting == 1) {
                    complete();
                }
                if (this.waiting > 0) {
                    this.waiting--;
                }
                break;

            case EXTENDED:
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("[" + debugGetID() + "] HISTORYCHANGED_EXTENDED requestid=" + this.requestid + ", waiting=" + this.waiting);
                }
                // Only append the latest entry once no source is awaited any more.
                if (this.waiting == 0) {
                    // Only the newest entry of the source is taken, so this assumes EXTENDED
                    // always reports exactly one appended entry.
                    ACCEPTS newHist = which.get(which.size() - 1);
                    Hist.Acc acc = add(which, newHist, null);
                    if (acc.ignored && logger.isLoggable(Level.FINER)) {
                        logger.finer("[" + debugGetID() + "] which=" + which +  ", newHist=" + newHist + ", acc=" + acc);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * This hist is cached.
     */
    boolean cached = false;

    /**
     * Is is cached?
     *
     * @return cached or not.
     */
    public boolean isCached() {
        return this.cached;
    }

    /**
     * Set cached flag.
     *
     * @param cached set it to cached.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Returns true if we still expect one or more data.
     * 
     * @return waiting not zero.
     */
    public boolean isWaiting() {
        return this.waiting != 0;
    }

    /**
     * Leech all existing data from all sources.
     */
    protected void leechSources() {
        synchronized (this.sources) {
            Iterator<History<? extends ACCEPTS>> it = this.sources.iterator();
            while (it.hasNext()) {
                History<? extends ACCEPTS> source = it.next();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("[" + debugGetID() + "] Leeching from source: " + source);
                }
                // Sources with a fixed end are detached because they will send no further changes.
                // Open-ended sources stay attached so live EXTENDED events keep arriving.
                if (!source.getRange().isEndNow()) {
                    // This source can not change, so not interested in it.
                    source.removeListener(this);
                }
                for (int j = 0; j < source.size(); j++) {
                    ACCEPTS hi = source.get(j);
                    Hist.Acc acc = add(source, hi, null);
                    if (acc.ignored && logger.isLoggable(Level.FINER)) {
                        logger.finer("[" + debugGetID() + "] source=" + source + ", hist=" + hi + ", acc=" + acc);
                    }
                    // Entries are in time order, so once one is past our end, all later ones are
                    // too.
                    if (acc == Hist.Acc.PASTEND) {
                        break;
                    }
                }
            }
        }
    }

    public void setRequestID(int requestID) {
        this.requestid = requestID;
    }

    /**
     * Adds a hist received from source, with inclusive end marker.
     * Do processing of new hist here.
     *
     * @param source if not null, the source the hist received from.
     * @param hist the hist.
     * @param histEndMarker if not null: inclusive end.
     * @return Result of the accumulation.
     */
    public abstract Hist.Acc add(History<? extends ACCEPTS> source, ACCEPTS hist, TickDate histEndMarker);

    private ACCEPTS delayedReceivedHist;
}
