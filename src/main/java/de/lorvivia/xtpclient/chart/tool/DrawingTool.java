package de.lorvivia.xtpclient.chart.tool;

import de.lorvivia.xtpclient.chart.AggregateDataset;
import de.lorvivia.xtpclient.chart.ChartMouseEvent;
import de.lorvivia.xtpclient.chart.ToolDataset;
import de.lorvivia.xtpclient.chart.ToolRenderer;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;

/**
 * Superclass for all drawing tools which can be added to the tool dataset of the chart panel.
 */
public abstract class DrawingTool implements Tool {
    private static final Logger L = Logger.getLogger(DrawingTool.class.getName());
    /**
     * Property code indicating a finished creation of a new tool.
     */
    public static final String TOOL_CREATION_FINISHED = "toolCreationFinished";

    /**
     * The base class of a descriptor for drawing tools.
     */
    public abstract static class DrawingToolDescriptor {
        /**
         * The tool ID this descriptor describes.
         */
        public final String ID;
        /**
         * The number of items created by the tool.
         */
        public final int ITEM_COUNT;
        /**
         * The parameter descriptors defining parameters which can be changed for this tool type.
         */
        public final ParameterDescriptor<?>[] PARAMETER_DESCRIPTORS;
        /**
         * The renderer of the tool.
         */
        public final ToolRenderer.DrawingToolRenderer RENDERER;

        /**
         * Creates a new {@code DrawingToolDescriptor}.
         *
         * @param id                   the tool ID this descriptor describes
         * @param itemCount            the number of items created by the tool
         * @param parameterDescriptors the parameter descriptors defining parameters which can be changed
         *                             for this tool type
         * @param renderer             the renderer of the tool
         */
        public DrawingToolDescriptor(final String id, final int itemCount, final ParameterDescriptor<?>[] parameterDescriptors, final ToolRenderer.DrawingToolRenderer renderer) {
            this.ID = id;
            this.ITEM_COUNT = itemCount;
            this.PARAMETER_DESCRIPTORS = parameterDescriptors;
            this.RENDERER = renderer;
        }

        /**
         * Returns the name of the tool.
         *
         * @return the name
         */
        public abstract String getName();

        /**
         * Creates a tool instance.
         *
         * @return the new tool instance
         */
        public abstract DrawingTool createTool();

        /**
         * Creates a tool instance for an aggregate dataset.
         *
         * @param baseDataset the basic dataset
         * @return the new tool instance
         */
        public DrawingTool createTool(AggregateDataset baseDataset) {
            return createTool();
        }

        /**
         * Creates a tool series instance.
         *
         * @param itemList the item list
         * @return the new tool series
         */
        public ToolDataset.DrawingToolSeries createToolSeries(List<ToolDataset.ToolDataItem> itemList) {
            return new ToolDataset.DrawingToolSeries(getName(), this, itemList);
        }

        /**
         * Creates a tool series instance for an aggregate dataset.
         *
         * @param itemList    the item list
         * @param baseDataset the basic dataset
         * @return the new tool series
         */
        public ToolDataset.DrawingToolSeries createToolSeries(List<ToolDataset.ToolDataItem> itemList, AggregateDataset baseDataset) {
            return createToolSeries(itemList);
        }

    }

    /**
     * Descriptor map containing all registered tool descriptors.
     */
    private static final Map<String, DrawingToolDescriptor> TOOL_DESCRIPTORS_BY_ID = new LinkedHashMap<String, DrawingToolDescriptor>();

