/*
 * Parses, holds and evaluates daily schedules: each block maps minutes of the day to integer
 * states and applies either to one calendar date or to a contiguous, possibly wrapping, range of
 * weekdays. parseScheduleBlocks reads text in which blocks are separated by semicolons and each
 * block is a day field followed by comma-separated minute=state pairs, and returns the blocks
 * sorted; scheduleBlocksToString writes the same format back. Sorting puts date blocks first, so
 * findActiveBlock, which returns the first block whose window contains an instant, finds a date
 * block for that day before any weekday range. getState and getNextChangeover then read the chosen
 * block's minutes, correcting for daylight-saving shifts on date blocks. Each block keeps one
 * Calendar that several methods reposition on every call.
 */
package de.lorvivia.toolkit;

import de.lorvivia.toolkit.history.HistoryPeriod;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * ScheduleBlock specifies a list of minutes during the day when state
 * changes must occur.
 * 
 * Schedule blocks are also classified based on when they may apply.
 * A ScheduleBlock is valid for a range of days of the week or one date.
 */
public abstract class ScheduleBlock implements Comparable<ScheduleBlock> {
    /**
     * Signals rejected schedule text or time zone; the cause is attached when a lower-level number
     * or date parse failed.
     */
    public static class ScheduleParseException extends Exception {
        ScheduleParseException(String msg) {
            super(msg);
        }

        ScheduleParseException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
     * Rejects the schedule unless every day of the week is matched by at least one day-range
     * block; date blocks never count toward that check. The returned list is sorted by compareTo,
     * which gives date blocks precedence in findActiveBlock.
     */
    public static List<ScheduleBlock> parseScheduleBlocks(String blocksText, String timeZoneID)
        throws ScheduleParseException {
        if (timeZoneID == null) {
            throw new ScheduleParseException("Time zone ID is null");
        }

        // A null result from the lookup is treated as an unknown zone ID.
        TimeZone timeZone = TimeZoneCheck.getTimeZone(timeZoneID);
        if (timeZone == null) {
            throw new ScheduleParseException("Time zone '" + timeZoneID + "' is invalid");
        }

        // String.split drops trailing empty strings, so only text made of separators such as ";;"
        // yields zero blocks; empty text yields one empty block, which parseScheduleBlock rejects
        // for having fewer than two parameters.
        String[] blocks = blocksText.split(";");
        if (blocks.length == 0) {
            throw new ScheduleParseException("Blocks text contains no blocks");
        }

        List<ScheduleBlock> blockList = new ArrayList<ScheduleBlock>();
        for (String block : blocks) {
            blockList.add(parseScheduleBlock(block, timeZone));
        }

        Collections.sort(blockList);

        // The Calendar starts at the current instant; setting DAY_OF_WEEK moves it to that weekday
        // within the current week at the same time of day, so each probe is an instant inside the
        // day being checked.
        Calendar cal = Calendar.getInstance(timeZone);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            boolean found = false;
            cal.set(Calendar.DAY_OF_WEEK, day);
            for (ScheduleBlock block : blockList) {
                // For a day-range block appliesTo is true only when the probe's own day is active,
                // because getEarliestApplicability otherwise moves forward to a later day.
                if (!(block instanceof DateScheduleBlock) && block.appliesTo(cal.getTime())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ScheduleParseException("No block covers day of week " + day);
            }
        }

        return blockList;
    }

    private static ScheduleBlock parseScheduleBlock(String blockText, TimeZone timeZone)
        throws ScheduleParseException {
        // Text of only commas splits to an empty array and a lone day field gives length one; both
        // are rejected, so every block carries at least one minute=state pair.
        String[] params = blockText.split(",");
        if (params.length == 0) {
            throw new ScheduleParseException("Block contains no parameters");
        }

        if (params.length < 2) {
            throw new ScheduleParseException("Block must contains at least a range and a single parameter");
        }

        String day = params[0];
        int hyphen = day.indexOf('-');
        // A hyphen in the day field selects a crontab-style weekday range such as "1-5"; anything
        // else must parse as a yyyyMMdd date.
        if (hyphen != -1) {
            return new DayRangeScheduleBlock(params, hyphen, timeZone);
        } else {
            return new DateScheduleBlock(params, timeZone);
        }
    }

    /**
     * Each subclass prefixes ';' when the builder is already non-empty, so the output has one ';'
     * between blocks and matches the format parseScheduleBlocks reads.
     */
    public static String scheduleBlocksToString(List<ScheduleBlock> blocks) {
        StringBuilder sb = new StringBuilder();
        for (ScheduleBlock block : blocks) {
            block.appendStringDescription(sb);
        }
        return sb.toString();
    }

