/*
 * Computes directional movement from OHLC bars, using exponential smoothing whose weight comes
 * from a single period parameter. createSeries reads the period and sizes the output: one series
 * for ADX, or the series described by DMIIndicator when that indicator owns the dataset. createADX
 * walks the bars in order and calls adx for each one, passing the previous output and a shared
 * RunningVals that carries the smoothed true range and directional movements between calls. The
 * bars must therefore be processed in sequence from the first.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class ADXDataset extends AbstractIndicatorDataset {
  public static final String PERIOD_PARAMETER_ID = "period";

  /**
   * The default period comes from chart settings for key "adx", with 14 as the fallback, and must
   * be at least 1.
   */
  public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
      new IntParameterDescriptor(PERIOD_PARAMETER_ID,
              "ADXDataset.periodParameterName",
              1,
              Integer.MAX_VALUE,
              XTPMain.getChartDefaultInt("adx", "period", 14)),
  };

  /**
   * Smoothed state that must persist across bars; each createADX call makes a fresh instance, so
   * smoothing restarts from zero.
   */
  private static class RunningVals {
    public double atr = 0d;
    public double apdm = 0d;
    public double amdm = 0d;

    public double pdi = 0d;
    public double mdi = 0d;
  }

  private static void createADX(final OHLCDataset source,
                                     final int series,
                                     final String name,
                                     int period,
                                     XYSeries[] xySeries) {
    if(source == null)
      throw new IllegalArgumentException("null source");

    if(period < 1)
      throw new IllegalArgumentException("period "+period+" < 1");

    // One output series means smoothed ADX. More than one means DMI mode, which writes raw DX to
    // series 0 and +DI and -DI, scaled by 100, to series 1 and 2.
    boolean needAverageIndex = xySeries.length == 1;

    final int sourceItemCount = source.getItemCount(series);
    // With fewer bars than the period, every series is left empty.
    if(sourceItemCount < period)
      return;

    // A period of 14 gives a weight of 2 / 15, about 0.133.
    double emaWeight = 2.0 / (period+1);

    double x = source.getXValue(series, 0);

    double H = source.getHighValue(series, 0);
    double L = source.getLowValue(series, 0);
    double C = source.getCloseValue(series, 0);

    // The first bar is compared with itself, so both directional movements are zero and only the
    // true range feeds the smoothing.
    double Hp = H;
    double Lp = L;
    double Cp = C;

    RunningVals runningVals = new RunningVals();
    double last = adx(0d, emaWeight, H, L, Hp, Lp, Cp, runningVals, needAverageIndex);
    xySeries[0].add(x, last);
    if(!needAverageIndex) {
      xySeries[1].add(x, runningVals.pdi);
      xySeries[2].add(x, runningVals.mdi);
    }

    for(int t = 1; t < sourceItemCount; ++t) {
      Hp = H;
      Lp = L;
      Cp = C;
      x = source.getXValue(series, t);
      H = source.getHighValue(series, t);
      L = source.getLowValue(series, t);
      C = source.getCloseValue(series, t);
      last = adx(last, emaWeight, H, L, Hp, Lp, Cp, runningVals, needAverageIndex);
      xySeries[0].add(x, last);
      if(!needAverageIndex) {
        xySeries[1].add(x, runningVals.pdi);
        xySeries[2].add(x, runningVals.mdi);
      }
    }
  }

  private static double adx(double lastADX,
                               double emaWeight,
                               double H,
                               double L,
                               double Hp,
                               double Lp,
                               double Cp,
                               RunningVals runningVals,
                               boolean needAverageIndex) {
    // Example: a high of 12 after 10 gives PDM 2, and a low of 9 after 10 gives MDM -1. Since 1 <
    // 2, MDM is dropped; equal magnitudes drop both.
    double PDM = Math.max(0d, H-Hp);
    double MDM = Math.min(0d, L-Lp);
    double tmp1 = java.lang.Math.abs(PDM);
    double tmp2 = java.lang.Math.abs(MDM);
    if(tmp1 < tmp2) {
      PDM = 0d;
    } else if(tmp2 < tmp1) {
      MDM = 0d;
    } else {
      PDM = 0d;
      MDM = 0d;
    }
    // The true range is the largest of the bar range, the previous close minus the low, and the
    // high minus the previous close.
    double TR = java.lang.Math.max(H-L, Cp-L);
    TR = java.lang.Math.max(TR, H-Cp);

    runningVals.atr = EMADataset.ema(runningVals.atr, TR, emaWeight);

    double PDI, MDI;
    // With a zero smoothed range the ratios cannot be formed, so the stored averages are used as
    // they stand and are not updated for this bar.
    if(runningVals.atr == 0d) {
      PDI = runningVals.apdm;
      MDI = runningVals.amdm;
    } else {
      runningVals.apdm = EMADataset.ema(runningVals.apdm, java.lang.Math.abs(PDM), emaWeight);
      runningVals.amdm = EMADataset.ema(runningVals.amdm, java.lang.Math.abs(MDM), emaWeight);

      PDI = runningVals.apdm / runningVals.atr;
      MDI = runningVals.amdm / runningVals.atr;
    }

    runningVals.pdi = PDI * 100d;
    runningVals.mdi = MDI * 100d;

    double DX;

    tmp1 = PDI + MDI;
    // If neither direction carries any weight, DX repeats the previous output instead of dividing
    // by zero.
    if(tmp1 == 0d) {
      DX = lastADX;
    } else {
      DX = (java.lang.Math.abs(PDI - MDI) / tmp1) * 100d;
    }

    if(!needAverageIndex)
      return DX;

    final double ADX = EMADataset.ema(lastADX, Math.abs(DX), emaWeight);

    return ADX;
  }

  public ADXDataset(AbstractIndicator indicator,
                       AggregateDataset baseDataset,
                       ParameterMap parameterMap) {
    super(indicator, baseDataset, parameterMap);
  }

  @Override
  public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    ParameterMap parameters = getParameterMap();
    assert parameters.getParameterDescriptors().length == 1;
    // Relies on the period being the only descriptor, as PARAMETER_DESCRIPTORS declares.
    IntParameterDescriptor periodParameter = (IntParameterDescriptor) parameters.getParameterDescriptors()[0];
    assert(PERIOD_PARAMETER_ID.equals(periodParameter.id));
    int periods = parameters.getParameterValue(periodParameter);

    XYSeries[] result;
    if (indicator instanceof DMIIndicator) {
      result = RendererUtil.createXYSeries(name, DMIIndicator.SERIES_RENDER_INFOS);
    } else {
      result = new XYSeries[]{new XYSeries(name)};
    }
    createADX(baseDataset, series, name, periods, result);
    return result;
  }
}
