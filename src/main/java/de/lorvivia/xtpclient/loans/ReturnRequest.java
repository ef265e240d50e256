/*
 * Builds a client-side view of a request to return borrowed securities, taken from the history of
 * its order. The constructor that takes an order reads the loan ID and the requested terms from
 * the creation state, and update() scans the states for the lender's offer, the current state and
 * the executed size. LoanRequest.update reads getReturnSize, getExecutedSize and getState to total
 * up its returns and set its return state. A request built without an order keeps a null state,
 * which getState reports as REQUEST_SENT.
 */
package de.lorvivia.xtpclient.loans;

import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderState;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class ReturnRequest {
    private static final Logger logger = Logger.getLogger(ReturnRequest.class.getName());

    public final String id;
    public final Date requestDate;
    /**
     * Parsed from the creation state's loan flag; null when the flag is missing or not a whole
     * number, in which case a warning is logged.
     */
    public final Integer loanID;
    public final int requestReturnSize;
    public final Date requestReturnDate;
    /**
     * True only for the constructor without an order.
     */
    public final boolean createdByThisSession;
    public Order order;
    public LoanRequest.State state;
    public String comment;
    public int offerReturnSize;
    public Date offerReturnDate;
    public Date offerValidUntil;
    /**
     * Set from outside once the return offer has been accepted; update() turns OFFERED into
     * ACCEPT_SENT while it is true and clears it when it finds a rejection.
     */
    public boolean returnOfferAccepted;

    private int executedSize;

    public ReturnRequest(Order order) {
        createdByThisSession = false;
        this.id = order.getQRID();
        OrderState[] states = order.getStates();
        // The last entry of the state array is the creation state, so the requested terms ignore
        // later amendments.
        int createdStateIx = states.length - 1;
        String loanIDStr = order.getFlag(Order.FLAG_LOAN_RETURN_LOANOID, states, createdStateIx, true);
        Integer loanID = null;
        if (loanIDStr != null) {
            try {
                loanID = Integer.valueOf(loanIDStr);
            } catch (NumberFormatException nfe) {
                /* ignore nfe */
            }
        }
        if (loanID == null) {
            logger.warning("Invalid " + Order.FLAG_LOAN_RETURN_LOANOID + 
                           " (" + loanIDStr + ") for order " +
                           order.getID());
        }
        this.loanID = loanID;
        this.requestReturnSize = order.getSize(states, createdStateIx, true);
        this.requestReturnDate = Utility.parseDate(order.getFlag(Order.FLAG_LOAN_RETURN_TIME, states, createdStateIx, true), null);
        this.requestDate = new Date(order.getCreated());
        this.order = order;
        update();
    }

    /**
     * No order and no update() call: state stays null and there is no offer until an order is
     * attached and update() runs.
     */
    public ReturnRequest(String id, Date requestDate, Integer loanID, int requestReturnSize,
                         Date requestReturnDate) {
        createdByThisSession = true;
        this.loanID = loanID;
        this.id = id;
        this.requestDate = requestDate;
        this.requestReturnSize = requestReturnSize;
        this.requestReturnDate = requestReturnDate;
    }

    public boolean hasOffer() {
        // Called while state is still null, this switch treats it as REQUEST_SENT.
        switch (getState()) {
        case REQUEST_SENT:
        case CANCELED:
            return false;
        default:
            return true;
        }
    }

    public boolean isReturnSizeChangedByOffer() {
        if (!hasOffer()) {
            return false;
        }
        return requestReturnSize != offerReturnSize;
    }

    public boolean isReturnDateChangedByOffer() {
        if (!hasOffer()) {
            return false;
        }
        return requestReturnDate == null ? 
            offerReturnDate != null : 
            !requestReturnDate.equals(offerReturnDate);
    }

    /**
     * True only for an OFFERED return whose offered size equals the requested size, with the dates
     * matching. If no return date was requested, any offered date passes.
     */
    public boolean hasGoodOfferPending() {
        if (state != LoanRequest.State.OFFERED) {
            return false;
        }
        if (offerReturnSize != requestReturnSize) {
            return false;
        }
        if ((requestReturnDate == null) || requestReturnDate.equals(offerReturnDate)) {
            return true;
        }
        return false;
    }

    /**
     * When there is no order the offer fields keep their earlier values and only the state is
     * reset. The scan runs from index 0, the newest state, and stops at a cancel or at the first
     * entry with usable offer flags.
     */
    public void update() {
        state = LoanRequest.State.REQUEST_SENT;
        if (order == null) {
            return;
        }
        offerReturnSize = 0;
        offerReturnDate = null;
        offerValidUntil = null;
        OrderState[] orderStates = order.getStates();
        for (int c = 0; c < orderStates.length; c++) {
            OrderState os = orderStates[c];
            if (os.getState() == Order.CANCELED_STATE) {
                state = LoanRequest.State.CANCELED;
                comment = os.getText();
                break;
            } else if (os.getState() == Order.REJECTED_STATE) {
                returnOfferAccepted = false;
                state = LoanRequest.State.REJECTED;
                comment = os.getText();
            } else if (os.getState() == Order.ACTIVE_STATE ||
                       os.getState() == Order.INACTIVE_STATE ||
                       os.getState() == Order.FILLED_STATE) {
                Map<String, String> flags = order.getFlags(orderStates, c, false);
                if (flags != Order.INVALID_FLAGS) {
                    String returnSizeStr = flags.get(Order.FLAG_LOAN_RETURN_SIZE);
                    if (returnSizeStr != null) {
                        String timeoutStr = flags.get(Order.FLAG_LOAN_TIMEOUT);
                        if (timeoutStr != null) {
                            // The return time comes from the order's current flags, not from the
                            // state being scanned, and may be absent; the offer is still valid
                            // without it.
                            String returnTimeStr = order.getCurrentFlag(Order.FLAG_LOAN_RETURN_TIME);
                            try {
                                int timeout = Integer.parseInt(timeoutStr);
                                // Capped at the requested size: requested 50 with 80 offered gives
                                // 50.
                                offerReturnSize = Math.min(requestReturnSize,
                                                           Integer.parseInt(returnSizeStr));
                                if (returnTimeStr != null) {
                                    long returnTime = Long.parseLong(returnTimeStr);
                                    offerReturnDate = new Date(returnTime);
                                }
                                // The timeout is in seconds: a change at time T with timeout 60
                                // gives T + 60000 ms.
                                offerValidUntil = new Date(os.getChanged() + timeout * 1000L);
                                if (state != LoanRequest.State.REJECTED) {
                                    if (order.hasExecutions()) {
                                        // The settled flag is read from the newest state, index 0.
                                        if (order.getFlagAsBoolean(Order.FLAG_LOAN_SETTLED, false, orderStates, 0, false)) {
                                            state = LoanRequest.State.SETTLED;
                                        } else {
                                            state = LoanRequest.State.PENDING;
                                        }
                                    } else if (returnOfferAccepted) {
                                        state = LoanRequest.State.ACCEPT_SENT;
                                    } else {
                                        state = LoanRequest.State.OFFERED;
                                    }
                                    comment = os.getText();
                                }
                                // A parse error skips this entry without logging, and the scan
                                // goes on to older states.
                                break; // current and latest state found
                            } catch (NumberFormatException nfe) {
                                /* ignore nfe */
                            }
                        }
                    }
                }
            }
        }
        // Recomputed on every update that has an order; LoanRequest adds this into its executed
        // return size, including for canceled requests.
        executedSize = 0;
        for (OrderExec exec: order.getExecs()) {
            executedSize += exec.getSize(); 
        }
    }

    /**
     * An offerReturnSize of 0 means no offer was parsed, so the requested size is used.
     */
    public int getReturnSize() {
        if (offerReturnSize != 0) {
            return offerReturnSize;
        }
        return requestReturnSize;
    }

    public Date getReturnDate() {
        if (offerReturnDate != null) {
            return offerReturnDate;
        }
        return requestReturnDate;
    }

    public int getExecutedSize() {
        return executedSize;
    }

    public LoanRequest.State getState() {
        if (state == null) {
            return LoanRequest.State.REQUEST_SENT;
        }
        return state;
    }

    /**
     * Both PENDING and SETTLED show as "Returned", so the text does not tell whether settlement is
     * complete.
     */
    public String getStateText() {
        switch (getState()) {
        case REQUEST_SENT:
            return "Return requested";
        case CANCELED:
            return comment != null ? "Canceled: " + comment : "Canceled";
        case OFFERED:
            return comment != null ? "Return offered: " + comment : "Return offered";
        case ACCEPT_SENT:
            return "Return accepted";
        case REJECTED:
            return comment != null ? "Return rejected: " + comment : "Return rejected";
        case PENDING:
        case SETTLED:
            return "Returned";
        default:
            return "?";
        }
    }
}