    /* Search list of blocks for first matching active to given date */
    public static ScheduleBlock findActiveBlock(Date forDate, List<ScheduleBlock> fromBlocks) {
        // Returns the first match in list order, or null when no block applies; on a list from
        // parseScheduleBlocks a date block for the day is found before any day-range block.
        for (ScheduleBlock block : fromBlocks) {
            if (block.appliesTo(forDate)) {
                /* Block is active right now */
                return block;
            }
        }
        return null;
    }

    /**
     * Builds a block with the same applicability and time zone but new arrays. They are stored as
     * given, without the start-at-zero, ordering or range checks made during parsing, and states
     * must be at least as long as minutes for getState to index it.
     */
    public static ScheduleBlock changeScheduleBlock(ScheduleBlock toChange, int[] newMinutes, int[] newStates) {
        if (toChange instanceof DateScheduleBlock) {
            return new DateScheduleBlock(DateScheduleBlock.class.cast(toChange), newMinutes, newStates);
        } else {
            return new DayRangeScheduleBlock(DayRangeScheduleBlock.class.cast(toChange), newMinutes, newStates);
        }
    }

    //
    // Instance method and contents
    //

    protected final int[] minutes;
    /**
     * states[i] takes effect at minutes[i] and lasts until minutes[i+1] or the end of the day;
     * parsed minutes start at 0 and strictly increase.
     */
    protected final int[] states;
    /**
     * Working Calendar in the block's zone; getStateIndex and the day-range applicability methods
     * overwrite its time on every call, so its contents carry no meaning between calls.
     */
    protected final Calendar cal;
    protected final TimeZone timeZone;

    /**
     * Parses params[1..] as minute=state pairs and leaves params[0], the day field, to the
     * subclass. Example: "1-5,0=0,480=1,1020=0" gives minutes {0,480,1020} and states {0,1,0}. The
     * first minute must be 0 and later ones must strictly increase; upper bounds depend on the day
     * and are checked by subclasses.
     */
    protected ScheduleBlock(String[] params, TimeZone timeZone) throws ScheduleParseException {
        this.timeZone = timeZone;
        cal = Calendar.getInstance(timeZone);
        minutes = new int[params.length - 1];
        states = new int[params.length - 1];

        for (int i = 1; i < params.length; i++) {
            int eq = params[i].indexOf('=');
            if (eq == -1) {
                throw new ScheduleParseException("Parameter '" + params[i] + "' does not contain an =");
            }

            int minute;
            int state;
            try {
                minute = Integer.parseInt(params[i].substring(0, eq));
                state = Integer.parseInt(params[i].substring(eq + 1));
            } catch (NumberFormatException nfe) {
                throw new ScheduleParseException("Failed parsing parameter '" + params[i] + "'");
            }

            if ((i == 1) && (minute != 0)) {
                throw new ScheduleParseException(
                    "Schedule must start with minute zero, parameter '" + params[i] + "'");
            }

            minutes[i - 1] = minute;
            if ((i > 1) && (minutes[i - 1] <= minutes[i - 2])) {
                throw new ScheduleParseException(
                    "Minutes " + minutes[i-1] + " in parameter '" + params[i] + "' are not in order");
            }
            states[i - 1] = state;
        }
    }

