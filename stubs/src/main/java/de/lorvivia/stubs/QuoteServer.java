package de.lorvivia.stubs;

import de.lorvivia.toolkit.CmdTokenizer;
import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.toolkit.QuoteServerErrors;
import de.lorvivia.toolkit.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stand-in for the quote server, which cannot be had. It speaks the positional '|' protocol of
 * QuoteNetHandler: the V/C/L handshake with a challenge on the login cookie's token, instrument
 * look-ups from the data files, level 1 and level 2 subscriptions fed by the market's random walk,
 * snapshots, tick and bar history from the same walk, exchange info, currency rates, segments,
 * news and option chains.
 */
final class QuoteServer extends LineServer implements Market.Listener {
	private static final Logger logger = Logger.getLogger(QuoteServer.class.getName());

	static final int PROTOCOL_VERSION = 17;
	private static final int DEPTH_LEVELS = 5;
	private static final int MAX_HISTORY_LINES = 5000;

	private final Market market;

	QuoteServer(Market market, int port) throws IOException {
		super("Quote", port);
		this.market = market;
		market.addListener(this);
	}

	@Override
	protected Connection connect(Socket socket) throws IOException {
		return new QuoteConnection(socket);
	}

	@Override
	public void marketMoved(List<Market.Listing> moved, long now) {
		for (Connection connection : getConnections())
			((QuoteConnection) connection).marketMoved(moved, now);
	}

	// ---- the positional fields of instruments and listings, as makeInstrumentFromReply reads them

	private String instrumentFields(Market.Instrument instrument) {
		StringBuilder sb = new StringBuilder();
		StringBuilder exchangeIDs = new StringBuilder();
		for (Market.Listing listing : instrument.listings)
			exchangeIDs.append(exchangeIDs.length() == 0 ? "" : ";").append(listing.exchange);
		Market.Listing home = instrument.homeListing();
		sb.append(instrument.isin).append('|').append(instrument.symbols).append('|');
		sb.append(instrument.type).append(instrument.isOption() ? "d" : "").append('|');
		sb.append(instrument.cfi).append('|').append(instrument.name).append('|').append(exchangeIDs).append('|');
		sb.append(Market.price(instrument.priceFactor)).append('|').append(instrument.home).append('|');
		sb.append(home == null ? "0|0" : home.quote().prevVolume + "|" + home.format(home.quote().prevClose));
		if (instrument.isOption()) {
			sb.append('|').append(instrument.optionType).append('|').append(instrument.underlying);
			sb.append('|').append(Market.price(instrument.strike)).append('|').append(instrument.expiry);
			sb.append('|').append(Market.price(instrument.tradeUnit)).append('|').append(Market.price(instrument.volatility));
			sb.append('|').append(Market.price(instrument.interestRate));
		}
		return sb.toString();
	}

	private static String listingFields(Market.Listing listing) {
		return listing.exchange + "|" + listing.symbol + "|" + listing.symbols + "|" + listing.currency + "|"
				+ Market.price(listing.step) + "|0";
	}

	private String lookupLine(String id, Market.Listing listing) {
		return "K" + id + "|" + instrumentFields(listing.instrument) + "|" + listingFields(listing);
	}

	/** Whether the text names the instrument: its ISIN, a symbol of it or of one of its listings. */
	private static boolean names(Market.Instrument instrument, String text) {
		if (instrument.isin.equalsIgnoreCase(text))
			return true;
		for (String symbol : instrument.symbols.split(";")) {
			if (symbol.substring(symbol.indexOf('=') + 1).equalsIgnoreCase(text))
				return true;
		}
		for (Market.Listing listing : instrument.listings) {
			if (listing.symbol.equalsIgnoreCase(text))
				return true;
		}
		return false;
	}

	private List<Market.Instrument> named(String text) {
		List<Market.Instrument> found = new ArrayList<Market.Instrument>();
		for (Market.Instrument instrument : market.instruments.values()) {
			if (names(instrument, text))
				found.add(instrument);
		}
		return found;
	}

