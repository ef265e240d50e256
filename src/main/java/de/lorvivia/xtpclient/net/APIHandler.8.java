package de.lorvivia.xtpclient.net;
import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.ChartManager;
import de.lorvivia.xtpclient.ChartView;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.TickerEntryLookup;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.filter.PositionsFilter;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener, QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {
	private static final Logger L = Logger.getLogger (APIHandler.class.getName ());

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

	private interface OrderByExternIDListener {
		public void orderFound (String externID, Order order);
	}

    private volatile XTPEnvironment environment;
	private final Socket s;
	private PrintWriter sw;
	private BufferedReader sr;
	private final String idString;
	private final Map<String,List<TMsgParser>> lookups;
	private final Map<Ticker,TickerSub> subbedTicks;

	private int logThreadId;
	private String exchfield;

	private enum InstrumentSpecifier {
		ISIN,
		MSPID,
		SYMBOL
	}
	
	private static List<APIHandler> handlerList = new ArrayList<APIHandler> ();

	private boolean dead = false;

	private final ProcessingThread processingThread;
	private final SocketFlushingThread flushingThread;
	private int maxMarketDepthRanks;
	private NumberFormats apiHandlerNumberFormats;
	private InstrumentSpecifier preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;
	private boolean formatTAtomic = false;
	private boolean formatTBare = false;
	private boolean formatQTRBare = false;
	private boolean formatOSBare = false;
	private Set<String> formatOLSet;

	private PositionsModel positionsModel;
    private boolean updatePortfolio;
    private boolean sendPortfolioOnce;
	private boolean loggedIn;

	private void createPositionsModel ()
	{
		positionsModel = new PositionsModel (environment);
		positionsModel.addTableModelListener (new TableModelListener () {
				public void tableChanged (TableModelEvent e)
				{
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
	
	private void handleRateLimit (TMsgParser tmp)
	{
		setMaxTicksPerSecond (tmp.getTagAsInt ("MAXTICKSPERSECOND", 0));
		maxMarketDepthRanks = tmp.getTagAsInt ("MAXMARKETDEPTHRANKS", 0);
	}

	// APIFORMAT tags: T, QTR, FLUSHPERIOD, OS, OL, INST

	private void handleAPIFormat (TMsgParser tmp)
	{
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
			long flushPeriod = tmp.getTagAsLong ("FLUSHPERIOD", -1);
			if (flushPeriod != -1)
				flushingThread.setFlushPeriod (flushPeriod);
		}
		String osFormat = tmp.getTag ("OS");
		if (osFormat != null) {
			formatOSBare = "BARE".equals (osFormat);
		}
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
				preferredInstrumentSpecifier = InstrumentSpecifier.valueOf (prefInstrumentSpec);
			} catch (IllegalArgumentException e) {
				L.log (Level.WARNING, "Invalid INST value", e);
				preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;
			}
		}
	}

	private void handleHackNetStats (TMsgParser tmp)
	{
		NetStatus.dumpNetStats (QuoteNetHandler.getNetStatus ());
		NetStatus.dumpNetStats (TradeNetHandler.getNetStatus ());
	}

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
			al = lookups.remove (event.getRequest ());
		}
		if (al == null) {
			L.warning ("No list for lookup '" + event.getRequest () + "' (result '" + event.getReply () + "')");
			return;
		}
		InstrumentExchange ie = (InstrumentExchange)event.getReply ();
		if (ie == null) {
			if (event.getRequestType () == 2)
				sendEcho ("Could not find Symbol for ISIN '" + event.getRequest () + "'", false);
			else
				sendEcho ("Could not find ISIN for Symbol '" + event.getRequest () + "'", false);
			return;
		}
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
			return false;
        } else if ("LOGIN".equals(cmd) && clientIsAtLeast(2, 21)
                && XTPMain.api_allowLogin) {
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

	public boolean handleRawTick (String tickLine)
	{
		sendLine ("RWQ|T" + tickLine);
		return true;
	}

	private static final Pattern httpHeaderPattern = Pattern.compile("(GET|HEAD) (\\S+) HTTP/1\\.[01]");

	private void httpServer (String request)
		throws IOException
	{
		L.info ("IN HTTPMODE");
		Matcher m = httpHeaderPattern.matcher (request);
		m.matches ();
		String req = m.group (2);
		L.info ("REQ " + req);
		boolean test = false;
		String l;
		while ((l = sr.readLine ()) != null && !isInterrupted () && l.length () != 0) {} // empty line ends HTTP request header
		
		// a "?close=true" suffix makes the response close the browser window
		boolean closeWindow;
		m = Pattern.compile ("^([^\\?]*)(\\?close=true)$").matcher (req);
		if (m.matches ()) {
			closeWindow = true;
			req = m.group (1);
		} else closeWindow = false;
		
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
			sw.println ("HTTP/1.1 204 No Content");
			sw.println ();
			sw.println ("<SCRIPT>history.go(-1);</SCRIPT>");
		}
		sw.close ();
	}
	
	public void run ()
	{
		L.info ("APIHandler starting");
		logThreadId = new LogRecord (Level.INFO, "").getThreadID ();
		Utility.startThread (processingThread);
		try {
			if (XTPMain.api_socketTimeout >= 0)
				s.setSoTimeout (XTPMain.api_socketTimeout);
			if (XTPMain.api_socketReceiveBufferSize > 0)
				s.setReceiveBufferSize (XTPMain.api_socketReceiveBufferSize);
			if (XTPMain.api_socketSendBufferSize > 0)
				s.setSendBufferSize (XTPMain.api_socketSendBufferSize);
			s.setTcpNoDelay (XTPMain.api_noDelay);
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
				
				if (!loggedIn && httpHeaderPattern.matcher(l).matches()) {
					httpServer (l);
					break;
				} // end of HTTP
				
				l = NetHandler.filterForbiddenCharacters(l, Pattern.compile(String.valueOf((char) 0x02)));

				TMsgParser tmp = new TMsgParser (l, (byte)'|');
				if (!processLine (tmp, null, apiHandlerNumberFormats == null ? null : apiHandlerNumberFormats.priceFormat))
					break;
			} // end of readLine loop
			s.close ();
		} catch (Throwable t) {
			L.log (Level.WARNING, "THROW", t);
		} finally {
			processingThread.interrupt ();
			if (flushingThread != null)
				flushingThread.die ();
		}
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
        environment.getOrderManager().removeOrderChangeListener(this);
		if (positionsModel != null) {
			positionsModel.dispose ();
			positionsModel = null;
		}
		if (QuoteNetHandler.getRawTickHandler () == this)
			QuoteNetHandler.setRawTickHandler (null);
		L.info ("Interface " + idString + " disconnected");
	}

	public void quoteDisconnected() {
	}
}
