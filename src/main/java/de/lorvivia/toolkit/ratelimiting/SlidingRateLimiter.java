package de.lorvivia.toolkit.ratelimiting;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Allows at most maxTransactions transactions in any window of limitTimeInNanos by keeping the
 * scheduled times of the last maxTransactions transactions.
 */
public class SlidingRateLimiter implements RateLimiter {
	private final int maxTransactions;
	private final long limitTimeInNanos;
	private final long[] transactionTimeRing;
	private final NanoClock nanoTimeProvider;
	private int ringIndex;

	/**
	 * Creates a sliding rate limiter.
	 *
	 * This rate limiter scheduler allows transaction to be sent in the last time period even though that
	 * time period is still running (sliding into the future).
	 *
	 * @param maxTransactions the maximum number of transactions allowed in {@code time}
	 * @param time    the time period for the {@code maxTransactions}
	 * @param timeUnit the unit for {@code time}
	 */
	public SlidingRateLimiter(int maxTransactions, long time, TimeUnit timeUnit) {
		this(maxTransactions, time, timeUnit, SystemNanoClock.INSTANCE);
	}

	/**
	 * See {@link SlidingRateLimiter#SlidingRateLimiter(int, long, TimeUnit)}
	 *
	 * @param maxTransactions the maximum number of transactions allowed in {@code time}
	 * @param time    the time period for the {@code maxTransactions}
	 * @param timeUnit the unit for {@code time}
	 * @param nanoTimeProvider the NanoClock to be used
	 */
	public SlidingRateLimiter(
			int maxTransactions,
			long time,
			TimeUnit timeUnit,
			NanoClock nanoTimeProvider) {
		this.maxTransactions = maxTransactions;
		this.limitTimeInNanos = TimeUnit.NANOSECONDS.convert(time, timeUnit);
		// A negative maxTransactions throws here before the check in nextTransactionDelay. With 0,
		// the array is empty and is never indexed.
		this.transactionTimeRing = new long[maxTransactions];
		this.nanoTimeProvider = nanoTimeProvider;
		// Sets all slots to a time just over one period ago, so the first maxTransactions calls
		// get no delay.
		Arrays.fill(transactionTimeRing, nanoTimeProvider.getNanoTime() - limitTimeInNanos - 1);
	}

	@Override
	public long nextTransactionDelay() {
		if(maxTransactions <= 0) {
			// No restriction
			return 0;
		}
		long now = nanoTimeProvider.getNanoTime();
		// The slot at ringIndex holds the oldest of the last maxTransactions scheduled times.
		long furthestTime = transactionTimeRing[ringIndex];
		long remaining = limitTimeInNanos - (now - furthestTime);
		remaining = Math.max(0, remaining);
		// Stores the scheduled send time rather than the call time, so that delayed transactions
		// also count toward later windows.
		transactionTimeRing[ringIndex++] = now + remaining;
		ringIndex %= maxTransactions;
		return remaining;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("maxTransactions=").append(maxTransactions);
		sb.append(", limitTimeInNanos=").append(limitTimeInNanos);
		// Throws ArrayIndexOutOfBoundsException when maxTransactions is 0.
		sb.append(", furthestTime=").append(transactionTimeRing[ringIndex]);
		sb.append(", ringIndex=").append(ringIndex);
		sb.append(", ring=[\n");
		for(int i = 0; i != maxTransactions; i++) {
			sb.append("\t").append(transactionTimeRing[i]).append("\n");
		}
		sb.append("]");
		return sb.toString();
	}
}
