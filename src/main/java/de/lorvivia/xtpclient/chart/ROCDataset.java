/*
 * Presents a rate-of-change series as a view over a base aggregate dataset rather than a copy. X
 * values, intervals, item and series counts, group and change listeners are all forwarded to the
 * base dataset. Each y value is computed on request from its close prices. The period is read from
 * the parameter map on every computation, so a changed period shows on the next read without a
 * rebuild, and parameterMapUpdated has nothing to do.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.DomainOrder;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.general.DatasetUtilities;

/**
 * Dataset to create ROC data for an AggregateDataset.
 */
public class ROCDataset implements IntervalXYDataset, IndicatorDataset {
	/**
	 * Period Descriptor.
	 */
	public static final IntParameterDescriptor PERIOD_PD;

	/**
	 * Descriptors for parameters.
	 */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = 
		new ParameterDescriptor<?>[] {
			(PERIOD_PD = new IntParameterDescriptor(
				"period", "ROCDataset.periodParameterName", 1,
				Integer.MAX_VALUE, XTPMain.getChartDefaultInt("roc", "period", 12))),
		};

	public ParameterMap getParameterMap() {
		return parameterMap;
	}

	public void parameterMapUpdated() {
	}

	public void dispose() {
	}
	
    private final AggregateDataset dataset;
	private final ParameterMap parameterMap;

    /**
     * Holds the period read by the latest getROCValue call.
     */
    private int period;

	/**
	 * Percentage change of the close at item time against the close period items earlier. Example:
	 * period 12, close 110 now and 100 twelve items back give 110/100*100-100 = 10. The first
	 * period items have no earlier close and yield 0, as does an earlier close of 0.
	 */
	private double getROCValue(int series, int time) {
		period = getParameterMap().getParameterValue(PERIOD_PD).intValue();

		if (time < period) {
			return 0;
		}

		double t = 0;
		double p = dataset.getCloseValue(series, time-period);
		if (p != 0d) {
			t = (dataset.getCloseValue(series, time)/p)*100-100;
		}

		return t;
	}

	public ROCDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		super();
		dataset = baseDataset;
		this.parameterMap = parameterMap;
	}

	public Number getX(int series, int item) {
		return dataset.getX(series, item);
	}

	public double getXValue(int series, int item) {
		return dataset.getXValue(series, item);
	}

	public Number getY(int series, int item) {
		return getROCValue(series, item);
	}

	public double getYValue(int series, int item) {
		return getROCValue(series, item);
	}
	
	public double getStartXValue(int series, int item) {
		return dataset.getStartXValue(series, item);
	}

	public Number getStartX(int series, int item) {
		return dataset.getStartX(series, item);
	}

	public double getEndXValue(int series, int item) {
		return dataset.getEndXValue(series, item);
	}

	public Number getEndX(int series, int item) {
		return dataset.getEndX(series, item);
	}

	/**
	 * Start and end y equal the value itself, so each item's interval has no height.
	 */
	public double getStartYValue(int series, int item) {
		return getROCValue(series, item);
	}

	public Number getStartY(int series, int item) {
		return getROCValue(series, item);
	}

	public double getEndYValue(int series, int item) {
		return getROCValue(series, item);
	}

	public Number getEndY(int series, int item) {
		return getROCValue(series, item);
	}

	public void addChangeListener(DatasetChangeListener listener) {
		// Listeners register on the base dataset, so its change events reach users of this view.
		dataset.addChangeListener(listener);
	}

	public DatasetGroup getGroup() {
		return dataset.getGroup();
	}

	public int getItemCount(int series) {
		return dataset.getItemCount(series);
	}

	public int getSeriesCount() {
		return dataset.getSeriesCount();
	}

	public String getSeriesName(int series) {
		// The same name is returned for every series index.
		return "ROC";
	}

	public void removeChangeListener(DatasetChangeListener listener) {
		dataset.removeChangeListener(listener);
	}

	public void setGroup(DatasetGroup group) {
		dataset.setGroup(group);
	}

	public Range getValueRange() {
		// Scans all items through this dataset, so the range is that of the rate-of-change values,
		// not of the prices.
		return DatasetUtilities.iterateXYRangeExtent(this);
	}

	public DomainOrder getDomainOrder() {
		return DomainOrder.NONE;
	}
}
