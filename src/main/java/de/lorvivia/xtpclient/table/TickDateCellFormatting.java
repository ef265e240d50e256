/*
 * Formats TickDate cell values as a time alone when they fall after the cutoff taken from
 * XTPMain.appStartDate, and as date plus time otherwise. The cutoff is computed once, when the
 * class loads, with the default Calendar.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.XTPMain;

import java.text.DateFormat;
import java.util.Calendar;

public class TickDateCellFormatting extends GeneralTableCellFormatting {

	static final DateFormat postStartDateFormat = DateFormat.getTimeInstance();

	static final DateFormat preStartDateFormat = DateFormat.getDateTimeInstance();

	private static final long MIDNIGHT_OF_START_DAY;
	static {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(XTPMain.appStartDate);
		// Clears the calendar fields below DATE, which sets the cutoff to the start of the start
		// date's day.
		HistoryPeriod.clearCalendarFieldsBelow(startCal, Calendar.DATE);
		MIDNIGHT_OF_START_DAY = startCal.getTimeInMillis();
	}

	@Override
	public Object processValue(Object value) {
		// null becomes an empty string, and values that are not TickDate pass through unchanged.
		if (value == null)
			return "";
		if (!(value instanceof TickDate))
			return value;

		TickDate td = (TickDate) value;
		// Strictly greater, so a tick exactly at the cutoff gets the full date and time.
		boolean postStart = td.getTime() > MIDNIGHT_OF_START_DAY;

		if (postStart)
			return td.formatWith(postStartDateFormat);
		else
			return td.formatWith(preStartDateFormat);

	}
}
