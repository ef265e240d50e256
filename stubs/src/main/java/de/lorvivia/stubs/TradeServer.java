package de.lorvivia.stubs;

import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.TaglistParser;

import java.io.IOException;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Stand-in for the trade server, which cannot be had. It speaks the TMsg protocol of
 * TradeNetHandler: V (protocol 4), L with the login server's cookie, A (the user's accounts) and
 * I (the exchanges, from the exchanges file through ExchTradeInfo). It keeps every account's
 * orders: new orders go through CREATED, PENDING NEW and ACTIVE and fill when the market's walk
 * crosses their limit (market orders at once), in parts where the quoted size is smaller; changes,
 * cancels, order groups, book requests, cash and portfolio follow the fills. Quote requests, loans
 * and order costs are served where the data files define them. Reports (block trades, order
 * tickets) are accepted at once, or wait for the user's confirmation beyond the limits in reports.txt.
 */
final class TradeServer extends LineServer implements Market.Listener, Market.AccountMessages {
	private static final Logger logger = Logger.getLogger(TradeServer.class.getName());

	static final int PROTOCOL_VERSION = 4;
	private static final String SRC = "TBMX";
	static final String ADJUST = "ADJUST";
	private static final int QUOTE_TIMEOUT_SECONDS = 30;
	private static final long STAT_INTERVAL_MILLIS = 5 * 60 * 1000L;
	private static final int PRIO_WARNING = 1;
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/** The values an order state can carry. */
	static final class Values {
		int size;
		double limit, limit2;
		long validUntil = Long.MIN_VALUE;
		String expiryType, flags;
		boolean active = true;

		Values copy() {
			Values v = new Values();
			v.size = size;
			v.limit = limit;
			v.limit2 = limit2;
			v.validUntil = validUntil;
			v.expiryType = expiryType;
			v.flags = flags;
			v.active = active;
			return v;
		}

		String flag(String key) {
			return flags == null ? null : TaglistParser.parse(flags).get(key);
		}
	}

	static final class State {
		final String name, text, user;
		final long time, dbid;
		/** null for a state without values. */
		final Values values;
		/** Whether the values are requested ones (PLIMIT...) rather than current ones. */
		final boolean pending;

		State(String name, String text, String user, long time, long dbid, Values values, boolean pending) {
			this.name = name;
			this.text = text;
			this.user = user;
			this.time = time;
			this.dbid = dbid;
			this.values = values;
			this.pending = pending;
		}
	}

	static final class Exec {
		final int size;
		final double price, fees, spot;
		final long time, dbid;

		Exec(int size, double price, double fees, double spot, long time, long dbid) {
			this.size = size;
			this.price = price;
			this.fees = fees;
			this.spot = spot;
			this.time = time;
			this.dbid = dbid;
		}
	}

	static final class Order {
		final int id;
		final Market.Account account;
		final String user, isin, market;
		final Market.Listing listing;
		int type;
		long created;
		String currency, comment, externID, dest, ocoGroup, groupID, groupType;
		int groupCount, groupIndex;
		Values values = new Values();
		boolean triggered, quoteRequest, terminated;
		/** A block trade or order ticket: reported by the user, never filled by the market. */
		boolean report;
		long terminatedAt = Long.MAX_VALUE, quoteExpiry;
		int executed;
		double quoteBid, quoteAsk;
		/** Oldest first. */
		final List<State> states = new ArrayList<State>();
		final List<Exec> execs = new ArrayList<Exec>();
		/** How many states and execs the user's sessions have been sent, for the incremental b. */
		int sentStates, sentExecs;

		Order(int id, Market.Account account, String user, String isin, String market, Market.Listing listing) {
			this.id = id;
			this.account = account;
			this.user = user;
			this.isin = isin;
			this.market = market;
			this.listing = listing;
		}

		boolean isBuy() {
			return type == 0;
		}

		int open() {
			return values.size - executed;
		}
	}

	static final class Position {
		long size, boughtSize, soldSize;
		/** Cost of the open size, positive for long and short positions alike. */
		double cost, boughtCost, soldCost;
	}

	private final Market market;
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	/** By account ID + "|" + ISIN. */
	private final Map<String, Position> positions = new TreeMap<String, Position>();
	private final Map<String, String[]> costRules = new LinkedHashMap<String, String[]>();
	private final List<String[]> loans;
	/** Loan offer terms by lender (the exchange asked), capital requirements by ISIN or instrument type. */
	private final Map<String, String[]> lenders = new LinkedHashMap<String, String[]>();
	private final Map<String, String[]> capital = new LinkedHashMap<String, String[]>();
	/** Cancel-on-logout delay in seconds by user, and when a logged-out user's open orders go. */
	private final Map<String, Integer> cancelOnLogoutDelays = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Long> logoutCancels = new ConcurrentHashMap<String, Long>();
	/** By venue: the price (percent from the market) and size limits of reports accepted at once. */
	private final Map<String, String[]> reportLimits = new LinkedHashMap<String, String[]>();
	private int nextOrderID = 1000;
	private long nextDBID = 1;
	private long lastCutoff;

	TradeServer(Market market, int port) throws IOException {
		super("Trade", port);
		this.market = market;
		for (String[] f : market.rows("positions.txt")) {
			// an opening position, as if bought (or sold short) at the average price
			Position p = position(f[0], f[1]);
			p.size = Long.parseLong(f[2]);
			p.cost = Math.abs(p.size) * Double.parseDouble(f[3]) * market.instruments.get(f[1]).priceFactor;
			if (p.size > 0) {
				p.boughtSize = p.size;
				p.boughtCost = p.cost;
			} else {
				p.soldSize = -p.size;
				p.soldCost = p.cost;
			}
		}
		for (String[] f : market.rows("costs.txt"))
			costRules.put(f[0], f);
		for (String[] f : market.rows("reports.txt"))
			reportLimits.put(f[0], f);
		loans = market.rows("loans.txt");
		for (String[] f : market.rows("lenders.txt"))
			lenders.put(f[0], f);
		for (String[] f : market.rows("capital.txt"))
			capital.put(f[0], f);
		market.addListener(this);
		market.addAccountMessages(this);
	}

	@Override
	protected Connection connect(Socket socket) throws IOException {
		return new TradeConnection(socket);
	}

	private Position position(String account, String isin) {
		Position p = positions.get(account + "|" + isin);
		if (p == null) {
			p = new Position();
			positions.put(account + "|" + isin, p);
		}
		return p;
	}

	private void toUser(String user, TMsg msg) {
		for (Connection connection : getConnections()) {
			TradeConnection c = (TradeConnection) connection;
			if (c.user != null && c.user.name.equals(user))
				c.send(msg);
		}
	}

