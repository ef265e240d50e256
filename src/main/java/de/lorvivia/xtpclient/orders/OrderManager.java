/*
 * Keeps every order the client has seen, indexed by numeric ID, by extern ID and in a flat list,
 * and sorts unterminated orders into per-instrument active and inactive tables keyed by account
 * and exchange, with a separate per-account record of close-position orders. Updates enter through
 * updateOrder, which stores states and execs on the order, links if-done parents and children,
 * registers first-seen orders and then calls fireOrderBookChanged. That method moves the order
 * between the active and inactive tables before change listeners and the book request manager are
 * told. The query methods read those tables under ordersByInstrumentIDLock and hand back copies or
 * an empty set. reset drops all indexes but keeps weak references to the dropped orders, so
 * createOrder can return the same Order object if its ID comes back.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPMain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Manages all the orders
 */
public final class OrderManager {

    /**
     * Merges every non-empty set into result and creates result lazily from the first non-empty
     * one, so a caller passing null gets null back when nothing was found. A caller passing a
     * non-null set gets that same set back, grown.
     */
    private static Set<Order> addOrders(Set<Order> result,
            Collection<Set<Order>> orderSets) {
        for (Set<Order> orders : orderSets) {
            if (orders.size() == 0) {
                continue;
            }

            if (result == null) {
                result = new HashSet<Order>(orders);
            }
            else {
                result.addAll(orders);
            }
        }
        return result;
    }

    /**
     * Keeps only orders whose exchange reports isLoanOnly, across all given sets; result stays
     * null, or as passed in, when none match.
     */
    private static Set<Order> addLoanOrders(Set<Order> result,
            Collection<Set<Order>> orderSets) {
        for (Set<Order> orders : orderSets) {
            for (Order order : orders) {
                if (order.getExchange().isLoanOnly()) {
                    if (result == null) {
                        result = new HashSet<Order>();
                    }
                    result.add(order);
                }
            }
        }
        return result;
    }

