/*
 * Draws indicator lines styled from SeriesRenderInfo entries, where entry i styles series i.
 * parameterMapUpdated looks up each color in the parameter map, falling back to the entry's
 * default, and always applies the default stroke; the constructor calls it once so styles are set
 * before the first paint.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

import org.jfree.chart.renderer.xy.StandardXYItemRenderer;

public class StandardIndicatorRenderer extends StandardXYItemRenderer implements IndicatorRenderer {

    private final ParameterMap parameterMap;
    private final RendererUtil.SeriesRenderInfo[] seriesRenderInfos;

    public StandardIndicatorRenderer(ParameterMap parameterMap, RendererUtil.SeriesRenderInfo[] seriesRenderInfos) {
        this.parameterMap = parameterMap;
        this.seriesRenderInfos = seriesRenderInfos;

        setToolTipGenerator(new IndicatorToolTipGenerator());
        parameterMapUpdated();
    }

    @Override
    public void parameterMapUpdated() {
        // Without a parameter map nothing is set, not even the default colors, so series keep the
        // renderer's own paints.
        if (parameterMap == null) return;

        for (int i=0; i<seriesRenderInfos.length; i++) {
            // Example: seriesID "tdi" reads the key "renderer.line.tdi.color".
            Color color = parameterMap.getParameterValue("renderer.line." + seriesRenderInfos[i].seriesID + ".color", Color.class, seriesRenderInfos[i].defColor);

            setSeriesPaint(i, color);
            setSeriesStroke(i, seriesRenderInfos[i].defStroke);
        }
    }
}
