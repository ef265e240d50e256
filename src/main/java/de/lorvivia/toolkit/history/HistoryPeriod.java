/*
 * Describes a span of calendar time as a java.util.Calendar field constant plus a count, e.g. 15
 * MINUTE or 1 MONTH, and applies it to Calendars. It can move a time down to the start of its
 * period, step forward or back by one period, and convert the period to minutes, seconds or
 * milliseconds. Conversions come in three strengths: exact for fixed-size fields, common for
 * fields that assume 24-hour days, and approximate for months. Each strength falls back to the
 * stricter one and throws UnsupportedFieldException where no figure exists. Periods parse from
 * compact duration strings and save to and load from element attributes; for TICK, the count holds
 * a HistTick type mask instead of a length.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.UElement;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;

/**
 * Represents a HistoryPeriod such as days or minutes, suitable for "floor" functions.
 */
public final class HistoryPeriod {
    public static final String HISTORY_PERIOD_FIELD_ATTR = "field";
    public static final String HISTORY_PERIOD_COUNT_ATTR = "count";

    /**
     * Accepts an optional leading P, an optional T that selects time units, a signed integer count
     * and one unit letter at the end. For example, "PT15M" gives 15 MINUTE and "P1M" gives 1
     * MONTH, so M means minutes only after T. Every failure is rethrown as a ParseException that
     * names the input, including unknown unit letters, null input and strings too short to index.
     */
    public static HistoryPeriod parseHistoryPeriod(String periodStr) throws ParseException {
        int iChar = 0;
        int field;
        int count;
        try {
            if (periodStr.charAt(iChar) == 'P')
                iChar++;
            boolean t = periodStr.charAt(iChar) == 'T';
            if (t)
                iChar++;
            // For "PT15M", iChar is 2 here, so the count is the text from index 2 up to, but not
            // including, the last character: "15".
            count = Integer.parseInt(periodStr.substring(iChar, periodStr.length() - 1));
            iChar = periodStr.length() - 1;
            char fieldChar = periodStr.charAt(iChar);
            if (t)
                switch (fieldChar) {
                    case 'H':
                        field = HOUR;
                        break;
                    case 'M':
                        field = MINUTE;
                        break;
                    case 'S':
                        field = SECOND;
                        break;
                    default:
                        throw new ParseException("Unknown time period type: " + fieldChar, iChar);
                }
            else
                switch (fieldChar) {
                    case 'D':
                        field = DAY;
                        break;
                    case 'M':
                        field = MONTH;
                        break;
                    case 'W':
                        field = WEEK;
                        break;
                    case 'Y':
                        field = YEAR;
                        break;
                    default:
                        throw new ParseException("Unknown date period type: " + fieldChar, iChar);
                }
        } catch (Exception e) {
            // The error offset is where scanning stood: just after the prefix if the count failed
            // to parse, or the last index if the unit letter was unknown.
            throw new ParseException("Error parsing \"" + periodStr + "\": " + e.getMessage(), iChar);
        }
        return new HistoryPeriod(field, count);
    }

    /**
     * Returns null unless both attributes are present as integers. The field value is the raw
     * Calendar constant number that saveSettings writes.
     */
    public static HistoryPeriod loadHistoryPeriod(UElement periodEl) {
        Integer field = periodEl.getIntegerAttribute(HISTORY_PERIOD_FIELD_ATTR);
        Integer count = periodEl.getIntegerAttribute(HISTORY_PERIOD_COUNT_ATTR);

        if (field != null && count != null)
            return new HistoryPeriod(field.intValue(), count.intValue());
        return null;
    }

    /**
     * Extends IllegalArgumentException, so it needs no throws clause and reaches callers as a
     * runtime exception.
     */
    private static class UnsupportedFieldException extends IllegalArgumentException {
        public UnsupportedFieldException(int field) {
            super("Unsupported operation for this field (" + fieldToString(field) + ")");
        }
    }

    /**
     * Each unit is a Calendar field constant, so a period's field goes straight into Calendar.get,
     * add and set; HOUR is the 24-hour HOUR_OF_DAY field and DAY is DAY_OF_MONTH.
     */
    public static final int TICK = Calendar.MILLISECOND;
    public static final int SECOND = Calendar.SECOND;
    public static final int MINUTE = Calendar.MINUTE;
    public static final int HOUR = Calendar.HOUR_OF_DAY;
    public static final int DAY = Calendar.DAY_OF_MONTH;
    public static final int WEEK = Calendar.WEEK_OF_YEAR;
    public static final int MONTH = Calendar.MONTH;
    public static final int YEAR = Calendar.YEAR;

