/*
 * Registers the dual simple moving average indicator with DSMADataset's two period parameters and
 * two lines coloured from the skin, red and blue by default.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * Moving average
 * 
 */
@SuppressWarnings("serial")
public class DSMAIndicator extends AbstractStandardIndicator {

	/**
	 * createDSMA fills results[0] with the period1 average and results[1] with the period2
	 * average, so this order ties each line to its period.
	 */
	public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = {
			new RendererUtil.SeriesRenderInfo("first", "DSMAIndicator.firstParameterName", XTPSkin.getInstance().getChartIndicatorColor("dsma", "sma1", Color.RED)),
			new RendererUtil.SeriesRenderInfo("middle", "DSMAIndicator.secondParameterName", XTPSkin.getInstance().getChartIndicatorColor("dsma", "sma2", Color.BLUE)) };

	public DSMAIndicator() {
		super("dsma", "DSMA", Messages.getString("DSMAIndicator.dsmaIndicatorName"),
				DSMADataset.PARAMETER_DESCRIPTORS, SERIES_RENDER_INFOS, false);
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new DSMADataset(this, baseDataset,
				parameterMap);
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.AVERAGES;
	}
}
