/*
 * Computes a weighted close for every bar of one OHLC series: high and low each count once and the
 * close counts closeWeight times. createSeries reads the weight from the parameter map and
 * delegates to the public static createWTC, which can also be called without a dataset instance.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * WTC (Weighted Close)
 */
public class WTCDataset extends AbstractIndicatorDataset {

	public static final DoubleParameterDescriptor WEIGHT_PD;

	/**
	 * The weight ranges from 0.0 to Double.MAX_VALUE in steps of 0.1; its default comes from
	 * XTPMain's chart defaults for "wtc"/"weight", with 2.0 passed as the fallback.
	 */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] {
			WEIGHT_PD = new DoubleParameterDescriptor(
					"weight", "WTCDataset.weightParameterName", 0.0, Double.MAX_VALUE, XTPMain.getChartDefaultDouble("wtc", "weight", 2.0), 0.1) };

	public static XYSeries createWTC(OHLCDataset source, int series, String name, double closeWeight) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		// Rejecting negative weights keeps the divisor 2.0 + closeWeight at 2.0 or above, so it
		// never reaches zero.
		if (closeWeight < 0.0) {
			throw new IllegalArgumentException("closeWeight " + closeWeight + " < 0.0");
		}
		XYSeries result = new XYSeries(name);
		// Unlike WPR there is no warm-up: every bar yields one point at its own x, and an empty
		// series yields an empty result.
		for (int i = 0; i < source.getItemCount(series); i++) {
			double x = source.getXValue(series, i);
			
			double close = source.getCloseValue(series, i);
			double high = source.getHighValue(series, i);
			double low = source.getLowValue(series, i);
			
			// Example with weight 2: high 12, low 8 and close 11 give (12+8+22)/4 = 10.5. Weight 0
			// reduces to the midpoint (high+low)/2.
			double wtc = (high + low + closeWeight * close) / (2.0 + closeWeight);
			
			result.add(x, wtc);
		}
		return result;
	}

	public WTCDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
		ParameterMap parameters = getParameterMap();

		double closeWeight = parameters.getParameterValue(WEIGHT_PD).doubleValue();
		return new XYSeries[] {
				createWTC(baseDataset, series, name, closeWeight) };
	}
}
