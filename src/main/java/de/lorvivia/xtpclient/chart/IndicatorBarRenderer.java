/*
 * Draws indicator values as bars whose fill depends on where the value lies relative to the bar
 * base. Values at or above the base use the up paint and values below use the down paint; either
 * one falls back to the series paint when unset. parameterMapUpdated reads the up, down, outline
 * and per-series colors from a parameter map; it runs once in the constructor and again after
 * parameter changes.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

public class IndicatorBarRenderer extends XYBarRenderer implements
		IndicatorRenderer {
	private final ParameterMap parameterMap;
	private final ColorParameterDescriptor upPD;
	private final ColorParameterDescriptor downPD;
	private final ColorParameterDescriptor outlinePD;
	/**
	 * Entry i sets the paint of series i; the array may be empty.
	 */
	private final ColorParameterDescriptor[] colorDescriptors;
	/**
	 * Paints of the bars at or above the base and below it; null leaves the series paint.
	 */
	private Paint upPaint;
	private Paint downPaint;
	/**
	 * The value of the bar being drawn.
	 */
	private double drawnValue;

	public IndicatorBarRenderer(ParameterMap parameterMap,
			ColorParameterDescriptor upPD, ColorParameterDescriptor downPD,
			ColorParameterDescriptor outlinePD,
			ColorParameterDescriptor... colorDescriptors) {
		this.parameterMap = parameterMap;
		this.upPD = upPD;
		this.downPD = downPD;
		this.outlinePD = outlinePD;
		this.colorDescriptors = colorDescriptors;
		setToolTipGenerator(new IndicatorToolTipGenerator(true));
		parameterMapUpdated();
	}

	@Override
	public void parameterMapUpdated() {
		if (parameterMap == null) {
			return;
		}
		// Each descriptor is optional; a null one leaves that paint at its current value.
		if (upPD != null) {
			setUpPaint(parameterMap.getParameterValue(upPD));
		}
		if (downPD != null) {
			setDownPaint(parameterMap.getParameterValue(downPD));
		}
		if (outlinePD != null) {
			setOutlinePaint(parameterMap.getParameterValue(outlinePD));
		}
		for (int i = 0; i < colorDescriptors.length; ++i) {
			setSeriesPaint(i,
					parameterMap.getParameterValue(colorDescriptors[i]));
		}
	}

	public void setUpPaint(Paint upPaint) {
		this.upPaint = upPaint;
	}

	public void setDownPaint(Paint downPaint) {
		this.downPaint = downPaint;
	}

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item, CrosshairState crosshairState, int pass) {
		// Must be stored before calling super.drawItem, because getItemPaint receives no dataset
		// value and reads this field instead. The renderer therefore carries per-item state
		// between the two calls.
		drawnValue = dataset.getYValue(series, item);
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
	}

	@Override
	public Paint getItemPaint(int series, int item) {
		// With base 0, a value of 0 picks upPaint and a value of -0.5 picks downPaint.
		Paint paint = drawnValue >= getBase() ? upPaint : downPaint;
		return paint != null ? paint : super.getItemPaint(series, item);
	}
}
