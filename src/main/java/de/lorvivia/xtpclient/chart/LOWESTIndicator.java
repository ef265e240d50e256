/*
 * Defines the LOWEST indicator with key "lowest", a localized name and LOWESTDataset's parameters,
 * listed in the OTHER group; each chart gets a new LOWESTDataset.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

public class LOWESTIndicator extends AbstractStandardIndicator {

	public LOWESTIndicator() {
		super("lowest", "LOWEST", Messages
				.getString("LOWESTIndicator.lowestIndicatorName"),
				LOWESTDataset.PARAMETER_DESCRIPTORS, false);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
		return new LOWESTDataset(this, baseDataset, parameterMap);
	}

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OTHER;
    }

}
