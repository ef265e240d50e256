package de.lorvivia.xtpclient.net;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.TickerEntryLookup;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.filter.APIFilter;
import de.lorvivia.xtpclient.filter.FilterAPIOrder;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.positions.PosEntry;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class APIHandler extends ProxyThread
		implements TickerListener, OrderManager.OrderChangeListener,
				   QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {

	private static final Logger L = Logger.getLogger(APIHandler.class.getName());

	/** Set to false to disable API quote requests */
	private static boolean quoteRequestsAllowed = true;

	/** The environment which this APIHandler belongs to */
	private volatile XTPEnvironment environment;

	private final Map<Integer, OrderSub> trackedOrdersByID;
	private final Map<String, OrderSub> trackedOrdersByExternID;
	private String idfield;
	private String exchfield;
	private boolean ignoretrackorders;
	private Set<String> formatOLSet;
	private boolean orderChangeListening = false;

	private static AtomicLong lastid = new AtomicLong();
	private PositionsModel positionsModel;
	private boolean updatePortfolio;
	private boolean sendPortfolioOnce;
	private MultiKeyHashMap2<String, String, BigDecimal> positionCache;

	/** Receives the result of findOrderByExternIDWithWait; the order is null if none was found.
	 */
	private static interface OrderByExternIDListener {
		public void orderFound(String externid, Order orderByExternID);
	}

	private void handleCancelOrder(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);

		// Trading permission is checked before anything else, so a client without it is
		// disconnected regardless of its message content.
		if (!isTradingAllowed()) {
			dieWithEcho("API Trading not allowed, disconnecting...");
			return;
		}

		if (externid == null && xtpid == null) {
			dieWithEcho("Neither " + idfield + " nor EXTERNID specified in order-cancel message, disconnecting...");
			return;
		}

		// Without a numeric ID, the order is looked up by extern ID, and the canceler is notified
		// once the lookup completes.
		if (xtpid == null)
			findOrderByExternIDWithWait(externid, new OrderCanceler());
		else {
			Order o = environment.getOrderManager().findOrderByID(xtpid);
			if (o == null) {
				sendEcho("Unable to find order with "+idfield+" " + xtpid, false);
				return;
			}
			new OrderCanceler(o);
		}
	}

	/** Handle a quote request API message. */
	private void handleRequestQuote(TMsgParser tmp, InstrumentExchange instrumentExchange, int error) {
		if (!quoteRequestsAllowed || !isTradingAllowed()) {
			dieWithEcho("API Quote Requests not allowed, disconnecting...");
			return;
		}
		// The error codes are set by the caller: -2 means no instrument was given and -1 means no
		// exchange was given.
		if (error == -2) {
			dieWithEcho("Neither ISIN nor Symbol specified in quote request, disconnecting...");
			return;
		}

		if (error == -1) {
			dieWithEcho("No exchange specified in quote request, disconnecting...");
			return;
		}


		String route = tmp.getTag("ROUTE");
		String buysell = tmp.getTag("BUYSELL");
		int size = -1;
		boolean secondarySize = false;

		// Clients from 2.3 onward may send SECONDARYSIZE, then PRIMARYSIZE, then SIZE, in that
		// order of precedence. Only SECONDARYSIZE marks the request with TCCY=2.
		if (clientIsAtLeast(2, 3)) {
			String sizespec = tmp.getTag("SECONDARYSIZE");
			if (sizespec == null) sizespec = tmp.getTag("PRIMARYSIZE");
			else secondarySize = true;
			if (sizespec == null) sizespec = tmp.getTag("SIZE");
			try {
				// try to parse as a double, so we can get rid of decimal places according to buysell
				double sizeDouble = Double.parseDouble(sizespec);
				// Fractional sizes are rounded toward a whole unit: down for SELL and up for BUY.
				// Example: 10.4 becomes 10 for a sell and 11 for a buy. A missing or unparsable
				// size leaves -1, which is rejected further on.
				if ("SELL".equals(buysell)) {
					size = (int) Math.floor(sizeDouble);
				} else {
					size = (int) Math.ceil(sizeDouble);
				}
			} catch (Exception e) {
				size = -1;
			}
		} else {
			size = tmp.getTagAsInt("SIZE");
		}

		String accountID = tmp.getTagC("ACCOUNT", StringPools.ACCOUNT_POOL);
		String update = tmp.getTag("UPDATE");
		String externid = tmp.getTag("EXTERNID");
		String comment = tmp.getTag("COMMENT");

		if (buysell == null) {
			dieWithEcho("Buy or Sell not specified in quote request, disconnecting...");
			return;
		}

		if (size < 0) {
			dieWithEcho("Invalid or missing size specification in quote request, disconnecting...");
			return;
		}

		int itype;
		if (buysell.equals("BUY")) itype = 0;
		else if (buysell.equals("SELL")) itype = 1;
		else {
			dieWithEcho("BUYSELL string specified invalid value, disconnecting...");
			return;
		}

        // Extern IDs longer than 64 characters are rejected before any order state is touched.
        if (externid != null && externid.length() > 64) {
            dieWithEcho("EXTERNID maximum length is 64chars, disconnecting...");
            return;
        }

		// An account that cannot be accessed only produces an echo, while malformed input
		// disconnects the client.
		Account account = getAccount(accountID, instrumentExchange.getExchange());
		if (account == null) {
			sendEcho("No access to account '"+accountID+"'", false);
			return;
		}

		if (route == null) route = "";

		if (externid == null) {
			// Generates a unique "_XTP_" extern ID from the clock. If the clock has not moved past
			// the last issued ID, the last ID plus one is used instead. Example: a last ID of 1000
			// with a clock reading of 995 gives 1001. The compare-and-set loop retries whenever
			// another thread claims an ID first, so two concurrent requests can never share an ID.
			long thisid = System.currentTimeMillis(), cur;
			do {
				cur=lastid.get();
				if (cur >= thisid) thisid = cur + 1;
			} while (!lastid.compareAndSet(cur, thisid));

			externid = "_XTP_"+String.valueOf(thisid);
		} else {
			// A caller-supplied extern ID must not match any existing order. A duplicate
			// disconnects the client.
			if (environment.getOrderManager().findOrderByExternID(externid) != null) {
				dieWithEcho("The supplied EXTERNID "+externid+" has already been used, disconnecting...");
				return;
			}
		}

		// Tracking is registered before the request is sent, so that updates arriving right after
		// sending are not missed. UPDATE=OFF turns off continued tracking.
		trackOrderExternID(externid, update == null  || !update.equals("OFF"));

		if (!TradeNetHandler.sendQuoteRequest(account, "QAPI_" + externid,  itype, instrumentExchange,
				String.valueOf(size), route, externid, comment, secondarySize ? "TCCY=2" : null, "API")) {
			dieWithEcho("Error occurred while sending quote request, disconnecting...");
			return;
		}
		L.info("QuoteRequest send");
	}

	/** OrderStateRequester gets a notification from findOrderByExternID, tracks the order
	 * once and reports its current state.
	 */
	private final class OrderStateRequester implements OrderByExternIDListener {

		public OrderStateRequester() {
		}

		public OrderStateRequester(Order o) {
			doRequestState(o);
		}

		public void orderFound(String externid, Order o) {
			if (o == null) {
				sendEcho("Unable to find order with externid "+externid, false);
				return;
			}

			doRequestState(o);
		}

		private void doRequestState(Order o) {
			trackOrderOneShot(o);
			// Tracks the order once and then pushes its current state immediately, without waiting
			// for a change.
			orderBookChanged(o, false);
		}
	}

	private void handleOrderStateRequest(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);

		if (externid == null && xtpid == null) {
			dieWithEcho("Neither "+idfield+" nor EXTERNID specified in order status request, disconnecting...");
			return;
		}

		if (xtpid == null)
			findOrderByExternIDWithWait(externid, new OrderStateRequester());
		else {
			Order o = environment.getOrderManager().findOrderByID(xtpid);
			if (o == null) {
				sendEcho("Unable to find order with "+idfield+" " + xtpid, false);
				return;
			}
			new OrderStateRequester(o);
		}
	}

	/** QuoteTrader gets a notification from findOrderByExternID and which asks
	 * TradeNetHandler to trade a quote request.
	 */
	private final class QuoteTrader implements OrderByExternIDListener {

		private final OrderCheck.PriceCheckFlag priceCheckFlag;

		public QuoteTrader(OrderCheck.PriceCheckFlag priceCheckFlag) {
			this.priceCheckFlag = priceCheckFlag;
		}

		public QuoteTrader(Order o, OrderCheck.PriceCheckFlag priceCheckFlag) {
			this.priceCheckFlag = priceCheckFlag;
			doTradeQuote(o);
		}

		public void orderFound(String externid, Order o) {
			if (o == null) {
				sendEcho("Unable to find order with externid " + externid, false);
				return;
			}

			doTradeQuote(o);
		}

		private void doTradeQuote(Order o) {
			OrderSnapshot orderSnapshot = o.getSnapshot();

			if (!orderSnapshot.isModifiable()) {
				sendEcho("The specified quote request is no longer modifiable.  It's either filled, cancelled or expired.", false);
				return;
			}
			String clientSource = "API";
			OrderCheck.OrderParams orderParams = new OrderCheck.OrderParams(orderSnapshot);
			// An interactive price check is possible only with a UI and when the flag is not
			// NEVER.
			OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, !XTPMain.headless && priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag,
					clientSource);

			if (!orderCheck.passed()) {
				sendEcho("Check failed, quote not accepted: " + orderCheck.getFailureString(), false);
				return;
			}

			// The order is tracked once before the fill request, so the resulting state change is
			// reported to the client.
			trackOrderOneShot(o);

			if (!TradeNetHandler.fillQuoteRequest(o.getID(), orderCheck, clientSource)) {
				dieWithEcho("Error occurred while sending trade quote request, disconnecting...");
				return;
			}
		}
	}

	private void handleTradeQuote(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);
		final OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp, "PRICECHECK");

		if (externid == null && xtpid == null) {
			dieWithEcho("Neither "+idfield+" nor EXTERNID specified in trade quote message, disconnecting...");
			return;
		}

		// checkCostAcknowledged handles its own reply, so a failure just returns here.
		if (!checkCostAcknowledged(tmp)) {
			return;
		}

		if (xtpid == null)
			findOrderByExternIDWithWait(externid, new QuoteTrader(priceCheckFlag));
		else {
			Order o = environment.getOrderManager().findOrderByID(xtpid);
			if (o == null) {
				sendEcho("Unable to find quote request with XTP ID " + xtpid, false);
				return;
			}
			new QuoteTrader(o, priceCheckFlag);
		}
	}



	/** splitStringList splits a comma-separated list of strings into a Set of strings.
	 * Null will be returned if tosplit is null.
	 */
	private Set<String> splitStringList(String tosplit) {
		// A null input gives null rather than an empty set, so callers can tell "not given" from
		// "given empty".
		if (tosplit == null) return null;

		StringTokenizer st = new StringTokenizer(tosplit, ",");
		Set<String> res = new HashSet<String>();

		while (st.hasMoreTokens())
			res.add(st.nextToken());

		return res;
	}

	@Override
	public void bookRequestFinished(final BookRequestManager.Request request, final Integer errorID, final boolean canceled) {
		Set<Order> orders = request.getOrders();
		TMsg reply = new TMsg("OL", '|');
		int ordercnt = 0;

		// The order set is locked while iterating, since it may be changed on another thread.
		synchronized (orders) {
			for (Order o: orders) {
				reply.addTag(idfield+"."+ordercnt, o.getID());
				// Extern IDs generated internally ("_XTP_" or "_TBMX_" prefixed) are left out of
				// the order list, so the client only sees IDs it supplied itself. The length
				// checks only matter when the ID equals the prefix exactly or is shorter.
				if (o.getExternID() != null && ((o.getExternID().length() < 5 || !o.getExternID().startsWith("_XTP_")) &&
						  (o.getExternID().length() < 6 || !o.getExternID().startsWith("_TBMX_"))))
					reply.addTag("EXTERNID"+"."+ordercnt, o.getExternID());
				// Extra per-order fields are added only when the client named them in the format
				// list. ALL enables every one.
				if (formatOLSet != null) {
					boolean enableAll = formatOLSet.contains("ALL");

					if (enableAll || formatOLSet.contains("ISIN"))
						reply.addTag("ISIN"+"."+ordercnt, o.getInstrumentID());

					if (enableAll || formatOLSet.contains("SYMBOL"))
						reply.addTag("SYMBOL"+"."+ordercnt, o.getInstrumentSymbol());

					if (enableAll || formatOLSet.contains("EXCHANGE"))
						reply.addTag("EXCHANGE"+"."+ordercnt, o.getExchange().getID());

					if (enableAll || formatOLSet.contains("MSPID"))
						reply.addTag("MSPID"+"."+ordercnt, o.getMSPID());

					if (enableAll || formatOLSet.contains("CURRENCY"))
						reply.addTag("CURRENCY"+"."+ordercnt, o.getCurrency());

					if (enableAll || formatOLSet.contains("BUYSELL"))
						reply.addTag("BUYSELL"+"."+ordercnt, (o.getType() == 1) ? "SELL" : "BUY");

					if (enableAll || formatOLSet.contains("ACCOUNT"))
						reply.addTag("ACCOUNT"+"."+ordercnt, o.getAccount().getID());

					if (enableAll || formatOLSet.contains("FILLTYPE"))
						reply.addTag("FILLTYPE"+"."+ordercnt, (o.getCurrentRestrictions() != null) ? o.getCurrentRestrictions() : "STD");

					if ((enableAll || formatOLSet.contains("IFDONE")) && o.getIfDoneLeg() != 0) {
						if (o.getIfDoneLeg() == 1)
							reply.addTag("LEG"+"."+ordercnt, "PROFIT");
						else if (o.getIfDoneLeg() == 2)
							reply.addTag("LEG"+"."+ordercnt, "STOP");
						else if (o.getIfDoneLeg() == 3)
							reply.addTag("LEG"+"."+ordercnt, "MOC");
						else reply.addTag("LEG"+"."+ordercnt, "UNKNOWN");
						reply.addTag("PARENT.GENID"+"."+ordercnt, o.getIfDoneParentID());
						if (o.getIfDoneParent() != null) {
							if (o.getIfDoneParent().getExternID() != null)
								reply.addTag("PARENT.EXTERNID"+"."+ordercnt, o.getIfDoneParent().getExternID());
						} else L.warning("In bookRequestFinished without resolved ifDone_parent.  My ID: "+o.getID()+", Parent ID: "+o.getIfDoneParentID());
					}
				}

				ordercnt++;
			}
		}

		reply.addTag("ORDERCNT", ordercnt);
		// The request is cancelled once its reply is built, so this is a one-shot book query and
		// later updates are ignored.
		environment.getOrderManager().getBookRequestManager().cancelRequest(request);
		sendMsg(reply, Level.INFO);
	}

	@Override
	public void bookRequestReset(BookRequestManager.Request request) {
	}

	@Override
	public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder, BookRequestManager.OrderEvent event) {
	}

	private void handleListOrders(TMsgParser tmp) {
		int daysback = tmp.getTagAsInt("DAYSBACK", 0);
		String exchangeIDs = tmp.getTag(exchfield+"S", "all");
		boolean apiOnly = tmp.getTagAsBoolean("APIONLY");
		String states = tmp.getTag("STATES", null); // null if none specified
		String accounts = tmp.getTag("ACCOUNTS", "all");
		boolean withFillSpecified = tmp.hasTag("WITHFILL");
		boolean withFill = tmp.getTagAsBoolean("WITHFILL");

		HistoryRange hr = HistoryRange.endRelative(new HistoryMarker(new Date()), new HistoryPeriod(5, daysback));
		APIFilter filter = new APIFilter();

		filter.getSubFilter("account").setFilterText(accounts);

		Set<String> hStates = splitStringList(states);

		// Without STATES, every order state is accepted. WITHFILL, when present, selects either
		// filled or unfilled orders; when absent, both are allowed.
		if (hStates == null) ((FilterOrderState)filter.getSubFilter("orderstate")).setFilter(true, true, true, true, true, true, !withFillSpecified || withFill, !withFillSpecified || !withFill);
		else ((FilterOrderState)filter.getSubFilter("orderstate")).setFilter(hStates.contains("CREATED"), hStates.contains("INACTIVE"), hStates.contains("ACTIVE"), hStates.contains("FILLED"), hStates.contains("CANCELED"), hStates.contains("UNKNOWN"), !withFillSpecified || withFill, !withFillSpecified || !withFill);

		filter.getSubFilter("exchange").setFilterText(exchangeIDs);

		if (apiOnly) {
			((FilterAPIOrder)filter.getSubFilter("apiorder")).setAcceptAPIOrders(true);
			((FilterAPIOrder)filter.getSubFilter("apiorder")).setAcceptNonAPIOrders(false);
		} else {
			((FilterAPIOrder)filter.getSubFilter("apiorder")).setAcceptAPIOrders(true);
			((FilterAPIOrder)filter.getSubFilter("apiorder")).setAcceptNonAPIOrders(true);
		}

		BookRequestManager.Request request = new BookRequestManager.Request(this, null, BookRequestManager.PartialGroupMatchMode.INCLUDE_INDIVIDUAL,
																			hr, filter);
		environment.getOrderManager().getBookRequestManager().requestOrderBook(request);
	}

	private void handleSubscribeOrderUpdates(TMsgParser tmp) {
		String off = tmp.getTag("OFF");
		// A missing OFF tag, or a value of NO or ON, subscribes. Any other value unsubscribes.
		if (off == null || "NO".equals(off) || "ON".equals(off)) {
			synchronized (trackedOrdersByID) {
				ignoretrackorders = true;
				if (!orderChangeListening) {
					orderChangeListening = true;
					environment.getOrderManager().addOrderChangeListener(this);
				}
			}
		} else {
			synchronized (trackedOrdersByID) {
				ignoretrackorders = false;
				// The order change listener is removed only when nothing is being tracked any
				// more. Per-order tracking still relies on it.
				if (orderChangeListening && trackedOrdersByID.size() + trackedOrdersByExternID.size() == 0) {
					orderChangeListening = false;
					environment.getOrderManager().removeOrderChangeListener(this);
				}
			}

		}
	}

	private void handleAccountMessageRequest(TMsgParser tmp) {
		String off = tmp.getTag("OFF");
		// Uses the same OFF semantics as order update subscription.
		if (off == null || "NO".equals(off) || "ON".equals(off)) {
			environment.getAccountMessageManager().addAccountMessageListener(this);
		} else {
			environment.getAccountMessageManager().removeAccountMessageListener(this);
		}
	}

	@Override
	public void accountMessageAdded(AccountMessage m) {
		TMsg reply = new TMsg("AM", '|');

		reply.addTag("ACCOUNT", m.getAccount().getID());
		reply.addTag("PRI", m.getPrio());
		// A '|' separates fields in the message, so it is replaced inside the free text.
		reply.addTag("HEAD", m.getHeadline().replace('|', '\\'));
		reply.addTag("BODY", m.getBody().replace('|', '\\'));
		SimpleDateFormat datetime = new SimpleDateFormat("yyyyMMddHHmmss");
		reply.addTag("TIME", datetime.format(m.getTime()));

		sendMsg(reply, Level.INFO);
	}

	private void handleAddToQuotesheet(TMsgParser tmp) {
		String symbol = tmp.getTagC("SYMBOL", StringPools.SYMBOL_POOL);
		String isin = tmp.getTagC("ISIN", StringPools.INSTRUMENT_ID_POOL);
		final boolean blank = tmp.getTagAsBoolean("BLANK");
		String exchangeID = tmp.getTagC(exchfield, StringPools.EXCHANGE_ID_POOL);
		final String quotesheet = tmp.getTag("QUOTESHEET");

		if (symbol == null && isin == null && !blank) {
			dieWithEcho("Neither ISIN nor Symbol specified in add-to-quotesheet request, disconnecting...");
			return;
		}

		String inst = symbol != null ? symbol : isin;
		// The symbol takes precedence over the ISIN. An exchange, if given, is appended as
		// "inst.exchange".
		final String sub = exchangeID == null ? inst : inst + "." + exchangeID;

		// The quote sheet is changed on the Swing event thread. The environment is looked up again
		// there, because it may no longer be current by then.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
				if (environment == null) {
					sendEcho("No Quote Sheet available", false);
					return;
				}
				QuoteSheetModel qs = environment.findQuotesheetWithFallback(quotesheet);
				if (blank)
					qs.addTicker(new SwingInstrumentExchangeLookup(""), 0, 9, true);
				else
					qs.addTicker(new TickerEntryLookup(sub, environment.getQuoteSheetSettings().getDefaultExchangeIDs()), 0, 9, true);
			}
		});
	}

	/** Sends NP messages for all net positions for which the net size has changed since the last invocation.
	 * A position whose net size dropped to zero is sent once more with NETPOS 0 and then dropped from the cache.
	 */
	private void sendNetPos() {
		// The positions model lock covers both reading the entries and updating positionCache and
		// sendPortfolioOnce.
		synchronized (positionsModel) {
			if (!updatePortfolio && !sendPortfolioOnce) return;

			// A one-shot send starts from an empty cache, so every non-flat position is reported
			// again.
			if (positionCache == null || sendPortfolioOnce)
				positionCache = new MultiKeyHashMap2<String, String, BigDecimal>();

			Collection<PosEntry> poslist = positionsModel.getPosEntries();
			int sentMsgCnt = 0;
			for (PosEntry pos:poslist) {
				String isin = pos.getISIN();
				String account = pos.getAccountsCSV();

				MultiKey2<String, String> key = new MultiKey2<>(isin, account);

				BigDecimal psize = positionCache.get(key);
				// Sends a message only for a change. A position that is not yet cached and is flat
				// is skipped, and so is a cached size that is unchanged. compareTo is used so that
				// equal values at a different scale, such as 1.0 and 1.00, still count as equal.
				if (   (psize == null && pos.netSize.signum() == 0)
					|| (psize != null && psize.compareTo(pos.netSize) == 0)) {
					continue;
				}
				TMsg reply = new TMsg("NP", '|');
				reply.addTag("ISIN", isin);
				reply.addTag("SYMBOLS", pos.getSymbol());
				reply.addTag("ACCOUNT", account);
				reply.addTag("NETPOS", pos.netSize);
				if (clientIsAtLeast(1, 96))
					reply.addTag("NAME", pos.getName());
				sendMsg(reply, Level.FINE);
				sentMsgCnt++;

				// A flat position is sent once with NETPOS 0 and then removed from the cache, so
				// it will not be sent again until it becomes non-zero.
				if (pos.netSize.signum() == 0) {
					positionCache.remove(key);
				}
				else {
					positionCache.put(key, pos.netSize);
				}

			}
			// An NPE message marks the end of a batch for clients from 1.96 onward. It is sent on
			// a one-shot request even when there are no positions, so the client always gets a
			// terminator.
			if (sentMsgCnt > 0 || sendPortfolioOnce) {
				L.info("Sent " + sentMsgCnt + " NP messages");
				if (clientIsAtLeast(1, 96)) {
					TMsg reply = new TMsg("NPE", '|');
					sendMsg(reply, Level.INFO);
				}
			}
			sendPortfolioOnce = false;
		}
	}
}