	/** "NAME.EXCHANGE", split at the last dot. */
	private Market.Listing namedOn(String request) {
		int dot = request.lastIndexOf('.');
		if (dot < 0)
			return null;
		String exchange = request.substring(dot + 1);
		for (Market.Instrument instrument : named(request.substring(0, dot))) {
			for (Market.Listing listing : instrument.listings) {
				if (listing.exchange.equalsIgnoreCase(exchange))
					return listing;
			}
		}
		return null;
	}

	/**
	 * The search score of a listing for the terms: every term must be part of its ISIN, name or a
	 * symbol; an exact ISIN or symbol scores higher. -1 if it does not match.
	 */
	private static int score(Market.Listing listing, String[] terms) {
		Market.Instrument instrument = listing.instrument;
		String text = (instrument.isin + " " + instrument.name + " " + instrument.symbols + " " + listing.symbol)
				.toUpperCase(Locale.ROOT);
		int score = 50;
		for (String term : terms) {
			if (term.isEmpty())
				continue;
			if (!text.contains(term.toUpperCase(Locale.ROOT)))
				return -1;
			if (names(instrument, term))
				score = 100;
		}
		if (listing.exchange.equals(instrument.home))
			score += 1;
		return score;
	}

	final class QuoteConnection extends Connection {
		private boolean loggedIn;
		private byte[] challenge;
		private final Set<Market.Listing> level1 = Collections.synchronizedSet(new LinkedHashSet<Market.Listing>());
		private final Set<Market.Listing> level2 = Collections.synchronizedSet(new LinkedHashSet<Market.Listing>());
		private final Set<String> currencies = Collections.synchronizedSet(new LinkedHashSet<String>());
		private volatile boolean news, oldNews;
		private volatile long newsSentUpTo;

		QuoteConnection(Socket socket) throws IOException {
			super(socket);
		}

		@Override
		protected void handle(String line) throws Exception {
			if (!loggedIn) {
				handshake(line);
				return;
			}
			CmdTokenizer ct = new CmdTokenizer(line, 1);
			switch (line.charAt(0)) {
			case 'E':
				send("E" + ct.nextToken() + "|" + System.currentTimeMillis());
				break;
			case 'K':
				lookup(ct);
				break;
			case '+':
				subscribe(ct, false);
				break;
			case '-':
				unsubscribe(ct, false);
				break;
			case '2':
				subscribe(ct, true);
				break;
			case '1':
				unsubscribe(ct, true);
				break;
			case 'A':
				snapshot(ct);
				break;
			case 'G':
				history(ct);
				break;
			case 'C':
				send(ExchQuoteInfo.buildExchangeInfoMsg(null));
				break;
			case 'D':
				send(ExchangeSet.buildExchangeSetMsg(null));
				break;
			case 'B':
				currency(new CmdTokenizer(line));
				break;
			case 'M':
				segments(line.substring(1));
				break;
			case 'n':
			case 'N':
				news(line, new CmdTokenizer(line));
				break;
			case 'P':
				options(ct);
				break;
			case 'Q':
				close();
				break;
			default:
				logger.warning("Quote stand-in: unknown command " + line);
			}
		}

