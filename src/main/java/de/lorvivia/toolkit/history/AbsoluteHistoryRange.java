package de.lorvivia.toolkit.history;

import java.util.Calendar;

/**
 * This is a historyrange which is not dependent on trading sessions. It can
 * only marks absolute time.
 * 
 */
public final class AbsoluteHistoryRange extends HistoryRange implements Comparable<AbsoluteHistoryRange> {
    /**
     * This range start at minus infinite and goes to plus infinite.
     */
    public final static AbsoluteHistoryRange ALL = new AbsoluteHistoryRange(new HistoryMarker(Long.MIN_VALUE), new HistoryMarker(Long.MAX_VALUE));

    /**
     * Creates a zero width range from now to now.
     */
    public AbsoluteHistoryRange() {
        this(HistoryMarker.NOW, HistoryMarker.NOW);
    }

    /**
     * Create an absolute range. Currently no sanity checks on the marker are performed.
     *
     * @param start
     * @param end
     */
    public AbsoluteHistoryRange(HistoryMarker start, HistoryMarker end) {
        super(start, end);
    }

    public HistoryMarker getStart() {
        // Passing null is taken to mean no calendar is needed, since an absolute range never has
        // to resolve session-relative markers.
        return super.getStart(null);
    }

    public HistoryMarker getEnd() {
        return super.getEnd(null);
    }

    @Override
    public AbsoluteHistoryRange resolveAbsolute(Calendar distanceCalendar) {
        // Already absolute, so the calendar is ignored and no copy is made.
        return this;
    }

    /**
     * Returns the intersection of this with another history range.
     *
     * Returns null if either range starts now, or if they do not overlap at all.
     *
     * @param other the other history range.
     * @return the intersection.
     */
    public AbsoluteHistoryRange intersect(AbsoluteHistoryRange other) {
        if (isStartNow()) {
            return null;
        }
        if (other.isStartNow()) {
            return null;
        }
        HistoryMarker start = HistoryMarker.max(getStart(), other.getStart());
        // When both ends are open ("now"), the result stays open-ended and the overlap test is
        // skipped.
        if (getEnd().isNow() && other.getEnd().isNow()) {
            return new AbsoluteHistoryRange(start, getEnd());
        }
        HistoryMarker end;
        // An open end on the other range does not limit the result, so this range's end is kept,
        // even if this end is itself open.
        if (other.getEnd().isNow()) {
            end = getEnd();
        } else {
            end = HistoryMarker.min(getEnd(), other.getEnd());
        }
        // Touching ranges count as disjoint. For example, [10,20) and [20,30) give start 20 and
        // end 20, so null is returned.
        if (start.compareTo(end) >= 0) {
            return null;
        }
        return new AbsoluteHistoryRange(start, end);
    }

    /**
     * Ranges are equal if start and end are equal. This does not look into
     * marker details.
     *
     * The sorting is: Start ascending, differences in end do not count.
     */
    @Override
    public int compareTo(AbsoluteHistoryRange r2) {
        if (this.equals(r2)) {
            return 0;
        }
        // Ranges starting "now" sort after every range with a fixed start, and compare equal to
        // each other.
        if (isStartNow()) {
            if (r2.isStartNow()) {
                return 0;
            }
            return 1;
        }
        if (r2.isStartNow()) {
            return -1;
        }
        return getStart().compareTo(r2.getStart());
    }

}
