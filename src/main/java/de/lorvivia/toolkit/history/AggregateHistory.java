package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * A history of {@link HistAggregate}.
 *
 * Can be feed with HistAggregate or live market data.
 *
 */
public class AggregateHistory extends AbstractHistory<Hist, HistAggregate> {
	private final static Logger logger = Logger.getLogger(AggregateHistory.class.getName());

	/**
	 * The list of aggregates.
	 */
	protected final List<HistAggregate> entries;

    /**
     * The last entry added.
     */
    private HistAggregate lastHist;

    /**
     * Inclusive end of last added hist, only set if defined.
     */
    private TickDate lastTickDate;	
	
	/**
	 * Creates a history which will provide historic
	 * aggregates from histories feeding into it.
	 * <p>
	 * Add sources via {@link #addSource(History)}
	 * </p>
	 * 
	 * @param calendar the prototype of the calendar we use.
	 * @param period the period.
	 * @param range the range. 
	 */
    public AggregateHistory(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range) {
        super(calendar, period, range);
        this.entries = new Vector<HistAggregate>();
    }

    /**
     * Appends this hist aggregate to the internal list.
     *
     * @param newAgg new aggregate to append.
     * @param newAggLastTickDate inclusive last tickdate.
     */
    private void appendHistAggregate(HistAggregate newAgg, TickDate newAggLastTickDate) {
        lastHist = newAgg;
        this.entries.add(newAgg);
        lastTickDate = newAggLastTickDate;
        if ((this.waiting == 0) && (requestid == 0)) {
	        // The addpos is size - 1, where the new entry sits.
	        fireHistChanged(HistoryChange.EXTENDED, 0, 0, this.entries.size() - 1, 1);
        }
    }

    /**
     * Replaces last aggregate.
     *
     * @param newAgg new aggregate to append.
     * @param newAggLastTickDate inclusive last tickdate.
     */
    private void replaceLastHist(HistAggregate newAgg, TickDate newAggLastTickDate) {
        lastHist = newAgg;
        this.entries.set(this.entries.size() - 1, newAgg);
        lastTickDate = newAggLastTickDate;
        if ((this.waiting == 0) && (requestid == 0)) {
            fireHistChanged(HistoryChange.UPDATED, 0, 0, this.entries.size() - 1, 1);
        }
    }

    /**
     * Checks if this aggregate is complete
     *
     * @param aggr the aggregate to check.
     * @return True if is complete.
     */
    public boolean isComplete(HistAggregate aggr) {
    	if (lastTickDate == null) {
    		return true;
    	}
    	// The aggregate is complete once data has been seen up to or beyond the start of the next
    	// period. With no data end recorded, it counts as complete.
    	return getPeriod().getNextTime(calendar, aggr.getTimeInMillis()) <= lastTickDate.getTime();
    }

    /**
     * Gets the time the end the given aggregate.
     *
     * @param aggr the aggregate to check.
     * @return The end of aggregate.
     */
    public TickDate getAggregateEnd(HistAggregate aggr) {
        long endMillis = getPeriod().getNextTime(calendar, aggr.getTimeInMillis());
        if ((lastTickDate != null) && (lastTickDate.getTime() < endMillis)) {
        	return lastTickDate;
        }
        // Integer.MAX_VALUE as the second TickDate argument orders this after every tick in the
        // last millisecond of the period. For example, next period start 1000 gives TickDate(999,
        // MAX).
        return new TickDate(endMillis - 1, Integer.MAX_VALUE);
    }

    @Override
	public AggregateHistory cloneWithRangeFromData() {
    	// A clone is returned when both range ends are fixed, or when there are entries from which
    	// an open end can be derived. Otherwise null is returned.
    	if (!(range.getStart().isNow() || range.getEnd().isNow()) || !entries.isEmpty()) {
            HistoryMarker dataStart = range.getStart().isNow()
                ? new HistoryMarker(entries.get(0).getTime())
                : range.getStart();
            HistoryMarker dataEnd = range.end.isNow()
                ? new HistoryMarker(getAggregateEnd(entries.get(entries.size() - 1)))
                : range.getEnd();
            AbsoluteHistoryRange dataRange = new AbsoluteHistoryRange(dataStart, dataEnd);
            AggregateHistory clone = new AggregateHistory(calendar, period, dataRange);
            clone.entries.addAll(entries);
            clone.lastHist = lastHist;
            clone.lastTickDate = lastTickDate;
            return clone;
    	}
		return null;
	}

