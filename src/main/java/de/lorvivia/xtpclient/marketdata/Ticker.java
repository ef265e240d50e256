package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.QuoteServerErrors;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.Hist;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistProvider;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistReply;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.History;
import de.lorvivia.toolkit.history.HistoryCache;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryProvider;
import de.lorvivia.toolkit.history.L2Tick;
import de.lorvivia.toolkit.history.LiveTickProvider;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AgingValue;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.MarkupHandler;
import de.lorvivia.xtpclient.PriceDaySizes;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orders.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ticker data storage and access.
 */
public final class Ticker implements HistoryProvider, LiveTickProvider, HistProvider {

	private static final Logger logger = Logger.getLogger(Ticker.class.getName());

	/**
	 * Maximum number of ticks kept in {@link Trends}.
	 */
	public static final int NUMLASTTICKS = 10;
    /**
     * Time to wait between tick delayed warnings.  Once a delayed tick is
     * detected, don't perform the warning check again within this interval.
     */
    private static final long TICK_DELAY_MIN_WARN_INTERVAL_MILLIS = 60L * 1000L;
    /**
     * Warn on tick delays up to this time difference.  Greater differences
     * are not reported.
     */
    private static final long TICK_DELAY_WARN_MAX_MILLIS = 60L * 1000L;
    /**
     * L1 listener with no code to process updates.  Added as a listener to
     * keep live ticks flowing into the history cache.
     */
    private static final TickerListener dummyHistoryTickerListener = new TickerListener.Dummy();

	/**
	 * Registry of all tickers, keyed by instrument exchange ID.
	 */
	public static class Manager {

		/**
		 * Background thread resubscribing tickers in batches limited by the
		 * number of free subscription slots.
		 */
		private final class TickerResubscriber implements Runnable {
			private static final int WAKE_PERIOD = 1000;
			private final Set<Ticker> tickersToResubscribe = new HashSet<>();
			private Thread thread;

			@Override
			public void run() {
				while (true) {
					try {
						resubscribeLoop: while (true) {
							synchronized (this) {
								while (tickersToResubscribe.isEmpty())
									wait();
							}
							// Free slots are the configured maximum minus pending L1
							// subscriptions. With none free, the thread waits one WAKE_PERIOD
							// (1000 ms) and counts again.
							int l1SubscriptionsPending = Manager.this.getPendingL1SubscriptionCount();
							int numAvail = XTPMain.ticker_maxPendingResubscriptions - l1SubscriptionsPending;
							if (numAvail < 1) {
								logger.info("No subscription slots free");
								Thread.sleep(WAKE_PERIOD);
								continue;
							}
							int numSubscribed = 0;
							int numToSubscribe;
							synchronized (this) {
								numToSubscribe = tickersToResubscribe.size();
								Iterator<Ticker> it = tickersToResubscribe.iterator();
								for (int i = 0; i < numAvail; i++) {
									if (!it.hasNext()) {
										logger.info(numSubscribed + "/" + numToSubscribe + " [" + numAvail
												+ "] subscribed (now waiting)");
										// When the set runs out, the outer loop starts again and
										// blocks in wait() until addTickers brings new work.
										continue resubscribeLoop;
									}
									Ticker t = it.next();
									it.remove();
									// a ticker that didn't request a subscription doesn't use a slot
									if (!t.checkSubscriptions())
										i--;
									numSubscribed++;
								}
							}
							logger.info(numSubscribed + "/" + numToSubscribe + " [" + numAvail + "] subscribed");
							Thread.sleep(WAKE_PERIOD);
						}
					} catch (InterruptedException e) {
						logger.log(Level.INFO, "Interrupted", e);
					}
				}
			}

			public void addTickers(Collection<Ticker> tickers) {
				synchronized (this) {
					// The worker thread starts on first use and then loops forever. Interrupts are
					// logged and the loop continues.
					if (thread == null) {
						thread = new Thread(this, "Ticker Resubscriber");
						thread.start();
					}
					tickersToResubscribe.addAll(tickers);
					notifyAll();
				}
			}
		}

		private final Map<String, Ticker> tickers = new HashMap<>(64);
		private final TickerResubscriber tickerResubscriber = new TickerResubscriber();
		private volatile boolean l1SubscriptionLimitExceededDuringSession = false;
		private volatile boolean l2SubscriptionLimitExceededDuringSession = false;

		public boolean isL1SubscriptionLimitExceededDuringSession() {
			return l1SubscriptionLimitExceededDuringSession;
		}

		public boolean isL2SubscriptionLimitExceededDuringSession() {
			return l2SubscriptionLimitExceededDuringSession;
		}

		public void processTickUpdates(MDProvider updateProvider, TickUpdates tickUpdates) {
			Ticker t = findTicker(tickUpdates.getInstrumentExchangeID());
			if (t == null)
				return;
			SubscriptionCompletion<L1SubscriptionError> l1SubscriptionCompletion = tickUpdates.getL1SubscriptionCompletion();
			if (l1SubscriptionCompletion != null
					&& l1SubscriptionCompletion.subscriptionError == L1SubscriptionError.LIMIT_EXCEEDED)
				l1SubscriptionLimitExceededDuringSession = true;
			SubscriptionCompletion<L2SubscriptionError> l2SubscriptionCompletion = tickUpdates.getL2SubscriptionCompletion();
			if (l2SubscriptionCompletion != null
					&& l2SubscriptionCompletion.subscriptionError == L2SubscriptionError.LIMIT_EXCEEDED)
				l2SubscriptionLimitExceededDuringSession = true;
			t.processTickUpdates(updateProvider, tickUpdates);
		}

		public Ticker findTicker(InstrumentExchange instrumentExchange) {
			synchronized (tickers) {
				return tickers.get(instrumentExchange.getID());
			}
		}

		public Ticker findTicker(String instrumentExchangeID) {
			synchronized (tickers) {
				return tickers.get(instrumentExchangeID);
			}
		}

		public Ticker createTicker(InstrumentExchange ie) {
			synchronized (tickers) {
				Ticker t = tickers.get(ie.getID());
				if (t == null) {
					t = new Ticker(ie);
					tickers.put(ie.getID(), t);
					// Fetching the spot rate when the ticker is created means the currency
					// conversion for this instrument is requested early.
					Currencies.getCurrencySpot(ie.getCurrency());
				}
				return t;
			}
		}

		private int getPendingL1SubscriptionCount() {
			int pendingL1SubscriptionCount = 0;
			synchronized (tickers) {
				for (Ticker ticker : tickers.values()) {
					if (ticker.hasPendingL1Subscription())
						pendingL1SubscriptionCount++;
				}
			}
			return pendingL1SubscriptionCount;
		}

		/**
		 * Resubscribe tickers whose subscriptions failed for lack of
		 * subscription slots, oldest subscription requests first.
		 */
		public void maybeResubscribeFailed(MDProvider provider, int lowPrioL1SubscriptionsAvailable,
				int l2SubscriptionsAvailable) {
			// A count of zero or less becomes -3, which is at or below minAvailable (-2), so
			// limit-failed tickers of that kind are skipped.
			int minAvailable = -2;
			if (lowPrioL1SubscriptionsAvailable <= 0)
				lowPrioL1SubscriptionsAvailable = -3;
			if (l2SubscriptionsAvailable <= 0)
				l2SubscriptionsAvailable = -3;
			synchronized (tickers) {
				List<Ticker> tickersC = new ArrayList<>(tickers.values());
				// Tickers are sorted oldest request first by nanoTime difference, which stays
				// correct across wraparound as long as the gap is below 2^63.
				Collections.sort(tickersC, new Comparator<Ticker>() {
					@Override
					public int compare(Ticker ticker1, Ticker ticker2) {
						long ticker1LastSubscriptionTime = ticker1.getLastSubscriptionRequestTimeNanos();
						long ticker2LastSubscriptionTime = ticker2.getLastSubscriptionRequestTimeNanos();
						long delta = ticker1LastSubscriptionTime - ticker2LastSubscriptionTime;
						return delta < 0L ? -1 : delta > 0L ? 1 : 0;
					}
				});
				for (Ticker t : tickersC) {
					boolean l1Failed = t.l1SubscriptionError != null;
					boolean l1LimitFailed = t.l1SubscriptionError == L1SubscriptionError.LIMIT_EXCEEDED;
					boolean l2LimitFailed = t.l2SubscriptionError == L2SubscriptionError.LIMIT_EXCEEDED
							|| t.l2SubscriptionError == L2SubscriptionError.SEE_L1 && l1LimitFailed;
					// Candidates are skipped if they are high priority without an L2 limit, have
					// no limit failure, have a non-limit L1 error, or have no slots left for their
					// kind.
					if (!l2LimitFailed && t.highPrioritySubscriptionRequested || !l1LimitFailed && !l2LimitFailed
							|| l1Failed != l1LimitFailed || l1LimitFailed && lowPrioL1SubscriptionsAvailable <= minAvailable
							|| l2LimitFailed && l2SubscriptionsAvailable <= minAvailable)
						continue;
					// With L1 working, only L2 is requested again. Otherwise the whole
					// subscription is reset and requested again.
					if (!l1Failed)
						t.resubscribeL2IfProvider(provider);
					else
						t.resubscribeIfProvider(provider);
					if (l1LimitFailed)
						lowPrioL1SubscriptionsAvailable--;
					if (l2LimitFailed)
						l2SubscriptionsAvailable--;
					if (lowPrioL1SubscriptionsAvailable <= minAvailable && l2SubscriptionsAvailable <= minAvailable)
						return;
				}
			}
		}

		public void resubscribeTickersForProvider(MDProvider provider) {
			synchronized (tickers) {
				Collection<Ticker> tickersC = tickers.values();
				// A maximum of 0 means no throttling: every matching ticker is resubscribed at
				// once. Otherwise matching tickers are reset and passed to the throttled
				// resubscriber.
				if (XTPMain.ticker_maxPendingResubscriptions == 0) {
					for (Ticker t : tickersC)
						t.resubscribeIfProvider(provider);
				} else {
					tickersC = new ArrayList<>(tickersC);
					Iterator<Ticker> it = tickersC.iterator();
					while (it.hasNext()) {
						Ticker t = it.next();
						if (!t.resetIfProvider(provider))
							it.remove();
					}
					tickerResubscriber.addTickers(tickersC);
				}
			}
		}