	@Override
	public void accountMessage(Market.User user, int prio, String text, String body) {
		accountMessage(user, user.accounts.isEmpty() ? "" : user.accounts.get(0).id, prio, text, body);
	}

	/** An AM message about one of the user's accounts to the user's sessions. */
	private void accountMessage(Market.User user, String account, int prio, String text, String body) {
		TMsg msg = new TMsg("AM");
		msg.addTag("ACC", account);
		msg.addTag("PRI", prio);
		msg.addTagReplaceForbiddenChars("M", text);
		// the client reads BODY as always present
		msg.addTagBS("BODY", body == null ? "" : body);
		toUser(user.name, msg);
	}

	// ---- order states and their messages

	private State addState(Order o, String name, String text, Values values, boolean pending) {
		State state = new State(name, text, o.user, System.currentTimeMillis(), nextDBID++, values, pending);
		o.states.add(state);
		return state;
	}

	private void terminate(Order o, String name, String text) {
		addState(o, name, text, o.values.copy(), false);
		o.terminated = true;
		o.terminatedAt = System.currentTimeMillis();
	}

	/**
	 * An order as B/b expect it: the order's fields, then the states from fromState and the execs
	 * from fromExec, newest first.
	 */
	private TMsg orderMsg(String cmd, Order o, String rid, int fromState, int fromExec) {
		TMsg msg = new TMsg(cmd);
		if (rid != null)
			msg.addTag("RID", rid);
		msg.addTag("ID", o.id);
		msg.addTag("ACCOUNT", o.account.id);
		msg.addTag("USER", o.user);
		msg.addTag("ISIN", o.isin);
		msg.addTag("MARKET", o.market);
		msg.addTag("SYMBOL", o.listing != null ? o.listing.symbol : o.isin);
		msg.addTagNN("DEST", o.dest);
		msg.addTagNN("CURR", o.currency);
		msg.addTag("TYPE.0", o.type);
		msg.addTag("CREATED", o.created);
		msg.addTagNN("COMMENT", o.comment);
		msg.addTagNN("EXTERNID", o.externID);
		msg.addTagNN("OCOGROUP", o.ocoGroup);
		msg.addTag("PRICEFACTOR", Market.price(o.listing != null ? o.listing.instrument.priceFactor : 1.0));
		if (o.groupID != null) {
			msg.addTag("GROUPID", o.groupID);
			msg.addTag("GROUPTYPE", o.groupType);
			msg.addTag("GROUPMEMBERCOUNT", o.groupCount);
			msg.addTag("GROUPMEMBERINDEX", o.groupIndex);
		}
		int j = 0;
		for (int s = o.states.size() - 1; s >= fromState; s--, j++) {
			State state = o.states.get(s);
			msg.addTag("STATE." + j, state.name);
			if (state.text != null)
				msg.addTag("STATETXT." + j, Market.escape(state.text));
			msg.addTag("SRC." + j, SRC);
			msg.addTag("TS." + j, state.time);
			msg.addTag("CHUSER." + j, state.user);
			msg.addTag("DBID." + j, state.dbid);
			Values v = state.values;
			if (v != null) {
				String p = state.pending ? "P" : "";
				msg.addTag(p + "LIMIT." + j, Market.price(v.limit));
				msg.addTag(p + "LIMIT2." + j, Market.price(v.limit2));
				msg.addTag(p + "VOL." + j, v.size);
				if (v.validUntil != Long.MIN_VALUE)
					msg.addTag("VALIDUNTIL." + j, v.validUntil);
				msg.addTagNN("EXPIRYTYPE." + j, v.expiryType);
				msg.addTag("FLAGS." + j, v.flags == null ? "" : v.flags);
				msg.addTag("ACTIVE." + j, v.active ? 1 : 0);
			}
		}
		int k = 0;
		for (int e = o.execs.size() - 1; e >= fromExec; e--, k++) {
			Exec exec = o.execs.get(e);
			msg.addTag("EPRICE." + k, Market.price(exec.price));
			msg.addTag("EVOL." + k, exec.size);
			msg.addTag("ECON." + k, "STAND-IN");
			msg.addTag("ETS." + k, exec.time);
			msg.addTag("ECSPOT." + k, Market.price(exec.spot));
			msg.addTag("EFEES." + k, Market.price(exec.fees));
			msg.addTag("EDBID." + k, exec.dbid);
			msg.addTag("EIFID." + k, "E" + exec.dbid);
		}
		return msg;
	}

	/**
	 * Sends what is new about an order to its user: the whole order the first time (B), then only
	 * the new states and execs (b).
	 */
	private void publish(Order o) {
		TMsg msg = o.sentStates == 0 ? orderMsg("B", o, null, 0, 0) : orderMsg("b", o, null, o.sentStates, o.sentExecs);
		o.sentStates = o.states.size();
		o.sentExecs = o.execs.size();
		toUser(o.user, msg);
	}

	private String describe(Order o, Values v) {
		return (o.isBuy() ? "BUY " : "SELL ") + v.size + " " + (o.listing != null ? o.listing.symbol : o.isin) + " @ "
				+ (v.limit == 0 ? "market" : Market.price(v.limit));
	}

	/** Why the values are not acceptable for the order, or null. */
	private String check(Order o, Values v) {
		if (o.report)
			return checkReport(o, v);
		if (ADJUST.equals(o.market))
			return market.instruments.containsKey(o.isin) && v.size > 0 ? null : "Invalid position adjustment";
		if (o.listing == null)
			return "Unknown instrument " + o.isin + " on " + o.market;
		ExchTradeInfo exchange = market.exchanges.get(o.market);
		if (exchange != null && !exchange.active)
			return "Exchange " + o.market + " is closed";
		if (v.size <= 0)
			return "Invalid size " + v.size;
		if (v.size < o.executed)
			return "Size " + v.size + " is below the executed size " + o.executed;
		if (exchange != null && exchange.lotsize > 1 && v.size % exchange.lotsize != 0)
			return "Size must be a multiple of the lot size " + exchange.lotsize;
		if (v.limit < 0 || v.limit2 < 0)
			return "Invalid limit";
		if (o.quoteRequest)
			return exchange != null && exchange.quoterequests ? null : "No quote requests on " + o.market;
		if (exchange != null && (v.limit == 0 ? !exchange.market : !exchange.limit))
			return (v.limit == 0 ? "Market" : "Limit") + " orders are not allowed on " + o.market;
		if (v.limit > 0 && !o.listing.isOnSteps(v.limit))
			return "Limit " + Market.price(v.limit) + " is not on the price steps of " + Market.price(o.listing.step);
		if (v.limit2 > 0 && !o.listing.isOnSteps(v.limit2))
			return "Stop " + Market.price(v.limit2) + " is not on the price steps of " + Market.price(o.listing.step);
		return null;
	}

