/*
 * Turns each Request's composite filter into a BookNode of six per-criterion filter sets, splits
 * it against cached nodes already fetched or still in flight, and sends only the uncovered pieces
 * to the server through TradeNetHandler. Each request records the nodes it waits for and each node
 * records its waiting requests; the server callbacks fireBookRequestStarted, fireOrderUpdated and
 * fireBookRequestFinished update counts, progress and these links. Once a request has nothing left
 * to wait for, processFinished rebuilds its order set from the OrderManager. Lock order is this,
 * then requestMap, then requests; listeners are called after those locks are released.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterCDOrderState;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.FilterOrderID;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.filter.FilterSet;
import de.lorvivia.xtpclient.filter.FilterUser;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.filter.TerminatedUnterminatedFilterSet;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderState;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Central state is requestMap (in-flight nodes by server ID), cache (fetched or in-flight nodes)
 * and requests (active subscribers), all changed together under this instance's lock.
 */
public final class BookRequestManager {

	private static final Logger logger = Logger.getLogger(BookRequestManager.class.getName());
	
	//Criteria array indices
	public static final int IX_ACCOUNT = 0;
	public static final int IX_EXCHANGE = 1;
	public static final int IX_USER = 2;
	public static final int IX_INSTRUMENT = 3;
	public static final int IX_ORDERID = 4;
	public static final int IX_ORDERSTATE = 5;
	
	/**
	 * ADD, CHANGE and REMOVE come from live updates and track set membership; PROGRESS marks
	 * orders arriving while a book request is still loading.
	 */
	public enum OrderEvent { NONE, CHANGE, ADD, REMOVE, PROGRESS }
	public enum PartialGroupMatchMode {
		//Notify only on the matching individual orders. May produce a filtered group notification, without all individual notifications if only some orders match.
		INCLUDE_INDIVIDUAL,
		//Notify on all orders of the group as soon as any matching orders are found
		INCLUDE_ALL,
		//As soon as any orders in the group fail to match all are excluded.
		INCLUDE_NONE
	}
	
	/**
	 * Every callback here is made from BookRequestManager or Request code after their locks have
	 * been released.
	 */
	public static interface Listener {

		/**
		 * For PROGRESS events o is null when the order fails the request's criteria, so the
		 * listener can still react to progress without seeing that order.
		 */
		public void bookRequestUpdated(Request request, Order o, OrderEvent event); 

		/**
		 * errorID is null on success; requestOrderBook passes -1 when sending a node to the server
		 * fails.
		 */
		public void bookRequestFinished(Request request, Integer errorID, boolean canceled);

		/**
		 * Called by rerequest once this request's waiting list, progress, error and order set are
		 * cleared, just before it is sent again.
		 */
		public void bookRequestReset(Request request);

	}

	/**
	 * One subscriber's criteria plus the set of orders that currently match them; the set changes
	 * per order through processSingleOrder and is refilled from the OrderManager in
	 * processFinished.
	 */
	public static class Request {
		/**
		 * Nodes whose server response this request still needs; stays null until requestOrderBook
		 * assigns it, and cancelRequest treats null as never requested.
		 */
		private List<BookNode> waitingFor;
		/**
		 * Recomputed in fireOrderUpdated from each awaited node's received and expected counts.
		 */
		private double progress;
		private boolean finished;
		private Integer errorID;
		/**
		 * Denominator of the progress formula; a request with zero here is never added as a
		 * waiter, so fireOrderUpdated never divides by it.
		 */
		private int initialWaitingForSize;
		private final Listener listener;
		private final Calendar calendar;
		private final PartialGroupMatchMode partialGroupMatchMode;
		private final HistoryRange range;
		/**
		 * Resolved once against the calendar at construction and final, so later re-requests reuse
		 * the same absolute bounds.
		 */
		private final AbsoluteHistoryRange absRange;
		private final CompositeOrderFilterer filter;
		private final Set<Order> orders = new HashSet<Order>();
		/**
		 * Besides being handed out read-only, this object is the lock guarding orders, finished
		 * and errorID.
		 */
		private final Set<Order> unmodifiableOrders = Collections.unmodifiableSet(orders);

