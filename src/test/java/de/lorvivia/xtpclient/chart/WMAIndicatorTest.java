package de.lorvivia.xtpclient.chart;

import static org.junit.Assert.assertEquals;

import org.jfree.data.xy.XYDataset;
import org.junit.Test;

import de.lorvivia.toolkit.history.ImmutableHistAggregate;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * The weighted moving average indicator, made for the chart's aggregates the way ChartManager
 * adds an indicator.
 */
public class WMAIndicatorTest {

    @Test
    public void weightsTheLastClosesByRecency() {
        AggregateDataset chartData = new AggregateDataset();
        double[] closes = { 10, 11, 12, 14, 13 };
        for (int i = 0; i < closes.length; i++) {
            chartData.addHistAggregate(new ImmutableHistAggregate(60_000L * i, closes[i] + 1, closes[i] - 1, closes[i], closes[i], 100));
        }
        WMAIndicator indicator = new WMAIndicator();
        ParameterMap datasetParameters = new ParameterMap(indicator.getDatasetParameterDescriptors());
        datasetParameters.setParameterValue(WMADataset.PERIOD_PD, 3);

        AbstractIndicator.Instance instance = indicator.makeInstance(chartData, datasetParameters,
                new ParameterMap(indicator.getRendererParameterDescriptors()));

        XYDataset wma = instance.dataset;
        assertEquals(3, wma.getItemCount(0));
        // each value stands at the aggregate that completes its window of three
        assertEquals(120_000, wma.getXValue(0, 0), 0);
        assertEquals((10 + 2 * 11 + 3 * 12) / 6.0, wma.getYValue(0, 0), 1e-9);
        assertEquals((11 + 2 * 12 + 3 * 14) / 6.0, wma.getYValue(0, 1), 1e-9);
        assertEquals(240_000, wma.getXValue(0, 2), 0);
        assertEquals((12 + 2 * 14 + 3 * 13) / 6.0, wma.getYValue(0, 2), 1e-9);
    }

    @Test
    public void cciOfASteadyRiseIsTheTextbookValue() {
        AggregateDataset chartData = new AggregateDataset();
        double[] closes = { 10, 11, 12 };
        for (int i = 0; i < closes.length; i++) {
            chartData.addHistAggregate(new ImmutableHistAggregate(60_000L * i, closes[i] + 1, closes[i] - 1, closes[i], closes[i], 100));
        }
        CCIIndicator indicator = new CCIIndicator();
        ParameterMap datasetParameters = new ParameterMap(indicator.getDatasetParameterDescriptors());
        datasetParameters.setParameterValue(CCIDataset.PERIOD_PD, 3);

        AbstractIndicator.Instance instance = indicator.makeInstance(chartData, datasetParameters,
                new ParameterMap(indicator.getRendererParameterDescriptors()));

        XYDataset cci = instance.dataset;
        assertEquals(1, cci.getItemCount(0));
        // typical prices 10, 11, 12: mean 11, mean deviation 2/3, so (12 - 11) / (0.015 * 2/3) = 100
        assertEquals(100, cci.getYValue(0, 0), 1e-9);
    }
}
