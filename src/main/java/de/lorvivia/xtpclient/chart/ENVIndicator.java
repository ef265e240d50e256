/*
 * Registers the envelope indicator with ENVDataset's factor and period parameters. It draws three
 * lines: upper band, moving average and lower band, coloured from the skin with blue, gray and
 * blue as fallbacks. It creates an ENVDataset per base dataset and files it in the OTHER group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Simple adapter for envelope dataset and renderer
 * 
 */
@SuppressWarnings("serial")
public class ENVIndicator extends AbstractStandardIndicator {

    /**
     * createENV fills index 0 with the upper band, 1 with the average and 2 with the lower band,
     * so this order ties each style to its line.
     */
    public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = {
            new RendererUtil.SeriesRenderInfo("upper",
                    "ENVIndicator.upperParameterName", XTPSkin.getInstance().getChartIndicatorColor("env", "upper", Color.BLUE)
            ),
            new RendererUtil.SeriesRenderInfo("sma",
                    "ENVIndicator.smaParameterName", XTPSkin.getInstance().getChartIndicatorColor("env", "sma", Color.GRAY), new BasicStroke(
                    1.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, 10.0f, new float[] {
                            0.5f, 5.0f }, 0.0f)),
            new RendererUtil.SeriesRenderInfo("lower",
                    "ENVIndicator.lowerParameterName", XTPSkin.getInstance().getChartIndicatorColor("env", "lower", Color.BLUE)
            ) };

    public ENVIndicator() {
        super("env", "ENV",
                Messages.getString("ENVIndicator.envelopeIndicatorName"),
                ENVDataset.PARAMETER_DESCRIPTORS, SERIES_RENDER_INFOS, false);
    }

    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
            ParameterMap parameterMap) {
        return new ENVDataset(this, baseDataset,
                parameterMap);
    }

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OTHER;
    }

}
