package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Volume Indicator: one bar per aggregate, as high as the aggregate's volume.
 */
public class VOLIndicator extends AbstractIndicator {
	/**
	 * Assigned inside the array initializer, so this constant and RENDERER_PARAMETER_DESCRIPTORS
	 * hold the same descriptor.
	 */
	public static final ColorParameterDescriptor BAR_COLOR_PD;

	/**
	 * The skin supplies the default bar colour; gray is passed as its fallback.
	 */
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = 
		new ParameterDescriptor<?> [] {
			(BAR_COLOR_PD = new ColorParameterDescriptor("renderer.bar.vol.color",
					"VOLIndicator.volumeParameterName",
					XTPSkin.getInstance().getChartIndicatorColor("vol", "vol", Color.GRAY))),
			};

	/**
	 * A volume at its aggregate's start, with the aggregate's end.
	 */
	private static class VolumeItem extends XYDataItem {
		/**
		 * Holding the end here lets getEndX answer without the base dataset.
		 */
		private final Number endX;

		VolumeItem(Number startX, Number endX, double volume) {
			super(startX, Double.valueOf(volume));
			this.endX = endX;
		}
	}

	/**
	 * The volumes of the base dataset; each bar spans its aggregate's period.
	 */
	private static class VOLDataset extends AbstractIndicatorDataset {
		public VOLDataset(AbstractIndicator indicator,
				AggregateDataset baseDataset, ParameterMap parameterMap) {
			super(indicator, baseDataset, parameterMap);
		}

		@Override
		public XYSeries[] createSeries(AggregateDataset baseDataset, int series, String name) {
			XYSeries volumes = new XYSeries(name);
			// One item per aggregate, in the base dataset's order, placed at the aggregate's
			// start.
			for (int i = 0; i < baseDataset.getItemCount(series); i++) {
				volumes.add(new VolumeItem(baseDataset.getStartX(series, i), baseDataset.getEndX(series, i),
						baseDataset.getVolumeValue(series, i)));
			}
			return new XYSeries[] { volumes };
		}

		/**
		 * The periods are kept in the items, since the plots may ask for them after the base
		 * dataset dropped its items and before this dataset is recreated.
		 */
		@Override
		public Number getStartX(int series, int item) {
			return getX(series, item);
		}

		@Override
		public Number getEndX(int series, int item) {
			// The cast holds for items made by createSeries, which adds only VolumeItems.
			return ((VolumeItem) getSeries(series).getDataItem(item)).endX;
		}
	}

	/**
	 * Create Indicator with default parameters.
	 */
	public VOLIndicator() {
		super(
			"vol", "VOL", Messages.getString(
				"VOLIndicator.volIndicatorName"),
			null,
			RENDERER_PARAMETER_DESCRIPTORS, true);
	}

	@Override
	public IndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		return new VOLDataset(this, baseDataset, parameterMap);
	}

	@Override
	public IndicatorRenderer createRenderer(
			AggregateDataset baseDataset,
			IndicatorDataset indicatorDataset,
			ParameterMap rendererParameterMap) {
		IndicatorBarRenderer renderer = new IndicatorBarRenderer(
				rendererParameterMap, null, null, null, BAR_COLOR_PD);
		renderer.setMargin(0.1);
		return renderer;
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OTHER;
	}
}
