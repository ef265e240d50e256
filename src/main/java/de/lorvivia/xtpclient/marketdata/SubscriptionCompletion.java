/*
 * Pairs a typed error code, such as an L1 or L2 error enum, with the longer error text reported
 * when a subscription completes.
 */
package de.lorvivia.xtpclient.marketdata;

public class SubscriptionCompletion<T> {
    public final T subscriptionError;
    public final String longError;

    public SubscriptionCompletion(T subscriptionError, String longError) {
        this.subscriptionError = subscriptionError;
        this.longError = longError;
    }
}
