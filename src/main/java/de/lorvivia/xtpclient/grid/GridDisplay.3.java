package de.lorvivia.xtpclient.grid;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.CompactLevelTwo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.QuickSizePicker;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.GridViewSettings;
import de.lorvivia.xtpclient.settings.OrderFunction;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class GridDisplay extends JComponent implements TickerListener, 
        OrderManager.OrderChangeListener, CompactLevelTwo.OrderPerformer
{
    private final static Logger L = Logger.getLogger(GridDisplay.class.getName());
    
    private static abstract class GridAction
    {
        public abstract boolean perform(MouseEvent e);
    }

    private static class PseudoOrder
    {
        public int size;
        public final boolean isStopPart;

        public PseudoOrder(int size, boolean isStopPart)
        {
            this.size = size;
            this.isStopPart = isStopPart;
        }
    }

    private class MouseHandler implements MouseListener, MouseMotionListener, MouseWheelListener
    {
        /**
         * An active drag takes every event, so dragging past other rows does not switch actions.
         * Pointer events with no action under them clear the mouse-over highlight.
         */
        private void performAction(MouseEvent e)
        {
            GridAction ga;
            if (dragAction != null)
                ga = dragAction;
            else 
                ga = getActionForXY(e.getX(), e.getY());
            if (ga == null)
            {
                if (orderInfo.setMouseOverSelectedOrders(false))
                    repaint();
                return;
            }
            if (ga.perform(e))
            {
                // Only an OrderAction that accepts the event becomes the drag target, and the
                // motion listener is added only then so that drag events arrive. A false result
                // ends the drag.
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
            // Minus one clears the hovered order type while the pointer is outside.
            setLastMouseOverOrderType(-1);
            refresher.mouseExited();
            performAction(e);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Saved because click handling matches configured gestures against the modifiers held
            // at press time, not at click time.
            lastMousePressedModifierEx = e.getModifiersEx();
            performAction(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Focus is taken on release so keyboard handling reaches the grid after a click.
            if (e.getSource() instanceof GridDisplay)
                ((GridDisplay)e.getSource()).grabFocus();
            performAction(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
            {
                int amt = e.getScrollAmount();
                // Wheel rotated toward the user, a positive value, scrolls with a negative amount.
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
            setLastMouseOverOrderType(getOrderTypeForXY(e.getX(), e.getY()));
            performAction(e);
        }
    }
    
    private class OrderAction extends GridAction
    {
        public int dragY;
        private boolean dragPairs;
        private boolean ordersExisting;
        
        public final double price;
        public final boolean isSell;
        private final Step startStep;
        private Order[] orders, siblingOrders;
        
        private Map<Double, DraggingInfo> orderDraggingInfo;

        public OrderAction(Step s, boolean sell)
        {
            dragY = -1;
            dragPairs = false;
            ordersExisting = false;
            orderDraggingInfo = new HashMap<>();
            // Price, side and the order lists are read under the step's lock, so the snapshot
            // agrees with itself even while the grid updates from other threads.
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
                    // Newest orders come first: a higher ID sorts earlier. The sort is done in
                    // place on the step's own list while the step is locked.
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
         * Collects the other children of each order's if-done parent, so a Ctrl-drag can move a
         * bracket's legs together. The order itself is excluded; duplicates are not.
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
         * Rebuilds the groups to move on each press. Orders are keyed by their visual price; the
         * grabbed orders sit at the start price with zero offset, and siblings and placeholders
         * get an offset of price-step distance times cell height.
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
                    // Placeholders are drawn on the opposite side from the grabbed orders and have
                    // no real order behind them.
                    DraggingInfo di = new DraggingInfo(null, orderPrice, (ix1 - ix2) * gri.getCellHeight(), !isSell, true);
                    if (entry.getValue().isStopPart)
                        di.addStopSize(entry.getValue().size);
                    else
                        di.addLimitSize(entry.getValue().size);
                    orderDraggingInfo.put(entry.getKey(), di);
                }
        }
        
        /**
         * Orders at the same price join one group; the offset and side of the first order at that
         * price are kept.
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
        
        private void drop(GridRenderInfo gri)
        {
            if (isDragging() && checkOrders())
            {
                for (DraggingInfo di : orderDraggingInfo.values())
                {
                    int newStep = getStepForY(gri, dragY);
                    // Step indices from getStepForY are offset by one against gri.steps, so the
                    // row under the pointer is read at newStep + 1.
                    double newPrice = gri.steps[newStep + 1].price;
                    // A nonzero deltaY marks an if-done sibling or placeholder drawn some rows
                    // away from the grabbed row; that row offset is kept in price-step units and
                    // applied to the new row. With a cell height of 12 and a deltaY of 36, deltaIx
                    // is 3, so the new price sits three price steps below the dropped row.
                    if (di.deltaY != 0)
                    {
                        int deltaIx = di.deltaY / gri.getCellHeight();
                        int globalNewStep = ticker.getInstrumentExchange().getPriceStepIndex(
                                gri.steps[newStep + 1].price);
                        newPrice = ticker.getInstrumentExchange().getPriceFromPriceStepIndex(
                                globalNewStep - deltaIx);
                    }
                    // Once any group lands on its own price, the drop ends here, and no other
                    // group is moved either.
                    if (newPrice == di.price)
                        return;
                    for (Order o : di.orders)
                        changeOrderPrice(o, newPrice);
                }
            }
            dragPairs = false;
        }
        
        private void changeOrderPrice(Order o, double newPrice)
        {
            if (!o.isModifiable())
                return;
            // For the second if-done leg, the new price goes into the second price argument, and
            // the current limit is passed through unchanged.
            if (o.getIfDoneLeg() == 2)
            {
                OrderFunction.changeOrder(environment, null, o, 
                        o.getCurrentSize(), o.getCurrentLimit(), 
                        newPrice, 0.0, false, null, null, 2, "grid:ladder:drag");
            }
            else if (o.getStopMode() != 0 || o.getCurrentLimit2() == 0)
                OrderFunction.changeOrder(environment, null, o, o.getCurrentSize(), newPrice, 2, "grid:ladder:drag");
            else
            {
                // Orders with two limits keep their spread: the second limit follows the drag and
                // the first shifts by the same delta. With limit 10.5, limit2 10.0 and a drop at
                // 9.0, the new limits are 9.5 and 9.0.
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
                    // If keeping the spread would push the first limit to zero or below, it is
                    // pinned to the price step above zero and the second limit is moved back by
                    // the same delta. When that lands on the current second limit, no change is
                    // sent.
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
         * Returns true only when a drag had groups to cancel, and clears the highlight at the same
         * time.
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
         * Returns true to keep this action as the drag target; a false return makes MouseHandler
         * release the drag and its motion listener.
         */
        @Override
        public boolean perform(MouseEvent e)
        {
            GridRenderInfo gri = currentGridRenderInfo;
            boolean shouldDrag = false,
                    isMouseOverSelectedOrders = false;
            // Clicks fire only when no drag is in progress. The first matching configured gesture
            // wins, using the modifiers saved on press and the click count.
            if (e.getID() == MouseEvent.MOUSE_CLICKED)
            {
                if (!isDragging())
                {
                    boolean resetTempOrderSizeAfterAction = true;
                    GridViewSettings gridViewSettings = environment.getViewSettings().getGridViewSettings();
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
                    // The temporary quick size is used up once any configured action has run, even
                    // when that action did nothing because gridHistory was null.
                    if (resetTempOrderSizeAfterAction)
                        sizeAndOptionsPanel.setTempSize(0);
                }
            }
            else if (e.getID() == MouseEvent.MOUSE_DRAGGED)
            {
                if (isDragging())
                {
                    shouldDrag = checkOrders();
                    if (shouldDrag)
                    {
                        setDragY(e.getY());
                        repaintDragArea(gri);
                    }
                }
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
                if (isDragging() && e.getButton() == MouseEvent.BUTTON1)
                    drop(gri);
                repaint();
            }
            else if (e.getID() == MouseEvent.MOUSE_PRESSED)
            {
                // A drag begins only on a left press over a row that held orders when this action
                // was created. Ctrl toggles moving if-done siblings along.
                if (e.getButton() == MouseEvent.BUTTON1 && ordersExisting)
                {
                    setDragY(e.getY());
                    dragPairs = e.isControlDown();
                    calculateOrderDraggingInfo();
                    shouldDrag = true;
                }
                if (setSelectedOrders(gri))
                    isMouseOverSelectedOrders = true;
            }
            else
                shouldDrag = isDragging();
            // Repaints when a drag just ended, or when the mouse-over-selection state changed.
            if (!shouldDrag && isDragging()
                || orderInfo.setMouseOverSelectedOrders(isMouseOverSelectedOrders))
                repaintDragArea(gri);
            return shouldDrag;
        }
        
        /**
         * Positions outside the component are ignored, so dragY keeps the last in-bounds value.
         */
        private void setDragY(int y)
        {
            if (y <= getHeight() && y >= 0)
                dragY = y;
        }
        
        /**
         * Returns true only when this row has grabbed orders. The bracket selection is cleared
         * only when the step at this price has orders of this side, so otherwise an earlier
         * selection stays.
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
         * Drops orders that were filled, cancelled or repriced since the press, compacting the
         * array. When none remain, orders becomes null and dragging stops.
         */
        private boolean checkOrders()
        {
            if (orders == null)
                return false;
            int newOrderCount = 0;
            for (int ix = 0; ix < orders.length; ix++)
            {
                Order o = orders[ix];
                // Exact double comparison: an order counts only if its visual limit still equals
                // the row price captured at construction.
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
         * Siblings are filtered against the grabbed row's price, just as the grabbed orders are,
         * so siblings drawn at other prices are dropped here.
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
        
        private void repaintDragArea(GridRenderInfo gri)
        {
            repaint(gri.orderBuyArea);
            repaint(gri.orderSellArea);
        }
    }
    
    private class GraphicsConfigurationGetter implements Runnable
    {
        private volatile GraphicsConfiguration gc;

        @Override
        public void run()
        {
            gc = getGraphicsConfiguration();
        }
        
        /**
         * On the event thread the call is made directly; from any other thread it waits on the
         * event thread. It returns null if that call threw.
         */
        public GraphicsConfiguration get() throws InterruptedException
        {
            if (EventQueue.isDispatchThread())
                return getGraphicsConfiguration();
            else
            {
                // Reset first so a failed invokeAndWait returns null and not a stale value.
                gc = null;
                try
                {
                    SwingUtilities.invokeAndWait(this);
                }
                catch(InvocationTargetException e)
                {
                    L.log(Level.WARNING, "Exception getting GraphicsConfiguration", e);
                }
                return gc;
            }
        }
    }
    
    private final QuickSizePicker sizeAndOptionsPanel;
    private final OrderInfoPanel orderInfo = new OrderInfoPanel();
    private final XTPEnvironment environment;
    private final Refresher refresher;
    private GridHistory gridHistory;
    private GridRenderInfo currentGridRenderInfo;
    private List<Order> selectedBrackets = new ArrayList<Order>();
    private Ticker ticker;
    private OrderAction dragAction;
    private int lastMousePressedModifierEx = -1;
}
