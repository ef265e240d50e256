/*
 * Computes, for one series of an OHLC base dataset, where each window's last close lies within
 * that window's high-low range, as a percentage measured down from the highest high. createSeries
 * reads the period from the indicator's parameter map and hands it to createWPR, which returns the
 * only series of the dataset.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.util.logging.Logger;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * WPR (William's Per Cent R)
 */
public class WPRDataset extends AbstractIndicatorDataset {
	static final Logger L = Logger.getLogger(WPRDataset.class.getName());

	/**
	 * Allowed periods are 1 to Integer.MAX_VALUE; the default comes from XTPMain's chart defaults
	 * for "wpr"/"period", with 10 passed as the fallback.
	 */
	public static final IntParameterDescriptor PERIOD_PD;

	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] {
			PERIOD_PD = new IntParameterDescriptor(
					"period", "WPRDataset.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("wpr", "period", 10)) };

	private static XYSeries createWPR(OHLCDataset source, int series, String name, int period) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		if (period < 1) {
			throw new IllegalArgumentException("period " + period + " < 1");
		}
		XYSeries result = new XYSeries(name);

		// Yields one value per full window: with 5 items and period 3, i runs 0 to 2, giving 3
		// values at the x of items 2, 3 and 4. With fewer items than the period the bound is not
		// positive and the series stays empty.
		for (int i = 0; i < source.getItemCount(series) - period + 1; i++) {
			double Hr = source.getHighValue(series, i);
			double Lr = source.getLowValue(series, i);
			// Widens Hr and Lr over the rest of the window, items i to i+period-1; with period 1
			// this loop does not run.
			for (int j = i + 1; j < i + period; j++) {
				Hr = Math.max(Hr, source.getHighValue(series, j));
				Lr = Math.min(Lr, source.getLowValue(series, j));
			}
			double C = source.getCloseValue(series, i + period - 1);
			// A close above the window's highest high only triggers a warning; the value is still
			// added and comes out negative.
			if (Hr - C < 0.0) {
				L.warning("Hr-C < 0");
			}
			// Example: Hr 12, Lr 8 and close 11 give (12-11)/(12-8)*100 = 25; a close at the high
			// gives 0 and a close at the low gives 100.
			double wpr = (((Hr - C) / (Hr - Lr))) * 100.0;
			result.add(source.getXValue(series, i + period - 1), wpr);
		}
		return result;
	}

	public WPRDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
		ParameterMap parameters = getParameterMap();
		int periods = parameters.getParameterValue(PERIOD_PD).intValue();

		return new XYSeries[] {
				createWPR(baseDataset, series, name, periods) };
	}
}
