package de.lorvivia.xtpclient.chart;

import static org.junit.Assert.assertEquals;

import java.awt.Font;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jfree.data.xy.XYDataset;
import org.junit.Test;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.ImmutableHistAggregate;
import de.lorvivia.xtpclient.chart.parameters.FontParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * The weighted moving average indicator, made for the chart's aggregates the way ChartManager
 * adds an indicator.
 */
public class WMAIndicatorTest {

    @Test
    public void weightsTheLastClosesByRecency() {
        XYDataset wma = periodThree(new WMAIndicator(), WMADataset.PERIOD_PD, 10, 11, 12, 14, 13);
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
        XYDataset cci = periodThree(new CCIIndicator(), CCIDataset.PERIOD_PD, 10, 11, 12);
        assertEquals(1, cci.getItemCount(0));
        // typical prices 10, 11, 12: mean 11, mean deviation 2/3, so (12 - 11) / (0.015 * 2/3) = 100
        assertEquals(100, cci.getYValue(0, 0), 1e-9);
    }

    @Test
    public void rsiAveragesTheMovesOverThePeriod() {
        XYDataset rsi = periodThree(new RSIIndicator(), RSIDataset.PERIOD_PD, 10, 12, 16, 13);
        // gains 2 and 4, loss 3: average gain 2, average loss 1, so 100 - 100 / (1 + 2)
        assertEquals(100 - 100 / 3.0, rsi.getYValue(0, 0), 1e-9);
    }

    @Test
    public void savedFontDescriptorLoadsBack() throws Exception {
        // as IndicatorManager saves a script indicator's descriptors and loads them again
        UElement el = new UElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .createElement("parameterDescriptor"));
        Font font = new Font("Dialog", Font.BOLD, 12);
        new FontParameterDescriptor("toolFont", "ToolDataset.toolFontName", font).saveSettings(el);
        assertEquals(font, ParameterDescriptor.loadParameterDescriptor(el).getDefaultValue());
    }

    /** The indicator at period 3 over one-minute aggregates with these closes, each spanning close +/- 1. */
    private static XYDataset periodThree(AbstractIndicator indicator, IntParameterDescriptor periodPD, double... closes) {
        AggregateDataset chartData = new AggregateDataset();
        for (int i = 0; i < closes.length; i++) {
            chartData.addHistAggregate(new ImmutableHistAggregate(60_000L * i, closes[i] + 1, closes[i] - 1, closes[i], closes[i], 100));
        }
        ParameterMap datasetParameters = new ParameterMap(indicator.getDatasetParameterDescriptors());
        datasetParameters.setParameterValue(periodPD, 3);
        return indicator.makeInstance(chartData, datasetParameters,
                new ParameterMap(indicator.getRendererParameterDescriptors())).dataset;
    }
}
