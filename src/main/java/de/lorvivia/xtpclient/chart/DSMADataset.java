package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Moving average over two periods (DSMA). For each period the average value
 * is calculated.
 */
@SuppressWarnings("serial")
public class DSMADataset extends AbstractIndicatorDataset {

	public static final IntParameterDescriptor PERIOD1_PD;
	public static final IntParameterDescriptor PERIOD2_PD;
	/**
	 * Not final, so the array reference can be replaced at runtime.
	 */
	public static ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
			PERIOD1_PD = new IntParameterDescriptor("period1",
					"DSMADataset.firstPeriodParameterName", 1,
					Integer.MAX_VALUE, XTPMain.getChartDefaultInt("dsma", "period1", 75)),
			PERIOD2_PD = new IntParameterDescriptor("period2",
					"DSMADataset.secondPeriodParameterName", 1,
					Integer.MAX_VALUE, XTPMain.getChartDefaultInt("dsma", "period2", 25)), };

	/**
	 * Can be used to make the two SMA values from the given source data
	 * 
	 * @param source
	 *            source data
	 * @param series
	 *            series of source
	 * @param name
	 *            name of output series
	 * @param period1
	 *            first period length
	 * @param period2
	 *            second period length
	 * @return the calculated values, can be empty if source is to small
	 */
	public static XYSeries[] createDSMA(XYDataset source, int series,
			String name, int period1, int period2) {
		if (source == null)
			throw new IllegalArgumentException("null source");
		if (period1 < 1)
			throw new IllegalArgumentException("period1 " + period1 + " < 1");
		if (period2 < 1)
			throw new IllegalArgumentException("period2 " + period2 + " < 1");
		XYSeries results[] = RendererUtil.createXYSeries(name,
				DSMAIndicator.SERIES_RENDER_INFOS);
		XYSeries result1 = results[0];
		XYSeries result2 = results[1];
		int itemCount = source.getItemCount(series);
		// Returns early only when both periods exceed the data; if one fits, that series is filled
		// and the other stays empty.
		if ((itemCount < period1) && (itemCount < period2))
			return results;
		double sum1 = 0.0;
		double sum2 = 0.0;
		// Both sums take the same values, but each drops its oldest value only after its own
		// window is full, so each keeps its own window length.
		for (int i = 0; i < itemCount; i++) {
			double y = source.getYValue(series, i);
			sum1 += y;
			sum2 += y;
			if (i >= (period1 - 1)) {
				// With period1 75 and 100 bars this yields 26 points, starting at index 74.
				result1.add(source.getXValue(series, i), sum1 / period1);
				sum1 -= source.getYValue(series, i - period1 + 1);
			}
			if (i >= (period2 - 1)) {
				result2.add(source.getXValue(series, i), sum2 / period2);
				sum2 -= source.getYValue(series, i - period2 + 1);
			}
		}
		return results;
	}

	public DSMADataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String name) {
		ParameterMap parameters = getParameterMap();
		int period1 = parameters.getParameterValue(PERIOD1_PD);
		int period2 = parameters.getParameterValue(PERIOD2_PD);
		return createDSMA(baseDataset, series, name, period1, period2);
	}
}
