package de.lorvivia.stubs;

import de.lorvivia.toolkit.ExchQuoteInfo;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.ExchangeSet;
import de.lorvivia.toolkit.LoginHelper;
import de.lorvivia.toolkit.SSLHelper;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the back-end servers, which cannot be had: the data and market model that the
 * stand-in login, quote, trade and alert servers share. It reads the data files, keeps the users
 * with their settings and login cookies, and moves the price of every listing by a seeded random
 * walk on the listing's price steps, so that live ticks, history, fills and alerts all see the
 * same prices. The walk is a function of the seed and the time: step n of a listing is the same
 * whenever it is computed.
 */
final class Market {
	private static final Logger logger = Logger.getLogger(Market.class.getName());

	static final long STEP_MILLIS = 2000;
	static final int STEPS_PER_DAY = (int) (86400000L / STEP_MILLIS);
	/** The walk is made in chunks of an hour, each from its own seeded generator. */
	static final int CHUNK_STEPS = 1800;
	static final int HISTORY_DAYS = 20;
	static final long COOKIE_VALID_MILLIS = 24 * 3600 * 1000L;

	static final class User {
		final String name;
		final String authToken;
		volatile String password;
		final List<Account> accounts = new ArrayList<Account>();
		/** Stored settings by app ID, oldest first. */
		final Map<String, List<StoredSettings>> settings = new LinkedHashMap<String, List<StoredSettings>>();

		User(String name, String password, String authToken) {
			this.name = name;
			this.password = password;
			this.authToken = authToken;
		}
	}

	static final class StoredSettings {
		final int version;
		final long time;
		final byte[] data;
		String name;

		StoredSettings(int version, long time, String name, byte[] data) {
			this.version = version;
			this.time = time;
			this.name = name;
			this.data = data;
		}
	}

	static final class Account {
		final String id, user, description, fxGroup, parent, currency;
		/** Cash by currency, changed by fills. */
		final Map<String, Double> cash = new TreeMap<String, Double>();

		Account(String id, String user, String description, String fxGroup, String parent, String currency) {
			this.id = id;
			this.user = user;
			this.description = description;
			this.fxGroup = fxGroup;
			this.parent = parent;
			this.currency = currency;
		}
	}

	static final class Instrument {
		final String isin, name, cfi, type, symbols, home;
		final double priceFactor;
		/** 'C' or 'P' for options, 0 for everything else. */
		final char optionType;
		final String underlying;
		final double strike, tradeUnit, volatility, interestRate;
		final long expiry;
		final List<Listing> listings = new ArrayList<Listing>();

		Instrument(String[] f, long expiry) {
			isin = f[0];
			name = f[1];
			cfi = f[2];
			type = f[3];
			symbols = f[4];
			home = f[5];
			priceFactor = Double.parseDouble(f[6]);
			boolean option = f.length > 7 && !f[7].isEmpty();
			optionType = option ? f[7].charAt(0) : 0;
			underlying = option ? f[8] : null;
			strike = option ? Double.parseDouble(f[9]) : 0;
			this.expiry = expiry;
			tradeUnit = option ? Double.parseDouble(f[11]) : 0;
			volatility = option ? Double.parseDouble(f[12]) : 0;
			interestRate = option ? Double.parseDouble(f[13]) : 0;
		}

		boolean isOption() {
			return optionType != 0;
		}

		/** A symbol from "KEY=value;KEY=value", or null. */
		String symbol(String key) {
			for (String entry : symbols.split(";")) {
				if (entry.startsWith(key + "="))
					return entry.substring(key.length() + 1);
			}
			return null;
		}

		Listing homeListing() {
			for (Listing listing : listings) {
				if (listing.exchange.equals(home))
					return listing;
			}
			return listings.isEmpty() ? null : listings.get(0);
		}
	}

	/** The state of a listing at one step of its walk; prices are price step indexes. */
	static final class Quote {
		final long step, time;
		final int bid, ask, last, bidSize, askSize, lastSize, open, high, low, prevClose;
		final long volume, prevVolume;

