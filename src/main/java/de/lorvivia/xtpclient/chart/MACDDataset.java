/*
 * Computes MACD as the short EMA minus the long EMA of the source y values, plus a signal series
 * that is an EMA of those MACD values. Each EMA is seeded with the simple mean of its first period
 * values, then updated with the multiplier 2/(period+1). The three periods come from the parameter
 * map, with chart defaults of 12, 26 and 9.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class MACDDataset extends AbstractIndicatorDataset {

	public static final IntParameterDescriptor FIRST_PERIOD_PD;
	public static final IntParameterDescriptor SECOND_PERIOD_PD;
	public static final IntParameterDescriptor TRIGGER_PERIOD_PD;
	
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
	    FIRST_PERIOD_PD = new IntParameterDescriptor("firstPeriod", "MACDDataset.firstPeriodParameterName", 1, Integer.MAX_VALUE,
	    		XTPMain.getChartDefaultInt("macd", "firstPeriod", 12)),
	    SECOND_PERIOD_PD = new IntParameterDescriptor("secondPeriod", "MACDDataset.secondPeriodParameterName", 1, Integer.MAX_VALUE,
	    		XTPMain.getChartDefaultInt("macd", "secondPeriod", 26)),
	    TRIGGER_PERIOD_PD = new IntParameterDescriptor("triggerPeriod", "MACDDataset.triggerPeriodParameterName", 1, Integer.MAX_VALUE,
	    		XTPMain.getChartDefaultInt("macd", "triggerPeriod", 9))
	};

    /**
     * All three periods must be at least 1. Index 0 of the returned array receives MACD values and
     * index 1 signal values, following the order of MACDIndicator.SERIES_RENDER_INFOS.
     */
    public static XYSeries[] createMACD(XYDataset source, int series, String name, int period1, int period2, int triggerPeriod) {
        if (source == null) {
            throw new IllegalArgumentException("null source");
        }
        if (period1 < 1) {
            throw new IllegalArgumentException("period1 " + period1 + " < 1");
        }
        if (period2 < 1) {
            throw new IllegalArgumentException("period2 " + period2 + " < 1");
        }
        if (triggerPeriod < 1) {
            throw new IllegalArgumentException("triggerPeriod " + triggerPeriod + " < 1");
        }

        XYSeries[] results = RendererUtil.createXYSeries(name, MACDIndicator.SERIES_RENDER_INFOS);
		XYSeries result = results[0];
		XYSeries resultTrigger = results[1];
        int itemCount = source.getItemCount(series);
        // Checked before the swap, so the order of the two periods does not matter; with too few
        // items both series stay empty.
        if (itemCount < Math.max(period1, period2)) {
            return results;
        }

        // Swapping makes period1 the shorter period, so MACD is always the short EMA minus the
        // long EMA, whichever order the parameters were given in.
        if (period1 > period2) {
        	// The second period is always greater than the first period
            int tmp = period2;
            period2 = period1;
            period1 = tmp;
        }

        double sum1 = 0.0;
        double sum2 = 0.0;
        double sumTrigger = 0.0;
        double lastEMA1 = 0.0;
        double lastEMA2 = 0.0;
        double lastEMATrigger = 0.0;
        // For example, period 12 gives 2/13, about 0.154, so each new value moves the EMA about
        // 15% of the way towards it.
        final double multiplier1 = 2.0 / (1 + period1);
        final double multiplier2 = 2.0 / (1 + period2);
        final double multiplierTrigger = 2.0 / (1 + triggerPeriod);

        boolean active1 = false;
        boolean active2 = false;
        boolean activeTrigger = false;

        int macdCount = 0;
        for (int i = 0; i < itemCount; i++) {
            double y = source.getYValue(series, i);

            // Until active, the values are summed; at item period-1 the EMA is seeded with their
            // mean and then updates exponentially.
            if (active1) {
                lastEMA1 = (y - lastEMA1) * multiplier1 + lastEMA1;
            } else {
                sum1 += y;
                if (i == period1 - 1) {
                    lastEMA1 = sum1 / period1;
                    active1 = true;
                }
            }

            if (active2) {
                lastEMA2 = (y - lastEMA2) * multiplier2 + lastEMA2;
            } else {
                sum2 += y;
                if (i == period2 - 1) {
                    lastEMA2 = sum2 / period2;
                    active2 = true;
                }
            }

            // MACD output starts at index period2-1, the first item where both EMAs are seeded.
            if (active1 && active2) {            	
                double macd = lastEMA1 - lastEMA2;
                result.add(source.getXValue(series, i), macd);

                if (activeTrigger) {
                	lastEMATrigger = (macd - lastEMATrigger) * multiplierTrigger + lastEMATrigger;
                } else {
                	sumTrigger += macd;
                	
                	// macdCount counts the MACD values before the current one, so the signal is
                	// seeded on the triggerPeriod-th MACD value. With periods 12, 26 and 9, MACD
                	// starts at index 25 and the signal at index 33.
                	if (macdCount == triggerPeriod - 1) {
                		lastEMATrigger = sumTrigger / triggerPeriod;
                		activeTrigger = true;
                	} else {
                		macdCount++;
                	}
                }
                
                if (activeTrigger) {
                    resultTrigger.add(source.getXValue(series, i), lastEMATrigger);
                }
            }
        }

        return results;
    }

    public MACDDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }

    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    	ParameterMap parameters = getParameterMap();
    	int period1 = parameters.getParameterValue(FIRST_PERIOD_PD).intValue();
    	int period2 = parameters.getParameterValue(SECOND_PERIOD_PD).intValue();
    	int triggerPeriod = parameters.getParameterValue(TRIGGER_PERIOD_PD).intValue();
        return createMACD(baseDataset, series, name, period1, period2, triggerPeriod);
    }
}
