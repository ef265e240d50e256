package de.lorvivia.xtpclient.marketdata;

import java.util.BitSet;

/**
 * Values are bit flags to be OR-ed into the what argument; bits absent from this list are unused
 * here.
 */
public interface TickerListener {
	public static final int TICKERCHANGED_BID = 1;
	public static final int TICKERCHANGED_LAST = 2;
	public static final int TICKERCHANGED_ASK = 4;
	public static final int TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE = 8;
	public static final int TICKERCHANGED_L2_SUBSCRIPTION_COMPLETE = 16;
	public static final int TICKERCHANGED_PHASE = 128;
	public static final int TICKERCHANGED_PRE = 2048;
	public static final int TICKERCHANGED_HIGH = 4096;
	public static final int TICKERCHANGED_LOW = 8192;
	public static final int TICKERCHANGED_OPEN = 32768;
	public static final int TICKERCHANGED_L2BID = 65536;
	public static final int TICKERCHANGED_L2ASK = 131072;
	public static final int TICKERCHANGED_OPENORDERS = 262144; /**< The set of own orders affecting a bid/ask has changed */
	public static final int TICKERCHANGED_L2SNAPSHOT = 524288;
	public static final int TICKERCHANGED_LAST_TRADE = 1048576;
	public static final int TICKERCHANGED_IND = 2097152;
	public static final int TICKERCHANGED_DAYTOTALSIZE = 4194304;
	public static final int TICKERCHANGED_QUOTE_COMPLETE = 8388608;

	/**
	 * All bits set, matching every flag.
	 */
	public static final int TICKERCHANGED_ALL = -1;
	public static final int TICKERCHANGED_ASKMASK = TICKERCHANGED_ASK | TICKERCHANGED_L2ASK;
	public static final int TICKERCHANGED_BIDMASK = TICKERCHANGED_BID | TICKERCHANGED_L2BID;
	public static final int TICKERCHANGED_L2MASK = TICKERCHANGED_L2ASK|TICKERCHANGED_L2BID|TICKERCHANGED_L2SNAPSHOT;
	/**
	 * Every flag except the level-2 ones.
	 */
	public static final int TICKERCHANGED_NOTL2MASK = ~TICKERCHANGED_L2MASK;

	/**
	 * Called by a Ticker when its values have changed
	 *
	 * @param which The ticker that has changed
	 * @param what a combination of TICKERCHANGED_* specifies what has changed
	 * @param l2Bid the BidBook indexes (if TICKERCHANGED_L2BID is set in what)
	 * @param l2Ask the AskBook indexes (if TICKERCHANGED_L2ASK is set in what)
	 */
	public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask);

	/**
	 * Marker interface for high priority listeners
	 */
	public static interface HighPriorityTickerListener extends TickerListener {
	}

	/**
	 * To be extended for all TickerListeners that don't need the high priority
	 * interface
	 */
	public static class Dummy implements TickerListener {

		@Override
		public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
			// nothing
		}
	}
}
