/*
 * Computes an exponential moving average of a series' y values and exposes it as an indicator
 * dataset. createEMA seeds the average with the plain mean of the first period non-NaN values. It
 * then updates it through ema with weight 2/(period+1) for each later non-NaN value, and NaN items
 * add no point. createSeries reads the period from the parameter map.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

@SuppressWarnings("serial")
public class EMADataset extends AbstractIndicatorDataset {

    public static final IntParameterDescriptor PERIOD_PD;
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
            PERIOD_PD = new IntParameterDescriptor("period",
                    "EMADataset.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("ema", "period", 10)), };

    /**
     * Moves lastEMA toward newVal by the fraction weight; lastEMA 10, newVal 16 and weight 0.5
     * give 13.
     */
    public static double ema(double lastEMA, double newVal, double weight) {
        return ((newVal - lastEMA) * weight) + lastEMA;
    }

    /**
     * Can be used to create Exponential Moving Average (EMA) values from the
     * specified source data
     * 
     * @param source
     *            source data
     * @param series
     *            series of source
     * @param name
     *            name of output series
     * @param period
     *            (length of average calculation)
     * @return the created values, can be empty if period > source.getItemCount()
     */
    public static XYSeries createEMA(XYDataset source, int series,
            String name, int period) {
        if (source == null)
            throw new IllegalArgumentException("null source");
        if (period < 1)
            throw new IllegalArgumentException("period " + period + " < 1");

        XYSeries result = new XYSeries(name);
        int itemCount = source.getItemCount(series);
        if (itemCount < period)
            return result;

        int i = 0, n = 0;
        double sum = 0.0;
        // Collects exactly period non-NaN values; i ends one past the last one used, so the seed
        // point sits at the x of item i - 1.
        while ((n < period)) {
            // When NaN gaps leave fewer than period real values, the series is returned empty.
            if (i >= itemCount) {
                return result;
            }
            double close = source.getYValue(series, i);
            if (!Double.isNaN(close)) {
                sum += close;
                n++;
            }
            i++;
        }

        double lastEMA = sum / period;
        result.add(source.getXValue(series, i - 1), lastEMA);
        // Period 3 gives 2/4 = 0.5; period 1 gives 1, so every output then equals its input.
        final double multiplier = (2.0 / (1.0 + period));
        while (i < itemCount) {
            double y = source.getYValue(series, i);
            if (!Double.isNaN(y)) {
                double x = source.getXValue(series, i);
                lastEMA = ema(lastEMA, y, multiplier);
                result.add(x, lastEMA);
            }
            i++;
        }

        return result;
    }

    public EMADataset(AbstractIndicator indicator,
            AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
            String name) {
        ParameterMap parameters = getParameterMap();
        int period = parameters.getParameterValue(PERIOD_PD);

        return new XYSeries[] { createEMA(baseDataset, series, name, period) };
    }
}