		public void reinstallMarkupHandler(Exchange e) {
			synchronized (tickers) {
				for (Ticker t : tickers.values()) {
					if (t.instrumentExchange.getExchange() == e)
						t.markup = t.instrumentExchange.getMarkupHandler();
				}
			}
		}
	}

    private final InstrumentExchange instrumentExchange;
    private MDProvider mdProvider = QSMDProvider.INSTANCE;
    /**
     * The provider starts out confirmed when XTPMain.customer_cd is set, and then nextMDProvider
     * never drops it.
     */
    private volatile boolean mdProviderConfirmed = XTPMain.customer_cd;
    private volatile HistProvider histProvider = ERROR_HIST_PROVIDER;
    private SubscriptionLevel subscriptionLevelRequested = SubscriptionLevel.NONE;
    private boolean highPrioritySubscriptionRequested;
    private long lastSubscriptionRequestTimeNanos;
    private volatile long l1SubscriptionCompleted;
    private volatile String l1SubscriptionLongError;
    private volatile L1SubscriptionError l1SubscriptionError;
    private volatile boolean l2SubscriptionCompleted;
    private volatile String l2SubscriptionLongError;
    private volatile L2SubscriptionError l2SubscriptionError;
    private volatile boolean quoteComplete;
    private volatile Trends lastTrends;
    private volatile Trends lastTradeTrends;
    private volatile Trends bidTrends;
    private volatile Trends askTrends;
    private volatile AgingOwnOrderTick last;
    private volatile AgingOwnOrderTick lastTrade;
    private volatile AgingOwnOrderTick bid;
    private volatile AgingOwnOrderTick ask;
    private volatile HistTick pre;
    private volatile HistTick high;
    private volatile HistTick low;
    private volatile HistTick open;
    private volatile ExtendedL2Tick[] bidBook;
    private volatile ExtendedL2Tick[] askBook;
    private Map<String, L2Tick> bidBookMap;
    private Map<String, L2Tick> askBookMap;
    private ExtendedL2Tick[] snapshotBidBook;
    private ExtendedL2Tick[] snapshotAskBook;
    private Map<String, L2Tick> snapshotBidBookMap;
    private Map<String, L2Tick> snapshotAskBookMap;
    private volatile long dayTotalSize;
    private volatile double change_abs_val;
    private volatile double change_perc_val;
    private volatile String phase = "";
    private final HistoryCache historyCache; 
    private PriceDaySizes priceDaySizes;
    private TickerListener[] l1Listeners = new TickerListener[0];
    private TickerListener[] l2Listeners = new TickerListener[0];
    private TickDate lastCachedTickDate;
    private Map<HistTick.Type, TickDate> lastCachedTickDatesByType;
    private MarkupHandler markup;
    private boolean constructing = true;
    private long lastDelayedTickDetected;

    private Ticker(InstrumentExchange ie) {
        this.instrumentExchange = ie;
        doReset();
        // The history cache gets this ticker as calendar, live tick and history provider, so it
        // must be built after doReset has set the fields.
        if (XTPMain.ticker_historyCache_enabled)
            this.historyCache = new HistoryCache(getCalendar(),this,this,this);
        else
            this.historyCache = null;
        this.constructing = false;
        markup = ie.getMarkupHandler();
    }
    
	private void doReset() {
		// Resets must run under the ticker lock. The constructor is the only exception, because
		// the object is not yet shared.
		assert (constructing || Thread.holdsLock(this));
		resetL1();
		resetL2();
		subscriptionLevelRequested = SubscriptionLevel.NONE;
	}

	private void resetL1() {
		assert (constructing || Thread.holdsLock(this));
		// Long.MAX_VALUE is the not-completed marker checked by isL1SubscriptionCompleted.
		l1SubscriptionCompleted       = Long       .MAX_VALUE;
		l1SubscriptionLongError       = null;
		l1SubscriptionError           = null;
		quoteComplete                 = false;
		lastTrends                    = Trends.EMPTY;
		last                          = null;
		bidTrends                     = Trends.EMPTY;
		bid                           = null;
		askTrends                     = Trends.EMPTY;
		ask                           = null;
		lastTradeTrends               = Trends.EMPTY;
		lastTrade                     = null;
		pre                           = null;
		high                          = null;
		low                           = null;
		open                          = null;
		dayTotalSize                  = 0;
		change_abs_val                = 0;
		change_perc_val               = 0;
		phase                         = "";		
	}

	private void resetL2() {
		assert (constructing || Thread.holdsLock(this));
		l2SubscriptionCompleted       = false;
		l2SubscriptionLongError       = null;
		l2SubscriptionError           = null;
		askBook                       = null;
		bidBook                       = null;
		bidBookMap                    = null;
		askBookMap                    = null;
	}

	public HistoryCache debugGetHistoryCache() {
		return historyCache;
	}

	/**
	 * Reference price to use for valuations like quantity calculation of internal/external bracket orders.
	 * <br>The order of determining the return value is:
	 * <ol>
	 *   <li>Specified tick type, if it is newer than the last tick or the last tick is not valid.</li>
	 *   <li>Last tick.</li>
	 *   <li>Previous close tick.</li>
	 *   <li>Last day reference price of the instrument, converted to the exchange currency.</li>
	 * </ol>
     * @param bidAskTickType bid/ask tick type (can be null if no bid/ask ticks are required)
     * @return requested tick, or null if not available
	 */
	@Deprecated
	public HistTick getReferenceTick(HistTick.Type bidAskTickType) {
	    return getReferenceTick(bidAskTickType,(Account)null);
	    
	}
	
	/**
	 * 
	 * Reference price to use for valuations like quantity calculation of internal/external bracket orders.
	 * <br>The order of determining the return value is:
	 * <ol>
	 *   <li>Specified tick type, if it is newer than the last tick or the last tick is not valid.</li>
	 *   <li>Last tick.</li>
	 *   <li>Previous close tick.</li>
	 *   <li>Last day reference price of the instrument, converted to the exchange currency.</li>
	 * </ol>
	 * @param bidAskTickType bid/ask tick type (can be null if no bid/ask ticks are required)
	 * @param account account querying market data (may be null if use default account for market data)
	 * @return requested tick, or null if not available
	 */
	public HistTick getReferenceTick(HistTick.Type bidAskTickType, Account account) {
		HistTick last = getLast();
		// A zero last value counts as missing, just as zero-valued bid, ask and previous close
		// ticks do below.
		boolean isLastValid = last != null && last.val != 0;
		if (bidAskTickType != null) {
			HistTick compareTick = getTick(bidAskTickType, account);
			if (compareTick != null && compareTick.val != 0) {
				if (!isLastValid)
					return compareTick;
				assert (last != null);
				long tickTime = compareTick.getTimeInMillis();
				// A bid or ask with the same timestamp as last loses to last. It must be strictly
				// newer to win.
				if (tickTime > last.getTimeInMillis())
					return compareTick;
			}
		}
		if (isLastValid)
			return last;
		HistTick pre = getPre();
		if (pre != null && pre.val != 0)
			return pre;
		// The final fallback builds an IND tick without a date. Callers must allow when to be
		// null.
		if (instrumentExchange.getInstrument().getLastDayReferencePrice() > 0) {
			double convertedPrice = Currencies.convertCurrency(null, instrumentExchange.getCurrency(),
					instrumentExchange.getInstrument().getLastDayReferencePrice());
			return new HistTick(HistTick.Type.IND, null, convertedPrice, 0, null);
		}
		return null;
	}

	/**
	 * Number of shares/contracts that have been traded during the day.
	 * @return The total number of shares/contracts of the day (=0 if it can't be provided)
	 */
	public long getDayTotalSize() {
		return dayTotalSize;
	}

	/**
	 * Number of shares/contracts that have been traded for a specific price.
	 * @param price The traded price
	 * @return The total number of shares/contracts for this price (=0 if it can't be provided)
	 */
	public long getPriceDaySize(double price) {
		if (priceDaySizes == null)
			return 0;
		return priceDaySizes.getDaySize(price);
	}

	/**
	 * Maximum volume traded per price.
	 * @return The largest price day's size (=0 if it can't be provided)
	 * @see #getPriceDaySize(double)
	 */
	public long getPriceDayMaxSize() {
		if (priceDaySizes == null)
			return 0;
		return priceDaySizes.getMaxSize();
	}

	/**
	 * Current trading phase as reported by the market data provider.
	 * @return The phase, or an empty string if none was reported
	 */
	public String getPhase() {
		return phase;
	}

	/**
	 * Level of subscription requested to the marketdata provider.
	 * This is NOT neccessarily the level produced by the marketdata provider.
	 * @return the requested subscription level
	 */
	public synchronized SubscriptionLevel getSubscriptionLevelRequested() {
		return subscriptionLevelRequested;
	}

	/**
	 * Whether a high priority subscription is requested.
	 * @return true if high priority has been requested
	 */
	public synchronized boolean isHighPrioritySubscriptionRequested() {
		return highPrioritySubscriptionRequested;
	}
	
	/**
	 * Time of the last subscription request.
	 * @return nanoseconds as reported by {@link System#nanoTime()}
	 */
	public long getLastSubscriptionRequestTimeNanos() {
		return lastSubscriptionRequestTimeNanos;
	}

	/**
	 * Whether the market data subscription has failed.
	 * @return short error message for displaying if the subscription
	 * failed, or null otherwise.
	 */
	public String getL1SubscriptionShortError() {
		L1SubscriptionError l1SubscriptionError = this.l1SubscriptionError;
		return l1SubscriptionError==null ? null : l1SubscriptionError.getShortErrorText();
	}

	/**
	 * Like {@link #getL1SubscriptionShortError()} but returns a longer
	 * more specific error message if available.
	 */
	public String getL1SubscriptionLongError() {
		return l1SubscriptionLongError;
	}

	/**
	 * Short representation of the level 2 failure reason.
	 * If the level 2 error refers to the level 1 error, the level 1 short
	 * error is returned when available.
	 * @return short error message for displaying if the subscription
	 * failed, or null if not failed
	 * @see #isL2SubscriptionFailed()
	 */
	public String getL2SubscriptionShortError() {
		L2SubscriptionError l2SubscriptionError = this.l2SubscriptionError;
		if (l2SubscriptionError == null)
			return null;
		if (l2SubscriptionError == L2SubscriptionError.SEE_L1) {
			String l1SubscriptionShortError = getL1SubscriptionShortError();
			if (l1SubscriptionShortError != null)
				return l1SubscriptionShortError;
		}
		return l2SubscriptionError.getShortErrorText();
	}

