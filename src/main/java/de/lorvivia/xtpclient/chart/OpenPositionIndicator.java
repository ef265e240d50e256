package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * indicator that visualizes open position price for the currently shown exchange-instrument combination as a horizontal
 * line
 */
public class OpenPositionIndicator extends AbstractIndicator {

	/**
	 * descriptor for open position color override
	 */
	public static final ColorParameterDescriptor OPEN_POSITION_COLOR_PD = new ColorParameterDescriptor(
			"renderer.openPosition.color", //$NON-NLS-1$
			"OpenPositionIndicator.openPositionParameterName", //$NON-NLS-1$
			XTPSkin.getInstance().getChartIndicatorColor("openPosition", "openPosition", new Color(0x0AB400))); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * descriptor for overriding text color in price labels
	 */
	public static final ColorParameterDescriptor LABEL_TEXT_COLOR_PD = new ColorParameterDescriptor(
			"renderer.labelForeground.color", //$NON-NLS-1$
			"OpenPositionIndicator.labelForegroundParameterName", //$NON-NLS-1$
			XTPSkin.getInstance().getChartIndicatorColor("openPosition", "labelForeground", Color.WHITE)); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * renderer parameter descriptors
	 */
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] {
			OPEN_POSITION_COLOR_PD, LABEL_TEXT_COLOR_PD };

	/**
	 * environment to use for position data
	 */
	private final XTPEnvironment environment;

	/**
	 * create open position indicator
	 * 
	 * @param environment
	 *            to use for position data
	 */
	public OpenPositionIndicator(final XTPEnvironment environment) {
		super("openPosition", "Open Position", Messages.getString("OpenPositionIndicator.openPositionIndicatorName"), //$NON-NLS-1$ //$NON-NLS-2$
				null, RENDERER_PARAMETER_DESCRIPTORS, false);
		this.environment = environment;
	}

	@Override
	public AbstractIndicatorDataset createDataset(final AggregateDataset baseDataset, final ParameterMap parameterMap) {
		return new OpenPositionDataset(this, baseDataset, parameterMap, environment);
	}

	@Override
	public IndicatorRenderer createRenderer(final AggregateDataset baseDataset, final IndicatorDataset indicatorDataset,
			final ParameterMap rendererParameterMap) {
		// The open position dataset returns at most one series, so a one-entry color array covers
		// it.
		final ExtendedHorizontalLineRenderer renderer = new ExtendedHorizontalLineRenderer(rendererParameterMap,
				LABEL_TEXT_COLOR_PD);

		// single series, single color
		final ColorParameterDescriptor[] seriesColorDescriptors = { OPEN_POSITION_COLOR_PD };
		renderer.setSeriesColorDescriptors(seriesColorDescriptors);

		return renderer;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OTHER;
	}
}
