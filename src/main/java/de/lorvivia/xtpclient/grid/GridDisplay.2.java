package de.lorvivia.xtpclient.grid;

import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.CancelButtonPanel;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.swing.JComponent;

public class GridDisplay extends JComponent implements TickerListener, OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer
{
    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());

    public static class Step {
        public static final Step ABOVE = new Step(-1); // this is for the first step above the steps displayed
        public static final Step UNDER = new Step(-2); // this is for the first step under the steps displayed
        public final double price;
        private volatile int lastSize;
        private List<Order> buyOrders, sellOrders;
        private int buySizeLimit = 0;
        private int sellSizeLimit = 0;
        private int buySizeStop =0;
        private int sellSizeStop = 0;

        public Step(double price) {
            this.price = price;
            resetOrders();
        }

        public synchronized void addOrder(Order o) {
            // An order counts as a stop when its stop mode is 0 and it has a second limit; the
            // same test is used in getVisualOrderLimit and DraggingInfo.
            boolean isStop = o.getStopMode() == 0 && o.getCurrentLimit2() != 0.0;
            if (o.getType() == 0) {
                // The lists start as the shared immutable empty list, so the first add must swap
                // in a real list.
                if (buyOrders.isEmpty()) buyOrders = new ArrayList<Order>(1);
                buyOrders.add(o);
                // Inactive orders are still listed but add nothing to the displayed sizes.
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

        public synchronized void resetOrders() {
            // Switching back to the empty lists makes the next addOrder allocate fresh ones
            // instead of clearing lists other callers may still hold.
            buyOrders = Collections.emptyList();
            sellOrders = Collections.emptyList();
            buySizeLimit = 0;
            sellSizeLimit = 0;
            buySizeStop = 0;
            sellSizeStop = 0;
        }
    }

    private final Refresher refresher;

    private GridHistory gridHistory;

    private Ticker ticker;
    // what we are dragging, null if we are not dragging
    private OrderAction dragAction;

    private final ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache(false);

    private static PropertyChangeListener propertyChangeHandler = new ScalableUISupport.PropertyChangeHandler() {
        @Override
        public void scaleFactorChanged(JComponent c, ScalableUISupport.ScaleCache scaleCache) {
            GridDisplay gridDisplay = (GridDisplay)c;
            scaleCache.scaledFont = ScalableUISupport.createScaledFont(scaleCache.originalFont, scaleCache.scaleFactor);
            gridDisplay.refresher.setFont(scaleCache.scaledFont);
        }
    };

    private static Step stepForPrice(Step[] steps, double price) {
        for (int c = 0; c < steps.length; c++) {
            // Exact double comparison, so the price must be taken from the same step values; null
            // is returned when nothing matches.
            if (price == steps[c].price) return steps[c];
        }
        // should never happen
        return null;
    }

    private static int stepIndexForPrice(Ticker ticker, Step[] steps, double price) {
        InstrumentExchange ie = ticker.getInstrumentExchange();
        // Step 0 is the top row and higher prices have larger step indices, so this yields the row
        // counted downward from the top, e.g. top index 105 and price index 102 give row 3.
        return ie.getPriceStepIndex(steps[0].price) - ie.getPriceStepIndex(price);
    }

    // alternates the flag position between neighbouring price steps
    private static int getFlagAlternatingPosition(InstrumentExchange instrumentExchange,
                                                  double price,
                                                  int columnShift) {
        int globalStepIx = instrumentExchange.getPriceStepIndex(price) + columnShift;
        // Java's % keeps the sign, so a negative index plus shift gives -1 instead of 1; for
        // non-negative sums the result alternates 0 and 1 between neighbouring steps.
        int flagPosition = globalStepIx % 2;
        return flagPosition;
    }

    private static Rectangle makeFlagRect(
            GridRenderInfo gri,
            InstrumentExchange instrumentExchange,
            FontMetrics fm,
            int stepIx, double price, int limitSize,
            int stopSize,
            boolean isSell,
            int columnShift
    ) {
        // No flag is drawn when nothing is open, and none without steps to place it against.
        if (limitSize <= 0 && stopSize <= 0) return null;
        if (gri == null || gri.steps == null) return null;
        int col = getFlagAlternatingPosition(instrumentExchange, price, columnShift);
        int w = fm.stringWidth(getSizeString(isSell, limitSize, stopSize));
        int top = gri.offsY + (stepIx - 1) * gri.getCellHeight();
        int xoffs;
        if (isSell) {
            // A sell flag is right-aligned inside the 40 px order field and moves 13 px left for
            // column 1; buy flags move 13 px right instead.
            xoffs = gri.orderFieldSellOffset + 40 - w - 6 - 13 * col;
        } else {
            xoffs = gri.orderFieldBuyOffset + 13*col + 2;
        }
        int h = fm.getHeight();
        // Centres the text height vertically within the cell.
        top += (gri.getCellHeight() - h) / 2;
        return new Rectangle(xoffs, top, w + 2, h);
    }

    // find out what step is under the pixel coordinate y
    private static int getStepForY(GridRenderInfo gri, int y) {
        // The 1 px offset means the pixel at offsY itself falls in the row above; a y above offsY
        // gives row 0 or a negative row, depending on integer truncation.
        return (y - gri.offsY - 1) / gri.getCellHeight();
    }

    private static double getVisualOrderLimit(Order o) {
        if (o.getStopMode() == 0 && o.getCurrentLimit2() != 0.0) return o.getCurrentLimit2();
        else return o.getCurrentLimit();
    }

    private static void cancelOwnOrders(PriceCheckSettings priceCheckSettings, OrderManager orderManager, GridHistory gridHistory, CancelButtonPanel.OrderType cancelType, String clientSource) {
        List<Order> oo = getOwnOrders(orderManager, gridHistory, cancelType);
        if (oo.size() > 0) {
            // if the confirmation mode is "never", cancel it immediately, otherwise ask what to do
            int confirm = priceCheckSettings.getGridLadderCheckSettings().gridViewWarn == PriceCheckSettings.ConfirmMode.NEVER ? 2 : 0;
            Order[] ownOrders = oo.toArray(new Order[oo.size()]);
            OrderFunction.cancelOrders(priceCheckSettings, ownOrders, confirm, false, clientSource);
        }
    }

    private static String getSizeString(boolean isSell, int limitSize, int stopSize) {
        // The result is the sign followed by the sizes, e.g. sell with limit 5 and stop 3 gives
        // "-5/3", and with limit 0 and stop 3 gives "-3"; with no sizes only the sign is left.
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

    private static double getNearestLastTickerValue(GridHistory gridHistory) {
        // 0.0 stands for "no last price" when either history or last tick is missing.
        if (gridHistory == null) return 0.0;
        HistTick lastTick = gridHistory.ticker.getLast();
        if (lastTick == null) return 0.0;
        return nearestStep(lastTick.val, gridHistory.ticker.getInstrumentExchange());
    }


    private static Map<Double, PseudoOrder> getPseudoIfDoneOrders(Order[] orders) {
        Map<Double, PseudoOrder> psOrdersLocal = new HashMap<>();
        if (orders != null) {
            for (Order o: orders) {
                if (o != null) {
                    if (o.isActive()) {
                        boolean isSell = false;
                        if (o.getType() == 1) isSell = true; // else it is a buy order
                        double ifDoneProfit = o.getIfDoneProfit();
                        if (ifDoneProfit > 0.0) {
                            if (!o.isIfDoneProfitAbsolute()) {
                                // relative value
                                ifDoneProfit = getVisualOrderLimit(o) + (isSell ? -ifDoneProfit : ifDoneProfit);
                            }
                            // Children from different orders at the same price are merged into one
                            // pseudo order; the first one found decides isStopPart.
                            Double key = ifDoneProfit;
                            if (psOrdersLocal.containsKey(key)) {
                                PseudoOrder pso = psOrdersLocal.get(key);
                                // Uses the full current size, not the open size that the real
                                // flags use.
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

    private static class PseudoOrder {
        public int size;
        public final boolean isStopPart;

        public PseudoOrder(int size, boolean isStopPart) {
            this.size = size;
            this.isStopPart = isStopPart;
        }
    }

    private class DraggingInfo {
        public final boolean isSell;
        public final boolean isPseudo;
        public final double price;
        public final int deltaY;
        public int limitSize = 0;
        public int stopSize = 0;

        public List<Order> orders = new ArrayList<>();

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

        private void addOrderSizes(Order o) {
            if (!o.isActive()) return;
            if (o.getStopMode() == 0 && o.getCurrentLimit2() != 0.0) {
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
                // Orders that can no longer be modified are dropped while the drag is still in
                // progress, so the flag being dragged shows only what can actually be moved.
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

        public Point paint(Graphics2D g, GridRenderInfo gri) {
            if (dragAction == null) return null;
            // Runs on every paint, so sizes follow orders that become unmodifiable during the
            // drag.
            checkOrders();
            int dragY = dragAction.dragY + deltaY;
            int dragStepIx = getStepForY(gri, dragY);
            int ly = gri.offsY + dragStepIx * gri.getCellHeight() + gri.getCellHeight() / 2;
            g.setPaint(Color.BLACK);
            g.setFont(gri.flagFont);
            FontMetrics fm = g.getFontMetrics();
            // Pseudo flags use a shifted column, so they alternate opposite to real flags at the
            // same price.
            Rectangle r = makeFlagRect(gri, gridHistory.ticker.getInstrumentExchange(), fm, dragStepIx, price, limitSize, stopSize, isSell, isPseudo ? 1 : 0);
            // just for safety
            if (r == null) {
                L.warning("makeFlagRect() returned null, but we should be dragging orders...");
                // Clearing dragAction ends the drag so later paints stop at the null check above.
                dragAction = null;
                return null;
            }
            Composite oldComposite = g.getComposite();
            if (isPseudo) {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.55f));
            }
            r.x += 2;
            if (!isPseudo) {
                if (isSell) {
                    g.drawLine(gri.priceFieldOffset + gri.getPriceFieldWidth(), ly, r.x, ly);
                } else {
                    g.drawLine(gri.priceFieldOffset, ly, r.x + r.width, ly);
                }
            }
            // The flag follows the mouse pixel directly, while the guide line from the price field
            // snaps to the centre of the step under it.
            r.y = dragY - gri.getCellHeight() / 2;
            g.setPaint(Color.GRAY);
            // Draws the same rectangle offset by 2 px in gray first, as a drop shadow beneath the
            // coloured flag.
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
            // Restores the translucency set for pseudo flags so later painting is not affected.
            g.setComposite(oldComposite);
            if (isSell) {
                // Returns the edge of the flag that faces the price column, centred vertically, as
                // the point where a connector can attach.
                return new Point(r.x, r.y + (gri.getCellHeight() / 2));
            } else {
                return new Point(r.x + r.width, r.y + (gri.getCellHeight() / 2));
            }
        }
    }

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

        public void assignSlot(int slot, GridRenderInfo gri, InstrumentExchange instrumentExchange) {
            this.slot = slot;
            // calculate x-coordinates, y-coordinates are already set
            int row1 = 0, row2 = 0;
            // Rows not found stay 0, so the column falls back to the parity of the first visible
            // step.
            for (int i = 0; i < gri.steps.length; i++) {
                if (gri.steps[i].price == ifDone_profit.getCurrentLimit()) row1 = i;
                if (gri.steps[i].price == ifDone_stop.getCurrentLimit2()) row2 = i;
            }
            int col1 = getFlagAlternatingPosition(instrumentExchange, gri.steps[row1].price, 0);
            int col2 = getFlagAlternatingPosition(instrumentExchange, gri.steps[row2].price, 0);
            if (!sell) {
                xFrom = 2 + slot * 3;
                xToTop = 12 + 13 * col2 + 1;
                xToBottom = 12 + 13 * col1 + 1;
            } else {
                // Sell brackets fill their slots in mirrored order, so slot 0 sits at x 8 and slot
                // 2 at x 2, 3 px apart.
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

        public static Bracket getBracket(Order parent, GridRenderInfo gri) {
            if (parent == null) return null;
            Order profit_child = null;
            Order stop_child = null;
            for (Order child: parent.getIfDoneChildren()) {
                if (child.getIfDoneParent() == parent) {
                    if (child.getIfDoneLeg() == 1) {
                        profit_child = child;
                    }
                    if (child.getIfDoneLeg() == 2) {
                        stop_child = child;
                    }
                }
            }
            if (profit_child == null || stop_child == null) return null;
            Bracket b = new Bracket();
            // A bracket's children close the parent's position, so a buy parent gets sell-side
            // children and the bracket is drawn on the sell side.
            b.sell = parent.getType() == 0; // other way around as for the parent order
            b.ifDone_profit = profit_child;
            b.ifDone_stop = stop_child;
            // The profit and stop distances are summed before taking the absolute value, so the
            // span is the full width between the two legs rather than either distance alone.
            b.span = Math.abs(parent.getIfDoneProfit() + parent.getIfDoneStop());
            int profit_ix = -1;
            int stop_ix = -1;
            for (int i = 0; i < gri.steps.length; i++) {
                // Matches within 0.00009 rather than by exact equality, so a child limit differing
                // from the step price only by floating-point rounding still finds its row; -1
                // means the price is outside the visible steps.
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
            int to = b.sell ? stop_ix: profit_ix;
            // Neither end is on screen, so both y values become -1 and paintTo draws nothing for
            // this bracket; it is still returned, not null.
            if (from < 0 && to < 0) {
                b.yFrom = -1;
                b.yTo = -1;
                return b;
            }
            if ((b.sell && profit_ix >= 0) || (!b.sell && stop_ix >= 0)) {
                // Places the end half a cell above the row index, e.g. row 3 with a 20 px cell
                // gives 3*20-10 = 50, relative to offsY.
                b.yFrom = from * gri.getCellHeight() - gri.getCellHeight() / 2;
                // set top visible clipping edge if it starts above
                if (b.yFrom < 0) b.yFrom = 0;
            } else {
                b.yFrom = 0;
            }
            if ((b.sell && stop_ix >= 0) || (!b.sell && profit_ix >= 0)) {
                b.yTo = to * gri.getCellHeight() - gri.getCellHeight() / 2;
            } else {
                // Integer.MAX_VALUE marks an open lower end; paintTo turns it into the bottom edge
                // of the grid and leaves out the bottom tick line.
                b.yTo = Integer.MAX_VALUE;
            }
            // Slot -1 makes paintTo refuse to draw until assignSlot has been called.
            b.slot = -1; // not assigned to a slot
            return b;
        }

        public void paintTo(Graphics2D g, Color c, GridRenderInfo gri) {
            if (slot == -1) {
                L.warning("Try to paint bracket that has not been assigned to a slot.");
                return;
            }
            if (yFrom < 0 || yTo < 0 || xFrom < 0) return;
            Color oldCol = g.getColor();
            g.setColor(c);

            int xOffset = sell ? gri.bracketFieldSellOffset : gri.bracketFieldBuyOffset;
            int yMax = (gri.numRows + 1) * gri.getCellHeight(); // just one beyond the last price step
            // A yFrom of 0 means the bracket is open upward: it starts at the component top and
            // gets no top tick line.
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
}