    public static final long NANOS_PER_MICRO = 1000;
    public static final long NANOS_PER_MILLI = NANOS_PER_MICRO * 1000;
    public static final long NANOS_PER_SECOND = NANOS_PER_MILLI * 1000;
    public static final long MICROS_PER_MILLI = 1000;
    public static final long MICROS_PER_SECOND = MICROS_PER_MILLI * 1000;
    // milliseconds is implied everywhere by default
    public static final int MILLIS_PER_SECOND = 1000;

    public static final int MINUTES_PER_HOUR = 60;
    public static final int DAYS_PER_WEEK = 7;
    public static final int WEEKS_PER_FORTNIGHT = 2;
    public static final int DAYS_PER_FORTNIGHT = DAYS_PER_WEEK * WEEKS_PER_FORTNIGHT;
    public static final int MONTHS_PER_YEAR = 12;
    // Exact only for days without a daylight saving change.
    public static final int COMMON_HOURS_PER_DAY = 24;
    public static final int COMMON_MINUTES_PER_DAY = COMMON_HOURS_PER_DAY * 60;
    public static final int COMMON_HOURS_PER_WEEK = COMMON_HOURS_PER_DAY * DAYS_PER_WEEK;
    public static final int COMMON_MINUTES_PER_WEEK = COMMON_HOURS_PER_WEEK * 60;
    public static final int COMMON_HOURS_PER_FORTNIGHT = COMMON_HOURS_PER_WEEK * WEEKS_PER_FORTNIGHT;
    public static final int COMMON_MINUTES_PER_FORTNIGHT = COMMON_HOURS_PER_FORTNIGHT * 60;

    // Some commonly used equivalents; should all be exact
    public static final int COMMON_SECONDS_PER_MINUTE = 60;
    public static final int COMMON_MILLIS_PER_MINUTE = COMMON_SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
    public static final int COMMON_SECONDS_PER_HOUR = 60 * COMMON_SECONDS_PER_MINUTE;
    public static final int COMMON_MILLIS_PER_HOUR = COMMON_SECONDS_PER_HOUR * MILLIS_PER_SECOND;
    public static final int COMMON_SECONDS_PER_DAY = 24 * COMMON_SECONDS_PER_HOUR;
    public static final int COMMON_MILLIS_PER_DAY = COMMON_SECONDS_PER_DAY * MILLIS_PER_SECOND;
    public static final int COMMON_SECONDS_PER_WEEK = DAYS_PER_WEEK * COMMON_SECONDS_PER_DAY;
    public static final int COMMON_MILLIS_PER_WEEK = COMMON_SECONDS_PER_WEEK * MILLIS_PER_SECOND;
    public static final int COMMON_SECONDS_PER_FORTNIGHT = WEEKS_PER_FORTNIGHT * COMMON_SECONDS_PER_WEEK;
    /**
     * The largest int constant here is 14 * 86,400 * 1000 = 1,209,600,000 ms, still below
     * Integer.MAX_VALUE.
     */
    public static final int COMMON_MILLIS_PER_FORTNIGHT = COMMON_SECONDS_PER_FORTNIGHT * MILLIS_PER_SECOND;

    // Fudge factors for Daylight Savings Time
    public static final int MIN_HOURS_PER_DAY = COMMON_HOURS_PER_DAY - 1;
    public static final int MAX_HOURS_PER_DAY = COMMON_HOURS_PER_DAY + 1;
    public static final int MIN_MINUTES_PER_DAY = COMMON_MINUTES_PER_DAY - 60;
    public static final int MAX_MINUTES_PER_DAY = COMMON_MINUTES_PER_DAY + 60;
    public static final int MIN_HOURS_PER_WEEK = COMMON_HOURS_PER_WEEK - 1;
    public static final int MAX_HOURS_PER_WEEK = COMMON_HOURS_PER_WEEK + 1;
    public static final int MIN_HOURS_PER_FORTNIGHT = COMMON_HOURS_PER_FORTNIGHT - 1;
    public static final int MAX_HOURS_PER_FORTNIGHT = COMMON_HOURS_PER_FORTNIGHT + 1;

