/*
 * Represents a point in time for a history range: either a fixed TickDate, or the now state, which
 * reads the system clock each time it is asked. Markers sort in time order, and any now marker
 * sorts after every dated one. A marker saves to and loads from a settings attribute as "now" or
 * as the date text.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.UElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public final class HistoryMarker implements Comparable<HistoryMarker> {
    private final TickDate dateMark;
    private final boolean isNow;

    /**
     * The exact text "now" maps to the shared NOW instance; any other text goes to TickDate
     * parsing, and its ParseException propagates.
     */
    public static HistoryMarker parseHistoryMarker(String historyMarkerStr) throws ParseException {
        if ("now".equals(historyMarkerStr))
            return NOW;
        return new HistoryMarker(TickDate.parseTickDate(historyMarkerStr));
    }

    /**
     * On a tie the first argument is returned; a now marker is larger than any dated one, so min
     * prefers the dated marker.
     */
    public static HistoryMarker min(HistoryMarker marker1, HistoryMarker marker2) {
        if (marker1.compareTo(marker2) > 0)
            return marker2;
        return marker1;
    }

    public static HistoryMarker max(HistoryMarker marker1, HistoryMarker marker2) {
        if (marker1.compareTo(marker2) < 0)
            return marker2;
        return marker1;
    }

    public HistoryMarker(long time) {
        this.dateMark = new TickDate(time);
        isNow = false;
    }

    public HistoryMarker(TickDate dateMark) {
        this.dateMark = dateMark;
        isNow = false;
    }

    public HistoryMarker(Date date) {
        this.dateMark = new TickDate(date.getTime());
        isNow = false;
    }

    /**
     * The settings constructor also builds markers with isNow true, so test with isNow() or equals
     * rather than by identity with NOW.
     */
    private HistoryMarker() { // Used only to instantiate NOW.
        this.dateMark = null; // Needed to steady compiler.
        isNow = true;
    }

    public static final HistoryMarker NOW = new HistoryMarker();

    public TickDate getTickDate() {
        return isNow ?
        // Since we are "now", there's no point in keeping a date cached.
                new TickDate() : dateMark;
    }

    public boolean isNow() {
        return isNow;
    }

    /**
     * A now marker reads the clock on every call, so two calls can return different values.
     */
    public long getTime() {
        return isNow ? System.currentTimeMillis() : dateMark.getTime();
    }

    /**
     * DateFormat.getInstance gives the default locale's short date and time style, so the text
     * varies by locale.
     */
    public String getText() {
        if (isNow)
            return "Now";
        DateFormat datefmt = DateFormat.getInstance();
        return dateMark.formatWith(datefmt);
    }

    @Override
    public String toString() {
        if (isNow)
            return "[HistoryMarker: Now]";
        return "[HistoryMarker: dateMark=" + dateMark + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof HistoryMarker))
            return false;
        HistoryMarker other = (HistoryMarker) o;
        // All now markers are equal to each other; dated markers compare their TickDate values.
        if (other.isNow != isNow)
            return false;
        return isNow || dateMark.equals(other.dateMark);
    }

    @Override
    public int hashCode() {
        // Returning 0 for every now marker keeps hashCode consistent with equals.
        return isNow ? 0 : dateMark.hashCode();
    }

    @Override
    public int compareTo(HistoryMarker other) {
        // A null argument sorts before this marker.
        if (other == null) return 1;
        if (isNow && other.isNow)
            return 0;
        else if (isNow)
            return 1;
        else if (other.isNow)
            return -1;
        else
            return dateMark.compareTo(other.dateMark);
    }

    /**
     * Saves the marker to the given attribute of <code>settingsEl</code>, either as "now" or as the text of the date.
     */
    public void saveSettings(UElement settingsEl, String attributeName) {
        settingsEl.setAttribute(attributeName, isNow() ? "now" : dateMark.getText());
    }

    /**
     * A missing attribute loads as now, the same as the text "now"; any other text must parse as a
     * TickDate.
     */
    public HistoryMarker(UElement settingsEl, String attributeName) throws ParseException {
        String temp = settingsEl.getAttributeValue(attributeName);
        if (temp == null || "now".equals(temp)) {
            this.isNow = true;
            this.dateMark = null; // Needed just to steady the compiler.
        } else {
            this.isNow = false;
            dateMark = TickDate.parseTickDate(temp);
        }
    }

}
