/*
 * Draws each OHLC item as wicks plus a body centred on the item's X, then registers a hotspot
 * entity and updates the crosshair. getCandleWidth supplies the body width: either the fixed
 * width, or one derived from the domain axis by the inherited auto-width method, gap and factor,
 * capped by the maximum width in milliseconds. Outline, up and down colours come from the
 * inherited paint settings.
 */
package de.lorvivia.xtpclient.chart;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.OHLCDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Candlestick renderer for a vertical plot whose candle widths are measured on the domain axis,
 * so they follow a trading timeline that leaves out closed times. A maximum candle width of zero
 * or less means no maximum (the plain CandlestickRenderer would then draw no bodies at all).
 */
public class TBMXCandlestickRenderer extends CandlestickRenderer {

	/**
	 * A positive candleWidth fixes every candle to that many Java2D units.
	 */
	public TBMXCandlestickRenderer(double candleWidth, boolean drawVolume, XYToolTipGenerator toolTipGenerator) {
		super(candleWidth, drawVolume, toolTipGenerator);
	}

	/**
	 * Returns the width, in Java2D units, of the candle of the item.
	 */
	private double getCandleWidth(Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, OHLCDataset dataset, int series, int item) {
		// A fixed width is used as it is, skipping both the auto-width calculation and the
		// millisecond cap.
		if (getCandleWidth() > 0) {
			return getCandleWidth();
		}
		RectangleEdge edge = plot.getDomainAxisEdge();
		double width;
		switch (getAutoWidthMethod()) {
		// The dataset must also be an IntervalXYDataset for this method; the width is the item's
		// own start-to-end span on the axis.
		case WIDTHMETHOD_INTERVALDATA:
			IntervalXYDataset intervals = (IntervalXYDataset) dataset;
			width = Math.abs(domainAxis.valueToJava2D(intervals.getEndXValue(series, item), dataArea, edge)
					- domainAxis.valueToJava2D(intervals.getStartXValue(series, item), dataArea, edge));
			break;
		// Starts from the whole data area width and shrinks it to the smallest gap between
		// neighbouring X positions; equal positions are skipped, so duplicates do not give zero.
		// E.g. positions 10, 30, 30, 45 give gaps 20 and 15, so 15.
		case WIDTHMETHOD_SMALLEST:
			width = dataArea.getWidth();
			double lastX = Double.NaN;
			for (int i = 0; i < dataset.getItemCount(series); i++) {
				double x = domainAxis.valueToJava2D(dataset.getXValue(series, i), dataArea, edge);
				if (x != lastX && !Double.isNaN(lastX)) {
					width = Math.min(width, Math.abs(x - lastX));
				}
				lastX = x;
			}
			break;
		default:
			// Shares the area equally among the items; Math.max keeps an empty series from
			// dividing by zero.
			width = dataArea.getWidth() / Math.max(1, dataset.getItemCount(series));
			break;
		}
		// The gap comes off both sides before scaling, e.g. 15 with gap 2 and factor 0.5 gives
		// 5.5.
		width = (width - 2 * getAutoWidthGap()) * getAutoWidthFactor();
		if (getMaxCandleWidthInMilliseconds() > 0) {
			double x = dataset.getXValue(series, item);
			// The cap is the Java2D length of that many milliseconds starting at the item's X,
			// measured on the domain axis itself.
			double maxWidth = Math.abs(domainAxis.valueToJava2D(x + getMaxCandleWidthInMilliseconds(), dataArea, edge)
					- domainAxis.valueToJava2D(x, dataArea, edge));
			width = Math.min(width, maxWidth);
		}
		// At least one unit, so a very narrow or negative result still draws a visible body.
		return Math.max(1.0, width);
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		// Any dataset that is not an OHLCDataset fails here with ClassCastException.
		OHLCDataset ohlc = (OHLCDataset) dataset;
		RectangleEdge domainEdge = plot.getDomainAxisEdge();
		RectangleEdge rangeEdge = plot.getRangeAxisEdge();

		double x = ohlc.getXValue(series, item);
		double open = ohlc.getOpenValue(series, item);
		double close = ohlc.getCloseValue(series, item);
		double xx = domainAxis.valueToJava2D(x, dataArea, domainEdge);
		double yyHigh = rangeAxis.valueToJava2D(ohlc.getHighValue(series, item), dataArea, rangeEdge);
		double yyLow = rangeAxis.valueToJava2D(ohlc.getLowValue(series, item), dataArea, rangeEdge);
		double yyOpen = rangeAxis.valueToJava2D(open, dataArea, rangeEdge);
		double yyClose = rangeAxis.valueToJava2D(close, dataArea, rangeEdge);
		double width = getCandleWidth(dataArea, plot, domainAxis, ohlc, series, item);

		// Java2D y grows downwards, so the body's top is the smaller of the two
		double yyBodyTop = Math.min(yyOpen, yyClose);
		double yyBodyBottom = Math.max(yyOpen, yyClose);

		Paint outlinePaint = getItemPaint(series, item);
		g2.setPaint(outlinePaint);
		g2.setStroke(getItemStroke(series, item));
		// wicks above and below the body
		if (yyHigh < yyBodyTop) {
			g2.draw(new Line2D.Double(xx, yyHigh, xx, yyBodyTop));
		}
		// A wick is drawn only where the high or low reaches past the body, e.g. high at y 40 and
		// body top at y 50 draw from 40 to 50.
		if (yyLow > yyBodyBottom) {
			g2.draw(new Line2D.Double(xx, yyLow, xx, yyBodyBottom));
		}

		// When open equals close the body has zero height and shows only as its outline line.
		Rectangle2D body = new Rectangle2D.Double(xx - width / 2, yyBodyTop, width, yyBodyBottom - yyBodyTop);
		// A close equal to the open counts as down; a null paint leaves the body unfilled, outline
		// only.
		Paint fill = close > open ? getUpPaint() : getDownPaint();
		if (fill != null) {
			g2.setPaint(fill);
			g2.fill(body);
		}
		// The fill replaced the paint, so the outline colour is set again.
		g2.setPaint(outlinePaint);
		g2.draw(body);

		if (info != null) {
			EntityCollection entities = info.getOwner().getEntityCollection();
			if (entities != null) {
				// The hotspot covers the whole candle, wicks included; min and abs keep it right
				// on an inverted range axis.
				Rectangle2D hotspot = new Rectangle2D.Double(xx - width / 2, Math.min(yyHigh, yyLow), width, Math.abs(yyLow - yyHigh));
				addEntity(entities, hotspot, dataset, series, item, xx, yyClose);
			}
		}
		// The crosshair snaps to the close value.
		updateCrosshairValues(crosshairState, x, close, xx, yyClose, plot.getOrientation());
	}
}
