/*
 * Describes a span of history in one of three anchor modes: two fixed markers, a start anchor plus
 * a period running forward, or an end anchor plus a period running back. Ranges come from text
 * through parseHistoryRange or from a settings element through loadHistoryRange. saveSettings
 * writes the same attributes and distance child that loadHistoryRange reads. For the relative
 * modes only the anchored marker is stored, and getStart, getEnd and resolveAbsolute compute the
 * missing bound from the period and a caller-supplied Calendar. Equality, hashing and text
 * rendering look only at the fields the current mode uses.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.UElement;

import java.text.ParseException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HistoryRange {
    private static final Logger logger = Logger.getLogger(HistoryRange.class.getName());

    /**
     * The int codes are what saveSettings writes to and loadHistoryRange reads from the rangeMode
     * attribute, so changing a code makes previously stored ranges load as another mode or fail to
     * load.
     */
    public enum AnchorMode {
        ABSOLUTE(0),
        END_RELATIVE(1),
        START_RELATIVE(2);

        private final int settingsCode;

        AnchorMode(int settingsCode) {
            this.settingsCode = settingsCode;
        }
    }

    /**
     * Linear search over the enum values; returns null for a code that no mode carries, which
     * loadHistoryRange treats as an unreadable range.
     */
    private static AnchorMode findAnchorMode(final int settingsCode) {
        for (final AnchorMode mode: AnchorMode.values())
            if (mode.settingsCode == settingsCode)
                return mode;

        return null;
    }

    /**
     * Only the first slash splits the text. Without a slash, the whole string is one marker and
     * start equals end. With a slash, a part beginning with 'P' is read as the period: a period
     * before the slash anchors at the end, a period after it anchors at the start, and the first
     * part wins if both begin with 'P'. An empty first part throws
     * StringIndexOutOfBoundsException, as does an empty second part when the first does not start
     * with 'P'.
     */
    @SuppressWarnings("deprecation")
    public static HistoryRange parseHistoryRange(String rangeStr)
            throws ParseException
    {
        int separator = rangeStr.indexOf('/');
        if (separator == -1) {
            HistoryMarker marker = HistoryMarker.parseHistoryMarker(rangeStr);

            // A marker that reports isNow is replaced by the shared NOW constant for both bounds
            // instead of being reused.
            if (marker.isNow())
                return new AbsoluteHistoryRange(HistoryMarker.NOW, HistoryMarker.NOW);
            return new AbsoluteHistoryRange(marker, marker);
        }

        String first = rangeStr.substring(0, separator);
        String second = rangeStr.substring(separator + 1);

        if (first.charAt(0) == 'P') {
            /* end-relative */
            return new HistoryRange(AnchorMode.END_RELATIVE, HistoryMarker.parseHistoryMarker(second), HistoryPeriod.parseHistoryPeriod(first));
        } else if (second.charAt(0) == 'P') {
            /* start-relative */
            return new HistoryRange(AnchorMode.START_RELATIVE, HistoryMarker.parseHistoryMarker(first), HistoryPeriod.parseHistoryPeriod(second));
        }

        // Neither part starts with 'P', so both are markers and the range is absolute.
        HistoryMarker histMarker1 = HistoryMarker.parseHistoryMarker(first);
        HistoryMarker histMarker2 = HistoryMarker.parseHistoryMarker(second);
        return new AbsoluteHistoryRange(histMarker1, histMarker2);

    }

    /**
     * Null-tolerant equality: two nulls match, a single null never matches, otherwise equals
     * decides.
     */
    private static boolean cmp(Object m1, Object m2) {
        if (m1 == m2)
            return true;
        if ((m1 == null) || (m2 == null))
            return false;
        return m1.equals(m2);
    }

    /**
     * Attribute and child-element names shared by loadHistoryRange and saveSettings; renaming any
     * of them stops settings written earlier from loading.
     */
    public static final String HISTORY_RANGE_RANGE_MODE_ATTR = "rangeMode";
    public static final String HISTORY_RANGE_START_MARKER_ATTR = "startMarker";
    public static final String HISTORY_RANGE_END_MARKER_ATTR = "endMarker";
    public static final String HISTORY_RANGE_DISTANCE_EL = "distance";

    /**
     * Returns null both when the attribute is absent and when its text fails to parse; only the
     * parse failure is logged.
     */
    private static HistoryMarker loadHistoryMarker(UElement markerEl, String name)
    {
        String temp = markerEl.getAttributeValue(name);
        if (temp == null)
            return null;
        try {
            return HistoryMarker.parseHistoryMarker(temp);
        } catch (ParseException px) {
            logger.log(Level.WARNING, "THROW", px);
            return null;
        }
    }

    /**
     * Rebuilds a range in the layout saveSettings writes. The ABSOLUTE code is passed to
     * getIntegerAttribute as the fallback for the mode. Any missing or unparsable marker, a
     * missing distance element or a null period yields null rather than an exception, so callers
     * must check the result.
     */
    public static HistoryRange loadHistoryRange(UElement rangeEl)
    {
        int modeSettingsCode = rangeEl.getIntegerAttribute(HISTORY_RANGE_RANGE_MODE_ATTR, AnchorMode.ABSOLUTE.settingsCode);
        AnchorMode mode = findAnchorMode(modeSettingsCode);
        if (mode == null) {
            logger.warning("Unknown anchor mode: " + modeSettingsCode);
            return null;
        }

        switch (mode) {
            case ABSOLUTE:
                /* start marker */
                HistoryMarker start = loadHistoryMarker(rangeEl, HISTORY_RANGE_START_MARKER_ATTR);

                if (start == null)
                    return null;

                /* end marker */
                HistoryMarker end = loadHistoryMarker(rangeEl, HISTORY_RANGE_END_MARKER_ATTR);

                if (end == null)
                    return null;

                return new AbsoluteHistoryRange(start, end);

            case START_RELATIVE:
            // Both relative modes share one path; only the attribute holding the anchor differs,
            // matching what saveSettings writes for each mode.
            case END_RELATIVE: {
                String markerName;
                if (mode == AnchorMode.START_RELATIVE)
                    markerName = HISTORY_RANGE_START_MARKER_ATTR;
                else
                    markerName = HISTORY_RANGE_END_MARKER_ATTR;

                /* anchor marker */
                HistoryMarker anchor = loadHistoryMarker(rangeEl, markerName);
                if (anchor == null)
                    return null;

                /* The distance element */
                UElement periodEl = rangeEl.getUElementByTagNameIndex(HISTORY_RANGE_DISTANCE_EL, 0);
                // Only the first distance child, fetched at index 0, is used; without one the
                // range cannot be built.
                if (periodEl == null)
                    return null;

                HistoryPeriod distance = HistoryPeriod.loadHistoryPeriod(periodEl);
                if (distance == null)
                    return null;

                return new HistoryRange(mode, anchor, distance);
            }

            default:
                return null;
        }
    }

    /**
     * End-relative range anchored at NOW, built from Calendar.DAY_OF_MONTH and 0; getText labels
     * it 'Today' when the period reports that field with a count of zero.
     */
    public static final HistoryRange TODAY = HistoryRange.endRelative(HistoryMarker.NOW, new HistoryPeriod(Calendar.DAY_OF_MONTH, 0));


    public static HistoryRange startRelative(HistoryMarker startAnchor, HistoryPeriod distAfterStart) {
        return new HistoryRange(AnchorMode.START_RELATIVE, startAnchor, distAfterStart);
    }

    public static HistoryRange endRelative(HistoryMarker endAnchor, HistoryPeriod distBeforeEnd) {
        return new HistoryRange(AnchorMode.END_RELATIVE, endAnchor, distBeforeEnd);
    }

    /**
     * Which fields are set depends on mode: ABSOLUTE sets both markers and leaves distance null,
     * START_RELATIVE keeps only start, and END_RELATIVE keeps only end; both relative modes keep
     * distance.
     */
    protected final AnchorMode mode;
    protected final HistoryPeriod distance;
    protected final HistoryMarker start;
    protected final HistoryMarker end;

    /**
     * Serves the relative modes only; passing ABSOLUTE throws IllegalArgumentException because
     * absolute ranges have two markers and no period. The anchor goes into start or end according
     * to mode, and the other field stays null.
     */
    public HistoryRange(AnchorMode mode, HistoryMarker anchor, HistoryPeriod distance) {
        this.mode = mode;

        switch (mode) {
            case ABSOLUTE:
                throw new IllegalArgumentException("A distance can not be specified for MODE_ABSOLUTE");
            case START_RELATIVE:
                this.start = anchor;
                this.end = null;
                break;
            case END_RELATIVE:
                this.start = null;
                this.end = anchor;
                break;
            default:
                throw new IllegalArgumentException("Invalid mode");
        }

        this.distance = distance;
    }

    /**
     * Creates an ABSOLUTE range from two markers; distance stays null.
     */
    @SuppressWarnings("deprecation")
    protected HistoryRange(HistoryMarker start, HistoryMarker end) {
        this.mode = AnchorMode.ABSOLUTE;
        this.start = start;
        this.end = end;
        this.distance = null;
    }

    /**
     * Starts from the mode's ordinal and mixes in only the fields that equals compares for that
     * mode. ABSOLUTE uses both markers and returns before distance is considered; the relative
     * modes use their one anchor plus distance. Null fields are skipped, matching cmp treating two
     * nulls as equal.
     */
    @Override
    public int hashCode() {
        int hash = mode.ordinal();

        switch (mode) {
            case ABSOLUTE:
                if (start != null)
                    hash ^= start.hashCode();
                if (end != null)
                    hash ^= end.hashCode();
                return hash;
            case START_RELATIVE:
                if (start != null)
                    hash ^= start.hashCode();
                break;
            case END_RELATIVE:
                if (end != null)
                    hash ^= end.hashCode();
                break;
        }

        if (distance != null)
            hash ^= distance.hashCode();

        return hash;
    }

    /**
     * Requires the exact same runtime class, so a HistoryRange and an AbsoluteHistoryRange with
     * identical fields are never equal. Fields the mode does not use are ignored, as in hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != this.getClass())
            return false;

        HistoryRange other = (HistoryRange)obj;
        if (other.mode != this.mode)
            return false;

        switch (mode) {
            case ABSOLUTE:
                if (!cmp(this.start, other.start))
                    return false;
                return cmp(this.end, other.end);
            case START_RELATIVE:
                if (!cmp(this.start, other.start))
                    return false;
                break;
            case END_RELATIVE:
                if (!cmp(this.end, other.end))
                    return false;
                break;
        }

        return cmp(this.distance, other.distance);
    }

    public AnchorMode getMode()
    {
        return mode;
    }

    public HistoryPeriod getDistance()
    {
        return distance;
    }

    /**
     * Only relative ranges have an anchor; ABSOLUTE throws IllegalStateException, so check getMode
     * first.
     */
    public HistoryMarker getAnchor()
    {
        switch (mode) {
            case START_RELATIVE:
                return start;
            case END_RELATIVE:
                return end;
            default:
                throw new IllegalStateException("This mode has no anchor");
        }
    }

    /**
     * END_RELATIVE keeps no start marker, so this answers false without dereferencing start;
     * isEndNow mirrors this for START_RELATIVE.
     */
    @SuppressWarnings("deprecation")
    public boolean isStartNow() {
        if (mode == AnchorMode.END_RELATIVE)
            return false;
        return start.isNow();
    }

    @SuppressWarnings("deprecation")
    public boolean isEndNow() {
        if (mode == AnchorMode.START_RELATIVE)
            return false;
        return end.isNow();
    }

    /**
     * Passes Long.MIN_VALUE as the no-current-time sentinel, so a NOW end anchor resolves through
     * end.getTime().
     */
    public HistoryMarker getStart(Calendar distanceCalendar) {
        return getStart(distanceCalendar, Long.MIN_VALUE);
    }

    /**
     * For END_RELATIVE the start is computed. The calendar is set to the anchor time, or to now
     * when the anchor is NOW and now is not the sentinel. Fields below the period's field are then
     * cleared, and the period is stepped back from that truncated time. The supplied calendar is
     * modified; a null one is replaced by Calendar.getInstance(). Other modes return the stored
     * start.
     */
    public HistoryMarker getStart(Calendar distanceCalendar, long now) {
        if (this.mode == AnchorMode.END_RELATIVE) {
            if (distanceCalendar == null)
                distanceCalendar = Calendar.getInstance();
            distanceCalendar.setTimeInMillis((end.isNow() && now != Long.MIN_VALUE) ? now: end.getTime());
            HistoryPeriod.clearCalendarFieldsBelow(distanceCalendar, distance.getField());
            return new HistoryMarker(distance.getPreviousTime(distanceCalendar, distanceCalendar.getTimeInMillis()));
        } else {
            return start;
        }
    }

    public HistoryMarker getEnd(Calendar distanceCalendar) {
        return getEnd(distanceCalendar, Long.MIN_VALUE);
    }

    /**
     * For START_RELATIVE the end is the period stepped forward from the anchor time, or from now
     * when the anchor is NOW and now is not Long.MIN_VALUE. Unlike getStart, the base time goes to
     * getNextTime without calendar fields being cleared first.
     */
    public HistoryMarker getEnd(Calendar distanceCalendar, long now) {
        if (this.mode == AnchorMode.START_RELATIVE) {
            if (distanceCalendar == null)
                distanceCalendar = Calendar.getInstance();
            return new HistoryMarker(distance.getNextTime(distanceCalendar, (start.isNow() && now != Long.MIN_VALUE) ? now: start.getTime()));
        } else {
            return end;
        }
    }

    /**
     * An ABSOLUTE or START_RELATIVE range counts as empty when its start marker is NOW.
     */
    @SuppressWarnings("deprecation")
    public boolean isEmpty() {
        // End-relative ranges have no start field; their computed start is never now.
        return isStartNow();
    }

    public AbsoluteHistoryRange resolveAbsolute(Calendar distanceCalendar) {
        return resolveAbsolute(distanceCalendar, Long.MIN_VALUE);
    }

    /**
     * Both bounds are resolved with the same calendar and now; for ABSOLUTE ranges the stored
     * markers are passed through unchanged.
     */
    @SuppressWarnings("deprecation")
    public AbsoluteHistoryRange resolveAbsolute(Calendar distanceCalendar, long now) {
        return new AbsoluteHistoryRange(getStart(distanceCalendar, now), getEnd(distanceCalendar, now));
    }

    /**
     * Returns a two-element array: index 0 holds the part of minuend before subtrahend and index 1
     * the part after it, each null when empty. Example: 10–50 minus 20–30 gives 10–20 and 30–50.
     * 10–50 minus 60–70 gives 10–50, clipped by min(50, 60), and null, since 50 is not after 70.
     * 10–50 minus 5–60 gives two nulls.
     */
    public static AbsoluteHistoryRange[] subtract(AbsoluteHistoryRange minuend, AbsoluteHistoryRange subtrahend)
    {
        AbsoluteHistoryRange left = null;
        AbsoluteHistoryRange right = null;

        /* Left difference */
        if (minuend.getStart().compareTo(subtrahend.getStart()) < 0) {
            HistoryMarker end = HistoryMarker.min(minuend.getEnd(), subtrahend.getStart());
            left = new AbsoluteHistoryRange(minuend.getStart(), end);
        }

        if (minuend.getEnd().compareTo(subtrahend.getEnd()) > 0) {
            HistoryMarker start = HistoryMarker.max(minuend.getStart(), subtrahend.getEnd());
            right = new AbsoluteHistoryRange(start, minuend.getEnd());
        }

        return new AbsoluteHistoryRange[] { left, right };
    }


    /**
     * Both bounds are inclusive; a NOW start matches nothing and a NOW end leaves the range open
     * above. Example: start 100 and end 200 accept 100 and 200 and reject 99 and 201.
     */
    public static boolean isInRange(HistoryMarker start, HistoryMarker end, long time) {
        if (start.isNow())
            return false;
        if (time < start.getTime())
            return false;
        if (end.isNow())
            return true;
        return time <= end.getTime();
    }

    /**
     * ABSOLUTE ranges print 'All' for the full Long.MIN_VALUE to Long.MAX_VALUE span, 'Live' for a
     * NOW start, and otherwise 'start-end'. Relative ranges anchored at NOW get short labels. Any
     * other anchor falls through to 'anchor/period', with '~ ' before the period when its count is
     * positive.
     */
    public String getText() {
        if (this.mode == AnchorMode.ABSOLUTE) {
            if ((start.getTime() == Long.MIN_VALUE) && (end.getTime() == Long.MAX_VALUE)) {
                return "All";
            } else if (start.isNow()) {
                return "Live";
            } else {
                return start.getText() + "-" + end.getText();
            }
        } else {
            if (getAnchor().isNow()) {
                if (mode == AnchorMode.START_RELATIVE)
                    return "Live";
                else if (mode == AnchorMode.END_RELATIVE) {
                    if (this.distance == null) {
                        return "Live";
                    } else if (distance.getCount() == 0) {
                        if (getDistance().getField() == Calendar.DAY_OF_MONTH) {
                            return "Today";
                        } else {
                            return "This " + HistoryPeriod.fieldToText(getDistance().getField(), false);
                        }
                    } else {
                        return "~ " + distance.getText() + " back";
                    }
                }
            }

            return getAnchor().getText() + "/" + (distance.getCount() > 0 ? "~ " : "" ) + distance.getText();
        }
    }

    @Override
    public String toString() {
        return "[Range: mode=" + mode + ", start=" + start + ", end=" + end + ", distance=" + distance + ", text=" + getText() + "]";
    }

    /**
     * Writes the mode code, then only the markers the mode stores, and for the relative modes the
     * period into a new distance child; this is the layout loadHistoryRange reads back. A null
     * element is ignored.
     */
    public void saveSettings(UElement rangeEl) {

        if (rangeEl == null)
            return;

        rangeEl.setAttribute(HISTORY_RANGE_RANGE_MODE_ATTR, mode.settingsCode);

        if (mode == AnchorMode.ABSOLUTE || mode == AnchorMode.START_RELATIVE) {
            start.saveSettings(rangeEl, HISTORY_RANGE_START_MARKER_ATTR);
        }

        if (mode == AnchorMode.ABSOLUTE || mode == AnchorMode.END_RELATIVE) {
            end.saveSettings(rangeEl, HISTORY_RANGE_END_MARKER_ATTR);
        }

        if ((mode == AnchorMode.END_RELATIVE ) || (mode == AnchorMode.START_RELATIVE)) {
            distance.saveSettings(rangeEl.createChildElement(HISTORY_RANGE_DISTANCE_EL));
        }
    }
}