		/**
		 * "V" gets the protocol, "C" a challenge, and the login line "L" + user + "|" + cookie +
		 * "|" + SHA1(challenge, token) is checked against the cookie the login server issued.
		 */
		private void handshake(String line) throws Exception {
			char cmd = line.charAt(0);
			if (cmd == 'V') {
				send("V" + PROTOCOL_VERSION);
			} else if (cmd == 'C') {
				challenge = SSLHelper.makeRandomBytes(20);
				send("C" + Market.bytes(challenge));
			} else if (cmd == 'L' && challenge != null) {
				CmdTokenizer ct = new CmdTokenizer(line, 1);
				String user = ct.nextToken();
				String cookie = ct.nextToken();
				String response = ct.nextToken();
				byte[] token = cookie == null ? null : market.cookieToken(cookie);
				boolean ok = token != null && response != null
						&& market.checkCookie(user, cookie, Market.bytes(token)) != null;
				if (ok) {
					MessageDigest sha1 = MessageDigest.getInstance("SHA1");
					sha1.update(challenge);
					sha1.update(token);
					ok = Arrays.equals(sha1.digest(), Market.parseBytes(response));
				}
				if (ok) {
					loggedIn = true;
					send("Lstand-in|" + TimeZone.getDefault().getID());
				} else {
					send("QXLogin refused: unknown or expired login cookie");
					close();
				}
			} else {
				send("QXLogin required");
				close();
			}
		}

		// ---- look-ups: K<id>|<type>|<request>

		private void lookup(CmdTokenizer ct) {
			String id = ct.nextToken();
			int type = ct.nextTokenAsInt();
			String request = ct.nextToken();
			switch (type) {
			case 1:
			case 6: {
				List<Market.Instrument> found = named(request);
				send(found.isEmpty() ? "K" + id + "|-" : "K" + id + "|" + instrumentFields(found.get(0)));
				break;
			}
			case 2:
			case 3: {
				Market.Listing listing = namedOn(request);
				send(listing == null ? "K" + id + "|-" : lookupLine(id, listing));
				break;
			}
			case 4:
				// an instrument's listings, or the one listing an "ISIN.EXCHANGE" names
				if (named(request).isEmpty() && namedOn(request) != null)
					send(lookupLine(id, namedOn(request)));
				for (Market.Instrument instrument : named(request)) {
					for (Market.Listing listing : instrument.listings)
						send(lookupLine(id, listing));
				}
				send("K" + id + "|-");
				break;
			case 5: {
				List<Market.Instrument> found = named(request);
				send(found.isEmpty() ? "K" + id + "|-" : lookupLine(id, found.get(0).homeListing()));
				break;
			}
			case 7:
				search(id, request, ct.nextToken(), ct.nextToken());
				break;
			default:
				send("K" + id + "|-");
			}
		}

		/**
		 * Scored results, best first, then the end line; exchanges and the CFI filter
		 * ("CFI=ES....,O.....") narrow the search when given.
		 */
		private void search(String id, String terms, String exchangeIDs, String filter) {
			List<String> exchanges = exchangeIDs == null || exchangeIDs.isEmpty() ? null
					: Arrays.asList(exchangeIDs.split(","));
			List<Pattern> cfis = new ArrayList<Pattern>();
			if (filter != null && filter.startsWith("CFI=")) {
				for (String cfi : filter.substring(4).split(","))
					cfis.add(Pattern.compile(cfi));
			}
			String[] words = terms == null ? new String[0] : terms.trim().split("\\s+");
			List<Object[]> results = new ArrayList<Object[]>();
			for (Market.Listing listing : market.listings) {
				if (exchanges != null && !exchanges.contains(listing.exchange))
					continue;
				if (!cfis.isEmpty() && cfis.stream().noneMatch(p -> p.matcher(listing.instrument.cfi).matches()))
					continue;
				int score = score(listing, words);
				if (score >= 0)
					results.add(new Object[] { score, listing });
			}
			results.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
			for (Object[] result : results) {
				Market.Listing listing = (Market.Listing) result[1];
				send("K" + id + "|" + result[0] + "|" + instrumentFields(listing.instrument) + "|" + listingFields(listing));
			}
			send("K" + id + "|-");
		}

		private void options(CmdTokenizer ct) {
			String id = ct.nextToken();
			String underlying = ct.nextToken();
			for (Market.Instrument instrument : market.instruments.values()) {
				if (instrument.isOption() && instrument.underlying.equals(underlying))
					send("O" + id + "|" + instrumentFields(instrument));
			}
			send("O" + id + "|-");
		}

