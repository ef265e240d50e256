/*
 * Direction of a trade, buy or sell, used in cost results.
 */
package de.lorvivia.xtpclient.cdorderentry;

public enum BuySell {

    BUY, SELL;

}
