/*
 * Defines the ATR indicator: it plugs an ATRDataset, built from the chart's base dataset and
 * parameter map, into the standard single-series renderer and files it under oscillators.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * An indicator that displays ATR.
 */
public class ATRIndicator extends AbstractStandardIndicator {

	public ATRIndicator() {
		// The final true prefers a separate plot.
		super("atr", "ATR", Messages.getString("ATRIndicator.atrIndicatorName"), ATRDataset.PARAMETER_DESCRIPTORS, true);
	}

	@Override
	public AbstractIndicatorDataset createDataset(final AggregateDataset baseDataset, final ParameterMap parameterMap) {
		final AbstractIndicatorDataset dataset = new ATRDataset(this, baseDataset, parameterMap);
		return dataset;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OSCILLATORS;
	}

}
