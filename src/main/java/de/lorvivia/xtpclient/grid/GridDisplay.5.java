package de.lorvivia.xtpclient.grid;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CancelButtonPanel;
import de.lorvivia.xtpclient.ColorMapper;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.PositionPanel;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.hotkey.AbstractHotkeyListener;
import de.lorvivia.xtpclient.hotkey.HotkeyDefinition;
import de.lorvivia.xtpclient.hotkey.HotkeyManager;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.GridViewSettings;
import de.lorvivia.xtpclient.settings.OrderFunction;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GridDisplay extends JComponent implements TickerListener, OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer {

    private static final Logger L = Logger.getLogger(GridDisplay.class.getName());
    public static final DecimalFormat PRICE_FMT = new DecimalFormat("0.00####");

    private static final Paint RED_TEXTURE;
    private static final Paint GREEN_TEXTURE;
    private static final Paint BLACK_TEXTURE;
    private static final Stroke SOLID_STROKE = new BasicStroke();
    private static final Stroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 3.0f, 2.0f }, 0.0f);
    private static final Stroke SOLID_STROKE_BOLD = new BasicStroke(2.0f);
    private static final Stroke DASHED_STROKE_BOLD = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 3.0f, 2.0f }, 0.0f);

    static {
        // Each texture is a 2x2 tile with a black diagonal; the red and green ones add a coloured
        // anti-diagonal. Tiled over a flag they give the hatched look used for a flag that is
        // being dragged.
        BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setPaint(Color.BLACK);
        g.drawLine(0, 0, 1, 1);
        // One anchor serves all three textures, so the tile pattern lines up at the same origin.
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
     * Fetches the graphics configuration on the event dispatch thread, blocking the calling thread if needed.
     */
    private class GraphicsConfigurationGetter implements Runnable {

        private volatile GraphicsConfiguration gc;

        @Override
        public void run() {
            gc = GridDisplay.this.getGraphicsConfiguration();
        }

        public GraphicsConfiguration get() throws InterruptedException {
            // On the dispatch thread invokeAndWait would throw an Error, so the value is read
            // directly there.
            if (EventQueue.isDispatchThread()) {
                return GridDisplay.this.getGraphicsConfiguration();
            } else {
                // Cleared first so a failed invokeAndWait returns null rather than a configuration
                // left over from an earlier call.
                gc = null;
                try {
                    // Blocks until run() has executed on the dispatch thread; gc is volatile so
                    // the value written there is visible here.
                    SwingUtilities.invokeAndWait(this);
                } catch (InvocationTargetException e) {
                    L.log(Level.WARNING, "Exception getting GraphicsConfiguration", e);
                }
                return gc;
            }
        }

    }

    private final TemporaryOrderSize tempOrderSize = new TemporaryOrderSize();
    private final CancelButtonPanel cancelButtonPanel;
    private final JPanel positionsPanel;
    private final PositionPanel portfolioPositionPanel;
    private final PositionPanel rangePositionPanel;
    private final QuickSizePicker sizeAndOptionsPanel;
    private final XTPEnvironment environment;
    private final GraphicsConfigurationGetter graphicsConfigurationGetter = new GraphicsConfigurationGetter();

    private final Refresher refresher;
    private GridHistory gridHistory;
    private GridRenderInfo currentGridRenderInfo;
    private List<Order> selectedBrackets = new ArrayList<>();
    private CompactLevelTwo l2v = new CompactLevelTwo(this);
    private int lastMouseOverOrderType = -1;

    private Color redBG;
    private Color greenBG;
    private ColorMapper blueMapper = null;
    private ColorMapper redMapper = null;
    private ColorMapper greenMapper = null;
    private ColorMapper redLastMapper = null;
    private ColorMapper greenLastMapper = null;

    private MouseHandler mouseHandler = new MouseHandler();
    private Ticker ticker;
    private Account account;
    private HistoryRange range;
    private Style style;
    private OrderAction dragAction;
    private int diffOrderSizeToSetOrderSize = 0;
    private int lastMousePressedModifierEx = -1;
    private double lastManuallyCentredPrice = 0;
    private volatile VolatileImage historyImage;

    private final AbstractHotkeyListener hkCentreAll;
    private final GridViewSettings.GridViewSettingsListener gridViewSettingsListener;

    private Timer greyedOCOStopTimer = null;

    private final ScalableUISupport.ScaleCache scaleCache = new ScalableUISupport.ScaleCache(false);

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
        refresher = new Refresher(environment.getOrderManager());
        hkCentreAll = new AbstractHotkeyListener(environment, HotkeyManager.GRID_CENTRE_ALL) {

            @Override
            public boolean hotkeyTriggered(HotkeyDefinition hotkeyDefinition, XTPView owner, KeyStroke triggerKeyStroke) {
                recentreAndMark();
                // Returns false after recentring; the meaning of the return value is decided by
                // the hotkey framework.
                return false;
            }
        };
        sizeAndOptionsPanel = new QuickSizePicker(environment, true, true, true, true, false);
        sizeAndOptionsPanel.addTempSizeChangedListener(tempOrderSize);
        portfolioPositionPanel = new PositionPanel(environment, PRICE_FMT, null);
        portfolioPositionPanel.setName("portfolioPositionPanel");
        rangePositionPanel = new PositionPanel(environment, PRICE_FMT, PositionPanel.ExitButtons.FULL_HALF_SWITCH) {

            @Override
            protected void exitButtonPressed(BigDecimal netSize) {
                if (gridHistory == null) {
                    return;
                }
                if (netSize.signum() == 0) {
                    return;
                }
                // A negative net size passes side 0 and a positive one side 1; intValueExact
                // throws ArithmeticException on a fractional or out-of-range size instead of
                // truncating it.
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? 0 : 1, netSize.abs().intValueExact(), "grid:clFllPosBtn");
            }

            @Override
            protected void halfExitButtonPressed(BigDecimal netSize) {
                if (gridHistory == null) {
                    return;
                }
                if (netSize.signum() == 0) {
                    return;
                }
                int absNetSize = netSize.abs().intValueExact();
                // Half of an odd size rounds down, e.g. 5 closes 2; a position of 1 is closed in
                // full rather than sending a size of 0.
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? 0 : 1, absNetSize > 1 ? absNetSize / 2 : absNetSize, "grid:clHlfPosBtn");
            }

            @Override
            protected void positionButtonPressed(BigDecimal rangePosition) {
                sizeAndOptionsPanel.setOrderSize(rangePosition.abs().intValueExact());
            }

            @Override
            protected void switchPositionButtonPressed(BigDecimal netSize) {
                // closes the position and opens one of the same size on the other side
                OrderFunction.sendClosePositionOrder(account, gridHistory.ticker, netSize.signum() < 0 ? 0 : 1, netSize.multiply(BigDecimal.valueOf(2L)).abs().intValueExact(), "grid:switchPosBtn");
            }
        };
        rangePositionPanel.setName("rangePositionPanel");
        cancelButtonPanel = new CancelButtonPanel(true) {

            @Override
            protected void cancelAllBuyOrdersPressed() {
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
        addMouseListener(mouseHandler);
        addMouseWheelListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        environment.getOrderManager().addOrderChangeListener(this);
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

        JCheckBoxMenuItem item = new JCheckBoxMenuItem("Enable Auto Recenter");
        // The check box starts ticked, and is resynced from the refresher each time the menu
        // opens, because the arrow keys and the hotkey can change autoscroll behind it.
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
        addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_PAGE_UP:
                        refresher.setAutoscroll(false);
                        // Page up and down scroll by a full screen of rows; the arrow keys move
                        // two rows. Any manual scroll switches off auto recenter first so the
                        // refresher does not snap back. currentGridRenderInfo must already be set
                        // before page keys are pressed.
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
        environment.getViewSettings().getGridViewSettings().addGridViewSettingsListener(gridViewSettingsListener = new GridViewSettings.GridViewSettingsListener() {

            @Override
            public void lastSizeVisibleChanged() {
                refresher.setLastSizeVisible(environment.getViewSettings().getGridViewSettings().isLastSizeVisible());
            }
        });
        // Applies the current setting once, since the listener only fires on later changes.
        refresher.setLastSizeVisible(environment.getViewSettings().getGridViewSettings().isLastSizeVisible());
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        if (!XTPUtilities.shouldShowClickTradingWithCosts(environment.getClickTradingSettings(), environment.getPriceCheckSettings(), true)) {
            return null;
        }

        Point p = e.getPoint();
        int orderType = getOrderTypeForXY(p.x, p.y);
        // -1 means the point is over neither the buy nor the sell order field; type 0 is buy and 1
        // is sell.
        if (orderType == -1)
            return null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append(XTPMain.addWithCostsText(orderType == 0 ? Messages.getString("GridDisplay.buyOrderActionName") : Messages.getString("GridDisplay.sellOrderActionName"), true));
        sb.append("</body></html>");
        return sb.toString();
    }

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
        // The row index is (p.y - offsY) / cellHeight, shifted two rows down so the tip sits below
        // the hovered cell; e.g. offsY 10, cellHeight 16, p.y 50 gives row 2, then 2 + 2 = 4, so y
        // = 10 + 4 * 16 = 74.
        return new Point(x, gri.offsY + ((p.y - gri.offsY) / gri.getCellHeight() + 2) * gri.getCellHeight());

    }

    public void recentreAndMark() {
        // Remembers the price the user centred on, then turns autoscroll back on so the grid
        // follows it.
        lastManuallyCentredPrice = getNearestLastTickerValue(gridHistory);
        refresher.setAutoscroll(true);

    }

    /**
     * Draws the outline of an order flag. With both a limit and a stop size, the right-hand
     * stopWidth pixels (at least 10) hold the stop size and are outlined dashed while the rest
     * stays solid. A stop-only flag is dashed all round and a limit-only flag solid. boldLines
     * switches to the 2-pixel strokes.
     */
    private static void drawFlagBorder(Graphics2D g, Rectangle r, FontMetrics fm, int limitSize, int stopSize, boolean boldLines) {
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

        // The left edge and top are drawn with the first stroke; the right part is drawn after the
        // stroke may have changed to dashed.
        g.drawLine(r.x, r.y + r.height, r.x, r.y);
        if (splitSizes) {
            // top part
            g.drawLine(r.x, r.y, r.x + r.width - stopWidth, r.y);

            // bottom part
            g.drawLine(r.x, r.y + r.height, r.x + r.width - stopWidth, r.y + r.height);
        } else {
            g.drawLine(r.x, r.y, r.x + r.width, r.y);
        }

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

        // The caller's stroke is restored so later drawing is not affected.
        g.setStroke(oldStroke);
    }

    /**
     * Paints one order flag at the given price row at the given alpha and returns the anchor point
     * of its connector: the left edge centre for a sell flag, the right edge centre for a buy
     * flag. The return is null unless the flag is a ghost or matches the selected order. The
     * composite is restored before returning.
     */
    private static Point drawFlag(Graphics2D g, GridRenderInfo gri, InstrumentExchange instrumentExchange, Map<Order, Bracket> brackets, List<Order> selectedBrackets, int limitSize, int stopSize, double price, int stepIx, boolean isSell, boolean dragSource, Order[] selectedOrders, boolean isGhostOrder, float alpha) {
        Composite oldComposite = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        FontMetrics fontMetrics = g.getFontMetrics();

        Rectangle rect = makeFlagRect(gri, instrumentExchange, fontMetrics, stepIx, price, limitSize, stopSize, isSell, isGhostOrder ? 1 : 0);
        // Widened by one pixel so the border drawn on the right edge falls inside the filled area.
        rect.width++;
        if (isSell) {
            g.setPaint(dragSource ? RED_TEXTURE : Color.RED);
        } else {
            g.setPaint(dragSource ? GREEN_TEXTURE : Color.GREEN);
        }

        g.fill(rect);
        g.setPaint(dragSource ? BLACK_TEXTURE : Color.BLACK);

        boolean boldLines = false;
        // Bold if any selected bracket on the same side has its profit limit or stop trigger at
        // this exact price. The comparison is exact double equality, so prices must come from the
        // same source to match.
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
                    if ((selectedOrders[i].getCurrentLimit() == price) || (selectedOrders[i].getCurrentLimit2() == price)) {
                        // Type 1 is matched against sell flags and type 0 against buy flags.
                        if ((selectedOrders[i].getType() == 1 && isSell) || (selectedOrders[i].getType() == 0 && !isSell)) {
                            boldLines = true;
                            containsOrder = true;
                        }
                    }
                    // The loop stops at the first non-null entry whether or not it matched.
                    break;
                }
            }
        }

        int yCenter = rect.y + (rect.height / 2);
        int x1, x2;

        drawFlagBorder(g, rect, fontMetrics, limitSize, stopSize, boldLines);

        // The connector runs from the flag to the price column only when there is a gap between
        // them; ghost flags get no connector.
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

}
