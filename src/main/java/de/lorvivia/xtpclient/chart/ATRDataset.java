/*
 * Computes average true range by presenting the base dataset through a delegating view whose y
 * value for each bar is that bar's true range. The view is passed, with the period parameter, to
 * EMADataset.createEMA. createSeries reads the period and returns the single smoothed series.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYSeries;

public class ATRDataset extends AbstractIndicatorDataset {
  /**
   * The default comes from chart settings for key "atr", with 14 as the fallback, and must be at
   * least 1.
   */
  public static final IntParameterDescriptor PERIOD_PD =
      new IntParameterDescriptor("period",
              "ATRDataset.periodParameterName",
          1, Integer.MAX_VALUE,
              XTPMain.getChartDefaultInt("atr", "period", 14));

  public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
          PERIOD_PD
  };

  public static XYSeries createATR(final AggregateDataset source,
                                     final int series,
                                     final String name,
                                     int period) {
    if(source == null)
      throw new IllegalArgumentException("null source");

    if(period < 1)
      throw new IllegalArgumentException("period "+period+" < 1");

    // Only the y accessors are overridden here; all other accessors come from DelegatingXYDataset
    // wrapped around the source.
    DelegatingXYDataset atrOverride = new DelegatingXYDataset(source) {
      @Override
      public double getYValue(int series, int item) {

        double high = source.getHighValue(series, item);
        double low = source.getLowValue(series, item);

        double range = high - low;
        // The first bar has no previous close, so its true range is just high minus low. Example:
        // high 10, low 9 and previous close 11 give max(1, 1, 2) = 2.
        if (item > 0) {
          double prev = source.getCloseValue(series, item-1);
          range = java.lang.Math.max(range, java.lang.Math.abs(high - prev));
          range = java.lang.Math.max(range, java.lang.Math.abs(low - prev));
        }
        return range;
      }

      // getY is overridden as well, so callers that use the Number form also get the true range.
      @Override
      public Number getY(int series, int item) {
        return getYValue(series, item);
      }
    };

    return EMADataset.createEMA(atrOverride, series, name, period);
  }

  public ATRDataset(AbstractIndicator indicator,
                      AggregateDataset baseDataset,
                      ParameterMap parameterMap) {
    super(indicator, baseDataset, parameterMap);
  }

  @Override
  public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    ParameterMap parameters = getParameterMap();
    int period = parameters.getParameterValue(PERIOD_PD);
    return new XYSeries[] { createATR(baseDataset, series, name, period) };
  }
}
