/*
 * Holds the client-side state of one quote request: requested size, instrument, account, and the
 * bid/ask, validity and status learned from the order that carries it. Each new instance registers
 * itself in a static map by id, which `find` reads. `verifyState` takes the order, derives the
 * status, and scans the order's state history for cancel text and quote flags. `getState` turns
 * the result into a display string.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderState;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QuoteRequest {

    /**
     * A plain static `HashMap`; a second request with the same id replaces the first, and the
     * shown code never removes entries.
     */
    private static Map<String, QuoteRequest> qrById = new HashMap<String, QuoteRequest>();

    public static QuoteRequest find(String id) {
        return qrById.get(id);
    }

    public enum QRStatus {

        OPEN,
        ACTIVE,
        DEAD
    }

    public static final int QRTYPE_UNKNOWN = -1;
    public static final int QRTYPE_BUY = 0;
    public static final int QRTYPE_SELL = 1;
    public Date req_when;
    public InstrumentExchange instrumentExchange;
    public Account account;
    public QRStatus state = QRStatus.OPEN;
    public double bid_price;
    public double ask_price;
    public int bid_size;
    public int ask_size;
    /**
     * The sign carries the direction: negative means sell and positive means buy.
     */
    public int req_size;
    public String id;
    public String cancelMsg;
    public boolean gotAnswer;
    public boolean tradeRequestSent;
    public Date valid_until;
    public String from;
    private String req_when_fmt;
    public Order o;

    public QuoteRequest(String id, InstrumentExchange instrumentExchange, Account account, int size) {
        this.id = id;
        this.instrumentExchange = instrumentExchange;
        this.account = account;
        req_size = size;
        req_when = new java.util.Date();
        qrById.put(id, this);
    }

    public int getType() {
        // For example, -100 gives SELL, 100 gives BUY, and 0 gives UNKNOWN.
        if (req_size < 0) {
            return QRTYPE_SELL;
        }
        if (req_size > 0) {
            return QRTYPE_BUY;
        }
        return QRTYPE_UNKNOWN;
    }

    public boolean isTradeable() {
        // Tradeable once either price is non-zero and no trade request has been sent yet.
        return (bid_price != 0.0 || ask_price != 0.0) && !tradeRequestSent;
    }

    public void verifyState(Order o) {
        this.o = o;
        OrderBasicStatus sc = o.getCurrentSimplifiedStatus();
        if (sc.isTerminal())
            state = QRStatus.DEAD;
        else {
            // Only CREATED and ACTIVE map to ACTIVE; any other non-terminal status leaves `state`
            // unchanged.
            switch (sc) {
                case CREATED:
                case ACTIVE:
                    state = QRStatus.ACTIVE;
            }
        }
        OrderState[] states = o.getStates();
        // States are scanned in order, so a later canceled state overwrites `cancelMsg`, and flags
        // from later active states overwrite earlier prices.
        for (int c = 0; c < states.length; c++) {
            OrderState os = states[c];
            if (os.state == Order.CANCELED_STATE)
                cancelMsg = o.getStateText(states, c);
            if (os.state == Order.ACTIVE_STATE) {
                parseFlags(o.getFlags(states, c, false));
            }
        }
    }

    private void parseFlags(Map<String, String> flags) {
        // This compares against the sentinel map by identity, not by content.
        if (flags == Order.INVALID_FLAGS)
            return;
        // Each side is parsed in its own try block. A bad bid price skips the bid size, but the
        // ask side is still parsed, and any values set before the bad one are kept.
        try {
            String flagStr = flags.get(Order.FLAG_QUOTE_REQUEST_BID);
            if (flagStr != null)
                bid_price = Double.parseDouble(flagStr);
            flagStr = flags.get(Order.FLAG_QUOTE_REQUEST_BID_SIZE);
            if (flagStr != null)
                bid_size = Integer.parseInt(flagStr);
        } catch (java.lang.NumberFormatException ex) {
        }
        try {
            String flagStr = flags.get(Order.FLAG_QUOTE_REQUEST_ASK);
            if (flagStr != null)
                ask_price = Double.parseDouble(flagStr);
            flagStr = flags.get(Order.FLAG_QUOTE_REQUEST_ASK_SIZE);
            if (flagStr != null)
                ask_size = Integer.parseInt(flagStr);
        } catch (java.lang.NumberFormatException ex) {
        }
        try {
            // Set only from the first `TIMEOUT` flag seen, relative to the current time: "30"
            // gives now + 30000 ms. The cast to `long` keeps the multiplication from overflowing
            // `int`.
            if (valid_until == null) {
                String flagStr = flags.get("TIMEOUT");
                if (flagStr != null) {
                    int timeout = Integer.parseInt(flagStr);
                    valid_until = new Date(System.currentTimeMillis() + (long)timeout*1000L);
                }
            }
        } catch (java.lang.NumberFormatException ex) {
        }
        String newfrom = flags.get("QMM");
        // `from` is replaced only when a `QMM` flag is present, so an earlier value survives
        // states without one.
        if (newfrom != null)
            this.from = newfrom;
    }

    public String getReqWhenFmt() {
        // Formatted once and cached; a later change to `req_when` is not reflected.
        if (req_when_fmt == null)
            req_when_fmt = Util.formatDateCompact(req_when);
        return req_when_fmt;
    }

    public String getState() {
        if (state == QRStatus.ACTIVE)
            return "Active";
        if (state == QRStatus.DEAD) {
            // DEAD is only assigned in `verifyState`, which sets `o` first. A dead request reports
            // "Filled" if the order has executions, otherwise "Canceled" with the message when one
            // was found.
            if (o.hasExecutions())
                return "Filled";
            if (cancelMsg != null)
                return "Canceled: " + cancelMsg;
            else
                return "Canceled";
        }
        return "Open";
    }
}
