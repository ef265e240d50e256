/*
 * Combo box for choosing an order expiry, with options that depend on the exchange. setExchange
 * fills the list with what the exchange supports: GFD, GTC with the exchange's maximum validity, a
 * GTDNew entry, and end-of-month options up to that validity limit. Each option renders its own
 * text through the stringifier given to the superclass. A gettable option also turns into a
 * calendar and an OrderExpiryType. createExpiryTypeFor works the other way: it maps a stored
 * expiry date back to an option.
 */
package de.lorvivia.xtpclient.cdorderentry;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.orders.OrderExpiryType;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderText;
import de.lorvivia.xtpclient.orderentry.OrderItemCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A component for the selection of the order expiry.
 */
public class OrderExpiryTypeCombo extends OrderItemCombo<OrderExpiryTypeCombo.CDOrderExpiry> {

    /**
     * Base of all list items; getText receives the nextOrder flag fixed in the combo's
     * constructor.
     */
    public static abstract class CDOrderExpiry {

        public abstract String getText(boolean nextOrder);

    }

    /**
     * Items that map to a concrete expiry calendar and OrderExpiryType; in this class only GTDNew
     * is not one of them.
     */
    public static abstract class GettableCDOrderExpiry extends CDOrderExpiry {

        public abstract Calendar getExpiry(Exchange exchange);

        public abstract OrderExpiryType getExpiryType();

    }

    public static class GFD extends GettableCDOrderExpiry {

        /**
         * GFD has no fields and no equals, so comparisons go by identity with this shared
         * instance.
         */
        public static GFD INSTANCE = new GFD();

        @Override
        public String getText(boolean nextOrder) {
            return OrderText.getGFDText(false, nextOrder);
        }

        @Override
        public Calendar getExpiry(Exchange exchange) {
            // The expiry is the current moment, expressed in the calendar the exchange supplies.
            Calendar calendar = exchange.getCalendarCloneOrUTC();
            calendar.setTimeInMillis(System.currentTimeMillis());
            return calendar;
        }

        @Override
        public OrderExpiryType getExpiryType() {
            return OrderExpiryType.GFD;
        }

    }

    public static class GTD extends GettableCDOrderExpiry {

        public final int year;

        public final int month;

        public final int dayOfMonth;

        /**
         * Private, so GTD items come only from createExpiryTypeFor, built from a UTC date; month
         * is 0-based, as in Calendar.
         */
        private GTD(int year, int month, int dayOfMonth) {
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }

        @Override
        public String getText(boolean nextOrder) {
            // Display uses the default local calendar with the time cleared and formats only the
            // date, while getExpiry uses UTC.
            Calendar localCalendar = Calendar.getInstance();
            localCalendar.set(Calendar.YEAR, year);
            localCalendar.set(Calendar.MONTH, month);
            localCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            HistoryPeriod.clearCalendarFieldsBelow(localCalendar, Calendar.DAY_OF_MONTH);
            return MessageFormat.format("{0,date}", localCalendar.getTime());
        }

        @Override
        public Calendar getExpiry(Exchange exchange) {
            // Only year, month and day are set, so the time-of-day fields keep whatever the
            // calendar from Util.createUTCCalendar holds; the exchange argument is not used.
            Calendar expiryCalendar = Util.createUTCCalendar();
            expiryCalendar.set(Calendar.YEAR, year);
            expiryCalendar.set(Calendar.MONTH, month);
            expiryCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            return expiryCalendar;
        }

        @Override
        public OrderExpiryType getExpiryType() {
            return OrderExpiryType.GTD;
        }

        @Override
        public int hashCode() {
            // equals and hashCode both cover exactly year, month and day, so two GTD items for the
            // same date are equal and hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + dayOfMonth;
            result = prime * result + month;
            result = prime * result + year;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GTD other = (GTD) obj;
            if (dayOfMonth != other.dayOfMonth)
                return false;
            if (month != other.month)
                return false;
            if (year != other.year)
                return false;
            return true;
        }

    }

    public static class GTC extends GettableCDOrderExpiry {

        /**
         * 0: unlimited
         * 
         * &gt;0: maximum number of days the order is valid.
         */
        public final int maxValidDays;

        public GTC(int maxValidDays) {
            this.maxValidDays = maxValidDays;
        }

        @Override
        public String getText(boolean nextOrder) {
            if (maxValidDays == 0) {
                return Messages.getString("OrderExpiryTypeCombo.gtcUnlimitedText"); //$NON-NLS-1$
            } else {
                // The format receives the day count; for example, an exchange limit of 90 inserts
                // 90.
                return MessageFormat.format(Messages.getString("OrderExpiryTypeCombo.gtcFormat"), //$NON-NLS-1$
                        maxValidDays);
            }
        }

