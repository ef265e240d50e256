package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.marketdata.Ticker;

/** A TickerSnapshot summarizes values of key tickers of a Ticker: last, bid, ask, pre, open, high, low,
 * the dayTotalSize, and here also both L2 books (bid and ask). */
public class TickerL2Snapshot extends TickerSnapshot {
    public final Ticker.ExtendedL2Tick[] bidBook;
    public final Ticker.ExtendedL2Tick[] askBook;

    public TickerL2Snapshot(HistTick last,
        HistTick bid, HistTick ask,
        HistTick pre, HistTick open, HistTick high, HistTick low,
        long dayTotalSize,
        Ticker.ExtendedL2Tick[] bidBook,
        Ticker.ExtendedL2Tick[] askBook) {
        super(last, bid, ask, pre, open, high, low, dayTotalSize);
        // The arrays are stored as given, so later changes to them by the caller show through this
        // snapshot.
        this.bidBook = bidBook;
        this.askBook = askBook;
    }

    public TickerL2Snapshot(Ticker t, Account account) {
        super(t, account);
        // Both books are taken in two separate calls, so they may not reflect the exact same
        // moment.
        this.bidBook = t.getBidBook(account);
        this.askBook = t.getAskBook(account);
    }
}