		// ---- level 1 and level 2

		private void subscribe(CmdTokenizer ct, boolean depth) {
			String isin = ct.nextToken();
			String exchange = ct.nextToken();
			String cmd = depth ? "2" : "+";
			Market.Listing listing = market.listing(isin, exchange);
			if (listing == null) {
				send((depth ? "1" : "-") + isin + "|" + exchange + "|XUnknown instrument " + isin + " on " + exchange);
				return;
			}
			send(cmd + isin + "|" + exchange);
			Market.Quote quote = listing.quote();
			if (depth) {
				level2.add(listing);
				sendDepth(listing, quote, true);
			} else {
				level1.add(listing);
				send(tick(listing, quote, true));
				// the level 1 feed's quote is complete: from now on the client keeps live ticks
				send("F" + isin + "|" + exchange + "|1|C");
			}
		}

		private void unsubscribe(CmdTokenizer ct, boolean depth) {
			String isin = ct.nextToken();
			String exchange = ct.nextToken();
			Market.Listing listing = market.listing(isin, exchange);
			(depth ? level2 : level1).remove(listing);
			send((depth ? "1" : "-") + isin + "|" + exchange + "|-");
		}

		/**
		 * One multi-tick line: each entry is type|time|value|size|flags. The first one after a
		 * subscription also carries open and previous close.
		 */
		private String tick(Market.Listing listing, Market.Quote q, boolean full) {
			StringBuilder sb = new StringBuilder("T").append(listing.key().replace('.', '|')).append('|').append(q.time)
					.append("|m");
			entry(sb, "B", q.time, listing.format(q.bid), q.bidSize);
			entry(sb, "A", q.time, listing.format(q.ask), q.askSize);
			entry(sb, "L", q.time, listing.format(q.last), q.lastSize);
			entry(sb, "H", q.time, listing.format(q.high), 0);
			entry(sb, "M", q.time, listing.format(q.low), 0);
			if (full) {
				entry(sb, "I", q.time, listing.format(q.open), 0);
				entry(sb, "C", q.time, listing.format(q.prevClose), 0);
			}
			entry(sb, "T", q.time, "0", q.volume);
			return sb.toString();
		}

		private void entry(StringBuilder sb, String type, long time, String value, long size) {
			sb.append('|').append(type).append('|').append(time).append('|').append(value).append('|').append(size)
					.append('|');
		}

		/**
		 * The book around the walk's price: levels 1..5 below the bid ("V") and above the ask
		 * ("S"); lower case for a snapshot, which the "s" line completes.
		 */
		private void sendDepth(Market.Listing listing, Market.Quote q, boolean snapshot) {
			StringBuilder sb = new StringBuilder("T").append(listing.key().replace('.', '|')).append('|').append(q.time)
					.append("|m");
			for (int level = 1; level <= DEPTH_LEVELS; level++) {
				entry(sb, (snapshot ? "v" : "V") + level, q.time, listing.format(q.bid - level + 1),
						listing.depthSize(q.step, level));
				sb.append('1');
			}
			for (int level = 1; level <= DEPTH_LEVELS; level++) {
				entry(sb, (snapshot ? "s" : "S") + level, q.time, listing.format(q.ask + level - 1),
						listing.depthSize(q.step, -level));
				sb.append('1');
			}
			send(sb);
			if (snapshot)
				send("s" + listing.key().replace('.', '|') + "|1");
		}