		public Request(Listener listener, Calendar calendar,
				PartialGroupMatchMode partialGroupMatchMode, HistoryRange range,
				CompositeOrderFilterer filter) {
			assert listener != null;
			this.listener = listener;
			this.calendar = calendar;
			this.partialGroupMatchMode = partialGroupMatchMode;
			this.range = range;
			// range must be non-null because it is resolved here.
			this.absRange = range.resolveAbsolute(calendar);
			this.filter = filter;
		}

		public PartialGroupMatchMode getPartialGroupMatchMode() {
			return partialGroupMatchMode;
		}
		
		public OrderFilterer getFilter() { return filter; }

		public Calendar getCalendar() {
			return calendar;
		}

		public HistoryRange getRange() {
			return range;
		}

		public double getProgress() {
			return progress;
		}

		/**
		 * For a grouped order in group mode the decision covers the whole group: with 3 members of
		 * which 1 matches, INCLUDE_ALL returns true at that member, while INCLUDE_NONE compares 3
		 * to 1 and returns false. Null member slots count toward the member total but never match,
		 * and an empty group gives 0 == 0, which is true.
		 */
		protected boolean shouldIncludeOrder(Order o) {
			OrderGroup group = o.getGroup();
			if (group == null || partialGroupMatchMode == PartialGroupMatchMode.INCLUDE_INDIVIDUAL) {
				return shouldIncludeSingleOrder(o);
			}
			int groupMemberCount = group.getMemberCount();
			int groupMatchCount = 0;
			for (int i = 0; i < groupMemberCount; i++) {
				Order groupOrder = group.getMember(i);
				if (groupOrder != null && shouldIncludeSingleOrder(groupOrder)) {
					if (partialGroupMatchMode == PartialGroupMatchMode.INCLUDE_ALL) {
						return true;
					}
					groupMatchCount++;
				}
			}
			return groupMemberCount == groupMatchCount;
		}

		/**
		 * An order passes only if it was active within the resolved range and passes the composite
		 * filter.
		 */
		protected boolean shouldIncludeSingleOrder(Order o) {
			HistoryMarker startMarker = absRange.getStart();
			HistoryMarker endMarker = absRange.getEnd();
			long startCutoff = startMarker.getTime();
			// A range ending at now is treated as open-ended so orders still active are never cut
			// off.
			long endCutoff = endMarker.isNow() ? Long.MAX_VALUE :
				endMarker.getTime();
			if (!o.isActiveInRange(startCutoff, endCutoff))
				return false;
			return filter.filterOrder(o);
		}

		public Set<Order> getOrders() {
			return unmodifiableOrders;
		}

		/**
		 * In group modes a change to one member can flip the group-wide decision, so every
		 * non-null member is re-evaluated and notified.
		 */
		protected void processOrder(Order o, boolean progress) {

			OrderGroup group = o.getGroup();
			if (group == null || partialGroupMatchMode == PartialGroupMatchMode.INCLUDE_INDIVIDUAL) {
				processSingleOrder(o, progress);
				return;
			}
			for (int i=0; i<group.getMemberCount(); i++) {
				Order groupMember = group.getMember(i);
				if (groupMember != null) {
					processSingleOrder(groupMember, progress);
				}
			}
		}

		/**
		 * Outside progress: already held and matching gives CHANGE, held and not matching gives
		 * REMOVE, new and matching gives ADD, new and not matching gives no callback at all.
		 * Progress events leave the set untouched; the set is filled when processFinished runs.
		 */
		protected void processSingleOrder(Order o, boolean progress) {
			boolean shouldInclude = shouldIncludeOrder(o);
			OrderEvent event;
			if (!progress) {
				// Membership test and change happen under the same lock so concurrent updates
				// cannot both add or both remove.
				synchronized (unmodifiableOrders) {
					if (orders.contains(o)) {
						if (!shouldInclude) {
							orders.remove(o);
							event = OrderEvent.REMOVE;
						} else {
							event = OrderEvent.CHANGE;
						}
					} else {
						if (!shouldInclude) {
							return;
						}
						orders.add(o);
						event = OrderEvent.ADD;
					}
				}
			} else { /* PROGRESS */
				event = OrderEvent.PROGRESS;
				if (!shouldInclude) {
					// The event still fires so progress is reported, but the non-matching order is
					// withheld.
					o = null;
				}
			}
			listener.bookRequestUpdated(this, o, event);
		}

