/*
 * Side of a leg, paired with an OptionType in each LegTemplate.
 */
package de.lorvivia.xtpclient.optionstrategy;

enum OrderType {
    BUY,
    SELL
}
