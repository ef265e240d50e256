/*
 * Describes what a cost calculation should price: new orders, changes to existing orders, or a
 * quote. Callers build it only through the three static factories. Each factory fills one of the
 * three parameter slots and leaves the other two null. The isFor checks test which slot is
 * non-null, so at most one of them is true. Only creation and change requests carry a group type.
 */
package de.lorvivia.xtpclient.cdordercosts;

import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orders.OrderGroupType;

public class OrderCostsCalculationRequest {

    /**
     * Holds the order details of a quote cost calculation, set once in the constructor; size is
     * kept as a string and price may be null.
     */
    public static class OrderCostsCalculationQuoteParams {

        private final Account account;

        private final String id;

        private final int type;

        private final InstrumentExchange instrumentExchange;

        private final String size;

        private final String route;

        private final String externid;

        private final String comment;

        private final String flags;

        private final Double price;

        private final String currency;

        public OrderCostsCalculationQuoteParams(Account account, String id, int type, InstrumentExchange instrumentExchange, String size, String route,
                String externid, String comment, String flags, Double price, String currency) {
            this.account = account;
            this.id = id;
            this.type = type;
            this.instrumentExchange = instrumentExchange;
            this.size = size;
            this.route = route;
            this.externid = externid;
            this.comment = comment;
            this.flags = flags;
            this.price = price;
            this.currency = currency;
        }

        public Account getAccount() {
            return account;
        }

        public String getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public InstrumentExchange getInstrumentExchange() {
            return instrumentExchange;
        }

        public String getSize() {
            return size;
        }

        public String getRoute() {
            return route;
        }

        public String getExternid() {
            return externid;
        }

        public String getComment() {
            return comment;
        }

        public String getFlags() {
            return flags;
        }

        public Double getPrice() {
            return price;
        }

        public String getCurrency() {
            return currency;
        }

    }

    /**
     * The varargs array is stored as passed, not copied; one element means a single order, more
     * than one an order group (see isForOrderGroup).
     */
    public static OrderCostsCalculationRequest forOrderCreation(OrderGroupType groupType, OrderCreateParams... params) {
        return new OrderCostsCalculationRequest(groupType, params, null, null);
    }

    public static OrderCostsCalculationRequest forOrderChange(OrderGroupType groupType, OrderChangeParams... params) {
        return new OrderCostsCalculationRequest(groupType, null, params, null);
    }

    /**
     * Quote requests carry no group type, so getGroupType returns null for them.
     */
    public static OrderCostsCalculationRequest forQuoteRequest(OrderCostsCalculationQuoteParams params) {
        return new OrderCostsCalculationRequest(null, null, null, params);
    }

    private final OrderGroupType groupType;

    private final OrderCreateParams[] createParams;

    private final OrderChangeParams[] changeParams;

    private final OrderCostsCalculationQuoteParams quoteParams;

    public OrderGroupType getGroupType() {
        return groupType;
    }

    public boolean isForOrderCreation() {
        return createParams != null;
    }

    public boolean isForOrderChange() {
        return changeParams != null;
    }

    public boolean isForQuote() {
        return quoteParams != null;
    }

    /**
     * True only when a creation or change request holds two or more parameter sets. A quote or a
     * single order yields false; for example, forOrderChange(type, p) with a single p has length 1
     * and gives false.
     */
    public boolean isForOrderGroup() {
        if (isForOrderCreation()) {
            return createParams.length > 1;
        } else if (isForOrderChange()) {
            return changeParams.length > 1;
        }
        return false;
    }

    public OrderCreateParams[] getOrderCreateParams() {
        return createParams;
    }

    public OrderChangeParams[] getOrderChangeParams() {
        return changeParams;
    }

    public OrderCostsCalculationQuoteParams getQuoteParams() {
        return quoteParams;
    }

    /**
     * Private, so the factories are the only way to build a request; they decide which of the
     * three parameter slots is non-null.
     */
    private OrderCostsCalculationRequest(OrderGroupType groupType, OrderCreateParams[] createParams, OrderChangeParams[] changeParams,
            OrderCostsCalculationQuoteParams quoteParams) {
        this.groupType = groupType;
        this.createParams = createParams;
        this.changeParams = changeParams;
        this.quoteParams = quoteParams;
    }

}