    /**
     * Used by changeScheduleBlock; a fresh Calendar is created, so the new block never shares
     * working state with the old one.
     */
    protected ScheduleBlock(ScheduleBlock other, int[] minutes, int[] states) {
        this.timeZone = other.timeZone;
        this.cal = Calendar.getInstance(timeZone);
        this.minutes = minutes;
        this.states = states;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Writes only the ",minute=state" pairs; subclasses write the separator and day field first.
     */
    protected void appendStringDescription(StringBuilder sb) {
        for (int i = 0; i != minutes.length; i++) {
            sb.append(',');
            sb.append(minutes[i]);
            sb.append('=');
            sb.append(states[i]);
        }
    }

    /* True if block may be used for given date */
    public boolean appliesTo(Date forDate) {
        // Half-open window: the start instant applies, the end instant does not.
        return getEarliestApplicability(forDate).compareTo(forDate) <= 0
            && getLatestApplicability(forDate).after(forDate);
    }

    /* Earliest date/time where this block is valid (for sorting purposes) */
    public abstract Date getEarliestApplicability(Date forDate);

    /* Latest date/time when this block is valid (noninclusive) */
    public abstract Date getLatestApplicability(Date forDate);

    /* Number of minutes in day at date */
    public abstract int getMinutesInDay();

    /* Is block for weekdays? */
    public abstract boolean isWeekdayBlock();

    /* Is block for weekends? */
    public abstract boolean isWeekendBlock();

    /* Is block for day ranges? */
    public abstract boolean isDayRangeBlock();

    /* Human readable description of applicability */
    public abstract String getApplicabilityString();

    private static final class DateScheduleBlock extends ScheduleBlock {
        /* Start of the date on which this block is valid; also used for sorting */
        private final Date earliestApplicability;
        /**
         * Next midnight after the date; the window ends there, exclusive.
         */
        private final Date latestApplicability;
        /**
         * Length of the date in elapsed minutes, 1440 adjusted by any DST change on that date.
         */
        private final int minutesOnDate;

        protected DateScheduleBlock(DateScheduleBlock other, int[] minutes, int[] states) {
            super(other, minutes, states);
            this.earliestApplicability = other.earliestApplicability;
            this.latestApplicability = other.latestApplicability;
            this.minutesOnDate = other.minutesOnDate;
        }

        /**
         * Non-lenient parsing rejects impossible day or month values instead of rolling them over.
         */
        protected DateScheduleBlock(String[] params, TimeZone timeZone) throws ScheduleParseException {
            super(params, timeZone);

            Date d;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(timeZone);
            sdf.setLenient(false);

            try {
                d = sdf.parse(params[0]);
            } catch (ParseException pe) {
                throw new ScheduleParseException("Parsing date '" + params[0] + "' failed", pe);
            }

            cal.setTime(d);
            // Clears the fields below the date so the window runs from this midnight to the next.
            HistoryPeriod.clearCalendarFieldsBelow(cal, Calendar.DATE);
            earliestApplicability = cal.getTime();

            int dstOffsetToday = cal.get(Calendar.DST_OFFSET);

            cal.add(Calendar.DATE, 1);
            latestApplicability = cal.getTime();

            int dstOffsetTomorrow = cal.get(Calendar.DST_OFFSET);
            // Elapsed minutes on the date: a DST offset that rises overnight shortens the day.
            // Example: offsets of 0 at this midnight and 3600000 ms at the next give 1440 + (0 -
            // 3600000) / 60000 = 1380; the reverse change gives 1500.
            minutesOnDate = 24 * 60 + (dstOffsetToday - dstOffsetTomorrow) / (60 * 1000);

            for (int i = 0; i != minutes.length; i++) {
                // Minutes here count elapsed time since midnight, so the last valid value is
                // minutesOnDate - 1.
                if (minutes[i] >= minutesOnDate) {
                    throw new ScheduleParseException("Minutes " + minutes[i] + " are out of range (" + minutesOnDate + " minutes on " + params[0] + ")");
                }
            }
        }

        @Override
        public Date getEarliestApplicability(Date forDate) {
            return earliestApplicability;
        }

        @Override
        public Date getLatestApplicability(Date forDate) {
            return latestApplicability;
        }

        @Override
        public int getMinutesInDay() {
            return minutesOnDate;
        }

        @Override
        public boolean isWeekdayBlock() {
            return false;
        }

        @Override
        public boolean isWeekendBlock() {
            return false;
        }

        @Override
        public boolean isDayRangeBlock() {
            return false;
        }

        @Override
        public String getApplicabilityString() {
            // Formats only the date, in the default locale's short style and the block's own zone.
            DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
            df.setTimeZone(timeZone);
            return df.format(earliestApplicability);
        }

        @Override
        protected void appendStringDescription(StringBuilder sb) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setTimeZone(timeZone);
            // Writes the date back in the yyyyMMdd form the parser accepts.
            sb.append(sdf.format(earliestApplicability));
            super.appendStringDescription(sb);
        }
    }

    private static final class DayRangeScheduleBlock extends ScheduleBlock {
        private final boolean[] daysActive;
        /**
         * True when all seven days are active; the window then has no weekly end.
         */
        private final boolean allDaysActive;

        protected DayRangeScheduleBlock(DayRangeScheduleBlock other, int[] minutes, int[] states) {
            super(other, minutes, states);
            this.daysActive = other.daysActive;
            this.allDaysActive = other.allDaysActive;
        }

