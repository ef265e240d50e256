/*
 * Registers the DMI indicator with one period parameter, whose fallback default is 14, and three
 * output series named dmi, pdi and mdi. Their colours come from the skin, with blue, green and red
 * as fallbacks. Datasets are built as ADXDataset instances, and the indicator is filed in the
 * oscillator group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.IntParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

@SuppressWarnings("serial")
public class DMIIndicator extends AbstractStandardIndicator {

    /**
     * RendererUtil.createXYSeries makes one series per entry in array order, so this order fixes
     * which index holds each line.
     */
    public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = { new RendererUtil.SeriesRenderInfo(
            "dmi", "DMIIndicator.dmiParameterName", XTPSkin.getInstance().getChartIndicatorColor("dmi", "dmi", Color.BLUE)),
            new RendererUtil.SeriesRenderInfo("pdi", "DMIIndicator.pdiParameterName", XTPSkin.getInstance().getChartIndicatorColor("dmi", "positive", Color.GREEN)),
            new RendererUtil.SeriesRenderInfo("mdi", "DMIIndicator.mdiParameterName", XTPSkin.getInstance().getChartIndicatorColor("dmi", "negative", Color.RED)) };

    /**
     * Unlike the other indicators here, this array is private, so it is reachable only through
     * this class's constructor.
     */
    private static final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS = { new IntParameterDescriptor(
            "period", "DMIIndicator.periodParameterName", 1, Integer.MAX_VALUE, XTPMain.getChartDefaultInt("dmi", "period", 14)) };

    public DMIIndicator() {
        super("dmi", "DMI", Messages.getString("DMIIndicator.dmiIndicatorName"),
                PARAMETER_DESCRIPTORS, SERIES_RENDER_INFOS, true);
    }

    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
            ParameterMap parameterMap) {
        // Reuses ADXDataset, so the values come from that class's calculation fed with this
        // indicator's period.
        AbstractIndicatorDataset dataset = new ADXDataset(this, baseDataset,
                parameterMap);
        return dataset;
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }

}
