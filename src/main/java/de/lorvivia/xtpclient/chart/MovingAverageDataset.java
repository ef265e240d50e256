package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Dataset for the simple moving average indicator.
 */
public class MovingAverageDataset extends AbstractIndicatorDataset {

    /**
     * The period parameter descriptor.
     */
    public static final IntParameterDescriptor PERIOD_PD;
    /**
     * The skip parameter descriptor.
     */
    public static final IntParameterDescriptor SKIP_PD;
    /**
     * THe parameter descriptors.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS;

    static /*
     * static initializer
     */ {

        PERIOD_PD = new IntParameterDescriptor("period",
                "MovingAverageDataset.periodParameterName", 1,
                Integer.MAX_VALUE, XTPMain.getChartDefaultInt("sma", "period", 20));

        // Number of leading items left out of the result; default from "sma"/"skip" or 20.
        SKIP_PD = new IntParameterDescriptor("skip",
                "MovingAverageDataset.skipParameterName", 1,
                Integer.MAX_VALUE, XTPMain.getChartDefaultInt("sma", "skip", 20));

        // When customer_cd is set, the skip parameter is not offered for editing. createSeries
        // still reads SKIP_PD from the map.
        PARAMETER_DESCRIPTORS = XTPMain.customer_cd ? new ParameterDescriptor<?>[]{PERIOD_PD}
        : new ParameterDescriptor<?>[]{PERIOD_PD, SKIP_PD};
    }

    /**
     * Creates a 'moving average'.
     * 
     * @param source the base dataset.
     * @param series the series within the base dataset.
     * @param name the name for the generated dataset.
     * @param period the period.
     * @param skip number of first items to be skipped.
     * 
     * @return The 'moving average' series.
     */
    public static XYSeries createMovingAverage(XYDataset source, int series, String name, int period, int skip) {
        double deltaTotal;
        int i;
        int nItem;
        int Yin;
        double dX;
        int Xin;

        if (source == null) {
            throw new IllegalArgumentException("null source");
        }
        if (period < 1) {
            throw new IllegalArgumentException("period " + period + " < 1");
        }

        XYSeries mySeries = new XYSeries(name);

        for (Xin = skip; Xin < source.getItemCount(series); Xin++) {
            deltaTotal = 0.0;
            Yin = 0;
            // The window is capped at Xin + 1 items. With period 5 at Xin 2 it averages items 2, 1
            // and 0, so early windows reach back to index 0.
            nItem = Math.min(period, Xin + 1);

            // NaN values are left out of the average
            for (i = 0; i < nItem; i++) {
                dX = source.getYValue(series, Xin - i);
                if (!Double.isNaN(dX)) {
                    deltaTotal += dX;
                    Yin++;
                }
            }

            // If every value in the window is NaN, Yin is 0 and the point becomes NaN, because 0.0
            // / 0 is NaN for doubles.
            mySeries.add(source.getXValue(series, Xin), deltaTotal / Yin);
        }

        return mySeries;
    }

    /**
     * Constructs a new dataset updater for a moving average.
     * 
     * @param indicator the indicator
     * @param baseDataset the base dataset.
     * @param parameterMap the parameters.
     */
    public MovingAverageDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    /**
     * Creates the series.
     * 
     * @param baseDataset the base dataset.
     * @param series the series within the base dataset.
     * @param name the name for the generated dataset.
     * 
     * @return the series (an array of exactly one element).
     */
    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        ParameterMap parameters;
        int period;
        int skip;

        parameters = getParameterMap();

        period = parameters.getParameterValue(PERIOD_PD).intValue();
        skip = parameters.getParameterValue(SKIP_PD).intValue();

        return new XYSeries[]{createMovingAverage(baseDataset, series, name, period, skip)};
    }
}
