package de.lorvivia.xtpclient.chart;

import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.parameters.SelectionParameterDescriptor;
import de.lorvivia.xtpclient.chart.tool.LinearRegressionChannelTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Renderer of the tool dataset: each series is a drawing tool, drawn as a whole by the
 * {@link DrawingToolRenderer} of its descriptor. Besides the drawing, a {@link ToolEntity} for the
 * whole tool is added, and while the tool is selected its points are marked with handles that
 * have entities of their own, so that the tool and each point can be picked and dragged.
 */
public class ToolRenderer extends AbstractXYItemRenderer {
	/**
	 * Side length of a point handle, in Java2D units.
	 */
	private static final double HANDLE_SIZE = 7.0;
	/**
	 * Width of the band around a tool's lines that picks the tool.
	 */
	private static final BasicStroke HIT_STROKE = new BasicStroke(7.0f);

	/**
	 * Each ratio is a fraction of the price move measured back from the second point.
	 */
	private static final double[] FIBONACCI_RATIOS = { 0.382, 0.5, 0.618 };
	private static final double[] FIBONACCI_RETRACEMENT_RATIOS = { 0.0, 0.236, 0.382, 0.5, 0.618, 1.0 };
	private static final double[] GANN_FAN_RATIOS = { 1.0 / 8, 1.0 / 4, 1.0 / 3, 1.0 / 2, 1.0, 2.0, 3.0, 4.0, 8.0 };
	/**
	 * Domain values are in milliseconds, so the gann fan uses one day as its unit of time.
	 */
	private static final double MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Draws one kind of drawing tool.
	 */
	public abstract static class DrawingToolRenderer {
		/**
		 * Draws the tool.
		 *
		 * @param points the tool's points in Java2D space, in item order
		 * @return the area that picks the tool as a whole
		 */
		protected abstract Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis);
	}

	/**
	 * Draws the shape, filled with the inner colour and outlined with the outline colour and the
	 * line width of the tool.
	 */
	private abstract static class ShapedToolRenderer extends DrawingToolRenderer {
		protected abstract Shape createShape(Point2D[] points);

		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			Shape shape = createShape(points);
			fillAndDraw(g2, shape, parameters.getParameterValue(ToolDataset.TOOL_RENDERER_INNER_COLOR_PD),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_OUTLINE_COLOR_PD), createStroke(parameters));
			// A closed shape is picked by its interior as well as by its outline.
			return hitArea(shape, true);
		}
	}

	/**
	 * Draws lines from the first point, in the tool colour; each line is given by a point it
	 * passes through, and runs on past the edge of the data area.
	 */
	private abstract static class FanToolRenderer extends DrawingToolRenderer {
		protected abstract Point2D[] createFanPoints(ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis);

		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			GeneralPath fan = new GeneralPath();
			for (Point2D point : createFanPoints(series, parameters, points, dataArea, plot, domainAxis, rangeAxis)) {
				// A fan point on top of the first point has no direction and is skipped.
				double length = points[0].distance(point);
				if (length > 0) {
					// from the first point through the fan point, on to beyond the data area
					double factor = (dataArea.getWidth() + dataArea.getHeight()) / length + 1;
					fan.append(new Line2D.Double(points[0].getX(), points[0].getY(),
							points[0].getX() + (point.getX() - points[0].getX()) * factor,
							points[0].getY() + (point.getY() - points[0].getY()) * factor), false);
				}
			}
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_COLOR_PD));
			g2.setStroke(createStroke(parameters));
			g2.draw(fan);
			return hitArea(fan, false);
		}
	}

	public static final DrawingToolRenderer LINE_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// This tool needs at least two points.
			Line2D line = extendLine(points[0], points[1],
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_EXTEND_LEFT_BOOL_PD).booleanValue(),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD).booleanValue(), dataArea);
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_LINE_COLOR_PD));
			g2.setStroke(createStroke(parameters));
			g2.draw(line);
			return hitArea(line, false);
		}
	};

	/**
	 * A horizontal line at the price of the first point: straight across the data area, from the
	 * point to the left or right edge, as a line between the leftmost and rightmost point (a
	 * tenth of the data area wide around a single point), or not at all. The description text is
	 * put in a box in the inner colour at the chosen end of the line.
	 */
	public static final DrawingToolRenderer HORIZONTAL_LINE_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			SelectionParameterDescriptor.Selection type = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_HORIZONTAL_LINE_TYPE_PD);
			// Only the first point's price is used; the other points just widen the line.
			double y = points[0].getY();
			double left = points[0].getX();
			double right = points[0].getX();
			for (Point2D point : points) {
				left = Math.min(left, point.getX());
				right = Math.max(right, point.getX());
			}
			if (type == ToolDataset.HORIZONTAL_LINE_TYPE_STRAIGHT) {
				left = dataArea.getMinX();
				right = dataArea.getMaxX();
			} else if (type == ToolDataset.HORIZONTAL_LINE_TYPE_LEFT_EXTENDED) {
				left = dataArea.getMinX();
			} else if (type == ToolDataset.HORIZONTAL_LINE_TYPE_RIGHT_EXTENDED) {
				right = dataArea.getMaxX();
			} else if (left == right) {
				// A twentieth of the width on each side, a tenth in all.
				left -= dataArea.getWidth() / 20;
				right += dataArea.getWidth() / 20;
			}
			Line2D line = new Line2D.Double(left, y, right, y);
			// The hit area is built even when the line is hidden, so a hidden line can still be
			// picked.
			GeneralPath hit = new GeneralPath(hitArea(line, false));
			if (type != ToolDataset.HORIZONTAL_LINE_TYPE_HIDDEN) {
				g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_LINE_COLOR_PD));
				g2.setStroke(createStroke(parameters));
				g2.draw(line);
			}

			String text = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_DESCRIPTION_TEXT_PD);
			if (text != null && !text.isEmpty()) {
				SelectionParameterDescriptor.Selection placement = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_DESCRIPTION_PLACEMENT_PD);
				// Any placement other than the two left and two above ones ends up right and
				// below.
				boolean atLeft = placement == ToolDataset.TOOL_DESCRIPTION_PLACEMENT_LEFT_ABOVE || placement == ToolDataset.TOOL_DESCRIPTION_PLACEMENT_LEFT_BELOW;
				boolean above = placement == ToolDataset.TOOL_DESCRIPTION_PLACEMENT_LEFT_ABOVE || placement == ToolDataset.TOOL_DESCRIPTION_PLACEMENT_RIGHT_ABOVE;
				g2.setFont(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_FONT_PD));
				// The box is measured at the origin and only then moved into place.
				Rectangle2D box = textBox(g2, text, 0, 0);
				// On the right the box ends at the line's right end rather than starting there.
				double x = atLeft ? left : right - box.getWidth();
				// One unit of space keeps the box off the line.
				box.setRect(x, above ? y - box.getHeight() - 1 : y + 1, box.getWidth(), box.getHeight());
				drawText(g2, text, box, parameters.getParameterValue(ToolDataset.TOOL_RENDERER_INNER_COLOR_PD), null,
						parameters.getParameterValue(ToolDataset.TOOL_RENDERER_DESCRIPTION_COLOR_PD));
				hit.append(box, false);
			}
			return hit;
		}
	};

	public static final DrawingToolRenderer RECTANGLE_TOOL_RENDERER = new ShapedToolRenderer() {
		@Override
		protected Shape createShape(Point2D[] points) {
			Rectangle2D rectangle = new Rectangle2D.Double();
			// setFrameFromDiagonal accepts the two corners in any order.
			rectangle.setFrameFromDiagonal(points[0], points[1]);
			return rectangle;
		}
	};

	public static final DrawingToolRenderer ELLIPSE_TOOL_RENDERER = new ShapedToolRenderer() {
		@Override
		protected Shape createShape(Point2D[] points) {
			Ellipse2D ellipse = new Ellipse2D.Double();
			ellipse.setFrameFromDiagonal(points[0], points[1]);
			return ellipse;
		}
	};

	public static final DrawingToolRenderer TRIANGLE_TOOL_RENDERER = new ShapedToolRenderer() {
		@Override
		protected Shape createShape(Point2D[] points) {
			GeneralPath triangle = new GeneralPath();
			triangle.moveTo((float) points[0].getX(), (float) points[0].getY());
			triangle.lineTo((float) points[1].getX(), (float) points[1].getY());
			triangle.lineTo((float) points[2].getX(), (float) points[2].getY());
			triangle.closePath();
			return triangle;
		}
	};

	/**
	 * A circle around the first point through the second.
	 */
	public static final DrawingToolRenderer CIRCLE_TOOL_RENDERER = new ShapedToolRenderer() {
		@Override
		protected Shape createShape(Point2D[] points) {
			double radius = points[0].distance(points[1]);
			return new Ellipse2D.Double(points[0].getX() - radius, points[0].getY() - radius, 2 * radius, 2 * radius);
		}
	};

	/**
	 * A curve from the first to the third point that passes through the second; the area between
	 * the curve and the line joining its ends is filled.
	 */
	public static final DrawingToolRenderer CURVE_TOOL_RENDERER = new ShapedToolRenderer() {
		@Override
		protected Shape createShape(Point2D[] points) {
			// the control point that puts the curve's middle onto the second point
			double ctrlX = 2 * points[1].getX() - (points[0].getX() + points[2].getX()) / 2;
			double ctrlY = 2 * points[1].getY() - (points[0].getY() + points[2].getY()) / 2;
			return new QuadCurve2D.Double(points[0].getX(), points[0].getY(), ctrlX, ctrlY, points[2].getX(), points[2].getY());
		}
	};

	/**
	 * The text with its upper left corner at the point, in a box of the inner and outline colours.
	 */
	public static final DrawingToolRenderer TEXT_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			String text = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_TEXT_PD);
			g2.setFont(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_FONT_PD));
			g2.setStroke(new BasicStroke(1.0f));
			// A null text is drawn as an empty box.
			Rectangle2D box = textBox(g2, text == null ? "" : text, points[0].getX(), points[0].getY());
			drawText(g2, text == null ? "" : text, box, parameters.getParameterValue(ToolDataset.TOOL_RENDERER_TEXT_INNER_COLOR_PD),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_TEXT_OUTLINE_COLOR_PD),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_COLOR_PD));
			// The whole box picks the tool.
			return box;
		}
	};

	/**
	 * A trend line through the first two points and its parallel through the third, with the
	 * channel between them filled.
	 */
	public static final DrawingToolRenderer TREND_CHANNEL_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// The offset from the first to the third point moves the trend line so it passes
			// through the third point.
			double dx = points[2].getX() - points[0].getX();
			double dy = points[2].getY() - points[0].getY();
			Point2D parallel0 = new Point2D.Double(points[0].getX() + dx, points[0].getY() + dy);
			Point2D parallel1 = new Point2D.Double(points[1].getX() + dx, points[1].getY() + dy);
			return drawChannel(g2, parameters, extendLine(points[0], points[1], parameters, dataArea),
					extendLine(parallel0, parallel1, parameters, dataArea),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_TREND_CHANNEL_INNER_COLOR_PD));
		}
	};

	/**
	 * An arrow from the first point to the second, its head sized by the tool size.
	 */
	public static final DrawingToolRenderer ARROW_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			SelectionParameterDescriptor.Selection size = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_SIZE_PD);
			// Head lengths: small 8, large 20, huge 30, anything else 13.
			double headLength = size == ToolDataset.TOOL_SIZE_SMALL ? 8 : size == ToolDataset.TOOL_SIZE_LARGE ? 20
					: size == ToolDataset.TOOL_SIZE_HUGE ? 30 : 13;
			double angle = Math.atan2(points[1].getY() - points[0].getY(), points[1].getX() - points[0].getX());
			GeneralPath head = new GeneralPath();
			head.moveTo((float) points[1].getX(), (float) points[1].getY());
			// The two back corners lie 0.4 radians to either side of the shaft, headLength back
			// from the tip.
			for (double side : new double[] { -0.4, 0.4 }) {
				head.lineTo((float) (points[1].getX() - headLength * Math.cos(angle + side)),
						(float) (points[1].getY() - headLength * Math.sin(angle + side)));
			}
			head.closePath();
			Line2D shaft = new Line2D.Double(points[0], points[1]);
			Stroke stroke = createStroke(parameters);
			Paint outline = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_OUTLINE_COLOR_PD);
			g2.setPaint(outline);
			g2.setStroke(stroke);
			g2.draw(shaft);
			fillAndDraw(g2, head, parameters.getParameterValue(ToolDataset.TOOL_RENDERER_INNER_COLOR_PD), outline, stroke);
			// The head is added so that it picks the arrow as well as the shaft.
			GeneralPath hit = new GeneralPath(hitArea(shaft, false));
			hit.append(head, false);
			return hit;
		}
	};

	/**
	 * Lines from the first point rising (or falling) by the price unit per day times the gann
	 * ratios 1/8 to 8.
	 */
	public static final DrawingToolRenderer GANN_FAN_TOOL_RENDERER = new FanToolRenderer() {
		@Override
		protected Point2D[] createFanPoints(ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// The fan is built from the first item's data values, not its Java2D point, so the
			// slopes follow the axes' scales.
			ToolDataset.ToolDataItem origin = series.getToolDataItem(0);
			double priceUnit = parameters.getParameterValue(ToolDataset.TOOL_RENDERER_PRICE_UNIT_PD).doubleValue();
			double x = origin.getX().doubleValue() + MILLIS_PER_DAY;
			double xx = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
			Point2D[] fanPoints = new Point2D[GANN_FAN_RATIOS.length];
			for (int i = 0; i < GANN_FAN_RATIOS.length; i++) {
				// A negative price unit makes the lines fall instead of rise.
				double y = origin.getY().doubleValue() + GANN_FAN_RATIOS[i] * priceUnit;
				fanPoints[i] = new Point2D.Double(xx, rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge()));
			}
			return fanPoints;
		}
	};

	/**
	 * The trend line from the first point to the second, and lines from the first point through
	 * the fibonacci fractions of the price move at the second point's time.
	 */
	public static final DrawingToolRenderer FIBONACCI_FAN_TOOL_RENDERER = new FanToolRenderer() {
		@Override
		protected Point2D[] createFanPoints(ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			Point2D[] fanPoints = new Point2D[FIBONACCI_RATIOS.length + 1];
			// The first fan point is the second point itself, which gives the trend line.
			fanPoints[0] = points[1];
			for (int i = 0; i < FIBONACCI_RATIOS.length; i++) {
				fanPoints[i + 1] = new Point2D.Double(points[1].getX(),
						points[1].getY() + (points[0].getY() - points[1].getY()) * FIBONACCI_RATIOS[i]);
			}
			return fanPoints;
		}
	};

	/**
	 * Horizontal lines at the fibonacci fractions of the price move from the first point to the
	 * second, from the earlier point to the right edge, each labelled with its percentage.
	 */
	public static final DrawingToolRenderer FIBONACCI_RETRACEMENT_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// Lines start at the earlier point; ratio 0 lies at the second point's price and 1 at
			// the first's.
			double left = Math.min(points[0].getX(), points[1].getX());
			GeneralPath lines = new GeneralPath();
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_COLOR_PD));
			for (double ratio : FIBONACCI_RETRACEMENT_RATIOS) {
				double y = points[1].getY() + (points[0].getY() - points[1].getY()) * ratio;
				lines.append(new Line2D.Double(left, y, dataArea.getMaxX(), y), false);
				// The label uses the font already set on g2. Example: 0.618 shows as "61.8%".
				g2.drawString(String.format("%.1f%%", ratio * 100), (float) left + 2, (float) y - 2);
			}
			g2.setStroke(createStroke(parameters));
			g2.draw(lines);
			// The trend line is drawn but not added to the hit area, so only the levels pick the
			// tool.
			g2.draw(new Line2D.Double(points[0], points[1]));
			return hitArea(lines, false);
		}
	};

	/**
	 * Half circles around the second point, on the first point's side, with the fibonacci
	 * fractions of the distance between the points as radii.
	 */
	public static final DrawingToolRenderer FIBONACCI_ARC_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			double distance = points[0].distance(points[1]);
			// the first point above the second opens the arcs upwards (Java2D angles count upwards)
			double start = points[0].getY() < points[1].getY() ? 0 : 180;
			GeneralPath arcs = new GeneralPath();
			for (double ratio : FIBONACCI_RATIOS) {
				double radius = distance * ratio;
				arcs.append(new Arc2D.Double(points[1].getX() - radius, points[1].getY() - radius, 2 * radius, 2 * radius,
						start, 180, Arc2D.OPEN), false);
			}
			arcs.append(new Line2D.Double(points[0], points[1]), false);
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_COLOR_PD));
			g2.setStroke(createStroke(parameters));
			g2.draw(arcs);
			return hitArea(arcs, false);
		}
	};

	/**
	 * Vertical lines at the fibonacci multiples (1, 2, 3, 5, 8, ...) of the distance between the
	 * two points, counted from the first.
	 */
	public static final DrawingToolRenderer FIBONACCI_TIMEZONE_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// The unit is signed: a second point left of the first lays the lines out to the left.
			double unit = points[1].getX() - points[0].getX();
			GeneralPath lines = new GeneralPath();
			lines.append(new Line2D.Double(points[0].getX(), dataArea.getMinY(), points[0].getX(), dataArea.getMaxY()), false);
			// The multiples run 1, 1, 2, 3, 5, 8, so the line at one unit is appended twice.
			long previous = 0;
			long fibonacci = 1;
			// stops once the lines leave the data area, or at once for two points on one time
			while (Math.abs(unit) >= 1 && Math.abs(fibonacci * unit) <= dataArea.getWidth()) {
				double x = points[0].getX() + fibonacci * unit;
				lines.append(new Line2D.Double(x, dataArea.getMinY(), x, dataArea.getMaxY()), false);
				long next = previous + fibonacci;
				previous = fibonacci;
				fibonacci = next;
			}
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_COLOR_PD));
			g2.setStroke(createStroke(parameters));
			g2.draw(lines);
			return hitArea(lines, false);
		}
	};

	/**
	 * The least squares line of the closes between the two points' times, and its parallels
	 * through the closes farthest above and below it, with the channel between them filled.
	 */
	public static final DrawingToolRenderer LINEAR_REGRESSION_CHANNEL_TOOL_RENDERER = new DrawingToolRenderer() {
		@Override
		protected Shape draw(Graphics2D g2, ToolDataset.ToolSeries series, ParameterMap parameters, Point2D[] points,
				Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis) {
			// The tool's series must be a LinearRegressionChannelToolSeries; its base dataset's
			// series 0 supplies the closes.
			AggregateDataset base = ((LinearRegressionChannelTool.LinearRegressionChannelToolSeries) series).getBaseDataset();
			double x0 = series.getToolDataItem(0).getX().doubleValue();
			double x1 = series.getToolDataItem(1).getX().doubleValue();
			double from = Math.min(x0, x1);
			// Closes are chosen by data time, with both ends included, not by Java2D position.
			double to = Math.max(x0, x1);
			// regression of the closes' Java2D positions, so the line is straight on screen
			int n = 0;
			double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;
			// Sized for every item; only the first n entries are filled.
			double[][] closes = new double[base.getItemCount(0)][];
			for (int i = 0; i < base.getItemCount(0); i++) {
				double x = base.getXValue(0, i);
				if (x < from || x > to) {
					continue;
				}
				double xx = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
				double yy = rangeAxis.valueToJava2D(base.getCloseValue(0, i), dataArea, plot.getRangeAxisEdge());
				closes[n++] = new double[] { xx, yy };
				sumX += xx;
				sumY += yy;
				sumXX += xx * xx;
				sumXY += xx * yy;
			}
			double xx0 = Math.min(points[0].getX(), points[1].getX());
			double xx1 = Math.max(points[0].getX(), points[1].getX());
			double denominator = n * sumXX - sumX * sumX;
			// The denominator is zero when all the chosen closes share one X position.
			if (n < 2 || denominator == 0 || xx0 == xx1) {
				// too few closes for a line: the two points are joined instead
				Line2D line = new Line2D.Double(points[0], points[1]);
				g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_REGRESSION_LINE_COLOR_PD));
				g2.setStroke(createStroke(parameters));
				g2.draw(line);
				return hitArea(line, false);
			}
			// Ordinary least squares: slope = (n Σxy - Σx Σy) / (n Σx² - (Σx)²).
			double slope = (n * sumXY - sumX * sumY) / denominator;
			double intercept = (sumY - slope * sumX) / n;
			double above = 0;
			double below = 0;
			for (int i = 0; i < n; i++) {
				double deviation = closes[i][1] - (intercept + slope * closes[i][0]);
				// Java2D y grows downwards, so the largest rise is the most negative deviation.
				// Both start at 0, so the channel always contains the regression line.
				above = Math.min(above, deviation);
				below = Math.max(below, deviation);
			}
			// The line runs between the two points' X positions, not between the first and last
			// close.
			Point2D start = new Point2D.Double(xx0, intercept + slope * xx0);
			Point2D end = new Point2D.Double(xx1, intercept + slope * xx1);
			Line2D regression = extendLine(start, end, parameters, dataArea);
			Shape channel = drawChannel(g2, parameters,
					extendLine(new Point2D.Double(xx0, start.getY() + above), new Point2D.Double(xx1, end.getY() + above), parameters, dataArea),
					extendLine(new Point2D.Double(xx0, start.getY() + below), new Point2D.Double(xx1, end.getY() + below), parameters, dataArea),
					parameters.getParameterValue(ToolDataset.TOOL_RENDERER_INNER_COLOR_PD));
			g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_REGRESSION_LINE_COLOR_PD));
			g2.draw(regression);
			return channel;
		}
	};

	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		// the whole tool is drawn with its first item
		if (item != 0 || !(dataset instanceof ToolDataset)) {
			return;
		}
		ToolDataset toolDataset = (ToolDataset) dataset;
		ToolDataset.ToolSeries toolSeries = toolDataset.getToolSeries(series);
		int itemCount = toolSeries.getItemCount();
		// Tools with fewer items than their descriptor needs are skipped, so each renderer may
		// index its points up to ITEM_COUNT - 1.
		if (itemCount < toolSeries.getToolDescriptor().ITEM_COUNT) {
			return;
		}
		RectangleEdge domainEdge = plot.getDomainAxisEdge();
		RectangleEdge rangeEdge = plot.getRangeAxisEdge();
		Point2D[] points = new Point2D[itemCount];
		for (int i = 0; i < itemCount; i++) {
			ToolDataset.ToolDataItem dataItem = toolSeries.getToolDataItem(i);
			points[i] = new Point2D.Double(
					domainAxis.valueToJava2D(dataItem.getX().doubleValue(), dataArea, domainEdge),
					rangeAxis.valueToJava2D(dataItem.getY().doubleValue(), dataArea, rangeEdge));
		}

		ParameterMap parameters = toolSeries.getRendererParameterMap();
		Shape hit = toolSeries.getToolDescriptor().RENDERER.draw(g2, toolSeries, parameters, points, dataArea, plot, domainAxis, rangeAxis);

		EntityCollection entities = info == null ? null : info.getOwner().getEntityCollection();
		if (entities != null && hit != null) {
			// Item index -1 marks the entity of the whole tool; handle entities carry their point
			// index.
			entities.addEntity(new ToolEntity(hit, dataset, series, -1, null, null, true));
		}
		// -2 means no handles are drawn; the handle whose index equals getSelected() is drawn
		// inverted.
		if (toolSeries.getSelected() == -2) {
			return;
		}
		// Handles always use a one-unit line, whatever the tool's width.
		g2.setStroke(new BasicStroke(1.0f));
		for (int i = 0; i < itemCount; i++) {
			Rectangle2D handle = new Rectangle2D.Double(points[i].getX() - HANDLE_SIZE / 2, points[i].getY() - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
			g2.setPaint(i == toolSeries.getSelected() ? Color.WHITE : Color.BLACK);
			g2.fill(handle);
			g2.setPaint(i == toolSeries.getSelected() ? Color.BLACK : Color.WHITE);
			g2.draw(handle);
			if (entities != null) {
				// Handle entities are added after the tool's entity. JFreeChart looks up the most
				// recently added entity first, so a handle wins over the tool under it.
				entities.addEntity(new ToolEntity(handle, dataset, series, i, null, null, false));
			}
		}
	}

	/**
	 * Returns the stroke of the tool's line width and line style.
	 */
	private static Stroke createStroke(ParameterMap parameters) {
		// The parameter values must be a LineWidth and a LineStyle, or the casts fail.
		ToolDataset.LineWidth width = (ToolDataset.LineWidth) parameters.getParameterValue(ToolDataset.TOOL_RENDERER_THICKNESS_PD);
		ToolDataset.LineStyle style = (ToolDataset.LineStyle) parameters.getParameterValue(ToolDataset.TOOL_RENDERER_STYLE_PD);
		return new BasicStroke(width.getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, style.getDashArray(), 0.0f);
	}

	private static void fillAndDraw(Graphics2D g2, Shape shape, Paint fill, Paint outline, Stroke stroke) {
		if (fill != null) {
			g2.setPaint(fill);
			g2.fill(shape);
		}
		g2.setPaint(outline);
		g2.setStroke(stroke);
		g2.draw(shape);
	}

	/**
	 * Returns the band around the shape's outline, plus the shape itself if it is closed.
	 */
	private static Shape hitArea(Shape shape, boolean closed) {
		// The stroke is 7 wide, so the band reaches 3.5 units to each side of the outline.
		GeneralPath hit = new GeneralPath(HIT_STROKE.createStrokedShape(shape));
		if (closed) {
			hit.append(shape, false);
		}
		return hit;
	}

	/**
	 * Returns the line from a to b, run on across the data area beyond the left (smaller x) end,
	 * the right end, or both. The plot clips the drawing to the data area.
	 */
	private static Line2D extendLine(Point2D a, Point2D b, boolean extendLeft, boolean extendRight, Rectangle2D dataArea) {
		// With equal X values a counts as the left end.
		Point2D left = a.getX() <= b.getX() ? a : b;
		Point2D right = left == a ? b : a;
		double length = left.distance(right);
		// A zero-length line has no direction to extend in, so it is returned unchanged.
		if (length == 0) {
			return new Line2D.Double(a, b);
		}
		// long enough to leave the data area from anywhere inside it
		double factor = (dataArea.getWidth() + dataArea.getHeight()) / length + 1;
		double dx = (right.getX() - left.getX()) * factor;
		double dy = (right.getY() - left.getY()) * factor;
		return new Line2D.Double(extendLeft ? left.getX() - dx : left.getX(), extendLeft ? left.getY() - dy : left.getY(),
				extendRight ? right.getX() + dx : right.getX(), extendRight ? right.getY() + dy : right.getY());
	}

	private static Line2D extendLine(Point2D a, Point2D b, ParameterMap parameters, Rectangle2D dataArea) {
		return extendLine(a, b, parameters.getParameterValue(ToolDataset.TOOL_RENDERER_EXTEND_LEFT_BOOL_PD).booleanValue(),
				parameters.getParameterValue(ToolDataset.TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD).booleanValue(), dataArea);
	}

	/**
	 * Fills the area between two lines of the same direction and draws the lines in the outline
	 * colour; returns the area that picks the channel.
	 */
	private static Shape drawChannel(Graphics2D g2, ParameterMap parameters, Line2D line1, Line2D line2, Paint fill) {
		GeneralPath area = new GeneralPath();
		// The first line runs forward and the second backward, so the outline goes round the band
		// without crossing itself. This only holds while both lines run left to right, as
		// extendLine returns them.
		area.moveTo((float) line1.getX1(), (float) line1.getY1());
		area.lineTo((float) line1.getX2(), (float) line1.getY2());
		area.lineTo((float) line2.getX2(), (float) line2.getY2());
		area.lineTo((float) line2.getX1(), (float) line2.getY1());
		area.closePath();
		g2.setPaint(fill);
		g2.fill(area);
		g2.setPaint(parameters.getParameterValue(ToolDataset.TOOL_RENDERER_OUTLINE_COLOR_PD));
		g2.setStroke(createStroke(parameters));
		g2.draw(line1);
		g2.draw(line2);
		return hitArea(area, true);
	}

	/**
	 * Returns the box for the text in the current font, with its upper left corner at x, y.
	 */
	private static Rectangle2D textBox(Graphics2D g2, String text, double x, double y) {
		FontMetrics metrics = g2.getFontMetrics();
		// Two units of padding on each side and one above and below the text.
		return new Rectangle2D.Double(x, y, metrics.stringWidth(text) + 4, metrics.getHeight() + 2);
	}

	private static void drawText(Graphics2D g2, String text, Rectangle2D box, Paint fill, Paint outline, Paint textPaint) {
		// A null fill or outline is simply left out.
		if (fill != null) {
			g2.setPaint(fill);
			g2.fill(box);
		}
		if (outline != null) {
			g2.setPaint(outline);
			g2.draw(box);
		}
		g2.setPaint(textPaint);
		// The baseline lies one unit below the box top plus the ascent, so the text sits inside
		// the padding.
		g2.drawString(text, (float) box.getX() + 2, (float) box.getY() + 1 + g2.getFontMetrics().getAscent());
	}
}
