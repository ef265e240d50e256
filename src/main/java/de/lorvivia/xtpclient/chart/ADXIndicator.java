/*
 * Registers the ADX indicator with id "adx", ADXDataset's single period parameter and the
 * oscillator group. It passes no series render infos, and createDataset builds an ADXDataset,
 * which then emits one smoothed series.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

public class ADXIndicator extends AbstractStandardIndicator {
  public ADXIndicator() {
    super("adx", "ADX",
            Messages.getString("ADXIndicator.adxIndicatorName"),
            ADXDataset.PARAMETER_DESCRIPTORS,
            true);
  }

  @Override
  public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
    return new ADXDataset(this, baseDataset, parameterMap);
  }

  @Override
  public IndicatorGroup getIndicatorGroup() {
    return IndicatorGroup.OSCILLATORS;
  }
}
