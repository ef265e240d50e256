/*
 * Declares the indicator for the prior day's close and today's open, high and low: four color
 * parameters, a PriorDayCTodayOHLDataset for its data and a HorizontalLineRenderer for its lines.
 * It passes null for computation parameters, so only colors can be set. Unlike the other
 * indicators here, its colors default to fixed values, not skin colors.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * Indicator of the Prior Day Closing, Today Open, High and Low.
 */
public class PriorDayCTodayOHLIndicator extends AbstractIndicator {
	/**
	 * Each of these fields is assigned inside the RENDERER_PARAMETER_DESCRIPTORS initialiser, so
	 * field and array entry are the same descriptor object.
	 */
	public static final ColorParameterDescriptor CLOSE_COLOR_PD;
	public static final ColorParameterDescriptor OPEN_COLOR_PD;
	public static final ColorParameterDescriptor HIGH_COLOR_PD;
    public static final ColorParameterDescriptor LOW_COLOR_PD;
    
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = 
		new ParameterDescriptor<?> [] {
			(CLOSE_COLOR_PD = new ColorParameterDescriptor("closeColor",
					"PriorDayCTodayOHLIndicator.closingPriceParameterName",
					Color.BLACK)),
			(OPEN_COLOR_PD = new ColorParameterDescriptor("openColor",
					"PriorDayCTodayOHLIndicator.openingPriceParameterName",
					Color.GREEN)),
			(HIGH_COLOR_PD = new ColorParameterDescriptor("highColor",
					"PriorDayCTodayOHLIndicator.highPriceParameterName",
					Color.BLUE)),
			(LOW_COLOR_PD = new ColorParameterDescriptor("lowColor",
					"PriorDayCTodayOHLIndicator.lowPriceParameterName",
					Color.RED))
			};

	/**
	 * Create Indicator with default parameters.
	 */
	public PriorDayCTodayOHLIndicator() {
        // Passes null computation parameters and the four color descriptors as renderer
        // parameters.
        super("dohlc", "DOHLC",
			Messages.getString("PriorDayCTodayOHLIndicator.dohlcIndicatorName"),
			null, RENDERER_PARAMETER_DESCRIPTORS, false);
	}
	
	/**
	 * Create Dataset of the Indicator
	 * @param baseDataset Base Dataset
	 * @param parameterMap Additional Parameters
	 * @return Indicator Dataset
	 */
	public AbstractIndicatorDataset createDataset(
			AggregateDataset baseDataset, ParameterMap parameterMap) {
		return new PriorDayCTodayOHLDataset(this,
				baseDataset, parameterMap);
	}

	public IndicatorRenderer createRenderer(
			AggregateDataset baseDataset, 
			IndicatorDataset indicatorDataset,
			ParameterMap rendererParameterMap) {
		// The color descriptors reach the renderer in the order close, open, high, low.
		HorizontalLineRenderer renderer = new HorizontalLineRenderer(
				rendererParameterMap, CLOSE_COLOR_PD, OPEN_COLOR_PD, HIGH_COLOR_PD, LOW_COLOR_PD);
		return renderer;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OTHER;
	}
}
