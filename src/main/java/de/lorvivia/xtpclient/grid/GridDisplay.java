/*
 * Shows a price ladder for one instrument and account: a heat map of past intervals built from
 * level-two sizes and last trades per price step, with the range's own trades and position path,
 * beside buy and sell order fields holding flags for active orders and if-done brackets. Ticker
 * callbacks feed the current GridInterval; a Refresher thread starts intervals, builds each
 * GridRenderInfo and draws the history off-screen, then hands both to paintComponent on the Swing
 * thread. Mouse events on the order fields become OrderActions that place, reduce, set, cancel or
 * drag orders. History exists only while instrument, account and range are all set.
 */
package de.lorvivia.xtpclient.grid;
import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CancelButtonPanel;
import de.lorvivia.xtpclient.ColorMapper;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.PositionPanel;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.StyleDescriptor;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.GridViewSettings;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;
import de.lorvivia.xtpclient.settings.ViewSettings;
import de.lorvivia.xtpclient.settings.SizeGroup;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// Order grid: paints the trade history onto off-screen images, matches trades to price-time cells,
// handles range, account and instrument changes, and cleans up listeners.
public class GridDisplay extends JComponent
        implements TickerListener, OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer {
    /**
     * The history of the current ticker, account and range, or null while any of them is missing;
     * updateGridHistory replaces it with a fresh object on every change and
     * clearInstrumentExchange drops it. Code outside the setters copies it into a local before
     * use, since it can become null between two reads.
     */
    private GridHistory gridHistory;
    /**
     * Created by environment.createTicker in setInstrumentExchange; this display registers as its
     * level-two listener when a history is first built and unregisters when the history goes away.
     */
    private Ticker ticker;
    private Account account;
    /**
     * Range whose executions matchTradesToHistory replays; it is also handed to the range position
     * panel.
     */
    private HistoryRange range;
    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());
    /**
     * Shared formatter used by paintComponent on the Swing thread and by both position panels;
     * createGridRenderInfo, which runs on the refresher thread, formats with its own copy built
     * from this pattern. The pattern prints at least two and at most six decimals, e.g. 12.5 as
     * "12.50" and 1.2345678 as "1.234568".
     */
    public static final DecimalFormat PRICE_FMT = new DecimalFormat("0.00####");
    private static final NumberFormat SIZE_FMT = Util.createSizeFormat();
    /**
     * Length of one GridInterval in server-time milliseconds: isTime accepts the half-open span
     * [beginTime, beginTime + GRID_PERIOD), and createPrevious steps back by exactly this amount,
     * so intervals built by ensureIntervals join without gaps or overlaps.
     */
    private static final long GRID_PERIOD = 10000L;
    /**
     * Number of colour levels: TickStats.relativise scales an average size onto 0 to NUM_HUES - 1.
     */
    public static final int NUM_HUES = 128;
    /**
     * Hatched paints built in the static block; drawFlag fills and outlines with them the flags
     * whose orders are being dragged, so the flag left at the old price looks different from the
     * one following the pointer.
     */
    private static final Paint RED_TEXTURE;
    private static final Paint GREEN_TEXTURE;
    private static final Paint BLACK_TEXTURE;
    /**
     * Width of the empty column at the right edge of the history: GridBackground clears and frames
     * it, and the open-position line in drawHistory ends at historyWidth - 9, this column's left
     * edge.
     */
    private static final int WIDTH_EMPTY_COLUMN = 9;
    /**
     * Minimum width of the price column, applied before the last-size text and the bid/ask
     * triangle are added; getMinimumSize and the refresher fall back to the same 60 while no
     * render info exists.
     */
    private static final int WIDTH_PRICE_FIELD_DEFAULT = 60;
    public static final int WIDTH_ORDER_FIELD = 40;
    /**
     * Width of the strip beside each order field in which drawBrackets paints if-done brackets;
     * GridRenderInfo widens orderBuyArea and orderSellArea by it, so repainting an order area
     * includes its brackets.
     */
    private static final int WIDTH_BRACKET_FIELD = 12;
    /**
     * Width of the triangle marking the best bid and best ask at the left of the price column; it
     * is added to the column width and shifts the price text right.
     */
    private static final int WIDTH_BIDASK_TRIANGLE = 4;
    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 10);
    private static final int FLAG_ALTERNATING_POSITION_COUNT = 2;
    private static final int FLAG_ALTERNATING_POSITION_OFFSET = 13;
    /**
     * Scale for turning prices into the long keys of GridInterval.gridCellsByPrice: prices that
     * agree after rounding to five decimals share one cell, so 1.234561 and 1.234559 both map to
     * 123456.
     */
    private static final double DBL2LONG = 100000.0;
    private static final Stroke SOLID_STROKE = new BasicStroke();
    /**
     * Dash pattern of 3 pixels drawn and 2 left out; drawFlagBorder uses the dashed strokes for
     * the stop part of a flag, the solid ones for the limit part, and the bold variants when the
     * flag is selected.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float []{3, 2}, 0.0f);
    private static final Stroke SOLID_STROKE_BOLD = new BasicStroke(2.0f);
    private static final Stroke DASHED_STROKE_BOLD = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float []{3, 2}, 0.0f);
    /**
     * Alpha values for drawFlag: ghost flags for if-done legs are drawn at 0.55, normal flags
     * opaque, and real flags on the side where ghosts appear fade to 0.1 so the ghosts stand out.
     */
    private static final float GHOSTORDER_ALPHA = 0.55f;
    private static final float GHOSTORDER_FULL_ALPHA = 1.0f;
    private static final float GHOSTORDER_BACKGROUND_ALPHA = 0.1f;
    public static final String GRID_VIEW_STYLE_ID = "grid";

    /**
     * Side of the ladder that shows ghost flags in the current paint: BUY when the selected orders
     * are sells, SELL when they are buys, NONE without ghost flags; drawBrackets and the flag loop
     * fade that side.
     */
    private enum GhostSide {
        SELL,
        BUY,
        NONE
    }

    /**
     * Describes the single settable style entry of this view, the ladder font, with DEFAULT_FONT
     * as theme default; getStyledFont reads it back through getNonTableCellStyleIndex(0).
     */
    public static class GridDisplayStyleDescriptor extends StyleDescriptor {

        public static final int IX_LADDER_FONT = 0;

        private static final CellStyleDescriptor[] NON_CELL_STYLE_DESCRIPTORS = new CellStyleDescriptor[]{
                new CellStyleDescriptor("ladderFont", "GridDisplay.ladderCellStyleName", CellStyleDescriptor.SETTABLE_FONT) {
                    @Override
                    public Font getThemeFont(Style style, int cellStyleIndex) {
                        return DEFAULT_FONT;
                    }
                }
        };

        public GridDisplayStyleDescriptor() {
            super(GRID_VIEW_STYLE_ID, null, null, null, NON_CELL_STYLE_DESCRIPTORS, null);
        }

    }

    public static final StyleDescriptor STYLE_DESCRIPTOR = new GridDisplayStyleDescriptor();

    /**
     * An action bound to a mouse event; perform returns true while the action wants to keep
     * receiving events as the current drag, which MouseHandler.performAction uses to start and end
     * dragAction.
     */
    private abstract static class GridAction {
        public abstract boolean perform(MouseEvent event);
    }

    /**
     * Layout for one combination of component size, base font, centre price and last-size setting:
     * the price steps and every x offset and rectangle derived from them. The refresher builds a
     * new one on each init and GRISyncer publishes it as currentGridRenderInfo; the fields are
     * final, but the Step objects carry order data that rematchOpenOrders rewrites in place.
     */
    public static final class GridRenderInfo {
        public final Dimension size;
        /**
         * Prices from the highest at index 0 to the lowest; view row r shows steps[r + 1], so
         * steps[0] and, in the normal case, the last entry are spare rows just outside the view,
         * used by the history image and the autoscroll test.
         */
        public final Step[] steps;
        public final int priceFieldOffset;
        public final int orderFieldBuyOffset;
        public final int orderFieldSellOffset;
        public final int bracketFieldBuyOffset;
        public final int bracketFieldSellOffset;
        public final int priceFieldWidth;
        public final int historyWidth;
        public final int numRows;
        public final int offsY;
        public final int cellHeight;
        public final Rectangle priceArea;
        public final Rectangle orderBuyArea;
        public final Rectangle orderSellArea;
        public final Font ladderFont;
        public final Font bubbleFont;
        public final Font flagFont;

        /**
         * Builds the steps around centrePrice and then derives the columns from right to left;
         * worked numbers follow at the individual steps.
         */
        public static GridRenderInfo createGridRenderInfo(GraphicsConfiguration graphicsConfiguration,
                                                          Dimension size,  GridHistory gridHistory,
                                                          double centrePrice, FontMetrics ladderFontMetrics,
                                                          Font baseFont, boolean lastSizeVisible) {
            // One row per line height of the ladder font, with the leftover pixels split to centre
            // the rows. Example: height 305 and cell height 12 give numRows = 25 and offsY = (305
            // % 12) / 2 = 2.
            int cellHeight = ladderFontMetrics.getHeight();
            int numRows = size.height / cellHeight;
            int offsY = (size.height % cellHeight) / 2;
            // Two more steps than visible rows: one above and one below the view.
            Step[] newsteps = new Step[numRows + 2];
            double sp = centrePrice;
            int middle = newsteps.length / 2;
            int stepIx;
            // Lower half first: index middle gets one step below centrePrice and each following
            // index one step lower, stopping early when the price reaches zero or below.
            for (stepIx = middle; stepIx < newsteps.length; stepIx++) {
                sp = gridHistory.ticker.getInstrumentExchange().addPriceSteps(sp, -1);
                if (sp <= 0.0)
                    break;
                newsteps[stepIx] = new Step(sp);
            }
            int extraTop;
            // Ran out of positive prices: the filled entries are shifted down by extraTop in an
            // array one entry shorter, and the upper loop fills extraTop more prices above.
            // Example: numRows 10 (length 12, middle 6), step 1 and centre 3 fill 2 and 1, stop at
            // stepIx 8, give extraTop = 12 - 8 - 1 = 3, and the final 11 entries run from 11 down
            // to 1 with no spare row below.
            if (stepIx != newsteps.length) {
                extraTop =  newsteps.length - stepIx - 1;
                Step[] newNewSteps = new Step[numRows + 1];
                // displace downwards
                System.arraycopy(newsteps, 0, newNewSteps, extraTop, stepIx);
                // substitute
                newsteps = newNewSteps;
            } else
                extraTop = 0;
            // Upper half: index middle - 1 + extraTop gets centrePrice itself and each index above
            // it one step higher, so normally the centre sits just above the middle of the array.
            sp = centrePrice;
            for (int c = middle - 1 + extraTop; c >= 0; c--) {
                newsteps[c] = new Step(sp);
                sp = gridHistory.ticker.getInstrumentExchange().addPriceSteps(sp, 1);
            }
            Step[] steps = newsteps;
            // The Step objects are new, so they get the last trade's size now rather than waiting
            // for the next LAST change.
            rematchLast(gridHistory, steps);
            int priceFieldWidth = 0;
            // A private copy, because this runs on the refresher thread while PRICE_FMT may be in
            // use by paintComponent, and DecimalFormat instances are not safe for concurrent use.
            DecimalFormat priceFmt = new DecimalFormat(PRICE_FMT.toPattern());
            for (Step s : steps)
                priceFieldWidth = Math.max(priceFieldWidth, ladderFontMetrics.stringWidth(priceFmt.format(s.price)));
            // The widest formatted price, at least the default, plus room for three digits of last
            // size when that is shown, plus the bid/ask triangle.
            priceFieldWidth = Math.max(priceFieldWidth, WIDTH_PRICE_FIELD_DEFAULT);
            if (lastSizeVisible)
                priceFieldWidth += ladderFontMetrics.stringWidth("888");
            priceFieldWidth += WIDTH_BIDASK_TRIANGLE;
            // Columns from the right edge inward: bracket strip, sell order field, price column,
            // buy order field, bracket strip, history. Example: width 300 and price width 64 give
            // priceFieldOffset 300 - 64 - 40 - 12 = 184, the sell field at 249, the buy field at
            // 144 and historyWidth 144 - 12 = 132.
            int priceFieldOffset = size.width - priceFieldWidth - WIDTH_ORDER_FIELD - WIDTH_BRACKET_FIELD;
            int orderFieldSellOffset = priceFieldOffset + priceFieldWidth + 1;
            int orderFieldBuyOffset = priceFieldOffset - WIDTH_ORDER_FIELD;
            // At least 3 pixels, so GridBackground's position array of historyWidth - 1 entries
            // can hold the first line position and the one at or below zero after it, even in a
            // very narrow view.
            int historyWidth = Math.max(3, orderFieldBuyOffset - WIDTH_BRACKET_FIELD);
            // Only the rows actually shown, starting at offsY; the refresher repaints just this
            // rectangle on a coalesced ticker update.
            Rectangle priceArea = new Rectangle(priceFieldOffset, offsY, priceFieldWidth + 1, numRows * cellHeight);
            // Full component height; the constructor widens both rectangles over their bracket
            // strips.
            Rectangle orderBuyArea = new Rectangle(orderFieldBuyOffset, 0, WIDTH_ORDER_FIELD, size.height);
            Rectangle orderSellArea = new Rectangle(orderFieldSellOffset, 0, WIDTH_ORDER_FIELD, size.height);
            return new GridRenderInfo(size, steps,
                            priceFieldOffset, orderFieldBuyOffset, orderFieldSellOffset,
                            priceFieldWidth, historyWidth, numRows, offsY, cellHeight,
                            priceArea, orderBuyArea, orderSellArea,
                            baseFont);
        }

        private GridRenderInfo(Dimension size, Step[] steps,
                               int priceFieldOffset, int orderFieldBuyOffset, int orderFieldSellOffset,
                               int priceFieldWidth, int historyWidth, int numRows, int offsY, int cellHeight,
                               Rectangle priceArea, Rectangle orderBuyArea, Rectangle orderSellArea,
                               Font baseFont) {
            this.size = size;
            this.steps = steps;
            this.priceFieldOffset = priceFieldOffset;
            // Stored one pixel left of the computed value, while the bracket offsets below use the
            // unadjusted parameters. With the numbers above the buy field starts at 143, the sell
            // field at 248, the buy bracket strip at 144 - 12 - 1 = 131 and the sell bracket strip
            // at 249 + 40 - 1 = 288.
            this.orderFieldBuyOffset = orderFieldBuyOffset - 1;
            this.orderFieldSellOffset = orderFieldSellOffset - 1;
            this.priceFieldWidth = priceFieldWidth;
            this.historyWidth = historyWidth;
            this.numRows = numRows;
            this.offsY = offsY;
            this.cellHeight = cellHeight;
            this.priceArea = priceArea;
            this.orderBuyArea = orderBuyArea;
            this.orderSellArea = orderSellArea;
            bracketFieldBuyOffset = orderFieldBuyOffset - WIDTH_BRACKET_FIELD - 1;
            bracketFieldSellOffset = orderFieldSellOffset + WIDTH_ORDER_FIELD - 1;
            // orderBuyArea grows to the left over its bracket strip and orderSellArea to the right
            // over its own, so repaintDragArea and the refresher's rematch repaint cover the
            // brackets too.
            this.orderBuyArea.width += WIDTH_BRACKET_FIELD;
            this.orderBuyArea.x -= WIDTH_BRACKET_FIELD;
            this.orderSellArea.width += WIDTH_BRACKET_FIELD;
            // Bubble and flag fonts derive from the ladder font with lower bounds. Example: base
            // size 10 gives a bubble font of 10 (6 raised to the minimum) and a flag font of 12 (5
            // raised); base 30 gives 18 and 15.
            float newBubbleFontSize = baseFont.getSize() * 0.6f;
            if (newBubbleFontSize < 10F)
                newBubbleFontSize = 10F;
            float newFlagFontSize = baseFont.getSize() * 0.5f;
            if (newFlagFontSize < 12F)
                newFlagFontSize = 12F;
            this.ladderFont = baseFont;
            this.flagFont = baseFont.deriveFont(newFlagFontSize);
            this.bubbleFont = baseFont.deriveFont(newBubbleFontSize);
        }

        public int getCellHeight() {
            return cellHeight;
        }

        public int getPriceFieldWidth() {
            return priceFieldWidth;
        }
    }

    /**
     * The static part of the history image for one render info, plus the two volatile images
     * drawHistory draws into in turn. It depends only on history width, row count, cell height and
     * background colour, so the refresher keeps it across inits unless the price width changes or
     * a flush is requested.
     */
    private static class GridBackground {
        public final BufferedImage bufferedImage;
        public final float[] intervalPositions;
        public VolatileImage himg1;
        public VolatileImage himg2;

        public GridBackground(GraphicsConfiguration graphicsConfiguration, GridRenderInfo gri, Color background) {
            // Covers numRows + 2 rows, one image row per step, which is why paintComponent draws
            // it one cell above offsY.
            int historyHeight = (gri.numRows + 2) * gri.getCellHeight();
            this.bufferedImage = graphicsConfiguration.createCompatibleImage(gri.historyWidth, historyHeight);
            Graphics2D g = this.bufferedImage.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, this.bufferedImage.getWidth(), this.bufferedImage.getHeight());
            // Interval lines run from the right edge leftwards with a gap that starts at 8 pixels
            // and shrinks by 0.05 per line down to 2, so recent intervals get wide columns and old
            // ones narrow. Example with historyWidth 132: lines at 131, 123, 115.05, 107.15 and so
            // on.
            float add = 8f;
            float xp = gri.historyWidth - 1;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.GRAY);
            float[] tmpIntervalPositions = new float[gri.historyWidth - 1];
            int poffs = 0;
            while (true) {
                // The position is stored before the test, so the last entry is the first one at or
                // left of x = 0; n stored positions bound n - 1 columns, column i lying between
                // positions i + 1 and i.
                tmpIntervalPositions[poffs++] = xp;
                if (xp <= 0f)
                    break;
                Line2D l = new Line2D.Float(xp, 0, xp, historyHeight);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, add > 7.0 ? RenderingHints.VALUE_STROKE_NORMALIZE : RenderingHints.VALUE_STROKE_PURE);
                g.draw(l);
                xp -= add;
                if (add > 2f)
                    add -= 0.05f;
                else
                    add = 2;
            }
            // Trims the array to the positions actually written, since drawHistory takes its
            // length as the column count plus one.
            if (poffs != tmpIntervalPositions.length) {
                this.intervalPositions = new float[poffs];
                System.arraycopy(tmpIntervalPositions, 0, this.intervalPositions, 0, poffs);
            } else
                this.intervalPositions = tmpIntervalPositions;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
            // Horizontal lines at every row boundary of the numRows + 2 rows, drawn with
            // antialiasing off.
            for (int c = 0; c < gri.numRows + 2; c++) {
                Line2D l = new Line2D.Float(0, c * gri.getCellHeight(), gri.historyWidth, c * gri.getCellHeight());
                g.draw(l);
            }
            // Clears the rightmost WIDTH_EMPTY_COLUMN pixels again and frames them. Column 0,
            // between positions historyWidth - 9 and historyWidth - 1, falls into this strip;
            // drawHistory leaves the heat map out of it and only draws trade bubbles there.
            g.setColor(background);
            g.fillRect(gri.historyWidth - WIDTH_EMPTY_COLUMN, 0, WIDTH_EMPTY_COLUMN, (gri.numRows + 2) * gri.getCellHeight());
            g.setColor(Color.BLACK);
            g.drawLine(gri.historyWidth - WIDTH_EMPTY_COLUMN, 0, gri.historyWidth - WIDTH_EMPTY_COLUMN, (gri.numRows + 2) * gri.getCellHeight());
            g.drawLine(gri.historyWidth - 2, 0, gri.historyWidth - 2, (gri.numRows + 2) * gri.getCellHeight());
            g.setColor(Color.WHITE);
            g.drawLine(gri.historyWidth - WIDTH_EMPTY_COLUMN + 1, 0, gri.historyWidth - WIDTH_EMPTY_COLUMN + 1, (gri.numRows + 2) * gri.getCellHeight());
            // Both buffers match the background's size; drawHistory copies bufferedImage into one
            // of them before drawing the data on top.
            this.himg1 = graphicsConfiguration.createCompatibleVolatileImage(gri.historyWidth, historyHeight);
            this.himg2 = graphicsConfiguration.createCompatibleVolatileImage(gri.historyWidth, historyHeight);
        }

        /**
         * Releases all three images; the refresher calls it before dropping a background it
         * replaces.
         */
        public void flush() {
            this.bufferedImage.flush();
            this.himg1.flush();
            this.himg2.flush();
        }
    }

    /**
     * All data of one time slice: one GridCell per price seen, each with running averages of bid,
     * ask and last sizes and optional trade statistics. GridHistory.gridIntervals holds them
     * newest first.
     */
    private static class GridInterval {
        /**
         * Interval begin with milliseconds granularity
         */
        private long beginTime = QuoteNetHandler.getNetStatus().getServerTimeMillis();
        /**
         * Map with Price key longs (1.23456 * 100000) for accurate price -> cell mapping
         */
        Map<Long, GridCell> gridCellsByPrice = new ConcurrentHashMap<>();

        /**
         * Adds a size to the cell for price, creating the cell if needed, and returns that cell's
         * new average for the type.
         */
        public synchronized double add(double price, GridCell.Type tickType, int size) {
            return getTickForPrice(price).add(tickType, size);
        }

        /**
         * Looks the cell up by its rounded key and creates it on a miss; being synchronized, two
         * threads adding the same new price get one cell. Readers iterating without the lock rely
         * on the map being concurrent.
         */
        public synchronized GridCell getTickForPrice(double price) {
            Long priceObject = Math.round(price * DBL2LONG);
            GridCell gridCell = gridCellsByPrice.get(priceObject);
            if (gridCell == null) {
                gridCell = new GridCell(this, price);
                gridCellsByPrice.put(priceObject, gridCell);
            }
            return gridCell;
        }

        /**
         * A new, empty interval directly before this one; its initialiser first reads the server
         * time, which is then replaced. Example: beginTime 100000 gives a previous interval
         * covering [90000, 100000).
         */
        public GridInterval createPrevious() {
            GridInterval n = new GridInterval();
            n.beginTime = this.beginTime - GRID_PERIOD;
            return n;
        }

        /**
         * Largest average per type over all cells, indexed by Type ordinal; all zeros for an
         * interval without cells.
         */
        public double []getMaximumAverageSizes() {
            double[] maximumAverageSizes = new double[GridCell.Type.values().length];
            for (GridCell ht : gridCellsByPrice.values())
                for (GridCell.Type type : GridCell.Type.values())
                    maximumAverageSizes[type.ordinal()] = Math.max(maximumAverageSizes[type.ordinal()], ht.getAverageSize(type));
            return maximumAverageSizes;
        }

        /**
         * Rescales every cell's relative sizes against the given maxima; bid and ask share one
         * maximum.
         */
        public synchronized void relativise(double maxBidAskAverageSize, double maxLastAverageSize) {
            for (GridCell ht : gridCellsByPrice.values())
                ht.relativise(maxBidAskAverageSize, maxLastAverageSize);
        }

        /**
         * Lookup only: returns null for a price without data, so drawing never adds cells.
         */
        public synchronized GridCell histTickForPrice(double price) {
            Long k = Math.round(price * DBL2LONG);
            return gridCellsByPrice.get(k);
        }

        /**
         * Half-open test. Example: beginTime 90000 accepts 90000 and 99999 but not 100000, which
         * belongs to the next interval.
         */
        public boolean isTime(long t) {
            return t >= beginTime && t < beginTime + GRID_PERIOD;
        }

        /**
         * Clears the trade statistics of all cells; matchTradesToHistory calls this on every
         * interval before rebuilding them.
         */
        public synchronized void resetTrades() {
            for (GridCell ht : gridCellsByPrice.values())
                ht.resetTrades();
        }

        @Override
        public String toString() {
            return "GridHistory:"+new Date(beginTime);
        }
    }

    /**
     * Running average of the sizes of one type at one cell, and that average scaled to a colour
     * level.
     */
    private static class TickStats {
        private static final double NUM_HUES_DBL = (double) NUM_HUES;
        public double avgSize;
        public int relSize;
        public int cnt;

        public double add(int size) {
            // Incremental mean without keeping the samples. Example: avgSize 10 after cnt 2,
            // adding 40 gives (10 * 2 + 40) / 3 = 20 with cnt 3.
            avgSize = (avgSize * cnt + size) / (cnt + 1);
            cnt++;
            return avgSize;
        }

        /**
         * Maps the average onto 0 to NUM_HUES - 1 relative to maxSize, truncating. Example:
         * avgSize 20 and maxSize 80 give (int) (20 * 127 / 80) = 31. A maxSize of zero or less
         * leaves relSize as it was.
         */
        public void relativise(double maxSize) {
            if (maxSize > 0.0)
                relSize = (int)(avgSize * (NUM_HUES_DBL - 1) / maxSize);
        }
    }

    /**
     * One price in one interval. interval is null only for the placeholder cells
     * matchTradesToHistory creates for a position opened before the visible history.
     */
    private static class GridCell {
        public final GridInterval interval;
        public final double price;

        /**
         * Set only while own trades are matched: tradedHere is the signed sum of trade sizes in
         * this cell, stillOpen the position after the last of them, avgOpeningPrice the net cost
         * per open unit then, zeroCrossed whether one of them closed or flipped the position, and
         * profitHere the profit of those closings.
         */
        public static class TradeStats {
            public int tradedHere;
            public int stillOpen;
            public double avgOpeningPrice;
            public boolean zeroCrossed;
            public double profitHere;
        }

        /**
         * Ordinals index ticks, the maxima array of GridInterval and getTickStats.
         */
        public enum Type {
            LAST, BID, ASK
        }

        public final TickStats[] ticks = new TickStats[Type.values().length];
        /**
         * Null unless own trades fell into this cell; resetTrades sets it back to null.
         */
        public TradeStats tradeStats;

        public GridCell(GridInterval interval, double price) {
            this.interval = interval;
            this.price = price;
            for (int i = 0; i < ticks.length; i++)
                ticks[i] = new TickStats();
        }

        public void relativise(double maxBidAskAvgSize, double maxLastAvgSize) {
            getTickStats(Type.BID).relativise(maxBidAskAvgSize);
            getTickStats(Type.ASK).relativise(maxBidAskAvgSize);
            getTickStats(Type.LAST).relativise(maxLastAvgSize);
        }

        private TickStats getTickStats(Type type) {
            return ticks[type.ordinal()];
        }

        /**
         * Creates the trade statistics on first use and returns the same object afterwards.
         */
        public TradeStats ensureTradeStats() {
            if (tradeStats == null)
                return tradeStats = new TradeStats();
            else
                return tradeStats;
        }

        public double getAverageSize(Type type) {
            TickStats tickStats = getTickStats(type);
            return tickStats.avgSize;
        }

        public int getRelativeSize(Type type) {
            TickStats tickStats = getTickStats(type);
            return tickStats.relSize;
        }

        public double add(Type type, int size) {
            TickStats tickStats = getTickStats(type);
            return tickStats.add(size);
        }

        public void resetTrades() {
            tradeStats = null;
        }
    }

    /**
     * Everything collected for one ticker, account and range: the intervals, the maxima used for
     * colour scaling, the position path and the brackets. A new GridHistory starts empty, so
     * changing any of the three discards what was collected.
     */
    private static class GridHistory  {
        public final Ticker ticker;
        public final Account account;
        public final HistoryRange range;
        /**
         * Always gridIntervals.get(0); level-two and last updates add to it.
         */
        public GridInterval currentInterval;
        /**
         * Index 0 is the newest interval; beginNewInterval inserts at the front and
         * ensureIntervals appends older ones at the end. The list is never shortened.
         */
        public List<GridInterval> gridIntervals = new ArrayList<>();
        /**
         * Cells visited by the range's trades in time order, rebuilt by matchTradesToHistory;
         * drawHistory connects consecutive ones.
         */
        public List<GridCell> positionCells;
        /**
         * Replaced as a whole by rematchOpenOrders on the refresher thread and read by
         * paintComponent and the mouse code; the volatile field publishes the completed map.
         */
        private volatile Map<Order, Bracket> brackets = Collections.emptyMap();
        /**
         * These maxima only grow. Bid and ask share one so their colours compare with each other,
         * while last sizes are scaled separately.
         */
        private double maximumBidAskAverageSize;
        private double maximumLastAverageSize;

        public GridHistory(Ticker ticker, Account account, HistoryRange range) {
            this.ticker = ticker;
            this.account = account;
            this.range = range;
            beginNewInterval();
        }

        /**
         * Extends the list backwards in time from the oldest interval until it has intervalCount
         * entries, so every background column has an interval. Example: only a current interval
         * beginning at 100000 and a count of 4 add intervals starting at 90000, 80000 and 70000.
         */
        public void ensureIntervals(int intervalCount) {
            if (gridIntervals.size() < intervalCount) {
                GridInterval oldestHistory = currentInterval;
                if (gridIntervals.size() > 0)
                    oldestHistory = gridIntervals.get(gridIntervals.size() - 1);
                while (gridIntervals.size() < intervalCount) {
                    GridInterval nh = oldestHistory.createPrevious();
                    gridIntervals.add(nh);
                    oldestHistory = nh;
                }
            }
        }

        /**
         * Recomputes the relative sizes of every interval, the current one included, against the
         * present maxima.
         */
        public void rerelativise() {
            for (GridInterval interval : gridIntervals)
                for (GridCell ticks : interval.gridCellsByPrice.values())
                    ticks.relativise(maximumBidAskAverageSize, maximumLastAverageSize);
        }

        /**
         * Starts a new current interval seeded with the whole current book, so standing levels
         * show even if they never change during the interval, and then scales the interval just
         * finished: if any maximum grew, all intervals are rescaled, otherwise only the finished
         * one.
         */
        private synchronized void beginNewInterval() {
            GridInterval newInterval = new GridInterval();
            // Each book level is snapped to its nearest price step and added once.
            if (ticker != null) {
                Ticker.ExtendedL2Tick[] bids = ticker.getBidBook(account);
                Ticker.ExtendedL2Tick[] asks = ticker.getAskBook(account);
                if (bids != null) {
                    for (Ticker.ExtendedL2Tick bidTick : bids)
                        newInterval.add(nearestStep(bidTick.val, ticker.getInstrumentExchange()), GridCell.Type.BID, bidTick.size);
                }
                if (asks != null) {
                    for (Ticker.ExtendedL2Tick askTick : asks)
                        newInterval.add(nearestStep(askTick.val, ticker.getInstrumentExchange()), GridCell.Type.ASK, askTick.size);
                }
            }
            GridInterval oldInterval = currentInterval;
            currentInterval = newInterval;
            // The new interval goes in front, moving every older one a column further left when
            // drawn.
            gridIntervals.add(0, currentInterval);
            // There is no finished interval on the first call, made by the constructor.
            if (oldInterval != null) {
                double []maximumAverageSizes = oldInterval.getMaximumAverageSizes();
                boolean relativelyDirty = false;
                // found a new maximum?
                if (maximumAverageSizes[GridCell.Type.BID.ordinal()] > maximumBidAskAverageSize) {
                    // Bid and ask compete for the shared maximum; the ask test runs after the bid
                    // test may already have raised it.
                    maximumBidAskAverageSize = maximumAverageSizes[GridCell.Type.BID.ordinal()];
                    relativelyDirty = true;
                }
                if (maximumAverageSizes[GridCell.Type.ASK.ordinal()] > maximumBidAskAverageSize) {
                    maximumBidAskAverageSize = maximumAverageSizes[GridCell.Type.ASK.ordinal()];
                    relativelyDirty = true;
                }
                if (maximumAverageSizes[GridCell.Type.LAST.ordinal()] > maximumLastAverageSize) {
                    maximumLastAverageSize = maximumAverageSizes[GridCell.Type.LAST.ordinal()];
                    relativelyDirty = true;
                }
                // fix ALL to match the new maxima?
                if (relativelyDirty)
                    rerelativise();
                // relativise just this one
                else
                    oldInterval.relativise(maximumBidAskAverageSize, maximumLastAverageSize);
            }
        }

    }

    /**
     * One execution of a position order with a signed size, for replaying the position in time
     * order.
     */
    private static class TradeWrapper implements Comparable<TradeWrapper> {
        public final int size;
        public final long ts;
        public final double price;

        public TradeWrapper(Order o, OrderExec x) {
            this.ts = x.getChangedTime();
            // A sell is stored as a negative size, so the running position is simply the sum of
            // the sizes.
            this.size = o.getType() == Order.TYPE_SELL ? -x.getSize() : x.getSize();
            this.price=x.getPrice();
        }

        @Override
        public int compareTo(TradeWrapper tw) {
            // Orders by execution time only; since Collections.sort is stable, executions with
            // equal times keep the order in which they were collected.
            return ts < tw.ts ? -1 : ts > tw.ts ? 1 : 0;
        }
    }

    /**
     * One price row of the ladder. rematchOpenOrders fills its order lists and totals under the
     * step's own lock, and paintComponent and OrderAction read them under the same lock;
     * rematchLast sets lastSize.
     */
    public static class Step {
        public static final Step ABOVE = new Step(-1); // this is for the first step above the steps displayed
        public static final Step UNDER = new Step(-2); // this is for the first step under the steps displayed
        public final double price;
        /**
         * Size of the last trade if this step is at the last price, else 0; written by the
         * refresher and read while painting.
         */
        private volatile int lastSize;
        /**
         * Both start as the shared immutable empty list; addOrder swaps in a new ArrayList on the
         * first order, since the empty list cannot take elements.
         */
        private List<Order> buyOrders, sellOrders;
        /**
         * Sums of the open sizes of active orders only, split into limit and stop; a row can list
         * orders while all four totals are zero.
         */
        private int buySizeLimit = 0;
        private int sellSizeLimit = 0;
        private int buySizeStop =0;
        private int sellSizeStop = 0;

        public Step(double price) {
            this.price = price;
            resetOrders();
        }

        public synchronized void addOrder(Order o) {
            // An order counts as a stop when its stop mode is STOPMODE_STOP and it has a second
            // limit; the same test is used in getVisualOrderLimit and DraggingInfo.
            boolean isStop = o.getStopMode() == Order.STOPMODE_STOP && o.getCurrentLimit2() != 0.0;
            if (o.getType() == Order.TYPE_BUY) {
                // A list is either the immutable empty one or an ArrayList with at least one
                // element, so isEmpty here means it still has to be replaced.
                if (buyOrders.isEmpty()) buyOrders = new ArrayList<Order>(1);
                buyOrders.add(o);
                if (o.isActive()) {
                    if (isStop) buySizeStop += o.getCurrentOpenSize();
                    else buySizeLimit += o.getCurrentOpenSize();
                }
            } else {
                if (sellOrders.isEmpty()) sellOrders = new ArrayList<Order>(1);
                sellOrders.add(o);
                if (o.isActive()) {
                    if (isStop) sellSizeStop += o.getCurrentOpenSize();
                    else sellSizeLimit += o.getCurrentOpenSize();
                }
            }
        }

        /**
         * Back to the shared empty lists with zero totals; rematchOpenOrders calls this on every
         * step before adding the active orders again.
         */
        public synchronized void resetOrders() {
            buyOrders = Collections.emptyList();
            sellOrders = Collections.emptyList();
            buySizeLimit = 0;
            sellSizeLimit = 0;
            buySizeStop = 0;
            sellSizeStop = 0;
        }
    }

    /**
     * The single worker thread of this display, created in the constructor and interrupted by
     * cleanup.
     */
    private final Refresher refresher;
    // what we are dragging, null if we are not dragging
    private OrderAction dragAction;

    /**
     * Holds the unscaled style font and the font scaled for the current UI scale; getStyledFont
     * and propertyChangeHandler update it.
     */
    private final ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache(false);

    /**
     * Shared by all grid displays: on a scale change it rebuilds the scaled font from the cached
     * original and hands it to that display's refresher, which flushes the background if the font
     * differs.
     */
    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler() {
        @Override
        public void scaleFactorChanged(JComponent c, ScalableUISupport.ScaleCache scaleCache) {
            GridDisplay gridDisplay = (GridDisplay)c;
            scaleCache.scaledFont = ScalableUISupport.createScaledFont(scaleCache.originalFont, scaleCache.scaleFactor);
            gridDisplay.refresher.setFont(scaleCache.scaledFont);
        }
    };

    /**
     * Exact double comparison, so an order whose shown price is not exactly one of these step
     * prices lands on no row; null when nothing matches.
     */
    private static Step stepForPrice(Step[] steps, double price) {
        for (int c = 0; c < steps.length; c++) {
            if (price == steps[c].price) return steps[c];
        }
        // should never happen
        return null;
    }

    /**
     * Row of price relative to steps[0], counted in global price step indexes. Example: steps[0]
     * at global index 120 and price at 115 give 5. Prices outside the view give values below 0 or
     * past the end, which callers must range-check.
     */
    private static int stepIndexForPrice(Ticker ticker, Step[] steps, double price) {
        InstrumentExchange ie = ticker.getInstrumentExchange();
        return ie.getPriceStepIndex(steps[0].price) - ie.getPriceStepIndex(price);
    }

    // alternates the flag position between neighbouring price steps
    private static int getFlagAlternatingPosition(InstrumentExchange instrumentExchange,
                                                  double price,
                                                  int columnShift) {
        // Parity of the global step index shifted by columnShift: neighbouring rows alternate
        // between two flag columns 13 pixels apart, and ghost flags, with a shift of 1, take the
        // other column from a real flag on the same row.
        int globalStepIx = instrumentExchange.getPriceStepIndex(price) + columnShift;
        return globalStepIx % 2;
    }

    /**
     * Rectangle of the size flag at row stepIx, or null when there is nothing to show. Buy flags
     * start 2 pixels into the buy field and sell flags end near the far end of the sell field; the
     * alternate column moves either one 13 pixels towards the price column.
     */
    private static Rectangle makeFlagRect(
            GridRenderInfo gri,
            InstrumentExchange instrumentExchange,
            FontMetrics fm,
            int stepIx, double price, int limitSize,
            int stopSize,
            boolean isSell,
            int columnShift
    ) {
        if (limitSize <= 0 && stopSize <= 0) return null;
        if (gri == null || gri.steps == null) return null;
        int col = getFlagAlternatingPosition(instrumentExchange, price, columnShift);
        int w = fm.stringWidth(getSizeString(isSell, limitSize, stopSize));
        // Step stepIx is view row stepIx - 1, and the flag is centred in it. Example: offsY 2,
        // cell height 12, stepIx 3 and flag font height 14 give top = 2 + 24 + (12 - 14) / 2 = 25.
        int top = gri.offsY + (stepIx - 1) * gri.getCellHeight();
        int xoffs;
        if (isSell) {
            xoffs = gri.orderFieldSellOffset + 40 - w - 6 - 13 * col;
        } else {
            xoffs = gri.orderFieldBuyOffset + 13*col + 2;
        }
        int h = fm.getHeight();
        top += (gri.getCellHeight() - h) / 2;
        return new Rectangle(xoffs, top, w + 2, h);
    }

    // find out what step is under the pixel coordinate y
    private static int getStepForY(GridRenderInfo gri, int y) {
        // Returns the view row, one less than the step index callers then use. Example: offsY 2
        // and cell height 12 put y = 30 in row (30 - 3) / 12 = 2, i.e. steps[3]. Integer division
        // truncates toward zero, so the pixels just above row 0 also give 0.
        return (y - gri.offsY - 1) / gri.getCellHeight();
    }

    /**
     * Stop orders with a second limit are shown at that second limit, all others at their current
     * limit; the same rule picks the row an order sits on and the price a drag compares.
     */
    private static double getVisualOrderLimit(Order o) {
        if (o.getStopMode() == Order.STOPMODE_STOP && o.getCurrentLimit2() != 0.0) return o.getCurrentLimit2();
        else return o.getCurrentLimit();
    }

    /**
     * Only active orders of the history's instrument and account, filtered by side; nothing is
     * sent when there are none.
     */
    private static void cancelOwnOrders(PriceCheckSettings priceCheckSettings, OrderManager orderManager, GridHistory gridHistory, CancelButtonPanel.OrderType cancelType, String clientSource) {
        List<Order> oo = getOwnOrders(orderManager, gridHistory, cancelType);
        if (oo.size() > 0) {
            // if the confirmation mode is "never", cancel it immediately, otherwise ask what to do
            int confirm = priceCheckSettings.getGridLadderCheckSettings().gridViewWarn == PriceCheckSettings.ConfirmMode.NEVER ? 2 : 0;
            Order[] ownOrders = oo.toArray(new Order[oo.size()]);
            OrderFunction.cancelOrders(priceCheckSettings, ownOrders, confirm, false, clientSource);
        }
    }

    /**
     * Builds the flag text: a sign for the side, the limit size, and the stop size after a slash
     * when both exist. Examples: buy limit 5 with stop 3 gives "+5/3"; a sell stop of 2 alone
     * gives "-2".
     */
    private static String getSizeString(boolean isSell, int limitSize, int stopSize) {
        String s = isSell ? "-":"+";
        if (limitSize > 0) {
            s += limitSize;
            if (stopSize > 0) {
                s += "/";
            }
        }
        if (stopSize > 0) {
            s += stopSize;
        }
        return s;
    }

    /**
     * The last trade price snapped to a price step, or 0.0 without history or last trade; callers
     * treat 0 as unknown.
     */
    private static double getNearestLastTickerValue(GridHistory gridHistory) {
        if (gridHistory == null) return 0.0;
        HistTick lastTick = gridHistory.ticker.getLast();
        if (lastTick == null) return 0.0;
        return nearestStep(lastTick.val, gridHistory.ticker.getInstrumentExchange());
    }

    // puts the size of the last trade on the step at the last price and clears it on all others
    private static void rematchLast(GridHistory gridHistory, Step[] steps) {
        double lastPrice = getNearestLastTickerValue(gridHistory);
        HistTick lastTick = gridHistory.ticker.getLast();
        for (Step s : steps) {
            // Only the step whose price equals the snapped last price exactly gets the size; every
            // other step is reset to 0.
            s.lastSize = lastTick != null && s.price == lastPrice ? lastTick.size : 0;
        }
    }


    /**
     * Collects where the if-done legs of active orders would be placed, keyed by price, adding up
     * sizes that target the same price. Relative distances count from each order's shown price: a
     * buy's profit lies above and its stop below, a sell's the other way round. Example: a buy at
     * 100.0 with relative profit 2.0 and stop 1.5 gives entries at 102.0 and 98.5.
     */
    private static Map<Double, PseudoOrder> getPseudoIfDoneOrders(Order[] orders) {
        Map<Double, PseudoOrder> psOrdersLocal = new HashMap<>();
        if (orders != null) {
            for (Order o: orders) {
                if (o != null) {
                    if (o.isActive()) {
                        boolean isSell = false;
                        if (o.getType() == Order.TYPE_SELL) isSell = true; // else it is a buy order
                        double ifDoneProfit = o.getIfDoneProfit();
                        if (ifDoneProfit > 0.0) {
                            if (!o.isIfDoneProfitAbsolute()) {
                                // relative value
                                ifDoneProfit = getVisualOrderLimit(o) + (isSell ? -ifDoneProfit : ifDoneProfit);
                            }
                            Double key = ifDoneProfit;
                            // When a profit and a stop target land on the same price they share
                            // one entry, which keeps the isStopPart of whichever was entered
                            // first.
                            if (psOrdersLocal.containsKey(key)) {
                                PseudoOrder pso = psOrdersLocal.get(key);
                                pso.size += o.getCurrentSize();
                            } else {
                                psOrdersLocal.put(key, new PseudoOrder(o.getCurrentSize(), false));
                            }
                        }
                        double ifDoneStop = o.getIfDoneStop();
                        if (ifDoneStop > 0.0) {
                            if (!o.isIfDoneStopAbsolute()) {
                                // relative value
                                ifDoneStop = getVisualOrderLimit(o) + (isSell ? ifDoneStop : -ifDoneStop);
                            }
                            Double key = ifDoneStop;
                            if (psOrdersLocal.containsKey(key)) {
                                PseudoOrder pso = psOrdersLocal.get(key);
                                pso.size += o.getCurrentSize();
                            } else {
                                psOrdersLocal.put(key, new PseudoOrder(o.getCurrentSize(), true));
                            }
                        }
                    }
                }
            }
        }
        return psOrdersLocal;
    }

    /**
     * Size and kind of one if-done placeholder, drawn as a ghost flag or dragged along with its
     * parent.
     */
    private static class PseudoOrder {
        public int size;
        public final boolean isStopPart;

        public PseudoOrder(int size, boolean isStopPart) {
            this.size = size;
            this.isStopPart = isStopPart;
        }
    }

    /**
     * One flag taking part in a drag: the orders at one original price, that price, its vertical
     * distance deltaY in pixels from the grabbed flag (0 for the grabbed row), its side, and
     * whether it is an if-done placeholder without real orders.
     */
    private class DraggingInfo {
        public final boolean isSell;
        public final boolean isPseudo;
        public final double price;
        public final int deltaY;
        public int limitSize = 0;
        public int stopSize = 0;

        public List<Order> orders = new ArrayList<>();

        /**
         * order is null for placeholders, whose sizes come through addLimitSize or addStopSize
         * instead.
         */
        public DraggingInfo(Order order, double price, int deltaY, boolean isSell, boolean isPseudo) {
            if (order != null) addOrder(order);
            this.price = price; // original price
            this.deltaY = deltaY; // distance to actual mouse
            this.isSell = isSell;
            this.isPseudo = isPseudo;
        }

        public void addLimitSize(int size) {
            limitSize += size;
        }

        public void addStopSize(int size) {
            stopSize += size;
        }

        /**
         * The same limit/stop split as Step.addOrder, counting only the open sizes of active
         * orders.
         */
        private void addOrderSizes(Order o) {
            if (!o.isActive()) return;
            if (o.getStopMode() == Order.STOPMODE_STOP && o.getCurrentLimit2() != 0.0) {
                addStopSize(o.getCurrentOpenSize());
            } else {
                addLimitSize(o.getCurrentOpenSize());
            }
        }

        public void addOrder(Order o) {
            orders.add(o);
            addOrderSizes(o);
        }

        // drop orders that can no longer be modified
        public void checkOrders() {
            Iterator<Order> it = orders.iterator();
            boolean modified = false;
            while(it.hasNext()) {
                if (!it.next().isModifiable()) {
                    it.remove();
                    modified = true;
                }
            }
            if (modified) {
                // some orders have been removed,
                // so we recalculate our limit and stop sizes.
                stopSize = 0;
                limitSize = 0;
                for (Order o: orders) {
                    addOrderSizes(o);
                }
            }
        }

        /**
         * Draws this flag at the pointer and returns the point where cross lines attach: the left
         * edge for sell flags, the right edge for buy flags, at the flag's middle. Returns null
         * when no drag is running or nothing is left to draw.
         */
        public Point paint(Graphics2D g, GridRenderInfo gri) {
            if (dragAction == null) return null;
            checkOrders();
            // The flag follows the pointer freely, offset by deltaY so siblings and placeholders
            // keep their distance from the grabbed flag, while ly is the middle of the row the
            // drop would land on.
            int dragY = dragAction.dragY + deltaY;
            int dragStepIx = getStepForY(gri, dragY);
            int ly = gri.offsY + dragStepIx * gri.getCellHeight() + gri.getCellHeight() / 2;
            g.setPaint(Color.BLACK);
            g.setFont(gri.flagFont);
            FontMetrics fm = g.getFontMetrics();
            // Only the rectangle's x and size are used: its column comes from the original price,
            // and r.y is replaced below.
            Rectangle r = makeFlagRect(gri, gridHistory.ticker.getInstrumentExchange(), fm, dragStepIx, price, limitSize, stopSize, isSell, isPseudo ? 1 : 0);
            // just for safety
            if (r == null) {
                L.warning("makeFlagRect() returned null, but we should be dragging orders...");
                // Clearing dragAction ends the drag for the whole display, so the next mouse event
                // is routed by position again.
                dragAction = null;
                return null;
            }
            Composite oldComposite = g.getComposite();
            // Placeholders are drawn translucent at 0.55, like ghost flags.
            if (isPseudo) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
            }
            r.x += 2;
            // Only real flags get a line from the price column, at the row the drop would land on.
            if (!isPseudo) {
                if (isSell) {
                    g.drawLine(gri.priceFieldOffset + gri.getPriceFieldWidth(), ly, r.x, ly);
                } else {
                    g.drawLine(gri.priceFieldOffset, ly, r.x + r.width, ly);
                }
            }
            r.y = dragY - gri.getCellHeight() / 2;
            g.setPaint(Color.GRAY);
            // A grey copy 2 pixels down and right serves as a shadow under the flag.
            r.translate(2,2);
            g.fill(r);
            r.translate(-2,-2);
            if (isSell) {
                g.setPaint(Color.RED);
            } else {
                g.setPaint(Color.GREEN);
            }
            g.fill(r);
            g.setPaint(Color.BLACK);
            drawFlagBorder(g, r, fm, limitSize, stopSize, false);
            g.drawString(getSizeString(isSell, limitSize, stopSize), r.x + 2, r.y + fm.getAscent());
            g.setComposite(oldComposite);
            if (isSell) {
                return new Point(r.x, r.y + (gri.getCellHeight() / 2));
            } else {
                return new Point(r.x + r.width, r.y + (gri.getCellHeight() / 2));
            }
        }
    }

    /**
     * Joins the profit and stop legs of one if-done parent, drawn in the bracket strip of the
     * legs' side. y values are relative to offsY: yFrom 0 means from the top edge, yTo
     * Integer.MAX_VALUE to the bottom, and -1 in both means nothing to draw.
     */
    private static final class Bracket {
        // slot the bracket is painted in, -1 if not assigned
        private int slot;

        // pixel positions of the bracket
        private int xFrom;
        private int xToTop;
        private int xToBottom;
        private int yFrom;
        private int yTo;

        private boolean sell;

        private Order ifDone_profit;
        private Order ifDone_stop;
        // span between the profit and stop distances of the parent order
        private double span;

        public boolean isSell() {
            return sell;
        }

        /**
         * Sets the slot and the x offsets inside the bracket strip: the vertical line moves 3
         * pixels per slot (buy strip at 2, 5, 8; sell strip at 8, 5, 2), and each horizontal end
         * reaches into the order field up to the flag column of its leg's row, found by exact
         * price; a leg not found counts as row 0.
         */
        public void assignSlot(int slot, GridRenderInfo gri, InstrumentExchange instrumentExchange) {
            this.slot = slot;
            // calculate x-coordinates, y-coordinates are already set
            int row1 = 0, row2 = 0;
            for (int i = 0; i < gri.steps.length; i++) {
                if (gri.steps[i].price == ifDone_profit.getCurrentLimit()) row1 = i;
                if (gri.steps[i].price == ifDone_stop.getCurrentLimit2()) row2 = i;
            }
            int col1 = getFlagAlternatingPosition(instrumentExchange, gri.steps[row1].price, 0);
            int col2 = getFlagAlternatingPosition(instrumentExchange, gri.steps[row2].price, 0);
            // For a buy bracket the stop leg is the upper end and the profit leg the lower; for a
            // sell bracket the other way round.
            if (!sell) {
                xFrom = 2 + slot * 3;
                xToTop = 12 + 13 * col2 + 1;
                xToBottom = 12 + 13 * col1 + 1;
            } else {
                xFrom = 2 + (2 - slot) * 3;
                xToTop = -6 - 13 * col1;
                xToBottom = -6 - 13 * col2;
            }
        }

        public double getSpan() {
            return span;
        }

        public int getYFrom() {
            return yFrom;
        }

        public int getYTo() {
            return yTo;
        }

        // called to check if the coordinates would be fine for combining two brackets
        // into one, without caring about slots and/or x-coordinates
        public boolean hasSameRange(Bracket other) {
            return other.yFrom == yFrom && other.yTo == yTo && other.sell == sell;
        }

        /**
         * Builds a bracket only when parent has both a profit and a stop child that point back to
         * it, else null. The bracket belongs to the side opposite the parent, since its legs close
         * the parent's position.
         */
        public static Bracket getBracket(Order parent, GridRenderInfo gri) {
            if (parent == null) return null;
            Order profit_child = null;
            Order stop_child = null;
            for (Order child: parent.getIfDoneChildren()) {
                if (child.getIfDoneParent() == parent) {
                    if (child.getIfDoneLeg() == Order.IFDONE_LEG_PROFIT) {
                        profit_child = child;
                    }
                    if (child.getIfDoneLeg() == Order.IFDONE_LEG_STOP) {
                        stop_child = child;
                    }
                }
            }
            if (profit_child == null || stop_child == null) return null;
            Bracket b = new Bracket();
            b.sell = parent.getType() == Order.TYPE_BUY; // other way around as for the parent order
            b.ifDone_profit = profit_child;
            b.ifDone_stop = stop_child;
            // span combines the parent's profit and stop distances; drawBrackets sorts by it so
            // wider brackets get the earlier slots.
            b.span = Math.abs(parent.getIfDoneProfit() + parent.getIfDoneStop());
            int profit_ix = -1;
            int stop_ix = -1;
            for (int i = 0; i < gri.steps.length; i++) {
                // Legs are matched to rows with a tolerance of 0.00009 here, unlike the exact
                // comparisons elsewhere.
                if (Math.abs(gri.steps[i].price - b.ifDone_profit.getCurrentLimit()) < 0.00009) {
                    profit_ix = i;
                }
                if (Math.abs(gri.steps[i].price - b.ifDone_stop.getCurrentLimit2()) < 0.00009) {
                    stop_ix = i;
                }
            }
            if (profit_ix == -1) {
                if (b.sell && b.ifDone_profit.getCurrentLimit2() > gri.steps[0].price) {
                    b.yFrom = 0; // paint from top
                }
                if (!b.sell && b.ifDone_profit.getCurrentLimit2() < gri.steps[gri.steps.length - 1].price) {
                    b.yTo = gri.offsY + gri.numRows * gri.getCellHeight(); // paint from bottom
                }
            }

            if (stop_ix == -1) {
                if (!b.sell && b.ifDone_stop.getCurrentLimit2() > gri.steps[0].price) {
                    b.yFrom = 0; // paint from top
                }
                if (b.sell && b.ifDone_stop.getCurrentLimit2() < gri.steps[gri.steps.length - 1].price) {
                    b.yTo = gri.offsY + gri.numRows * gri.getCellHeight(); // paint from bottom
                }
            }
            // if both are set to -1 : bracket is not valid
            int from = b.sell ? profit_ix : stop_ix;
            // from is the upper leg's row and to the lower one's: profit above stop for a sell
            // bracket, stop above profit for a buy bracket.
            int to = b.sell ? stop_ix: profit_ix;
            // Neither leg on a step of this layout: both ends become -1, which paintTo skips.
            if (from < 0 && to < 0) {
                b.yFrom = -1;
                b.yTo = -1;
                return b;
            }
            if ((b.sell && profit_ix >= 0) || (!b.sell && stop_ix >= 0)) {
                // Step i is view row i - 1, so i * h - h / 2 is that row's middle relative to
                // offsY. Example: step 4 and cell height 12 give 42. A leg on step 0 gives a
                // negative value, clipped to the top edge.
                b.yFrom = from * gri.getCellHeight() - gri.getCellHeight() / 2;
                // set top visible clipping edge if it starts above
                if (b.yFrom < 0) b.yFrom = 0;
            } else {
                // The upper leg is off the layout, so the line starts at the top edge.
                b.yFrom = 0;
            }
            if ((b.sell && stop_ix >= 0) || (!b.sell && profit_ix >= 0)) {
                b.yTo = to * gri.getCellHeight() - gri.getCellHeight() / 2;
            } else {
                // The lower leg is off the layout: paintTo runs the line to the bottom and leaves
                // out the lower tick.
                b.yTo = Integer.MAX_VALUE;
            }
            // drawBrackets assigns the slot before painting; paintTo refuses to draw with -1.
            b.slot = -1; // not assigned to a slot
            return b;
        }

        /**
         * Draws the upper tick, the lower tick and the vertical line in colour c with the current
         * stroke; an end clipped to an edge gets no tick.
         */
        public void paintTo(Graphics2D g, Color c, GridRenderInfo gri) {
            if (slot == -1) {
                L.warning("Try to paint bracket that has not been assigned to a slot.");
                return;
            }
            // Skips brackets without visible legs and those with a negative x offset.
            if (yFrom < 0 || yTo < 0 || xFrom < 0) return;
            Color oldCol = g.getColor();
            g.setColor(c);

            int xOffset = sell ? gri.bracketFieldSellOffset : gri.bracketFieldBuyOffset;
            // y of the row below the last visible one, the bottom end for brackets running off the
            // layout.
            int yMax = (gri.numRows + 1) * gri.getCellHeight(); // just one beyond the last price step
            // yFrom 0 stands for the top edge and is not shifted by offsY; all other values are.
            int yF = yFrom == 0 ? 0 : gri.offsY + yFrom;
            int yT = yTo == Integer.MAX_VALUE ? yMax : gri.offsY + yTo;
            // |-----
            if (yF !=0) g.drawLine(xFrom + xOffset, yF , xToTop + xOffset, yF);
            // |____
            if (yT!= yMax) g.drawLine(xFrom + xOffset, yT , xToBottom + xOffset, yT);
            // |----|
            g.drawLine(xFrom + xOffset, yF, xFrom + xOffset, yT);
            g.setColor(oldCol);
        }
    }

    /**
     * Routes every mouse event to a GridAction: the running drag if there is one, otherwise a
     * fresh OrderAction for the order field cell under the pointer. When a drag starts the handler
     * adds itself as a motion listener, and removes itself when the drag ends.
     */
    private class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener
    {
        private void performAction(MouseEvent e)
        {
            GridAction ga;
            if (dragAction != null)
                ga = dragAction;
            else
                ga = getActionForXY(e.getX(), e.getY());
            // Pointer not over an order field: clears the hover flag so ghost flags disappear.
            if (ga == null)
            {
                if (orderInfo.setMouseOverSelectedOrders(false))
                    repaint();
                return;
            }
            // true from an OrderAction outside a drag starts one; false from the drag action ends
            // it. Other combinations change nothing.
            if (ga.perform(e))
            {
                if (dragAction == null && ga instanceof OrderAction)
                {
                    dragAction = (OrderAction)ga;
                    addMouseMotionListener(this);
                }
            }
            else
            {
                if (dragAction != null)
                {
                    removeMouseMotionListener(this);
                    dragAction = null;
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            performAction(e);
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            refresher.mouseEntered();
            performAction(e);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            setLastMouseOverOrderType(-1);
            refresher.mouseExited();
            performAction(e);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Click actions are matched against the modifiers held at press time, since the click
            // event arrives after the release.
            lastMousePressedModifierEx = e.getModifiersEx();
            performAction(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Takes focus on release so the key listener for paging and arrow scrolling gets the
            // keys.
            if (e.getSource() instanceof GridDisplay)
                ((GridDisplay)e.getSource()).grabFocus();
            performAction(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            // Only unit scrolling moves the ladder, and a positive rotation scrolls towards lower
            // prices. Example: scroll amount 3 with rotation 1 calls scroll(-3), moving the
            // desired centre three steps down.
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
            {
                int amt = e.getScrollAmount();
                if (e.getWheelRotation() > 0)
                    amt = -amt;
                refresher.scroll(amt);
            }
            performAction(e);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            performAction(e);
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Records whether the pointer is over the buy or sell field, which decides whether the
            // if-done options are greyed.
            setLastMouseOverOrderType(getOrderTypeForXY(e.getX(), e.getY()));
            performAction(e);
        }
    }

    /**
     * The order field cell of one step and side, with a snapshot of that step's orders taken when
     * the action is created. MouseHandler creates one per event outside a drag; the one created at
     * a left press on a row with orders becomes the drag action and handles every event until the
     * release.
     */
    private class OrderAction extends GridAction
    {
        /**
         * Last in-range pointer y during a drag; -1 until the press.
         */
        public int dragY;
        /**
         * Set from the Ctrl key at press: the sibling if-done legs of the grabbed orders are
         * dragged along.
         */
        private boolean dragPairs;
        /**
         * True when the step had a positive limit or stop total on this side; only then can a
         * press start a drag.
         */
        private boolean ordersExisting;

        public final double price;
        public final boolean isSell;
        private final Step startStep;
        private Order[] orders, siblingOrders;

        /**
         * Keyed by original price; built at press by calculateOrderDraggingInfo and drawn by
         * paintComponent through getOrderDraggingInfo.
         */
        private Map<Double, DraggingInfo> orderDraggingInfo;

        public OrderAction(Step s, boolean sell)
        {
            dragY = -1;
            dragPairs = false;
            ordersExisting = false;
            orderDraggingInfo = new HashMap<>();
            // Reads the totals and sorts the list under the step's lock, which rematchOpenOrders
            // also takes. The sort works in place on the step's own list, an ArrayList whenever a
            // total is positive, since totals only grow after addOrder has added the order.
            synchronized(s)
            {
                startStep = s;
                isSell = sell;
                price = s.price;
                if ((sell && s.sellSizeLimit > 0) ||
                    (!sell && s.buySizeLimit > 0) ||
                    (sell && s.sellSizeStop > 0) ||
                    (!sell && s.buySizeStop > 0))
                {
                    ordersExisting = true;
                    List<Order> orderList = sell ? s.sellOrders : s.buyOrders;
                    assert orderList.size() > 0;
                    // Highest order ID first; doReduceOrder works through the orders in this
                    // sequence.
                    Collections.sort(orderList, new Comparator<Order>() {

                        @Override
                        public int compare(Order o1, Order o2)
                        {
                            int id1 = o1.getID();
                            int id2 = o2.getID();
                            if (id1 < id2)
                                return 1;
                            if (id1 > id2)
                                return -1;
                            return 0;
                        }
                    });
                    orders = orderList.toArray(new Order[orderList.size()]);
                    findSiblingOrders();
                }
                else
                    orders = null;
            }
        }

        /**
         * Collects the other children of each order's if-done parent; an order without a parent
         * adds nothing.
         */
        private void findSiblingOrders()
        {
            List<Order> tempList = new ArrayList<>();
            if (orders == null)
                return;
            for (Order o : orders)
            {
                Order ifDoneParent = o.getIfDoneParent();
                if (ifDoneParent != null)
                    for (Order ifDoneSibling : ifDoneParent.getIfDoneChildren())
                        if (ifDoneSibling != o)
                            tempList.add(ifDoneSibling);
            }
            siblingOrders = tempList.toArray(new Order[tempList.size()]);
        }

        /**
         * Rebuilds the drag map: the grabbed orders at deltaY 0, with Ctrl also their sibling legs
         * at their distance in rows times the cell height, and placeholders, on the opposite side,
         * for the if-done legs the grabbed orders would create. Example: grabbed row at global
         * index 200, a sibling at 196 and cell height 12 give the sibling deltaY (200 - 196) * 12
         * = 48.
         */
        private void calculateOrderDraggingInfo()
        {
            GridRenderInfo gri = currentGridRenderInfo;
            orderDraggingInfo.clear();
            InstrumentExchange ie = gridHistory.ticker.getInstrumentExchange();
            int ix1 = ie.getPriceStepIndex(price);
            if (orders != null)
                for (Order o : orders)
                    if (o != null)
                        addOrderDraggingInfo(o, startStep.price, 0);
            if (dragPairs && siblingOrders != null)
                for (Order o : siblingOrders)
                    if (o != null)
                    {
                        double orderPrice = getVisualOrderLimit(o);
                        int ix2 = ie.getPriceStepIndex(orderPrice);
                        addOrderDraggingInfo(o, orderPrice, (ix1 - ix2) * gri.getCellHeight());
                    }

            // handle pseudo orders (if done placeholders)
            Map<Double, PseudoOrder> pseudoOrders = getPseudoIfDoneOrders(orders);
            if (pseudoOrders.size() > 0)
                for (Map.Entry<Double, PseudoOrder> entry : pseudoOrders.entrySet())
                {
                    double orderPrice = entry.getKey().doubleValue();
                    int ix2 = ie.getPriceStepIndex(orderPrice);
                    DraggingInfo di = new DraggingInfo(null, orderPrice, (ix1 - ix2) * gri.getCellHeight(), !isSell, true);
                    if (entry.getValue().isStopPart)
                        di.addStopSize(entry.getValue().size);
                    else
                        di.addLimitSize(entry.getValue().size);
                    orderDraggingInfo.put(entry.getKey(), di);
                }
        }

        /**
         * Orders at the same original price share one DraggingInfo, whose sizes add up.
         */
        private void addOrderDraggingInfo(Order o, double price, int deltaY)
        {
            Double mapPrice = Double.valueOf(price);
            if (orderDraggingInfo.containsKey(mapPrice))
            {
                DraggingInfo currentDI = orderDraggingInfo.get(mapPrice);
                currentDI.addOrder(o);
            }
            else
            {
                orderDraggingInfo.put(mapPrice,
                        new DraggingInfo(o, price, deltaY, isSell, false));
            }
        }

        public Map<Double, DraggingInfo> getOrderDraggingInfo()
        {
            return orderDraggingInfo;
        }

        /**
         * Applies the drop at the release position: each flag moves to the row under dragY,
         * siblings and placeholders shifted by their own deltaY in whole rows, and every order in
         * it gets the new price. Example: deltaY 48 and cell height 12 give deltaIx 4, so a drop
         * on global index 210 sends the sibling to 206.
         */
        private void drop(GridRenderInfo gri)
        {
            // checkOrders first drops orders that changed meanwhile; with none left nothing is
            // sent.
            if (isDragging() && checkOrders())
            {
                for (DraggingInfo di : orderDraggingInfo.values())
                {
                    int newStep = getStepForY(gri, dragY);
                    // getStepForY gives the view row, so + 1 picks the step shown there.
                    double newPrice = gri.steps[newStep + 1].price;
                    if (di.deltaY != 0)
                    {
                        int deltaIx = di.deltaY / gri.getCellHeight();
                        int globalNewStep = ticker.getInstrumentExchange().getPriceStepIndex(
                                gri.steps[newStep + 1].price);
                        newPrice = ticker.getInstrumentExchange().getPriceFromPriceStepIndex(
                                globalNewStep - deltaIx);
                    }
                    // Returns from drop as soon as one flag would keep its price, so no further
                    // flags are changed in that call.
                    if (newPrice == di.price)
                        return;
                    for (Order o : di.orders)
                        changeOrderPrice(o, newPrice);
                }
            }
            dragPairs = false;
        }

        /**
         * Moves one order to newPrice by kind: the stop leg of an if-done gets a new second limit
         * and keeps its limit; a plain limit order gets a new limit; a stop order with a limit
         * moves its trigger and keeps the gap between limit and trigger. Unmodifiable orders are
         * left alone.
         */
        private void changeOrderPrice(Order o, double newPrice)
        {
            if (!o.isModifiable())
                return;
            if (o.getIfDoneLeg() == Order.IFDONE_LEG_STOP)
            {
                OrderFunction.changeOrder(environment, null, o,
                        o.getCurrentSize(), o.getCurrentLimit(),
                        newPrice, 0.0, false, null, null, 2, "grid:ladder:drag");
            }
            else if (o.getStopMode() != Order.STOPMODE_STOP || o.getCurrentLimit2() == 0)
                OrderFunction.changeOrder(environment, null, o, o.getCurrentSize(), newPrice, 2, "grid:ladder:drag");
            else
            {
                // Example for the stop-limit case: limit 99.5 and trigger 100.0 give delta -0.5,
                // so a drag to 101.0 sends limit 100.5 with trigger 101.0. A current limit of 0
                // stays 0.
                double newLimit,
                        newLimit2 = newPrice;
                if (o.getCurrentLimit() == 0)
                    newLimit = 0;
                else
                {
                    newLimit = o.getCurrentLimit();
                    double oldLimit2 = o.getCurrentLimit2();
                    double delta = newLimit - oldLimit2;
                    newLimit = Utility.sanitisePrice(newLimit2 + delta);
                    // The shifted limit would be zero or negative: the limit is taken from
                    // getPriceStep(0.0, false), the trigger recomputed from it with the same gap,
                    // and nothing is sent if that leaves the trigger unchanged.
                    if (newLimit <= 0)
                    {
                        newLimit = gridHistory.ticker.getInstrumentExchange().getPriceStep(0.0, false);
                        newLimit2 = Utility.sanitisePrice(newLimit - delta);
                        if (newLimit2 == o.getCurrentLimit2())
                            return;
                    }
                }
                OrderFunction.changeOrder(environment, null, o, o.getCurrentSize(), newLimit,
                        newLimit2, 0.0, false, null, null, 2, "grid:ladder:drag");
            }
        }

        /**
         * Empties the drag map and reports whether there was anything in it; dragAction itself is
         * not cleared here.
         */
        public boolean abortDrag()
        {
            if (orderDraggingInfo.size() > 0)
            {
                orderDraggingInfo.clear();
                dragPairs = false;
                orderInfo.setMouseOverSelectedOrders(false);
                repaint();
                return true;
            }
            return false;
        }

        /**
         * Dispatches by event type. A click outside a drag runs the first configured click action
         * that matches; a left press on a row with orders starts a drag; drag events move it; a
         * left release drops it. The return value tells MouseHandler whether this action stays the
         * drag action.
         */
        @Override
        public boolean perform(MouseEvent e)
        {
            GridRenderInfo gri = currentGridRenderInfo;
            boolean shouldDrag = false,
                    isMouseOverSelectedOrders = false;
            if (e.getID() == MouseEvent.MOUSE_CLICKED)
            {
                if (!isDragging())
                {
                    // Any matched click action resets the temporary order size afterwards.
                    boolean resetTempOrderSizeAfterAction = true;
                    GridViewSettings gridViewSettings = environment.getViewSettings().getGridViewSettings();
                    // Actions are tested in this fixed order and the first match wins, so two
                    // actions configured with the same modifiers and click count resolve to the
                    // earlier one.
                    if (gridViewSettings.getAction("stopOrderAdd").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        if (gridHistory != null)
                            doStopOrder(gridHistory.ticker.getInstrumentExchange(), price, isSell, "grid:lddr:addStp");
                    }
                    else if (gridViewSettings.getAction("limitOrderAdd").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        if (gridHistory != null)
                            doOrder(gridHistory.ticker.getInstrumentExchange(), price, isSell, "grid:lddr:addLmt");
                    }
                    else if (gridViewSettings.getAction("limitOrderSub").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        doReduceOrder(orders, isSell, false, "grid:lddr:reducLmt");
                    }
                    else if (gridViewSettings.getAction("stopOrderSub").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        doReduceOrder(orders, isSell, true, "grid:lddr:reducStp");
                    }
                    else if (gridViewSettings.getAction("limitOrderSet").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        if (gridHistory != null)
                            doSetOrder(gridHistory.ticker.getInstrumentExchange(), price, orders, isSell, false, "grid:lddr:setLmt");
                    }
                    else if (gridViewSettings.getAction("stopOrderSet").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        if (gridHistory != null)
                            doSetOrder(gridHistory.ticker.getInstrumentExchange(), price, orders, isSell, true, "grid:lddr:setStp");
                    }
                    else if (gridViewSettings.getAction("allOrderCancel").shouldPerform(
                            lastMousePressedModifierEx, e.getClickCount()))
                    {
                        OrderFunction.cancelOrders(environment.getPriceCheckSettings(), orders, 2, false, "grid:lddr:cnclAll");
                    }
                    else
                        resetTempOrderSizeAfterAction = false;
                    if (resetTempOrderSizeAfterAction)
                        sizeAndOptionsPanel.setTempSize(0);
                }
            }
            else if (e.getID() == MouseEvent.MOUSE_DRAGGED)
            {
                if (isDragging())
                {
                    // Keeps dragging only while checkOrders finds orders left on the start row.
                    shouldDrag = checkOrders();
                    if (shouldDrag)
                    {
                        setDragY(e.getY());
                        repaintDragArea(gri);
                    }
                }
                // The hover state is refreshed on every press, drag and move.
                if (setSelectedOrders(gri))
                    isMouseOverSelectedOrders = true;
            }
            else if (e.getID() == MouseEvent.MOUSE_MOVED)
            {
                if (setSelectedOrders(gri))
                    isMouseOverSelectedOrders = true;
            }
            else if (e.getID() == MouseEvent.MOUSE_RELEASED)
            {
                // Only the left button drops; the release leaves shouldDrag false, which ends the
                // drag in MouseHandler.
                if (isDragging() && e.getButton() == MouseEvent.BUTTON1)
                    drop(gri);
                repaint();
            }
            else if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                if (e.getButton() == MouseEvent.BUTTON1 && ordersExisting)
                {
                    setDragY(e.getY());
                    dragPairs = e.isControlDown();
                    // The drag map is built once here and kept for the whole drag; later only its
                    // orders are filtered.
                    calculateOrderDraggingInfo();
                    shouldDrag = true;
                }
                if (setSelectedOrders(gri))
                    isMouseOverSelectedOrders = true;
            }
            else
                shouldDrag = isDragging();
            // && binds tighter than ||: the order areas are repainted when a drag ends or when the
            // hover flag changes, and while a drag is ending the hover flag is not updated in this
            // call, since || skips its second operand.
            if (!shouldDrag && isDragging()
                || orderInfo.setMouseOverSelectedOrders(isMouseOverSelectedOrders))
                repaintDragArea(gri);
            return shouldDrag;
        }

        private void setDragY(int y)
        {
            // Positions outside the component are ignored, so the flag stays at the last position
            // inside it.
            if (y <= getHeight() && y >= 0)
                dragY = y;
        }

        /**
         * Shows this row's orders in the info panel and collects into selectedBrackets the if-done
         * parents, with a bracket, of the row's orders on this side; the list is cleared only when
         * the row has orders on this side. Returns whether orders were shown, which drives the
         * hover flag and with it the ghost flags.
         */
        private boolean setSelectedOrders(GridRenderInfo gri)
        {
            boolean doRedraw = false;
            boolean ordersSelected = false;
            if (orders != null)
            {
                orderInfo.setOrders(orders, isSell);
                ordersSelected = true;
                doRedraw = true;
            }
            Step s = stepForPrice(gri.steps, price);
            if (s != null)
            {
                Iterator<Order> it;
                if (!isSell)
                    it = s.buyOrders.iterator();
                else
                    it = s.sellOrders.iterator();
                if (it.hasNext())
                    selectedBrackets.clear();
                while (it.hasNext())
                {
                    Order o = it.next();
                    if (o.getIfDoneParent() != null &&
                        gridHistory != null &&
                        gridHistory.brackets.containsKey(o.getIfDoneParent()))
                        selectedBrackets.add(o.getIfDoneParent());
                }
                if (selectedBrackets.size() > 0)
                    doRedraw = true;
            }
            if (doRedraw)
                refresher.redraw();
            return ordersSelected;
        }

        /**
         * Keeps only orders still modifiable and still shown at this row's price, compacting the
         * array. Returns false and sets orders to null when none remain, which ends a running
         * drag.
         */
        private boolean checkOrders()
        {
            if (orders == null)
                return false;
            int newOrderCount = 0;
            for (int ix = 0; ix < orders.length; ix++)
            {
                Order o = orders[ix];
                if (o.isModifiable() && getVisualOrderLimit(o) == price)
                    newOrderCount++;
                else
                    orders[ix] = null;
            }
            if (newOrderCount == 0)
            {
                orders = null;
                return false;
            }
            if (newOrderCount != orders.length)
            {
                Order[] newOrders = new Order[newOrderCount];
                int newOrdersIx = 0;
                for (Order o : orders)
                    if (o != null)
                        newOrders[newOrdersIx++] = o;
                orders = newOrders;
            }
            checkSiblingOrders();
            return true;
        }

        /**
         * Filters siblingOrders with the same test against this row's price and the same null and
         * compaction rules; checkOrders does not use its result.
         */
        private boolean checkSiblingOrders()
        {
            if (siblingOrders == null)
                return false;
            int newOrderCount = 0;
            for (int ix = 0; ix < siblingOrders.length; ix++)
            {
                Order o = siblingOrders[ix];
                if (o.isModifiable() && getVisualOrderLimit(o) == price)
                    newOrderCount++;
                else
                    siblingOrders[ix] = null;
            }
            if (newOrderCount == 0)
            {
                siblingOrders = null;
                return false;
            }
            if (newOrderCount != siblingOrders.length)
            {
                Order[] newOrders = new Order[newOrderCount];
                int newOrdersIx = 0;
                for (Order o : siblingOrders)
                    if (o != null)
                        newOrders[newOrdersIx++] = o;
                siblingOrders = newOrders;
            }
            return true;
        }

        private boolean isDragging()
        {
            return dragAction == this;
        }

        /**
         * Both areas include their bracket strips, so flags and brackets repaint together.
         */
        private void repaintDragArea(GridRenderInfo gri)
        {
            repaint(gri.orderBuyArea);
            repaint(gri.orderSellArea);
        }
    }

    /**
     * Fetches the graphics configuration on the event dispatch thread, blocking the calling thread if needed.
     */
    private class GraphicsConfigurationGetter implements Runnable {

        private volatile GraphicsConfiguration gc;

        @Override
        public void run() {
            gc = GridDisplay.this.getGraphicsConfiguration();
        }

        /**
         * On the Swing thread the configuration is read directly, since invokeAndWait throws an
         * Error when called from the event dispatch thread. Otherwise the caller blocks until the
         * Swing thread has read it; the result can be null, and the refresher then skips drawing
         * for that round.
         */
        public GraphicsConfiguration get() throws InterruptedException {
            if (EventQueue.isDispatchThread()) {
                return GridDisplay.this.getGraphicsConfiguration();
            } else {
                // Reset so a failed run does not return a value from an earlier call.
                gc = null;
                try {
                    SwingUtilities.invokeAndWait(this);
                } catch (InvocationTargetException e) {
                    L.log(Level.WARNING, "Exception getting GraphicsConfiguration", e);
                }
                return gc;
            }
        }

    }

    /**
     * Size picker and order options; its temporary size is reset after click actions and set from
     * typed digits.
     */
    private final QuickSizePicker sizeAndOptionsPanel;
    /**
     * Shows the orders of the row under the pointer and holds the hover flag paintComponent reads.
     */
    private final OrderInfoPanel orderInfo = new OrderInfoPanel();
    private final XTPEnvironment environment;
    /**
     * Written only in GRISyncer.run on the Swing thread; painting, mouse and key code read it
     * there, and the refresher compares its price width against it.
     */
    private GridRenderInfo currentGridRenderInfo;
    /**
     * If-done parents whose brackets and flags are drawn bold; filled by setSelectedOrders.
     */
    private List<Order> selectedBrackets = new ArrayList<Order>();
    /**
     * Extended modifiers of the last press, matched against the configured click actions.
     */
    private int lastMousePressedModifierEx = -1;
    private final GraphicsConfigurationGetter graphicsConfigurationGetter = new GraphicsConfigurationGetter();
    /**
     * Compact level-two view for the control panel; it performs orders through this display and is
     * repainted on level-two changes.
     */
    private CompactLevelTwo l2v = new CompactLevelTwo(this);

    /**
     * One worker thread per display. Setters, callable from any thread, set request flags under
     * the refresher's monitor and notify it; run waits for a request or the next deadline, copies
     * and clears the flags under the lock and works outside it. It keeps three deadlines: the next
     * interval, the delayed ticker refresh and the next scroll step.
     */
    private class Refresher extends Thread {
        /**
         * 10 seconds per interval, 175 ms between a ticker change and its repaint, and 40 ms per
         * scroll step.
         */
        private static final long MOVE_INTERVAL_NANOS = 10L * 1000 * 1000 * 1000;
        private static final long REFRESH_INTERVAL_NANOS = 175 * 1000 * 1000;
        private static final long SCROLL_INTERVAL_NANOS = 40 * 1000 * 1000;
        private final OrderManager orderManager;

        // Hands a newly built GridRenderInfo over to the Swing thread, coalescing pending updates
        private class GRISyncer implements Runnable {
            /**
             * Newest info not yet taken by the Swing thread; null means no run is pending.
             */
            private GridRenderInfo gridRenderInfo;
            private boolean revalidate;

            /**
             * Runs on the Swing thread: publishes the newest info, clears the pending slot so the
             * next syncGRI schedules again, revalidates if any sync asked for it, and repaints.
             */
            @Override
            public synchronized void run() {
                currentGridRenderInfo = gridRenderInfo;
                gridRenderInfo = null;
                if (revalidate) {
                    revalidate();
                    revalidate = false;
                }
                repaint();
            }

            /**
             * While a run is pending only the info is replaced, so several syncs before the Swing
             * thread gets to them cost one invokeLater and the last one wins; a revalidate request
             * sticks until that run.
             */
            public synchronized void syncGRI(final GridRenderInfo gri, final boolean revalidate) {
                if (revalidate) {
                    this.revalidate = true;
                }
                if (gridRenderInfo != null) {
                    gridRenderInfo = gri;
                } else {
                    gridRenderInfo = gri;
                    SwingUtilities.invokeLater(this);
                }
            }
        }

        private GRISyncer griSyncer = new GRISyncer();

        /**
         * The refresher's own reference, set through setGridHistory and copied under the lock each
         * round.
         */
        private GridHistory gridHistory;
        /**
         * Orders of the range position whose executions are replayed; reset to null when the
         * history changes.
         */
        private Collection<Order> positionOrders;

        /**
         * While null, each drawing round asks GraphicsConfigurationGetter instead.
         */
        private GraphicsConfiguration graphicsConfiguration;
        private Dimension size;
        private Font baseFont;

        /**
         * Whether the pointer is over the display; autoscroll to the last price waits while it is.
         */
        private boolean mouseWithin;
        private boolean lastSizeVisible;
        /**
         * Lets setAutoscroll act at once with the pointer over the display: the next round treats
         * the pointer as outside.
         */
        private boolean ignoreMouseWithinForOneRun = false;
        /**
         * Target centre of the scroll animation, set by recentres, scrolling and autoscroll; -1
         * until the first recentre.
         */
        private double desiredCentre = -1.0;
        /**
         * Ticker change bits collected since the last processed refresh.
         */
        private int changeMask;

        /**
         * Request flags; run copies and clears all of them together under the lock.
         */
        private boolean shouldFlushBackground;
        private boolean shouldRecentre, shouldRecentreSmooth;
        private boolean shouldInit, shouldRedraw, shouldEnsureLastVisible, shouldRematchOrders;

        /**
         * Automatic recentring on the last price; paging and arrow keys switch it off, the popup
         * menu item or recentreAndMark switch it on.
         */
        private boolean autoscroll = true;

        public Refresher(final OrderManager orderManager) {
            super("Grid-Refresher");
            this.orderManager = orderManager;
            // The font is set before the thread is handed to Utility.startThread, so the first
            // round already has one; no style is set yet at this point, so getStyledFont returns
            // the scaled default font.
            setFont(getStyledFont());
            Utility.startThread(this);
        }

        /**
         * Trades are replayed from these orders on the next redraw.
         */
        public synchronized void setPositionOrders(final Collection<Order> positionOrders) {
            this.positionOrders = positionOrders;
            shouldRedraw = true;
            notify();
        }

        public synchronized void orderBookChanged(final Order o) {
            // A change with executed size also redraws the history, where trades are shown; every
            // change rematches orders to rows.
            if (o.getExecutedSize() > 0) {
                shouldRedraw = true;
            }
            shouldRematchOrders = true;
            notify();
        }

        /**
         * Forces a background rebuild for the new configuration.
         */
        public synchronized void setGraphicsConfiguration(final GraphicsConfiguration graphicsConfiguration) {
            this.graphicsConfiguration = graphicsConfiguration;
            flushBuffers();
        }

        public synchronized void flushBuffers() {
            shouldFlushBackground = true;
            notify();
        }

        public synchronized void setSize(final Dimension size) {
            // An unchanged size is ignored; a new one throws away the background and forces a full
            // init.
            if (this.size == null || !this.size.equals(size)) {
                this.size = size;
                shouldFlushBackground = true;
                notify();
            }
        }

        public synchronized void setFont(final Font baseFont) {
            // As in setSize, only a different font rebuilds the background.
            if (this.baseFont == null || !this.baseFont.equals(baseFont)) {
                this.baseFont = baseFont;
                shouldFlushBackground = true;
                notify();
            }
        }

        public synchronized void setLastSizeVisible(final boolean lastSizeVisible) {
            this.lastSizeVisible = lastSizeVisible;
            // The price column width depends on the last-size text, so a new render info is
            // needed.
            shouldInit = true;
            notify();
        }

        public synchronized void mouseEntered() {
            mouseWithin = true;
            notify();
        }

        public synchronized void mouseExited() {
            mouseWithin = false;
            // When the pointer leaves, autoscroll may bring the last price back into view.
            shouldEnsureLastVisible = true;
            notify();
        }

        /**
         * Starts over for the new history: pending init and redraw requests and collected ticker
         * changes are dropped, and a recentre is requested whenever there is a history.
         */
        public synchronized void setGridHistory(final GridHistory gridHistory) {
            this.gridHistory = gridHistory;
            positionOrders = null;
            shouldRecentre = gridHistory != null;
            shouldInit = shouldRedraw = false;
            changeMask = 0;
            notify();
        }

        /**
         * Moves the desired centre by delta steps, positive towards the top of the ladder, never
         * below one price step above zero; the run loop animates towards it. Example: centre
         * 100.0, step 0.25 and delta -3 give 99.25.
         */
        public synchronized void scroll(final int delta) {
            if (gridHistory == null) {
                return;
            }
            final InstrumentExchange ie = gridHistory.ticker.getInstrumentExchange();
            desiredCentre = ie.addPriceSteps(desiredCentre, delta);
            desiredCentre = Math.max(ie.addPriceSteps(0.0, 1), desiredCentre);
            notify();
        }

        public synchronized void queueChange(final int what) {
            // Bits accumulate until the next processed refresh.
            changeMask |= what;
            notify();
        }

        public synchronized void recentre() {
            shouldRecentre = true;
            notify();
        }

        public synchronized void redraw() {
            shouldRedraw = true;
            notify();
        }

        public synchronized void setAutoscroll(final boolean autoscroll) {
            this.autoscroll = autoscroll;
            if (autoscroll) {
                // Switching autoscroll on recentres smoothly on the last price at once, treating
                // the pointer as outside for one round; switching it off requests nothing.
                shouldRecentreSmooth = ignoreMouseWithinForOneRun = shouldEnsureLastVisible = shouldRedraw = true;
                notify();
            }
        }

        public boolean getAutoScroll() {
            return autoscroll;
        }

        @Override
        public void run() {
            try {
                // Loop-local state owned by this thread: layout, background, centre and the three
                // deadlines, Long.MAX_VALUE meaning not scheduled.
                GridRenderInfo gridRenderInfo = null;
                GridBackground gridBackground = null;
                double centrePrice = 0.0;
                long nextGridIntervalStartNanos = Long.MAX_VALUE, nextRefreshNanos = Long.MAX_VALUE, nextScrollNanos
                        = Long.MAX_VALUE;
                while (!isInterrupted()) {
                    boolean doRecentre, doRecentreSmooth, doInit, doRedraw, doEnsureLastVisible, doRematchOrders,
                            doFlushBackground;
                    final GridHistory currentGridHistory;
                    final GraphicsConfiguration currentGraphicsConfiguration;
                    final Dimension currentSize;
                    final Font currentBaseFont;
                    final boolean currentMouseWithin;
                    final boolean currentLastSizeVisible;
                    synchronized (this) {
                        // Sleeps until the earliest deadline, rounded up to whole milliseconds and
                        // at least 10 ms, or indefinitely without one; any setter's notify wakes
                        // it earlier. Example: a deadline 37.5 ms ahead gives wait(38).
                        final long minNext = Math.min(nextScrollNanos, Math.min(nextGridIntervalStartNanos,
                                                                                nextRefreshNanos));
                        if (minNext == Long.MAX_VALUE) {
                            L.fine("Waiting forever");
                            wait();
                        } else {
                            final long now = System.nanoTime();
                            final long delay = Math.max(10L, (minNext - now) / 1000000L + 1L);
                            if (L.isLoggable(Level.FINE)) {
                                L.fine("Waiting for: " + delay);
                            }
                            wait(delay);
                        }
                        // Everything the round needs is copied together with the flags under one
                        // lock, so a round works on a consistent set.
                        currentGridHistory = gridHistory;
                        currentGraphicsConfiguration = graphicsConfiguration;
                        currentSize = size;
                        currentBaseFont = baseFont;
                        if (!ignoreMouseWithinForOneRun) {
                            currentMouseWithin = mouseWithin;
                        } else {
                            currentMouseWithin = false;
                            ignoreMouseWithinForOneRun = false;
                        }
                        currentLastSizeVisible = lastSizeVisible;
                        doRecentre = shouldRecentre;
                        doRecentreSmooth = shouldRecentreSmooth;
                        doInit = shouldInit;
                        doRedraw = shouldRedraw;
                        doEnsureLastVisible = shouldEnsureLastVisible;
                        doRematchOrders = shouldRematchOrders;
                        doFlushBackground = shouldFlushBackground;
                        shouldRecentre = false;
                        shouldRecentreSmooth = false;
                        shouldInit = false;
                        shouldRedraw = false;
                        shouldEnsureLastVisible = false;
                        shouldRematchOrders = false;
                        shouldFlushBackground = false;
                    }
                    // Without a history the round only repaints, which leaves the component empty,
                    // and drops all deadlines.
                    if (currentGridHistory == null) {
                        nextGridIntervalStartNanos = Long.MAX_VALUE;
                        nextRefreshNanos = Long.MAX_VALUE;
                        nextScrollNanos = Long.MAX_VALUE;
                        repaint();
                        continue;
                    }

                    // A dropped background forces a full init, which builds the next one.
                    if (doFlushBackground) {
                        if (L.isLoggable(Level.FINE)) {
                            L.fine("Flushing background, size=" + currentSize);
                        }
                        if (gridBackground != null) {
                            gridBackground.flush();
                        }
                        gridBackground = null;
                        doInit = true;
                    }

                    long now = System.nanoTime();
                    // The first round and then every 10 seconds of the refresher's own clock start
                    // a new interval, which also calls for a history redraw.
                    if (nextGridIntervalStartNanos == Long.MAX_VALUE || now >= nextGridIntervalStartNanos) {
                        L.fine("Starting next interval");
                        currentGridHistory.beginNewInterval();
                        nextGridIntervalStartNanos = now + MOVE_INTERVAL_NANOS;
                        doRedraw = true;
                    }

                    // Ticker changes are coalesced: the first round after a change schedules the
                    // refresh 175 ms later, and changes until then are merged into it. Example:
                    // changes at 0, 50 and 120 ms are processed together at about 175 ms.
                    if (nextRefreshNanos == Long.MAX_VALUE) {
                        L.fine("Delaying processing of Ticker update");
                        synchronized (this) {
                            if (changeMask != 0) {
                                nextRefreshNanos = now + REFRESH_INTERVAL_NANOS;
                            }
                        }
                    } else if (now >= nextRefreshNanos) {
                        L.fine("Processing Ticker update");
                        final int currentChangeMask;
                        synchronized (this) {
                            currentChangeMask = changeMask;
                            changeMask = 0;
                        }
                        // A level-two bid or ask change repaints the level-two view, and a change
                        // of the last price rematches the last row and asks for the last price to
                        // be kept visible. Other bits only cause the price area to be
                        // repainted.
                        if ((currentChangeMask & (TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK)) != 0) {
                            l2v.repaint();
                        }
                        if (gridRenderInfo != null) {
                            if ((currentChangeMask & TICKERCHANGED_LAST) != 0) {
                                rematchLast(currentGridHistory, gridRenderInfo.steps);
                                doEnsureLastVisible = true;
                            }
                            repaint(gridRenderInfo.priceArea);
                        }
                        nextRefreshNanos = Long.MAX_VALUE;
                    }

                    // A full recentre on the middle of bid and ask, or else on the last price;
                    // without either the request is kept and the round ends without drawing, to be
                    // retried at the next wake-up.
                    if (doRecentre) {
                        final double centre = GridDisplay.getDefaultCentre(currentGridHistory.ticker,
                                                                           currentGridHistory.account);
                        if (centre == 0.0) {
                            L.fine("Recentering: Not enough information in Ticker");
                            synchronized (this) {
                                shouldRecentre = true;
                            }
                            continue;
                        }
                        if (L.isLoggable(Level.FINE)) {
                            L.fine("Recentering: " + centre);
                        }
                        centrePrice = centre;
                        doInit = true;
                        synchronized (this) {
                            desiredCentre = centre;
                        }
                    } else {
                        // Autoscroll moves only on a smooth recentre request, or when the last
                        // price changed with the pointer outside and autoscroll on; in the latter
                        // case only if the last price lies outside steps[1] to the last step.
                        if ((doRecentreSmooth || (autoscroll && doEnsureLastVisible && !currentMouseWithin))) {
                            final Step[] steps;
                            if (gridRenderInfo != null && (steps = gridRenderInfo.steps).length > 2) {
                                final double lastVal = getNearestLastTickerValue(currentGridHistory);
                                if (lastVal > 0
                                    && (doRecentreSmooth || lastVal > steps[1].price
                                        || lastVal < steps[steps.length - 1].price)) {
                                    desiredCentre = lastVal;
                                }
                            }
                        }
                        synchronized (this) {
                            if (desiredCentre != centrePrice) {
                                if (L.isLoggable(Level.FINE)) {
                                    L.fine("Recentering: old=" + centrePrice + ", desired=" + desiredCentre);
                                }
                                // Move halfway towards the desired centre on each scroll step
                                final InstrumentExchange ie = currentGridHistory.ticker.getInstrumentExchange();
                                final int centreGlobalStepIx = ie.getPriceStepIndex(centrePrice);
                                final int desiredCentreGlobalStepIx = ie.getPriceStepIndex(desiredCentre);
                                // Integer division truncates toward zero, so the last step reaches
                                // the target exactly. Example: from global index 100 towards 120
                                // the centre goes to 110, 115, 118, 119 and 120, one step every 40
                                // ms.
                                final int nextCentreGlobalStepIx = desiredCentreGlobalStepIx +
                                                                   (centreGlobalStepIx - desiredCentreGlobalStepIx) / 2;
                                final double newCentre = ie.getPriceFromPriceStepIndex(nextCentreGlobalStepIx);

                                centrePrice = newCentre;
                                doInit = true;
                                // Distance left: the next step is due 40 ms from now.
                                if (desiredCentre != centrePrice) {
                                    nextScrollNanos = now + SCROLL_INTERVAL_NANOS;
                                } else {
                                    nextScrollNanos = Long.MAX_VALUE;
                                }
                            }
                        }
                    }

                    // Without a usable size nothing is drawn in this round.
                    if (currentSize == null || currentSize.width == 0) {
                        L.fine("Not rendering; currentSize=" + currentSize);
                        continue;
                    }

                    // Cheaper paths while the layout stays: rematching only moves orders between
                    // rows and repaints the order areas, redraw only redraws the history. Without
                    // any render info yet both fall back to a full init.
                    if (!doInit) {
                        if (doRematchOrders) {
                            if (gridRenderInfo == null) {
                                doInit = true;
                            } else {
                                L.fine("Rematching orders");
                                rematchOpenOrders(orderManager, currentGridHistory, gridRenderInfo);
                                // A redraw repaints everything anyway.
                                if (!doRedraw) {
                                    repaint(gridRenderInfo.orderBuyArea);
                                    repaint(gridRenderInfo.orderSellArea);
                                }
                            }
                        }
                        if (doRedraw) {
                            if (gridRenderInfo == null) {
                                doInit = true;
                            } else {
                                L.fine("Redrawing grid");
                                final GraphicsConfiguration graphicsConfiguration
                                        = currentGraphicsConfiguration == null ? graphicsConfigurationGetter.get()
                                                                               : currentGraphicsConfiguration;
                                if (graphicsConfiguration != null) {
                                    drawHistory(graphicsConfiguration, gridRenderInfo, gridBackground,
                                                currentGridHistory, positionOrders);
                                    repaint();
                                } else {
                                    L.fine("No GraphicsConfiguration during redraw");
                                }
                            }
                        }
                    }

                    // Builds a new layout for the current size, font and centre, rematches orders,
                    // and keeps the background unless the price column width changed, which
                    // changes the history width. The width is compared with the published render
                    // info, or with the default 60 before one exists.
                    if (doInit) {
                        L.fine("Initialising grid");
                        final GraphicsConfiguration graphicsConfiguration = currentGraphicsConfiguration == null
                                ? graphicsConfigurationGetter.get() : currentGraphicsConfiguration;
                        if (graphicsConfiguration != null) {
                            gridRenderInfo = GridRenderInfo.createGridRenderInfo(graphicsConfiguration, currentSize,
                                                                                 currentGridHistory, centrePrice,
                                                                                 GridDisplay.this.getFontMetrics(
                                                                                         currentBaseFont),
                                                                                 currentBaseFont,
                                                                                 currentLastSizeVisible);
                            rematchOpenOrders(orderManager, currentGridHistory, gridRenderInfo);
                            final boolean priceFieldWidthChanged = gridRenderInfo.getPriceFieldWidth()
                                                                   != (currentGridRenderInfo == null ? 60
                                                                                                     : currentGridRenderInfo
                                                                                                             .getPriceFieldWidth());
                            if (priceFieldWidthChanged) {
                                if (gridBackground != null) {
                                    gridBackground.flush();
                                }
                                gridBackground = null;
                            }
                            if (gridBackground == null) {
                                gridBackground = new GridBackground(graphicsConfiguration, gridRenderInfo, getBackground());
                                if (L.isLoggable(Level.FINE)) {
                                    L.fine("Created new GridBackground, size=" + currentSize);
                                }
                            }
                            drawHistory(graphicsConfiguration, gridRenderInfo, gridBackground, currentGridHistory,
                                        positionOrders);
                            // A changed price width also changes getMinimumSize, hence the
                            // revalidate.
                            griSyncer.syncGRI(gridRenderInfo, priceFieldWidthChanged);
                        } else {
                            L.fine("No GraphicsConfiguration during initialise");
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (Throwable t) {
                // Any other failure is logged and ends the thread; an interrupt from cleanup ends
                // it without a log.
                L.log(Level.SEVERE, "THROW", t);
            }
        }
    }

    /**
     * Panel below the controls with an HTML summary of the orders on the row under the pointer.
     */
    private class OrderInfoPanel extends JPanel {
        private Order[] orders;
        private JLabel orderInfoLabel = new JLabel();
        private boolean isSell;
        private boolean isMouseOverSelectedOrders = false; // (should be) protected by 'this'

        public OrderInfoPanel() {
            setPreferredSize(new Dimension());
            setLayout(new Lameout().north());
            add(orderInfoLabel, new GBCHelper().weightx(1.0).fillH());
            ToolTipManager.sharedInstance().registerComponent(this);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent e) {
                    updateText();
                }
            });
        }

        public boolean isSell() {
            return isSell;
        }

        public synchronized boolean isMouseOverSelectedOrders() {
            return isMouseOverSelectedOrders;
        }

        /**
         * Called on every hover over an order row, replacing the shown orders and their side.
         */
        public void setOrders(final Order[] orders, final boolean isSell) {
            this.orders = orders;
            this.isSell = isSell;
            updateText();
        }

        /**
         * Refreshes the summary for the current width; if the panel was fully visible before, its
         * bounds are scrolled back into view after the text may have changed its height.
         */
        public void updateText() {
            boolean wasFullyVisible = false;
            final int visHeight = getVisibleRect().height;
            if (visHeight > 0 && visHeight == orderInfoLabel.getHeight()) {
                wasFullyVisible = true;
            }
            if (getWidth() != orderInfoLabel.getWidth()) {
                orderInfoLabel.setSize(getWidth(), orderInfo.getHeight());
            }
            if (orders != null) {
                orderInfoLabel.setText(OrderFunction.makeHTMLOrderBriefSummary(orders, null, getWidth()));
            } else {
                orderInfoLabel.setText("");
            }
            revalidate();
            if (wasFullyVisible) {
                scrollRectToVisible(getBounds());
            }
        }

        /**
         * Returns true only when the flag changes, so callers repaint only then.
         */
        public boolean setMouseOverSelectedOrders(final boolean isMouseOver) {
            if (isMouseOverSelectedOrders != isMouseOver) {
                isMouseOverSelectedOrders = isMouseOver;
                return true;
            }
            return false;
        }

        public Order[] getSelectedOrders() {
            return orders;
        }

        /**
         * One order shows its full info text, several a brief summary, none no tooltip.
         */
        @Override
        public String getToolTipText() {
            if (orders == null || orders.length == 0) {
                return null;
            } else if (orders.length > 1) {
                return OrderFunction.makeHTMLOrderBriefSummary(orders);
            } else {
                return orders[0].getOrderInfoText(true, true);
            }
        }
    }

    /**
     * Label showing a one-off order size typed on the keyboard; the size itself is the size
     * picker's temporary size.
     */
    private class TemporaryOrderSize extends JLabel implements QuickSizePicker.TempSizeChangeListener {
        private static final float TRANSPARENCY = 0.80f;
        public TemporaryOrderSize() {
            setVisible(false);
            setBorder(new EmptyBorder(0, 2, 0, 0));
        }

        private int getTempOrderSize() {
            return sizeAndOptionsPanel.getTempSize();
        }

        private void setTempOrderSize(final int size) {
            sizeAndOptionsPanel.setTempSize(size);
        }

        /**
         * Edits the temporary size key by key: a digit is appended, Backspace drops the last
         * digit, Delete and Escape clear it and Enter makes it the regular order size. Example: 12
         * followed by '5' gives 125; 0 followed by '7' gives "07", which parses to 7. Nothing
         * happens without a history.
         */
        public void appendKeyCharToTempOrderSize(final char key) {
            if (gridHistory == null) {
                return;
            }
            if (Character.isDigit(key)) {
                try {
                    // A number too large for an int throws NumberFormatException, which is
                    // swallowed, leaving the size as it was.
                    setTempOrderSize(Integer.parseInt(String.valueOf(getTempOrderSize()) + key));
                } catch (Exception e) {
                    // ignore
                }
            } else if (key == KeyEvent.VK_BACK_SPACE) {
                // Comparing the char with key codes works because VK_BACK_SPACE, VK_DELETE and
                // VK_ESCAPE equal the control characters 8, 127 and 27. Example: 125 becomes 12,
                // and any single digit becomes 0.
                if (getTempOrderSize() > 9) {
                    String orderSize = String.valueOf(getTempOrderSize());
                    orderSize = orderSize.substring(0, orderSize.length() - 1);
                    setTempOrderSize(Integer.parseInt(orderSize));
                } else {
                    setTempOrderSize(0);
                }
            } else if (key == KeyEvent.VK_DELETE || key == KeyEvent.VK_ESCAPE) {
                setTempOrderSize(0);
            } else if (key == '\n') {
                if (getTempOrderSize() > 0) {
                    sizeAndOptionsPanel.setOrderSize(getTempOrderSize());
                }
                return;
            }
            // Shown only while a positive size is pending.
            if (getTempOrderSize() > 0) {
                setText("<html>temp. Order Size: <b>" + getTempOrderSize() + "</b><html>");
                setVisible(true);
            } else {
                setVisible(false);
            }
            refresher.redraw();
        }

        @Override
        public void paint(final Graphics g) {
            if (isVisible()) {
                final Graphics2D g2 = (Graphics2D) g;
                // White at 80 % opacity behind the text, so the grid beneath stays faintly
                // visible.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, TRANSPARENCY));
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                super.paint(g2);
            }
        }

        @Override
        public void tempSizeChanged(final int newSize) {
            // Only hides: when the picker's temporary size drops to 0 or below the label
            // disappears; showing it is left to appendKeyCharToTempOrderSize.
            if (getTempOrderSize() <= 0) {
                setVisible(false);
                refresher.redraw();
            }
        }
    }

    private final TemporaryOrderSize tempOrderSize = new TemporaryOrderSize();

    private final CancelButtonPanel cancelButtonPanel;

    private final JPanel positionsPanel;
    private final PositionPanel portfolioPositionPanel;
    private final PositionPanel rangePositionPanel;

    static {
        // Builds the 2 by 2 hatch textures. A new TYPE_INT_RGB image starts black, so
        // BLACK_TEXTURE comes out plain black, while the red and green ones get a black diagonal
        // crossed by a coloured one.
        BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setPaint(Color.BLACK);
        g.drawLine(0, 0, 1, 1);
        Rectangle anchor = new Rectangle(0, 0, 2, 2);
        BLACK_TEXTURE = new TexturePaint(bi, anchor);
        bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        g = bi.createGraphics();
        g.setPaint(Color.BLACK);
        g.drawLine(0, 0, 1, 1);
        g.setPaint(Color.RED);
        g.drawLine(0, 1, 1, 0);
        RED_TEXTURE = new TexturePaint(bi, anchor);
        bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        g = bi.createGraphics();
        g.setPaint(Color.BLACK);
        g.drawLine(0, 0, 1, 1);
        g.setPaint(Color.GREEN);
        g.drawLine(0, 1, 1, 0);
        GREEN_TEXTURE = new TexturePaint(bi, anchor);
    }
    /**
     * 0 over the buy field, 1 over the sell field, -1 elsewhere; decides which side
     * updateIfDoneGreyState tests.
     */
    private int lastMouseOverOrderType = -1;

    /**
     * Price column backgrounds for ask and bid rows, taken from level 8 of the red and green
     * mappers in addNotify.
     */
    private Color redBG;
    private Color greenBG;
    /**
     * Created once, in the first addNotify, from the background colour at that moment.
     */
    private ColorMapper blueMapper = null;
    private ColorMapper redMapper = null;
    private ColorMapper greenMapper = null;
    private ColorMapper redLastMapper = null;
    private ColorMapper greenLastMapper = null;

    private MouseHandler mouseHandler = new MouseHandler();
    private Style style;
    /**
     * Non-zero only during a doSetOrder call, making getCurrentOrderSize return the difference
     * instead of the picker's size.
     */
    private int diffOrderSizeToSetOrderSize = 0;
    /**
     * Snapped last price at the time of the last manual recentre.
     */
    private double lastManuallyCentredPrice = 0;
    /**
     * The buffer drawHistory completed last, or null before the first draw; volatile because the
     * refresher writes it and the Swing thread reads it.
     */
    private volatile VolatileImage historyImage;

    /**
     * Hotkey that recentres on the last price and switches autoscroll on.
     */
    private final AbstractHotkeyListener hkCentreAll;
    /**
     * Kept so cleanup can unregister it.
     */
    private final GridViewSettings.GridViewSettingsListener gridViewSettingsListener;

    /**
     * Created by the first activateGreyedOCOStop call and reused afterwards.
     */
    private Timer greyedOCOStopTimer = null;

    // passes a changed table cell font on to the refresher
    private final PropertyChangeListener stylePropertyChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("tableCellFont")) {
                refresher.setFont(getStyledFont());
            }
        }
    };

    public GridDisplay(XTPEnvironment environment) {
        this.environment = environment;
        // The listeners set up below call into the refresher, so it is created first.
        refresher = new Refresher(environment.getOrderManager());
        hkCentreAll = new AbstractHotkeyListener(environment, HotkeyManager.GRID_CENTRE_ALL) {

            @Override
            public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke) {
                recentreAndMark();
                return false;
            }
        };
        sizeAndOptionsPanel = new QuickSizePicker(environment, true, true, true, true, false);
        // tempOrderSize hears when the picker's temporary size changes, so the label can hide.
        sizeAndOptionsPanel.addTempSizeChangedListener(tempOrderSize);
        portfolioPositionPanel = new PositionPanel(environment, PRICE_FMT, null);
        portfolioPositionPanel.setName("portfolioPositionPanel");
        rangePositionPanel = new PositionPanel(environment, PRICE_FMT, PositionPanel.ExitButtons.FULL_HALF_SWITCH) {

            @Override
            protected void exitButtonPressed(BigDecimal netSize) {
                // Without a history there is no ticker to send to, and a zero position sends
                // nothing.
                if (gridHistory == null) {
                    return;
                }
                if (netSize.signum() == 0) {
                    return;
                }
                // A negative net size passes TYPE_BUY and a positive one TYPE_SELL; intValueExact
                // throws ArithmeticException on a fractional or out-of-range size instead of
                // truncating it.
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? Order.TYPE_BUY : Order.TYPE_SELL, netSize.abs().intValueExact(), "grid:clFllPosBtn");
            }

            @Override
            protected void halfExitButtonPressed(BigDecimal netSize) {
                if (gridHistory == null) {
                    return;
                }
                if (netSize.signum() == 0) {
                    return;
                }
                // Half the position rounded down, except that a position of 1 is closed
                // completely. Example: 5 closes 2, 1 closes 1.
                int absNetSize = netSize.abs().intValueExact();
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? Order.TYPE_BUY : Order.TYPE_SELL, absNetSize > 1 ? absNetSize / 2 : absNetSize, "grid:clHlfPosBtn");
            }

            @Override
            protected void positionButtonPressed(BigDecimal rangePosition) {
                // Copies the range position's absolute size into the size picker.
                sizeAndOptionsPanel.setOrderSize(rangePosition.abs().intValueExact());
            }

            @Override
            protected void switchPositionButtonPressed(BigDecimal netSize) {
                // closes the position and opens one of the same size on the other side
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? Order.TYPE_BUY : Order.TYPE_SELL, netSize.multiply(BigDecimal.valueOf(2L)).abs().intValueExact(), "grid:switchPosBtn");
            }
        };
        rangePositionPanel.setName("rangePositionPanel");
        cancelButtonPanel = new CancelButtonPanel(true) {

            @Override
            protected void cancelAllBuyOrdersPressed() {
                // The three cancel buttons cancel the history's active orders for its instrument
                // and account, all of them or one side.
                cancelOwnOrders(environment.getPriceCheckSettings(), environment.getOrderManager(), gridHistory, CancelButtonPanel.OrderType.BUY, "grid:cncl:allBuy");
            }

            @Override
            protected void cancelAllOrdersPressed() {
                cancelOwnOrders(environment.getPriceCheckSettings(), environment.getOrderManager(), gridHistory, CancelButtonPanel.OrderType.ALL, "grid:cncl:all");
            }

            @Override
            protected void cancelAllSellOrdersPressed() {
                cancelOwnOrders(environment.getPriceCheckSettings(), environment.getOrderManager(), gridHistory, CancelButtonPanel.OrderType.SELL, "grid:cncl:allSell");
            }
        };
        positionsPanel = new JPanel();
        positionsPanel.setLayout(new BoxLayout(positionsPanel, BoxLayout.Y_AXIS));
        positionsPanel.setBackground(Color.WHITE);
        positionsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        sizeAndOptionsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        cancelButtonPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        positionsPanel.add(portfolioPositionPanel);
        positionsPanel.add(rangePositionPanel);
        // The same handler receives clicks, wheel and motion events.
        addMouseListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        // Order changes of every instrument arrive here; orderBookChanged filters them.
        environment.getOrderManager().addOrderChangeListener(this);
        // Showing and resizing both pass the new size on; the refresher ignores unchanged sizes.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentShown(ComponentEvent e) {
                Dimension newSize = getSize();
                if (L.isLoggable(Level.FINE)) {
                    L.fine("e=" + e + "; " + newSize);
                }
                refresher.setSize(newSize);
            }

            @Override
            public void componentResized(ComponentEvent e) {
                Dimension newSize = getSize();
                if (L.isLoggable(Level.FINE)) {
                    L.fine("e=" + e + "; " + newSize);
                }
                refresher.setSize(newSize);
            }
        });

        // Mirrors the refresher's autoscroll flag and is read back each time the popup opens,
        // since keys can switch autoscroll off meanwhile.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem("Enable Auto Recenter");
        item.setSelected(true);
        item.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                refresher.setAutoscroll(item.isSelected());
            }
        });
        JPopupMenu popup = new JPopupMenu();
        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                item.setSelected(refresher.getAutoScroll());
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        popup.add(item);
        addMouseListener(new MousePopupAdapter() {

            @Override
            public void popupTriggered(MouseEvent e) {
                // only show the popup over the grid itself, not over the side panels
                if (e.getX() < getWidth() - getMinimumSize().width) {
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        setFocusable(true);
        // Page keys scroll by one screen of rows, arrow keys by two steps, Up towards the top of
        // the ladder; each first switches autoscroll off so it does not pull the view back.
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_PAGE_UP:
                        refresher.setAutoscroll(false);
                        refresher.scroll(currentGridRenderInfo.numRows);
                        break;
                    case KeyEvent.VK_PAGE_DOWN:
                        refresher.setAutoscroll(false);
                        refresher.scroll(-currentGridRenderInfo.numRows);
                        break;
                    case KeyEvent.VK_UP:
                        refresher.setAutoscroll(false);
                        refresher.scroll(2);
                        break;
                    case KeyEvent.VK_DOWN:
                        refresher.setAutoscroll(false);
                        refresher.scroll(-2);
                        break;
                    default:
                        break;
                }
            }
        });
        addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }
        });
        // Kept in a field so cleanup can remove it; the current value is pushed once right after
        // registering.
        environment.getViewSettings().getGridViewSettings().addGridViewSettingsListener(gridViewSettingsListener = new GridViewSettings.GridViewSettingsListener() {

            @Override
            public void lastSizeVisibleChanged() {
                refresher.setLastSizeVisible(environment.getViewSettings().getGridViewSettings().isLastSizeVisible());
            }
        });
        refresher.setLastSizeVisible(environment.getViewSettings().getGridViewSettings().isLastSizeVisible());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        // Tooltips appear only with the click-trading-with-costs setting and only over the order
        // fields, naming a buy or sell action.
        if (!XTPUtilities.shouldShowClickTradingWithCosts(environment.getClickTradingSettings(), environment.getPriceCheckSettings(), true)) {
            return null;
        }

        Point p = e.getPoint();
        int orderType = getOrderTypeForXY(p.x, p.y);
        if (orderType == -1)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append(XTPMain.addWithCostsText(orderType == 0 ? Messages.getString("GridDisplay.buyOrderActionName") : Messages.getString("GridDisplay.sellOrderActionName"), true));
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Places the tooltip at the left edge of the field under the pointer, at the top of the row
     * two rows below. Example: offsY 2, cell height 12 and y 30 give 2 + ((28 / 12) + 2) * 12 =
     * 50.
     */
    @Override
    public Point getToolTipLocation(MouseEvent e) {
        Point p = e.getPoint();
        int x = 0;
        GridRenderInfo gri = currentGridRenderInfo;
        int orderType = getOrderTypeForXY(p.x, p.y);

        if (orderType == 0)
            x = gri.orderFieldBuyOffset;
        else if (orderType == 1)
            x = gri.orderFieldSellOffset;
        else
            return null;
        return new Point(x, gri.offsY + ((p.y - gri.offsY) / gri.getCellHeight() + 2) * gri.getCellHeight());

    }

    /**
     * Stores the last price and switches autoscroll on, which triggers a smooth recentre.
     */
    public void recentreAndMark() {
        lastManuallyCentredPrice = getNearestLastTickerValue(gridHistory);
        refresher.setAutoscroll(true);

    }

    // typed characters of the active grid view edit the temporary order size
    public void doPostProcessKeyEvent(char keyChar) {
        tempOrderSize.appendKeyCharToTempOrderSize(keyChar);
    }

    /**
     * Paints the current render info from left to right: the history image, the order fields, the
     * price column, the brackets and the own-order flags, then the ghost flags of the selected
     * orders' if-done legs or the flags being dragged. Row r of the view shows steps[r + 1], so
     * steps[0] and the last step are the spare rows above and below.
     */
    @Override
    protected void paintComponent(Graphics gg) {
        Graphics2D g = (Graphics2D) gg;
        // Clears everything first; without render info or history nothing else is drawn.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        GridRenderInfo gri = currentGridRenderInfo;
        GridHistory currentGridHistory = gridHistory;
        // Without a history the component stays empty, which is what the refresher's plain
        // repaint() relies on.
        if (gri == null || currentGridHistory == null) return;
        Ticker currentTicker = currentGridHistory.ticker;
        InstrumentExchange ie = currentTicker.getInstrumentExchange();
        Step[] steps = gri.steps;
        int cellHeight = gri.getCellHeight();
        // Row 0 of the history image is steps[0], one row above the first visible row. Holding the
        // image's lock keeps drawHistory from drawing into it meanwhile.
        VolatileImage himg = historyImage;
        if (himg != null) {
            synchronized (himg) {
                g.drawImage(himg, 0, gri.offsY - cellHeight, null);
            }
        }
        // White order fields, including their bracket strips, over whatever lies beneath.
        g.setColor(Color.WHITE);
        g.fill(gri.orderBuyArea);
        g.fill(gri.orderSellArea);

        // price column: rows with ask levels of the book on redBG, with bid levels on greenBG, a
        // triangle at the best bid and ask, and the last trade's size if that is switched on
        Ticker.ExtendedL2Tick[] bids = currentTicker.getBidBook(currentGridHistory.account);
        Ticker.ExtendedL2Tick[] asks = currentTicker.getAskBook(currentGridHistory.account);
        boolean lastSizeVisible = environment.getViewSettings().getGridViewSettings().isLastSizeVisible();
        int px = gri.priceFieldOffset;
        int pw = gri.getPriceFieldWidth();
        g.setFont(gri.ladderFont);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 1; i <= gri.numRows && i < steps.length; i++) {
            int y = gri.offsY + (i - 1) * cellHeight;
            Ticker.AgingOwnOrderTick bidLevel = Ticker.getTickForPrice(bids, steps[i].price);
            Ticker.AgingOwnOrderTick askLevel = Ticker.getTickForPrice(asks, steps[i].price);
            // An ask level wins over a bid level at the same price.
            g.setColor(askLevel != null ? redBG : bidLevel != null ? greenBG : Color.WHITE);
            g.fillRect(px, y, pw, cellHeight);
            // Identity with the first book entry marks the row that gets the triangle; a non-null
            // level means the book has entries, so index 0 exists.
            boolean bestAsk = askLevel != null && askLevel == asks[0];
            if (bestAsk || bidLevel != null && bidLevel == bids[0]) {
                g.setColor(bestAsk ? Color.RED : Color.GREEN);
                g.fillPolygon(new int[]{px + 1, px + 1 + WIDTH_BIDASK_TRIANGLE, px + 1},
                        new int[]{y + 1, y + cellHeight / 2, y + cellHeight - 1}, 3);
            }
            g.setColor(Color.BLACK);
            // PRICE_FMT is used here on the Swing thread only.
            g.drawString(PRICE_FMT.format(steps[i].price), px + WIDTH_BIDASK_TRIANGLE + 2, y + fm.getAscent());
            if (lastSizeVisible && steps[i].lastSize > 0) {
                String lastSize = SIZE_FMT.format(steps[i].lastSize);
                g.drawString(lastSize, px + pw - fm.stringWidth(lastSize) - 1, y + fm.getAscent());
            }
            g.setColor(Color.GRAY);
            g.drawLine(px, y, px + pw, y);
        }
        g.setColor(Color.BLACK);
        g.drawRect(gri.priceArea.x, gri.priceArea.y, pw, gri.priceArea.height);

        // While the pointer is over the selected orders, the if-done legs they would create are
        // shown as ghost flags on the other side, where real flags and brackets fade.
        Order[] selectedOrders = orderInfo.getSelectedOrders();
        OrderAction currentDragAction = dragAction;
        // Ghost flags for the if-done legs of the selected orders appear only while hovering them
        // with no drag running.
        Map<Double, PseudoOrder> ghostOrders = currentDragAction == null && orderInfo.isMouseOverSelectedOrders()
                ? getPseudoIfDoneOrders(selectedOrders) : Collections.<Double, PseudoOrder>emptyMap();
        // Ghosts stand on the side opposite the selected orders.
        GhostSide ghostSide = ghostOrders.isEmpty() ? GhostSide.NONE : orderInfo.isSell() ? GhostSide.BUY : GhostSide.SELL;
        Map<Order, Bracket> brackets = currentGridHistory.brackets;
        drawBrackets(g, gri, ie, brackets, selectedBrackets, ghostSide);

        g.setFont(gri.flagFont);
        Map<Double, DraggingInfo> dragInfos = currentDragAction == null ? null : currentDragAction.getOrderDraggingInfo();
        Point selectedFlag = null;
        for (int i = 1; i <= gri.numRows && i < steps.length; i++) {
            Step s = steps[i];
            for (boolean isSell : new boolean[]{false, true}) {
                int limitSize, stopSize;
                // Totals are read under the step's lock, which rematchOpenOrders holds while
                // filling them.
                synchronized (s) {
                    limitSize = isSell ? s.sellSizeLimit : s.buySizeLimit;
                    stopSize = isSell ? s.sellSizeStop : s.buySizeStop;
                }
                if (limitSize <= 0 && stopSize <= 0) continue;
                // flags whose orders are being dragged stay in place, hatched
                DraggingInfo di = dragInfos == null ? null : dragInfos.get(s.price);
                // The row a drag started from keeps its flag in place, hatched; placeholders and
                // the other side are not affected.
                boolean dragSource = di != null && !di.isPseudo && di.isSell == isSell;
                boolean faded = ghostSide == (isSell ? GhostSide.SELL : GhostSide.BUY);
                Point p = drawFlag(g, gri, ie, brackets, selectedBrackets, limitSize, stopSize, s.price, i, isSell,
                        dragSource, selectedOrders, false, faded ? GHOSTORDER_BACKGROUND_ALPHA : GHOSTORDER_FULL_ALPHA);
                // Keeps the point of the flag holding the selected order, where the cross lines to
                // the ghosts start.
                if (p != null) selectedFlag = p;
            }
        }
        List<Point> ghostFlags = new ArrayList<>();
        for (Map.Entry<Double, PseudoOrder> entry : ghostOrders.entrySet()) {
            int ix = stepIndexForPrice(currentTicker, steps, entry.getKey());
            // Ghost legs off the visible rows are skipped.
            if (ix < 1 || ix > gri.numRows) continue;
            PseudoOrder pso = entry.getValue();
            ghostFlags.add(drawFlag(g, gri, ie, brackets, selectedBrackets, pso.isStopPart ? 0 : pso.size,
                    pso.isStopPart ? pso.size : 0, entry.getKey(), ix, !orderInfo.isSell(), false, null, true, GHOSTORDER_ALPHA));
        }
        drawGhostFlagCrossLines(g, selectedFlag, ghostFlags);

        // the dragged flags follow the pointer, joined to their dragged if-done placeholders
        if (dragInfos != null) {
            // Cross lines join the grabbed flag, the one with deltaY 0, to the dragged
            // placeholders; siblings get none.
            Point dragStart = null;
            List<Point> dragGhosts = new ArrayList<>();
            for (DraggingInfo di : dragInfos.values()) {
                Point p = di.paint(g, gri);
                if (p == null) continue;
                if (di.isPseudo) dragGhosts.add(p);
                else if (di.deltaY == 0) dragStart = p;
            }
            drawGhostFlagCrossLines(g, dragStart, dragGhosts);
        }
    }

    private static void drawFlagBorder(Graphics2D g, Rectangle r, FontMetrics fm, int limitSize, int stopSize, boolean boldLines) {
        // Splits the border when the flag carries both kinds: the left part, for the limit size,
        // solid and the right part, as wide as the stop digits but at least 10 pixels, dashed. A
        // stop-only flag is dashed all round, a limit-only one solid.
        boolean splitSizes = limitSize > 0 && stopSize > 0;
        int stopWidth = 0;
        if (splitSizes) {
            stopWidth = fm.stringWidth(String.valueOf(stopSize));
            if (stopWidth < 10) {
                stopWidth = 10;
            }
        }

        Stroke oldStroke = g.getStroke();
        if (stopSize > 0 && limitSize <= 0) {
            g.setStroke(boldLines ? DASHED_STROKE_BOLD : DASHED_STROKE);
        } else {
            g.setStroke(boldLines ? SOLID_STROKE_BOLD : SOLID_STROKE);
        }

        // Left edge first, with the stroke chosen above.
        g.drawLine(r.x, r.y + r.height, r.x, r.y);
        if (splitSizes) {
            // top part
            g.drawLine(r.x, r.y, r.x + r.width - stopWidth, r.y);

            // bottom part
            g.drawLine(r.x, r.y + r.height, r.x + r.width - stopWidth, r.y + r.height);
        } else {
            g.drawLine(r.x, r.y, r.x + r.width, r.y);
        }

        // From here on dashed for the stop part of a split flag.
        if (stopSize > 0 && limitSize > 0) {
            g.setStroke(boldLines ? DASHED_STROKE_BOLD : DASHED_STROKE);
        }

        g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
        if (splitSizes) {
            g.drawLine(r.x + r.width - stopWidth, r.y, r.x + r.width, r.y);
            g.drawLine(r.x + r.width - stopWidth, r.y + r.height, r.x + r.width, r.y + r.height);
        } else {
            g.drawLine(r.x + r.width, r.y + r.height, r.x, r.y + r.height);
        }

        g.setStroke(oldStroke);
    }

    /**
     * Draws one flag at row stepIx with the given alpha and returns its attachment point for cross
     * lines, but only for ghost flags and for flags holding the first selected order; all others
     * return null.
     */
    private static Point drawFlag(Graphics2D g, GridRenderInfo gri, InstrumentExchange instrumentExchange, Map<Order, Bracket> brackets, List<Order> selectedBrackets, int limitSize, int stopSize, double price, int stepIx, boolean isSell, boolean dragSource, Order[] selectedOrders, boolean isGhostOrder, float alpha) {
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        FontMetrics fontMetrics = g.getFontMetrics();

        Rectangle rect = makeFlagRect(gri, instrumentExchange, fontMetrics, stepIx, price, limitSize, stopSize, isSell, isGhostOrder ? 1 : 0);
        // One pixel wider than makeFlagRect gives.
        rect.width++;
        if (isSell) {
            g.setPaint(dragSource ? RED_TEXTURE : Color.RED);
        } else {
            g.setPaint(dragSource ? GREEN_TEXTURE : Color.GREEN);
        }

        g.fill(rect);
        g.setPaint(dragSource ? BLACK_TEXTURE : Color.BLACK);

        boolean boldLines = false;
        // Bold when the flag is a leg of a selected bracket on the same side, matched by exact
        // price.
        if (selectedBrackets != null && brackets != null) {
            Iterator<Order> it = selectedBrackets.iterator();
            while (it.hasNext()) {
                Order bp = it.next();
                Bracket b = brackets.get(bp);
                if (b != null && b.isSell() == isSell && (b.ifDone_profit.getCurrentLimit() == price || b.ifDone_stop.getCurrentLimit2() == price)) {
                    boldLines = true;
                }
            }
        }

        // only the first non-null selected order is checked
        boolean containsOrder = false;
        if (selectedOrders != null) {
            for (int i = 0; i < selectedOrders.length; i++) {
                if (selectedOrders[i] != null) {
                    // A match on either limit and on the side makes the flag bold and its point
                    // the start of the cross lines.
                    if ((selectedOrders[i].getCurrentLimit() == price) || (selectedOrders[i].getCurrentLimit2() == price)) {
                        if ((selectedOrders[i].getType() == Order.TYPE_SELL && isSell) || (selectedOrders[i].getType() == Order.TYPE_BUY && !isSell)) {
                            boldLines = true;
                            containsOrder = true;
                        }
                    }
                    break;
                }
            }
        }

        int yCenter = rect.y + (rect.height / 2);
        int x1, x2;

        drawFlagBorder(g, rect, fontMetrics, limitSize, stopSize, boldLines);

        // Real flags get a line from the price column, drawn only when there is a gap between
        // column and flag.
        if (!isGhostOrder) {
            if (isSell) {
                x1 = gri.priceFieldOffset + gri.getPriceFieldWidth();
                x2 = rect.x;
                if (x1 < x2) {
                    g.drawLine(x1, yCenter, x2, yCenter);
                }
            } else {
                x2 = rect.x + rect.width;
                x1 = gri.priceFieldOffset;
                if (x1 > x2) {
                    g.drawLine(x1, yCenter, x2, yCenter);
                }
            }
        }

        g.setPaint(Color.BLACK);

        g.drawString(getSizeString(isSell, limitSize, stopSize), rect.x + 2, rect.y + fontMetrics.getAscent());

        g.setComposite(oldComposite);

        if (!isGhostOrder && !containsOrder) {
            return null;
        } else {
            if (isSell) {
                return new Point(rect.x, yCenter);
            } else {
                return new Point(rect.x + rect.width, yCenter);
            }
        }
    }

    /**
     * Renders the history for gri into the buffer not on screen, then publishes it through
     * historyImage. Synchronized on the display, the lock tickerChanged takes while adding sizes,
     * so intervals do not change while being drawn.
     */
    private synchronized void drawHistory(GraphicsConfiguration graphicsConfiguration, GridRenderInfo gri, GridBackground gridBackground,
                                          GridHistory gridHistory, Collection<Order> positionOrders) {
        if (gri.historyWidth == 0) return;
        // One interval per background column, so each column has data or at least an empty
        // interval.
        gridHistory.ensureIntervals(gridBackground.intervalPositions.length);
        Step[] steps = gri.steps;

        // Rebuilds trade statistics and the position path before they are drawn.
        matchTradesToHistory(gridHistory, positionOrders);

        // Double buffering: with himg2 on screen himg1 is drawn, and the other way round; the
        // first draw, with historyImage null, uses himg2.
        VolatileImage target = historyImage == gridBackground.himg2 ? gridBackground.himg1 : gridBackground.himg2;
        synchronized (target) {
            // only acquires and releases the target's lock before drawing into it
        }

        Graphics2D g = target.createGraphics();
        // Starts from the static background each time.
        g.drawImage(gridBackground.bufferedImage, 0, 0, null);
        g.setFont(gri.bubbleFont);
        FontMetrics fm = g.getFontMetrics();

        // heat map
        int col = 0;
        // Interval i fills column i, between positions i + 1 and i counted from the right edge;
        // intervals beyond the available columns are not drawn.
        for (int i = 0; i < gridHistory.gridIntervals.size(); i++) {
            GridInterval h = gridHistory.gridIntervals.get(i);
            if (col + 1 >= gridBackground.intervalPositions.length) break;
            int xpos = (int) (gridBackground.intervalPositions[col + 1]);
            int cellWidth = (int) (gridBackground.intervalPositions[col] - xpos);
            for (int row = 0; row < steps.length; row++) {
                GridCell ht = h.histTickForPrice(gri.steps[row].price);
                // Interval 0, the current one, gets no heat map; its column is the empty strip at
                // the right.
                if (ht == null || i == 0) continue;
                int yp = row * gri.getCellHeight();
                double bidAvgSize = ht.getAverageSize(GridCell.Type.BID);
                double askAvgSize = ht.getAverageSize(GridCell.Type.ASK);
                double lastAvgSize = ht.getAverageSize(GridCell.Type.LAST);
                // With both ask and bid present the cell is split: ask in the upper half, bid in
                // the lower.
                if (askAvgSize > 0 && bidAvgSize > 0) {
                    int sx = xpos + 1;
                    int sy = yp + 1;
                    g.setPaint(redMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.ASK)));
                    g.fillRect(sx, sy, cellWidth - 1, gri.getCellHeight() / 2);
                    g.setPaint(greenMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.BID)));
                    g.fillRect(sx, sy + gri.getCellHeight() / 2, cellWidth - 1, gri.getCellHeight() / 2 - 1);
                } else if (askAvgSize > 0) {
                    g.setPaint(redMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.ASK)));
                    g.fillRect(xpos + 1, yp + 1, cellWidth - 1, gri.getCellHeight() - 1);
                } else if (bidAvgSize > 0) {
                    g.setPaint(greenMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.BID)));
                    g.fillRect(xpos + 1, yp + 1, cellWidth - 1, gri.getCellHeight() - 1);
                }
                // Last trade sizes in blue cover the whole cell, over the bid and ask colours.
                if (lastAvgSize > 0) {
                    g.setPaint(blueMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.LAST)));
                    g.fillRect(xpos + 1, yp + 1, cellWidth - 1, gri.getCellHeight() - 1);
                }
            }
            col++;
        }

        // pass 2: positions
        col = 0;
        // Second pass: the position path, antialiased.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(Color.DARK_GRAY);
        List<GridCell> positionCells = gridHistory.positionCells;
        if (positionCells != null) {
            int centerOffsY = (gri.getCellHeight() + 1) / 2;
            GridCell prevHT = null;
            for (GridCell ht : gridHistory.positionCells) {
                // A segment joins each cell to the next while the position after the earlier cell
                // was still open. x is the column's middle and y the row's top plus half a cell; a
                // placeholder cell has no interval, so its segment starts at x = 0.
                if (prevHT != null && prevHT.tradeStats.stillOpen != 0) {
                    int thisIntervalIx = gridHistory.gridIntervals.indexOf(ht.interval);
                    // Cells in intervals past the last column are skipped.
                    if (thisIntervalIx >= 0 && thisIntervalIx < gridBackground.intervalPositions.length - 1) {
                        int thisX = (int) ((gridBackground.intervalPositions[thisIntervalIx + 1] + gridBackground.intervalPositions[thisIntervalIx]) / 2f);
                        int thisY = stepIndexForPrice(gridHistory.ticker, steps, ht.price)* gri.getCellHeight();
                        int prevIntervalIx = gridHistory.gridIntervals.indexOf(prevHT.interval);
                        int prevX;
                        if (prevIntervalIx >= 0 && prevIntervalIx <= gridBackground.intervalPositions.length - 2) {
                            prevX = (int) ((gridBackground.intervalPositions[prevIntervalIx + 1] + gridBackground.intervalPositions[prevIntervalIx]) / 2f);
                        } else {
                            prevX = 0;
                        }
                        int prevY = stepIndexForPrice(gridHistory.ticker, steps, prevHT.price)* gri.getCellHeight();
                        g.drawLine(prevX, prevY+ centerOffsY, thisX, thisY+ centerOffsY);
                    }
                }
                prevHT=ht;
            }
            // A still open position gets a dotted line from its last cell to the left edge of the
            // empty column, at the row of its avgOpeningPrice.
            if (prevHT != null && prevHT.tradeStats.stillOpen != 0) {
                int prevIntervalIx = gridHistory.gridIntervals.indexOf(prevHT.interval);
                int prevX;
                if (prevIntervalIx >= 0 && prevIntervalIx <= gridBackground.intervalPositions.length - 2) {
                    prevX = (int) ((gridBackground.intervalPositions[prevIntervalIx + 1] + gridBackground.intervalPositions[prevIntervalIx]) / 2f);
                } else {
                    prevX = 0;
                }
                int prevY = stepIndexForPrice(gridHistory.ticker, steps, prevHT.price)* gri.getCellHeight();

                Stroke oldStroke = g.getStroke();
                g.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f, new float[]{2f}, 0f));
                int targetStep = stepIndexForPrice(gridHistory.ticker, steps, prevHT.tradeStats.avgOpeningPrice);
                g.drawLine(prevX, prevY+ centerOffsY, gri.historyWidth - 9, targetStep* gri.getCellHeight()+ centerOffsY);
                g.setStroke(oldStroke);
            }
        }

        // Third pass: a bubble with the signed traded size in every cell that has trade
        // statistics.
        col = 0;
        for (GridInterval h : gridHistory.gridIntervals) {
            if (col + 1 >= gridBackground.intervalPositions.length) break;
            int xpos = (int) (gridBackground.intervalPositions[col + 1]);
            int cellWidth = (int) (gridBackground.intervalPositions[col] - xpos);
            int centerOffsX = (cellWidth + 1) / 2;
            int centerOffsY = (gri.getCellHeight() + 1) / 2;
            for (int c = 0; c < gri.steps.length; c++) {
                GridCell ht = h.histTickForPrice(gri.steps[c].price);
                if (ht == null) continue;
                GridCell.TradeStats tradeStats = ht.tradeStats;
                if (tradeStats == null) continue;
                int ypos = c * gri.getCellHeight();
                int mode;
                // After a closing the bubble is green for a profit, red for a loss and grey for a
                // zero result.
                if (tradeStats.zeroCrossed) {
                    boolean win = tradeStats.profitHere > 0;
                    boolean lose = tradeStats.profitHere < 0;
                    if (win) mode = 2;
                    else if (lose) mode = 1;
                    else mode = 3;
                } else if ((tradeStats.stillOpen > 0) == (tradeStats.tradedHere > 0)) {
                    mode = 0; // open position points the same way as the trades here -> white oval
                } else {
                    mode = 3; // open position points the other way -> gray oval
                }
                // Positive and zero sizes get an explicit "+", e.g. "+3"; negative ones already
                // carry their "-".
                String txt = tradeStats.tradedHere >= 0 ? "+" + Integer.toString(tradeStats.tradedHere) : Integer.toString(tradeStats.tradedHere);
                drawOC(g, fm, txt, mode, xpos + centerOffsX, ypos + centerOffsY);
            }
            col++;
        }

        // Publishes the finished buffer; paintComponent picks it up on the next repaint.
        if (historyImage == gridBackground.himg2) {
            historyImage = gridBackground.himg1;
        } else {
            historyImage = gridBackground.himg2;
        }
    }

    /**
     * Draws a circle just large enough for the text (the larger of text width and ascent, plus 2),
     * centred on the given point, filled by mode, outlined and labelled in black.
     */
    private static void drawOC(Graphics2D g, FontMetrics fm, String txt, int mode, int cellX, int cellY) {
        int w = fm.stringWidth(txt);
        int cw = Math.max(w, fm.getAscent()) + 2;
        int centerOff = (cw + 1) / 2;
        Ellipse2D el = new Ellipse2D.Float(cellX - centerOff, cellY - centerOff, cw, cw);
        switch (mode) {
            case 0:
                g.setPaint(Color.WHITE);
                g.fill(el);
                break;
            case 1:
                g.setPaint(Color.RED);
                g.fill(el);
                break;
            case 2:
                g.setPaint(Color.GREEN);
                g.fill(el);
                break;
            case 3:
                g.setPaint(Color.LIGHT_GRAY);
                g.fill(el);
                break;
        }
        g.setPaint(Color.BLACK);
        g.draw(el);
        g.drawString(txt, cellX - centerOff + 1, cellY - centerOff + fm.getAscent() - 1 + (cw - fm.getAscent()) / 2);
    }

    private static void drawGhostFlagCrossLines(Graphics2D g, Point start, List<Point> ends) {
        // Faint lines from one flag to each related flag; nothing without a start or ends.
        if (start == null || ends.size() <= 0) return;
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
        g.setStroke(SOLID_STROKE);
        for (Point p : ends) {
            g.drawLine(start.x, start.y, p.x, p.y);
        }
        g.setComposite(oldComposite);
    }

    // 0 = buy field, 1 = sell field, -1 = neither
    private int getOrderTypeForXY(int x, int y) {
        GridRenderInfo gri = currentGridRenderInfo;
        if (gridHistory == null || gri == null) return -1;
        // Both fields span only the visible rows vertically.
        if (x >= gri.orderFieldBuyOffset && x < gri.orderFieldBuyOffset + 40 && y >= gri.offsY
                && y < gri.offsY + gri.numRows * gri.getCellHeight()) {
            return 0;
        }
        if (x >= gri.orderFieldSellOffset && x < gri.orderFieldSellOffset + 40 && y >= gri.offsY
                && y < gri.offsY + gri.numRows * gri.getCellHeight()) {
            return 1;
        }
        return -1;
    }

    /**
     * A fresh OrderAction for the step under the pointer in the buy or sell field, or null
     * elsewhere.
     */
    private GridAction getActionForXY(int x, int y) {
        GridRenderInfo gri = currentGridRenderInfo;
        if (gridHistory == null || gri == null) return null;
        Step[] steps = gri.steps;
        int orderType = getOrderTypeForXY(x, y);
        if (orderType == 0) {
            int step = getStepForY(gri, y);
            return new OrderAction(steps[step + 1], false);
        }
        if (orderType == 1) {
            int step = getStepForY(gri, y);
            return new OrderAction(steps[step + 1], true);
        }
        return null;
    }

    /**
     * Adds zero price steps; callers use the result as val's step price.
     */
    private static double nearestStep(double val, InstrumentExchange instrumentExchange) {
        return instrumentExchange.addPriceSteps(val, 0);
    }

    /**
     * The middle of bid and ask snapped to a step, else the last price snapped, else 0, which the
     * refresher reads as not enough information. Example: bid 99.5 and ask 100.5 give 100.0.
     */
    private static double getDefaultCentre(Ticker ticker, Account account) {
        if (ticker != null) {
            HistTick bidTick = ticker.getBid(account);
            HistTick askTick = ticker.getAsk(account);
            double bid = bidTick == null ? 0 : bidTick.val;
            double ask = askTick == null ? 0 : askTick.val;
            if (bid != 0 && ask != 0) {
                double middle = nearestStep((bid + ask) / 2, ticker.getInstrumentExchange());
                if (L.isLoggable(Level.FINE)) {
                    L.fine("Default centre from: bid=" + bid + ", ask=" + ask + ", middle=" + middle);
                }
                return middle;
            }
            HistTick lastTick = ticker.getLast();
            if (lastTick != null) {
                if (L.isLoggable(Level.FINE)) {
                    L.fine("Default centre from: last=" + lastTick);
                }
                return nearestStep(lastTick.val, ticker.getInstrumentExchange());
            }
        }
        return 0;
    }

    /**
     * Replays the range's executions in time order to follow the position, and records in the cell
     * for each execution's interval and price the traded size, the position after it, the average
     * opening price and any profit from closing; positionCells collects the cells in order. Static
     * synchronized, so all displays share one lock here.
     */
    private static synchronized void matchTradesToHistory(GridHistory gridHistory, Collection<Order> orders) {
        GridInterval[] h = gridHistory.gridIntervals.toArray(new GridInterval[gridHistory.gridIntervals.size()]);
        for (int c = 0; c < h.length; c++) {
            h[c].resetTrades();
        }
        gridHistory.positionCells = null;
        if (orders == null) return;

        List<TradeWrapper> trades = new ArrayList<TradeWrapper>();
        for (Order o : orders) {
            for (OrderExec exec : o.getExecs()) {
                HistoryMarker startMarker = gridHistory.range.getStart(null);
                HistoryMarker endMarker = gridHistory.range.getEnd(null);
                // Only executions inside the range count.
                if (HistoryRange.isInRange(startMarker, endMarker, exec.getChangedTime())) {
                    trades.add(new TradeWrapper(o, exec));
                }
            }
        }
        Collections.sort(trades);

        int nowOpenPos = 0;
        double totalOpeningPrice = 0;
        double totalClosingPrice = 0;
        int totalOpeningSize = 0;
        int totalClosingSize = 0;
        List<GridCell> positionCells = new ArrayList<GridCell>();
        double lastOutOfBoundsPrice = 0;
        for (TradeWrapper tw : trades) {
            int prevPos = nowOpenPos;
            boolean zeroCrossing = false;
            // Sizes are signed, so nowOpenPos is the running position.
            nowOpenPos += tw.size;
            int openingPart;
            int closingPart;
            if (nowOpenPos > 0 && prevPos < 0 || nowOpenPos < 0 && prevPos > 0) {
                // position flipped: close the old one completely, open the rest
                openingPart = nowOpenPos;
                // The position flipped sides: the old part closes completely and the rest opens.
                // Example: +2 followed by a sell of 5 gives -3, with openingPart -3 and
                // closingPart -2.
                closingPart = -prevPos;
                zeroCrossing = true;
            } else if (Math.abs(prevPos) < Math.abs(nowOpenPos)) {
                // The position grew in absolute size: the whole trade opens.
                openingPart = tw.size;
                closingPart = 0;
            } else {
                // The position shrank: the whole trade closes, and reaching exactly zero counts as
                // a crossing.
                openingPart = 0;
                closingPart = tw.size;
                zeroCrossing = nowOpenPos == 0;
            }
            // Closing sizes have the sign opposite to the position, so subtracting price times
            // size accumulates the proceeds. Example: buying 2 at 100 gives an opening total of
            // 200; selling 2 at 103 adds 206 to the closing total, and profit = 206 - 200 = 6.
            totalClosingPrice -= tw.price * closingPart;
            totalClosingSize += closingPart;
            double profit = totalClosingPrice - totalOpeningPrice;
            // After a crossing the totals restart, so the opening part of a flip starts a new
            // position.
            if (zeroCrossing) {
                totalOpeningPrice = 0;
                totalClosingPrice = 0;
                totalOpeningSize = 0;
                totalClosingSize = 0;
            }
            totalOpeningPrice += tw.price * openingPart;
            totalOpeningSize += openingPart;
            if (L.isLoggable(Level.FINE)) {
                L.fine("at " + new Date(tw.ts) + " " + tw.price + " now:" + nowOpenPos + " opening:" + openingPart
                        + " closing:" + closingPart + " to:" + totalOpeningPrice + "/" + totalOpeningSize + " tc:"
                        + totalClosingPrice + "/" + totalClosingSize);
            }
            GridCell ht = null;
            // Only the first interval whose span holds the execution time gets the trade; an
            // execution outside all intervals leaves ht null.
            for (int c = 0; c < h.length; c++) {
                if (!h[c].isTime(tw.ts)) continue;
                // position was opened before the visible history: start the line from a placeholder cell
                if (lastOutOfBoundsPrice != 0 && prevPos != 0 && positionCells.isEmpty()) {
                    GridCell fakeCell = new GridCell(null, lastOutOfBoundsPrice);
                    fakeCell.ensureTradeStats().stillOpen = prevPos;
                    positionCells.add(fakeCell);
                }
                // Created on demand, so a trade at a price without level-two data still gets a
                // cell.
                ht = h[c].getTickForPrice(tw.price);
                GridCell.TradeStats tradeStats = ht.ensureTradeStats();
                tradeStats.tradedHere += tw.size;
                tradeStats.stillOpen = nowOpenPos;
                if (zeroCrossing) {
                    tradeStats.zeroCrossed = true;
                    tradeStats.profitHere += profit;
                }
                // Net cost per open unit: opening total minus proceeds, over opening plus closing
                // sizes. Example: buying 2 at 100 and 2 at 102 (404 over 4) and then selling 1 at
                // 105 give (404 - 105) / (4 - 1) = 99.67.
                if (nowOpenPos != 0) {
                    tradeStats.avgOpeningPrice = (totalOpeningPrice - totalClosingPrice)
                            / (totalOpeningSize + totalClosingSize);
                } else {
                    tradeStats.avgOpeningPrice = 0;
                }
                positionCells.add(ht);
                break;
            }
            // Remembers the price of an execution outside the intervals, so a later trade inside
            // can start its path from a placeholder.
            if (ht == null) {
                lastOutOfBoundsPrice = tw.price;
            } else {
                lastOutOfBoundsPrice = 0;
            }
        }
        gridHistory.positionCells = positionCells;
    }

    /**
     * Each of these three setters rebuilds the history, discarding what was collected.
     */
    public void setRange(HistoryRange range) {
        this.range = range;
        rangePositionPanel.setRange(range);
        updateGridHistory();
    }

    public void setAccount(Account account) {
        this.account = account;
        portfolioPositionPanel.setAccount(account);
        rangePositionPanel.setAccount(account);
        l2v.setAccount(account);
        updateGridHistory();
    }

    /**
     * Unregisters from hotkeys, order manager, ticker, mouse and settings, and interrupts the
     * refresher, which ends its loop.
     */
    public void cleanup() {
        hkCentreAll.cleanup();
        environment.getOrderManager().removeOrderChangeListener(this);
        clearInstrumentExchange();
        refresher.interrupt();
        removeMouseListener(mouseHandler);
        removeMouseWheelListener(mouseHandler);
        removeMouseMotionListener(mouseHandler);
        sizeAndOptionsPanel.removeTempSizeChangedListener(tempOrderSize);
        sizeAndOptionsPanel.cleanup();
        environment.getViewSettings().getGridViewSettings().removeGridViewSettingsListener(gridViewSettingsListener);
    }

    /**
     * Stops listening to the ticker and drops ticker and history; does nothing while there is no
     * history, in which case the listener was not registered either.
     */
    private void clearInstrumentExchange() {
        if (gridHistory != null) {
            ticker.removeListener(this);
            ticker = null;
            gridHistory = null;
            l2v.setTicker(null);
        }
    }

    /**
     * A new history is built whenever instrument, account and range are all set, so every change
     * starts over with empty intervals; the level-two listener is added only on the way from no
     * history to one, so it is not registered twice.
     */
    private void updateGridHistory() {
        if (ticker != null && account != null && range != null) {
            if (gridHistory == null) {
                ticker.addL2Listener(this);
            }
            gridHistory = new GridHistory(ticker, account, range);
        } else {
            // Nothing to undo when there was no history.
            if (gridHistory == null) return;
            ticker.removeListener(this);
            gridHistory = null;
        }
        // The refresher recentres on a new history or shows an empty view for null.
        refresher.setGridHistory(gridHistory);
    }

    public void setInstrumentExchange(InstrumentExchange ie) {
        clearInstrumentExchange();
        if (ie != null) {
            ticker = environment.createTicker(ie);
            sizeAndOptionsPanel.setInstrumentExchange(ie);
            portfolioPositionPanel.setInstrumentExchange(ie);
            rangePositionPanel.setInstrumentExchange(ie);
            l2v.setTicker(ticker);
            // The order size starts at size group A of the instrument, or 1 when that is negative.
            int sizeA = environment.getSizeGroup(ie).getSize(SizeGroup.SIZEGROUP_A);
            if (sizeA < 0) {
                sizeAndOptionsPanel.setOrderSize(1);
            } else {
                sizeAndOptionsPanel.setOrderSize(sizeA);
            }
        } else {
            // Without an instrument the shown orders and the if-done values are cleared.
            ticker = null;
            orderInfo.setOrders(null, false);
            sizeAndOptionsPanel.setCloseValue(0);
            sizeAndOptionsPanel.setStopValue(0);
            sizeAndOptionsPanel.setOCOStopValue(0);
            sizeAndOptionsPanel.setOrderRestrictionID(null);
        }
        updateGridHistory();
    }

    @Override
    public void doOrder(InstrumentExchange instrumentExchange, double price,
            boolean isSell, String clientSource) {
        // During doSetOrder this is the difference to the target size.
        int size = getCurrentOrderSize();
        if (size <= 0) {
            Util.beep();
            return;
        }
        // Type 1 for sell and 0 for buy, the same encoding doStopOrder passes.
        int type = isSell ? 1 : 0;
        int conf = checkConfOrder(isSell, price);

        OrderRestrictionsCombo.OrderRestriction rest = sizeAndOptionsPanel.getOrderRestriction();
        // A result of 1 sends without the restriction; 2 sends nothing.
        int sendWithRest = OrderCheck.checkOrderRestriction(this, ticker, rest);
        if (sendWithRest == 1) {
            rest = null;
        } else if (sendWithRest == 2) {
            return;
        }

        String restID = null;
        if (rest != null) {
            restID = rest.getID();
        }
        // With if-done values selected the order goes out together with its profit and stop legs.
        if (checkIfDoneOrder(isSell)) {
            OrderFunction.sendIfDoneOrder(environment, account,
                    instrumentExchange, type, size, price,
                    sizeAndOptionsPanel.getOrderExpiry(), restID,
                    sizeAndOptionsPanel.getOCOStopValue(), false,
                    sizeAndOptionsPanel.getCloseValue(), false,
                    sizeAndOptionsPanel.getStopValue(), false, conf,
                    clientSource);
        } else {
            OrderFunction.sendOrder(environment, account, instrumentExchange,
                    type, size, price, sizeAndOptionsPanel.getOrderExpiry(),
                    restID, sizeAndOptionsPanel.getOCOStopValue(), conf,
                    clientSource);
        }
    }

    /**
     * While doSetOrder tops a row up or trims it, only that difference is ordered or taken off;
     * otherwise the size picker decides.
     */
    private int getCurrentOrderSize() {
        if (diffOrderSizeToSetOrderSize > 0)
            return diffOrderSizeToSetOrderSize;
        return sizeAndOptionsPanel.getOrderSize();
    }

    /**
     * Confirmation for an order placed on the ladder: ALWAYS asks every time, NEVER never asks,
     * and CONDITIONAL asks only if gridViewCreateWarnImmFilled is set and the order would fill at
     * once, i.e. a buy at or above the ask or a sell at or below the bid.
     */
    private int checkConfOrder(boolean isSell, double price) {
        PriceCheckSettings.GridLadderCheckSettings checkSettings = environment.getPriceCheckSettings().getGridLadderCheckSettings();
        if (checkSettings.gridViewWarn == PriceCheckSettings.ConfirmMode.ALWAYS)
            return OrderFunction.CONFIRMREQ_ALWAYS;
        if (checkSettings.gridViewWarn == PriceCheckSettings.ConfirmMode.CONDITIONAL
                && checkSettings.gridViewCreateWarnImmFilled && ticker != null) {
            HistTick opposite = isSell ? ticker.getBid(account) : ticker.getAsk(account);
            if (opposite != null && opposite.val > 0 && (isSell ? price <= opposite.val : price >= opposite.val))
                return OrderFunction.CONFIRMREQ_ALWAYS;
        }
        return OrderFunction.CONFIRMREQ_NEVER;
    }

    /**
     * An order gets if-done legs when close or stop is selected with a value, and in OPENING_ONLY
     * mode only if it opens or extends the range position (the same test that greys if-done).
     */
    private boolean checkIfDoneOrder(boolean isSell) {
        if (!sizeAndOptionsPanel.isCloseSelected() && !sizeAndOptionsPanel.isStopSelected())
            return false;
        if (environment.getViewSettings().getGridViewSettings().getIfDoneOrderCreationMode() == ViewSettings.IfDoneOrderCreationMode.OPENING_ONLY
                && !rangePositionPanel.isOpenPosition(isSell))
            return false;
        return sizeAndOptionsPanel.getCloseValue() != 0 || sizeAndOptionsPanel.getStopValue() != 0;
    }

    // a stop order triggers at the row price and then executes at market (limit 0)
    private void doStopOrder(InstrumentExchange instrumentExchange, double price, boolean isSell, String clientSource) {
        int size = getCurrentOrderSize();
        if (size <= 0) {
            Util.beep();
            return;
        }
        boolean ifDone = checkIfDoneOrder(isSell);
        OrderFunction.sendStopOrder(environment, account, instrumentExchange, isSell ? 1 : 0, size, 0, price,
                sizeAndOptionsPanel.getOrderExpiry(), sizeAndOptionsPanel.getOrderRestrictionID(),
                ifDone ? sizeAndOptionsPanel.getCloseValue() : 0, false,
                ifDone ? sizeAndOptionsPanel.getStopValue() : 0, false,
                checkConfOrder(isSell, price), clientSource);
    }

    // the same stop test as in Step.addOrder: STOPMODE_STOP with a second limit
    private static boolean isStopOrder(Order o) {
        return o.getStopMode() == Order.STOPMODE_STOP && o.getCurrentLimit2() != 0.0;
    }

    /**
     * Takes the current order size off the active limit (or stop) orders of one row, newest first;
     * an order whose open size is used up is cancelled and the rest comes off the next one.
     */
    private void doReduceOrder(Order[] orders, boolean isSell, boolean stop, String clientSource) {
        int reduce = getCurrentOrderSize();
        // Nothing to take off without orders or with a size of zero or less.
        if (orders == null || reduce <= 0) {
            Util.beep();
            return;
        }
        // 2 when warnings are set to never and 0 otherwise, as in cancelOwnOrders.
        int confirm = environment.getPriceCheckSettings().getGridLadderCheckSettings().gridViewWarn == PriceCheckSettings.ConfirmMode.NEVER ? 2 : 0;
        for (Order o : orders) {
            if (reduce <= 0)
                break;
            // Only active, modifiable orders of the requested kind count.
            if (!o.isActive() || !o.isModifiable() || isStopOrder(o) != stop)
                continue;
            int openSize = o.getCurrentOpenSize();
            // Example: reducing by 5 across open sizes 3 and 4 cancels the first, leaves 2, and
            // changes the second to its current size minus 2. The new size derives from the
            // current size, so an executed part stays included.
            if (reduce >= openSize) {
                OrderFunction.cancelOrder(environment.getPriceCheckSettings(), o, confirm, clientSource);
            } else {
                OrderFunction.changeOrder(environment, null, o, o.getCurrentSize() - reduce, o.getCurrentLimit(), confirm, clientSource);
            }
            reduce -= openSize;
        }
    }

    /**
     * Brings the open size of the row's limit (or stop) orders to the size picker's size: the
     * missing part is ordered at the row price, a surplus is taken off as in doReduceOrder.
     */
    private void doSetOrder(InstrumentExchange instrumentExchange, double price, Order[] orders, boolean isSell, boolean stop, String clientSource) {
        int setSize = sizeAndOptionsPanel.getOrderSize();
        if (setSize <= 0) {
            Util.beep();
            return;
        }
        // Open size of the row's active orders of the requested kind.
        int openSize = 0;
        if (orders != null) {
            for (Order o : orders) {
                if (o.isActive() && isStopOrder(o) == stop)
                    openSize += o.getCurrentOpenSize();
            }
        }
        if (openSize == setSize)
            return;
        // Example: a target of 10 with 4 open orders 6 more; with 13 open, 3 are taken off. The
        // finally block clears the difference even when sending throws.
        diffOrderSizeToSetOrderSize = Math.abs(setSize - openSize);
        try {
            if (openSize > setSize)
                doReduceOrder(orders, isSell, stop, clientSource);
            else if (stop)
                doStopOrder(instrumentExchange, price, isSell, clientSource);
            else
                doOrder(instrumentExchange, price, isSell, clientSource);
        } finally {
            diffOrderSizeToSetOrderSize = 0;
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Tooltips, the click-trading mouse listener and UI scaling are installed here and removed
        // again in removeNotify.
        ToolTipManager.sharedInstance().registerComponent(this);
        addMouseListener(environment.clickTradingMouseListener);
        Color bg = getBackground();
        if (redMapper == null) {
            // Each base colour is the background raised by 15 in one channel, capped at 255; each
            // mapper is built only once.
            Color baseRed = new Color(Math.min(255, bg.getRed() + 15),
                    bg.getGreen(), bg.getBlue());
            redMapper = new ColorMapper(baseRed, Color.RED, 128, 0.5);
        }
        if (greenMapper == null) {
            Color baseGreen = new Color(bg.getRed(), Math.min(255,
                    bg.getGreen() + 15), bg.getBlue());
            greenMapper = new ColorMapper(baseGreen, Color.GREEN, 128, 0.5);
        }
        if (redLastMapper == null) {
            Color baseRed = new Color(Math.min(255, bg.getRed() + 15),
                    bg.getGreen(), bg.getBlue());
            redLastMapper = new ColorMapper(baseRed, new Color(255, 128, 128),
                    128, 0.5);
        }
        if (greenLastMapper == null) {
            Color baseGreen = new Color(bg.getRed(), Math.min(255,
                    bg.getGreen() + 15), bg.getBlue());
            greenLastMapper = new ColorMapper(baseGreen, new Color(128, 255,
                    128), 128, 0.5);
        }
        if (blueMapper == null) {
            Color baseBlue = new Color(bg.getRed(), bg.getGreen(), Math.min(
                    255, bg.getBlue() + 15));
            blueMapper = new ColorMapper(baseBlue, Color.BLUE, 128, 0.5);
        }
        l2v.setColorMappers(redLastMapper, greenLastMapper, redMapper,
                greenMapper);
        redBG = redMapper.getLevelColor(8);
        greenBG = greenMapper.getLevelColor(8);
        // Pushes the current size to the refresher, which ignores it when unchanged.
        refresher.setSize(getSize());
        ScalableUISupport.installScalableUI(this, scaleCache,
                propertyChangeHandler);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        removeMouseListener(environment.clickTradingMouseListener);
        ToolTipManager.sharedInstance().unregisterComponent(this);
        ScalableUISupport.uninstallScalableUI(this, propertyChangeHandler);
    }

    /**
     * Lays out the side panel top to bottom: positions, cancel buttons, size picker, level-two
     * view and order info, the last taking the remaining height. The level-two listeners keep
     * lastMouseOverOrderType current for the if-done greying.
     */
    public void addControlsToPanel(JPanel panel) {
        l2v.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                setLastMouseOverOrderType(-1);
            }
        });
        l2v.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                setLastMouseOverOrderType(l2v.getOrderTypeForXY(e.getX(),
                        e.getY()));
            }
        });
        panel.setLayout(new Lameout().north());
        panel.setName("GridDisplay_ControlPanel");
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        GBCHelper outergc = new GBCHelper().y(0).insets(1, 0, 0, 0).fillH();
        panel.add(positionsPanel, outergc);
        panel.add(cancelButtonPanel, outergc.addY(1));
        panel.add(sizeAndOptionsPanel, outergc.addY(1));
        panel.add(l2v, outergc.addY(1));
        panel.add(orderInfo, outergc.addY(1).weighty(1.0).fillBoth().north());
    }

    @Override
    public Dimension getMinimumSize() {
        // The popup check in the constructor uses this width to tell the history area from the
        // fields to its right.
        int minwidth = 105;
        if (currentGridRenderInfo != null) {
            minwidth += currentGridRenderInfo.getPriceFieldWidth();
        } else {
            minwidth += 60;
        }
        return new Dimension(minwidth, 100);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(300, 300);
    }

    @Override
    public void orderBookChanged(Order o, boolean mayTriggerEvent) {
        // Ignores changes for other instruments or while there is no history; the panel updates
        // run on the Swing thread, the rematch on the refresher.
        GridHistory currentGridHistory = gridHistory;
        if (currentGridHistory == null
                || !o.getInstrumentExchangeID().equals(
                currentGridHistory.ticker.getInstrumentExchange()
                .getID())) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updateCancelButtons();
                orderInfo.updateText();
            }
        });

        refresher.orderBookChanged(o);
    }

    /**
     * Puts every active order of the account and instrument on the step at its shown price and
     * builds the brackets, keyed by if-done parent, for the legs found this way. An order whose
     * shown price is not exactly a step price of gri is skipped, and no bracket is made from it.
     */
    private static void rematchOpenOrders(OrderManager orderManager,
            GridHistory gridHistory, GridRenderInfo gri) {
        if (gridHistory == null) {
            return;
        }
        final Step[] steps = gri.steps;
        for (int c = 0; c < steps.length; c++) {
            // Every step is reset first, since orders may have moved or ended since the last
            // match.
            steps[c].resetOrders();
        }
        Map<Order, Bracket> brackets = new HashMap<Order, Bracket>();
        Account acc = gridHistory.account;
        if (acc != null) {
            Set<Order> orders = orderManager.getActiveOrders(
                    gridHistory.ticker.getInstrumentExchange(), acc);
            for (Order o : orders) {
                double p = getVisualOrderLimit(o);
                Step s = stepForPrice(steps, p);
                if (s == null) {
                    continue;
                }
                s.addOrder(o);
                // Only if-done child legs (IFDONE_LEG_PROFIT or IFDONE_LEG_STOP) lead to a bracket. It is
                // keyed by the parent, so the second leg of the same parent is skipped.
                if (o.getIfDoneLeg() != Order.IFDONE_LEG_PROFIT && o.getIfDoneLeg() != Order.IFDONE_LEG_STOP) {
                    continue;
                }
                Order parent = o.getIfDoneParent();
                if (parent == null) {
                    continue;
                }
                Bracket b = brackets.get(parent);
                if (b != null) {
                    continue;
                }
                b = Bracket.getBracket(parent, gri);
                if (b == null) {
                    continue;
                }
                // A bracket covering the same rows on the same side as one already kept is
                // dropped, so only one of them is drawn.
                boolean insert = true;
                for (Iterator<Bracket> it = brackets.values().iterator(); it
                        .hasNext();) {
                    if (it.next().hasSameRange(b)) {
                        insert = false;
                    }
                }
                if (insert) {
                    brackets.put(parent, b);
                }
            }
        }
        // Published in one assignment, so readers see either the old or the new map.
        gridHistory.brackets = brackets;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
    }

    /**
     * Queues a refresh for the change, then adds the changed level-two levels and a new last trade
     * to the current interval under the display's lock, which drawHistory also holds while
     * drawing.
     */
    @Override
    public void tickerChanged(Ticker which, int what, BitSet l2Bid,
            BitSet l2Ask) {
        // Only changes of the last price and the level-two book are handled; all other ticker
        // updates are dropped before queueing a refresh. A new last trade is examined below.
        if ((what & (TICKERCHANGED_LAST | TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK)) == 0) {
            return;
        }
        refresher.queueChange(what);
        synchronized (this) {
            GridHistory currentGridHistory = gridHistory;
            if (currentGridHistory == null
                    || currentGridHistory.ticker != which) {
                return;
            }
            if (l2Bid != null) {
                Ticker.ExtendedL2Tick[] b = which.getBidBook(account);
                if (b != null) {
                    // Only levels whose bits are set changed; bits beyond the current book length
                    // are ignored.
                    for (int level = l2Bid.nextSetBit(0); level >= 0
                            && level < b.length; level = l2Bid
                            .nextSetBit(level + 1)) {
                        currentGridHistory.currentInterval.add(b[level].val,
                                GridCell.Type.BID, b[level].size);
                    }
                }
            }
            if (l2Ask != null) {
                Ticker.ExtendedL2Tick[] b = which.getAskBook(account);
                if (b != null) {
                    for (int level = l2Ask.nextSetBit(0); level >= 0
                            && level < b.length; level = l2Ask
                            .nextSetBit(level + 1)) {
                        currentGridHistory.currentInterval.add(b[level].val,
                                GridCell.Type.ASK, b[level].size);
                    }
                }
            }
            if ((what & TICKERCHANGED_LAST) != 0) {
                Ticker.AgingOwnOrderTick t = which.getLast();
                // Trades of type IND are not counted as last sizes.
                if (t != null && t.type != HistTick.Type.IND) {
                    currentGridHistory.currentInterval.add(t.val,
                            GridCell.Type.LAST, t.size);
                }
            }
        }
    }

    /**
     * Position changes also update the cancel buttons and the if-done greying.
     */
    public void setPortfolioPosEntry(PosEntry portfolioPosEntry) {
        portfolioPositionPanel.setPosition(portfolioPosEntry);
        updateCancelButtons();
        updateIfDoneGreyState();
    }

    public void setRangePosEntry(PosEntry rangePosEntry) {
        rangePositionPanel.setPosition(rangePosEntry);
        updateCancelButtons();
        updateIfDoneGreyState();
        // Trades are replayed only while a history exists.
        if (gridHistory != null) {
            refresher.setPositionOrders(rangePosEntry == null ? null
                    : rangePosEntry.getOrders());
        }
        repaint();
    }

    public void setLastMouseOverOrderType(int lastMouseOverOrderType) {
        this.lastMouseOverOrderType = lastMouseOverOrderType;
        updateIfDoneGreyState();
    }

    private void activateGreyedOCOStop() {
        sizeAndOptionsPanel.greyOCOStop(true);
        if (greyedOCOStopTimer == null) {
            greyedOCOStopTimer = new Timer(5000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sizeAndOptionsPanel.greyOCOStop(false);
                }
            });
            greyedOCOStopTimer.setRepeats(false);
        }
        greyedOCOStopTimer.restart();
    }

    private void updateIfDoneGreyState() {
        if (environment.getViewSettings().getGridViewSettings()
                .getIfDoneOrderCreationMode() == ViewSettings.IfDoneOrderCreationMode.OPENING_ONLY) {
            if (lastMouseOverOrderType == 0) {
                sizeAndOptionsPanel.greyIfDone(!rangePositionPanel
                        .isOpenPosition(false));
                return;
            } else if (lastMouseOverOrderType == 1) {
                sizeAndOptionsPanel.greyIfDone(!rangePositionPanel
                        .isOpenPosition(true));
                return;
            }
        }
        sizeAndOptionsPanel.greyIfDone(false);
    }

    private void updateCancelButtons() {
        OrderManager orderManager = environment.getOrderManager();
        cancelButtonPanel.updateCancelButtons(getOwnOrders(orderManager,
                gridHistory, CancelButtonPanel.OrderType.ALL), getOwnOrders(
                orderManager, gridHistory, CancelButtonPanel.OrderType.BUY),
                getOwnOrders(orderManager, gridHistory,
                CancelButtonPanel.OrderType.SELL));
    }

    public void loadSettings(UElement viewEl) {
        sizeAndOptionsPanel.load(viewEl);
    }

    public void saveSettings(UElement viewEl) {
        sizeAndOptionsPanel.save(viewEl);
    }

    private static List<Order> getOwnOrders(OrderManager orderManager,
            GridHistory gridHistory, CancelButtonPanel.OrderType orderType) {
        GridHistory currentGridHistory = gridHistory;
        if (currentGridHistory == null || currentGridHistory.ticker == null) {
            return Collections.emptyList();
        }
        InstrumentExchange instrumentExchange = currentGridHistory.ticker
                .getInstrumentExchange();
        List<Order> ownOrders = new ArrayList<Order>();
        Set<Order> activeOrders = orderManager.getActiveOrders(
                instrumentExchange, currentGridHistory.account);
        for (Order o : activeOrders) {
            boolean addCurrent = false;
            switch (orderType) {
                case ALL:
                    addCurrent = true;
                    break;
                case BUY:
                    addCurrent = o.getType() == Order.TYPE_BUY;
                    break;
                case SELL:
                    addCurrent = o.getType() == Order.TYPE_SELL;
                    break;
                default:
                    break;
            }
            if (addCurrent) {
                ownOrders.add(o);
            }
        }
        return ownOrders;
    }

    private static void drawBrackets(Graphics2D g, GridRenderInfo gri,
            InstrumentExchange instrumentExchange, Map<Order, Bracket> brackets,
            List<Order> selectedBrackets, GhostSide gs) {

        if (brackets == null) {
            return;
        }
        g.setPaint(Color.WHITE);
        g.fillRect(gri.bracketFieldBuyOffset, 0, 12,
                (gri.numRows + 2) * gri.getCellHeight());
        g.fillRect(gri.bracketFieldSellOffset, 0, 12,
                (gri.numRows + 2) * gri.getCellHeight());
        List<Bracket> buyBrackets = new ArrayList<Bracket>();
        List<Bracket> sellBrackets = new ArrayList<Bracket>();
        int buyRectFrom = Integer.MAX_VALUE, buyRectTo = -1, sellRectFrom = Integer.MAX_VALUE, sellRectTo = -1;
        // sort each side by descending span
        for (Iterator<Bracket> itB = brackets.values().iterator(); itB
                .hasNext();) {
            Bracket b = itB.next();
            List<Bracket> targetlist = b.isSell() ? sellBrackets : buyBrackets;
            int i;
            for (i = 0; i < targetlist.size()
                    && b.getSpan() < targetlist.get(i).getSpan(); i++) {
                ;
            }
            targetlist.add(i, b);
        }
        Composite oldComposite = g.getComposite();
        if (gs == GhostSide.BUY) {
            g.setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_OVER, 0.1f));
        }
        int slotcnt = 0;
        for (int i = 0; i < buyBrackets.size(); i++) {
            int s = slotcnt < 3 ? slotcnt : 2;
            slotcnt++;
            Bracket b = buyBrackets.get(i);
            b.assignSlot(s, gri, instrumentExchange);
            b.paintTo(g, Color.BLACK, gri);
            if (slotcnt > 3) {
                if (b.getYFrom() < buyRectFrom) {
                    buyRectFrom = b.getYFrom();
                }
                if (b.getYTo() > buyRectTo) {
                    buyRectTo = b.getYTo();
                }
            }
        }
        if (slotcnt > 3) {
            g.setPaint(Color.LIGHT_GRAY);
            g.fillRect(gri.bracketFieldBuyOffset + 2, buyRectFrom + gri.offsY,
                    7, buyRectTo - buyRectFrom);
            g.setColor(Color.BLACK);
            g.drawRect(gri.bracketFieldBuyOffset + 2, buyRectFrom + gri.offsY,
                    7, buyRectTo - buyRectFrom);
        }
        if (gs == GhostSide.SELL) {
            g.setComposite(AlphaComposite
                    .getInstance(AlphaComposite.SRC_OVER, 0.1f));
        } else {
            g.setComposite(oldComposite);
        }
        slotcnt = 0;
        for (int i = 0; i < sellBrackets.size(); i++) {
            int s = slotcnt < 3 ? slotcnt : 2;
            slotcnt++;
            Bracket b = sellBrackets.get(i);
            b.assignSlot(s, gri, instrumentExchange);
            b.paintTo(g, Color.BLACK, gri);
            if (slotcnt > 3) {
                if (b.getYFrom() < sellRectFrom) {
                    sellRectFrom = b.getYFrom();
                }
                if (b.getYTo() > sellRectTo) {
                    sellRectTo = b.getYTo();
                }
            }
        }
        if (slotcnt > 3) {
            g.setPaint(Color.LIGHT_GRAY);
            int yF = sellRectFrom == 0 ? 0 : (sellRectFrom + gri.offsY);
            g.fillRect(gri.bracketFieldSellOffset + 2, yF, 7, sellRectTo
                    - sellRectFrom);
            g.setColor(Color.BLACK);
            g.drawRect(gri.bracketFieldSellOffset + 2, yF, 7, sellRectTo
                    - sellRectFrom);
        }
        g.setComposite(oldComposite);
        if (selectedBrackets != null) {
            Stroke oldStroke = g.getStroke();
            g.setStroke(SOLID_STROKE_BOLD);
            for (Iterator<Order> it = selectedBrackets.iterator(); it.hasNext();) {
                Bracket b = brackets.get(it.next());
                if (b != null) {
                    b.paintTo(g, Color.BLACK, gri);
                }
            }
            g.setStroke(oldStroke);
        }
    }

    public void addSizeAndOptionPanelComponentListener(
            ComponentListener listener) {
        if (sizeAndOptionsPanel != null) {
            sizeAndOptionsPanel.addComponentListener(listener);
        }
    }

    private Font getStyledFont() {
        Font baseFont = style == null ? DEFAULT_FONT : style
                .getTableCellFont(style.getDescriptor()
                .getNonTableCellStyleIndex(0));
        if (!baseFont.equals(scaleCache.originalFont)) {
            scaleCache.originalFont = baseFont;
            scaleCache.scaledFont = ScalableUISupport.createScaledFont(
                    baseFont, scaleCache.scaleFactor);
        }
        return scaleCache.scaledFont;
    }

    public void setStyle(Style style) {
        if (this.style != null) {
            this.style.removePropertyChangeListener(stylePropertyChangeListener);
        }
        this.style = style;
        refresher.setFont(getStyledFont());
        if (style != null) {
            style.addPropertyChangeListener(stylePropertyChangeListener);
        }
    }

    public Style getStyle() {
        return style;
    }

    public GridRenderInfo debugGetCurrentGridRenderInfo() {
        return currentGridRenderInfo;
    }

    public void debugRecentre() {
        refresher.recentre();
    }
}
