/*
 * Holds one immutable price bar: a start time with open, high, low, close and volume. The static
 * check methods decide whether a single tick or a finer bar may be folded into a target bar
 * spanning one period from its start, and return a Hist.Acc code. The add methods then build a new
 * merged bar that keeps the original start time and open. MutableHistAggregate reuses the same
 * checks before updating itself in place.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.Utility;

import java.util.Calendar;
import java.util.Date;

public class ImmutableHistAggregate implements HistAggregate {
    /**
     * Checks run in a fixed order and the first hit wins: a non-LAST tick is BADTYPE, a tick
     * before the bar start is BEFORESTART, and one at or after start plus one period is PASTEND. A
     * null last-tick date also yields BEFORELAST. UPDATE therefore needs a known last tick
     * strictly earlier than the new one; an equal date gives ATLAST. Example: for a bar at 09:00
     * whose period ends it at 10:00, a tick at 10:00 is PASTEND.
     */
    public static Hist.Acc checkAccumulateHistTick(HistAggregate target, HistoryPeriod targetPeriod, Calendar targetCalendar, TickDate targetLastTickDate, HistTick newTick)
    {
        if (newTick.type != HistTick.Type.LAST)
            return Hist.Acc.BADTYPE;
        else if (newTick.getTimeInMillis() < target.getTimeInMillis())
            return Hist.Acc.BEFORESTART;

        long ourEnd = targetPeriod.getNextTime(targetCalendar, target.getTimeInMillis());

        if (newTick.getTimeInMillis() >= ourEnd)
            return Hist.Acc.PASTEND;
        else if (targetLastTickDate == null)
            return Hist.Acc.BEFORELAST;
        else {
            int cmp = newTick.when.compareTo(targetLastTickDate);
            if (cmp < 0)
                return Hist.Acc.BEFORELAST;
            else if (cmp == 0)
                return Hist.Acc.ATLAST;
        }

        return Hist.Acc.UPDATE;
    }

    /**
     * Applies the same window test to a whole bar, judged by its start. That start must lie in
     * [target start, target end) and strictly after the target's last tick. A bar whose last tick
     * reaches the target end would spill into the next period and is reported as BADTYPE.
     * newAggLastTickDate is dereferenced only after every earlier test has passed.
     */
    public static Hist.Acc checkAccumulateHistAggregate(HistAggregate target, HistoryPeriod targetPeriod, Calendar targetCalendar, TickDate targetLastTickDate, HistAggregate newAgg, TickDate newAggLastTickDate)
    {
        long newAggStart = newAgg.getTimeInMillis();

        if (newAggStart < target.getTimeInMillis())
            return Hist.Acc.BEFORESTART;

        long targetEnd = targetPeriod.getNextTime(targetCalendar, target.getTimeInMillis());

        if (newAggStart >= targetEnd)
            return Hist.Acc.PASTEND;
        else if (targetLastTickDate == null)
            return Hist.Acc.BEFORELAST;
        else if (newAggStart <= targetLastTickDate.getTime())
            return Hist.Acc.BEFORELAST;
        else if (newAggLastTickDate.getTime() >= targetEnd)
            return Hist.Acc.BADTYPE;

        return Hist.Acc.UPDATE;
    }

    /**
     * Performs no Acc check. The result keeps aggr's start time and open, takes the tick value as
     * close, widens high and low to include it, and adds the tick size to the volume.
     */
    public static ImmutableHistAggregate add(HistAggregate aggr, HistTick tick)
    {
        double high = Math.max(aggr.getHigh(), tick.val);
        double low = Math.min(aggr.getLow(), tick.val);
        double open = aggr.getOpen();
        double close = tick.val;
        long volume = aggr.getVolume() + tick.size;

        return new ImmutableHistAggregate(aggr.getTime(), high, low, open, close, volume);
    }

    /**
     * Merges a later bar: open comes from aggr and close from newAggr, with the wider high and low
     * and the summed volume, so argument order matters.
     */
    public static ImmutableHistAggregate add(HistAggregate aggr, HistAggregate newAggr)
    {
        double high = Math.max(aggr.getHigh(), newAggr.getHigh());
        double low = Math.min(aggr.getLow(), newAggr.getLow());
        double open = aggr.getOpen();
        double close = newAggr.getClose();
        long volume = aggr.getVolume() + newAggr.getVolume();

        return new ImmutableHistAggregate(aggr.getTime(), high, low, open, close, volume);
    }


    private final long time;
    private final double open;
    private final double close;
    private final double high;
    private final double low;
    private final long volume;

    /**
     * Boxed copies are created on first request by the AsLong and AsDouble getters and then
     * reused; because the primitives are final, they never go stale.
     */
    private Long timeLong;
    private Double openDouble;
    private Double closeDouble;
    private Double highDouble;
    private Double lowDouble;
    private Long volumeLong;

    /**
     * Parameter order is high, low, open, close, which differs from the field order; both add
     * methods follow it.
     */
    public ImmutableHistAggregate(long starttime, double high, double low, double open, double close, long volume) {
        this.time = starttime;
        this.high = high;
        this.low = low;
        this.open = open;
        this.close = close;
        this.volume = volume;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public Long getTimeAsLong() {
        if (timeLong == null)
            timeLong = Long.valueOf(time);
        return timeLong;
    }

    @Override
    public double getOpen() {
        return open;
    }

    @Override
    public Double getOpenAsDouble() {
        if (openDouble == null)
            openDouble = Double.valueOf(open);
        return openDouble;
    }

    @Override
    public double getClose() {
        return close;
    }

    @Override
    public Double getCloseAsDouble() {
        if (closeDouble == null)
            closeDouble = Double.valueOf(close);
        return closeDouble;
    }

    @Override
    public double getHigh() {
        return high;
    }

    @Override
    public Double getHighAsDouble() {
        if (highDouble == null)
            highDouble = Double.valueOf(high);
        return highDouble;
    }

    @Override
    public double getLow() {
        return low;
    }

    @Override
    public Double getLowAsDouble() {
        if (lowDouble == null)
            lowDouble = Double.valueOf(low);
        return lowDouble;
    }

    @Override
    public long getVolume() {
        return volume;
    }

    @Override
    public Long getVolumeAsLong() {
        if (volumeLong == null)
            volumeLong = Long.valueOf(volume);
        return volumeLong;
    }

    /**
     * Orders by start time only, so two bars with equal times compare as 0 even when equals is
     * false.
     */
    @Override
    public int compareTo(HistAggregate other) {
        return Long.compare(time, other.getTime());
    }

    @Override
    public long getTimeInMillis() {
        return time;
    }

    /**
     * XORs the time, the raw bits of each price and the volume, then folds the 64-bit result into
     * an int by XORing its high half into the low half.
     */
    @Override
    public int hashCode() {
        long hash = time ^ Double.doubleToLongBits(open)
                ^ Double.doubleToLongBits(close)
                ^ Double.doubleToLongBits(high)
                ^ Double.doubleToLongBits(low)
                ^ volume;

        return (int)((hash >> 32) ^ hash);
    }

    /**
     * Requires an exact class match, so a MutableHistAggregate with the same values is never
     * equal. Prices are compared by doubleToLongBits, so NaN equals NaN while 0.0 and -0.0 differ,
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        ImmutableHistAggregate other = (ImmutableHistAggregate)obj;

        return other.time == time
                && Double.doubleToLongBits(other.open) == Double.doubleToLongBits(open)
                && Double.doubleToLongBits(other.close) == Double.doubleToLongBits(close)
                && Double.doubleToLongBits(other.high) == Double.doubleToLongBits(high)
                && Double.doubleToLongBits(other.low) == Double.doubleToLongBits(low)
                && other.volume == volume;
    }

    @Override
    public String toString() {
        return "[ImmutableHistAggregate: time=" + Utility.formatDateUTC(new Date(time)) + " open=" + open + " close=" + close + " high=" + high + " low=" + low + " volume=" + volume + "]";
    }
}