	/** A new order from the tags of O, OG (with postfix ".i") or QR; null for an unknown account. */
	private Order newOrder(Market.User user, TMsgParser mp, String p) {
		Market.Account account = market.accounts.get(mp.getTag("ACCOUNT" + p));
		if (account == null || !user.accounts.contains(account))
			return null;
		String isin = mp.getTag("ISIN" + p);
		String exchange = mp.getTag("MARKET" + p);
		Order o = new Order(nextOrderID++, account, user.name, isin, exchange, market.listing(isin, exchange));
		o.type = mp.getTagAsInt("TYPE" + p, 0);
		o.created = mp.getTagAsLong("CREATED" + p, System.currentTimeMillis());
		o.currency = o.listing != null ? o.listing.currency : mp.getTag("CURR" + p);
		o.comment = mp.getTag("COMMENT" + p);
		o.externID = mp.getTag("EXTERNID" + p);
		o.dest = mp.getTag("DEST" + p);
		o.ocoGroup = mp.getTag("OCOGROUP" + p);
		o.values.size = mp.getTagAsInt("VOL" + p, 0);
		o.values.limit = mp.getTagAsDouble("LIMITP" + p, 0);
		o.values.limit2 = mp.getTagAsDouble("LIMITP2" + p, 0);
		o.values.validUntil = mp.getTagAsLong("VALIDUNTIL" + p, Long.MIN_VALUE);
		o.values.expiryType = mp.getTag("EXPIRYTYPE" + p);
		o.values.flags = mp.getTag("FLAGS" + p, "");
		o.values.active = mp.getTagAsInt("ACTIVE" + p, 1) != 0;
		o.report = mp.getTag("CLIENTSOURCE", "").matches("BT|OT");
		orders.put(o.id, o);
		return o;
	}

	/**
	 * CREATED with the values, then PENDING NEW and ACTIVE (or INACTIVE); an invalid order is
	 * CANCELED at once with the reason, which the client shows as the creation failure. Matching
	 * is left to the caller, so all members of a group are in before one of them fills.
	 */
	private void enter(Order o) {
		addState(o, "CREATED", (o.quoteRequest ? "Quoterequest for: " : "Order created: ") + describe(o, o.values),
				o.values.copy(), false);
		String reason = check(o, o.values);
		if (reason != null) {
			terminate(o, "CANCELED", reason);
			publish(o);
			accountMessage(market.users.get(o.user), o.account.id, PRIO_WARNING, "Order " + o.id + " rejected: " + reason, null);
			return;
		}
		publish(o);
		addState(o, "PENDING NEW", null, null, false);
		publish(o);
		if (ADJUST.equals(o.market)) {
			fill(o, o.values.size, o.values.limit);
		} else if (o.quoteRequest) {
			quote(o, "ACTIVE");
		} else if (o.report) {
			review(o, null);
		} else {
			// with the values, which the client takes as the end of the change in progress
			addState(o, o.values.active ? "ACTIVE" : "INACTIVE", null, o.values.copy(), false);
			publish(o);
		}
	}

	private void cancel(Order o, String text) {
		addState(o, "CANCEL-REQ", null, null, false);
		publish(o);
		if (o.terminated && ADJUST.equals(o.market) && !o.execs.isEmpty()) {
			// a removed position adjustment takes its fills back: the whole order again, without
			// them, and the cash and portfolio without them
			takeBack(o);
			terminate(o, "CANCELED", text);
			o.sentStates = 0;
			publish(o);
			toUser(o.user, cashMsg(o.account, null));
			toUser(o.user, portfolioMsg(market.users.get(o.user)));
			return;
		}
		if (o.terminated) {
			addState(o, "REJECTED", "Order " + o.id + " is already terminated", o.values.copy(), false);
			publish(o);
			return;
		}
		addState(o, "PENDING CANCEL", null, null, false);
		publish(o);
		terminate(o, "CANCELED", text);
		publish(o);
	}

	/** CHANGE-REQ with the requested values, then PENDING REPLACE and REPLACED, or REJECTED. */
	private void change(Order o, TMsgParser mp, String p) {
		Values v = o.values.copy();
		v.size = mp.getTagAsInt("V" + p, v.size);
		v.limit = mp.getTagAsDouble("L" + p, v.limit);
		v.limit2 = mp.getTagAsDouble("S" + p, v.limit2);
		v.validUntil = mp.getTagAsLong("VALIDUNTIL" + p, v.validUntil);
		v.expiryType = mp.getTag("EXPIRYTYPE" + p, v.expiryType);
		if (mp.hasTag("ACTIVE" + p))
			v.active = mp.getTagAsInt("ACTIVE" + p, 1) != 0;
		if (mp.hasTag("FLAGS" + p)) {
			Map<String, String> flags = new LinkedHashMap<String, String>(TaglistParser.parse(v.flags));
			flags.putAll(TaglistParser.parse(mp.getTag("FLAGS" + p)));
			v.flags = TaglistParser.assemble(flags);
		}
		addState(o, "CHANGE-REQ", "Order change requested: " + describe(o, v), v, true);
		publish(o);
		String reason = o.terminated ? "Order " + o.id + " is already terminated" : o.quoteRequest ? "Quote requests cannot be changed" : check(o, v);
		if (reason != null) {
			addState(o, "REJECTED", reason, o.values.copy(), false);
			publish(o);
			return;
		}
		addState(o, "PENDING REPLACE", null, null, false);
		publish(o);
		o.values = v;
		if (o.report) {
			review(o, null);
			return;
		}
		addState(o, v.active ? "REPLACED" : "INACTIVE", "Limit changed to " + Market.price(v.limit), v.copy(), false);
		if (v.size == o.executed)
			terminate(o, "FILLED", "Order filled");
		publish(o);
		match(o);
	}

	// ---- fills, cash and positions

	/** Whether an order group lets the order trade: NEO members wait for their basis order. */
	private boolean groupAllows(Order o) {
		if (!"NEO".equals(o.groupType) || o.groupIndex == 0)
			return true;
		for (Order basis : orders.values()) {
			if (o.groupID.equals(basis.groupID) && basis.groupIndex == 0)
				return basis.terminated && basis.executed > 0;
		}
		return false;
	}