        protected DayRangeScheduleBlock(String[] params, int hyphen, TimeZone timeZone) throws ScheduleParseException {
            super(params, timeZone);

            for (int i = 0; i != minutes.length; i++) {
                // Day-range blocks always count 1440 minutes, so wall-clock minutes 0 to 1439 are
                // accepted whatever DST does.
                if (minutes[i] >= 60 * 24) {
                    throw new ScheduleParseException("Minutes " + minutes[i] + " are out of range");
                }
            }

            /* Crontab format is 0=Sunday, 1=Monday, etc */
            int startDay;
            int endDay;
            try {
                /* Convert Crontab day to Java day */
                int[] CRON_TO_JAVA_MADNESS = new int[] {
                    Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                    Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY
                };
                // Crontab days 0 and 7 both map to Sunday; a number outside 0 to 7 fails the array
                // lookup and is reported as a parse error. Example: "1-5" gives Calendar.MONDAY
                // (2) to Calendar.FRIDAY (6).
                startDay = CRON_TO_JAVA_MADNESS[Integer.parseInt(params[0].substring(0, hyphen))];
                endDay = CRON_TO_JAVA_MADNESS[Integer.parseInt(params[0].substring(hyphen + 1))];
            } catch (NumberFormatException nfe) {
                throw new ScheduleParseException("Parsing day range '" + params[0] + "' failed", nfe);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                throw new ScheduleParseException("Parsing day range '" + params[0] + "' failed", aioobe);
            }

            // Indexed directly by Calendar day constants 1 to 7; index 0 is unused and stays
            // false.
            daysActive = new boolean[8];
            for (int i = 0; i != 8; i++) {
                daysActive[i] = false;
            }
            // Marks days from start to end, wrapping from Saturday back to Sunday. Example: "5-1"
            // marks Friday, Saturday, Sunday and Monday. Equal ends mark one day, so "0-7" marks
            // only Sunday while "1-7" marks all seven. At least one day is always marked, which
            // the applicability loops rely on to stop.
            int i = startDay;
            while (true) {
                daysActive[i] = true;
                if (i == endDay) {
                    break;
                }
                i++;
                if (i == 8) {
                    i = Calendar.SUNDAY;
                }
            }

            for (i = Calendar.SUNDAY; i != 8; i++) {
                if (!daysActive[i]) {
                    break;
                }
            }
            // The loop reaches 8 only when no day from Sunday to Saturday was inactive.
            allDaysActive = (i == 8);
        }

        @Override
        public Date getEarliestApplicability(Date forDate) {
            // Starts from midnight of the given instant's day and advances to the first active
            // day. Example: a Monday-to-Friday block asked about a Saturday returns the following
            // Monday's midnight, later than the Saturday, so appliesTo is false.
            cal.setTime(forDate);
            HistoryPeriod.clearCalendarFieldsBelow(cal, Calendar.DATE);
            while (!daysActive[cal.get(Calendar.DAY_OF_WEEK)]) {
                cal.add(Calendar.DATE, 1);
            }
            return cal.getTime();
        }

        @Override
        public Date getLatestApplicability(Date forDate) {
            // The end is the midnight of the first inactive day after the earliest active one;
            // with every day active there is no such day, so the window is extended 100 years
            // instead.
            cal.setTime(getEarliestApplicability(forDate));
            if (allDaysActive) {
                cal.add(Calendar.YEAR, 100);
                return cal.getTime();
            }

            while (daysActive[cal.get(Calendar.DAY_OF_WEEK)]) {
                cal.add(Calendar.DATE, 1);
            }
            return cal.getTime();
        }

        @Override
        public int getMinutesInDay() {
            return 24 * 60;
        }

        @Override
        public boolean isWeekdayBlock() {
            // True only for exactly Monday through Friday; any weekend day makes it false.
            return (daysActive[Calendar.MONDAY]
                 && daysActive[Calendar.TUESDAY]
                 && daysActive[Calendar.WEDNESDAY]
                 && daysActive[Calendar.THURSDAY]
                 && daysActive[Calendar.FRIDAY]
                 && !daysActive[Calendar.SATURDAY]
                 && !daysActive[Calendar.SUNDAY]);
        }

        @Override
        public boolean isWeekendBlock() {
            // True only for exactly Saturday and Sunday.
            return (!daysActive[Calendar.MONDAY]
                 && !daysActive[Calendar.TUESDAY]
                 && !daysActive[Calendar.WEDNESDAY]
                 && !daysActive[Calendar.THURSDAY]
                 && !daysActive[Calendar.FRIDAY]
                 && daysActive[Calendar.SATURDAY]
                 && daysActive[Calendar.SUNDAY]);
        }

