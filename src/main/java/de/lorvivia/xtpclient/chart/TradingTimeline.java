package de.lorvivia.xtpclient.chart;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jfree.chart.axis.Timeline;

/**
 * Timeline of an exchange's trading hours: only the session of each trading day lies on it, so
 * closed hours and closed days take no room on the axis.
 * <p>
 * A session opens at {@code open} (milliseconds after local midnight) and lasts {@code openFor}
 * milliseconds, at most a day, so it may run past midnight; it belongs to the day it opens on.
 * The first {@code tradingDaysFromMonday} days of each week are trading days, as in
 * ChartManager; the include days are traded although they are not among them, the exclude days
 * are closed although they are. Times are taken as local wall time of the calendar's time zone.
 * <p>
 * The timeline value of a millisecond is the trading time from the start of the session of
 * Monday 5 January 1970 ({@link #getStart()}) up to it; a closed millisecond gets the value of
 * the next session's open.
 */
public class TradingTimeline implements Timeline {
	/**
	 * Local days are fixed spans of this length; daylight saving shifts are handled only by
	 * toLocal and toMillis.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Day number (days since 1 January 1970, a Thursday) of Monday 5 January 1970.
	 */
	private static final long ORIGIN_DAY = 4;

	private final Calendar calendar;
	private final TimeZone timeZone;
	private final long open;
	private final long openFor;
	/**
	 * Trading days per week, counted from Monday; at least one, so the timeline never runs dry.
	 */
	private final int tradingDaysFromMonday;
	/**
	 * Sorted day numbers of the traded days outside the trading week.
	 */
	private final long[] includeDays;
	/**
	 * Sorted day numbers of the closed days inside the trading week.
	 */
	private final long[] excludeDays;

	/**
	 * @param calendar the exchange's calendar; kept and handed out by {@link #getCalendar()}
	 * @param open the session open, in milliseconds after midnight
	 * @param openFor the session length in milliseconds, more than 0 and at most a day
	 * @param tradingDaysFromMonday the number of trading days of a week, from Monday on
	 * @param includeDays the starts (midnight) of days traded outside the trading week, or null
	 * @param excludeDays the starts (midnight) of closed days inside the trading week, or null
	 */
	public TradingTimeline(Calendar calendar, long open, long openFor, int tradingDaysFromMonday, long[] includeDays, long[] excludeDays) {
		this.calendar = calendar;
		this.timeZone = calendar.getTimeZone();
		this.open = open;
		this.openFor = openFor;
		// Clamped to 1..7: with 0, toMillisecond would divide by zero, and no week holds more than
		// 7 days.
		this.tradingDaysFromMonday = Math.max(1, Math.min(7, tradingDaysFromMonday));
		// Include days keep only days outside the trading week and exclude days only days inside
		// it, so tradingDaysBefore can add and subtract them without counting a day twice.
		this.includeDays = toDays(includeDays, false);
		this.excludeDays = toDays(excludeDays, true);
	}

