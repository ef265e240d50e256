package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Dataset for the weighted moving average indicator.
 */
@SuppressWarnings("serial")
public class WMADataset extends AbstractIndicatorDataset {

    public static final IntParameterDescriptor PERIOD_PD;
    /**
     * Periods run from 1 to Integer.MAX_VALUE; 10 is passed as the fallback of the chart default.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
            PERIOD_PD = new IntParameterDescriptor("period",
                    "WMADataset.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("wma", "period", 10)), };

    /**
     * Creates Weighted Moving Average (WMA) values from the specified source data: the newest of
     * the last period values weighs period, the one before it period - 1, down to 1 for the
     * oldest. Example: period 3 over 10, 11 and 12 gives (10 + 2 * 11 + 3 * 12) / 6 = 11.33.
     * NaN values are skipped; each value is plotted at the bar that completes its window.
     * 
     * @param source
     *            source data
     * @param series
     *            series of source
     * @param name
     *            name of output series
     * @param period
     *            (length of average calculation)
     * @return the created values, empty if the source has fewer than period values
     */
    public static XYSeries createWMA(XYDataset source, int series,
            String name, int period) {
        if (source == null)
            throw new IllegalArgumentException("null source");
        if (period < 1)
            throw new IllegalArgumentException("period " + period + " < 1");

        XYSeries result = new XYSeries(name);
        int itemCount = source.getItemCount(series);
        // the last period non-NaN values, oldest at window[next]
        double[] window = new double[Math.min(period, itemCount + 1)];
        int n = 0;
        int next = 0;
        // Computed in double so period * (period + 1) cannot overflow int; period 3 gives 6.
        final double weightSum = period * (period + 1.0) / 2;
        for (int i = 0; i < itemCount; i++) {
            double y = source.getYValue(series, i);
            if (Double.isNaN(y)) {
                continue;
            }
            window[next] = y;
            // Once the window is full, next points at its oldest value.
            next = (next + 1) % window.length;
            if (++n < period) {
                continue;
            }
            double sum = 0.0;
            for (int w = 0; w < period; w++) {
                // w = 0 is the oldest value with weight 1, w = period - 1 the newest with weight
                // period.
                sum += (w + 1) * window[(next + w) % period];
            }
            // Bars with NaN values produce no point, so the result may have fewer items than the
            // source.
            result.add(source.getXValue(series, i), sum / weightSum);
        }

        return result;
    }

    public WMADataset(AbstractIndicator indicator,
            AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
            String name) {
        ParameterMap parameters = getParameterMap();
        int period = parameters.getParameterValue(PERIOD_PD);

        return new XYSeries[] { createWMA(baseDataset, series, name, period) };
    }
}