        @Override
        public boolean isDayRangeBlock() {
            return true;
        }

        @Override
        public String getApplicabilityString() {
            if (allDaysActive) {
                return "All days of week";
            }

            if (isWeekdayBlock()) {
                return "Weekdays";
            }

            if (isWeekendBlock()) {
                return "Weekends";
            }

            String[] days = new String[8];
            days[Calendar.MONDAY] = "Monday";
            days[Calendar.TUESDAY] = "Tuesday";
            days[Calendar.WEDNESDAY] = "Wednesday";
            days[Calendar.THURSDAY] = "Thursday";
            days[Calendar.FRIDAY] = "Friday";
            days[Calendar.SATURDAY] = "Saturday";
            days[Calendar.SUNDAY] = "Sunday";

            // With Saturday and Sunday both active but not every day, the run crosses the week
            // boundary, so its ends are found by scanning down from Saturday and up from Sunday.
            // Example: Friday to Monday gives firstDay 6 (Friday, as Thursday is inactive) and
            // lastDay 2 (Monday).
            if (daysActive[Calendar.SUNDAY] && daysActive[Calendar.SATURDAY]) {
                /* Range wraps around the end of the week */
                int firstDay;
                for (firstDay = Calendar.SATURDAY; daysActive[firstDay - 1]; firstDay--) {
                }

                int lastDay;
                for (lastDay = Calendar.SUNDAY; daysActive[lastDay + 1]; lastDay++) {
                }

                return days[firstDay] + " to " + days[lastDay];
            } else {
                int firstDay, lastDay;
                // Otherwise the run lies within Sunday to Saturday: take the first active day and
                // extend while the next day is active.
                for (firstDay = Calendar.SUNDAY; !daysActive[firstDay]; firstDay++) {
                }
                for (lastDay = firstDay; (lastDay < Calendar.SATURDAY) && daysActive[lastDay + 1]; lastDay++) {
                }
                return days[firstDay] + " to " + days[lastDay];
            }
        }

        @Override
        protected void appendStringDescription(StringBuilder sb) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            if (allDaysActive) {
                // All seven days are written as "1-7", which the parser maps back to Monday
                // through Sunday.
                sb.append("1-7");
            } else {
                /* Convert Java day to Crontab day (Sunday written as 7) */
                int[] JAVA_MADNESS_TO_CRON = new int[] {
                   -1, 7, 1, 2, 3, 4, 5, 6
                };

                int firstDay, lastDay;
                // Same end-finding as getApplicabilityString; Sunday is written as 7, so a weekend
                // block becomes "6-7" and a Sunday-only block "7-7", both of which parse back to
                // the same days.
                if (daysActive[Calendar.SUNDAY] && daysActive[Calendar.SATURDAY]) {
                    for (firstDay = Calendar.SATURDAY; daysActive[firstDay-1]; firstDay--) {
                    }
                    for (lastDay = Calendar.SUNDAY; daysActive[lastDay+1]; lastDay++) {
                    }
                } else {
                    for (firstDay = Calendar.SUNDAY; !daysActive[firstDay]; firstDay++) {
                    }
                    for (lastDay = firstDay; (lastDay < Calendar.SATURDAY) && daysActive[lastDay+1]; lastDay++) {
                    }
                }
                sb.append(JAVA_MADNESS_TO_CRON[firstDay]);
                sb.append('-');
                sb.append(JAVA_MADNESS_TO_CRON[lastDay]);
            }
            super.appendStringDescription(sb);
        }
    }

