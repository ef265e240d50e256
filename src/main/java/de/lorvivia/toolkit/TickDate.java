package de.lorvivia.toolkit;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public final class TickDate implements Comparable<TickDate>
{
    // Only used to warn about losing precision
    private static final Logger logger = Logger.getLogger(TickDate.class.getName());
    
    /**
     * Construct a Date object from numeric components.
     * @param year The year
     * @param month The month (0-11)
     * @param day The day of month (1-31)
     * @param hour The hour of day (0-23)
     * @param min The minute (0-59)
     * @param sec The second (0-59)
     * @param msec The millisecond (0-999)
     * @param hourOffset The hours to add to reach UTC
     * @param minuteOffset The minutes to add to reach UTC
     */
    public static Date makeDate(int year, int month, int day, int hour,
                          int min, int sec, int msec,
                          int hourOffset, int minuteOffset)
    {
        // Fields are set in GMT, so the date/time given is treated as UTC before the offsets are
        // applied.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Non-lenient, so an out-of-range field such as month 12 or day 32 makes getTime() throw
        // instead of rolling over.
        cal.setLenient(false);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, msec);
        
        /* Adding the offsets normalizes and wraps around
           the over/underflows in each field. */
        cal.add(Calendar.HOUR, hourOffset);
        // Example: 10:30 with offsets -1 and -30 gives 09:00 UTC; a negative minute total borrows
        // from the hour.
        cal.add(Calendar.MINUTE, minuteOffset);
        return cal.getTime();
    }
    
    /**
     * Parse a RFC-3339 (ISO 8601) string as a Date object.
     * @param dateStr a string representing a Date
     * @throws ParseException if there are problems with the format
     */
    public static Date parseDate(String dateStr)
        throws ParseException
    {
        // Kept outside the try so the ParseException reports how far parsing got.
        int pos = 0;
        try {
            // Fixed-width layout: exactly four year digits, then two digits for each other field.
            // Too short an input ends in an index exception, which becomes a ParseException.
            int year = Integer.parseInt(dateStr.substring(pos, pos + 4));
            pos += 4;
            if (dateStr.charAt(pos) != '-') {
                throw new Exception("invalid separator after year: " + dateStr.charAt(pos));
            }
            pos++;
            // Text months run 1-12 but Calendar months run 0-11.
            int month = Integer.parseInt(dateStr.substring(pos, pos + 2)) - 1;
            pos += 2;
            if (dateStr.charAt(pos) != '-') {
                throw new Exception("invalid separator after month: " + dateStr.charAt(pos));            
            }
            pos++;
            int day = Integer.parseInt(dateStr.substring(pos, pos + 2));
            pos += 2;
            if (dateStr.charAt(pos) != 'T') {
                throw new Exception("invalid separator after day: " + dateStr.charAt(pos));            
            }
            pos++;            
            int hour = Integer.parseInt(dateStr.substring(pos, pos + 2));
            pos += 2;
            if (dateStr.charAt(pos) != ':') {
                throw new Exception("invalid separator after hour: " + dateStr.charAt(pos));
            }
            pos++;
            int minute = Integer.parseInt(dateStr.substring(pos, pos + 2));
            pos += 2;
            if (dateStr.charAt(pos) != ':') {
                throw new Exception("invalid separator after minute: " + dateStr.charAt(pos));            
            }
            pos++;
            int second = Integer.parseInt(dateStr.substring(pos, pos + 2));
            pos += 2;
            int millisecond = 0;
            // A string that ends right after the seconds throws here, since an offset or 'Z' is
            // required.
            if (dateStr.charAt(pos) == '.') {
                pos++;
                int millisecondsEndIndex = pos;
                while (millisecondsEndIndex < dateStr.length()
                        && Character.isDigit(dateStr.charAt(millisecondsEndIndex))) {
                    millisecondsEndIndex++;
                }
                // Any number of fractional digits is scaled to milliseconds
                int digits = millisecondsEndIndex - pos;
                // Example: ".5" gives 500, ".05" gives 50, and ".123456" gives 123 with a warning.
                millisecond = Integer.parseInt(dateStr.substring(pos, millisecondsEndIndex));
                if (digits <= 3) {
                    for (int i=0;i<(3-digits);i++) {
                        millisecond *= 10;
                    }
                } else {
                    for (int i=0;i<(digits-3);i++) {
                        millisecond /= 10;
                    }
                    logger.warning("Losing precision for date: " + dateStr + ", milliseconds=" + millisecond);
                }
                // At this point pos equals millisecondsEndIndex.
                pos += digits;
            }
            char tzChar;
            int hourDelta, minuteDelta;
            tzChar = dateStr.charAt(pos);
            if (tzChar == '+' || tzChar == '-') {
                boolean negativeTZ = tzChar == '-';
                pos++;
                hourDelta = Integer.parseInt(dateStr.substring(pos, pos + 2));
                pos += 2;
                if (dateStr.charAt(pos) != ':') {
                    throw new Exception("invalid separator after time offset hour: " + dateStr.charAt(pos));
                }
                pos++;
                minuteDelta = Integer.parseInt(dateStr.substring(pos, pos + 2));
                pos += 2;
                // The offset is negated to reach UTC: "+02:00" becomes -2 hours, and "-05:30"
                // becomes +5 h +30 min.
                if (!negativeTZ) {
                    hourDelta = -hourDelta;
                    minuteDelta = -minuteDelta;
                }
            } else if (tzChar == 'Z') {
                pos++;
                hourDelta = 0;
                minuteDelta = 0;
            } else {
                throw new Exception("invalid time offset: " + dateStr.substring(pos));                
            }
            // Trailing text after the offset is rejected, not ignored.
            if (pos != dateStr.length()) {
                throw new Exception("extra characters: (" + pos + ", " + dateStr.length() + "): " + dateStr.substring(pos));
            }
            
            return makeDate(year, month, day, hour, minute, second, millisecond, hourDelta, minuteDelta);
        } catch (Exception e) {
            throw new ParseException("error parsing \"" + dateStr + "\": " + e.getMessage(), pos);
        }
    }
    
    /**
     * Parse a TickDate string
     * @param tickDateStr is either a number representing 
     *        milliseconds since the epoch, optionally followed by
     *        a period and an integer (which is checked but not kept),
     *        or an RFC3339 date optionally followed by 'U' and
     *        the uniquifier.
     */
    public static TickDate parseTickDate(String tickDateStr)
        throws ParseException
    {
        int pos = 0;
        try {
            // A dash at any position other than 0 marks the RFC-3339 form. A millisecond count
            // with a leading minus sign goes to the numeric branch.
            int indexOfFirstDash = tickDateStr.indexOf('-');
            if (indexOfFirstDash > 0) {
                int uniquifier;

                // Uses the last 'U', so the uniquifier is whatever text follows it and must parse
                // as an int.
                int uniquifierSeparator = tickDateStr.lastIndexOf('U');
                if (uniquifierSeparator != -1) {
                    pos = uniquifierSeparator + 1;
                    uniquifier = Integer.parseInt(tickDateStr.substring(pos));
                    tickDateStr = tickDateStr.substring(0, uniquifierSeparator);
                } else {
                    uniquifier = 0;
                }
                // Reset, so parseDate's own offset counts from the start of the date text.
                pos = 0;
                Date date = TickDate.parseDate(tickDateStr);
                return new TickDate(date.getTime(), uniquifier);
            } else {
                int dotindex = tickDateStr.indexOf('.');
                if (dotindex != -1) {
                    // the part after the period must be a number, but is dropped
                    Integer.parseInt(tickDateStr.substring(dotindex+1));
                    tickDateStr = tickDateStr.substring(0, dotindex);
                }

                long timeVal = Long.parseLong(tickDateStr);
                return new TickDate(timeVal, 0);
            }
        } catch (ParseException e) {
            // The error offset is shifted by pos. Because pos is reset to 0 before parseDate, this
            // adds nothing there.
            throw new ParseException("error parsing \"" + tickDateStr + "\": " + e.getMessage(), pos + e.getErrorOffset());
        } catch (NumberFormatException e) {
            throw new ParseException("error parsing \"" + tickDateStr + "\": " + e.getMessage(), pos);
        }
    }
    
    private final long time;
    private final int uniquifier;
    
    /** 
     * Create a TickDate representing the current time (System.currentTimeMillis()).
     * @see System.currentTimeMillis()
     */
    public TickDate() {
        time = System.currentTimeMillis();
        uniquifier = 0;
    }
    
    /** 
     * Create a TickDate representing exactly this many milliseconds
     * since the epoch.
     */
    public TickDate(long millis) {
        time = millis;
        uniquifier = 0;
    }
    
    /**
     * Create a TickDate representing this many milliseconds since
     * the epoch plus a uniquifier, allowing different versions
     * of the same date.
     */
    public TickDate(long millis, int uniquifier) {
        this.time = millis;
        this.uniquifier = uniquifier;
    }
    
    /** Create a TickDate with this date. */
    public TickDate(Date ts) {
        time = ts.getTime();
        uniquifier = 0;
    }
    
    /** Parse a millisecond count without the uniquifier. */
    @Deprecated
    public TickDate(String text) {
        // Throws NumberFormatException, not ParseException. Any ".uniquifier" suffix from
        // getText() is not accepted.
        time = Long.parseLong(text);
        uniquifier = 0;
    }
    
    /** Get this date formatted as UTC text, followed by 'U' and the uniquifier if it is nonzero */
    public String getFormattedText() {
        String timeStr = Utility.formatDateUTC(new Date(time));
        if (uniquifier == 0) {
            return timeStr;
        } else {
            // This form is read back by parseTickDate, assuming Utility.formatDateUTC produces
            // text that parseDate accepts.
            return timeStr + 'U' + uniquifier;
        }
    }

    /** Get this date as milliseconds, followed by a period and the uniquifier if it is nonzero */
    public String getText() {
        if (uniquifier == 0) {
            return Long.toString(time);
        } else {
            // This form is read back by parseTickDate, but the uniquifier is dropped there.
            return time + "." + uniquifier;
        }
    }
   
    /** 
     * Compare this date with another, assuming the other is not null.
     * The times are compared first, then the uniquifiers.
     */
    @Override
    public int compareTo(TickDate other) {
        if (time < other.time) {
            return -1;
        } else if (time > other.time) {
            return 1;
        }
        // Subtraction can overflow only if uniquifiers have opposite signs; the add/subtract
        // methods never produce a negative one.
        return uniquifier - other.uniquifier;
    }
    
    /**
     * Get the hashCode for this date
     */
    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of time together and mixes in the uniquifier, matching
        // the fields that equals() compares.
        return ((int)((time>>32)^time)) ^ uniquifier;
    }
    
    /**
     * Whether this is the same date
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TickDate)) {
            return false;
        }
        TickDate other = (TickDate) obj;
        if (this.time != other.time) {
            return false;
        }
        if (this.uniquifier != other.uniquifier) {
            return false;
        }
        return true;
    }
    
    /** Useful for debugging, not concatenation */
    @Override
    public String toString()
    {
        return "[TickDate: " + getFormattedText() + "]";
    }
    
    /**
     * Get the numeric value for this date (ms since epoch).
     */
    public long getTime()
    {
        return time;
    }
    
    /**
     * Get the uniquifier value
     */
    public int getUniquifier()
    {
        return uniquifier;
    }
    
    /** Format the time of this date with the given format, ignoring the uniquifier. */
    public String formatWith(DateFormat fmt) {
        return fmt.format(new Date(time));
    }

    /**
     * Moves forward by delta uniquifier steps. Overflow past Integer.MAX_VALUE carries into the
     * next millisecond.
     */
    public TickDate addUniquifier(int delta)
    {
        assert delta >= 0;
        if (delta == 0) {
            return this;
        } else {
            long newUniquifier = (long) uniquifier + delta;
            if (newUniquifier > Integer.MAX_VALUE) {
                // Example: uniquifier MAX_VALUE-1 plus 3 gives time+1 and uniquifier 2. After a
                // carry, uniquifier 0 is never reached.
                return new TickDate(time+1, (int)(newUniquifier - Integer.MAX_VALUE));
            } else {
                return new TickDate(time, (int)newUniquifier);
            }
        }
    }
    
    /**
     * Steps back by delta. Going below 0 borrows one millisecond.
     */
    public TickDate subtractUniquifier(int delta)
    {
        assert delta >= 0;
        if (delta == 0) {
            return this;
        } else {
            int newUniquifier = uniquifier - delta;
            if (newUniquifier < 0) {
                // Example: uniquifier 1 minus 3 gives -2, so the result is time-1 with uniquifier
                // MAX_VALUE-1.
                return new TickDate(time-1, Integer.MAX_VALUE + newUniquifier + 1);
            } else {
                return new TickDate(time, newUniquifier);
            }
        }
    }
}
