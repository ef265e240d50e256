/*
 * Chart entity for one point of a drawing-tool series that can be dragged. getValues reports the
 * point's current x and y, move either sets that single point or shifts every point of its series
 * by the same offset, and getPriority gives 0 to series-moving entities and 1 to single-point
 * ones. An item index of -1 is read as item 0.
 */
package de.lorvivia.xtpclient.chart;

import java.awt.Shape;
import java.awt.geom.Point2D;

import org.jfree.chart.axis.Timeline;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

public class ToolEntity extends XYItemEntity {
	private boolean moveSeries = false;
	
	public ToolEntity(Shape area, XYDataset dataset, int series, int item, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator, boolean moveSeries) {
		// Tooltip and URL text are generated once at construction; a null generator gives null.
		super(area, dataset, series, item, toolTipGenerator == null ? null : toolTipGenerator.generateToolTip(dataset, series, item), urlGenerator == null ? null : urlGenerator.generateURL(dataset, series, item));
		this.moveSeries = moveSeries;
	}
	
	/**
	 * The entity's dataset must be a ToolDataset, otherwise this cast throws ClassCastException.
	 */
	public ToolDataset getToolDataset() {
		return (ToolDataset)getDataset();
	}
	
	public ToolDataset.ToolSeries getToolSeries() {
		return getToolDataset().getToolSeries(getSeriesIndex());
	}
	
	public void getValues(Point2D point) {
		ToolDataset.ToolDataItem toolItem = getToolSeries().getToolDataItem(getItem() == -1 ? 0 : getItem());
		point.setLocation(toolItem.getX().doubleValue(), toolItem.getY().doubleValue());
	}
	
	public void move(Timeline timeline, double x, double y) {
		ToolDataset.ToolSeries series = getToolSeries();
		ToolDataset.ToolDataItem toolItem = series.getToolDataItem(getItem() == -1 ? 0 : getItem());
		if(moveSeries) {
			// The x offset is taken in timeline values and each point is converted back to
			// milliseconds, so points keep their spacing on the timeline rather than in raw time.
			// Example: dragging a point from y 100 to 105 adds 5 to every y.
			long deltaX = timeline.toTimelineValue((long)x) - timeline.toTimelineValue(toolItem.getX().longValue());
			double deltaY = y - toolItem.getY().doubleValue();
			for(int i = 0; i < series.getItemCount(); i++) {
				toolItem = series.getToolDataItem(i);
				toolItem.setX(timeline.toMillisecond(timeline.toTimelineValue(toolItem.getX().longValue()) + deltaX));
				toolItem.setY(toolItem.getY().doubleValue() + deltaY);
			}
		} else {
			toolItem.setX(x);
			toolItem.setY(y);
		}
		// Listeners are notified once, after all points have been edited.
		series.fireSeriesChanged();
	}
	
	public int getPriority() {
		if(moveSeries) {
			return 0;
		} else {
			return 1;
		}
	}
}
