package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.LoginSettings;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.PositionsModel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.APISettings;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

public final class APIHandler extends ProxyThread implements TickerListener,
		OrderManager.OrderChangeListener,
		QuoteNetHandler.SnapshotListener,
		QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {
	public static final AccountMap ACCOUNT_MAP = new AccountMap();
	private volatile XTPEnvironment environment;
	private final Map<Integer,SearchResult> searches;
	private final Map<Ticker,TickerSub> subbedTicks;
	private final Map<Integer,HistoryRequest> historyRequests;
	private String exchfield;
	private final APISettings apiSettings;
	private NumberFormats apiHandlerNumberFormats;

	/**
	 * Per-ticker subscription state. l1count and l2count count client references for each level,
	 * and submode reflects the highest level requested.
	 */
	private static final class TickerSub {
		static public enum SubMode {UNSET, LAST, LAST_BID_ASK, LAST_BID_ASK_L2}

			;

		public TickerSub() {
			submode = SubMode.UNSET;
			l1count = 0;
			l2count = 0;
		}

		SubMode submode;
		int l1count, l2count;
		boolean notifiedAboutL1Subscription, notifiedAboutL2Subscription;
	}

	private void handleLogin(TMsgParser tmp) {
		final String user = tmp.getTag("USER");
		final String password = tmp.getTag("PASSWORD");
		if (user == null || password == null)
			dieWithEcho("No user login credentials specified, disconnecting...");
		else {
			// Re-sending the same user while logged in is a no-op; a different user drops the
			// current session first.
			int connstate = LoginManager.simpleNetStatus.getConnState();
			// 4: a user is logged in
			if (connstate == 4) {
				if (user.equals(LoginManager.getInstance().getCurrentUsername())) {
					sendEcho("Specified user has already logged in", false);
					return;
				}
				LoginManager.killNetwork("APIHandler:Relogin", 0L);
			}
			final LoginSettings ls = new LoginSettings(user, password);
			// The login is handed to the Swing event thread rather than run on this proxy thread.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					LoginManager.getInstance().login(ls);
				}
			});
		}
	}

	private void handleLogout() {
		LoginManager.killNetwork("APIHandler:Logout", 0);
		sendEcho("Logged out", false);
	}

	private void handleEcho(TMsgParser tmp) {
		String text = tmp.getTag("TEXT");
		if (text == null)
			dieWithEcho("No text sent with echo message, disconnecting...");
		else
			sendEcho(text, false);
	}

	private void handleSecuritySearch(TMsgParser tmp) {
		String search = tmp.getTag("SEARCH");
		String exchangeIDs = tmp.getTag(exchfield + "S");
		String caseSensitive = tmp.getTag("CASE");
		if (search == null)
			dieWithEcho("No search text sent with search message, disconnecting...");
		else {
			// The search text is upper-cased unless CASE is exactly YES. The exchange list is
			// always upper-cased, but only after truncation.
			if ((caseSensitive == null) || !"YES".equals(caseSensitive)) {
				search = search.toUpperCase();
			}
			// With no exchanges given, the search covers every known exchange as a comma-separated
			// list.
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
				// Truncation respects the ',' separator, so a partial exchange ID is not sent.
				exchangeIDs = Utility.truncate(exchangeIDs, ',', 512);
				sendEcho(
						"List of exchanges sent with search message is too long (" + exchangeIDsLength + " characters) and has been truncated to " + 512 + " characters", false);
			}
			exchangeIDs = exchangeIDs.toUpperCase();
			// The ID is taken and the search started while holding the lock, so the result is
			// registered before another search can use the map.
			synchronized (searches) {
				Integer requestID = QuoteNetHandler.getNextRequestID();
				QuoteNetHandler.startSearch(requestID.intValue(), search, exchangeIDs);
				searches.put(requestID, new SearchResult(search, exchangeIDs));
			}
		}
	}

	/**
	 * The numeric ids are the error codes sent to the client.
	 */
	private static enum SubscriptionChangeError {
		NONE(0, "No error"),
		SUBSCRIPTION_FAILED(100, "Tick subscription failed"),
		LEVEL1_ALREADY_0(101, "Level 1 counter is already 0"),
		LEVEL2_ALREADY_0(102, "Level 2 counter is already 0"),
		;

		public int id;
		public String text;

		private SubscriptionChangeError(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	private void handleQuoteTickSubscription(TMsgParser tmp, InstrumentExchange ie, int err, NumberFormat localNf) {
		String mode = tmp.getTag("MODE");
		if (err == -2)
			dieWithEcho("Neither ISIN nor Symbol specified in quote tick subscription request, disconnecting...");
		else if (err == -1)
			dieWithEcho("No Exchange specified in quote tick subscription request, disconnecting...");
		else {
			if (mode != null)
				mode = mode.toUpperCase();
			// OFF removes the entry no matter what the counts are, and the reply always reports
			// UNSET with counts of 0 and 0, even for an unknown ticker.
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
				// The last reference is removed when L1 is at 1 and L2 at 0; in that case the
				// reply reports UNSET mode and counts of 0 and 0.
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
				// Decrementing below zero is refused and reported as LEVEL1_ALREADY_0; the mode
				// and counts stay unchanged.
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
				// With no tracked entry, or when this call removes the only remaining reference,
				// the ticker is dropped and the listener removed; the reply then carries the
				// counts after the decrement.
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
				// Dropping the last L2 reference while L1 references remain falls back to an L1
				// listener and LAST_BID_ASK mode instead of removing the ticker.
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
				// Unlike the OFF and DEC branches, which only look a ticker up, this branch
				// creates the ticker if it does not exist yet.
				Ticker t = environment.createTicker(ie);
				synchronized (subbedTicks) {
					ts = subbedTicks.get(t);
				}
				if (ts == null)
					ts = new TickerSub();
				TickerSub.SubMode newSubMode = ts.submode;
				int newL1Count = ts.l1count;
				int newL2Count = ts.l2count;
				// ALL and the default mode reset the L2 count to 0 and raise the L1 count to 1
				// only when it is 0. L1INC and L2INC always add one.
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
					// L1INC keeps an active L2 mode, so adding an L1 reference never downgrades a
					// book subscription.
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
				// A new listener is registered only when a level's count goes from zero to
				// positive; raising a count that is already positive reuses the existing listener.
				boolean updateSubscription = (ts.l1count == 0) && (newL1Count > 0) || (ts.l2count == 0) && (newL2Count > 0);
				// Clearing both flags makes the next L1 and L2 subscription completions get
				// reported again for this resubscription.
				ts.notifiedAboutL1Subscription = false;
				ts.notifiedAboutL2Subscription = false;
				ts.submode = newSubMode;
				ts.l1count = newL1Count;
				ts.l2count = newL2Count;
				synchronized (subbedTicks) {
					subbedTicks.put(t, ts);
				}
				if (t.isL1SubscriptionCompleted()) {
					// all change bits except the L2 bid/ask bits (0x10000, 0x20000)
					int what = -196609;
					BitSet l2Bid = null;
					BitSet l2Ask = null;
					if (t.isL2SubscriptionCompleted()) {
						final Account bookAccount = Account.findAccount(apiSettings.getDefaultAccountID());
						final Ticker.ExtendedL2Tick[] bidBook = t.getBidBook(bookAccount);
						final Ticker.ExtendedL2Tick[] askBook = t.getAskBook(bookAccount);
						int book_bid_len = (bidBook == null ? 0 : bidBook.length);
						int book_ask_len = (askBook == null ? 0 : askBook.length);
						if (book_bid_len != 0) {
							what |= 0x10000;
							l2Bid = new BitSet();
							l2Bid.set(0, book_bid_len);
						}
						if (book_ask_len != 0) {
							what |= 0x20000;
							l2Ask = new BitSet();
							l2Ask.set(0, book_ask_len);
						}
					}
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

	private void handleQuoteSnapshot(TMsgParser tmp, InstrumentExchange ie, int err) {
		if (err == -2)
			dieWithEcho("Neither ISIN nor Symbol specified in snapshot request, disconnecting...");
		else if (err == -1)
			dieWithEcho("No exchange specified in snapshot request, disconnecting...");
		else
			QuoteNetHandler.requestSnapshot(ie, this);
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
			// Granularity is in seconds: 0 means raw ticks, and any negative value is rejected.
			if (granularity < 0) {
				dieWithEcho("No granularity or invalid granularity specified in historical quote request, disconnecting...");
				return;
			}
			// A missing start or end date defaults to today. A missing start time defaults to
			// 000000 and a missing end time to 235959, so the whole day is covered.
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
			// Equal start and end values are accepted; only an end that lies before the start is
			// rejected.
			if (end.before(start)) {
				dieWithEcho("The given start time is greater than the given end time, disconnecting...");
				return;
			}
			if (granularity != 0) {
				// This yields the number of aggregate ticks in the range. For example, one day
				// (86,400,000 ms) at a granularity of 60 s gives 1440 ticks. A range above 10000
				// ticks is rejected; granularity 0 requests raw LAST ticks and is not limited
				// here.
				long numticks = (end.getTime() - start.getTime()) / (granularity * 1000L);
				if (numticks > 10000) {
					dieWithEcho("Ticks from " + startdate + starttime + " to " + enddate + endtime + " with a granularity of " + granularity + " would be more than 10000 ticks, disconnecting...");
					return;
				}
			}
			Integer reqid = QuoteNetHandler.getNextRequestID();
			// The request is registered before it is sent so that a quick reply for reqid can
			// still find it.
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
	 * Returns null when either the account or the exchange cannot be resolved. A null accountID
	 * falls back to the configured default account.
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
	 * When explicit order creation costs are enabled, the order must carry a true-like WITHCOSTS
	 * tag; otherwise the order is ignored, the connection stays open, and an echo is sent.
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

	private static AtomicLong lastid = new AtomicLong();
	private PositionsModel positionsModel;
	private boolean updatePortfolio, sendPortfolioOnce;
	private MultiKeyHashMap2<String, String, BigDecimal> positionCache;
	private static final String REGEXP_SYMBOL = "[A-Z0-9_/$-]{1,20}";
	private static final String REGEXP_MARKET = "[A-Z0-9]{1,8}";
	private static final String REGEXP_SYMBOL_OPTIONAL_MARKET = "[A-Z0-9_/$-]{1,20}(?:\\.[A-Z0-9]{1,8})?";
	private static final String REGEXP_SYMBOL_AND_MARKET = "[A-Z0-9_/$-]{1,20}\\.[A-Z0-9]{1,8}";
	private static final String REGEXP_RESTRICTIVE_SHEET = "[a-zA-Z0-9_]{0,20}";

}
