package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset for the momentum indicator.
 */
public class MomentumDataset extends AbstractIndicatorDataset {

    /**
     * THe parameter descriptors.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS;

    /**
     * Descriptor for the look-back distance in items; 1 to Integer.MAX_VALUE, default from the
     * "mom"/"period" chart setting or 14.
     */
    public static final IntParameterDescriptor PERIOD_PD;
    static /*
     * static initializer
     */
    {
        // PERIOD_PD is assigned inside the array literal, so the array and the field hold the same
        // descriptor instance that createSeries later looks up.
        PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[]{
                    PERIOD_PD = new IntParameterDescriptor("period", "MomentumDataset.periodParameterName", 1,
                    Integer.MAX_VALUE, XTPMain.getChartDefaultInt("mom", "period", 14))
                };
    }

    /**
     * Creates a momentum series (difference to the value 'period' items earlier).
     * 
     * @param baseDataset the base dataset.
     * @param series the series within the base dataset.
     * @param name the name for the generated dataset.
     * @param period the period.
     * 
     * @return The momentum series.
     */
    public static XYSeries createMomentum(AggregateDataset baseDataset, int series, String name, int period) {
        int i;

        if (baseDataset == null) {
            throw new IllegalArgumentException("null baseDataset");
        }
        if (period < 1) {
            throw new IllegalArgumentException("period " + period + " < 1");
        }

        XYSeries result = new XYSeries(name);

        double price;
        double prevPrice;

        // Starts at period so that i - period is never negative; a series with period or fewer
        // items yields an empty result.
        for (i = period; i < baseDataset.getItemCount(series); i++) {
            price = baseDataset.getYValue(series, i);
            prevPrice = baseDataset.getYValue(series, i - period);

            // Each point is keyed by the later item's x value. With period 3 and y values 10, 12,
            // 11, 15, the single point is 15 - 10 = 5 at the fourth x.
            result.add(baseDataset.getXValue(series, i), price - prevPrice);
        }

        return result;
    }

    /**
     * Constructs a new dataset updater for a momentum.
     * 
     * @param indicator the indicator
     * @param baseDataset the base dataset.
     * @param parameterMap the parameters.
     */
    public MomentumDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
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
        int period;

        // The parameter map is read on each call, so a changed period takes effect the next time
        // the series is built.
        period = getParameterMap().getParameterValue(PERIOD_PD).intValue();

        return new XYSeries[]{
                    createMomentum(baseDataset, series, name, period)
                };
    }
}
