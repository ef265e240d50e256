/*
 * Holds one shared StringPool per kind of text value, such as exchanges, accounts, symbols, users
 * and order states, with static helpers that route a value to the matching pool. Each pool-based
 * helper returns null for null input without touching a pool, and otherwise returns the result of
 * StringPool.pool(value, true).
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.StringPool;

public class StringPools {
    /**
     * Separate pools keep each kind of value apart; EXCHANGE_POOL, SYMBOL_TYPE_POOL, SYMBOL_POOL
     * and MSPID_POOL have no dedicated helper here and are reached through pool(value,
     * stringPool).
     */
    public final static StringPool EXCHANGE_POOL = new StringPool(false);
    public final static StringPool ACCOUNT_POOL = new StringPool(false);
    public final static StringPool SYMBOL_TYPE_POOL = new StringPool(false);
    public final static StringPool SYMBOL_POOL = new StringPool(false);
    public final static StringPool MSPID_POOL = new StringPool(false);
    public final static StringPool EXCHANGE_ID_POOL = new StringPool(false);
    public final static StringPool ORDER_STATE_POOL = new StringPool(false);
    public final static StringPool ORDER_STATE_TEXT_POOL = new StringPool(false);
    public final static StringPool USER_POOL = new StringPool(false);
    public final static StringPool INSTRUMENT_ID_POOL = new StringPool(false);
    public final static StringPool MISC_POOL = new StringPool(false);
    public final static StringPool FLAGS_POOL = new StringPool(false);

    /**
     * Values of no specific kind go to MISC_POOL.
     */
    public static String pool(String value) {
        return pool(value, MISC_POOL);
    }

    public static String pool(String value, StringPool stringPool) {
        if (value == null)
            return null;
        return stringPool.pool(value, true);
    }

    public static String poolInstrumentID(String instrumentID) {
        return pool(instrumentID, INSTRUMENT_ID_POOL);
    }

    public static String poolExchangeID(String exchangeID) {
        return pool(exchangeID, EXCHANGE_ID_POOL);
    }

    public static String poolOrderState(String orderState) {
        return pool(orderState, ORDER_STATE_POOL);
    }

    public static String poolOrderStateText(String orderStateText) {
        return pool(orderStateText, ORDER_STATE_TEXT_POOL);
    }

    public static String poolUser(String user) {
        return pool(user, USER_POOL);
    }

    public static String poolAccount(String account) {
        return pool(account, ACCOUNT_POOL);
    }

    public static String poolFlag(String flag) {
        return pool(flag, FLAGS_POOL);
    }

    /**
     * Uses String.intern instead of a StringPool, so equal currency strings resolve to the JVM's
     * canonical instance.
     */
    public static String poolCurrency(String currency) {
        if (currency == null)
            return currency;
        return currency.intern();
    }

    /**
     * Private so the class serves only as a holder of static pools and helpers.
     */
    private StringPools() {
    }
}