		Quote(long step, long time, int bid, int ask, int last, int bidSize, int askSize, int lastSize, int open,
				int high, int low, int prevClose, long volume, long prevVolume) {
			this.step = step;
			this.time = time;
			this.bid = bid;
			this.ask = ask;
			this.last = last;
			this.bidSize = bidSize;
			this.askSize = askSize;
			this.lastSize = lastSize;
			this.open = open;
			this.high = high;
			this.low = low;
			this.prevClose = prevClose;
			this.volume = volume;
			this.prevVolume = prevVolume;
		}
	}

	/** One hour of a walk: the mid index at each step and the next chunk's start, trades, sizes. */
	static final class Chunk {
		final int[] index = new int[CHUNK_STEPS + 1];
		final int[] size = new int[CHUNK_STEPS];
		final int[] bidSize = new int[CHUNK_STEPS];
		final int[] askSize = new int[CHUNK_STEPS];
		/** Whether the step's trade was at the ask (bought) rather than at the bid. */
		final boolean[] buy = new boolean[CHUNK_STEPS];

		int last(int i) {
			return buy[i] ? index[i] + 1 : index[i];
		}
	}

	interface StepVisitor {
		void step(long n, Chunk chunk, int i);
	}

	/**
	 * An instrument on one exchange, with its walk: the bid is the walk's index, the ask one step
	 * above it, and each step trades at one of the two.
	 */
	final class Listing {
		final Instrument instrument;
		final String exchange, symbol, currency, symbols;
		final double step;
		final int startIndex, minIndex, unit, scale;
		private final long walkSeed;
		private final List<Integer> chunkStarts = new ArrayList<Integer>();
		private volatile Quote quote;
		// day statistics, guarded by this
		private long current = -1, dayStart = -1;
		private int open, high, low, prevClose, lastPrice;
		private long volume, prevVolume;

		Listing(Instrument instrument, String[] f) {
			this.instrument = instrument;
			exchange = f[1];
			symbol = f[2];
			currency = f[3];
			step = Double.parseDouble(f[4]);
			symbols = f.length > 6 ? f[6] : "";
			scale = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
			startIndex = indexOf(Double.parseDouble(f[5]));
			minIndex = Math.max(1, startIndex / 5);
			unit = instrument.isOption() ? 1 : "C".equals(instrument.type) ? 100000 : 10;
			walkSeed = seed * 1000003L + (instrument.isin + "." + exchange).hashCode();
		}

		String key() {
			return instrument.isin + "." + exchange;
		}

		Quote quote() {
			return quote;
		}

		String format(int index) {
			return BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(index)).setScale(scale, RoundingMode.HALF_UP)
					.toPlainString();
		}

		double price(int index) {
			return Double.parseDouble(format(index));
		}

		int indexOf(double price) {
			return BigDecimal.valueOf(price).divide(BigDecimal.valueOf(step), 0, RoundingMode.HALF_UP).intValue();
		}

		boolean isOnSteps(double price) {
			return BigDecimal.valueOf(price).remainder(BigDecimal.valueOf(step)).signum() == 0;
		}

		/** The size shown at a level-2 level (1 is the best) at step n. */
		int depthSize(long n, int level) {
			long h = (walkSeed + n * 0x9E3779B97F4A7C15L) ^ (level * 0xC2B2AE3D27D4EB4FL);
			h ^= h >>> 29;
			h *= 0xBF58476D1CE4E5B9L;
			h ^= h >>> 32;
			return unit * (1 + (int) ((h & 0x7fffffff) % 20));
		}

		Chunk chunk(long k) {
			int start;
			synchronized (chunkStarts) {
				while (chunkStarts.size() <= k) {
					int c = chunkStarts.size();
					chunkStarts.add(c == 0 ? startIndex : generate(c - 1, chunkStarts.get(c - 1)).index[CHUNK_STEPS]);
				}
				start = chunkStarts.get((int) k);
			}
			return generate(k, start);
		}

