/*
 * Chart tool for selecting, editing, panning and zooming. A mouse press picks a drag mode and
 * snapshots the state that later drag events read: a tool entity under the cursor starts an edit,
 * and empty space starts a pan of the time axis and, on the main plot, of the price axis. Release
 * clears the mode, the wheel zooms the time axis around the pointer, and Delete removes the edited
 * series. activate must run first, because it stores the panel that the wheel, cursor and press
 * handlers use.
 */
package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.ChartManager;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.ChartMouseEvent;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolEntity;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import javax.swing.Icon;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.Timeline;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.ValueAxisPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;

public class MultiTool implements Tool, MouseWheelListener {
    /**
     * Set on press and cleared on release; null makes drags do nothing. ZOOMING only marks a
     * middle-button press, during which the panel's own zoom handles the drag.
     */
    private enum DragMode {
        ZOOMING,
        SCROLLING,
        EDITING
    }

    private final ChartManager chartManager;
    private ChartPanel panel;
    private KeyAdapter keyHandler;

    private DragMode dragMode;
    /**
     * Pan snapshot taken on press: the press point in panel pixels, the visible window start and
     * length in timeline units, timeline units per data-area pixel, and the data bounds min and
     * max that clamp the drag.
     */
    private Point startPoint;
    private DateAxis axis;
    private long startLower;
    private long startLength;
    private double factor;
    private long min;
    private long max;
    /**
     * Price counterparts, filled only when price scrolling is enabled and the press is on the main
     * plot; otherwise priceAxis is null, which turns vertical panning off.
     */
    private NumberAxis priceAxis;
    private double startLowerPrice;
    private double startPriceRange;
    private double priceFactor;
    private double minPrice;
    private double maxPrice;

    /**
     * Each wheel notch scales the visible length by 0.8 to zoom in or 1/0.8 = 1.25 to zoom out.
     */
    private static final double ZOOM_FACTOR = 0.8;
    /**
     * Zooming in never shrinks the window below this many timeline units.
     */
    private static final long ZOOM_MIN_RANGE = 60_000;

    /**
     * DateAxis ranges are in milliseconds, while the zoom maths works in timeline values, which
     * may differ, so both bounds are converted back first.
     */
    static private void setTimelineRange(DateAxis axis, long lowerTimeline, long upperTimeline) {
        Timeline timeline = axis.getTimeline();
        long lowerMillis = timeline.toMillisecond(lowerTimeline);
        long upperMillis = timeline.toMillisecond(upperTimeline);
        axis.setRange(lowerMillis, upperMillis);
    }

    static private long[] getTimelineRange(DateAxis axis) {
        Range range = axis.getRange();
        Timeline timeline = axis.getTimeline();
        long lowerTimelineValue = timeline.toTimelineValue((long) range.getLowerBound());
        long upperTimelineValue = timeline.toTimelineValue((long) range.getUpperBound());
        return new long[]{lowerTimelineValue, upperTimelineValue};
    }

    /**
     * Returns the widest zoom-out window as {lower, upper, lowerMargin, upperMargin} in timeline
     * units. With no data the window is 0 up to the larger of the fixed auto range and the minimum
     * size. With a fixed auto range only its last units are kept, with no margins. Otherwise a
     * too-short span is widened evenly, then margins are added as fractions of the unwidened span;
     * e.g. data 1000..2000 with 5% margins gives 950..2050 and margins 50.
     */
    static private long[] getMaxTimelineRange(ValueAxisPlot vap, DateAxis axis) {
        long lowerMargin = 0;
        long upperMargin = 0;
        Range r = vap.getDataRange(axis);
        long lower;
        long upper;
        long fixedAutoRange = (long)axis.getFixedAutoRange();
        if (r == null) {
            lower = 0L;
            upper = lower + Math.max(fixedAutoRange, (long)axis.getAutoRangeMinimumSize());
        } else {
            Timeline timeline = axis.getTimeline();
            upper = timeline.toTimelineValue((long) r.getUpperBound());
            lower = timeline.toTimelineValue((long) r.getLowerBound());
            double range;
            if (fixedAutoRange > 0.0D) {
                if (upper - fixedAutoRange > lower) {
                    lower = upper - fixedAutoRange;
                }
            } else {
                range = (double) (upper - lower);
                long minRange = (long) axis.getAutoRangeMinimumSize();
                if (range < (double) minRange) {
                    long expand = (long) ((minRange - range) / 2L);
                    upper += expand;
                    lower -= expand;
                }

                upperMargin = (long) (range * axis.getUpperMargin());
                lowerMargin = (long) (range * axis.getLowerMargin());
                upper += upperMargin;
                lower -= lowerMargin;
            }
        }
        return new long[]{lower, upper, lowerMargin, upperMargin};
    }