    static {
        // Registration order is kept by the LinkedHashMap and is the order
        // getDrawingToolDescriptors returns; a duplicate ID would replace the earlier entry in
        // place.
        registerDrawingTool(LineTool.LINE_TOOL_DESCRIPTOR);
        registerDrawingTool(HorizontalLineTool.HORIZONTAL_LINE_TOOL_DESCRIPTOR);
        registerDrawingTool(RectangleTool.RECTANGLE_TOOL_DESCRIPTOR);
        registerDrawingTool(EllipseTool.ELLIPSE_TOOL_DESCRIPTOR);
        registerDrawingTool(TriangleTool.TRIANGLE_TOOL_DESCRIPTOR);
        registerDrawingTool(CircleTool.CIRCLE_TOOL_DESCRIPTOR);
        registerDrawingTool(TextTool.TEXT_TOOL_DESCRIPTOR);
        registerDrawingTool(TrendChannelTool.TREND_CHANNEL_TOOL_DESCRIPTOR);
        registerDrawingTool(CurveTool.CURVE_TOOL_DESCRIPTOR);
        registerDrawingTool(ArrowTool.ARROW_TOOL_DESCRIPTOR);
        registerDrawingTool(GannFanTool.GANN_FAN_TOOL_DESCRIPTOR);
        registerDrawingTool(FibonacciFanTool.FIBONACCI_FAN_TOOL_DESCRIPTOR);
        registerDrawingTool(FibonacciRetracementTool.FIBONACCI_RETRACEMENT_TOOL_DESCRIPTOR);
        registerDrawingTool(FibonacciArcTool.FIBONACCI_ARC_TOOL_DESCRIPTOR);
        registerDrawingTool(FibonacciTimezoneTool.FIBONACCI_TIMEZONE_TOOL_DESCRIPTOR);
        registerDrawingTool(LinearRegressionChannelTool.LINEAR_REGRESSION_CHANNEL_TOOL_DESCRIPTOR);
    }

    /**
     * Returns the tool descriptor with the given ID.
     *
     * @param id the tool id
     * @return the tool descriptor
     */
    public static DrawingToolDescriptor getToolDescriptorByID(String id) {
        // Returns null for an unknown ID.
        return TOOL_DESCRIPTORS_BY_ID.get(id);
    }

    /**
     * Returns all registered tool descriptors.
     *
     * @return unmodifiable collection of all registered tool descriptors
     */
    public static Collection<DrawingToolDescriptor> getDrawingToolDescriptors() {
        // A read-only view that reflects the map, not a copy.
        return Collections.unmodifiableCollection(TOOL_DESCRIPTORS_BY_ID.values());
    }

