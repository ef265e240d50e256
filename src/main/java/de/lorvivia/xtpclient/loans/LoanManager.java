package de.lorvivia.xtpclient.loans;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.OrderFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Class for managing loans made, returns made and related quotes.
 */
public class LoanManager {
	private static final Logger L = Logger.getLogger(LoanManager.class.getName());
	private final XTPEnvironment environment;

	/**
	 * Returns the parent loan order ID of an order flagged as a loan return.
	 * @param returnOrder the return order to query
	 * @return parent loan order of order, or <code>null</code> if none could be found
	 */
	private static Integer getParentLoanOrderID(Order returnOrder) {
		final String parentIDStr = returnOrder.getCurrentFlag(Order.FLAG_LOAN_RETURN_LOANOID, true);
		if (parentIDStr == null) return null;
		try {
			return Integer.valueOf(parentIDStr);
		} catch (NumberFormatException e) {
			L.log(Level.WARNING, "THROW", e);
			return null;
		}
	}

	private final Map<String, LoanRequest> loanRequestByQRID = new HashMap<>();
	private final Map<Integer, Set<ReturnRequest>> orphanReturnRequestsByParentLoanOrderID = new HashMap<>();

	public static interface Listener {
		public void loanUpdated(LoanRequest loanRequest);
	}

