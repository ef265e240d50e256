/*
 * Extends XYDataset with access to its parameter map, a hook to recompute after parameter changes,
 * and disposal.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.data.xy.XYDataset;

public interface IndicatorDataset extends XYDataset {
	public ParameterMap getParameterMap();

	public void parameterMapUpdated();

	public void dispose();
}
