package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * STOCIndicator represents an 'full stochastic' or 'slow stochastic' indicator
 * for chart. 
 */
public class STOCIndicator extends AbstractStandardIndicator {

	/** Whether to calculate the slow stochastic */
	private final boolean slow;

	/**
	 * Creates an new instance of STOCIndicator.
	 * @param slow Whether to calculate the 'slow stochastic'.
	 */
	public STOCIndicator(boolean slow) {
		// Id, short name and message key depend on slow, so the two variants are stored and shown
		// separately.
		super(slow ? "sstoc" : "stoc", slow ? "SSTOC" : "FSTOC", slow ? Messages //$NON-NLS-1$
				.getString("STOCIndicator.sstocIndicatorName") : Messages //$NON-NLS-1$
				.getString("STOCIndicator.stocIndicatorName"), //$NON-NLS-1$
				 STOCDataset.PARAMETER_DESCRIPTORS, true);
		this.slow = slow;
	}

	/**
	 * Creates an dataset for the STOC indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		// slow is forwarded so the dataset chooses smoothing; the indicator itself computes
		// nothing.
		AbstractIndicatorDataset dataset = new STOCDataset(this, baseDataset,
				parameterMap, slow);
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