	private int requestCount;
	private Listener [] listeners = {};
	private LoanPortfolioOrders loanOrderList;
	private OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener() {
		@Override
		public void orderBookChanged(final Order o, boolean mayTriggerEvent) {
			// Terminated orders are skipped only when the change may not trigger an event; a
			// terminated order whose change may trigger one still reaches updateOrder, so final
			// states get recorded.
			if (!mayTriggerEvent && o.isTerminated()) return;
			// Only orders on loan-only exchanges concern this manager; everything else is ignored
			// before any thread hop.
			if (!o.getExchange().isLoanOnly()) return;

			// Process the update on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					updateOrder(o);
				}});
		}
	};
	private LoanPortfolioOrders.Listener loanPortfolioOrdersListener = new LoanPortfolioOrders.Listener(){

		@Override
		public void loanPortfolioOrdersUpdated(final Order o) {
			SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					// While the portfolio list is still loading its initial data, updates are
					// dropped; the null notification sent once loading ends makes up for them by
					// walking every order.
					if (loanOrderList.isWaiting()) return;
					// A null order means the whole list changed, so every listed order is
					// re-evaluated rather than one.
					if (o == null) {
						for (Order o : loanOrderList.getOrders()) {
							updateOrder(o);
						}
					} else {
						updateOrder(o);
					}
				}});
		}};

	/**
	 * Creates a new LoanManager for an {@link XTPEnvironment}.
	 * @param environment
	 */
	public LoanManager(XTPEnvironment environment) {
		this.environment = environment;

		// The listener is registered before the existing orders are walked, so an order changing
		// during the walk is still seen later through the listener.
		environment.getOrderManager().addOrderChangeListener(orderChangeListener);

		// Replays loan orders that were already open before this manager existed, so their
		// requests and return requests are rebuilt.
		for (Order order : environment.getOrderManager().getUnterminatedLoanOrders()) {
			updateOrder(order);
		}

		loanOrderList = new LoanPortfolioOrders(environment);
		loanOrderList.addListener(loanPortfolioOrdersListener);
	}

	public void dispose() {
		// Both listeners must be removed, or the order manager and portfolio list keep this
		// manager reachable and keep queuing updates.
		environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
		loanOrderList.removeListener(loanPortfolioOrdersListener);
	}

	/**
	 * Returns the loan request with the given ID (ie. matching with {@link Order#getQRID()})
	 * @param qrid quote request ID
	 * @return loan request corresponding to quote request id
	 */
	private LoanRequest findLoanRequestByQRID(String qrid) {
		return loanRequestByQRID.get(qrid);
	}

	/**
	 * Returns the loan request featuring <code>loanOrder</code>.
	 * @param loanOrder loan order
	 */
	private LoanRequest findLoanRequest(Order loanOrder) {
		if (loanOrder == null) return null;
		return findLoanRequestByQRID(loanOrder.getQRID());
	}

	/**
	 * Returns the loan request featuring the specified loan order.
	 * @param loanOrderID ID of loan order
	 */
	private LoanRequest findLoanRequest(Integer loanOrderID) {
		if (loanOrderID == null) return null;
		return findLoanRequest(environment.getOrderManager().findOrderByID(loanOrderID));
	}

	/**
	 * Returns the orphan return request featuring <code>returnOrder</code>, or <code>null</code> if none exists.
	 * @param parentLoanOrderID loan order which the return order refers to
	 * @param returnOrder return order
	 */
	private ReturnRequest findOrphanReturnRequest(Integer parentLoanOrderID, Order returnOrder) {
		// Matches by reference, so only the identical order instance is found; a different object
		// for the same return order does not match.
		final Set<ReturnRequest> orphans = orphanReturnRequestsByParentLoanOrderID.get(parentLoanOrderID);
		if (orphans != null) {
			for (ReturnRequest orphan : orphans) {
				if (orphan.order == returnOrder) return orphan;
			}
		}
		return null;
	}

	/**
	 * Returns the return request featuring <code>returnOrder</code>.
	 * @param parentLoanOrderID parent loan order ID of return order
	 * @param returnOrder return order
	 */
	private ReturnRequest findReturnRequest(Integer parentLoanOrderID, Order returnOrder) {
		// A return request is first looked for under its loan request and only then among the
		// orphans, because it moves from orphan to child once the parent loan shows up.
		final LoanRequest parentLoanRequest = findLoanRequest(parentLoanOrderID);
		if (parentLoanRequest != null) {
			final ReturnRequest returnRequest = parentLoanRequest.findReturnRequest(returnOrder);
			if (returnRequest != null) return returnRequest;
		}
		return findOrphanReturnRequest(parentLoanOrderID, returnOrder);
	}

	/**
	 * Adds a new loan request.
	 * @param loanRequest loan request
	 */
	private void addLoanRequest(LoanRequest loanRequest) {
		loanRequestByQRID.put(loanRequest.id, loanRequest);
	}

	/**
	 * Adds a new orphan return request.
	 * @param parentLoanOrderID parent loan order ID of return request (required for identity)
	 * @param returnRequest orphan return request
	 */
	private void addOrphanReturnRequest(Integer parentLoanOrderID, ReturnRequest returnRequest) {
		Set<ReturnRequest> returnRequests = orphanReturnRequestsByParentLoanOrderID.get(parentLoanOrderID);
		if (returnRequests == null) {
			// Capacity 1 because a parent loan usually has only a few orphaned returns waiting for
			// it.
			returnRequests = new HashSet<ReturnRequest>(1);
			orphanReturnRequestsByParentLoanOrderID.put(parentLoanOrderID, returnRequests);
		}
		returnRequests.add(returnRequest);
	}

	/**
	 * Gets the loan request for a loan order.
	 * @param loanOrder loan order
	 * @return loan request, or <code>null</code> if the specified order wasn't a loan request
	 */
	private LoanRequest getLoanRequest(Order loanOrder) {
		// Non-loan orders give null, letting getStateText fall through to the return-request
		// check.
		if (!loanOrder.isLoan()) return null;
		final LoanRequest loanRequest = findLoanRequest(loanOrder);
		if (loanRequest != null) return loanRequest;
		// The new request is not registered, so repeated calls for an unknown loan order each
		// build a fresh, unstored object.
		return new LoanRequest(loanOrder);
	}

	/**
	 * Gets the return request for a return order.
	 * @param returnOrder return order
	 * @return return request, or <code>null</code> if the specified order wasn't a return request
	 */
	private ReturnRequest getReturnRequest(Order returnOrder) {
		if (!returnOrder.isLoanReturn()) return null;
		final ReturnRequest returnRequest = findReturnRequest(getParentLoanOrderID(returnOrder), returnOrder);
		if (returnRequest != null) return returnRequest;
		// Like getLoanRequest, the new return request is not stored anywhere.
		return new ReturnRequest(returnOrder);
	}

	/**
	 * Updates the loan/return request for given loan/return order.
	 *
	 * @param o order
	 */
	private void updateOrder(final Order o) {
		if (o.isLoan()) {
			LoanRequest loanRequest = findLoanRequest(o);
			if (loanRequest == null) {
				loanRequest = new LoanRequest(o);
				addLoanRequest(loanRequest);
			} else {
				// An existing request keeps its identity and listeners' references; only the order
				// snapshot is swapped in.
				loanRequest.order = o;
			}

			// Return orders seen before their loan were parked as orphans under this loan's order
			// ID; they are moved under the loan request here and the orphan entry is dropped.
			final Set<ReturnRequest> orphans = orphanReturnRequestsByParentLoanOrderID.remove(o.getID());
			if (orphans != null) {
				for (ReturnRequest orphan : orphans) {
					loanRequest.addReturnRequest(orphan);
				}
			}

			loanRequest.update();
			fireUpdate(loanRequest);
		} else if (o.isLoanReturn()) {
			// May be null if the return order lacks a parseable parent ID; the null then serves as
			// a map key for the orphans.
			final Integer parentLoanOrderID = getParentLoanOrderID(o);
			ReturnRequest returnRequest = findReturnRequest(parentLoanOrderID, o);
			final LoanRequest loanRequest = findLoanRequest(parentLoanOrderID);
			if (returnRequest == null) {
				// The request stored as orphan is the same instance as returnRequest, which is
				// still used below for the auto-accept check.
				returnRequest = new ReturnRequest(o);
				if (loanRequest == null) {
					addOrphanReturnRequest(parentLoanOrderID, returnRequest);
				} else {
					loanRequest.addReturnRequest(returnRequest);
				}
			} else {
				returnRequest.order = o;
				returnRequest.update();
				if (loanRequest != null) loanRequest.update();
			}

			// Orphan return updates fire no event, since listeners are told about loan requests
			// only.
			if (loanRequest != null) fireUpdate(loanRequest);
			// Only returns this session requested are accepted automatically, and only once a good
			// offer is pending.
			if (returnRequest.createdByThisSession && returnRequest.hasGoodOfferPending()) {
				acceptReturn(loanRequest, returnRequest, "lmauto");
			}
		} else {
			L.warning("Called for non-loan-related order " + o);
		}
	}

	/**
	 * Provides a new unique request ID.
	 * @return request ID
	 */
	private String nextRequestID() {
		// Milliseconds plus a per-manager counter, e.g. "1700000000000 0", "1700000000000 1", so
		// two requests within the same millisecond still get distinct IDs.
		return System.currentTimeMillis() + " " + (requestCount++);
	}

	/**
	 * Creates a new loan request with the given parameters. The request is sent to TradeNet immediately.
	 * @param instrumentExchange specifier of instrument to borrow
	 * @param account destination account of the loan
	 * @param size size to borrow
	 * @param loanStartDate desired start date of the loan
	 * @param loanReturnDate desired return date of the loan
	 * @param custodian custodian the securities are held at
	 * @param comment additional message to send to the lender
	 */
	public LoanRequest requestLoan(InstrumentExchange instrumentExchange, Account account,
			final int size, Date loanStartDate, final Date loanReturnDate, final Exchange.Route custodian,
			String comment, final String clientSource) {
		final String id = nextRequestID();
		final LoanRequest loanRequest = new LoanRequest(id, instrumentExchange, account, size, loanStartDate, loanReturnDate, custodian);
		// If sending fails the request is neither stored nor announced, and null is returned.
		if (!TradeNetHandler.sendLoanRequest(account, id, instrumentExchange, size,
				custodian==null?null:custodian.id, null, comment, loanStartDate, loanReturnDate, null, clientSource))
			return null;
		// Keyed by the generated ID, which later orders are expected to carry as their QRID so
		// updateOrder finds this same request.
		addLoanRequest(loanRequest);
		fireUpdate(loanRequest);
		return loanRequest;
	}

	/**
	 * Accepts a loan quote.
	 * @param loanRequest loan request to accept
	 */
	public boolean acceptLoan(LoanRequest loanRequest, String clientSource) {
		if (!loanRequest.getState().isAcceptable()) return false;
		// The request is marked as sent only after acceptQuote succeeds, so a failed send leaves
		// it acceptable for a retry.
		if (!OrderFunction.acceptQuote(environment, loanRequest.order, 2, clientSource)) {
			return false;
		}
		loanRequest.loanAcceptSent = true; // mark as sent
		loanRequest.update(); // commit
		fireUpdate(loanRequest); // fire
		return true;
	}

	/**
	 * Requests a return. The request is sent to TradeNet immediately.
	 * @param loanRequest loan request whose securities to return
	 * @param returnDate desired return date
	 * @param returnSize amount to return
	 * @param comment additional message to send to the lender
	 */
	public boolean requestReturn(LoanRequest loanRequest, Date returnDate, int returnSize, String comment, String clientSource) {
		if (!loanRequest.isReturnable()) return false;
		// A size below the unreturned size marks the return as partial towards TradeNet.
		final boolean partial = returnSize < loanRequest.getUnreturnedSize();
		final ReturnRequest returnRequest = new ReturnRequest(nextRequestID(), new Date(), loanRequest.order.getID(), returnSize,
				returnDate);
		// The return request is attached and announced before it is sent, and true is returned
		// even though the send result is not checked.
		loanRequest.addReturnRequest(returnRequest);
		fireUpdate(loanRequest);
		TradeNetHandler.sendReturnRequest(returnRequest.id, loanRequest.order, loanRequest.instrumentID, loanRequest.lender,
				returnSize, null, comment, returnDate, partial, Order.FLAG_LOAN_RETURN_LOANOID + "=" + loanRequest.order.getID(), clientSource);
		return true;
	}

	/**
	 * Accepts a return quote.
	 * @param loanRequest loan request whose return request to accept
	 * @param returnRequest return request to accept
	 */
	public boolean acceptReturn(LoanRequest loanRequest, ReturnRequest returnRequest, String clientSource) {
		if (!returnRequest.state.isAcceptable()) return false;
		if (!OrderFunction.acceptQuote(environment, returnRequest.order, 2, clientSource)) {
			return false;
		}
		returnRequest.returnOfferAccepted = true; // mark as accepted
		returnRequest.update(); // commit
		// loanRequest may be null here when updateOrder auto-accepts an orphan return; then no
		// event fires.
		if (loanRequest != null) fireUpdate(loanRequest); // fire
		return true;
	}

	public Collection<LoanRequest> getLoanRequests() {
		// A read-only live view; it changes as requests are added and must not be iterated while
		// updates run.
		return Collections.unmodifiableCollection(loanRequestByQRID.values());
	}

	/**
	 * Queries the amount of instruments loaned/pending.
	 * @param account account of the loans
	 * @param instrument loaned instrument
	 * @param after only requests made at or after this date are counted, or <code>null</code> for all
	 * @return map from custodian countries to the summarized open sizes
	 */
	public Map<String, Long> getLoanSizes(Account account, Instrument instrument, Date after) {
		Map<String, Long> loanSizes = null;
		for (LoanRequest loanRequest : loanRequestByQRID.values()) {
			// Accounts are compared by reference, not equals.
			if (loanRequest.account != account) continue;
			if (!loanRequest.isLoanedOrPending()) continue;
			if (!loanRequest.instrumentID.equals(instrument.getID())) continue;
			// Requests made strictly before after are skipped; a request made exactly at after
			// counts.
			if (after != null && after.compareTo(loanRequest.requestDate) > 0) continue;
			final String country = loanRequest.getCustodianCountry();
			long loanOpenSize = loanRequest.getOpenSize();
			if (loanSizes == null) {
				loanSizes = new HashMap<String, Long>();
				loanSizes.put(country, loanOpenSize);
			} else {
				final Long sum = loanSizes.get(country);
				// Sums per custodian country, e.g. open sizes 100 and 50 in the same country give
				// 150.
				if (sum != null) loanOpenSize += sum.longValue();
				loanSizes.put(country, loanOpenSize);
			}
		}
		// The map is created only on the first match, so no matches returns the shared immutable
		// empty map.
		if (loanSizes == null) return Collections.emptyMap();
		return loanSizes;
	}

	/**
	 * Returns the nearest appropriate textual representation of {@link ReturnRequest#getState()} or
	 * {@link LoanRequest#getState()}
	 * @param order loan/return order
	 * @return textual representation
	 */
	public String getStateText(Order order) {
		LoanRequest loanRequest = getLoanRequest(order);
		if (loanRequest != null) return loanRequest.getStateText();
		final ReturnRequest returnRequest = getReturnRequest(order);
		if (returnRequest != null) return returnRequest.getStateText();
		return order.getStateText();
	}

	public void addListener(Listener listener) {
		// Copy-on-write: fireUpdate iterates the old array, so listeners may add or remove
		// themselves during an event.
		final List<Listener> list = new ArrayList<Listener>(Arrays.asList(listeners));
		list.add(listener);
		listeners = list.toArray(new Listener[list.size()]);
	}

	public void removeListener(Listener listener) {
		final List<Listener> list = new ArrayList<Listener>(Arrays.asList(listeners));
		// Removes only the first equal occurrence; a listener added twice stays registered once.
		list.remove(listener);
		listeners = list.toArray(new Listener[list.size()]);
	}

	private void fireUpdate(LoanRequest loanRequest) {
		for (Listener listener : listeners) {
			listener.loanUpdated(loanRequest);
		}
	}
}
