/*
 * Holds the drawing-tool series of a chart as a JFreeChart XYSeriesCollection, together with the
 * selectable options and parameter descriptors that tool renderers are configured with. Each
 * DrawingToolSeries is built from a tool descriptor and a list of ToolDataItem points. It owns a
 * ParameterMap created from that descriptor's PARAMETER_DESCRIPTORS, and any change to that map,
 * like any change of the selected item, is reported as a series change. The collection finds the
 * selected tool by scanning its series for a selection value other than the -2 sentinel. The
 * static descriptor arrays group the shared descriptors per kind of tool, and several of them
 * depend on XTPMain.customer_cd.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;
import de.lorvivia.clienttoolkit.plaf.sion.SionComboBoxRenderer;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.chart.parameters.AlphaColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.BooleanParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.DoubleParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.FontParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.chart.parameters.SelectionParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.StringParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.TextParameterDescriptor;
import de.lorvivia.xtpclient.chart.tool.DrawingTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Only series that implement ToolSeries are found by getSelectedSeries, and getToolSeries casts
 * every series to ToolSeries, so other series types cause a ClassCastException there.
 */
public class ToolDataset extends XYSeriesCollection {

    /**
     * Data point whose x value can be moved after creation. The x is kept in its own field, and
     * getX, compareTo, equals and hashCode all read that field.
     */
    public static class ToolDataItem extends XYDataItem {
        /**
         * Boxed from the constructor or setX argument, so it always holds a Double. It is never
         * null.
         */
        private Number myX;

        public ToolDataItem(double x, double y) {
            super(x, y);
            // The value is passed to the superclass and also stored here, because getX below
            // answers from this field and setX changes only this field.
            myX = x;
        }

        @Override
        public Number getX() {
            // Overridden so that readers of the item, such as the chart renderer, see the value
            // last given to setX.
            return this.myX;
        }

