/*
 * Declares the indicator under the id "bbd". It supplies BBDDataset's parameter descriptors and
 * three render settings, and builds a BBDDataset for a base dataset on request.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.BasicStroke;
import java.awt.Color;

public class BBDIndicator extends AbstractStandardIndicator {
    /**
     * This order must match the result indices in BBDDataset.createBBD. The middle line uses a
     * dash array of 0.5 on and 5 off, which draws it dotted, while the upper and lower bands use
     * plain strokes.
     */
    public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = new RendererUtil.SeriesRenderInfo[] {
        new RendererUtil.SeriesRenderInfo("upper", "BBDIndicator.upperParameterName",
                XTPSkin.getInstance().getChartIndicatorColor("bbd", "upper", Color.RED)),
        new RendererUtil.SeriesRenderInfo("middle", "BBDIndicator.middleParameterName",
                XTPSkin.getInstance().getChartIndicatorColor("bbd", "middle", Color.GRAY),
                new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
                        10.0f, new float[] {0.5f, 5f}, 0)),
        new RendererUtil.SeriesRenderInfo("lower", "BBDIndicator.lowerParameterName",
                XTPSkin.getInstance().getChartIndicatorColor("bbd", "lower", Color.RED)) 
    };
    
    public BBDIndicator() {
        super("bbd", "BBD", Messages.getString("BBDIndicator.bbdIndicatorName"),
                BBDDataset.PARAMETER_DESCRIPTORS, SERIES_RENDER_INFOS, false);
    }

    /**
     * Each call returns a new dataset tied to this indicator and the given parameter map.
     */
    @Override
    public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
        return new BBDDataset(this, baseDataset, parameterMap);
    }

    @Override
    public AbstractIndicator.IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OTHER;
    }
}