		/**
		 * On success every order known to the OrderManager that passes shouldIncludeOrder is
		 * added; orders already in the set are never removed here, and on error the set is left as
		 * it was.
		 */
		protected void processFinished(OrderManager orderManager, Integer errorID, boolean canceled) {

			// Taken before the lock so the OrderManager is not queried while holding the set's
			// monitor.
			Order[] masterOrders = orderManager.getAllOrders();
			synchronized (unmodifiableOrders) {
				finished = true;
				this.errorID = errorID;
				if (errorID == null) {
					for (int i = 0; i < masterOrders.length; i++) {
						if (shouldIncludeOrder(masterOrders[i])) {
							orders.add(masterOrders[i]);
						}
					}
				}
			}
			listener.bookRequestFinished(this, errorID, canceled);
		}


		/**
		 * Expects waitingFor to be set, which holds for requests found in the requests list.
		 */
		private void reset() {
			waitingFor.clear();
			progress = 0;
			initialWaitingForSize = 0;
			synchronized (unmodifiableOrders) {
				finished = false;
				errorID = null;
				orders.clear();
			}
			listener.bookRequestReset(this);
		}

		@Override
		public String toString() {
			return "[" + getClass().getName() + ": partialGroupMatchMode=" + partialGroupMatchMode + ", range=" + absRange + ", filter=" + filter + ", listener=" +
			listener + "]";
		}
	}

	//A request which only includes orders that have executions.
	public static final class WithExecutionRequest extends Request {
		public WithExecutionRequest(Listener listener, Calendar calendar,
				PartialGroupMatchMode partialGroupMatchMode, HistoryRange range,
				CompositeOrderFilterer filter) {
			super(listener, calendar, partialGroupMatchMode, range, filter);
		}

		/**
		 * Orders without executions are rejected before the range and filter checks run.
		 */
		@Override
		public boolean shouldIncludeSingleOrder(Order o) {
			if (!o.hasExecutions())
				return false;
			return super.shouldIncludeSingleOrder(o);
		}
		
	}

	/**
	 * Returns null for a set that restricts nothing or that stays exclusive after
	 * setExclusive(false); a null slot is then sent as no constraint. Otherwise the given set is
	 * switched to inclusive form and returned.
	 */
	public static <T> FilterSet<T> prepareFilterSet(FilterSet<T> filterSet) {

		if (filterSet.isFull())
			return null;

		if (filterSet.isExclusive()) {
			filterSet.setExclusive(false);
			if (filterSet.isExclusive())
				return null;
		}
		return filterSet;
	}

	/**
	 * Builds a six-slot criteria array indexed by the IX_ constants, where a null slot means
	 * unconstrained. "orderstate" wins over "cd_orderstate" when both sub-filters exist. Returns
	 * null when any slot holds an empty set, because then no order can match.
	 */
	private static BookNode createBookNodeFromRequest(Request request) {
		FilterSet<?>[] criteria = new FilterSet[6];
		FilterAccount filterAccount = (FilterAccount)request.filter.getSubFilter("account");
		if (filterAccount != null)
			criteria[IX_ACCOUNT] = prepareFilterSet(filterAccount.getFilterSet());
		FilterExchange filterExchange = (FilterExchange)request.filter.getSubFilter("exchange");
		if (filterExchange != null)
			criteria[IX_EXCHANGE] = prepareFilterSet(filterExchange.getFilterSet());
		FilterUser filterUser = (FilterUser)request.filter.getSubFilter("user");
		if (filterUser != null)
			criteria[IX_USER] = prepareFilterSet(filterUser.getFilterSet());
		FilterInstrument filterInstrument = (FilterInstrument)request.filter.getSubFilter("instrument");
		if (filterInstrument != null)
			criteria[IX_INSTRUMENT] = prepareFilterSet(filterInstrument.getFilterSet());
		FilterOrderID filterOrderID = (FilterOrderID)request.filter.getSubFilter("orderid");
		if (filterOrderID != null)
			criteria[IX_ORDERID] = prepareFilterSet(filterOrderID.getFilterSet());
		FilterOrderState filterOrderState = (FilterOrderState)request.filter.getSubFilter("orderstate");
		if (filterOrderState != null)
			criteria[IX_ORDERSTATE] = prepareFilterSet(filterOrderState.getFilterSet());
		else {
			FilterCDOrderState filterCDOrderState = (FilterCDOrderState)request.filter.getSubFilter("cd_orderstate");
			if (filterCDOrderState != null)
				criteria[IX_ORDERSTATE] = prepareFilterSet(filterCDOrderState.getTerminatedUnterminatedFilterSet());
		}
		// Checked only after all slots are filled so the early exit covers every criterion.
		for (int i=0; i<criteria.length; i++) {
			if (criteria[i] != null) {
				if (criteria[i].isEmpty())
					return null;
			}
		}

		return new BookNode(request.absRange, criteria);
	}

