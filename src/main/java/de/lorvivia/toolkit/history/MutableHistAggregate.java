/*
 * A reusable price bar whose start time, open, high, low, close and volume can all be changed.
 * Every write goes through a setter that also drops the cached boxed copy, so the AsLong and
 * AsDouble getters rebox on their next call. The accumulate methods first ask
 * ImmutableHistAggregate's static checks whether a tick or finer bar belongs to this bar's period,
 * and fold it in place only on UPDATE. Any other Hist.Acc code is returned with the bar unchanged.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.Utility;

import java.util.Calendar;
import java.util.Date;

public final class MutableHistAggregate implements HistAggregate {
    private long time;
    private double open;
    private double close;
    private double high;
    private double low;
    private long volume;

    /**
     * Lazily boxed copies of the primitives; each setter resets its own copy to null.
     */
    private Long timeLong;
    private Double openDouble;
    private Double closeDouble;
    private Double highDouble;
    private Double lowDouble;
    private Long volumeLong;

    /**
     * Parameter order is high, low, open, close, unlike the field order; set takes the same order.
     */
    public MutableHistAggregate(long starttime, double high, double low, double open, double close, long volume) {
        set(starttime, high, low, open, close, volume);
    }

    public void set(long starttime, double high, double low, double open, double close, long volume) {
        setTime(starttime);
        setHigh(high);
        setLow(low);
        setOpen(open);
        setClose(close);
        setVolume(volume);
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public Long getTimeAsLong() {
        if (timeLong == null)
            timeLong = Long.valueOf(this.time);
        return timeLong;
    }

    /**
     * Clearing timeLong keeps getTimeAsLong in step with time; the other setters do the same for
     * their own fields.
     */
    public void setTime(long time) {
        this.time = time;
        this.timeLong = null;
    }

    @Override
    public double getOpen() {
        return open;
    }

    @Override
    public Double getOpenAsDouble() {
        if (openDouble == null)
            openDouble = Double.valueOf(this.open);
        return openDouble;
    }

    public void setOpen(double open) {
        this.open = open;
        this.openDouble = null;
    }

    @Override
    public double getClose() {
        return close;
    }

    @Override
    public Double getCloseAsDouble() {
        if (closeDouble == null)
            closeDouble = Double.valueOf(this.close);
        return closeDouble;
    }

    public void setClose(double close) {
        this.close = close;
        this.closeDouble = null;
    }

    @Override
    public double getHigh() {
        return high;
    }

    @Override
    public Double getHighAsDouble() {
        if (highDouble == null)
            highDouble = Double.valueOf(this.high);
        return highDouble;
    }

    public void setHigh(double high) {
        this.high = high;
        this.highDouble = null;
    }

    @Override
    public double getLow() {
        return low;
    }

    @Override
    public Double getLowAsDouble() {
        if (lowDouble == null)
            lowDouble = Double.valueOf(this.low);
        return lowDouble;
    }

    public void setLow(double low) {
        this.low = low;
        this.lowDouble = null;
    }

    @Override
    public long getVolume() {
        return volume;
    }

    @Override
    public Long getVolumeAsLong() {
        if (volumeLong == null)
            volumeLong = Long.valueOf(this.volume);
        return volumeLong;
    }

    public void setVolume(long volume) {
        this.volume = volume;
        this.volumeLong = null;
    }

    /**
     * Compares start times only; equal times give 0 regardless of prices.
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
     * On UPDATE the tick becomes the close, raises high or lowers low, and adds its size to
     * volume; start time and open stay as they are. Example: with high 10, low 8 and a tick of 11
     * with size 5, high becomes 11 and volume grows by 5.
     */
    public Hist.Acc accumulateHistTick(HistTick histTick, HistoryPeriod period, Calendar calendar, TickDate lastTickDate) {
        Hist.Acc acc = ImmutableHistAggregate.checkAccumulateHistTick(this, period, calendar, lastTickDate, histTick);
        if (acc != Hist.Acc.UPDATE)
            return acc;

        setClose(histTick.val);
        // Because of the else, a tick above high is never also tested against low.
        if (histTick.val > high)
            setHigh(histTick.val);
        else if (histTick.val < low)
            setLow(histTick.val);
        setVolume(volume + histTick.size);

        return Hist.Acc.UPDATE;
    }

    /**
     * histAggregateEnd is the incoming bar's last tick date, checked against this bar's end.
     * Unlike the tick path, high and low are tested independently.
     */
    public Hist.Acc accumulateHistAggregate(HistAggregate histAggregate, TickDate histAggregateEnd, HistoryPeriod period, Calendar calendar, TickDate lastTickDate) {
        Hist.Acc acc = ImmutableHistAggregate.checkAccumulateHistAggregate(this, period, calendar, lastTickDate, histAggregate, histAggregateEnd);
        if (acc != Hist.Acc.UPDATE)
            return acc;

        setClose(histAggregate.getClose());
        if (histAggregate.getHigh() > high)
            setHigh(histAggregate.getHigh());
        if (histAggregate.getLow() < low)
            setLow(histAggregate.getLow());
        setVolume(volume + histAggregate.getVolume());

        return Hist.Acc.UPDATE;
    }

    /**
     * Because every field is settable, the hash changes after any setter or accumulate call, so an
     * instance must not be modified while it serves as a hash key.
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
     * Requires an exact class match, so an ImmutableHistAggregate with the same values never
     * equals this one; prices are compared by their raw bits.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        MutableHistAggregate other = (MutableHistAggregate)obj;

        return other.time == time
                && Double.doubleToLongBits(other.open) == Double.doubleToLongBits(open)
                && Double.doubleToLongBits(other.close) == Double.doubleToLongBits(close)
                && Double.doubleToLongBits(other.high) == Double.doubleToLongBits(high)
                && Double.doubleToLongBits(other.low) == Double.doubleToLongBits(low)
                && other.volume == volume;
    }

    @Override
    public String toString() {
        return "[MutableHistAggregate: time=" + Utility.formatDateUTC(new Date(time)) + " open=" + open + " close=" + close + " high=" + high + " low=" + low + " volume=" + volume + "]";
    }
}