	/** Fills as much of the order as the walk's quote allows now. */
	private void match(Order o) {
		if (o.terminated || !o.values.active || o.quoteRequest || o.report || o.listing == null || !groupAllows(o))
			return;
		Market.Quote q = o.listing.quote();
		Values v = o.values;
		String stopMode = v.flag("STOPMODE");
		// a trailing stop (stop mode 2) has its offset in LIMITP2 and its stop in TSTOP_STOP
		boolean trailing = "2".equals(stopMode) && v.flag("TSTOP_STOP") != null;
		double stop = trailing ? Double.parseDouble(v.flag("TSTOP_STOP")) : v.limit2;
		if (!o.triggered && stop > 0 && (stopMode == null || "0".equals(stopMode) || trailing)) {
			double last = o.listing.price(q.last);
			if (o.isBuy() ? last < stop : last > stop)
				return;
			o.triggered = true;
		}
		double price = o.listing.price(o.isBuy() ? q.ask : q.bid);
		if (v.limit > 0 && (o.isBuy() ? price > v.limit : price < v.limit))
			return;
		int size = Math.min(o.open(), o.isBuy() ? q.askSize : q.bidSize);
		if (size > 0)
			fill(o, size, price);
	}

	private double fees(String exchange, double value) {
		String[] rule = costRules.get(exchange);
		if (rule == null)
			return 0;
		// booked in cents
		return Math.round(Math.max(Double.parseDouble(rule[3]), Double.parseDouble(rule[1]) + value * Double.parseDouble(rule[2]) / 100) * 100) / 100.0;
	}

	private void fill(Order o, int size, double price) {
		double priceFactor = market.instruments.get(o.isin).priceFactor;
		double value = size * price * priceFactor;
		// the spot is units of the instrument's currency per unit of the account's (0 for none known)
		Double spot = market.rate(o.account.currency, o.currency);
		Exec exec = new Exec(size, price, fees(o.market, value), spot == null ? 0 : spot,
				Math.max(System.currentTimeMillis(), lastCutoff), nextDBID++);
		o.execs.add(exec);
		o.executed += size;
		// cash and position follow the fill; a loan or its return is kept apart from both
		if (!lending(o)) {
			// on the cash account the order names (CASHACC), else on the instrument's currency
			String cashCurrency = Objects.requireNonNullElse(o.values.flag("CASHACC"), o.currency);
			Double cash = o.account.cash.get(cashCurrency);
			o.account.cash.put(cashCurrency, (cash == null ? 0 : cash)
					+ ((o.isBuy() ? -value : value) - exec.fees) * market.rate(o.currency, cashCurrency));
			Position p = position(o.account.id, o.isin);
			long signed = o.isBuy() ? size : -size;
			if (o.isBuy()) {
				p.boughtSize += size;
				p.boughtCost += value;
			} else {
				p.soldSize += size;
				p.soldCost += value;
			}
			if (p.size == 0 || Long.signum(p.size) == Long.signum(signed)) {
				p.cost += value;
			} else {
				long closing = Math.min(size, Math.abs(p.size));
				p.cost -= p.cost * closing / Math.abs(p.size);
				if (size > closing)
					p.cost = (size - closing) * price * priceFactor;
			}
			p.size += signed;
		}
		if (o.open() == 0)
			terminate(o, "FILLED", "Last fill " + size + " @ " + Market.price(price));
		publish(o);
		toUser(o.user, cashMsg(o.account, null));
		// one order of an OCO group (or old-style OCO pair) executed: the others go
		for (Order other : new ArrayList<Order>(orders.values())) {
			boolean sameGroup = "OCO".equals(o.groupType) && o.groupID.equals(other.groupID)
					|| o.ocoGroup != null && o.ocoGroup.equals(other.ocoGroup) && o.account == other.account;
			if (other != o && sameGroup && !other.terminated) {
				terminate(other, "CANCELED", "Other order of the OCO group executed");
				publish(other);
			}
		}
	}

	/** Undoes the cash and position effect of the order's fills and drops them. */
	private void takeBack(Order o) {
		double priceFactor = market.instruments.get(o.isin).priceFactor;
		Position p = position(o.account.id, o.isin);
		for (Exec exec : o.execs) {
			double value = exec.size * exec.price * priceFactor;
			o.account.cash.merge(o.currency, (o.isBuy() ? value : -value) + exec.fees, Double::sum);
			long before = p.size - (o.isBuy() ? exec.size : -exec.size);
			if (o.isBuy()) {
				p.boughtSize -= exec.size;
				p.boughtCost -= value;
			} else {
				p.soldSize -= exec.size;
				p.soldCost -= value;
			}
			if (before == 0)
				p.cost = 0;
			else if (Long.signum(before) == Long.signum(p.size) && Math.abs(before) < Math.abs(p.size))
				p.cost -= value; // the fill had added to the position
			else
				p.cost = Math.abs(before) * (p.size == 0 ? exec.price * priceFactor : p.cost / Math.abs(p.size));
			p.size = before;
		}
		o.execs.clear();
		o.executed = 0;
	}

	/** Whether the order is a loan or a loan return: a quote request on a lending exchange. */
	private boolean lending(Order o) {
		ExchTradeInfo exchange = market.exchanges.get(o.market);
		return exchange != null && exchange.loans;
	}

	private TMsg cashMsg(Market.Account account, String rid) {
		TMsg msg = new TMsg("CR");
		if (rid != null)
			msg.addTag("RID", rid);
		msg.addTag("ACCOUNT", account.id);
		int i = 0;
		for (Map.Entry<String, Double> cash : account.cash.entrySet()) {
			msg.addTag("CURR." + i, cash.getKey());
			msg.addTag("VAL." + i, Market.price(Math.round(cash.getValue() * 100) / 100.0));
			i++;
		}
		return msg;
	}

