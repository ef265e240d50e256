/*
 * Defines the MACD indicator: key "macd", two output series (macd and signal) with skin colours
 * that default to red and blue, parameters from MACDDataset, and a place in the oscillator group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

public class MACDIndicator extends AbstractStandardIndicator {

	/**
	 * Order matters: createMACD fills the first series with MACD values and the second with signal
	 * values.
	 */
	public static final RendererUtil.SeriesRenderInfo[] SERIES_RENDER_INFOS = {
			new RendererUtil.SeriesRenderInfo("macd", "MACDIndicator.macdParameterName",
					XTPSkin.getInstance().getChartIndicatorColor("macd", "macd", Color.RED)),
			new RendererUtil.SeriesRenderInfo("signal", "MACDIndicator.signalParameterName",
					XTPSkin.getInstance().getChartIndicatorColor("macd", "signal", Color.BLUE))
	};

	public MACDIndicator() {
		super("macd", "MACD", Messages
				.getString("MACDIndicator.macdIndicatorName"),
			MACDDataset.PARAMETER_DESCRIPTORS, SERIES_RENDER_INFOS, true);
	}


	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset, ParameterMap parameterMap) {
		return new MACDDataset(this, baseDataset, parameterMap);
	}

    @Override
    public IndicatorGroup getIndicatorGroup() {
        return IndicatorGroup.OSCILLATORS;
    }

}
