/*
 * Computes a per-bar value from OHLC data: the distance from open up to high plus the distance
 * from low up to close, divided by twice the bar's range. Unlike ADLDataset, the value is neither
 * accumulated nor weighted by volume.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class ADODataset extends AbstractIndicatorDataset {

    public static XYSeries createADO(final OHLCDataset source,
                                    final int series,
                                    final String name) {
        if(source == null)
            throw new IllegalArgumentException("null source");

        final XYSeries result = new XYSeries(name);

        double lastADO = 0;

        for(int i = 0; i < source.getItemCount(series); ++i) {
            double x = source.getXValue(series, i);
            double open = source.getOpenValue(series, i);
            double close = source.getCloseValue(series, i);
            double high = source.getHighValue(series, i);
            double low = source.getLowValue(series, i);

            // A bar with no range keeps the previous bar's value, or 0 if it is the first bar.
            if (high > low) {
                // Example: high 10, low 8, open 9 and close 9.5 give (1 + 1.5) / 4 = 0.625; with
                // open and close inside the bar, the result lies in 0..1.
                lastADO = ((high - open) + (close - low)) / (2 * (high - low));
            }
            result.add(x, lastADO);
        }

        return result;
    }

    public ADODataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        return new XYSeries[] { createADO(baseDataset, series, name) };
    }
}
