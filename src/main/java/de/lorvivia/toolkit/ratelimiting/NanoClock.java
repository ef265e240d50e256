/*
 * Nanosecond timestamp source the rate limiters use to measure elapsed time.
 */
package de.lorvivia.toolkit.ratelimiting;

public interface NanoClock {
	long getNanoTime();
}
