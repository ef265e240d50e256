/*
 * Draws each indicator data point as a filled square of fixed pixel size instead of
 * XYDotRenderer's default dot. Series colours come from colour parameters in a parameter map: they
 * are applied at construction and again whenever parameterMapUpdated is called. While drawing, the
 * renderer also updates the crosshair and registers a hit entity so that the indicator tooltip
 * generator can show item values.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

@SuppressWarnings("serial")
public class XYBigDotRenderer extends XYDotRenderer implements IndicatorRenderer {

	/**
	 * Source of the series colours; may be null, in which case colours are never taken from it.
	 */
	private final ParameterMap parameterMap;
	/**
	 * Element i supplies the paint of series i, so the order must match the order of series in the
	 * dataset.
	 */
	private final ColorParameterDescriptor[] colorPDs;
	/**
	 * Side length in Java2D units of the square drawn for each item.
	 */
	private final double dotSize;

	public XYBigDotRenderer(final ParameterMap parameterMap, final double dotSize, final ColorParameterDescriptor... colorPDs) {
		this.parameterMap = parameterMap;
		this.dotSize = dotSize;
		this.colorPDs = colorPDs;
		setToolTipGenerator(new IndicatorToolTipGenerator(true));
		// Runs after the fields are assigned, because it reads parameterMap and colorPDs.
		parameterMapUpdated();
	}

	/**
	 * @see de.lorvivia.xtpclient.chart.IndicatorRenderer#parameterMapUpdated()
	 */
	@Override
	public void parameterMapUpdated() {
		if (parameterMap == null) {
			return;
		}
		// Covers only as many series as descriptors were passed; further series keep the paint
		// they already have, and an empty varargs call sets none.
		for (int i = 0; i < colorPDs.length; i++) {
			setSeriesPaint(i, parameterMap.getParameterValue(colorPDs[i]));
		}
	}

	/**
	 * @see org.jfree.chart.renderer.xy.XYDotRenderer#drawItem(java.awt.Graphics2D,
	 *      org.jfree.chart.renderer.xy.XYItemRendererState,
	 *      java.awt.geom.Rectangle2D, org.jfree.chart.plot.PlotRenderingInfo,
	 *      org.jfree.chart.plot.XYPlot, org.jfree.chart.axis.ValueAxis,
	 *      org.jfree.chart.axis.ValueAxis, org.jfree.data.xy.XYDataset, int,
	 *      int, org.jfree.chart.plot.CrosshairState, int)
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
			XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {

		Number xn = dataset.getX(series, item);
		Number yn = dataset.getY(series, item);

		EntityCollection entities = null;
		if (info != null) {
			entities = info.getOwner().getEntityCollection();
		}

		// Items with a null y value produce no shape, no crosshair update and no entity.
		if (yn != null) {
			double x = xn.doubleValue();
			double y = yn.doubleValue();

			RectangleEdge xAxisLocation = plot.getDomainAxisEdge();
			RectangleEdge yAxisLocation = plot.getRangeAxisEdge();
			double transX = domainAxis.valueToJava2D(x, dataArea, xAxisLocation);
			double transY = rangeAxis.valueToJava2D(y, dataArea, yAxisLocation);

			g2.setPaint(getItemPaint(series, item));
			Shape body = null;

			PlotOrientation orientation = plot.getOrientation();
			// In horizontal orientation the range value becomes the horizontal pixel, so the
			// coordinates are swapped. In both branches the pixel values are truncated to ints and
			// the square extends dotSize right and down from that corner.
			if (orientation == PlotOrientation.HORIZONTAL) {
				body = new Rectangle2D.Double((int) transY, (int) transX, dotSize, dotSize);
				g2.fill(body);
			} else if (orientation == PlotOrientation.VERTICAL) {
				body = new Rectangle2D.Double((int) transX, (int) transY, dotSize, dotSize);
				g2.fill(body);
			}

			// Passes both the data values and the screen coordinates, so the crosshair can snap to
			// this item.
			updateCrosshairValues(crosshairState, x, y, transX, transY, orientation);

			// Entities are collected only when rendering info was supplied; the square is used as
			// the hotspot for tooltips.
			if (entities != null) {
				addEntity(entities, body, dataset, series, item, transX, transY);
			}
		}
	}

}
