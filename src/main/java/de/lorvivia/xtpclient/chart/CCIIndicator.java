/*
 * Registers the CCI indicator under the key "cci" with CCIDataset's period descriptor. It builds a
 * CCIDataset for each base dataset and files it in the OTHER group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

@SuppressWarnings("serial")
public class CCIIndicator extends AbstractStandardIndicator {

    public CCIIndicator() {
        super("cci", "CCI", Messages.getString("CCIIndicator.cciIndicatorName"),
                CCIDataset.PARAMETER_DESCRIPTORS, true);
    }

    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
            ParameterMap parameterMap) {
        return new CCIDataset(this, baseDataset,
                parameterMap);
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OTHER;
    }

}
