/*
 * Registers the EMA indicator under the key "ema" with EMADataset's period descriptor. It creates
 * an EMADataset for each base dataset and files it under the averages group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * Exponential Moving Average
 * 
 */
@SuppressWarnings("serial")
public class EMAIndicator extends AbstractStandardIndicator {

    public EMAIndicator() {
        super("ema", "EMA", Messages.getString("EMAIndicator.emaIndicatorName"),
                EMADataset.PARAMETER_DESCRIPTORS, false);
    }

    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
            ParameterMap parameterMap) {
        return new EMADataset(this, baseDataset,
                parameterMap);
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.AVERAGES;
    }

}
