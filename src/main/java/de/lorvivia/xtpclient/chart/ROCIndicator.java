/*
 * Declares the rate-of-change oscillator: its computation parameters come from ROCDataset, it has
 * one color parameter, and it draws values as bars around zero with skin-colored fills for up and
 * down.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * Rate of Change Indicator.
 */
public class ROCIndicator extends AbstractIndicator {
	public static final ColorParameterDescriptor LINE_COLOR_PD;

	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = 
		new ParameterDescriptor<?> [] {
			(LINE_COLOR_PD = new ColorParameterDescriptor("renderer.bar.roc.color",
					"ROCIndicator.bandParameterName",
					XTPSkin.getInstance().getChartIndicatorColor("roc", "roc", Color.GRAY))),
			};

	/**
	 * Create Indicator with default parameters.
	 */
	public ROCIndicator() {
		// Passing ROCDataset.PARAMETER_DESCRIPTORS makes the period settable for each indicator
		// instance.
		super(
			"roc", "ROC", Messages.getString(
				"ROCIndicator.rocIndicatorName"),
			ROCDataset.PARAMETER_DESCRIPTORS,
			RENDERER_PARAMETER_DESCRIPTORS, true);
	}

	@Override
	public IndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new ROCDataset(baseDataset, parameterMap);
	}

	@Override
	public IndicatorRenderer createRenderer(
			AggregateDataset baseDataset,
			IndicatorDataset indicatorDataset,
			ParameterMap rendererParameterMap) {
		IndicatorBarRenderer renderer = new IndicatorBarRenderer(
				rendererParameterMap, null, null, null, LINE_COLOR_PD);

		renderer.setToolTipGenerator(new OHLCItemLabelGenerator());
		renderer.setMargin(0.1);
		// Bars grow from 0, so positive changes rise above and negative ones hang below the zero
		// line, filled with the skin's green or red.
		renderer.setBase(0);

        renderer.setUpPaint(XTPSkin.getInstance().getGreenListBackground());
        renderer.setDownPaint(XTPSkin.getInstance().getRedListBackground());

		return renderer;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OSCILLATORS;
	}
}
