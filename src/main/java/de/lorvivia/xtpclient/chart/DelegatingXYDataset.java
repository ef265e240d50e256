/*
 * Forwards every XYDataset call unchanged to the wrapped dataset, including listener registration
 * and group handling. Subclasses can therefore override only the methods whose values they alter.
 * getValueRange is the one addition and computes the y extent of the delegate through
 * DatasetUtilities.
 */
package de.lorvivia.xtpclient.chart;

import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

/**
 * delegating implementation of XYDatset can be used as base implementation for
 * filtering
 * 
 */
public class DelegatingXYDataset implements XYDataset {

	/**
	 * No null check is made, so a null delegate throws NullPointerException on the first forwarded
	 * call.
	 */
	protected final XYDataset delegate;

	public DelegatingXYDataset(XYDataset delegate) {
		this.delegate = delegate;
	}

	@Override
	public int getSeriesCount() {
		return delegate.getSeriesCount();
	}

	@Override
	public String getSeriesName(int series) {
		return delegate.getSeriesName(series);
	}

	@Override
	public void addChangeListener(DatasetChangeListener listener) {
		// Listeners are attached to the delegate itself, so they hear its changes directly.
		delegate.addChangeListener(listener);

	}

	@Override
	public DatasetGroup getGroup() {
		return delegate.getGroup();
	}

	@Override
	public void removeChangeListener(DatasetChangeListener listener) {
		delegate.removeChangeListener(listener);
	}

	@Override
	public void setGroup(DatasetGroup group) {
		delegate.setGroup(group);
	}

	public Range getValueRange() {
		// Scans the delegate, not this object, so y values changed by a subclass override do not
		// affect this range.
		return DatasetUtilities.findRangeExtent(delegate);
	}

	@Override
	public DomainOrder getDomainOrder() {
		return delegate.getDomainOrder();
	}

	@Override
	public int getItemCount(int series) {
		return delegate.getItemCount(series);
	}

	@Override
	public Number getX(int series, int item) {
		return delegate.getX(series, item);
	}

	@Override
	public double getXValue(int series, int item) {
		return delegate.getXValue(series, item);
	}

	@Override
	public Number getY(int series, int item) {
		return delegate.getY(series, item);
	}

	@Override
	public double getYValue(int series, int item) {
		return delegate.getYValue(series, item);
	}
}