        @Override
        public int compareTo(Object o1) {
            if (o1 instanceof XYDataItem) {
                // The difference is only reduced to its sign, so large gaps cannot overflow an int
                // the way casting the difference would.
                double compare = this.myX.doubleValue() - ((XYDataItem) o1).getX().doubleValue();
                return compare > 0.0 ? 1 : (compare < 0.0 ? -1 : 0);
            }
            return 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof XYDataItem)) {
                return false;
            }
            XYDataItem that = (XYDataItem) obj;
            Number y = getY();
            // x is compared as boxed numbers, so a Double here equals only another Double with the
            // same value. y counts as equal when both are null.
            return this.myX.equals(that.getX()) && (y == null ? that.getY() == null : y.equals(that.getY()));
        }

        @Override
        public int hashCode() {
            Number y = getY();
            // Uses the same fields as equals (x and y), so items that are equal also have equal
            // hash codes. A null y adds 0.
            return 29 * this.myX.hashCode() + (y != null ? y.hashCode() : 0);
        }

        public void setX(double x) {
            // Changes only the x that this class reports. Code that reads the superclass's own x
            // field directly does not see the change.
            this.myX = x;
        }

        public void setY(double y) {
            // Overload that takes a primitive, so callers need not box the value. It delegates to
            // XYDataItem's Number setter.
            super.setY(y);
        }

    }

    /**
     * Interface that all tool series of tool dataset has to implement.
     */
    public interface ToolSeries {

        /**
         * Sets the current selected item.
         */
        void setSelected(int selected);

        /**
         * Returns the current selected item.
         */
        int getSelected();

        /**
         * Returns the item at the specified index.
         *
         * @param index the index (zero-based).
         * @return The data item.
         * @throws IndexOutOfBoundsException if <code>index</code> is outside the
         *                                   specified range.
         */
        ToolDataItem getToolDataItem(int index);
        /**
         * Returns the number of items in the series.
         *
         * @return The item count.
         */
        int getItemCount();

        /**
         * Sends a {@link org.jfree.data.general.SeriesChangeEvent} to all
         * registered listeners.
         */
        void fireSeriesChanged();

        /**
         * Descriptor of the tool this series draws. DrawingToolSeries also reads its ID for getID
         * and its parameter descriptors for the renderer map.
         */
        DrawingTool.DrawingToolDescriptor getToolDescriptor();

        /**
         * Identifier of the kind of tool. In DrawingToolSeries this is the tool descriptor's ID,
         * not the series key.
         */
        String getID();

        /**
         * Display name of the series.
         */
        String getName();

        /**
         * Parameters the renderer reads when drawing this series, such as colors or line width.
         */
        ParameterMap getRendererParameterMap();

    }


    /**
     * Selection whose display name is looked up from the message resources.
     */
    private static final class TextSelection implements SelectionParameterDescriptor.Selection {
        /**
         * Stable identifier of the option, returned by getID.
         */
        private final String id;
        /**
         * Message resource key. It is resolved on every call to getDisplayName.
         */
        private final String key;

        public TextSelection(String id, String key) {
            this.id = id;
            this.key = key;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getDisplayName() {
            // Looked up each time rather than cached, so the returned text always reflects the
            // current message resources.
            return Messages.getString(key);
        }

        @Override
        public Icon getIcon() {
            // Text-only options carry no icon.
            return null;
        }
    }

    /**
     * Defines all possible line thicknesses.
     */
    public static class LineWidth implements SelectionParameterDescriptor.Selection {
        /**
         * The identifiers are the values stored in parameters. The width is the stroke width in
         * pixels passed to BasicStroke.
         */
        public static final LineWidth NORMAL = new LineWidth("normal", 1.0f);
        public static final LineWidth DOUBLE = new LineWidth("double", 2.0f);
        public static final LineWidth TRIPLE = new LineWidth("triple", 3.0f);
        public static final LineWidth QUADRUPLE = new LineWidth("quadruple", 4.0f);
        /**
         * Order of the entries in this array is the order the selection descriptor receives them.
         */
        public static final LineWidth[] OPTIONS = { NORMAL, DOUBLE, TRIPLE, QUADRUPLE };

        private final String id;
        private final float width;

        public LineWidth(String id, float width) {
            this.id = id;
            this.width = width;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getDisplayName() {
            // No display name is supplied. The option is represented by the line sample that
            // getIcon paints.
            return null;
        }

        @Override
        public Icon getIcon() {
            return new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // Uses the button foreground of the hosting component, with the current
                    // graphics color passed along, so the sample matches the surrounding widget.
                    g.setColor(SionColors.getButtonForeground(c, g.getColor()));
                    Graphics2D g2D = (Graphics2D)g;
                    // Butt caps keep the line from growing past its end points as the width
                    // increases, for example 4 pixels for QUADRUPLE.
                    g2D.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
                    // Moves the line to the vertical middle of the 16-pixel icon, that is, 8
                    // pixels below the top.
                    y += getIconHeight() / 2;
                    if (c instanceof SionComboBoxRenderer) {
                        Insets insets = ((JComponent)c).getInsets();
                        // Inside the combo box renderer the sample stretches across the
                        // component's inner width. For a width of 120 with insets of 4 left and 4
                        // right, the line runs from x to x + 111.
                        g2D.drawLine(x, y, x + c.getWidth() - insets.left - insets.right  - 1, y);
                    }
                    else {
                        // In any other component the line spans the fixed 40-pixel icon width.
                        g2D.drawLine(x, y, x + getIconWidth(), y);
                    }
                }

                @Override
                public int getIconWidth() {
                    return 40;
                }

                @Override
                public int getIconHeight() {
                    return 16;
                }
            };
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * Defines all possible line styles.
     */
    public static class LineStyle implements SelectionParameterDescriptor.Selection {
        /**
         * A null dash array gives BasicStroke a solid line.
         */
        private static final float[] SOLID_DASH_ARRAY = null;
        /**
         * Dash arrays alternate drawn and skipped lengths in pixels. Dotted draws 2 and skips 4,
         * so the pattern repeats every 6 pixels.
         */
        private static final float[] DOTTED_DASH_ARRAY = new float[] { 2.0f, 4.0f };
        /**
         * Dashed draws 10 and skips 6, so the pattern repeats every 16 pixels.
         */
        private static final float[] DASHED_DASH_ARRAY = new float[] { 10.0f, 6.0f };
        public static final LineStyle SOLID = new LineStyle("solid", SOLID_DASH_ARRAY);
        public static final LineStyle DOTTED = new LineStyle("dotted", DOTTED_DASH_ARRAY);
        public static final LineStyle DASHED = new LineStyle("dashed", DASHED_DASH_ARRAY);
        /**
         * Private, but still reachable as LineStyle.OPTIONS from the enclosing class, where the
         * style descriptor is built.
         */
        private static final LineStyle[] OPTIONS = { SOLID, DOTTED, DASHED };

        private final String id;
        private final float[] dash;

        public LineStyle(String id, float[] dash) {
            this.id = id;
            this.dash = dash;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getDisplayName() {
            // No display name is supplied. The dash sample painted by getIcon shows the style.
            return null;
        }

        @Override
        public Icon getIcon() {
            return new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    g.setColor(SionColors.getButtonForeground(c, g.getColor()));
                    Graphics2D g2D = (Graphics2D)g;
                    // The sample always uses a 2-pixel width, so only the dash pattern differs
                    // between options. The miter limit of 10 is the usual BasicStroke value, and
                    // the dash phase of 0 starts the pattern at the left end.
                    g2D.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
                    // Centres the sample line vertically in the 16-pixel icon, as LineWidth does.
                    y += getIconHeight() / 2;
                    if (c instanceof SionComboBoxRenderer) {
                        Insets insets = ((JComponent)c).getInsets();
                        // Stretches across the inner width of the combo box renderer, the same way
                        // as the LineWidth icon.
                        g2D.drawLine(x, y, x + c.getWidth() - insets.left - insets.right  - 1, y);
                    }
                    else {
                        g2D.drawLine(x, y, x + getIconWidth(), y);
                    }
                }

                @Override
                public int getIconWidth() {
                    return 40;
                }

                @Override
                public int getIconHeight() {
                    return 16;
                }
            };
        }

        public float[] getDashArray() {
            // Returns a copy so callers cannot change the pattern shared by every use of this
            // constant. The solid style stays null.
            return dash == null ? null : dash.clone();
        }

    }


    /**
     * tool sizes supported by tool renderers.
     */
    public static final SelectionParameterDescriptor.Selection TOOL_SIZE_SMALL = new TextSelection("small", "ToolDataset.smallToolSizeName");
    /**
     * The identifiers are the values persisted in parameters. The keys name message resources for
     * the display text.
     */
    public static final SelectionParameterDescriptor.Selection TOOL_SIZE_NORMAL = new TextSelection("normal", "ToolDataset.normalToolSizeName");
    public static final SelectionParameterDescriptor.Selection TOOL_SIZE_LARGE = new TextSelection("large", "ToolDataset.largeToolSizeName");
    public static final SelectionParameterDescriptor.Selection TOOL_SIZE_HUGE = new TextSelection("huge", "ToolDataset.hugeToolSizeName");
    /**
     * Static fields are initialised in text order, so these arrays must come after the selections
     * they list. When XTPMain.customer_cd is true, the huge size is left out.
     */
    private static final SelectionParameterDescriptor.Selection[] TOOL_SIZE_OPTIONS = (XTPMain.customer_cd) ?
            new SelectionParameterDescriptor.Selection[] { TOOL_SIZE_SMALL, TOOL_SIZE_NORMAL, TOOL_SIZE_LARGE } :
            new SelectionParameterDescriptor.Selection[] { TOOL_SIZE_SMALL, TOOL_SIZE_NORMAL, TOOL_SIZE_LARGE, TOOL_SIZE_HUGE };

    /**
     * horizontal line types
     */
    public static final SelectionParameterDescriptor.Selection HORIZONTAL_LINE_TYPE_STRAIGHT = new TextSelection("straight", "ToolDataset.straightHorizontalLineTypeName");
    public static final SelectionParameterDescriptor.Selection HORIZONTAL_LINE_TYPE_LINE = new TextSelection("line", "ToolDataset.lineHorizontalLineTypeName");
    public static final SelectionParameterDescriptor.Selection HORIZONTAL_LINE_TYPE_LEFT_EXTENDED = new TextSelection("leftExtended", "ToolDataset.leftExtendedHorizontalLineTypeName");
    public static final SelectionParameterDescriptor.Selection HORIZONTAL_LINE_TYPE_RIGHT_EXTENDED = new TextSelection("rightExtended", "ToolDataset.rightExtendedHorizontalLineTypeName");
    public static final SelectionParameterDescriptor.Selection HORIZONTAL_LINE_TYPE_HIDDEN = new TextSelection("noLine", "ToolDataset.noLineHorizontalLineTypeName");
    /**
     * The straight type is listed first and is also the default of the horizontal line type
     * descriptor.
     */
    private static final SelectionParameterDescriptor.Selection[] HORIZONTAL_LINE_TYPE_OPTIONS = new SelectionParameterDescriptor.Selection[] { HORIZONTAL_LINE_TYPE_STRAIGHT, HORIZONTAL_LINE_TYPE_LINE, HORIZONTAL_LINE_TYPE_LEFT_EXTENDED, HORIZONTAL_LINE_TYPE_RIGHT_EXTENDED, HORIZONTAL_LINE_TYPE_HIDDEN };

    /**
     * tool description placements
     */
    public static final SelectionParameterDescriptor.Selection TOOL_DESCRIPTION_PLACEMENT_LEFT_ABOVE = new TextSelection("leftAbove", "ToolDataset.leftAboveToolDescriptionPlacementName");
    public static final SelectionParameterDescriptor.Selection TOOL_DESCRIPTION_PLACEMENT_RIGHT_ABOVE = new TextSelection("rightAbove", "ToolDataset.rightAboveToolDescriptionPlacementName");
    public static final SelectionParameterDescriptor.Selection TOOL_DESCRIPTION_PLACEMENT_LEFT_BELOW = new TextSelection("leftBelow", "ToolDataset.leftBelowToolDescriptionPlacementName");
    public static final SelectionParameterDescriptor.Selection TOOL_DESCRIPTION_PLACEMENT_RIGHT_BELOW = new TextSelection("rightBelow", "ToolDataset.rightBelowToolDescriptionPlacementName");
    /**
     * The right-above placement is the default of the placement descriptor, not the first entry.
     */
    private static final SelectionParameterDescriptor.Selection[] TOOL_DESCRIPTION_PLACEMENT_OPTIONS = new SelectionParameterDescriptor.Selection[] { TOOL_DESCRIPTION_PLACEMENT_LEFT_ABOVE, TOOL_DESCRIPTION_PLACEMENT_RIGHT_ABOVE, TOOL_DESCRIPTION_PLACEMENT_LEFT_BELOW, TOOL_DESCRIPTION_PLACEMENT_RIGHT_BELOW };

    /**
     * Default font for text-bearing tools: sans serif, plain, 11 points.
     */
    private static final Font DEFAULT_CHART_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

    /**
     * Default colors come from the skin, which is asked by key with a built-in color also passed.
     * The descriptors are created once, when the class is initialised, so skin changes made later
     * do not alter these defaults.
     */
    public static final ParameterDescriptor<Color> TOOL_RENDERER_COLOR_PD = new AlphaColorParameterDescriptor("toolColor", "ToolDataset.toolColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("regular", Color.BLUE)));
    /**
     * The built-in inner color is blue with alpha 50 of 255, so filled areas stay translucent over
     * the price data.
     */
    public static final ParameterDescriptor<Color> TOOL_RENDERER_INNER_COLOR_PD = new AlphaColorParameterDescriptor("toolInnerColor", "ToolDataset.toolInnerColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("inner", new Color(0, 0, 255, 50))));
    public static final ParameterDescriptor<Color> TOOL_RENDERER_OUTLINE_COLOR_PD = new AlphaColorParameterDescriptor("toolOutlineColor", "ToolDataset.toolOutlineColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("outline", Color.BLUE)));
    public static final ParameterDescriptor<String> TOOL_RENDERER_TEXT_PD = new TextParameterDescriptor("toolText", "ToolDataset.toolTextName", "Text");
    public static final ParameterDescriptor<Font> TOOL_RENDERER_FONT_PD = new FontParameterDescriptor("toolFont", "ToolDataset.toolFontName", DEFAULT_CHART_FONT);
    public static final ParameterDescriptor<Boolean> TOOL_RENDERER_EXTEND_LEFT_BOOL_PD = new BooleanParameterDescriptor("toolExtendLeft", "ToolDataset.toolExtendLeftName", Boolean.FALSE);
    public static final ParameterDescriptor<Boolean> TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD = new BooleanParameterDescriptor("toolExtendRight", "ToolDataset.toolExtendRightName", Boolean.FALSE);
    public static final ParameterDescriptor<SelectionParameterDescriptor.Selection> TOOL_RENDERER_SIZE_PD = new SelectionParameterDescriptor("toolSize", "ToolDataset.toolSizeName", TOOL_SIZE_NORMAL, TOOL_SIZE_OPTIONS);
    public static final ParameterDescriptor<SelectionParameterDescriptor.Selection> TOOL_RENDERER_THICKNESS_PD = new SelectionParameterDescriptor("lineWidth", "ToolDataset.lineWidthName", LineWidth.NORMAL, LineWidth.OPTIONS);
    public static final ParameterDescriptor<SelectionParameterDescriptor.Selection> TOOL_RENDERER_STYLE_PD = new SelectionParameterDescriptor("lineStyle", "ToolDataset.lineStyleName", LineStyle.SOLID, LineStyle.OPTIONS);
    public static final ParameterDescriptor<SelectionParameterDescriptor.Selection> TOOL_RENDERER_HORIZONTAL_LINE_TYPE_PD = new SelectionParameterDescriptor("hLineType", "ToolDataset.horizontalLineTypeName", HORIZONTAL_LINE_TYPE_STRAIGHT, HORIZONTAL_LINE_TYPE_OPTIONS);
    public static final ParameterDescriptor<SelectionParameterDescriptor.Selection> TOOL_RENDERER_DESCRIPTION_PLACEMENT_PD = new SelectionParameterDescriptor("toolDescriptionPlacement", "ToolDataset.toolDescriptionPlacementName", TOOL_DESCRIPTION_PLACEMENT_RIGHT_ABOVE, TOOL_DESCRIPTION_PLACEMENT_OPTIONS);
    public static final ParameterDescriptor<String> TOOL_RENDERER_DESCRIPTION_TEXT_PD = new TextParameterDescriptor("toolDescriptionText", "ToolDataset.toolDescriptionTextName", "");
    public static final ParameterDescriptor<Color> TOOL_RENDERER_DESCRIPTION_COLOR_PD = new AlphaColorParameterDescriptor("toolDescriptionColor", "ToolDataset.toolDescriptionColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("description", Color.BLACK)));
    /**
     * The range spans every finite double. The lower bound is -Double.MAX_VALUE because
     * Double.MIN_VALUE is the smallest positive value and would exclude negatives. The default
     * unit is 1.0.
     */
    public static final ParameterDescriptor<Double> TOOL_RENDERER_PRICE_UNIT_PD = new DoubleParameterDescriptor("toolPriceUnit", "ToolDataset.toolPriceUnitName", -Double.MAX_VALUE, Double.MAX_VALUE, 1.0);
    public static final ParameterDescriptor<Color> TOOL_RENDERER_REGRESSION_LINE_COLOR_PD = new AlphaColorParameterDescriptor("toolRegressionLineColor", "ToolDataset.toolRegressionLineColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("regressionLine", Color.YELLOW)));

    /**
     * Additional parameter descriptors for trend channel tool renderer.
     */
    public static final ParameterDescriptor<Color> TOOL_RENDERER_TREND_CHANNEL_INNER_COLOR_PD = new AlphaColorParameterDescriptor("trendChannelInnerColor", "ToolDataset.toolInnerColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("trendChannelInner", new Color(0, 0, 255, 50))));

    /**
     * Additional parameter descriptors for text tool renderer.
     */
    public static final ParameterDescriptor<Color> TOOL_RENDERER_TEXT_INNER_COLOR_PD = new AlphaColorParameterDescriptor("textInnerColor", "ToolDataset.toolInnerColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("textInner", new Color(0, 0, 255, 50))));
    public static final ParameterDescriptor<Color> TOOL_RENDERER_TEXT_OUTLINE_COLOR_PD = new AlphaColorParameterDescriptor("textOutlineColor", "ToolDataset.toolOutlineColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("textOutline", Color.BLUE)));

    /**
     * Additional parameter descriptors for line tool renderer.
     */
    public static final ParameterDescriptor<Color> TOOL_RENDERER_LINE_COLOR_PD = new AlphaColorParameterDescriptor("lineColor", "ToolDataset.lineColorName", new AlphaColor(XTPSkin.getInstance().getChartDrawingToolColor("line", Color.BLUE)));

    /**
     * Each array below lists, in order, the parameters offered for one kind of tool. These arrays
     * must stay after every descriptor they contain, because earlier static fields would still be
     * null when these are built.
     */
    public static final ParameterDescriptor<?>[] FIBONACCI_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD };
    /**
     * When XTPMain.customer_cd is true, the left and right extension switches are not offered for
     * lines.
     */
    public static final ParameterDescriptor<?>[] LINE_TOOL_RENDERER_PARAMETER_DESCRIPTORS = (XTPMain.customer_cd) ? new ParameterDescriptor<?>[] { TOOL_RENDERER_LINE_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD} : new ParameterDescriptor<?>[] { TOOL_RENDERER_LINE_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, TOOL_RENDERER_EXTEND_LEFT_BOOL_PD, TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD };
    /**
     * Only one branch of the conditional runs, so a single label descriptor is created. In one
     * branch the label has a null default. The other branch adds the line type, font and inner
     * color.
     */
    public static final ParameterDescriptor<?>[] HORIZONTAL_LINE_TOOL_RENDERER_PARAMETER_DESCRIPTORS = (XTPMain.customer_cd) ? new ParameterDescriptor<?>[] { TOOL_RENDERER_LINE_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, new StringParameterDescriptor("toolDescriptionLabel", "ToolDataset.toolDescriptionLabelText", null), TOOL_RENDERER_DESCRIPTION_PLACEMENT_PD, TOOL_RENDERER_DESCRIPTION_TEXT_PD, TOOL_RENDERER_DESCRIPTION_COLOR_PD } : new ParameterDescriptor<?>[] { TOOL_RENDERER_HORIZONTAL_LINE_TYPE_PD, TOOL_RENDERER_LINE_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, new StringParameterDescriptor("toolDescriptionLabel", "ToolDataset.toolDescriptionLabelText", null), TOOL_RENDERER_DESCRIPTION_PLACEMENT_PD, TOOL_RENDERER_DESCRIPTION_TEXT_PD, TOOL_RENDERER_FONT_PD, TOOL_RENDERER_DESCRIPTION_COLOR_PD, TOOL_RENDERER_INNER_COLOR_PD };
    public static final ParameterDescriptor<?>[] TREND_CHANNEL_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_OUTLINE_COLOR_PD, TOOL_RENDERER_TREND_CHANNEL_INNER_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, TOOL_RENDERER_EXTEND_LEFT_BOOL_PD, TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD };
    public static final ParameterDescriptor<?>[] SHAPED_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_OUTLINE_COLOR_PD, TOOL_RENDERER_INNER_COLOR_PD, TOOL_RENDERER_THICKNESS_PD };
    /**
     * The font choice is offered only when XTPMain.customer_cd is false.
     */
    public static final ParameterDescriptor<?>[] TEXT_TOOL_RENDERER_PARAMETER_DESCRIPTORS = (XTPMain.customer_cd) ? new ParameterDescriptor<?>[] { TOOL_RENDERER_TEXT_PD, TOOL_RENDERER_COLOR_PD, TOOL_RENDERER_TEXT_OUTLINE_COLOR_PD, TOOL_RENDERER_TEXT_INNER_COLOR_PD } : new ParameterDescriptor<?>[] { TOOL_RENDERER_TEXT_PD, TOOL_RENDERER_FONT_PD, TOOL_RENDERER_COLOR_PD, TOOL_RENDERER_TEXT_OUTLINE_COLOR_PD, TOOL_RENDERER_TEXT_INNER_COLOR_PD };
    public static final ParameterDescriptor<?>[] ARROW_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_OUTLINE_COLOR_PD, TOOL_RENDERER_INNER_COLOR_PD, TOOL_RENDERER_SIZE_PD, TOOL_RENDERER_THICKNESS_PD };
    /**
     * Adds the price unit parameter to the color and line settings.
     */
    public static final ParameterDescriptor<?>[] GANN_FAN_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, TOOL_RENDERER_PRICE_UNIT_PD };
    public static final ParameterDescriptor<?>[] LINEAR_REGRESSION_CHANNEL_TOOL_RENDERER_PARAMETER_DESCRIPTORS = new ParameterDescriptor<?>[] { TOOL_RENDERER_OUTLINE_COLOR_PD, TOOL_RENDERER_INNER_COLOR_PD, TOOL_RENDERER_REGRESSION_LINE_COLOR_PD, TOOL_RENDERER_THICKNESS_PD, TOOL_RENDERER_STYLE_PD, TOOL_RENDERER_EXTEND_LEFT_BOOL_PD, TOOL_RENDERER_EXTEND_RIGHT_BOOL_PD };


    /**
     * Series holding the data items of a drawing tool.
     */
    public static class DrawingToolSeries extends XYSeries implements ToolSeries {

        /**
         * The descriptor of the defined tool.
         */
        private final DrawingTool.DrawingToolDescriptor toolDescriptor;

        /**
         * The currently selected item, -2 if none.
         */
        private int selected = -2;

        /**
         * The parameter map used by the renderer.
         */
        private final ParameterMap rendererParameterMap;

        /**
         * Rejects a null list, an empty list, or fewer items than the descriptor's ITEM_COUNT.
         * Extra items are accepted. The tool descriptor must not be null, because its ITEM_COUNT
         * is read before anything is stored.
         */
        public DrawingToolSeries(String name, DrawingTool.DrawingToolDescriptor toolDescriptor, List<ToolDataItem> itemList) {
            super(name);
            if (itemList == null) {
                throw new NullPointerException("Data items must be provided");
            }
            int itemCount = itemList.size();
            if (itemCount == 0) {
                throw new IllegalArgumentException("No tool items specified");
            }
            if (itemCount < toolDescriptor.ITEM_COUNT) {
                throw new IllegalArgumentException("Only " + itemCount + " tool item(s) specified but " + toolDescriptor.ITEM_COUNT + " are required");
            }
            this.toolDescriptor = toolDescriptor;
            // The parameter map is created before any item is added, so it already exists if
            // listeners react to the change events fired while items are appended.
            this.rendererParameterMap = new ParameterMap(toolDescriptor.PARAMETER_DESCRIPTORS);
            // Called from the constructor, so a subclass override runs before that subclass's own
            // fields are set. Returning null leaves the map without a listener.
            ParameterMap.Listener listener = createRendererParameterMapListener();
            if (listener != null) {
                this.rendererParameterMap.addListener(listener);
            }
            // The first item is appended without an event and each later one fires a series
            // change. Three items therefore produce two events.
            for (int i = 0; i < itemCount; i++) {
                add(itemList.get(i), i > 0);
            }
        }

        @Override
        public DrawingTool.DrawingToolDescriptor getToolDescriptor() {
            return this.toolDescriptor;
        }

        @Override
        public String getID() {
            return this.toolDescriptor.ID;
        }

        /**
         * Sets the current selected item.
         */
        @Override
        public void setSelected(int selected) {
            // Fires a change even when the value is the same, so the chart repaints on every call.
            this.selected = selected;
            fireSeriesChanged();
        }

        /**
         * Returns the current selected item.
         */
        @Override
        public int getSelected() {
            return this.selected;
        }


        @Override
        public ToolDataItem getToolDataItem(int index) {
            // Casts the stored item, so a series holding plain XYDataItem objects throws
            // ClassCastException here.
            return (ToolDataItem) getDataItem(index);
        }

        public void add(XYDataItem item, boolean notify) {
            // Appends straight to the underlying list, keeping the given order and any repeated x
            // values, because XYSeries's own sorting and duplicate checks are not run.
            this.data.add(item);
            if (notify) {
                fireSeriesChanged();
            }
        }

        @Override
        public ParameterMap getRendererParameterMap() {
            return this.rendererParameterMap;
        }

        protected ParameterMap.Listener createRendererParameterMapListener() {
            // Turns every parameter change into a series change, which the collection passes on to
            // chart listeners so the tool is redrawn.
            return new ParameterMap.Listener() {
                @Override
                public void parameterMapChanged(ParameterMap parameterMap) {
                    DrawingToolSeries.this.fireSeriesChanged();
                }
            };
        }
    }

    public ToolSeries getSelectedSeries() {
        // Scans in series order and returns the first tool series with a selection. It returns
        // null when none is selected or the collection is empty.
        for (int i = 0; i < this.getSeriesCount(); i++) {
            if (this.getSeries(i) instanceof ToolSeries) {
                ToolSeries toolSeries = (ToolSeries) this.getSeries(i);
                int selected = toolSeries.getSelected();
                // Compares only against the -2 sentinel, so any other selection value marks the
                // series as selected.
                if (selected != -2) {
                    return toolSeries;
                }
            }
        }
        return null;
    }

    public ToolSeries getToolSeries(int series) {
        // No type check is made: a series that is not a ToolSeries causes a ClassCastException.
        return (ToolSeries) this.getSeries(series);
    }

    public boolean containsSeries(ToolSeries series) {
        for (int i = 0; i < this.getSeriesCount(); i++) {
            // Compares by identity, not by equals, so a different series with the same key and
            // data is not reported as contained.
            if (this.getSeries(i) == series) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void fireDatasetChanged() {
        super.fireDatasetChanged();
    }

}
