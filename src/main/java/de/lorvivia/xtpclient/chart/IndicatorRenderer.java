/*
 * A JFreeChart XY item renderer with an extra parameterMapUpdated callback.
 */
package de.lorvivia.xtpclient.chart;

import org.jfree.chart.renderer.xy.XYItemRenderer;

public interface IndicatorRenderer extends XYItemRenderer {
    void parameterMapUpdated();
}
