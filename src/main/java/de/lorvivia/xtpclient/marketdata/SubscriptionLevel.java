/*
 * Requested subscription depth; going from NONE to L2 also subscribes L1.
 */
package de.lorvivia.xtpclient.marketdata;

public enum SubscriptionLevel {
    NONE,
    L1,
    L2
}
