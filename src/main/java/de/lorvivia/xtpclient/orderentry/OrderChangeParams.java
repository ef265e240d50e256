/*
 * Builds an immutable description of a requested change to an existing order. Each shorter create
 * overload fills the omitted arguments with null, or -1 for minBeatSize, and ends in the full
 * 21-argument create. Only that full create works out the derived flags and calls the private
 * constructor. When the request has a changeRID or names any of the secondary fields, it copies
 * each secondary field the caller left unspecified from the snapshot's current, not requested,
 * state. Size, limit, expiry, stop offset and active are never filled and stay null when not
 * given.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderSnapshot;

public class OrderChangeParams {
    /**
     * The Order taken from the snapshot passed to create.
     */
    public final Order order;
    public final String changeRID;
    /**
     * True only when active is Boolean.TRUE and no other change field, cashAccount included, is
     * given; changeRID and referenceQuote do not affect it.
     */
    public final boolean onlyActiveDeliberatelyChanged;
    /**
     * A null wrapper in the fields below means "not specified"; active, size, limit, expiry and
     * stopOffset are stored as given and never filled from the order.
     */
    public final Boolean active;
    public final Integer size;
    public final Double limit;
    public final OrderExpiry expiry;
    public final Double stopPrice;
    public final Double stopOffset;
    public final Boolean stopOffsetInPercent;
    public final Integer visibleSize;
    public final String validPhase;
    public final String restrictions;
    /**
     * Stays -1 from the shorter overloads when the change is not flagged; otherwise a negative
     * value is replaced with the order's current minimum beat size.
     */
    public final int minBeatSize;
    public final Double ifDoneProfit;
    /**
     * Tied to ifDoneProfit: when ifDoneProfit is filled from the order, this flag is taken from
     * the order too and the caller's value is dropped.
     */
    public final boolean ifDoneProfitAbsolute;
    public final Double ifDoneStop;
    /**
     * Tied to ifDoneStop in the same way as ifDoneProfitAbsolute is tied to ifDoneProfit.
     */
    public final boolean ifDoneStopAbsolute;
    public final Boolean ifDoneMOC;
    public final OrderStrategyParams strategyParams;
    /**
     * Passed through unchanged and never filled from the order.
     */
    public final OrderCheck.ReferenceQuote referenceQuote;
    public final String cashAccount;

    /**
     * Shortest form: forwards to the 13-argument create with expiry, the stop values, visible
     * size, phase and restrictions all null.
     */
    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit, OrderCheck.ReferenceQuote referenceQuote) {
        return create(orderRef, changeRID, active, size, limit, null, null, null, null, null, null, null, referenceQuote);
    }

    /**
     * Adds cashAccount; minBeatSize is -1 and both if-done absolute flags are false.
     */
    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit, OrderCheck.ReferenceQuote referenceQuote, String cashAccount) {
        return create(orderRef, changeRID, active, size, limit, null, null, null, null, null, null, null, -1, null, false, null, false, null, null, referenceQuote, cashAccount);
    }

    /**
     * Forwards to the 13-argument create with visible size, phase and restrictions null.
     */
    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit,
                                             OrderExpiry expiry, Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, OrderCheck.ReferenceQuote referenceQuote) {
        return create(orderRef, changeRID, active, size, limit, expiry, stopPrice, stopOffset, stopOffsetInPercent, null, null, null, referenceQuote);
    }

    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit,
                                                  OrderExpiry expiry, Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, OrderCheck.ReferenceQuote referenceQuote,
                                                  String cashAccount) {
        return create(orderRef, changeRID, active, size, limit, expiry, stopPrice, stopOffset, stopOffsetInPercent, null, null, null, -1, null, false, null, false, null, null, referenceQuote, cashAccount);
    }

    /**
     * Forwards with minBeatSize -1, no if-done or strategy values and no cash account.
     */
    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit, OrderExpiry expiry,
                                             Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, Integer visibleSize,
                                             String validPhase, String restrictions, OrderCheck.ReferenceQuote referenceQuote) {
        return create(orderRef, changeRID, active, size, limit, expiry, stopPrice, stopOffset, stopOffsetInPercent,
                visibleSize, validPhase, restrictions, -1, null, false, null, false, null, null, referenceQuote, null);
    }

    /**
     * Same as the full create with cashAccount null.
     */
    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit, OrderExpiry expiry,
                                             Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, Integer visibleSize,
                                             String validPhase, String restrictions, int minBeatSize,
                                             Double ifDoneProfit, boolean ifDoneProfitAbsolute,
                                             Double ifDoneStop, boolean ifDoneStopAbsolute,
                                             Boolean ifDoneMOC, OrderStrategyParams strategyParams, OrderCheck.ReferenceQuote referenceQuote) {
        return create(orderRef, changeRID, active, size, limit, expiry, stopPrice, stopOffset, stopOffsetInPercent,
                visibleSize, validPhase, restrictions, minBeatSize, ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute,
                ifDoneMOC, strategyParams, referenceQuote, null);
    }

    public static OrderChangeParams create(OrderSnapshot orderRef, String changeRID, Boolean active, Integer size, Double limit, OrderExpiry expiry,
                                             Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, Integer visibleSize,
                                             String validPhase, String restrictions, int minBeatSize,
                                             Double ifDoneProfit, boolean ifDoneProfitAbsolute,
                                             Double ifDoneStop, boolean ifDoneStopAbsolute,
                                             Boolean ifDoneMOC, OrderStrategyParams strategyParams, OrderCheck.ReferenceQuote referenceQuote,
                                             String cashAccount) {
        boolean onlyActiveDeliberatelyChanged;
        // Example: active TRUE, every other field null and minBeatSize -1 give true; any size,
        // limit, expiry or stopOffset, or a minBeatSize above 0, gives false.
        onlyActiveDeliberatelyChanged = active == Boolean.TRUE && size == null && limit == null && stopPrice == null &&
                stopOffset == null && stopOffsetInPercent == null && visibleSize == null && expiry == null && validPhase == null && restrictions == null
                && minBeatSize <= 0 && ifDoneProfit == null && ifDoneStop == null && ifDoneMOC == null && strategyParams == null
                && cashAccount == null;
        // && binds tighter than ||, so stopPrice counts only for a trailing-stop order, while any
        // changeRID, explicit secondary field or minBeatSize of 0 or more flags the change.
        // Example: active TRUE plus a changeRID keeps onlyActiveDeliberatelyChanged true yet still
        // triggers the fill; active TRUE alone with changeRID null fills nothing.
        boolean flagChanged = changeRID != null ||
                orderRef.getStopMode(false) == Order.STOPMODE_TRAILING_STOP && stopPrice != null || stopOffsetInPercent != null
                || visibleSize != null || validPhase != null || restrictions != null || minBeatSize >= 0 || ifDoneProfit!=null || ifDoneStop!=null
                || ifDoneMOC != null || strategyParams != null || cashAccount != null;
        if (flagChanged) {
            // fill unspecified values from the current (not requested) order state
            boolean allowRequested = false;
            // The stop price is only copied for STOPMODE_TRAILING_STOP; in other modes a missing stop price
            // stays null.
            if (orderRef.getStopMode(false) == Order.STOPMODE_TRAILING_STOP && stopPrice == null) {
                stopPrice = orderRef.getStopPrice(allowRequested);
            }
            if (stopOffsetInPercent == null) {
                // From here on, each lookup passes allowRequested false, so it reads the order's
                // confirmed state.
                stopOffsetInPercent = orderRef.isStopOffsetInPercent(allowRequested);
            }
            if (visibleSize == null) {
                visibleSize = orderRef.getVisibleSize(allowRequested);
            }
            if (validPhase == null) {
                validPhase = orderRef.getPhase(allowRequested);
            }
            if (restrictions == null) {
                restrictions = orderRef.getRestrictions(allowRequested);
            }
            // The -1 from the shorter overloads triggers the copy; an explicit 0 is kept.
            if (minBeatSize < 0) {
                minBeatSize = orderRef.getMinBeatSize(allowRequested);
            }
            if (ifDoneProfit == null) {
                ifDoneProfit = orderRef.getIfDoneProfit(allowRequested);
                // The absolute flag is copied together with its value so the pair comes from the
                // same source.
                ifDoneProfitAbsolute = orderRef.isIfDoneProfitAbsolute(allowRequested);
            }
            if (ifDoneStop == null) {
                ifDoneStop = orderRef.getIfDoneStop(allowRequested);
                ifDoneStopAbsolute = orderRef.isIfDoneStopAbsolute(allowRequested);
            }
            if (ifDoneMOC == null) {
                ifDoneMOC = orderRef.isIfDoneMOC(allowRequested);
            }
            if (strategyParams == null) {
                strategyParams = orderRef.getStrategyParams(allowRequested);
            }
            if (cashAccount == null) {
                cashAccount = orderRef.getCashAccount(allowRequested);
            }
        }
        // Only the Order itself is taken from the snapshot; changeRID, referenceQuote and the core
        // fields go through untouched.
        return new OrderChangeParams(orderRef.order, changeRID, onlyActiveDeliberatelyChanged, active,
                size, limit, expiry, stopPrice, stopOffset, stopOffsetInPercent, visibleSize, validPhase, restrictions,
                minBeatSize, ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute, ifDoneMOC, strategyParams,
                referenceQuote, cashAccount);
    }

    /**
     * Private so that every instance comes from create and carries the flags derived there; it
     * stores its arguments as given.
     */
    private OrderChangeParams(Order order, String changeRID, boolean onlyActiveDeliberatelyChanged, Boolean active,
                              Integer size, Double limit, OrderExpiry expiry,
                              Double stopPrice, Double stopOffset, Boolean stopOffsetInPercent, Integer visibleSize,
                              String validPhase, String restrictions, int minBeatSize, 
                              Double ifDoneProfit, boolean ifDoneProfitAbsolute, Double ifDoneStop, boolean ifDoneStopAbsolute,
                              Boolean ifDoneMOC, OrderStrategyParams strategyParams,
                              OrderCheck.ReferenceQuote referenceQuote, String cashAccount) {
        this.order = order;
        this.changeRID = changeRID;
        this.onlyActiveDeliberatelyChanged = onlyActiveDeliberatelyChanged;
        this.active = active;
        this.size = size;
        this.limit = limit;
        this.expiry = expiry;
        this.stopPrice = stopPrice;
        this.stopOffset = stopOffset;
        this.stopOffsetInPercent = stopOffsetInPercent;
        this.visibleSize = visibleSize;
        this.validPhase = validPhase;
        this.restrictions = restrictions;
        this.minBeatSize = minBeatSize;
        this.ifDoneProfit = ifDoneProfit;
        this.ifDoneProfitAbsolute = ifDoneProfitAbsolute;
        this.ifDoneStop = ifDoneStop;
        this.ifDoneStopAbsolute = ifDoneStopAbsolute;
        this.ifDoneMOC = ifDoneMOC;
        this.strategyParams = strategyParams;
        this.referenceQuote = referenceQuote;
        this.cashAccount = cashAccount;
    }

}
