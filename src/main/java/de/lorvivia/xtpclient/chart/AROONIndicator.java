/*
 * Registers the Aroon indicator with id "aroon", AROONDataset's period parameter and the
 * oscillator group. SERIES_RENDER_INFOS is public because AROONDataset builds its output from it.
 * Index 0 is the up series and index 1 the down series, coloured from the skin with red and blue
 * passed as defaults, so reordering the array swaps the lines.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

public class AROONIndicator extends AbstractStandardIndicator {
    public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = {
            new RendererUtil.SeriesRenderInfo( "up", "AROONIndicator.upParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("aroon", "up", Color.RED) ),
            new RendererUtil.SeriesRenderInfo( "down", "AROONIndicator.downParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("aroon", "down", Color.BLUE) )
    };

    public AROONIndicator() {
        super("aroon", "AROON",
                Messages.getString("AROONIndicator.aroonIndicatorName"),
                AROONDataset.PARAMETER_DESCRIPTORS,
                SERIES_RENDER_INFOS, true);
    }

    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new AROONDataset(this, baseDataset, parameterMap);
    }

    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }
}