    // The following approximations are used where exactness isn't possible or
    // really necessary.
    public static final int APPROXIMATE_DAYS_PER_MONTH = 30;
    public static final int APPROXIMATE_WEEKS_PER_MONTH = 4;
    public static final int APPROXIMATE_FORTNIGHTS_PER_MONTH = 2;
    public static final int APPROXIMATE_HOURS_PER_MONTH = 730;
    public static final int APPROXIMATE_MINUTES_PER_MONTH = APPROXIMATE_HOURS_PER_MONTH * 60 + 29;
    public static final int APPROXIMATE_SECONDS_PER_MONTH = 2629744;
    /**
     * This value exceeds Integer.MAX_VALUE, so unlike the other millisecond constants it has to be
     * a long.
     */
    public static final long APPROXIMATE_MILLIS_PER_MONTH = 2629743830L;

    /**
     * The constructor accepts any int here; a value outside the listed units shows up only when a
     * method that switches on the field throws UnsupportedFieldException.
     */
    private final int field;
    /**
     * The number of units, or for TICK periods built from an EnumSet, the HistTick type bit mask.
     */
    private final int count;

    /**
     * Create a new <code>HistoryPeriod</code> for the given subdivision of time.
     *
     * @param field TICK, SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, or YEAR
     * @param count Length of time units
     */
    public HistoryPeriod(int field, int count) {
        this.field = field;
        this.count = count;
    }

    /**
     * Stores toIntMask's result as the count, so equals and hashCode tell tick periods apart by
     * their type set.
     */
    public HistoryPeriod(EnumSet<HistTick.Type> types) {
        this.field = TICK;
        this.count = HistTick.toIntMask(types);
    }

    /**
     * Only SECOND has an exact millisecond size, e.g. 30 SECOND gives 30,000, and any other field
     * throws. The count is widened to long before multiplying, so large counts do not overflow an
     * int.
     */
    public long getMillis() {
        return getFieldMillis(field) * ((long) count);
    }

    /**
     * Adds MINUTE, HOUR, DAY and WEEK with fixed 24-hour days, e.g. 2 DAY gives 172,800,000;
     * MONTH, YEAR and TICK still throw.
     */
    public long getCommonMillis() {
        return getCommonFieldMillis(field) * ((long) count);
    }

    public int getField() {
        return field;
    }

    public int getCount() {
        return count;
    }

    /**
     * Unknown field values fall back to their number, which keeps toString and the exception
     * message usable for any int.
     */
    public static String fieldToString(int field) {
        switch (field) {
            case TICK:
                return "TICK";
            case SECOND:
                return "SECOND";
            case MINUTE:
                return "MINUTE";
            case HOUR:
                return "HOUR";
            case DAY:
                return "DAY";
            case WEEK:
                return "WEEK";
            case MONTH:
                return "MONTH";
            case YEAR:
                return "YEAR";
            default:
                return Integer.toString(field);
        }
    }

    public static String fieldToText(int field, boolean plural) {
        switch (field) {
            case TICK:
                return plural ? "Ticks" : "Tick";
            case SECOND:
                return plural ? "Seconds" : "Second";
            case MINUTE:
                return plural ? "Minutes" : "Minute";
            case HOUR:
                return plural ? "Hours" : "Hour";
            case DAY:
                return plural ? "Days" : "Day";
            case WEEK:
                return plural ? "Weeks" : "Week";
            case MONTH:
                return plural ? "Months" : "Month";
            case YEAR:
                return plural ? "Years" : "Year";
            default:
                return Integer.toString(field);
        }
    }

    /**
     * Gives e.g. "1 Hour" or "15 Minutes"; every count other than 1, including 0, uses the plural.
     */
    public String getText() {
        return Integer.toString(count) + ' ' + fieldToText(field, count != 1);
    }

    public static String countToString(int count) {
        return Integer.toString(count);
    }

    @Override
    public String toString() {
        return "[Period: field=" + fieldToString(field) + ", count=" + countToString(count) + ']';
    }

    /**
     * Every field but SECOND throws here, TICK included, so the common and approximate chains end
     * in an exception for fields they do not cover.
     */
    public static int getFieldMillis(int field) {
        switch (field) {
            case SECOND:
                return MILLIS_PER_SECOND;
            default:
        }
        throw new UnsupportedFieldException(field);
    }

    public static int getCommonFieldMillis(int field) {
        // These only apply for common days and weeks.
        switch (field) {
            case MINUTE:
                return COMMON_MILLIS_PER_MINUTE;
            case HOUR:
                return COMMON_MILLIS_PER_HOUR;
            case DAY:
                return COMMON_MILLIS_PER_DAY;
            case WEEK:
                return COMMON_MILLIS_PER_WEEK;
            default:
        }
        return getFieldMillis(field);
    }

