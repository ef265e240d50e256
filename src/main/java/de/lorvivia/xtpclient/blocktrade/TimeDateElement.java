/*
 * Builds a panel holding a labeled date spinner, a labeled time spinner, or both, chosen by the
 * showDate and showTime tags (each defaults to true), and starts them at the current moment. The
 * value is exchanged as epoch milliseconds: addResponseFlags writes the combined date and time
 * under the element id, and setValue parses such a flag back into the spinners. A hidden spinner
 * stays null, so every access to it is guarded.
 */
package de.lorvivia.xtpclient.blocktrade;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderTimeSpinner;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class creates a date- and/or a timefield including labels on the field.
 * Wether both or only one of these fields is displayed depends on the tags
 * showTime and showDate. The date-field is drawn left and the time-field on
 * the right side.
 */
public class TimeDateElement extends AbstractElement
{
	public static final String ELEMENT_TYPE = "DT";

	private static final String SHOW_TIME = "showTime";
	private static final String SHOW_DATE = "showDate";

	private JPanel panel;
	private OrderDateSpinner dateSpinner;
	private OrderTimeSpinner timeSpinner;

	public TimeDateElement(TMsgParser tm)
	{
		super(tm);
		boolean showTime = tm.getTagAsBoolean(SHOW_TIME, true);
		boolean showDate = tm.getTagAsBoolean(SHOW_DATE, true);
		panel = new JPanel(new Lameout());
		GBCHelper gb = new GBCHelper().xy(0, 0).insets(1, 2, 1, 2);
		if (showDate)
		{
			dateSpinner = new OrderDateSpinner();
			panel.add(new JLabel("Date"), gb.east());
			panel.add(dateSpinner, gb.addX(1));
			// This moves on to column 2, so the time label and spinner follow the date pair in
			// columns 2 and 3. With the date hidden, the time pair starts at column 0.
			gb.addX(1);
		}
		if (showTime)
		{
			timeSpinner = new OrderTimeSpinner();
			panel.add(new JLabel("Time"), gb.east());
			panel.add(timeSpinner, gb.addX(1));
		}
		setTime(System.currentTimeMillis());
	}

	private Date getTime()
	{
		// a hidden field falls back to the current date or time
		Calendar date = Calendar.getInstance();
		if (dateSpinner != null) {
			date.setTime((Date) dateSpinner.getValue());
		}
		Calendar time = Calendar.getInstance();
		if (timeSpinner != null) {
			time.setTime((Date) timeSpinner.getValue());
		}
		// Only the year and day of year come from the date calendar, so the time of day from the
		// time spinner is kept. For example, a date on day 40 and a time of 14:30 yield day 40 at
		// 14:30 in the date's year.
		time.set(Calendar.YEAR, date.get(Calendar.YEAR));
		time.set(Calendar.DAY_OF_YEAR, date.get(Calendar.DAY_OF_YEAR));
		return time.getTime();
	}

	private void setTime(long time)
	{
		Date d = new Date(time);
		if (dateSpinner != null) {
			dateSpinner.setDate(d);
		}
		if (timeSpinner != null) {
			timeSpinner.setTime(d);
		}
	}

	@Override
	protected void addResponseFlags(FlagBuilder flags, FlagBuilder tags)
	{
		if (id != null) {
			flags.addFlag(id, Long.toString(getTime().getTime()));
		}
	}

	@Override
	public void setValue(OrderSnapshot orderSnapshot)
	{
		String s = orderSnapshot.getFlag(id, false);
		if (s != null) {
			// The flag holds the milliseconds written by addResponseFlags. Long.parseLong throws
			// NumberFormatException if the text is not numeric.
			setTime(Long.parseLong(s));
		}
	}

	@Override
	protected void clearField()
	{
		Date date = new Date(System.currentTimeMillis());
		if (timeSpinner != null)
				timeSpinner.setTime(date);
		if (dateSpinner != null)
				dateSpinner.setDate(date);
	}

	@Override
	protected void setEnabled(boolean enabled)
	{
		if (dateSpinner != null) {
			dateSpinner.setEnabled(enabled);
		}
		if (timeSpinner != null) {
			timeSpinner.setEnabled(enabled);
		}
	}

	@Override
	protected Component getComponent() {
		return panel;
	}
}