        @Override
        public int hashCode() {
            // The hash is the day count itself, which matches equals, since equals compares only
            // maxValidDays.
            return maxValidDays;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            GTC other = (GTC) obj;
            if (maxValidDays != other.maxValidDays)
                return false;
            return true;
        }

        @Override
        public Calendar getExpiry(Exchange exchange) {
            Calendar calendar = exchange.getCalendarCloneOrUTC();
            if (maxValidDays == 0) {
                // Unlimited GTC takes the fixed date from Utility.getGTCDate.
                calendar.setTime(Utility.getGTCDate());
            } else {
                // today counts as the first valid day
                calendar.setTimeInMillis(System.currentTimeMillis());
                // maxValidDays 90 adds 89 days, so the last valid day is 89 days after today;
                // maxValidDays 1 leaves today as the expiry.
                calendar.add(Calendar.DAY_OF_YEAR, maxValidDays - 1);
            }
            return calendar;
        }

        @Override
        public OrderExpiryType getExpiryType() {
            // A GTC with a day limit yields OrderExpiryType.GTD; only 0 yields GTC.
            return maxValidDays == 0 ? OrderExpiryType.GTC : OrderExpiryType.GTD;
        }

    }

    public static class EndOfMonth extends GettableCDOrderExpiry {

        public final int year;

        public final int month;

        /**
         * @param month
         *            0-based according {@link Calendar}.
         */
        public EndOfMonth(int year, int month) {
            this.year = year;
            this.month = month;
        }

        @Override
        public String getText(boolean nextOrder) {
            // The text depends only on the month, so entries for the same month in different years
            // read alike.
            return OrderText.getEndOfMonthText(month);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + month;
            result = prime * result + year;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EndOfMonth other = (EndOfMonth) obj;
            if (month != other.month)
                return false;
            if (year != other.year)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "[EndOfMonth: year=" + year + ", month=" + month + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        @Override
        public Calendar getExpiry(Exchange exchange) {
            Calendar calendar = exchange.getCalendarCloneOrUTC();
            // Day 1 is set together with year and month before the maximum is read, so
            // getActualMaximum measures the target month and the current day cannot roll the date
            // over. The time is zeroed to midnight. For example, month 1 in a leap year gives day
            // 29.
            calendar.set(year, month, 1, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            return calendar;
        }

        @Override
        public OrderExpiryType getExpiryType() {
            return OrderExpiryType.EOM;
        }

    }

    /**
     * List entry with no expiry calendar or OrderExpiryType, since it extends CDOrderExpiry
     * directly; it is added when the exchange supports GTD.
     */
    public static class GTDNew extends CDOrderExpiry {

        public static GTDNew INSTANCE = new GTDNew();

        @Override
        public String getText(boolean nextOrder) {
            // Fixed text; nextOrder is ignored.
            return Messages.getString("OrderExpiryTypeCombo.gtdFormat"); //$NON-NLS-1$
        }

    }

    public static GettableCDOrderExpiry createExpiryTypeFor(Exchange exchange, long orderCreationTime, Date utcDate, OrderExpiryType expiryType) {
        // The date is read in UTC; its year, month and day feed the GTD and EndOfMonth items.
        Calendar utcCalendar = Util.createUTCCalendar();
        utcCalendar.setTime(utcDate);
        int utcYear = utcCalendar.get(Calendar.YEAR);
        int utcMonth = utcCalendar.get(Calendar.MONTH);
        int utcDayOfMonth = utcCalendar.get(Calendar.DAY_OF_MONTH);
        // With no type given, the type is inferred in this order: the GTC marker date, a GFD match
        // for the creation time, then the last day of a UTC month if the exchange supports end of
        // month, else GTD. For example, UTC day 30 of month 3 (30 days) gives EOM, and day 29
        // gives GTD.
        if (expiryType == null) {
            if (Utility.isGTC(utcDate)) {
                expiryType = OrderExpiryType.GTC;
            } else if (Order.isGFD(exchange, orderCreationTime, utcDate.getTime())) {
                expiryType = OrderExpiryType.GFD;
            } else if (exchange.isEoMExpirySupported() && utcDayOfMonth == utcCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                expiryType = OrderExpiryType.EOM;
            } else {
                expiryType = OrderExpiryType.GTD;
            }
        }
        switch (expiryType) {
        case GFD:
            return GFD.INSTANCE;
        case GTC:
            // Always the unlimited GTC(0), whatever limit the exchange has.
            return new GTC(0);
        case EOM:
            return new EndOfMonth(utcYear, utcMonth);
        case GTD:
            return new GTD(utcYear, utcMonth, utcDayOfMonth);
        default:
            // Any other OrderExpiryType value raises IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported OrderExpiryType " + expiryType); //$NON-NLS-1$
        }
    }

    static void addEoMExpiries(List<? super EndOfMonth> orderExpiries, Calendar nowCalendar, int maxValidDays) {
        // The loop works on a clone, but the caller's nowCalendar also has its time fields
        // cleared. Both therefore sit at midnight, so day differences count whole days.
        Calendar calendar = (Calendar) nowCalendar.clone();
        int currentMonth = nowCalendar.get(Calendar.MONTH);
        int currentYear = nowCalendar.get(Calendar.YEAR);
        HistoryPeriod.clearCalendarFieldsBelow(nowCalendar, Calendar.DAY_OF_MONTH);
        HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DAY_OF_MONTH);
        long nowTime = nowCalendar.getTimeInMillis();
        // At most 12 months; maxValidDays 90 gives 3 months. With maxValidDays 0 this gives the
        // full 12 months.
        int maxMonthExclusive = (currentMonth + (maxValidDays == 0 ? 12 : Math.min(12, maxValidDays / 30)));
        // currentMonth 10 with maxValidDays 90 gives 10 + 3 = 13, so i runs 10, 11 and 12. A
        // maxValidDays from 1 to 29 gives 0 months and adds nothing.
        for (int i = currentMonth; i < maxMonthExclusive; i++) {
            // i may exceed 11; for example, i = 12 becomes month 0 of currentYear + 1.
            int year = currentYear + (i / 12);
            int month = i % 12;
            // Day 1 is set first so that the maximum below is taken for the target month.
            calendar.set(year, month, 1);
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            long diff = calendar.getTimeInMillis() - nowTime;
            // Whole days from today's midnight to the month's last day; for example, from day 15
            // of a 30-day month this is 15.
            long dayDiff = diff / 86400000L;
            // Months go in ascending order, so once one ends beyond maxValidDays all later ones
            // would too, and the loop stops.
            if (maxValidDays == 0 || dayDiff <= maxValidDays) {
                orderExpiries.add(new EndOfMonth(year, month));
            } else {
                break;
            }
        }
    }

