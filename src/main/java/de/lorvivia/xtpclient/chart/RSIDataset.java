/*
 * Computes one relative strength index series per base series from its y values, built anew on
 * each createSeries call. The period parameter serves both as the window length and as the number
 * of leading items that get no point.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Dataset to create Relative Strength for an AggregateDataset.
 */
public class RSIDataset extends AbstractIndicatorDataset {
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
				"period", "RSIDataset.periodParameterName", 1,
				Integer.MAX_VALUE, XTPMain.getChartDefaultInt("rsi", "period", 14))),
		};

    /**
     * Averages the up moves and the down moves over the last period steps, each sum divided by
     * period. Example: period 3, ups 2 and 4, down 3 give P 2, N 1, RSI 66.7.
     */
    private static XYSeries createRSI(XYDataset source, int series, String name,
			int period, int skip) {
		if (source == null) {
			throw new IllegalArgumentException("null source");
		}
		if (period < 1) {
			throw new IllegalArgumentException("period " + period + " < 1");
		}
		if (skip < 0) {
			throw new IllegalArgumentException("skip " + skip + " < 0");
		}

		XYSeries result = new XYSeries(name);
		// Items are walked from last to first; an XYSeries created with only a key sorts itself by
		// x, so the result still ends up in ascending order.
		for (int i = source.getItemCount(series)-1; i >= 0; --i) {
			// Items with an index below skip get no point at all, not even a gap.
			if (i < skip) {
				continue;
			}
			
			double x = source.getXValue(series, i);
			
			double upsum = 0;
			int upcount = 0;
			double dnsum = 0;
			int dncount = 0;

			// Limiting to i keeps i-offset-1 at 0 or above; when skip equals period, as
			// createSeries passes, this is always period.
			int numPeriods = Math.min(period, i);
			for (int offset = 0; offset < numPeriods; offset ++) {
			    double yy = source.getYValue(series, i - offset);
			    // A pair with NaN on either side is left out of both sums; equal prices count as
			    // neither up nor down.
			    if (!Double.isNaN(yy)) {
                    double yy2 = source.getYValue(series, i - offset - 1);
                    if (!Double.isNaN(yy2)) {
                        if (yy > yy2) {
                            upsum += yy - yy2;
                            upcount ++;
                        } else if (yy2 > yy) {
                            dnsum += yy2 - yy;
                            dncount ++;
                        }
                    }
                }
			}
			// A window with only ups, only downs or neither gets a null y, drawn as a gap, not 100
			// or 0.
			if ((upcount > 0) && (dncount > 0)) {
				double P = upsum/period;
				double N = dnsum/period;
				double RS = P/N;
				double RSI = 100-100/(1+RS);
				result.add(x, RSI);
			} else {
				result.add(x, null);
			}
		}

		return result;
	}

	/**
	 * Create dataset with parameters.
	 * @param parameterMap Additional Parameters
	 */
	public RSIDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}
	
	@Override
	public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
			String baseName) {
		// The period is read from the parameter map each time the series is created.
		int periods = getParameterMap().getParameterValue(PERIOD_PD)
				.intValue();

		return new XYSeries[] {createRSI(baseDataset, series, baseName, periods, periods)};
    }
}
