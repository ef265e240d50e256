/*
 * Registers TDI as an oscillator indicator with id "tdi", short name "TDI" and a long name from
 * message resources; createDataset hands the computation to TDIDataset and SERIES_RENDER_INFOS
 * names and colors its three series.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

public class TDIIndicator extends AbstractStandardIndicator  {

    /**
     * Order must match the indices TDIDataset.createTDI writes (0 tdi, 1 td, 2 flag), since it
     * builds its series from this array. Colors come from the skin, with red and blue as
     * fallbacks.
     */
    public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = new RendererUtil.SeriesRenderInfo[] {
            new RendererUtil.SeriesRenderInfo("tdi", "TDIIndicator.tdiParameterName", XTPSkin.getInstance().getChartIndicatorColor("tdi", "tdi",Color.RED)),
            new RendererUtil.SeriesRenderInfo("td", "TDIIndicator.tdParameterName", XTPSkin.getInstance().getChartIndicatorColor("tdi", "td",Color.BLUE)),
            new RendererUtil.SeriesRenderInfo("flag", "TDIIndicator.flagParameterName", XTPSkin.getInstance().getChartIndicatorColor("tdi","flag",Color.BLUE))
    };


    public TDIIndicator() {
        super("tdi", "TDI", Messages.getString("TDIIndicator.tdiIndicatorName"),
                TDIDataset.PARAMETER_DESCRIPTORS,
                SERIES_RENDER_INFOS, true);
    }

    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new TDIDataset(this, baseDataset, parameterMap);
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }
}