    /**
     * The exchange the list was last built for; setExchange compares against it by identity.
     */
    private Exchange exchange;

    public OrderExpiryTypeCombo(final boolean nextOrder) {
        super(new Stringifier<CDOrderExpiry>() {

            @Override
            public String stringify(CDOrderExpiry item) {
                // A null item, meaning no selection, shows the panel's unspecified text.
                if (item == null) {
                    return CDOrderEntryPanel.getUnspecifiedText();
                }
                return item.getText(nextOrder);
            }

        });
    }

    public void setExchange(Exchange exchange) {
        // The same exchange object already has its list built, so nothing is rebuilt.
        if (exchange == this.exchange) {
            return;
        }
        this.exchange = exchange;
        List<CDOrderExpiry> orderExpiries = new ArrayList<CDOrderExpiry>();
        if (exchange != null) {
            if (exchange.isGFDExpirySupported()) {
                orderExpiries.add(GFD.INSTANCE);
            }
            ExchTradeInfo eti = exchange.getTradeInfo();
            // Options beyond GFD need trade info and a validity of 0 (unlimited) or more than one
            // day; maxvalid 1 or missing trade info leaves at most GFD.
            if (eti != null && (eti.maxvalid == 0 || eti.maxvalid > 1)) {
                if (exchange.isGTCExpirySupported()) {
                    // The GTC item carries the exchange limit, so its text and expiry follow
                    // maxvalid.
                    orderExpiries.add(new GTC(eti.maxvalid));
                }
                if (exchange.isGTDExpirySupported()) {
                    orderExpiries.add(GTDNew.INSTANCE);
                }
                if (exchange.isEoMExpirySupported()) {
                    int maxvalid = eti.maxvalid;
                    Calendar nowCalendar = exchange.getCalendarCloneOrUTC();
                    // addEoMExpiries also clears the time fields of nowCalendar.
                    addEoMExpiries(orderExpiries, nowCalendar, maxvalid);
                }
            }
        }
        // A null exchange reaches this point with an empty list.
        setAvailableItems(null);
        setItems(orderExpiries);
    }

}