    /**
     * Registers a new tool descriptor.
     *
     * @param descriptor the descriptor of the tool
     */
    private static void registerDrawingTool(final DrawingToolDescriptor descriptor) {
        // Runs during class initialization, so every tool class referenced here must already have
        // its descriptor constant built.
        TOOL_DESCRIPTORS_BY_ID.put(descriptor.ID, descriptor);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public abstract Icon getIcon();

    /**
     * The descriptor for this tool.
     */
    protected abstract DrawingToolDescriptor getDrawingToolDescriptor();

    /**
     * Holds ITEM_COUNT items for the tool being drawn; the same list is handed to the series in
     * addTool, so edits to its items move the drawn shape.
     */
    protected List<ToolDataset.ToolDataItem> clicks = new ArrayList<ToolDataset.ToolDataItem>();
    private int clickNum = 0;
    /**
     * Called from a field initializer, so subclasses must return a static constant here, not an
     * instance field, or it would not be set yet.
     */
    private final int requiredClickCount = getDrawingToolDescriptor().ITEM_COUNT;
    private boolean dragging = false;
    public XYPlot plot;
    private ChartPanel panel;
    protected ToolDataset toolDataset;

    /**
     * {@inheritDoc}.
     */
    @Override
    public String getName() {
        return getDrawingToolDescriptor().getName();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void activate(ChartPanel panel, ToolDataset toolDataset, XYPlot plot) {
        this.panel = panel;
        this.toolDataset = toolDataset;
        this.plot = plot;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void deactivate(ChartPanel panel, ToolDataset dataset) {
    }

    /**
     * Adds this tool to the tool dataset.
     */
    protected void addTool() {
        // The series receives the live clicks list; addClick clears that list after finishing, so
        // the series must not rely on it afterwards unless it copies it.
        toolDataset.addSeries(getDrawingToolDescriptor().createToolSeries(clicks));
    }

    /**
     * Updates the tool within the tool dataset.
     */
    private void updateTool() {
        // Item positions were changed in place, so only a change event is needed to repaint.
        this.toolDataset.fireDatasetChanged();
    }

    /**
     * Adds a click event.
     *
     * @param x the relative time coordinate of the click event
     * @param y the price coordinate of the click event
     */
    private void addClick(double x, double y) {
        // A count of zero or less never creates anything.
        if (this.requiredClickCount > 0) {
            // The first click fills every slot with the same point and adds the series at once;
            // later events then move the next slot. Example: a three-point curve gets three items
            // at the first click, and items 1 and 2 follow the mouse in turn.
            if (this.clickNum++ == 0) {
                for (int i = 0; i < this.requiredClickCount; i++) {
                    ToolDataset.ToolDataItem item = new ToolDataset.ToolDataItem(x, y);
                    this.clicks.add(item);
                }
                addTool();
            }
            // Finishes after the last click, except a one-click tool still being dragged, which
            // stays open until release. The list is cleared, not replaced, and a fresh tool starts
            // at the next click.
            if ((this.clickNum >= this.requiredClickCount) &&
                    (!this.dragging || (this.requiredClickCount >= 2))) {
                this.clicks.clear();
                this.clickNum = 0;
                this.panel.firePropertyChange(TOOL_CREATION_FINISHED, false, true);
            }
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void handleMouseEvent(XYPlot plot, ChartMouseEvent e) {
        // The scaled point is compared with the data area so clicks on axes or margins are
        // ignored.
        Point2D point = e.getScaledPoint();
        Rectangle2D dataArea = e.getPlotRenderingInfo().getDataArea();
        if (dataArea.contains(point.getX(), point.getY())) {
            ValueAxis da = plot.getDomainAxis();
            ValueAxis ra = plot.getRangeAxis();
            if (da == null || ra == null) {
                L.warning("Axis missing (domain and/or range).");
                return;
            }
            // Assumes the domain axis is a DateAxis; any other axis type throws
            // ClassCastException.
            DateAxis dateAxis = (DateAxis) da;
            double hvalue = dateAxis.java2DToValue(point.getX(),
                    dataArea, plot.getDomainAxisEdge());
            double vvalue = ra.java2DToValue(point.getY(),
                    dataArea, plot.getRangeAxisEdge());
            // A mouse click always counts as a click and ends any drag.
            if (e.getTrigger().getID() == MouseEvent.MOUSE_CLICKED) {
                this.dragging = false;
                addClick(hvalue, vvalue);
            } else if (e.getTrigger().getID() == MouseEvent.MOUSE_PRESSED) {
                if (this.dragging) {
                    this.dragging = false;
                    addClick(hvalue, vvalue);
                }
            } else if (e.getTrigger().getID() == MouseEvent.MOUSE_RELEASED) {
                if (this.dragging) {
                    this.dragging = false;
                    addClick(hvalue, vvalue);
                }
            } else if (e.getTrigger().getID() == MouseEvent.MOUSE_DRAGGED) {
                this.dragging = true;
                if (this.clickNum == 0) {
                    addClick(hvalue, vvalue);
                } else {
                    ToolDataset.ToolDataItem item = this.clicks.get(this.requiredClickCount < 2 ? 0 : this.clickNum);
                    item.setY(vvalue);
                    item.setX(hvalue);
                    updateTool();
                }
            } else if (e.getTrigger().getID() == MouseEvent.MOUSE_MOVED) {
                if ((this.clickNum > 0) && (!this.dragging)) {
                    ToolDataset.ToolDataItem item = this.clicks.get(this.clickNum);
                    item.setY(vvalue);
                    item.setX(hvalue);
                    updateTool();
                }
            }
        }
    }

}
