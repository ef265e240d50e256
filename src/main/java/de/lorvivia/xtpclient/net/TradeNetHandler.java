/*
 * Runs one connection to the trade server and is also the entry point for sending trading commands
 * over it. The static methods build TMsg messages for orders, order changes and groups, quote and
 * loan requests, cost calculations and book or portfolio requests. They send them through the
 * single running instance held in tnh, and return false when there is none. The run loop connects,
 * sends the protocol version and login, then reads one line at a time. It parses each line into a
 * TMsgParser and dispatches on its command to a handler that feeds the shared TradeManagers. The
 * session counts as ready only after login, account info and trade info have all arrived; when the
 * loop ends, tnh is cleared and the shared NetStatus is set to closed.
 */
package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.SSLNetHandler;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.Base64;
import de.lorvivia.toolkit.CmdTokenizer;
import de.lorvivia.toolkit.Currency;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.TaglistParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.orders.OrderExpiryType;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.CombinedTradesManager;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.InstrumentTradeInfo;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OpenOrderInfoManager;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.Portfolio;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.TradeManagers;
import de.lorvivia.xtpclient.TradesModel;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPUtilities;
import de.lorvivia.xtpclient.blocktrade.FlagBuilder;
import de.lorvivia.xtpclient.cdordercosts.OrderCostsCalculationRequest;
import de.lorvivia.xtpclient.cdordercosts.OrderCostsCalculationResponse;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.orders.OrderStateWithValues;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * At most one instance is reachable through tnh. createTradeNetHandler publishes it and run clears
 * it on exit, so every static send goes through whichever instance is current.
 */
public final class TradeNetHandler extends SSLNetHandler {
    private static final Logger logger = Logger.getLogger(TradeNetHandler.class.getName());

    /**
     * US symbols force '.' as decimal separator whatever the default locale is. The pattern has no
     * grouping and at most six fraction digits with trailing zeros dropped: 12.5 gives "12.5",
     * 100.0 gives "100" and 1.23456789 gives "1.234568".
     */
    private static final DecimalFormat PRICE_DF = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
    
    /**
     * These 37 symbols serve as the digits of the base-37 numbers written by genGroupCode.
     */
    private static final String CODE_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789-";
    /**
     * Sent by run through sendProtocol before login. The version the server answers with in its V
     * message decides whether the loan portfolio is supported.
     */
    private static final int CLIENT_PROTOCOL_VERSION = 4;

    public static final Pattern FORBIDDEN_CHARACTERS_PATTERN = NetHandler.DEFAULT_FORBIDDEN_CHARACTERS_PATTERN;

    public static final int MAX_ORDER_COMMENT_LENGTH = 128;
    public static final int MAX_STRATEGY_TRIGGER_LENGTH = 128;

    /**
     * The same literal that sendPositionAdjustment writes as the MARKET tag, exposed so callers
     * can recognise adjustment orders.
     */
    public static final String ADJUSTMENT_EXCHANGE = "ADJUST";

    /**
     * The instance static senders use. Readers copy it into a local first, so a concurrent reset
     * to null between the null check and the call cannot cause a NullPointerException.
     */
    private static TradeNetHandler tnh;
    /**
     * Static, so the status, statistics and last error text outlive each connection and stay
     * readable after run has ended.
     */
    private static NetStatus netStatus = new NetStatus(NetStatus.NetType.TRADE);

    /**
     * Stays -1 unless a quit reason, failed login or throwable sets it. run passes it to
     * setConnState when the connection closes.
     */
    private volatile int exitStatusCode = -1;

    /**
     * Shared by order-cost, refresh and other requests. Only getNextRequestID touches it, so the
     * ids handed out start at 1 and never repeat within a process.
     */
    private static int lastRequestID = 0;

    /**
     * Synchronized so two threads asking at once get different ids, and the boxed result can go
     * straight into tag calls.
     */
    public static synchronized Integer getNextRequestID() {
        ++lastRequestID;
        return lastRequestID;
    }

    /**
     * Adds one rotating character to each group code, so two codes made in the same millisecond
     * still differ in that position.
     */
    private static int grpCnt = 0;

    /**
     * Writes the current millisecond count in base 37, least significant digit first, then one
     * symbol chosen by grpCnt, then Math.random()*10 as decimal text, and cuts the result to 20
     * characters. A clock value between 37^7 and 37^8 gives eight time digits, so the random text
     * keeps up to eleven characters. The codes tie together the legs of OCO and OTO orders.
     */
    public static String genGroupCode() {
        StringBuilder gc = new StringBuilder();
        long t = System.currentTimeMillis();
        while (t > 0) {
            gc.append(CODE_CHARS.charAt((int) (t % CODE_CHARS.length())));
            t /= CODE_CHARS.length();
        }
        gc.append((CODE_CHARS.charAt((grpCnt++) % CODE_CHARS.length())));
        gc.append(Math.random() * 10);
        if (gc.length() > 20) {
            return gc.substring(0, 20);
        } else {
            return gc.toString();
        }
    }

    /**
     * Filled by handleBookFinished with the server's ERRORTEXT for each error id a book request
     * ended with. It is wrapped as synchronized because the read thread writes it while other
     * threads read it.
     */
    private static Map<Integer, String> orderRequestErrors = Collections.synchronizedMap(new HashMap<Integer, String>());

    /**
     * An id of -1 means no connection, so it maps to a localized text instead of a stored server
     * error. An id nobody stored yields null.
     */
    public static String getOrderBookRequestError(Integer errorID) {
        if (errorID.intValue() == -1) {
            return Messages.getString("TradeNetHandler.noConnectionErrorText");
        } else {
            return orderRequestErrors.get(errorID);
        }
    }

    /**
     * -1 means no delay has been set. A stored value is pushed by setCancelOnLogoutDelay and sent
     * again by run after each login.
     */
    private static int cancelOnLogoutDelay = -1;

    private final LoginNetHandler.LoginAuth loginAuth;

    private final TradeManagers tradeManagers;

    /**
     * Incremented before every CR message, so cash requests carry RIDs 1, 2, 3 and so on per
     * connection.
     */
    private int cashreqid = 0;

    /**
     * Joins three localized MessageFormat patterns, with the statistics pattern after "; " only
     * when includeStats is true. run formats it with getSessionInfo alone; handlePingReply adds
     * four values for sent KB, received KB, latency and clock offset.
     */
    private static Format getLatencyFormat(boolean includeStats) {
        String MF_PREFIX = Messages.getString("TradeNetHandler.latencyInfoPrefix");
        String MF_CONNECTION = Messages.getString("TradeNetHandler.latencyInfoConnectionFormat");
        String MF_STATS = Messages.getString("TradeNetHandler.latencyInfoStatsFormat");
        return new MessageFormat(MF_PREFIX + MF_CONNECTION + (includeStats ? "; " + MF_STATS : ""));
    }

    /**
     * The port depends on net_trade_plainConnection, and the same flag tells the superclass
     * whether to connect plainly.
     */
    public TradeNetHandler(String server, LoginNetHandler.LoginAuth loginAuth, TradeManagers tradeManagers) {
        super("Trade", server, loginAuth.username,
        		XTPMain.net_trade_plainConnection ? 40505 : 40408,
					XTPMain.net_trade_plainConnection);
        this.loginAuth = loginAuth;
        this.tradeManagers = tradeManagers;
    }
	
    /**
     * Shortcut for messages that carry no CLIENTSOURCE tag, such as book, cash and login commands.
     */
    private static TMsg createTimeStampedTMsg(String cmd) {
        return createTimeStampedTMsg(cmd, null);
    }

    /**
     * Every command built here carries T, the local send time in epoch milliseconds. CLIENTSOURCE,
     * which names the caller and may carry an order-check summary, is added only when given.
     */
    private static TMsg createTimeStampedTMsg(String cmd, String clientSource) {
        TMsg msg = new TMsg(cmd);
        msg.addTag("T", System.currentTimeMillis());
        if (clientSource != null) {
            msg.addTag("CLIENTSOURCE", clientSource);
        }
        return msg;
    }

    /**
     * Used for all price tags and flags, so prices on the wire never use a comma or scientific
     * notation.
     */
    public static String formatPrice(double price) {
        return PRICE_DF.format(price);
    }

    /**
     * tnh is replaced before the thread starts, so static sends made right after this call already
     * target the new instance while it is still connecting.
     */
    public static TradeNetHandler createTradeNetHandler(String server, LoginNetHandler.LoginAuth loginAuth,
            TradeManagers tradeManagers) {
        tnh = new TradeNetHandler(server, loginAuth, tradeManagers);
        Utility.startThread(tnh);
        return tnh;
    }

    public static NetStatus getNetStatus() {
        return netStatus;
    }

    /**
     * die(0, …) sends a quit with the client source as reason text and closes the socket. The
     * yield then gives the reader thread a chance to see dienow and leave its loop.
     */
    public static void kill(String clientSource) {
        if (tnh != null) {
            logger.info("Killing TradeNetHandler, caused by: " + clientSource);
            tnh.die(0, clientSource);

            // pull out others:
            Thread.yield();
        }
    }

    /**
     * Returns false when no connection exists, or when cancelBook refuses because the status is
     * not ready.
     */
    public static boolean doCancelBook(Integer id) {
        boolean requested = false;
        if (tnh != null) {
            requested = tnh.cancelBook(id);
        }
        return requested;

    }

    /**
     * Forwards to requestBook, which also refuses until the status is ready. Both checks are
     * reported as false without telling which one failed.
     */
    public static boolean doRequestBook(Integer id, AbsoluteHistoryRange range, String account, String exchange,
            String user, String instrument, String orderID, int states) {
        boolean requested = false;
        if (tnh != null) {
            requested = tnh.requestBook(id, range, account, exchange, user, instrument, orderID, states);
        }
        return requested;
    }

    /**
     * Sends H. The answer is applied asynchronously by handlePortfolioReply.
     */
    public static boolean doRequestPortfolio() {
        if (tnh != null) {
            return tnh.requestPortfolio();
        }
        return false;
    }

    /**
     * Sends LI. The answer arrives as an LI message and is merged by handleLoanPortfolioReply.
     */
    public static boolean doRequestLoanPortfolio() {
    	if (tnh != null) {
    		return tnh.requestLoanPortfolio();
    	}
    	return false;
    }

    /**
     * The order-check summary is appended to the client source, not sent as its own tag. Any
     * exception, including a missing instance, becomes a logged false.
     */
    public static boolean fillQuoteRequest(Integer id, OrderCheck orderCheck, String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("QRF", addOrderCheckToClientSource(clientSource, orderCheck));
            msg.addTag("ID", id);
            return tnhSendMsg(msg, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
            return false;
        }
    }

    /**
     * Joins two flag strings with ';'. A null on either side returns the other unchanged, so
     * addFlag(null, "A=1") is "A=1" and two nulls give null.
     */
    private static String addFlag(String flags, String flag) {
        if (flags == null)
            return flag;
        if (flag == null)
            return flags;
        return flags + ";" + flag;
    }
    
