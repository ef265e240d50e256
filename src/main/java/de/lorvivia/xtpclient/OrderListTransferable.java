package de.lorvivia.xtpclient;

import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link OrderListTransferable} class is a specific {@link Transferable} implementation that supports
 * transferring a list of {@link de.lorvivia.xtpclient.orders.Order} objects and their {@link #TRADE_LIST_FLAVOR Trades}.
 * Therefore the {@link #ORDER_LIST_FLAVOR} and the {@link #TRADE_LIST_FLAVOR} may
 * be requested. Additionally if an optional {@link Transferable} object is passed to the instantiation point via the
 * {@link #OrderListTransferable(Transferable, java.util.List)} constructor, the data flavors of this one can be requested too,
 * supported by this {@link Transferable} too.
 *
 */
public class OrderListTransferable implements Transferable {

    /** The {@link #getTransferData(java.awt.datatransfer.DataFlavor) DataFlavor}, that
     * requests a list of {@link Order} objects. */
    public static final DataFlavor ORDER_LIST_FLAVOR
        = new DataFlavor("application/x-tbmxc-orderlist; class=" + //$NON-NLS-1$
            List.class.getName(), "Orders"); //$NON-NLS-1$
    /** The {@link #getTransferData(java.awt.datatransfer.DataFlavor) DataFlavor}, that
     * requests a list of {@link TradesModel.Trade} objects. */
    public static final DataFlavor TRADE_LIST_FLAVOR
        = new DataFlavor("application/x-tbmxc-tradelist; class=" + //$NON-NLS-1$
            List.class.getName(), "Trades"); //$NON-NLS-1$

    /**
     * Own flavors come before any parent flavors, so receivers that take the first supported
     * flavor pick the order list.
     */
    private static final DataFlavor[] FLAVORS = {
        ORDER_LIST_FLAVOR,
        TRADE_LIST_FLAVOR
    };

    private final Transferable parent;
    private final List<Order> orders;
    /**
     * Built on the first trade-list request and reused afterwards; executions added to orders
     * later are not reflected.
     */
    private List<TradesModel.Trade> trades;

    /**
     * Creates an instance from a given list of {@link Order Orders} without the use of an optional parent
     * {@link Transferable} object.
     * @param orders The list of {@link Order Orders} this {@link Transferable} will make available.
     */
    public OrderListTransferable(List<Order> orders) {
        this(null, orders);
    }

    /**
     * Creates an instance from a given list of {@link Order Orders} with the use of an optional parent
     * {@link Transferable} object, whose supported {@link DataFlavor DataFlavors} are ordered behind
     * {@link #ORDER_LIST_FLAVOR ORDER_LIST_FLAVOR} and {@link #TRADE_LIST_FLAVOR TRADE_LIST_FLAVOR}.
     * @param parent The optional parent {@link Transferable} object, to support all {@link DataFlavor DataFlavors}, it provides.
     * @param orders The list of {@link Order Orders} this {@link Transferable} will make available.
     */
    public OrderListTransferable(Transferable parent, List<Order> orders) {
        this.parent = parent;
        this.orders = orders;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (ORDER_LIST_FLAVOR.equals(flavor)) {
            return orders;
        } else if (TRADE_LIST_FLAVOR.equals(flavor)) {
            if (trades == null) {
                trades = new ArrayList<TradesModel.Trade>();
                // One trade per execution, grouped by order in list order; an order without
                // executions adds nothing.
                for (Order o : orders) {
                    for (OrderExec e : o.getExecs()) {
                        trades.add(new TradesModel.Trade(o, e));
                    }
                }
            }
            return trades;
        } else if (parent != null) {
            // Any flavor not handled here is passed to the parent, which may throw its own
            // exception.
            return parent.getTransferData(flavor);
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        if (parent != null) {
            DataFlavor[] parentFlavors = parent.getTransferDataFlavors();
            // When the parent offers no flavors the shared constant array is returned, not a copy.
            if (parentFlavors.length > 0) {
                DataFlavor[] flavors = new DataFlavor[FLAVORS.length + parentFlavors.length];
                System.arraycopy(FLAVORS, 0, flavors, 0, FLAVORS.length);
                System.arraycopy(parentFlavors, 0, flavors, FLAVORS.length, parentFlavors.length);
                return flavors;
            }
        }
        return FLAVORS;
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        for (DataFlavor supportedFlavor : FLAVORS) {
            if (supportedFlavor.equals(flavor)) return true;
        }
        // Own flavors are checked first, so the parent never overrides the order or trade list.
        if (parent != null) return parent.isDataFlavorSupported(flavor);
        else return false;
    }

}