	/**
	 * Turns day starts into sorted, distinct day numbers, keeping only the days inside the trading
	 * week ({@code inWeek}) or only those outside it.
	 */
	private long[] toDays(long[] dayStarts, boolean inWeek) {
		if (dayStarts == null) {
			return new long[0];
		}
		long[] days = new long[dayStarts.length];
		int n = 0;
		for (long dayStart : dayStarts) {
			// floorDiv gives days before 1970 negative numbers instead of rounding them towards
			// day 0.
			long day = Math.floorDiv(toLocal(dayStart), DAY);
			if (isWeekTradingDay(day) == inWeek) {
				days[n++] = day;
			}
		}
		days = Arrays.copyOf(days, n);
		Arrays.sort(days);
		// Distinct, so countDays counts a repeated day once.
		return Arrays.stream(days).distinct().toArray();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Returns the millisecond whose timeline value is 0.
	 */
	public long getStart() {
		return toMillis(ORIGIN_DAY * DAY + open);
	}

	private long toLocal(long millis) {
		return millis + timeZone.getOffset(millis);
	}

	private long toMillis(long local) {
		// The first guess uses the offset near the local time; if the offset at the guess differs,
		// as across a daylight saving switch, the guess's own offset is used instead.
		long millis = local - timeZone.getOffset(local - timeZone.getRawOffset());
		long offset = timeZone.getOffset(millis);
		return local - offset == millis ? millis : local - offset;
	}

	/**
	 * floorMod keeps negative days in 0..6 with Monday as 0; day 4 gives (4 + 3) mod 7 = 0.
	 */
	private boolean isWeekTradingDay(long day) {
		// day 0 was a Thursday, the fourth day from Monday
		return Math.floorMod(day + 3, 7) < tradingDaysFromMonday;
	}

	private boolean isTradingDay(long day) {
		if (isWeekTradingDay(day)) {
			// binarySearch needs sorted arrays, which toDays provides.
			return Arrays.binarySearch(excludeDays, day) < 0;
		}
		return Arrays.binarySearch(includeDays, day) >= 0;
	}

	/**
	 * Returns the number of entries of the sorted days that are at least from and below to.
	 */
	private static int countDays(long[] days, long from, long to) {
		return lowerBound(days, to) - lowerBound(days, from);
	}

	private static int lowerBound(long[] days, long day) {
		int ix = Arrays.binarySearch(days, day);
		if (ix < 0) {
			return -ix - 1;
		}
		// binarySearch may land on any of several equal entries; stepping back finds the first.
		while (ix > 0 && days[ix - 1] == day) {
			ix--;
		}
		return ix;
	}

	/**
	 * Returns the number of trading days from ORIGIN_DAY (inclusive) to day (exclusive), negative
	 * for days before ORIGIN_DAY.
	 */
	private long tradingDaysBefore(long day) {
		long from = Math.min(ORIGIN_DAY, day);
		long to = Math.max(ORIGIN_DAY, day);
		// Any 7 consecutive days hold each weekday once, so whole weeks add tradingDaysFromMonday
		// each and only the remaining days are checked. Example: with 5 trading days, day 13 gives
		// 1 week (5) plus days 11 and 12, so 7.
		long weeks = (to - from) / 7;
		long count = weeks * tradingDaysFromMonday;
		for (long d = from + weeks * 7; d < to; d++) {
			if (isWeekTradingDay(d)) {
				count++;
			}
		}
		count += countDays(includeDays, from, to) - countDays(excludeDays, from, to);
		// Days before the origin count negative, so their timeline values lie below 0.
		return day < ORIGIN_DAY ? -count : count;
	}

	@Override
	public long toTimelineValue(long millisecond) {
		long local = toLocal(millisecond);
		// the last session that opened at or before the millisecond
		long day = Math.floorDiv(local - open, DAY);
		long sinceOpen = local - (day * DAY + open);
		long value = tradingDaysBefore(day) * openFor;
		// On a closed day only the sessions before it count, which is also the value of the next
		// session's open.
		if (isTradingDay(day)) {
			// Capping at openFor gives the closed hours after a session the value of the next
			// open. Example: open 9:00 for 8 hours, 20:00 counts as 8 hours.
			value += Math.min(sinceOpen, openFor);
		}
		return value;
	}

	@Override
	public long toTimelineValue(Date date) {
		return toTimelineValue(date.getTime());
	}

	@Override
	public long toMillisecond(long timelineValue) {
		// floorDiv keeps intoSession in 0..openFor-1 for negative values: -1 lies in session -1,
		// openFor - 1 into it.
		long sessions = Math.floorDiv(timelineValue, openFor);
		long intoSession = timelineValue - sessions * openFor;
		// the trading day with this many trading days before it: the first day whose following
		// day has more
		long lower = ORIGIN_DAY + Math.floorDiv(sessions, tradingDaysFromMonday) * 7 - 7;
		// Bracket the estimate by whole weeks, widen by doubling until the bracket holds the
		// answer, then bisect to the first day whose next day has more than sessions trading days
		// before it.
		long upper = lower + 14;
		while (tradingDaysBefore(lower + 1) > sessions) {
			lower -= upper - lower;
		}
		while (tradingDaysBefore(upper + 1) <= sessions) {
			upper += upper - lower;
		}
		while (lower < upper) {
			long mid = lower + (upper - lower) / 2;
			if (tradingDaysBefore(mid + 1) > sessions) {
				upper = mid;
			} else {
				lower = mid + 1;
			}
		}
		// A session may run past midnight, so the sum may fall in the next local day.
		return toMillis(lower * DAY + open + intoSession);
	}

	@Override
	public boolean containsDomainValue(long millisecond) {
		long local = toLocal(millisecond);
		long day = Math.floorDiv(local - open, DAY);
		// The session is half-open: its end millisecond lies outside.
		return isTradingDay(day) && local - (day * DAY + open) < openFor;
	}

	@Override
	public boolean containsDomainValue(Date date) {
		return containsDomainValue(date.getTime());
	}

	@Override
	public boolean containsDomainRange(long fromMillisecond, long toMillisecond) {
		// Contained when both ends are in sessions and no closed time lies between them, seen as
		// the timeline distance equalling the local wall-time distance.
		return containsDomainValue(fromMillisecond) && containsDomainValue(toMillisecond)
				&& toTimelineValue(toMillisecond) - toTimelineValue(fromMillisecond) == toLocal(toMillisecond) - toLocal(fromMillisecond);
	}

	@Override
	public boolean containsDomainRange(Date fromDate, Date toDate) {
		return containsDomainRange(fromDate.getTime(), toDate.getTime());
	}
}
