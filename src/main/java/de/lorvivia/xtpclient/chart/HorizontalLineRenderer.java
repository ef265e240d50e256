package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Draws each item as a horizontal line at the item's Y value, from the item's X to the next
 * item's X; the last item of a series only closes the line before it. Level series such as the
 * pivot points thus show as steps without the vertical joins.
 */
public class HorizontalLineRenderer extends AbstractXYItemRenderer implements
		IndicatorRenderer {
	private final ParameterMap parameterMap;
	private final ColorParameterDescriptor[] seriesColorDescriptors;

	/**
	 * The colour descriptor at index i sets the paint of series i.
	 */
	public HorizontalLineRenderer(ParameterMap parameterMap,
			ColorParameterDescriptor... seriesColorDescriptors) {
		this.parameterMap = parameterMap;
		this.seriesColorDescriptors = seriesColorDescriptors;
		setToolTipGenerator(new IndicatorToolTipGenerator());
		parameterMapUpdated();
	}

	@Override
	public void parameterMapUpdated() {
		// Without a parameter map the series keep the renderer's default paints.
		if (parameterMap == null) {
			return;
		}
		// Series beyond the end of the descriptor array keep their default paint.
		for (int i = 0; i < seriesColorDescriptors.length; ++i) {
			setSeriesPaint(i,
					parameterMap.getParameterValue(seriesColorDescriptors[i]));
		}
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item, CrosshairState crosshairState, int pass) {

		// The last item has no next X to run to, so a series with one item draws nothing.
		if (item + 1 >= dataset.getItemCount(series)) {
			return;
		}
		double y = dataset.getYValue(series, item);
		// A NaN level leaves a gap for this step only; the next item's Y is not used here, only
		// its X.
		if (Double.isNaN(y)) {
			return;
		}
		double transX1 = domainAxis.valueToJava2D(dataset.getXValue(series, item), dataArea,
				plot.getDomainAxisEdge());
		double transX2 = domainAxis.valueToJava2D(dataset.getXValue(series, item + 1), dataArea,
				plot.getDomainAxisEdge());
		double transY = rangeAxis.valueToJava2D(y, dataArea,
				plot.getRangeAxisEdge());

		// The state's working line is reused for every item.
		Line2D line = state.workingLine;
		line.setLine(transX1, transY, transX2, transY);

		g2.setPaint(getItemPaint(series, item));
		g2.setStroke(getItemStroke(series, item));
		g2.draw(line);

		if (state.getInfo() != null) {
			EntityCollection entities = state.getInfo().getOwner()
					.getEntityCollection();
			if (entities != null) {
				Path2D shape = new GeneralPath(line);
				// The entity is anchored at the left end of the step.
				addEntity(entities, shape, dataset, series, item, transX1,
						transY);
			}
		}
	}
}