    /* Date blocks sort before day range blocks; otherwise by their starting date. */
    /* For the Day-of-Week blocks Monday is used. */
    @Override
    public int compareTo(ScheduleBlock other) {
        // Date blocks sort ahead of day-range blocks whatever their dates.
        if ((this instanceof DayRangeScheduleBlock) &&
            (other instanceof DateScheduleBlock)) {
            return 1;
        }
        if ((this instanceof DateScheduleBlock) &&
            (other instanceof DayRangeScheduleBlock)) {
            return -1;
        }

        // Each side uses a Monday of the current week in its own zone as reference; date blocks
        // ignore it and return their fixed date, while day-range blocks return the midnight of
        // their first active day on or after it, so a Monday-start range sorts before a
        // Wednesday-start one.
        Calendar c1 = Calendar.getInstance(timeZone);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        Calendar c2 = Calendar.getInstance(other.timeZone);
        c2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        Date myApplicability = getEarliestApplicability(c1.getTime());
        Date otherApplicability = other.getEarliestApplicability(c2.getTime());
        return myApplicability.compareTo(otherApplicability);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScheduleBlock)) {
            return false;
        }
        ScheduleBlock other = (ScheduleBlock)o;
        // Equality follows compareTo, so two blocks with the same earliest applicability are equal
        // even when their minutes and states differ.
        return this.compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        Calendar c1 = Calendar.getInstance(timeZone);
        c1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        // Mirrors the Monday reference used by compareTo, so blocks in one zone that compare equal
        // hash alike.
        Date myApplicability = getEarliestApplicability(c1.getTime());
        return myApplicability.hashCode();
    }

    /* Finds the state applicable at given date */
    public int getState(Date forDate) {
        // Picks by minute of day only, without checking appliesTo, so any instant yields some
        // state.
        return states[getStateIndex(forDate)];
    }

    private int getStateIndex(Date forDate) {
        cal.setTime(forDate);
        // Wall-clock minute of day, read before the calendar is moved to midnight.
        int minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int dstNow = cal.get(Calendar.DST_OFFSET);

        HistoryPeriod.clearCalendarFieldsBelow(cal, Calendar.DATE);

        /* DST-adjust minute of day if this is on a specific date */
        if (this instanceof DateScheduleBlock) {
            // Date blocks count elapsed minutes since midnight, so the DST change since midnight
            // is removed. Example: at wall time 04:00 after a one-hour spring-forward, 240 -
            // 3600000 / 60000 = 180 elapsed minutes. Day-range blocks keep wall-clock minutes.
            int dstAtMidnight = cal.get(Calendar.DST_OFFSET);
            minuteOfDay -= (dstNow - dstAtMidnight) / (60 * 1000);
        }

        // Returns the last i whose boundary minutes[i] is not after minuteOfDay. Example: minutes
        // {0,480,1020} and minute 600 stop at i = 1 because minutes[2] = 1020 is later.
        for (int i = 0; i != minutes.length; i++) {
            if (i == minutes.length - 1) {
                /* Last entry of the day always applies */
                return i;
            }
            if (minutes[i + 1] > minuteOfDay) {
                /* Next boundary not yet reached */
                return i;
            }
        }
        /* Should never attain */
        assert(false);
        return states.length - 1;
    }

    public Date getNextChangeover(Date forDate) {
        // A local Calendar is used because getStateIndex repositions the shared cal.
        Calendar cal = Calendar.getInstance(timeZone);
        cal.setTime(forDate);

        HistoryPeriod.clearCalendarFieldsBelow(cal, Calendar.DATE);
        int dstAtStartMidnight = cal.get(Calendar.DST_OFFSET);

        // Next midnight, the latest possible changeover for this day.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        Date endMidnight = cal.getTime();
        int dstAtEndMidnight = cal.get(Calendar.DST_OFFSET);
        int idx = getStateIndex(forDate);
        if (idx == states.length - 1) {
            /* Last state of the day lasts until midnight */
            return endMidnight;
        }
        int minute = minutes[idx + 1];

        // Back to this day's midnight, the base the next boundary is measured from.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        // When DST changes within the date, adding minutes to midnight would land on the wrong
        // wall time. So this steps one minute at a time until the state index passes idx, stopping at
        // the next midnight at the latest.
        if (dstAtStartMidnight != dstAtEndMidnight) {
            /* Manually search for the DST transition on the date */
            do {
              // Each step re-evaluates getStateIndex, so the search can take up to one call per
              // minute of the day.
              cal.setTimeInMillis(cal.getTimeInMillis() + 60 * 1000L);
            } while (getStateIndex(cal.getTime()) <= idx && cal.getTime().before(endMidnight));
            return cal.getTime();
        } else {
            /* DST has not changed on this date - simply offset minutes */
            cal.add(Calendar.MINUTE, minute);
            // Example: minutes {0,480,1020} and a forDate at 10:00 give idx 1, so the result is
            // midnight plus 1020 minutes, 17:00.
            return cal.getTime();
        }
    }

    /**
     * Returns a copy, so callers cannot alter the block's boundaries.
     */
    public int[] getMinutes() {
        int[] ret = new int[minutes.length];
        System.arraycopy(minutes, 0, ret, 0, minutes.length);
        return ret;
    }

    /**
     * Returns a copy, so callers cannot alter the block's states.
     */
    public int[] getStates() {
        int[] ret = new int[states.length];
        System.arraycopy(states, 0, ret, 0, states.length);
        return ret;
    }
}
