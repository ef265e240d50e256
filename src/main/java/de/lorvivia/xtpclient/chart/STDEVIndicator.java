package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * STDEVIndicator represents an 'standard deviation' indicator for chart. 
 */
public class STDEVIndicator extends AbstractStandardIndicator {

	/**
	 * Creates a new instance of STDEVIndicator.
	 */
	public STDEVIndicator() {
		// The deviations parameter scales the output; 0 yields a flat zero line.
		super("stdev", "STDEV",
				Messages.getString("STDEVIndicator.stdevIndicatorName"),
				STDEVDataset.PARAMETER_DESCRIPTORS, true);
	}

	/**
	 * Creates an dataset for the STDEV indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new STDEVDataset(this, baseDataset,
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