	/**
	 * The positions up to CUTOFF; the client adds the fills after it from the orders, so fills
	 * from now on get a time at or after it.
	 */
	private TMsg portfolioMsg(Market.User user) {
		TMsg msg = new TMsg("H");
		lastCutoff = System.currentTimeMillis() + 1;
		msg.addTag("CUTOFF", lastCutoff);
		msg.addTag("KEYCOUNT", 0);
		int c = 0;
		for (Map.Entry<String, Position> entry : positions.entrySet()) {
			String[] key = entry.getKey().split("\\|");
			Position p = entry.getValue();
			Market.Account account = market.accounts.get(key[0]);
			Market.Instrument instrument = market.instruments.get(key[1]);
			if (account == null || !user.accounts.contains(account) || instrument == null)
				continue;
			Market.Listing home = instrument.homeListing();
			msg.addTag("ACCOUNT." + c, account.id);
			msg.addTag("ISIN." + c, instrument.isin);
			msg.addTag("VOL." + c, p.size);
			msg.addTag("VAL." + c, Market.price(Math.round(p.cost * 100) / 100.0));
			msg.addTag("BTS." + c, p.boughtSize);
			msg.addTag("BTC." + c, Market.price(Math.round(p.boughtCost * 100) / 100.0));
			msg.addTag("STS." + c, p.soldSize);
			msg.addTag("STC." + c, Market.price(Math.round(p.soldCost * 100) / 100.0));
			msg.addTag("PF." + c, Market.price(instrument.priceFactor));
			msg.addTag("SYMB." + c, home.symbol);
			msg.addTag("NAME." + c, instrument.name);
			msg.addTag("REFVAL." + c, home.format(home.quote().last));
			msg.addTag("REFVALCCY." + c, home.currency);
			c++;
		}
		return msg;
	}

	// ---- quote requests

