package de.lorvivia.xtpclient.net;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.Hist;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistReply;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.APISettings;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener, QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {
	private static final Logger L = Logger.getLogger(APIHandler.class.getName());
	private static List<APIHandler> handlerList = new ArrayList<APIHandler>();
	private static final int RC_LOOKINGUP = 1;
	private static final int RC_OK = 0;
	private static final int ERROR_NOEXCHANGE = -1;
	private static final int ERROR_NEITHERSYMBOLISIN = -2;
	private static final int serverMajor = 2;
	private static final int serverMinor = 21;
	public static final AccountMap ACCOUNT_MAP = new AccountMap();
	private static final int externIdMaxLength = 64;

	public static class AccountMap {
		private MultiKeyHashMap2<String, String, String> desiredMappings;
		/**
		 * Parses comma-separated triples "country=fromAccount=toAccount", e.g.
		 * "DE=A1=A2,US=A1=A3". Entries with fewer than three parts are skipped, extra parts are
		 * ignored with a warning, and a later triple with the same country and from-account
		 * replaces an earlier one. Returns null for null input or when no valid triple exists.
		 */
		public static MultiKeyHashMap2<String, String, String> parseFoo(String mappingStr) {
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
			desiredMappings = parseFoo(XTPMain.api_countryAccountMap);
		}
		public void refresh() {
			if (desiredMappings == null) {
				exchangeAccountMap = null;
				return;
			}
			Map<String, List<Exchange>> countryToExchanges = new HashMap<String, List<Exchange>>();
			synchronized (Exchange.getExchangesLock()) {
				for (Iterator<Exchange> it = Exchange.getExchangeIterator(Exchange.IteratorMode.ALL); it.hasNext(); ) {
					Exchange exchange = it.next();
					String country = exchange.getCountry();
					// Exchanges without a country can never match a country mapping.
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
				// Entries naming an unknown account or a country without exchanges are logged and
				// skipped instead of failing the whole refresh.
				if (fromAccount == null || toAccount == null || exchanges == null) {
					L.warning(
						"No mapping: country=" + countryID + " (" + (exchanges == null ? 0 : exchanges.size()) + "), from=" + fromAccountID + " (" + fromAccount + "), to=" + toAccountID + " (" + toAccount + ")");
					continue;
				}
				for (Exchange exchange : exchanges)
					newExchangeAccountMap.put(exchange, fromAccount, toAccount);
			}
			// The new map is built completely before it is published, so readers never see a
			// half-filled map.
			exchangeAccountMap = newExchangeAccountMap;
		}
		public Account getAccount(Exchange exchange, Account account) {
			// Reading the volatile field once into a local keeps the whole lookup on one map even
			// if refresh() swaps in a new one meanwhile.
			MultiKeyHashMap2<Exchange, Account, Account> exchangeAccountMap = this.exchangeAccountMap;
			// A null map means no mappings are configured; the account is then returned unchanged,
			// as it is when an exchange/account pair has no entry.
			if (exchangeAccountMap == null)
				return account; 
			Account mappedAccount = exchangeAccountMap.get(exchange, account);
			if (mappedAccount == null)
				return account;
			return mappedAccount;
		}
		private volatile MultiKeyHashMap2<Exchange, Account, Account> exchangeAccountMap 
			= new MultiKeyHashMap2<Exchange, Account, Account>();
	}
	private enum strExecStyle {
		PATIENT ( 2 ), NORMAL ( 5 ), AGGRESSIVE ( 8 ), VERYAGGR ( 9 );
		private int id;
		strExecStyle(int id) {
			this.id = id;
		}
		public int getID() {
			return id;
		}
	}
	private static class NumberFormats {
		public final NumberFormat priceFormat;
		public final NumberFormat changeAbsFormat;
		public final NumberFormat changePercFormat;
		private static NumberFormat createNumberFormat(int maximumFractionDigits) {
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			// Minimum and maximum are equal, so prices always show that many decimals, e.g. 2
			// digits formats 5 as "5.00". Grouping is off, so 1234.5 becomes "1234.50" instead of
			// "1,234.50".
			nf.setMinimumFractionDigits(maximumFractionDigits);
			nf.setMaximumFractionDigits(maximumFractionDigits);
			nf.setGroupingUsed(false);
			return nf;
		}
		public NumberFormats(int maximumFractionDigits) {
			priceFormat = createNumberFormat(maximumFractionDigits);
			// "0.###" drops trailing zeros, e.g. 1.50 becomes "1.5"; the US symbols force '.' as
			// the decimal separator whatever the default locale is.
			changeAbsFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
			changePercFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		}		
	}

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
		private final NumberFormat processingThreadNumberFormat;
		
		public ProcessingThread(APIHandler handler) {
			super("APIHandler$ProcessingThread");
			this.handler = handler;
			// Each processing thread keeps its own NumberFormat because NumberFormat instances are
			// not thread-safe.
			processingThreadNumberFormat = NumberFormats.createNumberFormat(handler.maximumFractionDigits);
		}
		
		public void enqueue(TMsgParser tmp, InstrumentExchange instrumentExchange) {
			Entry entry = new Entry(tmp, instrumentExchange);
			processingQueue.add(entry);
		}

		@Override
		public void run() {
			L.info("ProcessingThread for APIHandler thread " + handler.logThreadId + " starting");
			try {
				// The loop exits when take() is interrupted; any other Throwable also ends the
				// thread after being logged, so later queued lines are not processed.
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
	
	private static class SocketFlushingThread extends ProxyThread {

		private final APIHandler apiHandler;
		private volatile long flushPeriod;
		private volatile boolean die;

		public SocketFlushingThread(APIHandler apiHandler) {
			super("APIHandler$FlushingThread " + apiHandler.idString);
			this.apiHandler = apiHandler;
			flushPeriod = XTPMain.api_defaultFlushPeriod;
		}

		public void setFlushPeriod(long flushPeriod) {
			this.flushPeriod = flushPeriod;
			interrupt();
		}

		public void die() {
			die = true;
			interrupt();
		}

		/**
		 * Each pass sleeps for the current period and then flushes; interrupting the sleep, either
		 * to change the period or to stop, causes an immediate flush. After die() one last flush
		 * still runs before the loop exits.
		 */
		@Override
		public void run() {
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

	public static void createHandler(XTPEnvironment environment, Socket ns) {
		APIHandler ah = new APIHandler(environment, ns);
		synchronized (handlerList) {
			handlerList.add(ah);
		}
	}

	/**
	 * Locks the handler list and then each handler's searches map, in that order; other code that
	 * takes both locks must use the same order to avoid deadlock.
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

	public static void messageAllAPIHandlers(String message) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				if (!ah.ddeLink && !ah.rtdGate)
					ah.sendEcho(message, false);
			}
		}
	}
	
	public static void sendLoginMessageToAllAPIHandlers() {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList) {
				if (!ah.ddeLink && !ah.rtdGate) {
					// LOGIN and LOGOUT messages go only to clients that reported protocol version
					// 2.21 or later.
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

	public static void reenvironmentAPIHandlers(XTPEnvironment environment) {
		synchronized (handlerList) {
			for (APIHandler ah : handlerList)
				ah.reenvironment(environment);
		}
	}
	
	private static boolean tradingAllowed = true;
	
	static void setTradingAllowed(boolean tradingAllowed) {
		APIHandler.tradingAllowed = tradingAllowed;
		L.info("Trading allowed by server " + tradingAllowed);
	}
	
	private static boolean quoteRequestsAllowed = true;
	
	static void setQuoterequestsAllowed(boolean quoteRequestsAllowed) {
		APIHandler.quoteRequestsAllowed = quoteRequestsAllowed;
		L.info("Quoterequests allowed by server " + quoteRequestsAllowed);
	}
	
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

	private static final class OrderSub {
		final boolean oneShot;
		int lastStateCount;
		int lastExecCount;
		int lastSentOSMessageHashCode;

		OrderSub(boolean oneShot) {
			this.oneShot = oneShot;
		}
	}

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

		public boolean check(OrderManager orderManager) {
			Order o = orderManager.findOrderByExternID(externid);
			// Listeners fire once the order is found or after 100 unsuccessful checks; in the
			// latter case they receive a null order. With the 100 ms poll in ExternIDThread this
			// gives roughly ten seconds.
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

	private final class ExternIDThread extends ProxyThread {
		private Map<String, OrderByExternIDListenerList> listenerListMap = new HashMap<String, OrderByExternIDListenerList>();

		public ExternIDThread() {
			super("ExternIDThread");
		}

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
			while (true) {
				// The whole scan runs under the map lock so addListener cannot modify the map
				// while the iterator removes finished entries.
				synchronized (listenerListMap) {
					// A spurious wakeup or interrupt only leads to an extra pass over an empty map
					// before the sleep.
					if (listenerListMap.size() == 0) {
						try {
							listenerListMap.wait();
						} catch (InterruptedException ie) {
						}
					}
					for (Iterator<OrderByExternIDListenerList> i = listenerListMap.values().iterator(); i.hasNext();) {
						OrderByExternIDListenerList listenerList = i.next();
						if (listenerList.check(environment.getOrderManager()))
							i.remove();
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					// not fatal
				}
			}
		}

	}

	private interface OrderByExternIDListener {
		void orderFound(String externid, Order order);
	}

	/**
	 * Case-insensitive; null and any unlisted value count as false.
	 */
	public static boolean isTrueLike(String str) {
		if (str == null)
			return false;
		str = str.toUpperCase(Locale.ENGLISH);
		return "Y".equals(str) || "T".equals(str) || "1".equals(str) || "YES".equals(str) || "TRUE".equals(str)
			|| "ON".equals(str);
	}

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

	private static OrderCheck.PriceCheckFlag getTagAsPriceCheckFlag(TMsgParser tmp, String key) {
		String priceCheckFlagStr = tmp.getTag(key);
		// "ALWAYS" must match exactly including case; any other true-like value maps to NORMAL,
		// and anything else, including a missing tag, maps to NEVER.
		if ("ALWAYS".equals(priceCheckFlagStr))
			return OrderCheck.PriceCheckFlag.ALWAYS;
		if (isTrueLike(priceCheckFlagStr))
			return OrderCheck.PriceCheckFlag.NORMAL;
		return OrderCheck.PriceCheckFlag.NEVER;
	}

	private ExternIDThread externIDThread = null;

	private void findOrderByExternIDWithWait(String externid, OrderByExternIDListener listener) {
		Order o = environment.getOrderManager().findOrderByExternID(externid);
		if (o != null) {
			listener.orderFound(externid, o);
			return;
		}
		// Locking on the class ensures at most one ExternIDThread is started even if several
		// handlers request a lookup at the same time.
		synchronized (APIHandler.class) {
			if (externIDThread == null) {
				externIDThread = new ExternIDThread();
				Utility.startThread(externIDThread);
			}
		}
		externIDThread.addListener(externid, listener);
	}

	private PositionsModel positionsModel;
	private volatile XTPEnvironment environment;
	private final Socket s;
	private PrintWriter sw;
	private BufferedReader sr;
	private final String idString;
	private final Map<Integer, SearchResult> searches;  // access synchronized
	private final Map<String, List<TMsgParser>> lookups;
	private final Map<Ticker, TickerSub> subbedTicks;   // access synchronized
	private final Map<Integer, OrderSub> trackedOrdersByID; // access synchronized
	private final Map<String, OrderSub> trackedOrdersByExternID;
	private final Map<Integer, HistoryRequest> historyRequests;
	private boolean loggedIn;
	private int clientMajor;
	private int clientMinor;
	private int logThreadId;
	private boolean ddeLink;
	private boolean rtdGate;
	private String idfield;
	private String exchfield;
	private boolean ignoretrackorders;

	private enum InstrumentSpecifier {
		ISIN, MSPID, SYMBOL
	}
	
	private boolean dead = false;
	private final ProcessingThread processingThread;
	private final SocketFlushingThread flushingThread;

	private final APISettings apiSettings;
	private int maxTicksPerSecond;
	private int ticksThisSecond;
	private long thisSecond;
	private int maxMarketDepthRanks;

	private LinkedHashMap<Ticker, TickQueueEntry> tickQueue;
	private Timer tickQueueTimer;
	private int maximumFractionDigits;
	// NumberFormats for normal Quotes (QNH)
	private NumberFormats qnhNumberFormats;	
	private NumberFormats apiHandlerNumberFormats;
	private NumberFormat orderNumberFormat;
	private boolean useTrends;
	private InstrumentSpecifier preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;
	private boolean formatTAtomic = false;
	private boolean formatTBare = false;
	private boolean formatQTRBare = false;
	private boolean formatOSBare = false;
	private Set<String> formatOLSet;
	private boolean orderChangeListening = false;

	/**
	 * HistRecipient implementation for HistoryRequests
	 */
	private final HistRecipient<Hist> histRecipient = new HistRecipient<Hist>() {

		@Override
		public void histReceived(Integer reqID, HistReply<? extends Hist> reply) {
			// On error, the null hist still triggers the header (if not yet sent) and the end
			// message, so the client always sees the request terminated.
			if (reply.isError()) {
				sendEcho("History request " + reqID + " failed: " + reply.error, false);
				histReceived(reqID, null, 0);
				return;
			}

			for (Hist hist : reply.hists)
				histReceived(reqID, hist, -1);
			// A null hist marks the end of the reply; lastTime is passed as the end value.
			histReceived(reqID, null, reply.lastTime);
		}

		private void histReceived(Integer reqID, Hist hist, long end) {
			HistoryRequest ad;
			ad = historyRequests.get(reqID);
			if (ad == null) {
				return;
			}
			// The reply header is sent exactly once, before the first tick or before the end
			// message if there were no ticks.
			if (ad.firsttick) {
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
			// Any non-null hist passed with an end value other than -1 is dropped without being
			// sent.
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
		// The handler thread is started at the end of the constructor, after every field it uses
		// has been set.
		Utility.startThread(this);
	}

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
				// The subscription counts carry over unchanged, so a ticker with both L1 and L2
				// subscribers is re-added only as an L2 listener, and falls back to L1 when the
				// exchange prohibits API L2 data.
				TickerSub sub = entry.getValue();
				if (sub.l2count > 0 && !XTPMain.isAPIL2ProhibitedExchange(instrumentExchange.getExchange()))
					t.addL2Listener(this);
				else if (sub.l1count > 0)
					t.addL1Listener(this);
				newSubbedTicks.put(t, sub);
			}
			// Clearing and refilling in place, instead of replacing the map, keeps the final field
			// and its lock object the same for other threads synchronizing on it.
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

	private boolean clientIsAtLeast(int major, int minor) {
		// Compares major versions first, then minor versions, e.g. client 3.0 passes a check for
		// 2.21, while 2.20 does not.
		return clientMajor > major || clientMajor == major && clientMinor >= minor;
	}

}