		private void snapshot(CmdTokenizer ct) {
			String isin = ct.nextToken();
			String exchange = ct.nextToken();
			boolean depth = "1".equals(ct.nextToken());
			Market.Listing listing = market.listing(isin, exchange);
			if (listing == null) {
				send("A" + isin + "|" + exchange + "||XUnknown instrument " + isin + " on " + exchange);
				return;
			}
			Market.Quote q = listing.quote();
			if (depth) {
				sendDepth(listing, q, true);
				return;
			}
			send("A" + isin + "|" + exchange + "|" + listing.symbol + "|" + listing.instrument.type
					+ "|B|" + listing.format(q.bid) + "|" + q.bidSize + "|" + q.time
					+ "|A|" + listing.format(q.ask) + "|" + q.askSize + "|" + q.time
					+ "|L|" + listing.format(q.last) + "|" + q.lastSize + "|" + q.time
					+ "|H|" + listing.format(q.high) + "||" + q.time
					+ "|M|" + listing.format(q.low) + "||" + q.time
					+ "|C|" + listing.format(q.prevClose) + "||" + q.time
					+ "|T||" + q.volume + "|" + q.time);
		}

		// ---- history: G<id>|isin|exchange|start|end|granularity in seconds, 0 for ticks

		private void history(CmdTokenizer ct) {
			final String id = ct.nextToken();
			String isin = ct.nextToken();
			String exchange = ct.nextToken();
			long start = ct.nextTokenAsLong();
			long end = ct.nextTokenAsLong();
			final long granularity = ct.nextTokenAsLong() * 1000L;
			final Market.Listing listing = market.listing(isin, exchange);
			QuoteServerErrors.AggregateHistoryError error = listing == null
					? QuoteServerErrors.AggregateHistoryError.NO_ISIN_FOR_MARKET
					: start > end ? QuoteServerErrors.AggregateHistoryError.START_TIME_LATER_THAN_END_TIME : null;
			if (error != null) {
				send((granularity == 0 ? "H" : "G") + id + "|" + Long.MIN_VALUE + "|" + error.getIndex());
				return;
			}
			long from = Math.max(0, (start - market.origin + Market.STEP_MILLIS - 1) / Market.STEP_MILLIS);
			long to = end == Long.MAX_VALUE ? Long.MAX_VALUE : market.stepAt(end);
			final List<String> lines = new ArrayList<String>();
			if (granularity == 0) {
				listing.visit(from, to, (n, chunk, i) -> lines.add("H" + id + "|" + market.timeOf(n) + "|L|"
						+ listing.format(chunk.last(i)) + "|" + chunk.size[i]));
			} else {
				// bars: open, close, high, low, volume of the steps in each granularity period
				final long[] bar = { Long.MIN_VALUE, 0, 0, 0, 0, 0 };
				listing.visit(from, to, (n, chunk, i) -> {
					long time = market.timeOf(n);
					long barStart = time - Math.floorMod(time, granularity);
					int price = chunk.last(i);
					if (barStart != bar[0]) {
						if (bar[0] != Long.MIN_VALUE)
							lines.add(barLine(id, listing, bar));
						bar[0] = barStart;
						bar[1] = price;
						bar[3] = price;
						bar[4] = price;
						bar[5] = 0;
					}
					bar[2] = price;
					bar[3] = Math.max(bar[3], price);
					bar[4] = Math.min(bar[4], price);
					bar[5] += chunk.size[i];
				});
				if (bar[0] != Long.MIN_VALUE)
					lines.add(barLine(id, listing, bar));
			}
			for (String line : lines.subList(Math.max(0, lines.size() - MAX_HISTORY_LINES), lines.size()))
				send(line);
			long complete = Math.min(end, System.currentTimeMillis());
			send(granularity == 0 ? "H" + id + "|." : "G" + id + "|" + complete);
		}

		private String barLine(String id, Market.Listing listing, long[] bar) {
			return "G" + id + "|" + bar[0] + "|" + listing.format((int) bar[1]) + "|" + listing.format((int) bar[2])
					+ "|" + listing.format((int) bar[3]) + "|" + listing.format((int) bar[4]) + "|" + bar[5];
		}

		// ---- currencies, segments, news

		/** "B+|system currency|currency": the rate now and with every move of its FX pair. */
		private void currency(CmdTokenizer ct) {
			ct.nextToken();
			String system = ct.nextToken();
			String currency = ct.nextToken();
			currencies.add(system + "|" + currency);
			sendRate(system, currency);
		}

