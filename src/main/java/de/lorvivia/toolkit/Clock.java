package de.lorvivia.toolkit;

import java.time.Instant;

/**
 * Wall clock time as {seconds since the epoch, nanoseconds within that second}.
 */
public final class Clock {

	private Clock() {
	}

	/**
	 * The time in the full resolution the system clock offers (usually microseconds).
	 */
	public static long[] nativeTime() {
		Instant now = Instant.now();
		return new long[] { now.getEpochSecond(), now.getNano() };
	}

	/**
	 * The time in milliseconds resolution.
	 */
	public static long[] javaTime() {
		long millis = System.currentTimeMillis();
		// floorDiv and floorMod keep the nanoseconds in 0..999999999 for times before the epoch
		// too, e.g. -1 ms gives {-1, 999000000}.
		return new long[] { Math.floorDiv(millis, 1000L), Math.floorMod(millis, 1000L) * 1000000L };
	}
}
