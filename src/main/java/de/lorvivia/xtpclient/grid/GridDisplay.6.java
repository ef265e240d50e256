package de.lorvivia.xtpclient.grid;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.ColorMapper;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.PositionPanel;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.GridViewSettings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComponent;

// Order grid: paints the trade history onto off-screen images, matches trades to price-time cells,
// handles range, account and instrument changes, and cleans up listeners.
public class GridDisplay extends JComponent implements TickerListener,
        OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer {
    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());

    private static final Stroke SOLID_STROKE =
            new BasicStroke();

    private abstract static class GridAction {
        public abstract boolean perform(MouseEvent event);
    }

    private static class TradeWrapper implements Comparable<TradeWrapper> {
        public final int size;
        public final long ts;
        public final double price;

        public TradeWrapper(Order o, OrderExec x) {
            this.ts = x.getChangedTime();
            // Type 1 is stored as a negative size, so the running position is simply the sum of
            // the sizes.
            this.size = o.getType() == 1 ? -x.getSize() : x.getSize();
            this.price=x.getPrice();
        }

        public int compareTo(TradeWrapper tw) {
            return ts < tw.ts ? -1 : (ts > tw.ts ? 1 : 0);
        }
    }

    private final TemporaryOrderSize tempOrderSize = new TemporaryOrderSize();
    private final PositionPanel portfolioPositionPanel;
    private final PositionPanel rangePositionPanel;
    private final QuickSizePicker sizeAndOptionsPanel;
    private final OrderInfoPanel orderInfo = new OrderInfoPanel();
    private final XTPEnvironment environment;

    private final Refresher refresher;
    private GridHistory gridHistory;
    private GridRenderInfo currentGridRenderInfo;
    private CompactLevelTwo l2v=new CompactLevelTwo(this);

    private ColorMapper blueMapper = null;
    private ColorMapper redMapper = null;
    private ColorMapper greenMapper = null;

    private MouseHandler mouseHandler = new MouseHandler();

    private Ticker ticker;
    private Account account;
    private HistoryRange range;

    private volatile VolatileImage historyImage;


    private final AbstractHotkeyListener hkCentreAll;

    private final GridViewSettings.GridViewSettingsListener gridViewSettingsListener;

    private synchronized void drawHistory(GraphicsConfiguration graphicsConfiguration, GridRenderInfo gri, GridBackground gridBackground,
                                          GridHistory gridHistory, Collection<Order> positionOrders) {
        // A zero history width means no layout has been done yet, so nothing is painted and the
        // published image is not swapped.
        if (gri.historyWidth == 0) return;
        gridHistory.ensureIntervals(gridBackground.intervalPositions.length);
        Step[] steps = gri.steps;

        matchTradesToHistory(gridHistory, positionOrders);

        // Draws into whichever of the two back buffers is not currently published as historyImage.
        // The swap at the end publishes it, so a reader of the volatile field never sees a
        // half-painted image.
        VolatileImage target = historyImage == gridBackground.himg2 ? gridBackground.himg1 : gridBackground.himg2;
        // This waits for any holder of the target's lock to finish with it before drawing begins.
        synchronized (target) {
            // only acquires and releases the target's lock before drawing into it
        }

        Graphics2D g = (Graphics2D) target.createGraphics();
        g.drawImage(gridBackground.bufferedImage, 0, 0, null);
        g.setFont(gri.bubbleFont);
        FontMetrics fm = g.getFontMetrics();

        // heat map
        int col = 0;
        for (int i = 0; i < gridHistory.gridIntervals.size(); i++) {
            GridInterval h = gridHistory.gridIntervals.get(i);
            if (col + 1 >= gridBackground.intervalPositions.length) break;
            int xpos = (int) (gridBackground.intervalPositions[col + 1]);
            int cellWidth = (int) (gridBackground.intervalPositions[col] - xpos);
            for (int row = 0; row < steps.length; row++) {
                GridCell ht = h.histTickForPrice(gri.steps[row].price);
                // Index 0 is skipped in the heat map, though it still gets trade bubbles in the
                // last pass.
                if (ht == null || i == 0) continue;
                int yp = row * gri.getCellHeight();
                double bidAvgSize = ht.getAverageSize(GridCell.Type.BID);
                double askAvgSize = ht.getAverageSize(GridCell.Type.ASK);
                double lastAvgSize = ht.getAverageSize(GridCell.Type.LAST);
                // When both bid and ask have size, the cell is split into an ask half on top and a
                // bid half below. A last-trade fill, when present, is painted over either split.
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
                if (lastAvgSize > 0) {
                    g.setPaint(blueMapper.getLevelColor(ht.getRelativeSize(GridCell.Type.LAST)));
                    g.fillRect(xpos + 1, yp + 1, cellWidth - 1, gri.getCellHeight() - 1);
                }
            }
            col++;
        }

        // pass 2: positions
        col = 0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(Color.DARK_GRAY);
        List<GridCell> positionCells = gridHistory.positionCells;
        if (positionCells != null) {
            int centerOffsY = (gri.getCellHeight() + 1) / 2;
            GridCell prevHT = null;
            for (GridCell ht : gridHistory.positionCells) {
                // A segment is drawn only while the previous cell still left a position open. A
                // fill that flattens the position therefore ends the line until the next fill
                // opens one.
                if (prevHT != null && prevHT.tradeStats.stillOpen != 0) {
                    int thisIntervalIx = gridHistory.gridIntervals.indexOf(ht.interval);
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
            // If the newest fill leaves a position open, a dashed line runs from it to near the
            // right edge at the average opening price row.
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
                g.setStroke(new BasicStroke(1f, 1, 1, 1f, new float[]{2f}, 0f));
                int targetStep = stepIndexForPrice(gridHistory.ticker, steps, prevHT.tradeStats.avgOpeningPrice);
                g.drawLine(prevX, prevY+ centerOffsY, gri.historyWidth - 9, targetStep* gri.getCellHeight()+ centerOffsY);
                g.setStroke(oldStroke);
            }
        }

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
                // Bubble colours: green for a profitable close, red for a loss, light gray for a
                // break-even close or against-position trades, and white for trades in the
                // position's direction.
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
                String txt = tradeStats.tradedHere >= 0 ? "+" + Integer.toString(tradeStats.tradedHere) : Integer.toString(tradeStats.tradedHere);
                drawOC(g, fm, txt, mode, xpos + centerOffsX, ypos + centerOffsY);
            }
            col++;
        }

        // This swap must come last, after all drawing into target is complete.
        if (historyImage == gridBackground.himg2) {
            historyImage = gridBackground.himg1;
        } else {
            historyImage = gridBackground.himg2;
        }
    }

    private static void drawOC(Graphics2D g, FontMetrics fm, String txt, int mode, int cellX, int cellY) {
        int w = fm.stringWidth(txt);
        // The circle's diameter fits the wider of the text and the ascent plus 2 px, so short
        // labels still give a round bubble.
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
        // Each order field is 40 px wide and spans the visible rows starting at offsY.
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

    private GridAction getActionForXY(int x, int y) {
        GridRenderInfo gri = currentGridRenderInfo;
        if (gridHistory == null || gri == null) return null;
        Step[] steps = gri.steps;
        int orderType = getOrderTypeForXY(x, y);
        if (orderType == 0) {
            int step = getStepForY(gri, y);
            // steps is indexed at step + 1, so row 0 of the field maps to the second entry of
            // steps.
            return new OrderAction(steps[step + 1], false);
        }
        if (orderType == 1) {
            int step = getStepForY(gri, y);
            return new OrderAction(steps[step + 1], true);
        }
        return null;
    }

    private static double nearestStep(double val, InstrumentExchange instrumentExchange) {
        double step = instrumentExchange.addPriceSteps(val, 0);
        return step;
    }

    private static double getDefaultCentre(Ticker ticker, Account account) {
        if (ticker != null) {
            HistTick bidTick = ticker.getBid(account);
            HistTick askTick = ticker.getAsk(account);
            double bid = bidTick == null ? 0 : bidTick.val;
            double ask = askTick == null ? 0 : askTick.val;
            if (bid != 0 && ask != 0) {
                // The centre is the bid/ask midpoint snapped to a price step with a zero step
                // offset. The last trade is used only when either side is missing or 0, and 0 is
                // returned when there is no ticker or no price at all.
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
     * Rebuilds the trade stats of every interval from scratch on each paint, so stale marks from
     * earlier ranges or orders never survive. With null orders it only clears them and leaves
     * positionCells null.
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
                // The range bounds are read per fill, so a fill is kept only if its change time
                // lies in the range at that moment.
                HistoryMarker startMarker = gridHistory.range.getStart(null);
                HistoryMarker endMarker = gridHistory.range.getEnd(null);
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
        // Replays the time-sorted fills as one running position per account and instrument.
        // prevPos is the position before this fill, nowOpenPos after it, and sizes are signed
        // (sells negative).
        for (TradeWrapper tw : trades) {
            int prevPos = nowOpenPos;
            boolean zeroCrossing = false;
            nowOpenPos += tw.size;
            int openingPart;
            int closingPart;
            // Example: a position of +3 followed by a sell of 5 gives -2. openingPart is -2 and
            // closingPart is -3, so the old long is closed in full and the rest opens a new short
            // at the same price.
            if (nowOpenPos > 0 && prevPos < 0 || nowOpenPos < 0 && prevPos > 0) {
                // position flipped: close the old one completely, open the rest
                openingPart = nowOpenPos;
                closingPart = -prevPos;
                zeroCrossing = true;
            } else if (Math.abs(prevPos) < Math.abs(nowOpenPos)) {
                openingPart = tw.size;
                closingPart = 0;
            } else {
                // The fill only shrinks the position. It is a zero crossing just when the position
                // ends exactly flat, so partial closes carry their totals forward.
                openingPart = 0;
                closingPart = tw.size;
                zeroCrossing = nowOpenPos == 0;
            }
            // Closing parts have the sign opposite to the opening parts, so subtracting
            // price*closingPart adds the proceeds of a long close. Profit is then closing value
            // minus opening cost. Example: buy 2 at 10 (opening 20), sell 2 at 12 (closing 24),
            // profit 4.
            totalClosingPrice -= tw.price * closingPart;
            totalClosingSize += closingPart;
            double profit = totalClosingPrice - totalOpeningPrice;
            // The totals are cleared only after profit is taken. The opening part is added after
            // the reset so that a flip starts the new position's cost basis from this fill's
            // leftover.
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
            for (int c = 0; c < h.length; c++) {
                if (!h[c].isTime(tw.ts)) continue;
                // position was opened before the visible history: start the line from a placeholder cell
                if (lastOutOfBoundsPrice != 0 && prevPos != 0 && positionCells.isEmpty()) {
                    GridCell fakeCell = new GridCell(null, lastOutOfBoundsPrice);
                    fakeCell.ensureTradeStats().stillOpen = prevPos;
                    positionCells.add(fakeCell);
                }
                ht = h[c].getTickForPrice(tw.price);
                GridCell.TradeStats tradeStats = ht.ensureTradeStats();
                tradeStats.tradedHere += tw.size;
                tradeStats.stillOpen = nowOpenPos;
                if (zeroCrossing) {
                    tradeStats.zeroCrossed = true;
                    tradeStats.profitHere += profit;
                }
                // This is the average entry of the remaining open position. The closing parts
                // cancel out of the cost and size on the same terms, so the average stays in price
                // units. When the position is flat it is 0, and in that case the dashed target
                // line is never drawn.
                if (nowOpenPos != 0) {
                    tradeStats.avgOpeningPrice = (totalOpeningPrice - totalClosingPrice)
                            / (totalOpeningSize + totalClosingSize);
                } else {
                    tradeStats.avgOpeningPrice = 0;
                }
                positionCells.add(ht);
                // Each fill is booked in the first interval whose time covers it, never in two.
                break;
            }
            // This only tracks the most recent fill that matched no interval. Any matched fill
            // resets it, so the placeholder cell reflects the last out-of-range price before the
            // visible fills begin.
            if (ht == null) {
                lastOutOfBoundsPrice = tw.price;
            } else {
                lastOutOfBoundsPrice = 0;
            }
        }
        gridHistory.positionCells = positionCells;
    }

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
     * Detaches every listener this component registered and stops the refresher thread, so a
     * disposed grid gets no more ticks, order changes or settings events.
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

    private void clearInstrumentExchange() {
        // This keys off gridHistory rather than ticker, because the listener is registered only
        // when a grid history exists.
        if (gridHistory != null) {
            ticker.removeListener(this);
            ticker = null;
            gridHistory = null;
            l2v.setTicker(null);
        }
    }

    private void updateGridHistory() {
        // The grid history is rebuilt whenever ticker, account and range are all set, but the L2
        // listener is added only on the first build so it is never registered twice.
        if (ticker != null && account != null && range != null) {
            if (gridHistory == null) {
                ticker.addL2Listener(this);
            }
            gridHistory = new GridHistory(ticker, account, range);
        } else {
            // The listener is removed only if a history existed, matching the single registration
            // above.
            if (gridHistory == null) return;
            ticker.removeListener(this);
            gridHistory = null;
        }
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
            int sizeA = environment.getSizeGroup(ie).getSize(0);
            // A negative size from the first entry of the size group falls back to an order size
            // of 1.
            if (sizeA < 0) {
                sizeAndOptionsPanel.setOrderSize(1);
            } else {
                sizeAndOptionsPanel.setOrderSize(sizeA);
            }
        } else {
            ticker = null;
            orderInfo.setOrders(null, false);
            sizeAndOptionsPanel.setCloseValue(0);
            sizeAndOptionsPanel.setStopValue(0);
            sizeAndOptionsPanel.setOCOStopValue(0);
            sizeAndOptionsPanel.setOrderRestrictionID(null);
        }
        updateGridHistory();
    }
}
