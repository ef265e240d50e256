/*
 * Registers the ADO indicator with id "ado" and no parameters, listed among the oscillators. It
 * has one series, coloured from the skin with Color.RED passed as the default, and createDataset
 * builds an ADODataset over the given base dataset.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

public class ADOIndicator extends AbstractStandardIndicator {
    private static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS =
            { new RendererUtil.SeriesRenderInfo("ado", "ADOIndicator.adoParameterName", XTPSkin.getInstance().getChartIndicatorColor("ado", "ado", Color.RED)) };

    public ADOIndicator() {
        super("ado", "ADO", Messages.getString("ADOIndicator.adoIndicatorName"), null, SERIES_RENDER_INFOS, true);
    }

    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new ADODataset(this, baseDataset, parameterMap);
    }

    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }
}
