/*
 * Holds the immutable parameters for entering a new order: the checked order parameters plus
 * exchange, route, expiry and display settings. cloneWith rebuilds the same settings around
 * different order parameters.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.orders.OrderExpiry;

public class OrderCreateParams {
    public final OrderCheck.OrderParams orderParams;
    public final InstrumentExchange instrumentExchange;
    public final String route;
    public final int visibleSize;
    public final OrderExpiry expiry;
    public final String externid;
    public final long orderTimestamp;
    public final int minbeatsize;
    public final String comment;
    public final int openingclosing;
    public final boolean secondarySize;
    public final OrderStrategyParams strategyParams;

    public OrderCreateParams(OrderCheck.OrderParams orderParams, InstrumentExchange instrumentExchange, String route, int visibleSize,
                             OrderExpiry expiry, String externid, long orderTimestamp, int minbeatsize,
                             String comment, int openingclosing, boolean secondarySize, OrderStrategyParams strategyParams) {
        this.orderParams = orderParams;
        this.instrumentExchange = instrumentExchange;
        this.route = route;
        // A visible size equal to the full order size is stored as 0, e.g. size 100 with
        // visibleSize 100 gives 0 while 40 stays 40; orderParams must not be null here.
        this.visibleSize = (visibleSize == orderParams.size) ? 0 : visibleSize;
        this.expiry = expiry;
        this.externid = externid;
        this.orderTimestamp = orderTimestamp;
        this.minbeatsize = minbeatsize;
        this.comment = comment;
        this.openingclosing = openingclosing;
        this.secondarySize = secondarySize;
        this.strategyParams = strategyParams;
    }

    /**
     * The stored visibleSize goes back through the constructor and is compared with the new size:
     * a stored 40 becomes 0 when the restricted size is 40, and a stored 0 stays 0.
     */
    public OrderCreateParams cloneWith(OrderCheck.OrderParams restrictedOrderParams) {
        return new OrderCreateParams(restrictedOrderParams, instrumentExchange, route, visibleSize, expiry, externid, orderTimestamp, minbeatsize,
                comment, openingclosing, secondarySize, strategyParams);
    }
}
