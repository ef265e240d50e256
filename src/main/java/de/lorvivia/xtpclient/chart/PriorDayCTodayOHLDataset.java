package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYSeries;

/**
 * Dataset to create DOHLC data for an AggregateDataset.
 */
public class PriorDayCTodayOHLDataset extends AbstractIndicatorDataset {

	public XYSeries[] createDOHLC(
			AggregateDataset source, int series, String baseName) {
        // Always returns null; nothing calls this from within the class.
        return null;
	}

	/**
	 * Create Dataset with parameters.
	 * @param baseDataset Base Dataset
	 * @param parameterMap Additional Parameters
	 */
	public PriorDayCTodayOHLDataset(AbstractIndicator indicator,
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		super(indicator, baseDataset, parameterMap);
	}

    /**
     * Always returns null, so this indicator adds no series.
     */
    @Override
    public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
        return null;
    }
}
