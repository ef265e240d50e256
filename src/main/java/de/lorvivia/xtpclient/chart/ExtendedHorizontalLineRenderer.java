/*
 * Draws each dataset item as a horizontal line across the full width of the data area at the
 * item's y value. The series name sits in a filled box on the line's left end, and tooltips show
 * the same name. Series colors come from a parameter map: setSeriesColorDescriptors stores one
 * color descriptor per series index, and parameterMapUpdated copies each looked-up color into the
 * series paint that drawItem uses.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

public class ExtendedHorizontalLineRenderer extends AbstractXYItemRenderer implements
		IndicatorRenderer {
	private final ParameterMap parameterMap;
	private final ColorParameterDescriptor labelTextColorPD;
	/**
	 * Starts empty, so parameterMapUpdated changes nothing until setSeriesColorDescriptors
	 * supplies descriptors; entry i gives the paint of series i.
	 */
	private ColorParameterDescriptor[] seriesColorDescriptors = new ColorParameterDescriptor[0];

	public ExtendedHorizontalLineRenderer(ParameterMap parameterMap,
			ColorParameterDescriptor labelTextColorPD) {
		this.parameterMap = parameterMap;
		this.labelTextColorPD = labelTextColorPD;
		setToolTipGenerator(new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series,
					int item) {
				return dataset.getSeriesName(series);
			}
		});
	}

	@Override
	public void parameterMapUpdated() {
		// With no parameter map there is nothing to read, so the existing series paints are kept.
		if (parameterMap == null) {
			return;
		}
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

		double y1 = dataset.getYValue(series, item);
		double transY1 = rangeAxis.valueToJava2D(y1, dataArea,
				plot.getRangeAxisEdge());

		// Reuses the renderer state's line object rather than allocating a new one for every item.
		Line2D line = state.workingLine;
		line.setLine(dataArea.getMinX(), transY1, dataArea.getMaxX(), transY1);

		g2.setPaint(getSeriesPaint(series));
		g2.draw(line);

		// label line
		String text = dataset.getSeriesName(series);
		int textWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(),
				text);

		int textAscent = g2.getFontMetrics().getAscent();
		int textDescent = g2.getFontMetrics().getDescent();
		// The box is the text width plus 2 px padding on each side, and ascent plus descent plus 2
		// px tall. It starts one pixel below the line and is then moved up by its height, so with
		// transY1 = 100 and height 16 it spans y 85 to 101.
		Rectangle rect = new Rectangle((int) dataArea.getMinX(),
				(int) transY1 + 1, textWidth + 4, textAscent + textDescent + 2);
		rect.y -= rect.height;

		// Still uses the series paint set for the line, so the label box matches the line color.
		g2.fill(rect);
		g2.setPaint(parameterMap.getParameterValue(labelTextColorPD));
		// The baseline is the box top plus 1 px padding plus the ascent, which keeps the glyphs
		// inside the padded box.
		g2.drawString(text, rect.x + 2, rect.y + textAscent + 1);

		// An entity is added only when rendering info is being collected; its hotspot is the line
		// itself, anchored at the line's left end.
		if (state.getInfo() != null) {
			EntityCollection entities = state.getInfo().getOwner()
					.getEntityCollection();
			if (entities != null) {
				Path2D shape = new GeneralPath(line);
				addEntity(entities, shape, dataset, series, item,
						dataArea.getMinX(), transY1);
			}
		}
	}

	/**
	 * Replaces the descriptors and applies them at once, so the caller does not need a separate
	 * parameterMapUpdated call.
	 */
	public void setSeriesColorDescriptors(
			ColorParameterDescriptor[] seriesColorDescriptors) {
		this.seriesColorDescriptors = seriesColorDescriptors;
		parameterMapUpdated();
	}
}