    /**
     * Requests a refresh with WHAT=POC for one account under a fresh RID. The server's REFRESHDONE
     * is only logged by handleRefreshResponse. Unlike most senders there is no try, so a null
     * account throws to the caller.
     */
    public static boolean sendRefreshRequest(String clientSource, Account account) {
        TMsg msg = createTimeStampedTMsg("REFRESH", clientSource);
        Integer requestID = getNextRequestID();
        msg.addTag("RID", requestID.intValue());
        msg.addTag("ACCOUNT", account.getID());
        msg.addTag("WHAT", "POC");
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * A loan goes out as a quote request of type 0. The optional start and return times become
     * flags holding epoch milliseconds and are appended to any caller flags.
     */
    public static boolean sendLoanRequest(Account account, String id, InstrumentExchange instrumentExchange, int size,
    		String route, String externid, String comment, Date loanStart, Date loanEnd, String flags, String clientSource) {
        if (loanStart != null) {
            flags = addFlag(flags, Order.FLAG_LOAN_START_TIME + "=" + loanStart.getTime());
        }
        if (loanEnd != null) {
            flags = addFlag(flags, Order.FLAG_LOAN_RETURN_TIME + "=" + loanEnd.getTime());
        }
        return sendQuoteRequest(account, id, 0, instrumentExchange, Integer.toString(size), route, externid, comment, flags, clientSource);
    }

    /**
     * A return goes out as a quote request of type 1 for the loan's account and route. The loan id
     * is the ifid of the loan's first execution, so a loan without executions returns false and
     * sends nothing. loanEnd is dereferenced outside any try, so it must not be null, while a null
     * partial simply omits the partial flag.
     */
    public static boolean sendReturnRequest(String id, Order loan, String instrumentID, Exchange lender,
    		int size, String externid, String comment, Date loanEnd, Boolean partial, String flags, String clientSource) {
    	OrderExec[] execs = loan.getExecs();
    	if (execs.length == 0) {
    		return false;
    	}
    	String loanID = execs[0].ifid;
        flags = addFlag(flags, Order.FLAG_LOAN_RETURN_LOANID + "=" + loanID);
        flags = addFlag(flags, Order.FLAG_LOAN_RETURN_TIME + "=" + loanEnd.getTime());
        if (partial != null) {
            flags = addFlag(flags, Order.FLAG_LOAN_RETURN_PARTIAL + "=" + (partial.booleanValue() ? "1" : "0"));
        }
    	return sendQuoteRequest(loan.getAccount(), id, 1, instrumentID, lender, Integer.toString(size),
    			loan.getRouteID(), externid, comment, flags, clientSource);
    }
    
	/**
	 * Splits the InstrumentExchange into instrument id and exchange, then delegates.
	 */
	public static boolean sendQuoteRequest(Account account, String id, int typ, InstrumentExchange instrumentExchange,
			String size, String route, String externid, String comment, String flags, String clientSource) {
		return sendQuoteRequest(account, id, typ, instrumentExchange.getInstrument().getID(),
				instrumentExchange.getExchange(), size, route, externid, comment, flags, clientSource);
	}

	/**
	 * Exceptions thrown while adding tags, for example from a null account or exchange, are logged
	 * and reported as false instead of reaching the caller.
	 */
	public static boolean sendQuoteRequest(Account account, String id, int typ, String instrumentID, Exchange exchange,
			String size, String route, String externid, String comment, String flags,
			String clientSource) {
		try {
            TMsg msg = createTimeStampedTMsg("QR", clientSource);
            addQuoteRequestTags(msg, account, id, typ, instrumentID, exchange, size, route, externid, comment, flags);
            return tnhSendMsg(msg, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "THROW", e);
            return false;
        }
	}
    
    /**
     * Confirms or rejects an order ticket with a C message that carries everything in FLAGS. A
     * non-empty externid is Base64-encoded from its default-charset bytes into a trailing COMMENT
     * flag, while null or "" adds nothing. isProp is unboxed and must not be null. Example result:
     * "CONFIRMTC=Y;EXCH=X;TT=T;CAPACITY=P;RESEND=N;".
     */
    public static boolean sendOrderTicketConfirmation(Integer oid, boolean confirm, String exch, String ttype,
            Boolean isProp, boolean resend, boolean isTrade, String externid) {
        TMsg msg = createTimeStampedTMsg("C", "OT");
        msg.addTag("ID", oid);

        if (externid != null && externid.length() > 0) {
            externid = ";COMMENT=" + Base64.encodeBytes(externid.getBytes());
        } else if (externid == null) {
            externid = "";
        }

        msg.addTag("FLAGS", "CONFIRMTC=" + (confirm ? "Y" : "N") + ";EXCH=" + exch + ";TT=" + ttype + ";CAPACITY="
                + (isProp.booleanValue() ? "P" : "R") + ";RESEND=" + (resend ? "Y" : "N") + ";"
                + (isTrade ? "ISTRADE=Y;" : "") + externid);

        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * A null oid creates a block trade with O, otherwise the existing order oid is changed with C.
     * Each entry of tags becomes a message tag of its own, while flags is written whole as FLAGS.
     */
    public static boolean sendBlockTradeOrder(Integer oid, FlagBuilder flags, FlagBuilder tags) {
        TMsg msg;
        if (oid != null) {
            msg = createTimeStampedTMsg("C", "BT");
            msg.addTag("ID", oid);
        } else {
            msg = createTimeStampedTMsg("O", "BT");
        }
        for (FlagBuilder.Flag f : tags.getFlagList()) {
            msg.addTag(f.key, f.value);
        }
        msg.addTag("FLAGS", flags.toString());
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * With an oid this changes an order ticket and carries only the new size V and limit L.
     * Without one it creates a ticket with type, instrument, market, volume, limit and optional
     * currency. Optional Boolean flags appear only when non-null, as Y or N.
     */
    public static boolean sendOrderTicket(Integer oid, String tempid, int typ, String isin, String market, String size,
            String price, String currency, Account account, String depot, String contrahent, String exchange,
            Boolean block, Boolean negotiated, Boolean nonmarket, Date ts, Boolean confirm, Boolean isProp,
            String swxRefMarket, String origid, String comment, boolean isTrade, int tt_index, boolean tt_defer,
            boolean tt_specialprice) {
        TMsg msg;
        if (oid != null) {
            msg = createTimeStampedTMsg("C", "OT");
        } else {
            msg = createTimeStampedTMsg("O", "OT");
        }
        if (oid != null) {
            // change order:
            msg.addTag("ID", oid);
            msg.addTag("V", size);
            msg.addTag("L", price);
        } else {
            // order:
            msg.addTag("TYPE", typ);
            msg.addTag("ISIN", isin);
            msg.addTag("MARKET", market);
            msg.addTag("VOL", size);
            msg.addTag("LIMITP", price);
            // A new ticket has no second limit, so LIMITP2 is always zero here.
            msg.addTag("LIMITP2", 0);

            if (currency != null)
                msg.addTag("CURR", currency);
        }

        if (account != null)
            msg.addTag("ACCOUNT", account.getID());
        if (comment != null)
            msg.addTag("COMMENT", comment);

        StringBuilder flags = new StringBuilder();
        if (tempid != null) {
            flags.append("QRID=");
            flags.append(tempid);
            flags.append(';');
        }

        if (ts != null) {
            flags.append("ENTERED=");
            flags.append(ts.getTime());
            flags.append(';');
        }

        if (nonmarket != null) {
            flags.append("ALTMKTIND=");
            flags.append(nonmarket.booleanValue() ? "Y" : "N");
            flags.append(';');
        }
        if (negotiated != null) {
            flags.append("PRICENEGO=");
            flags.append(negotiated.booleanValue() ? "Y" : "N");
            flags.append(';');
        }
        if (block != null) {
            flags.append("BLOCKDELAY=");
            flags.append(block.booleanValue() ? "Y" : "N");
            flags.append(';');
        }
        if (confirm != null) {
            flags.append("CONFIRM=");
            flags.append(confirm.booleanValue() ? "Y" : "N");
            flags.append(';');
        }

        // The currency also appears in the flags, unlike the CURR tag, which only a new ticket
        // carries.
        if (currency != null) {
            flags.append("CURR=");
            flags.append(currency);
            flags.append(';');
        }

        if (exchange != null) {
            flags.append("EXCH=");
            flags.append(exchange);
            flags.append(";");
        }

        if (depot != null) {
            flags.append("DEPOT=");
            flags.append(depot);
            flags.append(";");
        }

        if (contrahent != null) {
            flags.append("CPTY=");
            flags.append(contrahent);
            flags.append(";");
        }

        if (isProp != null) {
            flags.append("CAPACITY=");
            flags.append(isProp.booleanValue() ? "P" : "R");
            flags.append(";");
        }

        if (swxRefMarket != null) {
            flags.append("SWX=");
            flags.append(swxRefMarket);
            flags.append(';');
        }

        // An empty origid is treated like null and not sent.
        if (origid != null && origid.length() != 0) {
            flags.append("TMID=");
            flags.append(origid);
            flags.append(';');
        }

        if (isTrade) {
            flags.append("ISTRADE=Y;");
        }

        // The three ticket-template flags are always present and come last. The final one has no
        // trailing ';', so the string ends like "TTIX=2;TTDEFER=N;TTSPECIALPRICE=Y".
        flags.append("TTIX=");
        flags.append(tt_index);

        flags.append(";TTDEFER=");
        flags.append(tt_defer ? "Y" : "N");

        flags.append(";TTSPECIALPRICE=");
        flags.append(tt_specialprice ? "Y" : "N");

        msg.addTag("FLAGS", flags);
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * Books a manual position change as an O message on the ADJUST market, with CREATED set to the
     * given time and the limit and currency taken as passed. The message is logged at INFO here
     * because the one-argument send below logs only at FINEST.
     */
    public static boolean sendPositionAdjustment(Account account, Date time, int type, Instrument instrument,
            Currency currency, int size, double limit, String comment, String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("O", clientSource);
            msg.addTag("MARKET", "ADJUST");
            msg.addTag("ACCOUNT", account.getID());
            msg.addTag("CREATED", time.getTime());
            msg.addTag("TYPE", type);
            msg.addTag("ISIN", instrument.getID());
            msg.addTag("VOL", size);
            msg.addTag("LIMITP", limit);
            msg.addTag("CURR", currency.getCode());
            msg.addTag("LIMITP2", 0.0D);
            if (comment != null) {
                msg.addTag("COMMENT", comment);
            }
            logger.info(msg.toString());
            return tnhSendMsg(msg);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
            return false;
        }
    }

    /**
     * Builds a CI message whose tags mirror the matching O, OG, C, CG or QR message, plus OP_TYPE
     * naming which one. The returned RID matches the later CI reply in
     * handleOrderCostsCalculationResult; null means the send failed.
     */
    public static Integer sendOrderCostsCalculationRequest(OrderCostsCalculationRequest request, String clientSource) {
        TMsg msg = createTimeStampedTMsg("CI", clientSource);
        Integer requestID = getNextRequestID();
        msg.addTag("RID", requestID);

        String operationType = null;

        if (request.isForOrderCreation()) {
            if (request.isForOrderGroup()) {
                operationType = "OG";
                msg.addTag("GROUPTYPE", request.getGroupType().toString());

                // Group members get postfixes ".0", ".1" and so on, the same layout sendOrderGroup
                // uses, so the server reads them alike.
                for (int orderIx = 0; orderIx < request.getOrderCreateParams().length; orderIx++) {
                    String postfix = "." + Integer.toString(orderIx);
                    addOrder1(msg, postfix, request.getOrderCreateParams()[orderIx]);
                    addOrder2(msg, postfix, null, request.getOrderCreateParams()[orderIx]);
                }
            } else {
                operationType = "O";
                // A single-order request uses only the first entry of getOrderCreateParams and no
                // postfix.
                addOrder1(msg, "", request.getOrderCreateParams()[0]);
                addOrder2(msg, "", null, request.getOrderCreateParams()[0]);
            }
        } else if (request.isForOrderChange()) {
            if (request.isForOrderGroup()) {
                operationType = "CG";
                for (int i = 0; i < request.getOrderChangeParams().length; i++) {
                    addChangeOrderTags(msg, "." + i, request.getOrderChangeParams()[i]);
                }
            } else {
                operationType = "C";
                addChangeOrderTags(msg, "", request.getOrderChangeParams()[0]);
            }
        } else if (request.isForQuote()) {
            operationType = "QR";
            OrderCostsCalculationRequest.OrderCostsCalculationQuoteParams params = request.getQuoteParams();

            addQuoteRequestTags(msg, params.getAccount(), params.getId(), params.getType(),
            		params.getInstrumentExchange().getInstrument().getID(),
            		params.getInstrumentExchange().getExchange(),
            		params.getSize(), params.getRoute(), params.getExternid(),
            		params.getComment(), params.getFlags());
            // Price and currency are optional for a quote request and added only together, when a
            // price is set.
            if (params.getPrice() != null) {
                msg.addTag("PRICE", params.getPrice());
                msg.addTag("CURR", params.getCurrency());
            }
        }
        msg.addTag("OP_TYPE", operationType);
        boolean rc = tnhSendMsg(msg, Level.INFO);
        if (!rc) {
            logger.warning("Failed to send order costs calculation request.");
            return null;
        } else {
            return requestID;
        }
    }

    /**
     * The group id is sent both as RID and as GROUPID, so replies can be matched to the group.
     * Each member gets postfix ".i" in its array position, which order book replies report back as
     * GROUPMEMBERINDEX.
     */
    public static boolean sendOrderGroup(String groupID, OrderGroupType groupType, OrderCheck orderCheck,
            String clientSource, OrderCreateParams... orders) {
        TMsg msg = createTimeStampedTMsg("OG", addOrderCheckToClientSource(clientSource, orderCheck));

        msg.addTag("RID", groupID);
        msg.addTag("GROUPID", groupID);
        msg.addTag("GROUPTYPE", groupType.toString());

        for (int orderIx = 0; orderIx < orders.length; orderIx++) {
            String postfix = "." + Integer.toString(orderIx);
            addOrder1(msg, postfix, orders[orderIx]);
            addOrder2(msg, postfix, null, orders[orderIx]);
        }
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * Sends two linked O messages sharing one generated OCOGROUP: the normal limit order and a
     * stop leg. A stop of exactly 0 falls back to a single sendOrder without a request id.
     */
    public static boolean sendOldOCOOrder(OrderCheck orderCheck, String clientSource, OrderCreateParams orderCreateParams,
            double ocoStop, boolean ocoStopAbsolute) {

        if (ocoStop == 0) {
            return sendOrder(null, orderCheck, clientSource, orderCreateParams);
        }

        TMsg msg = createTimeStampedTMsg("O", addOrderCheckToClientSource(clientSource, orderCheck));

        addOrder1(msg, "", orderCreateParams);
        String ocogroup = genGroupCode();

        msg.addTagNN("OCOGROUP", ocogroup);
        // The clone is taken after OCOGROUP but before addOrder2. The stop leg therefore keeps the
        // order identity and group tags but none of the limit, OTO or flag tags added to the first
        // message.
        TMsg clonedMsg = msg.clone();
        addOrder2(msg, "", null, orderCreateParams);
        clonedMsg.addTag("LIMITP", "0");
        double lp = orderCreateParams.orderParams.price;
        // A relative offset is applied away from the limit by its absolute value. For example,
        // for a sell, price 100 and ocoStop 2, LIMITP2 is 98.
        if (ocoStopAbsolute) {
            // An absolute stop is used as given, so ocoStop 95 makes LIMITP2 95 whatever the limit
            // is.
            lp = ocoStop;
        } else {
            if (orderCreateParams.orderParams.type == Order.TYPE_SELL) {
                // stop/limit price lies below
                lp -= Math.abs(ocoStop);
            } else {
                // stop/limit price lies above
                lp += Math.abs(ocoStop);
            }
        }

        clonedMsg.addTag("LIMITP2", lp);

        // The limit order goes first. If it fails the stop leg is not sent; if the stop leg fails,
        // the limit order has already been sent and stays out.
        if (!tnhSendMsg(msg, Level.INFO)) {
            return false;
        }
        if (!tnhSendMsg(clonedMsg, Level.INFO)) {
            return false;
        }

        return true;
    }

    /**
     * rid, when given, travels inside FLAGS as the create-request-id flag, so the server's replies
     * can be matched to this request.
     */
    public static boolean sendOrder(String rid, OrderCheck orderCheck, String clientSource,
            OrderCreateParams orderCreateParams) {
        TMsg msg = createTimeStampedTMsg("O", addOrderCheckToClientSource(clientSource, orderCheck));

        addOrder1(msg, "", orderCreateParams);
        addOrder2(msg, "", rid, orderCreateParams);
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * Writes the identity, size, account, route and expiry tags with the given postfix: "" for a
     * lone order, ".i" for group members. orderParams, account, instrumentExchange and
     * expiry.expiryDate must all be non-null, because they are dereferenced without checks.
     */
    public static void addOrder1(TMsg msg, String postfix, OrderCreateParams orderCreateParams) {
        String size = Integer.toString(orderCreateParams.orderParams.size);

        msg.addTag("TYPE" + postfix, orderCreateParams.orderParams.type);
        msg.addTag("ISIN" + postfix, orderCreateParams.instrumentExchange.getInstrument().getID());
        msg.addTag("MARKET" + postfix, orderCreateParams.instrumentExchange.getExchange().getID());

        msg.addTag("VOL" + postfix, size);

        msg.addTag("ACCOUNT" + postfix, orderCreateParams.orderParams.account.getID());
        msg.addTag("DEST" + postfix, orderCreateParams.route);
        msg.addTag("VALIDUNTIL" + postfix, orderCreateParams.expiry.expiryDate.getTime());
        if (orderCreateParams.expiry.expiryType != null) {
            msg.addTag("EXPIRYTYPE" + postfix, orderCreateParams.expiry.expiryType.id);
        }
        if (orderCreateParams.externid != null) {
            msg.addTag("EXTERNID" + postfix, orderCreateParams.externid);
        }
        if (orderCreateParams.comment != null && orderCreateParams.comment.length() != 0) {
            msg.addTag("COMMENT" + postfix, orderCreateParams.comment);
        }

        // The Boolean active state goes out as 1 or 0.
        msg.addTag("ACTIVE" + postfix, orderCreateParams.orderParams.active ? 1 : 0);
    }

    /**
     * Adds the price and flag tags. LIMITP2 carries the trailing offset when stopMode is
     * STOPMODE_TRAILING_STOP, and otherwise the stop price. An OTO group code is generated only
     * when an if-done leg is requested.
     */
    public static boolean addOrder2(TMsg msg, String postfix, String rid, OrderCreateParams orderCreateParams) {
        String limit = formatPrice(orderCreateParams.orderParams.price);
        String limit2 = null;
        double limit2Double;
        if (orderCreateParams.orderParams.stopMode == Order.STOPMODE_TRAILING_STOP) {
            limit2Double = orderCreateParams.orderParams.stopOffset;
        }
        else {
            limit2Double = orderCreateParams.orderParams.stopPrice;
        }
        limit2 = formatPrice(limit2Double);

        // A value of exactly 0.0 means no take-profit or stop leg is requested, so that leg is
        // left out of both OTOGROUP and the flags.
        String ifDoneProfit = (orderCreateParams.orderParams.ifDoneProfit == 0.0) ? null
                : formatPrice(orderCreateParams.orderParams.ifDoneProfit);
        String ifDoneStop = (orderCreateParams.orderParams.ifDoneStop == 0.0) ? null : formatPrice(orderCreateParams.orderParams.ifDoneStop);
        String otogroup;
        // An OTO code is made only when at least one if-done leg exists. That covers a profit
        // target, a stop, or market-on-close.
        if (ifDoneProfit != null || ifDoneStop != null || orderCreateParams.orderParams.ifDoneMOC) {
            otogroup = genGroupCode();
        } else {
            otogroup = null;
        }
        msg.addTagNN("OTOGROUP" + postfix, otogroup);

        msg.addTag("LIMITP" + postfix, limit);
        // LIMITP2 carries what the code above chose: the trailing offset or the stop price,
        // formatted like any price.
        msg.addTag("LIMITP2" + postfix, ((limit2 == null) ? "0" : limit2));

        StringBuilder flags = buildOrderFlags(rid, orderCreateParams, ifDoneProfit, ifDoneStop);

        // FLAGS is left out entirely when no flag applies, not sent as an empty string.
        if (flags.length() > 0) {
            msg.addTag("FLAGS" + postfix, flags);
        }

        return true;
    }

    /**
     * Assembles the order flags as "KEY=value;" pairs in a fixed order. Optional values are
     * written only when set: non-null and non-empty strings, positive timestamps and minimum beat
     * sizes, non-zero visible sizes, and a stop mode or opening/closing value of zero or more.
     * Strategy, displayed-price and cash-account flags follow last, in that order.
     */
    private static StringBuilder buildOrderFlags(String rid, OrderCreateParams orderCreateParams, String ifDoneProfit,
            String ifDoneStop) {
        StringBuilder flags = new StringBuilder(512);

        if (rid != null) {
            flags.append(Order.FLAG_TBMXC_CREATE_RID + "=");
            flags.append(rid);
            flags.append(';');
        }

        // LIMITP2 already holds the trailing offset, so the stop price and the percent-or-absolute
        // marker travel as flags. With an offset of 2 in percent and a stop of 98.5, that gives
        // LIMITP2 "2" and the flags Order.FLAG_TSTOP_PERC=1 and Order.FLAG_TSTOP_STOP=98.5.
        if (orderCreateParams.orderParams.stopMode == Order.STOPMODE_TRAILING_STOP) {
            flags.append(Order.FLAG_TSTOP_PERC + "=");
            flags.append(orderCreateParams.orderParams.stopOffsetInPercent ? 1 : 0);
            flags.append(';');
            flags.append(Order.FLAG_TSTOP_STOP + "=");
            flags.append(formatPrice(orderCreateParams.orderParams.stopPrice));
            flags.append(';');
        }

        if (orderCreateParams.orderTimestamp > 0) {
            flags.append("OTS=");
            flags.append(orderCreateParams.orderTimestamp);
            flags.append(';');
        }

        // RES holds the visible part of an iceberg-style order. A value of 0 leaves it out, so the
        // whole size counts.
        if (orderCreateParams.visibleSize != 0) {
            flags.append("RES=");
            flags.append(orderCreateParams.visibleSize);
            flags.append(';');
        }

        if (orderCreateParams.orderParams.validPhase != null && orderCreateParams.orderParams.validPhase.length() > 0) {
            flags.append("PHASE=");
            flags.append(orderCreateParams.orderParams.validPhase);
            flags.append(';');
        }

        if (orderCreateParams.orderParams.restrictions != null && orderCreateParams.orderParams.restrictions.length() > 0) {
            flags.append("RESTRICT=");
            flags.append(orderCreateParams.orderParams.restrictions);
            flags.append(';');
        }

        // A negative stop mode means no stop mode is sent. Zero or above is sent as its number.
        if (orderCreateParams.orderParams.stopMode >= 0) {
            flags.append("STOPMODE=");
            flags.append(orderCreateParams.orderParams.stopMode);
            flags.append(';');
        }

        if (orderCreateParams.minbeatsize > 0) {
            flags.append("MINBEATSIZE=");
            flags.append(orderCreateParams.minbeatsize);
            flags.append(';');
        }

        if (ifDoneProfit != null) {
            flags.append("IFDONE_PROFIT=");
            flags.append(ifDoneProfit);
            flags.append(';');
            // The absolute marker is written only together with its value. With no profit target,
            // ifDoneProfitAbsolute has no effect.
            if (orderCreateParams.orderParams.ifDoneProfitAbsolute) {
                flags.append("IFDONE_ABS_PROFIT=1;");
            }
        }

        if (ifDoneStop != null) {
            flags.append("IFDONE_STOP=");
            flags.append(ifDoneStop);
            flags.append(';');
            if (orderCreateParams.orderParams.ifDoneStopAbsolute) {
                flags.append("IFDONE_ABS_STOP=1;");
            }
        }

        if (orderCreateParams.orderParams.ifDoneMOC) {
            flags.append("IFDONE_MOC=1;");
        }

        if (orderCreateParams.openingclosing >= 0) {
            flags.append("OPENCLOSE=");
            flags.append(orderCreateParams.openingclosing);
            flags.append(';');
        }

        // TCCY=2 marks that the size is expressed in the secondary unit.
        if (orderCreateParams.secondarySize) {
            flags.append("TCCY=2;");
        }

        addStrategyParams(flags, orderCreateParams.strategyParams);
        addReferenceQuote(flags, orderCreateParams.orderParams.referenceQuote);
        addCashAccount(flags, orderCreateParams.orderParams.cashAccount);

        return flags;
    }

    /**
     * Adds the cash-account currency flag only when a cash account is chosen.
     */
    private static void addCashAccount(StringBuilder flags, String cashAccount) {
    	if (cashAccount == null) {
    		return;
    	}
    	flags.append(Order.FLAG_CASH_ACCOUNT_CURRENCY);
    	flags.append('=');
    	flags.append(cashAccount);
    	flags.append(';');
	}

	/**
	 * Records the price and currency the user saw, formatted like any other price. The reference
	 * tick must be set whenever referenceQuote is non-null.
	 */
	private static void addReferenceQuote(StringBuilder flags, OrderCheck.ReferenceQuote referenceQuote) {
        if (referenceQuote == null) {
            return;
        }
        flags.append(Order.FLAG_DISPLAYED_PRICE);
        flags.append('=');
        flags.append(formatPrice(referenceQuote.tick.val));
        flags.append(';');
        flags.append(Order.FLAG_DISPLAYED_PRICE_CURRENCY);
        flags.append('=');
        flags.append(referenceQuote.currency);
        flags.append(';');
    }

    /**
     * Writes nothing without a strategy id. Otherwise STRATEGY comes first, followed by optional
     * settings. These are the execution style when zero or more, the min and max volume
     * percentages when positive, the trigger text, and start and end as epoch milliseconds.
     */
    private static void addStrategyParams(StringBuilder flags, OrderStrategyParams strategyParams) {
        if (strategyParams == null || strategyParams.strategyID == null) {
            return;
        }

            flags.append("STRATEGY=");
            flags.append(strategyParams.strategyID);
            flags.append(';');

            if (strategyParams.strategyExecutionStyle >= 0) {
                flags.append("STR_EXECSTYLE=");
                flags.append(strategyParams.strategyExecutionStyle);
                flags.append(';');
            }

            if (strategyParams.strategyMinVol > 0) {
                flags.append("STR_MINPCTVOL=");
                flags.append(strategyParams.strategyMinVol);
                flags.append(';');
            }

            if (strategyParams.strategyMaxVol > 0) {
                flags.append("STR_MAXPCTVOL=");
                flags.append(strategyParams.strategyMaxVol);
                flags.append(';');
            }

            if (strategyParams.strategyTrigger != null) {
                flags.append("STR_TRIGGER=");
                flags.append(strategyParams.strategyTrigger);
                flags.append(';');
            }

        if (strategyParams.strategyStartTime != null) {
            flags.append("STR_START=");
            flags.append(strategyParams.strategyStartTime.getTime());
            flags.append(';');
        }

        if (strategyParams.strategyEndTime != null) {
            flags.append("STR_END=");
            flags.append(strategyParams.strategyEndTime.getTime());
            flags.append(';');
        }
    }

    /**
     * Closes a position with an active order at limit 0 and LIMITP2 "0". It carries no route, with
     * opening/closing set to auto and CLOSEPOSITION=true as flags. The typ and size given by the
     * caller decide the direction and amount.
     */
    public static boolean sendClosePositionOrder(Account account, int typ, InstrumentExchange instrumentExchange,
            String size, OrderExpiry expiry, String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("O", clientSource);

            msg.addTag("TYPE", typ);
            msg.addTag("ISIN", instrumentExchange.getInstrument().getID());
            msg.addTag("MARKET", instrumentExchange.getExchange().getID());

            msg.addTag("VOL", size);

            msg.addTag("ACCOUNT", account.getID());
            msg.addTag("DEST", (String) null);
            msg.addTag("VALIDUNTIL", expiry.expiryDate.getTime());
            if (expiry.expiryType != null) {
                msg.addTag("EXPIRYTYPE", expiry.expiryType.id);
            }

            msg.addTag("ACTIVE", 1);

            msg.addTagNN("OCOGROUP", null);
            msg.addTagNN("OTOGROUP", null);

            msg.addTag("LIMITP", formatPrice(0.0));
            msg.addTag("LIMITP2", "0");

            // StringBuffer and StringBuilder serve alike here. addTag receives the buffer's
            // contents either way.
            StringBuffer flags = new StringBuffer(512);
            flags.append("OPENCLOSE=");
            flags.append(Order.OPENINGCLOSING_AUTO);
            flags.append(';');
            flags.append("CLOSEPOSITION=");
            flags.append(true);
            flags.append(';');

            msg.addTag("FLAGS", flags);
            return tnhSendMsg(msg, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
            return false;
        }
    }

    /**
     * Encodes which trades to release and which to combine. RCNT with OR.i/ER.i lists releases.
     * CCNT with CCNT.i and OC.i.j/EC.i.j lists combinations, so one combination of two trades
     * gives CCNT=1, CCNT.0=2 and four OC/EC tags.
     */
    public static boolean sendCombineTrades(CombinedTradesManager.CTRequest request, String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("CT", clientSource);

            if (request.tradesToRelease != null) {
                msg.addTag("RCNT", request.tradesToRelease.size());
                Iterator<TradesModel.Trade> it = request.tradesToRelease.iterator();
                int i = 0;
                while (it.hasNext()) {
                    TradesModel.Trade t = it.next();
                    msg.addTag("OR." + i, t.o.getID());
                    msg.addTag("ER." + i, t.e.dbid);
                    i++;
                }
            }

            if (request.newCombinedTrades != null) {
                msg.addTag("CCNT", request.newCombinedTrades.size());
                Iterator<TradesModel.CombinedTrade> iter = request.newCombinedTrades.iterator();
                int i = 0;
                while (iter.hasNext()) {
                    TradesModel.CombinedTrade ct = iter.next();
                    Iterator<TradesModel.Trade> tradeIter = ct.trades.iterator();
                    msg.addTag("CCNT." + i, ct.trades.size());
                    int j = 0;
                    while (tradeIter.hasNext()) {
                        TradesModel.Trade t = tradeIter.next();
                        msg.addTag("OC." + i + "." + j, t.o.getID());
                        msg.addTag("EC." + i + "." + j, t.e.dbid);
                        j++;
                    }
                    i++;
                }
            }

            // With this local switch false, the message is not sent. ERROR=0 is added and the text
            // is parsed back and given to handleCombinedTrade, the same path a server CT reply
            // would take.
            boolean activateServersideCombinedTrades = false;

            if (!activateServersideCombinedTrades) {
                msg.addTag("ERROR", 0);
                // Going through the message text gives local handling exactly the tags a server
                // reply would have.
                TMsgParser tmp = new TMsgParser(msg.toString());
                TradeNetHandler tnh = TradeNetHandler.tnh;
                if (tnh == null) {
                    return false;
                }
                tnh.handleCombinedTrade(tmp);
                return true;
            } else {
                return tnhSendMsg(msg, Level.INFO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
            return false;
        }
    }

    /**
     * Asks for open-order counts. The OO reply fills the OpenOrderInfoManager through
     * handleOpenOrderInfo.
     */
    public static boolean sendOpenOrderInfoRequest(String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("OO", clientSource);
            return tnhSendMsg(msg, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
            return false;
        }
    }

    /**
     * Sends OOC to cancel open orders. Each filter, account or market, is added only when
     * non-null, and the reply is only logged by handleCancelAllOrdersReply.
     */
    public static boolean sendCancelAllOrders(Account account, Exchange exchange, String clientSource) {
        try {
            TMsg msg = createTimeStampedTMsg("OOC", clientSource);

            if (account != null) {
                msg.addTag("ACCOUNT", account.getID());
            }
            if (exchange != null) {
                msg.addTag("MARKET", exchange.getID());
            }
            return tnhSendMsg(msg, Level.INFO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
            return false;
        }
    }

    /**
     * Only the order id is sent. Whether the cancel succeeded shows later as a state in the
     * order's book update.
     */
    public static boolean cancelOrder(Integer id, String clientSource) {
        TMsg msg = createTimeStampedTMsg("D", clientSource);

        msg.addTag("ID", id);
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * Appends the order check's short form after a '/', for example "src/xyz". With no client
     * source it is just the short form, and with no check the source is returned unchanged.
     */
    public static String addOrderCheckToClientSource(String clientSource, OrderCheck orderCheck) {
        if (orderCheck == null) {
            return clientSource;
        }
        String orderCheckStr = orderCheck.getTinyString();
        if (clientSource != null) {
            return clientSource + "/" + orderCheckStr;
        } else {
            return orderCheckStr;
        }
    }

    /**
     * One change goes out as C with unsuffixed tags, several as CG with ".i" suffixes in array
     * order. An empty call is only logged and returns false.
     */
    public static boolean changeOrder(OrderCheck orderCheck, String clientSource, OrderChangeParams... changes) {
        if (changes.length == 0) {
            logger.warning("Called without any changes: " + addOrderCheckToClientSource(clientSource, orderCheck));
            return false;
        }

        TMsg msg;

        if (changes.length == 1) {
            msg = createTimeStampedTMsg("C", addOrderCheckToClientSource(clientSource, orderCheck));
            addChangeOrderTags(msg, "", changes[0]);
        } else {
            msg = createTimeStampedTMsg("CG", addOrderCheckToClientSource(clientSource, orderCheck));
            for (int i = 0; i < changes.length; i++) {
                addChangeOrderTags(msg, "." + i, changes[i]);
            }
        }
        return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * Writes only the fields that are non-null in the change, so anything left null stays as it
     * was on the server. The order's current stop mode, not any new value, decides how the stop
     * fields are encoded.
     */
    public static void addChangeOrderTags(TMsg msg, String postfix, OrderChangeParams change) {
        msg.addTag("ID" + postfix, change.order.getID());
        int oldStopMode = change.order.getStopMode();

        if (change.active != null) {
            msg.addTag("ACTIVE" + postfix, (change.active.booleanValue() ? 1 : 0));
        }

        if (change.size != null) {
            msg.addTag("V" + postfix, change.size);
        }
        if (change.limit != null) {
            msg.addTag("L" + postfix, formatPrice(change.limit.doubleValue()));
        }
        if (change.expiry != null) {
            msg.addTag("VALIDUNTIL" + postfix, change.expiry.expiryDate.getTime());
            if (change.expiry.expiryType != null) {
                msg.addTag("EXPIRYTYPE" + postfix, change.expiry.expiryType.id);
            }
        }

        StringBuilder flags = new StringBuilder(512);
        // For a trailing stop, the S tag carries the offset and the stop price goes in a
        // flag. For other modes, S carries the stop price.
        if (oldStopMode == Order.STOPMODE_TRAILING_STOP) {
            if (change.stopPrice != null) {
                flags.append(Order.FLAG_TSTOP_STOP);
                flags.append('=');
                flags.append(formatPrice(change.stopPrice.doubleValue()));
                flags.append(';');
            }
            
            if (change.stopOffset != null) {
                msg.addTag("S" + postfix, formatPrice(change.stopOffset.doubleValue()));
            }
            
            if (change.stopOffsetInPercent != null) {
                flags.append(Order.FLAG_TSTOP_PERC);
                flags.append('=');
                flags.append(change.stopOffsetInPercent.booleanValue() ? 1 : 0);
                flags.append(';');
            }
        }
        else if (change.stopPrice != null) {
            msg.addTag("S" + postfix, formatPrice(change.stopPrice.doubleValue()));
        }
        if (change.changeRID != null) {
            flags.append(Order.FLAG_TBMXC_CHANGE_RID + "=");
            flags.append(change.changeRID);
            flags.append(';');
        }
        // RES is sent only when the visible size differs from the new size and is not 0. With size
        // 1000, visible 1000 sends nothing, and visible 200 sends RES=200.
        if (change.visibleSize != null && !change.visibleSize.equals(change.size)) {
            if (change.visibleSize.intValue() != 0) {
                flags.append("RES=");
                flags.append(change.visibleSize);
                flags.append(';');
            }
        }
        // Empty phase and restriction strings are treated like null and not sent.
        if (change.validPhase != null && change.validPhase.length() > 0) {
            flags.append("PHASE=");
            flags.append(change.validPhase);
            flags.append(';');
        }
        if (change.restrictions != null && change.restrictions.length() > 0) {
            flags.append("RESTRICT=");
            flags.append(change.restrictions);
            flags.append(';');
        }
        if (change.minBeatSize > 0) {
            flags.append("MINBEATSIZE=");
            flags.append(change.minBeatSize);
            flags.append(';');
        }

        // Here an if-done value must be positive to be sent, while order creation sends any
        // non-zero value.
        if (change.ifDoneProfit != null && change.ifDoneProfit.doubleValue() > 0) {
            flags.append("IFDONE_PROFIT=");
            flags.append(formatPrice(change.ifDoneProfit.doubleValue()));
            flags.append(';');
            if (change.ifDoneProfitAbsolute) {
                flags.append("IFDONE_ABS_PROFIT=1;");
            }
        }

        if (change.ifDoneStop != null && change.ifDoneStop.doubleValue() > 0) {
            flags.append("IFDONE_STOP=");
            flags.append(formatPrice(change.ifDoneStop.doubleValue()));
            flags.append(';');
            if (change.ifDoneStopAbsolute) {
                flags.append("IFDONE_ABS_STOP=1;");
            }
        }
        // A Boolean false or null sends nothing, so a change can add market-on-close but never
        // clears it through this flag.
        if (change.ifDoneMOC != null) {
            if (change.ifDoneMOC) {
                flags.append("IFDONE_MOC=1;");
            }
        }

        addStrategyParams(flags, change.strategyParams);
        addReferenceQuote(flags, change.referenceQuote);
        addCashAccount(flags, change.cashAccount);

        // The stop mode is appended only when some other flag is already present and the mode is
        // above 0. A change with no flags therefore sends no FLAGS tag at all.
        if (flags.length() > 0) {
            if (oldStopMode > 0) {
                flags.append("STOPMODE=");
                flags.append(oldStopMode);
                flags.append(';');
            }

            msg.addTag("FLAGS" + postfix, flags);
        }
    }

    /**
     * Asks the server for a quote update on one instrument and market for the given account.
     */
    public static boolean sendQuoteUpdateRequest(Account acc, InstrumentExchange instrumentExchange) {
		TMsg msg = createTimeStampedTMsg("QUR");
		msg.addTag("ACCOUNT", acc);
		msg.addTag("ISIN", instrumentExchange.getInstrument().getID());
		msg.addTag("MARKET", instrumentExchange.getExchange().getID());
		return tnhSendMsg(msg, Level.INFO);
    }

    /**
     * The class lock is the same one run holds while sending the stored value after login. A new
     * value is pushed to a running instance at once, and a value equal to the stored one sends
     * nothing.
     */
    public synchronized static void setCancelOnLogoutDelay(int cancelOnLogoutDelay) {
        if (cancelOnLogoutDelay != TradeNetHandler.cancelOnLogoutDelay) {
            TradeNetHandler.cancelOnLogoutDelay = cancelOnLogoutDelay;
            if (tnh != null) {
                tnh.sendCancelOnLogoutDelay(cancelOnLogoutDelay);
            }
        }
    }
    
    /**
     * Asks for trade parameters of each instrument and account pair, numbered ISIN.x and ACCOUNT.x
     * from 0. The IP reply is handled by handleInstrumentParameters.
     */
    public static boolean requestInstrumentParameters(Collection<MultiKey2<String, Account>> instrumentAccountPairs) {
    	TMsg msg = createTimeStampedTMsg("RIP");
    	int x = 0;
    	for (MultiKey2<String, Account> instrumentAccountPair: instrumentAccountPairs) {
    		msg.addTag("ISIN." + x, instrumentAccountPair.getSubKey1());
    		msg.addTag("ACCOUNT." + x, instrumentAccountPair.getSubKey2().getID());
    		x++;
    	}
    	return tnhSendMsg(msg);
    }

    /**
     * Shared by quote, loan, return and cost requests. FLAGS always starts with QRID=id followed
     * by any caller flags, so id "q1" with flags "A=1" gives "QRID=q1;A=1". VALIDDAYS is always 0.
     */
    private static void addQuoteRequestTags(TMsg msg, Account account, String id, int typ, String instrumentID,
			Exchange exchange, String size, String route, String externid, String comment,
			String flags) {
		msg.addTag("TYPE", typ);
		msg.addTag("ISIN", instrumentID);
		msg.addTag("MARKET", exchange.getID());
		msg.addTag("VOL", size);
		msg.addTag("ACCOUNT", account.getID());
		msg.addTag("DEST", route);
		if (externid != null) {
			msg.addTag("EXTERNID", externid);
		}
		if (comment != null) {
			msg.addTag("COMMENT", comment);
		}
		msg.addTag("FLAGS", addFlag("QRID=" + id, flags));
		msg.addTag("VALIDDAYS", 0);
	}

	/**
	 * Copies tnh once, so the null check and the send use the same instance even if run clears the
	 * field in between.
	 */
	private static boolean tnhSendMsg(TMsg msg) {
        TradeNetHandler tnh = TradeNetHandler.tnh;
        return (tnh != null) ? tnh.sendMsg(msg) : false;
    }

    private static boolean tnhSendMsg(TMsg msg, Level level) {
        TradeNetHandler tnh = TradeNetHandler.tnh;
        return (tnh != null) ? tnh.sendMsg(msg, level) : false;
    }

    /**
     * Messages sent without an explicit level are logged only at FINEST, which keeps pings and
     * status replies out of normal logs.
     */
    @Override
    protected boolean sendMsg(TMsg msg) {
        return sendMsg(msg, Level.FINEST);
    }

    /**
     * The level check avoids building the message text when the level is off. Sending itself goes
     * through the superclass.
     */
    protected boolean sendMsg(TMsg msg, Level level) {
        if (logger.isLoggable(level)) {
            logger.log(level, msg.toString());
        }
        return super.sendMsg(msg);
    }

    /**
     * Set by die, or by run on a quit before login or a failed login. The read loop checks it
     * before each line, and the catch in run uses it to tell an intended stop from an error.
     */
    private volatile boolean dienow;

    @Override
    public void die(int error, String errorTextOrClientSource) {
        dienow = true;
        try {
            if (sw != null) {
                try {
                    sendQuit(error, errorTextOrClientSource);
                } catch (Exception e) {
                    // ignore
                }
            }
            closeSocket();
            interrupt();
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Each execution that arrives without EDBID takes the next value of this counter, so such
     * executions get ids that differ within the process.
     */
    private static volatile long dummyExecDBID;
    
    private boolean initialTradeInfoReceived = false;

	/**
	 * Set when each ping is sent and read by handlePingReply to compute the round-trip latency on
	 * the local clock.
	 */
	private long lastPingTime;
    
    @Override
    public void sendPing() {
        lastPingTime = System.currentTimeMillis();
    	TMsg msg = new TMsg("E");
        msg.addTag("T", lastPingTime);
        sendMsg(msg);
    }

    /**
     * Reads A0, A1 and so on until the first missing index, adding each with its text, FXG group
     * and parent. Then it finishes the account list and applies the API permissions. Example: A0
     * and A1 present and A2 missing adds two accounts. NOLIMITS only switches unlimited trading
     * on, never off, and both API permissions default to allowed when their tags are missing.
     */
    private void handleAccountInfo(TMsgParser mp) {
        tradeManagers.accountManager.beginAccounts();
        int c = 0;
        while (true) {
            String id = mp.getTagC("A" + c, StringPools.ACCOUNT_POOL);
            if (id == null) {
                tradeManagers.accountManager.finishAccounts();
                if (mp.getTagAsBoolean("NOLIMITS")) {
                    OrderCheck.setUnlimitedTrading(true);
                }
                APIHandler.setTradingAllowed(mp.getTagAsBoolean("APITRADES", true));
                APIHandler.setQuoterequestsAllowed(mp.getTagAsBoolean("APIQUOTEREQUESTS", true));
                APIHandler.ACCOUNT_MAP.refresh();
                break;
            } else {
                String txt = mp.getTag("I" + c);
                String fxg = mp.getTag("FXG" + c);
                String parentID = mp.getTag("P" + c);
                tradeManagers.accountManager.addAccount(id, txt, fxg, parentID);
            }

            c++;
        }
    }

	/**
	 * The message is stored even for an unknown account, then with a null account, after a
	 * warning.
	 */
	private void handleAccountMessage(TMsgParser mp) {
		String acc = mp.getTag("ACC");
        int pri = mp.getTagAsInt("PRI");
		String msg = mp.getTag("M");
		String body = mp.getTagAsByteString("BODY");
		
		Account account = Account.findAccount(acc);
                if (account == null) {
                    logger.warning("Account message received for unknown account "
                            + acc + ": pri=" + pri + ", msg=" + msg + ", body=" + body);
                }
   
                // When a description regex is configured, only messages whose whole text matches
                // it are kept. Without one, just the throttling notices with the prefix below are
                // dropped.
                if (XTPMain.accountMessages_descriptionRegex != null) {
                    if (msg == null || 
                            !XTPMain.accountMessages_descriptionRegex.matcher(msg).matches()) {
                        logger.info("Ignoring message due to regex: acc=" + acc + ": pri=" + pri + ", msg=" + msg + ", body=" + body);
                        return;
                    }
                } else if (msg != null && msg.startsWith("Transaction limit hit, throttling order ")) {
                    logger.info("Ignoring message: acc=" + acc + ": pri=" + pri + ", msg=" + msg + ", body=" + body);
                    return;
                }
                
                tradeManagers.accountMessageManager.addAccountMessage(account, pri, msg, body);
	}
	
        /**
         * Builds loan entries keyed by account, instrument, lender and custodian, reading indexed
         * rows until ACCOUNT.c is missing. Rows for unknown accounts are skipped but still advance
         * c. The finished map replaces the loan portfolio along with the cutoff time and last
         * DBID.
         */
        private void handleLoanPortfolioReply(TMsgParser mp) {
                long cutoff = mp.getTagAsLong("CUTOFF");
                long lastDBID = mp.getTagAsLong("DBID");
                logger.info("CUTOFF=" + new Date(cutoff) + ", DBID=" + lastDBID);

                Map<LoanPortfolio.EntryKey, LoanPortfolio.Entry> loanEntries = new HashMap<>();
                int c = 0;
                while (true) {
                        String acc = mp.getTagC("ACCOUNT." + c, StringPools.ACCOUNT_POOL);
                        if (acc == null) {
                                break;
                        }

                        String instrumentID = mp.getTagC("ISIN." + c, StringPools.INSTRUMENT_ID_POOL);
                        String lenderID = mp.getTag("LENDER." + c);
                        String custodianID = mp.getTag("CUSTODIAN." + c);
                        long loanEndTime = mp.getTagAsLong("LOANEND." + c);
                        int openSize = mp.getTagAsInt("SIZE." + c, 0);
                        // ORDERS is a comma-separated list of order ids, and empty pieces are
                        // skipped, so a missing tag gives an empty set. A non-numeric piece throws
                        // NumberFormatException, which ends the session through run's catch.
                        String orderIDStrs = mp.getTag("ORDERS." + c, "");
                        Set<Integer> orderIDs = new HashSet<>();
                        for (String orderIDStr : orderIDStrs.split(",")) {
                            if (!orderIDStr.isEmpty()) {
                                orderIDs.add(Integer.valueOf(orderIDStr));
                            }
                        }
                        Account account = Account.findAccount(acc);

			if (account == null) {
                            logger.warning("Ignoring loan portfolio entry received for unknown account "
                                    + acc + ": instrumentID=" + instrumentID + ", lenderID=" + lenderID + ", custodianID=" + custodianID
                                    + ", loanEndTime=" + loanEndTime + ", openSize=" + openSize);
                            c++;
                            continue;
                        }
                        LoanPortfolio.EntryKey entryKey = new LoanPortfolio.EntryKey(account, instrumentID, lenderID, custodianID);
                        LoanPortfolio.Entry entry = loanEntries.get(entryKey);
                        // Rows with the same key are merged. Sizes 100 and 50 with orders "1,2"
                        // and "2,3" become one entry of 150 with orders {1,2,3}.
                        if (entry == null) {
                                entry = new LoanPortfolio.Entry(entryKey, openSize, orderIDs);
                        } else {
                                Set<Integer> newOrderIDs = new HashSet<>(entry.orderIDs);
                                newOrderIDs.addAll(orderIDs);
                                entry = new LoanPortfolio.Entry(entryKey, entry.openSize + openSize, Collections.unmodifiableSet(newOrderIDs));
                        }
                        loanEntries.put(entryKey, entry);
                        c++;
                }
                tradeManagers.loanPortfolio.update(loanEntries, cutoff, lastDBID);                
        }

	/**
	 * An ERROR tag turns the whole reply into an error report. Otherwise each indexed row becomes
	 * a PortfolioEntry and the list replaces the portfolio as of CUTOFF. Rows for unknown accounts
	 * are skipped with a warning.
	 */
	private void handlePortfolioReply(TMsgParser mp) {
        if (!mp.hasTag("ERROR")) {
            long cutoff = mp.getTagAsLong("CUTOFF");
            logger.info("CUTOFF=" + new Date(cutoff));

            int keyCount = mp.getTagAsInt("KEYCOUNT", 0);

            boolean priceFactorPremultiplied = mp.getTagAsBoolean("PFVALUESAREPFADJUSTED", false);

            // KEYID.0 … KEYID.(KEYCOUNT-1) name extra per-row columns. ISIN and ACCOUNT are left
            // out because they are read on their own, and a row's value for a key is kept only
            // when it is non-empty.
            Set<String> extraPropertyKeys = new HashSet<>();
            for (int i = 0; i < keyCount; ++i) {
                String keyID = mp.getTag("KEYID." + i);
                if (keyID != null && !"ISIN".equals(keyID) && !"ACCOUNT".equals(keyID)) {
                    if (!extraPropertyKeys.contains(keyID)) {
                        extraPropertyKeys.add(keyID);
                    }
                }
            }

            List<Portfolio.PortfolioEntry> portfolioEntries = new ArrayList<>();
            int c = 0;
            while (true) {
                String acc = mp.getTag("ACCOUNT." + c);
                if (acc == null) {
                    break;
                }

                Map<String, String> moreProperties = null;
                for (String extraPropertyKey : extraPropertyKeys) {
                    String extraPropertyValue = mp.getTag(extraPropertyKey + "." + c);
                    if (extraPropertyValue != null && !extraPropertyValue.isEmpty()) {
                        if (moreProperties == null) {
                            moreProperties = new HashMap<>();
                        }
                        moreProperties.put(extraPropertyKey, extraPropertyValue);
                    }
                }

                String instrumentID = mp.getTagC("ISIN." + c, StringPools.INSTRUMENT_ID_POOL);
                // A missing or non-positive price factor counts as 1.0.
                double priceFactor = mp.getTagAsDouble("PF." + c, 1.0);
                if (priceFactor <= 0.0) {
                    priceFactor = 1.0;
                }
                double reversePremultiplication;
                // When the server has already multiplied values by the price factor, they are
                // divided back. With factor 0.01, a VAL of 5 becomes a cost of 500, while sizes
                // and the fallback price stay unscaled.
                if (priceFactorPremultiplied) {
                    reversePremultiplication = 1.0 / priceFactor;
                }
                else {
                    reversePremultiplication = 1.0;
                }

                BigDecimal openSize = new BigDecimal(mp.getTag("VOL." + c, "0"));

                // "VAL" = fifo unrealised gains total cost
                double fifoUnrealisedCost = mp.getTagAsDouble("VAL." + c, 0.0) * reversePremultiplication;
                // The FIFO cost takes the sign of the position. VOL -10 with a cost of 500 gives
                // -500.
                fifoUnrealisedCost = (openSize.signum() < 0) ? 0.0-fifoUnrealisedCost : fifoUnrealisedCost;

                // "UC" = unrealised gains total cost
                double unrealisedCost = mp.getTagAsDouble("UC." + c, Double.NaN);
                // Without UC, the already sign-adjusted and rescaled FIFO cost is used. A UC value
                // is rescaled but its sign is kept as sent.
                unrealisedCost = Double.isNaN(unrealisedCost) ? fifoUnrealisedCost : unrealisedCost * reversePremultiplication;

                BigDecimal buyTotalSize = new BigDecimal(mp.getTag("BTS." + c, "0"));
                double buyTotalCost = mp.getTagAsDouble("BTC." + c, 0.0) * reversePremultiplication;
                BigDecimal sellTotalSize = new BigDecimal(mp.getTag("STS." + c, "0"));
                double sellTotalCost = mp.getTagAsDouble("STC." + c, 0.0) * reversePremultiplication;

                double fallbackPriceValue = mp.getTagAsDouble("REFVAL." + c, 0.0);
                String fallbackPriceCurrency = mp.getTag("REFVALCCY." + c);

                String symbols = mp.getTag("SYMB." + c);
                String name = mp.getTag("NAME." + c);
                Account account = Account.findAccount(acc);
			    if (account == null) {
			        logger.warning("Ignoring portfolio entry received for unknown account "
                            + acc + ": instrumentID=" + instrumentID + ", openSize=" + openSize
                            + ", unrealisedCost=" + unrealisedCost + ", symbols=" + symbols + ", name=" + name);
			        c++;
			        continue;
			    }
                Portfolio.FallbackPrice fallbackPrice;
                // A reference value of 0 or less means there is no fallback price.
                if (fallbackPriceValue > 0.0) {
                    fallbackPrice = new Portfolio.FallbackPrice(fallbackPriceValue, fallbackPriceCurrency);
                }
                else {
                    fallbackPrice = null;
                }
                Portfolio.PortfolioEntry p = new Portfolio.PortfolioEntry(account, instrumentID, openSize, fifoUnrealisedCost, unrealisedCost,
                        buyTotalSize, buyTotalCost, sellTotalSize, sellTotalCost, priceFactor, symbols, name, moreProperties,
                        fallbackPrice);
                portfolioEntries.add(p);
                c++;
            }
            tradeManagers.portfolio.set(portfolioEntries, cutoff);
        }
        else {
            String errorText = mp.getTag("ERRORTEXT");
            // An empty or whitespace-only error text is replaced by a localized default, so the
            // portfolio always reports some text.
            if (errorText == null || errorText.trim().isEmpty()) {
				logger.warning("error text null or empty, using default text instead");
				errorText = Messages.getString("TradeNetHandler.unknownPortfolioErrorText");
			}
            tradeManagers.portfolio.reportError(errorText);
        }
	}

	private void handleTradeInfo(TMsgParser mp) {
		if (logger.isLoggable(Level.FINE)) logger.fine(mp.toString());
		Map<String, ExchTradeInfo> exchanges = ExchTradeInfo.parseTradeInfoMessage(null, mp, null, null);
		int pass = 0;
		for (ExchTradeInfo info: exchanges.values()) {
			++pass;
			if (info.code == null) {
				logger.warning("info.code=null pass=" + pass);
				logger.warning(mp.toString());
				continue;
			}
			Exchange.updateTradeInfo(info, !initialTradeInfoReceived);
		}
		initialTradeInfoReceived = true;
		APIHandler.ACCOUNT_MAP.refresh();
	}

    /**
     * Rebuilds the release set and the combination map from the CT tag layout written by
     * sendCombineTrades. Each combination with a positive count gets one new id from the manager,
     * shared by all its trades. Any exception is logged and swallowed, so a bad CT message never
     * reaches the read loop.
     */
    private void handleCombinedTrade(TMsgParser mp) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(mp.toString());
        }
        try {
            Set<CombinedTradesManager.GhostTrade> toRelease = new HashSet<>();
            int releaseCount = mp.getTagAsInt("RCNT", 0);
            for (int i = 0; i < releaseCount; ++i) {
                Integer oid = mp.getTagAsInteger("OR." + i, null);
                int eid = mp.getTagAsInt("ER." + i);
                toRelease.add(new CombinedTradesManager.GhostTrade(oid, eid));
            }

            Map<CombinedTradesManager.GhostTrade, Long> toCombine = new HashMap<>();
            int combinationsCount = mp.getTagAsInt("CCNT", 0);
            for (int i = 0; i < combinationsCount; ++i) {
                int count = mp.getTagAsInt("CCNT." + i);
                if (count > 0) {
                    Long nextID = tradeManagers.combinedTradesManager.getNextCombinationID();
                    for (int j = 0; j < count; ++j) {
                        Integer oid = mp.getTagAsInteger("OC." + i + "." + j, null);
                        int eid = mp.getTagAsInt("EC." + i + "." + j);
                        toCombine.put(new CombinedTradesManager.GhostTrade(oid, eid), nextID);
                    }
                }
            }

            tradeManagers.combinedTradesManager.handleGhostCombinedTrades(toRelease, toCombine,
                    mp.getTagAsInt("ERROR", 0), mp.getTag("ERRORTEXT"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
        }
    }
    
    /**
     * Rows whose ACCOUNT or MARKET tag is missing or unknown keep a null account or exchange
     * instead of being dropped. The whole list replaces the previous open-order info.
     */
    private void handleOpenOrderInfo(TMsgParser mp) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(mp.toString());
        }
        try {

            List<OpenOrderInfoManager.OpenOrderInfo> openOrderInfoList = new ArrayList<OpenOrderInfoManager.OpenOrderInfo>();
            int count = mp.getTagAsInt("CNT", 0);
            for (int i = 0; i < count; ++i) {
                Account account = null;
                Exchange exchange = null;

                String acc = mp.getTag("ACCOUNT." + i);
                if (acc != null) {
                    account = Account.findAccount(acc);
                }
                String exch = mp.getTag("MARKET." + i);
                if (exch != null) {
                    exchange = Exchange.findExchange(exch);
                }

                int orderCount = mp.getTagAsInt("ORDERCNT." + i, 0);

                openOrderInfoList.add(new OpenOrderInfoManager.OpenOrderInfo(account, exchange, orderCount));
            }
			
            tradeManagers.openOrderInfoManager.setOpenOrderInfo(openOrderInfoList);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "THROW", e);
        }
    }

    /**
     * Whether the cancel-all worked shows in the individual order updates; this reply is only
     * logged.
     */
    private void handleCancelAllOrdersReply(TMsgParser mp) {
        logger.info("<< " + mp);
    }

	/**
	 * Runs the flag change on the Swing event thread, since callers are on the network thread.
	 * Nothing happens when no environment exists.
	 */
	private static void setEnvironmentTradeLatencyIndicated(final boolean latencyIndicated) {
		final XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
		if (environment != null) {
			SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                environment.setTradeLatencyIndicated(latencyIndicated);
                            }
			});
		}
	}

    /**
     * Latency is the local receive time minus lastPingTime. The time offset is the receive time
     * minus the reply's T tag, which counts as 0 when missing. Example: a ping sent at 1000,
     * answered at 1040 with T=1010, gives latency 40 and offset 30. A latency whose log level
     * reaches WARNING marks the environment as having trade latency.
     */
    private void handlePingReply(TMsgParser mp) {
    	if (logger.isLoggable(Level.FINE)) {
        	logger.fine(mp.toString());
        }
        long replyReceivedTime = System.currentTimeMillis();
        long replySentTime = mp.getTagAsLong("T", 0);

        try {
            Object[] args = getSessionInfo();
            Object[] newArgs = new Object[args.length + 4];
            System.arraycopy(args, 0, newArgs, 0, args.length);
            newArgs[args.length] = stat().getStatistics().getSessionTransmitted() / 1024.0;
            newArgs[args.length + 1] = stat().getStatistics().getSessionReceived() / 1024.0;
            long latency = replyReceivedTime - lastPingTime;
            Level latencyLogLevel = XTPUtilities.getLoggingLevelForLatency(latency);
            if (logger.isLoggable(latencyLogLevel)) {
                logger.log(latencyLogLevel, "Latency: " + latency);
            }
            setEnvironmentTradeLatencyIndicated(latencyLogLevel.intValue() >= Level.WARNING.intValue());
            newArgs[args.length + 2] = latency;

            long timeOffset = replyReceivedTime - replySentTime;
            newArgs[args.length + 3] = timeOffset;

            // Fills the format from getLatencyFormat(true): the session info, then sent and
            // received KB, latency and offset.
            netStatus.setLatencyInfo(getLatencyFormat(true).format(newArgs));
            netStatus.setTimeOffset(timeOffset);
        } catch (SSLPeerUnverifiedException e) {
            logger.log(Level.SEVERE, "THROW", e);
            netStatus.setLatencyInfo(Messages.getString("TradeNetHandler.latencyInfoPrefix"));
        }
    }

    /**
     * Answers a server status request with STAT, echoing its RID so the server can match the
     * reply.
     */
    private void handleStatusRequest(TMsgParser mp) {
        TMsg msg = createTimeStampedTMsg("STAT");

        msg.addTag("RID", mp.getTag("RID"));
        sendMsg(msg);
    }

    /**
     * A missing ERROR tag or ERROR 0 counts as success and is logged at FINE; any other code is
     * logged at INFO.
     */
    private void handleRefreshResponse(TMsgParser mp) {
        Integer error = mp.getTagAsInteger("ERROR", null);
        Level logLevel;
        if (error == null || error.intValue() == 0) {
            logLevel = Level.FINE;
        } else {
            logLevel = Level.INFO;
        }
        if (logger.isLoggable(logLevel)) {
            logger.log(logLevel, mp.toString());
        }
    }

    /**
     * RID FR marks the fetch that handleBookReply sends for unknown orders. Its start notice only
     * goes to the log, so book request listeners see only their own numeric requests.
     */
    private void handleBookStarted(TMsgParser mp) {
    	String rid = mp.getTag("RID");
    	if ("FR".equals(rid)) {
    		if (logger.isLoggable(Level.FINE)) logger.fine(mp.toString());
    	}
    	else {
    		logger.info(mp.toString());
    		tradeManagers.orderManager.getBookRequestManager().fireBookRequestStarted(mp.getTagAsInteger("RID", null), mp.getTagAsInteger("CNT", null));
        }
    }

    /**
     * FR fetches end without notifying anyone. For other requests, the error text is stored under
     * the error id for getOrderBookRequestError before listeners learn the request finished.
     */
    private void handleBookFinished(TMsgParser mp) {
        if (logger.isLoggable(Level.FINE)) logger.info(mp.toString());
        String rid = mp.getTag("RID");
    	if ("FR".equals(rid)) {
    		return;
    	}
        Integer requestID = mp.getTagAsInteger("RID", null);
        Integer errorID = mp.getTagAsInteger("ERROR", null);
        if (errorID != null) {
            orderRequestErrors.put(errorID, mp.getTag("ERRORTEXT"));
        }
        boolean canceled = mp.getTagAsBoolean("CANCELED", false);
        tradeManagers.orderManager.getBookRequestManager().fireBookRequestFinished(requestID, errorID, canceled);
    }

    /**
     * Applies one order from a B (full) or b (incremental) message. It parses group membership and
     * order data, then the indexed states and executions, and finally sets the order and passes it
     * to the order manager. Messages without an ID or for an unknown account are dropped with a
     * warning.
     */
    private void handleBookReply(TMsgParser mp, boolean incremental) {
        logger.info(mp.toString());
        
        Integer requestID = mp.getTagAsInteger("RID", null);
        Integer id = mp.getTagAsInteger("ID", null);
        if (id == null) {
            logger.warning("Order received with missing or invalid ID; ignoring.");
            return;
        }
        
        String accountStr = mp.getTagC("ACCOUNT", StringPools.ACCOUNT_POOL);
        Account account = Account.findAccount(accountStr);
        if (account == null) {
            logger.warning("Ignoring order received for unknown account " + accountStr + ".");
            return;
        }

        Order o = tradeManagers.orderManager.findOrderByID(id);
        // An incremental update for an order not yet known cannot be merged. Instead a B request
        // with RID FR asks for the whole order, and the partial data is dropped.
        if (o == null) {
            if (incremental) {
                TMsg b = new TMsg("B");
                b.addTag("ID", id);
                b.addTag("RID", "FR");
                sendMsg(b);
                return;
            }
            else {
                o = tradeManagers.orderManager.createOrder(id);
            }
        } else {
            // A book request reply for an order already held only tells the request manager about
            // it. The stored order data is kept as it is.
            if (requestID != null) {
                tradeManagers.orderManager.getBookRequestManager().fireOrderUpdated(requestID, o);

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Ignoring book request response for order ID " + id
                            + ", requestID " + requestID + " since it has already been received");
                }
                return;
            }
        }

        OrderGroup orderGroup = null;
        int groupMemberIndex = -1;
        String groupID = mp.getTag("GROUPID");
        if (groupID != null) {
            String groupTypeStr = mp.getTag("GROUPTYPE");
            OrderGroupType groupType;
            try {
                groupType = OrderGroupType.valueOf(groupTypeStr);
            } catch (IllegalArgumentException e) {
                logger.warning("Unknown group type: " + groupTypeStr);
                groupType = null;
            }
            int groupMemberCount = mp.getTagAsInt("GROUPMEMBERCOUNT", 0);
            groupMemberIndex = mp.getTagAsInt("GROUPMEMBERINDEX", -1);

            // A group with an unknown type, a non-positive member count or an index outside 0 to
            // count-1 is logged and ignored. The order is still applied, just without a group.
            if (groupType == null || groupMemberCount <= 0 || groupMemberIndex < 0 || groupMemberIndex >= groupMemberCount) {
                logger.warning("Ignoring bad group for order " + id + ": GROUPID=" + groupID + ", GROUPTYPE=" + groupTypeStr
                        + ", GROUPMEMBERCOUNT=" + groupMemberCount + ", GROUPMEMBERINDEX=" + groupMemberIndex);
            } else {
                orderGroup = tradeManagers.orderManager.getOrderGroup(groupID, groupType, groupMemberCount);
            }
        }

        String user = mp.getTagC("USER", StringPools.USER_POOL);
        if (user == null) {
            // use an empty, pooled String instead of null
            logger.warning("User is null! OrderID=" + id);
            user = StringPools.poolUser("");
        }

        // IFOID.0 is read only when XTPMain.customer_cd is set; otherwise the order keeps a null
        // ifoid.
        String ifoid = (XTPMain.customer_cd) ? mp.getTag("IFOID.0") : null;
        String externID = mp.getTag("EXTERNID");
        // An empty EXTERNID counts as none.
        if (externID != null && externID.isEmpty()) {
                externID = null;
        }
        String instrumentID = mp.getTagC("ISIN", StringPools.INSTRUMENT_ID_POOL);
        Exchange exchange = Exchange.getExchange(mp.getTagC("MARKET", StringPools.EXCHANGE_POOL));
        String symbol = mp.getTagC("SYMBOL", StringPools.SYMBOL_POOL);
        String mspid = mp.getTagC("MSPID", StringPools.MSPID_POOL);
        String routeID = mp.getTagC("DEST", StringPools.MISC_POOL);
        String currency = StringPools.poolCurrency(mp.getTag("CURR"));
        int type = mp.getTagAsInt("TYPE.0");
        long created = mp.getTagAsLong("CREATED");
        String comment = mp.getTag("COMMENT");
        String ocoGroup = mp.getTag("OCOGROUP");
        double priceFactor = mp.getTagAsDouble("PRICEFACTOR", 1.0);
        if (priceFactor <= 0.0) {
            logger.warning("priceFactor " + priceFactor + " <= 0.0 for order " + id);
            priceFactor = 1.0;
        }
        Set<OrderState> states = new LinkedHashSet<>();
        
        // The if-done leg and parent start from the stored order and change only when a CREATE_REQ
        // state with flags is parsed below.
        int ifDoneLeg = o.getIfDoneLeg();
        Integer ifDoneParentID = o.getIfDoneParentID();
        
        // States are read as STATE.0, STATE.1 and so on until the first missing index, each with
        // its own postfixed detail tags.
        int c = 0;
        while (true) {
            String postfix = "." + c;
            String sttag = mp.getTagC("STATE" + postfix, StringPools.ORDER_STATE_POOL);
            if (sttag == null) {
                break;
            }

            // PARTIALLY FILLED and UNCHANGED states are not added to the order's states; UNCHANGED
            // is also logged as obsolete.
            if (STATE_PARTIALLY_FILLED.equals(sttag) || STATE_UNCHANGED.equals(sttag)) {
                if (STATE_UNCHANGED.equals(sttag)) {
                    logger.warning("Got obsolete order state: " + sttag + " @ oID" + id);
                }
            } else {
                // Server state names are mapped to the order model's constants. A REPLACED state
                // shows as active again.
                if (STATE_CREATED.equals(sttag)) {
                    sttag = Order.CREATE_REQ_STATE;
                } else if (STATE_PENDING_NEW.equals(sttag)) {
                    sttag = Order.CREATE_RCVD_STATE;
                } else if (STATE_PENDING_REPLACE.equals(sttag)) {
                    sttag = Order.CHANGE_RCVD_STATE;
                } else if (STATE_PENDING_CANCEL.equals(sttag)) {
                    sttag = Order.CANCEL_RCVD_STATE;
                } else if (STATE_REPLACED.equals(sttag)) {
                    sttag = Order.ACTIVE_STATE;

                }
                
                // Routine texts that add nothing are dropped. Examples are "Last fill…" on filled
                // states, creation and change notices, and limit, size or expiry change notices on
                // any other state, so only meaningful texts are shown.
                String statetxt = CmdTokenizer.unescapeString(mp.getTag("STATETXT" + postfix));
                if (statetxt != null) {
                    if (statetxt.isEmpty()) {
                        statetxt = null;
                    } else {
                        if (Order.FILLED_STATE.equals(sttag)) {
                            // "Last fill adj. price ..."
                            if (statetxt.startsWith("Last fill")) {
                                statetxt = null;
                            }
                        }
                        else if (Order.CREATE_REQ_STATE.equals(sttag)) {
                            if (statetxt.startsWith("Order created: ")) {
                                statetxt = null;
                            }
                            else if (statetxt.startsWith("Quoterequest for: ")) {
                                statetxt = null;
                            }
                            else if (statetxt.startsWith("IfDone ")) {
                                statetxt = null;
                            }
                        }
                        else if (Order.CHANGE_REQ_STATE.equals(sttag)) {
                            if (statetxt.startsWith("Order change requested: ")) {
                                statetxt = null;
                            }
                        }
                        else if (statetxt.startsWith("Limit changed to ")
                                || statetxt.startsWith("Limit2 changed to ")
                                || statetxt.startsWith("Size changed to ")
                                || statetxt.startsWith("Expiry changed to ")
                                || statetxt.startsWith("Inactive order modified")) {
                            statetxt = null;
                        }
                    }
                }
                
                OrderState state;
                String limitTag = "LIMIT" + postfix;
                
                String stateID = sttag;
                String stateText = StringPools.poolOrderStateText(statetxt);

                String src = mp.getTagC("SRC" + postfix, StringPools.MISC_POOL);
                long changed = mp.getTagAsLong("TS" + postfix);
                String chuser = mp.getTagC("CHUSER" + postfix, StringPools.USER_POOL);
                long dbid = mp.getTagAsLong("DBID" + postfix);

                // A LIMIT tag means the state carries the order's values. PLIMIT or PLIMIT2 tags
                // carry the same values with the last argument true, and states with neither hold
                // only text, time, source, user and DBID.
                if (mp.hasTag(limitTag)) {
                    double limitPrice = mp.getTagAsDouble(limitTag, Double.NEGATIVE_INFINITY);
                    double limitPrice2 = mp.getTagAsDouble("LIMIT2" + postfix, Double.NEGATIVE_INFINITY);
                    int size = mp.getTagAsInt("VOL" + postfix, 0);

                    long expiryDateAsLong = mp.getTagAsLong("VALIDUNTIL" + postfix, Long.MIN_VALUE);
                    OrderExpiryType expiryType = OrderExpiryType.getById(mp.getTag("EXPIRYTYPE" + postfix));

                    String flagsStr = mp.getTagC("FLAGS" + postfix, StringPools.FLAGS_POOL);
                    Map<String, String> flags;
                    if (flagsStr != null) {
                        flags = TaglistParser.parse(flagsStr, true, StringPools.FLAGS_POOL);
                    } else {
                        flags = Order.INVALID_FLAGS;
                    }
                    Integer actInt = mp.getTagAsInteger("ACTIVE" + postfix, null);
                    Boolean activation = null;
                    if (actInt != null) {
                        activation = (actInt.intValue() == 0) ? Boolean.FALSE : Boolean.TRUE;
                    }
                    
                    // The if-done leg is only read from a CREATE_REQ state that has flags. A
                    // missing leg flag resets ifDoneLeg to IFDONE_LEG_NONE, and an unrecognised one gives _UNKNOWN.
                    if (Order.CREATE_REQ_STATE.equals(sttag) && flags != Order.INVALID_FLAGS) {
                        String leg = flags.get(Order.FLAG_IFDONE_LEG);
                        if (leg != null) {
                            if (Order.FLAG_IFDONE_LEG_PROFIT.equals(leg)) {
                                ifDoneLeg = Order.IFDONE_LEG_PROFIT;
                            }
                            else if (Order.FLAG_IFDONE_LEG_STOP.equals(leg)) {
                                ifDoneLeg = Order.IFDONE_LEG_STOP; 
                            }
                            else if (Order.FLAG_IFDONE_LEG_MOC.equals(leg)) {
                                ifDoneLeg = Order.IFDONE_LEG_MOC; 
                            }
                            else {
                                ifDoneLeg = Order.IFDONE_LEG_UNKNOWN; 
                            }
                            // FLAG_IFDONE_PARENT must be present and numeric whenever a leg flag
                            // is, because it is parsed without a check.
                            ifDoneParentID = Integer.parseInt(flags.get(Order.FLAG_IFDONE_PARENT));
                        }
                        else {
                            ifDoneLeg = Order.IFDONE_LEG_NONE;
                        }
                    }

                    // The invalid-expiry marker is used only when both the expiry type and
                    // VALIDUNTIL are missing. With just one of them, an OrderExpiry is built from
                    // what is there.
                    OrderExpiry expiry = (expiryType == null && expiryDateAsLong == Long.MIN_VALUE) ? Order.INVALID_EXPIRY
                            : new OrderExpiry(expiryType, new Date(expiryDateAsLong));

                    state = OrderStateWithValues.create(stateID, stateText, changed, src, chuser, dbid,
                            activation, size, limitPrice, limitPrice2, expiry, flags, false);
                } else {
                    String rLimitTag = "PLIMIT" + postfix;
                    String rLimit2Tag = "PLIMIT2" + postfix;
                    if (mp.hasTag(rLimitTag) || mp.hasTag(rLimit2Tag)) {
                        double limitPrice = mp.getTagAsDouble(rLimitTag, Double.NEGATIVE_INFINITY);
                        double limitPrice2 = mp.getTagAsDouble(rLimit2Tag, Double.NEGATIVE_INFINITY);
                        int size = mp.getTagAsInt("PVOL" + postfix, 0);

                        long expiryDateAsLong = mp.getTagAsLong("VALIDUNTIL" + postfix, Long.MIN_VALUE);
                        OrderExpiryType expiryType = OrderExpiryType.getById(mp.getTag("EXPIRYTYPE" + postfix));

                        String flagsStr = mp.getTagC("FLAGS" + postfix, StringPools.FLAGS_POOL);
                        Map<String, String> flags;
                        if (flagsStr != null) {
                            flags = TaglistParser.parse(flagsStr, true, StringPools.FLAGS_POOL);
                        } else {
                            flags = Order.INVALID_FLAGS;
                        }
                        Integer actInt = mp.getTagAsInteger("ACTIVE" + postfix, null);
                        Boolean activation = null;
                        if (actInt != null) {
                            activation = (actInt.intValue() == 0) ? Boolean.FALSE : Boolean.TRUE;
                        }
                                                
                        OrderExpiry expiry = (expiryType == null && expiryDateAsLong == Long.MIN_VALUE) ? Order.INVALID_EXPIRY : new OrderExpiry(expiryType, new Date(expiryDateAsLong));

                        state = OrderStateWithValues.create(stateID, stateText, changed, src, chuser, dbid,
                                activation, size, limitPrice, limitPrice2, expiry, flags, true);
                    } else {
                        state = new OrderState(stateID, stateText, changed, src, chuser, dbid);
                    }
                }
                states.add(state);
            }
            c++;
        }
        // For an incremental update the new states come first and the stored ones follow. The
        // LinkedHashSet keeps that order and drops states equal to ones already added.
        if (incremental) {
            states.addAll(Arrays.asList(o.getStates()));
        }
        OrderState[] orderStates;
        if (!states.isEmpty()) {
            orderStates = states.toArray(new OrderState[states.size()]);
        } else {
            // An order without any usable state gets one UNKNOWN state stamped with its creation
            // time, so the state array is never empty.
            OrderState state = new OrderState(Order.UNKNOWN_STATE, null, created, null, null, 0);
            orderStates = new OrderState[] { state };
        }
        
        Set<OrderExec> execs = new LinkedHashSet<>();
        c = 0;
        // Executions are read while EPRICE.c exists. A spot rate of 0 counts as 1.0, and missing
        // fees count as 0.
        while (true) {
            String postfix = "." + c;

            String epriceTag = "EPRICE" + postfix;
            if (!mp.hasTag(epriceTag)) {
                break;
            }

            int size = mp.getTagAsInt("EVOL" + postfix);
            double price = mp.getTagAsDouble(epriceTag);
            String contrahent = mp.getTagC("ECON" + postfix, StringPools.MISC_POOL);
            long time = mp.getTagAsLong("ETS" + postfix);
            double currencySpot = mp.getTagAsDouble("ECSPOT" + postfix);
            if (currencySpot == 0) {
                currencySpot = 1.0d;
            }
            double fees = mp.getTagAsDouble("EFEES" + postfix, 0.0d);
            long dbid = mp.getTagAsLong("EDBID" + postfix, dummyExecDBID++);
            String ifid = mp.getTag("EIFID" + postfix);

            Map<String, String> annotations = TaglistParser.parse(mp.getTag("EANN" + postfix), false);
            boolean calculated = (APIHandler.isTrueLike(annotations.get("CALCULATED")));
            boolean alreadyInPortfolio = (APIHandler.isTrueLike(annotations.get("PORTFOLIO")));
            Map<String, String> portfolioProperties = null;
            String pfKeyPrefix = "PFKEY_";
            // Annotations starting with PFKEY_ become portfolio properties with the prefix
            // removed, so PFKEY_DEPOT=5 becomes DEPOT=5. The new String copies give the map keys
            // and values of their own, apart from the pooled parser strings.
            for (Map.Entry<String, String> annotationEntry : annotations.entrySet()) {
                if (!annotationEntry.getKey().startsWith(pfKeyPrefix)) {
                    continue;
                }
                String pfKey = annotationEntry.getKey().substring(pfKeyPrefix.length());
                if (portfolioProperties == null) {
                    portfolioProperties = new HashMap<String, String>();
                }
                portfolioProperties.put(new String(pfKey), new String(annotationEntry.getValue()));
            }

            OrderExec exec = new OrderExec(size, price, contrahent, time, currencySpot, fees, dbid, ifid, calculated,
                    alreadyInPortfolio, portfolioProperties);
            execs.add(exec);
            c++;
        }
        OrderExec[] newExecs;
        // Incremental updates add the stored executions after the new ones. Executions equal to
        // one already added are dropped by the set.
        if (incremental && o.getExecs() != null) {
            execs.addAll(Arrays.asList(o.getExecs()));
        }
        if (execs.size() > 0) {
            newExecs = execs.toArray(new OrderExec[execs.size()]);
        } else {
            newExecs = OrderExec.EMPTY_EXECS;
        }

        // The order's fields are set before it is placed in its group and passed on. updateOrder
        // then gets the states and executions together with the request id, which may be null for
        // unsolicited updates.
        o.set(orderGroup, account, user, ifoid, externID, instrumentID, exchange, routeID, symbol, mspid,
                type, currency, priceFactor, created, comment, ocoGroup, ifDoneLeg, ifDoneParentID);
        if (orderGroup != null) {
            orderGroup.setMember(groupMemberIndex, o);
        }

        tradeManagers.orderManager.updateOrder(requestID, o, orderStates, newExecs);
    }

    /**
     * Pooled like the parsed state tags, so the comparisons in handleBookReply compare equal
     * texts.
     */
    private static final String STATE_CREATED = StringPools.poolOrderState("CREATED");
    private static final String STATE_PENDING_NEW = StringPools.poolOrderState("PENDING NEW");
    private static final String STATE_PENDING_REPLACE = StringPools.poolOrderState("PENDING REPLACE");
    private static final String STATE_PENDING_CANCEL = StringPools.poolOrderState("PENDING CANCEL");
    private static final String STATE_REPLACED = StringPools.poolOrderState("REPLACED");
    private static final String STATE_PARTIALLY_FILLED = StringPools.poolOrderState("PARTIALLY FILLED");

    private static final String STATE_UNCHANGED = StringPools.poolOrderState("UNCHANGED");

    /**
     * A reply without an account is ignored silently, and one for an unknown account with a
     * warning. Each CURR.c row sets one currency's cash value, with its FLAGS parsed into a map or
     * null when absent.
     */
    private void handleCashReply(TMsgParser tmp) {
        String acc = tmp.getTagC("ACCOUNT", StringPools.ACCOUNT_POOL);
        if (acc == null)
            return;

        Account account = Account.findAccount(acc);
        if (account == null) {
            logger.warning("Ignoring cash reply received for unknown account " + acc + ": " + tmp);
            return;
        }

        int c = 0;
        while (true) {
            String curr = tmp.getTag("CURR." + c);
            if (curr == null)
                break;

            double val = tmp.getTagAsDouble("VAL." + c);
            String flags = tmp.getTag("FLAGS." + c);

            tradeManagers.cashManager.setCashEntry(account, curr, val,
                    (flags != null) ? TaglistParser.parse(flags) : null);

            c++;
        }
    }

    /**
     * Stores the margin value for one account and instrument. The account id is passed as
     * received, without checking that the account is known.
     */
    private void handleMarginUpdate(TMsgParser tmp) {
        String acc = tmp.getTagC("ACCOUNT", StringPools.ACCOUNT_POOL);
        String isin = tmp.getTagC("ISIN", StringPools.INSTRUMENT_ID_POOL);
        double v = tmp.getTagAsDouble("VAL");
        tradeManagers.marginManager.storeMargin(acc, isin, v);
    }

    /**
     * The rejection is always logged. An error dialog follows on the Swing event thread only when
     * a user interface exists.
     */
    private static void handleRejection(TMsgParser tmp) {
        final String msg = tmp.getTag("MSG");
        logger.info("Order rejected due to a serious error: " + msg);
        if (XTPMain.headless) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), MessageFormat.format(
                        Messages.getString("TradeNetHandler.orderRejectedDialogFormat"), msg),
                        Messages.getString("TradeNetHandler.orderRejectedDialogTitle"), JOptionPane.ERROR_MESSAGE,
                        "orderRejected");
            }

        });
    }



    /**
     * Reads rows until ISIN.i or ACCOUNT.i is missing. Rows for unknown accounts are skipped with
     * a warning, and a missing CAPREQ reads as -1.0. The whole map replaces the stored instrument
     * trade info.
     */
    private void handleInstrumentParameters(TMsgParser tmp) {
        MultiKeyHashMap2<String, Account, InstrumentTradeInfo> tradeInfoMap
            = new MultiKeyHashMap2<String, Account, InstrumentTradeInfo>();
        int i = 0;
        while (true) {
        	String instrumentID = tmp.getTagC("ISIN." + i, StringPools.INSTRUMENT_ID_POOL);
        	if (instrumentID == null) {
        		break;
        	}
        	String accountID = tmp.getTag("ACCOUNT." + i);
        	if (accountID == null) {
        		break;
        	}
        	Account account = Account.findAccount(accountID);
        	if (account == null) {
        		logger.warning("Received instrument parameters for " + instrumentID + " with unknown account ID " + accountID + " - ignored.");
        	}
        	else {
        		double capReq = tmp.getTagAsDouble("CAPREQ." + i, -1.0);
        		boolean capReqM = tmp.getTagAsBoolean("CAPREQM." + i, false);
        		InstrumentTradeInfo tradeInfo = new InstrumentTradeInfo(capReq, capReqM);
        		tradeInfoMap.put(instrumentID, account, tradeInfo);
        	}
        	++i;
        }    
        tradeManagers.instrumentTradeInfoManager.update(tradeInfoMap);    	
    }

    /**
     * Matches the reply to its request by RID and drops it without one. An ERROR tag reports the
     * whole calculation as failed. Otherwise CNT elements are read through indexed sub-parsers and
     * passed on as one response.
     */
    private void handleOrderCostsCalculationResult(TMsgParser mp) {
        Integer rid = mp.getTagAsInteger("RID", null);
        if (rid == null) {
            logger.warning("Received an order costs calculation result message without a valid request id.");
            return;
        }
        String errorCode = mp.getTag("ERROR");
        if (errorCode != null) {
            String errorText = mp.getTag("ERRORTEXT");
            tradeManagers.orderCostsCalculator.handleCalculationFailed(rid, errorCode, errorText);
        } else {
            OrderCostsCalculationResponse response = new OrderCostsCalculationResponse();
            int count = mp.getTagAsInt("CNT");
            for (int i = 0; i < count; ++i) {
                TMsgParser elementMp = mp.getIndexedTags(i, false);
                OrderCostsCalculationResponse.OrderCostsElement orderCostsElement = new OrderCostsCalculationResponse.OrderCostsElement();
                // An element with COST_CALCULATION_FAILURE is still added, marked failed and
                // carrying no values. An element with an order type other than 0 (buy) or 1 (sell)
                // is skipped entirely.
                if (elementMp.getTagAsBoolean("COST_CALCULATION_FAILURE")) {
                    orderCostsElement.calculationFailed = true;
                } else {
                    int orderType = elementMp.getTagAsInt("TYPE");
					if (orderType == 0) {
						orderCostsElement.buySell = BuySell.BUY;
					}
					else if (orderType == 1) {
						orderCostsElement.buySell = BuySell.SELL;
                    }
                    else {
                        logger.warning("Order costs calculation response has unknown order type: " + orderType);
                        continue;
                    }
                    orderCostsElement.wkn = elementMp.getTag("WKN");
                    orderCostsElement.instrumentName = elementMp.getTag("NAME");
                    orderCostsElement.size = elementMp.getTagAsDouble("SIZE", 0.0);
                    orderCostsElement.currency = elementMp.getTag("CURR");
                    orderCostsElement.tradePrice = elementMp.getTagAsDouble("TRADE_PRICE", 0.0);
                    orderCostsElement.tradeCurrency = elementMp.getTag("TRADE_CURR");
                    double priceFactor = elementMp.getTagAsDouble("TRADE_PRICEFACTOR");
                    // A trade price factor of exactly 0.01 marks prices quoted in percent.
                    orderCostsElement.isPercentBased = (priceFactor == 0.01);
                    orderCostsElement.totalTradeValue = elementMp.getTagAsDouble("TOTAL_TRADE_VALUE");
                    orderCostsElement.exchange = elementMp.getTag("EXCHANGE");
                    orderCostsElement.invoiceCurrency = elementMp.getTag("INVOICE_CURR");
                    orderCostsElement.buyRate = elementMp.getTagAsDouble("BUY_RATE", 0.0);
                    orderCostsElement.sellRate = elementMp.getTagAsDouble("SELL_RATE", 0.0);
                    parseCostsGroup(orderCostsElement.buyCostsElement, elementMp, "BUY_COST");
                    parseCostsGroup(orderCostsElement.holdingCostsElement, elementMp, "HOLD_COST");
                    parseCostsGroup(orderCostsElement.sellCostsElement, elementMp, "SELL_COST");
                    orderCostsElement.holdDuration = elementMp.getTagAsDouble("TOTAL_COST_HOLD_DURATION", 0.0);
                    orderCostsElement.totalCosts = elementMp.getTagAsDouble("TOTAL_COST", 0.0);
                    // The totals and the account settlement costs fall back to the trade currency
                    // when their own currency tag is missing.
                    orderCostsElement.totalCostsCurrency = elementMp.getTag("TOTAL_COST_CURR", orderCostsElement.tradeCurrency);
                    orderCostsElement.totalCostsROI = elementMp.getTagAsDouble("TOTAL_COST_ROI", 0.0);
                    orderCostsElement.accountSettlementCosts = elementMp.getTagAsDouble("ACCT_STMT_SECURITY_COST", 0.0);
                    orderCostsElement.accountSettlementCostsCurrency = elementMp.getTag("ACCT_STMT_SECURITY_CURR", orderCostsElement.tradeCurrency);
                    orderCostsElement.totalCostsContribution = elementMp.getTagAsDouble("TOTAL_COST_CONTRIBUTION", 0.0);
                    orderCostsElement.totalCostsContributionEstimated = elementMp.getTagAsBoolean("TOTAL_COST_CONTRIBUTION_ESTIMATED", false);
                    // Suffixes .0, .1 and .2 select bank-service, third-party-service and product
                    // totals. The same indexes serve the first-year, later-year and sell-year
                    // costs below.
                    parseTotalCosts(orderCostsElement.totalCostsBankService, elementMp, "0");
                    parseTotalCosts(orderCostsElement.totalCostsThirdPartyService, elementMp, "1");
                    parseTotalCosts(orderCostsElement.totalCostsProduct, elementMp, "2");
                    parseCostsOverTime(orderCostsElement.costsOverTimeFirstYear, elementMp, "0");
                    parseCostsOverTime(orderCostsElement.costsOverTimeSecondYearUp, elementMp, "1");
                    parseCostsOverTime(orderCostsElement.costsOverTimeSellYear, elementMp, "2");
                }
                response.elements.add(orderCostsElement);
            }
            tradeManagers.orderCostsCalculator.handleCalculationSucceeded(rid, response);
        }
    }

    /**
     * Reads one cost group under a prefix such as BUY_COST. The group totals are BUY_COST,
     * BUY_COST_CURR, BUY_COST_BALANCE and its currency. Its items are BUY_COST_TYPE.i,
     * BUY_COST_DESC.i, BUY_COST.i and so on for i below BUY_COST_CNT, and missing amounts read as
     * 0.0.
     */
    private void parseCostsGroup(OrderCostsCalculationResponse.CostsGroupElement costsGroupElement, TMsgParser mp,
            String prefix) {
        costsGroupElement.totalCosts = mp.getTagAsDouble(prefix, 0.0);
        costsGroupElement.totalCostsCurrency = mp.getTag(prefix + "_CURR");
        costsGroupElement.totalCostsBalance = mp.getTagAsDouble(prefix + "_BALANCE", 0.0);
        costsGroupElement.totalCostsBalanceCurrency = mp.getTag(prefix + "_BALANCE_CURR");

        for (int i = 0; i < mp.getTagAsInt(prefix + "_CNT"); ++i) {
            OrderCostsCalculationResponse.CostsElement costsElement = new OrderCostsCalculationResponse.CostsElement();
            String postfix = "." + i;
            costsElement.type = mp.getTag(prefix + "_TYPE" + postfix);
            costsElement.description = mp.getTag(prefix + "_DESC" + postfix);
            costsElement.cost = mp.getTagAsDouble(prefix + postfix, 0.0);
            costsElement.costCurrency = mp.getTag(prefix + "_CURR" + postfix);
            costsElement.costBalance = mp.getTagAsDouble(prefix + "_BALANCE" + postfix, 0.0);
            costsElement.costBalanceCurrency = mp.getTag(prefix + "_BALANCE_CURR" + postfix);
            costsElement.contribution = new OrderCostsCalculationResponse.ContributionElement();
            costsElement.contribution.value = mp.getTagAsDouble(prefix + "_CONTRIBUTION" + postfix, 0.0);
            costsElement.contribution.currency = mp.getTag(prefix + "_CONTRIBUTION_CURR" + postfix);
            costsElement.contribution.estimatedValue = mp.getTagAsBoolean(prefix + "_CONTRIBUTION_ESTIMATED" + postfix, false);
            costsGroupElement.costsElements.add(costsElement);
        }
    }

    /**
     * Missing amounts read as 0.0 and a missing balance currency as "EUR".
     */
    private void parseTotalCosts(OrderCostsCalculationResponse.TotalCostsElement totalCostsElement, TMsgParser mp,
            String type) {
        String postfix = "." + type;
        totalCostsElement.totalCostBalance = mp.getTagAsDouble("TOTAL_COST_BALANCE" + postfix, 0.0);
        totalCostsElement.totalCostsBalanceCurrency = mp.getTag("TOTAL_COST_BALANCE_CURR" + postfix, "EUR");
        totalCostsElement.totalCostsROI = mp.getTagAsDouble("TOTAL_COST_ROI" + postfix, 0.0);
        totalCostsElement.totalCostsContribution = mp.getTagAsDouble("TOTAL_COST_CONTRIBUTION" + postfix, 0.0);
    }

    /**
     * Missing amounts read as 0.0 and a missing balance currency as "EUR", as in parseTotalCosts.
     */
    private void parseCostsOverTime(OrderCostsCalculationResponse.CostsOverTimeElement costsOverTimeElement,
            TMsgParser mp, String type) {
        String postfix = "." + type;
        costsOverTimeElement.durationCostsBalance = mp.getTagAsDouble("DURATION_COST_BALANCE" + postfix, 0.0);
        costsOverTimeElement.durationCostsBalanceCurrency = mp.getTag("DURATION_COST_BALANCE_CURR" + postfix, "EUR");
        costsOverTimeElement.durationCostsROI = mp.getTagAsDouble("DURATION_COST_ROI" + postfix, 0.0);
    }

    /**
     * Cancelling is refused until the session is ready, and the cancel is matched by the request
     * id alone.
     */
    private boolean cancelBook(Integer requestID) {
        if (!netStatus.isReady()) {
            return false;
        }
        TMsg msg = createTimeStampedTMsg("BCANCEL");
        msg.addTag("RID", requestID);
        return sendMsg(msg);
    }

    /**
     * Refused until the session is ready. A start of "now" is sent as Long.MIN_VALUE, an end of
     * "now" omits ENDTIME, and each filter goes out only when non-null. A state mask of 3 is not
     * sent at all.
     */
    private boolean requestBook(Integer requestID, AbsoluteHistoryRange range, String account, String exchange,
            String user, String instrument, String orderID, int orderState) {
        if (!netStatus.isReady()) {
            return false;
        }
        TMsg msg = createTimeStampedTMsg("B");

        msg.addTag("RID", requestID);
        msg.addTag("STARTTIME", range.isStartNow() ? (Long.MIN_VALUE) : range.getStart().getTime());
        if (!range.isEndNow()) {
            msg.addTag("ENDTIME", range.getEnd().getTime());
        }
        if (account != null) {
            msg.addTag("ACCOUNT", account);
        }
        if (exchange != null) {
            msg.addTag("EXCHANGE", exchange);
        }
        if (user != null) {
            msg.addTag("USER", user);
        }
        if (instrument != null) {
            msg.addTag("INSTRUMENT", instrument);
        }
        if (orderID != null) {
            msg.addTag("ORDERID", orderID);
        }

        if (orderState != 3) {
            msg.addTag("ORDERSTATEMASK", orderState);
        }

        return sendMsg(msg, Level.INFO);
    }

    /**
     * RIDs count up per connection. checkLoginReady ignores the returned id and the send result.
     */
    private int requestCash() {
        TMsg msg = createTimeStampedTMsg("CR");
        msg.addTag("RID", ++cashreqid);
        sendMsg(msg);
        return cashreqid;
    }

    private boolean requestPortfolio() {
        return sendMsg(createTimeStampedTMsg("H"));
    }

	private boolean requestLoanPortfolio() {
		return sendMsg(createTimeStampedTMsg("LI"));
	}

    /**
     * Tells the server the delay for cancel-on-logout. It is called by the static setter and by
     * run after login.
     */
    public void sendCancelOnLogoutDelay(int s) {
        TMsg m = createTimeStampedTMsg("LCO");
        m.addTag("DELAY", s);
        sendMsg(m, Level.INFO);
    }

    /**
     * AUTHDATA replaces USER when present. COOKIE and TOKEN are always sent, the token bytes
     * rendered as text by bytesToBuilder.
     */
    public void sendLogin() {
        TMsg msg = createTimeStampedTMsg("L");
        if (loginAuth.authData != null) {
            msg.addTag("AUTHDATA", loginAuth.authData);
        } else {
            msg.addTag("USER", loginAuth.username);
        }
        msg.addTag("COOKIE", loginAuth.cookie);
        msg.addTag("TOKEN", bytesToBuilder(loginAuth.token, new StringBuilder()));
        // sent without logging, the message carries credentials
        super.sendMsg(msg);
    }

    /**
     * Returning the static status makes the superclass record its connection statistics in the
     * same object that getNetStatus exposes.
     */
    @Override
    protected NetStatus stat() {
        return netStatus;
    }

    /**
     * The session becomes ready (CONNSTATE_READY) only after login, accounts and exchange info have all
     * arrived, in any order, and only from CONNSTATE_LOGGEDIN. Book requests, cash and, if wanted, the
     * portfolio are then requested once.
     */
    private void checkLoginReady(boolean accountsReady, boolean exchangesReady) {
        if (accountsReady && exchangesReady && netStatus.getConnState() == NetStatus.CONNSTATE_LOGGEDIN) {
            netStatus.setLastStatus(Messages.getString("TradeNetHandler.readyStatusText"));
            netStatus.setConnState(NetStatus.CONNSTATE_READY);
            tradeManagers.orderManager.getBookRequestManager().rerequest();
            requestCash();
            if (tradeManagers.portfolio.isPortfolioDesired()) {
                requestPortfolio();
            }
        }
    }

    @Override
    public void run() {
        boolean kicked = false;
        String diemsg = Messages.getString("TradeNetHandler.loggedOutMessageText");
        try {
            setEnvironmentTradeLatencyIndicated(false);
            doConnect(XTPMain.net_loginTimeout);
            getSocket().setSoTimeout(XTPMain.net_loginTimeout);
            Object[] args = getSessionInfo();
            netStatus.setLatencyInfo(getLatencyFormat(false).format(args));

            sendProtocol(CLIENT_PROTOCOL_VERSION);
            sendLogin();

            // Holds the same lock as setCancelOnLogoutDelay, so a delay set while logging in is
            // either seen here or pushed by the setter.
            synchronized (TradeNetHandler.class) {
                if (cancelOnLogoutDelay != -1) {
                    sendCancelOnLogoutDelay(cancelOnLogoutDelay);
                }
            }

            startPinging();

            getSocket().setSoTimeout(XTPMain.net_trade_soTimeout);
            String lastL = null;
            boolean accountsReady = false;
            boolean exchangesReady = false;
            while (!dienow) {
                String l = readLine();
                // End of stream throws the disconnected text, which the catch below reports as the
                // closing message unless a stop was already intended.
                if (l == null)
                    throw new RuntimeException(Messages.getString("TradeNetHandler.disconnectedMessageText"));

                stat().getStatistics().addReceived(System.currentTimeMillis(), l.length());
                logger.finest(l);
                TMsgParser mp;
                try {
                    // If a line cannot be parsed, the first 20 characters of it and of the
                    // previous line are logged. One more line is read and logged, and the
                    // exception is rethrown to end the session.
                    mp = new TMsgParser(l);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception creating TMsgParser for line(20b) '" + l.substring(0, Math.min(20, l.length()))
                            + "', last line=(20b)'" + ((lastL == null) ? null : lastL.substring(0, Math.min(20, lastL.length()))) + "'", e);
                    logger.severe("Next line = " + readLine());
                    throw e;
                }
                lastL = l;
                String cmd = mp.getSCmd();
                // A quit before login ends the session quietly with REASON as the exit code; after
                // login it is thrown as an error. The text comes from REASONTEXT, else the
                // formatted REASON, else a default. Any reason except 2 counts as kicked, and
                // after cleanup that shuts down the whole network.
                if ("Q".equals(cmd) || cmd.startsWith("QLogout")) {
                    int reason = mp.getTagAsInt("REASON");
                    if (!netStatus.isLoggedIn()) {
                        dienow = true;
                        exitStatusCode = reason;
                    }

                    diemsg = mp.getTag("REASONTEXT");
                    if (diemsg == null) {
                        diemsg = mp.getTag("REASON");
                        if (diemsg == null) {
                            diemsg = Messages.getString("TradeNetHandler.unknownReasonMessageText");
                        } else {
                            diemsg = MessageFormat.format(
                                    Messages.getString("TradeNetHandler.unknownReasonMessageFormat"), diemsg);
                        }
                    }
                    if (reason != 2) {
                        kicked = true;
                    }
                    throw new RuntimeException(diemsg);
                } else if ("V".equals(cmd)) {
                    handleProtocol(mp);
					// Loan portfolios are supported only from server protocol version 4 on.
					tradeManagers.loanPortfolio.setLoanPortfolioSupported(serverProtocolVersion >= 4);
                    netStatus.setLastStatus(Messages.getString("TradeNetHandler.protocolNegotiatedStatusText"));
                } else if ("L".equals(cmd)) {
                    handleLogin(mp);
                    // A failed login sets exit code 1, sends a quit and stops the loop. dienow
                    // keeps the login-failed text from being replaced in the catch.
                    if (!netStatus.isLoggedIn()) {
                        this.exitStatusCode = 1;
                        sendQuit(this.exitStatusCode, "Login failed");
                        diemsg = Messages.getString("TradeNetHandler.loginFailedMessageText");
                        dienow = true;
                    } else {
                        checkLoginReady(accountsReady, exchangesReady);
                    }
                } else if ("A".equals(cmd)) {
                    // Marks accounts ready, since checkLoginReady needs accounts, exchange info
                    // and a login in any order.
                    handleAccountInfo(mp);
                    accountsReady = true;
                    checkLoginReady(accountsReady, exchangesReady);
                } else if ("AM".equals(cmd)) {
                	handleAccountMessage(mp);
                } else if ("B".equals(cmd)) {
                    handleBookReply(mp, false);
                } else if ("b".equals(cmd)) {
                    handleBookReply(mp, true);
                } else if ("BC".equals(cmd)) {
                    handleBookStarted(mp);
                } else if ("BF".equals(cmd)) {
                    handleBookFinished(mp);
                } else if ("CI".equals(cmd)) {
                    handleOrderCostsCalculationResult(mp);
                } else if ("CR".equals(cmd)) {
                    handleCashReply(mp);
                } else if ("CT".equals(cmd)) {
                    handleCombinedTrade(mp);
                } else if ("MU".equals(cmd)) {
                    handleMarginUpdate(mp);
                } else if ("H".equals(cmd)) {
                    handlePortfolioReply(mp);
                } else if ("LI".equals(cmd)) {
                        handleLoanPortfolioReply(mp);
                } else if ("I".equals(cmd)) {
					handleTradeInfo(mp);
					// Trade info marks the exchanges ready, the last condition checkLoginReady may
					// be waiting for.
					exchangesReady = true;
					checkLoginReady(accountsReady, exchangesReady);
                } else if ("E".equals(cmd)) {
                    handlePingReply(mp);
                } else if ("STATREQ".equals(cmd)) {
                    handleStatusRequest(mp);
                } else if ("REJ".equals(cmd)) {
                    handleRejection(mp);
                } else if ("IP".equals(cmd)) {
                	handleInstrumentParameters(mp);
                } else if ("OO".equals(cmd)) {
                	handleOpenOrderInfo(mp);
                } else if ("OOC".equals(cmd)) {
                	handleCancelAllOrdersReply(mp);
            	} else if ("REFRESHDONE".equals(cmd)) {
                	handleRefreshResponse(mp);
                } else {
                    // Unknown commands are logged and skipped, so new server messages do not end
                    // the session.
                    logger.warning("Got unexpected command: " + mp);
                }
            }
        } catch (Throwable e) {
            // After an intended stop the message chosen before is kept. Otherwise the exit code is
            // derived from the throwable and the closing text shows its message.
            if (!dienow) {
                exitStatusCode = getExitStatusCodeForThrowable(e);
                logger.log(Level.WARNING, "THROW", e);
                diemsg = MessageFormat.format(Messages.getString("TradeNetHandler.errorMessageFormat"),
                        Util.getExceptionMessage(e));
            }
        } finally {
            stopPinging();
        }

        // Clearing tnh makes every later static send return false until createTradeNetHandler
        // starts a new instance.
        tnh = null;

        closeSocket();

		setEnvironmentTradeLatencyIndicated(false);

        // The kick is handled after the socket is closed, so killing the network does not meet
        // this connection half open.
        if (kicked) {
            LoginManager.killNetwork(Messages.getString("TradeNetHandler.kickedKillNetworkMessageText"), 0);
        }

        netStatus.setLastStatus(diemsg);
        netStatus.setLatencyInfo(Messages.getString("TradeNetHandler.latencyInfoPrefix") + diemsg);
        // The closed state comes last, after the status and latency texts show why the connection
        // ended.
        netStatus.setConnState(NetStatus.CONNSTATE_CLOSED, exitStatusCode);
    }
}
