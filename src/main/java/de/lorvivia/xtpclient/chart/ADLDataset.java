/*
 * Builds a cumulative accumulation/distribution line from OHLC data. Each bar's close position
 * within its range, scaled by volume, is added to a running total that is emitted at the bar's x
 * value. createSeries wraps the single result series for the indicator framework.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class ADLDataset extends AbstractIndicatorDataset {

  public static XYSeries createADL(final OHLCDataset source,
                                     final int series,
                                     final String name) {
    if(source == null)
      throw new IllegalArgumentException("null source");

    final XYSeries result = new XYSeries(name);

    // Starts at zero, so the values are relative to the first bar of the dataset.
    double lastADL = 0;

    for(int i = 0; i < source.getItemCount(series); ++i) {
      double x = source.getXValue(series, i);
      double close = source.getCloseValue(series, i);
      double high = source.getHighValue(series, i);
      double low = source.getLowValue(series, i);
      double volume = source.getVolumeValue(series, i);

      // A bar whose high equals its low would divide by zero, so it adds nothing and repeats the
      // previous total. Example: high 10, low 8, close 9.5 and volume 100 add (1.5 - 0.5) / 2 *
      // 100 = 50.
      if (high > low) {
        lastADL += (close - low - (high - close)) / (high - low) * volume;
      }
      result.add(x, lastADL);
    }

    return result;
  }

  public ADLDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
    super(indicator, baseDataset, parameterMap);
  }

  @Override
  public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    return new XYSeries[] { createADL(baseDataset, series, name) };
  }
}
