package de.lorvivia.xtpclient.loans;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.filter.LoanPortfolioFilter;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Portfolio of loaned instrument sizes per account, instrument, lender and custodian.
 */
public class LoanPortfolio {
	private static final Logger L = Logger.getLogger(LoanPortfolio.class.getName());

	private final OrderManager orderManager;

	/**
	 * A key specifying a portfolio entry.
	 */
	public static class EntryKey {
		public final Account account;
		public final String instrumentID;
		public final String lenderID;
		public final String custodianID;

		public EntryKey(Account account, String instrumentID, String lenderID, String custodianID) {
			this.account = account;
			this.instrumentID = instrumentID;
			this.lenderID = lenderID;
			this.custodianID = custodianID;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((account == null) ? 0 : account.hashCode());
			result = prime * result + ((custodianID == null) ? 0 : custodianID.hashCode());
			result = prime * result + ((instrumentID == null) ? 0 : instrumentID.hashCode());
			result = prime * result + ((lenderID == null) ? 0 : lenderID.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EntryKey other = (EntryKey) obj;
			if (account == null) {
				if (other.account != null)
					return false;
			} else if (!account.equals(other.account))
				return false;
			if (custodianID == null) {
				if (other.custodianID != null)
					return false;
			} else if (!custodianID.equals(other.custodianID))
				return false;
			if (instrumentID == null) {
				if (other.instrumentID != null)
					return false;
			} else if (!instrumentID.equals(other.instrumentID))
				return false;
			if (lenderID == null) {
				if (other.lenderID != null)
					return false;
			} else if (!lenderID.equals(other.lenderID))
				return false;
			return true;
		}

	}

	/**
	 * A portfolio entry.
	 */
	public static class Entry {
		public final EntryKey entryKey;
		public final long openSize;
		public final Set<Integer> orderIDs;

		public Entry(EntryKey entryKey, long openSize, Set<Integer> orderIDs) {
			this.entryKey = entryKey;
			this.openSize = openSize;
			this.orderIDs = orderIDs;
		}
	}

	/**
	 * Retrieves the key for an order based on relevant information.
	 *
	 * @param order order to retrieve key information for
	 * @return key for entries to maintain for <code>order</code>
	 */
	private static EntryKey createEntryKeyForOrder(Order order) {
		// The exchange ID serves as lender and the route ID as custodian, matching EntryKey's
		// fields.
		return new EntryKey(order.getAccount(),
				order.getInstrumentID(),
				order.getExchange().getID(),
				order.getRouteID());
	}

	/** portfolio entries. synchronized. */
	private final Map<EntryKey, Entry> entries = new HashMap<EntryKey, Entry>();
	private final Map<EntryKey, Entry> unmodifiableEntries = Collections.unmodifiableMap(entries);

	private Listener [] listeners = {};

	/** highest DBID of execution we've included or skipped. */
	private long lastDBID = 0L;

	/** BookRequest is currently open. */
	private boolean waitingForOrders = true;
	/** LoanPortfolioInfo request was sent but no reply was received yet. synchronized. */
	private boolean waitingForLoanInfo = false;
	/** Received initial portfolio update. synchronized. */
	private boolean receivedLoanInfo = false;

	private BookRequestManager.Request bookRequest;
	private BookRequestManager.Listener bookRequestListener = new BookRequestManager.Listener() {
		@Override
		public void bookRequestFinished(BookRequestManager.Request request, Integer errorID, boolean canceled) {
			// Checks and state changes happen under the portfolio lock, but listeners are called
			// after it is released to avoid holding it during callbacks.
			synchronized (LoanPortfolio.this) {
				// Ensure this is the right request
				if (bookRequest != request) return;

				if (!waitingForOrders) {
					L.warning("But I wasn't waiting...");
					return;
				}

				if (errorID != null || canceled) {
					L.warning("Book request did not complete: error " + errorID + ", canceled " + canceled);
					return;
				}

				waitingForOrders = false;
				initialUpdate(request);
			}

			fireUpdate(null, null);
		}
		@Override
		public void bookRequestReset(BookRequestManager.Request request) {
			// intentionally empty
		}
		@Override
		public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder, BookRequestManager.OrderEvent event) {
			if (updatedOrder == null) return;
			final EntryKey entryKey;
			synchronized (LoanPortfolio.this) {
				// Incremental updates are ignored until the initial book request has finished;
				// initialUpdate then covers those executions via the DBID cutoff.
				if (waitingForOrders) return;
				entryKey = createEntryKeyForOrder(updatedOrder);
				lastDBID = incrementalUpdate(entryKey, updatedOrder);
			}
			fireUpdate(entryKey, updatedOrder);
		}
	};