    public static int getFieldMinutes(int field) {
        switch (field) {
            case MINUTE:
                return 1;
            case HOUR:
                return 60;
            default:
        }
        throw new UnsupportedFieldException(field);
    }

    /**
     * Changes the calendar in place, using its own time zone and first day of week. With YEAR, for
     * example, 14 Aug 10:37:12.500 becomes 1 Jan 00:00:00.000: the month is set to 0, then the day
     * to 1, then each smaller field to zero. WEEK moves to the calendar's first day of the week
     * instead of day 1, TICK changes nothing, and any other field value throws.
     */
    public static void clearCalendarFieldsBelow(Calendar calendar, int field) {
        // Falls through on purpose: every field below the given one is cleared,
        // down to and including the milliseconds.
        switch (field) {
            case YEAR:
                calendar.set(Calendar.MONTH, 0);
            case MONTH:
            case WEEK:
                if (field == WEEK)
                    calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                else
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
            case DAY:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
            case HOUR:
                calendar.set(Calendar.MINUTE, 0);
            case MINUTE:
                calendar.set(Calendar.SECOND, 0);
            case SECOND:
                calendar.set(Calendar.MILLISECOND, 0);
            case TICK:
                break;

            default:
                throw new UnsupportedFieldException(field);
        }
    }