		private void sendRate(String system, String currency) {
			Double rate = market.rate(system, currency);
			if (rate != null)
				send("B" + system + "|" + currency + "|" + String.format(Locale.ROOT, "%.6f", rate));
			else
				logger.info("Quote stand-in: no FX pair for " + system + "/" + currency);
		}

		/** "M" lists the segments, "M" + name the members of one; "-" ends either list. */
		private void segments(String name) {
			if (name.isEmpty()) {
				for (Market.Segment segment : market.segments.values())
					send("M*|" + segment.name + "|" + segment.exchange + "|" + segment.isins.size() + "|"
							+ segment.description + "|" + segment.purpose);
				send("M*|-");
				return;
			}
			Market.Segment segment = market.segments.get(name);
			if (segment != null) {
				for (String isin : segment.isins)
					send("M" + name + "|" + isin);
			}
			send("M" + name + "|-");
		}

		private void news(String line, CmdTokenizer ct) {
			String cmd = ct.nextToken();
			long now = System.currentTimeMillis();
			if ("n+".equals(cmd)) {
				newsSentUpTo = now;
				news = true;
			} else if ("N+".equals(cmd)) {
				newsSentUpTo = now;
				oldNews = true;
				for (Market.News n : market.news) {
					if (n.created <= now)
						send(oldNewsLine(n));
				}
			} else if ("ns".equals(cmd)) {
				String id = ct.nextToken();
				String type = ct.nextToken();
				String param = ct.nextToken();
				for (Market.News n : market.news) {
					if (n.created > now)
						continue;
					boolean match = "age".equals(type) ? n.created >= Long.parseLong(param)
							: n.headline.toUpperCase(Locale.ROOT).contains(param.toUpperCase(Locale.ROOT));
					if (match)
						send(newsLine(id, n));
				}
				send("h" + id);
			} else if ("nb".equals(cmd)) {
				int id = Integer.parseInt(ct.nextToken());
				for (Market.News n : market.news) {
					if (n.id == id && n.created <= now)
						send("b" + id + "|" + Market.escape(n.body));
				}
			} else {
				logger.warning("Quote stand-in: unknown news command " + line);
			}
		}

		private String newsLine(String requestID, Market.News n) {
			return "h" + requestID + "|" + n.id + "|" + n.provider + "|" + n.created + "|" + n.created + "|" + n.prio
					+ "|" + n.products + "|" + n.source + "|" + Market.escape(n.keywords) + "|" + n.isins + "|"
					+ n.country + "|" + Market.escape(n.headline);
		}

		private String oldNewsLine(Market.News n) {
			return "N" + n.id + "|" + n.provider + "|" + n.created + "|" + n.prio + "|" + n.source + "|" + n.headline;
		}

		// ---- the market clock

		void marketMoved(List<Market.Listing> moved, long now) {
			for (Market.Listing listing : moved) {
				Market.Quote quote = listing.quote();
				if (level1.contains(listing))
					send(tick(listing, quote, false));
				if (level2.contains(listing))
					sendDepth(listing, quote, false);
				if ("C".equals(listing.instrument.type)) {
					for (String pair : currencies.toArray(new String[0])) {
						String[] currency = pair.split("\\|");
						if (listing.instrument.isin.contains(currency[0]) && listing.instrument.isin.contains(currency[1]))
							sendRate(currency[0], currency[1]);
					}
				}
			}
			// news items whose time has come since the last pass
			long sentUpTo = newsSentUpTo;
			if ((news || oldNews) && sentUpTo < now) {
				for (Market.News n : market.news) {
					if (n.created > sentUpTo && n.created <= now) {
						if (news)
							send(newsLine("", n));
						if (oldNews)
							send(oldNewsLine(n));
					}
				}
				newsSentUpTo = now;
			}
		}
	}
}
