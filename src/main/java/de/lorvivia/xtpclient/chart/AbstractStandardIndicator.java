/*
 * Base for indicators whose renderer is the standard one built by RendererUtil from a fixed array
 * of SeriesRenderInfo; subclasses supply only the dataset and group.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.chart.RendererUtil.SeriesRenderInfo;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;

/**
 * Base class for indicators that mainly differ in the dataset that is generated.
 */
public abstract class AbstractStandardIndicator extends AbstractIndicator {

	private final SeriesRenderInfo[] seriesRenderInfos;

	public AbstractStandardIndicator(final String id, final String shortName, final String longName, final ParameterDescriptor<?>[] parameterDescriptors, final boolean separatePreferred) {
		// Single-series shortcut: one render info keyed by the id, with its parameter key built
		// from shortName (ATR gives AbstractStandardIndicator.colorATRParameterName) and a colour
		// from the skin, with Color.RED passed as the last argument.
		this(id, shortName, longName, parameterDescriptors, new SeriesRenderInfo[] { new SeriesRenderInfo(id, "AbstractStandardIndicator.color" + shortName + "ParameterName", XTPSkin.getInstance().getChartIndicatorColor(id, id, Color.RED)) }, separatePreferred);
	}

	public AbstractStandardIndicator(final String id, final String shortName, final String longName, final ParameterDescriptor<?>[] parameterDescriptors, final SeriesRenderInfo[] seriesRenderInfos, final boolean separatePreferred) {
		// Renderer descriptors come from the render infos; the superclass then appends the
		// separate or hidden flag.
		super(id, shortName, longName, parameterDescriptors, RendererUtil.createParameterDescriptors(seriesRenderInfos), separatePreferred);
		this.seriesRenderInfos = seriesRenderInfos;
	}

	@Override
	public IndicatorRenderer createRenderer(final AggregateDataset baseDataset, final IndicatorDataset indicatorDataset, final ParameterMap rendererParameterMap) {
		return RendererUtil.createStandardIndicatorRenderer(rendererParameterMap, this.seriesRenderInfos);
	}

}
