/*
 * Keeps one ticker per ISIN and exchange pair in a static registry and gives each ticker a
 * HistoryCache whose three providers forward to QuoteConnector. Live quote changes arrive through
 * the quote listener and are pushed into the cache. Tick and aggregate history requests each get a
 * fresh request ID and are sent on with the ticker's ISIN and exchange. Callers get instances
 * through createServerTicker or findTicker, then request and release histories, and the ticker
 * passes each of these calls to its cache.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.MultiKeyHashMap2;
import de.lorvivia.toolkit.QuoteConnector;

import java.util.Calendar;

/**
 * this Ticker provides
 * a) Live ticks for finest resolution and
 * b) Aggregates for lower resolutions, supported both by server
 */
public final class ServerTicker implements HistoryProvider {
    protected final HistoryCache historyCache;
    protected final String isin;
    protected final String exchange;
    private final Calendar calendar;

    /**
     * Subscribes itself to QuoteConnector for the outer ticker's ISIN and exchange; the
     * HistoryCache argument is unused, because quoteChanged writes to the outer ticker's own
     * cache.
     */
    public class LiveHistProvider implements LiveTickProvider, QuoteConnector.QuoteListener {
        @Override
	    public void addLiveHistTickListener(HistoryCache historyCache) {
            QuoteConnector.addQuoteListener(this, isin, exchange);
        }

        @Override
	    public void removeLiveHistTickListener(HistoryCache historyCache) {
            QuoteConnector.removeQuoteListener(this, isin, exchange);
        }

        @Override
	    public void quoteChanged(QuoteConnector.QuoteEntry which, int what) {
            // A null result is skipped, so only changes that yield a tick reach the cache.
            HistTick change = which.getHistTick(what);
            if (change!=null) {
                historyCache.addLiveHistTick(change);
            }
        }
    }

    /**
     * Each request takes a new ID from QuoteConnector, passes it along with the request and
     * returns it to the caller; the aggregate provider below does the same.
     */
    public class TickHistoryProvider implements HistTickProvider {
        @Override
		public int requestHistTicks(HistRecipient<? super HistTick> recipient, HistoryPeriod period, AbsoluteHistoryRange range) {
            int requestID = QuoteConnector.getNextHistoryRequestID();
            QuoteConnector.requestHistory(recipient, requestID, isin, exchange, period, range);

            return requestID;
        }
    }

    public class AggregateHistoryProvider implements HistAggregateProvider {
        @Override
		public int requestHistAggregates(HistRecipient<? super HistAggregate> recipient, HistoryPeriod period, AbsoluteHistoryRange range) {
            int requestID = QuoteConnector.getNextHistoryRequestID();
            QuoteConnector.requestHistory(recipient, requestID, isin, exchange, period, range);

            return requestID;
        }
    }	

    /**
     * Registry keyed by the isin and exchange pair; every access synchronizes on the map itself.
     */
    private static MultiKeyHashMap2<String, String, ServerTicker> tickers = new MultiKeyHashMap2<String, String, ServerTicker>(); 	
	public static ServerTicker findTicker(String isin, String exchange) {
    synchronized( tickers ) {
      return tickers.get(isin, exchange);
    }
	}
	
	private ServerTicker(String isin, String exchange, Calendar calendar) {
	    this.isin = isin.intern();
	    this.exchange = exchange;
        this.calendar = calendar;
		// The providers are inner-class instances and read isin, exchange and historyCache from
		// this ticker whenever they run.
		this.historyCache = new HistoryCache(calendar, 
				new LiveHistProvider(), 
				new TickHistoryProvider(), 
				new AggregateHistoryProvider());
	}
	
  /**
   * Lookup and insert happen under one lock, so two threads asking for the same pair get the same
   * instance; if a ticker already exists, its own calendar is kept and this calendar argument is
   * not used.
   */
  public static ServerTicker createServerTicker(String isin, String exchange, Calendar calendar) {
    synchronized( tickers ) {
      ServerTicker t = tickers.get(isin, exchange);
      if( t == null ) {
        t = new ServerTicker(isin, exchange, calendar);
        tickers.put( isin, exchange, t );
      }
      return t;
    }
	}

	public History<HistTick> requestTickHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		return historyCache.requestTickHistory(period, range);
	}

	public History<HistAggregate> requestAggregateHistory(HistoryPeriod period, AbsoluteHistoryRange range) {
		return historyCache.requestAggregateHistory(period, range);
	}	

	public void releaseHistory(History<?> h) {
		historyCache.releaseHistory(h);
	}

    public Calendar getCalendar() {
        return calendar;
    }
}
