package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * simple dataset for envelope
 * 
 * The Envelope is a moving average bracketed by two additional lines set a
 * fixed percentage above and below the moving average.
 * 
 */
@SuppressWarnings("serial")
public class ENVDataset extends AbstractIndicatorDataset {

    public static final DoubleParameterDescriptor FACTOR_PD;
    public static final IntParameterDescriptor PERIOD_PD;
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
            FACTOR_PD = new DoubleParameterDescriptor("factor",
                    "ENVDataset.factorParameterName", 0.0, Double.MAX_VALUE,
                    XTPMain.getChartDefaultDouble("env", "factor", 0.02)),
            PERIOD_PD = new IntParameterDescriptor("period",
                    "ENVDataset.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("env", "period", 20)), };

    /**
     * Can be used to create Envelope values from the specified source data
     * 
     * @param source
     *            source data
     * @param series
     *            series of source
     * @param name
     *            name of output series
     * @param period
     *            period (length of average calculation)
     * @param factor
     *            the factor to get the upper and lower band
     * @return the created values, can be empty if period > source.getItemCount()
     */
    public static XYSeries[] createENV(OHLCDataset source, int series,
            String name, int period, double factor) {
        if (source == null)
            throw new IllegalArgumentException("null source");

        // Series order follows ENVIndicator.SERIES_RENDER_INFOS: upper, sma, lower.
        XYSeries[] results = RendererUtil.createXYSeries(name,
                ENVIndicator.SERIES_RENDER_INFOS);
        XYSeries upperBand = results[0];
        XYSeries smaResult = results[1];
        XYSeries lowerBand = results[2];
        int itemCount = source.getItemCount(series);
        // Unlike the other datasets, period is not checked here; a period of zero or less skips
        // this return and produces points from the first bar.
        if (itemCount < period)
            return results;
        double sum = 0.0;
        for (int i = 0; i < itemCount; i++) {
            double y = source.getYValue(series, i);
            // NaN values are not skipped; one NaN keeps the sum NaN from then on.
            sum += y;
            if (i >= (period - 1)) {
                double x = source.getXValue(series, i);
                double sma = sum / period;
                smaResult.add(x, sma);
                // Bands are proportional, so factor 0.02 on an average of 100 gives 102 and 98.
                upperBand.add(x, sma + (factor * sma));
                lowerBand.add(x, sma - (factor * sma));
                sum -= source.getYValue(series, i - period + 1);
            }
        }
        return results;
    }

    public ENVDataset(AbstractIndicator indicator,
            AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series,
            String name) {
        ParameterMap parameters = getParameterMap();
        int period = parameters.getParameterValue(PERIOD_PD);
        // The factor range starts at 0.0, where both bands equal the average.
        double factor = parameters.getParameterValue(FACTOR_PD);

        return createENV(baseDataset, series, name, period, factor);
    }
}