	public LoanPortfolio(OrderManager orderManager) {
		this.orderManager = orderManager;
	}

	public synchronized void setLoanPortfolioSupported(boolean supported) {
		// When loan portfolios are unsupported, all waiting flags are cleared and the info is
		// treated as received, so isWaiting turns false and no request is ever sent.
		if (!supported) { // alle Schotten dicht!
			waitingForLoanInfo = false;
			waitingForOrders = false;
			receivedLoanInfo = true;
		}
	}

	/**
	 * Adds the executions of an order which are newer than the last processed DBID to its entry.
	 * @param entryKey key of affected entry
	 * @param order order to update from
	 * @return maximum DBID which we added as processed
	 */
	private long incrementalUpdate(EntryKey entryKey, Order order) {
		final OrderExec [] orderExecs = order.getExecs();
		// Callers are expected to pass only orders that have executions.
		assert orderExecs.length != 0;
		// Executions at or below lastDBID are already reflected in the snapshot or earlier updates
		// and are skipped, so no execution is counted twice.
		long lastProcessedDBID = lastDBID;
		Entry entry = entries.get(entryKey);
		long oldSize = 0L;
		Set<Integer> oldOrderIDs = null;
		if (entry != null) {
			oldSize = entry.openSize;
			oldOrderIDs = entry.orderIDs;
		}
		long size = oldSize;
		boolean debugExecSkipped = false, debugNewOrder = true;
		// sell executions reduce the open size
		boolean sell = order.getType() == Order.TYPE_SELL;
		for (OrderExec exec : orderExecs) {
			// Compared against the field, not the running maximum, so every execution newer than
			// the previous cutoff counts even if executions arrive out of DBID order.
			if (exec.dbid > lastDBID) {
				lastProcessedDBID = Math.max(exec.dbid, lastProcessedDBID);
				size += sell?-exec.getSize():exec.getSize();
			} else {
				debugExecSkipped = true;
			}
		}
		Integer orderID = order.getID();
		Set<Integer> orderIDs;
		if (oldOrderIDs == null) {
			// Order ID sets are immutable and replaced rather than changed, so Entry objects
			// handed out earlier never change under readers.
			orderIDs = Collections.singleton(orderID);
		} else if (!oldOrderIDs.contains(orderID)) {
			final Set<Integer> set = new HashSet<Integer>(oldOrderIDs);
			set.add(orderID);
			orderIDs = Collections.unmodifiableSet(set);
		} else {
			orderIDs = oldOrderIDs;
			debugNewOrder = false;
		}
		if (debugExecSkipped && debugNewOrder) {
			L.warning("Skipped execution for new order "+order.getID());
		}
		// Entries are replaced only on a real change, so unchanged entries keep their identity.
		if (size != oldSize || orderIDs != oldOrderIDs) {
			entry = new Entry(entryKey, size, orderIDs);
			entries.put(entryKey, entry);
		}
		return lastProcessedDBID;
	}

	/**
	 * Performs a full update of all active orders from a book request.
	 * @param request book request to fetch orders from
	 */
	private void initialUpdate(BookRequestManager.Request request) {
		// Each order is compared against the same starting lastDBID; the field is only raised
		// after all orders, so one order's executions do not cause another's to be skipped.
		long lastProcessedDBID = lastDBID;
		assert Thread.holdsLock(this);

		for (Order order : request.getOrders()) {
			final long lastProcessedForOrder = incrementalUpdate(createEntryKeyForOrder(order), order);
			lastProcessedDBID = Math.max(lastProcessedDBID, lastProcessedForOrder);
		}
		lastDBID = lastProcessedDBID;
	}

