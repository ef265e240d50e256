/*
 * Singleton NanoClock backed by System.nanoTime; its values only measure elapsed time, not
 * wall-clock time.
 */
package de.lorvivia.toolkit.ratelimiting;

public final class SystemNanoClock implements NanoClock {
	public static final SystemNanoClock INSTANCE = new SystemNanoClock();

	private SystemNanoClock() {
	}

	@Override
	public long getNanoTime() {
		return System.nanoTime();
	}
}
