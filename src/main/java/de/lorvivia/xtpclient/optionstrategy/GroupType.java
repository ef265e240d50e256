/*
 * Four ordering kinds that BothGroup and ExpiryGroup store for expiries or strikes.
 */
package de.lorvivia.xtpclient.optionstrategy;

public enum GroupType {
    ASCENDING,
    DESCENDING,
    DIFFERENT,
    ASCENDING_EQUALLY;
}
