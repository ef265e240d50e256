/*
 * Computes the Aroon up and down lines. For each bar it finds how many bars ago the highest high
 * and the lowest low occurred within a window, and turns that distance into a score from 0 to 100.
 * createSeries reads the period parameter and delegates to createAROON, which writes into the two
 * series defined by AROONIndicator.SERIES_RENDER_INFOS.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class AROONDataset extends AbstractIndicatorDataset {
  /**
   * The default comes from chart settings for key "aroon", with 25 as the fallback, and must be at
   * least 1.
   */
  public static final IntParameterDescriptor PERIOD_PD =
          new IntParameterDescriptor("period",
                  "AROONDataset.periodParameterName",
                  1, Integer.MAX_VALUE,
                  XTPMain.getChartDefaultInt("aroon", "period", 25));

  public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
          PERIOD_PD
  };

  public static XYSeries[] createAROON(final OHLCDataset source,
                                    final int series,
                                    final String name,
                                    int period) {
    if(source == null)
      throw new IllegalArgumentException("null source");

    if(period < 1)
      throw new IllegalArgumentException("period "+period+" < 1");

    XYSeries[] result = RendererUtil.createXYSeries(name, AROONIndicator.SERIES_RENDER_INFOS);
    XYSeries upSeries = result[0];
    XYSeries downSeries = result[1];

    int cnt = source.getItemCount(series);
    // Too few bars returns the two empty series. With exactly period bars the loop also produces
    // nothing, because the first output needs period + 1 bars.
    if(period > cnt) {
      return result;
    }

    // Each item t looks back over the previous period items and t itself, so output starts
    // at index period.
    for(int t = period; t < cnt; ++t) {
      double upVal = Double.MIN_VALUE;
      double downVal = Double.MAX_VALUE;
      int upIx = t-period;
      int downIx = t-period;
      for(int i = t-period; i <= t; ++i) {
        // The >= and <= comparisons let a later equal extreme replace an earlier one, so a tie
        // counts as the most recent bar and gives the higher score.
        if(source.getHighValue(series, i) >= upVal) {
          upIx = i;
          upVal = source.getHighValue(series, i);
        }
        if(source.getLowValue(series, i) <= downVal) {
          downIx = i;
          downVal = source.getLowValue(series, i);
        }
      }

      // Distances run from 0, when the extreme is on the current bar (score 100), to period, when
      // it is at the start of the window (score 0).
      int upN = t-upIx;
      int downN = t-downIx;
      // With period 25 and the high 5 items back, the value is 100 * 20 / 25 = 80; the result lies
      // in 0..100.
      double aaronUp = 100.0 * (period - upN) / period;
      double aaronDown = 100.0 * (period - downN) / period;

      double x = source.getXValue(series, t);

      upSeries.add(x, aaronUp);
      downSeries.add(x, aaronDown);
    }

    return result;
  }

  public AROONDataset(AbstractIndicator indicator,
                       AggregateDataset baseDataset,
                       ParameterMap parameterMap) {
    super(indicator, baseDataset, parameterMap);
  }

  @Override
  public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    int period = getParameterMap().getParameterValue(PERIOD_PD);
    return createAROON(baseDataset, series, name, period);
  }
}