    /**
     * Scales the visible length by zoomFactor while keeping the pointer's spot roughly fixed: a
     * proportion of 0 anchors the left edge and 1 the right. E.g. a view of 1000..2000 at factor
     * 0.8 with proportion 0.5 gives length 800 and diff -200, so newLower = 1000 + 100 = 1100 and
     * the new view is 1100..1900.
     */
    static private void zoomDateAxis(CombinedDomainXYPlot plot, DateAxis axis, double zoomFactor, double mouseXProportion) {

        long[] currentTimelineRange = getTimelineRange(axis);
        long currentLower = currentTimelineRange[0];
        long currentUpper = currentTimelineRange[1];
        long[] maxTimelineRange = getMaxTimelineRange(plot, axis);
        long maxLower = maxTimelineRange[0];
        long maxUpper = maxTimelineRange[1];

        long newLower;
        long newUpper;
        long currentTimelineRangeLen = currentUpper - currentLower;
        long maxTimelineRangeLen = maxUpper - maxLower;
        long newTimelineRangeLen = (long)Math.max(ZOOM_MIN_RANGE, currentTimelineRangeLen * zoomFactor);

        // Zooming out beyond the full data window snaps exactly to that window.
        if (newTimelineRangeLen > maxTimelineRangeLen) {
            newLower = maxLower;
            newUpper = maxUpper;
        } else {
            long diff = newTimelineRangeLen - currentTimelineRangeLen;
            // The bounds are widened to include the current view, so zooming from a view already
            // outside the data does not jump back into the data.
            long realMaxLower = Math.min(maxLower, currentLower);
            long realMaxUpper = Math.max(maxUpper, currentUpper);
            newLower = Math.max(realMaxLower, (long)(currentLower - diff * mouseXProportion));
            newUpper = newLower + newTimelineRangeLen;
            // If the anchored window overshoots the upper bound, it is shifted left to end there
            // and keeps its length.
            if (newUpper > realMaxUpper) {
                newUpper = realMaxUpper;
                newLower = newUpper - newTimelineRangeLen;
            }

            long maxLowerMargin = maxTimelineRange[2];
            long maxUpperMargin = maxTimelineRange[3];

            // These are the data bounds without margins. A window lying wholly before the first or
            // after the last data point is shifted by the gap until its edge meets the data; e.g.
            // newUpper 900 with dataLower 1000 moves both bounds up by 100.
            long dataLower = maxLower + maxLowerMargin;
            long dataUpper = maxUpper - maxUpperMargin;
            diff = newUpper - dataLower;
            if (diff < 0) {
                newLower = newLower - diff;
                newUpper = newUpper - diff;
            } else {
                diff = newLower - dataUpper;
                if (diff > 0) {
                    newLower = newLower - diff;
                    newUpper = newUpper - diff;
                }
            }
        }
        setTimelineRange(axis, newLower, newUpper);
    }

    /**
     * Scratch point that is reused between calls; getValue returns this same object, so each
     * getValue call or editing press overwrites the previous result.
     */
    private Point2D workPoint = new Point2D.Double();

    /**
     * Pixel offset from the press point to the grabbed entity's anchor, recorded on an editing
     * press so that dragging keeps the grab point under the cursor.
     */
    private double deltaX;
    private double deltaY;

    /**
     * Entity chosen on the last left press; MOUSE_CLICKED reuses it, so a click acts on what the
     * press hit.
     */
    private XYItemEntity bestEntity;

