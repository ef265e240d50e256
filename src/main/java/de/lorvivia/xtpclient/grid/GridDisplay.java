package de.lorvivia.xtpclient.grid;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.StyleDescriptor;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import javax.swing.JComponent;

public class GridDisplay extends JComponent
        implements TickerListener, OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer {
    private GridHistory gridHistory;
    private Ticker ticker;
    private Account account;
    private HistoryRange range;
    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());
    public static final DecimalFormat PRICE_FMT = new DecimalFormat("0.00####");
    private static final NumberFormat SIZE_FMT = Util.createSizeFormat();
    private static final long GRID_PERIOD = 10000L;
    public static final int NUM_HUES = 128;
    private static final Paint RED_TEXTURE;
    private static final Paint GREEN_TEXTURE;
    private static final Paint BLACK_TEXTURE;
    private static final int WIDTH_EMPTY_COLUMN = 9;
    private static final int WIDTH_PRICE_FIELD_DEFAULT = 60;
    public static final int WIDTH_ORDER_FIELD = 40;
    private static final int WIDTH_BRACKET_FIELD = 12;
    private static final int WIDTH_BIDASK_TRIANGLE = 4;
    private static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 10);
    private static final int FLAG_ALTERNATING_POSITION_COUNT = 2;
    private static final int FLAG_ALTERNATING_POSITION_OFFSET = 13;
    private static final double DBL2LONG = 100000.0;
    private static final Stroke SOLID_STROKE = new BasicStroke();
    private static final Stroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float []{3, 2}, 0.0f);
    private static final Stroke SOLID_STROKE_BOLD = new BasicStroke(2.0f);
    private static final Stroke DASHED_STROKE_BOLD = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1, new float []{3, 2}, 0.0f);
    private static final float GHOSTORDER_ALPHA = 0.55f;
    private static final float GHOSTORDER_FULL_ALPHA = 1.0f;
    private static final float GHOSTORDER_BACKGROUND_ALPHA = 0.1f;
    public static final String GRID_VIEW_STYLE_ID = "grid";

    private enum GhostSide {
        SELL,
        BUY,
        NONE
    }

    public static class GridDisplayStyleDescriptor extends StyleDescriptor {

        public static final int IX_LADDER_FONT = 0;

        private static final CellStyleDescriptor[] NON_CELL_STYLE_DESCRIPTORS = new CellStyleDescriptor[]{
                new CellStyleDescriptor("ladderFont", "GridDisplay.ladderCellStyleName", 4) {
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

    private abstract static class GridAction {
        public abstract boolean perform(MouseEvent event);
    }

    public static final class GridRenderInfo {
        public final Dimension size;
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

        public static GridRenderInfo createGridRenderInfo(GraphicsConfiguration graphicsConfiguration,
                                                          Dimension size,  GridHistory gridHistory,
                                                          double centrePrice, FontMetrics ladderFontMetrics,
                                                          Font baseFont, boolean lastSizeVisible) {
            // Rows are whole font lines: numRows = height / cellHeight, and the remainder is split
            // to centre the ladder vertically. Example: height 205, cellHeight 12 gives 17 rows
            // and offsY (205 % 12) / 2 = 0.
            int cellHeight = ladderFontMetrics.getHeight();
            int numRows = size.height / cellHeight;
            int offsY = (size.height % cellHeight) / 2;
            // Two extra steps beyond the visible rows let partial rows at the edges and scrolling
            // show prices without rebuilding.
            Step[] newsteps = new Step[numRows + 2];
            double sp = centrePrice;
            int middle = newsteps.length / 2;
            int stepIx;
            // The lower half of the array, from the middle down, gets prices one step below the
            // centre each, so the centre price itself is the last entry of the upper half.
            for (stepIx = middle; stepIx < newsteps.length; stepIx++) {
                sp = gridHistory.ticker.getInstrumentExchange().addPriceSteps(sp, -1);
                // Prices stop at zero; when the instrument runs out of positive steps, the missing
                // lower rows are moved to the top instead.
                if (sp <= 0.0)
                    break;
                newsteps[stepIx] = new Step(sp);
            }
            int extraTop;
            // When the downward walk stopped early, extraTop is the count of unfilled lower slots.
            // The filled part is shifted down by that many, into an array one shorter (numRows +
            // 1), so the ladder still fills the view with higher prices.
            if (stepIx != newsteps.length) {
                extraTop =  newsteps.length - stepIx - 1;
                Step[] newNewSteps = new Step[numRows + 1];
                // displace downwards
                System.arraycopy(newsteps, 0, newNewSteps, extraTop, stepIx);
                // substitute
                newsteps = newNewSteps;
            } else
                extraTop = 0;
            sp = centrePrice;
            // The upper half is filled from the centre upwards; with extraTop it reaches further
            // up to take the slots freed below. Index 0 ends up holding the highest price.
            for (int c = middle - 1 + extraTop; c >= 0; c--) {
                newsteps[c] = new Step(sp);
                sp = gridHistory.ticker.getInstrumentExchange().addPriceSteps(sp, 1);
            }
            Step[] steps = newsteps;
            rematchLast(gridHistory, steps);
            int priceFieldWidth = 0;
            for (Step s : steps)
                priceFieldWidth = Math.max(priceFieldWidth, ladderFontMetrics.stringWidth(PRICE_FMT.format(s.price)));
            // The price column is never narrower than WIDTH_PRICE_FIELD_DEFAULT, even when every
            // formatted price is short.
            priceFieldWidth = Math.max(priceFieldWidth, WIDTH_PRICE_FIELD_DEFAULT);
            if (lastSizeVisible)
                priceFieldWidth += ladderFontMetrics.stringWidth("888");
            priceFieldWidth += WIDTH_BIDASK_TRIANGLE;
            // Layout from the right edge: bracket field, sell order field, price field, buy order
            // field, bracket field, and the history on the left. Example: width 400, price field
            // 64 gives priceFieldOffset 400 - 64 - 40 - 12 = 284, sell field at 349, buy field at
            // 244, and history 232 wide.
            int priceFieldOffset = size.width - priceFieldWidth - WIDTH_ORDER_FIELD - WIDTH_BRACKET_FIELD;
            int orderFieldSellOffset = priceFieldOffset + priceFieldWidth + 1;
            int orderFieldBuyOffset = priceFieldOffset - WIDTH_ORDER_FIELD;
            // The history keeps at least 3 pixels even if the window is too narrow for the fields,
            // so the background image and interval array stay non-empty.
            int historyWidth = Math.max(3, orderFieldBuyOffset - WIDTH_BRACKET_FIELD);
            Rectangle priceArea = new Rectangle(priceFieldOffset, offsY, priceFieldWidth + 1, numRows * cellHeight);
            Rectangle orderBuyArea = new Rectangle(orderFieldBuyOffset, 0, WIDTH_ORDER_FIELD, size.height);
            Rectangle orderSellArea = new Rectangle(orderFieldSellOffset, 0, WIDTH_ORDER_FIELD, size.height);
            GridRenderInfo gri = new GridRenderInfo(size, steps,
                            priceFieldOffset, orderFieldBuyOffset, orderFieldSellOffset,
                            priceFieldWidth, historyWidth, numRows, offsY, cellHeight,
                            priceArea, orderBuyArea, orderSellArea,
                            baseFont);
            return gri;
        }

        private GridRenderInfo(Dimension size, Step[] steps,
                               int priceFieldOffset, int orderFieldBuyOffset, int orderFieldSellOffset,
                               int priceFieldWidth, int historyWidth, int numRows, int offsY, int cellHeight,
                               Rectangle priceArea, Rectangle orderBuyArea, Rectangle orderSellArea,
                               Font baseFont) {
            this.size = size;
            this.steps = steps;
            this.priceFieldOffset = priceFieldOffset;
            // Stored order offsets are shifted one pixel left of the values used for the areas and
            // bracket offsets.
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
            // The buy and sell hit areas are widened to include their bracket columns; the buy
            // area also moves left so it covers the bracket field on its outer side.
            this.orderBuyArea.width += WIDTH_BRACKET_FIELD;
            this.orderBuyArea.x -= WIDTH_BRACKET_FIELD;
            this.orderSellArea.width += WIDTH_BRACKET_FIELD;
            // Bubble and flag fonts scale with the ladder font but have floors of 10 and 12
            // points; the flag font stays at 12 unless the base font is above 24 points.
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

    private static class GridBackground {
        public final BufferedImage bufferedImage;
        public final float[] intervalPositions;
        public VolatileImage himg1;
        public VolatileImage himg2;

        public GridBackground(GraphicsConfiguration graphicsConfiguration, GridRenderInfo gri, Color background) {
            // Same two spare rows as the step array, so the background covers every step.
            int historyHeight = (gri.numRows + 2) * gri.getCellHeight();
            this.bufferedImage = graphicsConfiguration.createCompatibleImage(gri.historyWidth, historyHeight);
            Graphics2D g = this.bufferedImage.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, this.bufferedImage.getWidth(), this.bufferedImage.getHeight());
            // Vertical interval lines start 8 pixels apart at the right edge and close in by 0.05
            // pixels per line down to 2, so older intervals get narrower columns. Their x
            // positions are kept in intervalPositions.
            float add = 8f;
            float xp = gri.historyWidth - 1;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(Color.GRAY);
            // Sized historyWidth - 1, which is an upper bound because the spacing is always at
            // least 2 pixels. The array is trimmed afterwards if it is not full.
            float[] tmpIntervalPositions = new float[gri.historyWidth - 1];
            int poffs = 0;
            while (true) {
                // The last stored position is the first one at or below zero, so the leftmost
                // column still has its left edge.
                tmpIntervalPositions[poffs++] = xp;
                if (xp <= 0f)
                    break;
                Line2D l = new Line2D.Float(xp, 0, xp, historyHeight);
                // Wide spacing snaps lines to pixels for crispness. Narrow spacing uses pure
                // strokes so that lines under one pixel apart spread evenly.
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, add > 7.0 ? RenderingHints.VALUE_STROKE_NORMALIZE : RenderingHints.VALUE_STROKE_PURE);
                g.draw(l);
                xp -= add;
                if (add > 2f)
                    add -= 0.05f;
                else
                    add = 2;
            }
            if (poffs != tmpIntervalPositions.length) {
                this.intervalPositions = new float[poffs];
                System.arraycopy(tmpIntervalPositions, 0, this.intervalPositions, 0, poffs);
            } else
                this.intervalPositions = tmpIntervalPositions;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
            for (int c = 0; c < gri.numRows + 2; c++) {
                Line2D l = new Line2D.Float(0, c * gri.getCellHeight(), gri.historyWidth, c * gri.getCellHeight());
                g.draw(l);
            }
            g.setColor(background);
            // The rightmost WIDTH_EMPTY_COLUMN pixels are cleared of grid lines and framed,
            // forming an empty column next to the order fields.
            g.fillRect(gri.historyWidth - WIDTH_EMPTY_COLUMN, 0, WIDTH_EMPTY_COLUMN, (gri.numRows + 2) * gri.getCellHeight());
            g.setColor(Color.BLACK);
            g.drawLine(gri.historyWidth - WIDTH_EMPTY_COLUMN, 0, gri.historyWidth - WIDTH_EMPTY_COLUMN, (gri.numRows + 2) * gri.getCellHeight());
            g.drawLine(gri.historyWidth - 2, 0, gri.historyWidth - 2, (gri.numRows + 2) * gri.getCellHeight());
            g.setColor(Color.WHITE);
            g.drawLine(gri.historyWidth - WIDTH_EMPTY_COLUMN + 1, 0, gri.historyWidth - WIDTH_EMPTY_COLUMN + 1, (gri.numRows + 2) * gri.getCellHeight());
            // Two volatile images the same size as the background; they must be released through
            // flush with the buffered image.
            this.himg1 = graphicsConfiguration.createCompatibleVolatileImage(gri.historyWidth, historyHeight);
            this.himg2 = graphicsConfiguration.createCompatibleVolatileImage(gri.historyWidth, historyHeight);
        }

        public void flush() {
            this.bufferedImage.flush();
            this.himg1.flush();
            this.himg2.flush();
        }
    }

    private static class GridInterval {
        /**
         * Interval begin with milliseconds granularity
         */
        private long beginTime = QuoteNetHandler.getNetStatus().getServerTimeMillis();
        /**
         * Map with Price key longs (1.23456 * 100000) for accurate price -> cell mapping
         */
        Map<Long, GridCell> gridCellsByPrice = new ConcurrentHashMap<>();

        public synchronized double add(double price, GridCell.Type tickType, int size) {
            return getTickForPrice(price).add(tickType, size);
        }

        /**
         * Creates the cell on first use, so every call for a new price grows the map. Use
         * histTickForPrice for read-only lookups.
         */
        public synchronized GridCell getTickForPrice(double price) {
            // Prices are keyed by rounding to 5 decimals, so values with floating-point noise such
            // as 1.2300000001 and 1.23 share one cell.
            Long priceObject = Math.round(price * DBL2LONG);
            GridCell gridCell = gridCellsByPrice.get(priceObject);
            if (gridCell == null) {
                gridCell = new GridCell(this, price);
                gridCellsByPrice.put(priceObject, gridCell);
            }
            return gridCell;
        }

        /**
         * Older intervals are made back to back, each starting GRID_PERIOD before this one, with
         * no gaps.
         */
        public GridInterval createPrevious() {
            GridInterval n = new GridInterval();
            n.beginTime = this.beginTime - GRID_PERIOD;
            return n;
        }

        /**
         * Result arrays are indexed by GridCell.Type ordinal. This call is not synchronized and
         * reads the concurrent map as it is at that moment.
         */
        public double []getMaximumAverageSizes() {
            double[] maximumAverageSizes = new double[GridCell.Type.values().length];
            for (GridCell ht : gridCellsByPrice.values())
                for (GridCell.Type type : GridCell.Type.values())
                    maximumAverageSizes[type.ordinal()] = Math.max(maximumAverageSizes[type.ordinal()], ht.getAverageSize(type));
            return maximumAverageSizes;
        }

        public synchronized void relativise(double maxBidAskAverageSize, double maxLastAverageSize) {
            for (GridCell ht : gridCellsByPrice.values())
                ht.relativise(maxBidAskAverageSize, maxLastAverageSize);
        }

        public synchronized GridCell histTickForPrice(double price) {
            Long k = Math.round(price * DBL2LONG);
            return gridCellsByPrice.get(k);
        }

        public boolean isTime(long t) {
            // Half-open range: a time exactly at beginTime + GRID_PERIOD belongs to the next
            // interval.
            return t >= beginTime && t < beginTime + GRID_PERIOD;
        }

        public synchronized void resetTrades() {
            for (GridCell ht : gridCellsByPrice.values())
                ht.resetTrades();
        }

        @Override
        public String toString() {
            return "GridHistory:"+new Date(beginTime);
        }
    }

    private static class TickStats {
        private static final double NUM_HUES_DBL = (double) NUM_HUES;
        public double avgSize;
        public int relSize;
        public int cnt;

        public double add(int size) {
            // Running mean without keeping samples. Example: avg 10 over 3, then add 30 gives (30
            // + 30) / 4 = 15.
            avgSize = (avgSize * cnt + size) / (cnt + 1);
            cnt++;
            return avgSize;
        }

        public void relativise(double maxSize) {
            // Scales the average to a hue index from 0 to NUM_HUES - 1, where the maximum maps to
            // 127. A maximum of zero leaves the old value.
            if (maxSize > 0.0)
                relSize = (int)(avgSize * (NUM_HUES_DBL - 1) / maxSize);
        }
    }

    private static class GridCell {
        public final GridInterval interval;
        public final double price;

        public static class TradeStats {
            public int tradedHere;
            public int stillOpen;
            public double avgOpeningPrice;
            public boolean zeroCrossed;
            public double profitHere;
        }

        public enum Type {
            LAST, BID, ASK
        }

        /**
         * One TickStats per Type, indexed by ordinal; reordering Type changes the slot meaning
         * everywhere.
         */
        public final TickStats[] ticks = new TickStats[Type.values().length];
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
         * Trade stats are created lazily and dropped by resetTrades, so null means no trades at
         * this cell.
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

    private static class GridHistory  {
        public final Ticker ticker;
        public final Account account;
        public final HistoryRange range;
        public GridInterval currentInterval;
        public List<GridInterval> gridIntervals = new ArrayList<>();
        public List<GridCell> positionCells;
        /**
         * The map is swapped whole through a volatile field rather than changed in place.
         */
        private volatile Map<Order, Bracket> brackets = Collections.emptyMap();
        private double maximumBidAskAverageSize;
        private double maximumLastAverageSize;

        public GridHistory(Ticker ticker, Account account, HistoryRange range) {
            this.ticker = ticker;
            this.account = account;
            this.range = range;
            beginNewInterval();
        }

        /**
         * Extends the list with older, empty intervals until it holds intervalCount entries,
         * continuing from the oldest one already present.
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

        public void rerelativise() {
            for (GridInterval interval : gridIntervals)
                for (GridCell ticks : interval.gridCellsByPrice.values())
                    ticks.relativise(maximumBidAskAverageSize, maximumLastAverageSize);
        }

        /**
         * The new interval is seeded with the current book, so the bid and ask sizes at each price
         * show from the start of the interval.
         */
        private synchronized void beginNewInterval() {
            GridInterval newInterval = new GridInterval();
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
            // Index 0 is always the newest interval; later indices go back in time.
            gridIntervals.add(0, currentInterval);
            if (oldInterval != null) {
                double []maximumAverageSizes = oldInterval.getMaximumAverageSizes();
                boolean relativelyDirty = false;
                // found a new maximum?
                if (maximumAverageSizes[GridCell.Type.BID.ordinal()] > maximumBidAskAverageSize) {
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

    private static class TradeWrapper implements Comparable<TradeWrapper> {
        public final int size;
        public final long ts;
        public final double price;

        public TradeWrapper(Order o, OrderExec x) {
            this.ts = x.getChangedTime();
            // orders of type 1 count negative
            this.size = o.getType() == 1 ? -x.getSize() : x.getSize();
            this.price = x.getPrice();
        }

        @Override
        public int compareTo(TradeWrapper tw) {
            // Orders by execution time only; trades at the same time compare equal.
            return ts < tw.ts ? -1 : ts > tw.ts ? 1 : 0;
        }
    }

}