    /**
     * Takes a new hist aggregate, and add it to this history, if if fits into our range.
     * 
     * @param source the source of the hist.
     * @param histAgg the hist.
     * @param histAggLastTickDate optional tick date.
     * @return acception
     */
    private Hist.Acc add(AggregateHistory source, HistAggregate histAgg, TickDate histAggLastTickDate) {
    	if (histAggLastTickDate == null) {
        	if (source == this) {
                // Data from our own history has no recorded end, so the full period is assumed to
                // be covered.
                long endMillis = getPeriod().getNextTime(calendar, histAgg.getTimeInMillis());
                // Hours not defined, so this is after all hours defined in lasttickdate
                histAggLastTickDate = new TickDate(endMillis - 1, Integer.MAX_VALUE);
        	} else {
            	histAggLastTickDate = source.getAggregateEnd(histAgg);
            }
        }

    	if (histAggLastTickDate.getTime() < histAgg.getTimeInMillis()) {
    		logger.warning("[" + debugGetID() + "] histAggLastTickDate (" + histAggLastTickDate + ") " +
    				"< histAgg time (" + new TickDate(histAgg.getTimeInMillis()) + ")");
    		return Hist.Acc.BADTYPE;
    	}

        // An aggregate whose end reaches the range end (inclusive end at or after it) is rejected
        // as PASTEND.
        if (!this.range.isEndNow() && (histAggLastTickDate.compareTo(range.getEnd().getTickDate()) >= 0)) {
            return Hist.Acc.PASTEND;
        }

        if (lastHist != null) {
	        long lastEnd = period.getNextTime(calendar, lastHist.getTimeInMillis());
	        // The new data falls inside the last aggregate's period, so it must merge with or
	        // replace that aggregate rather than append a new one.
	        if (histAgg.getTimeInMillis() < lastEnd) {
	        	// Starts within the period of the last aggregate.
	            if (lastTickDate == null) {
	                return Hist.Acc.BEFORELAST;
	            }
	            // The new data spans the boundary of the last period, so it cannot be merged into
	            // a single bar.
	            if (histAggLastTickDate.getTime() >= lastEnd) {
	            	// Hist aggregate covers period before and after last time we got data.
		            return Hist.Acc.BADTYPE;
	            }
	            // Still inside the same time frame. 
	            if (histAgg.getTime() == lastHist.getTime()) {
	            	// And totally the same. replace
	            	if (histAggLastTickDate.compareTo(lastTickDate) <= 0) {
	            		return Hist.Acc.BEFORELAST;
	            	}
	            	replaceLastHist(histAgg, histAggLastTickDate);
	            	return Hist.Acc.REPLACE;
	            }
	            // The new part starts at or before data already covered, so merging would double
	            // count.
	            if (histAgg.getTime() <= lastTickDate.getTime()) {
	            	// Nothing newer arrived, skip.
	            	return Hist.Acc.BEFORELAST;
	            }
	            // Ok, same time frame but new data, update
	            replaceLastHist(ImmutableHistAggregate.add(lastHist, histAgg), histAggLastTickDate);
	            return Hist.Acc.UPDATE;
	        }
        }

        // The aggregate is snapped to its period start so that bars of one history line up. For
        // example, a bar at 10:07 in an hourly period becomes a bar at 10:00.
        long startTime = period.getStartTime(calendar, histAgg.getTimeInMillis());
        if (!this.range.isStartNow() && (startTime < this.range.getStart().getTime())) {
            return Hist.Acc.BEFORESTART;
        }
        // Reject aggregates reaching into the next period.
        long endTime = period.getNextTime(calendar, startTime);
        if (histAggLastTickDate.getTime() >= endTime) {
            return Hist.Acc.BADTYPE;
        }
        if (startTime != histAgg.getTimeInMillis()) {
        	// No same start time, we use copy
            histAgg = new ImmutableHistAggregate(startTime, histAgg.getHigh(),
                    histAgg.getLow(),
                    histAgg.getOpen(),
                    histAgg.getClose(),
                    histAgg.getVolume());
        }
        appendHistAggregate(histAgg, histAggLastTickDate);
        return Hist.Acc.APPEND;
    }