	/** Quotes the order's listing now: ACTIVE (or REPLACED) with QBID/QASK flags and a timeout. */
	private void quote(Order o, String stateName) {
		Market.Quote q = o.listing.quote();
		o.quoteBid = o.listing.price(q.bid);
		o.quoteAsk = o.listing.price(q.ask);
		o.quoteExpiry = System.currentTimeMillis() + QUOTE_TIMEOUT_SECONDS * 1000L;
		Map<String, String> flags = new LinkedHashMap<String, String>(TaglistParser.parse(o.values.flags));
		flags.put("QBID", Market.price(o.quoteBid));
		flags.put("QBIDSIZE", Integer.toString(o.values.size));
		flags.put("QASK", Market.price(o.quoteAsk));
		flags.put("QASKSIZE", Integer.toString(o.values.size));
		flags.put("TIMEOUT", Integer.toString(QUOTE_TIMEOUT_SECONDS));
		flags.put("QMM", "STAND-IN");
		if ("C".equals(o.listing.instrument.type)) {
			// FX: the spot prices, no forward points for spot, and the spot value date two days on
			flags.put("QBIDSPOT", Market.price(o.quoteBid));
			flags.put("QASKSPOT", Market.price(o.quoteAsk));
			flags.put("QBIDSFWD", "0");
			flags.put("QASKSFWD", "0");
			flags.put("SETTLE", LocalDate.now(ZoneOffset.UTC).plusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE));
		}
		String[] terms = lenders.get(o.market);
		if (lending(o) && !flags.containsKey("LOANID") && terms != null) {
			// a loan offer (a return has a LOANID): the lender's rate and minimum fee, start as asked or now
			flags.put("LOANRATE", terms[1]);
			flags.put("LOANFEE", terms[2]);
			flags.putIfAbsent("LOANSTART", Long.toString(System.currentTimeMillis()));
		}
		o.values.flags = TaglistParser.assemble(flags);
		addState(o, stateName, "Quote " + Market.price(o.quoteBid) + " / " + Market.price(o.quoteAsk), o.values.copy(),
				false);
		publish(o);
	}

	// ---- reports: block trades (CLIENTSOURCE BT) and order tickets (OT)

	/**
	 * The verb of a report request, taken out of its FLAGS: a block trade's action (send, confirm,
	 * reject), or confirm for an order ticket's CONFIRM=Y.
	 */
	private static String reportAction(TMsgParser mp) {
		Map<String, String> flags = new LinkedHashMap<String, String>(TaglistParser.parse(mp.getTag("FLAGS", "")));
		String action = flags.remove("action");
		if ("Y".equals(flags.remove("CONFIRM")))
			action = "confirm";
		mp.addTag("FLAGS", TaglistParser.assemble(flags));
		return action;
	}

	/**
	 * Readies the O of a report for newOrder: takes the verb out of its FLAGS, and gives a block
	 * trade, whose O has no account and no exchange, the account its form names (else the user's
	 * first) and the exchange whose template it was made with (else its form's, else OTC).
	 */
	private void reportTags(Market.User user, TMsgParser mp) {
		String source = mp.getTag("CLIENTSOURCE", "");
		if (source.matches("BT|OT"))
			reportAction(mp);
		if (!source.equals("BT"))
			return;
		Map<String, String> flags = TaglistParser.parse(mp.getTag("FLAGS", ""));
		mp.addTag("ACCOUNT", flags.getOrDefault("account", user.accounts.isEmpty() ? "" : user.accounts.get(0).id));
		String exchange = flags.getOrDefault("exchange", "OTC");
		for (ExchTradeInfo e : market.exchanges.values()) {
			if (e.blockTradeTemplate != null && e.blockTradeTemplate.contains("#id=" + flags.get("id") + "#"))
				exchange = e.code;
		}
		mp.addTag("MARKET", exchange);
	}

	/** The listing whose price a report is measured against: its own, else its instrument's home listing. */
	private Market.Listing reference(Order o) {
		Market.Instrument instrument = market.instruments.get(o.isin);
		return o.listing != null ? o.listing : instrument != null ? instrument.homeListing() : null;
	}

	/** Why a report's values are not acceptable, or null: it needs a known instrument, a size and a price. */
	private String checkReport(Order o, Values v) {
		if (reference(o) == null)
			return "Unknown instrument " + o.isin;
		if (v.size <= 0)
			return "Invalid size " + v.size;
		if (v.limit <= 0)
			return "Invalid price " + Market.price(v.limit);
		return null;
	}

	/**
	 * ACTIVE, unless the report's price is further from the market's last price, or its size
	 * larger, than its venue's limits in reports.txt: then it waits in PENDING NEW with
	 * PRICEALERT=A or QTYALERT=A for the user's confirm (confirmedBy) or reject.
	 */
	private void review(Order o, String confirmedBy) {
		Map<String, String> flags = new LinkedHashMap<String, String>(TaglistParser.parse(o.values.flags));
		flags.remove("PRICEALERT");
		flags.remove("QTYALERT");
		String[] limits = confirmedBy == null ? reportLimits.get(o.market) : null;
		String alert = null;
		if (limits != null) {
			Market.Listing reference = reference(o);
			double price = reference.price(reference.quote().last);
			if (Math.abs(o.values.limit - price) > price * Double.parseDouble(limits[1]) / 100) {
				flags.put("PRICEALERT", "A");
				alert = "Price " + Market.price(o.values.limit) + " is more than " + limits[1] + "% from the market's "
						+ Market.price(price);
			}
			if (o.values.size > Integer.parseInt(limits[2])) {
				flags.put("QTYALERT", "A");
				alert = (alert == null ? "" : alert + "; ") + "Size " + o.values.size + " is above " + limits[2];
			}
		}
		o.values.flags = TaglistParser.assemble(flags);
		addState(o, alert == null ? "ACTIVE" : "PENDING NEW", alert != null ? alert : confirmedBy == null ? null
				: "Confirmed by " + confirmedBy, o.values.copy(), false);
		publish(o);
	}

	/** C on a report: reject cancels it, confirm accepts it if it waits for that, else it changes. */
	private void changeReport(Order o, TMsgParser mp, String user) {
		String action = reportAction(mp);
		if ("reject".equals(action)) {
			cancel(o, "Rejected by " + user);
		} else if ("confirm".equals(action) && !o.terminated
				&& (o.values.flag("PRICEALERT") != null || o.values.flag("QTYALERT") != null)) {
			review(o, user);
		} else {
			// a block trade's form sends its size and price as an O does
			if (mp.hasTag("VOL"))
				mp.addTag("V", mp.getTag("VOL"));
			if (mp.hasTag("LIMITP"))
				mp.addTag("L", mp.getTag("LIMITP"));
			change(o, mp, "");
		}
	}

	// ---- order costs (CI)

	/** The cost element .i of one order (type, listing, size, price) from the costs file. */
	private void addCosts(TMsg msg, int i, int type, Market.Listing listing, int size, double price) {
		String x = "." + i;
		String[] rule = listing == null ? null : costRules.get(listing.exchange);
		if (rule == null) {
			msg.addTag("COST_CALCULATION_FAILURE" + x, "Y");
			return;
		}
		Market.Instrument instrument = listing.instrument;
		if (price <= 0) {
			Market.Quote q = listing.quote();
			price = listing.price(type == 0 ? q.ask : q.bid);
		}
		double value = size * price * instrument.priceFactor;
		double fixed = Double.parseDouble(rule[1]);
		double variable = fees(listing.exchange, value) - fixed;
		String side = type == 0 ? "BUY_COST" : "SELL_COST";
		msg.addTag("TYPE" + x, type);
		msg.addTagNN("WKN" + x, instrument.symbol("WKN"));
		msg.addTag("NAME" + x, instrument.name);
		msg.addTag("SIZE" + x, size);
		msg.addTag("CURR" + x, listing.currency);
		msg.addTag("TRADE_PRICE" + x, Market.price(price));
		msg.addTag("TRADE_CURR" + x, listing.currency);
		msg.addTag("TRADE_PRICEFACTOR" + x, Market.price(instrument.priceFactor));
		msg.addTag("TOTAL_TRADE_VALUE" + x, value, 2);
		msg.addTag("EXCHANGE" + x, listing.exchange);
		msg.addTag("INVOICE_CURR" + x, rule[4]);
		msg.addTag(side + x, fixed + variable, 2);
		msg.addTag(side + "_CURR" + x, rule[4]);
		msg.addTag(side + "_CNT" + x, 2);
		msg.addTag(side + "_TYPE.0" + x, "FIXED");
		msg.addTag(side + "_DESC.0" + x, "Fixed fee");
		msg.addTag(side + ".0" + x, fixed, 2);
		msg.addTag(side + "_CURR.0" + x, rule[4]);
		msg.addTag(side + "_TYPE.1" + x, "VARIABLE");
		msg.addTag(side + "_DESC.1" + x, "Fee of " + rule[2] + "% of the value, at least " + rule[3] + " in all");
		msg.addTag(side + ".1" + x, variable, 2);
		msg.addTag(side + "_CURR.1" + x, rule[4]);
		msg.addTag("TOTAL_COST" + x, fixed + variable, 2);
		msg.addTag("TOTAL_COST_CURR" + x, rule[4]);
		// how much the costs reduce the return, in percent of the value
		double roi = value == 0 ? 0 : (fixed + variable) / value * 100;
		msg.addTag("TOTAL_COST_ROI" + x, roi, 4);
		// the same in the account currency, as bank services of a holding of one year
		Double rate = market.rate(rule[4], "EUR");
		String[][] balances = { { side + "_BALANCE", side + "_BALANCE_CURR" }, { side + "_BALANCE.0", side + "_BALANCE_CURR.0" },
				{ side + "_BALANCE.1", side + "_BALANCE_CURR.1" }, { "ACCT_STMT_SECURITY_COST", "ACCT_STMT_SECURITY_CURR" },
				{ "TOTAL_COST_BALANCE.0", "TOTAL_COST_BALANCE_CURR.0" }, { "DURATION_COST_BALANCE.0", "DURATION_COST_BALANCE_CURR.0" } };
		double[] amounts = { fixed + variable, fixed, variable, fixed + variable, fixed + variable, fixed + variable };
		for (int b = 0; rate != null && b < balances.length; b++) {
			msg.addTag(balances[b][0] + x, Math.round(amounts[b] * rate * 100) / 100.0, 2);
			msg.addTag(balances[b][1] + x, "EUR");
		}
		Double eurRate = market.rate("EUR", listing.currency);
		msg.addTag("BUY_RATE" + x, eurRate == null ? 0 : eurRate, 4);
		msg.addTag("SELL_RATE" + x, eurRate == null ? 0 : eurRate, 4);
		msg.addTag("TOTAL_COST_ROI.0" + x, roi, 4);
		msg.addTag("DURATION_COST_ROI.0" + x, roi, 4);
		msg.addTag("TOTAL_COST_HOLD_DURATION" + x, 1);
	}

	private TMsg costsMsg(Market.User user, TMsgParser mp) {
		TMsg msg = new TMsg("CI");
		msg.addTag("RID", mp.getTag("RID"));
		String op = mp.getTag("OP_TYPE", "");
		boolean group = op.endsWith("G");
		List<String> postfixes = new ArrayList<String>();
		for (int i = 0; group ? mp.hasTag((op.startsWith("C") ? "ID." : "ISIN.") + i) : i == 0; i++)
			postfixes.add(group ? "." + i : "");
		int i = 0;
		for (String p : postfixes) {
			if (op.startsWith("C")) {
				Order o = orders.get(mp.getTagAsInt("ID" + p));
				if (o == null || !o.user.equals(user.name)) {
					msg.addTag("COST_CALCULATION_FAILURE." + i, "Y");
				} else {
					addCosts(msg, i, o.type, o.listing, mp.getTagAsInt("V" + p, o.values.size),
							mp.getTagAsDouble("L" + p, o.values.limit));
				}
			} else {
				addCosts(msg, i, mp.getTagAsInt("TYPE" + p, 0), market.listing(mp.getTag("ISIN" + p), mp.getTag("MARKET" + p)),
						mp.getTagAsInt("VOL" + p, 0), mp.getTagAsDouble("QR".equals(op) ? "PRICE" : "LIMITP" + p, 0));
			}
			i++;
		}
		msg.addTag("CNT", i);
		return msg;
	}

	// ---- book requests

	/** A "+'a','b'" (only these) or "-'a','b'" (all but these) filter of a book request. */
	private static boolean accepts(String filter, String value) {
		if (filter == null || filter.isEmpty())
			return true;
		List<String> items = Arrays.asList(filter.substring(1).replace("'", "").split(","));
		return items.contains(value) == (filter.charAt(0) == '+');
	}

	private List<Order> book(Market.User user, TMsgParser mp) {
		List<Order> found = new ArrayList<Order>();
		if (mp.hasTag("ID")) {
			Order o = orders.get(mp.getTagAsInt("ID"));
			if (o != null && o.user.equals(user.name))
				found.add(o);
			return found;
		}
		long start = mp.getTagAsLong("STARTTIME", Long.MIN_VALUE);
		long end = mp.getTagAsLong("ENDTIME", Long.MAX_VALUE);
		int states = mp.getTagAsInt("ORDERSTATEMASK", 3);
		for (Order o : orders.values()) {
			if (!user.accounts.contains(o.account) || o.created > end || o.terminatedAt < start
					|| ((o.terminated ? 2 : 1) & states) == 0)
				continue;
			if (accepts(mp.getTag("ACCOUNT"), o.account.id) && accepts(mp.getTag("EXCHANGE"), o.market)
					&& accepts(mp.getTag("USER"), o.user) && accepts(mp.getTag("INSTRUMENT"), o.isin)
					&& accepts(mp.getTag("ORDERID"), Integer.toString(o.id)))
				found.add(o);
		}
		return found;
	}

	// ---- the market clock: fills on price moves, expiries, status requests

	@Override
	public void marketMoved(List<Market.Listing> moved, long now) {
		synchronized (this) {
			// the open orders of users whose delay after their last trade connection has passed
			for (Map.Entry<String, Long> due : logoutCancels.entrySet()) {
				if (due.getValue() <= now && logoutCancels.remove(due.getKey(), due.getValue())) {
					for (Order o : new ArrayList<Order>(orders.values())) {
						if (!o.terminated && o.user.equals(due.getKey()))
							cancel(o, "Canceled on logout");
					}
				}
			}
			for (Order o : new ArrayList<Order>(orders.values())) {
				if (o.terminated)
					continue;
				if (o.quoteRequest && now > o.quoteExpiry) {
					terminate(o, "CANCELED", "Quote expired");
					publish(o);
				} else if (o.values.validUntil > 0 && o.values.validUntil + DAY_MILLIS <= now) {
					// VALIDUNTIL is a UTC date: the order is valid through that day
					terminate(o, "EXPIRED", "Order expired");
					publish(o);
				} else if (moved.contains(o.listing)) {
					match(o);
				}
			}
		}
		for (Connection connection : getConnections()) {
			TradeConnection c = (TradeConnection) connection;
			if (c.user != null && now - c.lastStatRequest > STAT_INTERVAL_MILLIS)
				c.requestStatus(now);
		}
	}

	final class TradeConnection extends SessionConnection {
		private volatile long lastStatRequest;
		private int statRID;

		TradeConnection(Socket socket) throws IOException {
			super(socket, PROTOCOL_VERSION);
		}

		void requestStatus(long now) {
			lastStatRequest = now;
			TMsg msg = new TMsg("STATREQ");
			msg.addTag("RID", ++statRID);
			msg.addTag("T", now);
			send(msg);
		}

		@Override
		protected void login(TMsgParser mp) {
			Market.User found = market.checkCookie(mp.getTag("USER"), mp.getTag("COOKIE"), mp.getTag("TOKEN"));
			if (found == null) {
				send(error("L", 1, "Login refused: unknown or expired login cookie"));
				return;
			}
			user = found;
			logoutCancels.remove(user.name);
			send(new TMsg("L"));
			TMsg accounts = new TMsg("A");
			for (int i = 0; i < user.accounts.size(); i++) {
				Market.Account account = user.accounts.get(i);
				accounts.addTag("A" + i, account.id);
				accounts.addTag("I" + i, account.description);
				accounts.addTagNN("FXG" + i, account.fxGroup);
				accounts.addTagNN("P" + i, account.parent);
			}
			send(accounts);
			send(ExchTradeInfo.buildMarketInfoMsg(market.exchanges));
			requestStatus(System.currentTimeMillis());
		}

		@Override
		protected void closed() {
			// with cancel on logout set, the user's last trade connection starts the delay
			Integer delay = user == null ? null : cancelOnLogoutDelays.get(user.name);
			if (delay == null)
				return;
			for (Connection connection : getConnections()) {
				TradeConnection c = (TradeConnection) connection;
				if (c.user != null && c.user.name.equals(user.name))
					return;
			}
			logoutCancels.put(user.name, System.currentTimeMillis() + delay * 1000L);
		}

		private Order ownOrder(TMsgParser mp, String p) {
			Order o = orders.get(mp.getTagAsInt("ID" + p));
			return o != null && o.user.equals(user.name) ? o : null;
		}

		@Override
		protected void command(String cmd, TMsgParser mp) {
			switch (cmd) {
			case "O": {
				reportTags(user, mp);
				Order o = newOrder(user, mp, "");
				if (o != null) {
					enter(o);
					match(o);
				} else
					market.accountMessage(user, PRIO_WARNING, "Order rejected: unknown account " + mp.getTag("ACCOUNT"), null);
				break;
			}
			case "OG": {
				String groupID = mp.getTag("GROUPID");
				List<Order> members = new ArrayList<Order>();
				for (int i = 0; mp.hasTag("ISIN." + i); i++) {
					Order o = newOrder(user, mp, "." + i);
					if (o != null)
						members.add(o);
				}
				for (int i = 0; i < members.size(); i++) {
					members.get(i).groupID = groupID;
					members.get(i).groupType = mp.getTag("GROUPTYPE");
					members.get(i).groupCount = members.size();
					members.get(i).groupIndex = i;
				}
				for (Order o : members)
					enter(o);
				for (Order o : members)
					match(o);
				break;
			}
			case "C":
			case "CG": {
				String[] postfixes = { "" };
				if ("CG".equals(cmd)) {
					List<String> list = new ArrayList<String>();
					for (int i = 0; mp.hasTag("ID." + i); i++)
						list.add("." + i);
					postfixes = list.toArray(new String[0]);
				}
				for (String p : postfixes) {
					Order o = ownOrder(mp, p);
					if (o != null && o.report)
						changeReport(o, mp, user.name);
					else if (o != null)
						change(o, mp, p);
				}
				break;
			}
			case "D": {
				Order o = ownOrder(mp, "");
				if (o != null)
					cancel(o, "Canceled by " + user.name);
				break;
			}
			case "OOC": {
				int count = 0;
				for (Order o : new ArrayList<Order>(orders.values())) {
					if (!o.terminated && user.accounts.contains(o.account)
							&& (!mp.hasTag("ACCOUNT") || o.account.id.equals(mp.getTag("ACCOUNT")))
							&& (!mp.hasTag("MARKET") || o.market.equals(mp.getTag("MARKET")))) {
						cancel(o, "Canceled with all open orders");
						count++;
					}
				}
				TMsg msg = new TMsg("OOC");
				msg.addTag("CNT", count);
				send(msg);
				break;
			}
			case "OO": {
				Map<String, Integer> counts = new TreeMap<String, Integer>();
				for (Order o : orders.values()) {
					if (!o.terminated && user.accounts.contains(o.account))
						counts.merge(o.account.id + "|" + o.market, 1, Integer::sum);
				}
				TMsg msg = new TMsg("OO");
				msg.addTag("CNT", counts.size());
				int i = 0;
				for (Map.Entry<String, Integer> count : counts.entrySet()) {
					String[] key = count.getKey().split("\\|");
					msg.addTag("ACCOUNT." + i, key[0]);
					msg.addTag("MARKET." + i, key[1]);
					msg.addTag("ORDERCNT." + i, count.getValue());
					i++;
				}
				send(msg);
				break;
			}
			case "B": {
				String rid = mp.getTag("RID");
				List<Order> found = book(user, mp);
				TMsg started = new TMsg("BC");
				started.addTag("RID", rid);
				started.addTag("CNT", found.size());
				send(started);
				for (Order o : found)
					send(orderMsg("B", o, rid, 0, 0));
				TMsg finished = new TMsg("BF");
				finished.addTag("RID", rid);
				send(finished);
				break;
			}
			case "BCANCEL":
				// book requests are answered at once, so none is left running to cancel
				break;
			case "CR":
				for (Market.Account account : user.accounts)
					send(cashMsg(account, mp.getTag("RID")));
				break;
			case "H":
				send(portfolioMsg(user));
				break;
			case "RIP": {
				// the capital requirement of each asked instrument and account, by ISIN or else by type
				TMsg msg = new TMsg("IP");
				int c = 0;
				for (int i = 0; mp.hasTag("ISIN." + i); i++) {
					Market.Account account = market.accounts.get(mp.getTag("ACCOUNT." + i));
					Market.Instrument instrument = market.instruments.get(mp.getTag("ISIN." + i));
					if (account == null || !user.accounts.contains(account) || instrument == null)
						continue;
					String[] rule = capital.containsKey(instrument.isin) ? capital.get(instrument.isin) : capital.get(instrument.type);
					msg.addTag("ISIN." + c, instrument.isin);
					msg.addTag("ACCOUNT." + c, account.id);
					if (rule != null) {
						msg.addTag("CAPREQ." + c, rule[1]);
						msg.addTag("CAPREQM." + c, rule[2]);
					}
					c++;
				}
				send(msg);
				break;
			}
			case "LCO": {
				int delay = mp.getTagAsInt("DELAY", -1);
				if (delay < 0)
					cancelOnLogoutDelays.remove(user.name);
				else
					cancelOnLogoutDelays.put(user.name, delay);
				break;
			}
			case "LI": {
				TMsg msg = new TMsg("LI");
				msg.addTag("CUTOFF", System.currentTimeMillis());
				msg.addTag("DBID", 0);
				int c = 0;
				for (String[] loan : loans) {
					if (user.accounts.contains(market.accounts.get(loan[0]))) {
						msg.addTag("ACCOUNT." + c, loan[0]);
						msg.addTag("ISIN." + c, loan[1]);
						msg.addTag("LENDER." + c, loan[2]);
						msg.addTag("CUSTODIAN." + c, loan[3]);
						msg.addTag("SIZE." + c, loan[4]);
						msg.addTag("LOANEND." + c, Market.day(loan[5]));
						msg.addTag("ORDERS." + c, "");
						c++;
					}
				}
				send(msg);
				break;
			}
			case "REFRESH": {
				Market.Account account = market.accounts.get(mp.getTag("ACCOUNT"));
				String what = mp.getTag("WHAT", "");
				if (account != null && user.accounts.contains(account)) {
					if (what.contains("C"))
						send(cashMsg(account, null));
					if (what.contains("P"))
						send(portfolioMsg(user));
					if (what.contains("O")) {
						for (Order o : orders.values()) {
							if (o.account == account && !o.terminated)
								send(orderMsg("B", o, null, 0, 0));
						}
					}
				}
				TMsg msg = new TMsg("REFRESHDONE");
				msg.addTag("RID", mp.getTag("RID"));
				if (account == null || !user.accounts.contains(account)) {
					msg.addTag("ERROR", 1);
					msg.addTag("ERRORTEXT", "Unknown account " + mp.getTag("ACCOUNT"));
				}
				send(msg);
				break;
			}
			case "QR": {
				Order o = newOrder(user, mp, "");
				if (o != null) {
					o.quoteRequest = true;
					enter(o);
				}
				break;
			}
			case "QRF": {
				Order o = ownOrder(mp, "");
				if (o == null || !o.quoteRequest)
					break;
				if (o.terminated || System.currentTimeMillis() > o.quoteExpiry) {
					addState(o, "REJECTED", "Quote expired", null, false);
					publish(o);
				} else {
					fill(o, o.open(), o.isBuy() ? o.quoteAsk : o.quoteBid);
				}
				break;
			}
			case "QUR":
				for (Order o : orders.values()) {
					if (o.quoteRequest && !o.terminated && o.account.id.equals(mp.getTag("ACCOUNT"))
							&& o.isin.equals(mp.getTag("ISIN")) && o.market.equals(mp.getTag("MARKET")))
						quote(o, "REPLACED");
				}
				break;
			case "CI":
				send(costsMsg(user, mp));
				break;
			case "STAT":
				logger.fine("Trade stand-in: status reply " + mp.getTag("RID") + " from " + user.name);
				break;
			default:
				logger.warning("Trade stand-in: unknown command " + mp);
			}
		}
	}
}
