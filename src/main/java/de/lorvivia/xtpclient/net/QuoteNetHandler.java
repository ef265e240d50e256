/*
 * Runs one connection to the quote server and turns its line protocol into client events. The
 * static field nh holds the current instance, and every static request method enqueues its text
 * line into that instance's Sender thread; the Sender writes the lines through addOut and flushes
 * once per batch. run performs the doConnect handshake, resubscribes and re-sends state, then
 * reads lines and dispatches each by its first character in handleLine. Those handlers feed the
 * ticker manager, history recipients, lookup and option listeners, snapshot listeners and the news
 * managers. Static maps keyed by request ID match replies to requests, and the server's protocol
 * version decides which request formats are sent and which reply fields are parsed.
 */
package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.ProxySocket;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.CmdTokenizer;
import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.toolkit.QuoteServerErrors;
import de.lorvivia.toolkit.SaneGZIPInputStream;
import de.lorvivia.toolkit.Segment;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.Hist;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistRequestHelper;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.ImmutableHistAggregate;
import de.lorvivia.toolkit.history.L2Tick;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentExchanges;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.LookupElement;
import de.lorvivia.xtpclient.LookupEvent;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Option;
import de.lorvivia.xtpclient.ScoredInstrumentExchange;
import de.lorvivia.xtpclient.ScoredInstrumentExchanges;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.marketdata.L1SubscriptionError;
import de.lorvivia.xtpclient.marketdata.L2SubscriptionError;
import de.lorvivia.xtpclient.marketdata.MutableTickUpdates;
import de.lorvivia.xtpclient.marketdata.QSMDProvider;
import de.lorvivia.xtpclient.marketdata.Ticker;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class QuoteNetHandler extends NetHandler {

	private static final Logger logger = Logger.getLogger(QuoteNetHandler.class
			.getName());
	/**
	 * Pooled "-" marker: makeInstrumentFromReply returns null when a reply's instrument token
	 * equals it, which ends option lists and multi-result lookups and gives single lookups a null
	 * result.
	 */
	private static final String NO_INSTRUMENT = StringPools
			.poolInstrumentID("-");

	/**
	 * Lookup type codes are sent as the numeric type field of a "K" request and select how
	 * handleLookupReply parses the reply; together with the request text they form a LookupKey.
	 */
	public static final int LOOKUP_INSTRUMENT = 1;
	public static final int LOOKUP_INSTRUMENTEXCHANGE = 2;
	public static final int LOOKUP_INSTRUMENTEXCHANGE_SYMBOL = 3;
	public static final int LOOKUP_INSTRUMENTEXCHANGES = 4;
	public static final int LOOKUP_INSTRUMENTEXCHANGE_HOME = 5;
	public static final int LOOKUP_INSTRUMENT_SYMBOL = 6;
	public static final int LOOKUP_INSTRUMENTEXCHANGES_SEARCH = 7;
	public static final String NEWSREQTYPE_AGE = "age";
	public static final String NEWSREQTYPE_HEADLINE = "headline";
	public static final int MIN_SERVER_PROTOCOL_VERSION = 1;
	public static final Pattern FORBIDDEN_CHARACTERS_PATTERN = NetHandler.ALTERNATIVE_FORBIDDEN_CHARACTERS_PATTERN;
	/**
	 * addOut refuses any outgoing line longer than this, and requestNewsByHeadline truncates its
	 * search text to this length.
	 */
	public static final int MAX_QUOTE_SERVER_MESSAGE_LENGTH = 2046;
	/**
	 * doLookup answers longer requests at once with a null result instead of sending them.
	 */
	public static final int MAX_QUOTE_LOOKUP_REQUEST_LENGTH = 512;
	public static final int MAX_NEWS_HEADLINE_SEARCH_LENGTH = 512;
	public static final int MAX_SEARCH_REQUEST_LENGTH = 512;
	public static final int MAX_SEARCH_EXCHANGE_LIST_LENGTH = 512;
	public static final int MAX_SEARCH_FILTER_EXP_LENGTH = 256;
	/**
	 * Caps how much of an oversized line or request is copied into a log message.
	 */
	private static final int MAX_LONG_MESSAGE_LOGGING_LENGTH = 3072;

	/**
	 * Shared by every handler instance, so connection state and statistics carry across
	 * reconnects; run resets the statistics whenever a session ends.
	 */
	private static NetStatus netStatus = new NetStatus(NetStatus.NetType.QUOTE);

	/**
	 * Synchronized because callers of requestHistory add entries while the reader thread looks
	 * them up and removes them; an entry is removed when its end marker or an error arrives.
	 */
	private static final Map<Integer, HistRequestHelper<HistTick>> tickHistoryRecipientMap = Collections
			.synchronizedMap(new HashMap<Integer, HistRequestHelper<HistTick>>());

	private static final Map<Integer, HistRequestHelper<HistAggregate>> aggregateHistoryRecipientMap = Collections
			.synchronizedMap(new HashMap<Integer, HistRequestHelper<HistAggregate>>());
	/**
	 * Both lookup maps are guarded by synchronized(lookupRequestMap). The ID map routes replies;
	 * the key map also keeps answered requests, so doLookup can answer repeats from cache until
	 * resetLookupCache drops them.
	 */
	private static final Map<Integer, LookupRequest> lookupRequestMap = new HashMap<Integer, LookupRequest>();
	private static final Map<LookupKey, LookupRequest> lookupRequestsByKey = new HashMap<LookupKey, LookupRequest>();

	/**
	 * Same scheme as the lookup maps, guarded by synchronized(optionRequestMap): by ID to route
	 * replies, by instrument to share and cache requests.
	 */
	private static final Map<Integer, OptionLookupRequest> optionRequestMap = new HashMap<Integer, OptionLookupRequest>();
	private static final Map<Instrument, OptionLookupRequest> optionRequestsByInstrument = new HashMap<Instrument, OptionLookupRequest>();

	/**
	 * One listener per instrument exchange ID; a second requestSnapshot for the same ID replaces
	 * the first, and handleSnapshot removes the entry before calling back.
	 */
	private static final Map<String, SnapshotListener> snapshotListenerMap = new HashMap<String, SnapshotListener>();
	private static final Set<OldNewsListener> oldNewsListeners = new HashSet<OldNewsListener>();

	private static final Segment.SegmentProvider SEGMENT_PROVIDER = new QuoteNetHandlerSegmentProvider();

	/**
	 * Volatile and copied into a local before use, so a null check and the following call see the
	 * same value.
	 */
	private static volatile XTPEnvironment environment;

	/**
	 * When set, handleTick offers every raw tick line to it first, and a true result skips normal
	 * parsing.
	 */
	private static volatile APIHandler rawTickHandler;

	/**
	 * Current handler, replaced by createQuoteNetHandler; static request methods return false
	 * while it is null, and a Sender stops once it points to another instance.
	 */
	private static volatile QuoteNetHandler nh;

	/**
	 * Incremented only inside synchronized getNextRequestID, so IDs from lookups, option lookups
	 * and cache resets never collide; the first ID handed out is 1.
	 */
	private static int lastRequestID = 0;

	/**
	 * Set by die; ends the read loop and tells run's catch block that the exception came from a
	 * requested shutdown.
	 */
	private boolean dienow;

	private int exitStatusCode;

	private Socket s;

	private final LoginNetHandler.LoginAuth loginAuth;

	private final String serverID;

	/**
	 * Local time minus server time in milliseconds, from the last ping reply; 0 when that reply
	 * carried no server time.
	 */
	private long offset;

	/**
	 * Both are set from the login reply in doConnect; serverTimezone falls back to "GMT+2" when
	 * the reply has no second token.
	 */
	private String serverVersion;
	private String serverTimezone;

	public static void setRawTickHandler(APIHandler rawTickHandler) {
		QuoteNetHandler.rawTickHandler = rawTickHandler;
	}

	static APIHandler getRawTickHandler() {
		return rawTickHandler;
	}

	/**
	 * Returns the result of Set.add, so registering the same listener twice returns false and
	 * keeps one entry.
	 */
	public static boolean addOldNewsListener(OldNewsListener listener) {
		synchronized (oldNewsListeners) {
			return oldNewsListeners.add(listener);
		}
	}

	public static boolean removeOldNewsListener(OldNewsListener listener) {
		synchronized (oldNewsListeners) {
			return oldNewsListeners.remove(listener);
		}
	}

	public interface QuoteListener {

		void quoteDisconnected();

	}

	public interface LookupListener extends QuoteListener {

		void quoteLookup(LookupEvent e);

	}

	public interface OptionLookupListener extends QuoteListener {

		void optionLookup(Integer requestID, Option instrument);

		void optionLookupFinished(Integer requestID);

	}

	public interface QuoteServerHistRecipient<T extends Hist> extends
			HistRecipient<T> {

		void histReceivedError(Integer requestID,
				int errorNum,
				QuoteServerErrors.AggregateHistoryError historyError);
	}

	public interface SnapshotListener extends QuoteListener {

		void quoteSnapshot(InstrumentExchange instrument, String bid,
				String bidsize, String biddate, String ask, String asksize,
				String askdate, String last, String lastsize, String lastdate,
				String mainhigh, String highdate, String mainlow,
				String lowdate, String prestredo, String indred,
				String totalds);

		void quoteSnapshotError(InstrumentExchange instrumentExchange,
				String errorText);

	}

	public interface OldNewsListener {

		void oldNewsArrived(String newsText);

	}

	/**
	 * Hashes the challenge bytes and then loginAuth.token with SHA-1, and builds "l" plus authData
	 * (or "L" plus username when authData is null), '|', cookie, '|', the digest as written by
	 * bytesToBuilder, and '|' plus serverID when given. For username u1, cookie c1, no authData
	 * and no serverID, the result is "Lu1|c1|" followed by the digest text.
	 */
	public static String getChallengeResponse(final String challenge,
			LoginNetHandler.LoginAuth loginAuth, String serverID)
			throws NoSuchAlgorithmException {
		final byte[] challengeBytes = parseBytes(challenge);
		MessageDigest sha1 = MessageDigest.getInstance("SHA1"); //$NON-NLS-1$
		// The challenge goes into the digest before the token; swapping the two updates changes
		// the digest.
		sha1.update(challengeBytes);
		sha1.update(loginAuth.token);
		final byte[] response = sha1.digest();
		final StringBuilder sb = new StringBuilder();
		if (loginAuth.authData != null) {
			sb.append("l").append(loginAuth.authData); //$NON-NLS-1$
		} else {
			sb.append("L").append(loginAuth.username); //$NON-NLS-1$
		}
		sb.append('|');
		sb.append(loginAuth.cookie);
		sb.append('|');
		bytesToBuilder(response, sb);
		if (serverID != null) {
			sb.append('|');
			sb.append(serverID);
		}
		return sb.toString();
	}

	/**
	 * Returns -1 for null, empty or non-numeric text and the parsed value otherwise, so "12" gives
	 * 12 and "AB" gives -1; addL2Tick raises negatives to 0.
	 */
	private static int attemptParseRankSum(final String rankSumStr) {
		int rankSum = -1;
		if (rankSumStr != null && rankSumStr.length() > 0) {
			try {
				rankSum = Integer.parseInt(rankSumStr);
			} catch (NumberFormatException nfe) {
				if (logger.isLoggable(Level.FINEST))
					logger.finest("Not a rank sum: " + rankSumStr);
			}
		}
		return rankSum;
	}

	/**
	 * True for a null or empty mmid, for mmids beginning with ARCA or ISLD, for exact matches of
	 * the listed names and for any mmid beginning with a digit; "ARCA2" and "7XYZ" are true,
	 * "GSCO" is false. The empty check must run first because charAt(0) would throw on "".
	 */
	private static boolean isECNMMID(String mmid) {
		return mmid == null || mmid.length() == 0 || mmid.startsWith("ARCA")
				|| mmid.startsWith("ISLD") || mmid.equals("ATTN")
				|| mmid.equals("ARCX") || mmid.equals("CINN")
				|| mmid.equals("INCA") || mmid.equals("BRUT")
				|| mmid.equals("BRTD") || mmid.equals("TRAC")
				|| mmid.equals("REDI") || Character.isDigit(mmid.charAt(0));
	}

	/**
	 * typeStr is the whole tick type token: its first character chose ask or bid in
	 * addToTickerUpdate and the rest is the mmid, so "SARCA" gives mmid "ARCA". A token with no
	 * mmid clears that whole side in a live update but is only logged in a snapshot; a price and
	 * size that both parse to zero remove that mmid's entry; anything else becomes an L2Tick.
	 */
	private static void addL2Tick(final MutableTickUpdates tu,
			final boolean snapshot, final HistTick.Type type,
			final TickDate td, final String valStr, final String sizeStr,
			final String typeStr, final String flags) {
		if (typeStr.length() < 2) {
			if (snapshot) {
				logger.warning("Snapshot L2 tick received with empty mmid: "
						+ type + ", " + td + ", " + valStr + ", " + sizeStr
						+ ", " + typeStr + ", " + flags);
			} else {
				tu.addClearL2(type);
			}
			return;
		}
		double val = Util.zeroParseDouble(valStr);
		int size = Util.zeroParseInt(sizeStr);
		String mmid = new String(typeStr.substring(1));
		if (val == 0.0 && size == 0) {
			if (snapshot) {
				tu.addClearL2Snapshot(type, mmid);
			} else {
				tu.addClearL2(type, mmid);
			}
		} else {
			boolean ecn = isECNMMID(mmid);
			// The flags field carries the rank sum; a missing or non-numeric one counts as 0.
			int count = attemptParseRankSum(flags);
			if (count < 0)
				count = 0;
			L2Tick l2Tick = new L2Tick(type, td, val, size, mmid, ecn, count);
			if (snapshot) {
				tu.addL2SnapshotTick(l2Tick);
			} else {
				tu.addL2Tick(l2Tick);
			}
		}
	}

	/**
	 * Parses "key=value;key=value" into a map with pooled keys, splitting each entry at its first
	 * '=', so "k=a=b" maps k to "a=b". An entry without '=' is logged and skipped, a repeated key
	 * keeps its last value, and an empty input returns the immutable empty map.
	 */
	private static Map<String, String> parseSymbols(final String symbolsStr,
			final String debugFor) {
		if (symbolsStr.isEmpty()) {
			return Collections.emptyMap();
		}
		String[] symbolEntries = symbolsStr.split(";"); //$NON-NLS-1$
		Map<String, String> instrumentSymbols = new HashMap<String, String>(
				symbolEntries.length);
		for (String symbolEntry : symbolEntries) {
			int equalsIx = symbolEntry.indexOf('=');
			if (equalsIx == -1) {
				logger.warning("Received bad symbol entry for " + debugFor
						+ ": " + symbolsStr);
				continue;
			}
			String key = symbolEntry.substring(0, equalsIx);
			String value = symbolEntry.substring(equalsIx + 1);
			instrumentSymbols.put(
					StringPools.pool(key, StringPools.SYMBOL_TYPE_POOL),
					new String(value));
		}
		return instrumentSymbols;
	}

	/**
	 * Joins exchange IDs with commas in the set's iteration order, so exchanges X and Y give
	 * "X,Y"; null or empty input gives null, which makeSearchRequestString treats as no exchange
	 * restriction.
	 */
	private static String makeExchangeIDList(
			final Set<Exchange> acceptedExchanges) {
		if (acceptedExchanges == null || acceptedExchanges.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Exchange exchange : acceptedExchanges) {
			if (first) {
				first = false;
			} else {
				sb.append(","); //$NON-NLS-1$
			}
			sb.append(exchange.getID());
		}
		return sb.toString();
	}

	/**
	 * Builds "CFI=" followed by each type's CFI regex with '|' turned into ','. A pattern
	 * "ES....|EP...." gives "CFI=ES....,EP....", which keeps '|' free for the request separators
	 * that makeSearchRequestString inserts.
	 */
	private static String makeInstrumentFilterExp(
			final Set<Instrument.Type> acceptedInstrumentTypes) {
		if (acceptedInstrumentTypes == null || acceptedInstrumentTypes.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder("CFI="); //$NON-NLS-1$
		boolean first = true;
		for (Instrument.Type type : acceptedInstrumentTypes) {
			if (first) {
				first = false;
			} else {
				sb.append(","); //$NON-NLS-1$
			}
			sb.append(type.cfiPattern.pattern().replace('|', ','));
		}
		return sb.toString();
	}

	/**
	 * Produces the terms alone, terms|exchanges, terms|exchanges|filter, or terms||filter when
	 * only a filter is given; "ibm", null, "CFI=E" gives "ibm||CFI=E" and "ibm", "A,B", null gives
	 * "ibm|A,B". The filter is dropped with a warning when the current handler's server is below
	 * version 17, and kept when no handler exists.
	 */
	private static String makeSearchRequestString(final String searchterms,
			final String exchangeIDs, final String instrumentFilterExp) {
		boolean useFilter = instrumentFilterExp != null;
		QuoteNetHandler qnh = nh;
		if (useFilter && qnh != null && !qnh.internalIsSearchInstrumentFilterSupported()) {
			logger.log(
					Level.WARNING,
					"Attempt to apply instrument filter when unsupported, protocol version: " + qnh.serverProtocolVersion + ", filter ignored",
					new Exception("Stack trace")); //$NON-NLS-1$
			useFilter = false;
		}
		if (exchangeIDs == null && !useFilter) {
			return searchterms;
		}
		StringBuilder request = new StringBuilder();
		request.append(searchterms);
		if (exchangeIDs != null || useFilter) {
			request.append('|');
			if (exchangeIDs != null) {
				request.append(exchangeIDs);
			}
			if (useFilter) {
				request.append('|');
				request.append(instrumentFilterExp);
			}
		}
		return request.toString();
	}

	/**
	 * Sent as the first handshake line, "V17|" followed by the client details.
	 */
	public static final int CLIENT_PROTOCOL_VERSION = 17;

	public static void setEnvironment(XTPEnvironment environment) {
		QuoteNetHandler.environment = environment;
	}

	/**
	 * Returns null and logs when no environment is set; each caller then drops the message it was
	 * handling.
	 */
	private static Ticker.Manager getTickerManagerOrWarn() {
		XTPEnvironment environment = QuoteNetHandler.environment;
		if (environment == null) {
			logger.warning("No environment found");
			return null;
		}
		return environment.getTickerManager();
	}

	/**
	 * handlePingReply dumps net statistics on a severe latency only after more than this many
	 * samples since the last dump.
	 */
	public static final int HIGH_LATENCY_STAT_DUMP_MIN_SAMPLES = 4;

	/**
	 * Combines the prefix, connection and optional statistics message patterns into one
	 * MessageFormat. Arguments 0 to 3 come from getSessionInfo; handlePingReply adds transmitted
	 * and received KiB, latency and offset as arguments 4 to 7.
	 */
	private static Format getLatencyFormat(boolean includeStats) {
		final String MF_PREFIX = Messages
				.getString("QuoteNetHandler.latencyInfoPrefix"); //$NON-NLS-1$
		final String MF_CONNECTION = Messages
				.getString("QuoteNetHandler.latencyInfoConnectionFormat"); //$NON-NLS-1$
		final String MF_STATS = Messages
				.getString("QuoteNetHandler.latencyInfoStatsFormat"); //$NON-NLS-1$
		return new MessageFormat(MF_PREFIX + MF_CONNECTION
				+ (includeStats ? MF_STATS : "")); //$NON-NLS-1$
	}

	/**
	 * One daemon send thread per handler. It drains the bounded queue in batches of up to 128
	 * lines, writes each through addOut and flushes once per batch; an empty line is the stop
	 * marker.
	 */
	public static class Sender implements Runnable {

		public static Sender createAndStart(QuoteNetHandler qnh) {
			Sender sendThread = new Sender(qnh);
			Thread thread = new Thread(sendThread, "QuoteNetHandler-Send"); //$NON-NLS-1$
			thread.setDaemon(true);
			Utility.startThread(thread);
			return sendThread;
		}

		/**
		 * put blocks while 4096 lines are waiting, so callers of enqueue wait for the send thread
		 * instead of losing lines.
		 */
		private BlockingQueue<String> sendQueue = new ArrayBlockingQueue<String>(
				4096);
		private final QuoteNetHandler qnh;

		private volatile boolean stopped;

		private Sender(QuoteNetHandler qnh) {
			this.qnh = qnh;
		}

		/**
		 * Returns false after stop or when the caller is interrupted, restoring the interrupt
		 * flag; true means only that the line was queued, not that it was sent.
		 */
		public boolean enqueue(String out) {
			if (stopped) {
				return false;
			}
			try {
				sendQueue.put(out);
				return true;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		/**
		 * offer never blocks; if the queue is full the send thread is not waiting in take, so it
		 * still reaches the flag or the marker on its next pass.
		 */
		public void stop() {
			stopped = true;
			// prod
			sendQueue.offer(""); //$NON-NLS-1$
		}

		@Override
		public void run() {
			List<String> toProcess = new ArrayList<String>(128);
			try {
				while (true) {
					toProcess.clear();
					// respond to shutdown immediately
					// only block if not stopped
					sendQueue.drainTo(toProcess, 128);
					if (toProcess.isEmpty()) {
						if (stopped) {
							return;
						}
						toProcess.add(sendQueue.take());
					}
					for (String line : toProcess) {
						try {
							// The empty stop marker ends the thread; lines queued behind it are
							// discarded by the finally block.
							if (line.isEmpty()) {
								return;
							}
							// Once createQuoteNetHandler installs a newer handler, this older
							// sender stops writing for its handler.
							if (nh != qnh) {
								logger.warning("QuoteNetHandler has changed from " + qnh + " to " + nh + " - abandoning sender"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								return;
							}
							qnh.addOut(line);
						} catch (Exception e) {
							logger.log(Level.WARNING,
									"Exception thrown while sending line " + line, //$NON-NLS-1$
									e);
						}
					}
					qnh.sw.flush();
				}
			} catch (InterruptedException e) {
				logger.log(Level.INFO, "Send thread interrupted", e); //$NON-NLS-1$
				return;
			} finally {
				stopped = true;
				while (!sendQueue.isEmpty()) {
					sendQueue.clear();
				}
			}
		}

	}

	/**
	 * Two lookups with the same type and text are equal, so doLookup shares one server request and
	 * one cached answer between them.
	 */
	private static final class LookupKey {

		public final int requestType;
		public final String request;

		public LookupKey(int requestType, String request) {
			this.requestType = requestType;
			this.request = request;
		}

		@Override
		public int hashCode() {
			return request.hashCode() ^ requestType;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LookupKey other = (LookupKey) obj;
			return requestType == other.requestType
					&& request.equals(other.request);
		}

	}

	/**
	 * requestID changes whenever resetLookupCache re-sends the request. listeners is non-null
	 * while the request is pending and set to null once answered, which is how doLookup tells a
	 * pending request from a cached answer; lookupElement collects the result, across several
	 * reply lines for types 4 and 7.
	 */
	private static final class LookupRequest {

		public Integer requestID;

		public final LookupKey key;
		protected List<LookupListener> listeners = new ArrayList<LookupListener>();

		LookupElement lookupElement;

		public LookupRequest(Integer requestID, LookupKey key) {
			this.requestID = requestID;
			this.key = key;
		}

	}

	/**
	 * Same pending-or-answered scheme as LookupRequest; lookupresults gathers each Option reply
	 * until the terminating "-" reply.
	 */
	private static final class OptionLookupRequest {

		Integer requestID;
		List<OptionLookupListener> listeners = new ArrayList<OptionLookupListener>();

		public final Instrument instrument;
		public final List<Option> lookupresults = new ArrayList<Option>();

		public OptionLookupRequest(Integer requestID, Instrument instrument) {
			this.requestID = requestID;
			this.instrument = instrument;
		}

	}

	/**
	 * Thrown for "QX" server lines so run can tell a kick from other failures and shut the whole
	 * network down afterwards.
	 */
	private static class KickedException extends RuntimeException {

		public KickedException(String message) {
			super(message);
		}

	}

	/**
	 * First stats dump once more than 524288 bytes (512 KiB) have been sent; shouldDumpNetStats
	 * moves it forward.
	 */
	private long nextStatDumpTransmittedThreshold = 524288L;
	private int latencySamplesSinceLastStatDump = 0;
	private int highLatencySamples = 0;
	/**
	 * Set when the session becomes ready; the latency reconnect only triggers once the session is
	 * older than the configured grace period.
	 */
	private long loggedInSince;
	private String connectionInfo;
	private String remoteHost;
	private int remotePort;

	@Override
	protected Socket getSocket() {
		return s;
	}

	@Override
	protected NetStatus stat() {
		return netStatus;
	}

	/**
	 * Synchronized across all threads, so each caller gets a distinct ID; the first ID is 1.
	 */
	public static synchronized Integer getNextRequestID() {
		lastRequestID++;
		return lastRequestID;
	}

	/**
	 * Flags the shutdown and records the exit code before closing the socket and interrupting, so
	 * the blocked read fails and run sees dienow already set; every Throwable is swallowed so die
	 * can be called in any state.
	 */
	@Override
	public void die(final int error, final String errorText) {
		try {
			dienow = true;
			exitStatusCode = error;
			closeSocket();
			interrupt();
		} catch (Throwable e) {
		}
	}

	/**
	 * The handshake sends the client version line, reads the server's "V<n>" line, sends "C",
	 * reads "C<challenge>", sends the challenge response and expects "L<version>[|<timezone>]".
	 * The login timeout covers the whole exchange, and any unexpected reply throws, which ends
	 * run.
	 */
	@Override
	protected void doConnect(final String host, final int port,
			final int timeout) throws InterruptedException, IOException,
			NoSuchAlgorithmException {
		netStatus.setLastStatusConnecting(host, port);
		netStatus.setConnState(NetStatus.CONNSTATE_CONNECTING);
		connectionInfo = ""; //$NON-NLS-1$
		remoteHost = ""; //$NON-NLS-1$
		remotePort = -1;
		// connectSocket fills proxyInfo; its text is kept for the latency and status display.
		final ProxySocket.ForwarderInfo proxyInfo = new ProxySocket.ForwarderInfo();
		s = ProxySocket.connectSocket(stat().getNetwork(), host, port, timeout,
				proxyInfo);
		connectionInfo = proxyInfo.toString();
		remoteHost = host;
		remotePort = port;
		netStatus.setLastStatus(Messages
				.getString("QuoteNetHandler.connectionEstablishedStatusText")); //$NON-NLS-1$
		netStatus.setConnState(NetStatus.CONNSTATE_CONNECTED);
		s.setSendBufferSize(32768);
		// Autoflush is off, so each handshake step flushes explicitly before waiting for the
		// reply.
		PrintWriter sw = new PrintWriter(new OutputStreamWriter(
				s.getOutputStream(), Utility.UTF8), false);
		String jnlpSource = ""; //$NON-NLS-1$
		if (Util.getClientInfo().getAppJNLPCodeBase() != null) {
			jnlpSource = Util.getClientInfo().getAppJNLPCodeBase();
		}
		if (Util.getClientInfo().getAppJNLPHref() != null) {
			jnlpSource += Util.getClientInfo().getAppJNLPHref();
		}
		sw.println("V" + CLIENT_PROTOCOL_VERSION + "|"
				+ Util.getClientInfo().getAppVersion() + "@"
				+ System.getProperty("java.version") + "#" + jnlpSource); //$NON-NLS-1$
		sw.flush();
		// set login timeout to avoid being stuck forever in handshake
		s.setSoTimeout(XTPMain.net_loginTimeout);
		final InputStream is = s.getInputStream();
		// The first byte is read from the raw stream before any reader exists because it decides
		// whether the stream is gzip-compressed.
		final int firstChar = is.read();
		if (firstChar == -1) {
			throw new EOFException("No first char to read"); //$NON-NLS-1$
		}
		final InputStreamReader isr;
		String reply;
		// 'Z' only announces compression and is dropped; otherwise the byte is the start of the
		// version line and is put back in front of reply.
		if (firstChar == 'Z') {
			logger.info("Compressed stream detected"); //$NON-NLS-1$
			isr = new InputStreamReader(new SaneGZIPInputStream(is), Utility.UTF8);
			reply = ""; //$NON-NLS-1$
		} else {
			logger.info("Uncompressed stream detected"); //$NON-NLS-1$
			isr = new InputStreamReader(is, Utility.UTF8);
			reply = Character.toString((char) firstChar);
		}
		sr = new BufferedReader(isr);
		reply += readLine();
		// read server version
		if (reply.length() == 0 || reply.charAt(0) != 'V') {
			throw new RuntimeException("Protocol error (1): " + reply); //$NON-NLS-1$
		}
		CmdTokenizer cmd = new CmdTokenizer(reply.substring(1));
		serverProtocolVersion = cmd.nextTokenAsInt(0);
		logger.info("Server protocol version=" + serverProtocolVersion); //$NON-NLS-1$
		// Servers below protocol version 1 are refused here.
		if (serverProtocolVersion < 1) {
			throw new RuntimeException("Server too old (protocol v" //$NON-NLS-1$
					+ serverProtocolVersion + ")"); //$NON-NLS-1$
		}
		// send challenge request
		sw.println("C"); //$NON-NLS-1$
		sw.flush();
		// read challenge
		reply = readLine();
		if (reply == null || reply.charAt(0) != 'C') {
			throw new RuntimeException("Protocol error (2): " + reply); //$NON-NLS-1$
		}
		// The challenge is the text after the leading 'C'.
		final String challengeResponse = getChallengeResponse(reply.substring(1), loginAuth, serverID);
		// send challenge-response
		sw.println(challengeResponse);
		// login!
		sw.flush();
		reply = readLine();
		if (reply == null || reply.charAt(0) != 'L') {
			// A 'Q' reply carries the server's error text; the prefix is removed so the exception
			// message shows only that text.
			if (reply != null && reply.charAt(0) == 'Q') {
				reply = reply.substring(1);
			}
			throw new RuntimeException("Protocol error (3): " + reply); //$NON-NLS-1$
		}
		cmd = new CmdTokenizer(reply.substring(1));
		serverVersion = cmd.nextTokenAsNewString();
		if (cmd.hasMoreTokens()) {
			serverTimezone = cmd.nextTokenAsNewString();
			logger.info("Server information received: version=" + serverVersion //$NON-NLS-1$
					+ ", timezone=" + serverTimezone); //$NON-NLS-1$
		} else {
			// Version without timezone info
			serverTimezone = "GMT+2"; //$NON-NLS-1$
		}
		// set short inactivity timeout
		s.setSoTimeout(XTPMain.net_quote_soTimeout);
		// The writer is stored in the field only after login succeeded.
		this.sw = sw;
		netStatus.setLastStatus(Messages
				.getString("QuoteNetHandler.loggedInStatusText")); //$NON-NLS-1$
		netStatus.setConnState(NetStatus.CONNSTATE_LOGGEDIN);
	}

	/**
	 * Time in milliseconds of the last ping sent, starting at 1.
	 */
	long lastpingsent = 1L;

	private final Sender sender;

	/**
	 * Accumulated elsewhere, reported and reset every ten seconds by handleLineDebugTiming.
	 */
	public static long apiTickNanoTime;
	public static long apiSendNanoTime;

	private boolean enqueue(final String s) {
		return sender.enqueue(s);
	}

	/**
	 * Rejects lines over 2046 characters with a logged warning, a truncated copy of the line and a
	 * stack trace, returning false; shorter lines go to the superclass.
	 */
	@Override
	protected boolean addOut(String s) {
		if (MAX_QUOTE_SERVER_MESSAGE_LENGTH < s.length()) {
			logger.log(Level.WARNING,
					"Message length > " + MAX_QUOTE_SERVER_MESSAGE_LENGTH + ": " + Utility.truncate(s, MAX_LONG_MESSAGE_LOGGING_LENGTH), //$NON-NLS-1$
					new Exception("Stack trace")); //$NON-NLS-1$
			return false;
		}
		return super.addOut(s);
	}

	/**
	 * Sends "E<millis>|"; the server echoes the millis back and handlePingReply computes the
	 * latency from them.
	 */
	@Override
	protected void sendPing() {
		lastpingsent = System.currentTimeMillis();
		final String request = "E" + lastpingsent + "|"; //$NON-NLS-1$ //$NON-NLS-2$
		enqueue(request);
	}

	/**
	 * Type 7 requests carry \2 as their field separator; it is turned back into '|' and trimmed.
	 * Servers below 17 get "S<id>|<terms>"; other types, and type 7 on newer servers, get
	 * "K<id>|<type>|<text>", so ID 42, type 1 and text ABC give "K42|1|ABC".
	 */
	private boolean sendLookupRequest(Integer requestID, LookupKey lookupKey) {
		final String request;
		String lookupTerm = lookupKey.request;
		switch (lookupKey.requestType) {
		case LOOKUP_INSTRUMENTEXCHANGES_SEARCH:
			lookupTerm = lookupTerm.replace('\2', '|').trim();
			if (internalIsExplicitSearchRequestSupported()) {
				request = "S" + requestID + "|" + lookupTerm; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			}
		// Reached by fall-through from the search case when the server no longer takes "S"
		// requests.
		default: 
			request = "K" + requestID + "|" + lookupKey.requestType + "|" + lookupTerm; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return enqueue(request);
	}

	private boolean sendOptionLookupRequest(Integer requestID,
			Instrument instrument) {
		final String request = "P" + requestID + "|" + instrument.getID(); //$NON-NLS-1$ //$NON-NLS-2$
		return enqueue(request);
	}

	/**
	 * The feature checks compare the protocol version from the handshake: segments from 6,
	 * exchange info from 9, segment purpose from 10, search filter from 17, while explicit "S"
	 * search requests exist only below 17.
	 */
	private boolean internalIsSegmentRequestSupported() {
		return serverProtocolVersion >= 6;
	}
	
	private boolean internalIsSegmentPurposeSupported() {
		return serverProtocolVersion >= 10;
	}

	private boolean internalIsExchInfoRequestSupported() {
		return serverProtocolVersion >= 9;
	}
	
	private boolean internalIsSearchInstrumentFilterSupported() {
		return serverProtocolVersion >= 17;
	}
	
	private boolean internalIsExplicitSearchRequestSupported() {
		return serverProtocolVersion < 17;
	}
	
	private long getOffset() {
		return offset;
	}

	private Object[] getSessionInfo() {
		final Object[] args = { remoteHost, remotePort, username,
				connectionInfo };
		return args;
	}

	/**
	 * After each dump the next threshold is transmitted plus min(64 MiB, transmitted). Crossing
	 * 524288 at 600000 bytes sets it to 1200000, and at 100 MiB the next dump comes at 164 MiB, so
	 * dumps become sparser until they occur every 64 MiB.
	 */
	public boolean shouldDumpNetStats(final long transmitted) {
		if (transmitted > nextStatDumpTransmittedThreshold) {
			nextStatDumpTransmittedThreshold = transmitted
					+ Math.min(67108864L, transmitted);
			return true;
		}
		return false;
	}

	/**
	 * Parses "<echo>[|<serverTime>]": latency is now minus echo and offset is now minus server
	 * time. With now 10000, echo 9950 and server time 9980, latency is 50 and offset 20. Logs at a
	 * level chosen by latency, updates the status text and offset, and can throw to force a
	 * reconnect on sustained high latency.
	 */
	private void handlePingReply(final String line) {
		int pipeIndex = line.indexOf('|');
		final String echo;
		// Reset first, so a reply without server time reports an offset of 0.
		offset = 0;
		final long currentTime = System.currentTimeMillis();
		if (pipeIndex != -1) {
			echo = line.substring(0, pipeIndex);
			final String offsetStr = line.substring(pipeIndex + 1);
			if (offsetStr.length() > 0) {
				offset = currentTime - Long.parseLong(offsetStr);
			}
		} else {
			echo = line;
		}
		final long latency = currentTime - Long.parseLong(echo);
		latencySamplesSinceLastStatDump++;
		final Level latencyLogLevel = XTPUtilities
				.getLoggingLevelForLatency(latency);
		if (logger.isLoggable(latencyLogLevel)) {
			logger.log(latencyLogLevel, "Latency: " + latency); //$NON-NLS-1$
		}
		// && binds tighter than ||: a dump happens whenever the traffic threshold is crossed, or
		// on a severe latency after more than four samples since the last dump.
		if (shouldDumpNetStats(stat().getStatistics().getSessionTransmitted())
				|| latencyLogLevel.intValue() >= Level.SEVERE.intValue()
				&& latencySamplesSinceLastStatDump > HIGH_LATENCY_STAT_DUMP_MIN_SAMPLES) {
			NetStatus.dumpNetStats(stat());
			NetStatus.dumpNetStats(TradeNetHandler.getNetStatus());
			latencySamplesSinceLastStatDump = 0;
		}
		final Object[] args = { remoteHost, remotePort, username,
				connectionInfo,
				stat().getStatistics().getSessionTransmitted() / 1024.0,
				stat().getStatistics().getSessionReceived() / 1024.0, latency,
				offset, };
		netStatus.setLatencyInfo(getLatencyFormat(true).format(args));
		netStatus.setTimeOffset(offset);
		if (XTPMain.net_quote_latencyReconnect_enabled) {
			if (latency > XTPMain.net_quote_latencyReconnect_millis) {
				// Only consecutive slow samples count; any faster reply resets the count to 0.
				highLatencySamples++;
				if (highLatencySamples >= XTPMain.net_quote_latencyReconnect_samples) {
					final long loggedInDuration = System.currentTimeMillis()
							- loggedInSince;
					if (loggedInDuration > XTPMain.net_quote_latencyReconnect_after) {
						// The exception leaves the read loop, and run reports the error and closes
						// the connection.
						throw new RuntimeException("High latency (" //$NON-NLS-1$
								+ highLatencySamples + ", " //$NON-NLS-1$
								+ latency + "ms)"); //$NON-NLS-1$
					}
				}
			} else {
				highLatencySamples = 0;
			}
		}
	}

	/**
	 * Reads "<instrument>|<exchange>" and reports a level 2 subscription completed without error
	 * for "instrument.exchange".
	 */
	private static void handleLevel2SubscribeConfirmation(
			final String line) {
		CmdTokenizer ct = new CmdTokenizer(line);
		String instrumentID = ct.nextToken();
		String exchangeID = ct.nextToken();
		String instrumentExchangeID = instrumentID + "." + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			return;
		}
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		tu.addL2SubscriptionCompleted(null, null);
		tickerManager.processTickUpdates(QSMDProvider.INSTANCE, tu);
	}

	private static void handleSubscribeConfirmation(final String line) {
		CmdTokenizer ct = new CmdTokenizer(line);
		String instrumentID = ct.nextToken();
		String exchangeID = ct.nextToken();
		String instrumentExchangeID = instrumentID + "." + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			return;
		}
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		tu.addL1SubscriptionCompleted(null, null);
		tickerManager.processTickUpdates(QSMDProvider.INSTANCE, tu);
	}

	/**
	 * The third token's first character is the error code and the remainder is the message, so
	 * "XNo such instrument" gives NOT_FOUND with text "No such instrument". A '-' code or "OK" is
	 * ignored, and only level 2 has '1', meaning SEE_L1. If no ticker manager exists the message
	 * is never read.
	 */
	private static void handleSubscribeError(final String line,
			final boolean level2) {
		CmdTokenizer ct = new CmdTokenizer(line);
		String instrumentID = ct.nextToken();
		String exchangeID = ct.nextToken();
		String instrumentExchangeID = instrumentID + "." + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			logger.warning("l2=" + level2);
			return;
		}
		String msg = ct.nextToken();
		char typ = msg.charAt(0);
		if (typ == '-' || msg.equals("OK")) {
			return;
		}
		final String longError = new String(msg.substring(1));
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		if (level2) {
			L2SubscriptionError subscriptionError;
			if (typ == 'X' || typ == 'M') {
				subscriptionError = L2SubscriptionError.NOT_FOUND;
			} else if (typ == 'P' || typ == 'T') {
				subscriptionError = L2SubscriptionError.NO_PERMISSION;
			} else if (typ == 'N') {
				subscriptionError = L2SubscriptionError.LIMIT_EXCEEDED;
			} else if (typ == '1') {
				subscriptionError = L2SubscriptionError.SEE_L1;
			} else {
				subscriptionError = L2SubscriptionError.UNKNOWN;
			}
			tu.addL2SubscriptionCompleted(subscriptionError, longError);
		} else {
			L1SubscriptionError subscriptionError;
			if (typ == 'X' || typ == 'M') {
				subscriptionError = L1SubscriptionError.NOT_FOUND;
			} else if (typ == 'P' || typ == 'T') {
				subscriptionError = L1SubscriptionError.NO_PERMISSION;
			} else if (typ == 'N') {
				subscriptionError = L1SubscriptionError.LIMIT_EXCEEDED;
			} else {
				subscriptionError = L1SubscriptionError.UNKNOWN;
			}
			tu.addL1SubscriptionCompleted(subscriptionError, longError);
		}
		tickerManager.processTickUpdates(QSMDProvider.INSTANCE, tu);
	}

	/**
	 * Known error numbers get localized text and their own scope; unknown numbers, or a known
	 * error without text, fall back to the number as text; unknown numbers also get PARAMETERS
	 * scope.
	 */
	private static void notifyHistoryError(
			final HistRequestHelper<?> request,
			final int errorNum) {
		QuoteServerErrors.AggregateHistoryError error = QuoteServerErrors
				.findAggregateHistoryError(errorNum);
		String errorText = null;
		if (error != null) {
			switch (error) {
			case LIMIT_EXCEEDED:
				errorText = Messages
						.getString("QuoteNetHandler.limitExceededHistoryErrorText"); //$NON-NLS-1$
				break;
			case NO_ISIN_FOR_MARKET:
				errorText = Messages
						.getString("QuoteNetHandler.noInstrumentHistoryErrorText"); //$NON-NLS-1$
				break;
			case NO_PERMISSION:
				errorText = Messages
						.getString("QuoteNetHandler.noPermissionHistoryErrorText"); //$NON-NLS-1$
				break;
			case START_TIME_LATER_THAN_END_TIME:
				errorText = Messages
						.getString("QuoteNetHandler.badRequestHistoryErrorText"); //$NON-NLS-1$
				break;
			default:
				break;
			}
		}
		if (errorText == null) {
			errorText = Integer.toString(errorNum);
		}
		request.sendError(error == null ? QuoteServerErrors.ErrorScope.PARAMETERS : error
				.getScope(), errorText);
	}

	/**
	 * Reply lines are "<id>|<time>|<type>|<value>|<volume>". A time of "." ends the request with
	 * sendHists(0), and the Long.MIN_VALUE text marks an error whose number follows; both remove
	 * the map entry. Unknown types, negative values or sizes and zero values are dropped, and
	 * parse failures are logged.
	 */
	private static void handleHistoryReply(final String line) {
		CmdTokenizer ct = new CmdTokenizer(line);
		Integer id = ct.nextTokenAsInteger();
		final HistRequestHelper<HistTick> request = tickHistoryRecipientMap
				.get(id);
		String nt = ct.nextToken();
		if (".".equals(nt)) {
			request.sendHists(0L);
			tickHistoryRecipientMap.remove(id);
			return;
		}
		try {
			if ("-9223372036854775808".equals(nt)) {
				int errorNum = ct.nextTokenAsInt();
				notifyHistoryError(request, errorNum);
				tickHistoryRecipientMap.remove(id);
				return;
			}
			String typ = ct.nextToken();
			HistTick.Type type;
			if ("L".equals(typ)) {
				type = HistTick.Type.LAST;
			} else if ("B".equals(typ)) {
				type = HistTick.Type.BID;
			} else if ("A".equals(typ)) {
				type = HistTick.Type.ASK;
			} else {
				return;
			}
			final TickDate when = TickDate.parseTickDate(nt);
			final double val = ct.nextTokenAsDouble();
			final int vol = ct.nextTokenAsInt();
			final HistTick tick = new HistTick(type, when, val, vol, null);
			if (tick.val < 0) {
				logger.warning("val < 0: " + line);
				return;
			}
			if (tick.size < 0) {
				logger.warning("size < 0: " + line);
				return;
			}
			if (tick.val != 0) {
				request.addHist(tick);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
			return;
		}
	}

	/**
	 * Reads "<instrument>|<exchange>|<done>"; only done equal to 1 reports the level 2 snapshot as
	 * complete.
	 */
	private static void handleSnapshotComplete(final String line) {
		CmdTokenizer c = new CmdTokenizer(line);
		String instrumentID = c.nextToken();
		String exchangeID = c.nextToken();
		int done = c.nextTokenAsInt();
		if (done != 1) {
			return;
		}
		String instrumentExchangeID = instrumentID + '.' + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			return;
		}
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		tu.addL2SnapshotComplete();
		tickerManager.processTickUpdates(QSMDProvider.INSTANCE, tu);
	}

	/**
	 * Reads "<instrument>|<exchange>|<feed 1 or 2>|<message>[...]". "N" with score and quality
	 * reports a changed feed and "N" alone a vanished one, "C" reports the quote complete, "Q" is
	 * only logged, and other messages are ignored. The feed level appears only in the log text.
	 */
	private static void handleFeedInfo(final String line) {
		CmdTokenizer c = new CmdTokenizer(line);
		String instrumentID = c.nextToken();
		String exchangeID = c.nextToken();
		String instrumentExchangeID = instrumentID + "." + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			return;
		}
		String feedType = c.nextToken();
		boolean level2;
		if ("1".equals(feedType)) {
			level2 = false;
		} else if ("2".equals(feedType)) {
			level2 = true;
		} else {
			logger.warning("Unknown feed type: " + feedType);
			return;
		}
		String msgType = c.nextToken();
		MutableTickUpdates tu = null;
		if ("N".equals(msgType)) {
			tu = new MutableTickUpdates(instrumentExchangeID);
			if (!c.hasMoreTokens()) {
				tu.addFeedGone();
			} else {
				int score = c.nextTokenAsInt();
				int quality = c.nextTokenAsInt();
				tu.addFeedChanged(score, quality);
			}
		} else if ("C".equals(msgType)) {
			tu = new MutableTickUpdates(instrumentExchangeID);
			tu.addFeedQuoteComplete();
		} else if ("Q".equals(msgType)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Feed (level " + (level2 ? "2" : "1")
						+ ") Quality Changed for " + instrumentExchangeID
						+ ": " + c.nextToken());
			}
		}
		if (tu != null) {
			tickerManager.processTickUpdates(QSMDProvider.INSTANCE, tu);
		}
	}

	/**
	 * Reply lines are "<id>|<start>|<open>|<close>|<high>|<low>|<volume>". A start of
	 * Long.MIN_VALUE is followed by an error number, and a start with nothing after it is the end
	 * marker passed to sendHists; both remove the entry. The constructor below takes high and low
	 * before open and close, unlike the wire order.
	 */
	private static void handleAggregateReply(final String line) {
		CmdTokenizer c = new CmdTokenizer(line);
		Integer reqid;
		final HistRequestHelper<HistAggregate> request;
		final long starttime;
		final double open;
		final double close;
		final double high;
		final double low;
		final long volume;
		try {
			reqid = c.nextTokenAsInteger();
			request = aggregateHistoryRecipientMap.get(reqid);
			if (request == null) {
				logger
						.warning("No recipient for aggregate request " + reqid); //$NON-NLS-1$
				return;
			}
			starttime = c.nextTokenAsLong();
			if (starttime == Long.MIN_VALUE) {
				int errorNum = c.nextTokenAsInt();
				notifyHistoryError(request, errorNum);
				aggregateHistoryRecipientMap.remove(reqid);
				return;
			}
			if (!c.hasMoreTokens()) {
				if (logger.isLoggable(Level.FINEST))
					logger.finest("Got aggregate endtick: " + line); //$NON-NLS-1$
				request.sendHists(starttime);
				aggregateHistoryRecipientMap.remove(reqid);
				return;
			}
			open = c.nextTokenAsDouble();
			close = c.nextTokenAsDouble();
			high = c.nextTokenAsDouble();
			low = c.nextTokenAsDouble();
			volume = c.nextTokenAsLong();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("reqid=" + reqid + ", starttime=" //$NON-NLS-1$ //$NON-NLS-2$
						+ new Date(starttime) + ", O=" + open + ",C=" + close //$NON-NLS-1$ //$NON-NLS-2$
						+ ",H=" + high + ",L=" + low + ",V=" + volume); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (NumberFormatException nfe) {
			logger.log(Level.WARNING, "THROW", nfe); //$NON-NLS-1$
			return;
		}
		final HistAggregate ha = new ImmutableHistAggregate(starttime, high,
				low, open, close, volume);
		request.addHist(ha);
	}

	private static void handleSnapshot(final String line) {
		CmdTokenizer c = new CmdTokenizer(line);
		final String res;
		String bid = null;
		String bidsize = null;
		String biddate = null;
		String ask = null;
		String asksize = null;
		String askdate = null;
		String last = null;
		String lastsize = null;
		String lastdate = null;
		String prestredo = null;
		String indred = null;
		String totalds = null;
		String mainhigh = null;
		String highdate = null;
		String mainlow = null;
		String lowdate = null;
		String instrumentID = c.nextToken();
		String exchangeID = c.nextToken();
		c.nextToken();
		res = c.nextToken();
		InstrumentExchange instrumentExchange = InstrumentExchange
				.getInstrumentExchange(instrumentID + "." + exchangeID);
		if (instrumentExchange == null) {
			logger.warning("No instrumentExchange for snapshot of "
					+ instrumentID + "." + exchangeID);
			return;
		}
		SnapshotListener sl = snapshotListenerMap.get(instrumentExchange
				.getID());
		if (sl == null) {
			logger.warning("No snapshot listener");
			return;
		}
		// Removed before any callback, so each listener is called at most once per request.
		snapshotListenerMap.remove(instrumentExchange.getID());
		if ("X".equals(res.substring(0, 1))) {
			// error!
			final String errorText = new String(res.substring(1));
			sl.quoteSnapshotError(instrumentExchange, errorText);
			logger.warning("Error: " + errorText);
			return;
		}
		while (c.hasMoreTokens()) {
			String typ = c.nextToken();
			String val = c.nextToken();
			if (val.length() == 0 || "null".equals(val)) {
				val = null;
			} else {
				val = new String(val);
			}
			String size = c.nextToken();
			if (size.length() == 0 || "null".equals(size)) {
				size = null;
			} else {
				size = new String(size);
			}
			String time = c.nextToken();
			if (time.length() == 0 || "null".equals(time)) {
				time = null;
			} else {
				time = new String(time);
			}
			if ("B".equals(typ)) {
				bid = val;
				bidsize = size;
				biddate = time;
			} else if ("A".equals(typ)) {
				ask = val;
				asksize = size;
				askdate = time;
			} else if ("L".equals(typ)) {
				last = val;
				lastsize = size;
				lastdate = time;
			} else if ("H".equals(typ)) {
				mainhigh = val;
				highdate = time;
			} else if ("M".equals(typ)) {
				mainlow = val;
				lowdate = time;
			} else if ("C".equals(typ)) {
				prestredo = val;
			} else if ("I".equals(typ)) {
				indred = val;
			} else if ("T".equals(typ)) {
				totalds = size;
			}
		}
		sl.quoteSnapshot(instrumentExchange, bid, bidsize, biddate, ask,
				asksize, askdate, last, lastsize, lastdate, mainhigh,
				highdate, mainlow, lowdate, prestredo, indred, totalds);
	}

	/**
	 * Picks the tick kind from the type's first character. 'L' with flags starting "AUCT" becomes
	 * an IND tick, and "AUCT-NOTRADE" an IND tick of zero with no flags. S and V are live level 2
	 * ask and bid, s and v their snapshot forms, P carries the phase text and T the day total
	 * size; unknown types are ignored.
	 */
	private void addToTickerUpdate(final MutableTickUpdates tu, String type, TickDate td,
			String val, String size, String flags) {
		char typeChar = type.charAt(0);
		switch (typeChar) {
		case 'B' : {
			HistTick tick = new HistTick(HistTick.Type.BID, td,
					Util.zeroParseDouble(val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'A' : {
			HistTick tick = new HistTick(HistTick.Type.ASK, td,
					Util.zeroParseDouble(val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'L' : {
			double valD = Util.zeroParseDouble(val);
			int sizeI = Util.zeroParseInt(size);
			HistTick tick;
			if (flags != null && flags.startsWith("AUCT")) {
				if (flags.equals("AUCT-NOTRADE")) {
					tick = new HistTick(HistTick.Type.IND, td,
							0.0, 0, null);
				} else {
					tick = new HistTick(HistTick.Type.IND, td,
							valD, sizeI, flags);
				}
			} else {
				tick = new HistTick(HistTick.Type.LAST, td,
						valD, sizeI, flags);
			}
			tu.addL1Tick(tick);
			break;
		}
		case 'C' : {
			HistTick tick = new HistTick(HistTick.Type.PRE, td,
					Util.zeroParseDouble(val), Util
							.zeroParseInt(
									size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'I' : {
			HistTick tick = new HistTick(
					HistTick.Type.OPEN, td, Util
							.zeroParseDouble(
									val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'H' : {
			HistTick tick = new HistTick(
					HistTick.Type.HIGH, td, Util
							.zeroParseDouble(
									val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'M' : {
			HistTick tick = new HistTick(
					HistTick.Type.LOW, td, Util
							.zeroParseDouble(
									val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'N' : {
			HistTick tick = new HistTick(
					HistTick.Type.IND, td, Util
							.zeroParseDouble(
									val), Util
							.zeroParseInt(size), flags);
			tu.addL1Tick(tick);
			break;
		}
		case 'S' : {
			addL2Tick(tu, false, HistTick.Type.ASK, td,
					val, size, type, flags);
			break;
		}
		case 'V' : {
			addL2Tick(tu, false, HistTick.Type.BID, td,
					val, size, type, flags);
			break;
		}
		case 's' : {
			addL2Tick(tu, true, HistTick.Type.ASK, td,
					val, size, type, flags);
			break;
		}
		case 'v' : {
			addL2Tick(tu, true, HistTick.Type.BID, td,
					val, size, type, flags);
			break;
		}
		case 'P' : {
			String phase;
			if (val == null) {
				phase = null;
			} else if (val.length() == 0) {
				phase = "";
			} else {
				phase = new String(val);
			}
			tu.addPhase(phase);
			break;
		}
		// Long.parseLong throws NumberFormatException for a null or non-numeric size; both callers
		// catch it and drop only this tick.
		case 'T' : {
			long dayTotalSize = Long
					.parseLong(size);
			if (dayTotalSize < 0) {
				logger
						.warning("Received T tick with dayTotalSize < 0: "
								+ type
								+ ", "
								+ td
								+ ", " + val + ", "
								+ size
								+ ", " + flags);
				break;
			}
			tu.addDayTotalSize(dayTotalSize);
			break;
		}
		default : {
			break;
		}
		}
	}

	/**
	 * The rest of the line holds groups of type, date, value, size and flags, all added to one
	 * update and delivered in a single processTickUpdates call. A bad number skips only its group;
	 * a bad date throws ParseException and loses the whole line.
	 */
	private void handleMultiTick(final Ticker.Manager tickerManager, final String instrumentExchangeID, final CmdTokenizer ct) throws ParseException {
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		while (ct.hasMoreTokens()) {
			String type = ct.nextToken();
			String dateStr = ct.nextToken();
			TickDate td = TickDate.parseTickDate(dateStr);
			String val = ct.nextToken();
			String size;
			if (ct.hasMoreTokens()) {
				size = ct.nextToken();
			} else {
				size = null;
			}
			String flags;
			if (ct.hasMoreTokens()) {
				flags = ct.nextTokenAsNewString();
			} else {
				flags = null;
			}
			try {
				addToTickerUpdate(tu, type, td, val, size, flags);
			} catch (NumberFormatException e) {
				continue;
			}
		}
		tickerManager.processTickUpdates(
				QSMDProvider.INSTANCE, tu);
	}

	/**
	 * Tick lines are "<instrument>|<exchange>|<date>|<type>|<value>[|<size>[|<flags>]]". With
	 * debug timing on, parsing, update building and delivery are timed separately as P1, P2 and
	 * P3.
	 */
	private void handleTick(final String line) throws ParseException {
		final APIHandler rawTickHandler = QuoteNetHandler.rawTickHandler;
		if (rawTickHandler != null && rawTickHandler.handleRawTick(line)) {
			return;
		}
		long startNanos = XTPMain.debug_showQSProcessingTime ? System
				.nanoTime() : 0;
		CmdTokenizer ct = new CmdTokenizer(line);
		String instrumentID = ct.nextToken();
		String exchangeID = ct.nextToken();
		String instrumentExchangeID = instrumentID + "." + exchangeID;
		Ticker.Manager tickerManager = getTickerManagerOrWarn();
		if (tickerManager == null) {
			return;
		}
		String dateStr = ct.nextToken();
		TickDate td = TickDate.parseTickDate(dateStr);
		String typ = ct.nextToken();
		char typeChar = typ.charAt(0);
		// A type starting with 'm' hands the remaining tokens to handleMultiTick, and each group
		// there carries its own date.
		if (typeChar == 'm') {
			handleMultiTick(tickerManager, instrumentExchangeID, ct);
			return;
		}
		String val = ct.nextToken();
		String size;
		if (ct.hasMoreTokens()) {
			size = ct.nextToken();
		} else {
			size = null;
		}
		String flags;
		if (ct.hasMoreTokens()) {
			flags = ct.nextTokenAsNewString();
		} else {
			flags = null;
		}
		if (XTPMain.debug_showQSProcessingTime) {
			long nowNanos = System.nanoTime();
			tickProcessing1NanoTime += nowNanos - startNanos;
			startNanos = nowNanos;
		}
		MutableTickUpdates tu = new MutableTickUpdates(instrumentExchangeID);
		try {
			addToTickerUpdate(tu, typ, td, val, size, flags);
		} catch (NumberFormatException e) {
		}
		if (XTPMain.debug_showQSProcessingTime) {
			long nowNanos = System.nanoTime();
			tickProcessing2NanoTime += nowNanos - startNanos;
			startNanos = nowNanos;
		}
		tickerManager.processTickUpdates(
				QSMDProvider.INSTANCE, tu);
		if (XTPMain.debug_showQSProcessingTime) {
			long nowNanos = System.nanoTime();
			tickProcessing3NanoTime += nowNanos - startNanos;
			startNanos = nowNanos;
		}
	}

	/**
	 * Skips five tokens and passes the sixth, unless empty, to every listener. The listener set is
	 * copied under its lock so callbacks run unlocked and may add or remove listeners.
	 */
	private static void handleOldNews(final String line) {
		final String msg;
		{
			final CmdTokenizer cmd = new CmdTokenizer(line);
			cmd.skipTokens(5);
			final String txt = cmd.nextTokenAsNewString();
			if (txt.length() == 0) {
				return;
			}
			msg = txt;
		}
		final OldNewsListener[] listeners;
		synchronized (oldNewsListeners) {
			listeners = oldNewsListeners
					.toArray(new OldNewsListener[oldNewsListeners.size()]);
		}
		for (OldNewsListener listener : listeners) {
			listener.oldNewsArrived(msg);
		}
	}

	/**
	 * The first token is the request ID, null when empty or not a number. With more tokens it
	 * reads one news item in fixed field order, splitting ISINs on spaces and pooling them; the ID
	 * alone, as in "7", tells the news request manager that request 7 is finished.
	 */
	private static void handleNewNews(final String line) {
		Integer reqID;
		final CmdTokenizer cmd = new CmdTokenizer(line);
		final String reqIDStr = cmd.nextToken();
		if (reqIDStr != null && reqIDStr.length() > 0) {
			try {
				reqID = Integer.valueOf(reqIDStr);
			} catch (NumberFormatException e) {
				logger.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
				reqID = null;
			}
		} else {
			reqID = null;
		}
		if (cmd.hasMoreTokens()) {
			final int newsID = cmd.nextTokenAsInt();
			final String providerID = cmd.nextTokenAsNewString();
			final Date created = new Date(cmd.nextTokenAsLong());
			final Date modified = new Date(cmd.nextTokenAsLong());
			final int prio = cmd.nextTokenAsInt();
			final String products = cmd.nextTokenAsNewString();
			final String source = cmd.nextTokenAsNewString();
			String keywords = cmd.nextTokenFromEscapedString();
			final String isinsStr = cmd.nextTokenAsNewString();
			final String[] isins = isinsStr == null ? null : isinsStr.split(" ");
			if(isins != null) {
				for(int i = 0; i < isins.length; i++) {
					isins[i] = StringPools.poolInstrumentID(isins[i]);
				}
			}
			final String country = cmd.nextTokenAsNewString();
			String headline = cmd.nextTokenFromEscapedString();
			// Missing keywords or headline become "" so the news manager never gets null for them;
			// only a missing headline is logged.
			if (keywords == null) {
				keywords = ""; //$NON-NLS-1$
			}
			if (headline == null) {
				logger.warning("null headline for news " + newsID + ": " + line); //$NON-NLS-1$ //$NON-NLS-2$
				headline = ""; //$NON-NLS-1$
			}
			XTPEnvironment environment = QuoteNetHandler.environment;
			if (environment != null) {
				environment.getNewsManager().handleNews(reqID, newsID,
						providerID, created, modified, prio, products, source,
						keywords, isins, country, headline);
			}
		} else {
			XTPEnvironment environment = QuoteNetHandler.environment;
			if (environment != null) {
				environment.getNewsRequestManager().fireNewsRequestFinished(reqID, null, false);
			}
		}
	}

	/**
	 * Reads "<id>[|<escaped body>]"; a missing body is passed on as "".
	 */
	private static void handleNewsBody(final String line) {
		final CmdTokenizer cmd = new CmdTokenizer(line);
		final int id = cmd.nextTokenAsInt();
		final String body;
		if (cmd.hasMoreTokens()) {
			body = cmd.nextTokenFromEscapedString();
		} else {
			body = "";
		}
		XTPEnvironment environment = QuoteNetHandler.environment;
		if (environment != null) {
			environment.getNewsManager().bodyArrived(id, body);
		}
	}

	/**
	 * Only class 0 is handled. "0|90|100|5|5" leaves 10 level 1 and 0 level 2 subscriptions free,
	 * and since one count is positive the ticker manager may retry failed subscriptions within
	 * those numbers.
	 */
	private static void handleSubscriptionLimits(final String line) {
		final CmdTokenizer cmd = new CmdTokenizer(line);
		final int subscriptionClass = cmd.nextTokenAsInt();
		if (subscriptionClass != 0) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Ignoring subscription limit update: " + line);
			}
			return;
		}
		final int l1SubscriptionCount = cmd.nextTokenAsInt();
		final int l1SubscriptionMax = cmd.nextTokenAsInt();
		final int l2SubscriptionCount = cmd.nextTokenAsInt();
		final int l2SubscriptionMax = cmd.nextTokenAsInt();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Class " + subscriptionClass + " L1=" + l1SubscriptionCount + "/" + l1SubscriptionMax + " L2=" + l2SubscriptionCount + "/" + l2SubscriptionMax);
		}
		final int l1SubscriptionsAvailable = l1SubscriptionMax - l1SubscriptionCount;
		final int l2SubscriptionsAvailable = l2SubscriptionMax - l2SubscriptionCount;
		if (l1SubscriptionsAvailable > 0 || l2SubscriptionsAvailable > 0) {
			final XTPEnvironment environment = QuoteNetHandler.environment;
			if (environment != null) {
				environment.getTickerManager().maybeResubscribeFailed(QSMDProvider.INSTANCE, l1SubscriptionsAvailable, l2SubscriptionsAvailable);
			}
		}
	}

	/**
	 * Skips the first token, then reads the target currency and its rate.
	 */
	private static void handleCurrencyTick(final String line) {
		final CmdTokenizer cmd = new CmdTokenizer(line);
		cmd.nextToken();
		final String dest = cmd.nextTokenAsNewString();
		final double val = cmd.nextTokenAsDouble();
		Currencies.handleCurrencyTick(dest, val);
	}

	/**
	 * Clears both lookup caches; pending lookups are re-sent with new IDs.
	 */
	private void handleLookupCacheClear(final String line) {
		resetLookupCache();
		resetOptionLookupCache();
	}

	/**
	 * Parses the message into the shared ExchQuoteInfo store, then pushes every stored entry, not
	 * just the new ones, onto the Exchange with the same code. Entries without a code are logged
	 * with their position, and codes without an Exchange are skipped.
	 */
	private static void handleQuoteInfo(final String line) {
		final TMsgParser mp = new TMsgParser(line);
		ExchQuoteInfo.parseQuoteInfoMessage(mp);
		final Map<String, ExchQuoteInfo> exchQuoteInfoMap = ExchQuoteInfo
				.getAllExchanges();
		int pass = 0;
		for (ExchQuoteInfo info : exchQuoteInfoMap.values()) {
			pass++;
			if (info.code == null) {
				logger.warning("info.code=null pass=" + pass); //$NON-NLS-1$
				logger.warning(mp.toString());
				continue;
			}
			final Exchange exchange = Exchange.getExchange(info.code);
			if (exchange != null) {
				exchange.setQuoteInfo(info);
			}
		}
	}
	
	/**
	 * Per-command count and total nanoseconds for the debug timing report.
	 */
	private static class CmdProcessingStat {
		public long processingCount;
		public long processingNanoTime;
	}

	private long lastOutputNanoTime;
	private Map<Character, CmdProcessingStat> cmdProcessingNanoTimes;
	private long tickProcessing1NanoTime;
	private long tickProcessing2NanoTime;
	private long tickProcessing3NanoTime;
	private long totalProcessingNanoTime;
	private NumberFormat debugNF;

	/**
	 * Times each line by its command character and, once more than ten seconds have passed since
	 * the last report, logs each command's share. div is elapsed/100, so 2e9 ns of processing in
	 * 10e9 ns shows 20%. All counters, including the static API timings, are then reset.
	 */
	private void handleLineDebugTiming(String fullLine) throws ParseException {
		long lastNanoTime = System.nanoTime();
		if (lastOutputNanoTime == 0) {
			lastOutputNanoTime = lastNanoTime;
		}
		handleLine(fullLine);
		long nextNanoTime = System.nanoTime();
		final long thisProcessingNanoTime = nextNanoTime - lastNanoTime;
		final Character cmd = fullLine.charAt(0);
		CmdProcessingStat stat;
		if (cmdProcessingNanoTimes == null) {
			cmdProcessingNanoTimes = new HashMap<Character, QuoteNetHandler.CmdProcessingStat>();
			stat = null;
		} else {
			stat = cmdProcessingNanoTimes.get(cmd);
		}
		if (stat == null) {
			stat = new CmdProcessingStat();
			cmdProcessingNanoTimes.put(cmd, stat);
		}
		stat.processingCount++;
		stat.processingNanoTime += thisProcessingNanoTime;
		totalProcessingNanoTime += thisProcessingNanoTime;
		lastNanoTime = nextNanoTime;
		final long nanosSinceLastOutput = lastNanoTime - lastOutputNanoTime;
		if (nanosSinceLastOutput > 10000000000L) {
			if (debugNF == null) {
				debugNF = NumberFormat.getNumberInstance();
			}
			final double div = nanosSinceLastOutput / 100d;
			logger.info("Total: " + debugNF.format(totalProcessingNanoTime / div) + "% processing in last " + nanosSinceLastOutput / 1e9 + "s");
			for (Iterator<Map.Entry<Character, CmdProcessingStat>> it = cmdProcessingNanoTimes.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<Character, CmdProcessingStat> entry = it.next();
				final boolean last = !it.hasNext();
				final Character key = entry.getKey();
				final CmdProcessingStat value = entry.getValue();
				logger.info((last ? "\\- " : "|- ") + key + "[" + value.processingCount + "]: " + debugNF.format(value.processingNanoTime / div) + "%");
				if (key.charValue() == 'T') {
					String prefix = last ? "   " : "|  "; 
					logger.info(prefix + "|- P1: " + debugNF.format(tickProcessing1NanoTime / div) + "%");
					logger.info(prefix + "|- P2: " + debugNF.format(tickProcessing2NanoTime / div) + "%");
					logger.info(prefix + "\\- P3: " + debugNF.format(tickProcessing3NanoTime / div) + "%");
					logger.info(prefix + "   \\- P-API: " + debugNF.format(apiTickNanoTime / div) + "%");
				}
			}
			logger.info("API send: " + debugNF.format(apiSendNanoTime / div) + "%");
			lastOutputNanoTime = lastNanoTime;
			tickProcessing1NanoTime = 0;
			tickProcessing2NanoTime = 0;
			tickProcessing3NanoTime = 0;
			apiTickNanoTime = 0;
			apiSendNanoTime = 0;
			totalProcessingNanoTime = 0;
			cmdProcessingNanoTimes.clear();
		}
	}

	/**
	 * The first character picks the handler and the rest of the line is passed on; several reply
	 * commands are only logged.
	 */
	private void handleLine(final String fullLine) throws ParseException {
		logger.finest(fullLine);
		final char cmd = fullLine.charAt(0);
		final String line = fullLine.substring(1);
		switch (cmd) {
		case 'A' :
			handleSnapshot(line);
			break;
		case 'B' :
			handleCurrencyTick(line);
			break;
		case 'T' :
			handleTick(line);
			break;
		case 'N' :
			handleOldNews(line);
			break;
		case 'E' :
			handlePingReply(line);
			break;
		case 'h' :
			handleNewNews(line);
			break;
		case 'H' :
			handleHistoryReply(line);
			break;
		case 'G' :
			handleAggregateReply(line);
			break;
		case 'F' :
			handleFeedInfo(line);
			break;
		case 'I' :
			logger.warning("ISIN Lookup command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'r' :
			logger.warning("False Ref Price Reply command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'P' :
			logger.warning("False Option Lookup command " + cmd + " not implemented, parameters=" + line);
			break;
		case '$' :
			logger.warning("Home exchange info command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'U' :
			logger.warning("Alert command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'L' :
			logger.warning("Reference Quote command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'Y' :
			logger.warning("Symbol Lookup command " + cmd + " not implemented, parameters=" + line);
			break;
		case 'O' :
			handleOptionLookupReply(line);
			break;
		case 'Q' :
			// Any 'Q' line ends the session by throwing; a line starting with X throws
			// KickedException, which also shuts the network down in run.
			if (line.startsWith("X")) {
				throw new KickedException(line);
			}
			throw new RuntimeException(line);
		case '-' :
			handleSubscribeError(line, false);
			break;
		case '1' :
			handleSubscribeError(line, true);
			break;
		case '2' :
			handleLevel2SubscribeConfirmation(line);
			break;
		case '+' :
			handleSubscribeConfirmation(line);
			break;
		case 'D' :
			ExchangeSet.readFromExchangeSetMsg(new TMsgParser(line));
			break;
		case 'C' :
			handleQuoteInfo(line);
			break;
		case 'K' :
			handleLookupReply(line);
			break;
		case 'J' :
			handleLookupCacheClear(line);
			break;
		case 's' :
			handleSnapshotComplete(line);
			break;
		case 'S' :
			// On servers from version 17 on, search replies arrive as 'K' lines and reach
			// handleSearchReply through handleLookupReply.
			if (internalIsExplicitSearchRequestSupported()) {
				handleSearchReply(line);
			} else {
				logger.warning("False Search Reply command " + cmd + " not implemented, parameters=" + line);
			}
			break;
		case 'M' :
			final CmdTokenizer cmdT = new CmdTokenizer(line);
			Segment.handleSegmentMessage(cmdT);
			break;
		case 'c' :
			handleSubscriptionLimits(line);
			break;
		case 'b' :
			handleNewsBody(line);
			break;
		default :
			logger.warning("Unknown command " + cmd + ", parameters=" + line);
		}
	}

	/**
	 * After login it updates the status, sends the initial subscription lines, resubscribes
	 * currencies, tickers, news, greekers and segments, re-sends pending lookups, then reads and
	 * dispatches lines until dienow is set. On failure, dienow decides whether the end is reported
	 * as logout or error; the sender and pinging always stop, and a kick shuts the network down.
	 */
	@Override
	public void run() {
		String lastLine = null;
		boolean kicked = false;
		try {
			doConnect(XTPMain.net_loginTimeout);
			netStatus.setLatencyInfo(getLatencyFormat(false).format(
					getSessionInfo()));
			enqueue("n+");
			Currencies.resubscribeCurrencies();
			XTPEnvironment environment = QuoteNetHandler.environment;
			if (environment != null) {
				environment.getTickerManager().resubscribeTickersForProvider(QSMDProvider.INSTANCE);
				environment.getNewsRequestManager().rerequest();
				environment.getGreekerManager().resubscribeGreekers();
			}
			Segment.resubscribe();
			// Done after login so lookups left pending from an earlier connection are re-sent with
			// fresh IDs on this one.
			resetLookupCache();
			resetOptionLookupCache();
			netStatus.setLastStatus(Messages
					.getString("QuoteNetHandler.readyStatusText")); //$NON-NLS-1$
			netStatus.setConnState(NetStatus.CONNSTATE_READY);
			loggedInSince = System.currentTimeMillis();
	
			if (isExchInfoRequestSupported()) {
				// The replies arrive as 'D' and 'C' lines, handled by ExchangeSet and
				// handleQuoteInfo.
				enqueue("D");
				enqueue("C");
			}
			enqueue("N+");
			startPinging();
	
			while (!dienow) {
				lastLine = readLine();
				if (XTPMain.debug_showQSProcessingTime) {
					handleLineDebugTiming(lastLine);
				} else {
					handleLine(lastLine);
				}
			}
			netStatus.setLastStatus(Messages
					.getString("QuoteNetHandler.loggedOutStatusText")); //$NON-NLS-1$
			netStatus
					.setLatencyInfo(Messages
							.getString("QuoteNetHandler.latencyInfoPrefix") //$NON-NLS-1$
							+ Messages
									.getString("QuoteNetHandler.loggedOutStatusText")); //$NON-NLS-1$
			netStatus.resetStatistics();
		} catch (Throwable e) {
			// Recorded here but acted on after the finally block, once the sender and pinging have
			// stopped.
			kicked = e instanceof KickedException;
			if (dienow) {
				netStatus.setLastStatus(Messages
						.getString("QuoteNetHandler.loggedOutStatusText")); //$NON-NLS-1$
				netStatus
						.setLatencyInfo(Messages
								.getString("QuoteNetHandler.latencyInfoPrefix") //$NON-NLS-1$
								+ Messages
										.getString("QuoteNetHandler.loggedOutStatusText")); //$NON-NLS-1$
				netStatus.resetStatistics();
			} else {
				exitStatusCode = getExitStatusCodeForThrowable(e);
				logger.log(Level.WARNING, "Last line received: " + lastLine, e); //$NON-NLS-1$
				final String errorMsg = Util.getExceptionMessage(e);
				netStatus.setLastStatus(MessageFormat.format(Messages
						.getString("QuoteNetHandler.errorMessageFormat"), //$NON-NLS-1$
						errorMsg));
				netStatus
						.setLatencyInfo(Messages
								.getString("QuoteNetHandler.latencyInfoPrefix") //$NON-NLS-1$
								+ MessageFormat
										.format(
												Messages
														.getString("QuoteNetHandler.errorMessageFormat"), //$NON-NLS-1$
												errorMsg));
				netStatus.resetStatistics();
				netStatus.notifyError();
			}
		}
		finally {
			stopPinging();
			// In finally so the send thread ends on every exit path.
			this.sender.stop();
		}
		if (kicked) {
			// the server kicked this session
			LoginManager.killNetwork(Messages
					.getString("QuoteNetHandler.kickedKillNetworkMessageText"), //$NON-NLS-1$
					0L);
		}
		logger.finest("SETTING STATE TO CLOSED"); //$NON-NLS-1$
		netStatus.setConnState(NetStatus.CONNSTATE_CLOSED, exitStatusCode);
		closeSocket();
	}

	/**
	 * nh is replaced before the new thread starts, so static requests go to the new handler and
	 * the previous handler's sender stops at its next line.
	 */
	public static QuoteNetHandler createQuoteNetHandler(String server,
			LoginNetHandler.LoginAuth loginAuth, String serverID) {
		nh = new QuoteNetHandler(server, loginAuth, serverID);
		Utility.startThread(nh);
		return nh;
	}

	public QuoteNetHandler(String server, LoginNetHandler.LoginAuth loginAuth, String serverID) {
		super("Quote", server, loginAuth.username, 40406); //$NON-NLS-1$
		this.loginAuth = loginAuth;
		this.serverID = serverID;
		// The sender thread starts with the handler, before the connection thread runs.
		this.sender = Sender.createAndStart(this);
	}

	/**
	 * Under the lookup lock, answered or listenerless requests are dropped from both maps, which
	 * empties the answer cache. Pending ones get a cleared result, a new ID and a new request, so
	 * replies to the old IDs find no entry.
	 */
	private void resetLookupCache() {
		synchronized (lookupRequestMap) {
			LookupRequest oldLookupRequests[] = lookupRequestMap.values()
					.toArray(new LookupRequest[lookupRequestMap.size()]);
			lookupRequestMap.clear();
			for (LookupRequest lr : oldLookupRequests) {
				if (lr.listeners == null || lr.listeners.size() == 0) {
					lookupRequestsByKey.remove(lr.key);
					continue;
				}
				lr.lookupElement = null;
				lr.requestID = getNextRequestID();
				lookupRequestMap.put(lr.requestID, lr);
				sendLookupRequest(lr.requestID, lr.key);
			}
		}
	}

	/**
	 * Works like resetLookupCache; the collected options are cleared so the re-sent request does
	 * not report them twice.
	 */
	private void resetOptionLookupCache() {
		synchronized (optionRequestMap) {
			OptionLookupRequest oldLookupRequests[] = optionRequestMap.values()
					.toArray(new OptionLookupRequest[optionRequestMap.size()]);
			optionRequestMap.clear();
			for (OptionLookupRequest lr : oldLookupRequests) {
				if (lr.listeners == null || lr.listeners.size() == 0) {
					optionRequestsByInstrument.remove(lr.instrument);
					continue;
				}
				lr.lookupresults.clear();
				lr.requestID = getNextRequestID();
				optionRequestMap.put(lr.requestID, lr);
				sendOptionLookupRequest(lr.requestID, lr.instrument);
			}
		}
	}

	/**
	 * Token order is ID, symbols (version 14 on), type, CFI (11 on), name, exchange IDs, price
	 * factor, home exchange, last day total size and reference price (8 on). Derivatives then add
	 * option type, underlying, strike, expiry millis and trade unit, plus volatility and rate from
	 * version 5. A "-" ID returns null.
	 */
	private Instrument makeInstrumentFromReply(final CmdTokenizer stz, final String defaultType) {
		String instrumentID = StringPools.poolInstrumentID(stz.nextToken());
		if (NO_INSTRUMENT.equals(instrumentID)) {
			return null;
		}
		boolean v3 = serverProtocolVersion >= 3;
		boolean v6 = serverProtocolVersion >= 6;
		boolean v11 = serverProtocolVersion >= 11;
		boolean v14 = serverProtocolVersion >= 14;
		final Map<String, String> symbols;
		if (v14) {
			symbols = parseSymbols(stz.nextToken(), "instrumentID=" + instrumentID);
		} else {
			symbols = null;
		}
		String cfi = null;
		final String instrumentType = stz.nextToken();
		final char instrumentTypeChar = instrumentType.charAt(0);
		final boolean hasDerivativeData;
		// From version 6 a second type character 'd' marks derivative data, so "Sd" reads option
		// fields; earlier servers use type 'O' for that.
		if (v6) {
			hasDerivativeData = instrumentType.length() > 1
					&& instrumentType.charAt(1) == 'd';
		} else {
			hasDerivativeData = instrumentTypeChar == 'O';
		}
		if (v11) {
			cfi = stz.nextTokenAsNewString();
			if (cfi == null) {
				logger.warning("Ignoring missing CFI code for " + instrumentID);
			} else if (cfi.length() != 6) {
				logger.warning("Ignoring invalid CFI code for " + instrumentID + ": '" + cfi + "'");
				cfi = null;
			}
		}
		// A missing or non-six-character CFI becomes "XXXXXX".
		if (cfi == null) {
			cfi = "XXXXXX";
		}
		final String instrumentName = stz.nextTokenAsNewString();
		
		final String instrumentExchangeIDs = stz.nextTokenAsNewString();	
		final double priceFactor = stz.nextTokenAsDouble();
		final String homeExchangeID = stz.nextTokenAsNewString();			
		final long lastDayTotalSize = stz.nextTokenAsLong();
		final double lastDayReferencePrice;
		// v8 changed
		if (serverProtocolVersion >= 8) {
			lastDayReferencePrice = stz.nextTokenAsDouble();
		} else {
			lastDayReferencePrice = 0;
		}
		final Instrument instrument;
		if (hasDerivativeData) {
			final char optionType = stz.nextToken().charAt(0);
			final String underlyingisin = StringPools.poolInstrumentID(stz.nextToken());
			Instrument optionUnderlying = Instrument
					.findInstrument(underlyingisin);
			if (optionUnderlying == null) {
				// An unknown underlying gets a dummy instrument so the option always has one.
				optionUnderlying = Instrument.createDummyInstrument(underlyingisin);
			}
			final double optionStrikePrice = stz.nextTokenAsDouble();
			final Date optionExpiryDate = new Date(stz.nextTokenAsLong());
			final double optionTradeUnit = stz.nextTokenAsDouble();
			double optionImpliedVolatility = 0;
			double optionInterestRate = 0;
			if (serverProtocolVersion >= 5) {
				optionImpliedVolatility = stz.nextTokenAsDouble();
				optionInterestRate = stz.nextTokenAsDouble();
			}
			instrument = Option.createOption(instrumentID, cfi, instrumentName, symbols, instrumentExchangeIDs, priceFactor,
					homeExchangeID, lastDayTotalSize, lastDayReferencePrice, optionType, 
					optionUnderlying, optionStrikePrice, optionExpiryDate, optionTradeUnit, 
					optionImpliedVolatility, optionInterestRate);
		} else {
			char type = instrumentType.charAt(0);
			// Before version 3 type 'I' is stored as 'S'.
			if (type == 'I' && !v3) {
				type = 'S';
			}
			instrument = Instrument.createInstrument(instrumentID, cfi,
					type, instrumentName, symbols, instrumentExchangeIDs, priceFactor, homeExchangeID, lastDayTotalSize, lastDayReferencePrice);
		}
		return instrument;
	}
	
	/**
	 * Reads symbol, then either a symbol map (version 13 on) or an MSPID token plus, from version
	 * 7, a RIC token stored under those keys, then currency, price step and, from version 15, a
	 * delay that is otherwise 0.
	 */
	private InstrumentExchange makeInstrumentExchangeFromReply(final Instrument instrument, final Exchange exchange, final CmdTokenizer stz) {					
		final String tbmxSymbol = stz.nextTokenAsNewString();
		final Map<String, String> symbols;
		if (serverProtocolVersion >= 13) {
			final String symbolsStr = stz.nextToken();
			symbols = parseSymbols(symbolsStr, "instrument=" + instrument
					+ ", exchange=" + exchange);
		} else {
			final String mspid = stz.nextTokenAsNewString();
			final String ric;
			if (serverProtocolVersion >= 7) {
				ric = stz.nextTokenAsNewString();
			} else {
				ric = null;
			}
			int count = (mspid == null ? 0 : 1)
					+ (ric == null ? 0 : 1);
			symbols = new HashMap<String, String>(count);
			if (mspid != null) {
				symbols.put(Instrument.MSPID, mspid);
			}
			if (ric != null) {
				symbols.put(InstrumentExchange.RIC, ric);
			}
		}
		String currency = stz.nextTokenAsNewString();
		double priceStep = stz.nextTokenAsDouble(0);
		int delay = 0;
		if (serverProtocolVersion >= 15) {
			delay = stz.nextTokenAsInt();
		}
		return InstrumentExchange
				.createInstrumentExchange(instrument, exchange, tbmxSymbol,
						symbols, currency, priceStep, delay);
	}

	/**
	 * A score that is not a number returns null, which callers treat as the end of the result
	 * list. An instrument "-" or an unknown exchange still gives a scored entry whose instrument
	 * exchange is null.
	 */
	private ScoredInstrumentExchange makeScoredInstrumentExchangeFromReply(final CmdTokenizer stz) {
		final int scoreid;
		try {
			scoreid = stz.nextTokenAsInt();
		} catch (NumberFormatException e) {
			return null;
		}
		InstrumentExchange instrumentExchange = null;
		Instrument instrument = makeInstrumentFromReply(stz, "S");
		if (instrument != null) {
			Exchange exchange = Exchange.getExchange(stz.nextToken());
			if (exchange != null) {
				instrumentExchange = makeInstrumentExchangeFromReply(
						instrument, exchange, stz);
			}
		}
		return new ScoredInstrumentExchange(scoreid, instrumentExchange);
	}
	
	/**
	 * Types 1, 2, 3 and 5 finish on their first reply. Type 4 adds one instrument exchange per
	 * line and finishes on a line that yields none, so "K9|A...", "K9|B...", "K9|-" give two
	 * entries; type 7 ends on a non-numeric score. On finishing, listeners are copied and nulled
	 * under the lock and called after it.
	 */
	private void handleLookupReply(final String line) {
		CmdTokenizer stz = new CmdTokenizer(line);
		Integer replyID = stz.nextTokenAsInteger();
		LookupListener[] listeners = null;
		LookupEvent event = null;
		synchronized (lookupRequestMap) {
			final LookupRequest lr = lookupRequestMap.get(replyID);
			if (lr == null) {
				// if it is a search reply, it is useless, but not fatal
				if (internalIsExplicitSearchRequestSupported() || !handleSearchReply(line)) {
					logger.warning("Reply received without associated request, id=" + replyID); //$NON-NLS-1$
				}
				return;
			}
			switch (lr.key.requestType) {
				case LOOKUP_INSTRUMENT: {
					lr.lookupElement = makeInstrumentFromReply(stz, "S");
					break;
				}
				case LOOKUP_INSTRUMENTEXCHANGE_SYMBOL: 
				case LOOKUP_INSTRUMENTEXCHANGES:
				case LOOKUP_INSTRUMENTEXCHANGE_HOME:
				case LOOKUP_INSTRUMENTEXCHANGE: {
					InstrumentExchange instrumentExchange = null;
					Instrument instrument = makeInstrumentFromReply(stz, "S");
					if (instrument != null) {
						final Exchange exchange = Exchange.getExchange(stz
								.nextToken());
						if (exchange != null) {
							instrumentExchange = makeInstrumentExchangeFromReply(
									instrument, exchange, stz);
						}
					}
					if (lr.key.requestType == QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES) {
						if (instrumentExchange != null) {
							if (lr.lookupElement == null) {
								lr.lookupElement = new InstrumentExchanges(lr.key.request);
							}
							((InstrumentExchanges)lr.lookupElement).add(instrumentExchange);
							// Returns with the request still pending; listeners are called only
							// when the terminating line arrives.
							return; // early bail
						}
					} else {
						lr.lookupElement = instrumentExchange;
					}
					break;
				}
				case LOOKUP_INSTRUMENTEXCHANGES_SEARCH: {
					ScoredInstrumentExchange scoredInstrumentExchange = makeScoredInstrumentExchangeFromReply(stz);
					if (scoredInstrumentExchange != null) {
						if (lr.lookupElement == null) {
							lr.lookupElement = new ScoredInstrumentExchanges(lr.key.request);
						}
						((ScoredInstrumentExchanges)lr.lookupElement).add(scoredInstrumentExchange);
						return; // more results may follow
					}
					break;
				}
			}
			if (lr.listeners != null) {
				listeners = lr.listeners
						.toArray(new LookupListener[lr.listeners.size()]);
				event = new LookupEvent(lr.key.requestType, lr.key.request, lr.lookupElement, null);
				// Nulling the listeners marks the request answered, so later doLookup calls get
				// the cached element directly.
				lr.listeners = null;
			} else {
				logger.warning("No listeners for requestID " + replyID);
			}
		}
		if (listeners != null) {
			for (int i=0; i<listeners.length; i++) {
				listeners[i].quoteLookup(event);
			}
		}
	}

	/**
	 * Delivers each option and then the finished call, in that order, to one listener.
	 */
	private static void fireOptionLookupReply(final Integer requestID,
			final Option[] lookupResults, final OptionLookupListener l) {
		for (Option lookupResult : lookupResults) {
			l.optionLookup(requestID, lookupResult);
		}
		l.optionLookupFinished(requestID);
	}

	/**
	 * Reply ID 0 carries FX instrument information for the FX manager. Other IDs go to the
	 * APIHandler that owns the search, with Integer.MIN_VALUE as the score of the end marker.
	 * Returns false when no handler owns the ID; on servers below 17 the line is then passed to
	 * handleLookupReply.
	 */
	private boolean handleSearchReply(final String line) {
		CmdTokenizer stz = new CmdTokenizer(line);
		Integer replyID = stz.nextTokenAsInteger();
		ScoredInstrumentExchange scoredInstrumentExchange = makeScoredInstrumentExchangeFromReply(stz);
		if (replyID == 0) {
			XTPEnvironment environment = QuoteNetHandler.environment;
			if (environment != null) {
				environment.getFXInstrumentExchangeManager().handleFXInstrumentInfo(scoredInstrumentExchange == null ? null : scoredInstrumentExchange.instrumentExchange);
			}
			return true;
		}
		APIHandler ah = APIHandler.getBySearchID(replyID);
		if (ah != null) {
			if (scoredInstrumentExchange == null) {
				ah.processSearchResult(replyID, Integer.MIN_VALUE, null);
			} else {
				ah.processSearchResult(replyID, scoredInstrumentExchange.score, scoredInstrumentExchange.instrumentExchange);
			}
			return true;
		} else {
			if (internalIsExplicitSearchRequestSupported()) {
				handleLookupReply(line);
			}
			return false;
		}
	}

	/**
	 * Each Option reply is collected; the "-" reply ends the request, hands the list to its
	 * listeners outside the lock and marks it answered. A non-Option instrument is logged and
	 * skipped.
	 */
	private void handleOptionLookupReply(final String line) {
		CmdTokenizer stz = new CmdTokenizer(line);
		Integer replyID = stz.nextTokenAsInteger();
		OptionLookupListener[] listeners = null;
		Option[] lookupResults = null;
		synchronized (optionRequestMap) {
			final OptionLookupRequest slr = optionRequestMap.get(replyID);
			if (slr == null) {
				logger.warning("Reply received without associated request, id=" + replyID);
				return;
			}
			Instrument instrument = makeInstrumentFromReply(stz, "O");
			if (instrument == null) {
				if (slr.listeners != null) {
					listeners = slr.listeners
							.toArray(new OptionLookupListener[slr.listeners
									.size()]);
					lookupResults = slr.lookupresults
							.toArray(new Option[slr.lookupresults
									.size()]);
					slr.listeners = null;
				} else {
					logger.warning("No listeners for requestID " + replyID);
				}
			} else if (!(instrument instanceof Option)) {
				logger.warning("Instrument is wrong type (not Option): " + instrument);
			} else {
				slr.lookupresults.add((Option) instrument);
			}
		}
		if (listeners != null) {
			for (OptionLookupListener l : listeners) {
				fireOptionLookupReply(replyID, lookupResults, l);
			}
		}
	}

	/**
	 * These static checks return false while no handler exists, even if the last server supported
	 * the feature.
	 */
	public static boolean isExchInfoRequestSupported() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		return nh != null && nh.internalIsExchInfoRequestSupported();
	}
	
	public static boolean isSegmentRequestSupported() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		return nh != null && nh.internalIsSegmentRequestSupported();
	}

	public static boolean isSegmentPurposeSupported() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		return nh != null && nh.internalIsSegmentPurposeSupported();
	}

	public static boolean isSearchInstrumentFilterSupported() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		return nh != null && nh.internalIsSearchInstrumentFilterSupported();
	}

	/**
	 * Uppercases the request and removes forbidden characters. An empty or over-long request is
	 * answered at once with a null element and returns true. A pending request gains the listener
	 * and returns false, an answered one is reported from cache and returns true, and a new one is
	 * registered and sent if a handler exists, otherwise left for the next reset to send.
	 */
	public static boolean doLookup(LookupListener listener, final int type,
			String request) {
		request = filterForbiddenCharacters(request.toUpperCase(),
				FORBIDDEN_CHARACTERS_PATTERN);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(listener + ", " + type + ", " + request); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ("".equals(request)) {
			listener.quoteLookup(new LookupEvent(type,
					request, null, null));
			return true;
		}
		if (MAX_QUOTE_LOOKUP_REQUEST_LENGTH < request.length()) {
			logger.warning(listener + ", " + type + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ Utility.truncate(request, MAX_LONG_MESSAGE_LOGGING_LENGTH) + ": Length > " + MAX_QUOTE_LOOKUP_REQUEST_LENGTH //$NON-NLS-1$
					+ ", auto-failed."); //$NON-NLS-1$
			listener.quoteLookup(new LookupEvent(type,
					request, null, null));
			return true;
		}
		final LookupKey lookupKey = new LookupKey(type, request);
		LookupEvent existingLookupEvent = null;
		Integer reqID = null;
		synchronized (lookupRequestMap) {
			LookupRequest existingRequest = lookupRequestsByKey
					.get(lookupKey);
			if (existingRequest != null) {
				// still pending: just wait for the reply, otherwise answer directly
				if (existingRequest.listeners != null) {
					existingRequest.listeners.add(listener);
					return false;
				}
				existingLookupEvent = new LookupEvent(
						existingRequest.key.requestType,
						existingRequest.key.request, existingRequest.lookupElement, null);
			} else {
				reqID = getNextRequestID();
				LookupRequest lr = new LookupRequest(reqID, lookupKey);
				lookupRequestMap.put(reqID, lr);
				lookupRequestsByKey.put(lookupKey, lr);
				lr.listeners.add(listener);
			}
		}
		if (reqID != null) {
			QuoteNetHandler nh = QuoteNetHandler.nh;
			if (nh != null) {
				nh.sendLookupRequest(reqID, lookupKey);
			}
			return false;
		} else {
			listener.quoteLookup(existingLookupEvent);
			return true;
		}
	}

	/**
	 * Returns true when the listener was answered from cache during this call and false while the
	 * lookup is pending. Unlike doLookup, the new request is enqueued while the lock is held and
	 * the instrument is not normalized.
	 */
	public static boolean doOptionLookup(OptionLookupListener listener,
			Instrument instrument) {
		Integer existingRequestID;
		Option[] existingRequestResults;
		synchronized (optionRequestMap) {
			OptionLookupRequest existingRequest = optionRequestsByInstrument
					.get(instrument);
			if (existingRequest == null) {
				final Integer reqID = getNextRequestID();
				OptionLookupRequest slr = new OptionLookupRequest(reqID,
						instrument);
				optionRequestMap.put(reqID, slr);
				optionRequestsByInstrument.put(instrument, slr);
				slr.listeners.add(listener);
				QuoteNetHandler nh = QuoteNetHandler.nh;
				if (nh != null) {
					nh.sendOptionLookupRequest(reqID, instrument);
				}
				return false;
			}
			if (existingRequest.listeners != null) {
				// A view that asks again while its earlier lookup is pending is told only once.
				if (!existingRequest.listeners.contains(listener)) {
					existingRequest.listeners.add(listener);
				}
				return false;
			}
			existingRequestID = existingRequest.requestID;
			existingRequestResults = existingRequest.lookupresults
					.toArray(new Option[existingRequest.lookupresults
							.size()]);
		}
		fireOptionLookupReply(existingRequestID,
				existingRequestResults, listener);
		// already queried, don't try again
		return true;
	}

	/**
	 * Any \2 in the terms becomes a space, then the assembled '|' separators become \2 so the
	 * whole search is one lookup text; sendLookupRequest turns them back. Terms "abc" and exchange
	 * X give "abc\2X", uppercased by doLookup and sent as "K<id>|7|ABC|X" from version 17.
	 */
	public static boolean doSearch(LookupListener listener,
			String searchterms, final Set<Exchange> acceptedExchanges,
			final Set<Instrument.Type> acceptedInstrumentTypes) {
		searchterms = filterForbiddenCharacters(searchterms,
				FORBIDDEN_CHARACTERS_PATTERN).replace('\2', ' ');
		final String compoundRequest = makeSearchRequestString(searchterms, makeExchangeIDList(acceptedExchanges), makeInstrumentFilterExp(acceptedInstrumentTypes)).replace('|', '\2');
		return doLookup(listener,
				QuoteNetHandler.LOOKUP_INSTRUMENTEXCHANGES_SEARCH,
				compoundRequest);
	}

	public static boolean startSearch(final int replyid,
			final String searchterms, final String exchangeIDs) {
		return startSearch(replyid, searchterms, exchangeIDs, null);
	}
	
	/**
	 * Searches started here bypass the lookup cache; the caller chooses the reply ID and
	 * handleSearchReply routes the results. ID 5, "abc" and "X" give "K5|7|abc|X" from version 17
	 * and "S5|abc|X" below it.
	 */
	public static boolean startSearch(final int replyid,
			final String searchterms, final String exchangeIDs, final String instrumentFilterExp) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final StringBuilder request = new StringBuilder();
		request.append(nh.internalIsExplicitSearchRequestSupported() ? 'S' : 'K');
		request.append(replyid);
		request.append('|');
		if (!nh.internalIsExplicitSearchRequestSupported()) {
			request.append("7|");
		}
		request.append(makeSearchRequestString(searchterms, exchangeIDs, instrumentFilterExp));
		return nh.enqueue(request.toString());
	}

	/**
	 * Sends "+<instrument>|<exchange>", with "|1" appended for high priority; the confirmation
	 * arrives as '+' and errors as '-'. true only means the line was queued.
	 */
	public static boolean subscribeL1(final String instrumentID,
			final String exchangeID, final boolean highPriority) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		String request = "+" + instrumentID + "|" + exchangeID;
		if (highPriority) {
			request += "|1";
		}
		return nh.enqueue(request);
	}

	/**
	 * Sends "-<instrument>|<exchange>".
	 */
	public static boolean unsubscribeL1(final String instrumentID,
			final String exchangeID) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final String request = "-" + instrumentID + "|" + exchangeID;
		return nh.enqueue(request);
	}

	/**
	 * Sends "2<instrument>|<exchange>"; the confirmation arrives as '2' and errors as '1'.
	 */
	public static boolean subscribeL2(final String instrumentID,
			final String exchangeID) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final String request = "2" + instrumentID + "|" + exchangeID;
		return nh.enqueue(request);
	}

	/**
	 * Sends "1<instrument>|<exchange>".
	 */
	public static boolean unsubscribeL2(final String instrumentID,
			final String exchangeID) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final String request = "1" + instrumentID + "|" + exchangeID;
		return nh.enqueue(request);
	}

	public static boolean requestTickHistory(
			final HistRecipient<? super HistTick> recipient,
			final Integer requestID,
			final InstrumentExchange instrumentExchange,
			final HistoryPeriod period, final AbsoluteHistoryRange range) {
		return requestHistory(tickHistoryRecipientMap, recipient, requestID,
				instrumentExchange, period, range);
	}
	
	public static boolean requestAggregateHistory(
			final HistRecipient<? super HistAggregate> recipient,
			final Integer requestID,
			final InstrumentExchange instrumentExchange,
			final HistoryPeriod period, final AbsoluteHistoryRange range) {
		return requestHistory(aggregateHistoryRecipientMap, recipient,
				requestID, instrumentExchange, period, range);
	}

	/**
	 * Registers the recipient before sending so the reply always finds it, replacing any helper
	 * with the same ID. An end of NOW is sent as Long.MAX_VALUE and a millisecond period as
	 * granularity 0. Both history kinds send
	 * "G<id>|<instrument>|<exchange>|<start>|<end>|<granularity>"; tick replies arrive as 'H'
	 * lines and aggregates as 'G'.
	 */
	public static <T extends Hist> boolean requestHistory(
			final Map<Integer, HistRequestHelper<T>> historyRecipientMap,
			final HistRecipient<? super T> recipient,
			final Integer requestID,
			final InstrumentExchange instrumentExchange,
			final HistoryPeriod period, final AbsoluteHistoryRange range) {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		if (instrumentExchange == null) {
			logger.severe("Called with a null instrumentExchange"); //$NON-NLS-1$
			return false;
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(instrumentExchange + ", " + period + ", " + range + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		historyRecipientMap.put(requestID,
				new HistRequestHelper<T>(recipient, requestID));
		if (range.isStartNow()) {
			logger.warning("Range has a NOW start marker. This may be a problem."); //$NON-NLS-1$
		}
		final long startTime = range.getStart().getTime();
		final long endTime;
		if (range.isEndNow()) {
			endTime = Long.MAX_VALUE;
		} else {
			endTime = range.getEnd().getTime();
		}
		final long granularity;
		if (period.getField() == Calendar.MILLISECOND) {
			granularity = 0;
		} else {
			granularity = period.getCommonSecondGranularity();
		}
		final String request = "G" + requestID + "|" + instrumentExchange.getInstrument().getID() + "|" + instrumentExchange.getExchange().getID() + "|" + startTime + "|" + endTime + "|" + granularity; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return nh.enqueue(request);
	}

	/**
	 * Registers the listener under the instrument exchange ID, replacing any earlier one, and
	 * sends "A<instrument>|<exchange>".
	 */
	static boolean requestSnapshot(InstrumentExchange instrumentExchange,
			SnapshotListener sl) {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		snapshotListenerMap.put(instrumentExchange.getID(), sl);
		final String request = "A" + instrumentExchange.getInstrument().getID() + "|" + instrumentExchange.getExchange().getID(); //$NON-NLS-1$ //$NON-NLS-2$
		return nh.enqueue(request);
	}

	/**
	 * Request a new L2 snapshot for this instrument exchange.
	 */
	public static boolean requestL2Snapshot(
			final InstrumentExchange instrumentExchange) {
		// Differs from requestSnapshot by the trailing "|1" and by registering no listener.
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final String request = "A" + instrumentExchange.getInstrument().getID() + "|"
				+ instrumentExchange.getExchange().getID() + "|1";
		return nh.enqueue(request);
	}

	public static NetStatus getNetStatus() {
		return netStatus;
	}

	public static Thread getThread() {
		return nh;
	}

	/**
	 * Unlike kill, dienow stays false, so run reports the closed socket as an error.
	 */
	public static void debugCloseSocket() {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return;
		}
		try {
			nh.closeSocket();
			nh.interrupt();
		} catch (Exception e) {
		}
	}

	/**
	 * die sets dienow before closing the socket, so run reports a logout rather than an error.
	 */
	public static void kill(final String clientSource) {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return;
		}
		logger.info("Killing QuoteNetHandler, caused by: " + clientSource); //$NON-NLS-1$
		nh.die(0, clientSource);
		Thread.yield();
	}

	/**
	 * Uses the current handler's credentials and server ID; null when no handler exists or SHA1 is
	 * unavailable.
	 */
	public static String getChallengeResponse(final String challenge) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return null;
		}
		try {
			return getChallengeResponse(challenge, nh.loginAuth, nh.serverID);
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.WARNING, "THROW", e);
			return null;
		}
	}

	public static InetSocketAddress getRemoteSocketAddress() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return null;
		}
		final Socket s = nh.getSocket();
		if (s == null) {
			return null;
		}
		final SocketAddress address = s.getRemoteSocketAddress();
		if (address instanceof InetSocketAddress) {
			return (InetSocketAddress) address;
		}
		return null;
	}

	/**
	 * 0 when no handler exists.
	 */
	public static long getTimeOffset() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return 0L;
		}
		return nh.getOffset();
	}

	public static String getServerVersion() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return null;
		}
		// allowed to be null!
		return nh.serverVersion;
	}

	/**
	 * Falls back to the JVM default timezone when there is no handler or no login has completed
	 * yet.
	 */
	public static TimeZone getServerTimezone() {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh != null && nh.serverTimezone != null) {
			return TimeZone.getTimeZone(nh.serverTimezone);
		} else {
			return TimeZone.getDefault();
		}
	}

	/**
	 * Sends "B+|<system currency>|<currency>"; rates return as 'B' lines.
	 */
	public static boolean requestCurrency(String systemCurrid, String currid) {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}

		final String request = "B+|" + systemCurrid + "|" + currid; //$NON-NLS-1$ //$NON-NLS-2$
		return nh.enqueue(request);
	}

	/**
	 * Lets Segment ask for instrument IDs without depending on this class; init installs it.
	 */
	static class QuoteNetHandlerSegmentProvider implements Segment.SegmentProvider {

		@Override
		public void requestSegmentInstrumentIDs(Segment segment) {
			QuoteNetHandler.requestSegmentInstrumentIDs(segment);
		}
		
	}
	
	/**
	 * Sends "M" for all segments or "M<name>" for one; false on servers below version 6.
	 */
	public static boolean requestSegmentInstrumentIDs(Segment segment) {
		QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null || !nh.internalIsSegmentRequestSupported()) {
			return false;
		}
		String request;
		if (segment == null) {
			request = "M"; //$NON-NLS-1$
		} else {
			request = "M" + segment.name; //$NON-NLS-1$
		}
		return nh.enqueue(request);
	}
	
	public static void init() {
		Segment.setSegmentProvider(SEGMENT_PROVIDER);
	}

	/**
	 * Sends "nb|<id>"; the body returns as a 'b' line.
	 */
	public static boolean requestNewsBody(final int id) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		final String request = "nb|" + id;
		return nh.enqueue(request);
	}

	/**
	 * The earliest modified time is sent as decimal milliseconds.
	 */
	public static boolean requestNewsByAge(final Integer requestID, final long earliestModifiedTime) {
		return requestNews(requestID, NEWSREQTYPE_AGE, Long.toString(earliestModifiedTime));
	}

	public static boolean requestNewsByHeadline(final Integer requestID, String headlineSearch) {
		if (headlineSearch.length() > MAX_QUOTE_SERVER_MESSAGE_LENGTH) {
			logger.log(
					Level.WARNING,
					"Headline search text is too long, stripped down: " + Utility.truncate(headlineSearch, MAX_LONG_MESSAGE_LOGGING_LENGTH),
					new Exception("Stack trace"));
			headlineSearch = headlineSearch.substring(0, MAX_QUOTE_SERVER_MESSAGE_LENGTH);
		}
		return requestNews(requestID, NEWSREQTYPE_HEADLINE, headlineSearch);
	}

	private static boolean requestNews(final Integer requestID, final String requestType, final String requestParam) {
		final QuoteNetHandler nh = QuoteNetHandler.nh;
		if (nh == null) {
			return false;
		}
		// A null request ID is sent as an empty field, which handleNewNews turns back into a null
		// ID.
		final String request = "ns|" + (requestID != null ? requestID.toString() : "") + "|" + requestType + "|" + requestParam;
		logger.info("> " + request);
		return nh.enqueue(request);
	}
	
}