    /**
     * Takes a new hist tick.
     * 
     * @param histTick the hist.
     * @return acception.
     */
    public Hist.Acc add(HistTick histTick) {
        // Only LAST ticks (trades) build bars. Other tick types are rejected.
        if (histTick.type != HistTick.Type.LAST) {
            return Hist.Acc.BADTYPE;
        }
        if (!this.range.isEndNow() && (histTick.when.compareTo(range.getEnd().getTickDate()) >= 0)) {
            return Hist.Acc.PASTEND;
        }
        if ((lastHist != null)
                && (histTick.getTimeInMillis() < getPeriod().getNextTime(calendar, lastHist.getTimeInMillis()))) {
        	
        	// A tick is merged only if it is strictly newer than the data already covered. Repeats
        	// and older ticks count as BEFORELAST.
        	if ((lastTickDate != null) && (lastTickDate.compareTo(histTick.when) < 0)) {
        		replaceLastHist(ImmutableHistAggregate.add(lastHist, histTick), histTick.when);
        		return Hist.Acc.UPDATE;
        	}
            return Hist.Acc.BEFORELAST;
        }
        long startTime = period.getStartTime(calendar, histTick.getTimeInMillis());
        if (!this.range.isStartNow() && (startTime < this.range.getStart().getTime())) {
            return Hist.Acc.BEFORESTART;
        }
        // A single tick opens a bar with open, high, low and close all equal to its price, and its
        // size as the volume.
        HistAggregate newAggregate = new ImmutableHistAggregate(startTime, histTick.val, histTick.val, histTick.val, histTick.val, histTick.size);
        appendHistAggregate(newAggregate, histTick.when);
        return Hist.Acc.APPEND;
    }

    /**
     * Accepts HistAggregate, and appends them to this.
     *
     * <p>
     * This does not accumulate several days to one hist aggregate.
     * </p>
     * <p>
     * Live ticks are accumulated to aggregates.
     * </p>
     * 
     * @param source if not null, the source the hist received from.
     * @param hist the hist aggregate.
     * @param histAggregateLastTickDate inclusive end of the aggregate
     * @return acceptation.
     */
    @Override
    public Hist.Acc add(History<? extends Hist> source, Hist hist, TickDate histAggregateLastTickDate) {
        // A null source means data from our own request. It is treated as aggregates of this
        // history's period.
        if (source == null) {
            source = this;
        }
        if (source instanceof AggregateHistory) {
            // Any hist coming from an AggregateHistory source is assumed to be a HistAggregate.
            // Other types throw ClassCastException.
            HistAggregate histAggr = (HistAggregate)hist;
            return add((AggregateHistory)source, histAggr, histAggregateLastTickDate);
        }
        // Got a live tick from the marketdata source.
        if (hist instanceof HistTick) {
        	// and accumulate it.
            HistTick histTick = (HistTick)hist;
            return add(histTick);
        }
        return Hist.Acc.BADTYPE;
    }

    /**
     * Gets the entry with the given idx.
     * @param idx index of entry
     * @return The aggregate
     */
    public HistAggregate get(int idx) {
        return this.entries.get(idx);
    }

    /**
     * Gets the size of this aggregated history.
     */
    public int size() {
        return this.entries.size();
    }

    /**
     * Gets the list of hist aggregates.
     *
     * @return The entries.
     */
    public List<HistAggregate> getEntries() {
        return this.entries;
    }

    /**
     * Adds this history as source for live information.
     *
     * @param source A history of hist ticks.
     */
    public void addLiveHistory(History<HistTick> source) {
        addSource(source);
    }

}
