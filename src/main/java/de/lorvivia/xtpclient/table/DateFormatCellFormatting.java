/*
 * Formats Date cell values: a date that falls today shows only the time, and any other date shows
 * both date and time. Both formats are looked up from the cell style for the style and column IDs,
 * with the locale's default formats as fallbacks.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;

import java.text.DateFormat;
import java.util.Date;

public class DateFormatCellFormatting extends GeneralTableCellFormatting {
	/**
	 * Default-locale fallbacks, held statically and used when the style supplies no format.
	 */
	private static final DateFormat DEFAULT_NOT_TODAY_FORMAT = DateFormat.getDateTimeInstance();
	private static final DateFormat DEFAULT_TODAY_FORMAT = DateFormat.getTimeInstance();

	final private DateFormat notTodayFormat;
	final private DateFormat todayFormat;

	public DateFormatCellFormatting(String styleID, String columnID) {
		notTodayFormat = CellStyleDescriptor.getThemeNotTodayFormat(styleID, columnID, DEFAULT_NOT_TODAY_FORMAT);
		todayFormat = CellStyleDescriptor.getThemeTodayFormat(styleID, columnID, DEFAULT_TODAY_FORMAT);
	}

	@Override
	public Object processValue(Object value) {
		// null becomes an empty string, and a value that is not a Date passes through unchanged.
		if (value == null)
			return ""; //$NON-NLS-1$
		if (!(value instanceof Date))
			return value;
		Date dateValue = (Date) value;
		// For example, a timestamp from earlier today is printed through todayFormat as a time
		// only.
		if (Util.isToday(dateValue))
			return todayFormat.format(dateValue);
		return notTodayFormat.format(dateValue);
	}
}
