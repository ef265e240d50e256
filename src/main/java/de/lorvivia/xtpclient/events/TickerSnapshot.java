/*
 * Captures a Ticker's last, bid, ask, previous, open, high and low ticks and its day total size in
 * final fields. The values are read once at construction, so later reads of the snapshot do not
 * query the Ticker again.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.marketdata.Ticker;

/** A TickerSnapshot summarizes values of key tickers of a Ticker: last, bid, ask, pre, open, high, low,
 * and the dayTotalSize. */
public class TickerSnapshot {
    
    public final HistTick last;
    public final HistTick bid;
    public final HistTick ask;
    public final HistTick pre;
    public final HistTick open;
    public final HistTick high;
    public final HistTick low;
    public final long dayTotalSize;

    /**
     * Bid and ask are fetched for the given account; the other values are read without one.
     */
    public TickerSnapshot(Ticker t, Account account) {
        this(t.getLast(), t.getBid(account), t.getAsk(account), t.getPre(),
            t.getOpen(), t.getHigh(), t.getLow(), t.getDayTotalSize()); 
    }

    public TickerSnapshot(HistTick last,
        HistTick bid, HistTick ask,
        HistTick pre, HistTick open, HistTick high, HistTick low, long dayTotalSize) {
        this.last = last;
        this.bid = bid;
        this.ask = ask;
        this.pre = pre;
        this.open = open;
        this.high = high;
        this.low = low;
        this.dayTotalSize = dayTotalSize;
    }
}
