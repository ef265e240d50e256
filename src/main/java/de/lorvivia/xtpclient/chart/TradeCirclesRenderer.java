/*
 * Draws each trade circle as a filled, outlined disc at its period start and price, labelled with
 * its signed size. Buy sizes are drawn with the buy paint and a plus sign; sell sizes are negated
 * and drawn with the sell paint. A circle with both is drawn twice at the same spot, sell last.
 * Paints come from the parameter map at construction and on each parameterMapUpdated call.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class TradeCirclesRenderer extends AbstractXYItemRenderer implements IndicatorRenderer {

	/**
	 * Skin defaults stay in effect when no parameter map is given.
	 */
	private Paint buyPaint = XTPSkin.getInstance().getGreenBackground();
	private Paint sellPaint = XTPSkin.getInstance().getRedBackground();

	private final ParameterMap parameterMap;
	private final ColorParameterDescriptor buyPaintPD;
	private final ColorParameterDescriptor sellPaintPD;

	public TradeCirclesRenderer(ParameterMap parameterMap,
			ColorParameterDescriptor buyPaintPD,
			ColorParameterDescriptor sellPaintPD) {
		
		this.parameterMap = parameterMap;
		this.buyPaintPD = buyPaintPD;
		this.sellPaintPD = sellPaintPD;
		setToolTipGenerator(new IndicatorToolTipGenerator(true));
		parameterMapUpdated();
	}


	
	@Override
	public void parameterMapUpdated() {
		if (parameterMap == null) {
			return;
		}
		setBuyPaint(parameterMap.getParameterValue(buyPaintPD));
		setSellPaint(parameterMap.getParameterValue(sellPaintPD));
	}
	
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item, CrosshairState crosshairState, int pass) {

		// Items from any other dataset type are skipped silently.
		if (!(dataset instanceof TradeCirclesDataset)) {
			return;
		}
		
		TradeCirclesDataset tradeCirclesDataset = (TradeCirclesDataset) dataset;
		TradeCirclesDataset.TradeCircle tradeCircle = tradeCirclesDataset.getTradeCircle(series, item);

		if (tradeCircle.buySize != 0) {
			drawTradeCircle(tradeCircle.buySize, tradeCircle.time, tradeCircle.price, g2, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState);
		}
		
		if (tradeCircle.sellSize != 0) {
			// Negating the sell size selects the sell paint and a minus label in drawTradeCircle;
			// sellSize 30 is drawn as "-30".
			drawTradeCircle(-tradeCircle.sellSize, tradeCircle.time, tradeCircle.price, g2, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState);
		}
	}
	
	private void drawTradeCircle(
			long size, double x, double y, Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item,
			CrosshairState crosshairState) {
		
		PlotOrientation orientation = plot.getOrientation();
		RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
		RectangleEdge rangeAxisLocation = plot.getRangeAxisEdge();

		double transX = domainAxis.valueToJava2D(x, dataArea, domainAxisLocation);
		double transY = rangeAxis.valueToJava2D(y, dataArea, rangeAxisLocation);

		Ellipse2D circle = null;

		// Positive sizes get an explicit plus, and negative ones already carry the minus, so 150
		// becomes "+150". Callers never pass zero.
		String strSize = size > 0 ? "+" + size : "" + size;
		
		Font smallFont = null;
		g2.setFont(smallFont);
		
		FontMetrics fm = g2.getFontMetrics();
		int w = fm.stringWidth(strSize);

		
		// The circle diameter is the larger of label width and font ascent, plus 2 px, so the
		// label fits. With width 20 and ascent 11, the diameter is 22 and centerOff is (22+1)/2 =
		// 11.
		final int ascent = Math.max(w, fm.getAscent()) + 2;
		final int centerOff = (ascent + 1) / 2;
		
		final double x0 = domainAxis.valueToJava2D(x, dataArea, domainAxisLocation);
		final double y0 = rangeAxis.valueToJava2D(y, dataArea, rangeAxisLocation);
		
		if (orientation == PlotOrientation.VERTICAL) {
			circle = new Ellipse2D.Double(x0 - centerOff, y0 - centerOff, ascent, ascent);
		}
		else if (orientation == PlotOrientation.HORIZONTAL) {
			circle = new Ellipse2D.Double(y0 - centerOff, x0 - centerOff, ascent, ascent);
		}

		circle = new Ellipse2D.Double(x0 - centerOff, y0 - centerOff, ascent, ascent);

		
		Paint c = size > 0 ? buyPaint : sellPaint;
		g2.setPaint(c);
		// Antialiasing is turned on only for fill and outline, and the previous hint is restored
		// before the text, so the label uses whatever hint was set before.
		Object oldAntialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.fill(circle);
		
		g2.setPaint(Color.BLACK);
		g2.draw(circle);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
		
		// The text starts 1 px inside the circle's left edge. The baseline is centred vertically
		// by adding half the spare height; with diameter 22 and ascent 11 it sits at y0 - 11 + 11
		// - 1 + 5 = y0 + 4.
		g2.drawString(strSize, (int)x0 - centerOff + 1, (int)y0 - centerOff + fm.getAscent() - 1 + (ascent - fm.getAscent()) / 2);
		
		EntityCollection entities = null;
        // Entities, which carry tooltips, are added only when rendering info is being collected;
        // the entity uses the circle shape.
        if (info != null) {
            entities = info.getOwner().getEntityCollection();
        }
        if (entities != null) {
            addEntity(entities, circle, dataset, series, item, transX, transY);
        }

        // The crosshair follows the data point, not the label.
        updateCrosshairValues(crosshairState, x, y, transX, transY, orientation);
	}

	
	/**
	 * @param buyPaint the buyPaint to set
	 */
	public void setBuyPaint(Paint buyPaint) {
		this.buyPaint = buyPaint;
	}
	
	/**
	 * @param sellPaint the sellPaint to set
	 */
	public void setSellPaint(Paint sellPaint) {
		this.sellPaint = sellPaint;
	}
}
