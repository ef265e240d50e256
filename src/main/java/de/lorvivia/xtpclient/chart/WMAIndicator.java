/*
 * Registers the "wma" indicator, labelled "WMA" with a localized name and WMADataset's parameter
 * descriptors. It builds a WMADataset for each base dataset and places it in the averages group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

public class WMAIndicator extends AbstractStandardIndicator {
	public WMAIndicator() {
		super("wma",
				"WMA",
				Messages.getString("WMAIndicator.wmaIndicatorName"), WMADataset.PARAMETER_DESCRIPTORS, false);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
		AbstractIndicatorDataset dataset = new WMADataset(this, baseDataset, parameterMap);
		
		return dataset;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.AbstractIndicator#getIndicatorGroup()
	 */
	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.AVERAGES;
	}
}
