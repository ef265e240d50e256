/*
 * Computes a commodity channel index series from OHLC data and exposes it as an indicator dataset.
 * createCCI first takes a typical price per item (mean of high, low and close), then a rolling
 * mean of that price over the period. It then takes the mean absolute deviation of each window
 * from its mean and scales the gap between the newest price and the mean by 0.015 times that
 * deviation. createSeries reads the period from the parameter map and delegates to createCCI.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

@SuppressWarnings("serial")
public class CCIDataset extends AbstractIndicatorDataset {

    public static final IntParameterDescriptor PERIOD_PD;
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
            PERIOD_PD = new IntParameterDescriptor("period",
                    "CCIDataset.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("cci", "period", 20)), };

    public static XYSeries createCCI(OHLCDataset source, int series, String name, int period) {
        if (source == null)
            throw new IllegalArgumentException("null source");
        if (period < 1)
            throw new IllegalArgumentException("period " + period + " < 1");

        XYSeries result = new XYSeries(name);
        int itemCount = source.getItemCount(series);
        // Too few items for even one window, so the named but empty series is returned.
        if (itemCount < period)
            return result;

        double tp[] = new double[itemCount];
        for (int i = 0; i < itemCount; i++) {
            double high = source.getHighValue(series, i);
            double low = source.getLowValue(series, i);
            double close = source.getCloseValue(series, i);
            tp[i] = (high + low + close) / 3.0;
        }

        // smatp[k] is the mean of tp[k..k+period-1], giving itemCount - period + 1 entries; 5
        // items with period 3 give 3 entries.
        double smatp[] = new double[tp.length - period + 1];
        double sum = 0.0;
        for (int i = 0; i < itemCount; i++) {
            sum += tp[i];
            if (i >= (period - 1)) {
                smatp[i - period + 1] = sum / period;
                // Dropping the oldest price after storing leaves sum holding the first period - 1
                // items of the next window.
                sum -= tp[i - period + 1];
            }
        }

        for (int i = 0; i < smatp.length; i++) {
            double msum = 0.0;
            for (int j = i; j < i + period; j++) {
                msum += Math.abs(smatp[i] - tp[j]);
            }
            double md = msum / period;
            double cci = (tp[i + period - 1] - smatp[i]) / (0.015 * md);
            // Entry i belongs to the last item of its window, so output starts at the period-th
            // source item.
            result.add(source.getXValue(series, i + period - 1), cci);
        }
        return result;
    }

    public CCIDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        int period = getParameterMap().getParameterValue(PERIOD_PD);

        return new XYSeries[] { createCCI(baseDataset, series, name, period) };
    }
}
