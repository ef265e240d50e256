/*
 * Registers the ADL indicator with id "adl" and no parameters, and places it in the oscillator
 * group. It has one series, coloured from the skin with Color.RED passed as the default, and
 * createDataset hands each base dataset to ADLDataset.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

public class ADLIndicator extends AbstractStandardIndicator {
    private static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS =
            { new RendererUtil.SeriesRenderInfo("adl", "ADLIndicator.adlParameterName", XTPSkin.getInstance().getChartIndicatorColor("adl", "adl", Color.RED)) };

    public ADLIndicator() {
        super("adl", "ADL", Messages.getString("ADLIndicator.adlIndicatorName"), null, SERIES_RENDER_INFOS, true);
    }

    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new ADLDataset(this, baseDataset, parameterMap);
    }

    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }
}
