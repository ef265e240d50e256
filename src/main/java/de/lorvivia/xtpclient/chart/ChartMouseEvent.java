package de.lorvivia.xtpclient.chart;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collection;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.PlotRenderingInfo;

/**
 * A mouse event on a plot of a chart, as ChartManager hands it to the plot under the mouse and
 * on to the chart tools: besides the chart, the mouse event and the topmost entity it carries
 * all the entities under the mouse, the rendering info of the plot and the mouse position in
 * Java2D space (the space the chart is drawn in).
 */
@SuppressWarnings("serial")
public class ChartMouseEvent extends org.jfree.chart.ChartMouseEvent {
	private final Collection<ChartEntity> entities;
	/**
	 * PlotRenderingInfo is transient here, so after deserialization this field is null.
	 */
	private final transient PlotRenderingInfo plotRenderingInfo;
	private final Point2D scaledPoint;

	public ChartMouseEvent(JFreeChart chart, MouseEvent trigger, ChartEntity entity, Collection<ChartEntity> entities, PlotRenderingInfo plotRenderingInfo, Point2D scaledPoint) {
		super(chart, trigger, entity);
		// The collection is kept as passed; changes the caller makes later show through
		// getEntities.
		this.entities = entities;
		this.plotRenderingInfo = plotRenderingInfo;
		this.scaledPoint = scaledPoint;
	}

	/**
	 * Returns the entities whose areas hold the mouse position, topmost last.
	 */
	public Collection<ChartEntity> getEntities() {
		return entities;
	}

	public PlotRenderingInfo getPlotRenderingInfo() {
		return plotRenderingInfo;
	}

	/**
	 * Returns the mouse position in Java2D space.
	 */
	public Point2D getScaledPoint() {
		return scaledPoint;
	}
}