	/**
	 * @return error message if the level2 subscription failed, or null
	 * @see #getL2SubscriptionShortError()
	 */
	public String getL2SubscriptionLongError() {
		return l2SubscriptionLongError;
	}

    private ExtendedL2Tick[] applyMarkup(ExtendedL2Tick[] depth, HistTick.Type type, Account account) {
    	// With no markup handler, or an empty or null book, the stored array itself is returned,
    	// not a copy.
    	if (markup == null || depth == null || depth.length == 0)
    		return depth;
    	ExtendedL2Tick[] markupBook = new ExtendedL2Tick[depth.length];
    	long cumSize = 0;
    	double cumVal = 0;
    	boolean noChange = true;
        for (int i = 0; i < markupBook.length; ++i) {
        	double originalVal = depth[i].val;
        	int size = depth[i].size;
        	double markedUpVal;
        	if (type == HistTick.Type.ASK)
        		markedUpVal = markup.adjustAsk(originalVal, account);
        	else
        		markedUpVal = markup.adjustBid(originalVal, account);
        	// Cumulative figures add up from index 0. For example, levels (10.0, 100) and (9.9,
        	// 200) with no markup give cumVal 1000 then 2980, and cumSize 100 then 300.
        	cumVal += markedUpVal * size;
        	cumSize += size;
        	// Levels keep their original objects only until the first level whose price changes.
        	// From then on every level is rebuilt, because the cumulative value now includes
        	// marked-up prices.
        	if (markedUpVal == originalVal) {
        		if (noChange) {
	        		markupBook[i] = depth[i];
	        		continue;
        		}
        	} else
	        	noChange = false;
        	markupBook[i] = depth[i].getModifiedTick(markedUpVal, cumVal, cumSize);
        }
    	return markupBook;
    	
    }
	public synchronized ExtendedL2Tick[] getBidBook(Account account) {
		if (!l2SubscriptionCompleted)
			return null;
		return applyMarkup(bidBook, HistTick.Type.BID, account);
	}

	public synchronized ExtendedL2Tick[] getAskBook(Account account) {
		if (!l2SubscriptionCompleted)
			return null;
		return applyMarkup(askBook, HistTick.Type.ASK, account);
	}
	
	/**
	 * @param account account to be used for markup
	 */
	public synchronized ExtendedL2Tick[] getSnapshotBidBook(Account account) {
		return applyMarkup(snapshotBidBook, HistTick.Type.BID, account);
	}

	/**
	 * @param account account to be used for markup
	 */
	public synchronized ExtendedL2Tick[] getSnapshotAskBook(Account account) {
		return applyMarkup(snapshotAskBook, HistTick.Type.ASK, account);
	}

	public Trends getLastTrends() {
		return lastTrends;
	}
	
	public Trends getLastTradeTrends() {
		return lastTradeTrends;
	}
	
	public Trends getBidTrends() {
		return bidTrends;
	}
	
	public Trends getAskTrends() {
		return askTrends;
	}
	
    /**
     * Current tick of the given type.
     * @param tickType type of the tick
     * @param account account to be used for markup, or null for default (a zero-markup account)
     * @return the tick, or null if not available
     */
    public HistTick getTick(HistTick.Type tickType, Account account) {
        switch (tickType) {
            case IND:
            case LAST:
                return getLast();
            case BID:
                return getBid(account);
            case ASK:
                return getAsk(account);
            case HIGH:
                return getHigh();
            case LOW:
                return getLow();
            case OPEN:
                return getOpen();
            case PRE:
                return getPre();
            case PHASE:
            default:
                return null;
        }
    }

    /**
     * Index tick, or null if the last tick is not an index tick.
     * @return index
     */
    public AgingOwnOrderTick getInd() {
        AgingOwnOrderTick last = this.last;
        if (last != null && last.type == HistTick.Type.IND)
            return last;
        return null;
    }
    
    public AgingOwnOrderTick getLastTrade() {
        return lastTrade;
    }

    /**
     * Last or index tick.
     * @return last/index tick
     */
    public AgingOwnOrderTick getLast() {
        return last;
    }

    /**
     * @param acc optional account to be used for markup
     * @return last bid tick
     */
    public AgingOwnOrderTick getBid(Account acc) {
    	AgingOwnOrderTick bid = this.bid;
    	if (markup != null && bid != null) {
    		double adjusted = markup.adjustBid(bid.val,acc);
    		// A new tick is made only when the markup changes the price, so with zero markup the
    		// stored tick comes back unchanged.
    		if (adjusted != bid.val)
    			return new AgingOwnOrderTick(bid.type,bid.when,adjusted,  bid.size, bid.flags, bid.valModifiedDirection, bid.valModifiedWhen, bid.valOrSizeModifiedWhen, bid.ownOrderFlags, bid.ownOrders);
    	}
    	return bid;
    }
    
	/**
     * @param acc optional account to be used for markup
	 * @return last ask tick
	 */
	public AgingOwnOrderTick getAsk(Account acc) {
		AgingOwnOrderTick ask = this.ask;
    	if (markup != null && ask != null) {
    		double adjusted = markup.adjustAsk(ask.val,acc);
    		if (adjusted != ask.val)
     			return new AgingOwnOrderTick(ask.type,ask.when,adjusted,  ask.size, ask.flags, ask.valModifiedDirection, ask.valModifiedWhen, ask.valOrSizeModifiedWhen, ask.ownOrderFlags, ask.ownOrders);
    	}
        return ask;
    }
    
    public HistTick getHigh() {
        return high;
    }
    
    public HistTick getLow() {
        return low;
    }
    
    public HistTick getPre() {
        return pre;
    }

    public HistTick getOpen() {
        return open;
    }

    /**
     * Find the bid book level with exactly the given price.
     */
    public synchronized AgingOwnOrderTick getBidTickForPrice(Account account, double price) {
       	return getTickForPrice(getBidBook(account),price);
    }

    /**
     * Find the ask book level with exactly the given price.
     */
    public synchronized AgingOwnOrderTick getAskTickForPrice(Account account, double price) {
    	return getTickForPrice(getAskBook(account),price);
   }

    public static AgingOwnOrderTick getTickForPrice(ExtendedL2Tick[] book,double price) {
        if (book == null)
        	return null;
        // The scan stops at the first null entry, so a book padded with nulls is only searched up
        // to that point.
        for (int i = 0; i < book.length && book[i] != null; ++i) {
        	if (book[i].val == price)
        		return book[i];
        }
        return null;
    }

    /**
     * Whether this ticker runs without a data provider and delivers fixed values
     * by itself.
     * @return true if the ticker is provided on a local machine (not from a downloader or data provider)
     */
    public boolean isLocallyDelivered() {
        return false;
    }

    /**
     * Whether an L1 subscription is in progress (but hasn't been completed so far).
     * @return true if an L1 subscription is requested but not completed
     */
	public synchronized boolean hasPendingL1Subscription() {
		// Pending means some level is requested but no L1 completion has arrived yet. The
		// resubscriber counts these to fill free slots.
		return subscriptionLevelRequested != SubscriptionLevel.NONE && l1SubscriptionCompleted == Long.MAX_VALUE;
	}

	/**
     * Clear the ticker and subscription (NOT listeners) for the specified provider.
     * This is for internal use by implementations.
     * @param provider which provider's subscription to reset
     * @return true if the ticker was reset
     */
	public synchronized boolean resetIfProvider(MDProvider provider) {
		if (mdProvider != provider)
			return false;
		doReset();
		return true;
	}

	
	/**
	 * Resubscribe for only level two data if provider matches.
	 * This is useful if L1 subscription was successful but L2 failed for lack of market data subscriptions.
     * This is for internal use by implementations.
	 * @param provider which provider's subscription to reset
	 * @return true if l2 subscription was removed for resubscription
	 */
	public synchronized boolean resubscribeL2IfProvider(MDProvider provider) {
		if (mdProvider != provider)
			return false;
		// if no subscription active or only level 1 subscription desired -> nothing to do
		if (subscriptionLevelRequested != SubscriptionLevel.L2)
			return false;
		resetL2();
		subscriptionLevelRequested = SubscriptionLevel.L1;
		return doCheckSubscriptions();
	}
	
    /**
     * Clear the ticker and subscription (NOT listeners) for the specified provider
     * and request a new subscription.
     * This is for internal use by implementations.
     * @param provider which provider's subscription to reset
     * @return true if a new subscription was requested
     */
	public synchronized boolean resubscribeIfProvider(MDProvider provider) {
		if (mdProvider != provider)
			return false;
		doReset();
		return doCheckSubscriptions();
	}

    /**
     * Check if the subscription is up to date for all listeners, eventually requesting new subscription
     * and eventually dropping L2 data when L1-only subscription is established
     * This is for internal use by implementations.
     * @return true if an existing subscription was dropped or a new one requested
     */
	public synchronized boolean checkSubscriptions() {
		return doCheckSubscriptions();
	}

    private boolean doCheckSubscriptions() {
		// The desired level follows from the listeners: any L2 listener means L2, else any L1
		// listener means L1, else NONE. Data above the desired level is dropped.
		assert constructing || Thread.holdsLock(this);
		SubscriptionLevel desiredSubscriptionLevel;
		if (l2Listeners.length > 0)
			desiredSubscriptionLevel = SubscriptionLevel.L2;
		else if (l1Listeners.length > 0) {
			resetL2();
			desiredSubscriptionLevel = SubscriptionLevel.L1; 
		} else {
			resetL1();
			resetL2();
			desiredSubscriptionLevel = SubscriptionLevel.NONE; 
		}
		// Nothing is sent to the provider when the requested level already matches. The return
		// value reports whether a request went out.
		if (subscriptionLevelRequested == desiredSubscriptionLevel)
			return false;
		SubscriptionLevel oldSubscriptionLevelRequested = subscriptionLevelRequested; 
		subscriptionLevelRequested = desiredSubscriptionLevel;
		highPrioritySubscriptionRequested = containsHighPriorityListener(l1Listeners);
		lastSubscriptionRequestTimeNanos = System.nanoTime();
		// The old level is passed so the provider can turn the change into an upgrade, a downgrade
		// or an unsubscribe.
		mdProvider.requestSubscription(instrumentExchange, oldSubscriptionLevelRequested, desiredSubscriptionLevel, highPrioritySubscriptionRequested);
		return true;
	}

