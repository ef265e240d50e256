/*
 * Registers the "wpr" indicator, labelled "W%R", with WPRDataset's period descriptor and a final
 * constructor flag of true, where the WMA and WTC indicators pass false. It builds a WPRDataset
 * for each base dataset and places it in the oscillators group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

public class WPRIndicator extends AbstractStandardIndicator {
	@SuppressWarnings("nls")
	public WPRIndicator() {
		super("wpr", "W%R",
				Messages.getString("WPRIndicator.wprIndicatorName"),
				WPRDataset.PARAMETER_DESCRIPTORS, true);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
		AbstractIndicatorDataset dataset = new WPRDataset(this, baseDataset, parameterMap);
		
		return dataset;
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.AbstractIndicator#getIndicatorGroup()
	 */
	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OSCILLATORS;
	}
}