		private Chunk generate(long k, int start) {
			Random random = new Random(walkSeed * 31 + k);
			Chunk chunk = new Chunk();
			chunk.index[0] = start;
			for (int i = 0; i < CHUNK_STEPS; i++) {
				chunk.size[i] = unit * (1 + random.nextInt(10));
				chunk.bidSize[i] = unit * (1 + random.nextInt(20));
				chunk.askSize[i] = unit * (1 + random.nextInt(20));
				chunk.buy[i] = random.nextBoolean();
				int next = chunk.index[i] + random.nextInt(3) - 1;
				chunk.index[i + 1] = next < minIndex ? chunk.index[i] + 1 : next;
			}
			return chunk;
		}

		/** Visits the steps from..to (both included) that lie in the walk and are not in the future. */
		void visit(long from, long to, StepVisitor visitor) {
			long n = Math.max(0, from);
			to = Math.min(to, stepAt(System.currentTimeMillis()));
			while (n <= to) {
				long k = n / CHUNK_STEPS;
				Chunk chunk = chunk(k);
				for (int i = (int) (n - k * CHUNK_STEPS); i < CHUNK_STEPS && n <= to; i++, n++)
					visitor.step(n, chunk, i);
			}
		}

		/**
		 * Walks on to the step of the given time; false if the step is the one already reached.
		 */
		synchronized boolean advance(long now) {
			long n = stepAt(now);
			if (n <= current)
				return false;
			if (current < 0)
				current = Math.max(-1, n - n % STEPS_PER_DAY - STEPS_PER_DAY - 1);
			final Chunk[] last = new Chunk[1];
			final int[] lastI = new int[1];
			visit(current + 1, n, (s, chunk, i) -> {
				int price = chunk.last(i);
				if (dayStart < 0 || s >= dayStart + STEPS_PER_DAY) {
					prevClose = dayStart < 0 ? chunk.index[i] : lastPrice;
					prevVolume = dayStart < 0 ? 0 : volume;
					dayStart = s - s % STEPS_PER_DAY;
					open = high = low = price;
					volume = 0;
				}
				high = Math.max(high, price);
				low = Math.min(low, price);
				volume += chunk.size[i];
				lastPrice = price;
				last[0] = chunk;
				lastI[0] = i;
			});
			current = n;
			Chunk c = last[0];
			int i = lastI[0];
			quote = new Quote(n, timeOf(n), c.index[i], c.index[i] + 1, c.last(i), c.bidSize[i], c.askSize[i], c.size[i],
					open, high, low, prevClose, volume, prevVolume);
			return true;
		}
	}

	static final class Segment {
		final String name, exchange, description;
		final int purpose;
		final List<String> isins;

		Segment(String[] f) {
			name = f[0];
			exchange = f[1];
			purpose = Integer.parseInt(f[2]);
			description = f[3];
			isins = Arrays.asList(f[4].trim().split("\\s+"));
		}
	}

	static final class News {
		final int id, prio;
		final String provider, products, source, keywords, isins, country, headline, body;
		final long created;

		News(String[] f, long created) {
			id = Integer.parseInt(f[0]);
			provider = f[1];
			this.created = created;
			prio = Integer.parseInt(f[3]);
			products = f[4];
			source = f[5];
			keywords = f[6];
			isins = f[7];
			country = f[8];
			headline = f[9];
			body = f[10].replace("\\n", "\n");
		}
	}

	/** Told after every pass of the market clock, with the listings that moved in it. */
	interface Listener {
		void marketMoved(List<Listing> moved, long now);
	}

	/** Delivers account messages (alerts) to a user's trade sessions. */
	interface AccountMessages {
		void accountMessage(User user, int prio, String text, String body);
	}

	final File dataDir;
	final long seed;
	/** Time of step 0: midnight UTC, HISTORY_DAYS before the start. */
	final long origin;
	final long startTime = System.currentTimeMillis();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, ExchTradeInfo> exchanges;
	final Map<String, Instrument> instruments = new LinkedHashMap<String, Instrument>();
	final List<Listing> listings = new ArrayList<Listing>();
	final Map<String, Segment> segments = new LinkedHashMap<String, Segment>();
	final List<News> news = new ArrayList<News>();
	private final Map<String, byte[]> cookieTokens = new ConcurrentHashMap<String, byte[]>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final List<AccountMessages> accountMessages = new CopyOnWriteArrayList<AccountMessages>();
	private ScheduledExecutorService clock;

	Market(File dataDir, long seed) throws IOException {
		this.dataDir = dataDir;
		this.seed = seed;
		this.origin = LocalDate.now(ZoneOffset.UTC).minusDays(HISTORY_DAYS).atStartOfDay(ZoneOffset.UTC).toInstant()
				.toEpochMilli();
		// The cookies are signed with a master token made for this run, unless one is configured.
		SSLHelper.initRandom();
		byte[] master = SSLHelper.makeRandomBytes(16);
		StringBuilder hex = new StringBuilder();
		for (byte b : master)
			hex.append(String.format("%02x", b));
		LoginHelper.setDefaultMasterToken(hex.toString());

		for (String[] f : rows("users.txt"))
			users.put(f[0], new User(f[0], f[1], f[2].isEmpty() ? null : f[2]));
		for (String[] f : rows("accounts.txt")) {
			Account account = new Account(f[0], f[1], f[2], f[3].isEmpty() ? null : f[3], f[4].isEmpty() ? null : f[4], f[6]);
			for (String cash : f[5].split(";")) {
				if (!cash.isEmpty())
					account.cash.put(cash.substring(0, cash.indexOf('=')), Double.valueOf(cash.substring(cash.indexOf('=') + 1)));
			}
			accounts.put(account.id, account);
			users.get(account.user).accounts.add(account);
		}
		exchanges = ExchTradeInfo.parseTradeInfoFile(new File(dataDir, "exchanges-trade.txt").getPath());
		// exchange sets (D) and exchanges (C), one quote server message a line
		for (String[] f : rows("exchanges-quote.txt")) {
			TMsgParser msg = new TMsgParser(String.join("|", f));
			if (ExchangeSet.MESSAGE_LETTER.equals(msg.getSCmd()))
				ExchangeSet.readFromExchangeSetMsg(msg);
			else
				ExchQuoteInfo.parseQuoteInfoMessage(msg);
		}
		for (String[] f : rows("instruments.txt"))
			instruments.put(f[0], new Instrument(f, f.length > 10 && !f[10].isEmpty() ? day(f[10]) : 0));
		for (String[] f : rows("listings.txt")) {
			Instrument instrument = instruments.get(f[0]);
			Listing listing = new Listing(instrument, f);
			instrument.listings.add(listing);
			listings.add(listing);
		}
		for (String[] f : rows("segments.txt"))
			segments.put(f[0], new Segment(f));
		for (String[] f : rows("news.txt"))
			news.add(new News(f, startTime - Long.parseLong(f[2]) * 60000L));
		Collections.sort(news, (a, b) -> Long.compare(a.created, b.created));
		for (Listing listing : listings)
			listing.advance(startTime);
	}

	/** The rows of a data file split at '|'; blank lines and lines starting with '#' are skipped. */
	List<String[]> rows(String file) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		File f = new File(dataDir, file);
		if (!f.exists())
			return rows;
		for (String line : Files.readAllLines(f.toPath(), Utility.UTF8)) {
			if (!line.isBlank() && !line.startsWith("#"))
				rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	/** A day given as yyyy-MM-dd or as +N days from today, as the millis of its midnight UTC. */
	static long day(String text) {
		LocalDate date = text.startsWith("+") ? LocalDate.now(ZoneOffset.UTC).plusDays(Long.parseLong(text.substring(1)))
				: LocalDate.parse(text);
		return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	long stepAt(long time) {
		return Math.floorDiv(time - origin, STEP_MILLIS);
	}

	long timeOf(long step) {
		return origin + step * STEP_MILLIS;
	}

	Listing listing(String isin, String exchange) {
		Instrument instrument = instruments.get(isin);
		if (instrument == null)
			return null;
		for (Listing listing : instrument.listings) {
			if (listing.exchange.equals(exchange))
				return listing;
		}
		return null;
	}

	/**
	 * Units of currency to per unit of currency from, from the last price of an FX pair listing
	 * ("FX" + from + to + tenor), or the inverse pair; null if there is none.
	 */
	Double rate(String from, String to) {
		if (from.equals(to))
			return 1.0;
		for (Listing listing : listings) {
			String id = listing.instrument.isin;
			if (!"C".equals(listing.instrument.type) || id.length() < 8)
				continue;
			double last = listing.price(listing.quote().last);
			if (id.startsWith("FX" + from + to))
				return last;
			if (id.startsWith("FX" + to + from))
				return 1 / last;
		}
		return null;
	}

	// ---- login cookies, signed as LoginHelper.checkToken expects them

	String issueCookie(String user, byte[] token) {
		String time = Long.toString(System.currentTimeMillis());
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA1");
			sha1.update(LoginHelper.obtainMasterToken());
			sha1.update(Utility.toUTF8Bytes(user));
			sha1.update(Utility.toUTF8Bytes(time));
			sha1.update(token);
			String cookie = bytes(sha1.digest()) + ":" + user + ":" + time;
			cookieTokens.put(cookie, token);
			return cookie;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user, if the cookie was issued to him for this token and has not expired; else null. */
	User checkCookie(String user, String cookie, String token) {
		if (user == null || cookie == null || token == null)
			return null;
		try {
			if (!LoginHelper.checkToken(token, cookie, LoginHelper.obtainMasterToken(), COOKIE_VALID_MILLIS, logger,
					"Stand-in", user))
				return null;
		} catch (LoginHelper.LoginHelperException | RuntimeException e) {
			logger.log(Level.INFO, "Bad cookie for " + user, e);
			return null;
		}
		return users.get(user);
	}

	/** The token a cookie was issued for, which the quote login proves knowledge of. */
	byte[] cookieToken(String cookie) {
		return cookieTokens.get(cookie);
	}

	static String bytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(bytes[i]);
		}
		return sb.toString();
	}

	static byte[] parseBytes(String text) {
		String[] parts = text.split(",");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
			bytes[i] = Byte.parseByte(parts[i].trim());
		return bytes;
	}

	/**
	 * Escapes a free text field of a '|' line the way CmdTokenizer.unescapeString undoes it.
	 */
	static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '\\')
				sb.append("\\\\");
			else if (c == '|')
				sb.append("\\d");
			else if (c == '\r')
				sb.append("\\r");
			else if (c == '\n')
				sb.append("\\n");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** A price as plain decimal text, without exponent or trailing zeros. */
	static String price(double price) {
		return BigDecimal.valueOf(price).stripTrailingZeros().toPlainString();
	}

	// ---- the market clock

	void addListener(Listener listener) {
		listeners.add(listener);
	}

	void addAccountMessages(AccountMessages sink) {
		accountMessages.add(sink);
	}

	void accountMessage(User user, int prio, String text, String body) {
		for (AccountMessages sink : accountMessages)
			sink.accountMessage(user, prio, text, body);
	}

	synchronized void startClock() {
		clock = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "market-clock");
			thread.setDaemon(true);
			return thread;
		});
		clock.scheduleAtFixedRate(this::tick, 0, 250, TimeUnit.MILLISECONDS);
	}

	synchronized void stopClock() {
		if (clock != null)
			clock.shutdownNow();
	}

	private void tick() {
		long now = System.currentTimeMillis();
		List<Listing> moved = new ArrayList<Listing>();
		for (Listing listing : listings) {
			if (listing.advance(now))
				moved.add(listing);
		}
		for (Listener listener : listeners) {
			try {
				listener.marketMoved(moved, now);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Market listener failed", e);
			}
		}
	}
}