	/**
	 * @return Returns whether this LoanPortfolio is waiting for initial data.
	 */
	public synchronized boolean isWaiting() {
		return waitingForLoanInfo || waitingForOrders;
	}

	public Map<EntryKey, Entry> getEntryMap() {
		return unmodifiableEntries;
	}

	/**
	 * Receives a new snapshot of loaned sizes and starts the continuous execution update process.
	 *
	 * @param entries loan portfolio at point in time <code>cutoffPoint</code>
	 * @param cutoffPoint time at which the snapshot was taken
	 * @param dbid last DBID reflected in this snapshot
	 */
	public synchronized void update(Map<EntryKey, Entry> entries, long cutoffPoint, long dbid) {
		if (!waitingForLoanInfo) {
			L.info("Ignoring unsolicited update");
			return;
		}

		receivedLoanInfo = true;
		waitingForLoanInfo = false;
		// The snapshot fully replaces existing entries, and its DBID becomes the cutoff for
		// executions added later.
		this.entries.clear();
		this.entries.putAll(entries);
		lastDBID = dbid;

		// start fetching orders after cutoffPoint
		HistoryMarker startMarker;
		// A cutoff of zero or less means no history, and the book request starts from now.
		if (cutoffPoint <= 0) startMarker = HistoryMarker.NOW;
		else startMarker = new HistoryMarker(new TickDate(cutoffPoint));
		AbsoluteHistoryRange absHistRange = new AbsoluteHistoryRange(startMarker, HistoryMarker.NOW);

		final LoanPortfolioFilter filter = new LoanPortfolioFilter();

		// The new request is assigned before the old one is cancelled, so a finish callback from
		// the old request fails the identity check in the listener.
		final BookRequestManager.Request oldRequest = bookRequest; // Cancel old request after initializing new one
		bookRequest = new BookRequestManager.WithExecutionRequest(bookRequestListener, null,
				BookRequestManager.PartialGroupMatchMode.INCLUDE_INDIVIDUAL,
				absHistRange, filter);
		waitingForOrders = true;

		orderManager.getBookRequestManager().requestOrderBook(bookRequest);
		if (oldRequest != null) orderManager.getBookRequestManager().cancelRequest(oldRequest);
	}

	public synchronized void addListener(Listener listener) {
		final List<Listener> listenersL = new ArrayList<Listener>(Arrays.asList(listeners));
		listenersL.add(listener);
		listeners = listenersL.toArray(new Listener[listenersL.size()]);
		// The portfolio is requested only when the first listener arrives and nothing is pending
		// or received; later listeners reuse that data.
		if (listeners.length == 1 && !waitingForLoanInfo && !receivedLoanInfo) {
			waitingForLoanInfo = true;
			TradeNetHandler.doRequestLoanPortfolio();
		}
	}

	public synchronized void removeListener(Listener listener) {
		final List<Listener> listenersL = new ArrayList<Listener>(Arrays.asList(listeners));
		listenersL.remove(listener);
		// Removing the last listener does not cancel a pending request or clear entries.
		listeners = listenersL.toArray(new Listener[listenersL.size()]);
	}

	/**
	 * Fires an update to all listeners.
	 * If both arguments are non-<code>null</code>, an incremental update has been made.
	 * If both arguments are <code>null</code>, the book request finished.
	 * @param updatedEntryKey key for the entry which has been updated, or <code>null</code>
	 * @param updatedOrder order which caused the update, or <code>null</code>
	 */
	public void fireUpdate(EntryKey updatedEntryKey, Order updatedOrder) {
		final Listener [] listeners;
		final boolean waiting;
		// Listeners and waiting state are read together under the lock, then called without it.
		synchronized (this) {
			listeners = this.listeners;
			waiting = isWaiting();
		}

		for (Listener listener : listeners) {
			listener.loanPortfolioUpdated(waiting, updatedEntryKey, updatedOrder);
		}
	}

	public interface Listener {
		/**
		 * @param waitingForData <code>true</code> while the initial portfolio data is still awaited
		 * @param updatedEntryKey key of the updated entry, or <code>null</code>
		 * @param updatedOrder order which caused the update, or <code>null</code>
		 */
		public void loanPortfolioUpdated(boolean waitingForData, EntryKey updatedEntryKey, Order updatedOrder);
	}

}
