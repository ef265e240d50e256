/*
 * Declares the highest-high indicator. The constructor passes its id, short name, localized long
 * name and HIGHESTDataset's parameter descriptors to the base class. createDataset returns a
 * HIGHESTDataset bound to the given parameter map, and the indicator is listed in the OTHER group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

public class HIGHESTIndicator extends AbstractStandardIndicator {
	public HIGHESTIndicator() {
		super("highest", "HIGHEST", Messages
				.getString("HIGHESTIndicator.highestIndicatorName"),
				HIGHESTDataset.PARAMETER_DESCRIPTORS, false);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset dataset,
			ParameterMap parameterMap) {
		return new HIGHESTDataset(this, dataset,
				parameterMap);
	}

	@Override
	public AbstractIndicator.IndicatorGroup getIndicatorGroup() {
		return AbstractIndicator.IndicatorGroup.OTHER;
	}
}
