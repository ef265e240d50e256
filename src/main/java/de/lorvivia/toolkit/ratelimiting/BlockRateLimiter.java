package de.lorvivia.toolkit.ratelimiting;

import java.util.concurrent.TimeUnit;

/**
 * Counts transactions in fixed periods that start at the first transaction after the previous
 * period ended. Requests over the limit are queued into later periods.
 */
public class BlockRateLimiter implements RateLimiter {
	private final int maxTransactions;
	private final long limitTimeInNanos;
	private final NanoClock nanoClock;

	private long firstTransactionTimestamp;
	private int transactionsSinceTimestamp;
	private int queuedTransactions;

	/**
	 * Returns an instance of a block rate limiter, matching the given parameters.
	 * If the {@code rateLimiter} matches all the parameters of the currently requested configuration,
	 * it is returned again instead of a new instance.
	 *
	 * @param maxTransactions the maximum number of transactions allowed in {@code time}
	 * @param time    the time period for the {@code maxTransactions}
	 * @param timeUnit the unit for the {@code time}
	 * @param nanoClock the NanoClock to be used
	 * @param rateLimiter a BlockRateLimiter that has been previously returned by this method
	 * @return an instance of BlockRateLimiter matching the given configuration
	 */
	public static BlockRateLimiter getInstance(
			int maxTransactions,
			long time,
			TimeUnit timeUnit,
			NanoClock nanoClock,
			BlockRateLimiter rateLimiter) {
		// A zero period is allowed. Every transaction then finds its period already over.
		long limitTimeInNanos = TimeUnit.NANOSECONDS.convert(time, timeUnit);
		// The clock is compared by reference. A null clock stands for the system clock, which is
		// what stored instances hold in that case.
		if(nanoClock == null) {
			nanoClock = SystemNanoClock.INSTANCE;
		}
		if(rateLimiter == null ||
				rateLimiter.getMaxTransactions() != maxTransactions ||
				rateLimiter.getLimitTimeInNanos() != limitTimeInNanos ||
				rateLimiter.nanoClock != nanoClock) {
			return new BlockRateLimiter(maxTransactions, limitTimeInNanos, nanoClock == null ? SystemNanoClock.INSTANCE : nanoClock);
		}
		return rateLimiter;
	}

	/**
	 * Creates a block rate limiter.
	 * This rate limiter scheduler waits until the time period has been passed before allowing to transmit again
	 *
	 * @param maxTransactions the maximum number of transactions allowed in {@code limitTimeInNanos}
	 * @param limitTimeInNanos the time period for the {@code maxTransactions}
	 * @param nanoClock the NanoClock to be used
	 */
	private BlockRateLimiter(int maxTransactions, long limitTimeInNanos, NanoClock nanoClock) {
		this.maxTransactions = maxTransactions;
		this.limitTimeInNanos = limitTimeInNanos;
		this.nanoClock = nanoClock;
		// Backdates the period start so that the first call finds the period already over.
		this.firstTransactionTimestamp = nanoClock.getNanoTime() - limitTimeInNanos - 1;
	}

	@Override
	public long nextTransactionDelay() {
		// A maximum of 0 disables limiting.
		if(maxTransactions == 0) {
			return 0;
		}

		long now = nanoClock.getNanoTime();
		long timeSincePeriodStart = now - firstTransactionTimestamp;
		long remaining = limitTimeInNanos - timeSincePeriodStart;
		if(remaining <= 0) {
			// It's over.  Consume queued transaction slots
			while(remaining < -limitTimeInNanos && queuedTransactions > 0) {
				queuedTransactions -= Math.min(maxTransactions, queuedTransactions);
				// Raise the remaining value by a full period
				remaining += limitTimeInNanos;
			}
			// Next period is running from now on.  Reset the state, unless we're juggling a deep queue
			firstTransactionTimestamp = now;
			// Queued requests fill the new period before new callers get a slot.
			transactionsSinceTimestamp = Math.min(maxTransactions, queuedTransactions);
			queuedTransactions -= transactionsSinceTimestamp;
		}

		if(transactionsSinceTimestamp >= maxTransactions) {
			// This period is full.  Wait for it to end

			// Add the remaining time of this period
			if(remaining <= 0) {
				// We're already into the next period, so add a full one
				remaining += limitTimeInNanos;
			}
			// If we have a deep queue, add the time to wait (possibly) for earlier requests
			if(queuedTransactions >= maxTransactions) {
				// Each full group of maxTransactions queued requests pushes this request back by
				// one more period. For example, 4 queued with max 2 adds two periods.
				remaining = (queuedTransactions/maxTransactions)*limitTimeInNanos + remaining;
			}
			queuedTransactions++;
			return remaining;
		} else {
			transactionsSinceTimestamp++;
			return 0;
		}
	}

	@Deprecated
	int getQueuedTransactions() {
		return queuedTransactions;
	}

	@Override
	public String toString() {
		return "maxTransactions=" + maxTransactions + ", limitTimeInNanos=" + limitTimeInNanos
				+ ", firstTransactionTimestamp=" + firstTransactionTimestamp + ", transactionsSinceTimestamp=" + transactionsSinceTimestamp
				+ ", queuedTransactions=" + queuedTransactions;
	}

	public int getMaxTransactions() {
		return maxTransactions;
	}

	public long getLimitTimeInNanos() {
		return limitTimeInNanos;
	}
}
