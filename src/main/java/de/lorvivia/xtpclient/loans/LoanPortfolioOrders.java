/*
 * Keeps a set of the orders referenced by the loan portfolio's entries, loaded only while at least
 * one listener is registered. When the first listener arrives it subscribes to the portfolio and
 * resolves each entry's order IDs through the order manager. IDs that manager does not know yet
 * are kept as waiting and fetched with one order book request over the whole history; when that
 * request finishes, the orders now known are moved into the set. Later portfolio updates add
 * single orders. Wherever both locks are held here, this object is locked before the portfolio,
 * and listeners are called outside the lock.
 */
package de.lorvivia.xtpclient.loans;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.SimpleOrderIDFilter;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LoanPortfolioOrders {
    private final LoanPortfolio loanPortfolio;
    private final OrderManager orderManager;
    /**
     * Replaced by a new array on every add or remove and never changed in place, so fireUpdate can
     * iterate a snapshot without holding the lock.
     */
    private Listener[] listeners = new Listener[0];
    private final Set<Order> orders = new HashSet<Order>();
    /**
     * Portfolio order IDs the order manager could not resolve and that an order book request is
     * already fetching; refreshLoanPortfolio subtracts them so the same ID is not requested twice.
     */
    private final Set<Integer> waitingIDs = new HashSet<Integer>();
    /**
     * Set when the portfolio subscription starts and cleared by the first refresh that finds the
     * portfolio loaded, so a full scan of the entries happens once per subscription.
     */
    private boolean waitingForLoanPortfolio = false;
    private boolean requestedLoanPortfolio = false;

    public LoanPortfolioOrders(XTPEnvironment environment) {
        this.loanPortfolio = environment.getLoanPortfolio();
        this.orderManager = environment.getOrderManager();
    }

    public synchronized Set<Order> getOrders() {
        return new HashSet<Order>(orders);
    }

    /**
     * Moves every waiting ID the order manager can now resolve into the order set, and returns
     * true only if none remain. Does nothing and returns false when no subscription is active.
     */
    private synchronized boolean recheckWaitingIDs() {
        if (!requestedLoanPortfolio) {
            return false;
        }
        boolean someRemaining = false;
        for (Iterator<Integer> it = waitingIDs.iterator(); it.hasNext();) {
            Integer orderID = it.next();
            Order order = orderManager.findOrderByID(orderID);
            if (order == null) {
                someRemaining = true;
                continue;
            }
            it.remove();
            orders.add(order);
        }
        return !someRemaining;
    }

    /**
     * Returns false without changing anything if no scan is due or the portfolio is still loading;
     * the flag then stays set, so the next portfolio update tries again.
     */
    private synchronized boolean refreshLoanPortfolio() {
        if (!waitingForLoanPortfolio) {
            return false;
        }
        Set<Integer> lpOrderIDs;
        synchronized (loanPortfolio) {
            if (loanPortfolio.isWaiting()) {
                return false;
            }
            waitingForLoanPortfolio = false;
            lpOrderIDs = new HashSet<Integer>();
            for (LoanPortfolio.Entry entry : loanPortfolio.getEntryMap().values()) {
                lpOrderIDs.addAll(entry.orderIDs);
            }
        }
        Set<Order> newOrders = new HashSet<Order>();
        // Resolved IDs are removed from the set as the loop goes, so afterwards it holds only IDs
        // the order manager does not know.
        for (Iterator<Integer> it = lpOrderIDs.iterator(); it.hasNext();) {
            Integer orderID = it.next();
            Order order = orderManager.findOrderByID(orderID);
            if (order == null) {
                continue;
            }
            it.remove();
            if (!orders.contains(order)) {
                newOrders.add(order);
            }
        }
        orders.addAll(newOrders);
        // Example: portfolio IDs {1, 2, 3}, order 1 known and ID 2 already waiting, so only ID 3
        // is added to the waiting set and requested.
        lpOrderIDs.removeAll(waitingIDs);
        if (!lpOrderIDs.isEmpty()) {
            waitingIDs.addAll(lpOrderIDs);
            CompositeOrderFilterer filter = new SimpleOrderIDFilter(lpOrderIDs);
            // The filter limits the request to the unresolved IDs, and the range runs from history
            // marker 0 up to now so that older orders are found as well.
            BookRequestManager.Request bookRequest = new BookRequestManager.Request(bookRequestListener, null,
                BookRequestManager.PartialGroupMatchMode.INCLUDE_INDIVIDUAL, new AbsoluteHistoryRange(new HistoryMarker(0L), HistoryMarker.NOW), filter);
            orderManager.getBookRequestManager().requestOrderBook(bookRequest);
        }
        // True means the portfolio snapshot was consumed, even if a book request for unresolved
        // IDs is still running.
        return true;
    }

    /**
     * True until the first portfolio scan has run and every unresolved ID has been fetched.
     */
    public synchronized boolean isWaiting() {
        return waitingForLoanPortfolio || !waitingIDs.isEmpty();
    }

    public synchronized void addListener(Listener listener) {
        List<Listener> listenersL = new ArrayList<Listener>(Arrays.asList(listeners));
        listenersL.add(listener);
        listeners = listenersL.toArray(new Listener[listenersL.size()]);
        // Only the first listener starts the subscription; the refresh picks up a portfolio that
        // is already loaded instead of waiting for its next update.
        if ((listeners.length == 1) && !requestedLoanPortfolio) {
            synchronized(loanPortfolio) {
                loanPortfolio.addListener(loanPortfolioListener);
                requestedLoanPortfolio = true;
                waitingForLoanPortfolio = true;
                refreshLoanPortfolio();
            }
        }
    }

    public synchronized void removeListener(Listener listener) {
        List<Listener> listenersL = new ArrayList<Listener>(Arrays.asList(listeners));
        listenersL.remove(listener);
        listeners = listenersL.toArray(new Listener[listenersL.size()]);
        // Dropping the last listener unsubscribes and discards all cached orders and waiting IDs,
        // so a later addListener reloads from scratch.
        if ((listeners.length == 0) && requestedLoanPortfolio) {
            synchronized (loanPortfolio) {
                loanPortfolio.removeListener(loanPortfolioListener);
                requestedLoanPortfolio = false;
                waitingForLoanPortfolio = false;
                waitingIDs.clear();
                orders.clear();
            }
        }
    }

    private BookRequestManager.Listener bookRequestListener = new BookRequestManager.Listener() {
        @Override
        public void bookRequestFinished(BookRequestManager.Request request, Integer errorID, boolean canceled) {
            // The finished request is canceled with the book request manager after its IDs are
            // resolved. Listeners then get a null order, as for any change to the set as a whole.
            recheckWaitingIDs();
            orderManager.getBookRequestManager().cancelRequest(request);
            fireUpdate(null);
        }

        // the contents of the order book are not needed here
        @Override
        public void bookRequestReset(BookRequestManager.Request request) {}
        @Override
        public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder, BookRequestManager.OrderEvent event) {}
    };

    private LoanPortfolio.Listener loanPortfolioListener = new LoanPortfolio.Listener() {
        @Override
        public void loanPortfolioUpdated(boolean waiting, LoanPortfolio.EntryKey updatedEntryKey, Order updatedOrder) {
            // Updates that arrive while the portfolio is still loading are ignored; the first
            // complete one triggers the scan.
            if (waiting) {
                return;
            }
            // After the first scan, refreshLoanPortfolio returns false, so each later update only
            // adds its own order, and listeners hear of it only if the order was not already in
            // the set.
            if (refreshLoanPortfolio()) {
                fireUpdate(null);
            } else {
                boolean added;
                synchronized (LoanPortfolioOrders.this) {
                    added = orders.add(updatedOrder);
                }
                if (added) {
                    fireUpdate(updatedOrder);
                }
            }
        }
    };

    public interface Listener {
        public void loanPortfolioOrdersUpdated(Order updatedOrder);
    }

    /**
     * Not synchronized as a whole: the listener array is read under the lock, then each listener
     * is called with it released.
     */
    public void fireUpdate(Order updatedOrder) {
        Listener[] listeners;
        synchronized (this) {
            listeners = this.listeners;
        }
        for (Listener listener: listeners) {
            listener.loanPortfolioOrdersUpdated(updatedOrder);
        }
    }
}
