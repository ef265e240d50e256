/*
 * Serves one TCP connection from an external API client that speaks a line-based, pipe-delimited
 * tag protocol, and bridges it to the client's quote, order, position and account machinery. The
 * run method reads lines, parses each into a TMsgParser and dispatches it through processLine to a
 * handler per command. Commands that need an instrument not yet resolved park their parser in
 * lookups and start a QuoteNetHandler lookup; quoteLookup later hands them to the
 * ProcessingThread, which calls processLine again with the result. Replies and pushed data (ticks,
 * order status, snapshots, history, order lists, account messages, net positions) are built as
 * TMsg objects in listener callbacks and written through sendMsg and sendLine on the shared
 * PrintWriter. A CI message must come first, because it fixes the client version, tag names and
 * number formats that every later handler uses. The static handlerList holds every live connection
 * for broadcasts and shutdown.
 */
package de.lorvivia.xtpclient.net;
import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.Hist;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistReply;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.ChartManager;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.TickerEntryLookup;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.filter.APIFilter;
import de.lorvivia.xtpclient.filter.FilterAPIOrder;
import de.lorvivia.xtpclient.filter.FilterOrderState;
import de.lorvivia.xtpclient.filter.PositionsFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.settings.APISettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener, QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {
	private static final Logger L = Logger.getLogger(APIHandler.class.getName());
	/**
	 * Every live handler is added in createHandler and removed at the end of its run method. All
	 * access locks the list itself, and the broadcast methods hold that lock while calling into
	 * each handler.
	 */
	private static List<APIHandler> handlerList = new ArrayList<APIHandler>();
	/**
	 * Named result codes matching the values checkInstrumentExchange returns: 1 lookup started, 0
	 * instrument present, -1 no exchange, -2 neither ISIN nor symbol. The handlers compare against
	 * the literal values.
	 */
	private static final int RC_LOOKINGUP = 1;
	private static final int RC_OK = 0;
	private static final int ERROR_NOEXCHANGE = -1;
	private static final int ERROR_NEITHERSYMBOLISIN = -2;
	/**
	 * Highest protocol revision this side speaks, 2.21. sendServerInformation and the LOGIN/LOGOUT
	 * gates use the same numbers as literals.
	 */
	private static final int serverMajor = 2;
	private static final int serverMinor = 21;
	/**
	 * Shared by all handlers. Every account lookup for orders, quote requests and quote updates
	 * goes through getAccount, which applies this map.
	 */
	public static final AccountMap ACCOUNT_MAP = new AccountMap();
	/**
	 * Same limit as the 64-character EXTERNID checks in handleAddOrder and handleRequestQuote.
	 */
	private static final int externIdMaxLength = 64;

	/**
	 * Rewrites the account used for an order depending on its exchange. Configured triples
	 * country=fromAccount=toAccount are expanded by refresh into (exchange, fromAccount) →
	 * toAccount entries, one for each exchange located in that country.
	 */
	public static class AccountMap {
		/**
		 * Parsed configuration keyed by (country, from-account ID) with the target account ID as
		 * value. When it is null, refresh turns mapping off entirely.
		 */
		private MultiKeyHashMap2<String, String, String> desiredMappings;
		/**
		 * Splits on commas, then each part on '='. For example "DE=A1=A2,US=B1=B2" yields (DE, A1)
		 * → A2 and (US, B1) → B2. A part with fewer than three pieces is skipped with a warning,
		 * and a part with more than three is logged but still uses its first three. Returns null
		 * for null input or when no part survives, never an empty map.
		 */
		public static MultiKeyHashMap2<String, String, String> parseMappings(String mappingStr) {
			if (mappingStr == null)
				return null;
			MultiKeyHashMap2<String, String, String> desiredMappings = null;
			String[] mappings = mappingStr.split(",");
			for (String mapping : mappings) {
				String[] components = mapping.split("=");
				if (components.length < 3) {
					L.warning("Ignoring mapping " + mapping);
					continue;
				}
				if (components.length > 3)
					L.warning("Mapping has too many elements: " + mapping);
				if (desiredMappings == null)
					desiredMappings = new MultiKeyHashMap2<String, String, String>();
				desiredMappings.put(components[0], components[1], components[2]);
			}
			return desiredMappings;
		}
		public AccountMap() {
			desiredMappings = parseMappings(XTPMain.api_countryAccountMap);
		}
		/**
		 * Builds a complete new map locally and publishes it with a single volatile write.
		 * getAccount on other threads therefore sees either the previous map or the new one, never
		 * a half-filled map. A mapping whose country has no exchanges, or whose from or to account
		 * is unknown, is skipped with a warning.
		 */
		public void refresh() {
			if (desiredMappings == null) {
				exchangeAccountMap = null;
				return;
			}
			Map<String, List<Exchange>> countryToExchanges = new HashMap<String, List<Exchange>>();
			// Exchanges are grouped by country while holding the global exchange lock. Account
			// lookups happen only after the lock is released.
			synchronized (Exchange.getExchangesLock()) {
				for (Iterator<Exchange> it = Exchange.getExchangeIterator(Exchange.IteratorMode.ALL); it.hasNext(); ) {
					Exchange exchange = it.next();
					String country = exchange.getCountry();
					if (country == null)
						continue;
					List<Exchange> exchanges = countryToExchanges.get(country);
					if (exchanges == null) {
						exchanges = new ArrayList<Exchange>();
						countryToExchanges.put(country, exchanges);
					}
					exchanges.add(exchange);
				}
			}
			MultiKeyHashMap2<Exchange, Account, Account> newExchangeAccountMap =
				new MultiKeyHashMap2<Exchange, Account, Account>();
			for (Map.Entry<MultiKey2<String, String>, String> desiredEntry : desiredMappings.entrySet()) {
				String countryID = desiredEntry.getKey().getSubKey1();
				String fromAccountID = desiredEntry.getKey().getSubKey2();
				String toAccountID = desiredEntry.getValue();
				List<Exchange> exchanges = countryToExchanges.get(countryID);
				Account fromAccount = Account.findAccount(fromAccountID);
				Account toAccount = Account.findAccount(toAccountID);
				if (fromAccount == null || toAccount == null || exchanges == null) {
					L.warning(
						"No mapping: country=" + countryID + " (" + (exchanges == null ? 0 : exchanges.size()) + "), from=" + fromAccountID + " (" + fromAccount + "), to=" + toAccountID + " (" + toAccount + ")");
					continue;
				}
				// A country with several exchanges gets one entry per exchange, all with the same
				// account pair.
				for (Exchange exchange : exchanges)
					newExchangeAccountMap.put(exchange, fromAccount, toAccount);
			}
			exchangeAccountMap = newExchangeAccountMap;
		}
		/**
		 * Returns the given account unchanged when mapping is off (null map) or when no entry
		 * exists for this exchange and account. A non-null account therefore always yields a
		 * non-null result.
		 */
		public Account getAccount(Exchange exchange, Account account) {
			// Reads the volatile field once, so the null check and the lookup use the same map
			// even if refresh publishes a new one in between.
			MultiKeyHashMap2<Exchange, Account, Account> exchangeAccountMap = this.exchangeAccountMap;
			if (exchangeAccountMap == null)
				return account; 
			Account mappedAccount = exchangeAccountMap.get(exchange, account);
			if (mappedAccount == null)
				return account;
			return mappedAccount;
		}
		/**
		 * Starts as an empty map, so getAccount passes accounts through unchanged until refresh
		 * runs.
		 */
		private volatile MultiKeyHashMap2<Exchange, Account, Account> exchangeAccountMap 
			= new MultiKeyHashMap2<Exchange, Account, Account>();
	}
	/**
	 * Names accepted in the STR_EXECSTYLE tag. handleAddOrder maps a non-numeric value through
	 * valueOf, which is case-sensitive, to the matching Order strategy constant.
	 */
	private enum strExecStyle {
		PATIENT ( Order.STRATEGY_EXECUTIONSTYLE_PATIENT ), NORMAL ( Order.STRATEGY_EXECUTIONSTYLE_NORMAL ), AGGRESSIVE ( Order.STRATEGY_EXECUTIONSTYLE_AGGRESSIVE ), VERYAGGR ( Order.STRATEGY_EXECUTIONSTYLE_VERYAGGRESSIVE );
		private int id;
		strExecStyle(int id) {
			this.id = id;
		}
		public int getID() {
			return id;
		}
	}
	/**
	 * Bundles the three formatters used for tick output. NumberFormat instances keep internal
	 * state, so each thread context gets its own bundle: quote callbacks use qnhNumberFormats, the
	 * reader thread uses apiHandlerNumberFormats, and each flush-task run creates a fresh one.
	 */
	private static class NumberFormats {
		public final NumberFormat priceFormat;
		public final NumberFormat changeAbsFormat;
		public final NumberFormat changePercFormat;
		/**
		 * Uses the US locale, a fixed number of decimals and no grouping. With 4 digits, 12.5
		 * becomes "12.5000" and 1234.5 becomes "1234.5000". The parameter is used as both the
		 * minimum and the maximum.
		 */
		private static NumberFormat createNumberFormat(int maximumFractionDigits) {
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMinimumFractionDigits(maximumFractionDigits);
			nf.setMaximumFractionDigits(maximumFractionDigits);
			nf.setGroupingUsed(false);
			return nf;
		}
		public NumberFormats(int maximumFractionDigits) {
			priceFormat = createNumberFormat(maximumFractionDigits);
			// Absolute change uses at most three decimals and drops trailing zeros, so 0.5 prints
			// "0.5". The percentage always uses two, so 1.234 prints "1.23".
			changeAbsFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
			changePercFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		}		
	}

	/**
	 * Re-runs messages whose instrument lookup has finished. quoteLookup enqueues each waiting
	 * parser together with the resolved instrument, and this thread calls processLine with both,
	 * separately from the reader thread in run.
	 */
	private static final class ProcessingThread extends ProxyThread {
		
		private final APIHandler handler;
		private static final class Entry {
			public final TMsgParser tmp; 
			public final InstrumentExchange instrumentExchange;
			public Entry(TMsgParser tmp, InstrumentExchange instrumentExchange) {
				this.tmp = tmp; 
				this.instrumentExchange = instrumentExchange;
			}
		}
		private final BlockingQueue<Entry> processingQueue = new LinkedBlockingQueue<Entry>();
		/**
		 * Its own formatter, because formatting on this thread must not share a NumberFormat with
		 * the reader thread.
		 */
		private final NumberFormat processingThreadNumberFormat;
		
		public ProcessingThread(APIHandler handler) {
			super("APIHandler$ProcessingThread");
			this.handler = handler;
			processingThreadNumberFormat = NumberFormats.createNumberFormat(handler.maximumFractionDigits);
		}
		
		public void enqueue(TMsgParser tmp, InstrumentExchange instrumentExchange) {
			Entry entry = new Entry(tmp, instrumentExchange);
			processingQueue.add(entry);
		}

		/**
		 * Blocks in take until work arrives. The interrupt from the reader's finally block ends
		 * the loop through InterruptedException. Any other throwable is logged and also ends this
		 * thread, after which queued messages are not processed. The boolean returned by
		 * processLine is not used here.
		 */
		@Override
		public void run() {
			L.info("ProcessingThread for APIHandler thread " + handler.logThreadId + " starting");
			try {
				while (!isInterrupted()) {
					Entry toProcess;
					toProcess = processingQueue.take();
					handler.processLine(toProcess.tmp, toProcess.instrumentExchange, processingThreadNumberFormat);
				}
			} catch (InterruptedException ie) {
				L.info("Interrupted; exiting");
			} catch (Throwable t) {
				L.log(Level.WARNING, "THROW", t);
			}
		}
	}
	
	/**
	 * Created only when per-write error checking is off. It wakes every flushPeriod milliseconds
	 * and calls flushAndCheckError, which pushes buffered output to the socket and closes the
	 * connection if a write failed.
	 */
	private static class SocketFlushingThread extends ProxyThread {

		private final APIHandler apiHandler;
		private volatile long flushPeriod;
		private volatile boolean die;

		public SocketFlushingThread(APIHandler apiHandler) {
			super("APIHandler$FlushingThread " + apiHandler.idString);
			this.apiHandler = apiHandler;
			flushPeriod = XTPMain.api_defaultFlushPeriod;
		}

		/**
		 * Interrupting cuts the current sleep short so the new period applies at once. The
		 * interrupted pass still performs a flush.
		 */
		public void setFlushPeriod(long flushPeriod) {
			this.flushPeriod = flushPeriod;
			interrupt();
		}

		/**
		 * The flag is only checked after a flush, so one final flush runs after die is called.
		 */
		public void die() {
			die = true;
			interrupt();
		}

		@Override
		public void run() {
			// The sleep comes before the first flush. run starts this thread only after sw has
			// been assigned.
			do {
				try {
					Thread.sleep(flushPeriod);
				} catch (InterruptedException ie) {
					// ignore
				}
				apiHandler.flushAndCheckError();
			} while (!die);
		}
	}

	/**
	 * The constructor already starts the handler's thread. It is registered only afterwards, so it
	 * may already be reading before it appears in handlerList.
	 */
	public static void createHandler(XTPEnvironment environment, Socket ns) {
		APIHandler ah = new APIHandler(environment, ns);
		synchronized (handlerList) {
			handlerList.add(ah);
		}
	}

	/**
	 * Locks the list first and then each handler's searches map, always in that order. Returns
	 * null when no handler owns the ID.
	 */
	public static APIHandler getBySearchID(Integer id) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				synchronized (ah.searches) {
					if (ah.searches.containsKey(id))
						return ah;
				}
			}
		}
		return null;
	}

	/**
	 * dieWithEcho sends a fatal echo, flushes and closes the socket. Each handler's run then ends
	 * and removes itself from handlerList, which needs this same lock, so those removals wait
	 * until this loop has finished.
	 */
	public static void killAllAPIHandlers(boolean dueToDisconnection) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				// DDE and RTD links always get the shutdown message, even on disconnection
				if (!dueToDisconnection || ah.ddeLink || ah.rtdGate)
					ah.dieWithEcho("Client shutting down, disconnecting...");
				else
					ah.dieWithEcho("Client disconnected, disconnecting...");
			}
		}
	}

	/**
	 * DDE and RTD connections are skipped, and the echo is not fatal.
	 */
	public static void messageAllAPIHandlers(String message) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				if (!ah.ddeLink && !ah.rtdGate)
					ah.sendEcho(message, false);
			}
		}
	}
	
	/**
	 * Sent only to ordinary clients at revision 2.21 or later, the same gate that enables the
	 * LOGIN command.
	 */
	public static void sendLoginMessageToAllAPIHandlers() {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				if (!ah.ddeLink && !ah.rtdGate) {
					if (ah.clientIsAtLeast(2, 21)) {
						TMsg msg = new TMsg("LOGIN", '|');
						msg.addTag("USER", LoginManager.getInstance().getCurrentUsername());
						ah.sendMsg(msg, Level.INFO);
					}
				}					
			}
		}
	}
	
	public static void sendLogoutMessageToAllAPIHandlers() {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				if (!ah.ddeLink && !ah.rtdGate) {
					if (ah.clientIsAtLeast(2, 21)) {
						TMsg msg = new TMsg("LOGOUT");
						ah.sendMsg(msg, Level.INFO);
					}
				}					
			}
		}
	}

	/**
	 * Moves every connection to the new environment while holding the list lock, so no handler
	 * joins or leaves in the middle.
	 */
	public static void reenvironmentAPIHandlers(XTPEnvironment environment) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList)
				ah.reenvironment(environment);
		}
	}

	/**
	 * Server-wide switch, combined in isTradingAllowed with the environment's API settings. It is
	 * set by setTradingAllowed.
	 */
	private static boolean tradingAllowed = true;
	
	static void setTradingAllowed(boolean tradingAllowed) {
		APIHandler.tradingAllowed = tradingAllowed;
		L.info("Trading allowed by server " + tradingAllowed);
	}

	/** Set to false to disable API quote requests */
	private static boolean quoteRequestsAllowed = true;
	
	/**
	 * handleRequestQuote requires both this switch and isTradingAllowed.
	 */
	static void setQuoterequestsAllowed(boolean quoteRequestsAllowed) {
		APIHandler.quoteRequestsAllowed = quoteRequestsAllowed;
		L.info("Quoterequests allowed by server " + quoteRequestsAllowed);
	}
	
	/**
	 * State of one historical request, kept in historyRequests under its request ID. firsttick
	 * makes the first callback send the HQA header before any data.
	 */
	private static class HistoryRequest {
		InstrumentExchange instrumentExchange;
		int granularity;
		boolean firsttick;

		public HistoryRequest(InstrumentExchange instrumentExchange, int granularity, boolean firsttick) {
			this.instrumentExchange = instrumentExchange;
			this.granularity = granularity;
			this.firsttick = firsttick;
		}
	}

	/**
	 * Per-ticker subscription state for this connection. l1count and l2count are reference counts
	 * changed by the INC and DEC modes. submode decides which tick kinds realTickerChanged lets
	 * through. The two notified flags make the QTR reply and the level 2 availability echo go out
	 * once per (re)subscription.
	 */
	private static final class TickerSub {
		public static enum SubMode {
			UNSET, LAST, LAST_BID_ASK, LAST_BID_ASK_L2
		}

		boolean notifiedAboutL1Subscription;
		boolean notifiedAboutL2Subscription;
		SubMode submode = SubMode.UNSET;
		int l1count = 0;
		int l2count = 0;

		public TickerSub() {
		}
	}

	/**
	 * Tracking entry for one order. A oneShot entry is removed as soon as its first status is
	 * sent. The counters and the hash let sendOrderStatus skip an OS message identical to the
	 * previous one.
	 */
	private static final class OrderSub {
		final boolean oneShot;
		/** the number of distinct order states from the last OS msg */
		int lastStateCount;
		/** the number of distinct execs from the last OS msg */
		int lastExecCount;
		/** the last OS message hash code */
		int lastSentOSMessageHashCode;

		OrderSub(boolean oneShot){ this.oneShot = oneShot; }
	}

	/**
	 * Collects every request waiting for the same extern ID while the order is not yet known
	 * locally.
	 */
	private static final class OrderByExternIDListenerList {
		private List<OrderByExternIDListener> listeners = new ArrayList<OrderByExternIDListener>();
		private int tries = 0;
		private String externid;

		public OrderByExternIDListenerList(String externid) {
			this.externid = externid;
		}

		public void addListener(OrderByExternIDListener listener) {
			listeners.add(listener);
		}

		/**
		 * Returns true once the listeners have been notified: either the order was found, or this
		 * is the 101st attempt, in which case they receive null. Attempts 1 to 100 only increment
		 * tries. With ExternIDThread polling roughly every 100 ms, that is about ten seconds
		 * before giving up.
		 */
		public boolean check(OrderManager orderManager) {
			Order o = orderManager.findOrderByExternID(externid);
			if (o != null || tries == 100) {
				for (OrderByExternIDListener listener : listeners) {
					listener.orderFound(externid, o);
				}
				return true;
			} else {
				tries++;
				return false;
			}
		}
	}

	/**
	 * Per-handler poller, created lazily by findOrderByExternIDWithWait. Its loop has no exit
	 * condition, and listeners are called on this thread rather than on the reader thread.
	 */
	private final class ExternIDThread extends ProxyThread {
		private Map<String, OrderByExternIDListenerList> listenerListMap = new HashMap<String, OrderByExternIDListenerList>();

		public ExternIDThread() {
			super("ExternIDThread");
		}

		/**
		 * Several requests for the same extern ID share one list and one attempt counter.
		 * notifyAll wakes the run loop when it is waiting on an empty map.
		 */
		public void addListener(String externid, OrderByExternIDListener listener) {
			synchronized (listenerListMap) {
				OrderByExternIDListenerList listenerList = listenerListMap.get(externid);
				if (listenerList == null) {
					listenerList = new OrderByExternIDListenerList(externid);
					listenerListMap.put(externid, listenerList);
				}
				listenerList.addListener(listener);
				listenerListMap.notifyAll();
			}
		}

		@Override
		public void run() {
			// Waits while nothing is pending, then checks every pending list while holding the map
			// lock and drops the lists whose listeners were notified. The listeners therefore run
			// with that lock held.
			while (true) {
				synchronized (listenerListMap) {
					if (listenerListMap.size() == 0) {
						try {
							listenerListMap.wait();
						} catch (InterruptedException ie) {
						}
					}
					// Removal goes through the iterator so entries can be dropped while the loop
					// is still running.
					for (Iterator<OrderByExternIDListenerList> i = listenerListMap.values().iterator(); i.hasNext();) {
						OrderByExternIDListenerList listenerList = i.next();
						if (listenerList.check(environment.getOrderManager()))
							i.remove();
					}
				}
				// The sleep is outside the lock, so addListener is not blocked between polls.
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					// not fatal
				}
			}
		}

	}

	/** Receives the result of findOrderByExternIDWithWait; the order is null if none was found.
	 */
	private interface OrderByExternIDListener {
		void orderFound(String externid, Order order);
	}

	/**
	 * Case-insensitive. Y, T, 1, YES, TRUE and ON count as true; anything else, including null, is
	 * false. For example "yes" gives true and "2" gives false.
	 */
	public static boolean isTrueLike(String str) {
		if (str == null)
			return false;
		str = str.toUpperCase(Locale.ENGLISH);
		return "Y".equals(str) || "T".equals(str) || "1".equals(str) || "YES".equals(str) || "TRUE".equals(str)
			|| "ON".equals(str);
	}

	/**
	 * Case-insensitive check of FILLTYPE values. Callers handle "STD" separately as no
	 * restriction, and upper-case an accepted value before passing it on.
	 */
	private static boolean isSupportedOrderRestriction(String restriction) {
		if ("IOC".equalsIgnoreCase(restriction))
			return true;
		if ("BOC".equalsIgnoreCase(restriction))
			return true;
		if ("FOK".equalsIgnoreCase(restriction))
			return true;
		if ("TOP".equalsIgnoreCase(restriction))
			return true;
		if ("HIDDEN".equalsIgnoreCase(restriction))
			return true;
		if ("MANUAL".equalsIgnoreCase(restriction))
			return true;
		return false;
	}

	/**
	 * Exactly "ALWAYS" (case-sensitive) gives ALWAYS, any true-like value gives NORMAL, and a
	 * missing tag or any other value gives NEVER.
	 */
	private static OrderCheck.PriceCheckFlag getTagAsPriceCheckFlag(TMsgParser tmp, String key) {
		String priceCheckFlagStr = tmp.getTag(key);
		if ("ALWAYS".equals(priceCheckFlagStr))
			return OrderCheck.PriceCheckFlag.ALWAYS;
		if (isTrueLike(priceCheckFlagStr))
			return OrderCheck.PriceCheckFlag.NORMAL;
		return OrderCheck.PriceCheckFlag.NEVER;
	}

	/**
	 * Created on first need. Creation is guarded by the class lock in findOrderByExternIDWithWait.
	 */
	private ExternIDThread externIDThread = null;

	/**
	 * Calls the listener at once on the caller's thread when the order is already known. Otherwise
	 * it hands the listener to the poller, which later calls it on its own thread with the order,
	 * or with null after giving up.
	 */
	private void findOrderByExternIDWithWait(String externid, OrderByExternIDListener listener) {
		Order o = environment.getOrderManager().findOrderByExternID(externid);
		if (o != null) {
			listener.orderFound(externid, o);
			return;
		}
		synchronized (APIHandler.class) {
			if (externIDThread == null) {
				externIDThread = new ExternIDThread();
				Utility.startThread(externIDThread);
			}
		}
		externIDThread.addListener(externid, listener);
	}

	/**
	 * Created by the first NPR request. Its monitor also serializes sendNetPos.
	 */
	private PositionsModel positionsModel;
	/** The environment which this APIHandler belongs to */
	private volatile XTPEnvironment environment;
	private final Socket s;
	/**
	 * Assigned in run before any message is processed. Sends arrive on it from several threads:
	 * the reader, the processing thread, ticker and order callbacks, and the tick-queue timer.
	 */
	private PrintWriter sw;
	private BufferedReader sr;
	private final String idString;
	/**
	 * Request ID → result being collected. Sending a result does not remove its entry.
	 */
	private final Map<Integer, SearchResult> searches;  // access synchronized
	/**
	 * Key "ID.EXCHANGE", upper-cased → messages waiting for that lookup. The first message for a
	 * key starts the lookup; later ones only join the list.
	 */
	private final Map<String, List<TMsgParser>> lookups;
	private final Map<Ticker, TickerSub> subbedTicks;   // access synchronized
	/**
	 * Its monitor also guards trackedOrdersByExternID, orderChangeListening and ignoretrackorders.
	 */
	private final Map<Integer, OrderSub> trackedOrdersByID; // access synchronized
	/**
	 * Orders created through this connection whose order ID is not yet known. orderBookChanged
	 * moves an entry to trackedOrdersByID when the order is first seen.
	 */
	private final Map<String, OrderSub> trackedOrdersByExternID;
	/**
	 * Request ID → request state. Entries are added in handleHistoricalQuoteRequest and read by
	 * histRecipient.
	 */
	private final Map<Integer, HistoryRequest> historyRequests;
	/**
	 * Set only after a valid CI message. Until then, processLine accepts nothing else, and run
	 * additionally answers an HTTP request line.
	 */
	private boolean loggedIn;
	/**
	 * Parsed from the CI REV tag, with the minor part in hundredths: "2.3" is stored as 2 and 30,
	 * "2.03" as 2 and 3.
	 */
	private int clientMajor;
	private int clientMinor;
	/**
	 * Logging thread ID of the reader thread, so the processing thread's log lines can be tied to
	 * this connection.
	 */
	private int logThreadId;
	/**
	 * Set from the CI NAME. DDE and RTD clients get their own tick rate limits and are left out of
	 * broadcasts.
	 */
	private boolean ddeLink;
	private boolean rtdGate;
	/**
	 * Tag name for order IDs: XTPID for clients older than 1.80, GENID from then on.
	 */
	private String idfield;
	/**
	 * MARKET for clients older than 2.00, EXCHANGE from then on. It is used both to read requests
	 * and to write replies.
	 */
	private String exchfield;
	/**
	 * When true (set by SOU), status is sent for every order change, tracked or not.
	 */
	private boolean ignoretrackorders;

	/**
	 * Which identifier is kept in bare T, QTR and OS messages. Set by the APIFORMAT INST tag.
	 */
	private enum InstrumentSpecifier {
		ISIN, MSPID, SYMBOL
	}
	
	/**
	 * Set under this handler's monitor at the end of run. processLine and quoteLookup check it so
	 * that no new work starts after shutdown.
	 */
	private boolean dead = false;
	private final ProcessingThread processingThread;
	private final SocketFlushingThread flushingThread;

	private final APISettings apiSettings;
	/**
	 * Rate limiter state: at most maxTicksPerSecond tick messages in the one-second window
	 * starting at thisSecond. A value of 0 turns limiting off.
	 */
	private int maxTicksPerSecond;
	private int ticksThisSecond;
	private long thisSecond;
	/**
	 * 0 means no limit. Otherwise, book updates whose lowest changed rank is above this value are
	 * dropped.
	 */
	private int maxMarketDepthRanks;

	/**
	 * Backlog of rate-limited updates: one merged entry per ticker, in insertion order. Its
	 * monitor also guards the timer and the rate counters while updates are being queued.
	 */
	private LinkedHashMap<Ticker, TickQueueEntry> tickQueue;
	/**
	 * Created with the first backlog and reused afterwards. A flush task is scheduled each time
	 * the queue goes from empty to one entry.
	 */
	private Timer tickQueueTimer;
	/**
	 * 4 for clients older than 2.03 and 6 from then on; set by CI.
	 */
	private int maximumFractionDigits;
	// NumberFormats for normal Quotes (QNH)
	private NumberFormats qnhNumberFormats;	
	/**
	 * Formatters used on the reader thread. They are null until CI, which is why run passes a null
	 * price format before then.
	 */
	private NumberFormats apiHandlerNumberFormats;
	/**
	 * Shared by every thread that sends order status, hence the synchronized block around its use
	 * in sendOrderStatus.
	 */
	private NumberFormat orderNumberFormat;
	/**
	 * Whether T messages get a TREND tag; initialised from the global setting.
	 */
	private boolean useTrends;
	/**
	 * APIFORMAT switches. ATOMIC for T also turns on bare T.
	 */
	private InstrumentSpecifier preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;
	private boolean formatTAtomic = false;
	private boolean formatTBare = false;
	private boolean formatQTRBare = false;
	private boolean formatOSBare = false;
	/**
	 * Extra per-order fields for OL replies. When it is null, OL lists only order IDs and extern
	 * IDs.
	 */
	private Set<String> formatOLSet;
	/**
	 * Whether this handler is registered as an order change listener. Registration happens once,
	 * on first tracking or SOU. It is removed by SOU switched off with nothing tracked, moved by
	 * reenvironment, and removed at shutdown.
	 */
	private boolean orderChangeListening = false;

	/**
	 * HistRecipient implementation for HistoryRequests
	 */
	private final HistRecipient<Hist> histRecipient = new HistRecipient<Hist>() {

		// Turns a reply into a series of per-item calls that end with a null item: each data item
		// is passed with end -1, then a final null triggers HQE. An error sends an echo and goes
		// straight to the end marker, so the client still receives HQA and HQE.
		@Override
		public void histReceived(Integer reqID, HistReply<? extends Hist> reply) {
			if (reply.isError()) {
				sendEcho("History request " + reqID + " failed: " + reply.error, false);
				histReceived(reqID, null, 0);
				return;
			}

			for (Hist hist : reply.hists)
				histReceived(reqID, hist, -1);
			histReceived(reqID, null, reply.lastTime);
		}

		// The first call for a request sends the HQA header, whatever the item. A null hist ends
		// the request with HQE. A non-null hist with end other than -1 is ignored, and unknown
		// request IDs are dropped. The entry stays in historyRequests after the end marker.
		private void histReceived(Integer reqID, Hist hist, long end) {
			HistoryRequest ad;
			ad = historyRequests.get(reqID);
			if (ad == null) {
				return;
			}
			if (ad.firsttick) {
				// Requested and returned granularity are both reported as the requested value.
				sendHistoricalQuoteReply(ad.instrumentExchange, ad.granularity, ad.granularity, reqID);
				ad.firsttick = false;
			}
			if (hist == null) {
				/*
				 * all ticks for reqID have been sent, we now know the latest
				 * time stamp value and can send a HISTORICALQUOTEEND
				 */
				sendHistoricalQuoteEnd(reqID, ad.instrumentExchange);
				return;
			}
			if (end != -1)
				return;
			/* a tick received */
			if (hist instanceof HistTick) {
				/* Price tick */
				HistTick ht = (HistTick) hist;
				assert (ht.type == HistTick.Type.LAST);
				sendHistTick(reqID, ad.instrumentExchange, ht, qnhNumberFormats);
			} else {
				/* Aggregate tick */
				HistAggregate ha = (HistAggregate) hist;
				sendHistAggregate(reqID, ad.instrumentExchange, ad.granularity, ha);
			}
		}

	};

	/**
	 * Starts this thread as its very last step. run opens the streams and starts the processing
	 * and flushing threads, so nothing may be sent before run has begun.
	 */
	public APIHandler(XTPEnvironment environment, Socket s) {
		super("APIHandler:" + s);
		this.environment = environment;
		idString = "[" + s + "]";
		this.s = s;
		searches = new HashMap<Integer, SearchResult>();
		lookups = new HashMap<String, List<TMsgParser>>();
		subbedTicks = new HashMap<Ticker, TickerSub>();
		trackedOrdersByID = new HashMap<Integer, OrderSub>();
		trackedOrdersByExternID = new HashMap<String, OrderSub>();
		historyRequests = new HashMap<Integer, HistoryRequest>();
		loggedIn = false;
		ignoretrackorders = false;
		processingThread = new ProcessingThread(this);
		// the periodic flushing thread is only used when errors are not checked on each write
		if (!XTPMain.api_checkError)
			flushingThread = new SocketFlushingThread(this);
		else
			flushingThread = null;
		apiSettings = environment.getAPISettings();
		maxTicksPerSecond = 0;
		maxMarketDepthRanks = 0;
		tickQueue = new LinkedHashMap<Ticker, TickQueueEntry>();
		useTrends = XTPMain.api_useTrends;
		Utility.startThread(this);
	}

	/**
	 * Called when the environment changes. Each subscribed ticker is recreated in the new
	 * environment and listened to again at the level its counts require. Order change listening
	 * moves from the old order manager to the new one, and the positions model is rebuilt against
	 * the new environment.
	 */
	private void reenvironment(XTPEnvironment environment) {
		XTPEnvironment oldEnvironment = this.environment;
		this.environment = environment;
		if (positionsModel != null)
			createPositionsModel();
		// re-create the subscribed tickers in the new environment and listen to them again
		synchronized (subbedTicks) {
			Map<Ticker, TickerSub> newSubbedTicks = new HashMap<Ticker, TickerSub>();
			for (Map.Entry<Ticker, TickerSub> entry : subbedTicks.entrySet()) {
				InstrumentExchange instrumentExchange = entry.getKey().getInstrumentExchange();
				Ticker t = environment.createTicker(instrumentExchange);
				TickerSub sub = entry.getValue();
				// Level 2 listening when level 2 is counted and allowed for the exchange,
				// otherwise level 1 when level 1 is counted. A ticker with neither gets no
				// listener but stays in the map.
				if (sub.l2count > 0 && !XTPMain.isAPIL2ProhibitedExchange(instrumentExchange.getExchange()))
					t.addL2Listener(this);
				else if (sub.l1count > 0)
					t.addL1Listener(this);
				newSubbedTicks.put(t, sub);
			}
			// The map is refilled in place, so every holder of the subbedTicks reference sees the
			// new tickers.
			subbedTicks.clear();
			subbedTicks.putAll(newSubbedTicks);
		}
		synchronized (trackedOrdersByID) {
			if (orderChangeListening) {
				oldEnvironment.getOrderManager().removeOrderChangeListener(this);
				environment.getOrderManager().addOrderChangeListener(this);
			}
		}
	}

	/**
	 * Compares (major, minor) in order, with minor in CI hundredths: a 1.96 client passes (1, 90)
	 * and fails (2, 0).
	 */
	private boolean clientIsAtLeast(int major, int minor) {
		return clientMajor > major || clientMajor == major && clientMinor >= minor;
	}

	/**
	 * The ID and text go into the ERROR and ERRORTEXT tags of QTR replies.
	 */
	private enum SubscriptionChangeError
	{
		NONE                   (  0, "No error"),
		SUBSCRIPTION_FAILED    (100, "Tick subscription failed"),
		LEVEL1_ALREADY_0       (101, "Level 1 counter is already 0"),
		LEVEL2_ALREADY_0       (102, "Level 2 counter is already 0");

		public int id;
		public String text;
		SubscriptionChangeError(int id, String text)
		{
			this.id = id;
			this.text = text;
		}
	}

	/**
	 * Exact complement of clientIsAtLeast for the same arguments.
	 */
	private boolean clientIsOlderThan(int major, int minor)
	{
		return (clientMajor < major) || (clientMajor == major && clientMinor < minor);
	}

	/**
	 * Both the server-wide flag and the environment's API settings must permit trading.
	 */
	private boolean isTradingAllowed()
	{
		return tradingAllowed && apiSettings.isTradingPermitted();
	}

	/**
	 * With per-write checking on, every line is followed by checkError, which flushes; on failure
	 * the socket is closed and the line is logged. Otherwise output may wait in the writer's
	 * buffers until the flushing thread runs.
	 */
	private void sendLine(String line)
	{
		sw.println(line);
		if (XTPMain.api_checkError)
			if (flushAndCheckError())
				L.warning("Wanted to send " + line);
	}

	/**
	 * Callers pass the log level, so high-volume ticks log at FINEST while control replies log at
	 * INFO. The timed branch applies only on the quote network thread and adds the write time to a
	 * QuoteNetHandler counter.
	 */
	public void sendMsg(TMsg msg, Level logLevel)
	{
		if (L.isLoggable(logLevel))
			L.log(logLevel, ">> " + msg.toString());
		String text = msg.toString();
		if (XTPMain.debug_showAPISendingTime && Thread.currentThread() == QuoteNetHandler.getThread())
		{
			long startNanoTime = System.nanoTime();
			sendLine(text);
			QuoteNetHandler.apiSendNanoTime += System.nanoTime() - startNanoTime;
		}
		else
		{
			sendLine(text);
		}
	}

	/**
	 * E message with TEXT. A fatal echo only adds FATAL=YES; closing the connection is up to
	 * dieWithEcho.
	 */
	private void sendEcho(String text, boolean fatal)
	{
		TMsg msg = new TMsg("E", '|');
		msg.addTag("TEXT", text);
		if (fatal)
			msg.addTag("FATAL", "YES");
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Closing the socket makes the reader's readLine fail, and interrupt marks this thread, so
	 * run's loop ends and its cleanup runs. Failures while closing are ignored.
	 */
	private void dieWithEcho(String text)
	{
		sendEcho(text, true);
		try {
			sw.flush();
			s.close();
			interrupt();
		} catch (Throwable e) {
		}
	}

	private void sendServerInformation()
	{
		TMsg msg = new TMsg("SI", '|');
		// The minor part is padded to two digits: major 1 with minor 5 prints "1.05", and the cap
		// prints "2.21".
		MessageFormat mf = new MessageFormat("{0}.{1,number,00}", Locale.US);
		Object[] mfObjects;
		// Report the client's own revision, but never more than 2.21.
		if (2 <= clientMajor && (2 != clientMajor || 21 <= clientMinor))
			mfObjects = new Object[] { 2, 21 };
		else
			mfObjects = new Object[] { clientMajor, clientMinor };
		msg.addTag("REV", mf.format(mfObjects));
		msg.addTag("NAME", Util.getClientInfo().getAppLongName() + " " + Util.getClientInfo().getAppVersion());
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Full form (bare false) with this connection's preferences.
	 */
	private void addBasicInstrumentExchange(TMsg msg, InstrumentExchange instrumentExchange)
	{
		addBasicInstrumentExchange(msg, instrumentExchange, false, preferredInstrumentSpecifier, exchfield);
	}

	/**
	 * In bare mode only the preferred identifier is written; in full mode ISIN, SYMBOL and MSPID
	 * all are. The exchange tag is written in both modes.
	 */
	private static void addBasicInstrumentExchange(TMsg msg, InstrumentExchange instrumentExchange, boolean bare,
												  InstrumentSpecifier preferredInstrumentSpecifier, String exchangeField)
	{
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.ISIN)
			msg.addTag("ISIN", instrumentExchange.getInstrument().getID());
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.SYMBOL)
			msg.addTag("SYMBOL", instrumentExchange.getInstrumentSymbol());
		msg.addTag(exchangeField, instrumentExchange.getExchange().getID());
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.MSPID)
			msg.addTagNN("MSPID", instrumentExchange.getMSPID());
	}

	/**
	 * Same rules for orders, which carry plain strings rather than an InstrumentExchange.
	 */
	private void addBasicInstrumentExchange(TMsg msg, String isin, String symbol, String mspid,
											String exchange, boolean bare)
	{
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.ISIN)
			msg.addTag("ISIN", isin);
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.SYMBOL)
			msg.addTag("SYMBOL", symbol);
		msg.addTag(exchfield, exchange);
		if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.MSPID)
			msg.addTagNN("MSPID", mspid);
	}

	/**
	 * QTR reply. Bare mode keeps only the preferred identifier, the exchange, MODE and, for a
	 * non-zero error, ERROR and ERRORTEXT. PRICESTEP is derived from the current reference bid, so
	 * it needs both a ticker and a known bid.
	 */
	private void sendQuoteTickSubscriptionReply(InstrumentExchange instrumentExchange, TickerSub.SubMode submode,
												int l1count, int l2count, SubscriptionChangeError error, Ticker ticker, NumberFormat localNf)
	{
		TMsg msg = new TMsg("QTR", '|');
		addBasicInstrumentExchange(msg, instrumentExchange, formatQTRBare, preferredInstrumentSpecifier, exchfield);
		if (!formatQTRBare)
		{
			if (instrumentExchange.getInstrument().getName() != null)
				msg.addTag("NAME", instrumentExchange.getInstrument().getName());
			msg.addTag("ITYPE", instrumentExchange.getInstrument().getType() );
			if (instrumentExchange.getCurrency() != null)
				msg.addTag("CURRENCY", instrumentExchange.getCurrency());
			if (instrumentExchange.getRIC() != null)
				msg.addTag("RIC", instrumentExchange.getRIC());
			if (ticker != null)
			{
				HistTick tick = ticker.getReferenceTick(HistTick.Type.BID, null);
				if (tick != null)
					msg.addTag("PRICESTEP", localNf.format(
							instrumentExchange.getPriceStep(tick.val, false)));
			}
		}
		String mode = null;
		// UNSET → OFF, LAST → LTO, LAST_BID_ASK → ALL, LAST_BID_ASK_L2 → L2.
		// handleQuoteTickSubscription accepts OFF, ALL and L2 as modes; LTO falls into its default
		// branch, which also means last-only.
		switch (submode)
		{
			case UNSET:
				mode = "OFF";
				break;
			case LAST:
				mode = "LTO";
				break;
			case LAST_BID_ASK:
				mode = "ALL";
				break;
			case LAST_BID_ASK_L2:
				mode = "L2";
		}
		msg.addTag("MODE", mode);
		if (!formatQTRBare)
		{
			msg.addTag("L1COUNT", l1count);
			msg.addTag("L2COUNT", l2count);
		}
		if (!formatQTRBare || (error != null && error.id != 0))
		{
			// A null error is reported as ERROR 0.
			msg.addTag("ERROR", error == null ? 0 : error.id);
			msg.addTag("ERRORTEXT", error == null ? null : error.text);
		}
		if (!formatQTRBare)
			msg.addTag("SUBBEDSYMS", subbedTicks.size());
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Appends one tick's tags with a postfix, so a tick uses plain tag names or numbered ones such
	 * as ".0" and ".1". A null type means a volume-only tick. The switch picks the TYPE word and
	 * whether flags go under MMID or FLAGS; an unsupported type is logged and nothing is appended.
	 */
	private static void addTick(TMsg msg, String postfix, Integer reqID, InstrumentExchange instrumentExchange,
										HistTick.Type type, String time, String price, String size,
										String totalDaySize, String phase, String mmid, int level,
										double change, double changeperc,
										Ticker.Trends trend, NumberFormats nfs,
										boolean formatTBare, boolean useTrends, int orderCount)
	{
		String flagTag = "MMID", typeStr;
		if (type == null)
			typeStr = "VOLUME";
		else
			switch (type)
			{
				case LAST:
					typeStr = "LAST";
					flagTag = "FLAGS";
					if (!formatTBare)
					{
						if (!Double.isNaN(change))
						{
							msg.addTag("CHANGE" + postfix, nfs.changeAbsFormat.format(change));
							msg.addTag("CHANGEPERC" + postfix, nfs.changePercFormat.format(changeperc));
						}
					}
					break;
				case PRE:
					typeStr = "CLOSE";
					if (!formatTBare)
					{
						if (!Double.isNaN(change))
						{
							msg.addTag("CHANGE", nfs.changeAbsFormat.format(change));
							msg.addTag("CHANGEPERC", nfs.changePercFormat.format(changeperc));
						}
					}
					break;
				// A level of 0 or more is a book rank, making this an L2 entry; -1 marks a
				// top-of-book tick.
				case BID:
					if (level >= 0)
						typeStr = "L2BID";
					else
						typeStr = "BID";
					break;
				case ASK:
					if (level >= 0)
						typeStr = "L2ASK";
					else
						typeStr = "ASK";
					break;
				case HIGH:
					typeStr = "HIGH";
					break;
				case LOW:
					typeStr = "LOW";
					break;
				case OPEN:
					typeStr = "OPEN";
					break;
				case IND:
					typeStr = "IND";
					flagTag = "FLAGS";
					break;
				case PHASE:
					typeStr = "PHASE";
					break;
				default:
					L.severe("Unsupported tick type: " + type);
					return;
			}
		msg.addTag("TYPE" + postfix, typeStr);
		// Ten characters, one per trend, produced by getTickTrends.
		if (!formatTBare && useTrends && trend != null)
			msg.addTag("TREND" + postfix, new String(getTickTrends(trend)));
		if (time != null)
			msg.addTag("TIME" + postfix, time);
		if (price != null)
			msg.addTag("PRICE" + postfix, price);
		if (size != null)
			msg.addTag("SIZE" + postfix, size);
		if (!formatTBare && totalDaySize != null)
			msg.addTag("VOLUME" + postfix, totalDaySize);
		if (phase != null && phase.length() > 0)
			msg.addTag("PHASE" + postfix, phase);
		if (mmid != null)
			msg.addTag(flagTag + postfix, mmid);
		if (level >= 0)
			msg.addTag("RANK" + postfix, level);
		// -1 means no count. Book entries pass their order count.
		if (orderCount >= 0)
			msg.addTag("COUNT" + postfix, orderCount);
	}

	/**
	 * Sends one historic LAST tick as a T message. REQID is added only for clients at 1.70 or
	 * later. The tick counts toward ticksThisSecond like live ticks.
	 */
	private void sendHistTick(Integer reqID, InstrumentExchange instrumentExchange,
							  HistTick ht, NumberFormats nfs)
	{
		HistTick.Type type = ht.type;
		// Time is sent as epoch milliseconds.
		String time = Long.toString(ht.getTimeInMillis());
		String price = getValStr(null, ht, qnhNumberFormats.priceFormat);
		String size = Integer.toString(ht.size);
		ticksThisSecond++;
		TMsg msg = new TMsg("T", '|');
		addBasicInstrumentExchange(msg, instrumentExchange, formatTBare, preferredInstrumentSpecifier, exchfield);
		addTick(msg, "", reqID, instrumentExchange, type, time, price, size, null,
				null, null, -1, Double.NaN, Double.NaN, null, nfs, formatTBare, useTrends, -1);
		if (reqID != null && clientIsAtLeast(1, 70))
			msg.addTag("REQID", reqID);
		sendMsg(msg, Level.FINEST);
	}

	/**
	 * HQA header. Clients older than 1.70 also get NUMTICKS 0.
	 */
	private void sendHistoricalQuoteReply(InstrumentExchange instrumentExchange, int req_granularity,
										  int ret_granularity, Integer reqid)
	{
		TMsg msg = new TMsg("HQA", '|');
		addBasicInstrumentExchange(msg, instrumentExchange);
		msg.addTag("GRANULARITY", req_granularity);
		msg.addTag("RETURNED", ret_granularity);
		if (clientIsOlderThan(1, 70))
			msg.addTag("NUMTICKS", 0);
		msg.addTag("REQID", reqid);
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Sends one bar as HT. The bar's end is its start plus granularity seconds, e.g. start
	 * 09:00:00 with granularity 60 gives end 09:01:00. Dates and times use the JVM's default time
	 * zone.
	 */
	private void sendHistAggregate(Integer reqID, InstrumentExchange instrumentExchange,
								   int granularity, HistAggregate ha)
	{
		Date start = new Date(ha.getTimeInMillis());
		// Multiplying by 1000L makes the product a long, so a large granularity cannot overflow
		// int.
		Date end = new Date(ha.getTimeInMillis() + granularity * 1000L);
		double open = ha.getOpen(), close = ha.getClose(), high = ha.getHigh(),
			   low = ha.getLow();
		long volume = ha.getVolume();
		TMsg msg = new TMsg("HT", '|');
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat time = new SimpleDateFormat("HHmmss");
		NumberFormat nf = qnhNumberFormats.priceFormat;
		addBasicInstrumentExchange(msg, instrumentExchange);
		if (clientIsAtLeast(1, 70))
			msg.addTag("REQID", reqID);
		msg.addTag("STARTDATE", date.format(start));
		msg.addTag("STARTTIME", time.format(start));
		msg.addTag("ENDDATE", date.format(end));
		msg.addTag("ENDTIME", time.format(end));
		msg.addTag("OPEN", nf.format(open));
		msg.addTag("CLOSE", nf.format(close));
		msg.addTag("HIGH", nf.format(high));
		msg.addTag("LOW", nf.format(low));
		msg.addTag("VOLUME", volume);
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Clients older than 1.70 get no end marker.
	 */
	private void sendHistoricalQuoteEnd(Integer reqid, InstrumentExchange instrumentExchange)
	{
		if (clientIsOlderThan(1, 70))
			return;
		TMsg msg = new TMsg("HQE", '|');
		msg.addTag("REQID", reqid);
		addBasicInstrumentExchange(msg, instrumentExchange);
		sendMsg(msg, Level.INFO);
	}

	/**
	 * Builds one OS message from a snapshot. It writes instrument, IDs, side, type, fill type,
	 * account and if-done links, then every state with its parameters, then executions with
	 * running totals. The message is skipped when its text and the state and execution counts
	 * equal those last sent for a tracked order.
	 */
	private void sendOrderStatus(OrderSnapshot orderSnapshot) {
		final TMsg msg = new TMsg("OS", '|');
		Order o = orderSnapshot.order;
		addBasicInstrumentExchange(msg, o.getInstrumentID(), o.getInstrumentSymbol(), o.getMSPID(), o.getExchange().getID(), formatOSBare);
		msg.addTag("CURRENCY", o.getCurrency());
		String externID = o.getExternID();
		// Extern IDs starting with _XTP_ are the ones this class generates for orders without one;
		// they are not shown to the client.
		if (externID != null && (externID.length() < 5 || !externID.startsWith("_XTP_")))
			msg.addTag("EXTERNID", externID);
		msg.addTag(idfield, o.getID());
		int orderType = o.getType();
		// TYPE_BUY is reported as BUY; every other type value is reported as SELL.
		if (orderType == Order.TYPE_BUY)
			msg.addTag("BUYSELL", "BUY");
		else
			msg.addTag("BUYSELL", "SELL");
		if (o.getQRID() != null) {
			// quote request
			msg.addTag("TYPE", "QUOTEREQUEST");
			// Quoted price, size and timeout are only sent while the snapshot is active. A buy
			// takes the ask side and a sell takes the bid side.
			if (orderSnapshot.isActive()) {
				Map<String,String> flags = orderSnapshot.getFlags(false);
				String timeout = flags.get(Order.FLAG_QUOTE_REQUEST_TIMEOUT);
				String price;
				String size;
				if (orderType == Order.TYPE_BUY) {
					price = flags.get(Order.FLAG_QUOTE_REQUEST_ASK);
					size = flags.get(Order.FLAG_QUOTE_REQUEST_ASK_SIZE);
				} else {
					price = flags.get(Order.FLAG_QUOTE_REQUEST_BID);
					size = flags.get(Order.FLAG_QUOTE_REQUEST_BID_SIZE);
				}
				if (price != null)
					msg.addTag("QUOTEDPRICE", price);
				if (size != null)
					msg.addTag("QUOTEDSIZE", size);
				if (timeout != null)
					msg.addTag("QUOTEDTIMEOUT", timeout);
			}
		} else {
			String type = "STD";
			switch (orderSnapshot.getStopMode(false)) {
				case Order.STOPMODE_STOP:
					// With STOPMODE_STOP, a non-zero second limit marks a STOP order. Stop modes not
					// listed here stay STD.
					if (orderSnapshot.getLimit2(false) != 0)
						type = "STOP";
					break;
				case Order.STOPMODE_DISCRETIONARY:
					type = "DISCRET";
					break;
				case Order.STOPMODE_TRAILING_STOP:
					type = "PEGGED";
					break;
				case Order.STOPMODE_DYNABEAT:
					type = "DYNABEAT";
					break;
			}
			msg.addTag("TYPE", type);
		}
		// A null restriction is reported as STD, matching how AO and OC turn STD into null.
		String orderRestrictions = orderSnapshot.getRestrictions(false);
		msg.addTag("FILLTYPE", orderRestrictions != null ? orderRestrictions : "STD");
		msg.addTag("ACCOUNT", o.getAccount().toString());
		if (o.getRouteID() != null)
			msg.addTag("ROUTE", o.getRouteID());
		int orderIfDoneLeg = o.getIfDoneLeg();
		// if IfDoneLeg != NONE this is an ifDoneChild.  Add parent info to message.
		if (orderIfDoneLeg != Order.IFDONE_LEG_NONE) {
			// there should be parent GenID info as well as ExternID if there is one
			if (orderIfDoneLeg == Order.IFDONE_LEG_PROFIT)
				msg.addTag("LEG", "PROFIT");
			else if (orderIfDoneLeg == Order.IFDONE_LEG_STOP)
				msg.addTag("LEG", "STOP");
			else if (orderIfDoneLeg == Order.IFDONE_LEG_MOC)
				msg.addTag("LEG", "MOC");
			else
				msg.addTag("LEG", "UNKNOWN");
			msg.addTag("PARENT.GENID", o.getIfDoneParentID());
			Order orderIfDoneParent = o.getIfDoneParent();
			if (orderIfDoneParent == null) {
				L.warning("In sendOrderStatus without resolved ifDone_parent.  My ID: " + o.getID() + ", Parent ID: " + o.getIfDoneParentID());
			} else {
				String orderIfDoneParentExternID = orderIfDoneParent.getExternID();
				if (orderIfDoneParentExternID != null) {
					msg.addTag("PARENT.EXTERNID", orderIfDoneParentExternID);
				}
			}
		} else {
			// this order has no parent so it could potentially have children.  add children info to msg.
			// there could be multiple children with the same ifDoneLeg type or one child of each type.
			for (Order child : o.getIfDoneChildren()) {
				if (child.getIfDoneLeg() == Order.IFDONE_LEG_PROFIT) {
					msg.addTag("CHILD.PROFIT.GENID", child.getID());
				} else if (child.getIfDoneLeg() == Order.IFDONE_LEG_STOP) {
					msg.addTag("CHILD.STOP.GENID", child.getID());
				} else if (child.getIfDoneLeg() == Order.IFDONE_LEG_MOC) {
					msg.addTag("CHILD.MOC.GENID", child.getID());
				} else {
					msg.addTag("CHILD.UNKNOWN.GENID", child.getID());
				}
			}
		}
		String ifDoneProfit = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_PROFIT);
		if (ifDoneProfit != null)
			msg.addTag("IFDONEPROFIT", ifDoneProfit);
		String ifDoneStop = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_STOP);
		if (ifDoneStop != null)
			msg.addTag("IFDONESTOP", ifDoneStop);
		String moc = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_MOC);
		if (moc != null)
			msg.addTag("IFDONEMOC", moc);
		// add order states
		String lastDefinitiveStateNum = "0";
		String lastDefinitiveStateName = "CREATED";
		String valueDate = null;
		// Valid-until dates use the UTC day format that AO and OC parse.
		SimpleDateFormat utcDateFormat = Util.createUTCYYYYMMDDFormat();
		// Formats in the JVM's default time zone.
		final SimpleDateFormat datetime = new SimpleDateFormat("yyyyMMddHHmmss");
		OrderState[] orderStates = orderSnapshot.getStates();
		// STATECNT is always the full number of states, even in bare mode, where fewer may be
		// listed.
		msg.addTag("STATECNT", String.valueOf(orderStates.length));
		int startState;
		// Bare mode lists only the indices from the lowest-indexed definitive state down to 0.
		// With states [CHANGE_REQ, ACTIVE, CREATE_RCVD], the scan stops at index 1, so indices 1
		// and 0 are listed; full mode lists all three.
		if (formatOSBare) {
			/* in bare mode, output starts at the first definitive state
			   (or at the last state if there is none) */
			for (startState = 0; startState < orderStates.length - 1; startState++) {
				String state = orderStates[startState].state;
				// States are compared by reference to the Order constants, so only those exact
				// String instances match; DEACTIVATION, TRADEMOVE and CALCULATED are compared with
				// equals.
				if (Order.CREATE_REQ_STATE == state) {
					break;
				} else if (Order.CREATE_RCVD_STATE == state) {
					break;
				} else if (Order.INACTIVE_STATE == state) {
					break;
				} else if (Order.ACTIVE_STATE == state) {
					break;
				} else if (Order.FILLED_STATE == state) {
					break;
				} else if (Order.CANCELED_STATE == state) {
					break;
				} else if (Order.UNKNOWN_STATE == state) {
					break;
				} else if (Order.EXPIRED_STATE == state) {
					break;
				}
			}
		} else {
			startState = orderStates.length - 1;
		}
		int i;
		// Walks from the highest index down to 0, so each non-definitive state inherits the name
		// of the nearest definitive state at a higher index. For example [CHANGE_REQ, ACTIVE]
		// yields STATE.1=3 with name ACTIVE, then STATE.0=6 also named ACTIVE.
		for (i = startState; i >= 0; i--) {
			String si = String.valueOf(i);
			boolean definitive = false;
			String stateNum;
			String stateName;
			OrderState state;
			state = orderStates[i];
			if (Order.CREATE_REQ_STATE == state.state) {
				stateNum = "0";
				stateName = "CREATED";
				definitive = true;
			} else if (Order.CREATE_RCVD_STATE == state.state) {
				stateNum = "1";
				stateName = "CREATED";
				definitive = true;
			} else if (Order.INACTIVE_STATE == state.state) {
				stateNum = "2";
				stateName = "INACTIVE";
				definitive = true;
			} else if (Order.ACTIVE_STATE == state.state) {
				stateNum = "3";
				stateName = "ACTIVE";
				definitive = true;
			} else if (Order.FILLED_STATE == state.state) {
				stateNum = "10";
				stateName = "FILLED";
				definitive = true;
			} else if (Order.CANCELED_STATE == state.state) {
				stateNum = "11";
				stateName = "CANCELED";
				definitive = true;
			} else if (Order.UNKNOWN_STATE == state.state) {
				stateNum = "12";
				stateName = "UNKNOWN";
				definitive = true;
			} else if (Order.EXPIRED_STATE == state.state) {
				stateNum = "13";
				stateName = "EXPIRED";
				definitive = true;
			} else if (Order.INFO_STATE == state.state) {
				stateNum = "14";
				stateName = "INFO";
			} else if (Order.CHANGE_REQ_STATE == state.state) {
				stateNum = "6";
				stateName = lastDefinitiveStateName;
			} else if (Order.CHANGE_RCVD_STATE == state.state) {
				stateNum = "7";
				stateName = lastDefinitiveStateName;
			} else if (Order.CANCEL_REQ_STATE == state.state) {
				stateNum = "8";
				stateName = lastDefinitiveStateName;
			} else if (Order.CANCEL_RCVD_STATE == state.state) {
				stateNum = "9";
				stateName = lastDefinitiveStateName;
			} else if ("DEACTIVATION".equals(state.state)) {
				/* deactivation maps to 15; it is not a definitive state, so the
				   last definitive state name is kept */
				stateNum = "15";
				stateName = lastDefinitiveStateName;
			} else if ("TRADEMOVE".equals(state.state) || "CALCULATED".equals(state.state) || Order.REJECTED_STATE == state.state) {
				stateNum = lastDefinitiveStateNum;
				stateName = lastDefinitiveStateName;
			} else {
				// Any other state value is reported as -1 with name ERROR instead of failing.
				stateNum = "-1";
				stateName = "ERROR";
			}
			if (definitive) {
				lastDefinitiveStateNum = stateNum;
				lastDefinitiveStateName = stateName;
				// Because the walk goes downward, the value date ends up coming from the
				// lowest-indexed definitive state that carries SETTLE.
				if (state.hasFlag("SETTLE"))
					valueDate = o.getFlag("SETTLE", orderStates, i, false);
			}
			msg.addTag("STATE." + si, stateNum);
			msg.addTag("STATENAME." + si, stateName);
			msg.addTag("STATETEXT." + si, o.getStateText(orderStates, i));
			msg.addTag("SIZE." + si, String.valueOf(o.getSize(orderStates, i, false)));
			// Dual sizes are sent only to clients at 2.03 or later.
			if (clientIsAtLeast(2, 3) && o.hasDualSize()) {
				Double primSize = o.getPrimarySize(orderStates, i, false);
				if (primSize != null)
					msg.addTag("PRIMARYSIZE." + si, primSize, maximumFractionDigits);
				Double secSize = o.getSecondarySize(orderStates, i, false);
				if (secSize != null)
					msg.addTag("SECONDARYSIZE." + si, secSize, maximumFractionDigits);
			}
			msg.addTag("LIMIT." + si, o.getLimit(orderStates, i, false), maximumFractionDigits);
			msg.addTag("LIMIT2." + si, o.getLimit2(orderStates, i, false), maximumFractionDigits);
			// When the expiry time is Long.MIN_VALUE, the current date is sent instead.
			long expiryDateAsLong = o.getExpiry(orderStates, i, false).expiryDate.getTime();
			if (expiryDateAsLong != Long.MIN_VALUE) {
				msg.addTag("VALIDUNTIL." + si, utcDateFormat.format(new Date(expiryDateAsLong)));
			} else {
				msg.addTag("VALIDUNTIL." + si, utcDateFormat.format(new Date(System.currentTimeMillis())));
			}
			String visibleSize;
			String phase;

			Map<String,String> flags = o.getFlags(orderStates, i, false);
			// INVALID_FLAGS is compared by identity. In that case neither visible size nor phase
			// is available, and VISSIZE falls back to "0".
			if (flags == Order.INVALID_FLAGS) {
				visibleSize = null;
				phase = null;
			} else {
				visibleSize = flags.get(Order.FLAG_RESSIZE);
				phase = flags.get(Order.FLAG_PHASE);
			}
			if (visibleSize == null)
				visibleSize = "0";
			msg.addTag("VISSIZE." + si, visibleSize);
			if (phase != null && phase.length() > 0)
				msg.addTag("PHASE." + si, phase);
			msg.addTag("TIME." + si, datetime.format(new Date(state.changed)));
			msg.addTag("USER." + si, state.chuser);
		}
		int totmatch = 0;
		double totprice = 0;
		OrderExec[] orderExecs = orderSnapshot.getExecs();
		int arrlen = orderExecs.length;
		msg.addTag("EXECCNT", arrlen);
		// Executions are listed in array order, each with its own size, price, counterparty, time
		// and currency spot.
		for (i = 0; i != arrlen; i++) {
			String si = String.valueOf(i);
			msg.addTag("MATCHED." + si, orderExecs[i].getSize());
			msg.addTag("PRICE." + si, orderExecs[i].getPrice(), maximumFractionDigits);
			msg.addTagReplaceForbiddenChars("CPARTY." + si, orderExecs[i].getContrahent());
			msg.addTag("ETIME." + si, datetime.format(new Date(orderExecs[i].getChangedTime())));
			msg.addTag("CSPOT." + si, orderExecs[i].getCurrencySpot(), maximumFractionDigits);
		}
		// Totals accumulate from the last execution toward index 0, so TOTALMATCH.i and AVGPRICE.i
		// cover executions i to the end. Sizes [100, 50] at prices [10, 12] give 50 and 12 at
		// index 1, then 150 and (1000+600)/150 = 10.6667 at index 0 with four digits.
		for (i = arrlen - 1; i >= 0; i--) {
			String si = String.valueOf(i);
			totmatch += orderExecs[i].getSize();
			totprice += orderExecs[i].getPrice() * orderExecs[i].getSize();
			msg.addTag("TOTALMATCH." + si, totmatch);
			// the shared format is not thread safe, so access is synchronized
			String avgPrice;
			synchronized (orderNumberFormat) {
				avgPrice = orderNumberFormat.format(totprice/totmatch);
			}
			msg.addTag("AVGPRICE." + si, avgPrice);
		}
		if (clientIsAtLeast(2, 3)) {
			// the settle date is only sent to clients of version 2.3 or later
			if (valueDate != null) {
				msg.addTag("VALUEDATE", valueDate);
			}
		}

		OrderSub os;
		// orderBookChanged has already removed one-shot entries before calling this, so they find
		// no entry here and are always sent.
		synchronized (trackedOrdersByID) {
			os = trackedOrdersByID.get(o.getID());
		}
		// skip sending if nothing changed since the last OS message for this order
		int msgHashCode = msg.toString().hashCode();
		if (os == null || os.lastSentOSMessageHashCode != msgHashCode
			|| os.lastStateCount != o.getStates().length
			|| os.lastExecCount  != o.getExecs().length) {
			sendMsg(msg, Level.INFO);
		}
		// The counters are refreshed even when the message was not sent, so the next change is
		// compared against this one.
		if (os != null) {
			os.lastSentOSMessageHashCode = msgHashCode;
			os.lastStateCount = o.getStates().length;
			os.lastExecCount = o.getExecs().length;
		}
	}

	/**
	 * Collects search hits into one SR message with numbered tags and sends it when the end marker
	 * arrives; count becomes the COUNT tag.
	 */
	private final class SearchResult {
		int count = 0;
		TMsg msg = new TMsg("SR", '|');

		public SearchResult(String searchtext, String exchangeIDs) {
			msg.addTag("SEARCH", searchtext);
			msg.addTag(exchfield + "S", exchangeIDs);
		}

		void add(int score, String isin, String symbol, String mspid, String exchangeID, String name, String currency, Instrument.Type type) {
			msg.addTag("NAME." + count, name);
			msg.addTag("ISIN." + count, isin);
			msg.addTag("SYMBOL." + count, symbol);
			msg.addTag("MSPID." + count, mspid);
			msg.addTag(exchfield + "." + count, exchangeID);
			msg.addTag("SCORE." + count, score);
			msg.addTag("TYPE." + count, type);
			msg.addTag("CURRENCY." + count, currency);
			count++;
		}

		void send() {
			msg.addTag("COUNT", count);
			sendMsg(msg, Level.INFO);
		}
	}

	/**
	 * Each hit appends a numbered group of tags to the collected result for this search ID.
	 */
	public void processSearchResult(Integer id, int score, InstrumentExchange ie) {
		SearchResult sr = searches.get(id);
		// Integer.MIN_VALUE marks the end of the results
		if (score == Integer.MIN_VALUE) {
			sr.send();
			return;
		}
		sr.add(score, ie.getInstrument().getID(), ie.getInstrumentSymbol(), ie.getMSPID(), ie.getExchange().getID(), ie.getInstrument().getName(), ie.getCurrency(), ie.getInstrument().getType());
	}
	/**
	 * Ten characters, one per trend index 0–9: '-' for a negative direction, '+' for positive, '='
	 * for zero or NaN. Directions (-1, 0, 2, …) start with "-=+".
	 */
	private static char[] getTickTrends(Ticker.Trends tickTrends) {
		char[] trend = new char[10];

		for (int trendNum = 0; trendNum < 10; trendNum++){
			double dir = tickTrends.getTrendDirection(trendNum);

			if (dir < 0)
				trend[trendNum] = '-';
			else if (dir > 0)
				trend[trendNum] = '+';
			else
				trend[trendNum] = '=';
		}
		return trend;
	}
	/**
	 * Empty for no tick. When the level 1 subscription failed, the ticker's short error text
	 * replaces the size, as getValStr does for the price.
	 */
	private static String getSizeStr(Ticker ticker, HistTick tick) {
		if (tick == null)
			return "";
		else if (ticker.isL1SubscriptionFailed())
			return ticker.getL1SubscriptionShortError();
		else
			return Integer.toString(tick.size);
	}
	/**
	 * ticker is null for historic ticks, which skips the failure check.
	 */
	private String getValStr(Ticker ticker, HistTick tick, NumberFormat nf) {
		if (tick == null)
			return "";
		else if (ticker != null && ticker.isL1SubscriptionFailed())
			return ticker.getL1SubscriptionShortError();
		else
			return nf.format(tick.val);
	}

	/**
	 * Merged pending update for one ticker. Change bits and changed book ranks are ORed together,
	 * so several updates queued within one second go out as one.
	 */
	private final class TickQueueEntry {
		private final Ticker which;
		private int what;
		private final BitSet l2Bid;
		private final BitSet l2Ask;

		TickQueueEntry(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
			this.which = which;
			this.what = what;
			// Copied, so later changes to the caller's sets do not alter the queued entry.
			this.l2Bid = l2Bid == null ? new BitSet() : (BitSet)l2Bid.clone();
			this.l2Ask = l2Ask == null ? new BitSet() : (BitSet)l2Ask.clone();
		}

		void add(int what, BitSet l2Bid, BitSet l2Ask) {
			this.what |= what;
			// level 1 updates come without book bits, as in the constructor
			if (l2Bid != null)
				this.l2Bid.or(l2Bid);
			if (l2Ask != null)
				this.l2Ask.or(l2Ask);
		}

		/**
		 * Equality and hashing depend only on the ticker's identity.
		 */
		public int hashCode() {
			return which.hashCode();
		}

		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (o.getClass() != getClass())
				return false;
			TickQueueEntry other = (TickQueueEntry)o;
			return other.which == which;
		}
	}

	/**
	 * For DDE and RTD clients the limit is re-read from settings on every reset, and
	 * setMaxTicksPerSecond restarts the window. Ordinary clients keep their RL limit and only
	 * restart the window.
	 */
	private void resetThisSecond() {
		// update maxTicksPerSecond from the settings
		if (ddeLink)
			setMaxTicksPerSecond(apiSettings.getDDEMaxTicksPerSecond());
		else if (rtdGate)
			setMaxTicksPerSecond(apiSettings.getRTDMaxTicksPerSecond());
		else {
			//  reset thisSecond and ticksThisSecond
			thisSecond = System.currentTimeMillis();
			ticksThisSecond = 0;
		}
	}

	/**
	 * Runs every second on the timer thread. It restarts the window, sends queued entries oldest
	 * first until the limit is reached, and cancels itself once the queue is empty; leftovers wait
	 * for the next run. It uses fresh formatters because it is on its own thread.
	 */
	private final class TickQueueFlushTask extends TimerTask {
		public void run() {
			NumberFormats nfs = new NumberFormats(APIHandler.this.maximumFractionDigits);
			resetThisSecond();
			synchronized(tickQueue) {
				// With maxTicksPerSecond 0 the whole queue is drained. Each entry can produce
				// several tick messages, so the last entry sent may push the count past the limit.
				for (Iterator<TickQueueEntry> i = tickQueue.values().iterator(); i.hasNext() && (maxTicksPerSecond == 0 || (ticksThisSecond < maxTicksPerSecond));) {
					TickQueueEntry tqe = i.next();
					// doingFlush true skips the queueing check, so these entries are sent instead
					// of being queued again.
					tickerChanged(tqe.which, tqe.what, tqe.l2Bid, tqe.l2Ask, true, nfs);
					i.remove();
				}
				if (tickQueue.size() == 0)
					cancel();
			}
		}
	}

	/**
	 * Called from realTickerChanged with the tickQueue lock already held; Java monitors are
	 * re-entrant. A ticker already queued only merges. A first entry schedules a flush at the end
	 * of the current window: a window starting at 10:00:00.400 gives a first run at 10:00:01.400,
	 * then one every second.
	 */
	public void addTickToQueue(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
		synchronized(tickQueue) {
			TickQueueEntry alreadyQueued = tickQueue.get(which);
			if (alreadyQueued != null) {
				alreadyQueued.add(what, l2Bid, l2Ask);
			} else {
				TickQueueEntry newEntry = new TickQueueEntry(which, what, l2Bid, l2Ask);
				tickQueue.put(which, newEntry);
				if (tickQueue.size() == 1) {
					if (tickQueueTimer == null)
						tickQueueTimer = new Timer("API Tick Queue Timer");
					// If the scheduled start is already in the past, Timer runs the task at once.
					tickQueueTimer.scheduleAtFixedRate(new TickQueueFlushTask(), new Date(thisSecond + 1000), 1000L);
				}
			}
		}
	}

	/**
	 * Listener entry point from tickers. It uses the formatter set reserved for quote callbacks.
	 */
	@Override
	public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
		tickerChanged(which, what, l2Bid, l2Ask, false, qnhNumberFormats);
	}

	/**
	 * Wraps realTickerChanged, adding its duration to a QuoteNetHandler counter when timing is
	 * switched on.
	 */
	private void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask, boolean doingFlush, NumberFormats localNFs) {
		long startTime = XTPMain.debug_showAPISendingTime ? System.nanoTime() : 0;
		realTickerChanged(which, what, l2Bid, l2Ask, doingFlush, localNFs);
		if (XTPMain.debug_showAPISendingTime)
			QuoteNetHandler.apiTickNanoTime += System.nanoTime() - startTime;
	}

	/**
	 * Used in place of a null book, so every changed rank counts as beyond the book.
	 */
	private final static Ticker.ExtendedL2Tick[] EMPTY_BOOK = new Ticker.ExtendedL2Tick[0];

	/**
	 * Writes the T messages for one update. With individual set, each sendTick sends a complete
	 * message with the instrument tags and plain tag names, then starts a new one.
	 */
	private class TickSender {
		private final InstrumentExchange instrumentExchange;
		private final boolean individual;
		private final NumberFormats nfs;

		// postfix numbers the ticks collected in one message if !individual
		private int postfix;
		private TMsg msg;

		public TickSender(InstrumentExchange instrumentExchange,
				boolean individual, NumberFormats nfs)
		{
			this.instrumentExchange = instrumentExchange;
			this.individual = true;
			this.nfs = nfs;
		}

		/**
		 * Shortcut for HIGH, LOW, OPEN and PRE ticks. A null tick sends nothing, so a missing high
		 * produces no message.
		 */
		public void sendTick(HistTick tick, String phase, double changeAbs,
				double changePerc)
		{
			if(tick == null) return;
			sendTick(tick.type, tick.when.getText(),
					nfs.priceFormat.format(tick.val), Integer.toString(tick.size),
					null, phase, null, -1, changeAbs, changePerc, null, -1);
		}

		public void sendTick(HistTick.Type type, String time, String price,
				String size, String totalDaySize, String phase, String mmid,
				int L1rank, double change, double perc_change, Ticker.Trends trend,
				int orderCount)
		{
			// counted for the rate limit, as sendHistTick counts historic ticks
			ticksThisSecond++;
			// The instrument tags are written once per message.
			if(msg == null) {
				msg = new TMsg("T", '|');
				addBasicInstrumentExchange(msg, instrumentExchange,
						formatTBare, preferredInstrumentSpecifier, exchfield);
			}
			addTick(msg, (individual ? "" : ("." + postfix)), null, instrumentExchange,
					type, time, price, size, totalDaySize, phase, mmid, L1rank, change,
					perc_change, trend, nfs, formatTBare, useTrends, orderCount);
			if(individual) {
				sendMsg(msg, Level.FINEST);
				msg = null;
			} else {
				postfix++;
			}
		}
	}

	/**
	 * Core of the tick path. It looks up this connection's subscription, sends the one-time QTR
	 * and level 2 notices, strips change bits the client did not ask for or cannot read, and
	 * applies the rank and rate limits. It then sends one tick per changed item in a fixed order:
	 * L2 bids, L2 asks, high, low, open, close, phase, last/indicative/volume, bid, ask.
	 */
	private void realTickerChanged(Ticker which, int what, BitSet l2_bid,
			BitSet l2_ask, boolean doingFlush, NumberFormats localNFs)
	{
		TickerSub ts;
		synchronized(subbedTicks) {
			ts = subbedTicks.get(which);
		}
		// Updates can still arrive for tickers this connection no longer subscribes to; they are
		// dropped.
		if(ts == null) return;

		// The first update after the subscription completes sends the QTR reply. A failed
		// subscription sends QTR with error 100 and forgets the ticker.
		if(!ts.notifiedAboutL1Subscription &&
				which.isL1SubscriptionCompleted()) {
			ts.notifiedAboutL1Subscription = true;

			if(which.isL1SubscriptionFailed()) {
				sendQuoteTickSubscriptionReply(which.getInstrumentExchange(),
						ts.submode, ts.l1count, ts.l2count,
						SubscriptionChangeError.SUBSCRIPTION_FAILED, null,
						localNFs.priceFormat);
				subbedTicks.remove(which);
				return;
			}

			sendQuoteTickSubscriptionReply(which.getInstrumentExchange(),
					ts.submode, ts.l1count, ts.l2count, SubscriptionChangeError.NONE,
					which, localNFs.priceFormat);
		}

		// report level 2 availability before the level 2 ticks are filtered out
		if(!ts.notifiedAboutL2Subscription && ts.l2count > 0 &&
				which.isL1SubscriptionCompleted() &&
				!which.isL1SubscriptionFailed()) {
			// A prohibited exchange gets one echo and never any level 2 ticks. Otherwise the
			// notice waits until the level 2 subscription completes, and an echo is sent only if
			// it failed.
			if(XTPMain.isAPIL2ProhibitedExchange(
						which.getInstrumentExchange().getExchange())) {
				ts.notifiedAboutL2Subscription = true;
				sendEcho("Level 2 data is unavailable for " +
						which.getInstrumentExchange().getID() + ", only level 1 ticks " +
						"will be sent: API access prohibited", false);
			} else if(which.isL2SubscriptionCompleted()) {
				ts.notifiedAboutL2Subscription = true;

				if(which.isL2SubscriptionFailed()) {
					sendEcho("Level 2 data is unavailable for " +
							which.getInstrumentExchange().getID() + ", only level 1 " +
							"ticks will be sent: " + which.getL2SubscriptionShortError(),
							false);
				}
			}
		}

		// filter out ticks that clients can't understand
		what &= TICKERCHANGED_BID | TICKERCHANGED_LAST | TICKERCHANGED_ASK | TICKERCHANGED_PHASE
				| TICKERCHANGED_PRE | TICKERCHANGED_HIGH | TICKERCHANGED_LOW | TICKERCHANGED_OPEN
				| TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK | TICKERCHANGED_LAST_TRADE | TICKERCHANGED_IND
				| TICKERCHANGED_DAYTOTALSIZE;

		// Clients 2.20 and later get last trade and indicative as separate bits instead of
		// TICKERCHANGED_LAST; older clients get the opposite.
		if(clientIsAtLeast(2, 20)) {
			what &= ~TICKERCHANGED_LAST;
		} else {
			what &= ~(TICKERCHANGED_LAST_TRADE | TICKERCHANGED_IND);
		}

		// level 2 bid and ask
		if(ts.submode != TickerSub.SubMode.LAST_BID_ASK_L2 ||
				XTPMain.isAPIL2ProhibitedExchange(
						which.getInstrumentExchange().getExchange())) {
			what &= ~(TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK);
		}

		// bid and ask
		if(ts.submode == TickerSub.SubMode.LAST) {
			what &= ~(TICKERCHANGED_BID | TICKERCHANGED_ASK);
		}

		if(what == 0) return; // filtered all bits out -> drop

		// do not report any updates to market depth ranks over a threshold
		if(maxMarketDepthRanks != 0 && l2_bid != null &&
				l2_bid.nextSetBit(0) > maxMarketDepthRanks)
		{
			// nextSetBit(0) is the lowest changed rank. With limit 5, changed ranks {3, 7} keep
			// the whole update, including rank 7, while {6, 7} drop it.
			l2_bid = null;
			what &= ~TICKERCHANGED_L2BID;
		}

		if(maxMarketDepthRanks != 0 && l2_ask != null &&
				l2_ask.nextSetBit(0) > maxMarketDepthRanks)
		{
			l2_ask = null;
			what &= ~TICKERCHANGED_L2ASK;
		}

		if(what == 0) return; // filtered all bits out -> drop

		// do rate limiting if applicable
		if(maxTicksPerSecond > 0) {
			// The counter, the window and the queue are all handled under the queue lock, which
			// the flush task also takes.
			synchronized(tickQueue) {
				if(tickQueue.size() == 0) {
					// no backlog: restart counting if the current second has passed
					long now = System.currentTimeMillis();
					if(now - thisSecond >= 1000L) resetThisSecond();
				}

				// do rate limit if needed
				if(maxTicksPerSecond > 0 && !doingFlush && (ticksThisSecond >=
							maxTicksPerSecond || tickQueue.size() > 0)
				) {
					// updates coming in too fast, put it into the queue
					addTickToQueue(which, what, l2_bid, l2_ask);
					// Updates are also queued while any backlog exists, so a newer update never
					// overtakes one still waiting; for the same ticker it is merged into the
					// waiting entry.
					return;
				}
			}
		}

		// this is NOT part of the queue, this is the "send it now" step
		TickSender tickSender = new TickSender(which.getInstrumentExchange(),
				!formatTAtomic, localNFs);

		// Book and best bid/ask are read for the configured default account, looked up again on
		// each update.
		Account bookAccount = Account.findAccount(apiSettings.getDefaultAccountID());

		if((what & TICKERCHANGED_L2BID) != 0) {
			assert l2_bid != null;
			Ticker.ExtendedL2Tick[] book_bid = which.getBidBook(bookAccount);
			if(book_bid == null) book_bid = EMPTY_BOOK;
			int bidBookLength = book_bid.length;
			// Every changed rank is sent. A rank at or beyond the current book length goes out
			// with price "0", size "0", the current time, the rank number in the MMID tag and
			// count 0.
			for(int level = l2_bid.nextSetBit(0); level >= 0;
					level = l2_bid.nextSetBit(level + 1)) {
				if(level >= bidBookLength) {
					tickSender.sendTick(HistTick.Type.BID, String.valueOf(
								System.currentTimeMillis()), "0", "0", null,
							which.getPhase(), String.valueOf(level), level,
							Double.NaN, Double.NaN, null, 0);
				} else {
					tickSender.sendTick(HistTick.Type.BID, book_bid[level].when.getText(),
							getValStr(which, book_bid[level], localNFs.priceFormat),
							getSizeStr(which, book_bid[level]), null, which.getPhase(),
							book_bid[level].getMMID(), level, Double.NaN,
							Double.NaN, null, book_bid[level].getCount());
				}
			}
		}
		if((what & TICKERCHANGED_L2ASK) != 0) {
			assert l2_ask != null;
			Ticker.ExtendedL2Tick[] book_ask = which.getAskBook(bookAccount);
			if(book_ask == null) book_ask = EMPTY_BOOK;
			int askBookLength = book_ask.length;
			for(int level = l2_ask.nextSetBit(0); level >= 0;
					level = l2_ask.nextSetBit(level + 1)) {
				if(level >= askBookLength) {
					tickSender.sendTick(HistTick.Type.ASK, String.valueOf(
								System.currentTimeMillis()), "0", "0", null,
							which.getPhase(), String.valueOf(level), level,
							Double.NaN, Double.NaN, null, 0);
				} else {
					tickSender.sendTick(HistTick.Type.ASK, book_ask[level].when.getText(),
						getValStr(which, book_ask[level], localNFs.priceFormat),
						getSizeStr(which, book_ask[level]), null, which.getPhase(),
						book_ask[level].getMMID(), level, Double.NaN,
						Double.NaN, null, book_ask[level].getCount());
				}
			}
		}
		if((what & TICKERCHANGED_HIGH) != 0) {
			tickSender.sendTick(which.getHigh(), which.getPhase(),
					Double.NaN, Double.NaN);
		}
		if((what & TICKERCHANGED_LOW) != 0) {
			tickSender.sendTick(which.getLow(), which.getPhase(),
					Double.NaN, Double.NaN);
		}
		if((what & TICKERCHANGED_OPEN) != 0) {
			tickSender.sendTick(which.getOpen(), which.getPhase(),
					Double.NaN, Double.NaN);
		}
		// Close (PRE) ticks carry the absolute and percent change.
		if((what & TICKERCHANGED_PRE) != 0) {
			double changeAbs = which.getChangeAbsVal();
			double changePerc = which.getChangePercVal();
			tickSender.sendTick(which.getPre(), which.getPhase(),
					changeAbs, changePerc);
		}
		if((what & TICKERCHANGED_PHASE) != 0) {
			// Phase ticks go only to clients at 1.90 or later; other clients see the phase only as
			// a tag on other ticks.
			if(clientIsAtLeast(1, 90)) {
				tickSender.sendTick(HistTick.Type.PHASE, null, null,
					null, null, which.getPhase(), null, -1,
					Double.NaN, Double.NaN, null, -1);
			}
		}

		// Clients at 2.20 or later get last trade and indicative as separate ticks, and the day
		// volume goes out with the last-trade tick.
		if(clientIsAtLeast(2, 20)) {
			boolean sendLast = (what & TICKERCHANGED_LAST_TRADE) != 0;

			if(sendLast) {
				HistTick last = which.getLastTrade();
				Ticker.Trends trends = which.getLastTradeTrends();

				// enables sending updates of daytotalsize when last is empty
				if(last == null) {
					last = new HistTick(HistTick.Type.LAST,
							new TickDate(), 0.0, 0, null);
				}

				tickSender.sendTick(HistTick.Type.LAST,
						last.when.getText(), getValStr(which, last, localNFs.priceFormat),
						getSizeStr(which, last), Long.toString(which.getDayTotalSize()),
						which.getPhase(), last.flags, -1,
						which.getChangeAbsVal(), which.getChangePercVal(),
						trends, -1);
			}

			if((what & TICKERCHANGED_IND) != 0)
			{
				HistTick ind = which.getInd();
				if(ind == null) {
					ind = new HistTick(HistTick.Type.IND,
							new TickDate(), 0.0, 0, null);
				}

				tickSender.sendTick(HistTick.Type.IND,
						ind.when.getText(), getValStr(which, ind, localNFs.priceFormat),
						getSizeStr(which, ind), null,
						which.getPhase(), ind.flags, -1,
						Double.NaN, Double.NaN, null, -1);
			}

			// day total size alone, unless it was already sent with the last trade
			if(!sendLast && (what & TICKERCHANGED_DAYTOTALSIZE) != 0) {
				tickSender.sendTick(null, null, null, null,
					Long.toString(which.getDayTotalSize()),
					null, null, -1, Double.NaN, Double.NaN, null, -1);
			}
		} else if((what & (TICKERCHANGED_DAYTOTALSIZE | TICKERCHANGED_LAST)) != 0) {
			HistTick last = which.getLast();
			Ticker.Trends trends = which.getLastTrends();

			// enables sending updates of daytotalsize when last is empty
			if(last == null) {
				last = new HistTick(HistTick.Type.LAST,
						new TickDate(), 0.0, 0, null);
			}

			tickSender.sendTick(HistTick.Type.LAST,
					last.when.getText(), getValStr(which, last, localNFs.priceFormat),
					getSizeStr(which, last), Long.toString(which.getDayTotalSize()),
					which.getPhase(), last.flags, -1,
					which.getChangeAbsVal(), which.getChangePercVal(),
					trends, -1);
		}
		if((what & TICKERCHANGED_BID) != 0) {
			HistTick bid = which.getBid(bookAccount);

			// A missing bid or ask is sent as a zero-priced, zero-sized tick with a fresh
			// TickDate.
			if(bid == null) {
				bid = new HistTick(HistTick.Type.BID, new TickDate(), 0.0, 0, null);
			}

			tickSender.sendTick(HistTick.Type.BID, bid.when.getText(),
					getValStr(which, bid, localNFs.priceFormat),
					getSizeStr(which, bid), null, which.getPhase(),
					bid.flags, -1, Double.NaN, Double.NaN,
					which.getBidTrends(), -1);
		}
		if((what & TICKERCHANGED_ASK) != 0) {
			HistTick ask = which.getAsk(bookAccount);

			if(ask == null) {
				ask = new HistTick(HistTick.Type.ASK, new TickDate(), 0.0, 0, null);
			}

			tickSender.sendTick(HistTick.Type.ASK, ask.when.getText(),
					getValStr(which, ask, localNFs.priceFormat),
					getSizeStr(which, ask), null, which.getPhase(),
					ask.flags, -1, Double.NaN, Double.NaN, which.getAskTrends(), -1);
		}
	}

	/**
	 * 0 turns limiting off.
	 */
	private void setMaxTicksPerSecond(int maxTicksPerSecond) {
		this.maxTicksPerSecond = maxTicksPerSecond;
		// restart counting at the current time
		thisSecond = System.currentTimeMillis();
		ticksThisSecond = 0;
	}

	/* sends a snapshot of the order if it is tracked (or tracking is ignored) */
	@Override
	public void orderBookChanged(Order o, boolean mayTriggerEvent) {
		if(o.getIfDoneLeg() != Order.IFDONE_LEG_NONE && o.getIfDoneParent() == null) {
			// leg without known parent -> do not send
			return;
		}

		// Looks the order up by ID, then by extern ID (moving the entry into the ID map on first
		// sight), then for if-done legs by the parent's ID and the parent's extern ID. An order
		// found nowhere is dropped unless SOU set ignoretrackorders. A leg found only through a
		// one-shot parent is also dropped then. A one-shot entry is removed before sending, so it
		// fires once.
		synchronized(trackedOrdersByID) {
			OrderSub os = trackedOrdersByID.get(o.getID());
			if(os == null) {
				os = trackedOrdersByExternID.remove(o.getExternID());
				if(os == null) {
					if(o.getIfDoneLeg() != Order.IFDONE_LEG_NONE) {
						// check the parent
						os = trackedOrdersByID.get(o.getIfDoneParentID());
						if(os == null) {
							// check the parent's extern id
							os = trackedOrdersByExternID.remove(
									o.getIfDoneParent().getExternID());
							if(os == null) {
								// unknown leg order
								if(!ignoretrackorders) {
									// drop
									return;
								}
							} else {
								// The parent's entry moves to the ID map under the parent's ID;
								// the leg itself is not added.
								trackedOrdersByID.put(o.getIfDoneParent().getID(), os);
							}
						}
						if(os != null && os.oneShot) {
							// remove one shot - can only ever match one order
							os = null;
							// drop
							if(!ignoretrackorders) return;
						}
					} else {
						// unknown order
						if(!ignoretrackorders) {
							// drop
							return;
						}
					}
				} else {
					// previously unknown orderid, but known extern order id:
					// perform an id swap
					trackedOrdersByID.put(o.getID(), os);
				}
			}
			// remove one-shot orders
			if(os != null && os.oneShot) trackedOrdersByID.remove(o.getID());
		}
		// Sent outside the lock; sendOrderStatus takes the tracking lock again for its own lookup.
		sendOrderStatus(o.getSnapshot());
	}

	/**
	 * Forwards a snapshot result as QSR with ERROR 0. Each price is written only when present, and
	 * its size and time only alongside it.
	 */
	@Override
	public void quoteSnapshot(InstrumentExchange instrumentExchange,
			String bid, String bid_size, String bid_time, String ask,
			String ask_size, String ask_time, String last, String last_size,
			String last_time, String high, String high_time, String low,
			String low_time, String close, String open, String dayTotalSize)
	{
		L.info("Forwarding snapshot");
		// forward the snapshot result
		TMsg msg = new TMsg("QSR", '|');
		addBasicInstrumentExchange(msg, instrumentExchange);
		msg.addTag("ERROR", "0");
		msg.addTag("ERRORTEXT", "No error");

		if(last != null) {
			msg.addTag("LAST", last);
			if(last_size != null) msg.addTag("LASTSIZE", last_size);
			if(last_time != null) msg.addTag("LASTTIME", last_time);
		}
		if(bid != null) {
			msg.addTag("BID", bid);
			if(bid_size != null) msg.addTag("BIDSIZE", bid_size);
			if(bid_time != null) msg.addTag("BIDTIME", bid_time);
		}
		if(ask != null) {
			msg.addTag("ASK", ask);
			if(ask_size != null) msg.addTag("ASKSIZE", ask_size);
			if(ask_time != null) msg.addTag("ASKTIME", ask_time);
		}
		if(open != null) {
			msg.addTag("OPEN", open);
		}
		if(close != null) {
			msg.addTag("CLOSE", close);
		}
		if(high != null) {
			msg.addTag("HIGH", high);
			if(high_time != null) msg.addTag("HIGHTIME", high_time);
		}
		if(low != null) {
			msg.addTag("LOW", low);
			if(low_time != null) msg.addTag("LOWTIME", low_time);
		}

		if(dayTotalSize != null) {
			msg.addTag("VOLUME", dayTotalSize);
		}

		if(clientIsOlderThan(1, 60)) {
			// older clients get a neutral trend tag
			msg.addTag("TREND", "==========");
		}

		sendMsg(msg, Level.FINE);
	}

	/**
	 * Errors always use code 300 with the text supplied by the quote side.
	 */
	@Override
	public void quoteSnapshotError(InstrumentExchange instrumentExchange,
			String error)
	{
		// send error to the client
		TMsg msg = new TMsg("QSR", '|');
		addBasicInstrumentExchange(msg, instrumentExchange);
		msg.addTag("ERROR", "300");
		msg.addTag("ERRORTEXT", error);
		sendMsg(msg, Level.INFO);
	}

	// handle client information tag
	private void handleClientInformation(TMsgParser tmp) {
		// CI handshake. It identifies DDE and RTD clients, parses REV into major and minor,
		// rejects majors above 2, replies with SI and warns old clients. It then fixes the tag
		// names and number formats for the rest of the connection and marks it logged in. Any
		// parse problem closes the connection.
		String rev=tmp.getTag("REV");
		String name=tmp.getTag("NAME");

		if(rev==null) {
			dieWithEcho("No revision tag in Client Info message, disconnecting...");
			return;
		}

		// identify DDE/RTD clients
		if("DDE client".equals(name)) {
			ddeLink = true;
			if(tmp.getTagAsBoolean("RTDGATEPRESENT", false)) {
				XTPMain.excelRTDGatePresent = true;
			}
			setMaxTicksPerSecond(apiSettings.getDDEMaxTicksPerSecond());
		} else if("Excel-RTD client".equals(name)) {
			rtdGate = true;
			setMaxTicksPerSecond(apiSettings.getRTDMaxTicksPerSecond());
		} else {
			ddeLink = false;
			rtdGate = false;
		}

		// parse client version
		if(rev.indexOf(".")==-1) {
			dieWithEcho("No dot found in client version string, disconnecting...");
			return;
		}

		try {
			// Major is only the first character and minor everything after the dot. A one-digit
			// minor is multiplied by ten, so "2.3" gives 2/30, "2.03" gives 2/3 and "1.96" gives
			// 1/96.
			String clientMajorStr=rev.substring(0,1);
			String clientMinorStr=rev.substring(rev.indexOf(".")+1);
			L.info("major=" + clientMajorStr + ", minor=" + clientMinorStr);

			clientMajor=Integer.parseInt(clientMajorStr);
			clientMinor=Integer.parseInt(clientMinorStr);
			if(clientMinorStr.length()==1) clientMinor*=10;
		} catch(NumberFormatException nfe) {
			dieWithEcho("Cannot parse client version string, disconnecting...");
			return;
		}

		// forbid future client versions
		if(clientMajor>2) {
			dieWithEcho("Cannot handle this client version, disconnecting...");
			return;
		}

		sendServerInformation();

		// Only the first matching threshold produces an echo; a 1.75 client gets the "before 1.80"
		// notice only.
		if(!ddeLink && !rtdGate) {
			if(clientIsOlderThan(1, 40)) {
				sendEcho("API versions before 1.40 are no longer supported, " +
						"please upgrade your client soon!", false);
			} else if(clientIsOlderThan(1, 60)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 1.60", false);
			} else if(clientIsOlderThan(1, 70)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 1.70", false);
			} else if(clientIsOlderThan(1, 80)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 1.80", false);
			} else if(clientIsOlderThan(1, 90)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 1.90", false);
			} else if(clientIsOlderThan(1, 96)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 1.96", false);
			} else if(clientIsOlderThan(2, 0)) {
				sendEcho("Enabling backwards-compatibility mode for API versions " +
						"before 2.00", false);
			}
		}

		// assign id and exchange fields
		if(clientIsOlderThan(1, 80)) {
			idfield="XTPID";
		} else {
			idfield="GENID";
		}
		if(clientIsOlderThan(2, 0)) {
			exchfield="MARKET";
		} else {
			exchfield="EXCHANGE";
		}

		if(clientIsOlderThan(2, 3)) {
			maximumFractionDigits = 4;
		} else {
			maximumFractionDigits = 6;
		}
		// The number formats exist only from here on, which is why processLine refuses every other
		// command until CI has been handled.
		this.qnhNumberFormats = new NumberFormats(maximumFractionDigits);
		this.apiHandlerNumberFormats = new NumberFormats(maximumFractionDigits);
		this.orderNumberFormat = NumberFormats.createNumberFormat(
				maximumFractionDigits);
		loggedIn=true;
	}

	private void handleLogin(TMsgParser tmp) {
		final String user = tmp.getTag("USER");
		final String password = tmp.getTag("PASSWORD");
		if (user == null || password == null)
			dieWithEcho("No user login credentials specified, disconnecting...");
		else {
			int connstate = LoginManager.simpleNetStatus.getConnState();
			// 4: a user is logged in
			if (connstate == 4) {
				if (user.equals(LoginManager.getInstance().getCurrentUsername())) {
					sendEcho("Specified user has already logged in", false);
					return;
				}
				// A different user triggers a network shutdown first; the new login follows on the
				// Swing thread.
				LoginManager.killNetwork("APIHandler:Relogin", 0L);
			}
			// The login runs later on the Swing event thread, so this method returns before it
			// completes and sends no reply of its own.
			final LoginSettings ls = new LoginSettings(user, password);
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					LoginManager.getInstance().login(ls);
				}
			});
		}
	}

	/**
	 * Replies with an echo after asking LoginManager to shut down the network.
	 */
	private void handleLogout() {
		LoginManager.killNetwork("APIHandler:Logout", 0);
		sendEcho("Logged out", false);
	}

	/**
	 * Echoes the text back unchanged. A missing TEXT is fatal.
	 */
	private void handleEcho(TMsgParser tmp) {
		String text = tmp.getTag("TEXT");
		if (text == null)
			dieWithEcho("No text sent with echo message, disconnecting...");
		else
			sendEcho(text, false);
	}

	/**
	 * Upper-cases the search text unless CASE=YES and defaults to all known exchanges. It
	 * truncates both the text and the exchange list to 512 characters with a warning echo, then
	 * starts the search. Starting it and registering the result happen under the searches lock,
	 * which getBySearchID also takes.
	 */
	private void handleSecuritySearch(TMsgParser tmp) {
		String search = tmp.getTag("SEARCH");
		String exchangeIDs = tmp.getTag(exchfield + "S");
		String caseSensitive = tmp.getTag("CASE");
		if (search == null)
			dieWithEcho("No search text sent with search message, disconnecting...");
		else {
			if ((caseSensitive == null) || !"YES".equals(caseSensitive)) {
				search = search.toUpperCase();
			}
			if ((exchangeIDs == null) || (exchangeIDs.length() == 0)) {
				StringBuffer sb = new StringBuffer(256);
				String[] mktlist = Exchange.getExchangeIDs();
				for (int c = 0; c != mktlist.length; c++) {
					if (c != 0)
						sb.append(',');
					sb.append(mktlist[c]);
				}
				exchangeIDs = new String(sb);
			}
			if (512 < search.length()) {
				int searchLength = search.length();
				search = Utility.truncate(search, 512);
				sendEcho(
					"Search text sent with search message is too long (" + searchLength + " characters) and has been truncated to " + 512 + " characters", false);
			}
			if (512 < exchangeIDs.length()) {
				int exchangeIDsLength = exchangeIDs.length();
				exchangeIDs = Utility.truncate(exchangeIDs, ',', 512);
				sendEcho(
					"List of exchanges sent with search message is too long (" + exchangeIDsLength + " characters) and has been truncated to " + 512 + " characters", false);
			}
			exchangeIDs = exchangeIDs.toUpperCase();
			synchronized (searches) {
				Integer requestID = QuoteNetHandler.getNextRequestID();
				QuoteNetHandler.startSearch(requestID.intValue(), search, exchangeIDs);
				searches.put(requestID, new SearchResult(search, exchangeIDs));
			}
		}
	}

	private void handleQuoteTickSubscription(TMsgParser tmp, InstrumentExchange ie, int err, NumberFormat localNf) {
		String mode = tmp.getTag("MODE");
		// The error codes from checkInstrumentExchange are fatal here.
		if (err == -2)
			dieWithEcho("Neither ISIN nor Symbol specified in quote tick subscription request, disconnecting...");
		else if (err == -1)
			dieWithEcho("No Exchange specified in quote tick subscription request, disconnecting...");
		else {
			if (mode != null)
				mode = mode.toUpperCase();
			// A ticker that does not exist still gets an OFF reply.
			if ("OFF".equals(mode)) {
				Ticker t = environment.findTicker(ie);
				if (t == null) {
					sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, 0, 0, null, null, localNf);
					return;
				}
				synchronized (subbedTicks) {
					subbedTicks.remove(t);
				}
				t.removeListener(this);
				sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, 0, 0, null, null, localNf);
			} else if ("L1DEC".equals(mode)) {
				TickerSub ts;
				Ticker t = environment.findTicker(ie);
				if (t == null) {
					sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, 0, 0, null, null, localNf);
					return;
				}
				synchronized (subbedTicks) {
					ts = subbedTicks.get(t);
				}
				// Dropping the last level 1 reference with no level 2 removes the ticker, e.g.
				// counts (1, 0) become (0, 0) and QTR shows OFF. Without a subscription entry the
				// reply shows zeros.
				if ((ts == null) || ((ts.l1count == 1) && (ts.l2count == 0))) {
					synchronized (subbedTicks) {
						subbedTicks.remove(t);
					}
					t.removeListener(this);
					if (ts != null)
						--ts.l1count;
					sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, (ts == null ? 0 : ts.l1count), (ts == null
						? 0
						: ts.l2count), null, null, localNf);
					return;
				}
				// Counts such as (0, 2) cannot go below zero on level 1; error 101 is reported and
				// nothing changes.
				if (ts.l1count == 0) {
					sendQuoteTickSubscriptionReply(ie, ts.submode, ts.l1count, ts.l2count, SubscriptionChangeError.LEVEL1_ALREADY_0, null, localNf);
					return;
				}
				ts.l1count--;
				sendQuoteTickSubscriptionReply(ie, ts.submode, ts.l1count, ts.l2count, null, null, localNf);
			} else if ("L2DEC".equals(mode)) {
				final TickerSub ts;
				Ticker t = environment.findTicker(ie);
				if (t == null) {
					sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, 0, 0, null, null, localNf);
					return;
				}
				synchronized (subbedTicks) {
					ts = subbedTicks.get(t);
				}
				// Mirror of L1DEC for level 2: counts (0, 1) drop the ticker.
				if ((ts == null) || ((ts.l1count == 0) && (ts.l2count == 1))) {
					synchronized (subbedTicks) {
						subbedTicks.remove(t);
					}
					t.removeListener(this);
					if (ts != null)
						--ts.l2count;
					sendQuoteTickSubscriptionReply(ie, TickerSub.SubMode.UNSET, (ts == null ? 0 : ts.l1count), (ts == null
						? 0
						: ts.l2count), null, null, localNf);
					return;
				}
				// Going from one level 2 reference to none switches back to level 1 listening and
				// ALL mode, e.g. (1, 1) → (1, 0). With (1, 3) the count just becomes (1, 2).
				if (ts.l2count == 1) {
					ts.l2count = 0;
					t.addL1Listener(this);
					ts.submode = TickerSub.SubMode.LAST_BID_ASK;
				} else if (ts.l2count == 0) {
					sendQuoteTickSubscriptionReply(ie, ts.submode, ts.l1count, ts.l2count, SubscriptionChangeError.LEVEL2_ALREADY_0, null, localNf);
					return;
				} else
					--ts.l2count;
				sendQuoteTickSubscriptionReply(ie, ts.submode, ts.l1count, ts.l2count, null, null, localNf);
			} else {
				TickerSub ts = null;
				Ticker t = environment.createTicker(ie);
				synchronized (subbedTicks) {
					ts = subbedTicks.get(t);
				}
				if (ts == null)
					ts = new TickerSub();
				TickerSub.SubMode newSubMode = ts.submode;
				int newL1Count = ts.l1count;
				int newL2Count = ts.l2count;
				// ALL clears level 2 and ensures one level 1 reference. L2 ensures one level 2
				// reference. L1INC and L2INC add one, with L1INC keeping an existing L2 mode. Any
				// other value, including a missing MODE, means last-only with level 2 cleared.
				if ("ALL".equals(mode)) {
					newSubMode = TickerSub.SubMode.LAST_BID_ASK;
					newL2Count = 0;
					if (ts.l1count == 0)
						newL1Count = 1;
				} else if ("L2".equals(mode)) {
					newSubMode = TickerSub.SubMode.LAST_BID_ASK_L2;
					if (ts.l2count == 0)
						newL2Count = 1;
				} else if ("L1INC".equals(mode)) {
					if (ts.submode != TickerSub.SubMode.LAST_BID_ASK_L2)
						newSubMode = TickerSub.SubMode.LAST_BID_ASK;
					newL1Count++;
				} else if ("L2INC".equals(mode)) {
					newSubMode = TickerSub.SubMode.LAST_BID_ASK_L2;
					newL2Count++;
				} else {
					newSubMode = TickerSub.SubMode.LAST;
					newL2Count = 0;
					if (ts.l1count == 0)
						newL1Count = 1;
				}
				// A listener is added only when a level goes from zero to non-zero; L1INC on (1,
				// 0) changes the counts but adds no listener.
				boolean updateSubscription = (ts.l1count == 0) && (newL1Count > 0) || (ts.l2count == 0) && (newL2Count > 0);
				// Clearing both flags makes realTickerChanged send a fresh QTR and level 2 notice
				// for this request.
				ts.notifiedAboutL1Subscription = false;
				ts.notifiedAboutL2Subscription = false;
				ts.submode = newSubMode;
				ts.l1count = newL1Count;
				ts.l2count = newL2Count;
				synchronized (subbedTicks) {
					subbedTicks.put(t, ts);
				}
				// When data is already there, the current state is replayed at once: every change
				// bit except the level 2 ones, plus every rank of a complete book. A 5-rank bid
				// book sets ranks 0–4.
				if (t.isL1SubscriptionCompleted()) {
					// all change bits except the L2 bid/ask bits
					int what = ~(TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK);
					BitSet l2Bid = null;
					BitSet l2Ask = null;
					if (t.isL2SubscriptionCompleted()) {
						final Account bookAccount = Account.findAccount(apiSettings.getDefaultAccountID());
						final Ticker.ExtendedL2Tick[] bidBook = t.getBidBook(bookAccount);
						final Ticker.ExtendedL2Tick[] askBook = t.getAskBook(bookAccount);
						int book_bid_len = (bidBook == null ? 0 : bidBook.length);
						int book_ask_len = (askBook == null ? 0 : askBook.length);
						if (book_bid_len != 0) {
							what |= TICKERCHANGED_L2BID;
							l2Bid = new BitSet();
							l2Bid.set(0, book_bid_len);
						}
						if (book_ask_len != 0) {
							what |= TICKERCHANGED_L2ASK;
							l2Ask = new BitSet();
							l2Ask.set(0, book_ask_len);
						}
					}
					// Runs before any listener is added. The replay passes through the same
					// filters and rate limit as live updates.
					tickerChanged(t, what, l2Bid, l2Ask, false, apiHandlerNumberFormats);
				}
				if (updateSubscription) {
					if (newL2Count > 0)
						t.addL2Listener(this);
					else
						t.addL1Listener(this);

				}
			}
		}
	}

	/**
	 * The result arrives later through quoteSnapshot or quoteSnapshotError.
	 */
	private void handleQuoteSnapshot(TMsgParser tmp, InstrumentExchange ie, int err) {
		if (err == -2)
			dieWithEcho("Neither ISIN nor Symbol specified in snapshot request, disconnecting...");
		else if (err == -1)
			dieWithEcho("No exchange specified in snapshot request, disconnecting...");
		else
			QuoteNetHandler.requestSnapshot(ie, this);
	}

	/**
	 * Validates the window and granularity and fills defaults (today, 00:00:00 to 23:59:59 local
	 * time). It then requests tick history for granularity 0 or aggregated bars otherwise; data
	 * returns through histRecipient.
	 */
	private void handleHistoricalQuoteRequest(TMsgParser tmp, InstrumentExchange ie, int err) {
		if (err == -2)
			dieWithEcho("Neither ISIN nor Symbol specified in historical quote request, disconnecting...");
		else if (err == -1)
			dieWithEcho("No exchange specified in historical quote request, disconnecting...");
		else {
			String startdate = tmp.getTag("STARTDATE");
			String starttime = tmp.getTag("STARTTIME");
			String enddate = tmp.getTag("ENDDATE");
			String endtime = tmp.getTag("ENDTIME");
			int granularity = tmp.getTagAsInt("GRANULARITY");
			SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat datetime = new SimpleDateFormat("yyyyMMddHHmmss");
			long now = System.currentTimeMillis();
			Date start, end;
			if (granularity < 0) {
				dieWithEcho("No granularity or invalid granularity specified in historical quote request, disconnecting...");
				return;
			}
			if (startdate == null)
				startdate = date.format(new Date(now));
			else if (startdate.length() != 8) {
				dieWithEcho("Invalid start date in historical quote request, disconnecting...");
				return;
			}
			if (starttime == null)
				starttime = "000000";
			else if (starttime.length() != 6) {
				dieWithEcho("Invalid start time in historical quote request, disconnecting...");
				return;
			}
			if (enddate == null)
				enddate = date.format(new Date(now));
			else if (enddate.length() != 8) {
				dieWithEcho("Invalid end date in historical quote request, disconnecting...");
				return;
			}
			if (endtime == null)
				endtime = "235959";
			else if (endtime.length() != 6) {
				dieWithEcho("Invalid end time in historical quote request, disconnecting...");
				return;
			}
			try {
				start = datetime.parse(startdate + starttime);
			} catch (ParseException p) {
				dieWithEcho("Could not parse start date/time, parsing failed at character " + p.getErrorOffset() + " of the string '" + (startdate + starttime) + "', disconnecting...");
				return;
			}
			try {
				end = datetime.parse(enddate + endtime);
			} catch (ParseException p) {
				dieWithEcho("Could not parse end date/time, parsing failed at character " + p.getErrorOffset() + " of the string '" + (enddate + endtime) + "', disconnecting...");
				return;
			}
			if (end.before(start)) {
				dieWithEcho("The given start time is greater than the given end time, disconnecting...");
				return;
			}
			if (granularity != 0) {
				// Caps bar requests at 10000 bars. A full day (86399 s) at granularity 5 gives
				// 17279 and is rejected; at granularity 10 it gives 8639 and is accepted.
				long numticks = (end.getTime() - start.getTime()) / (granularity * 1000L);
				if (numticks > 10000) {
					dieWithEcho("Ticks from " + startdate + starttime + " to " + enddate + endtime + " with a granularity of " + granularity + " would be more than 10000 ticks, disconnecting...");
					return;
				}
			}
			Integer reqid = QuoteNetHandler.getNextRequestID();
			// Registered before the request is made, so the first callback finds it.
			historyRequests.put(reqid, new HistoryRequest(ie, granularity, true));
			if (granularity == 0) {
				HistoryPeriod period = new HistoryPeriod(EnumSet.of(HistTick.Type.LAST));
				QuoteNetHandler.requestTickHistory(histRecipient, reqid, ie, period, new AbsoluteHistoryRange(new HistoryMarker(start), new HistoryMarker(end)));
			} else {
				HistoryPeriod period = new HistoryPeriod(13, granularity);
				QuoteNetHandler.requestAggregateHistory(histRecipient, reqid, ie, period, new AbsoluteHistoryRange(new HistoryMarker(start), new HistoryMarker(end)));
			}
		}
	}

	/**
	 * A null accountID means the configured default account. Returns null when the account is
	 * unknown or there is no exchange; otherwise returns the account after ACCOUNT_MAP rewriting.
	 */
	private Account getAccount(String accountID, Exchange exchange) {
		Account account;
		if (accountID == null) {
			account = Account.findAccount(apiSettings.getDefaultAccountID());
		} else {
			account = Account.findAccount(accountID);
		}
		if (account == null) {
			return null;
		}
		if (exchange == null) {
			return null;
		}
		return ACCOUNT_MAP.getAccount(exchange, account);
	}

	/**
	 * Enforced only when explicit cost confirmation is switched on. WITHCOSTS must then be
	 * true-like; otherwise an echo is sent and the caller drops the request without disconnecting.
	 */
	private boolean checkCostAcknowledged(TMsgParser tmp) {
		if (!XTPMain.explicitOrderCreationCosts_enabled) {
			return true;
		}
		String withCostsFlag = tmp.getTag("WITHCOSTS");
		if (isTrueLike(withCostsFlag)) {
			return true;
		}
		sendEcho("Order creation request ignored: You must confirm that you acknowledge the costs by including the tag WITHCOSTS with the value explicitly set to TRUE.", false);
		return false;
	}

	/**
	 * Static, so extern IDs generated by every handler come from one counter.
	 */
	private static AtomicLong lastid = new AtomicLong();
	/**
	 * NPR UPDATE=ON keeps sending changes. sendPortfolioOnce forces one full send.
	 */
	private boolean updatePortfolio;
	private boolean sendPortfolioOnce;
	/**
	 * (ISIN, accounts) → net size last sent, so only changes are sent.
	 */
	private MultiKeyHashMap2<String, String, BigDecimal> positionCache;
	/**
	 * The same patterns httpServer uses inline for its /showisin and /showchart paths.
	 */
	private static final String REGEXP_SYMBOL = "[A-Z0-9_/$-]{1,20}";
	private static final String REGEXP_MARKET = "[A-Z0-9]{1,8}";
	private static final String REGEXP_SYMBOL_OPTIONAL_MARKET = "[A-Z0-9_/$-]{1,20}(?:\\.[A-Z0-9]{1,8})?";
	private static final String REGEXP_SYMBOL_AND_MARKET = "[A-Z0-9_/$-]{1,20}\\.[A-Z0-9]{1,8}";
	private static final String REGEXP_RESTRICTIVE_SHEET = "[a-zA-Z0-9_]{0,20}";

	/**
	 * AO flow. It checks resolve errors and permissions, reads every tag and validates each one;
	 * most failures close the connection, while account and strategy problems only echo. It then
	 * generates or checks the extern ID, runs OrderCheck, starts tracking by extern ID and sends.
	 * Status then arrives through orderBookChanged.
	 */
	private void handleAddOrder(TMsgParser tmp, InstrumentExchange instrumentExchange, int error) {
		if (error == -2) {
			dieWithEcho("Neither ISIN nor Symbol specified in order-add request, disconnecting...");
			return;
		} else if (error == -1) {
			dieWithEcho("No exchange specified in order-add request, disconnecting...");
			return;
		}
		if (!isTradingAllowed()) {
			dieWithEcho("API Trading not allowed, disconnecting...");
			return;
		}
		if (!checkCostAcknowledged(tmp))
			return;
		String route = tmp.getTag("ROUTE");
		String buysell = tmp.getTag("BUYSELL");
		int size = -1;
		boolean secondarySize=false;
		// Clients at 2.03 or later may give SECONDARYSIZE or PRIMARYSIZE (not both), falling back
		// to SIZE, as a decimal. Sells round down and buys round up, so 10.4 sells 10 and buys 11.
		// A missing or unparsable value gives -1, rejected below.
		if (clientIsAtLeast(2,3)) {
			String sizespec = tmp.getTag("SECONDARYSIZE");
			if (sizespec == null) {
				sizespec = tmp.getTag("PRIMARYSIZE");
			} else {
				secondarySize = true;
				if (tmp.hasTag("PRIMARYSIZE")) {
					dieWithEcho("Cannot specify both primary and secondary sizes, disconnecting...");
					return;
				}
			}
			if (sizespec == null)
				sizespec = tmp.getTag("SIZE");
			try {
				double sizeDouble = Double.parseDouble(sizespec);
				if ("SELL".equals(buysell)) {
					size =  (int) Math.floor(sizeDouble);
				} else {
					size = (int) Math.ceil(sizeDouble);
				}
			} catch (Exception e) {
				size = -1;
			}
		} else
			size = tmp.getTagAsInt("SIZE");
		double limit = tmp.getTagAsDouble("LIMIT");
		String type = tmp.getTag("TYPE");
		double limit2 = tmp.getTagAsDouble("LIMIT2");
		double ifDoneProfit = tmp.getTagAsDouble("IFDONEPROFIT", 0.0);
		double ifDoneStop = tmp.getTagAsDouble("IFDONESTOP", 0.0);
		boolean ifDoneMOC = "YES".equals(tmp.getTag("IFDONEMOC"));
		String filltype = tmp.getTag("FILLTYPE");
		int visibleSize = tmp.getTagAsInt("VISSIZE",0);
		String validuntil = tmp.getTag("VALIDUNTIL");
		String accountID = tmp.getTagC("ACCOUNT",StringPools.ACCOUNT_POOL);
		String update = tmp.getTag("UPDATE");
		String externid = tmp.getTag("EXTERNID");
		long orderTimestamp = tmp.getTagAsLong("OTS");
		OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp,"PRICECHECK");
		String comment = tmp.getTag("COMMENT");
		String phase = tmp.getTag("PHASE");
		String openclose = tmp.getTag("OPENCLOSE");
		boolean active = !"NO".equals(tmp.getTag("ACTIVE"));
		String strategyID = tmp.getTag("STRATEGY");
		String strategyExecStyle = tmp.getTag("STR_EXECSTYLE");
		int strategyExecutionStyle= -1;
		String strategyStart= tmp.getTag("STR_START");
		Date strategyStartTime = null;
		String strategyEnd= tmp.getTag("STR_END");
		Date strategyEndTime = null;
		int strategyMinVol = tmp.getTagAsInt("STR_MINPCTVOL", 0);
		int strategyMaxVol = tmp.getTagAsInt("STR_MAXPCTVOL", 0);
		String strategyTrigger = tmp.getTag("STR_TRIGGER");
		if (buysell==null) {
			dieWithEcho("Buy or Sell not specified in order-add request, disconnecting...");
			return;
		}
		if (size<0) {
			dieWithEcho("Invalid or missing size specification in order-add request, disconnecting...");
			return;
		}
		if (limit<0.0) {
			dieWithEcho("Invalid or missing limit specification in order-add request, disconnecting...");
			return;
		}
		// An explicit negative LIMIT2 is fatal. A negative value without the tag becomes 0.
		if (limit2<0.0 && tmp.hasTag("LIMIT2")) {
			dieWithEcho("Invalid limit2 specification in order-add request, disconnecting...");
			return;
		} else if (limit2<0.0) {
			limit2=0.0;
		}
		// An explicit IFDONEPROFIT or IFDONESTOP that parses to 0 is fatal; absent ones default to
		// 0.
		if (ifDoneProfit == 0.0 && tmp.hasTag("IFDONEPROFIT")) {
			dieWithEcho("Invalid IfDoneProfit specification in order-add request, disconnecting...");
			return;
		}
		if (ifDoneStop == 0.0 && tmp.hasTag("IFDONESTOP")) {
			dieWithEcho("Invalid IfDoneStop specification in order-add request, disconnecting...");
			return;
		}
		int itype;
		if (buysell.equals("BUY")) itype=0;
		else if (buysell.equals("SELL")) itype=1;
		else {
			dieWithEcho("BUYSELL string specified invalid value, disconnecting...");
			return;
		}
		if (externid!=null && externid.length()>64) {
			dieWithEcho("EXTERNID maximum length is 64chars, disconnecting...");
			return;
		}

		Date validity;

		if (validuntil == null) {
			// valid for trading day, use exchange time zone
			Calendar exchangeCalendar = (Calendar) instrumentExchange.getCalendar().clone();
			long utcDateMillis = Util.convertDate(System.currentTimeMillis(), exchangeCalendar, Util.createUTCCalendar());
			validity = new Date(utcDateMillis);
		} else {
			SimpleDateFormat sdf = Util.createUTCYYYYMMDDFormat();
			try {
				validity = sdf.parse(validuntil);
			} catch (ParseException p) {
				dieWithEcho("Could not parse validity date, parsing failed at character " + p.getErrorOffset() + " of the string '" + validuntil + "', disconnecting...");
				return;
			}
		}

		// Missing account access only echoes; the connection stays open.
		Account account = getAccount(accountID, instrumentExchange.getExchange());
		if (account==null) {
			sendEcho("No access to account '"+accountID+"'", false);
			return;
		}

		// -1 means no TYPE was given. STD and STOP both map to STOPMODE_STOP, and the order's
		// second limit then decides how sendOrderStatus labels it.
		int stopmode=-1;
		if (type!=null) {
			if ("STD".equalsIgnoreCase(type) || "STOP".equalsIgnoreCase(type))
				stopmode = Order.STOPMODE_STOP;
			else if ("DISCRET".equalsIgnoreCase(type))
				stopmode = Order.STOPMODE_DISCRETIONARY;
			else if ("PEGGED".equalsIgnoreCase(type))
				stopmode = Order.STOPMODE_TRAILING_STOP;
			else if ("DYNABEAT".equalsIgnoreCase(type))
				stopmode = Order.STOPMODE_DYNABEAT;
			else {
				dieWithEcho("Invalid TYPE specified, disconnecting...");
				return;
			}
		}

		if (filltype != null) {
			if ("STD".equalsIgnoreCase(filltype)) {
				filltype = null;
			} else {
				if (isSupportedOrderRestriction(filltype)) {
					filltype = filltype.toUpperCase();
				} else {
					dieWithEcho("Invalid FILLTYPE specified, disconnecting...");
					return;
				}
			}
		}

		int openingclosing;
		if (openclose != null) {
			if ("OPEN".equalsIgnoreCase(openclose))
				openingclosing=Order.OPENINGCLOSING_OPENING;
			else if ("CLOSE".equalsIgnoreCase(openclose))
				openingclosing=Order.OPENINGCLOSING_CLOSING;
			else if ("AUTO".equalsIgnoreCase(openclose))
				openingclosing=Order.OPENINGCLOSING_AUTO;
			else {
				dieWithEcho("Invalid OPENCLOSE specified, disconnecting...");
				return;
			}
		} else
			openingclosing=Order.OPENINGCLOSING_AUTO;

		if (strategyID != null) {
			ExchTradeInfo eti = instrumentExchange.getExchange().getTradeInfo();
			if (eti == null || eti.strategies == null || eti.strategies.length == 0) {
				sendEcho("Exchange " + instrumentExchange.getExchange().getID() + " is not capable of strategies", false);
				return;
			}
			// match the strategy by name first, then by id
			int i;
			for (i=0; i!=eti.strategies.length; i++) {
				if (strategyID.equalsIgnoreCase(eti.strategies[i].name))
					break;
			}
			if (i==eti.strategies.length) {
				for (i=0; i!=eti.strategies.length; i++) {
					if (strategyID.equalsIgnoreCase(eti.strategies[i].id))
						break;
				}
				if (i==eti.strategies.length) {
					sendEcho("Exchange " + instrumentExchange.getExchange().getID() + " does not know strategy '" + strategyID + "'", false);
					return;
				}
			}
			// Whichever way it matched, the exchange's strategy ID is what gets sent.
			strategyID=eti.strategies[i].id;
		}

		if (strategyExecStyle != null) {
			try {
				// A leading digit means a numeric style; otherwise the value must be an enum name
				// such as AGGRESSIVE. An empty value makes charAt throw and is reported as a parse
				// failure.
				if (Character.isDigit(strategyExecStyle.charAt(0))) {
					strategyExecutionStyle = Integer.parseInt(strategyExecStyle);
				} else {
					strategyExecutionStyle = strExecStyle.valueOf(strategyExecStyle).getID();
				}
			} catch (Exception e) {
				dieWithEcho("Could not parse strategyExecutionStyle, parsing failed by " + e.getMessage() + ", disconnecting...");
				return;
			}
		}
		if (strategyStart != null) {
			// Parsed as a time of day, which yields that time on 1 January 1970 in the default
			// time zone.
			SimpleDateFormat time = new SimpleDateFormat("HHmmss");
			try {
				strategyStartTime = time.parse(strategyStart);
			} catch (ParseException p) {
				dieWithEcho("Could not parse strategyStartTime, parsing failed at character " + p.getErrorOffset() + " of the string '" + strategyStart + "', disconnecting...");
				return;
			}
		}
		if (strategyEnd != null) {
			SimpleDateFormat time = new SimpleDateFormat("HHmmss");
			try {
				strategyEndTime = time.parse(strategyEnd);
			} catch (ParseException p) {
				dieWithEcho("Could not parse strategyEndTime, parsing failed at character " + p.getErrorOffset() + " of the string '" + strategyEnd + "', disconnecting...");
				return;
			}
		}

		if (externid==null) {
			// generate a unique, strictly increasing id based on the current time
			long thisid=System.currentTimeMillis();
			long cur;
			// Compare-and-set retries when another thread took an ID meanwhile. Two orders in the
			// same millisecond 1000 get 1000 and 1001.
			do {
				cur = lastid.get();
				if (cur>=thisid)
					thisid=cur+1;
			} while (!lastid.compareAndSet(cur,thisid));
			externid = "_XTP_" + String.valueOf(thisid);
		} else {
			// A client-supplied extern ID that is already in use is fatal.
			if (environment.getOrderManager().findOrderByExternID(externid) != null) {
				dieWithEcho("The supplied EXTERNID "+externid+" has already been used, disconnecting...");
				return;
			}
		}

		String clientSource = "API";
		// for pegged orders LIMIT2 is the stop offset, otherwise the stop price
		double stopPrice, stopOffset;
		// STOPMODE_TRAILING_STOP is PEGGED. For it, LIMIT2 is the offset and the stop price stays 0.
		if (stopmode == Order.STOPMODE_TRAILING_STOP) {
			stopPrice = 0;
			stopOffset = limit2;
		} else {
			stopPrice = limit2;
			stopOffset = 0;
		}
		OrderCheck.OrderParams orderParams =
			new OrderCheck.OrderParams(account, instrumentExchange.getInstrument().getID(), instrumentExchange.getExchange(),
			active, itype, size, limit,
			stopmode, stopPrice, stopOffset, false,
			phase, filltype,
			ifDoneProfit, false, ifDoneStop, false, ifDoneMOC, null, null);

		// The interactive price check runs only with a user interface and when PRICECHECK asks for
		// it.
		OrderCheck orderCheck = OrderCheck.checkAll(
			environment, instrumentExchange, orderParams, !XTPMain.headless && priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag, clientSource);

		if (!orderCheck.passed()) {
			sendEcho("Check failed, order not sent: "+orderCheck.getFailureString(), false);
			return;
		}
		// Tracking is registered before the order is sent, so any status that follows finds the
		// entry. UPDATE=OFF tracks one-shot.
		trackOrderExternID(externid, update==null || !update.equals("OFF"));

		OrderExpiry expiry = new OrderExpiry(null, validity);
		// A false from sendOrder is fatal. True only means the request went out; the result
		// arrives as order status.
		if (!TradeNetHandler.sendOrder(null, orderCheck, clientSource,
			new OrderCreateParams(orderParams, instrumentExchange, route, visibleSize,
			expiry, externid, orderTimestamp, 0, comment, openingclosing, secondarySize,
			new OrderStrategyParams(strategyID, strategyExecutionStyle, strategyStartTime, strategyEndTime, strategyMinVol, strategyMaxVol, strategyTrigger)))) {
			dieWithEcho("Error occurred while sending order, disconnecting...");
			return;
		}
		L.info("Order added");
	}

	/**
	 * Continuous tracking uses a normal entry, otherwise a one-shot one. The first tracking call
	 * registers this handler with the order manager.
	 */
	private void trackOrderExternID(String externID, boolean continuously) {
		synchronized (trackedOrdersByID) {
			if (continuously) {
				L.info("Adding order for update, externid = " + externID);
				trackedOrdersByExternID.put(externID, new OrderSub(false));
			} else {
				trackedOrdersByExternID.put(externID, new OrderSub(true));
			}
			if (!orderChangeListening) {
				orderChangeListening = true;
				environment.getOrderManager().addOrderChangeListener(APIHandler.this);
			}
		}
	}

	/**
	 * Same by order ID. It replaces any existing entry, which resets its duplicate-suppression
	 * counters, so the next status is always sent.
	 */
	private void trackOrder(Order o, boolean continuously) {
		synchronized (trackedOrdersByID) {
			if (continuously) {
				L.info("Adding order for update, id = "+o.getID());
				trackedOrdersByID.put(o.getID(), new OrderSub(false));
			} else {
				trackedOrdersByID.put(o.getID(), new OrderSub(true));
			}
			if (!orderChangeListening) {
				orderChangeListening = true;
				environment.getOrderManager().addOrderChangeListener(APIHandler.this);
			}
		}
	}

	/**
	 * Adds a one-shot entry only when the order is not tracked already, so a continuous
	 * subscription is never downgraded.
	 */
	private void trackOrderOneShot(Order o) {
		synchronized (trackedOrdersByID) {
			OrderSub os = trackedOrdersByID.get(o.getID());
			if (os == null) {
				trackedOrdersByID.put(o.getID(), new OrderSub(true));
				if (!orderChangeListening) {
					orderChangeListening = true;
					environment.getOrderManager().addOrderChangeListener(APIHandler.this);
				}
			}
		}
	}

	/**
	 * Applies an OC message to one order: at once when built with the order, or later on the
	 * poller's thread when found by extern ID.
	 */
	private final class OrderChanger implements OrderByExternIDListener {
		private TMsgParser tmp;

		public OrderChanger(TMsgParser tmp) {
			this.tmp=tmp;
		}

		public OrderChanger(Order o, TMsgParser tmp) {
			this.tmp=tmp;
			doChange(o);
		}

		@Override
		public void orderFound(String externid, Order o) {
			if (o==null) {
				sendEcho("Unable to find order with externid " + externid, false);
				return;
			}
			doChange(o);
		}

		/**
		 * Always (re)tracks the order. A message carrying only ID and UPDATE tags just changes
		 * tracking and returns the current status. Otherwise each field is read as a nullable
		 * value, null meaning unchanged.
		 */
		private void doChange(Order o) {
			OrderSnapshot orderSnapshot = o.getSnapshot();

			boolean update = !"OFF".equals(tmp.getTag("UPDATE"));
			trackOrder(o, update);

			int tagCount = 0;
			if (tmp.hasTag("EXTERNID"))
				tagCount++;
			if (tmp.hasTag(idfield))
				tagCount++;
			if (tmp.hasTag("UPDATE"))
				tagCount++;

			// Applies only when every tag in the message is one of EXTERNID, the ID tag and
			// UPDATE.
			if (tmp.getTagCount() == tagCount) {
				L.info("Ignoring message, update change only");
				sendOrderStatus(orderSnapshot);
				return;
			}

			Integer size = tmp.getTagAsInteger("SIZE",null);
			Double limit = tmp.getTagAsDouble("LIMIT",null);
			Double limit2 = tmp.getTagAsDouble("LIMIT2",null);
			String filltype = tmp.getTag("FILLTYPE");
			Integer visibleSize = tmp.getTagAsInteger("VISSIZE",null);

			String valid = tmp.getTag("VALIDUNTIL");

			OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp,"PRICECHECK");

			String phase = tmp.getTag("PHASE");
			boolean active = !"NO".equals(tmp.getTag("ACTIVE"));

			// An unmodifiable order gets an echo only when a change was actually asked for; the
			// current status is sent either way.
			if (!orderSnapshot.isModifiable()) {
				if (size != null || limit != null || limit2 != null || visibleSize != null || valid != null || phase != null) {
					sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
				}
				sendOrderStatus(orderSnapshot);
				return;
			}

			OrderExpiry expiry;
			if (valid == null) {
				expiry = null;
			} else {
				SimpleDateFormat sdf = Util.createUTCYYYYMMDDFormat();
				try {
					expiry = new OrderExpiry(null, sdf.parse(valid));
				} catch (ParseException pe) {
					dieWithEcho("Could not parse validity date, parsing failed at character " + pe.getErrorOffset() + " of the string '" + valid + "', disconnecting...");
					return;
				}
			}

			if (filltype != null) {
				if ("STD".equalsIgnoreCase(filltype)) {
					filltype = null;
				} else {
					if (isSupportedOrderRestriction(filltype)) {
						filltype = filltype.toUpperCase();
					} else {
						dieWithEcho("Invalid FILLTYPE specified, disconnecting...");
						return;
					}
				}
			}

			String clientSource = "API";

			Double stopPriceD, stopOffsetD;

			// for pegged orders LIMIT2 is the stop offset, otherwise the stop price
			if (limit2 != null) {
				if (orderSnapshot.getStopMode(false) == Order.STOPMODE_TRAILING_STOP) {
					stopPriceD = null;
					stopOffsetD = limit2;
				} else {
					stopPriceD = limit2;
					stopOffsetD = null;
				}
			} else {
				stopOffsetD = stopPriceD = null;
			}

			// Offsets from the API are always absolute, never percentages.
			Boolean stopOffsetInPercent = stopOffsetD != null ? Boolean.FALSE : null;

			OrderChangeParams change = OrderChangeParams.create(orderSnapshot, null, active, size, limit, expiry, stopPriceD, stopOffsetD,
				stopOffsetInPercent, visibleSize, phase, filltype, null);

			OrderCheck.OrderParams orderParams =
				new OrderCheck.OrderParams(change);

			OrderCheck orderCheck = OrderCheck.checkAll(
				environment, null, orderParams, priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag, clientSource);

			if (!orderCheck.passed()) {
				sendEcho("Check failed, order not changed: "+orderCheck.getFailureString(), false);
				return;
			}

			// ERROR is fatal. UNMODIFIABLE echoes and resends status. Other results send nothing
			// here, and status follows through orderBookChanged.
			Order.OrderActionResult result = Order.changeOrder(change, orderCheck, clientSource);

			if (result == Order.OrderActionResult.ERROR) {
				dieWithEcho("Error occurred while sending order-change request, disconnecting...");
			} else if (result == Order.OrderActionResult.UNMODIFIABLE) {
				sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
				sendOrderStatus(orderSnapshot);
			}
		}
	}

	/**
	 * When both are given, the order ID wins. An ID lookup is immediate and an unknown ID only
	 * echoes; an extern ID waits for the poller.
	 */
	private void handleChangeOrder(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);
		if (!isTradingAllowed()) {
			dieWithEcho("API Trading not allowed, disconnecting...");
			return;
		}
		if (externid==null && xtpid==null) {
			dieWithEcho("Neither "+idfield+" nor EXTERNID specified in order-change message, disconnecting...");
			return;
		}
		if (xtpid == null) {
			findOrderByExternIDWithWait(externid, new OrderChanger(tmp));
		} else {
			Order o = environment.getOrderManager().findOrderByID(xtpid);
			if (o==null) {
				sendEcho("Unable to find order with "+idfield+" ID "+xtpid, false);
				return;
			}
			new OrderChanger(o, tmp);
		}
	}

	/**
	 * Cancels after checking that the order is still modifiable. One-shot tracking makes the
	 * resulting status go out once.
	 */
	private final class OrderCanceler implements OrderByExternIDListener {
		public OrderCanceler() {
		}

		public OrderCanceler(Order o) {
			doCancel(o);
		}

		@Override
		public void orderFound(String externid, Order o) {
			if (o==null) {
				sendEcho("Unable to find order with externid " + externid, false);
				return;
			}
			doCancel(o);
		}

		private void doCancel(Order o) {
			OrderSnapshot orderSnapshot = o.getSnapshot();

			if (!orderSnapshot.isModifiable()) {
				sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
				return;
			}
			trackOrderOneShot(o);
			Order.OrderActionResult result = o.doCancel("API");
			if (result==Order.OrderActionResult.ERROR) {
				dieWithEcho("Error occurred while sending order-cancellation request, disconnecting...");
			} else if (result== Order.OrderActionResult.UNMODIFIABLE) {
				sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
				sendOrderStatus(orderSnapshot);
			}
		}
	}

	/**
	 * Same lookup rules as handleChangeOrder.
	 */
	private void handleCancelOrder(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);

		if (!isTradingAllowed()) {
			dieWithEcho("API Trading not allowed, disconnecting...");
			return;
		}

		if (externid == null && xtpid == null) {
			dieWithEcho("Neither " + idfield + " nor EXTERNID specified in order-cancel message, disconnecting...");
			return;
		}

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
		// Quote requests need both the quote-request switch and trading permission, checked before
		// the instrument errors.
		if (!quoteRequestsAllowed || !isTradingAllowed()) {
			dieWithEcho("API Quote Requests not allowed, disconnecting...");
			return;
		}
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

		if (clientIsAtLeast(2, 3)) {
			String sizespec = tmp.getTag("SECONDARYSIZE");
			if (sizespec == null) sizespec = tmp.getTag("PRIMARYSIZE");
			else secondarySize = true;
			if (sizespec == null) sizespec = tmp.getTag("SIZE");
			try {
				// try to parse as a double, so we can get rid of decimal places according to buysell
				double sizeDouble = Double.parseDouble(sizespec);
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

		if (externid != null && externid.length() > 64) {
			dieWithEcho("EXTERNID maximum length is 64chars, disconnecting...");
			return;
		}

		Account account = getAccount(accountID, instrumentExchange.getExchange());
		if (account == null) {
			sendEcho("No access to account '"+accountID+"'", false);
			return;
		}

		// An absent route is sent as an empty string.
		if (route == null) route = "";

		if (externid == null) {
			long thisid = System.currentTimeMillis(), cur;
			do {
				cur=lastid.get();
				if (cur >= thisid) thisid = cur + 1;
			} while (!lastid.compareAndSet(cur, thisid));

			externid = "_XTP_"+String.valueOf(thisid);
		} else {
			if (environment.getOrderManager().findOrderByExternID(externid) != null) {
				dieWithEcho("The supplied EXTERNID "+externid+" has already been used, disconnecting...");
				return;
			}
		}

		// Tracked by extern ID like AO. The request is sent with the extern ID prefixed by QAPI_
		// as its second argument, and a secondary size adds the TCCY=2 flag.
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

		/**
		 * Adds one-shot tracking unless the order is already tracked, then sends its status
		 * through the normal path. For a continuously tracked order with no change since the last
		 * OS, nothing is sent.
		 */
		private void doRequestState(Order o) {
			trackOrderOneShot(o);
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

		/**
		 * The quote request is checked with its own parameters, tracked once, then filled; a
		 * failed send is fatal.
		 */
		private void doTradeQuote(Order o) {
			OrderSnapshot orderSnapshot = o.getSnapshot();

			if (!orderSnapshot.isModifiable()) {
				sendEcho("The specified quote request is no longer modifiable.  It's either filled, cancelled or expired.", false);
				return;
			}
			String clientSource = "API";
			OrderCheck.OrderParams orderParams = new OrderCheck.OrderParams(orderSnapshot);
			OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, !XTPMain.headless && priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag,
				clientSource);

			if (!orderCheck.passed()) {
				sendEcho("Check failed, quote not accepted: " + orderCheck.getFailureString(), false);
				return;
			}

			trackOrderOneShot(o);

			if (!TradeNetHandler.fillQuoteRequest(o.getID(), orderCheck, clientSource)) {
				dieWithEcho("Error occurred while sending trade quote request, disconnecting...");
				return;
			}
		}
	}

	/**
	 * Unlike OC and OX, this also requires cost acknowledgement.
	 */
	private void handleTradeQuote(TMsgParser tmp) {
		String externid = tmp.getTag("EXTERNID");
		Integer xtpid = tmp.getTagAsInteger(idfield, null);
		final OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp, "PRICECHECK");

		if (!isTradingAllowed()) {
			dieWithEcho("API Trading not allowed, disconnecting...");
			return;
		}

		if (externid == null && xtpid == null) {
			dieWithEcho("Neither "+idfield+" nor EXTERNID specified in trade quote message, disconnecting...");
			return;
		}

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
		// StringTokenizer skips empty tokens, so "A,,B" gives {A, B}.
		if (tosplit == null) return null;

		StringTokenizer st = new StringTokenizer(tosplit, ",");
		Set<String> res = new HashSet<String>();

		while (st.hasMoreTokens())
			res.add(st.nextToken());

		return res;
	}

	/**
	 * Answers an LO request with OL. Each order gets its ID, its extern ID unless generated
	 * (prefix _XTP_ or _TBMX_), and the fields chosen by APIFORMAT OL. The request is then
	 * cancelled with the book request manager and the reply sent.
	 */
	@Override
	public void bookRequestFinished(final BookRequestManager.Request request, final Integer errorID, final boolean canceled) {
		Set<Order> orders = request.getOrders();
		TMsg reply = new TMsg("OL", '|');
		int ordercnt = 0;

		// The request's order set is iterated under its own monitor.
		synchronized (orders) {
			for (Order o: orders) {
				reply.addTag(idfield+"."+ordercnt, o.getID());
				if (o.getExternID() != null && ((o.getExternID().length() < 5 || !o.getExternID().startsWith("_XTP_")) &&
					(o.getExternID().length() < 6 || !o.getExternID().startsWith("_TBMX_"))))
					reply.addTag("EXTERNID"+"."+ordercnt, o.getExternID());
				if (formatOLSet != null) {
					// ALL selects every optional field. Field names are case-sensitive.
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

					// Here every type other than TYPE_SELL reads BUY, whereas sendOrderStatus
					// reads every type other than TYPE_BUY as SELL.
					if (enableAll || formatOLSet.contains("BUYSELL"))
						reply.addTag("BUYSELL"+"."+ordercnt, (o.getType() == Order.TYPE_SELL) ? "SELL" : "BUY");

					if (enableAll || formatOLSet.contains("ACCOUNT"))
						reply.addTag("ACCOUNT"+"."+ordercnt, o.getAccount().getID());

					if (enableAll || formatOLSet.contains("FILLTYPE"))
						reply.addTag("FILLTYPE"+"."+ordercnt, (o.getCurrentRestrictions() != null) ? o.getCurrentRestrictions() : "STD");

					if ((enableAll || formatOLSet.contains("IFDONE")) && o.getIfDoneLeg() != Order.IFDONE_LEG_NONE) {
						if (o.getIfDoneLeg() == Order.IFDONE_LEG_PROFIT)
							reply.addTag("LEG"+"."+ordercnt, "PROFIT");
						else if (o.getIfDoneLeg() == Order.IFDONE_LEG_STOP)
							reply.addTag("LEG"+"."+ordercnt, "STOP");
						else if (o.getIfDoneLeg() == Order.IFDONE_LEG_MOC)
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
		environment.getOrderManager().getBookRequestManager().cancelRequest(request);
		sendMsg(reply, Level.INFO);
	}

	/**
	 * Intermediate book events are not forwarded; only the finished result is sent.
	 */
	@Override
	public void bookRequestReset(BookRequestManager.Request request) {
	}

	@Override
	public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder, BookRequestManager.OrderEvent event) {
	}

	/**
	 * Builds an APIFilter for account, order state, exchange and API origin, over a history range
	 * ending now with a period built from DAYSBACK. The answer arrives later through
	 * bookRequestFinished.
	 */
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

		// State names are matched exactly, e.g. STATES=ACTIVE,FILLED.
		Set<String> hStates = splitStringList(states);

		// Without WITHFILL both of the last two switches are on; WITHFILL true keeps only the
		// first, false only the second.
		if (hStates == null) ((FilterOrderState)filter.getSubFilter("orderstate")).setFilter(true, true, true, true, true, true, !withFillSpecified || withFill, !withFillSpecified || !withFill);
		else ((FilterOrderState)filter.getSubFilter("orderstate")).setFilter(hStates.contains("CREATED"), hStates.contains("INACTIVE"), hStates.contains("ACTIVE"), hStates.contains("FILLED"), hStates.contains("CANCELED"), hStates.contains("UNKNOWN"), !withFillSpecified || withFill, !withFillSpecified || !withFill);

		filter.getSubFilter("exchange").setFilterText(exchangeIDs);

		// APIONLY true leaves out orders not placed through the API.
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

	/**
	 * An OFF tag that is absent, NO or ON turns on status for all orders. Any other value, such as
	 * OFF=YES, turns it off and unregisters when nothing is tracked.
	 */
	private void handleSubscribeOrderUpdates(TMsgParser tmp) {
		String off = tmp.getTag("OFF");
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
				if (orderChangeListening && trackedOrdersByID.size() + trackedOrdersByExternID.size() == 0) {
					orderChangeListening = false;
					environment.getOrderManager().removeOrderChangeListener(this);
				}
			}

		}
	}

	/**
	 * Same OFF convention: absent, NO or ON subscribes to account messages, anything else
	 * unsubscribes.
	 */
	private void handleAccountMessageRequest(TMsgParser tmp) {
		String off = tmp.getTag("OFF");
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
		// '|' in headline and body is replaced by a backslash, because '|' separates tags in the
		// message.
		reply.addTag("HEAD", m.getHeadline().replace('|', '\\'));
		reply.addTag("BODY", m.getBody().replace('|', '\\'));
		SimpleDateFormat datetime = new SimpleDateFormat("yyyyMMddHHmmss");
		reply.addTag("TIME", datetime.format(m.getTime()));

		sendMsg(reply, Level.INFO);
	}

	/**
	 * Symbol wins over ISIN, and an exchange gives a lookup string such as "SYM.EX". The sheet is
	 * chosen and filled on the Swing thread, using the current environment.
	 */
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
		final String sub = exchangeID == null ? inst : inst + "." + exchangeID;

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
		// Synchronizing on the model serializes calls from table events and from handleNetPos.
		synchronized (positionsModel) {
			if (!updatePortfolio && !sendPortfolioOnce) return;

			// A forced send starts from an empty cache, so every non-zero position is sent.
			if (positionCache == null || sendPortfolioOnce)
				positionCache = new MultiKeyHashMap2<String, String, BigDecimal>();

			Collection<PosEntry> poslist = positionsModel.getPosEntries();
			int sentMsgCnt = 0;
			for (PosEntry pos:poslist) {
				String isin = pos.getISIN();
				String account = pos.getAccountsCSV();

				MultiKey2<String, String> key = new MultiKey2<>(isin, account);

				BigDecimal psize = positionCache.get(key);
				// Skips positions that are flat and were never sent, or unchanged since the last
				// send. Cached 100 and now 100 is skipped; cached 100 and now 0 sends NETPOS 0 and
				// removes the entry.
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

				if (pos.netSize.signum() == 0) {
					positionCache.remove(key);
				}
				else {
					positionCache.put(key, pos.netSize);
				}

			}
			// NPE ends a batch for clients at 1.96 or later. A forced send emits it even when no
			// position was sent.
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

	/**
	 * PrintWriter.checkError flushes first and then reports whether any write failed. On failure
	 * the socket is closed and this thread interrupted so the read loop ends, and true is
	 * returned.
	 */
	public boolean flushAndCheckError() {
		if (! sw.checkError ())
			return false;
		L.warning ("Communication failure with API client");
		try {
			s.close ();
			interrupt ();
		} catch (Throwable t) {}
		return true;
	}

	/**
	 * The model includes the portfolio and keeps zero positions, so a position going flat still
	 * reaches sendNetPos.
	 */
	private void createPositionsModel ()
	{
		positionsModel = new PositionsModel (environment);
		positionsModel.addTableModelListener (new TableModelListener () {
				public void tableChanged (TableModelEvent e)
				{
					// Reacts to whole-table events starting at row 0; column -1 means all columns.
					if (e.getColumn () == -1 && e.getFirstRow () == 0)
						sendNetPos ();
				}
			});
		positionsModel.setFilter (new PositionsFilter ());
		positionsModel.setIncludePortfolio (true);
		positionsModel.setHideZeroPositions (false);
		positionsModel.setNextEmptyUpdateNotified (true);

		positionsModel.startUpdate ();
	}

	/**
	 * UPDATE=OFF only stops continuous updates and returns. ON or no UPDATE also forces one full
	 * send, now or once a new model reports.
	 */
	private void handleNetPos (TMsgParser tmp)
	{
		String update = tmp.getTag ("UPDATE");
		if ("OFF".equals (update)) {
			updatePortfolio = false;
			return;
		} else if ("ON".equals (update)) {
			updatePortfolio = true;
		}
		sendPortfolioOnce = true;
		if (positionsModel == null)
			createPositionsModel ();
		else
			sendNetPos ();
	}


	/**
	 * Resolves the account like AO and passes the request on; no reply is sent here.
	 */
	private void handleQuoteUpdateRequest(TMsgParser tmp, InstrumentExchange instrumentExchange,
			int error) {
		if (error == -2) {
			dieWithEcho("Neither ISIN nor Symbol specified in quote update request, disconnecting...");
			return;
		} else if (error == -1) {
			dieWithEcho("No exchange specified in quote update request, disconnecting...");
			return;
		}
		String accountID = tmp.getTagC("ACCOUNT", StringPools.ACCOUNT_POOL);
		Account account = getAccount (accountID, instrumentExchange.getExchange ());
		if (account == null) {
			sendEcho("No access to account '" + accountID + "'", false);
			return;
		}
		TradeNetHandler.sendQuoteUpdateRequest(account, instrumentExchange);
	}

	/**
	 * Missing tags mean 0, which switches the respective limit off; a new tick limit also restarts
	 * the window.
	 */
	private void handleRateLimit (TMsgParser tmp)
	{
		setMaxTicksPerSecond (tmp.getTagAsInt ("MAXTICKSPERSECOND", 0));
		maxMarketDepthRanks = tmp.getTagAsInt ("MAXMARKETDEPTHRANKS", 0);
	}

	// APIFORMAT tags: T, QTR, FLUSHPERIOD, OS, OL, INST

	private void handleAPIFormat (TMsgParser tmp)
	{
		// Only tags that are present change settings. T=BARE or T=ATOMIC turn on bare T, ATOMIC
		// also atomic; other T values change nothing. QTR and OS become bare only for exactly BARE
		// and return to full for any other value.
		String tFormat = tmp.getTag ("T");
		if (tFormat != null) {
			if ("BARE".equals (tFormat))
				formatTBare = true;
			else if ("ATOMIC".equals (tFormat)) {
				formatTBare = true;
				formatTAtomic = true;
			}
		}
		String qtrFormat = tmp.getTag ("QTR");
		if (qtrFormat != null) {
			formatQTRBare = "BARE".equals (qtrFormat);
		}
		if (flushingThread != null) {
			// FLUSHPERIOD matters only when the flushing thread exists, i.e. without per-write
			// error checks.
			long flushPeriod = tmp.getTagAsLong ("FLUSHPERIOD", -1);
			if (flushPeriod != -1)
				flushingThread.setFlushPeriod (flushPeriod);
		}
		String osFormat = tmp.getTag ("OS");
		if (osFormat != null) {
			formatOSBare = "BARE".equals (osFormat);
		}
		// An empty OL value sets the selection to null, so OL replies go back to IDs and extern
		// IDs only.
		String olFormat = tmp.getTag ("OL");
		if (olFormat != null) {
			if (olFormat.isEmpty ())
				formatOLSet = null; // no limitation
			else {
				StringTokenizer tokenizer = new StringTokenizer (olFormat, ",");
				formatOLSet = new HashSet<String> ();
				while (tokenizer.hasMoreTokens ())
					formatOLSet.add (tokenizer.nextToken ());
			}
		}
		String prefInstrumentSpec = tmp.getTag ("INST");
		if (prefInstrumentSpec != null) {
			try {
				// valueOf is case-sensitive: INST=symbol is invalid and resets the preference to
				// ISIN.
				preferredInstrumentSpecifier = InstrumentSpecifier.valueOf (prefInstrumentSpec);
			} catch (IllegalArgumentException e) {
				L.log (Level.WARNING, "Invalid INST value", e);
				preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;
			}
		}
	}

	/**
	 * Writes both network status objects to the log; the client gets no reply.
	 */
	private void handleHackNetStats (TMsgParser tmp)
	{
		NetStatus.dumpNetStats (QuoteNetHandler.getNetStatus ());
		NetStatus.dumpNetStats (TradeNetHandler.getNetStatus ());
	}

	/**
	 * Replies with the quote server's address as host:port.
	 */
	private void handleHackQSInfo (TMsgParser tmp)
	{
		TMsg msg = new TMsg ("HACK-QSINFO", '|');
		InetSocketAddress socketAddress = QuoteNetHandler.getRemoteSocketAddress ();
		msg.addTag ("ADDRESS", socketAddress.getAddress ().getHostAddress () + ":" + socketAddress.getPort ());
		sendMsg(msg, Level.INFO);
	}

	private void handleHackQSAuth (TMsgParser tmp)
	{
		String challenge = tmp.getTag ("CHALLENGE");
		if (challenge == null) {
			sendEcho ("No CHALLENGE specified", false);
			return;
		}
		// A raw line built by hand rather than through TMsg: the response text is appended after
		// "HACK-QSAUTH|".
		String out = "HACK-QSAUTH|";
		out += QuoteNetHandler.getChallengeResponse (challenge);
		sendLine (out);
	}

	// Hands the messages that waited for this lookup to the processing thread with the resolved instrument.
	public void quoteLookup (LookupEvent event)
	{
		synchronized (this) {
			if (dead)
				return;
		}
		List<TMsgParser> al;
		synchronized (lookups) {
			// Removing the list ends the pending state, so a later request for the same key starts
			// a new lookup.
			al = lookups.remove (event.getRequest ());
		}
		if (al == null) {
			L.warning ("No list for lookup '" + event.getRequest () + "' (result '" + event.getReply () + "')");
			return;
		}
		InstrumentExchange ie = (InstrumentExchange)event.getReply ();
		if (ie == null) {
			// checkInstrumentExchange uses request type 2 for ISIN lookups and 3 for symbol
			// lookups.
			if (event.getRequestType () == 2)
				sendEcho ("Could not find Symbol for ISIN '" + event.getRequest () + "'", false);
			else
				sendEcho ("Could not find ISIN for Symbol '" + event.getRequest () + "'", false);
			return;
		}
		// Each waiting message is processed again on the processing thread, now with the
		// instrument. Their order among each other is kept, but not relative to messages the
		// reader has handled since.
		for (TMsgParser tmp: al) {
			processingThread.enqueue (tmp, ie);
		}
	}

	// Returns 0 if an instrument is given, -1 without exchange, -2 without ISIN and symbol, 1 if a lookup is pending.
	private int checkInstrumentExchange (TMsgParser tmp, InstrumentExchange instrumentExchange)
	{
		if (instrumentExchange != null)
			return 0;
		String symbol = tmp.getTagC ("SYMBOL", StringPools.SYMBOL_POOL);
		String isin = tmp.getTagC ("ISIN", StringPools.INSTRUMENT_ID_POOL);
		String exchangeID = tmp.getTagC (exchfield, StringPools.EXCHANGE_ID_POOL);
		if (exchangeID == null)
			return -1;
		if (isin == null && symbol == null)
			return -2;
		boolean lookup = false;
		// ISIN wins over SYMBOL; ISIN=abc1 with exchange ex becomes key "ABC1.EX". Only the first
		// message for a key starts a lookup, and all of them wait in the same list.
		if (isin != null) {
			String instrumentExchangeID = isin.toUpperCase () + "." + exchangeID.toUpperCase ();
			List<TMsgParser> lookupList;
			synchronized (lookups) {
				lookupList = lookups.get (instrumentExchangeID);
				if (lookupList == null) {
					lookupList = new ArrayList<TMsgParser> ();
					lookups.put (instrumentExchangeID, lookupList);
					lookup = true;
				}
				lookupList.add (tmp);
			}
			if (lookup)
				QuoteNetHandler.doLookup (this, 2, instrumentExchangeID);
		} else {
			String instrumentExchangeSymbol = symbol.toUpperCase () + "." + exchangeID.toUpperCase ();
			List<TMsgParser> lookupList;
			synchronized (lookups) {
				lookupList = lookups.get (instrumentExchangeSymbol);
				if (lookupList == null) {
					lookupList = new ArrayList<TMsgParser> ();
					lookups.put (instrumentExchangeSymbol, lookupList);
					lookup = true;
				}
				lookupList.add (tmp);
			}
			if (lookup)
				QuoteNetHandler.doLookup (this, 3, instrumentExchangeSymbol);
		}
		return 1;
	}

	// instrumentExchange is null on first processing; commands that need one start a lookup and are processed again once it is resolved.
	private boolean processLine (TMsgParser tmp, InstrumentExchange instrumentExchange, NumberFormat localNf)
	{
		// CI is always accepted; anything else before a successful CI is fatal. Commands needing
		// an instrument return early when a lookup was started and are run again by the processing
		// thread. Returns false to stop the read loop: for QUIT, unknown commands and a dead
		// handler.
		synchronized (this) {
			if (dead)
				return false;
		}
		String cmd = tmp.getSCmd ();
		if ("CI".equals (cmd)) {
			handleClientInformation (tmp);
		} else if (!loggedIn) {
			dieWithEcho ("No messages other than CI messages are allowed yet, disconnecting...");
		} else if ("E".equals (cmd)) {
			handleEcho (tmp);
		} else if ("S".equals (cmd)) {
			handleSecuritySearch (tmp);
		} else if ("QTS".equals (cmd)) {
			int error = checkInstrumentExchange (tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleQuoteTickSubscription (tmp, instrumentExchange, error, localNf);
		} else if ("QS".equals (cmd)) {
			int error = checkInstrumentExchange (tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleQuoteSnapshot (tmp, instrumentExchange, error);
		} else if ("HQR".equals (cmd)) {
			int error = checkInstrumentExchange (tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleHistoricalQuoteRequest (tmp, instrumentExchange, error);
		} else if ("AO".equals (cmd)) {
			int error = checkInstrumentExchange (tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleAddOrder (tmp, instrumentExchange, error);
		} else if ("OC".equals (cmd)) {
			handleChangeOrder (tmp);
		} else if ("OX".equals (cmd)) {
			handleCancelOrder (tmp);
		} else if ("OS".equals (cmd)) {
			handleOrderStateRequest (tmp);
		} else if ("LO".equals (cmd)) {
			handleListOrders (tmp);
		} else if ("RQ".equals (cmd)) {
			int error = checkInstrumentExchange (tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleRequestQuote (tmp, instrumentExchange, error);
		} else if ("TQ".equals (cmd)) {
			handleTradeQuote (tmp);
		} else if ("SOU".equals (cmd)) {
			handleSubscribeOrderUpdates (tmp);
		} else if ("NPR".equals (cmd)) {
			handleNetPos (tmp);
		} else if ("AQ".equals(cmd)) {
			handleAddToQuotesheet(tmp);
		} else if ("QU".equals(cmd)) {
			int error = checkInstrumentExchange(tmp, instrumentExchange);
			if (error == 1)
				return true;
			handleQuoteUpdateRequest(tmp, instrumentExchange, error);
		} else if ("RL".equals (cmd)) {
			handleRateLimit (tmp);
		} else if ("APIFORMAT".equals (cmd)) {
			handleAPIFormat (tmp);
		} else if ("AMR".equals (cmd)) {
			handleAccountMessageRequest (tmp);
		} else if ("HACK-CHART".equals (cmd)) {
			ChartManager.handleAPIChart (environment, this, tmp);
		} else if ("HACK-NETSTATS".equals (cmd)) {
			handleHackNetStats (tmp);
		} else if ("HACK-RAWTICKS".equals (cmd)) {
			QuoteNetHandler.setRawTickHandler (this);
		} else if ("HACK-QSINFO".equals (cmd)) {
			handleHackQSInfo (tmp);
		} else if ("HACK-QSAUTH".equals (cmd)) {
			handleHackQSAuth (tmp);
		} else if ("TERMINATE".equals (cmd)) {
			XTPMain.quit ("API:terminate");
		} else if ("QUIT".equals (cmd)) {
			// QUIT ends the read loop without a reply; run then closes the socket.
			return false;
		} else if ("LOGIN".equals(cmd) && clientIsAtLeast(2, 21)
				&& XTPMain.api_allowLogin) {
			// LOGIN and LOGOUT exist only for clients at 2.21 or later and when API login is
			// allowed; otherwise they fall through to the unknown-command branch and disconnect.
			handleLogin(tmp);
		} else if ("LOGOUT".equals(cmd) && clientIsAtLeast(2, 21)
				&& XTPMain.api_allowLogin) {
			handleLogout();
		} else {
			sendEcho ("Unknown command: " + cmd + ", disconnecting...", true);
			return false;
		}
		return true;
	}

	/**
	 * Forwards a raw tick line as "RWQ|T" followed by the line; installed by HACK-RAWTICKS.
	 */
	public boolean handleRawTick (String tickLine)
	{
		sendLine ("RWQ|T" + tickLine);
		return true;
	}

	/**
	 * Matches a GET or HEAD request line; run checks it only before CI.
	 */
	private static final Pattern httpHeaderPattern = Pattern.compile("(GET|HEAD) (\\S+) HTTP/1\\.[01]");

	/**
	 * Minimal HTTP responder for browser links. It reads and discards headers up to the empty line
	 * and handles /showisin and /showchart by adding to a quote sheet or opening a chart on the
	 * Swing thread. It answers with a tiny page and closes the writer, so the connection serves
	 * this one request only.
	 */
	private void httpServer (String request)
		throws IOException
	{
		L.info ("IN HTTPMODE");
		Matcher m = httpHeaderPattern.matcher (request);
		// The caller has already checked the match; calling matches here fills the groups.
		m.matches ();
		String req = m.group (2);
		L.info ("REQ " + req);
		boolean test = false;
		String l;
		while ((l = sr.readLine ()) != null && !isInterrupted () && l.length () != 0) {} // empty line ends HTTP request header
		
		// a "?close=true" suffix makes the response close the browser window
		boolean closeWindow;
		// For example "/showchart/SYM.EX?close=true" becomes the path "/showchart/SYM.EX" and a
		// reply that closes the window.
		m = Pattern.compile ("^([^\\?]*)(\\?close=true)$").matcher (req);
		if (m.matches ()) {
			closeWindow = true;
			req = m.group (1);
		} else closeWindow = false;
		
		// The optional "f" passes 0 instead of -1 as the first argument to addTicker. The third
		// group names the sheet, empty for the default sheet.
		m = Pattern.compile ("/showisin(f)?/([A-Z0-9_/$-]{1,20}(?:\\.[A-Z0-9]{1,8})?)/([a-zA-Z0-9_]{0,20})").matcher (req);
		if (m.matches ()) {
			final String f = m.group (1);
			final String isin = m.group (2);
			final String qsname = m.group (3);
			SwingUtilities.invokeLater (new Runnable () {
					public void run ()
					{
						XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment ();
						if (environment != null) {
							QuoteSheetModel qs = environment.findQuotesheetWithFallback (qsname.length () > 0 ? qsname : null);
							qs.addTicker ("f".equals (f) ? 0 : -1,
										  new TickerEntryLookup (isin, environment.getQuoteSheetSettings().getDefaultExchangeIDs ()),
										  0, 9, true);
						}
					}
				});
		}

		m = Pattern.compile ("/showchart/([A-Z0-9_/$-]{1,20}\\.[A-Z0-9]{1,8})").matcher (req);
		if (m.matches ()) {
			final String symbolAndMarket = m.group (1);
			SwingUtilities.invokeLater (new Runnable () {
					public void run ()
					{
						XTPDesktop desktop = XTPDesktop.getLastActiveDesktop ();
						if (desktop != null) {
							ChartView chart = desktop.newView (ChartView.getViewDescription ());
							chart.setInstrumentExchangeLookup (new SwingInstrumentExchangeLookup (symbolAndMarket));
						}
					}
				});
		}

		// Any path starting with /testconnection followed by at least one more character, in any
		// case, gets a 200 reply.
		m = Pattern.compile ("/testconnection.+",Pattern.CASE_INSENSITIVE).matcher (req);
		if (m.matches  ()) {
			test  = true;
		}
		
		if (test) {
			sw.println ("HTTP/1.1 200 OK");
			sw.println ();
			sw.println ("<html><head/><body>Client reachable</body></html>");
		} else if (closeWindow) {
			sw.println ("HTTP/1.1 200 OK");
			sw.println ();
			sw.println ("<SCRIPT>window.close();</SCRIPT>");
		} else {
			// Every other request gets 204 with a body that steps the browser history back.
			sw.println ("HTTP/1.1 204 No Content");
			sw.println ();
			sw.println ("<SCRIPT>history.go(-1);</SCRIPT>");
		}
		sw.close ();
	}

	/**
	 * Connection thread. It starts the processing thread, applies socket options from settings,
	 * opens the streams and starts the flushing thread. It then reads lines until end of stream,
	 * interruption or a false from processLine. Cleanup stops the helper threads, marks the
	 * handler dead, unregisters it and releases tickers, order listening, the positions model and
	 * the raw tick hook.
	 */
	public void run ()
	{
		L.info ("APIHandler starting");
		logThreadId = new LogRecord (Level.INFO, "").getThreadID ();
		Utility.startThread (processingThread);
		try {
			// A timeout of 0 means reads block without limit; a negative setting leaves the
			// socket's default.
			if (XTPMain.api_socketTimeout >= 0)
				s.setSoTimeout (XTPMain.api_socketTimeout);
			if (XTPMain.api_socketReceiveBufferSize > 0)
				s.setReceiveBufferSize (XTPMain.api_socketReceiveBufferSize);
			if (XTPMain.api_socketSendBufferSize > 0)
				s.setSendBufferSize (XTPMain.api_socketSendBufferSize);
			s.setTcpNoDelay (XTPMain.api_noDelay);
			// Uses the platform default charset, as does the reader below.
			Writer w = new OutputStreamWriter (s.getOutputStream ());
			if (XTPMain.api_sendBufferSize > 0)
				w = new BufferedWriter (w, XTPMain.api_sendBufferSize);
			L.config ("Socket soTimeout: " + s.getSoTimeout ());
			L.config ("Socket receiveBufferSize: " + s.getReceiveBufferSize ());
			L.config ("Socket sendBufferSize: " + s.getSendBufferSize ());
			L.config ("Socket tcpNoDelay: " + s.getTcpNoDelay ());
			L.config ("sendBufferSize: " + XTPMain.api_sendBufferSize);
			sw = new PrintWriter (w);
			sr = new BufferedReader (new InputStreamReader (s.getInputStream ()));

			if (flushingThread != null)
				flushingThread.start ();
			
			String l;
			
			while ((l = sr.readLine ()) != null && !isInterrupted ()) {
				L.info ("<< " + l);
				if (l.length () == 0)
					continue;
				
				// A browser request is recognised only before CI; it handles that single request
				// and ends the connection.
				if (!loggedIn && httpHeaderPattern.matcher(l).matches()) {
					httpServer (l);
					break;
				} // end of HTTP
				
				l = NetHandler.filterForbiddenCharacters(l, Pattern.compile(String.valueOf((char) 0x02)));

				TMsgParser tmp = new TMsgParser (l, (byte)'|');
				// Before CI no price format exists yet, so null is passed.
				if (!processLine (tmp, null, apiHandlerNumberFormats == null ? null : apiHandlerNumberFormats.priceFormat))
					break;
			} // end of readLine loop
			s.close ();
		} catch (Throwable t) {
			L.log (Level.WARNING, "THROW", t);
		} finally {
			// Stops the helper threads on every exit path, including exceptions.
			processingThread.interrupt ();
			if (flushingThread != null)
				flushingThread.die ();
		}
		// Marked dead before the rest of the cleanup, so late lookups and queued messages are
		// ignored.
		synchronized (this) {
			dead = true;
		}
		synchronized (handlerList) {
			handlerList.remove (this);
		}
		synchronized (subbedTicks) {
			for (Ticker t: subbedTicks.keySet ()) {
				t.removeListener (this);
			}
			subbedTicks.clear ();
		}
		// Removed whether or not it was registered.
		environment.getOrderManager().removeOrderChangeListener(this);
		if (positionsModel != null) {
			positionsModel.dispose ();
			positionsModel = null;
		}
		if (QuoteNetHandler.getRawTickHandler () == this)
			QuoteNetHandler.setRawTickHandler (null);
		L.info ("Interface " + idString + " disconnected");
	}

	/**
	 * No action on a quote disconnection; the API connection stays open.
	 */
	public void quoteDisconnected() {
	}
}
