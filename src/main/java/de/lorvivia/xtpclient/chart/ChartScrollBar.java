package de.lorvivia.xtpclient.chart;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

/**
 * Scroll bar that moves the visible range of a plot's domain or range axis over the plot's data.
 * The knob shows the visible part of the data (together with the visible range, where that lies
 * outside the data); dragging it shifts the axis range without changing its length. On a date axis
 * the positions are timeline values, so closed times take no room.
 */
@SuppressWarnings("serial")
public class ChartScrollBar extends JScrollBar implements AdjustmentListener, ChartChangeListener {
	/**
	 * The scroll bar's maximum; the whole scroll range is mapped onto 0 to RESOLUTION.
	 */
	private static final int RESOLUTION = 10000;

	private final XYPlot plot;
	private final boolean domain;
	/**
	 * Set while the scroll bar follows the axis or the axis follows the scroll bar, so neither
	 * change is handed back.
	 */
	private boolean updating;
	/**
	 * The start and length of the scroll range, in axis positions, as last shown.
	 */
	private double scrollLower;
	private double scrollLength;

	/**
	 * @param orientation {@link Adjustable#HORIZONTAL} or {@link Adjustable#VERTICAL}
	 * @param chart the chart whose changes move the scroll bar
	 * @param plot the plot whose data and axis are scrolled
	 * @param domain true to scroll the domain axis, false to scroll the range axis
	 */
	public ChartScrollBar(int orientation, JFreeChart chart, XYPlot plot, boolean domain) {
		// Starts as one knob over the whole bar; updateFromAxis then sets the real value and
		// extent.
		super(orientation, 0, RESOLUTION, 0, RESOLUTION);
		this.plot = plot;
		this.domain = domain;
		addAdjustmentListener(this);
		chart.addChangeListener(this);
		updateFromAxis();
	}

	private ValueAxis getAxis() {
		return domain ? plot.getDomainAxis() : plot.getRangeAxis();
	}

	/**
	 * Returns the position of an axis value on the scroll bar's line: its timeline value on a date
	 * axis, else the value itself.
	 */
	private static double toPosition(ValueAxis axis, double value) {
		if (axis instanceof DateAxis) {
			// Timeline values are whole milliseconds, so any fraction of the axis value is dropped
			// here.
			return ((DateAxis) axis).getTimeline().toTimelineValue((long) value);
		}
		return value;
	}

	private static double toValue(ValueAxis axis, double position) {
		if (axis instanceof DateAxis) {
			return ((DateAxis) axis).getTimeline().toMillisecond((long) position);
		}
		return position;
	}

	/**
	 * Sets the knob from the axis range and the data range.
	 */
	private void updateFromAxis() {
		ValueAxis axis = getAxis();
		// With no axis or no data range the bar is disabled, and scrollLower and scrollLength keep
		// their last values.
		Range dataRange = axis == null ? null : plot.getDataRange(axis);
		if (dataRange == null) {
			setEnabled(false);
			return;
		}
		double lower = toPosition(axis, axis.getLowerBound());
		double upper = toPosition(axis, axis.getUpperBound());
		// The scroll range spans both the data and the visible range, so the knob always fits.
		// Example: data 0 to 100 and axis 80 to 120 give scrollLower 0, scrollLength 120, extent
		// 3333 and value 6667.
		scrollLower = Math.min(lower, toPosition(axis, dataRange.getLowerBound()));
		scrollLength = Math.max(upper, toPosition(axis, dataRange.getUpperBound())) - scrollLower;
		if (scrollLength <= 0) {
			setEnabled(false);
			return;
		}
		int extent = (int) Math.round(RESOLUTION * (upper - lower) / scrollLength);
		int value = (int) Math.round(RESOLUTION * (lower - scrollLower) / scrollLength);
		// a vertical bar has its minimum at the top, where the range axis has its maximum
		if (getOrientation() == Adjustable.VERTICAL) {
			value = RESOLUTION - value - extent;
		}
		// setValues fires adjustment events; the flag keeps them from being handed back to the
		// axis as a new range.
		updating = true;
		try {
			setEnabled(true);
			setValues(value, extent, 0, RESOLUTION);
			// A block step moves by one knob length; the unit step is a tenth of it, and both are
			// at least 1.
			setBlockIncrement(Math.max(1, extent));
			setUnitIncrement(Math.max(1, extent / 10));
		} finally {
			updating = false;
		}
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		if (updating || !isEnabled()) {
			return;
		}
		ValueAxis axis = getAxis();
		int value = getValue();
		if (getOrientation() == Adjustable.VERTICAL) {
			value = RESOLUTION - value - getVisibleAmount();
		}
		// The visible length is kept in positions, so on a date axis a drag keeps the same amount
		// of open time in view.
		double length = toPosition(axis, axis.getUpperBound()) - toPosition(axis, axis.getLowerBound());
		double lower = scrollLower + scrollLength * value / RESOLUTION;
		// setRange fires a chart change; skipping it keeps the scroll range fixed during the drag
		// instead of recomputing it from the moved axis.
		updating = true;
		try {
			axis.setRange(toValue(axis, lower), toValue(axis, lower + length));
		} finally {
			updating = false;
		}
	}

	@Override
	public void chartChanged(ChartChangeEvent event) {
		if (!updating) {
			updateFromAxis();
		}
	}
}
