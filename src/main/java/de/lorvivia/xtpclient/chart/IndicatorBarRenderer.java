package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * Bar renderer whose up, down and outline paints and per-series paints come from colour
 * parameters. A null descriptor leaves that paint unchanged.
 */
public class IndicatorBarRenderer extends XYBarRenderer implements
		IndicatorRenderer {
	private final ParameterMap parameterMap;
	private final ColorParameterDescriptor upPD;
	private final ColorParameterDescriptor downPD;
	private final ColorParameterDescriptor outlinePD;
	private final ColorParameterDescriptor[] colorDescriptors;

	public IndicatorBarRenderer(ParameterMap parameterMap,
			ColorParameterDescriptor upPD, ColorParameterDescriptor downPD,
			ColorParameterDescriptor outlinePD,
			ColorParameterDescriptor... colorDescriptors) {
		this.parameterMap = parameterMap;
		this.upPD = upPD;
		this.downPD = downPD;
		this.outlinePD = outlinePD;
		this.colorDescriptors = colorDescriptors;
		setToolTipGenerator(new IndicatorToolTipGenerator(true));
		// Called after all fields are set, so paints are applied before the first render.
		parameterMapUpdated();
	}

	@Override
	public void parameterMapUpdated() {
		if (parameterMap == null) {
			return;
		}
		if (upPD != null) {
			setUpPaint(parameterMap.getParameterValue(upPD));
		}
		if (downPD != null) {
			setDownPaint(parameterMap.getParameterValue(downPD));
		}
		if (outlinePD != null) {
			setOutlinePaint(parameterMap.getParameterValue(outlinePD));
		}
		// colorDescriptors[i] sets the paint of series i. An empty varargs list sets no series
		// paints.
		for (int i = 0; i < colorDescriptors.length; ++i) {
			setSeriesPaint(i,
					parameterMap.getParameterValue(colorDescriptors[i]));
		}
	}
}
