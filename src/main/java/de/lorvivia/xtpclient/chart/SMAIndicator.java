package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * A very simple class SMAIndicator.
 * Liefert einen SMA indikator für chart.
 */
public class SMAIndicator extends AbstractStandardIndicator {

	/**
	 * Creates a new instance of SMAIndicator.
	 */
	public SMAIndicator() {
		// SMA reuses MovingAverageDataset's parameters; false marks it as not an oscillator-style
		// standard indicator.
		super(
				"sma", "SMA", Messages.getString("SMAIndicator.smaIndicatorName"), MovingAverageDataset.PARAMETER_DESCRIPTORS, false); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates an dataset for the SMA indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new MovingAverageDataset(this,
				baseDataset, parameterMap);
	}

	/**
	 * Gets the indicator group.
	 * @return Returns <code>IndicatorGroup.AVERAGES</code>
	 */
	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.AVERAGES;
	}
}
