/*
 * Day-granular date spinner for choosing an order's valid-until date, with a context-menu popup of
 * presets such as today, tomorrow and end of week, month or year. Values set through setValue,
 * setDate or setUTCDate are cut to local midnight. The lower bound defaults to the start of today
 * in GMT-12, so a date that is still today somewhere in the world stays selectable. transformDate
 * computes the presets; getDateEnd and getOrderExpiry clip the chosen day and convert it to UTC,
 * while getDateStart converts it into an exchange's calendar.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.orders.OrderExpiry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class OrderDateSpinner extends JSpinner {
    private static final Logger L = Logger.getLogger(OrderDateSpinner.class.getName());
    /**
     * Kept so resetToEarliestTodayInWorld can move the start bound later.
     */
    private SpinnerDateModel model;

    public enum DateTransformType {
        TODAY,
        TOMORROW,
        FOLLOWING_WEEKDAY,
        FOLLOWING_FOLLOWING_WEEKDAY,
        FOLLOWING_FOLLOWING_FOLLOWING_WEEKDAY,
        FOLLOWING_SUNDAY,
        END_OF_MONTH,
        END_OF_YEAR,
    }

    private static final class ODSEditor extends JSpinner.DateEditor {
        ODSEditor(final JSpinner spin, final Date today) {
            // Shows day, month and two-digit year only, matching the day-level values.
            super(spin, "dd.MM.yy");
        }
    }

    public static Date transformDate(Calendar calendar, DateTransformType dateTransformType) {
        // Mutates the given calendar: the time of day is cleared first, so every result is
        // midnight of the target day in that calendar's zone.
        HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DAY_OF_MONTH);
        switch (dateTransformType) {
            case TODAY:
                break;
            case TOMORROW:
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                break;
            case FOLLOWING_WEEKDAY: {
                // Skips the weekend: Friday +3 and Saturday +2 both land on Monday; any other day,
                // Sunday included, moves one day.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int inc;
                switch (dayOfWeek) {
                    case Calendar.FRIDAY:
                        inc = 3;
                        break;
                    case Calendar.SATURDAY:
                        inc = 2;
                        break;
                    default:
                        inc = 1;
                        break;
                }
                calendar.add(Calendar.DAY_OF_YEAR, inc);
                break;
            }
            case FOLLOWING_FOLLOWING_WEEKDAY: {
                // Second weekday ahead: Thursday +4 gives Monday, Friday +4 and Saturday +3 give
                // Tuesday, otherwise +2, e.g. Wednesday to Friday or Sunday to Tuesday.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int inc;
                switch (dayOfWeek) {
                    case Calendar.THURSDAY:
                    case Calendar.FRIDAY:
                        inc = 4;
                        break;
                    case Calendar.SATURDAY:
                        inc = 3;
                        break;
                    default:
                        inc = 2;
                        break;
                }
                calendar.add(Calendar.DAY_OF_YEAR, inc);
                break;
            }
            case FOLLOWING_FOLLOWING_FOLLOWING_WEEKDAY: {
                // Third weekday ahead: Wednesday, Thursday and Friday +5 give Monday, Tuesday and
                // Wednesday; Saturday +4 gives Wednesday; otherwise +3, e.g. Monday to Thursday.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int inc;
                switch (dayOfWeek) {
                    case Calendar.WEDNESDAY:
                    case Calendar.THURSDAY:
                    case Calendar.FRIDAY:
                        inc = 5;
                        break;
                    case Calendar.SATURDAY:
                        inc = 4;
                        break;
                    default:
                        inc = 3;
                        break;
                }
                calendar.add(Calendar.DAY_OF_YEAR, inc);
                break;
            }
            case FOLLOWING_SUNDAY:
                // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so 8 minus it always reaches the next
                // Sunday: Monday adds 6, Saturday adds 1, and a Sunday adds 7 rather than staying
                // put.
                calendar.add(Calendar.DAY_OF_YEAR, 8 - calendar.get(Calendar.DAY_OF_WEEK));
                break;
            case END_OF_MONTH:
                // Uses the month's real length, e.g. 29 for February in a leap year.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case END_OF_YEAR:
                // Day 31 exists in December, so setting the day before the month still resolves to
                // 31 December.
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                break;
        }
        return calendar.getTime();
    }

    // Start of the current day in the earliest time zone (GMT-12), as a local date
    public static Calendar calcEarliestTodayInWorld() {
        // Reads today's calendar date in GMT-12 and rebuilds it in the default zone at midnight,
        // so the result can be yesterday's local date.
        final Calendar earliestCal = Calendar.getInstance(TimeZone.getTimeZone("GMT-12"));
        earliestCal.setTime(earliestCal.getTime());     // force recomputation of the calendar fields
        final Calendar localCal = Calendar.getInstance();
        localCal.set(Calendar.YEAR, earliestCal.get(Calendar.YEAR));
        localCal.set(Calendar.MONTH, earliestCal.get(Calendar.MONTH));
        localCal.set(Calendar.DAY_OF_MONTH, earliestCal.get(Calendar.DAY_OF_MONTH));
        HistoryPeriod.clearCalendarFieldsBelow(localCal, Calendar.DAY_OF_MONTH);
        return localCal;
    }

    // End of the current day in the latest time zone (GMT+12), as a local date
    public static Calendar calcLatestTodayInWorld() {
        // Like the earliest variant but from GMT+12, whose date can already be tomorrow locally,
        // and the time is set to that day's last millisecond instead of cleared.
        final Calendar latestCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+12"));
        latestCal.setTime(latestCal.getTime());
        final Calendar localCal = Calendar.getInstance();
        localCal.set(Calendar.YEAR, latestCal.get(Calendar.YEAR));
        localCal.set(Calendar.MONTH, latestCal.get(Calendar.MONTH));
        localCal.set(Calendar.DAY_OF_MONTH, latestCal.get(Calendar.DAY_OF_MONTH));
        localCal.set(Calendar.HOUR_OF_DAY, 23);
        localCal.set(Calendar.MINUTE, 59);
        localCal.set(Calendar.SECOND, 59);
        localCal.set(Calendar.MILLISECOND, 999);
        return localCal;
    }

    public OrderDateSpinner() {
        // The lower bound is the earliest today in the world, with no upper bound.
        this(calcEarliestTodayInWorld().getTime(), null);
    }

    public OrderDateSpinner(Comparable<Date> start, Comparable<Date> end) {
        super();
        final Date now = new Date();
        // The start must not be after the current time and the end not before it, or
        // SpinnerDateModel rejects the value. This initial value keeps its time of day because it
        // goes into the model directly, not through the overridden setValue; the step makes
        // spinning move by whole days.
        setModel(model = new SpinnerDateModel(now, start, end, Calendar.DAY_OF_YEAR));

        // Must come after setModel, since a JSpinner.DateEditor needs the spinner to already hold
        // a SpinnerDateModel.
        final ODSEditor editor = new ODSEditor(this, now);
        final JFormattedTextField tf = editor.getTextField();
        tf.getDocument().addDocumentListener(new AutoCommitDocumentListener(tf));
        
        super.setEditor(editor);

        // GFD uses TODAY and End of Week uses FOLLOWING_SUNDAY; the weekday-counting types are not
        // offered in this menu.
        final JMenuItem gfdItem = new JMenuItem("GFD");
        final JMenuItem tomorrowItem = new JMenuItem("Tomorrow");
        final JMenuItem endOfWeekItem = new JMenuItem("End of Week");
        final JMenuItem endOfMonthItem = new JMenuItem("End of Month");
        final JMenuItem endOfYearItem = new JMenuItem("End of Year");
        gfdItem.addActionListener(new ValidUntilMenuItemActionListener(DateTransformType.TODAY));
        tomorrowItem.addActionListener(new ValidUntilMenuItemActionListener(DateTransformType.TOMORROW));
        endOfWeekItem.addActionListener(new ValidUntilMenuItemActionListener(DateTransformType.FOLLOWING_SUNDAY));
        endOfMonthItem.addActionListener(new ValidUntilMenuItemActionListener(DateTransformType.END_OF_MONTH));
        endOfYearItem.addActionListener(new ValidUntilMenuItemActionListener(DateTransformType.END_OF_YEAR));

        final JPopupMenu validUntilMenu = new JPopupMenu();
        validUntilMenu.add(gfdItem);
        validUntilMenu.add(tomorrowItem);
        validUntilMenu.add(endOfWeekItem);
        validUntilMenu.add(endOfMonthItem);
        validUntilMenu.add(endOfYearItem);

        tf.addMouseListener(new MousePopupAdapter() {
            @Override
            public void popupTriggered(MouseEvent e) {
                // The popup opens at the mouse position over the text field.
                validUntilMenu.show(tf, e.getX(), e.getY());
            }
        });
    }

    public OrderExpiry getOrderExpiry() {
        // The first OrderExpiry argument is left null; the end comes from getDateEnd, already
        // clipped and converted to UTC.
        return new OrderExpiry(null, getDateEnd());
    }

    public Date getDateEnd() {
        Date date = (Date)getValue();
        // Recomputed on each call, so the bound follows the clock rather than the construction
        // time.
        Date minimumDate = calcEarliestTodayInWorld().getTime();

        // Clip date to minimum date
        if (date.compareTo(minimumDate) < 0) {
            date = minimumDate;
        }

        // convert local selection to UTC
        date = new Date(Util.convertDate(date.getTime(), Calendar.getInstance(), Util.createUTCCalendar()));

        return date;
    }

    public static Date getDateStart(Date localDate, Exchange exchange) {
        final Calendar exchCal = exchange.getCalendarCloneOrUTC();
        Date date = localDate;
        Calendar localCal = Calendar.getInstance();
        localCal.setTime(date);
        // The local date is cut to local midnight before Util.convertDate maps that instant from
        // the local calendar to the exchange calendar.
        HistoryPeriod.clearCalendarFieldsBelow(localCal, Calendar.DAY_OF_MONTH);
        date = new Date(Util.convertDate(localCal.getTime().getTime(), localCal, exchCal));
        return date;
    }

    public Date getDateStart(Exchange exchange) {
        return getDateStart((Date)getValue(), exchange);
    }

    private class ValidUntilMenuItemActionListener implements ActionListener {
        private final DateTransformType dateTransformType;

        public ValidUntilMenuItemActionListener(DateTransformType dateTransformType) {
            this.dateTransformType = dateTransformType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // a fresh calendar is created on every action
            Calendar calendar = Calendar.getInstance();
            // setDate goes through setValue, which cuts the preset to midnight again.
            setDate(transformDate(calendar, dateTransformType));
        }
    };

    /** Commits pending edits and strips the time of day from dates. */
    @Override
    public void setValue(Object value) {
        try {
            // Commits text typed in the editor first; a parse failure is only logged, and the new
            // value is still applied.
            commitEdit();
        } catch (ParseException e) {
            L.log(Level.WARNING, "THROW", e);
        }
        // Values that are not Dates pass through untouched; Dates are cut to local midnight, e.g.
        // 14:35 becomes 00:00 of the same day.
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date)value);
            HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DAY_OF_MONTH);
            value = calendar.getTime();
        }
        super.setValue(value);
    }

    public void setUTCDate(Date val) {
        // null is ignored and leaves the value unchanged; otherwise the UTC instant is mapped to
        // local time before setValue drops the time of day.
        if (val != null) {
            long localTime = Util.convertDate(val.getTime(), Util.createUTCCalendar(), Calendar.getInstance());
            setValue(new Date(localTime));
        }
    }

    public void setDate(Date val) {
        // null, or anything within the first day after the epoch (under 86,400,000 ms), counts as
        // unset and is replaced with the current time.
        if (val == null || val.getTime() < 24*3600*1000L) {
            val = new Date();
        }
        setValue(val);
    }

    public void resetToEarliestTodayInWorld() {
        // The value is set before the start bound moves; the start is recomputed from GMT-12 at
        // call time.
        setDate(new Date());
        model.setStart(calcEarliestTodayInWorld().getTime());
    }

    @Override
    public void setName(String name) {
        // Also names the editor's text field with a "_tf" suffix; the cast below needs the editor
        // installed in the constructor to still be in place.
        super.setName(name);
        ((ODSEditor)super.getEditor()).getTextField().setName(name + "_tf");
    }
}
