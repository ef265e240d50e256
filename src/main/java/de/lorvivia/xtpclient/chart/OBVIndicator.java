package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

/**
 * a On Balance Volume indicator.
 */
public class OBVIndicator extends AbstractStandardIndicator {

    public OBVIndicator() {
        // The trailing true is passed along to the superclass together with the empty parameter
        // set.
        super("obv", "OBV", Messages.getString("OBVIndicator.obvIndicatorName"), OBVDataset.PARAMETER_DESCRIPTORS, true);
    }

    /**
     * Creates the dataset.
     * 
     * @param baseDataset the base dataset.
     * @param parameterMap the parameter map.
     * 
     * @return The dataset.
     */
    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        AbstractIndicatorDataset dataset;

        dataset = new OBVDataset(this, baseDataset, parameterMap);

        return dataset;
    }

    /**
     * Returns the 'other' group.
     * 
     * @return The group.
     */
    @Override
    public IndicatorGroup getIndicatorGroup() {
        // OBV is a volume measure rather than an oscillator.
        return IndicatorGroup.OTHER;
    }
}