    public MultiTool(ChartManager chartManager) {
        this.chartManager = chartManager;
    }

    /**
     * Turns off the panel's built-in mouse zoom so that drags reach this tool, then registers
     * wheel zooming. It also adds a key handler that is created once and reused, so deactivate
     * removes that same instance. Focus is requested because key events reach only the focused
     * component.
     */
    @Override
    public void activate(ChartPanel panel, ToolDataset toolDataset, XYPlot plot) {
        panel.setHorizontalZoom(false);
        panel.setVerticalZoom(false);
        panel.setMouseZoomable(false);
        panel.addMouseWheelListener(this);

        this.panel = panel;
        if (keyHandler == null) {
            keyHandler = new KeyAdapter() {
                @Override
                public void keyTyped(KeyEvent e) {
                    // VK_DELETE has the same value as the DEL character, so it can be compared
                    // with the typed char.
                    if (e.getKeyChar() == KeyEvent.VK_DELETE) {
                        chartManager.removeEditingSeries();
                    }
                }
            };
        }
        panel.addKeyListener(keyHandler);
        panel.requestFocusInWindow();
    }

    @Override
    public void deactivate(ChartPanel panel, ToolDataset toolDataset) {
        panel.removeMouseWheelListener(this);
        panel.removeKeyListener(keyHandler);
        // Any edit in progress ends when the tool is switched away.
        chartManager.stopEditing();
    }

    @Override
    public String getName() {
        return Messages.getString("MultiTool.multiToolName");
    }

    @Override
    public Icon getIcon() {
        return XTPSkin.getInstance().getModifyButtonIcon();
    }

    /**
     * Every ToolEntity beats every other entity; among tool entities the highest priority wins,
     * and a tie keeps the first one seen. Without one, the result is the first XYItemEntity in
     * iteration order, or null if there is none or the collection is empty.
     */
    public XYItemEntity getBestEntity(ChartMouseEvent event) {
        Collection<ChartEntity> entities = event.getEntities();
        if (entities.size() == 0) {
            return null;
        }
        XYItemEntity bestNonToolEntity = null;
        ToolEntity bestToolEntity = null;
        for (ChartEntity entity : entities) {
            if (entity instanceof ToolEntity) {
                ToolEntity newToolEntity = (ToolEntity)entity;
                if (bestToolEntity == null || newToolEntity.getPriority() > bestToolEntity.getPriority()) {
                    bestToolEntity = newToolEntity;
                }
            } else if (bestNonToolEntity == null && entity instanceof XYItemEntity) {
                bestNonToolEntity = (XYItemEntity) entity;
            }
        }

        return (bestToolEntity == null) ? bestNonToolEntity : bestToolEntity;
    }

    /**
     * Converts a Java2D point to data values on both axes. Both coordinates are read before
     * workPoint is overwritten, so workPoint itself may be passed in.
     */
    private Point2D getValue(XYPlot plot, Point2D point, Rectangle2D dataArea) {
        double x = plot.getDomainAxis().java2DToValue(point.getX(), dataArea, plot.getDomainAxisEdge());
        double y = plot.getRangeAxis().java2DToValue(point.getY(), dataArea, plot.getRangeAxisEdge());
        workPoint.setLocation(x, y);
        return workPoint;
    }