    /**
     * Keeps the calendar's date, drops its time of day and adds the hours, minutes and seconds
     * given as "HH:mm:ss". On a day without a daylight saving change, "09:30:15" leaves cal at
     * 09:30:15.000 on the same date. The parser and the temp Calendar both use the default time
     * zone, so temp gives back the written digits; malformed text throws ParseException.
     */
    public static void moveCalendarToTime(Calendar cal, String time) throws ParseException {
        // Parse the time of day and add it to the start of the calendar's day.
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        Date dtRightTimeWrongDateAndWrongTimezone = format.parse(time);
        if (dtRightTimeWrongDateAndWrongTimezone != null) {
            Calendar temp = Calendar.getInstance();
            temp.setTime(dtRightTimeWrongDateAndWrongTimezone);
            HistoryPeriod.clearCalendarFieldsBelow(cal, DAY);
            cal.add(Calendar.SECOND, temp.get(Calendar.SECOND));
            cal.add(Calendar.MINUTE, temp.get(Calendar.MINUTE));
            cal.add(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
        }
    }

    // "Granularity" just means how many smaller units in one of these.
    // In periods with fixed sizes this will always be exact.  Otherwise
    // they're the granularities for good old calendar months, etc.  No guarantees.

    public int getMinuteGranularity() {
        // Note: No need for getTickGranularity; there's exactly one tick per "granule"
        switch (field) {
            case HOUR:
                return MINUTES_PER_HOUR * count;
            case MINUTE:
                return count;
            default:
        }
        throw new UnsupportedFieldException(field);
    }

    /**
     * Assumes 24-hour days and 7-day weeks, e.g. 1 DAY gives 1,440 and 1 WEEK gives 10,080; other
     * fields go to the exact version.
     */
    public int getCommonMinuteGranularity() {
        switch (field) {
            case DAY:
                return COMMON_MINUTES_PER_DAY * count;
            case WEEK:
                return COMMON_MINUTES_PER_WEEK * count;
        }
        return getMinuteGranularity();
    }

    /**
     * Only MONTH uses the approximate month figure; YEAR, SECOND and TICK still throw further down
     * the chain.
     */
    public int getApproximateMinuteGranularity() {
        switch (field) {
            case MONTH:
                return APPROXIMATE_MINUTES_PER_MONTH * count;
        }
        return getCommonMinuteGranularity();
    }

    /**
     * Only SECOND has an exact second count, so even MINUTE throws here and needs the common
     * version.
     */
    public int getSecondGranularity() {
        // Note: No need for getTickGranularity; there's exactly one tick per "granule"
        switch (field) {
            case SECOND:
                return count;
        }
        throw new UnsupportedFieldException(field);
    }

    /**
     * Counts are widened to long, e.g. 1 WEEK gives 604,800; SECOND falls through to the exact
     * version, while MONTH, YEAR and TICK throw.
     */
    public long getCommonSecondGranularity() {
        switch (field) {
            case MINUTE:
                return COMMON_SECONDS_PER_MINUTE * ((long) count);
            case HOUR:
                return COMMON_SECONDS_PER_HOUR * ((long) count);
            case DAY:
                return COMMON_SECONDS_PER_DAY * ((long) count);
            case WEEK:
                return COMMON_SECONDS_PER_WEEK * ((long) count);
        }
        return getSecondGranularity();
    }

    public long getApproximateSecondGranularity() {
        switch (field) {
            case MONTH:
                return APPROXIMATE_SECONDS_PER_MONTH * ((long) count);
        }
        return getCommonSecondGranularity();
    }

    public long getMillisecondGranularity() {
        return getSecondGranularity() * ((long) MILLIS_PER_SECOND);
    }

    public long getCommonMillisecondGranularity() {
        return getCommonSecondGranularity() * ((long) MILLIS_PER_SECOND);
    }

    /**
     * MONTH uses its own millisecond constant rather than the seconds figure times 1000; other
     * fields give the common seconds times 1000.
     */
    public long getApproximateMillisecondGranularity() {
        switch (field) {
            case MONTH:
                return APPROXIMATE_MILLIS_PER_MONTH * ((long) count);
        }
        return getCommonMillisecondGranularity();
    }

    /**
     * Clears every field below the period's field, then steps back so that field's value is a
     * multiple of count. For example, 15 MINUTE at 10:37:20 clears to 10:37:00.000; 37 % 15 = 7,
     * so it moves back 7 minutes to 10:30. Alignment counts from the field's raw value, so for
     * DAY_OF_MONTH with count 2 the 5th goes back to the 4th. A count of 0 skips the step, which
     * also avoids division by zero.
     */
    private Calendar workStartDate(Calendar workCalendar, long oldTime) {
        workCalendar.setTimeInMillis(oldTime);
        HistoryPeriod.clearCalendarFieldsBelow(workCalendar, field);
        int fieldVal = workCalendar.get(field);
        if (count != 0)
            workCalendar.add(field, -(fieldVal % count));
        return workCalendar;
    }

    /**
     * Returns the first time tick of the period in which <code>oldTime</code> occurs.
     */

    public long getStartTime(Calendar workCalendar, long oldTime) {
        switch (field) {
            case TICK:
                return oldTime;
        }
        workStartDate(workCalendar, oldTime);
        return workCalendar.getTimeInMillis();

    }

    /**
     * Returns the very same Date instance when the date is already aligned, and a new Date only
     * when the time moved.
     */
    public Date getStartDate(Calendar workCalendar, Date oldDate) {
        switch (field) {
            case TICK:
                return oldDate;
        }
        workStartDate(workCalendar, oldDate.getTime());
        Date newDate = workCalendar.getTime();
        return newDate.equals(oldDate) ? oldDate : newDate;
    }

    /**
     * Steps by count units with Calendar.add, so month steps follow calendar lengths, e.g. 1 MONTH
     * after 31 Jan lands on the last day of February. The result is not moved to a period start.
     */
    private Calendar workNextTime(Calendar workCalendar, long time) {
        workCalendar.setTimeInMillis(time);
        workCalendar.add(field, count);
        return workCalendar;
    }

    private Calendar workPreviousTime(Calendar workCalendar, long time) {
        workCalendar.setTimeInMillis(time);
        workCalendar.add(field, -count);
        return workCalendar;
    }

    public long getNextTime(Calendar workCalendar, long time) {
        return workNextTime(workCalendar, time).getTimeInMillis();
    }

    public Date getNextDate(Calendar workCalendar, long time) {
        return workNextTime(workCalendar, time).getTime();
    }

    public Date getNextDate(Calendar workCalendar, Date date) {
        return getNextDate(workCalendar, date.getTime());
    }

    public long getPreviousTime(Calendar workCalendar, long time) {
        return workPreviousTime(workCalendar, time).getTimeInMillis();
    }

    public Date getPreviousDate(Calendar workCalendar, long time) {
        return workPreviousTime(workCalendar, time).getTime();
    }

    public Date getPreviousDate(Calendar workCalendar, Date date) {
        return getPreviousDate(workCalendar, date.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null; two periods are equal exactly when field and
        // count match, which hashCode relies on.
        if (!(obj instanceof HistoryPeriod)) return false;
        HistoryPeriod per = (HistoryPeriod) obj;
        return (per.field == field && per.count == count);
    }

    @Override
    public int hashCode() {
        return field << 16 | count;
    }

    /**
     * Writes the field as the raw Calendar constant number, which loadHistoryPeriod reads back.
     */
    public void saveSettings(UElement periodEl) {
        periodEl.setAttribute(HISTORY_PERIOD_FIELD_ATTR, Integer.toString(getField()));
        periodEl.setAttribute(HISTORY_PERIOD_COUNT_ATTR, Integer.toString(getCount()));
    }
}