    /**
     * Exchanges are compared by identity (==), so only orders holding the very same Exchange
     * instance are added; a null set leaves result unchanged.
     */
    private static Set<Order> addOrdersForExchange(Set<Order> result,
            Exchange exchange, Set<Order> orders) {
        if (orders == null) {
            return result;
        }
        for (Order o : orders) {
            if (o.getExchange() == exchange) {
                if (result == null) {
                    result = new HashSet<Order>();
                }
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Returns a new copy of the passed in set. If the original set is null, a
     * new empty set is returned.
     */
    private static Set<Order> makeOrderSet(Set<Order> original) {
        if (original == null) {
            return new HashSet<Order>(0);
        }
        return new HashSet<Order>(original);
    }

    private static final Logger logger = Logger
            .getLogger(OrderManager.class.getName());

    //
    // Order groups
    //
    private final Map<String, OrderGroup> orderGroups = new HashMap<String, OrderGroup>();

    /**
     * Plain map lookup without locking; returns null for an unknown id.
     */
    public OrderGroup findOrderGroup(String id) {
        return orderGroups.get(id);
    }

    /**
     * Returns the stored group when its type and member count match the request, otherwise builds
     * a new group and moves the members across. Example: group "G" exists with memberCount 2 and
     * is requested with 3, so a new 3-slot group is made, members 0 and 1 are pointed at it by
     * setGroup, and it replaces "G" in the map.
     */
    public OrderGroup getOrderGroup(String id, OrderGroupType type,
            int memberCount) {
        OrderGroup og = findOrderGroup(id);
        if (og != null
                && (og.type != type || og.getMemberCount() != memberCount)) {
            // Recreate group if requested values don't match existing group
            logger
                    .warning("Replacing order group "
                            + og
                            + " (type=" + og.type + ", memberCount=" + og.getMemberCount() //$NON-NLS-1$ //$NON-NLS-2$
                            + ") with type=" + type + ", memberCount=" + memberCount); //$NON-NLS-1$ //$NON-NLS-2$
            OrderGroup newOG = new OrderGroup(id, type, memberCount);
            // Move all existing orders in existing group to the new one
            for (int oix = 0; oix < og.getMemberCount(); oix++) {
                Order o = og.getMember(oix);
                if (o != null) {
                    o.setGroup(newOG);
                }
            }
            og = newOG;
        }
        if (og == null) {
            og = new OrderGroup(id, type, memberCount);
        }
        // Runs on all three paths, so the map always holds the group that is returned.
        orderGroups.put(id, og);
        return og;
    }

    private final BookRequestManager bookRequestManager;

    public BookRequestManager getBookRequestManager() {
        return bookRequestManager;
    }

    public OrderManager() {
        // Field initializers have already run by now, so the BookRequestManager receives a manager
        // whose maps all exist.
        bookRequestManager = new BookRequestManager(this);
    }

    /**
     * Clears the instrument tables under their lock, then the ID maps, then the order list.
     * unresolvedChildOrders, order groups and listeners are left as they are.
     */
    public void reset() {
        synchronized (ordersByInstrumentIDLock) {
            activeOrdersByAccountAndExchangeByInstrumentID.clear();
            inactiveOrdersByAccountAndExchangeByInstrumentID.clear();
            closePositionOrdersByAccountByInstrumentID.clear();
        }
        ordersByID.clear();
        ordersByExternID.clear();
        synchronized (orders) {
            // Weak references let createOrder reuse an order if its ID shows up again, while
            // orders nobody else holds can still be garbage collected.
            for (Order o : orders) {
                oldOrdersByID.put(o.getID(), new WeakReference<Order>(o));
            }
            orders.clear();
        }
    }

    //
    // Access
    //
    private final Object ordersByInstrumentIDLock = new Object();
    /**
     * Instrument ID to (account, exchange) to the orders that are neither terminated nor INACTIVE;
     * filled by fireOrderBookChanged and guarded by ordersByInstrumentIDLock.
     */
    private final Map<String, MultiKeyHashMap2<Account, Exchange, Set<Order>>> activeOrdersByAccountAndExchangeByInstrumentID = new HashMap<String, MultiKeyHashMap2<Account, Exchange, Set<Order>>>();
    /**
     * Same layout as the active table, holding unterminated orders whose simplified status is
     * INACTIVE.
     */
    private final Map<String, MultiKeyHashMap2<Account, Exchange, Set<Order>>> inactiveOrdersByAccountAndExchangeByInstrumentID = new HashMap<String, MultiKeyHashMap2<Account, Exchange, Set<Order>>>();
    /**
     * Instrument ID to account to close-position orders. fireOrderBookChanged only adds here and
     * only reset clears it, so terminated orders stay in these sets.
     */
    private final Map<String, Map<Account, Set<Order>>> closePositionOrdersByAccountByInstrumentID = new HashMap<String, Map<Account, Set<Order>>>();
    /**
     * Each order is added once, when updateOrder first sees its ID; guarded by its own monitor.
     */
    private final List<Order> orders = new ArrayList<Order>();
    private final Map<Integer, Order> ordersByID = Collections
            .synchronizedMap(new HashMap<Integer, Order>(8192));
    private final Map<String, Order> ordersByExternID = Collections
            .synchronizedMap(new HashMap<String, Order>(8192));
    /**
     * Parent ID to if-done child orders whose parent was not yet in ordersByID; read and written
     * only inside updateOrder, without a lock.
     */
    private final Map<Integer, Set<Order>> unresolvedChildOrders = new HashMap<Integer, Set<Order>>();
    /**
     * Filled by reset and drained one entry per ID by createOrder.
     */
    private final Map<Integer, WeakReference<Order>> oldOrdersByID = Collections
            .synchronizedMap(new HashMap<Integer, WeakReference<Order>>());

    public Order findOrderByID(Integer id) {
        return ordersByID.get(id);
    }

    public Order findOrderByExternID(String externid) {
        return ordersByExternID.get(externid);
    }

    /** The returned array is a snapshot; it is not updated */
    public Order[] getAllOrders() {
        // Copies under the list's monitor so the caller can iterate while updates continue.
        synchronized (orders) {
            return orders.toArray(new Order[orders.size()]);
        }
    }

    /**
     * Gets all active orders for the given instrument, regardless of account
     * and exchange.
     */
    public Set<Order> getActiveOrders(String instrumentID) {
        // Starting from a non-null set means addOrders always returns it, so this overload never
        // returns null and always returns a fresh, modifiable set.
        Set<Order> result = new HashSet<Order>();
        synchronized (ordersByInstrumentIDLock) {
            Map<?, Set<Order>> activeOrdersByAccountAndExchange = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            if (activeOrdersByAccountAndExchange != null) {
                result = addOrders(result, activeOrdersByAccountAndExchange
                        .values());
            }
        }
        return result;
    }

    /**
     * Gets all active orders for the given instrument and exchange, regardless
     * of account.
     */
    public Set<Order> getActiveOrders(InstrumentExchange instrumentExchange) {
        // Scans every account's set for the instrument and keeps orders on the requested exchange.
        // With no match it returns the immutable empty set, so callers must not add to the result.
        Set<Order> result = null;

        String instrumentID = instrumentExchange.getInstrument().getID();
        synchronized (ordersByInstrumentIDLock) {
            Map<?, Set<Order>> activeOrdersByAccountAndExchange = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            if (activeOrdersByAccountAndExchange != null) {
                for (Set<Order> activeOrders : activeOrdersByAccountAndExchange
                        .values()) {
                    result = addOrdersForExchange(result, instrumentExchange
                            .getExchange(), activeOrders);
                }
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * Gets a snapshot of current active orders.
     */
    public Set<Order> getActiveOrders(InstrumentExchange instrumentExchange,
            Account account) {
        // The copy is made while the lock is held, so the caller can use the result without racing
        // against fireOrderBookChanged.
        synchronized (ordersByInstrumentIDLock) {
            MultiKeyHashMap2<Account, Exchange, Set<Order>> ordersByAccountAndExchange = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentExchange.getInstrument().getID());
            return makeOrderSet(ordersByAccountAndExchange == null ? null
                    : ordersByAccountAndExchange.get(account,
                            instrumentExchange.getExchange()));
        }
    }

    /**
     * Gets all unterminated orders for any instrument, account and exchange.
     */
    public Set<Order> getAllUnterminatedOrders() {
        // Union over all instruments of the active and inactive tables; the result set removes
        // duplicates.
        Set<Order> result = null;
        synchronized (ordersByInstrumentIDLock) {
            for (Map<?, Set<Order>> activeOrdersByAccountAndExchange : activeOrdersByAccountAndExchangeByInstrumentID
                    .values()) {
                result = addOrders(result, activeOrdersByAccountAndExchange
                        .values());
            }
            for (Map<?, Set<Order>> inactiveOrdersByAccountAndExchange : inactiveOrdersByAccountAndExchangeByInstrumentID
                    .values()) {
                result = addOrders(result, inactiveOrdersByAccountAndExchange
                        .values());
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * Gets all unterminated orders for the given instrument and exchange,
     * regardless of account.
     */
    public Set<Order> getUnterminatedOrders(
            InstrumentExchange instrumentExchange) {
        // Same exchange filter as the two-argument active lookup, applied to both the active and
        // the inactive tables.
        Set<Order> result = null;

        String instrumentID = instrumentExchange.getInstrument().getID();
        synchronized (ordersByInstrumentIDLock) {
            Map<?, Set<Order>> activeOrdersByAccountAndExchange = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            if (activeOrdersByAccountAndExchange != null) {
                for (Set<Order> activeOrders : activeOrdersByAccountAndExchange
                        .values()) {
                    result = addOrdersForExchange(result, instrumentExchange
                            .getExchange(), activeOrders);
                }
            }
            Map<?, Set<Order>> inactiveOrdersByAccountAndExchange = inactiveOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            if (inactiveOrdersByAccountAndExchange != null) {
                for (Set<Order> inactiveOrders : inactiveOrdersByAccountAndExchange
                        .values()) {
                    result = addOrdersForExchange(result, instrumentExchange
                            .getExchange(), inactiveOrders);
                }
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * Gets a snapshot of current active or inactive orders.
     */
    public Set<Order> getUnterminatedOrders(
            InstrumentExchange instrumentExchange, Account account) {
        String instrumentID = instrumentExchange.getInstrument().getID();
        Exchange exchange = instrumentExchange.getExchange();
        synchronized (ordersByInstrumentIDLock) {
            MultiKeyHashMap2<Account, Exchange, Set<Order>> activeOrdersByAccountAndExchange = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            Set<Order> activeOrders = activeOrdersByAccountAndExchange == null ? null
                    : activeOrdersByAccountAndExchange.get(account, exchange);
            MultiKeyHashMap2<Account, Exchange, Set<Order>> inactiveOrdersByAccountAndExchange = inactiveOrdersByAccountAndExchangeByInstrumentID
                    .get(instrumentID);
            Set<Order> inactiveOrders = inactiveOrdersByAccountAndExchange == null ? null
                    : inactiveOrdersByAccountAndExchange.get(account, exchange);
            // Both sets missing gives a new empty set; otherwise the active set is copied first
            // and the inactive set added, or the inactive set alone is copied, so the stored sets
            // never escape.
            if (activeOrders == null && inactiveOrders == null) {
                return new HashSet<Order>(0);
            }
            else if (activeOrders != null) {
                Set<Order> result = new HashSet<Order>(activeOrders);
                if (inactiveOrders != null) {
                    result.addAll(inactiveOrders);
                }
                return result;
            }
            else {
                return new HashSet<Order>(inactiveOrders);
            }
        }
    }

    /**
     * Gets a new set of all unterminated orders of loan-only exchanges.
     */
    public Set<Order> getUnterminatedLoanOrders() {
        // Scans both tables for every instrument; returns the immutable empty set when no
        // loan-only order exists.
        Set<Order> result = null;
        synchronized (ordersByInstrumentIDLock) {
            for (Map<?, Set<Order>> activeOrdersByAccountAndExchange : activeOrdersByAccountAndExchangeByInstrumentID
                    .values()) {
                result = addLoanOrders(result, activeOrdersByAccountAndExchange
                        .values());
            }
            for (Map<?, Set<Order>> inactiveOrdersByAccountAndExchange : inactiveOrdersByAccountAndExchangeByInstrumentID
                    .values()) {
                result = addLoanOrders(result, inactiveOrdersByAccountAndExchange
                        .values());
            }
        }
        if (result == null) {
            return Collections.emptySet();
        }
        return result;
    }

    /**
     * Counts every order ever recorded as close-position for this instrument and account,
     * terminated ones included, because entries are never removed until reset.
     */
    public int getClosePositionOrderCount(Instrument instrument,
            Account account) {
        synchronized (ordersByInstrumentIDLock) {
            Map<Account, Set<Order>> closePositionOrdersByAccountForInstrument = closePositionOrdersByAccountByInstrumentID
                    .get(instrument.getID());
            if (closePositionOrdersByAccountForInstrument == null) {
                return 0;
            }
            Set<Order> closePositionOrdersForInstrumentAndAccount = closePositionOrdersByAccountForInstrument
                    .get(account);
            if (closePositionOrdersForInstrumentAndAccount == null) {
                return 0;
            }
            return closePositionOrdersForInstrumentAndAccount.size();
        }
    }

    /**
     * Tells the caller whether there exists an active close position order for
     * the given instrument and account.
     */
    public boolean hasActiveClosePositionOrder(Instrument instrument, Account account) {
        // Unlike the count, this checks isActive on each recorded close-position order and stops
        // at the first one that passes.
        synchronized (ordersByInstrumentIDLock) {
            Map<Account, Set<Order>> closePositionOrdersByAccountForInstrument = closePositionOrdersByAccountByInstrumentID
                    .get(instrument.getID());
            if (closePositionOrdersByAccountForInstrument == null) {
                return false;
            }
            Set<Order> closePositionOrdersForInstrumentAndAccount = closePositionOrdersByAccountForInstrument
                    .get(account);
            if (closePositionOrdersForInstrumentAndAccount == null) {
                return false;
            }
            for (Order closePositionOrder : closePositionOrdersForInstrumentAndAccount) {
                if (closePositionOrder.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts the sum of all executions for the specified instrument and
     * account. All executions after or equal to the specified millis are used
     * for calculation. Use Long.MIN_VALUE for no lower limit.
     */
    public long sumExecs(String instrumentID, Account account, long startTime) {
        // Only executions with a changed time at or after startTime count. For example, a sell
        // order with a 100 lot execution and another order with a 30 lot execution sum to -70.
        long position = 0;
        // Reads the flat list under its monitor, so terminated orders and orders on every exchange
        // count too.
        synchronized (orders) {
            for (Order o : orders) {
                // Accounts are compared by identity.
                if (o.getAccount() != account) {
                    continue;
                }
                OrderExec[] execs = o.getExecs();
                if (execs.length == 0 || !o.getInstrumentID().equals(instrumentID)) {
                    continue;
                }
                for (OrderExec exec : execs) {
                    if (exec.getChangedTime() >= startTime) {
                        // Sell orders subtract their exec size and every other order type adds it.
                        position += (o.getType() == Order.TYPE_SELL ? (long) -exec
                                .getSize() : exec.getSize());
                    }
                }
            }
        }
        return position;
    }

    //
    // Order result handling
    //
    public Order createOrder(Integer id) {
        // reuse an old Order with the specified id if it is still referenced
        Order o;
        // The entry is removed whether or not its referent is still alive, so each old reference
        // is used at most once; if it was collected, a fresh Order is built.
        synchronized (oldOrdersByID) {
            WeakReference<Order> ref = oldOrdersByID.remove(id);
            if (ref != null) {
                o = ref.get();
                if (o != null)
                    return o;
            }
        }
        // create new one
        o = new Order(id);
        // The new order is not registered anywhere here; updateOrder does that on first sight.
        return o;
    }

    public void updateOrder(Integer requestID, Order order,
            OrderState[] orderStates, OrderExec[] execs) {
        OrderSnapshot oldSnapshot = order.getSnapshot();
        // -1 marks an order with no earlier snapshot, so its first update fires no exec events.
        int oldExecCnt = oldSnapshot == null ? -1 : oldSnapshot.getExecs().length;
        order.setStatesAndExecs(orderStates, execs);
        if (oldExecCnt >= 0 && !XTPMain.headless) {
            // Fires one event per exec beyond the old count, counting down from the front of the
            // array. Example: 2 old and 5 new execs give c = 5 - 2 - 1 = 2, so execs[2], execs[1]
            // and execs[0] are reported; fewer execs than before give a negative start and no
            // events. Skipped when XTPMain.headless is set.
            for (int c = execs.length - oldExecCnt - 1; c >= 0; c--) {
                OrderExec exec = execs[c];
                fireOrderExecAdded(order, exec);
            }
        }
        Order ifDoneParent;
        // The parent is looked up among known orders only, so a parent that has not arrived yet
        // resolves to null.
        if (order.getIfDoneParentID() != null) {
            ifDoneParent = findOrderByID(order.getIfDoneParentID());
        }
        else {
            ifDoneParent = null;
        }
        order.setIfDoneParent(ifDoneParent);
        // A child leg whose parent is unknown is parked under the parent's ID until that parent
        // arrives; otherwise it is registered with its parent directly.
        if (order.getIfDoneLeg() != Order.IFDONE_LEG_NONE) {
            if (order.getIfDoneParent() == null) {
                Set<Order> siblings = unresolvedChildOrders.get(order
                        .getIfDoneParentID());
                if (siblings == null) {
                    siblings = new HashSet<Order>();
                    unresolvedChildOrders.put(order.getIfDoneParentID(),
                            siblings);
                }
                siblings.add(order);
            }
            else {
                order.getIfDoneParent().addIfDoneChild(order);
            }
        }
        else {
            // An order that is not a child leg may be a parent, so any children parked under its
            // ID are linked to it, reported as request-caused changes, and handed over as its
            // children.
            Set<Order> children = unresolvedChildOrders.remove(order.getID());
            if (children != null) {
                for (Order child : children) {
                    child.setIfDoneParent(order);
                    fireOrderBookChanged(child, false);
                }
                order.setIfDoneChildren(children);
            }
        }
        // put returns the previous mapping, so only the first sighting of an ID adds the order to
        // the extern-ID map and the flat list.
        boolean wasNew = ordersByID.put(order.getID(), order) == null;
        if (wasNew) {
            if (order.getExternID() != null) {
                ordersByExternID.put(order.getExternID(), order);
            }
            synchronized (orders) {
                orders.add(order);
            }
        }
        // A null requestID marks an update nobody asked for, so listeners may trigger events of
        // their own.
        fireOrderBookChanged(order, requestID == null);
        // Runs after the tables have been updated, so the book request manager sees the new
        // classification.
        getBookRequestManager().fireOrderUpdated(requestID, order);
    }

    /**
     * See {@link Order#hackAddState(OrderState)}. Notifies the listeners and
     * the request manager as an update without request.
     */
    public void hackAddState(Order order, OrderState state) {
        // Treated as an update without a request, the same way updateOrder treats a null
        // requestID.
        order.hackAddState(state);
        fireOrderBookChanged(order, true);
        getBookRequestManager().fireOrderUpdated(null, order);
    }

    /**
     * See {@link Order#hackSetExecs(OrderExec[])}. Notifies the listeners and
     * the request manager as an update without request.
     */
    public void hackAddExec(Order order, OrderExec exec) {
        // Copies the current execs into a list; an exec equal to one already present ends the call
        // with no update and no notification.
        List<OrderExec> slist = new ArrayList<OrderExec>(Arrays.asList(order
                .getExecs()));
        if (slist.contains(exec)) {
            return;
        }
        slist.add(exec);
        order.hackSetExecs(slist.toArray(new OrderExec[slist.size()]));
        fireOrderBookChanged(order, true);
        getBookRequestManager().fireOrderUpdated(null, order);
    }

    //
    // Order execution listeners
    //
    public static interface OrderExecListener {
        public void orderExecAdded(Order order, OrderExec exec);
    }

    /**
     * Held strongly in a set, unlike change listeners; adding the same listener twice returns
     * false.
     */
    private final Set<OrderExecListener> orderExecListeners = new HashSet<OrderExecListener>();

    public boolean addOrderExecListener(OrderExecListener l) {
        synchronized (orderExecListeners) {
            return orderExecListeners.add(l);
        }
    }

    public boolean removeOrderExecListener(OrderExecListener l) {
        synchronized (orderExecListeners) {
            return orderExecListeners.remove(l);
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so one may add or remove
     * listeners during dispatch without breaking the loop.
     */
    public void fireOrderExecAdded(Order o, OrderExec exec) {
        OrderExecListener[] listeners;
        synchronized (orderExecListeners) {
            listeners = orderExecListeners
                    .toArray(new OrderExecListener[orderExecListeners.size()]);
        }
        for (OrderExecListener l : listeners) {
            l.orderExecAdded(o, exec);
        }
    }

    //
    // Order change listeners
    //
    public static interface OrderChangeListener {
        /**
         * @param order the order which changed
         * @param mayTriggerEvent false if the change was caused by a request
         * and should not trigger an event of its own
         */
        public void orderBookChanged(Order order, boolean mayTriggerEvent);
    }

    /**
     * Shared zero-length array handed to Util.getWeakListeners on every fire.
     */
    private static final OrderChangeListener[] ORDER_CHANGE_LISTENER_TEMPLATE = new OrderChangeListener[0];

    /**
     * Held through weak references, so registering does not keep a listener alive; callers must
     * keep their own strong reference or it stops receiving events.
     */
    private final List<WeakReference<OrderChangeListener>> orderChangeListeners = new ArrayList<WeakReference<OrderChangeListener>>();

    public boolean addOrderChangeListener(OrderChangeListener l) {
        synchronized (orderChangeListeners) {
            // A listener already present is not added again, and false is returned.
            if (Util.hasListWeakReferenceTo(orderChangeListeners, l)) {
                return false;
            }
            orderChangeListeners.add(new WeakReference<OrderChangeListener>(l));
            return true;
        }
    }

    public boolean removeOrderChangeListener(OrderChangeListener l) {
        synchronized (orderChangeListeners) {
            return Util.removeWeakReferenceTo(orderChangeListeners, l);
        }
    }

    /**
     * Reclassifies the order in the instrument tables, then notifies listeners. Example: an order
     * that turns INACTIVE is added to the inactive set for its account and exchange and removed
     * from the active one; once terminated it leaves both. Emptied inner maps and sets stay in
     * place.
     */
    private void fireOrderBookChanged(Order o, boolean mayTriggerEvent) {
        synchronized (ordersByInstrumentIDLock) {
            MultiKeyHashMap2<Account, Exchange, Set<Order>> activeOrdersByAccountAndExchangeForInstrument = activeOrdersByAccountAndExchangeByInstrumentID
                    .get(o.getInstrumentID());
            MultiKeyHashMap2<Account, Exchange, Set<Order>> inactiveOrdersByAccountAndExchangeForInstrument = inactiveOrdersByAccountAndExchangeByInstrumentID
                    .get(o.getInstrumentID());
            Set<Order> activeOrdersForInstrumentAndAccountAndExchange = activeOrdersByAccountAndExchangeForInstrument == null ? null
                    : activeOrdersByAccountAndExchangeForInstrument.get(o
                            .getAccount(), o.getExchange());
            Set<Order> inactiveOrdersForInstrumentAndAccountAndExchange = inactiveOrdersByAccountAndExchangeForInstrument == null ? null
                    : inactiveOrdersByAccountAndExchangeForInstrument.get(o
                            .getAccount(), o.getExchange());
            if (o.isTerminated()) {
                if (activeOrdersForInstrumentAndAccountAndExchange != null) {
                    activeOrdersForInstrumentAndAccountAndExchange.remove(o);
                }
                if (inactiveOrdersForInstrumentAndAccountAndExchange != null) {
                    inactiveOrdersForInstrumentAndAccountAndExchange.remove(o);
                }
            }
            else if (o.getCurrentSimplifiedStatus() == OrderBasicStatus.INACTIVE) {
                // Per-instrument maps and per-(account, exchange) sets are created on first use
                // and stored right away, so later lookups find them.
                if (inactiveOrdersByAccountAndExchangeForInstrument == null) {
                    inactiveOrdersByAccountAndExchangeForInstrument = new MultiKeyHashMap2<Account, Exchange, Set<Order>>(
                            1);
                    inactiveOrdersByAccountAndExchangeByInstrumentID.put(o
                            .getInstrumentID(),
                            inactiveOrdersByAccountAndExchangeForInstrument);
                }
                if (inactiveOrdersForInstrumentAndAccountAndExchange == null) {
                    inactiveOrdersForInstrumentAndAccountAndExchange = new HashSet<Order>();
                    inactiveOrdersByAccountAndExchangeForInstrument.put(o
                            .getAccount(), o.getExchange(),
                            inactiveOrdersForInstrumentAndAccountAndExchange);
                }
                inactiveOrdersForInstrumentAndAccountAndExchange.add(o);
                if (activeOrdersForInstrumentAndAccountAndExchange != null) {
                    activeOrdersForInstrumentAndAccountAndExchange.remove(o);
                }
            }
            else { // non terminated
                // Every unterminated status other than INACTIVE, including created or accepted
                // ones, lands in the active table.
                if (activeOrdersByAccountAndExchangeForInstrument == null) {
                    activeOrdersByAccountAndExchangeForInstrument = new MultiKeyHashMap2<Account, Exchange, Set<Order>>(
                            1);
                    activeOrdersByAccountAndExchangeByInstrumentID.put(o
                            .getInstrumentID(),
                            activeOrdersByAccountAndExchangeForInstrument);
                }
                if (activeOrdersForInstrumentAndAccountAndExchange == null) {
                    activeOrdersForInstrumentAndAccountAndExchange = new HashSet<Order>();
                    activeOrdersByAccountAndExchangeForInstrument.put(o
                            .getAccount(), o.getExchange(),
                            activeOrdersForInstrumentAndAccountAndExchange);
                }
                activeOrdersForInstrumentAndAccountAndExchange.add(o);
                if (inactiveOrdersForInstrumentAndAccountAndExchange != null) {
                    inactiveOrdersForInstrumentAndAccountAndExchange.remove(o);
                }
            }
            // Recorded regardless of status, so a terminated close-position order is added here
            // too.
            if (o.isClosePosition()) {
                Map<Account, Set<Order>> closePositionOrdersByAccountForInstrument = closePositionOrdersByAccountByInstrumentID
                        .get(o.getInstrumentID());
                Set<Order> closePositionOrdersForAccountAndInstrument;
                if (closePositionOrdersByAccountForInstrument == null) {
                    closePositionOrdersByAccountForInstrument = new HashMap<Account, Set<Order>>(
                            1);
                    closePositionOrdersByAccountByInstrumentID.put(o
                            .getInstrumentID(),
                            closePositionOrdersByAccountForInstrument);
                    closePositionOrdersForAccountAndInstrument = null;
                }
                else {
                    closePositionOrdersForAccountAndInstrument = closePositionOrdersByAccountForInstrument
                            .get(o.getAccount());
                }
                if (closePositionOrdersForAccountAndInstrument == null) {
                    closePositionOrdersForAccountAndInstrument = new HashSet<Order>();
                    closePositionOrdersByAccountForInstrument.put(o
                            .getAccount(),
                            closePositionOrdersForAccountAndInstrument);
                }
                closePositionOrdersForAccountAndInstrument.add(o);
            }
        }
        // Listeners are gathered under their own lock and called after the table lock has been
        // released, so a listener may call the query methods without blocking other threads on
        // that lock.
        OrderChangeListener[] listeners;
        synchronized (orderChangeListeners) {
            listeners = Util.getWeakListeners(orderChangeListeners,
                    ORDER_CHANGE_LISTENER_TEMPLATE);
        }
        for (OrderChangeListener listener : listeners) {
            listener.orderBookChanged(o, mayTriggerEvent);
        }
    }
}
