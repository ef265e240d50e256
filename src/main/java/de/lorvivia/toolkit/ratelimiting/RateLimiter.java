package de.lorvivia.toolkit.ratelimiting;

/**
 * Implementations keep mutable state, and each call reserves one transaction slot.
 */
public interface RateLimiter {
	/**
	 * Acquires and returns a time difference in nanoseconds to the "now" timestamp of the nanoClock.
	 * The delay must be waited for before the transaction is sent.
	 *
	 * @return the delta to now in nanoseconds, or 0 if no delay is needed
	 */
	long nextTransactionDelay();
}
