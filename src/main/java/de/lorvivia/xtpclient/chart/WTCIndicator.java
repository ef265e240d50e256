/*
 * Registers the "wtc" indicator, labelled "WTC", with WTCDataset's weight descriptor. It builds a
 * WTCDataset for each base dataset and places it in the averages group, next to the WMA.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * WTC (Weighted Close)
 */
public class WTCIndicator extends AbstractStandardIndicator {
	@SuppressWarnings("nls")
	public WTCIndicator() {
		super("wtc", "WTC",
				Messages.getString("WTCIndicator.wtcIndicatorName"),
				WTCDataset.PARAMETER_DESCRIPTORS, false);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
		AbstractIndicatorDataset dataset = new WTCDataset(this, baseDataset, parameterMap);
		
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