    /**
     * The default cursor shows only on the main plot when nothing is under the pointer; every
     * other plot always shows the hand cursor.
     */
    private void checkCursor(XYPlot plot, ChartMouseEvent event) {
        if (plot == chartManager.mainPlot &&
                getBestEntity(event) == null) {
            panel.setCursor(Cursor.getDefaultCursor());
        } else {
            panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    @Override
    public void handleMouseEvent(XYPlot plot, ChartMouseEvent event) {
        switch (event.getTrigger().getID()) {
            case MouseEvent.MOUSE_CLICKED:
                // Only left clicks change the selection. A null bestEntity clears editing, and the
                // property panel's visibility is changed only when something was hit.
                if (event.getTrigger().getButton() != MouseEvent.BUTTON1) {
                    break;
                }
                ToolDataset.ToolSeries toolSeries;
                if (bestEntity instanceof ToolEntity) {
                    toolSeries = ((ToolEntity)bestEntity).getToolSeries();
                } else {
                    toolSeries = null;
                }
                boolean affectPropertyPanelVisibility = bestEntity != null;
                chartManager.setEditing(plot, bestEntity == null ? null : bestEntity.getDataset(), bestEntity == null ? 0 : bestEntity.getSeriesIndex(), toolSeries, bestEntity, affectPropertyPanelVisibility);
                break;
            case MouseEvent.MOUSE_PRESSED:
                // A right press cancels dragging, and a middle press hands a domain-only drag zoom
                // to the panel. Any other button either edits a tool entity or pans.
                if (event.getTrigger().getButton() == MouseEvent.BUTTON3) {
                    dragMode = null;
                    panel.setHorizontalZoom(false);
                } else if (event.getTrigger().getButton() == MouseEvent.BUTTON2) {
                    dragMode = DragMode.ZOOMING;
                    panel.setHorizontalZoom(true);
                } else {
                    panel.setHorizontalZoom(false);
                    panel.requestFocusInWindow();
                    Range range;
                    bestEntity = getBestEntity(event);
                    // Pressing a tool entity starts editing immediately, without changing the
                    // property panel's visibility.
                    if (bestEntity instanceof ToolEntity) {
                        ToolEntity toolEntity = (ToolEntity)bestEntity;
                        dragMode = DragMode.EDITING;
                        chartManager.setEditing(plot, bestEntity.getDataset(), bestEntity.getSeriesIndex(), toolEntity.getToolSeries(), bestEntity, false);
                        Rectangle2D dataArea = event.getPlotRenderingInfo().getDataArea();
                        toolEntity.getValues(workPoint);
                        deltaX = plot.getDomainAxis().valueToJava2D(workPoint.getX(), dataArea, plot.getDomainAxisEdge()) - event.getScaledPoint().getX();
                        deltaY = plot.getRangeAxis().valueToJava2D(workPoint.getY(), dataArea, plot.getRangeAxisEdge()) - event.getScaledPoint().getY();
                    } else {
                        // enable moving by default
                        panel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        // If the plot has no data range, dragMode becomes null and the following
                        // drags do nothing.
                        axis = (DateAxis) plot.getDomainAxis();
                        range = plot.getDataRange(axis);
                        if (range != null) {
                            dragMode = DragMode.SCROLLING;
                            startPoint = event.getTrigger().getPoint();
                            min = axis.getTimeline().toTimelineValue((long) range.getLowerBound());
                            max = axis.getTimeline().toTimelineValue((long) range.getUpperBound());
                            range = axis.getRange();
                            startLower = axis.getTimeline().toTimelineValue((long) range.getLowerBound());
                            startLength = axis.getTimeline().toTimelineValue((long) range.getUpperBound()) - startLower;
                            // E.g. a window of 100,000 units over a data area 800 pixels wide
                            // gives 125 units per pixel.
                            factor = startLength / event.getPlotRenderingInfo().getDataArea().getWidth();

                            if (XTPMain.chart_scrollablePriceAxis_enabled && plot == chartManager.mainPlot) {
                                priceAxis = (NumberAxis) plot.getRangeAxis();
                                range = plot.getDataRange(priceAxis);
                                minPrice = range.getLowerBound();
                                maxPrice = range.getUpperBound();
                                range = priceAxis.getRange();
                                startLowerPrice = range.getLowerBound();
                                startPriceRange = range.getUpperBound() - startLowerPrice;
                                // Price units per pixel of data-area height, derived the same way
                                // as factor.
                                priceFactor = startPriceRange / event.getPlotRenderingInfo().getDataArea().getHeight();
                            } else {
                                priceAxis = null;
                            }
                        } else {
                            dragMode = null;
                        }
                    }
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                // Ends any drag; the cursor is then recomputed for whatever is now under the
                // pointer.
                dragMode = null;
                startPoint = null;
                checkCursor(plot, event);
                break;
            case MouseEvent.MOUSE_MOVED:
                checkCursor(plot, event);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                // ZOOMING drags are left to the panel's own zoom.
                if (dragMode == null || dragMode == DragMode.ZOOMING) {
                    break;
                } else if (dragMode == DragMode.SCROLLING) {
                    assert startPoint != null;
                    Point endPoint = event.getTrigger().getPoint();
                    long newLower;
                    // Dragging right moves the view toward earlier values; e.g. 40 pixels right at
                    // factor 125 lowers the window start by 5000.
                    newLower = (long) (startLower + (startPoint.getX() - endPoint.getX()) * factor);
                    // Clamps the window so that it still overlaps the data: its start never passes
                    // max, and its end never drops below min. The length stays fixed.
                    if (newLower > max) {
                        newLower = max;
                    } else if (newLower + startLength < min) {
                        newLower = min - startLength;
                    }
                    long milliLower = axis.getTimeline().toMillisecond(newLower);
                    long milliUpper = axis.getTimeline().toMillisecond(newLower + startLength);
                    axis.setRange(milliLower, milliUpper);
                    if (priceAxis != null) {
                        // Screen y grows downward, so dragging down raises the lower price. The
                        // lower price is held between minPrice - startPriceRange and maxPrice, and
                        // the height of the window does not change.
                        double newLowerPrice = Math.max(this.minPrice - startPriceRange, Math.min(this.maxPrice, startLowerPrice + (endPoint.getY() - startPoint.getY()) * priceFactor));
                        priceAxis.setRange(newLowerPrice, newLowerPrice + this.startPriceRange);
                    }
                } else if (chartManager.getEditing() != null) {
                    // Only ToolEntity edits move: the pointer plus the press offset is converted
                    // to data values and passed, with the axis timeline, to the entity's move.
                    if (chartManager.getEditing().entity instanceof ToolEntity) {
                        Rectangle2D dataArea = event.getPlotRenderingInfo().getDataArea();
                        workPoint.setLocation(event.getScaledPoint().getX() + deltaX, event.getScaledPoint().getY() + deltaY);
                        Point2D mousePoint = getValue(plot, workPoint, dataArea);
                        ((ToolEntity) chartManager.getEditing().entity).move(((DateAxis) plot.getDomainAxis()).getTimeline(), mousePoint.getX(), mousePoint.getY());
                    }
                }
        }
    }

    /**
     * Zooms the time axis around the pointer using the panel stored by activate. It casts the
     * chart's plot to CombinedDomainXYPlot and the domain axis to DateAxis.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
        int wheelRotation = e.getWheelRotation();
        if (wheelRotation == 0) {
            return;
        }

        Point2D mousePoint = panel.translateScreenToJava2D(e.getPoint());
        JFreeChart chart = panel.getChart();
        CombinedDomainXYPlot plot = (CombinedDomainXYPlot) chart.getPlot();
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        Rectangle2D dataArea = panel.getChartRenderingInfo().getPlotInfo().getDataArea();
        double mouseXProportion;
        double mouseX = mousePoint.getX();
        // With zoomable axes enabled, wheel events to the right of the data area are not handled
        // here.
        if (XTPMain.chart_zoomableAxes_enabled && mouseX > dataArea.getMaxX()) {
            return;
        }
        // A pointer outside the data area anchors the nearer edge; e.g. a pointer 300 pixels into
        // a data area 600 pixels wide gives 0.5.
        if (mouseX < dataArea.getMinX()) {
            mouseXProportion = 0.0D;
        } else if (mouseX > dataArea.getMaxX()) {
            mouseXProportion = 1.0D;
        } else {
            mouseXProportion = (mouseX - dataArea.getMinX()) / dataArea.getWidth();
        }

        // Negative rotation zooms in and positive rotation zooms out.
        if (wheelRotation < 0) {
            zoomDateAxis(plot, axis, ZOOM_FACTOR, mouseXProportion);
        } else {
            zoomDateAxis(plot, axis, 1 / ZOOM_FACTOR, mouseXProportion);
        }
    }
}