	public boolean isL2SubscriptionCompleted() {
		return l2SubscriptionCompleted;
	}
	/**
	 * Whether or not an L1 data subscription has been completed.  Subscription
	 * completion is an important state because tick data may not be available
	 * before subscription completion, even as live data subscripton, but does
	 * not provide information about the validity of the tick data.
	 * @return true if L1 data was delivered or an L1 data error occurred
	 */
	public boolean isL1SubscriptionCompleted() {
		return l1SubscriptionCompleted != Long.MAX_VALUE;
	}
	
	public void requestL2Snapshot() {
		mdProvider.requestL2Snapshot(getInstrumentExchange());
	}
	
	private PriceDaySizes getPriceDaySizes() {
		if (priceDaySizes == null)
			priceDaySizes = new PriceDaySizes();
		return priceDaySizes;
	}

    /**
     * Get tick history.  The history may be updated in real time until it
     * is released.
     * @param period history period
     * @param range date range to request
     * @return the history, or null if the ticker doesn't have a history cache
     */
	@Override
	public synchronized History<HistTick> requestTickHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		if (historyCache == null)
			return null;
		return historyCache.requestTickHistory(period, range);
	}

    /**
     * Get tick aggregates history.
     * @param period history period
     * @param range date range to request
     * @return the history, or null if the ticker doesn't have a history cache
     * @see #releaseHistory(History)
     */
	@Override
	public synchronized History<HistAggregate> requestAggregateHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		if (historyCache == null)
			return null;
		return historyCache.requestAggregateHistory(period, range);
	}

    /**
     * Release ticker history to allow changes in the underlying data.
     * @param history history to release
     * @see #requestAggregateHistory(HistoryPeriod, AbsoluteHistoryRange)
     */
	@Override
	public synchronized void releaseHistory(History<?> history) {
		if (historyCache != null)
			historyCache.releaseHistory(history);
	}
	
	/**
	 * Add the tick to the history cache, giving it a unique later timestamp
	 * if it is not newer than the previously cached tick.
	 * @param tick tick to cache
	 */
	private void cacheTick(HistTick tick) {
		if (historyCache == null)
			return;
		if (lastCachedTickDate != null) {
			// cmp <= 0 means this tick is not later than the last cached tick of any type. Its
			// date is raised to at least that last cached date.
			int cmp = tick.when.compareTo(lastCachedTickDate);
			if (cmp <= 0) {
				TickDate newTickDate = lastCachedTickDate;
				TickDate lastCachedTickDateForType = (lastCachedTickDatesByType == null ? null : lastCachedTickDatesByType.get(tick.type));
				boolean uniquify = false;
				// add a uniquifier if the date is not later than the previous one of the same type
				if (lastCachedTickDateForType != null && newTickDate.compareTo(lastCachedTickDateForType) <= 0) {
					newTickDate = newTickDate.addUniquifier(1);
					uniquify = true;
				} else
					uniquify = cmp != 0;
				if (uniquify) {
					if (logger.isLoggable(Level.FINE))
						logger.fine(this+": Uniquifying: "+tick+", newTickDate="+newTickDate+", lastCachedTickDate="+lastCachedTickDate+", lastTickDateForType="+lastCachedTickDateForType);
					tick = new HistTick(tick.type, newTickDate, tick.val, tick.size, tick.flags);
				}
			}
		}
		// The possibly rewritten date becomes the new reference, so a run of equal timestamps
		// keeps adding uniquifiers.
		lastCachedTickDate = tick.when;
		if (lastCachedTickDatesByType == null)
			lastCachedTickDatesByType = new HashMap<HistTick.Type, TickDate>(1);
		lastCachedTickDatesByType.put(tick.type,tick.when);
		Hist.Acc acc = historyCache.addLiveHistTick(tick);
		// BADTYPE is skipped in the warning, presumably because some tick types are not meant for
		// the cache. All other ignored ticks are logged.
		if (acc.ignored && acc != Hist.Acc.BADTYPE)
			logger.warning(this+": acc="+acc+", tick="+tick);
	}

	/**
	 * Update one level2 order book side, applying changes in L2Tick map.
	 * @param l2MapUpdate changed entries (null values remove an entry)
	 * @param oldBook current book map
	 * @return updated book map, or null if nothing changed
	 */
	private Map<String, L2Tick> applyL2MapUpdate(Map<String, L2Tick> l2MapUpdate, Map<String, L2Tick> oldBook) {
		if (l2MapUpdate == null)
			return null;
		boolean changed = false;
		for (Map.Entry<String, L2Tick> entry : l2MapUpdate.entrySet()) {
			   L2Tick newValue = entry.getValue();
			   if (newValue == null) {
				   // The map passed in is changed in place. If nothing changed, null is returned,
				   // and the caller then keeps its current map and book.
				   if (oldBook != null && oldBook.remove(entry.getKey()) != null)
					   changed = true;
			  } else {
					if (oldBook == null)
						oldBook = new HashMap<String, L2Tick>();
					String mmid = entry.getKey();
					L2Tick oldValue = oldBook.get(mmid);
					// An entry equal to the existing one does not count as a change, so repeated
					// identical levels do not trigger a book rebuild.
					if (!newValue.equals(oldValue)) {
						oldBook.put(mmid, newValue);
						changed = true;
					}
				}		   		
			}
		   if (!changed)
			   return null;
		   return oldBook;
	}

	
	public void processOpenOrdersChanged() {
		// open orders changed
		fireTickerChanged(TickerListener.TICKERCHANGED_OPENORDERS,null,null);
	}

    /**
     * Update ticker with the specified ticks.
     * The method fires fine-grained ticker change notifications.
     * @param tickUpdates The updated data
     */
	public void processTickUpdates(MDProvider updateProvider,TickUpdates tickUpdates) {
		TickChanges tickChanges = reallyProcessTickUpdates(updateProvider, tickUpdates);
		if (tickChanges != null)
			fireTickerChanged(tickChanges);
	}

	private synchronized TickChanges reallyProcessTickUpdates(MDProvider updateProvider, TickUpdates tickUpdates) {
		// Updates from a provider other than the current one are dropped whole. This covers stale
		// messages after nextMDProvider switched or cleared the provider.
		if (mdProvider != updateProvider)
			return null;
		TickChanges tickChanges = new TickChanges();
		
		if (tickUpdates.getL1SubscriptionCompletion() != null) {
			if (tickUpdates.getL1SubscriptionCompletion().longError != null) {
				// resubscribe at once when a high priority listener exists but only a low priority subscription hit the limit
				if (tickUpdates.getL1SubscriptionCompletion().subscriptionError == L1SubscriptionError.LIMIT_EXCEEDED && !highPrioritySubscriptionRequested && containsHighPriorityListener(l1Listeners)) {
					doReset();
					doCheckSubscriptions();
					return null;
				}
				// If this provider was never confirmed, it is dropped and the ticker subscribes
				// again without one. The failed completion is not recorded.
				if (nextMDProvider())
					return null;
			} else
				mdProviderConfirmed = true;
			// Any value other than Long.MAX_VALUE marks completion. See isL1SubscriptionCompleted
			// and hasPendingL1Subscription.
			l1SubscriptionCompleted	 = System.currentTimeMillis();
			l1SubscriptionLongError  = tickUpdates.getL1SubscriptionCompletion().longError;
			l1SubscriptionError      = tickUpdates.getL1SubscriptionCompletion().subscriptionError;
			// Quotes from before the completion are dropped. Ticks that follow in the same update
			// fill them again.
			last = null;
			bid = null;
			ask = null;
			quoteComplete = false;
			// L1 subscription completed
			tickChanges.add(TickerListener.TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE);
		}
		if (tickUpdates.getL2SubscriptionCompletion() != null) {
			l2SubscriptionCompleted	 = true;
			l2SubscriptionLongError  = tickUpdates.getL2SubscriptionCompletion().longError;
			l2SubscriptionError      = tickUpdates.getL2SubscriptionCompletion().subscriptionError;
			if (l2SubscriptionLongError != null) {
				bidBook                   = null;
				askBook                   = null;
			} else {
				BitSet l2Bid = null;
				BitSet l2Ask = null;
				if (bidBook != null) {
					// On completion, every existing book level is flagged as changed, so L2
					// listeners redraw the whole book.
					l2Bid = new BitSet(bidBook.length);
					l2Bid.set(0,bidBook.length);
					tickChanges.add(TickerListener.TICKERCHANGED_L2BID,l2Bid,null);
				}
				if (askBook != null) {
					l2Ask = new BitSet(askBook.length);
					l2Ask.set(0,askBook.length);
					tickChanges.add(TickerListener.TICKERCHANGED_L2ASK,null,l2Ask);
				}
				
			}
			// L2 subscription completed
			tickChanges.add(TickerListener.TICKERCHANGED_L2_SUBSCRIPTION_COMPLETE);
		}
		if (tickUpdates.isFeedChanged()) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Feed changed: "+toString()+": score="+tickUpdates.getFeedChangedScore()+", quality="+tickUpdates.getFeedChangedQuality());
		} else if (tickUpdates.isFeedGone()) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Feed gone: "+toString());
			quoteComplete = false;
		}
		if (tickUpdates.isFeedQuoteComplete()) {
			if (logger.isLoggable(Level.FINE))
				logger.fine("Feed quote complete: "+toString());
			quoteComplete = true;
			// This is fired while the ticker lock is held, unlike the batched notification, which
			// the caller sends after the lock is released.
			fireTickerChanged(TickerListener.TICKERCHANGED_QUOTE_COMPLETE,null,null);
		}
		if (tickUpdates.getL2SnapshotBid() != null) {
			if (snapshotBidBookMap == null)
				snapshotBidBookMap = new HashMap<String, L2Tick>();
			for (Map.Entry<String, L2Tick> entry : tickUpdates.getL2SnapshotBid().entrySet()) {
				   L2Tick tick = entry.getValue();
				   if (tick == null)
					   snapshotBidBookMap.remove(entry.getKey());
				   else
					   snapshotBidBookMap.put(entry.getKey(), tick);
			}		
		}
		if (tickUpdates.getL2SnapshotAsk() != null) {
			if (snapshotAskBookMap == null)
				snapshotAskBookMap = new HashMap<String, L2Tick>();
			for (Map.Entry<String, L2Tick> entry : tickUpdates.getL2SnapshotAsk().entrySet()) {
				   L2Tick tick = entry.getValue();
				   if (tick == null)
					   snapshotAskBookMap.remove(entry.getKey());
				   else
					   snapshotAskBookMap.put(entry.getKey(), tick);
			}		
		}
		if (tickUpdates.isL2SnapshotComplete()) {
			// The snapshot maps keep building across updates. The sorted snapshot books are
			// rebuilt only when the provider flags the snapshot as complete.
			makeSnapshotBook(snapshotAskBookMap,HistTick.Type.ASK);
			makeSnapshotBook(snapshotBidBookMap,HistTick.Type.BID);
			tickChanges.add(TickerListener.TICKERCHANGED_L2SNAPSHOT);
		}

		// don't accept regular ticks until the L1 subscription has completed
		if (!isL1SubscriptionCompleted())
			return tickChanges;
		if (tickUpdates.getL1Ticks() != null) {
			for (HistTick tick : tickUpdates.getL1Ticks()) {
				tickChanges.add(processL1Tick(tick));
			}	
		}
		// The reference comparison catches null on either side. equals then rules out equal
		// strings held in different objects.
		if (tickUpdates.isPhaseChanged() && tickUpdates.getPhase() != phase && (tickUpdates.getPhase() == null || !tickUpdates.getPhase().equals(phase))) {
			phase = tickUpdates.getPhase();
			tickChanges.add(TickerListener.TICKERCHANGED_PHASE);
		}
		// A negative day total means the update carries no total. Only a real change sets
		// TICKERCHANGED_DAYTOTALSIZE.
		if (tickUpdates.getDayTotalSize() >= 0 && tickUpdates.getDayTotalSize() != dayTotalSize) {
			dayTotalSize = tickUpdates.getDayTotalSize();
			tickChanges.add(TickerListener.TICKERCHANGED_DAYTOTALSIZE);
		}
		if (tickUpdates.shouldClearL2Bid())
			clearL2(HistTick.Type.BID, tickChanges);
		if (tickUpdates.shouldClearL2Ask())
			clearL2(HistTick.Type.ASK, tickChanges);
		// Book updates are ignored unless L2 is requested, so an L1-only ticker never builds book
		// maps.
		if (subscriptionLevelRequested == SubscriptionLevel.L2) {
		Map<String, L2Tick> newL2BidMap = applyL2MapUpdate(tickUpdates.getL2Bid(), bidBookMap);
		if (newL2BidMap != null) {
			bidBookMap = newL2BidMap;
			BitSet changed = new BitSet();
			// sortBook gets the old sorted book so it can mark in changed only the levels that
			// differ. An empty BitSet means no visible change.
			bidBook = TickerL2Book.sortBook(newL2BidMap,bidBook,changed);
			if (changed.nextSetBit(0) >= 0)
				tickChanges.add(TickerListener.TICKERCHANGED_L2BID, changed, null);
		}
		Map<String, L2Tick> newL2AskMap = applyL2MapUpdate(tickUpdates.getL2Ask(), askBookMap);
		if (newL2AskMap != null) {
			askBookMap = newL2AskMap;
			BitSet changed = new BitSet();
			askBook = TickerL2Book.sortBook(newL2AskMap,askBook,changed);
			if (changed.nextSetBit(0) >= 0)
				tickChanges.add(TickerListener.TICKERCHANGED_L2ASK, null, changed);
		}
		}
		
		// A zero or negative minimum delay setting turns the delay check off.
		if (XTPMain.ticker_tickDelayWarnMinMillis > 0)
			checkDelayedTicks(tickChanges);
		return tickChanges;
	}
	

	/**
	 * Process new L1 tick: update the corresponding fields and determine
	 * the resulting change mask.
	 *
	 * @param tick L1 tick to be processed
	 * @return change mask for the ticker listeners
	 */
	private int processL1Tick(HistTick tick) {
		assert (Thread.holdsLock(this));
		// This repeats the check done by the caller, so the method stays safe if it is ever called
		// outside reallyProcessTickUpdates.
		if (!isL1SubscriptionCompleted())
			return 0;
		int changemask = 0;
		HistTick.Type type = tick.type;
		boolean shouldCache;
		// A tick is invalid if it is null, has negative size or value, or has both size and value
		// zero. Such a tick is turned into null, which clears the field for its type below and is
		// never cached.
		if (!isHistTickValid(tick)) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Clearing tick received for "
						+ instrumentExchange.getInstrument().getID() + "."
						+ instrumentExchange.getExchange().getID() + "!"
						+ " type=" + tick.type + ", size=" + tick.size
						+ ", val=" + tick.val + ", flags=" + tick.flags);
			}
			// invalid ticks clear the corresponding value
			tick = null;
			shouldCache = false;
		} else
	        shouldCache = XTPMain.ticker_historyCache_enabled
	                && tick.val != 0	// don't cache clearing ticks (with val==0), size>=0 is implied;
	                && quoteComplete;
		switch (type) {
		case LAST:
			// Read the index before last is overwritten, so the code can tell whether this trade
			// displaces an index tick.
			HistTick ind = getInd(); 
			// trade tick and last changed
			changemask = TickerListener.TICKERCHANGED_LAST_TRADE | TickerListener.TICKERCHANGED_LAST;
			if (tick != null) {
				// The previous last, which may be an index tick, is passed as the aging
				// predecessor. Its value and time decide valModifiedDirection and the birthdates
				// of the new tick.
				lastTrade = new AgingOwnOrderTick(tick.type,tick.when, tick.val, tick.size, tick.flags,last);
				if (XTPMain.ticker_useTrends)
					this.lastTradeTrends = new Trends(lastTradeTrends, tick);
				last = lastTrade;
				this.lastTrends = this.lastTradeTrends;
				// update dayTotalSize
				if (tick.size != 0) {
					this.dayTotalSize += tick.size;
					// TICKERCHANGED_DAYTOTALSIZE is the same day-total-size bit that
					// reallyProcessTickUpdates sets when the provider reports a new total.
					changemask |= TickerListener.TICKERCHANGED_DAYTOTALSIZE;
				}
				recalcNetChange();
				if (shouldCache) {
					cacheTick(tick);
					getPriceDaySizes().addTick(tick.val, tick.size);
				}
			} else {
				lastTrade = null;
				this.lastTradeTrends = Trends.EMPTY;
				last = lastTrade;
				this.lastTrends = this.lastTradeTrends;
			}
			// a trade replaces a previous index tick
			if (ind != null)
				changemask |= TickerListener.TICKERCHANGED_IND;
			break;
		case IND:
			if (tick != null) {
				last = new AgingOwnOrderTick(tick.type,tick.when,  tick.val, tick.size, tick.flags,last);
		        if (XTPMain.ticker_useTrends)
		        	this.lastTrends = new Trends(lastTrends, last);
			} else {
				// Clearing the index falls back to the last trade, so last shows the trade again
				// instead of going null.
				last = lastTrade;
				if (XTPMain.ticker_useTrends)
					lastTrends = lastTradeTrends;
			}
			recalcNetChange();
	        if (shouldCache)
	        	cacheTick(tick);
	        // index and last changed
	        changemask = TickerListener.TICKERCHANGED_IND | TickerListener.TICKERCHANGED_LAST;
			break;
		case BID:
			if (tick != null) {
				AgingOwnOrderTick newBid = new AgingOwnOrderTick(tick.type,tick.when,  tick.val, tick.size, tick.flags,bid);
				bid = newBid;
				if (XTPMain.ticker_useTrends)
					bidTrends = new Trends(this.bidTrends, tick);
			} else {
				bid = null;
				bidTrends = Trends.EMPTY;
			}
			changemask = TickerListener.TICKERCHANGED_BID;
	        if (shouldCache)
	        	cacheTick(tick);
			break;
		case ASK:
			if (tick != null) {
				AgingOwnOrderTick newAsk = new AgingOwnOrderTick(tick.type, tick.when, tick.val, tick.size, tick.flags,ask);
				ask = newAsk; 
				if (XTPMain.ticker_useTrends)
					askTrends = new Trends(this.askTrends, tick);
			} else {
				ask = null;
				askTrends = Trends.EMPTY;
			}
			changemask = TickerListener.TICKERCHANGED_ASK;
	        if (shouldCache)
	        	cacheTick(tick);
			break;
		case HIGH:
			// HIGH, LOW and OPEN store the tick as it arrives. An invalid tick has already become
			// null here, which clears the value.
			high = tick;
			changemask = TickerListener.TICKERCHANGED_HIGH;
			break;
		case LOW:
			low = tick;
			changemask =  TickerListener.TICKERCHANGED_LOW;
			break;
		case OPEN:
			this.open = tick;
			changemask =  TickerListener.TICKERCHANGED_OPEN;
			break;
		case PRE:
			this.pre = tick;
			// A new previous close changes the net change, but only if last is also nonzero.
			recalcNetChange();
			changemask = TickerListener.TICKERCHANGED_PRE;
			break;
		default:
            break;
		}
		if (logger.isLoggable(Level.FINEST))
			logger.finest(this+": tick="+tick+", changemask="+changemask);
		return changemask;
	}

	/**
	 * Immutable record of the latest ticks, used for their value changes.
	 */
	public final static class Trends {

		/**
		 * Singleton instance for new tick listeners.
		 */
		public final static Trends EMPTY = new Trends();

		/**
		 * Latest n ticks, where n is at most {@link #NUMLASTTICKS}.  The
		 * latest tick is at index 0, the second latest at index 1 and so on.
		 */
		private final HistTick[] ticks;

		/**
		 * Create single marker instance for no trends.
		 */
		private Trends() {
			this.ticks = new HistTick[0];
		}

		/**
		 * Create trends based on a new tick and older trends data.
		 * @param oldTrend old trends data
		 * @param newTick the new tick
		 */
		public Trends(Trends oldTrend, HistTick newTick) {
			assert oldTrend != null;
			assert newTick != null;

			// allocate new ticks array
			int newLength = Math.min(oldTrend.ticks.length + 1, NUMLASTTICKS);
			this.ticks = new HistTick[newLength];

			// copy old data
			if (newLength > 1)
				System.arraycopy(oldTrend.ticks, 0, ticks, 1, newLength - 1);

			// store new tick
			ticks[0] = newTick;
		}

		public int getTrendCount() {
			// n ticks give n-1 differences. An empty or single-tick Trends has 0 trends.
			return Math.max(0, ticks.length - 1);
		}

		/**
		 * Get the direction of a specific trend.
		 * @param trendNum trend number (0 = newest trend to {@link #getTrendCount()} - 1 = oldest trend)
		 * @return value of tick <code>trendNum</code> minus value of the next older tick
		 * (x<0: down, x=0: no change, x>0: up), or 0 if there is no such trend
		 */
		public double getTrendDirection(int trendNum) {
			if (trendNum >= getTrendCount())
				return 0;
			// trendNum 0 is ticks[0] minus ticks[1]. A positive result means the newest tick went
			// up.
			return ticks[trendNum].val - ticks[trendNum + 1].val;
		}

		public HistTick getNewestTick() {
			if (ticks.length == 0)
				return null;
			return ticks[0];
		}

		@Override
		public String toString() {
			String trendStr = "";
			for (int i = 0; i < getTrendCount(); i++) {
				double direction = getTrendDirection(i);
				if (direction < 0)
					trendStr += "-";
				else if (direction > 0)
					trendStr += "+";
				else
					trendStr += "=";
			}
			return trendStr;
		}
	}

    private static boolean isHistTickValid(HistTick tick) {
		return tick != null && !(tick.size < 0 || tick.val < 0 || (tick.size == 0 && tick.val == 0));
	}

	/**
	 * Level 2 tick with cumulative value and size, ECN flag and quote count.
	 */
	public static class ExtendedL2Tick extends AgingOwnOrderTick {
		private final double cumVal;
		private final long cumSize;
		private final boolean ecn;
		private final int count;

		public ExtendedL2Tick(L2Tick tick, AgingOwnOrderTick previousTick, double cumVal, long cumSize) {
			super(tick.type, tick.when, tick.val, tick.size, tick.getMMID(), previousTick);
			ecn = tick.ecn;
			count = tick.count;
			this.cumVal = cumVal;
			this.cumSize = cumSize;
		}

		public ExtendedL2Tick(HistTick.Type type, TickDate when, double val, int size, String mmid, int rankSum,
				int valModifiedDirection, long valModifiedWhen, long valOrSizeModifiedWhen, double cumVal, long cumSize,
				boolean ecn, int ownOrderFlags, Order[] ownOrders) {
			super(type, when, val, size, mmid, valModifiedDirection, valModifiedWhen, valOrSizeModifiedWhen,
					ownOrderFlags, ownOrders);
			this.ecn = ecn;
			count = rankSum;
			this.cumVal = cumVal;
			this.cumSize = cumSize;
		}

		public ExtendedL2Tick getModifiedTick(double newVal, double cumVal, long cumSize) {
			return new ExtendedL2Tick(type, when, newVal, size, flags, count, valModifiedDirection,
					valModifiedWhen, valOrSizeModifiedWhen, cumVal, cumSize, ecn, ownOrderFlags, getOwnOrders());
		}

		public ExtendedL2Tick getModifiedTick(int ownOrderFlags, Order[] ownOrders) {
			return new ExtendedL2Tick(type, when, val, size, flags, count, valModifiedDirection,
					valModifiedWhen, valOrSizeModifiedWhen, cumVal, cumSize, ecn, ownOrderFlags, ownOrders);
		}

		@Override
		public double getCumVal() {
			return cumVal;
		}

		@Override
		public long getCumSize() {
			return cumSize;
		}

		/**
		 * Market maker ID, stored in the tick flags.
		 */
		public String getMMID() {
			return flags;
		}

		public boolean isECN() {
			return ecn;
		}

		@Override
		public int getCount() {
			return count;
		}
	}

	/**
	 * HistTick with modification aging information and own orders at its price.
	 */
	public static class AgingOwnOrderTick extends HistTick implements AgingValue {
		/**
		 * Own orders flag used in {@link #ownOrderFlags} for indicating
		 * presence of no own orders at this tick level. 
		 */
		public static final int OWNORDER_NONE = 0;
		/**
		 * Own orders flag used in {@link #ownOrderFlags} for indicating
		 * presence of inactive own orders at this level.
		 */
		public static final int OWNORDER_INACTIVE = 1;
		/**
		 * Own orders flag used in {@link #ownOrderFlags} for indicating
		 * presence of active orders at this tick level.
		 */
		public static final int OWNORDER_ACTIVE = 2;
		protected final int valModifiedDirection;
		protected final long valModifiedWhen;
		protected final long valOrSizeModifiedWhen;
		public final int ownOrderFlags;
		private final Order[] ownOrders;
		public AgingOwnOrderTick(Type type, TickDate when, double val, int size,
				String flags, int valModifiedDirection, long valModifiedWhen,
				long valOrSizeModifiedWhen, int ownOrderFlags,
				Order[] ownOrders) {
			super(type, when, val, size, flags);
			this.valModifiedDirection = valModifiedDirection;
			this.valModifiedWhen = valModifiedWhen;
			this.valOrSizeModifiedWhen = valOrSizeModifiedWhen;
			this.ownOrderFlags = ownOrderFlags;
			this.ownOrders = ownOrders;
		}

		/**
		 * Create new tick based on the previous tick's aging info.
		 */
		public AgingOwnOrderTick(Type type, TickDate when, double val, int size, String flags,
				AgingOwnOrderTick previousTick) {
			super(type, when, val, size, flags);
			this.ownOrderFlags = OWNORDER_NONE;
			this.ownOrders = null;
			if (previousTick == null) {
				valModifiedDirection = 0;
				// A first tick has no birthdate (0) and no direction.
				valOrSizeModifiedWhen = valModifiedWhen = 0;
				return;
			}
			// With the price unchanged, the direction and value time carry over. Only a size
			// change moves the minor birthdate, which getBirthdate(true) returns.
			if (previousTick.val == val) { // value was not changed
				valModifiedDirection = previousTick.valModifiedDirection;
				valModifiedWhen = previousTick.valModifiedWhen;
				if (previousTick.size != size) // but size was changed
					valOrSizeModifiedWhen = System.currentTimeMillis();
				else
					valOrSizeModifiedWhen = previousTick.valOrSizeModifiedWhen;
				return;
			} 
			valModifiedWhen = valOrSizeModifiedWhen = System.currentTimeMillis();
			// An equal price never reaches this point, so valModifiedDirection is always
			// MODIFIED_DOWNWARD or MODIFIED_UPWARD here.
			if (previousTick.val > val)
				valModifiedDirection = MODIFIED_DOWNWARD;
			else
				valModifiedDirection = MODIFIED_UPWARD;
		}

		/**
		 * Get own orders visible at this tick.
		 * <br>NOTE: The returned array is not an independent copy, so the contents
		 * must not be changed.
		 * @return null if no orders are for this market data entry
		 */
		public Order[] getOwnOrders() {
			return ownOrders;
		}

		/**
		 * Get own orders visible at this tick (restricted by filter).
		 * <br>NOTE: The current implementation may return a non-independent array
		 * when no filter is applied.
		 * @return null if no orders are for this market data entry
		 */
		public Order[] getOwnOrders(OrderFilterer filter) {
			if (filter==null)
				return this.ownOrders;
			Order[] ownOrders = this.ownOrders;
			if (ownOrders == null)
				return null;
			List<Order> filteredOwnOrders = new ArrayList<Order>(ownOrders.length);
			for (int i = 0;  i < ownOrders.length; ++i) {
				if (filter.filterOrder(ownOrders[i]))
					filteredOwnOrders.add(ownOrders[i]);
			}
			return filteredOwnOrders.toArray(new Order[filteredOwnOrders.size()]);
		}
		
		/**
		 * Get cumulative value of all the levels with this and worse quotes.
		 * 
		 * @return cumulative value (same as quote value if not supplied)
		 */
		public double getCumVal() {
			return val;
		}
		
		/**
		 * Get cumulative size of all the levels with this and worse quotes.
		 * 
		 * @return cumulative value (same as quote size if not supplied)
		 */
		public long getCumSize() {
			return size;
		}
		
		/**
		 * Get count of quotes at this level, or 0 if not provided by ticker provider.
		 * 
		 * @return count or zero if not provided
		 */
		public int getCount() {
			return 0;
		}

		/**
		 * Get the union of active and inactive flags for the own orders visible at this tick (restricted by filter).
		 * @param filter filter the apply, or null for all own orders
		 * @return bitwise OR of the orders' statuses (active/inactive)
		 */
		public int getOwnOrdersFlag(OrderFilterer filter) {
			if (filter == null)
				return ownOrderFlags;
			int flag = 0;
			Order[] ownOrders = this.ownOrders;
			if (ownOrders != null) {
				for (int i = 0; i < ownOrders.length; ++i) {
					if (filter.filterOrder(ownOrders[i]))
						flag |= ownOrders[i].isActive() ? OWNORDER_ACTIVE : OWNORDER_INACTIVE; 
				}
			}
			return flag;
		}
		/**
		 * Get the sum of the current sizes of the own orders at this tick. 
		 * @param filter filter the apply, or null for all own orders
		 * @return sum of the own orders current sizes
		 */
		public long getOwnOrdersCurrentSize(OrderFilterer filter) {
			long total = 0;
			Order[] ownOrders = this.ownOrders;
			if (ownOrders != null) {
				for (int i = 0; i < ownOrders.length; ++i) {
					if (filter==null || filter.filterOrder(ownOrders[i]))
						total += ownOrders[i].getCurrentSize();
				}
			}
			return total;
		}
		/**
		 * Get the sum of the current open sizes of the own orders at this tick.
		 * @param filter filter the apply, or null for all own orders
		 * @return sum of the own orders current open sizes
		 */
		public long getOwnOrdersOpenSize(OrderFilterer filter) {
			long total = 0;
			Order[] ownOrders = this.ownOrders;
			if (ownOrders != null) {
				for (int i = 0; i < ownOrders.length; ++i) {
					if (filter==null || filter.filterOrder(ownOrders[i]))
						total += ownOrders[i].getCurrentOpenSize();
				}
			}
			return total;
		}

		public String getOwnOrdersAccounts(OrderFilterer filter) {
			StringBuffer accounts = new StringBuffer();
			if (ownOrders != null) {
				boolean first = true;
				for (int i = 0; i < ownOrders.length; ++i) {
					if (filter==null || filter.filterOrder(ownOrders[i])) {
						if (first)
							first = false;
						else
							accounts.append(',');
						accounts.append(ownOrders[i].getAccount());
						accounts.append('/');
						accounts.append(ownOrders[i].getID());
					}
				}
			}
			return accounts.toString();
		}

		@Override
		public long getBirthdate(boolean minorAllowed) {
			return minorAllowed ? valOrSizeModifiedWhen : valModifiedWhen;
		}

		@Override
		public int getLastModificationDirection() {
			return valModifiedDirection;
		}
	}

	private void recalcNetChange() {
		HistTick last = getLast();
		HistTick pre = getPre();

		// Without a nonzero last and previous close, the old change values are kept rather than
		// zeroed. Only resetL1 zeroes them.
		if (last != null && last.val != 0 && pre != null && pre.val != 0 ) {
			change_abs_val = last.val - pre.val;
			// Worked example: last 105, previous close 100 gives an absolute change of 5 and 5.0
			// percent.
			change_perc_val = (change_abs_val * 100)/ pre.val;
		}
	}

	/**
	 * Returns the change of the day as absolute value:
     * last value - previous close value
	 *
	 * @return Absolute change number
	 **/
	public double getChangeAbsVal() {
		return change_abs_val;
	}

	/**
     * Returns the change of the day in percent:
     * 100 * absolute change / previous close value
	 *
     * @return Percentage change number
	 **/
	public double getChangePercVal() {
		return change_perc_val;
	}

	public void addL1Listener(TickerListener listener) {
		boolean fireChange = false;
		synchronized(this) {
			for (int i = 0; i < l1Listeners.length; i++) {
				TickerListener existing = l1Listeners[i];
				if (existing == listener)
					return;
			}
			TickerListener[] newlisteners = Arrays.copyOf(l1Listeners, l1Listeners.length + 1);
			newlisteners[l1Listeners.length] = listener;
			l1Listeners = newlisteners;
			// A listener lives in only one list. Adding it as L1 removes it from the L2 list,
			// which may lower the subscription level.
			removeL2Listener(listener);
			// reactivate existing subscription request if at least one high priority listener is active
			if (l1SubscriptionError == L1SubscriptionError.LIMIT_EXCEEDED && !highPrioritySubscriptionRequested && listener instanceof TickerListener.HighPriorityTickerListener)
				doReset();
			// If a subscription is already requested and complete, the new listener gets one full
			// change event at once, outside the lock.
			if (subscriptionLevelRequested == SubscriptionLevel.NONE)
				doCheckSubscriptions();
			else if (isL1SubscriptionCompleted())
				fireChange = true;
		}
		// all change bits except the bid/ask book bits
		if (fireChange)
			listener.tickerChanged(this, ~(TickerListener.TICKERCHANGED_L2BID | TickerListener.TICKERCHANGED_L2ASK),null,null);
	}

	public void addL2Listener(TickerListener listener) {
		synchronized(this) {
			for (int i = 0; i < l2Listeners.length; i++) {
				if (l2Listeners[i] == listener)
					return;
			}
			TickerListener[] newlisteners = Arrays.copyOf(l2Listeners, l2Listeners.length + 1);
			newlisteners[l2Listeners.length] = listener;
			l2Listeners = newlisteners;
			removeL1Listener(listener);		
			doCheckSubscriptions();
		}
	}

    /**
     * Remove specified listener if it was previously added.
     * @param listener the listener
     */
	public void removeListener(TickerListener listener) {
		synchronized(this) {
			// The empty statement is deliberate: the L2 list is tried only when the listener was
			// not in the L1 list.
			if (removeL1Listener(listener))
				;
			else
				removeL2Listener(listener);
		}
	}

	private boolean removeL1Listener(TickerListener listener) {
		synchronized(this) {
			if (l1Listeners.length == 0)
				return false;
			// The copy is one shorter. If a listener other than the given one would overflow it,
			// the given listener was not present and nothing changes.
			TickerListener[] newListeners = new TickerListener[l1Listeners.length-1];
			int newPos = 0;
			for (int i = 0; i < l1Listeners.length; i++) {
				if (l1Listeners[i] != listener)
					if (newPos == newListeners.length)
						return false;
					else
						newListeners[newPos++] = l1Listeners[i];
			}
			l1Listeners = newListeners;
			doCheckSubscriptions();
			return true;
		}
	}

	private boolean removeL2Listener(TickerListener listener) {
		synchronized(this) {
			if (l2Listeners.length == 0)
				return false;
			TickerListener[] newListeners = new TickerListener[l2Listeners.length-1];
			int newPos = 0;
			for (int i = 0; i < l2Listeners.length; i++) {
				if (l2Listeners[i] != listener) {
					if (newPos == newListeners.length)
						return false;
					else
						newListeners[newPos++] = l2Listeners[i];
				}
			}
			l2Listeners = newListeners;
			doCheckSubscriptions();
			return true;
		}
	}

	private void fireTickerChanged(TickChanges tickerChanges) {
		if (tickerChanges.hasChanges())
			fireTickerChanged(tickerChanges.getChangeMask(), tickerChanges.getL2Bid(), tickerChanges.getL2Ask());
	}

	private void fireTickerChanged(int what, BitSet l2Bid, BitSet l2Ask) {
		// The asserts require that TICKERCHANGED_L2BID is set exactly when a bid BitSet is
		// passed, and TICKERCHANGED_L2ASK exactly when an ask BitSet is passed. Callers
		// building TickChanges must keep these in step.
		assert !(((what & TickerListener.TICKERCHANGED_L2BID) != 0) ^ (l2Bid != null));
		assert !(((what & TickerListener.TICKERCHANGED_L2ASK) != 0) ^ (l2Ask != null));
		// The listener arrays are replaced, never changed in place, so reading them here without
		// the lock gives a consistent snapshot.
		TickerListener[] listeners = l1Listeners;
		// L1 listeners don't get the book and snapshot bits
		boolean hasL1 = (what & TickerListener.TICKERCHANGED_NOTL2MASK) != 0;
		if (hasL1)
			for (int i = 0; i < listeners.length; i++) {
				TickerListener listener = listeners[i];
				if (listener != null)
					listener.tickerChanged(this, what & TickerListener.TICKERCHANGED_NOTL2MASK, null, null);
			}
		TickerListener[] l2listeners = l2Listeners;
		for (int i = 0; i < l2listeners.length; i++) {
			TickerListener listener = l2listeners[i];
			if (listener != null)
				listener.tickerChanged(this, what, l2Bid, l2Ask);
		}
		
	}

	@Override
	public String toString() {
		return "[Ticker: "+instrumentExchange.getSymbol()+"]";
	}

    /**
     * Whether this ticker's L1 subscription has failed.
     * @return true if subscription has failed
     */
	public boolean isL1SubscriptionFailed() {
		return l1SubscriptionLongError != null;
	}
	
	/**
	 * Whether this ticker's L2 subscription has failed.
	 * @return true if subscription has failed (then all L2 data have been dropped)
	 */
	public boolean isL2SubscriptionFailed() {
		return l2SubscriptionLongError != null;
	}

    /**
     * Time when the L1 subscription was completed.  Subscription completion is
     * an important state because tick data may not be available before
     * subscription completion, even as live data subscripton, but does not
     * provide information about the validity of the tick data.
     * @return local system time when the L1 subscription was completed
     */
	public long getL1SubscriptionCompletionTimeMillis() {
		return l1SubscriptionCompleted;
	}

    /**
     * Whether L1 data is current.  Uses rather primitive test which doesn't
     * take into account market/exchange times etc.  The data is current if
     * the subscription hasn't failed and the quote is complete, the exchange
     * has no quotes, or 3 seconds have passed since subscription completion.
     * @return true if tick values can be assumed to reflect the current market value
     */
    public boolean isL1Current() {
        if (isL1SubscriptionFailed())
            return false;
        else if (quoteComplete)
        	return true;
        else if (XTPMain.isQuotelessExchange(instrumentExchange.getExchange()))
            return true;
        else
            return System.currentTimeMillis() - l1SubscriptionCompleted >= 3000;
    }

    /**
     * Wait until the reference tick becomes available.
     * @param bidAskTickType bid/ask tick type to be used for comparison (can be null if no bid/ask ticks are required)
     * @param endMillis system time in milliseconds when the wait should be aborted
     * @return requested tick, or null if not available
     * @see #getReferenceTick(HistTick.Type, Account)
     */
	public HistTick waitForReferenceTick(final HistTick.Type bidAskTickType, final Account account, long endMillis) {
		assert Thread.currentThread() != QuoteNetHandler.getThread();
		TickerL1Waiter tickWaiter = new TickerL1Waiter(this) {
			@Override
			protected HistTick getHistTick() {
				return Ticker.this.getReferenceTick(bidAskTickType,account);
			}
		};
		return tickWaiter.waitForTickUntil(endMillis);
	}

	/**
	 * Wait until the tick becomes available.
	 * @param tickType tick type to be returned
	 * @param endMillis system time in milliseconds when the wait should be aborted
	 * @return requested tick, or null if not available
	 * @see #getTick(HistTick.Type, Account)
	 */
	public HistTick waitForTick(final HistTick.Type tickType, final Account account, long endMillis) {
		assert Thread.currentThread() != QuoteNetHandler.getThread();
		TickerL1Waiter tickWaiter = new TickerL1Waiter(this) {
			@Override
			protected HistTick getHistTick() {
				return Ticker.this.getTick(tickType,account);
			}
		};
		return tickWaiter.waitForTickUntil(endMillis);
	}
	/**
	 * create the sorted snapshot order book for the given map/type combination 
	 * @param which snapshot book map
	 * @param type book side
	 */
	private void makeSnapshotBook(Map<String, L2Tick> which, HistTick.Type type) {
		assert constructing || Thread.holdsLock(this);
		if (which == null)
			return;
		ExtendedL2Tick[] book = TickerL2Book.sortBook(which,null,null);
		if (type == HistTick.Type.ASK)
			snapshotAskBook = book;
		else
			snapshotBidBook = book;
	}

	private boolean clearL2(HistTick.Type type, TickChanges tickerChanges) {
		assert (Thread.holdsLock(this));
		if (type == HistTick.Type.BID) {
			int oldLen = bidBook==null ? 0 : bidBook.length;
			bidBook = null;
			bidBookMap = null;
			if (oldLen==0)
				return false;
			if (tickerChanges != null) {
				tickerChanges.add(TickerListener.TICKERCHANGED_L2BID);
				tickerChanges.makeL2Bid().set(0,oldLen);
			}
		} else {
			int oldLen = askBook==null ? 0 : askBook.length;
			askBook = null;
			askBookMap = null;
			if (oldLen==0)
				return false;
			if (tickerChanges != null) {
				tickerChanges.add(TickerListener.TICKERCHANGED_L2ASK);
				tickerChanges.makeL2Ask().set(0,oldLen);
			}
		}
		return true;
	}
    public InstrumentExchange getInstrumentExchange() {
		return instrumentExchange;
	}

	private static boolean containsHighPriorityListener(TickerListener[] listeners) {
		for (TickerListener listener : listeners) {
			if (listener instanceof TickerListener.HighPriorityTickerListener)
				return true;
		}
		return false;
	}

	@Override
	public Calendar getCalendar() {
		return instrumentExchange.getCalendar();
	}

	/**
	 * Add a dummy ticker listener to receive live ticks for the history cache.
	 * @param historyCache the history cache
	 */
	@Override
	public void addLiveHistTickListener(HistoryCache historyCache) {
		addL1Listener(dummyHistoryTickerListener);
	}

	@Override
	public void removeLiveHistTickListener(HistoryCache historyCache) {
		removeListener(dummyHistoryTickerListener);
	}

	/**
	 * Drop the current MD provider of this ticker unless it has been confirmed.
	 * @return whether the provider was dropped
	 */
	private boolean nextMDProvider() {
		assert Thread.holdsLock(this);
		// A confirmed provider is kept. This limits dropping to providers that have not yet
		// produced a successful L1 completion.
		if (mdProviderConfirmed)
			return false;
		MDProvider oldMDProvider = mdProvider;
		// The old provider is unsubscribed and mdProvider is set to null, then the subscription
		// check runs again with no provider.
		mdProvider = null;
		if (oldMDProvider != null)
			oldMDProvider.requestSubscription(instrumentExchange, subscriptionLevelRequested, SubscriptionLevel.NONE, false);
		subscriptionLevelRequested = SubscriptionLevel.NONE;
		resetL2();
		histProvider = ERROR_HIST_PROVIDER;
		mdProviderConfirmed = true;
		checkSubscriptions();
		return true;
	}

	private static final HistProvider ERROR_HIST_PROVIDER = new HistProvider() {
		// The error provider always answers with request id 1 and an error reply.
		private final Integer requestID = 1;

		@Override
		public int requestHistAggregates(HistRecipient<? super HistAggregate> recipient,
				HistoryPeriod period, AbsoluteHistoryRange range) {
			HistReply.sendError(recipient, requestID, QuoteServerErrors.ErrorScope.INSTRUMENT_EXCHANGE,"InstrumentExchange unsupported by provider");
			return requestID;
		}
		@Override
		public int requestHistTicks(
				HistRecipient<? super HistTick> recipient,
				HistoryPeriod period, AbsoluteHistoryRange range) {
			HistReply.sendError(recipient, requestID, QuoteServerErrors.ErrorScope.INSTRUMENT_EXCHANGE,"InstrumentExchange unsupported by provider");
			return requestID;
		}
	};

	@Override
	public int requestHistAggregates(
			HistRecipient<? super HistAggregate> recipient,
			HistoryPeriod period, AbsoluteHistoryRange range) {
		// Until the provider is confirmed or a real history provider exists, replies are routed
		// through an intercepter. An error there can drop the provider and trigger a retry.
		if (!mdProviderConfirmed || histProvider == ERROR_HIST_PROVIDER) {
			HistProvider localHistProvider;
			synchronized (this) {
				localHistProvider = histProvider;
				// A history provider is created lazily under the lock, so concurrent requests
				// create at most one. When none is available, the error provider stays in place.
				if (localHistProvider == ERROR_HIST_PROVIDER) {
					localHistProvider = mdProvider.createHistProvider(instrumentExchange);
					if (localHistProvider == null)
						localHistProvider = ERROR_HIST_PROVIDER;
				}
				histProvider = localHistProvider;
			}
			return localHistProvider.requestHistAggregates(new AggregateRecipientIntercepter(localHistProvider, recipient, period, range), period, range);
		} else 
			return histProvider.requestHistAggregates(recipient, period, range);
			
	}

	@Override
	public int requestHistTicks(HistRecipient<? super HistTick> recipient,
			HistoryPeriod period, AbsoluteHistoryRange range) {
		if (!mdProviderConfirmed || histProvider == ERROR_HIST_PROVIDER) {
			HistProvider localHistProvider;
			synchronized (this) {
				localHistProvider = histProvider;
				if (localHistProvider == ERROR_HIST_PROVIDER) {
					localHistProvider = mdProvider.createHistProvider(instrumentExchange);
					if (localHistProvider == null)
						localHistProvider = ERROR_HIST_PROVIDER;
				}
				histProvider = localHistProvider;
			}
			return localHistProvider.requestHistTicks(new TickRecipientIntercepter(localHistProvider, recipient, period, range), period, range);
		} else
			return histProvider.requestHistTicks(recipient, period, range);
	}
	
	private class AggregateRecipientIntercepter extends RecipientIntercepter<HistAggregate> {
		public AggregateRecipientIntercepter (HistProvider providerUsed, 
				HistRecipient<? super HistAggregate> delegate,
				HistoryPeriod period, AbsoluteHistoryRange range) {
			super(providerUsed, delegate, period, range);	
		}

		@Override
		protected void resend() {
			Ticker.this.requestHistAggregates(delegate, period, range);			
		}
		
	}
	private class TickRecipientIntercepter extends RecipientIntercepter<HistTick> {
		public TickRecipientIntercepter (HistProvider providerUsed, 
				HistRecipient<? super HistTick> delegate,
				HistoryPeriod period, AbsoluteHistoryRange range) {
			super(providerUsed, delegate, period, range);	
		}

		@Override
		protected void resend() {
			Ticker.this.requestHistTicks(delegate, period, range);			
		}
		
	}

	private abstract class RecipientIntercepter<T extends Hist> implements HistRecipient<T> {
		private final HistProvider providerUsed;
		protected final HistRecipient<? super T> delegate;
		protected final HistoryPeriod period;
		protected final AbsoluteHistoryRange range;
		public RecipientIntercepter (HistProvider providerUsed, 
				HistRecipient<? super T> delegate,
				HistoryPeriod period, AbsoluteHistoryRange range) {
			this.providerUsed = providerUsed;
			this.delegate = delegate;
			this.period = period;
			this.range = range;
		}

		protected abstract void resend();

		@Override
		public void histReceived(Integer id, HistReply<? extends T> reply) {
			// Errors caused by parameters are passed on as they are. Other errors trigger a retry
			// only when the history provider changed or the MD provider could be dropped.
			if (reply.isError()
					&& reply.errorScope != QuoteServerErrors.ErrorScope.PARAMETERS) {
				// something went wrong, so retry if the provider changed or could be dropped
				boolean retry;
				synchronized (Ticker.this) {
					if (Ticker.this.histProvider != providerUsed) {
						retry = true;
					} else {
						if (nextMDProvider()) {
							retry = true;
						} else {
							retry = false;
						}
					}
				}
				if (retry)
					resend();
			}
			// The delegate always receives this reply, even when a retry was started, so it may
			// see the error followed by the retried result.
			delegate.histReceived(id, reply);
		}
		
	}

	/**
	 * Check if one of the ticks in a recent batch arrived suspiciously late
	 * and issue a warning about it.
	 **/
	private void checkDelayedTicks(TickChanges tickChanges) {
		assert Thread.holdsLock(this);
		if (!quoteComplete || !tickChanges.hasChanges())
			return;
		long now = System.currentTimeMillis();

		// do not check more often than interval
		if (now - lastDelayedTickDetected < TICK_DELAY_MIN_WARN_INTERVAL_MILLIS)
			return;

		int what = tickChanges.getChangeMask();

		// bid, ask and last
		if (((what & TickerListener.TICKERCHANGED_BID) != 0 && checkDelayedTickTimestamp(now, bid))
         || ((what & TickerListener.TICKERCHANGED_ASK) != 0 && checkDelayedTickTimestamp(now, ask))
         || ((what & TickerListener.TICKERCHANGED_LAST) != 0 && checkDelayedTickTimestamp(now, last)))
			return;

		// bid/ask books
		if (((what & TickerListener.TICKERCHANGED_L2BID) != 0 && checkDelayedL2Ticks(now, tickChanges.getL2Bid(), bidBook))
         || ((what & TickerListener.TICKERCHANGED_L2ASK) != 0 && checkDelayedL2Ticks(now, tickChanges.getL2Ask(), askBook)))
			return;
	}

	private boolean checkDelayedL2Ticks(long now, BitSet bitSet, ExtendedL2Tick[] l2Book) {
		// a cleared book has no ticks to check
		if (l2Book == null)
			return false;
		// Only changed levels that still exist in the current book are checked. Bits past the book
		// length end the loop.
		for (int level = bitSet.nextSetBit(0); 0 <= level && level < l2Book.length; level = bitSet.nextSetBit(level + 1)) {
				if (checkDelayedTickTimestamp(now, l2Book[level]))
					return true;
			
		}
		return false;
	}

	/**
	 * Check if a tick was received late (delayed) and log a warning.
	 * Only delays between the configured minimum and
	 * {@link #TICK_DELAY_WARN_MAX_MILLIS} are reported.
	 * @return true if a warning was issued
	 */
	private boolean checkDelayedTickTimestamp(long now, HistTick tick) {
		if (tick == null)
			return false;
		long delay = now - tick.when.getTime();
		if (delay < XTPMain.ticker_tickDelayWarnMinMillis)
			return false;
		// Delays above TICK_DELAY_WARN_MAX_MILLIS (60 s) are not reported. With a 2000 ms minimum,
		// only delays from 2 s to 60 s produce a warning.
		if (TICK_DELAY_WARN_MAX_MILLIS < delay)
			return false;
		lastDelayedTickDetected = now;

		String warning = "Detected delayed market data for "+instrumentExchange+": "+tick;
		logger.warning(warning);
		return true;
	}
 }
