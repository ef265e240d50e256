package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * SARIndicator represents a 'parabolic stop and reverse' indicator. 
 */
public class SARIndicator extends AbstractIndicator {

	/**
	 * A parameter descriptor for the SAR dot color.
	 */
	public static final ColorParameterDescriptor LINE_COLOR_PD = new ColorParameterDescriptor(
			"renderer.dot.sar.color", "SARIndicator.sarParameterName", XTPSkin.getInstance().getChartIndicatorColor("sar", "sar", Color.RED)); //$NON-NLS-1$

	/**
	 * Parameter descriptors for the renderer.
	 */
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = {
			LINE_COLOR_PD, };

	/**
	 * Creates a new instance of SARIndicator.
	 */
	public SARIndicator() {
		// Uses AbstractIndicator directly because it supplies its own dot renderer and renderer
		// descriptors.
		super("sar", "SAR",
				Messages.getString("SARIndicator.sarIndicatorName"),
				SARDataset.PARAMETER_DESCRIPTORS,
				RENDERER_PARAMETER_DESCRIPTORS, false);
	}

	/**
	 * Creates an dataset for the SAR indicator.
	 */
	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new SARDataset(this, baseDataset,
				parameterMap);
	}

	/**
	 * Creates an indicator renderer for this indicator.
	 */
	@Override
	public IndicatorRenderer createRenderer(AggregateDataset baseDataset,
			IndicatorDataset indicatorDataset,
			ParameterMap rendererParameterMap)
	{
		// 4.0 is passed to XYBigDotRenderer as a fixed value; only the colour can be set by the
		// user.
		final XYBigDotRenderer renderer = new XYBigDotRenderer(
				rendererParameterMap, 4.0, LINE_COLOR_PD);
		return renderer;
	}

	/**
	 * Gets the indicator group.
	 * @return Returns <code>IndicatorGroup.OTHER</code>
	 */
	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OTHER;
	}

}
