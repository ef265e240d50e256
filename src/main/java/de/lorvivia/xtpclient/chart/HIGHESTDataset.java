/*
 * Builds an indicator series where each point is the highest high over the last period bars of one
 * OHLC series. The period comes from the dataset's parameter map through PERIOD_PD, which is
 * bounded to at least 1 and whose default is read from chart settings. createSeries reads the
 * period and hands the work to the static createHIGHEST, which returns a single series.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class HIGHESTDataset extends AbstractIndicatorDataset {
	public static final IntParameterDescriptor PERIOD_PD;

	public final static ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
			PERIOD_PD = new IntParameterDescriptor("period",
					"HIGHESTDataset.periodParameterName", 1, Integer.MAX_VALUE,
					XTPMain.getChartDefaultInt("highest", "period", 10)) };

	public static XYSeries createHIGHEST(OHLCDataset source, int series,
			String name, int period) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}

		XYSeries result = new XYSeries(name);
		int itemCount = source.getItemCount(series);

		// Fewer bars than one full window gives an empty series rather than an error.
		if (itemCount < period) {
			return result;
		}

		// The first point is at index period - 1, the first bar with a full window behind it. For
		// example, period 3 over 5 bars yields points at indices 2, 3 and 4, each the maximum of
		// the highs at i, i-1 and i-2.
		for (int i = period - 1; i < itemCount; ++i) {
			double highest = 0;

			for (int j = 0; j < period; ++j) {
				highest = Math.max(highest, source.getHighValue(series, i - j));
			}

			// Each point keeps the x value of the window's last bar, so it lines up with that bar
			// on the chart.
			result.add(source.getXValue(series, i), highest);
		}

		return result;
	}

	/**
	 * Creates a new HIGHEST dataset, based on the supplied dataset.
	 * 
	 * @param indicator
	 *            the indicator
	 * @param baseDataset
	 *            the base dataset.
	 * @param parameterMap
	 *            the parameter map
	 */
	public HIGHESTDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String name) {
		ParameterMap parameters = getParameterMap();
		int period = parameters.getParameterValue(PERIOD_PD).intValue();
		return new XYSeries[] { HIGHESTDataset.createHIGHEST(baseDataset,
				series, name, period) };
	}
}
