/*
 * Blocks a caller until a ticker's L1 data yields a tick, L1 turns current, the subscription
 * fails, or an absolute System.currentTimeMillis deadline passes; ticker change notifications wake
 * the waiting thread.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.history.HistTick;

import java.util.BitSet;

public abstract class TickerL1Waiter implements TickerListener.HighPriorityTickerListener {
	private final Ticker t;

	public TickerL1Waiter(Ticker t) {
		this.t = t;
	}

	@Override
	public synchronized void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
		notifyAll();
	}

	/**
	 * Returns false once the deadline has passed, which ends the loop; otherwise waits at most the
	 * remaining time.
	 */
	private boolean waitUntil(long endTime) throws InterruptedException {
		long thisWait = endTime-System.currentTimeMillis();
		if (thisWait<=0) {
			return false;
		}
		wait(thisWait);
		return true;
	}

	protected abstract HistTick getHistTick();

	public HistTick waitForTickUntil(long endTime) {
		if (t.isL1SubscriptionFailed()) {
			return null;
		}
		HistTick tick = getHistTick();
		if (tick!=null || t.isL1Current()) {
			return tick;
		}

		t.addL1Listener(this);
		synchronized(this) {
			// The listener is registered before this locked re-check, so a change arriving in
			// between is still seen, as the condition is tested before each wait.
			while (!t.isL1SubscriptionFailed() && (tick=getHistTick())==null && !t.isL1Current()) {
				try {
					if (!waitUntil(endTime)) {
						break;
					}
				} catch (InterruptedException ie) {
					continue;
				}
			}
		}
		t.removeListener(this);

		return tick;
	}

}
