package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * SHVIndicator represents an 'historical volatility' indicator for chart. 
 */
public class SHVIndicator extends AbstractStandardIndicator {

	/**
	 * Creates a new instance of SHVIndicator.
	 */
	public SHVIndicator() {
		// Period must be at least 3, as enforced by the descriptor and by
		// createHistoricalVolatility.
		super("shv", "SHV",
				Messages.getString("SHVIndicator.shvIndicatorName"),
				SHVDataset.PARAMETER_DESCRIPTORS, true);
	}

	/**
	 * Creates an dataset for the SHV indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new SHVDataset(this, baseDataset,
				parameterMap);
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
