/*
 * Computes TDI from closing prices. momentum[t] is close[t] minus close[t-period]; rolling sums
 * over the last period momenta, signed and absolute, and over the last 2*period momenta give a TDI
 * value and a TD value (the signed sum) per bar, plus a flag series that steps between the top and
 * bottom of their range. createSeries reads period from the parameter map and delegates to the
 * static createTDI.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class TDIDataset extends AbstractIndicatorDataset {

    public static final IntParameterDescriptor PERIOD_PD;

    /**
     * PERIOD_PD is assigned inside the array initializer, so one descriptor is both a named
     * constant and the array's only entry; period runs from 1 to Integer.MAX_VALUE, default from
     * chart defaults with 20 as fallback.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = new ParameterDescriptor[] {
            PERIOD_PD = new IntParameterDescriptor("period",
                    "TDIDataset.periodParameterName",
                    1, Integer.MAX_VALUE,
                    XTPMain.getChartDefaultInt("tdi", "period", 20)),
    };


    public static XYSeries[] createTDI(OHLCDataset source, int series, String name, int period) {
        if (source == null) {
            throw new IllegalArgumentException("null source");
        }
        if (period < 1) {
            throw new IllegalArgumentException("period " + period + " < 1");
        }

        // Indices 0, 1 and 2 follow the order tdi, td, flag of TDIIndicator.SERIES_RENDER_INFOS.
        XYSeries[] results = RendererUtil.createXYSeries(name, TDIIndicator.SERIES_RENDER_INFOS);

        // At least 2*period bars are needed; with fewer the three series come back empty. Example:
        // period 20 needs 40 bars.
        if (2 * period > source.getItemCount(series)) {
            return results;
        }


        XYSeries resultTDI  = results[0];
        XYSeries resultTD   = results[1];
        XYSeries resultFlag = results[2];

        int cnt = source.getItemCount(series);
        double[] momentum = new double[cnt];

        // Entries below index period stay 0, so the first windows include zeros.
        for (int t=period; t<cnt; t++) {
            momentum[t] = source.getCloseValue(series, t) - source.getCloseValue(series, t-period);
        }

        double sumN = 0;
        double sum2N = 0;
        double absSumN = 0;

        // Warm-up: sum2N takes momentum[0..2p-1], while sumN and absSumN take only
        // momentum[p..2p-1].
        int t = 0;
        while (t < period) {
            sum2N += momentum[t];
            t++;
        }
        while (t < 2*period) {
            sum2N += momentum[t];
            sumN += momentum[t];
            absSumN += Math.abs(momentum[t]);
            t++;
        }

        double maxVal = Double.MIN_VALUE;
        double minVal = Double.MAX_VALUE;

        // On entry sumN and absSumN cover momentum[t-p..t-1] and sum2N covers momentum[t-2p..t-1];
        // values go to bar t-1's x, then each window slides one bar. This yields cnt-2*period
        // points: period 2 with 5 bars gives one point, at bar 3.
        while (t < cnt) {
            // TDI = |sumN| - sum2N * |momentum| + absSumN * |momentum|

            double tdi = Math.abs(sumN) - sum2N * Math.abs(momentum[t]) + (absSumN * Math.abs(momentum[t]));

            resultTD.add(source.getXValue(series, t-1), sumN);
            resultTDI.add(source.getXValue(series, t-1), tdi);

            maxVal = Math.max(maxVal, tdi > sumN ? tdi : sumN);
            minVal = Math.min(minVal, tdi < sumN ? tdi : sumN);

            sum2N += momentum[t];
            sumN += momentum[t];
            absSumN += Math.abs(momentum[t]);

            sum2N -= momentum[t-2*period];
            sumN -= momentum[t-period];
            absSumN -= Math.abs(momentum[t-period]);

            t++;
        }

        // Moves maxVal up and minVal down by 10% of their size whatever the sign: max 50 becomes
        // 55, max -10 becomes -9, min -20 becomes -22, min 30 becomes 27.
        if (maxVal > 0) {
            maxVal += maxVal * (0.1);
        } else {
            maxVal -= maxVal * (0.1);
        }
        if (minVal > 0) {
            minVal -= minVal * 0.1;
        } else {
            minVal += minVal * 0.1;
        }

        // The flag is the padded max when TDI and TD are both positive, the padded min when TDI is
        // positive but TD is not, and otherwise repeats the previous flag, starting from 0.
        double last = 0;
        for (int i=0; i< resultTD.getItemCount(); i++) {
            if (resultTDI.getY(i).doubleValue() > 0) {
                if (resultTD.getY(i).doubleValue() > 0) {
                    resultFlag.add(resultTDI.getX(i).doubleValue(), maxVal);
                } else {
                    resultFlag.add(resultTDI.getX(i).doubleValue(), minVal);
                }
            } else {
                resultFlag.add(resultTDI.getX(i).doubleValue(), last);
            }
            last = resultFlag.getY(i).doubleValue();
        }

        return results;
    }


    public TDIDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        ParameterMap parameters = getParameterMap();
        int period = parameters.getParameterValue(PERIOD_PD);
        return createTDI(baseDataset, series, name, period);
    }
}
