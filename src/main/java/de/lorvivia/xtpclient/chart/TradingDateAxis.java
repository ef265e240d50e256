/*
 * A DateAxis for trading timelines that chooses horizontal tick units from estimated label widths.
 * It snaps each tick to the start of its unit's calendar field and maps it through the timeline.
 * When the tick unit is a ChartManager.DateTimeTickUnit, a tick on the same day as the previous
 * one shows only its time. Of two overlapping labels, one is blanked. autoRangePeriod is only
 * stored and returned here.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.ChartManager;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTick;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.Timeline;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RefineryUtilities;
import org.jfree.ui.TextAnchor;

public class TradingDateAxis extends DateAxis {

	/**
	 * The approximate length of the chart's period, in milliseconds.
	 */
	private long autoRangePeriod;

	public long getAutoRangePeriod() {
		return autoRangePeriod;
	}

	public void setAutoRangePeriod(long autoRangePeriod) {
		this.autoRangePeriod = autoRangePeriod;
	}

	/**
	 * Estimates the width of the widest tick label of the unit from the labels of the range's ends
	 * (DateAxis keeps its own estimate private).
	 */
	private double estimateMaximumTickLabelWidth(Graphics2D g2, DateTickUnit unit) {
		// An override format, when set, replaces the unit's own date formatting for the estimate.
		DateFormat formatter = getDateFormatOverride();
		FontMetrics fm = g2.getFontMetrics(getTickLabelFont());
		double width = 0;
		for (Date date : new Date[] { getMinimumDate(), getMaximumDate() }) {
			width = Math.max(width, fm.stringWidth(formatter != null ? formatter.format(date) : unit.dateToString(date)));
		}
		// Left and right label insets are added, because a label needs that room between
		// neighbouring ticks.
		return getTickLabelInsets().left + getTickLabelInsets().right + width;
	}

	/**
	 * Picks the tick unit in two passes. First, the smallest standard unit of at least a tenth of
	 * the visible span is found. Its pixel width is then used to scale the estimate so that one
	 * unit is about one label wide, and a second unit is found. If that unit's label does not fit
	 * strictly inside one unit's width, the next larger unit is used. Example: one hour spans 40
	 * px and a label needs 80 px, so the estimate becomes 2 hours; 2 hours spans 80 px, 80 is not
	 * less than 80, and the next larger unit is taken.
	 */
	@Override
	protected void selectHorizontalAutoTickUnit(Graphics2D g2,
			Rectangle2D drawArea, Rectangle2D dataArea, RectangleEdge edge) {
		
		TickUnitSource tickUnits = getStandardTickUnits();
		Timeline tt = getTimeline();
		
		final long start;
		// A unit's pixel width is measured from this origin to origin plus one unit, using the
		// timeline start when there is one and 0 otherwise.
		if (tt instanceof TradingTimeline) {
			start = ((TradingTimeline)tt).getStart();
		}
		else {
			start = 0;
		}
		
		double zero = valueToJava2D(start, dataArea, edge);
		
		// The span is measured in timeline values, not raw milliseconds, and divided by 10 to aim
		// at about ten ticks.
		double estimate1 = (tt.toTimelineValue((long)getRange().getUpperBound()) - tt.toTimelineValue((long)getRange().getLowerBound())) / 10d;
		DateTickUnit candidate1 = (DateTickUnit) tickUnits.getCeilingTickUnit(estimate1);
		
		final double labelWidth1 = estimateMaximumTickLabelWidth(g2, candidate1);
		
		double x1 = valueToJava2D(candidate1.getSize() + start, dataArea, edge);
		double candidate1UnitWidth = Math.abs(x1 - zero);
		
		double estimate2 = labelWidth1 / candidate1UnitWidth * candidate1.getSize();
		
		DateTickUnit candidate2 = (DateTickUnit) tickUnits.getCeilingTickUnit(estimate2);
		
		final double labelWidth2 = estimateMaximumTickLabelWidth(g2, candidate2);
		
		double x2 = valueToJava2D(candidate2.getSize() + start, dataArea, edge);
		double candidate2UnitWidth = Math.abs(x2 - zero);

		final DateTickUnit finalUnit;
		if (labelWidth2 < candidate2UnitWidth) {
			finalUnit = candidate2;
		}
		else {
			finalUnit = (DateTickUnit) tickUnits.getLargerTickUnit(candidate2);
		}
		
		// With both flags false this neither fires a change event nor turns off automatic unit
		// selection, so the choice is made again on the next refresh.
		setTickUnit(finalUnit, false, false);
	}
	
	/**
	 * Snaps a tick date down to the start of its unit's calendar field. The trading timeline's
	 * calendar is used when present, otherwise a default calendar. The result is converted to a
	 * timeline value and back, so it follows the timeline's mapping.
	 */
	public Date correctDate(Date tickDate, DateTickUnit unit) {
		
		Timeline timeline = getTimeline();
		Calendar calendar;
		if (timeline instanceof TradingTimeline) {
			calendar = ((TradingTimeline)getTimeline()).getCalendar();
		}
		else {
			calendar = Calendar.getInstance();
		}
		
		calendar.setTime(tickDate);
		
		// Each listed unit clears the calendar fields below its own field through HistoryPeriod.
		// Units not listed here keep their date and only go through the timeline conversion.
		switch (unit.getUnit()) {
		case DateTickUnit.DAY:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DATE);
			break;
		case DateTickUnit.HOUR:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.HOUR_OF_DAY);
			break;
		case DateTickUnit.YEAR:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.YEAR);
			break;
		case 7:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.WEEK_OF_YEAR);
			break;
		case DateTickUnit.MINUTE:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.MINUTE);
			break;
		case DateTickUnit.MONTH:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.MONTH);
			break;
		case DateTickUnit.SECOND:
			HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.SECOND);
			break;
		}
		
		long newMillis = calendar.getTimeInMillis();
		Date newTickDate = new Date(getTimeline().toMillisecond(getTimeline().toTimelineValue(newMillis)));
		
		return newTickDate;
	}
	
	@Override
	protected List<?> refreshTicksHorizontal(Graphics2D g2, double cursor,
			Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge) {

		// Rotated labels fall back to DateAxis's own tick layout.
		if (isVerticalTickLabels()) {
			return super.refreshTicksHorizontal(g2, cursor, plotArea, dataArea,
					edge);
		}

		List<DateTick> ticks = new ArrayList<DateTick>();
		Font tickLabelFont = getTickLabelFont();
		g2.setFont(tickLabelFont);

		if (isAutoTickUnitSelection()) {
			// Selects the unit through the horizontal selection above when the edge is horizontal.
			selectAutoTickUnit(g2, plotArea, dataArea, edge);
		}

		DateTickUnit tickUnit = getTickUnit();
		Date tickDate = calculateLowestVisibleTickValue(tickUnit);
		// Snaps the first tick so labels land on unit boundaries instead of arbitrary offsets.
		tickDate = correctDate(tickDate, tickUnit);
		
		// This default-zone calendar is used only for the same-day test between neighbouring
		// ticks.
		Calendar calendar = Calendar.getInstance();
		
		DateTick prevTick = null;
		int prevTickIdx = -1;

		Date upperDate = getMaximumDate();

		// Ticks run up to but not including the maximum date. Hidden values are skipped but still
		// advance the date.
		while (tickDate.before(upperDate)) {
			if (!isHiddenValue(tickDate.getTime())) {
				String tickLabel = null;
				boolean sameDay = false;
				if (!ticks.isEmpty()) {
					prevTickIdx = ticks.size() - 1;
					prevTick = ticks.get(prevTickIdx);
					
					sameDay = Util.sameDay(prevTick.getDate().getTime(), tickDate.getTime(), calendar); 
					// Same-day ticks use the short time-only label only when the unit is a
					// DateTimeTickUnit; otherwise every tick gets the full unit label.
					if (sameDay && tickUnit instanceof ChartManager.DateTimeTickUnit) {
						
						tickLabel = ((ChartManager.DateTimeTickUnit)tickUnit)
								.timeToString(tickDate);
					}
				}
				if (tickLabel == null) {
					tickLabel = tickUnit.dateToString(tickDate);
				}

				final double angle = 0.0;

				final TextAnchor anchor;
				final TextAnchor rotationAnchor;
				
				if (edge == RectangleEdge.TOP) {
					anchor = TextAnchor.BOTTOM_CENTER;
					rotationAnchor = TextAnchor.BOTTOM_CENTER;
				}
				else {
					anchor = TextAnchor.TOP_CENTER;
					rotationAnchor = TextAnchor.TOP_CENTER;
				}

				DateTick tick = new DateTick(tickDate, tickLabel, anchor,
						rotationAnchor, angle);
				if (prevTick != null) {
					// Overlap is tested on the actual text bounds of the previous and current
					// labels at their anchor points.
					float[] prevTickCoordinates = calculateAnchorPoint(prevTick, cursor, dataArea, edge);
					float prevTickX = prevTickCoordinates[0];
					float prevTickY = prevTickCoordinates[1];
					Shape prevTickShape = RefineryUtilities
							.calculateRotatedStringBounds(prevTick.getText(),
									g2, prevTickX, prevTickY, anchor,
									rotationAnchor, angle);

					float[] currTickCoordinates = calculateAnchorPoint(tick, cursor, dataArea, edge);
					float currentTickX = currTickCoordinates[0];
					float currentTickY = currTickCoordinates[1];
					Shape currentTickShape = RefineryUtilities
							.calculateRotatedStringBounds(tickLabel, g2,
									currentTickX, currentTickY, anchor,
									rotationAnchor, angle);

					boolean overlappingTicks = (prevTickShape != null && currentTickShape != null && prevTickShape.intersects(currentTickShape.getBounds2D()));
					
					// On overlap, blank the previous label across a day change, otherwise the current one
					if (overlappingTicks) {
						if (!sameDay) {
							// Blanking the earlier label across a day change keeps the new day's
							// full date label visible.
							ticks.set(prevTickIdx, new DateTick(prevTick.getDate(), "", anchor, rotationAnchor, angle));
						}
						else {
							tick = new DateTick(tickDate, "", anchor, rotationAnchor, angle);
						}
					}
				}
				ticks.add(tick);
			}
			
			// Advances by one unit and snaps again with correctDate, so each tick stays at the
			// start of its unit's field.
			tickDate = correctDate(tickUnit.addToDate(tickDate), tickUnit);
		}
		
		return ticks;
	}

}
