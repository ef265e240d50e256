/*
 * Computes the rolling lowest low of an OHLC series over a configurable number of bars as an
 * indicator dataset. The period comes from the parameter map, with a chart default of 10.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYSeries;

public class LOWESTDataset extends AbstractIndicatorDataset {

	public static final IntParameterDescriptor PERIOD_PD;
	
	/**
	 * Allows periods from 1 to Integer.MAX_VALUE; the default comes from the chart settings for
	 * "lowest"/"period", or 10.
	 */
	public static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = {
	    PERIOD_PD = new IntParameterDescriptor("period", "LOWESTDataset.periodParameterName", 1, Integer.MAX_VALUE,
	    		XTPMain.getChartDefaultInt("lowest", "period", 10))
	};
	
    /**
     * For each item i from period-1 on, takes the minimum low of items i-period+1 through i and
     * adds it at item i's x value. With period 3 and lows 5, 4, 6, 3, items 2 and 3 get 4 and 3.
     * With fewer items than the period, the series is empty.
     */
    public static XYSeries createLOWEST(OHLCDataset source, int series, String name, int period) {
        if (source == null) {
            throw new IllegalArgumentException("null source");
        }

        XYSeries result = new XYSeries(name);
        int itemCount = source.getItemCount(series);
        if (itemCount < period) {
            return result;
        }

        for (int i = period - 1; i < itemCount; i++) {
        	double lowest = Double.POSITIVE_INFINITY;
        	for (int j = 0; j < period; j++) {
        		lowest = Math.min(lowest, source.getLowValue(series, i - j));
        	}
            result.add(source.getXValue(series, i), lowest);
        }

        return result;
    }

    public LOWESTDataset(AbstractIndicator indicator, AggregateDataset baseDataset, ParameterMap parameterMap) {
        super(indicator, baseDataset, parameterMap);
    }
    
    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
    	ParameterMap parameters = getParameterMap();
    	int period = parameters.getParameterValue(PERIOD_PD).intValue();
    	return new XYSeries[] {createLOWEST(baseDataset, series, name, period)};
    }

}