	/**
	 * Elements with IDs A and B give 'A','B'; an empty set gives an empty string.
	 */
	private static <T>String getSetCSV(FilterSet<T> set) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (T element : set.getCollection()) {
			if (first)
				first = false;
			else
				sb.append(",");
			sb.append("'");
			sb.append(set.getElementID(element));
			sb.append("'");
		}

		return sb.toString();
	}

	/**
	 * Builds a "+" (include) list and, when the set can also be expressed the other way, a "-"
	 * (exclude) list, then returns the shorter. For example "+'A'" (4 chars) beats "-'B','C'" (9
	 * chars), and on equal length plus wins. The set is left inclusive whenever it can be
	 * expressed that way.
	 */
	private static String tnhFormatSet(BookNode bookNode, int critNum) {
		FilterSet<?> set = bookNode.criteria[critNum];
		// createBookNodeFromRequest already dropped nodes with empty sets, so only null or
		// non-empty sets reach here.
		assert(set == null || !set.isEmpty());

		if (set == null || set.isFull()) {
			return null;
		}

		String includeStr = null;
		String excludeStr = null;

		if (set.isExclusive()) {
			//	- try minus
			excludeStr = "-" + getSetCSV(set);
			set.setExclusive(false);
			if (!set.isExclusive())
				//the set can also be expressed inclusively

				includeStr = "+" + getSetCSV(set);

		} else {
			//	- try plus
			includeStr = "+" + getSetCSV(set);
			set.setExclusive(true);
			if (set.isExclusive()) {
				//- try minus
				excludeStr = "-" + getSetCSV(set);
				set.setExclusive(false);
			}
		}

		if (includeStr == null)
			return excludeStr;
		if (excludeStr == null)
			return includeStr;

		//Choose the shortest one. If there is an equality we prefer plus
		return excludeStr.length() < includeStr.length() ? excludeStr : includeStr;

	}

	/**
	 * Null criteria mean unconstrained, hence logged as [All].
	 */
	public static String n2a(Object obj) {
		if (obj == null)
			return "[All]";
		return obj.toString();
	}

	public static void dumpBookRequest(Integer reqID, AbsoluteHistoryRange range, String account, String exchange, String user, String instrument, String orderID, String orderState) {
		logger.info("=== Book request: reqID=" + reqID);
		logger.info("Range:      " + n2a(range));
		logger.info("Account:    " + n2a(account));
		logger.info("Exchange:   " + n2a(exchange));
		logger.info("User:       " + n2a(user));
		logger.info("Instrument: " + n2a(instrument));
		logger.info("OrderID:    " + n2a(orderID));
		logger.info("OrderState: " + n2a(orderState));
	}

	/**
	 * A null errorID means no error, so null is returned; otherwise the server's error text is
	 * formatted, falling back to the numeric ID when the server has no text for it.
	 */
	public static String getError(Integer errorID, boolean canceled) {
		if (errorID == null)
			return null;
		String errorText = TradeNetHandler.getOrderBookRequestError(errorID);
		if (errorText != null)
		    return MessageFormat.format(Messages.getString("BookRequestManager.errorFormat"), errorText);
		else
		    return MessageFormat.format(Messages.getString("BookRequestManager.unknownErrorFormat"), errorID);
	}

	/**
	 * Only in-flight nodes live here; an entry disappears on finish or cancel, so a failed lookup
	 * means the node is no longer pending.
	 */
	private Map<Integer, BookNode> requestMap = new HashMap<Integer, BookNode>();
	/**
	 * Every request that receives live order updates and finish notifications.
	 */
	private final List<Request> requests = new ArrayList<Request>();
	/**
	 * Nodes fetched or still in flight; a cached node with waiters is in flight, one with none has
	 * completed and its orders are already in the OrderManager.
	 */
	private final List<BookNode> cache = new ArrayList<BookNode>();
	/**
	 * Orders already shown in the creation-failed dialog, so each is reported at most once.
	 */
	private Set<Order> creationFailedOrders = new HashSet<Order>();
	public final OrderManager orderManager;

	public BookRequestManager(OrderManager orderManager) {
		this.orderManager = orderManager;
	}

	//Purge the order manager, clear the cache and re-request all orderbook requests
	public void rerequest() {

		Request[] requestsA;
		synchronized (this) {
			// Purging orders together with the cache keeps completed cache nodes from claiming
			// data that is gone.
			orderManager.reset();

			cache.clear();
			synchronized (requestMap) {
				requestMap.clear();
				synchronized(requests) {
					requestsA = requests.toArray(new Request[requests.size()]);
					requests.clear();
				}
			}
		}
		//Re-request outside the lock

		for (int i=0; i<requestsA.length; i++) {
			Request request = requestsA[i];
			request.reset();
			requestOrderBook(request);
		}
	}

	/**
	 * Returns the live list without copying or locking.
	 */
	public List<BookNode> debugGetCache() {
		return cache;
	}

	public List<Request> debugGetRequests() {
		return requests;
	}

	/**
	 * Flow: build the node, split it against the cache, wait on overlapping in-flight cache nodes,
	 * send the remaining pieces, and finish immediately when nothing has to be awaited or a send
	 * fails.
	 */
	public void requestOrderBook(Request request) {

		List<BookNode> requestNodes = new ArrayList<BookNode>();
		List<BookNode> cacheNodes = new ArrayList<BookNode>();

		// Null means some criterion is empty, so the request finishes at once with whatever
		// matches, which is nothing.
		BookNode requestNode = createBookNodeFromRequest(request);
		if (requestNode == null) {
			//A criteria set is empty, so nothing can match
			request.processFinished(orderManager, null, false);
			return;
		}
		boolean notifyNow = false;
		Integer errorID = null;

		// createRequests reads the cache, so it must run under the same lock that guards cache
		// changes.
		synchronized (this) {
			createRequests(requestNode, requestNodes, cacheNodes);

			request.waitingFor = new ArrayList<BookNode>();
			request.waitingFor.addAll(requestNodes);

			synchronized (requestMap) {
				synchronized(requests) {
					//Also wait for cached nodes which are still being requested
					BookNode[] cacheNodeArray = cacheNodes.toArray(new BookNode[cacheNodes.size()]);
					// Overlapping cache nodes that still have waiters are in flight, so this
					// request joins them instead of asking again; completed ones need no wait, as
					// processFinished collects their orders from the OrderManager.
					for (int i=0; i<cacheNodeArray.length; i++) {
						if (cacheNodeArray[i].waiters.size() > 0) {
							request.waitingFor.add(cacheNodeArray[i]);
							cacheNodeArray[i].waiters.add(request);   
						}
					}

					request.initialWaitingForSize = request.waitingFor.size();

					// Everything is covered by completed cache nodes, so processFinished runs
					// right after the locks are released.
					if (request.waitingFor.isEmpty()) {
						notifyNow = true;
					}
					requests.add(request);
				}

				if (!notifyNow) {
					BookNode[] reqArray = requestNodes.toArray(new BookNode[requestNodes.size()]);
					for (int i=0; i<reqArray.length; i++) {
						// The node is registered in requestMap and cache before the send so server
						// callbacks for this ID can find it.
						reqArray[i].requestID = TradeNetHandler.getNextRequestID();
						requestMap.put(reqArray[i].requestID, reqArray[i]);
						reqArray[i].waiters.add(request);
						cache.add(reqArray[i]);
						reqArray[i].startTime = System.currentTimeMillis();

						dumpBookRequest(reqArray[i].requestID, reqArray[i].range, tnhFormatSet(reqArray[i], IX_ACCOUNT), tnhFormatSet(reqArray[i], IX_EXCHANGE), tnhFormatSet(reqArray[i], IX_USER),
								tnhFormatSet(reqArray[i], IX_INSTRUMENT), tnhFormatSet(reqArray[i], IX_ORDERID), tnhFormatSet(reqArray[i], IX_ORDERSTATE));

						//Bit 1: unterminated orders, bit 2: terminated orders
						int states;
						// Bit 1 is unterminated and bit 2 terminated: no state criterion gives 3,
						// accepting only Terminated gives 2, accepting both gives 3.
						TerminatedUnterminatedFilterSet orderStateFilterSet = (TerminatedUnterminatedFilterSet)reqArray[i].criteria[IX_ORDERSTATE];
						if (orderStateFilterSet == null)
							states = 3;
						else {
							if (orderStateFilterSet.isAccepted("Unterminated"))
								states = 1;
							else
								states = 0;
							if (orderStateFilterSet.isAccepted("Terminated"))
								states |= 2;
						}
						// doRequestBook returning false sets notifyNow, which removes this node,
						// records error -1 and stops sending further pieces.
						notifyNow = !TradeNetHandler.doRequestBook(reqArray[i].requestID, reqArray[i].range,
								tnhFormatSet(reqArray[i], IX_ACCOUNT), tnhFormatSet(reqArray[i], IX_EXCHANGE),
								tnhFormatSet(reqArray[i], IX_USER), tnhFormatSet(reqArray[i], IX_INSTRUMENT),
								tnhFormatSet(reqArray[i], IX_ORDERID), states);
						if (notifyNow) {
							//The request failed, so forget the node
							requestMap.remove(reqArray[i].requestID);
							cache.remove(reqArray[i]);
							errorID = -1;
							break;
						}
					}
				}
			}
		}
		// Called outside all locks because processFinished notifies the listener.
		if (notifyNow) {
			request.processFinished(orderManager, errorID, false);
		}
	}

	/**
	 * A node whose waiter list is empty before removal has already completed, so the method logs
	 * and returns without touching the remaining nodes. A node left with no waiters after removal
	 * is cancelled on the server and dropped from cache and requestMap.
	 */
	public synchronized void cancelRequest(Request request) {
		//Remove the request from requests and from all BookNodes which it was waiting for. If a BookNode's waiters becomes empty then it is canceled and removed from the cache.
		if (request == null || request.waitingFor == null)
			return;
		synchronized (requests) {
			requests.remove(request);
		}
		synchronized (requestMap) {
			for (BookNode node : request.waitingFor) {
				if (node.waiters.size() == 0) {
					logger.warning("This request is still registered as waiting for a node which has completed");
					return;
				}
				if (!node.waiters.remove(request))
					logger.warning("This request is registered as waiting for a node which does not have it on its waiters list");
				if (node.waiters.size() == 0) {
					logger.info("Canceling request, ID: " + node.requestID);
					TradeNetHandler.doCancelBook(node.requestID);
					cache.remove(node);
					requestMap.remove(node.requestID);
				}
			}
		}
	}

	/**
	 * Null counts and unknown IDs are ignored; until this arrives resultsExpected stays at zero,
	 * so the node adds nothing to progress.
	 */
	public void fireBookRequestStarted(Integer requestID, Integer count) {
		if (count == null)
			return;
		synchronized (requestMap) {
			BookNode node = requestMap.get(requestID);
			if (node != null)
				node.resultsExpected = count;
		}
	}

	/**
	 * Removing the node from requestMap and clearing its waiters marks it completed, so it stays
	 * in the cache for reuse unless it failed or was cancelled. A waiting request finishes at once
	 * on error, otherwise only once its last awaited node is done.
	 */
	public void fireBookRequestFinished(Integer requestID, Integer errorID, boolean canceled) {
		logger.info("Finished: requestID=" + requestID + ", errorID=" + errorID + ", errorText=" +
				(errorID==null ? "" : TradeNetHandler.getOrderBookRequestError(errorID)) + ", canceled=" + canceled);

		List<Request> notifyList = null;

		synchronized (this) {
			BookNode node = null;
			synchronized (requestMap) {
				node = requestMap.remove(requestID);
				if (node != null) {
					// Clearing the ID and waiters is what later code reads as a completed node.
					node.requestID = null;
					node.waiters.clear();
					if (errorID != null || canceled) {
						//If the request was canceled or encountered an error, the request was not fulfilled and our data is incomplete
						cache.remove(node);
					}
				}
			}
			if (node == null) {
				logger.info(" requestID does not match a BookNode - possibly canceled");
				return;
			}

			logger.info(" Time taken: " + (System.currentTimeMillis() - node.startTime) + " millis for expected: " +
					node.resultsExpected + ", received: " + node.resultsReceived + " orders");

			//Collect the requests which waited for this node and are now done, or all of them on error
			synchronized (requests) {
				Request[] requestArray = requests.toArray(new Request[requests.size()]);
				for (int i=0; i<requestArray.length; i++) {
					// remove returns true only for requests that were waiting for this node.
					if (requestArray[i].waitingFor.remove(node) &&
							requestArray[i].listener != null && (errorID != null || requestArray[i].waitingFor.isEmpty())) {
						// Clearing stops a request finished on error from being finished again
						// when its other nodes complete, since remove then returns false.
						requestArray[i].waitingFor.clear();
						if (notifyList == null)
							notifyList = new ArrayList<Request>();
						notifyList.add(requestArray[i]);
					}
				}
			}
		}

		//Notify outside the lock
		if (notifyList != null) {
			Request[] notifyArray = notifyList.toArray(new Request[notifyList.size()]);
			for (int i=0; i<notifyArray.length; i++) {
				notifyArray[i].processFinished(orderManager, errorID, canceled);
			}
		}
	}

	/**
	 * With a requestID the order is part of a book response: only that node's waiters get a
	 * progress update and the method returns. Without one it is a live update that may trigger the
	 * creation-failed dialog and is then pushed to every request.
	 */
	public void fireOrderUpdated(Integer requestID, Order o) {
		if (requestID != null) {
			//Notify the waiters of the node with this request of the progress
			Request[] requestArray;
			synchronized(requestMap) {
				BookNode node = requestMap.get(requestID);
				if (node == null)
					//The node in question was canceled via cancelRequest, so just exit silently here
					return;

				// Orders reported for an unknown ID were returned early above, so only live nodes
				// are counted.
				node.resultsReceived++;

				//Recalculate the progress of each waiting request
				requestArray = node.waiters.toArray(new Request[node.waiters.size()]);
				for (int i=0; i<requestArray.length; i++) {
					// A request that started waiting on 2 nodes, with one done and the other at 30
					// of 60, gets nFactor 0.5, then 30*0.5/60 = 0.25 plus (2-1)*0.5 = 0.5, for
					// 0.75.
					double nFactor = 1d / requestArray[i].initialWaitingForSize;
					int stillWaitingCount = 0;

					requestArray[i].progress = 0;
					for (BookNode n : requestArray[i].waitingFor) {
						stillWaitingCount++;
						if (n.resultsExpected > 0) {
							requestArray[i].progress += n.resultsReceived * nFactor / n.resultsExpected;
						}
					}
					requestArray[i].progress += (requestArray[i].initialWaitingForSize - stillWaitingCount) * nFactor;
				}
			}
			if (requestArray != null) {
				for (int i=0; i<requestArray.length; i++) {
					requestArray[i].processOrder(o, true);
				}
			}
			return;
		} else {
			//Not a book request update: report immediately canceled order creations
			if (XTPMain.immediateCanceledDialog_enabled && !XTPMain.headless) {
				// Only orders carrying neither a QRID nor an external ID are considered for the
				// dialog.
				if (o.getQRID() == null && o.getExternID() == null) {
					OrderState immediateCancelState = Order.extractImmediateCancelState(o);
					String currentUser = LoginManager.getInstance().getCurrentUsername();

					//Only report orders of the current user.
					if (immediateCancelState != null && immediateCancelState.getText() != null &&
							(currentUser == null || currentUser.equals(o.getUser()))) {
						//Restricted, IOC and BOC orders are only reported for XTP or TBMX state sources

						String restrictions = o.getCurrentRestrictions();
						// creationFailedOrders.add is evaluated last, so an order is only marked
						// reported when every other condition holds, and it returns false on
						// repeats.
						if ((restrictions != Order.FLAG_RESTRICT && restrictions != "IOC" &&
								restrictions != "BOC"
								|| Order.XTP_STATE_SRC.equals(immediateCancelState.src)
								|| Order.TBMX_STATE_SRC.equals(immediateCancelState.src))
								&& creationFailedOrders.add(o)) {      //If the order isnt in the Set then this ensures we only report once.
							final Order fo = o;  //A final copy
							final OrderState fis = immediateCancelState;
							// The dialog must be shown on the Swing event thread, hence the final
							// copies captured by the Runnable.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {

									NiftyOptionPane.showMessageDialog(
											XTPEnvironment.findActiveFrame(),
											MessageFormat.format(Messages.getString("BookRequestManager.orderCreationFailedDialogFormat"), fo.getSummary(),
											fis.getText()),
											MessageFormat.format(Messages.getString("BookRequestManager.orderCreationFailedDialogTitleFormat"), fo.getID().toString()),
											2, "orderCreationFailed");
								}
							});
						}
					}
				}
			}
		}

		//Push this order to all listening requests and let them decide for themselves
		Request[] requestArray;
		// Snapshotting under the lock lets processOrder and its listener calls run without holding
		// it.
		synchronized (requests) {
			requestArray = requests.toArray(new Request[requests.size()]);
		}
		for (int i=0; i<requestArray.length; i++) {
			requestArray[i].processOrder(o, false);
		}
	}

	/**
	 * Starts from a clone of the full request; for each overlapping cache entry the overlap is
	 * subtracted from every pending piece, which is then replaced by the remainder, and the entry
	 * goes to cacheOutput. A fully covered piece leaves no remainder. Callers must hold this
	 * instance's lock.
	 */
	public void createRequests(BookNode request, List<BookNode> requestOutput, List<BookNode> cacheOutput) {

		boolean mainOnly = true; //indicates whether we're still using the original request - in this case it can still be used for the first result anyway
		requestOutput.add(request.clone());

		for (BookNode cacheEntry : cache) {
			BookNode cacheIntersection = cacheEntry.createIntersectEach(request);
			if (cacheIntersection == null)
				continue;
			//Now with this, fuse with each existing request - extract the difference (i.e. the parts that weren't common to both) and replace the requests matchingNode with the differences

			Iterator<BookNode> rit = requestOutput.iterator();
			List<BookNode> newRequests = null;
			while (rit.hasNext()) {
				BookNode req = rit.next();

				BookNode subIntersection;
				// While only the original clone is pending, the entry's intersection with the
				// request is already its intersection with that piece.
				if (mainOnly) {
					subIntersection = cacheIntersection;
				} else {
					subIntersection = cacheIntersection.createIntersectEach(req);
					if (subIntersection == null)
						continue;
				}

				List<BookNode> results = subIntersection.subtractFromRequest(req);
				mainOnly = false;
				if (!cacheOutput.contains(cacheEntry))
					cacheOutput.add(cacheEntry);
				// Remainders are gathered in newRequests and appended only after this loop,
				// because adding while iterating would throw ConcurrentModificationException and
				// they need no further check against this entry.
				rit.remove();
				if (results != null) {
					if (newRequests == null)
						newRequests = results;
					else
						newRequests.addAll(results);
				}
			}
			if (newRequests != null)
				requestOutput.addAll(newRequests);
		}

		// Runs after all cache entries are applied so it sees the final set of pieces.
		BookRequestOptimiser.optimise(requestOutput);
	}

}
