package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

/**
 * Dataset for the On Balance Volume indicator.
 */
public class OBVDataset extends AbstractIndicatorDataset {

    /**
     * THe parameter descriptors.
     */
    public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS;

    static /*
     * static initializer
     */ {
        // On Balance Volume has no adjustable parameters.
        PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[]{
                };
    }

    /**
     * Creates On Balance Volume.
     * 
     * @param source the base dataset.
     * @param series the series within the base dataset.
     * @param name the name for the generated dataset.
     * 
     * @return The 'On Balance Volume' series.
     */
    public static XYSeries createOBV(OHLCDataset source, int series, String name) {
        long obvTotal;
        int i;
        int Yin;
        double dX;
        double previousDX;

        if (source == null) {
            throw new IllegalArgumentException("null source");
        }

        XYSeries mySeries = new XYSeries(name);

        obvTotal = 0;

        // Volume is added on a rising close and subtracted on a falling close
        if ((Yin = source.getItemCount(series)) >= 2) {
            previousDX = source.getCloseValue(series, 0);

            for (i = 1; i < Yin; i++) {
                dX = source.getCloseValue(series, i);

                // An unchanged close leaves the total as is, but a point is still added. Example:
                // closes 10, 11, 11, 9 with volumes -, 100, 50, 30 give 100, 100, 70.
                if (dX < previousDX) {
                    obvTotal -= source.getVolumeValue(series, i);
                } else if (dX > previousDX) {
                    obvTotal += source.getVolumeValue(series, i);
                }
                // The first item only serves as the reference close and gets no point of its own.
                mySeries.add(source.getXValue(series, i), obvTotal);

                previousDX = dX;
            }
        }

        return mySeries;
    }

    /**
     * Constructs a new dataset updater for On Balance Volume.
     * 
     * @param indicator the indicator
     * @param baseDataset the base dataset.
     * @param parameterMap the parameters.
     */
    public OBVDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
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
        return new XYSeries[]{createOBV(baseDataset, series, name)};
    }
}
