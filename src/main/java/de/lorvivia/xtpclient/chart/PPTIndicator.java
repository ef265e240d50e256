/*
 * Declares the pivot-point indicator: five color parameters for its lines, a PPTDataset that
 * computes the levels and a HorizontalLineRenderer that draws them. It has no computation
 * parameters (null is passed for them), so only the line colors can be set. Each color defaults to
 * the skin's chart color for its key, with a fixed color as fallback.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * PPT Indicator.
 */
public class PPTIndicator extends AbstractIndicator {
	/**
	 * Color for displaying the Pivot Point Line.
	 */
	public static final ColorParameterDescriptor LINE1_COLOR_PD;
	/**
	 * Color for displaying the First Resistance (R1)
	 */
	public static final ColorParameterDescriptor LINE2_COLOR_PD;
	/**
	 * Color for displaying the First Support (S1)
	 */
    public static final ColorParameterDescriptor LINE3_COLOR_PD;
	/**
	 * Color for displaying the Second Resistance (R2)
	 */
    public static final ColorParameterDescriptor LINE4_COLOR_PD;
	/**
	 * Color for displaying the Second Support (S2)
	 */
    public static final ColorParameterDescriptor LINE5_COLOR_PD;

	/**
	 * Descriptors for renderer parameters.
	 */
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = 
		new ParameterDescriptor<?>[] {
			(LINE1_COLOR_PD = new ColorParameterDescriptor(
					"renderer.hLine.pivotPoints.color",
                    "PPTIndicator.pivotPointsParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("ppt", "ppt", Color.GREEN))),
            (LINE2_COLOR_PD = new ColorParameterDescriptor(
                    "renderer.hLine.resistance1.color",
                    "PPTIndicator.resistance1ParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("ppt", "resistance1", Color.BLUE))),
            (LINE3_COLOR_PD = new ColorParameterDescriptor(
                    "renderer.hLine.support1.color",
                    "PPTIndicator.support1ParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("ppt", "support1", Color.BLUE))),
            (LINE4_COLOR_PD = new ColorParameterDescriptor(
                    "renderer.hLine.resistance2.color",
                    "PPTIndicator.resistance2ParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("ppt", "resistance2", Color.RED))),
            (LINE5_COLOR_PD = new ColorParameterDescriptor(
                    "renderer.hLine.support2.color",
                    "PPTIndicator.support2ParameterName",
                    XTPSkin.getInstance().getChartIndicatorColor("ppt", "support2", Color.RED)))};

	/**
	 * Create PPT indicator with default values.
	 */
	public PPTIndicator() {
        // The descriptor array becomes the renderer parameters; its entries are the same objects
        // as the LINE*_COLOR_PD fields, because each field is assigned inside the array
        // initialiser.
        super("ppt", "PPT",
			Messages.getString("PPTIndicator.pptIndicatorName"),
			null, RENDERER_PARAMETER_DESCRIPTORS, false);
	}

	public AbstractIndicatorDataset createDataset(
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		// A new PPTDataset is made for each base dataset and loads its own day history through
		// that dataset's history provider.
		return new PPTDataset(this, baseDataset, parameterMap);
	}

	public IndicatorRenderer createRenderer(
			AggregateDataset baseDataset, 
			IndicatorDataset indicatorDataset,
			ParameterMap rendererParameterMap) {
		// Colors are passed in the order pivot, R1, S1, R2, S2, matching the order of the series
		// returned by PPTDataset.createPPT.
		IndicatorRenderer renderer = new HorizontalLineRenderer(
				rendererParameterMap, LINE1_COLOR_PD, LINE2_COLOR_PD, LINE3_COLOR_PD, LINE4_COLOR_PD,
                LINE5_COLOR_PD);
		return renderer;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		// Listed in the OTHER group, not among the oscillators.
		return IndicatorGroup.OTHER;
	}
}
