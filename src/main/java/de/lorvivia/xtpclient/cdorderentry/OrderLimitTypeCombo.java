/*
 * Drop-down of OrderLimitType values whose offered items depend on the exchange, the buy/sell side
 * and an optional forced item. The constructor loads every enum constant as master items.
 * setExchange, setBuySell and forceAvailable store their state and then call update, which
 * rebuilds the available list from the exchange's permission flags. The nested stringifier keeps
 * its own copy of the side, so item texts switch between buy, sell and neutral wording.
 */
package de.lorvivia.xtpclient.cdorderentry;

import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.orderentry.OrderItemCombo;
import de.lorvivia.xtpclient.stringifier.Stringifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class OrderLimitTypeCombo extends OrderItemCombo<OrderLimitType> {

    /**
     * Kept apart from the stringifier's copy because update reads this field for the OCO rule.
     */
    private BuySell buySell;
    private Exchange exchange;
    /**
     * One type that update adds even when the exchange forbids it; null means none.
     */
    private OrderLimitType forceAvailable;

    public static class OrderLimitTypeStringifier implements Stringifier<OrderLimitType> {

        private final String invalidText;
        private BuySell buySell;

        public OrderLimitTypeStringifier(String invalidText) {
            this.invalidText = invalidText;
        }

        public void setBuySell(BuySell buySell) {
            this.buySell = buySell;
        }

        /**
         * A null item, such as no selection, renders as the invalid text given to the constructor.
         */
        public String stringify(OrderLimitType item) {
            if (item == null) {
                return invalidText;
            }
            return item.getDisplayText(buySell);
        }
    }

    public OrderLimitTypeCombo(String invalidText) {
        super(new OrderLimitTypeStringifier(invalidText));
        Collection<OrderLimitType> limitTypes = Arrays
                .asList(OrderLimitType.values());
        setMasterItems(limitTypes);
    }

    @SuppressWarnings("unchecked")
    public void setBuySell(BuySell buySell) {
        ((OrderLimitTypeStringifier) stringifier).setBuySell(buySell);
        setMasterItems(getMasterItems()); // re-apply items so the new buy/sell display texts are used
        // Set after the stringifier changes and before update, because update's OCO check reads
        // this field.
        this.buySell = buySell;
        update();
    }

    public void forceSelectedItem(OrderLimitType forceSelectedItem) {
        // Making the item available first puts it in the available list before setSelectedItem
        // runs.
        forceAvailable(forceSelectedItem);
        setSelectedItem(forceSelectedItem);
    }

    public void forceAvailable(OrderLimitType forceAvailable) {
        this.forceAvailable = forceAvailable;
        update();
    }

    public void setExchange(Exchange exchange) {
        this.exchange = exchange;
        update();
    }

    private void addIfAvailable(List<OrderLimitType> availableLimitTypes, OrderLimitType limitType, boolean available) {
        // A forbidden type is still added when it is the forced one, so a forced selection stays
        // listed.
        if (available || (forceAvailable == limitType)) {
            availableLimitTypes.add(limitType);
        }
    }

    private void update() {
        List<OrderLimitType> availableLimitTypes = new ArrayList<>();
        // With no exchange the list stays empty, and even the forced item is not added.
        if (exchange != null) {
            // Types are added in this order, which differs from the enum order:
            // TRAILING_STOP_MARKET comes before STOP_LIMIT.
            addIfAvailable(availableLimitTypes, OrderLimitType.MARKET, exchange
                    .isMarketOrderCreationPermitted());
            addIfAvailable(availableLimitTypes, OrderLimitType.LIMIT, exchange
                    .isLimitOrderCreationPermitted());
            addIfAvailable(availableLimitTypes, OrderLimitType.STOP_MARKET,
                           exchange.isStopMarketOrderCreationPermitted());
            addIfAvailable(availableLimitTypes, OrderLimitType.TRAILING_STOP_MARKET,
                           exchange.isTrailingStopMarketOrderCreationPermitted());
            addIfAvailable(availableLimitTypes, OrderLimitType.STOP_LIMIT,
                           exchange
                                   .isStopLimitOrderCreationPermitted());
            // OCO is offered when both sides permit it, or when only the current side does. With
            // buy-only permission, side SELL hides OCO, and a null side hides it unless both sides
            // permit it.
            addIfAvailable(availableLimitTypes,OrderLimitType.OCO,
                    (exchange.isBuyOCOOrderCreationPermitted() && exchange.isSellOCOOrderCreationPermitted()) ||
                            (buySell == BuySell.BUY && exchange.isBuyOCOOrderCreationPermitted()) ||
                            (buySell == BuySell.SELL && exchange.isSellOCOOrderCreationPermitted()));
        }
        setAvailableItems(availableLimitTypes);
    }
}
