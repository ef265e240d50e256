/*
 * Builds a client-side view of a securities loan request from the history of its order. The
 * constructor that takes an order reads the requested terms from the order's creation state, and
 * update() scans the states for the current state, the lender's offer and the executed size. It
 * also takes in the ReturnRequest objects attached to the loan, which gives the size returned so
 * far and an overall return state. The other constructor covers a request that has no order yet,
 * and its state stays REQUEST_SENT until an order is set and update() runs.
 */
package de.lorvivia.xtpclient.loans;

import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LoanRequest {
    private static final Logger logger = Logger.getLogger(LoanRequest.class.getName());

    /**
     * The order of the constants matters: update() picks the return state with the lowest ordinal,
     * so reordering them changes which return request decides the loan's return state.
     */
    public static enum State {
        CANCELED(false),
        REQUEST_SENT(false),
        /**
         * Acceptable is true for OFFERED and REJECTED; isReturnOffered checks this for return
         * requests.
         */
        OFFERED(true),
        ACCEPT_SENT(false),
        REJECTED(true),
        PENDING(false),
        SETTLED(false);
        
        private final boolean acceptable;
        
        State(boolean acceptable) {
            this.acceptable = acceptable;
        }
        
        public boolean isAcceptable() {
            return acceptable;
        }
    };

    public final String id;
    public final Exchange lender;
    public final String custodianID;
    public final String instrumentID;
    public final Account account;
    public final int requestLoanSize;
    public final Date requestLoanStartDate;
    public final Date requestLoanReturnDate;
    public final Date requestDate;
    public int offerSize;
    public Date offerStartDate;
    public double offerPrice;
    public double offerInterestRate;
    public double offerMinimumFee;
    public Date offerValidUntil;
    public String comment;
    /**
     * Package-private and not read anywhere in this class; loanAcceptSent is the flag that
     * update() uses.
     */
    boolean loanOfferAccepted;
    /**
     * Set from outside once an acceptance has been sent; update() turns OFFERED into ACCEPT_SENT
     * while it is true and clears it when it finds a rejection.
     */
    public boolean loanAcceptSent;

    /**
     * Sum of the loan order's execution sizes, recomputed on each update().
     */
    private int executedSize;
    private State state = State.REQUEST_SENT;
    /**
     * Non-null only while the loan is pending or settled and its uncanceled return requests cover
     * the whole loan size.
     */
    private State returnState = null;
    private int returnRequestUncanceledSize = 0;
    private int returnRequestExecutedSize = 0;

    public Order order;
    public List<ReturnRequest> returnRequests = new ArrayList<ReturnRequest>();

    /**
     * The order must carry a QR ID, which becomes this request's id. Requested size and dates come
     * from the last entry of the state array, the creation state, so later amendments do not
     * change the requested terms.
     */
    public LoanRequest(Order order) {
        assert order.getQRID() != null;
        this.id = order.getQRID();
        this.instrumentID = order.getInstrumentID();
        this.lender = order.getExchange();
        this.account = order.getAccount();
        this.custodianID = order.getRouteID();

        OrderState[] states = order.getStates();
        int createdStateIx = states.length - 1;
        this.requestLoanSize = order.getSize(states, createdStateIx, true);
        this.requestLoanStartDate = Utility.parseDate(order.getFlag(Order.FLAG_LOAN_START_TIME, states, createdStateIx, true), null);
        this.requestLoanReturnDate = Utility.parseDate(order.getFlag(Order.FLAG_LOAN_RETURN_TIME, states, createdStateIx, true), null);
        this.requestDate = new Date(order.getCreated());
        this.order = order;

        update();
    }

    /**
     * No order is attached, so update() is not called and the state stays REQUEST_SENT with no
     * offer.
     */
    public LoanRequest(String id, InstrumentExchange instrumentExchange, Account account, int size, Date loanStartDate, Date loanReturnDate, 
                       Exchange.Route custodian) {
        this.id = id;
        this.instrumentID = instrumentExchange.getInstrument().getID();
        this.lender = instrumentExchange.getExchange();
        this.account = account;
        this.custodianID = custodian == null ? null : custodian.id;
        this.requestLoanSize = size;
        this.requestLoanStartDate = loanStartDate;
        this.requestLoanReturnDate = loanReturnDate;
        this.requestDate = new Date ();
    }

    public boolean hasOffer() {
        switch (state) {
        case REQUEST_SENT:
        case CANCELED:
            return false;
        default:
            return true;
        }
    }

    /**
     * Compares against offerSize, which update() caps at the requested size, so a change here only
     * ever means a smaller offer.
     */
    public boolean isLoanSizeChangedByOffer() {
        if (!hasOffer()) {
            return false;
        }
        return requestLoanSize != offerSize;
    }

    public boolean isLoanStartDateChangedByOffer() {
        if (!hasOffer()) {
            return false;
        }
        return requestLoanStartDate == null ? 
            offerStartDate != null : 
            !requestLoanStartDate.equals(offerStartDate);
    }

    /**
     * Recomputes right away so the return sizes and return state include the new request.
     */
    public void addReturnRequest(ReturnRequest returnRequest) {
        returnRequests.add(returnRequest);
        update();
    }

    /**
     * Rebuilds state and offer from scratch on each call. Index 0 of the state array is the newest
     * entry, and the scan stops at the first cancel or the first entry that carries a complete,
     * parsable offer.
     */
    public void update() {
        state = State.REQUEST_SENT;
        returnState = null;
        offerPrice = 0;
        offerSize = 0;
        offerInterestRate = 0;
        offerMinimumFee = 0;
        offerStartDate = null;
        offerValidUntil = null;
        if (order == null) {
            return;
        }
        OrderState[] orderStates = order.getStates();
        // A rejection does not stop the scan: with newest-first states [REJECTED, ACTIVE with
        // offer], the state stays REJECTED while the offer fields are filled from the older ACTIVE
        // entry.
        for (int c = 0; c < orderStates.length; c++) {
            OrderState os = orderStates[c];
            if (os.getState() == Order.CANCELED_STATE) {
                state = State.CANCELED;
                comment = os.getText();
                break;
            } else if (os.getState() == Order.REJECTED_STATE) {
                loanAcceptSent = false;
                state = State.REJECTED;
                comment = os.getText();
            } else if (os.getState() == Order.ACTIVE_STATE ||
                       os.getState() == Order.INACTIVE_STATE ||
                       os.getState() == Order.FILLED_STATE) {
                // All six offer flags must be present; if any is missing the entry is skipped and
                // the scan goes on to older states.
                Map<String, String> flags = order.getFlags(orderStates, c, false);
                if (flags != Order.INVALID_FLAGS) {
                    String priceStr = flags.get(Order.FLAG_LOAN_PRICE);
                    if (priceStr != null) {
                        String sizeStr = flags.get(Order.FLAG_LOAN_SIZE);
                        if (sizeStr != null) {
                            String rateStr = flags.get(Order.FLAG_LOAN_INTEREST_RATE);
                            if (rateStr != null) {
                                String minimumFeeStr = flags.get(Order.FLAG_LOAN_MINIMUM_FEE);
                                if (minimumFeeStr != null) {
                                    String startDateStr = flags.get(Order.FLAG_LOAN_START_TIME);
                                    if (startDateStr != null) {
                                        String timeoutStr = flags.get(Order.FLAG_LOAN_TIMEOUT);
                                        if (timeoutStr != null) {
                                            try {
                                                double price = Double.parseDouble(priceStr);
                                                int size = Integer.parseInt(sizeStr);
                                                double interestRate = Double.parseDouble(rateStr);
                                                double minimumFee = Double.parseDouble(minimumFeeStr);
                                                long startDate = Long.parseLong(startDateStr);
                                                int timeout = Integer.parseInt(timeoutStr);
                                                offerPrice = price;
                                                // Capped at the requested size: an offer of 150
                                                // against a request for 100 gives offerSize 100.
                                                offerSize = Math.min(size, requestLoanSize);
                                                offerInterestRate = interestRate;
                                                offerMinimumFee = minimumFee;
                                                offerStartDate = new Date(startDate);
                                                // The timeout is in seconds counted from when this
                                                // state changed: a change at time T with timeout 30
                                                // gives T + 30000 ms.
                                                offerValidUntil = new Date(os.getChanged() + timeout * 1000L);
                                                if (state != State.REJECTED) {
                                                    if (order.hasExecutions()) {
                                                        // The settled flag is read from index 0, the newest
                                                        // state, whatever entry held the offer.
                                                        if (order.getFlagAsBoolean(Order.FLAG_LOAN_SETTLED,
                                                            false, orderStates, 0, false)) {
                                                            state = State.SETTLED;
                                                        } else {
                                                            state = State.PENDING;
                                                        }
                                                    } else if (loanAcceptSent) {
                                                        state = State.ACCEPT_SENT;
                                                    } else {
                                                        state = State.OFFERED;
                                                    }
                                                    comment = os.getText();
                                                }
                                                break; // current and latest state found, break main loop
                                            } catch (NumberFormatException nfe) {
                                                // The number logged counts states from the oldest
                                                // (0) upward; after a parse error the scan continues
                                                // with older states.
                                                logger.warning("Number format error in order " + order.getID() +
                                                               " state " + (orderStates.length - 1 - c) + ": " +
                                                               nfe.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Executions count toward the open size whether or not the loan is settled.
        executedSize = 0;
        for (OrderExec exec: order.getExecs()) {
            executedSize += exec.getSize(); 
        }
        returnRequestUncanceledSize = 0;
        returnRequestExecutedSize = 0;
        State lowestReturnRequestState = null;
        // Executed return sizes include canceled return requests, since a canceled request may
        // already have partly executed. Canceled requests and those with no positive size add
        // nothing to the uncanceled size or the lowest state.
        for (ReturnRequest returnRequest: returnRequests) {
            returnRequestExecutedSize += returnRequest.getExecutedSize();
            State returnRequestState = returnRequest.getState();
            if (returnRequestState == State.CANCELED) {
                continue;
            }
            int size = returnRequest.getReturnSize();
            if (size <= 0) {
                continue;
            }
            // The lowest ordinal is the least advanced state. Example: return requests in SETTLED
            // and OFFERED give OFFERED, so the loan shows "Return offered" until every return is
            // done.
            if ((lowestReturnRequestState == null) ||
                (lowestReturnRequestState.ordinal() > returnRequestState.ordinal())) {
                lowestReturnRequestState = returnRequestState;
            }
            returnRequestUncanceledSize += size;
        }
        returnState = null;
        switch (state) {
        case PENDING:
        case SETTLED:
            // Example: loan size 100 with uncanceled returns of 60 and 40 sets the return state;
            // with only 60 it stays null.
            if (returnRequestUncanceledSize >= getLoanSize()) {
                returnState = lowestReturnRequestState;
            }
        default:
        }
    }

    /**
     * An offerSize of 0 means no offer was parsed, so the requested size is used.
     */
    public int getLoanSize() {
        return offerSize == 0 ? requestLoanSize : offerSize;
    }

    /**
     * Returnable only while borrowed, with no return request still open or rejected (only
     * CANCELED, PENDING and SETTLED pass), and with some size left unreturned.
     */
    public boolean isReturnable() {
        if (state != State.SETTLED && state != State.PENDING) {
            return false;
        }
        for (ReturnRequest returnRequest: returnRequests) {
            switch (returnRequest.getState()) {
            case REQUEST_SENT:
            case OFFERED:
            case ACCEPT_SENT:
            case REJECTED:
                return false;
            default:
            }
        }
        return getUnreturnedSize() > 0;
    }

    /**
     * True if any return request is OFFERED or REJECTED, the two states flagged acceptable.
     */
    public boolean isReturnOffered() {
        for (ReturnRequest returnRequest: returnRequests) {
            if (returnRequest.getState().isAcceptable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoanedOrPending() {
        switch (state) {
        case PENDING:
        case SETTLED:
            return true;
        default:
            return false;
        }
    }

    public ReturnRequest findReturnRequest(Order returnOrder) {
        return getReturnRequest(returnOrder.getQRID());
    }

    private ReturnRequest getReturnRequest(String returnOrderQRID) {
        for (ReturnRequest returnRequest: returnRequests) {
            if (returnRequest.id.equals(returnOrderQRID)) {
                return returnRequest;
            }
        }
        return null;
    }
    
    public int getReturnUncanceledSize() {
        return returnRequestUncanceledSize;
    }

    public int getReturnExecutedSize() {
        return returnRequestExecutedSize;
    }

    /**
     * Based on offerSize, not getLoanSize: an offer of 100 with uncanceled returns of 60 leaves
     * 40.
     */
    public int getUnreturnedSize() {
        return offerSize - getReturnUncanceledSize();
    }

    /**
     * Executed loan size minus executed return size: 100 borrowed with 30 returned gives 70.
     */
    public int getOpenSize() {
        return executedSize - getReturnExecutedSize();
    }

    public State getReturnState() {
        return returnState;
    }

    public State getState() {
        return state == null ? State.REQUEST_SENT : state;
    }

    /**
     * The return state takes precedence over the loan's own state, so a fully covered loan shows
     * its return progress instead of "Borrowed".
     */
    public String getStateText() {
        if (returnState != null) {
            switch (returnState) {
            case REQUEST_SENT:
                return "Return requested";
            case PENDING:
            case SETTLED:
                return "Returned";
            case OFFERED:
                return  "Return offered";
            case ACCEPT_SENT:
                return "Return accepted";
            case REJECTED:
                return "Return rejected";
            }
        }
        switch (getState()) {
        case REQUEST_SENT:
            return "Requesting";
        case CANCELED:
            return comment != null ? "Canceled: " + comment : "Canceled";
        case PENDING:
        case SETTLED:
            return "Borrowed";
        case OFFERED:
            return comment != null ? "Offered: " + comment : "Offered";
        case ACCEPT_SENT:
            return "Accepting";
        case REJECTED:
            return comment != null ? "Rejected: " + comment : "Rejected";
        default:
            return "?";
        }
    }

    public String getCustodianNameOrID() {
        // Route name and country come from the lender exchange, looked up by the stored custodian
        // route ID.
        return lender.getRouteNameOrID(custodianID);
    }

    public String getCustodianCountry() {
        return lender.getRouteCountry(custodianID);
    }
}
