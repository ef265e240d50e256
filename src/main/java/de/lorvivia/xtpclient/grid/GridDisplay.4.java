package de.lorvivia.xtpclient.grid;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CancelButtonPanel;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.PositionPanel;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.OrderFunction;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

public class GridDisplay extends JComponent implements TickerListener, OrderManager.OrderChangeListener,
        CompactLevelTwo.OrderPerformer {
    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());
    private final GraphicsConfigurationGetter graphicsConfigurationGetter = new GraphicsConfigurationGetter();
    private final Refresher refresher;
    private GridHistory gridHistory;
    private GridRenderInfo currentGridRenderInfo;
    private CompactLevelTwo l2v = new CompactLevelTwo(this);
    private Ticker ticker;
    private Account account;

    private class Refresher extends Thread {
        private static final long MOVE_INTERVAL_NANOS = 10L * 1000 * 1000 * 1000;
        private static final long REFRESH_INTERVAL_NANOS = 175 * 1000 * 1000;
        private static final long SCROLL_INTERVAL_NANOS = 40 * 1000 * 1000;
        private final OrderManager orderManager;

        // Hands a newly built GridRenderInfo over to the Swing thread, coalescing pending updates
        private class GRISyncer implements Runnable {
            private GridRenderInfo gridRenderInfo;
            private boolean revalidate;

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

            public synchronized void syncGRI(final GridRenderInfo gri, final boolean revalidate) {
                if (revalidate) {
                    this.revalidate = true;
                }
                // A non-null pending value means a run() is already queued, so posting another
                // would be redundant.
                if (gridRenderInfo != null) {
                    gridRenderInfo = gri;
                } else {
                    gridRenderInfo = gri;
                    SwingUtilities.invokeLater(this);
                }
            }
        }

        private GRISyncer griSyncer = new GRISyncer();

        private GridHistory gridHistory;
        private Collection<Order> positionOrders;

        private GraphicsConfiguration graphicsConfiguration;
        private Dimension size;
        private Font baseFont;

        private boolean mouseWithin;
        private boolean lastSizeVisible;
        private boolean ignoreMouseWithinForOneRun = false;
        private double desiredCentre = -1.0;
        private int changeMask;

        private boolean shouldFlushBackground;
        private boolean shouldRecentre, shouldRecentreSmooth;
        private boolean shouldInit, shouldRedraw, shouldEnsureLastVisible, shouldRematchOrders;

        private boolean autoscroll = true;

        public Refresher(final OrderManager orderManager) {
            super("Grid-Refresher");
            this.orderManager = orderManager;
            setFont(getStyledFont());
            Utility.startThread(this);
        }

        public synchronized void setPositionOrders(final Collection<Order> positionOrders) {
            this.positionOrders = positionOrders;
            shouldRedraw = true;
            notify();
        }

        public synchronized void orderBookChanged(final Order o) {
            // A partly or fully executed order changes what the history draws, so it also needs a
            // redraw. Any other change only needs the orders matched again.
            if (o.getExecutedSize() > 0) {
                shouldRedraw = true;
            }
            shouldRematchOrders = true;
            notify();
        }

        public synchronized void setGraphicsConfiguration(final GraphicsConfiguration graphicsConfiguration) {
            this.graphicsConfiguration = graphicsConfiguration;
            flushBuffers();
        }

        public synchronized void flushBuffers() {
            shouldFlushBackground = true;
            notify();
        }

        public synchronized void setSize(final Dimension size) {
            // Resizing to an equal size does not cause a flush. A real change throws away the
            // cached background, which also forces an init.
            if (this.size == null || !this.size.equals(size)) {
                this.size = size;
                shouldFlushBackground = true;
                notify();
            }
        }

        public synchronized void setFont(final Font baseFont) {
            if (this.baseFont == null || !this.baseFont.equals(baseFont)) {
                this.baseFont = baseFont;
                shouldFlushBackground = true;
                notify();
            }
        }

        public synchronized void setLastSizeVisible(final boolean lastSizeVisible) {
            this.lastSizeVisible = lastSizeVisible;
            shouldInit = true;
            notify();
        }

        public synchronized void mouseEntered() {
            mouseWithin = true;
            notify();
        }

        public synchronized void mouseExited() {
            mouseWithin = false;
            shouldEnsureLastVisible = true;
            notify();
        }

        public synchronized void setGridHistory(final GridHistory gridHistory) {
            this.gridHistory = gridHistory;
            positionOrders = null;
            // A new history clears any pending init, redraw and ticker changes from the old one.
            // Recentring is requested only when a history is present.
            shouldRecentre = gridHistory != null;
            shouldInit = shouldRedraw = false;
            changeMask = 0;
            notify();
        }

        public synchronized void scroll(final int delta) {
            if (gridHistory == null) {
                return;
            }
            // Moves the target by delta price steps without going below one step above 0.0. The
            // run loop then scrolls towards it in halving steps.
            final InstrumentExchange ie = gridHistory.ticker.getInstrumentExchange();
            desiredCentre = ie.addPriceSteps(desiredCentre, delta);
            desiredCentre = Math.max(ie.addPriceSteps(0.0, 1), desiredCentre);
            notify();
        }

        public synchronized void queueChange(final int what) {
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
                // Turning autoscroll on recentres smoothly on the last price in the next pass,
                // even with the mouse over the grid. Turning it off has no immediate effect.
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
                GridRenderInfo gridRenderInfo = null;
                GridBackground gridBackground = null;
                double centrePrice = 0.0;
                // Each deadline is an absolute System.nanoTime() value, and Long.MAX_VALUE means
                // "not scheduled". When all three are unscheduled the thread waits until one of
                // the synchronized setters calls notify().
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
                    // Every shared field is copied and every should* flag is cleared under one
                    // lock, so a request posted while this pass renders is kept for the next pass
                    // instead of being lost. Only the copies are used after this block.
                    // changeMask, desiredCentre and shouldRecentre are locked again further down.
                    synchronized (this) {
                        final long minNext = Math.min(nextScrollNanos, Math.min(nextGridIntervalStartNanos,
                                                                                nextRefreshNanos));
                        if (minNext == Long.MAX_VALUE) {
                            L.fine("Waiting forever");
                            wait();
                        } else {
                            final long now = System.nanoTime();
                            // Converts the nearest deadline to milliseconds and rounds up by one,
                            // so the wait never ends just short of the deadline. The floor of 10
                            // ms keeps an overdue deadline from turning into wait(0), which would
                            // block forever. For example, a deadline 175,000,000 ns away gives a
                            // wait of 176 ms, and a deadline already passed gives 10 ms.
                            final long delay = Math.max(10L, (minNext - now) / 1000000L + 1L);
                            if (L.isLoggable(Level.FINE)) {
                                L.fine("Waiting for: " + delay);
                            }
                            wait(delay);
                        }
                        currentGridHistory = gridHistory;
                        currentGraphicsConfiguration = graphicsConfiguration;
                        currentSize = size;
                        currentBaseFont = baseFont;
                        // After setAutoscroll(true) the mouse is treated as outside for exactly
                        // one pass, so the view can recentre even while the pointer is over the
                        // grid.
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
                    // With no history all timers are dropped and the thread goes back to an
                    // unbounded wait. The plain repaint() lets the component clear whatever it
                    // showed before.
                    if (currentGridHistory == null) {
                        nextGridIntervalStartNanos = Long.MAX_VALUE;
                        nextRefreshNanos = Long.MAX_VALUE;
                        nextScrollNanos = Long.MAX_VALUE;
                        repaint();
                        continue;
                    }

                    if (doFlushBackground) {
                        if (L.isLoggable(Level.FINE)) {
                            L.fine("Flushing background, size=" + currentSize);
                        }
                        if (gridBackground != null) {
                            gridBackground.flush();
                        }
                        gridBackground = null;
                        // A flushed background is only rebuilt in the init branch, so forcing init
                        // here keeps the grid from being drawn without a background.
                        doInit = true;
                    }

                    long now = System.nanoTime();
                    // The first pass after start starts an interval at once, because the deadline
                    // is still unscheduled. After that a new interval begins every 10 s and forces
                    // a redraw.
                    if (nextGridIntervalStartNanos == Long.MAX_VALUE || now >= nextGridIntervalStartNanos) {
                        L.fine("Starting next interval");
                        currentGridHistory.beginNewInterval();
                        nextGridIntervalStartNanos = now + MOVE_INTERVAL_NANOS;
                        doRedraw = true;
                    }

                    // Ticker changes are handled in two steps. The first pass that sees a non-zero
                    // changeMask only arms a 175 ms timer. Changes that arrive in the meantime are
                    // OR-ed into the mask and handled together once the timer fires.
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
                        // The mask bits are tested as they stand: 0x10000 or 0x20000 repaints the
                        // level-two view, and 0x2 rematches the last row and asks for the last
                        // price to be kept visible. Other bits only cause the price area to be
                        // repainted.
                        if ((currentChangeMask & (0x10000 | 0x20000)) != 0) {
                            l2v.repaint();
                        }
                        if (gridRenderInfo != null) {
                            if ((currentChangeMask & 0x2) != 0) {
                                rematchLast(currentGridHistory, gridRenderInfo.steps);
                                doEnsureLastVisible = true;
                            }
                            repaint(gridRenderInfo.priceArea);
                        }
                        nextRefreshNanos = Long.MAX_VALUE;
                    }

                    if (doRecentre) {
                        final double centre = GridDisplay.getDefaultCentre(currentGridHistory.ticker,
                                                                           currentGridHistory.account);
                        // A result of 0.0 means the ticker cannot supply a centre yet. The request
                        // is put back and the pass ends early. If no timer is set, the next
                        // attempt waits for another notify().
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
                        // Smooth recentring always aims at the last price. Autoscroll does so only
                        // when the last price has left the visible range, that is, above steps[1]
                        // or below the final step, and the mouse is outside. More than two steps
                        // are required before steps[1] and the final step can be compared.
                        if ((doRecentreSmooth || (autoscroll && doEnsureLastVisible && !currentMouseWithin))) {
                            final Step[] steps;
                            if (gridRenderInfo != null && (steps = gridRenderInfo.steps).length > 2) {
                                final double lastVal = getNearestLastTickerValue(currentGridHistory);
                                if (lastVal > 0
                                    && (doRecentreSmooth || lastVal > steps[1].price
                                        || lastVal < steps[steps.length - 1].price)) {
                                    // This write happens outside the lock, while scroll() changes
                                    // desiredCentre under the lock.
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
                                // Integer division moves the index halfway towards the target and
                                // truncates towards the target. For example, going from index 100
                                // to 120 gives 110, then 115, 117, 118, 119 and 120. A gap of one
                                // step is closed in a single move, so the loop always ends.
                                final int nextCentreGlobalStepIx = desiredCentreGlobalStepIx +
                                                                   (centreGlobalStepIx - desiredCentreGlobalStepIx) / 2;
                                final double newCentre = ie.getPriceFromPriceStepIndex(nextCentreGlobalStepIx);

                                centrePrice = newCentre;
                                doInit = true;
                                // Scroll passes repeat every 40 ms until the centre reaches the
                                // target exactly. Then the scroll timer is cleared.
                                if (desiredCentre != centrePrice) {
                                    nextScrollNanos = now + SCROLL_INTERVAL_NANOS;
                                } else {
                                    nextScrollNanos = Long.MAX_VALUE;
                                }
                            }
                        }
                    }

                    // With no known size, or a width of 0, nothing is rendered. Any pending init
                    // is dropped, and a later setSize() flushes and sets it again.
                    if (currentSize == null || currentSize.width == 0) {
                        L.fine("Not rendering; currentSize=" + currentSize);
                        continue;
                    }

                    if (!doInit) {
                        if (doRematchOrders) {
                            // Without render info from an earlier init there is nothing to rematch
                            // or redraw in place, so both fall back to a full init.
                            if (gridRenderInfo == null) {
                                doInit = true;
                            } else {
                                L.fine("Rematching orders");
                                rematchOpenOrders(orderManager, currentGridHistory, gridRenderInfo);
                                // If a full redraw follows anyway, repainting only the order
                                // columns would be redundant.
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
                                // A configuration passed in through setGraphicsConfiguration takes
                                // priority. Otherwise the getter is asked. When neither gives one,
                                // the work for this pass is skipped, and the request is not
                                // re-queued.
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
                            // 60 is the width assumed before any render info has been handed to
                            // the Swing thread. A change of price-field width makes the cached
                            // background unusable, and it also triggers a revalidate through
                            // syncGRI.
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
                            // The new render info is handed over to the Swing thread and never
                            // assigned to currentGridRenderInfo directly from this thread.
                            griSyncer.syncGRI(gridRenderInfo, priceFieldWidthChanged);
                        } else {
                            L.fine("No GraphicsConfiguration during initialise");
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (Throwable t) {
                L.log(Level.SEVERE, "THROW", t);
            }
        }
    }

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

        public void setOrders(final Order[] orders, final boolean isSell) {
            this.orders = orders;
            this.isSell = isSell;
            updateText();
        }

        public void updateText() {
            boolean wasFullyVisible = false;
            final int visHeight = getVisibleRect().height;
            // The label counts as fully visible if its whole height was on screen before the text
            // changed. Only then is the panel scrolled so it stays fully visible after revalidate.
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
         * Returns true only when the state actually changed, so the caller can avoid needless
         * repaints. This method is not synchronized, unlike the getter.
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
         * No tooltip is shown for no orders, a summary for several orders, and the full info text
         * for exactly one.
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

        public void appendKeyCharToTempOrderSize(final char key) {
            if (gridHistory == null) {
                return;
            }
            // Digits are appended to the decimal form of the current size. For example, 12
            // followed by '5' gives 125. A value past int range makes parseInt throw, and the size
            // then stays as it was.
            if (Character.isDigit(key)) {
                try {
                    setTempOrderSize(Integer.parseInt(String.valueOf(getTempOrderSize()) + key));
                } catch (Exception e) {
                    // ignore
                }
            } else if (key == KeyEvent.VK_BACK_SPACE) {
                // Backspace removes the last digit, so 125 becomes 12. Sizes of 9 or less drop to
                // 0.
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
            // The label is painted over an 80%-opaque white fill, so the grid beneath stays
            // faintly visible.
            if (isVisible()) {
                final Graphics2D g2 = (Graphics2D) g;
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, TRANSPARENCY));
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, getWidth(), getHeight());
                super.paint(g2);
            }
        }

        @Override
        public void tempSizeChanged(final int newSize) {
            // This only hides the label once the size is no longer positive. Positive sizes are
            // displayed by appendKeyCharToTempOrderSize.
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
    private final QuickSizePicker sizeAndOptionsPanel;
    private final OrderInfoPanel orderInfo = new OrderInfoPanel();

    private final XTPEnvironment environment;
}
