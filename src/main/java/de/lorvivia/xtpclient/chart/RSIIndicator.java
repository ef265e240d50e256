package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * RSIIndicator represents a 'relative strength index' indicator. 
 */
public class RSIIndicator extends AbstractStandardIndicator {

	/**
	 * Creates a new instance of RSIIndicator.
	 */
	public RSIIndicator() {
		// The trailing true is passed to AbstractStandardIndicator; its meaning is defined there,
		// and RSI shares it with the other oscillators.
		super("rsi", "RSI",
				Messages.getString("RSIIndicator.rsiIndicatorName"),
				RSIDataset.PARAMETER_DESCRIPTORS, true);
	}

	/**
	 * Creates an dataset for the RSI indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		// Each call builds a new dataset bound to this indicator, so parameter changes take effect
		// through a fresh instance.
		AbstractIndicatorDataset dataset = new RSIDataset(this, baseDataset,
				parameterMap);
		return dataset;
	}

	/**
	 * Gets the indicator group.
	 * @return Returns <code>IndicatorGroup.OSCILLATORS</code>
	 */
	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OSCILLATORS;
	}
}
