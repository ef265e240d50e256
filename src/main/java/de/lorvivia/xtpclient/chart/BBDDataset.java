/*
 * Computes three series for an indicator: a simple moving average of the base dataset's Y values
 * over a window of the set period, plus bands that many standard deviations above and below it.
 * BBDIndicator creates this dataset, and createSeries reads the current period and deviation
 * parameters and passes them to createBBD.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class BBDDataset extends AbstractIndicatorDataset {
    public static final IntParameterDescriptor PERIOD_PD;
    public static final DoubleParameterDescriptor DEVIATION_PD;

    /**
     * Each static final descriptor is assigned inside the array initializer, so the array and the
     * named fields point to the same objects.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS
            = new ParameterDescriptor[] {
                    PERIOD_PD = new IntParameterDescriptor("period",
                            "BBDDataset.periodParameterName", 1,
                            Integer.MAX_VALUE, XTPMain.getChartDefaultInt("bbd", "period", 10)),
                    DEVIATION_PD = new DoubleParameterDescriptor("deviation",
                            "BBDDataset.deviationsParameterName", 0d,
                            Double.MAX_VALUE, XTPMain.getChartDefaultDouble("bbd", "deviation", 2d), 0.025d)
    };

    /**
     * For AggregateDataset the Y value is the close. The cost is itemCount times period, because
     * the deviation loop scans the whole window for every point.
     */
    public static XYSeries[] createBBD(OHLCDataset source, int series, String name,
            int period, double deviations) {
        if(source == null) {
            throw new IllegalArgumentException("null source");
        }

        // Indices 0, 1 and 2 follow the order of BBDIndicator.SERIES_RENDER_INFOS: upper, middle,
        // lower.
        XYSeries[] results = RendererUtil.createXYSeries(name,
                BBDIndicator.SERIES_RENDER_INFOS);
        XYSeries upperBand = results[0];
        XYSeries smaResult = results[1];
        XYSeries lowerBand = results[2];
        
        int itemCount = source.getItemCount(series);
        // With fewer items than the period, all three series are returned empty.
        if(itemCount < period) {
            return results;
        }

        double sum = 0.0;
        for(int i = 0; i < itemCount; i++) {
            double y = source.getYValue(series, i);
            sum += y;
            // Period 3 with values 1, 2, 3: at i = 2 the sum is 6, the SMA is 2 and sd = sqrt(2/3)
            // ≈ 0.816, so deviation 2 gives bands of about 3.63 and 0.37.
            if(i >= (period - 1)) {
                double x = source.getXValue(series, i);

                // calculate sma
                double sma = sum / period;
                smaResult.add(x, sma);

                // calculate standard deviations
                double sdSum = 0.0;
                for(int j=i - period + 1; j <= i; j++) {
                    double sdY = source.getYValue(series, j);
                    sdSum += Math.pow(sdY - sma, 2.0);
                }
                // The squared differences are divided by the period, which gives the population
                // standard deviation.
                double sd = Math.sqrt(sdSum / period);
                upperBand.add(x, sma + sd * deviations);
                lowerBand.add(x, sma - sd * deviations);

                // Dropping the oldest value leaves period - 1 values in the sum, ready for the
                // next i to add its value.
                sum -= source.getYValue(series, i - period + 1);
            }
        }

        return results;
    }

    public BBDDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    /**
     * Reads the parameters on every call, so a changed map takes effect the next time the series
     * are rebuilt.
     */
    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        ParameterMap parameters = getParameterMap();
        int period = parameters.getParameterValue(PERIOD_PD).intValue();
        double deviations = parameters.getParameterValue(DEVIATION_PD).doubleValue();
        return createBBD(baseDataset, series, name, period, deviations);
    }
}
