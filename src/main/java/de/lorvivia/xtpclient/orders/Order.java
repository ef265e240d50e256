/*
 * Models one trading order on the client. Descriptive fields are filled once through set(). A
 * volatile OrderSnapshot is rebuilt whenever the state history and executions are replaced, and
 * most current-value getters read from it. State arrays are ordered newest first: the per-state
 * getters scan from a given index toward older states, optionally skipping states that only carry
 * requested values. Text builders turn states, executions and flags into localized value lists and
 * a time-ordered history, in HTML or plain text. Cancel, activate, change and the background
 * best/join/match price chaser go through OrderCheck and TradeNetHandler and report an
 * OrderActionResult.
 */
package de.lorvivia.xtpclient.orders;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.FXInstrumentInfo;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderText;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.lookup.AbstractLookup;
import de.lorvivia.xtpclient.lookup.AsyncInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;

import java.awt.EventQueue;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class Order {
    private static final Logger logger = Logger.getLogger(Order.class.getName());

    /**
     * Sentinel map used as INVALID_FLAGS: every method throws IllegalComponentStateException. It
     * may only be compared by reference (==) and must never be read, sized or passed to equals, so
     * any path that forgets the identity check fails loudly instead of treating the sentinel as an
     * empty map.
     */
    private static class BogusMap<K, V> implements Map<K, V> {
		private static final String BOGUS_MSG = "Bogus, dude";
		@Override public int hashCode( ) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public int size( ) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public void clear( ) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public boolean isEmpty( ) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public boolean containsKey(Object key) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public boolean containsValue(Object value) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public boolean equals(Object o) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public Collection<V> values() {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public void putAll(Map<? extends K, ? extends V> t) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public Set<Entry<K, V>> entrySet() {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public Set<K> keySet() {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public V get(Object key) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public V remove(Object key) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
		@Override public V put(K key, V value) {
			throw new java.awt.IllegalComponentStateException(BOGUS_MSG);
		}
	}

	/**
	 * Exposes only the order's instrument ID to the scripting layer through ScriptGettable. It
	 * keeps a reference to the order, so the value is read at call time.
	 */
	public static class FakeScriptGettableInstrument {
		private final Order o;
		public FakeScriptGettableInstrument(Order o) { this.o=o; }
		@ScriptGettable(id = { "id", "isin", "" })
		public String getID() { return o.getInstrumentID(); }
	}

	/**
	 * Scripting view of the order's instrument on its exchange; every getter delegates to the
	 * wrapped order. getID joins instrument ID and exchange ID with a dot, the same form
	 * getInstrumentExchangeID builds.
	 */
	public static class FakeScriptGettableInstrumentExchange {
		private final Order o;
		public FakeScriptGettableInstrumentExchange(Order o) { this.o=o; }

		@ScriptGettable
		public String getID() { return o.getInstrumentID() + "." + getExchange().getID(); }

		@ScriptGettable(id = { "symbol", "" })
		public String getSymbol() { return o.getSymbol(); }

		@ScriptGettable
		public String getInstrumentSymbol() { return o.getInstrumentSymbol(); }

		@ScriptGettable
		public String getMSPID() { return o.getMSPID(); }

		@ScriptGettable
		public Exchange getExchange() { return o.getExchange(); }

		@ScriptGettable
		public String getInstrument() { return o.getInstrumentID(); }
	}

	// States
    public static final String CREATE_REQ_STATE = StringPools.poolOrderState("CREATE-REQ");
    /**
     * State names are pooled through StringPools, and the code compares them with == (for example
     * CREATE_REQ_STATE == state.state). A state string therefore only matches when it is the
     * pooled instance, not merely an equal string.
     */
    public static final String CREATE_RCVD_STATE = StringPools.poolOrderState("CREATE-RCVD");
    public static final String INACTIVE_STATE = StringPools.poolOrderState("INACTIVE");
    public static final String ACTIVE_STATE = StringPools.poolOrderState("ACTIVE");
    public static final String REJECTED_STATE = StringPools.poolOrderState("REJECTED");
    public static final String CHANGE_REQ_STATE = StringPools.poolOrderState("CHANGE-REQ");
    public static final String CHANGE_RCVD_STATE = StringPools.poolOrderState("CHANGE-RCVD");
    public static final String CANCEL_REQ_STATE = StringPools.poolOrderState("CANCEL-REQ");
    public static final String CANCEL_RCVD_STATE = StringPools.poolOrderState("CANCEL-RCVD");
    public static final String FILLED_STATE = StringPools.poolOrderState("FILLED");
    public static final String CANCELED_STATE = StringPools.poolOrderState("CANCELED");
    public static final String UNKNOWN_STATE = StringPools.poolOrderState("UNKNOWN");
    public static final String EXPIRED_STATE = StringPools.poolOrderState("EXPIRED");
    public static final String INFO_STATE = StringPools.poolOrderState("INFO");

    public static final String VIA_OMS_STATE_TEXT = StringPools.poolOrderStateText("via OMS");

    public static final String OMS_STATE_SRC = StringPools.pool("OMS"); // hardcoded
    public static final String XTP_STATE_SRC = StringPools.pool("XTP"); // hardcoded
	public static final String TBMX_STATE_SRC = StringPools.pool("TBMX"); // hardcoded
    
    /**
     * Means "no flags". It is a BogusMap, so test it with == before touching it; flagsAreEqual,
     * getFlags and setStatesAndExecs all rely on that.
     */
    public static final Map<String, String> INVALID_FLAGS = new BogusMap<String, String>();
    public static final long INVALID_EXPIRYDATE_MILLIS = Long.MIN_VALUE;
    /**
     * Expiry sentinel built with a null first argument and the earliest representable date.
     * getExpiry returns this very instance, and setStatesAndExecs compares against it with equals.
     */
    public static final OrderExpiry INVALID_EXPIRY = new OrderExpiry(null, new Date(INVALID_EXPIRYDATE_MILLIS));
    /**
     * Negative infinity is the same value getLimit2 returns, and setStatesAndExecs uses it for an
     * absent limit. A limit of 0.0, by contrast, is shown as market in the state texts and in
     * getWorstExecutablePrice.
     */
    public static final double INVALID_LIMIT = Double.NEGATIVE_INFINITY;
    /**
     * A size of 0 doubles as "no size"; getSize returns it when no qualifying state carries a
     * size.
     */
    public static final int INVALID_SIZE = 0;
    
    /**
     * Order side stored in type. Many branches test only == TYPE_BUY and treat every other value
     * as a sell.
     */
    public static final int TYPE_BUY = 0;
    public static final int TYPE_SELL = 1;

    public static final String FLAG_STOPMODE = StringPools.poolFlag("STOPMODE");
    public static final String FLAG_OPENCLOSE = StringPools.poolFlag("OPENCLOSE");
    public static final String FLAG_REAL_SIZE = StringPools.poolFlag("REALSIZE");
    public static final String FLAG_RESSIZE = StringPools.poolFlag("RES");
    public static final String FLAG_PHASE = StringPools.poolFlag("PHASE");
    public static final String FLAG_RESTRICT = StringPools.poolFlag("RESTRICT");
    public static final String FLAG_MINBEATSIZE = StringPools.poolFlag("MINBEATSIZE");
    public static final String FLAG_QRID = StringPools.poolFlag("QRID");

    public static final String FLAG_TSTOP_PERC = StringPools.poolFlag("TSTOP_PERC");
    public static final String FLAG_TSTOP_STOP = StringPools.poolFlag("TSTOP_STOP");
    public static final String FLAG_IFDONE_PARENT = StringPools.poolFlag("IFDONE_PARENT"); // if done
    public static final String FLAG_IFDONE_PROFIT = StringPools.poolFlag("IFDONE_PROFIT");
    public static final String FLAG_IFDONE_PROFIT_ABS = StringPools.poolFlag("IFDONE_ABS_PROFIT");
    public static final String FLAG_IFDONE_STOP = StringPools.poolFlag("IFDONE_STOP");
    public static final String FLAG_IFDONE_STOP_ABS = StringPools.poolFlag("IFDONE_ABS_STOP");
    public static final String FLAG_IFDONE_MOC = StringPools.poolFlag("IFDONE_MOC"); // if done
    public static final String FLAG_IFDONE_LEG = StringPools.poolFlag("IFDONE_LEG"); // if done created as derived leg
    public static final String FLAG_IFDONE_LEG_PROFIT = StringPools.poolFlag("PROFIT");
    public static final String FLAG_IFDONE_LEG_STOP = StringPools.poolFlag("STOP");
    public static final String FLAG_IFDONE_LEG_MOC = StringPools.poolFlag("MOC");
    public static final String FLAG_LOAN_INTEREST_RATE = StringPools.poolFlag("LOANRATE");
    public static final String FLAG_LOAN_MINIMUM_FEE = StringPools.poolFlag("LOANFEE");
    public static final String FLAG_LOAN_START_TIME = StringPools.poolFlag("LOANSTART");
    public static final String FLAG_LOAN_TIMEOUT = StringPools.poolFlag("TIMEOUT");
    public static final String FLAG_LOAN_SETTLED = StringPools.poolFlag("LOAN_SETTLED");
    /**
     * The loan flags reuse the key strings of the quote-request flags (QASKSIZE, QASK, QBIDSIZE,
     * TIMEOUT). The same key holds a loan value or a quote value depending on whether
     * isLoanOrReturn or isQuoteRequest holds for the order.
     */
    public static final String FLAG_LOAN_SIZE = StringPools.poolFlag("QASKSIZE");
    public static final String FLAG_LOAN_PRICE = StringPools.poolFlag("QASK");
    public static final String FLAG_LOAN_RETURN_LOANOID = StringPools.poolFlag("LOANOID");
    public static final String FLAG_LOAN_RETURN_LOANID = StringPools.poolFlag("LOANID");
    public static final String FLAG_LOAN_RETURN_TIME = StringPools.poolFlag("LOANEND");
    public static final String FLAG_LOAN_RETURN_SIZE = StringPools.poolFlag("QBIDSIZE");
    public static final String FLAG_LOAN_RETURN_PARTIAL = StringPools.poolFlag("PARTIAL");
    public static final String FLAG_QUOTE_REQUEST_ASK_SIZE = StringPools.poolFlag("QASKSIZE");
    public static final String FLAG_QUOTE_REQUEST_ASK = StringPools.poolFlag("QASK");
    public static final String FLAG_QUOTE_REQUEST_BID_SIZE = StringPools.poolFlag("QBIDSIZE");
    public static final String FLAG_QUOTE_REQUEST_BID = StringPools.poolFlag("QBID");
    public static final String FLAG_QUOTE_REQUEST_TIMEOUT = StringPools.poolFlag("TIMEOUT");
    public static final String FLAG_QUOTE_REQUEST_FROM = StringPools.poolFlag("QMM");
    public static final String FLAG_QUOTE_REQUEST_FX_BID_SPOT = StringPools.poolFlag("QBIDSPOT");
    public static final String FLAG_QUOTE_REQUEST_FX_BID_FWD = StringPools.poolFlag("QBIDSFWD");
    public static final String FLAG_QUOTE_REQUEST_FX_ASK_SPOT = StringPools.poolFlag("QASKSPOT");
    public static final String FLAG_QUOTE_REQUEST_FX_ASK_FWD = StringPools.poolFlag("QASKSFWD");
    public static final String FLAG_QUOTE_REQUEST_FX_TCCY = StringPools.poolFlag("TCCY");
    public static final String FLAG_QUOTE_REQUEST_FX_PRIMARY_SIZE = StringPools.poolFlag("PRIMSIZE");
    public static final String FLAG_QUOTE_REQUEST_FX_SECONDARY_SIZE = StringPools.poolFlag("SECSIZE");
    public static final String FLAG_QUOTE_REQUEST_FX_SETTLE = StringPools.poolFlag("SETTLE");
	public static final String FLAG_DISPLAYED_PRICE = StringPools.poolFlag("DISPLAYED_PRICE");
	public static final String FLAG_DISPLAYED_PRICE_CURRENCY = StringPools.poolFlag("DISPLAYED_PRICE_CURRENCY");
	public static final String FLAG_CASH_ACCOUNT_CURRENCY = StringPools.poolFlag("CASHACC");
	/**
	 * Read only from the oldest state, by isClosePosition.
	 */
	private static final String FLAG_CLOSE_POSITION = StringPools.poolFlag("CLOSEPOSITION");

    static final String FLAG_NEO_TRIGGERED = StringPools.poolFlag("NEO_TRIGGERED");
    static final String FLAG_CALCULATED = StringPools.poolFlag("CALCULATED");
	static final String FLAG_ORDER_REJECTED = StringPools.poolFlag("ORDER_REJECTED");

	// which create/change request is responsible for this
	public static final String FLAG_TBMXC_CREATE_RID = StringPools.poolFlag("TBMXC_CREATERID");
	public static final String FLAG_TBMXC_CHANGE_RID = StringPools.poolFlag("TBMXC_CHANGERID");

    /**
     * Stop modes decide how the second limit (limit2) is read and labelled: stop limit,
     * discretionary limit, trailing offset or dynabeat range. State scans log INVALID_STOPMODE and
     * skip it.
     */
    public static final int INVALID_STOPMODE = -1;
    public static final int STOPMODE_STOP = 0;
    public static final int STOPMODE_DISCRETIONARY = 1;
    public static final int STOPMODE_TRAILING_STOP = 2;
    public static final int STOPMODE_DYNABEAT = 3;
    public static final int STOPMODE_OCO = 4;
    
    public static final String RESTRICTIONS_IOC = "IOC";
    public static final String RESTRICTIONS_BOC = "BOC";
    public static final String RESTRICTIONS_FOK = "FOK";
    public static final String RESTRICTIONS_TOP = "TOP";
    public static final String RESTRICTIONS_AON = "AON";
    public static final String RESTRICTIONS_HIDDEN = "HIDDEN";
    public static final String RESTRICTIONS_MANUAL = "MANUAL";
    public static final String RESTRICTIONS_QUOTE = "QUOTE";
    
    /**
     * Opening/closing choice carried by the OPENCLOSE flag; getOpeningClosing falls back to
     * OPENINGCLOSING_AUTO.
     */
    public static final int INVALID_OPENINGCLOSING = -1;
    public static final int OPENINGCLOSING_AUTO = 0;
    public static final int OPENINGCLOSING_OPENING = 1;
    public static final int OPENINGCLOSING_CLOSING = 2;

	// if done legs
	public static final int IFDONE_LEG_UNKNOWN = -1;
	public static final int IFDONE_LEG_NONE = 0;
	public static final int IFDONE_LEG_PROFIT = 1;
	public static final int IFDONE_LEG_STOP = 2;
	public static final int IFDONE_LEG_MOC = 3;

	public static final int CLOSEPOSTITIONEND_NONE = 0;
	public static final int CLOSEPOSTITIONEND_CANCEL = 1;
	public static final int CLOSEPOSTITIONEND_FILLED = 2;

	// error bits, each reported only once per order
	public static final int ERROR_SIZE = 1;
	/**
	 * The values are distinct powers of two (1 through 64), so they combine in the single int mask
	 * errors without overlapping.
	 */
	public static final int ERROR_ACTIVATION = 2;
	public static final int ERROR_LIMIT = 4;
	public static final int ERROR_LIMIT2 = 8;
	public static final int ERROR_EXPIRYDATE = 16;
	public static final int ERROR_FLAGS = 32;
	public static final int ERROR_CREATEDWITHOUTVALUES = 64;

	/**
	 * Execution styles for strategy orders; getStrategyParams uses NORMAL when STR_EXECSTYLE is
	 * missing.
	 */
	public static final int STRATEGY_EXECUTIONSTYLE_PATIENT = 2;
	public static final int STRATEGY_EXECUTIONSTYLE_NORMAL = 5;
	public static final int STRATEGY_EXECUTIONSTYLE_AGGRESSIVE = 8;
	public static final int STRATEGY_EXECUTIONSTYLE_VERYAGGRESSIVE = 9;

	/**
	 * Decides whether an expiry counts as good-for-day. The expiry instant is set on a UTC
	 * calendar and converted into a clone of the exchange calendar, so the exchange's own calendar
	 * is never mutated. It is then compared with the creation time for the same calendar day.
	 * Without an exchange calendar the result is false.
	 */
	public static boolean isGFD(Exchange exchange, long created, long currentExpiryDate) {
		Calendar exchangeCalendar = exchange.getCalendar();
		if (exchangeCalendar != null) {
			Calendar utcCalendar = Util.createUTCCalendar();
			utcCalendar.setTimeInMillis(currentExpiryDate);
			exchangeCalendar = (Calendar)exchangeCalendar.clone();
			Util.convertDate(utcCalendar, exchangeCalendar);
			if (Util.sameDay(created, exchangeCalendar.getTimeInMillis(), exchangeCalendar)) return true;
		}
		return false;
	}
	
    /**
     * Returns the least favourable price the order could execute at, with 0.0 meaning market.
     * Plain and trailing stops keep the limit. Discretionary and dynabeat take the wider of limit
     * and stopPrice for the side: a buy at 10.00 with stopPrice 10.20 gives 10.20, and a sell with
     * the same values gives 10.00. A negative stopMode returns price unchanged.
     */
    public static double getWorstExecutablePrice(int type, int stopMode, double price, double stopPrice) {
        if (price == 0.0) {
            return 0.0; // market... correct
        }
        if (stopMode < 0) {
            return price; // not really stop... correct
        }
        switch (stopMode) {
            case STOPMODE_STOP:
            case STOPMODE_TRAILING_STOP:
                return price;
            case STOPMODE_DISCRETIONARY:
            case STOPMODE_DYNABEAT:
                if (stopPrice == 0.0) {
                    return 0.0; // market... correct
                }
                if (type == TYPE_BUY) {
                    return Math.max(price, stopPrice);
                }
                return Math.min(price, stopPrice);
        }
        // Any other mode, STOPMODE_OCO included, reaches here and is reported as market.
        logger.warning("Unknown stop mode " + stopMode + "! Returning market as worst executable price");
        return 0.0;
    }
    
    /**
     * Compares two flag maps while keeping the INVALID_FLAGS sentinel away from Map methods.
     * Identical references match, so two sentinels are equal; a sentinel against anything else
     * differs; null counts as an empty map. Only two real maps reach equals.
     */
    private static boolean flagsAreEqual(Map<String, String> flags1, Map<String, String> flags2) {
        if (flags1 == flags2) return true;
        if (flags1 == INVALID_FLAGS) return false;
        if (flags2 == INVALID_FLAGS) return false;
        if (flags1 == null) {
            return flags2.isEmpty();
        } else if (flags2 == null) {
            return flags1.isEmpty();
        }
        return flags1.equals(flags2);
    }

    /**
     * Detects an order canceled right after creation. With the newest-first array,
     * orderStates[length - 2] is the state that followed the initial one, and it is returned only
     * when it is the pooled CANCELED state. A null order or fewer than two states give null; for
     * [CANCELED, CREATE-REQ] the result is the CANCELED entry.
     */
    public static OrderState extractImmediateCancelState(Order o) {
        if (o == null) return null;
        final OrderState[] orderStates = o.getStates();
        if (orderStates.length < 2) return null;
        final OrderState secondState = orderStates[orderStates.length - 2];
        if (secondState.getState() != CANCELED_STATE) return null;
        return secondState;
    }

    /**
     * Returns the server text of that immediate cancel state, which may itself be null, or null
     * when no such state exists.
     */
    public static String extractImmediateCancelError(Order o) {
        final OrderState immediateCancelState = extractImmediateCancelState(o);
        if (immediateCancelState != null) {
            return immediateCancelState.getText();
        }
        return null;
    }
    
    /**
     * Shared formatters: date-time for history entries and loan times, time-only for strategy
     * start/end flags, and date-only in UTC for the validity line. DateFormat instances are not
     * synchronized; getOrderInfoText asserts it runs on the event dispatch thread.
     */
    private static final DateFormat sdf = DateFormat.getDateTimeInstance();
    private static final DateFormat stf = DateFormat.getTimeInstance();
    private static final DateFormat svdf = createUTCDateFormat();
    
    /**
     * Above this many states plus executions, the shortened history keeps half this count at each
     * end and replaces the middle with one count line.
     */
    private static final int SHORTENED_MAX_EVENTS = 16;

    public static enum OrderActionResult {
        OK, UNMODIFIABLE, ERROR
    }

    /**
     * Builds a new date-only format in UTC. getStateValuesText calls this for each expiry it
     * prints instead of using the shared svdf.
     */
    private static DateFormat createUTCDateFormat() {
        DateFormat dateFormat = DateFormat.getDateInstance();
        dateFormat.setTimeZone(Util.getUTCTimeZone());
        return dateFormat;
    }

    /**
     * Sends a change for change.order after checking modifiability on its current snapshot. An
     * unmodifiable order is still let through when the change only deliberately touches activation
     * and the snapshot reports the order as activatable. Returns UNMODIFIABLE when refused and
     * ERROR when TradeNetHandler.changeOrder returns false. Otherwise it returns OK, which only
     * reflects that return value.
     */
    public static OrderActionResult changeOrder(
            OrderChangeParams change,
            OrderCheck orderCheck,
            String clientSource
    ) {
        final OrderSnapshot orderSnapshot = change.order.getSnapshot();
        if (!orderSnapshot.isModifiable()) {
            if (!change.onlyActiveDeliberatelyChanged || !orderSnapshot.isActivatable()) {
                logger.warning("Attempt to change properties of an unmodifiable Order (" + change.order.getID() + ")");
                return OrderActionResult.UNMODIFIABLE;
            }
        }
        if (!TradeNetHandler.changeOrder(orderCheck, clientSource, change)) {
            return OrderActionResult.ERROR;
        }
        return OrderActionResult.OK;
    }

	/**
	 * Order identity; used in log messages, in cancel requests and to match if-done parents.
	 */
	private final Integer id;
    private OrderGroup group;
	/**
	 * Created lazily by getLookup. Until then it stays null, and findTickerForOrder and
	 * isInstrumentExchangeForOrder fall back to ID comparisons.
	 */
	private InstrumentExchangeLookup lookup;
	private Account account;
    private String user;
    private String ifoid; // null means none
    private String externid; // external ID
    private String instrumentID;
	private Exchange exchange;
	private String routeID;
    private String instrumentSymbol;
    private String mspid;
    private int type; // buy/sell
    private String curr;
    private double priceFactor;
    private long created;
    private String comment;
    private String ocoGroup;
    private int ifDoneLeg = IFDONE_LEG_NONE;
	private Integer ifDoneParentID = null;
	/**
	 * Attached later through setIfDoneParent; it stays null until the parent object is known, even
	 * when ifDoneParentID is set.
	 */
	private Order ifDoneParent;
	/**
	 * Copy-on-write: addIfDoneChild builds a new HashSet and swaps the volatile reference. A set
	 * returned by getIfDoneChildren is therefore never changed afterwards by this class.
	 */
	private volatile Set<Order> ifDoneChildOrders = Collections.emptySet();

    /**
     * Bit mask of the ERROR_* kinds already logged for this order; see outputError.
     */
    private int errors;
    /**
     * Quote-request ID cached from the current QRID flag by updateStateCache. It is only
     * overwritten with non-null values, so once seen it sticks. A non-null value makes the order a
     * quote request or, on loan-only exchanges, a loan or loan return.
     */
    private String qrid;

	/**
	 * Replaced as a whole on every state or execution update and volatile so other threads see the
	 * newest one. Methods needing consistent values, such as getOrderInfoText and
	 * BestThread.change, read it once into a local.
	 */
	private volatile OrderSnapshot snapshot;

	public Order(Integer id) {
    	this.id = id;
    }

    @ScriptGettable(id = { "id", "" })
    public Integer getID() {
        return id;
    }

	public OrderGroup getGroup() {
		return group;
	}

    @ScriptGettable
    public Account getAccount() {
        return account;
    }
    
    @ScriptGettable
    public String getUser() {
        return user;
    }
    
    public String getIFOID() {
        return ifoid;
    }

    public String getExternID() {
        return externid;
    }
    
    public String getInstrumentID() {
        return instrumentID;
    }

	public Exchange getExchange() {
        return exchange;
    }

	public String getRouteID() {
		return routeID;
	}

	public String getInstrumentSymbol() {
        return instrumentSymbol;
    }

    /**
     * Joins instrument symbol and exchange symbol with a dot. A null instrument symbol yields the
     * text "null" here, whereas getOrderInfoText falls back to getInstrumentExchangeID.
     */
    public String getSymbol() {
        return instrumentSymbol + '.' + getExchange().getSymbol();
    }

    public String getMSPID() {
        return mspid;
    }

	/**
	 * Returns the MSPID as WKN only when XTPMain.isMSPIDAlwaysWKN() holds, otherwise null.
	 */
	public String getWKN() {
		if (XTPMain.isMSPIDAlwaysWKN()) {
			return mspid;
		}
		return null;
	}
    
    public int getType() {
        return type;
    }

    public String getCurrency() {
        return curr;
    }
    
    public double getPriceFactor() {
        return priceFactor;
    }
    
    public String getOCOGroup() {
        return ocoGroup;
    }

	/** Returns the if-done leg of this order, one of the IFDONE_LEG_* constants. */
	public int getIfDoneLeg() {
		return ifDoneLeg;
	}

	/**
	 * Returns the ID of this order's if-done parent, or null if not available. Note that this may be non-null even
	 * in cases where {@link #getIfDoneParent()} returns null.
	 *
	 * @see #getIfDoneParent()
	 */
	public Integer getIfDoneParentID() {
		return ifDoneParentID;
	}

	/**
	 * Returns the parent order of this if-done order, or null if there is none or it is not known.
	 */
	public Order getIfDoneParent() {
		return ifDoneParent;
	}

	/**
	 * Returns the set of known if-done child orders of this order. This may be empty.
	 */
	public Set<Order> getIfDoneChildren() {
		return ifDoneChildOrders;
	}
    
    public long getCreated() {
        return created;
    }

	public String getComment() {
		return comment;
	}
    
    public OrderSnapshot getSnapshot() {
        return snapshot;
    }
    
    public String getCurrentRestrictions() {
    	return getSnapshot().getRestrictions(false);
    }
    
    public String getRestrictions(OrderState[] states, int stateNum, boolean allowRequested) {
        return getFlag(FLAG_RESTRICT, states, stateNum, allowRequested);
    }

    /**
     * Visible size from the RES flag, 0 when absent; a positive value makes the state texts
     * describe the order as an iceberg.
     */
    public int getVisibleSize(OrderState[] states, int stateNum, boolean allowRequested) {
        return getFlagAsInt(FLAG_RESSIZE, 0, states, stateNum, allowRequested);
    }

    public String getQRID() {
        return qrid;
    }
    
    public String getPhase(OrderState[] states, int stateNum, boolean allowRequested) {
        return getFlag(FLAG_PHASE, states, stateNum, allowRequested);
    }

    public int getMinBeatSize(OrderState[] states, int stateNum, boolean allowRequested) {
        return getFlagAsInt(FLAG_MINBEATSIZE, 0, states, stateNum, allowRequested);
    }

    public OrderState[] getStates() {
    	return getSnapshot().getStates();
    }

    public OrderExec[] getExecs() {
    	return getSnapshot().getExecs();
    }

    /**
     * Tests whether the lifetime [created, end] overlaps the window [start, end]. The snapshot end
     * time is raised to at least the creation time. Example: created 100, snapshot end 50 and
     * window 90 to 120 give an end of 100 >= 90, so the result is true.
     */
    public boolean isActiveInRange(long start, long end) {
        if (created > end) return false;

        final long endTime = Math.max(created, getSnapshot().getEndTime(false));
        return endTime >= start;
    }

    public boolean isTerminated() {
        return getCurrentSimplifiedStatus().isTerminal();
    }

    @ScriptGettable
    public int getExecutedSize() {
        return getSnapshot().getExecutedSize();
    }
    
    public boolean hasExecutions() {
        return getSnapshot().hasExecutions();
    }

    public int getCurrentOpenSize() {
        return getSnapshot().getOpenSize(false);
    }

    public int getCurrentOpenSize(boolean allowRequested) {
        return getSnapshot().getOpenSize(allowRequested);
    }

	public String getCreateFlag(String key) {
		return getSnapshot().getCreateFlag(key);
    }

    /**
     * Scans from stateNum toward older states (higher indices) and returns the value of the first
     * state carrying the key. With allowRequested false, only states with confirmed changed values
     * count, so pending change requests are ignored. Returns def when nothing qualifies or
     * stateNum is at or past the end. Any state passing hasFlag is cast to OrderStateWithValues.
     */
    public int getFlagAsInt(String key, int def, OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(key)) {
                return ((OrderStateWithValues)state).getIntFlag(key, def);
            }
        }
        return def;
    }

    /**
     * Same scan as getFlagAsInt, converting the value with getDoubleFlag.
     */
    public double getFlagAsDouble(String key, double def, OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(key)) {
                return ((OrderStateWithValues)state).getDoubleFlag(key, def);
            }
        }
        return def;
    }

    /**
     * Same scan, converting the value with getBooleanFlag.
     */
    public boolean getFlagAsBoolean(String key, boolean def, OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(key)) {
                return ((OrderStateWithValues)state).getBooleanFlag(key, def);
            }
        }
        return def;
    }

    /**
     * Same scan returning the raw string, or null when no qualifying state has the key. Example:
     * states [request carrying RES=200, confirmed state carrying RES=100], stateNum 0. With
     * allowRequested false the request is skipped and "100" is returned; with allowRequested true
     * the result is "200".
     */
    public String getFlag(String key, OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(key)) {
                return ((OrderStateWithValues)state).getFlag(key);
            }
        }
        return null;
    }
    
    public String getCurrentFlag(String key) {
        return getSnapshot().getFlag(key, false);
    }

    public String getCurrentFlag(String key, boolean allowRequested) {
        return getSnapshot().getFlag(key, allowRequested);
    }

    /**
     * Same scan over states carrying STOPMODE. A state whose mode reads as INVALID_STOPMODE is
     * logged and skipped, so an older valid mode can still apply. With nothing usable the result
     * is STOPMODE_STOP.
     */
    public int getStopMode(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(FLAG_STOPMODE)) {
                final int stopMode = ((OrderStateWithValues)state).getStopMode();
                if (stopMode != Order.INVALID_STOPMODE) {
                    return stopMode;
                } else {
                    logger.warning("Order " + id + " has an invalid stopMode in state " + i);
                }
            }
        }
        return STOPMODE_STOP;
    }

    public int getStopMode() {
        return getSnapshot().getStopMode(false);
    }
    
    /**
     * True only for a trailing stop whose TSTOP_PERC flag is set; the state texts then print
     * limit2 with the percent format.
     */
    public boolean isStopOffsetInPercent(OrderState[] states, int stateNum, boolean allowRequested) {
        if (getStopMode(states, stateNum, allowRequested) != Order.STOPMODE_TRAILING_STOP) {
            return false;
        }
        return getFlagAsBoolean(Order.FLAG_TSTOP_PERC, false, states, stateNum, allowRequested);
    }
    
    /**
     * Like getStopMode for the OPENCLOSE flag: invalid values are logged and skipped, and the
     * default is OPENINGCLOSING_AUTO.
     */
    public int getOpeningClosing(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlag(FLAG_OPENCLOSE)) {
                final int openingClosing = ((OrderStateWithValues)state).getOpeningClosing();
                if (openingClosing != Order.INVALID_OPENINGCLOSING) {
                    return openingClosing;
                } else {
                    logger.warning("Order " + id + " has an invalid openingClosing in state " + i);
                }
            }
        }
        return OPENINGCLOSING_AUTO;
    }
    
    /**
     * Uses NaN as the default so that a missing flag comes back as null rather than as a number.
     */
    public Double getPrimarySize(OrderState[] states, int stateNum, boolean allowRequested) {
        final double primarySize = getFlagAsDouble(Order.FLAG_QUOTE_REQUEST_FX_PRIMARY_SIZE, Double.NaN, states, stateNum, allowRequested);
        if (Double.isNaN(primarySize)) {
            return null;
        }
        return primarySize;
    }
    
    public Double getSecondarySize(OrderState[] states, int stateNum, boolean allowRequested) {
        final double secondarySize = getFlagAsDouble(Order.FLAG_QUOTE_REQUEST_FX_SECONDARY_SIZE, Double.NaN, states, stateNum, allowRequested);
        if (Double.isNaN(secondarySize)) {
            return null;
        }
        return secondarySize;
    }

    /**
     * The newest qualifying state that carries a size wins; INVALID_SIZE (0) when none does.
     */
    public int getSize(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasSize()) {
                return ((OrderStateWithValues)state).getSize();
            }
        }
        return INVALID_SIZE;
    }
    
    @ScriptGettable(id = "size")
    public int getCurrentSize() {
        return getSnapshot().getSize(false);
    }

    /**
     * Returns the newest qualifying activation. When none exists it logs once per order under
     * ERROR_ACTIVATION and assumes active (true).
     */
    public boolean getActivation(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasActivation()) {
                return ((OrderStateWithValues)state).getActivation();
            }
        }
        outputError(ERROR_ACTIVATION, "No state found with activation set for order " + id + "!");
        return true;
    }
    
    public boolean getCurrentActivation() {
        return getSnapshot().getActivation(false);
    }
    
    public double getCurrentWorstExecutablePrice() {
        return getSnapshot().getWorstExecutablePrice(false);
    }

    /**
     * Returns the newest qualifying limit. When none is found it logs once under ERROR_LIMIT and
     * returns 0.0, which the texts show as market.
     */
    public double getLimit(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
	if ((allowRequested || state.hasChangedValues()) && state.hasLimitPrice()) {
			return ((OrderStateWithValues)state).getLimitPrice();
                    }
            }
	outputError(ERROR_LIMIT, "Order.getLimit(" + stateNum + "): No state found with limit set for order " + id + "!");
        return 0.0;
    }

    @ScriptGettable(id = "limit")
    public double getCurrentLimit() {
        return getSnapshot().getLimit(false);
    }

    /**
     * For a trailing stop, limit2 holds the offset, so the stop level comes from the TSTOP_STOP
     * flag (0.0 if missing). Every other mode returns limit2 directly, which is negative infinity
     * when absent.
     */
    public double getStopPrice(OrderState[] states, int stateNum, boolean allowRequested) {
        if (getStopMode(states, stateNum, allowRequested) == STOPMODE_TRAILING_STOP) {
            return getFlagAsDouble(FLAG_TSTOP_STOP, 0.0, states, stateNum, allowRequested);
        } else {
            return getLimit2(states, stateNum, allowRequested);
        }
    }

    /**
     * Trailing stops return limit2 as the offset; every other mode has no offset and returns 0.0.
     */
    public double getStopOffset(OrderState[] states, int stateNum, boolean allowRequested) {
        if (getStopMode(states, stateNum, allowRequested) == STOPMODE_TRAILING_STOP) {
            return getLimit2(states, stateNum, allowRequested);
        } else {
            return 0.0;
        }
    }

    /**
     * Newest qualifying second limit, or negative infinity when none exists; unlike getLimit, this
     * logs nothing.
     */
    public double getLimit2(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasLimitPrice2()) {
                return ((OrderStateWithValues) state).getLimitPrice2();
            }
        }
        return Double.NEGATIVE_INFINITY;
    }
    
    public double getCurrentLimit2() {
	return getSnapshot().getLimit2(false);
    }

    /**
     * Only a plain stop has a stop limit; every other mode returns 0.0, and a plain stop returns
     * the second limit.
     */
    public double getStopLimit(OrderState[] states, int stateNum, boolean allowRequested) {
        if (getStopMode(states, stateNum, allowRequested) != STOPMODE_STOP) {
            return 0.0;
        }
        return getLimit2(states, 0, allowRequested);
    }

    public double getCurrentStopLimit() {
        return getSnapshot().getStopLimit(false);
    }

    /**
     * Returns the INVALID_EXPIRY instance itself when no qualifying state has an expiry, so
     * callers can test with ==.
     */
    public OrderExpiry getExpiry(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasExpiry()) {
                return ((OrderStateWithValues)state).getExpiry();
            }
        }
        return INVALID_EXPIRY;
    }
    
    /**
     * Logs text only the first time a given error bit is raised for this order; later calls with
     * the same bit are silent.
     */
    public void outputError(int flag, String text) {
        if ((errors & flag) == 0) {
            errors |= flag;
            logger.warning(text);
        }
    }

    public long getCurrentExpiryDateAsLong() {
        return getSnapshot().getExpiryDateAsLong(false);
    }
    
    public Date getCurrentExpiryDate() {
        return getSnapshot().getExpiryDate(false);
    }

    /**
     * Returns the newest qualifying state whose flag map is present, or null. Flags come from that
     * single state as a whole and are not merged across states.
     */
    public OrderStateWithValues getLatestStateWithFlags(OrderState[] states, int stateNum, boolean allowRequested) {
        for (int i = stateNum; i < states.length; i++) {
            final OrderState state = states[i];
            if ((allowRequested || state.hasChangedValues()) && state.hasFlags()) {
                return (OrderStateWithValues)state;
            }
        }
        return null;
    }

    /**
     * Returns that state's flag map, or the INVALID_FLAGS sentinel when none exists; compare the
     * result with == before calling any Map method on it.
     */
    public Map<String, String> getFlags(OrderState[] states, int stateNum, boolean allowRequested) {
        final OrderStateWithValues latestStateWithFlags = getLatestStateWithFlags(states, stateNum, allowRequested);
        if (latestStateWithFlags != null) {
            return latestStateWithFlags.getFlags();
        }
        return INVALID_FLAGS;
    }

    public Map<String, String> getCurrentFlags() {
        return getSnapshot().getFlags(false);
    }

	public String getExpiryDateText(OrderExpiry expiry) {
		return OrderText.getExpiryDateText(exchange, created, expiry, isQuoteRequest(), false);
	}

	/**
	 * Appends txt after the localized separator, creating the builder on first use. Callers must
	 * store the return value, because the first call replaces a null.
	 */
	private StringBuilder appendChange(StringBuilder buf, String txt) {
		if (buf == null) {
			buf = new StringBuilder();
		} else {
			buf.append(Messages.getString("Order.stateValueListSeparator")); //$NON-NLS-1$
		}
		buf.append(txt);
		return buf;
	}

	/**
	 * Describes the values one state sets or requests as a localized, separator-joined list.
	 * Returns null when the state has neither changed nor change-request values, or when no
	 * section produces text. Request values use "transitional" wording, CREATE-REQ uses "created"
	 * wording and other confirmed states use "changed" wording. Sections run in a fixed order:
	 * size, activation, limit, second limit, expiry, flags.
	 */
	public String getStateValuesText(OrderState[] states, int stateNum) {
		StringBuilder buf = null;
		boolean transitional = states[stateNum].hasChangeRequestValues();
		if (transitional || states[stateNum].hasChangedValues()) {
			final OrderStateWithValues state = (OrderStateWithValues)states[stateNum];
			final boolean created = CREATE_REQ_STATE == state.state;
			NumberFormat sizeFormat = null;
			Map<String, Object> formatVars = new HashMap<String, Object>();
			if (state.hasSize()) {
				sizeFormat = Util.createSizeFormat();
                // At creation the size is signed by side. For FX quote requests, TCCY 1 shows the
                // first currency code; TCCY 2 shows the second and also inverts the sign, so a buy
                // quoted in the second currency appears negative. Any other TCCY, or an unparsable
                // FX instrument ID, shows no currency.
                if (created) {
                	boolean positive = type == TYPE_BUY;
                	String currency = null;
                	if (isFXQuoteRequest()) {
                		final FXInstrumentInfo.ParsedFXInstrumentID fxInstrumentID = FXInstrumentInfo.parseFXInstrumentID(instrumentID);
                		if (fxInstrumentID != null) {
                			final int tccy = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_FX_TCCY, 0);
                			if (tccy == 1) {
                				currency = fxInstrumentID.ccy1Code;
                			} else if (tccy == 2) {
								positive = !positive;
                				currency = fxInstrumentID.ccy2Code;
                			}
                		}
                	}
					formatVars.put("sign", positive ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator")); //$NON-NLS-1$ //$NON-NLS-2$
                    formatVars.put("size", sizeFormat.format(state.getSize())); //$NON-NLS-1$
                    formatVars.put("currency", currency != null ? MessageFormat.format(Messages.getString("Order.stateSizeCurrencyFormat"), new Object[] { currency }) : ""); //$NON-NLS-1$
                    // A visible size above 0 adds the iceberg part to the creation text.
                    final int visibleSize = state.getIntFlag(Order.FLAG_RESSIZE, 0);
                    if (visibleSize > 0) {
                        formatVars.put("visibleSize", MessageFormat.format(Messages.getString("Order.stateVisibleSizeFormat"), new Object[] { sizeFormat.format(visibleSize) })); //$NON-NLS-1$
                    } else {
                        formatVars.put("visibleSize", ""); //$NON-NLS-1$
                    }
                    buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateCreatedSizeFormat"), formatVars)); //$NON-NLS-1$
				} else {
					formatVars.put("sign", type == TYPE_BUY ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator")); //$NON-NLS-1$ //$NON-NLS-2$
                    formatVars.put("size", sizeFormat.format(state.getSize())); //$NON-NLS-1$
					buf = appendChange(buf, MessageFormat.format(transitional ? Messages.getString("Order.stateTransitionalSizeFormat") : Messages.getString("Order.stateChangedSizeFormat"), formatVars)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
                // formatVars is reused by later sections, so it is cleared after each one to keep
                // stale keys out of the next MessageFormat call.
                formatVars.clear();
			}
            // Activation wording follows the same created, transitional and changed split.
            if (state.hasActivation()) {
         		if (created) {
					buf = appendChange(buf, state.getActivation().booleanValue() ? Messages.getString("Order.stateCreatedActiveText") : Messages.getString("Order.stateCreatedInactiveText")); //$NON-NLS-1$ //$NON-NLS-2$
         		} else if (transitional) {
					buf = appendChange(buf, state.getActivation().booleanValue() ? Messages.getString("Order.stateTransitionalActivateText") : Messages.getString("Order.stateTransitionalDeactivateText")); //$NON-NLS-1$ //$NON-NLS-2$
         		} else {
					buf = appendChange(buf, state.getActivation().booleanValue() ? Messages.getString("Order.stateChangedActivatedText") : Messages.getString("Order.stateChangedDeactivatedText")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            NumberFormat priceFormat = null;
            if (state.hasLimitPrice()) {
				priceFormat = Util.createPriceFormat();
                // A creation with limit 0.0 adds nothing, while a later change to 0.0 is spelled
                // out with the market text.
                if (created) {
                    if (state.getLimitPrice() != 0.0) {
                        buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateCreatedLimitFormat"), new Object[] { priceFormat.format(state.getLimitPrice()) })); //$NON-NLS-1$
                    }
                } else {
					String priceStr = (state.getLimitPrice() == 0.0) ? Messages.getString("Order.marketPriceValue") : priceFormat.format(state.getLimitPrice()); //$NON-NLS-1$
					buf = appendChange(buf, MessageFormat.format(transitional ? Messages.getString("Order.stateTransitionalLimitFormat") : Messages.getString("Order.stateChangedLimitFormat"), new Object[] { priceStr })); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // Runs when the state sets limit2, or when its TSTOP_PERC flag differs from the value
            // confirmed as of this state. A switch between percent and absolute trailing offsets
            // is thus reported even without a new limit2.
            if (state.hasLimitPrice2() || (state.hasFlags() && state.getBooleanFlag(Order.FLAG_TSTOP_PERC, false) != isStopOffsetInPercent(states, stateNum, false))) {
                final int stopMode = getStopMode(states, stateNum, false);
				String stopModeLabel;
	            switch (stopMode) {
	                case Order.STOPMODE_DISCRETIONARY:
						stopModeLabel = Messages.getString("Order.discretionaryLimitStopModeLabel"); //$NON-NLS-1$
	                    break;
	                case Order.STOPMODE_TRAILING_STOP:
						stopModeLabel = Messages.getString("Order.trailingOffsetStopModeLabel"); //$NON-NLS-1$
	                    break;
	                case Order.STOPMODE_DYNABEAT:
						stopModeLabel = Messages.getString("Order.dynabeatRangeStopModeLabel"); //$NON-NLS-1$
	                    break;
					default:
						stopModeLabel = Messages.getString("Order.stopLimitStopModeLabel"); //$NON-NLS-1$
						break;
				}
	            formatVars.put("stopMode", stopModeLabel); //$NON-NLS-1$
                // Without limit2 in this state, the confirmed value as of this state is used. The
                // percent flag likewise falls back to the confirmed one when the state has no
                // flags.
                final double limitPrice2 = state.hasLimitPrice2() ? state.getLimitPrice2() : getLimit2(states, stateNum, false);
                final boolean stopOffsetInPercent = state.hasFlags() ? state.getBooleanFlag(Order.FLAG_TSTOP_PERC, false)
                        : isStopOffsetInPercent(states, stateNum, false);
				String formatStr;
				// A nonzero limit2 is shown with its stop-mode label. Zero shows nothing at
				// creation and is reported as removing the second limit afterwards.
				if (limitPrice2 != 0.0) {
					if (priceFormat == null) priceFormat = Util.createPriceFormat();
					String priceStr = priceFormat.format(limitPrice2);
                    formatVars.put("limitPrice2", stopOffsetInPercent ? MessageFormat.format(Messages.getString("Order.limitPrice2PercentFormat"), new Object[] { priceStr }) : priceStr); //$NON-NLS-1$ //$NON-NLS-2$
                    if (created) {
						formatStr = Messages.getString("Order.stateCreatedLimitPrice2Format"); //$NON-NLS-1$
                    } else if (transitional) {
                        formatStr = Messages.getString("Order.stateTransitionalLimitPrice2Format"); //$NON-NLS-1$
                    } else {
                        formatStr = Messages.getString("Order.stateChangedLimitPrice2Format"); //$NON-NLS-1$
                    }
                } else {
					if (created) {
						formatStr = null;
					} else if (transitional) {
                        formatStr = Messages.getString("Order.stateTransitionalRemoveLimitPrice2Format"); //$NON-NLS-1$
                    } else {
                        formatStr = Messages.getString("Order.stateChangedRemovedLimitPrice2Format"); //$NON-NLS-1$
                    }
                }
		        if (formatStr != null) {
		            buf = appendChange(buf, MessageFormat.format(formatStr, formatVars));
		        }
                formatVars.clear();
            }
            // Expiry text is skipped for loans and loan returns. The day test compares the state's
            // change time with the expiry directly in a clone of the exchange calendar, without
            // the UTC conversion isGFD does. A same-day result prints GFD wording with no date.
            if (state.hasExpiry() && !isLoanOrReturn()) {
				String formatStr;
				final Calendar exchangeCalendar = exchange.getCalendar();
				final boolean gfd = exchangeCalendar == null ?
							false : Util.sameDay(state.changed, state.getExpiryDate(), (Calendar)exchangeCalendar.clone());
                if (created) {
					formatStr = gfd ? Messages.getString("Order.stateCreatedGFDText") : Messages.getString("Order.stateCreatedExpiryFormat"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (transitional) {
					formatStr = gfd ? Messages.getString("Order.stateTransitionalToGFDText") : Messages.getString("Order.stateTransitionalExpiryFormat"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
					formatStr = gfd ? Messages.getString("Order.stateChangedToGFDText") : Messages.getString("Order.stateChangedExpiryFormat"); //$NON-NLS-1$ //$NON-NLS-2$
                }
				buf = appendChange(buf,
									gfd ? formatStr : MessageFormat.format(formatStr,
                                                            new Object[] {
                                                                createUTCDateFormat().format(new Date(state.getExpiryDate())) }));
            }
            if (state.hasFlags()) {
				// Loans and loan returns render their own flags; the -1 and 0 defaults suppress
				// missing parts. A return's size is printed negated, so QBIDSIZE 500 appears as
				// -500.
				if (isLoanOrReturn()) {
					// The offer text appears only on an ACTIVE state carrying the TIMEOUT flag.
					if (state.state == ACTIVE_STATE && state.hasFlag(Order.FLAG_LOAN_TIMEOUT)) {
						buf = appendChange(buf, Messages.getString("Order.stateFlagOfferText")); //$NON-NLS-1$
					}
					if (priceFormat == null) priceFormat = Util.createPriceFormat();
					if (sizeFormat == null) sizeFormat = Util.createSizeFormat();
					if (isLoan()) {
						final int size = state.getIntFlag(Order.FLAG_LOAN_SIZE, -1);
						if (size != -1) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagLoanSizeFormat"), new Object[] { sizeFormat.format(size) })); //$NON-NLS-1$
						}
						final double price = state.getDoubleFlag(Order.FLAG_LOAN_PRICE, -1.0);
						if (price >= 0.0) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagLoanPriceFormat"), new Object[] { priceFormat.format(price) })); //$NON-NLS-1$
						}
						final double interestRate = state.getDoubleFlag(Order.FLAG_LOAN_INTEREST_RATE, -1.0);
						if (interestRate >= 0.0) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagLoanRateFormat"), new Object[] { priceFormat.format(interestRate) })); //$NON-NLS-1$
						}
						final double minimumFee = state.getDoubleFlag(Order.FLAG_LOAN_MINIMUM_FEE, -1.0);
						if (minimumFee >= 0.0) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagLoanMinFeeFormat"), new Object[] { priceFormat.format(minimumFee) })); //$NON-NLS-1$
						}
						final long startTimeMillis = state.getLongFlag(Order.FLAG_LOAN_START_TIME, 0);
						if (startTimeMillis > 0) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagLoanStartFormat"), new Object[] { sdf.format(new Date(startTimeMillis)) })); //$NON-NLS-1$
						}
					} else {
						if (created) {
							final String loanOID = state.getFlag(Order.FLAG_LOAN_RETURN_LOANOID);
							if (loanOID != null) {
								buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagReturnLoanFormat"), new Object[] { loanOID })); //$NON-NLS-1$
							}
						}
						final int size = state.getIntFlag(Order.FLAG_LOAN_RETURN_SIZE, -1);
						if (size >= 0) {
							buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagReturnSizeFormat"), new Object[] { sizeFormat.format(-size) })); //$NON-NLS-1$
						}
					}
					final long endTimeMillis = state.getLongFlag(Order.FLAG_LOAN_RETURN_TIME, 0);
					if (endTimeMillis > 0) {
						buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagReturnEndFormat"), new Object[] { sdf.format(new Date(endTimeMillis)) })); //$NON-NLS-1$
					}
					final int timeout = state.getIntFlag(Order.FLAG_LOAN_TIMEOUT, 0);
					if (timeout > 0) {
						buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagReturnTimeoutFormat"), new Object[] { timeout })); //$NON-NLS-1$
					}
				}
                // If-done profit and stop offsets are shown unless 0.0. A relative profit is
                // signed positive for a buy, a relative stop positive for a sell, and absolute
                // values carry no sign.
                if (state.hasFlag(Order.FLAG_IFDONE_PROFIT)) {
                    final double value = state.getDoubleFlag(Order.FLAG_IFDONE_PROFIT, 0.0);
                    if (value != 0.0) {
                        final boolean isAbs = (state.getIntFlag(Order.FLAG_IFDONE_PROFIT_ABS, 0) != 0);
                        if (priceFormat == null) priceFormat = Util.createPriceFormat();
						buf = appendChange(buf,
											MessageFormat.format(Messages.getString("Order.stateFlagIfDoneProfitFormat"), new Object[] {
                                                                                    (isAbs ? "" : (type == TYPE_BUY ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator"))),
                                                                                    priceFormat.format(value) })); //$NON-NLS-1$
                    }
                }
                if (state.hasFlag(Order.FLAG_IFDONE_STOP)) {
                    final double value = state.getDoubleFlag(Order.FLAG_IFDONE_STOP, 0.0);
                    if (value != 0.0) {
                        final boolean isAbs = (state.getIntFlag(Order.FLAG_IFDONE_STOP_ABS, 0) != 0);
                        if (priceFormat == null) priceFormat = Util.createPriceFormat();
						buf = appendChange(buf,
											MessageFormat.format(Messages.getString("Order.stateFlagIfDoneStopFormat"), new Object[] {
                                                                                    (isAbs ? "" : (type == TYPE_SELL ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator"))),
                                                                                    priceFormat.format(value) })); //$NON-NLS-1$
                    }
                }
				// Quote details are shown only on ACTIVE states of quote requests. FX requests
				// show all-in bid and ask with sizes, optional spot rates and settlement; other
				// requests show bid and ask price and size when either price flag exists. Missing
				// values (read as -1) print as the unknown texts.
				if (isQuoteRequest() && state.state == ACTIVE_STATE) {
            		if (isFXQuoteRequest()) {
                        final FXInstrumentInfo.ParsedFXInstrumentID fxInstrumentID =
                                FXInstrumentInfo.parseFXInstrumentID(instrumentID);
						final int bidSize = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_BID_SIZE, -1);
						final double bidSpot = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_FX_BID_SPOT, -1.0);
						final double bidAllIn = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_BID, -1.0);
						final int askSize = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_ASK_SIZE, -1);
						final double askSpot = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_FX_ASK_SPOT, -1.0);
						final double askAllIn = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_ASK, -1.0);
						// TCCY defaults to 1 here, whereas the creation size text defaults it to 0
						// and then shows no currency.
						final int tccy = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_FX_TCCY, 1);
                		final String settle = state.getFlag(Order.FLAG_QUOTE_REQUEST_FX_SETTLE);
                		final String quoteSizeCurrency;
                		if (fxInstrumentID == null || tccy != 1 && tccy != 2) {
                			quoteSizeCurrency = null;
                		} else {
                			quoteSizeCurrency = tccy == 1 ? fxInstrumentID.ccy1Code : fxInstrumentID.ccy2Code;
                		}
						if (sizeFormat == null) sizeFormat = Util.createSizeFormat();
						if (priceFormat == null) priceFormat = Util.createPriceFormat();
                        formatVars.put("bidAllIn", bidAllIn <= 0.0 ? Messages.getString("Order.unknownPriceText") : priceFormat.format(bidAllIn)); //$NON-NLS-1$
						if (bidSize < 0) {
                            formatVars.put("bidSize", Messages.getString("Order.unknownSizeText")); //$NON-NLS-1$ //$NON-NLS-3$
                            formatVars.put("bidCurrency", ""); //$NON-NLS-1$ //$NON-NLS-3$
						} else {
                            formatVars.put("bidSize", sizeFormat.format(bidSize)); //$NON-NLS-1$
                            formatVars.put("bidCurrency", quoteSizeCurrency != null ?
                                    MessageFormat.format(Messages.getString("Order.quoteSizeCurrencyFormat"), new Object[] { quoteSizeCurrency }) : ""); //$NON-NLS-1$
                        }
                        formatVars.put("askAllIn", askAllIn <= 0.0 ? Messages.getString("Order.unknownPriceText") : priceFormat.format(askAllIn)); //$NON-NLS-1$
                        if (askSize < 0) {
                            formatVars.put("askSize", Messages.getString("Order.unknownSizeText")); //$NON-NLS-1$ //$NON-NLS-3$
                            formatVars.put("askCurrency", ""); //$NON-NLS-1$ //$NON-NLS-3$
                        } else {
                            formatVars.put("askSize", sizeFormat.format(askSize)); //$NON-NLS-1$
                            formatVars.put("askCurrency", quoteSizeCurrency != null ?
                                    MessageFormat.format(Messages.getString("Order.quoteSizeCurrencyFormat"), new Object[] { quoteSizeCurrency }) : ""); //$NON-NLS-1$
                        }
                        buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagFXQuoteRequestFormat"), formatVars)); //$NON-NLS-1$ //$NON-NLS-2$
                        formatVars.clear();
                        // The spot line is added only when at least one spot rate is positive.
                        if (bidSpot > 0.0 || askSpot > 0.0) {
                            formatVars.put("bidSpot", bidSpot > 0.0 ? priceFormat.format(bidSpot) : Messages.getString("Order.unknownPriceText")); //$NON-NLS-1$
                            formatVars.put("askSpot", askSpot > 0.0 ? priceFormat.format(askSpot) : Messages.getString("Order.unknownPriceText")); //$NON-NLS-1$
	                        buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagFXQuoteRequestSpotFormat"), formatVars)); //$NON-NLS-1$ //$NON-NLS-2$
	                        formatVars.clear();
                		}
                		if (settle != null) {
	                        // SETTLE is parsed as a yyyyMMdd string and reformatted as a date.
	                        buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagFXQuoteRequestSettleFormat"), new Object[] { Util.formatDate(Util.parseYYYYMMDD(settle)) })); //$NON-NLS-1$
	                    }
            		} else {
						if (state.hasFlag(Order.FLAG_QUOTE_REQUEST_ASK) || state.hasFlag(Order.FLAG_QUOTE_REQUEST_BID)) {
	                        final int askSize = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_ASK_SIZE, -1);
	                        final double askPrice = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_ASK, -1.0);
	                        final int bidSize = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_BID_SIZE, -1);
	                        final double bidPrice = state.getDoubleFlag(Order.FLAG_QUOTE_REQUEST_BID, -1.0);
		                    if (sizeFormat == null) sizeFormat = Util.createSizeFormat();
	                        if (priceFormat == null) priceFormat = Util.createPriceFormat();
							formatVars.put("bidPrice", bidPrice < 0.0 ? Messages.getString("Order.unknownPriceText") : priceFormat.format(bidPrice)); //$NON-NLS-1$
		                    formatVars.put("bidSize", bidSize < 0 ? Messages.getString("Order.unknownSizeText") : sizeFormat.format(bidSize)); //$NON-NLS-1$ //$NON-NLS-2$
		                    formatVars.put("askPrice", askPrice < 0.0 ? Messages.getString("Order.unknownPriceText") : priceFormat.format(askPrice)); //$NON-NLS-1$
		                    formatVars.put("askSize", askSize < 0 ? Messages.getString("Order.unknownSizeText") : sizeFormat.format(askSize)); //$NON-NLS-1$ //$NON-NLS-2$
		                    buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagQuoteRequestFormat"), formatVars)); //$NON-NLS-1$
	                        formatVars.clear();
						}
					}
					// Timeout and quoting party apply to FX and other quote requests alike; a
					// timeout of 0 is still shown, while -1 means absent.
					final int timeout = state.getIntFlag(Order.FLAG_QUOTE_REQUEST_TIMEOUT, -1);
					final String from = state.getFlag(Order.FLAG_QUOTE_REQUEST_FROM);
					if (timeout >= 0) {
						buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagQuoteRequestTimeoutFormat"), new Object[] { timeout })); //$NON-NLS-1$
					}
					if (from != null && from.length() > 0) {
						buf = appendChange(buf, MessageFormat.format(Messages.getString("Order.stateFlagQuoteRequestFromFormat"), new Object[] { from })); //$NON-NLS-1$
					}
    			}
				// For a derived if-done profit or stop leg, all text collected so far is replaced
				// by one leg description. It uses the size, the leg's limit (limit for profit,
				// limit2 for stop) and the parent flag value.
				if (state.hasFlag(Order.FLAG_IFDONE_PARENT)) {
					final String leg = state.getFlag(Order.FLAG_IFDONE_LEG);
					if (Order.FLAG_IFDONE_LEG_PROFIT.equals(leg) || Order.FLAG_IFDONE_LEG_STOP.equals(leg)) {
						final String formatStr;
						final double limit;
						if (Order.FLAG_IFDONE_LEG_PROFIT.equals(leg)) {
							formatStr = Messages.getString("Order.stateFlagIfDoneProfitPartFormat");
							limit = state.getLimitPrice();
						} else {
							formatStr = Messages.getString("Order.stateFlagIfDoneStopPartFormat");
							limit = state.getLimitPrice2();
						}
						if (sizeFormat == null) sizeFormat = Util.createSizeFormat();
						if (priceFormat == null) priceFormat = Util.createPriceFormat();
                        formatVars.put("type", type == TYPE_BUY ? Messages.getString("Order.positiveSizeIndicator") : Messages.getString("Order.negativeSizeIndicator")); //$NON-NLS-1$
                        formatVars.put("size", sizeFormat.format(state.getSize())); //$NON-NLS-1$
                        formatVars.put("limit", priceFormat.format(limit)); //$NON-NLS-1$
                        formatVars.put("flag", state.getFlag(Order.FLAG_IFDONE_PARENT)); //$NON-NLS-1$
						buf = new StringBuilder(MessageFormat.format(formatStr, formatVars));
						formatVars.clear();
					}
				}
				// Lists every flag not rendered above and not internal: display prices, if-done
				// settings, request IDs, stop mode and percent, open/close, the loan or quote keys
				// handled above and the leg marker. The first listed flag opens the list with
				// created, transitional or changed wording.
				boolean first = true;
				flagLoop:
				for (Object key : state.getFlags().keySet()) {
	                if (!Order.FLAG_DISPLAYED_PRICE.equals(key) &&
						!Order.FLAG_DISPLAYED_PRICE_CURRENCY.equals(key) &&
	                    !Order.FLAG_IFDONE_PROFIT_ABS.equals(key) &&
	                    !Order.FLAG_IFDONE_STOP_ABS.equals(key) &&
	                    !Order.FLAG_IFDONE_STOP.equals(key) &&
	                    !Order.FLAG_IFDONE_PROFIT.equals(key) &&
						!Order.FLAG_TBMXC_CREATE_RID.equals(key) &&
						!Order.FLAG_TBMXC_CHANGE_RID.equals(key) &&
	                    !Order.FLAG_STOPMODE.equals(key) &&
	                    !Order.FLAG_TSTOP_PERC.equals(key) &&
	                    !Order.FLAG_OPENCLOSE.equals(key) &&
						!(isLoanOrReturn() &&
							(Order.FLAG_QRID.equals(key) ||
							Order.FLAG_LOAN_TIMEOUT.equals(key) ||
							Order.FLAG_LOAN_SETTLED.equals(key) ||
							Order.FLAG_LOAN_RETURN_TIME.equals(key) ||
							(isLoan() ?
								(Order.FLAG_LOAN_INTEREST_RATE.equals(key) ||
								Order.FLAG_LOAN_MINIMUM_FEE.equals(key) ||
								Order.FLAG_LOAN_START_TIME.equals(key) ||
								Order.FLAG_LOAN_SIZE.equals(key) ||
								Order.FLAG_LOAN_PRICE.equals(key)) :
								(Order.FLAG_LOAN_RETURN_LOANOID.equals(key) ||
									Order.FLAG_LOAN_RETURN_LOANID.equals(key) ||
									Order.FLAG_LOAN_RETURN_SIZE.equals(key) ||
									Order.FLAG_LOAN_RETURN_PARTIAL.equals(key) ||
									Order.FLAG_LOAN_INTEREST_RATE.equals(key) ||
									Order.FLAG_LOAN_MINIMUM_FEE.equals(key) ||
									Order.FLAG_LOAN_START_TIME.equals(key) ||
									Order.FLAG_QUOTE_REQUEST_BID.equals(key)
								)
							))
	                    ) && !(isQuoteRequest() && (Order.FLAG_QUOTE_REQUEST_ASK.equals(key) ||
							Order.FLAG_QUOTE_REQUEST_BID.equals(key) ||
							Order.FLAG_QRID.equals(key) ||
							Order.FLAG_QUOTE_REQUEST_TIMEOUT.equals(key) ||
							Order.FLAG_QUOTE_REQUEST_FROM.equals(key) ||
							Order.FLAG_QUOTE_REQUEST_BID_SIZE.equals(key) ||
							Order.FLAG_QUOTE_REQUEST_ASK_SIZE.equals(key) ||
							(hasDualSize() && (
								Order.FLAG_QUOTE_REQUEST_FX_ASK_SPOT.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_BID_SPOT.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_ASK_FWD.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_BID_FWD.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_SETTLE.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_TCCY.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_PRIMARY_SIZE.equals(key) ||
								Order.FLAG_QUOTE_REQUEST_FX_SECONDARY_SIZE.equals(key)
							))
						)) && !Order.FLAG_IFDONE_LEG.equals(key)
					) {
        				if (first) {
        					if (created) {
                                buf = appendChange(buf, Messages.getString("Order.stateCreatedFlagListBegin")); //$NON-NLS-1$
        					} else if (transitional) {
                                buf = appendChange(buf, Messages.getString("Order.stateTransitionalFlagListBegin")); //$NON-NLS-1$
        					} else {
                                buf = appendChange(buf, Messages.getString("Order.stateChangedFlagListBegin")); //$NON-NLS-1$
    						}
        					first = false;
        				} else {
        					assert (buf != null);
                            buf.append(Messages.getString("Order.stateFlagListSeparator")); //$NON-NLS-1$
    					}
				    	// A STRATEGY code is replaced with the strategy name from the exchange's
				    	// trade info, and the labelled continue skips the generic key=value line.
				    	// An unknown code falls through to that generic line.
				    	if ("STRATEGY".equals(key)) {
            				final String strategyCode = state.getFlag((String)key);
            				ExchTradeInfo eti = exchange.getTradeInfo();
            				if (strategyCode != null && eti != null && eti.strategies != null) {
            					for (int i = 0; i < eti.strategies.length; i++) {
            						if (strategyCode.equals(eti.strategies[i].id)) {
                    		    		buf.append(MessageFormat.format(Messages.getString("Order.stateFlagStrategyFormat"), new Object[] { key, eti.strategies[i].name })); //$NON-NLS-1$
            			    		    	continue flagLoop;
            						}
            					}
            				}
            			} else if ("STR_START".equals(key) || "STR_END".equals(key)) { //$NON-NLS-1$ //$NON-NLS-2$
                			// Strategy start and end flags print as times when they parse as
                			// dates, otherwise as generic key=value lines.
                			final Date d = state.getDateFlag((String)key, null);
                			if (d != null) {
                		    	buf.append(MessageFormat.format(Messages.getString("Order.stateFlagStrategyStartEndFormat"), new Object[] { key, stf.format(d) })); //$NON-NLS-1$
                		    	continue;
                			}
            			}
	                    buf.append(MessageFormat.format(Messages.getString("Order.stateFlagOtherFormat"), new Object[] { key, state.getFlag((String)key) })); //$NON-NLS-1$
	                }
				}
				// first stays true when no flag was listed, so the end marker is only appended
				// after an opened list.
				if (!first) {
					assert (buf != null);
					buf.append(Messages.getString("Order.stateFlagListEnd")); //$NON-NLS-1$
				}
				// At creation an explicit opening or closing choice is appended; AUTO adds
				// nothing.
				if (created) {
					int openingclosing = state.getOpeningClosing();
					if (openingclosing == OPENINGCLOSING_OPENING) {
						buf = appendChange(buf, Messages.getString("Order.stateCreatedOpeningText")); //$NON-NLS-1$
					} else if (openingclosing == OPENINGCLOSING_CLOSING) {
						buf = appendChange(buf, Messages.getString("Order.stateCreatedClosingText")); //$NON-NLS-1$
					}
				}
            }
        }
		return buf == null ? null : buf.toString();
	}

	/**
	 * Examples: 5.0 is valid in any mode. 0.0 is valid with STOPMODE_TRAILING_STOP but not with
	 * STOPMODE_STOP or INVALID_STOPMODE. Negative values, including the negative infinity used for
	 * "none", are never valid.
	 */
	public static boolean isLimitPrice2Valid(double limitPrice2, int stopMode) {
		// a zero second limit only counts for stop modes other than a plain stop
		return (limitPrice2 > 0.0) || (limitPrice2 == 0.0 && stopMode != Order.STOPMODE_STOP && stopMode != Order.INVALID_STOPMODE);
	}

    /**
     * Builds the order-type phrase for a creation state. Quote requests (FX checked first), loan
     * returns and loans use fixed formats with only the activation word. Other orders pick limit
     * or market from a positive limit, a stop-variant format when limit2 is valid for the state's
     * stop mode, and an iceberg word for a positive visible size.
     */
    private String getCreatedStateTypeInfo(OrderStateWithValues valueState, int stateNum) {
        Map<String, Object> formatVars = new HashMap<String, Object>();
        if (valueState.hasActivation()) {
            formatVars.put("activation", valueState.getActivation().booleanValue() ? Messages.getString("Order.stateCreatedTypeActiveText") : Messages.getString("Order.stateCreatedTypeInactiveText")); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            formatVars.put("activation", ""); //$NON-NLS-1$
        }
        final boolean validL1 = valueState.hasLimitPrice() && valueState.getLimitPrice() > 0.0;
        final boolean validL2 = valueState.hasLimitPrice2() && isLimitPrice2Valid(valueState.getLimitPrice2(), valueState.getStopMode());
		if (isFXQuoteRequest()) {
			return MessageFormat.format(Messages.getString("Order.stateCreatedFXQuoteRequestFormat"), formatVars); //$NON-NLS-1$
		} else if (isQuoteRequest()) {
			return MessageFormat.format(Messages.getString("Order.stateCreatedQuoteRequestFormat"), formatVars); //$NON-NLS-1$
        } else if (isLoanReturn()) {
            return MessageFormat.format(Messages.getString("Order.stateCreatedLoanReturnFormat"), formatVars); //$NON-NLS-1$
		} else if (isLoan()) {
			return MessageFormat.format(Messages.getString("Order.stateCreatedLoanRequestFormat"), formatVars); //$NON-NLS-1$
		}
        formatVars.put("type", validL1 ? Messages.getString("Order.stateCreatedTypeLimitText") : Messages.getString("Order.stateCreatedTypeMarketText")); //$NON-NLS-1$ //$NON-NLS-2$
        String formatStr;
        if (validL2) {
            int stopMode = valueState.getStopMode();
			switch (stopMode) {
				case Order.STOPMODE_DISCRETIONARY:
					// A discretionary or dynabeat order without a positive limit is only logged;
					// the text is still produced.
					if (!validL1) logger.warning("(" + stateNum + "): Discretionary order with no Limit! OrderID=" + id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					formatStr = Messages.getString("Order.stateCreatedTypeDiscretionaryFormat"); //$NON-NLS-1$
                    break;
				case Order.STOPMODE_TRAILING_STOP:
					formatStr = Messages.getString("Order.stateCreatedTypeTrailingStopFormat"); //$NON-NLS-1$
                    break;
                case Order.STOPMODE_DYNABEAT:
                    if (!validL1) logger.warning("(" + stateNum + "): Dynabeat order with no Limit! OrderID=" + id); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    formatStr = Messages.getString("Order.stateCreatedTypeDynabeatFormat"); //$NON-NLS-1$
                    break;
                default:
                    formatStr = Messages.getString("Order.stateCreatedTypeStopFormat"); //$NON-NLS-1$
                    break;
            }
        } else {
			formatStr = Messages.getString("Order.stateCreatedTypeFormat"); //$NON-NLS-1$
        }
        final int visibleSize = valueState.getIntFlag(Order.FLAG_RESSIZE, 0);
        if (visibleSize > 0) {
            formatVars.put("iceberg", Messages.getString("Order.stateCreatedTypeIcebergText")); //$NON-NLS-1$
        } else {
            formatVars.put("iceberg", ""); //$NON-NLS-1$
        }
        return MessageFormat.format(formatStr, formatVars);
    }

    public String getStateText(OrderState[] states, int stateNum) {
        return getStateText(states, stateNum, false);
    }

    /**
     * Server-supplied text wins unless overrideServerText is set. Otherwise a cancel request gets
     * fixed text, and a creation gets its value list wrapped with the type phrase, or a fallback
     * when it has no values. A change request without values gets the "no change" text; every
     * other state returns the value list, possibly null.
     */
    public String getStateText(OrderState[] states, int stateNum, boolean overrideServerText) {
    	final OrderState state = states[stateNum];
        if (!overrideServerText && state.getText() != null) {
            return state.getText();
        }
    	String changeText;
    	if (CANCEL_REQ_STATE == state.state) {
    		changeText = Messages.getString("Order.orderCancelationStateText"); //$NON-NLS-1$
    	} else {
    		changeText = getStateValuesText(states, stateNum);
    		if (CREATE_REQ_STATE == state.state) {
    			if (changeText == null) {
    				outputError(ERROR_CREATEDWITHOUTVALUES, "Order.getOrderStateText(): CREATED state with no values set for order " + id + "!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    if (isLoan()) {
                        changeText = Messages.getString("Order.loanStateText"); //$NON-NLS-1$
                    } else if (isLoanReturn()) {
                        changeText = Messages.getString("Order.loanReturnStateText"); //$NON-NLS-1$
        			} else {
					changeText = Messages.getString("Order.orderCreationStateText"); //$NON-NLS-1$
        			}
        		} else {
                    // If-done profit and stop legs skip the type wrapper, because
                    // getStateValuesText already produced a complete leg description for them.
                    boolean ifDoneLeg = false;
                    if (state.hasFlag(FLAG_IFDONE_PARENT)) {
                        final String leg = ((OrderStateWithValues)state).getFlag(FLAG_IFDONE_LEG);
                        ifDoneLeg = FLAG_IFDONE_LEG_PROFIT.equals(leg) || FLAG_IFDONE_LEG_STOP.equals(leg);
                    }
                    if (!ifDoneLeg) {
                        final OrderStateWithValues valueState = (OrderStateWithValues)state;
                        changeText = MessageFormat.format(Messages.getString("Order.generalOrderStateFormat"), //$NON-NLS-1$
                                            new Object[] { getCreatedStateTypeInfo(valueState, stateNum), changeText });
        		    }
                }
    		} else if (CHANGE_REQ_STATE == state.state) {
    			if (changeText == null) {
    				logger.warning("CHANGE-REQ state with no values set for " + getID() + "!"); //$NON-NLS-1$ //$NON-NLS-2$
    				changeText = Messages.getString("Order.noChangeStateText"); //$NON-NLS-1$
    			}
    		}
    	}
    	return changeText;
    }

    public OrderBasicStatus getCurrentSimplifiedStatus() {
        return getSnapshot().getSimplifiedStatus();
    }

    public OrderStatus getCurrentExtendedStatus() {
        return getSnapshot().getExtendedStatus();
    }

	/**
	 * The loan-only exchange flag splits QRID orders: a non-null qrid means a quote request
	 * elsewhere and a loan or loan return on a loan-only exchange.
	 */
	public boolean isQuoteRequest() {
		return qrid != null && !getExchange().isLoanOnly();
	}

	public boolean isLoanOrReturn() {
		return exchange.isLoanOnly() && qrid != null;
	}

	/**
	 * A loan return is told apart from a loan by the presence of the current LOANID flag.
	 */
	public boolean isLoanReturn() {
		return exchange.isLoanOnly() && qrid != null && getCurrentFlag(FLAG_LOAN_RETURN_LOANID) != null;
	}

	public boolean isLoan() {
		return exchange.isLoanOnly() && qrid != null && getCurrentFlag(FLAG_LOAN_RETURN_LOANID) == null;
	}
	
	public String getStateText() {
		return getSnapshot().getStatusText();
	}

	public boolean isModifiable() {
		return getSnapshot().isModifiable();
	}

	public boolean isCancellable() {
		return getSnapshot().isCancellable(false);
	}

	/**
	 * states[0] is the newest state. The order counts as changing while that state is a
	 * CREATE-RCVD, CHANGE-RCVD or CANCEL-RCVD state, or carries no confirmed values.
	 */
	public static boolean isChanging(OrderState[] states) {
        final OrderState lastState = states[0];
        if (lastState.state == CREATE_RCVD_STATE || 
            lastState.state == CHANGE_RCVD_STATE ||
            lastState.state == CANCEL_RCVD_STATE) {
            	return true;
            }
        return !lastState.hasChangedValues();
	}

	public boolean isChanging() {
        return getSnapshot().isChanging();
	}

	public Date getFirstExecTime() {
		return getSnapshot().getFirstExecTime();
	}

	public Date getLatestFill() {
		return getSnapshot().getLastExecTime();
	}

	public long getLatestFillAsLong() {
		return getSnapshot().getLastExecTimeAsLong();
	}

	public boolean isActive() {
        return getSnapshot().isActive();
	}

	public String getInstrumentExchangeID() {
		return instrumentID + "." + exchange.getID(); //$NON-NLS-1$
	}
	
	/**
	 * Prefers identity with the lookup's resolved InstrumentExchange. Only without a lookup, or
	 * before it resolves, does it compare instrument ID by equals and exchange by reference.
	 */
	public boolean isInstrumentExchangeForOrder(InstrumentExchange instrumentExchange) {
		if (lookup != null) {
			InstrumentExchange orderIE = lookup.getInstrumentExchange();
			if (orderIE != null) {
				return orderIE == instrumentExchange;
		}
        }
		return instrumentExchange.getInstrument().getID().equals(instrumentID) && instrumentExchange.getExchange() == exchange;
	}

	public boolean isLookupForOrder(Lookup lookup) {
		return this.lookup == lookup;
        }

    /**
     * Reads CLOSEPOSITION from the oldest state only, so later changes are ignored; at least one
     * state must exist.
     */
    public boolean isClosePosition() {
        final OrderState[] states = getStates();
        assert (states.length > 0);
        final OrderState initialState = states[states.length - 1];
        return initialState.hasFlags() && ((OrderStateWithValues)initialState).getBooleanFlag(Order.FLAG_CLOSE_POSITION, false);
	}

	/**
	 * Creates the asynchronous lookup on first call; synchronized so concurrent callers share one
	 * lookup instance.
	 */
	public synchronized InstrumentExchangeLookup getLookup() {
		if (lookup == null) {
			lookup = new AsyncInstrumentExchangeLookup(getInstrumentExchangeID());
		}
		return lookup;
	}

	/**
	 * Returns at once when the lookup has resolved. Otherwise it blocks through
	 * AbstractLookup.waitCompleted for up to waitLimit and returns whatever is available then,
	 * possibly null.
	 */
	public InstrumentExchange getInstrumentExchangeForOrder(long waitLimit) {
		getLookup();
		InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
		if (instrumentExchange == null) {
			AbstractLookup.waitCompleted(lookup, waitLimit);
			instrumentExchange = lookup.getInstrumentExchange();
		}
		return instrumentExchange;
	}

	/**
	 * Never creates a lookup: it uses the resolved InstrumentExchange when available, else
	 * searches the environment by the instrument-exchange ID string.
	 */
	public Ticker findTickerForOrder(XTPEnvironment environment) {
		InstrumentExchange instrumentExchange = lookup == null ? null : lookup.getInstrumentExchange();
		Ticker t;
		if (instrumentExchange != null) {
			t = environment.findTicker(instrumentExchange);
        } else {
			t = environment.findTicker(getInstrumentExchangeID());
        }
        return t;
	}

	/**
	 * The cancellable check uses confirmed values only; ERROR reflects a false return from
	 * TradeNetHandler.cancelOrder.
	 */
	public OrderActionResult doCancel(final String clientSource) {
		if (!getSnapshot().isCancellable(false)) {
			return OrderActionResult.UNMODIFIABLE;
        }
		if (!TradeNetHandler.cancelOrder(id, clientSource)) {
			return OrderActionResult.ERROR;
        }
		return OrderActionResult.OK;
	}

	/**
	 * One step past the best price of the order's own side: a buy follows the bid, a sell the ask.
	 */
	public OrderActionResult doBest(final XTPEnvironment environment, final String clientSource) {
		return doBest(environment, type == TYPE_BUY ? HistTick.Type.BID : HistTick.Type.ASK, 1, clientSource);
	}

	/**
	 * Background worker for doBest, doJoin and doMatch. It resolves the instrument exchange, waits
	 * for a non-market reference tick of tickType, then attempts one price change for the
	 * enclosing order. All of this happens within MAX_WAIT_TIME.
	 */
	private class BestThread extends Thread {
		/**
		 * Budget in milliseconds shared by the lookup wait and the tick wait.
		 */
		private static final int MAX_WAIT_TIME = 10 * 1000;

		private final XTPEnvironment environment;
		private final HistTick.Type tickType;
		private final int stepDelta;
        private final String clientSource;

		public BestThread(XTPEnvironment environment, HistTick.Type tickType, int stepDelta, String clientSource) {
            super("Beat");
            this.environment = environment;
			this.tickType = tickType;
			this.stepDelta = stepDelta;
            this.clientSource = clientSource;
		}
		
		/**
		 * Skips the change when the order already is the best quote: it is active, its limit
		 * equals the tick price, and the size it shows covers the tick size. The size shown is the
		 * open size, or the smaller of visible and open size for an iceberg. Example: visible 0,
		 * open 500, tick 300 at the order's limit gives 500 >= 300, so nothing is sent. Join and
		 * match (stepDelta 0) never skip.
		 */
		private void change(Ticker t, HistTick tick, int stepDelta) {
            final OrderSnapshot snapshot = getSnapshot();
            final int visibleSize = snapshot.getVisibleSize(false);
            final int openSize = snapshot.getOpenSize(false);
            final int checkSize = visibleSize == 0 ? openSize : Math.min(visibleSize, openSize);
			if (stepDelta != 0 && isActive() && snapshot.getLimit(false) == tick.val &&
                    checkSize >= tick.size) {
				logger.info(this + ": Already on top, not changing (visibleSize=" + visibleSize + ", openSize=" + openSize + ", tick.size=" + tick.size + ")");
				return;
			} else {
                final double newPrice;
				if (stepDelta == 0) {
                    newPrice = tick.val;
				} else {
					// Adds stepDelta price steps to a bid reference and subtracts them from an ask
					// reference.
					newPrice = t.getInstrumentExchange().addPriceSteps(tick.val, tick.type == HistTick.Type.ASK ? -stepDelta : stepDelta);
				}
				logger.info(this + ": Performing order checks for price=" + newPrice);
				// The change sets only activation TRUE and the new limit. It must pass
				// OrderCheck.checkAll before changeOrder is called; a failed check is only logged.
				final OrderChangeParams change = OrderChangeParams.create(snapshot, null, Boolean.TRUE, null, Double.valueOf(newPrice), null);
                final OrderCheck.OrderParams orderParams = new OrderCheck.OrderParams(change);
				final OrderCheck orderCheck = OrderCheck.checkAll(environment, null, orderParams, true, OrderCheck.PriceCheckFlag.NORMAL, clientSource);
				if (!orderCheck.passed()) {
                    logger.info(this + ": Didn't change order to price=" + newPrice + ": " + TradeNetHandler.addOrderCheckToClientSource(clientSource, orderCheck));
					return;
				}
                changeOrder(change, orderCheck, clientSource);
				logger.info(this + ": Changed order to price=" + newPrice);
			}
		}

		@Override
		public void run() {
			logger.info(this + ": Starting for " + getInstrumentExchangeID() + ", tickType=" +
					(tickType == HistTick.Type.BID ? "BID" : "ASK") + ", stepDelta=" + stepDelta);
			// endTime is fixed before the lookup wait, so time spent resolving the instrument
			// shortens the tick wait.
			long endTime = System.currentTimeMillis() + MAX_WAIT_TIME;
			final InstrumentExchange instrumentExchange = getInstrumentExchangeForOrder(MAX_WAIT_TIME);
			if (instrumentExchange == null) {
				logger.info(this + ": InstrumentExchange not found in time");
				return;
            }
			final Ticker t = environment.createTicker(instrumentExchange);
			HistTick refTick = t.getTick(tickType, account);
			// A tick that exists and is not a market tick is used at once; otherwise the thread
			// waits for ticker updates.
			if (refTick != null && !refTick.isMarket()) {
				change(t, refTick, stepDelta);
				return;
			} else {
				// The listener's synchronized tickerChanged wakes the loop with notifyAll on the
				// listener's monitor. The loop re-reads the tick while holding that monitor, so an
				// update arriving between the check and the wait is not missed.
				final TickerListener waiter = new TickerListener.HighPriorityTickerListener() {
					@Override
					public synchronized void tickerChanged(Ticker t, int what, BitSet l2Bid, BitSet l2Ask) {
						notifyAll();
					}
				};
				t.addL1Listener(waiter);
				synchronized (waiter) {
					while (true) {
        				refTick = t.getTick(tickType, account);
                		if (refTick == null || refTick.isMarket()) {
							// The remaining time is recomputed on each pass; wakeups and
							// interrupts loop back to re-check the tick until the deadline.
							final long thisWait = endTime - System.currentTimeMillis();
							if (thisWait <= 0) {
                                break;
                            }
        					try {
        						waiter.wait(thisWait);
							} catch (InterruptedException ignore) {
                            }
                        } else {
        					change(t, refTick, stepDelta);
							return;
                        }
                    }
				}
				t.removeListener(waiter);
			}
			logger.info(this + ": Timed out waiting for tick");
		}

		@Override
		public String toString() {
			return "[BestThread: orderID=" + getID() + ", tickType=" + type + ", stepDelta=" + stepDelta + "]";
		}
		}
		
	/**
	 * Refuses unmodifiable orders; otherwise it starts a BestThread and returns OK at once. The
	 * change itself, if any, happens asynchronously and is only logged.
	 */
	public OrderActionResult doBest(final XTPEnvironment environment, final HistTick.Type tickType, final int stepDelta, final String clientSource) {
		if (!isModifiable()) {
			return OrderActionResult.UNMODIFIABLE;
		}
		Utility.startThread(new BestThread(environment, tickType, stepDelta, clientSource));
		return OrderActionResult.OK;
	}

	/**
	 * Join moves the limit to the best price of the own side, with zero steps.
	 */
	public OrderActionResult doJoin(final XTPEnvironment environment, final String clientSource) {
		return doBest(environment, type == TYPE_BUY ? HistTick.Type.BID : HistTick.Type.ASK, 0, clientSource);
	}

	/**
	 * Match takes the best price of the opposite side, so a buy moves to the current ask.
	 */
	public OrderActionResult doMatch(final XTPEnvironment environment, final String clientSource) {
		return doBest(environment, type == TYPE_BUY ? HistTick.Type.ASK : HistTick.Type.BID, 0, clientSource);
	}

	/**
	 * Requests activation with the given check and change request ID, passing null for every other
	 * change parameter.
	 */
	public OrderActionResult doActivate(final OrderCheck orderCheck, final String changeRID, final String clientSource) {
        final OrderChangeParams change = OrderChangeParams.create(getSnapshot(), changeRID, Boolean.TRUE, null, null, null);
        return changeOrder(change, orderCheck, clientSource);
	}

	/**
	 * Deactivation passes no OrderCheck and no change request ID.
	 */
	public OrderActionResult doDeactivate(final String clientSource) {
        final OrderChangeParams change = OrderChangeParams.create(getSnapshot(), null, Boolean.FALSE, null, null, null);
        return changeOrder(change, null, clientSource);
	}

	/**
	 * Hidden for a missing currency or a rate of 0.0 or 1.0. Differential contracts never show the
	 * rate once the instrument is resolved; an unresolved lookup still shows it.
	 */
	private boolean shouldShowCurrencySpot(OrderExec exec) {
		if (curr == null || exec.currencySpot == 0.0 || exec.currencySpot == 1.0) return false;
		final InstrumentExchange instrumentExchange = getLookup().getInstrumentExchange();
		return instrumentExchange == null || !instrumentExchange.getInstrument().isDifferentialContract();
	}

	/**
	 * Appends one execution line; a negative size marks a bust, otherwise a fill. For an FX quote
	 * request whose fill size equals the primary size, the line states both legs, buying one
	 * currency and selling the other. In that case size, price, counterparty, totals and rate
	 * fields are blanked. Fees appear only when positive.
	 */
	private void appendOrderExecText(
										StringBuilder sb,
										boolean asHTML,
										boolean showFillPrice,
										boolean showFillAccum,
										OrderState[] orderStates,
										OrderExec exec,
										long execTotalSize,
										double execTotalVolume
									) {
        Map<String, Object> formatVars = new HashMap<String, Object>();
        formatVars.put("date", sdf.format(new Date(exec.time))); //$NON-NLS-1$
		formatVars.put("execType", exec.size < 0 ? Messages.getString("Order.orderExecBustText") : Messages.getString("Order.orderExecFillText")); //$NON-NLS-1$ //$NON-NLS-2$
		boolean dualSizeDone = false;
		if (isFXQuoteRequest() && exec.size > 0) {
			final FXInstrumentInfo.ParsedFXInstrumentID fxInstrumentID = FXInstrumentInfo.parseFXInstrumentID(instrumentID);
			if (fxInstrumentID != null) {
				final Double primarySize = getPrimarySize(orderStates, 0, false);
				// The primary size is truncated to int for the comparison with the integer fill
				// size.
				if (primarySize != null && primarySize.intValue() == exec.size) {
					final Double secondarySize = getSecondarySize(orderStates, 0, false);
					if (secondarySize != null && secondarySize > 0.0) {
						Map<String, Object> fxFormatVars = new HashMap<String, Object>();
						fxFormatVars.put("type1", type == TYPE_BUY ? Messages.getString("Order.orderExecTypeBuyText") : Messages.getString("Order.orderExecTypeSellText")); //$NON-NLS-1$ //$NON-NLS-2$
						fxFormatVars.put("size1", Util.formatPrice(primarySize.doubleValue())); //$NON-NLS-1$
						fxFormatVars.put("code1", fxInstrumentID.ccy1Code); //$NON-NLS-1$
						fxFormatVars.put("type2", type == TYPE_BUY ? Messages.getString("Order.orderExecTypeSellText") : Messages.getString("Order.orderExecTypeBuyText")); //$NON-NLS-1$ //$NON-NLS-2$
						fxFormatVars.put("size2", Util.formatPrice(secondarySize.doubleValue())); //$NON-NLS-1$
						fxFormatVars.put("code2", fxInstrumentID.ccy2Code); //$NON-NLS-1$
						formatVars.put("fxQRExecText", MessageFormat.format(Messages.getString("Order.orderExecFXQRFormat"), fxFormatVars)); //$NON-NLS-1$
						dualSizeDone = true;
					}
				}
			}
		}
		if (dualSizeDone) {
	        formatVars.put("size", ""); //$NON-NLS-1$
	        formatVars.put("price", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        formatVars.put("contrahent", ""); //$NON-NLS-1$
	        formatVars.put("execTotalSize", ""); //$NON-NLS-1$
	        formatVars.put("currencySpot", ""); //$NON-NLS-1$
		} else {
			formatVars.put("fxQRExecText", ""); //$NON-NLS-1$
	        formatVars.put("size", Util.formatSize(exec.size)); //$NON-NLS-1$
	        formatVars.put("price", showFillPrice ? MessageFormat.format(Messages.getString("Order.orderExecPriceFormat"), new Object[] { Util.formatPrice(exec.price) }) : ""); //$NON-NLS-1$ //$NON-NLS-2$
	        formatVars.put("contrahent", exec.contrahent != null ? MessageFormat.format(Messages.getString("Order.orderExecContrahentFormat"), new Object[] { exec.contrahent }) : ""); //$NON-NLS-1$ //$NON-NLS-2$
	        if (showFillAccum) {
	        	// The average is running volume over running size. Example: fills of 100 at 10.00
	        	// and 50 at 11.00 give 1550 / 150 = 10.33. No average appears when the running
	        	// size is 0.
	        	final String avgPrice = (execTotalSize != 0 ? MessageFormat.format(Messages.getString("Order.orderExecAvgPriceFormat"), new Object[] { Util.formatPrice(execTotalVolume / execTotalSize) }) : ""); //$NON-NLS-1$ //$NON-NLS-2$
		        formatVars.put("execTotalSize", MessageFormat.format(Messages.getString("Order.orderExecTotalSizeFormat"), new Object[] { Util.formatSize(execTotalSize), avgPrice })); //$NON-NLS-1$ //$NON-NLS-2$
	        } else {
	        	formatVars.put("execTotalSize", ""); //$NON-NLS-1$ //$NON-NLS-2$
	        }
	        formatVars.put("currencySpot", shouldShowCurrencySpot(exec) ? MessageFormat.format(Messages.getString("Order.orderExecCurrencySpotFormat"), new Object[] { Currencies.getSystemCurrency(), curr, Util.formatPrice(exec.currencySpot) }) : ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		formatVars.put("fees", exec.fees > 0.0 ? MessageFormat.format(Messages.getString("Order.orderExecFeesFormat"), new Object[] { Util.formatPrice(exec.fees) }) : ""); //$NON-NLS-1$
		sb.append(MessageFormat.format(asHTML ? Messages.getString("Order.orderExecHtmlFormat") : Messages.getString("Order.orderExecFormat"), formatVars)); //$NON-NLS-1$
	}

	public String getOrderInfoText(boolean asHTML, boolean shortened) {
		return getOrderInfoText(asHTML, shortened, 0);
	}

	/**
	 * Builds the order's detail text: a summary line, then links to neighbouring NEO or OCO group
	 * members. All states and executions follow, merged in time order with the oldest first. A
	 * validity date closes the text while the order is still modifiable. In HTML mode with a
	 * positive maxLengthForHTML, exceeding that length restarts the whole build as plain text.
	 */
	public String getOrderInfoText(boolean asHTML, boolean shortened, int maxLengthForHTML) {
		assert (EventQueue.isDispatchThread());
		StringBuilder sb = new StringBuilder();
		final OrderSnapshot snapshot = getSnapshot();
		final String newLine = asHTML ? "<br>" : "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, Object> formatVars = new HashMap<String, Object>();
		if (asHTML) {
			sb.append("<html><body><table cellspacing=\"0\" cellpadding=\"0\"><tr><td colspan=\"4\">"); //$NON-NLS-1$
		}
		formatVars.put("orderID", getID().toString()); //$NON-NLS-1$
		if (externid != null) {
			// An external ID starting with _XTP_ is shown as a fixed label instead of its value.
			if (externid.startsWith("_XTP_")) { //$NON-NLS-1$
				formatVars.put("externalID", asHTML ? Messages.getString("Order.orderInfoXTPExternalIDHtmlText") : Messages.getString("Order.orderInfoXTPExternalIDText")); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				formatVars.put("externalID", MessageFormat.format(asHTML ? Messages.getString("Order.orderInfoExternalIDHtmlFormat") : Messages.getString("Order.orderInfoExternalIDFormat"), new Object[] { externid })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} else {
			formatVars.put("externalID", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (type == TYPE_SELL) {
			formatVars.put("type", Messages.getString("Order.negativeSizeIndicator")); //$NON-NLS-1$
		} else {
			formatVars.put("type", Messages.getString("Order.positiveSizeIndicator")); //$NON-NLS-1$
		}
		formatVars.put("size", Util.formatSize(snapshot.getSize(false))); //$NON-NLS-1$
		// Falls back to the instrument-exchange ID when no instrument symbol is known.
		formatVars.put("symbol", instrumentSymbol == null ? getInstrumentExchangeID() : instrumentSymbol + '.' + exchange.getSymbol()); //$NON-NLS-1$
		formatVars.put("price", Util.formatPrice(snapshot.getLimit(false), true)); //$NON-NLS-1$
		formatVars.put("account", getAccount().getID()); //$NON-NLS-1$
		sb.append(MessageFormat.format(asHTML ? Messages.getString("Order.orderInfoSummaryHtmlFormat") : Messages.getString("Order.orderInfoSummaryFormat"), formatVars)); //$NON-NLS-1$
		if (group != null) {
			// For a NEO group, the members just before and after this one in the group are listed
			// when present.
			if (group.type == OrderGroupType.NEO) {
				int groupMemberIndex = group.getMemberIndex(this);
				if (groupMemberIndex > 0) {
					final Order afterOrder = group.getMember(groupMemberIndex - 1);
					if (afterOrder != null) {
						sb.append(newLine);
						sb.append(MessageFormat.format(Messages.getString("Order.orderInfoPreviousOrderFormat"), new Object[] { afterOrder.getID().toString() })); //$NON-NLS-1$
					}
				}
				if (groupMemberIndex < group.getMemberCount() - 1) {
					final Order nextOrder = group.getMember(groupMemberIndex + 1);
					if (nextOrder != null) {
						sb.append(newLine);
						sb.append(MessageFormat.format(Messages.getString("Order.orderInfoNextOrderFormat"), new Object[] { nextOrder.getID().toString() })); //$NON-NLS-1$
					}
				}
			} else if (group.type == OrderGroupType.OCO) {
				int groupMemberIndex = group.getMemberIndex(this);
				if (group.getMemberCount() > 1) {
					// The OCO partner is member 1 when this order is member 0, otherwise the
					// member just before it. Example: index 2 of three members shows member 1.
					int otherIx = groupMemberIndex == 0 ? 1 : groupMemberIndex - 1;
					Order other = group.getMember(otherIx);
					sb.append(newLine);
					sb.append(MessageFormat.format(Messages.getString("Order.orderInfoOCOOrderFormat"), new Object[] { other.getID().toString() }));
				}
			}
		}
		int execTotalSize = 0;
		double execTotalVolume = 0.0;
		final boolean showFillPrice = !isLoanOrReturn();
		final boolean showFillAccum = !isLoanOrReturn();
		// These defaults make the skip range empty, so every event is printed unless shortening
		// applies.
		int skipStartEventNum = Integer.MAX_VALUE;
		int skipEndEventNum = -1; // inclusive
		final OrderState[] orderStates = snapshot.getStates();
		final OrderExec[] orderExecs = snapshot.getExecs();
		// Example: 20 events give skipStartEventNum 8 and skipEndEventNum 20 - 1 - 8 = 11. Events
		// 0-7 and 12-19 are printed, and one line reports 4 skipped.
		if (shortened) {
        	final int eventCount = orderStates.length + orderExecs.length;
			if (eventCount > SHORTENED_MAX_EVENTS) {
				skipStartEventNum = SHORTENED_MAX_EVENTS / 2;
				skipEndEventNum = eventCount - 1 - SHORTENED_MAX_EVENTS / 2;
			}
		}
        // Both arrays are newest first, so the merge walks each from its end toward index 0.
        int nextExecIx = orderExecs != null ? orderExecs.length - 1 : -1;
        int nextStateIx = orderStates.length - 1;
        int eventNum = 0;
        while (true) {
        	final int currentStateIx = nextStateIx;
        	final OrderState state = nextStateIx < 0 ? null : orderStates[nextStateIx];
        	final OrderExec exec = nextExecIx < 0 || orderExecs == null ? null : orderExecs[nextExecIx];
        	if (state == null && exec == null) {
        	    break;
		}
        	// The length is checked before each event, so the HTML text can pass the limit by one
        	// event before the plain-text retry starts.
        	if (asHTML && maxLengthForHTML > 0 && sb.length() > maxLengthForHTML) {
        		// too long for HTML display, retry as plain text
        		return getOrderInfoText(false, shortened);
        	}
        	// An execution goes before the next state when it happened no later than that state's
        	// change time. A CREATE-REQ state always goes first, so creation precedes its fills;
        	// once states run out, the remaining executions follow.
        	final boolean processExec = exec != null && (state == null || state.state != CREATE_REQ_STATE && exec.time <= state.changed);
        	if (processExec) {
        		assert(exec != null);
        		// Totals grow even for events hidden by shortening, so the totals shown after the
        		// gap still include every earlier fill.
        		execTotalSize += exec.size;
        		execTotalVolume += exec.getPrice() * exec.size;
        		nextExecIx--;
        	} else {
        		nextStateIx--;
	}
	        if (eventNum >= skipStartEventNum && eventNum <= skipEndEventNum) {
	        	if (eventNum == skipStartEventNum) {
	        		if (asHTML) {
	        			sb.append("<tr><td colspan=\"3\"><font size=\"-1\">"); //$NON-NLS-1$
	        		} else {
	        			sb.append(newLine);
	        		}
                    sb.append(MessageFormat.format(Messages.getString("Order.orderInfoShortStatesFormat"), //$NON-NLS-1$
                                                new Object[] { skipEndEventNum - skipStartEventNum + 1 }));
        			if (asHTML) {
        				sb.append("</td></tr>"); //$NON-NLS-1$
        			}
        		}
        	} else {
        		if (processExec) {
        			assert(exec != null);
        			appendOrderExecText(sb, asHTML, showFillPrice, showFillAccum, orderStates, exec, execTotalSize, execTotalVolume);
        	} else {
					assert (state != null);
					String dateStr = sdf.format(new Date(state.changed));
					final String stateDisplayName = state.getDisplayName();
					final String stateFormat;
					// Plain text picks one of three formats by display-name length: under 8, under
					// 16, or longer.
					if (asHTML) {
						stateFormat = Messages.getString("Order.orderInfoStateNameFormat"); //$NON-NLS-1$
					} else if (stateDisplayName.length() < 8) {
						stateFormat = Messages.getString("Order.orderInfoShortStateNameFormat"); //$NON-NLS-1$
					} else if (stateDisplayName.length() < 16) {
						stateFormat = Messages.getString("Order.orderInfoLongStateNameFormat"); //$NON-NLS-1$
					} else {
						stateFormat = Messages.getString("Order.orderInfoLongestStateNameFormat"); //$NON-NLS-1$
				}
					String stateVar = MessageFormat.format(stateFormat, new Object[] { stateDisplayName });
					final String chuserVar;
                // The changing user is shown only when it is not the order's user, compared by
                // reference.
                if (state.chuser != null && state.chuser != user) {
                        chuserVar = MessageFormat.format(asHTML ? Messages.getString("Order.orderInfoChuserHtmlFormat") : Messages.getString("Order.orderInfoChuserFormat"), //$NON-NLS-1$ //$NON-NLS-2$
                                                            new Object[] { state.chuser });
                } else {
	                chuserVar = ""; //$NON-NLS-1$
				}
					// Server text is overridden here because it is added separately below as
					// serverTextVar.
					String stateTextVar = getStateText(orderStates, currentStateIx, true);
					if (stateTextVar == null) {
						stateTextVar = "";
					}
					final String commentVar;
					// The order comment is attached only to the oldest state, the creation entry.
					if (currentStateIx == orderStates.length - 1 && comment != null && comment.trim().length() > 0) {
						commentVar = newLine + MessageFormat.format(Messages.getString("Order.orderInfoLongCommentFormat"), new Object[] { comment }); //$NON-NLS-1$
			} else {
						commentVar = ""; //$NON-NLS-1$
					}
					final String serverTextVar;
                if (state.getText() != null && state.getText().trim().length() > 0) {
						serverTextVar = newLine + MessageFormat.format(Messages.getString("Order.orderInfoLongStateTextFormat"), //$NON-NLS-1$
                                                new Object[] { state.getText() });
                } else {
						serverTextVar = ""; //$NON-NLS-1$
					}
					formatVars.clear();
					formatVars.put("date", asHTML ? ("<td align=\"right\" valign=\"top\"><nobr>" + dateStr + "</nobr></td>") : dateStr);  //$NON-NLS-1$
					formatVars.put("state", stateVar);
					formatVars.put("stateSrc", asHTML ? ("<td valign=\"top\">&nbsp;[" + state.src + "]</td>") : ("[" + state.src + "]"));
					formatVars.put("stateText", stateTextVar);
					formatVars.put("comment", commentVar);
					formatVars.put("serverText", serverTextVar);
					formatVars.put("chuser", chuserVar);
					sb.append(MessageFormat.format(asHTML ? Messages.getString("Order.orderInfoStateHtmlFormat") : Messages.getString("Order.orderInfoStateFormat"), formatVars)); //$NON-NLS-1$
				}
			}
		eventNum ++;
		}
		if (asHTML) {
			sb.append("</table>"); //$NON-NLS-1$
		}
		// The validity line is added only while the order is modifiable and has an expiry date,
		// formatted as a UTC date.
		if (isModifiable()) {
			final Date expiryDate = getCurrentExpiryDate();
			if (expiryDate != null) {
				if (!asHTML) {
					sb.append(newLine);
				}
				sb.append(MessageFormat.format(Messages.getString("Order.orderInfoValidityFormat"), new Object[] { svdf.format(expiryDate) })); //$NON-NLS-1$
			}
		}
		if (asHTML) {
			sb.append("</body></html>"); //$NON-NLS-1$
		}
		return sb.toString();
	}

	public String getSummary() {
        return getSnapshot().getSummary();
    }

    public double getIfDoneProfit() {
        return getSnapshot().getIfDoneProfit(false);
    }

    public boolean isIfDoneProfitAbsolute() {
        return getSnapshot().isIfDoneProfitAbsolute(false);
    }

    public double getIfDoneStop() {
        return getSnapshot().getIfDoneStop(false);
    }

    public boolean isIfDoneStopAbsolute() {
        return getSnapshot().isIfDoneStopAbsolute(false);
    }

    public OrderStrategyParams getCurrentStrategyParams() {
        return getSnapshot().getStrategyParams(false);
    }

    /**
     * Reads strategy settings from the newest qualifying state with flags. Returns null when there
     * is no such state or it lacks a STRATEGY flag. Missing settings default to the normal
     * execution style, null times and 0 volume percentages.
     */
    public OrderStrategyParams getStrategyParams(OrderState[] states, int stateNum, boolean allowRequested) {
        final OrderStateWithValues stateVals = getLatestStateWithFlags(states, stateNum, allowRequested);
        if (stateVals == null) return null;
		final String strategyID = stateVals.getFlag("STRATEGY"); //$NON-NLS-1$
        if (strategyID == null) return null;

		final int executionStyle = stateVals.getIntFlag("STR_EXECSTYLE", STRATEGY_EXECUTIONSTYLE_NORMAL); //$NON-NLS-1$
		final Date startTime = stateVals.getDateFlag("STR_START", null); //$NON-NLS-1$
		final Date endTime = stateVals.getDateFlag("STR_END", null); //$NON-NLS-1$
		final int minVol = stateVals.getIntFlag("STR_MINPCTVOL", 0); //$NON-NLS-1$
		final int maxVol = stateVals.getIntFlag("STR_MAXPCTVOL", 0); //$NON-NLS-1$
		final String trigger = stateVals.getFlag("STR_TRIGGER"); //$NON-NLS-1$

		return new OrderStrategyParams(strategyID, executionStyle, startTime, endTime, minVol, maxVol, trigger);
    }

	@ScriptGettable
	public double getExecAveragePrice() {
		return getSnapshot().getExecAveragePrice();
	}
	
	public double getFees() {
		return getSnapshot().getFees();
	}

	public boolean isFXQuoteRequest() {
		return isQuoteRequest() && hasDualSize();
	}

	/**
	 * Dual sizes are tied to the exchange: only orders on the exchange whose ID equals
	 * XTPMain.fx_exchange have them.
	 */
	public boolean hasDualSize() {
		return XTPMain.fx_exchange.equals(exchange.getID());
	}

	@ScriptGettable(id = "instrument_exchange")
	public FakeScriptGettableInstrumentExchange getScriptableInstrumentExchange() {
		return new FakeScriptGettableInstrumentExchange(this);
	}

	/**
	 * Fills every descriptive field in one call; states and executions arrive separately through
	 * setStatesAndExecs, which builds the snapshot most getters read. dest becomes the route ID
	 * and symbol the instrument symbol. An ifoid of "" or "-" is stored as null.
	 */
	public void set(OrderGroup orderGroup,
					Account account,
					String user,
					String ifoid,
					String externID,
					String instrumentID,
					Exchange exchange,
					String dest,
					String symbol,
					String mspid,
					int type,
					String currency,
					double priceFactor,
					long created,
					String comment,
					String ocoGroup,
					int ifDoneLeg,
					Integer ifDoneParentID) {
		this.group = orderGroup;
    	this.account = account;
		this.user = user;
        if (ifoid != null && (ifoid.isEmpty() || "-".equals(ifoid))) { //$NON-NLS-1$
            this.ifoid = null;
        } else {
            this.ifoid = ifoid;
        }
		this.externid = externID;
		this.instrumentID = instrumentID;
	    this.exchange = exchange;
		this.routeID = dest;
		this.instrumentSymbol = symbol;
		this.mspid = mspid;
		this.type = type;
		this.curr = currency;
		this.priceFactor = priceFactor;
		this.created = created;
		this.comment = comment;
		this.ocoGroup = ocoGroup;
		this.ifDoneLeg = ifDoneLeg;
		this.ifDoneParentID = ifDoneParentID;
    }

	/**
	 * The assertion requires the parent's ID to equal the ifDoneParentID given to set, so set must
	 * come first.
	 */
	void setIfDoneParent(Order ifDoneParent) {
		assert ifDoneParent == null || ifDoneParent.getID().equals(ifDoneParentID);
		this.ifDoneParent = ifDoneParent;
	}

	void setIfDoneChildren(Set<Order> ifDoneChildren) {
		this.ifDoneChildOrders = ifDoneChildren;
	}

	/**
	 * Copies the current set, adds the child and publishes the copy, leaving sets already handed
	 * out unchanged; adding a child already present leaves the contents as they were.
	 */
	void addIfDoneChild(Order ifDoneChild) {
		final Set<Order> newIfDoneChildOrders = new HashSet<>(ifDoneChildOrders);
		newIfDoneChildOrders.add(ifDoneChild);
		ifDoneChildOrders = newIfDoneChildOrders;
	}

    /**
     * Installs a new state history and execution list. Walking from oldest to newest, it tracks
     * the last confirmed (current) and last requested (pending) values. Any state that repeats a
     * value equal to both is rewritten without it, so the history shows only real changes. The
     * passed states array is modified in place, then the snapshot and QRID cache are rebuilt.
     */
    void setStatesAndExecs(OrderState[] states, OrderExec[] execs) {
        // Starts from the same markers the getters use for "absent": null activation,
        // negative-infinity limits, size 0, INVALID_EXPIRY and INVALID_FLAGS.
        class Parameters {
            Boolean activation = null;
            double limit = Double.NEGATIVE_INFINITY;
            double limit2 = Double.NEGATIVE_INFINITY;
            int size = 0;
            OrderExpiry expiry = INVALID_EXPIRY;
            Map<String, String> flags = INVALID_FLAGS;
    }
        Parameters current = new Parameters();
        Parameters pending = new Parameters();
        for (int i = states.length - 1; i >= 0; i--) {
            Parameters parametersToUpdate;
            // States with confirmed values update current, request-only states update pending, and
            // states with neither are left untouched.
            if (states[i].hasChangedValues()) {
                parametersToUpdate = current;
            } else if (states[i].hasChangeRequestValues()) {
                parametersToUpdate = pending;
            } else {
                continue;
            }
        boolean stripActivation = false;
        boolean stripLimit = false;
        boolean stripLimit2 = false;
        boolean stripSize = false;
            boolean stripExpiry = false;
            boolean stripFlags = false;
            
            OrderStateWithValues state = (OrderStateWithValues)states[i];
        if (state.hasActivation()) {
                Boolean activation = state.getActivation();
                if (activation == current.activation && activation == pending.activation) {
                stripActivation = true;
            }
                parametersToUpdate.activation = activation;
        }
        if (state.hasLimitPrice()) {
                double limitPrice = state.getLimitPrice();                
                // A value is stripped only when it equals both the confirmed and the pending
                // value; it is recorded either way, so later states compare against it.
                if (limitPrice == current.limit && limitPrice == pending.limit) {
                stripLimit = true;
            }
                parametersToUpdate.limit = limitPrice;
        }
        if (state.hasLimitPrice2()) {
                double limitPrice2 = state.getLimitPrice2();
                if (limitPrice2 == current.limit2 && limitPrice2 == pending.limit2) {
                stripLimit2 = true;
            }
                parametersToUpdate.limit2 = limitPrice2;
        }
        if (state.hasSize()) {
                int size = state.getSize();
                // Example: current and pending size are both 100, and a newer state again carries
                // size 100 with a new limit. That state's size is stripped and written as 0, while
                // its limit is kept.
                if (size == current.size && size == pending.size) {
                stripSize = true;
            }
                parametersToUpdate.size = size;
        }
        if (state.hasExpiry()) {
                OrderExpiry expiry = state.getExpiry();
                // Expiries are compared with equals; flags go through flagsAreEqual, so the
                // INVALID_FLAGS sentinel is never asked to compare itself.
                if (expiry.equals(current.expiry) && expiry.equals(pending.expiry)) {
                stripExpiry = true;
            }
                parametersToUpdate.expiry = expiry;
        }
        if (state.hasFlags()) {
                Map<String, String> flags = state.getFlags();
                if (flagsAreEqual(flags, current.flags) && flagsAreEqual(flags, pending.flags)) {
                stripFlags = true;
            }
                parametersToUpdate.flags = flags;
        }
            
        // A confirmed state settles any earlier request, so pending is reset to the confirmed
        // values, and a later request compares against those.
        if (parametersToUpdate == current){
                pending.activation = current.activation;
                pending.limit = current.limit;
                pending.limit2 = current.limit2;
                pending.size = current.size;
                pending.expiry = current.expiry;
                pending.flags = current.flags;
            }

        if (stripActivation || stripLimit || stripLimit2 || stripSize || stripExpiry || stripFlags) {
            // Rebuilds the state with every other field unchanged, writing the "absent" markers
            // used elsewhere in this class for each stripped value.
            states[i] = OrderStateWithValues.create(
                                            state.state,
                                            state.statetxt,
                                            state.changed,
                                            state.src,
                                            state.chuser,
                                            state.dbid,
                                            stripActivation ? null : state.activation,
                                            stripSize ? 0 : state.size,
                                            stripLimit ? Double.NEGATIVE_INFINITY : state.limit_price,
                                                stripLimit2 ? Double.NEGATIVE_INFINITY : state.limit_price2,
                                                stripExpiry ? INVALID_EXPIRY : state.expiry,
                                            stripFlags ? INVALID_FLAGS : state.flags,
                                            state.hasChangeRequestValues()
                                        );
        }
    }
		// The snapshot is built after the strip pass, so it holds the rewritten states.
		// updateStateCache must follow because it reads the new snapshot.
		snapshot = new OrderSnapshot(this, 0, states, execs);
		updateStateCache();
    }

	/**
	 * Copies the current QRID flag into qrid; a null flag keeps the old value, so qrid is never
	 * cleared here.
	 */
	private void updateStateCache() {
		final String qrid = getCurrentFlag(FLAG_QRID);
		if (qrid != null) {
			this.qrid = qrid;
		}
    }

	/**
	 * Replaces only the executions, keeping the current states, or an empty state array when no
	 * snapshot exists yet; the QRID cache is not refreshed.
	 */
	public void hackSetExecs(OrderExec[] execs) {
		final OrderSnapshot oldSnapshot = snapshot;
		snapshot = new OrderSnapshot(this, 0, oldSnapshot == null ? new OrderState[0] : oldSnapshot.getStates(), execs);
    }

    /**
     * Prepends one state as the newest entry without the strip pass of setStatesAndExecs. It
     * rebuilds the snapshot with the old executions and refreshes the QRID cache.
     */
    void hackAddState(OrderState state) {
    	final OrderSnapshot oldSnapshot = getSnapshot();
    	List<OrderState> slist;
    	if (oldSnapshot == null || oldSnapshot.getStates() == null) {
    		slist = new ArrayList<OrderState>();
    	} else {
    		slist = new ArrayList<OrderState>(Arrays.asList(oldSnapshot.getStates()));
    	}
    	slist.add(0, state);
    	OrderState[] newStates = slist.toArray(new OrderState[slist.size()]);
		snapshot = new OrderSnapshot(this, 0, newStates, oldSnapshot == null ? null : oldSnapshot.getExecs());
		updateStateCache();
    }

	/**
	 * Moves this order into newGroup. If it was a member of the old group, it takes the same index
	 * in the new one; the old group itself is not modified here.
	 */
	void setGroup(OrderGroup newGroup) {
		if (group != null) {
			final int myIndex = group.getMemberIndex(this);
			if (myIndex >= 0) {
				newGroup.setMember(myIndex, this);
            }
        }
		group =	newGroup;
    }
}
