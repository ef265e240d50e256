/*
 * Lists the order limit types an order-entry combo can offer. Each constant carries three message
 * keys (neutral, buy and sell), a stop mode number, and three flags saying whether the type uses a
 * limit price, a stop price or an offset. getDisplayText picks a key by side and resolves it
 * through Messages, and the getters expose the remaining fields.
 */
package de.lorvivia.xtpclient.cdorderentry;

import de.lorvivia.xtpclient.Messages;

public enum OrderLimitType {
    MARKET("OrderLimitTypeCombo.marketDisplayText", "OrderLimitTypeCombo.marketBuyDisplayText",
           "OrderLimitTypeCombo.marketSellDisplayText", 0, false, false, false),
    LIMIT("OrderLimitTypeCombo.limitDisplayText", "OrderLimitTypeCombo.limitBuyDisplayText",
          "OrderLimitTypeCombo.limitSellDisplayText", 0, true, false, false),
    STOP_MARKET("OrderLimitTypeCombo.stopMarketDisplayText", "OrderLimitTypeCombo.stopMarketBuyDisplayText",
                "OrderLimitTypeCombo.stopMarketSellDisplayText", 0, false, true, false),
    STOP_LIMIT("OrderLimitTypeCombo.stopLimitDisplayText", "OrderLimitTypeCombo.stopLimitBuyDisplayText",
               "OrderLimitTypeCombo.stopLimitSellDisplayText", 0, true, true, false),
    TRAILING_STOP_MARKET("OrderLimitTypeCombo.trailingStopDisplayText",
                         "OrderLimitTypeCombo.trailingStopBuyDisplayText",
                         "OrderLimitTypeCombo.trailingStopSellDisplayText", 2, false, false, true),
    OCO("OrderLimitTypeCombo.ocoDisplayText", "OrderLimitTypeCombo.ocoBuyDisplayText",
        "OrderLimitTypeCombo.ocoSellDisplayText", 4, true, true, false);

    /**
     * The three fields hold message keys, not display text; they only become text in
     * getDisplayText.
     */
    public final String displayTextKey;
    public final String buyDisplayTextKey;
    public final String sellDisplayTextKey;
    /**
     * The constants use the values 0, 2 and 4; only TRAILING_STOP_MARKET (2) and OCO (4) are
     * nonzero.
     */
    public final int stopMode;
    public final boolean limit;
    public final boolean stop;
    /**
     * Only TRAILING_STOP_MARKET sets offset, while OCO and STOP_LIMIT set both limit and stop.
     */
    public final boolean offset;

    OrderLimitType(String displayText, String buyDisplayText, String sellDisplayText, int stopMode, boolean limit,
                   boolean stop, boolean offset) {
        this.displayTextKey = displayText;
        this.buyDisplayTextKey = buyDisplayText;
        this.sellDisplayTextKey = sellDisplayText;
        this.stopMode = stopMode;
        this.limit = limit;
        this.stop = stop;
        this.offset = offset;
    }

    public String getDisplayText(BuySell buySell) {
        String key;
        // A null side, or any side other than BUY and SELL, falls through to the neutral key, so
        // the combo's stringifier shows neutral text until setBuySell is called.
        if (buySell == BuySell.BUY) {
            key = buyDisplayTextKey;
        } else if (buySell == BuySell.SELL) {
            key = sellDisplayTextKey;
        } else {
            key = displayTextKey;
        }
        return Messages.getString(key);
    }

    public int getStopMode() {
        return stopMode;
    }

    public boolean hasLimit() {
        return limit;
    }

    public boolean hasStop() {
        return stop;
    }

    public boolean hasOffset() {
        return offset;
    }
}
