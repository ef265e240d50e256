/*
 * Keeps one background connection to one of a configured list of quote servers, reads its lines,
 * and routes each line by its first character. Quote ticks go into per-instrument QuoteEntry
 * objects, and other replies resolve currency rates, symbol lookups, snapshots, reference quotes,
 * news and history requests. Subscribed entries live in the static qelist, keyed "isin|market" and
 * guarded by the bfl read/write lock. All outgoing commands go through instance.wh, which discards
 * text until a connection is up. Blocking callers wait on shared objects that the reader thread
 * fills and notifies, and after a drop run() reconnects and resubscribe() replays every
 * subscription and pending request.
 */
package de.lorvivia.toolkit;

import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.Hist;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistRecipient;
import de.lorvivia.toolkit.history.HistRequestHelper;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.ImmutableHistAggregate;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * QuoteConnector is a ticker client. When initialized, it tries to connect to
 * one of the specified ticker servers and provide a live stream of data which
 * then can be read by QuoteEntry objects.
 */
public class QuoteConnector implements Runnable {

    /**
     * A one-time snapshot of a quote; its currency is not known.
     */
    public static class QuoteSnapshot extends QuoteEntry {
        protected QuoteSnapshot(String isin, String market) {
            super(isin, market);
        }

        /**
         * Overridden to throw because handleSnapshotReply never sets a currency on a snapshot, and
         * getCurrencySpot treats a null currency as rate 1, so the inherited conversion would
         * silently return an unconverted price.
         */
        @Override
        @Deprecated
        public double getLastInEuros() {
            throw new IllegalArgumentException("Currency Unknown for Snapshots");
        }

        @Override
        @Deprecated
        public double getPreInEuros() {
            throw new IllegalArgumentException("Currency Unknown for Snapshots");
        }
    }

    /**
     * Orders book entries by price. With r true (val1 = 1) the order is ascending, used for asks;
     * with r false (val1 = -1) it is descending, used for bids. A zero price counts as lower than
     * any nonzero price, so asks 10.5, 0, 10.2 sort to 0, 10.2, 10.5 and the same bids sort to
     * 10.5, 10.2, 0.
     */
    private static class BEComp implements Comparator<BookEntry> {
        private int val1;
        public BEComp(boolean r) {
            val1 = r ? 1 : -1;
        }
        public int compare(BookEntry be1, BookEntry be2) {
            // Equal prices compare as 0, and Collections.sort is stable, so entries at the same
            // price keep the order in which the book's HashMap yields them.
            if (be2.val == be1.val)
                return 0;
            if (be2.val == 0.0)
                return val1;
            if (be1.val == 0.0)
                return -val1;
            if (be1.val > be2.val)
                return val1;
            return -val1;
        }
    }

    /**
     * Interface wich allows external parts to reduce the network traffic between
     * QuoteConnector the server by ruling out undesired data.
     */
    public static interface QuoteFilter {
        /**
         * Will be called for every tick, before it's distributed to a QuoteEntry.
         * If the tick has to be discarded, it must return false.
         *
         * @param cmd the QuoteConnector Command String for the Time, gives access to the fields, not nullsafe
         * @return true, if the tick should be delivered as usual, false if the
         *         tick should be discarded.
         */
        boolean handleTick(CmdTokenizer cmd);
    }

    /**
     * Listener interface in order to receive QuoteConnector ticks.
     */
    public static interface QuoteListener {
        /**
         * The constants are distinct bits so one quoteChanged call can report several changes at
         * once. For example, a traded 'L' tick with nonzero size and a known total fires TICK_LAST
         * | TICK_TRADE_LAST | TICK_TOTAL = 1 + 2048 + 256 = 2305, and listeners must test bits
         * rather than compare for equality.
         */
        final int TICK_LAST = 1;
        final int TICK_BID = 2;
        final int TICK_ASK = 4;
        final int TICK_PRE = 8;
        final int TICK_OPEN = 16;
        final int TICK_ERROR = 32;
        final int TICK_HIGH = 64;
        final int TICK_LOW = 128;
        final int TICK_TOTAL = 256;
        final int TICK_TRADE_LAST = 2048;
        final int TICK_PHASE = 4096;
        final int TICK_INDICATIVE_LAST = 8192;
        final int TICK_CORRECTION = 16384;

        /**
         * Will be fired, when a fact about the instrument changes.
         *
         * @param qe
         *            the QuoteEntry object wich recieves the tick.
         * @param what
         *            the type of value that changes (see constants defined in
         *            this class).
         */
        void quoteChanged(QuoteEntry qe, int what);

        /**
         * These high bits are fired alone, by QuoteEntry.handleFeedInfo, when the server reports a
         * level 1 or level 2 feed as complete for the entry.
         */
        final int TICK_L1COMPLETE = 0x40000000;
        final int TICK_L2COMPLETE = 0x20000000;
    }

    /**
     * Level 2-Listener adds a few constants to QuoteListener
     */
    public static interface L2QuoteListener extends QuoteListener {
        /**
         * These fill the gap between TICK_TOTAL (256) and TICK_TRADE_LAST (2048). Implementing
         * this interface, rather than QuoteListener, is what makes checkL2 ask the server for
         * order book data.
         */
        final int TICK_BIDBOOK = 512;
        final int TICK_ASKBOOK = 1024;
    }

    /**
     * Both callbacks run on the connection's reader thread while the newsListeners set is locked.
     * The products, keywords and isins collections come from splitCollection, so they are empty
     * when the field is empty.
     */
    public static interface NewsListener {
        /**
         * Will be called for news headers.
         */
        public void newsHeader(long id, String providerID, Date created, Date modified,
                               int prio, Collection<String> products, String source, Collection<String> keywords,
                               Collection<String> isins, String country, String headline);

        /**
         * The body is null when the reply carries no token after the id.
         */
        public void newsBody(long id, String body);
    }

    /**
     * One market maker's quote on one side of the book, stored under its mmid in bidbook or
     * askbook. The field t holds the tick timestamp exactly as parsed from the line.
     */
    public static class BookEntry {
        public String mmid;
        public double val;
        public int size;
        public long t;
        public String flags;

        public BookEntry(String mmid, double val, int size,
                         long t, String flags) {
            super();
            this.mmid = mmid;
            this.val = val;
            this.size = size;
            this.t = t;
            this.flags = flags;
        }

        @Override
        public String toString() {
            return "[BE:" + mmid + ":" + size + "@" + val + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (this == o)
                return true;
            if (getClass() != o.getClass())
                return false;
            BookEntry be2 = (BookEntry)o;
            // Compares size, timestamp and price exactly and mmid null-safely. Flags take no part,
            // so two entries that differ only in flags are equal.
            if (be2.size != size) return false;
            if (be2.t != t) return false;
            if (be2.val != val) return false;
            if ((mmid == null) && (be2.mmid == null)) return true;
            if (mmid == null) return false;
            return mmid.equals(be2.mmid);
        }

        @Override
        public int hashCode() {
            // Built from the same fields that equals compares, so equal entries hash alike. The
            // price is scaled by 100 and truncated, so 12.345 contributes 1234.
            return ((mmid == null) ? 0 : mmid.hashCode()) ^ size ^ (int)t ^ (int)(val * 100);
        }

        /**
         * A zero price with zero size is the same marker that handleTick treats as a request to
         * delete an entry.
         */
        public boolean isEmpty() {
            return (size == 0) && (val == 0.0);
        }

    }

    /**
     * QuoteEntry represents the quote for one instrument and provides it to all
     * registered QuoteListener.
     */
    public static class QuoteEntry {
        /**
         * Fixed for the lifetime of the entry, while market can change: handleHomemarketInfo
         * rewrites a "$" entry's market once the real home market is known.
         */
        public final String isin;

        public String market;

        /**
         * The "isin|market" string under which the entry sits in qelist. It is set by
         * addQuoteListener and rewritten by handleHomemarketInfo.
         */
        String key;

        /**
         * Each field holds the latest tick of its kind and stays null until the first one arrives.
         * handleTick replaces these objects instead of changing them, under the entry's monitor,
         * and the synchronized getters return 0 while a field is null.
         */
        protected HistTick last;
        protected HistTick bid;
        protected HistTick ask;
        protected HistTick open;
        protected HistTick pre;
        protected HistTick high;
        protected HistTick low;
        protected HistTick tradeLast;
        protected HistTick correction;

        /**
         * Becomes true with the first 'T' tick. Until then getTotal returns -1, and valuesComplete
         * or valuesValid with TICK_TOTAL returns false.
         */
        private boolean firstTotalWasHere = false;
        /**
         * Running volume. A 'T' tick overwrites it with the server's total, and each
         * non-indicative 'L' tick adds its size on top.
         */
        private long vol;

        /**
         * Filled from the subscription confirmation and null before that; getCurrencySpot treats
         * null as rate 1, so conversions do nothing until it arrives.
         */
        protected String currency;
        private String phase;
        /**
         * Set by handleUnsub when the server reports an error for the subscription; isFailed and
         * valuesComplete with TICK_ERROR depend on it being non-null.
         */
        protected String err;
        protected String symbol;
        protected String mspid;
        protected String name;
        /**
         * The instrument type as delivered in snapshot replies, ' ' if unknown.
         */
        protected char instrumentType = ' ';


        /**
         * Despite the name this divides by the rate of the entry's currency against the system
         * currency, which is only euros when systemCurrency is "EUR".
         */
        @Deprecated
        public double getLastInEuros() {
            return getLast() / getCurrencySpot(getCurrency());
        }

        @Deprecated
        public double getTradeLastInEuros() {
            return getTradeLast() / getCurrencySpot(getCurrency());
        }

        @Deprecated
        public double getPreInEuros() {
            return getPre() / getCurrencySpot(getCurrency());
        }

        /**
         * Divides the price by the stored rate for this entry's currency. For example, with a rate
         * of 1.1 a last price of 110 gives 100. The first call for a currency can block for up to
         * 20 seconds inside getCurrencySpot while the rate is requested.
         */
        public double getLastInSystemCurrency() {
            return getLast() / getCurrencySpot(getCurrency());
        }

        public double getTradeLastInSystemCurrency() {
            return getTradeLast() / getCurrencySpot(getCurrency());
        }

        public double getPreInSystemCurrency() {
            return getPre() / getCurrencySpot(getCurrency());
        }

        /**
         * @return the market of this entry
         */
        public String getMarket() {
            return market;
        }
        
        /**
         * The virtual homemarket entry chained to this real quote, if any.
         * (On the surface the virtual entry looks like the normal QE, but internally
         * it is the child of this one.)
         */
        protected QuoteEntry homeMarketChild;
        
        /**
         * The real quote, if this is a virtual homemarket entry.
         * (On the surface this looks like the normal QE, but internally it is the child/virtual homemarket)
         */
        protected QuoteEntry homeMarketParent;

        /**
         * Keyed by market maker id and changed only inside handleTick's synchronized block. The
         * sorted view is rebuilt lazily from this map.
         */
        public Map<String, BookEntry> bidbook = new HashMap<String, BookEntry>();
        /**
         * Cached sorted copy that getBidBook rebuilds only when bidbookchanged is set; it starts
         * as the immutable empty list.
         */
        private List<BookEntry> sortedbidbook = Collections.emptyList();
        private boolean bidbookchanged;
        public Map<String, BookEntry> askbook = new HashMap<String, BookEntry>();
        private List<BookEntry> sortedaskbook = Collections.emptyList();
        private boolean askbookchanged;

        /**
         * Records whether the server has been asked for level 2 data for this entry, so that
         * checkL2 sends a command only when the need changes.
         */
        private boolean level2;

        /**
         * Changed only while bflWrite is held by addQuoteListener and removeQuoteListener. Ticks
         * are delivered from listenersSnapshot instead, so delivery needs no lock.
         */
        protected List<QuoteListener> listeners = new ArrayList<QuoteListener>();

        /**
         * This is synchronized against handleTick, so the sorted copy is never built while the
         * book is being mutated. Callers that need a consistent view should read it from the
         * listener callback thread.
         */
        public synchronized List<BookEntry> getAskBook() {
            // Sorting happens here, on demand, instead of on every book tick. The same list object
            // is returned to every caller until the next change to the book, and then a new list
            // replaces it.
            if (askbookchanged) {
                sortedaskbook = new ArrayList<BookEntry>(askbook.values());
                Collections.sort(sortedaskbook, comp_ask);
                askbookchanged = false;
            }
            return sortedaskbook;
        }

        /**
         * After each change the snapshot array is rebuilt from the list, so a fireListener already
         * running keeps iterating its old array unaffected.
         */
        void addListener(QuoteListener ql) {
            listeners.add(ql);
            listenersSnapshot = listeners.toArray(qlTemplateInstance);
        }

        /**
         * Returns true only if every kind whose bit is set in which has arrived at least once;
         * bits not tested here are ignored and which = 0 yields true. For example, which =
         * TICK_BID | TICK_ASK (6) stays false until both a bid and an ask have been received.
         */
        public synchronized boolean valuesComplete(int which) {
            if (((which & QuoteListener.TICK_ASK) != 0) && (ask == null))
                return false;
            if (((which & QuoteListener.TICK_BID) != 0) && (bid == null))
                return false;
            if (((which & QuoteListener.TICK_LAST) != 0) && (last == null))
                return false;
            if (((which & QuoteListener.TICK_OPEN) != 0) && (open == null))
                return false;
            if (((which & QuoteListener.TICK_PRE) != 0) && (pre == null))
                return false;
            if (((which & QuoteListener.TICK_HIGH) != 0) && (high == null))
                return false;
            if (((which & QuoteListener.TICK_LOW) != 0) && (low == null))
                return false;
            if (((which & QuoteListener.TICK_TOTAL) != 0) && (!firstTotalWasHere))
                return false;
            if (((which & QuoteListener.TICK_ERROR) != 0) && (err == null))
                return false;
            if (((which & QuoteListener.TICK_TRADE_LAST) != 0) && (tradeLast == null))
                return false;
            if (((which & QuoteListener.TICK_CORRECTION) != 0) && (correction == null))
                return false;
            return true;
        }

        /**
         * Stricter than valuesComplete: each requested price must also carry a time of at least
         * timeAfter in milliseconds and a nonzero value. For example, a bid stamped 5000 fails for
         * timeAfter 6000. For TICK_TRADE_LAST only the time is tested, and TICK_CORRECTION is not
         * tested at all.
         */
        public synchronized boolean valuesValid(int which, long timeAfter) {
            if (((which & QuoteListener.TICK_ASK) != 0) && ((ask == null) || (ask.getTimeInMillis() < timeAfter) || (ask.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_BID) != 0) && ((bid == null) || (bid.getTimeInMillis() < timeAfter) || (bid.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_LAST) != 0) && ((last == null) || (last.getTimeInMillis() < timeAfter) || (last.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_OPEN) != 0) && ((open == null) || (open.getTimeInMillis() < timeAfter) || (open.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_PRE) != 0) && ((pre == null) || (pre.getTimeInMillis() < timeAfter) || (pre.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_HIGH) != 0) && ((high == null) || (high.getTimeInMillis() < timeAfter) || (high.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_LOW) != 0) && ((low == null) || (low.getTimeInMillis() < timeAfter) || (low.val == 0.0)))
                return false;
            if (((which & QuoteListener.TICK_TOTAL) != 0) && (!firstTotalWasHere))
                return false;
            if (((which & QuoteListener.TICK_ERROR) != 0) && (err == null))
                return false;
            if (((which & QuoteListener.TICK_TRADE_LAST) != 0) && ((tradeLast == null) || (tradeLast.getTimeInMillis() < timeAfter)))
                return false;
            return true;
        }

        /**
         * Bits are tested in a fixed order and the first match wins, so a mask naming several
         * kinds returns one tick. For example, TICK_BID | TICK_LAST (3) returns the bid. A mask
         * with no listed bit returns null.
         */
        public synchronized HistTick getHistTick(int what) {
            if ((what & QuoteListener.TICK_ASK) != 0)
                return ask;
            if ((what & QuoteListener.TICK_BID) != 0)
                return bid;
            if ((what & QuoteListener.TICK_LAST) != 0)
                return last;
            if ((what & QuoteListener.TICK_OPEN) != 0)
                return open;
            if ((what & QuoteListener.TICK_PRE) != 0)
                return pre;
            if ((what & QuoteListener.TICK_HIGH) != 0)
                return high;
            if ((what & QuoteListener.TICK_LOW) != 0)
                return low;
            if ((what & QuoteListener.TICK_TRADE_LAST) != 0)
                return tradeLast;
            if ((what & QuoteListener.TICK_CORRECTION) != 0)
                return correction;
            return null;
        }

        /**
         * Like the other price getters, this returns 0.0 when no tick of the kind has arrived, so
         * callers cannot tell a missing value from a zero price.
         */
        public synchronized double getBid() {
            if (bid == null)
                return 0.0;
            return bid.val;
        }

        public synchronized double getAsk() {
            if (ask == null)
                return 0.0;
            return ask.val;
        }

        public synchronized double getHigh() {
            if (high == null)
                return 0.0;
            return high.val;
        }

        public synchronized double getLow() {
            if (low == null)
                return 0.0;
            return low.val;
        }

        public synchronized double getLast() {
            if (last == null)
                return 0.0;
            return last.val;
        }

        public synchronized double getTradeLast() {
            if (tradeLast == null)
                return 0.0;
            return tradeLast.val;
        }

        public synchronized double getPre() {
            if (pre == null)
                return 0.0;
            return pre.val;
        }

        public synchronized double getOpen() {
            if (open == null)
                return 0.0;
            return open.val;
        }

        public String getCurrency() {
            return currency;
        }

        /**
         * Sizes and times read 0 while the matching tick is still null.
         */
        public synchronized int getAsksize() {
            if (ask == null)
                return 0;
            return ask.size;
        }

        public synchronized long getAsktime() {
            if (ask == null)
                return 0;
            return ask.getTimeInMillis();
        }

        public synchronized int getBidsize() {
            if (bid == null)
                return 0;
            return bid.size;
        }

        public synchronized long getBidtime() {
            if (bid == null)
                return 0;
            return bid.getTimeInMillis();
        }

        public synchronized int getLastsize() {
            if (last == null)
                return 0;
            return last.size;
        }

        public synchronized long getLasttime() {
            if (last == null)
                return 0;
            return last.getTimeInMillis();
        }

        public synchronized long getTradeLasttime() {
            if (tradeLast == null)
                return 0;
            return tradeLast.getTimeInMillis();
        }

        public synchronized int getTradeLastsize() {
            if (tradeLast == null)
                return 0;
            return tradeLast.size;
        }

        /**
         * Null both when no last tick has arrived and when the last tick carried no flags.
         */
        public synchronized String getLastFlags() {
            return (last != null) ? last.flags : null;
        }

        /**
         * Holds the text of the most recent 'P' tick and stays null until one arrives.
         */
        public String getPhase() {
            return phase;
        }

        public synchronized long getVol() {
            return vol;
        }

        /**
         * Returns -1 until the first total tick. After that it returns vol, which includes trades
         * counted since that total, whereas getVol returns vol in every case.
         */
        public synchronized long getTotal() {
            return (firstTotalWasHere) ? vol : -1;
        }

        /**
         * Highest price first with zero-priced entries last, through comp_bid; the caching works
         * as in getAskBook.
         */
        public synchronized List<BookEntry> getBidBook() {
            if (bidbookchanged) {
                sortedbidbook = new ArrayList<BookEntry>(bidbook.values());
                Collections.sort(sortedbidbook, comp_bid);
                bidbookchanged = false;
            }
            return sortedbidbook;
        }

        public boolean isFailed() {
            return (err != null);
        }

        public String getFailure() {
            return err;
        }

        /**
         * These protected accessors hand out the tick objects directly without taking the entry's
         * monitor.
         */
        protected HistTick getHistOpen() {
            return open;
        }

        protected HistTick getHistPre() {
            return pre;
        }

        protected HistTick getHistHigh() {
            return high;
        }

        protected HistTick getHistLow() {
            return low;
        }

        protected HistTick getHistAsk() {
            return ask;
        }

        protected HistTick getHistBid() {
            return bid;
        }

        protected HistTick getHistLast() {
            return last;
        }

        protected HistTick getHistTradeLast() {
            return tradeLast;
        }

        protected HistTick getHistCorrection() {
            return correction;
        }

        /**
         * Any L2QuoteListener among the current listeners means level 2 data is needed. Only a
         * change of that need reaches the server: with isin "X1" and market "M", gaining the first
         * such listener sends "2X1|M", and losing the last one sends "1X1|M". It uses instance.wh,
         * so init must have run.
         */
        void checkL2() {
            QuoteListener[] qls = listenersSnapshot;
            for (int c = 0; c < qls.length; c++) {
                if (!(qls[c] instanceof L2QuoteListener))
                    continue;
                if (!level2) {
                    level2 = true;
                    instance.wh.send('2' + isin + '|' + market);
                }
                return;
            }
            if (level2) {
                level2 = false;
                instance.wh.send('1' + isin + '|' + market);
            }
        }

        /**
         * Shared by all entries; a comparator holds only its fixed direction, so sharing has no
         * effect on results.
         */
        private static final BEComp comp_bid = new BEComp(false);
        private static final BEComp comp_ask = new BEComp(true);

        /**
         * A zero-length array of the right type for toArray, which then allocates a correctly
         * sized QuoteListener array.
         */
        protected static final QuoteListener[] qlTemplateInstance = new QuoteListener[0];
        /**
         * Volatile so that the reader thread and the L2 sender thread see the newest array
         * published by addListener or removeQuoteListener without taking a lock.
         */
        protected volatile QuoteListener[] listenersSnapshot = new QuoteListener[0];

        protected QuoteListener[] getListenerSnapshot() {
            return listenersSnapshot;
        }

        /**
         * Calls each listener on the calling thread with no lock held, so listeners may call the
         * synchronized getters. An exception from one listener stops delivery to the rest and
         * propagates: doIt logs it per line, and the L2 sender discards it.
         */
        protected void fireListener(int what) {
            QuoteListener[] qls = listenersSnapshot;
            for (QuoteListener ql : qls) {
                ql.quoteChanged(this, what);
            }
        }

        /**
         * Set to true when the server reports the level 1 or level 2 feed as complete; nothing in
         * this class sets them back to false.
         */
        private boolean l1complete;

        private boolean l2complete;

        /**
         * A last price whose flags start with "AUCT" is treated as indicative; null flags count as
         * not indicative.
         */
        private static final boolean isIndicativeLast(String flags) {
            return ((flags == null) ? false : flags.startsWith("AUCT"));
        }

        /**
         * Expects a feed type character followed by a status. Only status "C" with feed '1' or '2'
         * has an effect, and anything else is ignored. An empty feed type token makes charAt
         * throw, which the per-line handler in doIt logs.
         */
        void handleFeedInfo(CmdTokenizer cmd) {
            char feedType = cmd.nextToken().charAt(0);
            String what = cmd.nextToken();
            if ("C".equals(what)) {
                switch (feedType) {
                    case '1':
                        l1complete = true;
                        fireListener(QuoteListener.TICK_L1COMPLETE);
                        break;
                    case '2':
                        l2complete = true;
                        fireListener(QuoteListener.TICK_L2COMPLETE);
                        break;
                }
            }
        }

        /**
         * Reads the fields in order: timestamp, type, then value, size and flags. A missing value
         * or size defaults to 0. Phase ticks carry only a text and are handled before the lock, so
         * they fire TICK_PHASE at once.
         */
        public void handleTick(CmdTokenizer cmd) {
            long ts = cmd.nextTokenAsLong();
            String typ = cmd.nextToken();
            char typChar = typ.charAt(0);
            if ('P' == typChar) {
                phase = cmd.nextToken();
                fireListener(QuoteListener.TICK_PHASE);
                return;
            }
            double val = cmd.nextTokenAsDouble(0d);
            int size = cmd.nextTokenAsInt(0);
            String flags = cmd.nextToken();
            // The value -1 means nothing to report, for example a repeated total or the removal of
            // a book entry that did not exist.
            int listenerToFire = -1;
            TickDate td = new TickDate(ts);
            // The fields change under the entry's monitor so that the synchronized getters never
            // see a half-applied tick. Listeners are fired only after the block ends, so no
            // listener code runs while the monitor is held.
            synchronized (this) {
                switch (typChar) {
                    // An auction-flagged last becomes an indicative last price that neither adds
                    // to vol nor replaces tradeLast. Otherwise the size adds to vol, and only a
                    // nonzero size counts as a trade. For example, with vol 100 after a total, a
                    // 50-lot last sets vol to 150 and fires 1 | 2048 | 256 = 2305.
                    case 'L':
                        listenerToFire = QuoteListener.TICK_LAST;
                        if (isIndicativeLast(flags)) {
                            last = new HistTick(HistTick.Type.IND, td, val, size, flags);
                            listenerToFire |= QuoteListener.TICK_INDICATIVE_LAST;
                        } else {
                            last = new HistTick(HistTick.Type.LAST, td, val, size, flags);
                            vol += size;
                            if (size != 0) {
                                listenerToFire |= QuoteListener.TICK_TRADE_LAST;
                                tradeLast = last;
                                if (firstTotalWasHere)
                                    listenerToFire |= QuoteListener.TICK_TOTAL;
                            }
                        }
                        break;
                    // An 'N' tick is always indicative, whatever its flags, and never touches vol
                    // or tradeLast.
                    case 'N':
                        last = new HistTick(HistTick.Type.IND, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_LAST | QuoteListener.TICK_INDICATIVE_LAST;
                        break;
                    case 'B':
                        bid = new HistTick(HistTick.Type.BID, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_BID;
                        break;
                    case 'A':
                        ask = new HistTick(HistTick.Type.ASK, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_ASK;
                        break;
                    case 'I':
                        open = new HistTick(HistTick.Type.OPEN, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_OPEN;
                        break;
                    case 'C':
                        pre = new HistTick(HistTick.Type.PRE, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_PRE;
                        break;
                    case 'H':
                        high = new HistTick(HistTick.Type.HIGH, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_HIGH;
                        break;
                    case 'M':
                        low = new HistTick(HistTick.Type.LOW, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_LOW;
                        break;
                    // A total replaces vol. After the first total, a repeat of the same value
                    // changes nothing and fires no event: with vol 150, a total of 150 is ignored,
                    // while a total of 200 sets vol to 200 and fires TICK_TOTAL.
                    case 'T':
                        if (firstTotalWasHere && (vol == size))
                            break;
                        vol = size;
                        listenerToFire = QuoteListener.TICK_TOTAL;
                        firstTotalWasHere = true;
                        break;
                    // A correction is kept in its own field as a LAST-type tick; last, tradeLast
                    // and vol stay as they were.
                    case 'X':
                        correction = new HistTick(HistTick.Type.LAST, td, val, size, flags);
                        listenerToFire = QuoteListener.TICK_CORRECTION;
                        break;
                    // The text after the type letter is the market maker id; 'V' updates the bid
                    // book and 'S' the ask book. A zero price with zero size deletes: "VMM1"
                    // deletes the entry for "MM1", and a bare "V" clears the whole bid side. Any
                    // other value stores or replaces the entry for that id.
                    case 'S':
                    case 'V': {
                        String mmid = typ.substring(1);
                        if (typ.charAt(0) == 'V') {
                            if ((val == 0.0) && (size == 0)) {
                                if (mmid.length() == 0) {
                                    // Clearing an already empty book reports no change, so no
                                    // event is produced.
                                    bidbookchanged = bidbook.size() > 0;
                                    bidbook.clear();
                                } else {
                                    bidbookchanged = bidbook.remove(mmid) != null;
                                }
                            } else {
                                BookEntry be = new BookEntry(mmid, val, size, ts,
                                                             flags);
                                bidbook.put(mmid, be);
                                bidbookchanged = true;
                            }
                            // When rate limiting is on, the event is queued on the L2 sender and
                            // merged with other changes; otherwise it is fired directly after the
                            // lock is released.
                            if (bidbookchanged) {
                                if (l2sender != null)
                                    l2sender.queueUpdate(this, L2QuoteListener.TICK_BIDBOOK);
                                else
                                    listenerToFire = L2QuoteListener.TICK_BIDBOOK;
                            }
                        } else {
                            if ((val == 0.0) && (size == 0)) {
                                if (mmid.length() == 0) {
                                    askbookchanged = askbook.size() > 0;
                                    askbook.clear();
                                } else {
                                    askbookchanged = askbook.remove(mmid) != null;
                                }
                            } else {
                                BookEntry be = new BookEntry(mmid, val, size, ts,
                                                             flags);
                                askbook.put(mmid, be);
                                askbookchanged = true;
                            }
                            if (askbookchanged) {
                                if (l2sender != null)
                                    l2sender.queueUpdate(this, L2QuoteListener.TICK_ASKBOOK);
                                else
                                    listenerToFire = L2QuoteListener.TICK_ASKBOOK;
                            }
                        }
                        break;
                    }
                }
            }
            if (listenerToFire != -1)
                fireListener(listenerToFire);
        }

        /**
         * Creating an entry does not subscribe it; addQuoteListener first stores it in qelist and
         * then calls subscribe.
         */
        public QuoteEntry(String isin, String market) {
            this.isin = isin;
            this.market = market;
        }

        /**
         * Resets level2 before calling checkL2, so that on resubscribe after a reconnect the level
         * 2 request goes out again whenever an L2 listener is present.
         */
        void subscribe() {
            instance.wh.send('+' + isin + '|' + market);
            level2 = false;
            checkL2();
        }

        void unsubscribe() {
            instance.wh.send('-' + isin + '|' + market);
        }

        @Override
        public String toString() {
            return "[QE:" + isin + "." + market + "/" + homeMarketParent + "/" + homeMarketChild + "]";
        }

        /**
         * @return the mspid
         */
        public String getMspid() {
            return mspid;
        }

        /**
         * @return the symbol
         */
        public String getSymbol() {
            return symbol;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the l1complete
         */
        public boolean isL1complete() {
            return l1complete;
        }

        /**
         * @return the l2complete
         */
        public boolean isL2complete() {
            return l2complete;
        }

    }

    /**
     * The currency into which the *InSystemCurrency getters and reference quotes convert prices.
     * It is read from a system property with "EUR" as the default.
     */
    private static String systemCurrency = System.getProperty("tbmx.quoteconnector.systemCurrency", "EUR");

    /**
     * Rejected once init has created the instance, because requestCurrency and resubscribe build
     * their rate subscriptions with this value as the base.
     */
    public static void setSystemCurrency(String ccy) {
        if (instance != null)
            throw new RuntimeException("Can't set systemCurrency after init()");
        systemCurrency = ccy;
    }

    public static String getSystemCurrency() {
        return systemCurrency;
    }

    /**
     * Guards qelist and hmcache. Writers that change entries take the write lock, while tick
     * routing takes the read lock only for the map lookup and releases it before the tick is
     * handled.
     */
    private static final ReadWriteLock bfl = new ReentrantReadWriteLock();

    private static final Lock bflRead = bfl.readLock();

    private static final Lock bflWrite = bfl.writeLock();

    /**
     * One entry per "isin|market" key; the market "$" marks a virtual home market entry that waits
     * for its real market.
     */
    private final static Map<String, QuoteEntry> qelist = new HashMap<String, QuoteEntry>();

    /**
     * Maps an ISIN to its home market as reported on '$' lines, so that later "$" requests resolve
     * straight to the real market.
     */
    private static final Map<String, String> hmcache = new HashMap<String, String>();

    /**
     * Maps "symbol.market" to the ISIN from the reply, or to "-" when there is none. Its monitor
     * also carries the wait and notify traffic between lookups and replies.
     */
    private static final Map<String, String> symbolLookupMap = new HashMap<String, String>();

    /**
     * Snapshot requests still waiting for a reply, kept so that resubscribe can send them again
     * after a reconnect.
     */
    private static final List<QSReq> qsreqList = new ArrayList<QSReq>();

    /**
     * Counter placed in each lookup command; handleSymbolLookupReply skips it and matches replies
     * by symbol and market instead.
     */
    private static int sid;

    /**
     * Blocks with no time limit until a reply for the symbol and market is cached. The request is
     * sent once per write handler, and doIt notifies this monitor after a reconnect, so a waiting
     * lookup sends again on the new connection. A reply of "-" returns null; the identity test
     * works because replies are interned and the literal "-" is interned too. Interrupts are
     * ignored.
     */
    public static String getISINforSymbol(String symbol, String market) {
        String key = symbol + "." + market;
        synchronized (symbolLookupMap) {
            WriteHandler prevwh = null;
            while (true) {
                String res = symbolLookupMap.get(key);
                if (res != null)
                    return (res == "-") ? null : res;
                if (instance.wh != prevwh) {
                    prevwh = instance.wh;
                    prevwh.send("Y" + (sid++) + "|" + symbol + "|" + market);
                }
                try {
                    symbolLookupMap.wait();
                } catch (InterruptedException e) {
                    continue;
                }
            }
        }
    }

    /**
     * A pending snapshot, matched to its reply by ISIN and market; reply and done are written
     * under the object's own monitor.
     */
    private static class QSReq {
        String isin;
        String market;
        QuoteSnapshot reply;
        boolean done;

        public QSReq(String isin, String market) {
            super();
            this.isin = isin;
            this.market = market;
        }

        public void send() {
            instance.wh.send("A" + isin + "|" + market);
        }
    }

    /**
     * The request goes into qsreqList before it is sent, so a quick reply always finds it and a
     * reconnect sends it again. The wait has no time limit. An interrupt ends the wait and returns
     * whatever reply holds, null if nothing came, while the request stays in the list. Concurrent
     * requests for the same instrument are all answered by one reply.
     */
    public static QuoteSnapshot getQuoteSnapshot(String isin, String market) {
        QSReq qsr = new QSReq(isin, market);
        synchronized (qsreqList) {
            qsreqList.add(qsr);
        }
        qsr.send();
        synchronized (qsr) {
            while (!qsr.done)
                try {
                    qsr.wait();
                } catch (InterruptedException ie) {
                    break;
                }
        }
        return qsr.reply;
    }

    /**
     * Counts virtual "$" entries as well as real subscriptions.
     */
    public static int getNumberOfSubscribedQuotes() {
        return qelist.size();
    }

    private static class SimpleQuoteEntryFactory implements QuoteEntryFactory {
        protected SimpleQuoteEntryFactory() {}
        public QuoteEntry createQuoteEntry(String isin, String market) {
            return new QuoteEntry(isin, market);
        }
    }

    /**
     * Used only when addQuoteListener creates a new entry, so replacing the factory leaves
     * existing entries as they are.
     */
    private static QuoteEntryFactory quoteEntryFactory = new SimpleQuoteEntryFactory();

    public static interface QuoteEntryFactory {
        QuoteEntry createQuoteEntry(String isin, String market);
    }

    /**
     * Sets the QuoteEntryFactory to use when creating new QuoteEntries.
     * QuoteEntries are the central objects where quote data
     * is accessed from. QuoteConnector by default uses a simple
     * implementation directly using the fields of the QuoteConnector implementation.
     *
     * @param quoteEntryFactory to use
     */
    public static void setQuoteEntryFactory(QuoteEntryFactory quoteEntryFactory) {
        QuoteConnector.quoteEntryFactory = quoteEntryFactory;
    }

    /**
     * Adds a listener for quote changes.
     *
     * @param market (Market/Exchange)
     * @return the QuoteEntry for this subscription
     */
    public static QuoteEntry addQuoteListener(QuoteListener ql, String isin, String market) {
        // The lock is released in a finally block, so an exception from the factory or a
        // listener does not leave bflWrite held.
        bflWrite.lock();
        try {
            // When the home market is already cached, "$" is replaced by the real market.
            // Otherwise the entry is stored under "isin|$" until handleHomemarketInfo resolves it.
            if ("$".equals(market)) {
                String hm = hmcache.get(isin);
                if (hm != null)
                    market = hm;
            }
            // All listeners of one instrument and market share a single entry. An existing entry
            // just gains the listener and rechecks level 2, which sends the depth request if this
            // is its first L2 listener.
            String key = isin + '|' + market;
            QuoteEntry qe = qelist.get(key);
            if (qe != null) {
                qe.addListener(ql);
                qe.checkL2();
                return qe;
            }
            // The new entry goes into qelist before subscribe sends '+', so the server's
            // confirmation and first ticks find it. subscribe already calls checkL2, so the second
            // call sends nothing new.
            qe = quoteEntryFactory.createQuoteEntry(isin, market);
            qe.key = key;
            qe.addListener(ql);
            qelist.put(key, qe);
            qe.subscribe();
            qe.checkL2();
            return qe;
        } finally {
            bflWrite.unlock();
        }
    }

    /**
     * Only a real entry sends '-' to the server. A virtual child has no subscription of its own,
     * because its ticks arrive through its parent's handleTick.
     */
    private static void removeQuoteEntry(QuoteEntry qe) {
        qelist.remove(qe.isin + '|' + qe.market);
        if (qe.homeMarketParent == null)
            qe.unsubscribe();
    }

    /**
     * Runs under bflWrite. When the last listener leaves, the entry is dropped unless a virtual
     * child still depends on it. A virtual child also detaches from its parent, and the parent is
     * dropped too if it has no listeners of its own. If listeners remain, checkL2 may send '1' to
     * stop level 2 data.
     */
    public static void removeQuoteListener(QuoteListener ql, QuoteEntry qe) {
        bflWrite.lock();
        qe.listeners.remove(ql);
        qe.listenersSnapshot = qe.listeners.toArray(QuoteEntry.qlTemplateInstance);
        if (qe.listeners.size() == 0) {
            if (qe.homeMarketChild == null)
                removeQuoteEntry(qe);
            if (qe.homeMarketParent != null) {
                qe.homeMarketParent.homeMarketChild = null;
                if (qe.homeMarketParent.listeners.size() == 0)
                    removeQuoteEntry(qe.homeMarketParent);
            }
        } else
            qe.checkL2();
        bflWrite.unlock();
    }

    /**
     * Looks the entry up by the key exactly as given; unlike addQuoteListener, a "$" market is not
     * resolved through hmcache.
     */
    public static void removeQuoteListener(QuoteListener ql, String isin, String market) {
        String key = isin + '|' + market;
        bflWrite.lock();
        QuoteEntry qe = qelist.get(key);
        if (qe != null) {
            removeQuoteListener(ql, qe);
        }
        bflWrite.unlock();
    }

    /**
     * Sends "n+" each time a listener is added and needs an initialized instance. Adding the same
     * listener twice keeps one copy in the set.
     */
    public static void addNewsListener(NewsListener nl) {
        synchronized(newsListeners) {
            newsListeners.add(nl);
            if (newsListeners.size() != 0)
                instance.wh.send("n+");
        }
    }

    /**
     * Sends "n-" only when the last listener has been removed.
     */
    public static void removeNewsListener(NewsListener nl) {
        synchronized(newsListeners) {
            newsListeners.remove(nl);
            if (newsListeners.size() == 0)
                instance.wh.send("n-");
        }
    }

    /**
     * The reply arrives as a 'b' line and goes to every registered news listener, not only to the
     * caller.
     */
    public static void requestNewsBody(long id) {
        instance.wh.send("nb|" + id);
    }

    /**
     * Its monitor guards both changes to the set and the delivery loops in handleNews and
     * handleNewsBody.
     */
    private static Set<NewsListener> newsListeners = new HashSet<NewsListener>();

    /**
     * Set by init just after the reader thread starts. Static methods that dereference instance
     * throw NullPointerException if called before init.
     */
    static QuoteConnector instance = null;

    /**
     * When configured, every received line is written here before it is handled, with automatic
     * flushing.
     */
    private static PrintWriter rawLog;

    /**
     * Delay in milliseconds applied to order book events; the default of -1 turns rate limiting
     * off and handleTick fires book events directly.
     */
    static int l2RateLimit;

    static L2SenderThread l2sender;

    private static Logger logger;

    private static LoginHelper loginHelper;

    /**
     * Merges order book events per entry and delivers them on its own thread. setDaemon is never
     * called, so it inherits the daemon status of the thread that calls init.
     */
    static class L2SenderThread extends Thread {
        /**
         * The due time is fixed when the entry's first event is queued, and later events only add
         * their bits. For example, with a limit of 500 ms a bid change at 0 ms and an ask change
         * at 200 ms give one event at 500 ms with 512 | 1024 = 1536.
         */
        static class L2Update {
            QuoteEntry qe;
            long due;
            int what;

            public L2Update(QuoteEntry qe, int what) {
                this.qe = qe;
                due = System.currentTimeMillis() + l2RateLimit;
                this.what = what;
            }
        }
        /**
         * The insertion order of the LinkedHashMap makes the oldest pending entry come first; the
         * map is also the monitor shared with queueUpdate.
         */
        public LinkedHashMap<QuoteEntry,L2Update> q = new LinkedHashMap<QuoteEntry,L2Update>();

        /**
         * Waits while the queue is empty, then takes the oldest update and, if it is not yet due,
         * waits once for the remaining time. During that wait the monitor is released, so
         * queueUpdate can add bits to the same update before it is removed and fired. All
         * exceptions are swallowed, so a failing listener never stops the thread.
         */
        public void run() {
            while (true) {
                try {
                    L2Update lu;
                    synchronized(q) {
                        while (q.size() == 0)
                            q.wait(l2RateLimit);
                        Iterator<L2Update> iu = q.values().iterator();
                        lu = iu.next();
                        long now = System.currentTimeMillis();
                        if (now < lu.due)
                            q.wait(lu.due - now);
                        q.remove(lu.qe);
                    }
                    // Listeners are fired after releasing q, so queueUpdate calls from the
                    // reader thread do not block on them.
                    lu.qe.fireListener(lu.what);
                } catch (Exception e) {}
            }
        }

        /**
         * Called from handleTick while the entry's monitor is held; it takes the queue's monitor
         * only long enough to add or merge an update.
         */
        public void queueUpdate(QuoteEntry qe, int what) {
            synchronized(q) {
                L2Update lu = q.get(qe);
                if (lu == null) {
                    lu = new L2Update(qe, what);
                    q.put(qe, lu);
                } else
                    lu.what |= what;
            }
        }
    }

    /**
     * Initializes QuoteConnector.
     * A daemon thread is created wich connects to the quote server, handles all
     * incoming ticks and calls the handlers of the QuoteListener objects that
     * were added with addQuoteListener().
     */
    public static void init(Logger logger, LoginHelper loginHelper) {
        // A second call returns at once and ignores the new logger and login helper.
        if (instance != null)
            // Dont succeed twice
            return;
        QuoteConnector.logger = logger;
        QuoteConnector.loginHelper = loginHelper;
        // The raw log is optional; if the file cannot be opened, a warning is logged and startup
        // continues without it.
        String rawLogFile = System.getProperty("tbmx.quoteconnector.rawlog");
        if (rawLogFile != null) {
            try {
                rawLog = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(rawLogFile), Utility.UTF8), true);
            } catch (IOException e) {
                if (logger != null)
                    logger.log(Level.WARNING, "Unable to open raw log file", e);
                else
                    e.printStackTrace();
            }
        }
        l2RateLimit = Integer.getInteger("tbmx.quoteconnector.rateLimitL2", -1);
        if (l2RateLimit > 0) {
            l2sender = new L2SenderThread();
            l2sender.start();
        }
        // Registers SEGMENT_PROVIDER so that segment requests are sent as 'M' commands through
        // this connector.
        Segment.setSegmentProvider(SEGMENT_PROVIDER);
        // Constructing the instance runs the instance initializer that puts a USD entry into
        // currencyMap.
        QuoteConnector qc = new QuoteConnector();
        Thread t = new Thread(qc, "QuoteConnector");
        t.setDaemon(true);
        // The reader thread is a daemon, so it does not keep the JVM alive; instance is assigned
        // only after the thread has started.
        t.start();
        instance = qc;
    }

    /**
     * Passed with the start time to the login helper by createStandardLoginHelper.
     */
    private static final String APP_ID = "QuoteConnector";

    private static final String APP_VERSION = "16";

    /**
     * When true, doIt sends "D" and "C" right after login, provided the server protocol version is
     * above 8.
     */
    static boolean exchInfoRequired = false;

    /**
     * Called on the reader thread for every 'T' line before routing; a line it rejects is still
     * written to the record file.
     */
    private static QuoteFilter quoteFilter;

    public static void setExchInfoRequired(boolean doRequestOnStartup) {
        exchInfoRequired = doRequestOnStartup;
    }

    /**
     * Attaches a QuoteFilter to the QuoteConnector.
     * In some cases it might be necessary to discard incoming ticks (e.g. for
     * a known wrong last price at a specific exchange). For that reason a
     * QuoteFilter can be registered here, wich takes a look at all ticks
     * before they get to their QuoteEntry recipient.
     *
     * @param qf is the Filter that will be called for all incoming quote ticks.
     */
    public static void setQuoteFilter(QuoteFilter qf) {
        quoteFilter = qf;
    }

    /**
     * The rate starts at 1, so reads before any rate arrives yield no conversion. waitedOnce makes
     * only the first wait block.
     */
    private static class CurrencyEntry {
        double v = 1;
        boolean waitedOnce;

        protected CurrencyEntry() {}

        /**
         * Stores the rate, marks the entry as waited for, and wakes a thread blocked in
         * waitForData.
         */
        void set(double v) {
            synchronized(this) {
                this.v = v;
                waitedOnce = true;
                notify();
            }
        }

        /**
         * The first caller waits until set is called or 20 seconds pass. Every later call returns
         * at once, even if no rate ever arrived, and the rate then stays at 1.
         */
        void waitForData() {
            if (waitedOnce)
                return;
            synchronized(this) {
                try {
                    wait(20000);
                } catch (InterruptedException e) {}
                waitedOnce = true;
            }
        }
    }

    private static ConcurrentHashMap<String,CurrencyEntry> currencyMap = new ConcurrentHashMap<String,CurrencyEntry>();
    {
        // Runs when init constructs the instance. USD is therefore present with rate 1 without
        // requestCurrency sending "B+", and resubscribe sends the "B+" for it once a connection is
        // up.
        currencyMap.put("USD", new CurrencyEntry());
    }

    /**
     * Returns null for the system currency. putIfAbsent lets concurrent callers share one entry,
     * and only the caller that inserts it sends "B+|system|currency". A send made before
     * connecting is discarded, but resubscribe covers it.
     */
    public static CurrencyEntry requestCurrency(String currency) {
        if (systemCurrency.equals(currency))
            return null;
        CurrencyEntry ce = new CurrencyEntry();
        CurrencyEntry canonce = currencyMap.putIfAbsent(currency, ce);
        if (canonce != null)
            return canonce;
        instance.wh.send("B+|" + systemCurrency + "|" + currency);
        return ce;
    }

    /**
     * Returns 1 for null or the system currency, without a map lookup. For example, with system
     * currency EUR and a stored USD rate of 1.1 it returns 1.1, so 110 USD divides to 100. The
     * first call for a currency can block for up to 20 seconds.
     */
    public static double getCurrencySpot(String currency) {
        if (systemCurrency.equals(currency) || (currency == null))
            return 1;
        CurrencyEntry ce = currencyMap.get(currency);
        if (ce == null)
            ce = requestCurrency(currency);
        ce.waitForData();
        return ce.v;
    }

    /**
     * referenceQuoteMap holds requests still in flight, one job shared by all callers for a key;
     * referenceQuoteCache holds answered jobs with the time they were stored.
     */
    private static ConcurrentHashMap<String,RefQJob> referenceQuoteMap = new ConcurrentHashMap<String,RefQJob>();
    private static ConcurrentHashMap<String,RefQJob> referenceQuoteCache = new ConcurrentHashMap<String,RefQJob>();

    /**
     * A value of 0 means no answer yet, and a negative value means the server reported no price,
     * which getReferenceQuote turns into 0. ts is set when the job enters the cache.
     */
    private static class RefQJob {
        public long ts;

        public double value = 0;

        protected RefQJob() {}
    }

    /**
     * Running totals in nanoseconds: refQuoteSyncTime for acquiring the read lock and
     * refQuoteWaitTime for waiting on server replies. They only ever grow.
     */
    public static final AtomicLong refQuoteSyncTime = new AtomicLong();

    public static final AtomicLong refQuoteWaitTime = new AtomicLong();

    private static int refQuoteDefaultWait;

    private static long refQuoteMaxAge;

    private static boolean refDisableLocal;

    /**
     * Re-reads the three settings from system properties and may be called at any time; the
     * defaults are 1000 ms wait, 30000 ms maximum age and local lookup enabled.
     */
    public static void updateRefQuoteProperties(Logger logger) {
        refQuoteDefaultWait = Integer.getInteger("tbmx.quoteconnector.refquote.defaultwait", 1000);
        refQuoteMaxAge = Long.getLong("tbmx.quoteconnector.refquote.maxage", 30000);
        refDisableLocal = Boolean.getBoolean("tbmx.quoteconnector.refquote.disableLocal");
        if (logger != null) {
            logger.info("RefQuote: defaultwait now " + refQuoteDefaultWait + ", maxage now " + refQuoteMaxAge + ", disableLocal now " + refDisableLocal);
        }
    }

    static {
        // Runs at class load with no logger, so the defaults apply before anyone calls the method.
        updateRefQuoteProperties(null);
    }

    public static double getReferenceQuote(String isin, String market) {
        return getReferenceQuote(isin, market, refQuoteDefaultWait, false);
    }

    public static double getReferenceQuote(String isin, String market, long maxwait) {
        return getReferenceQuote(isin, market, maxwait, false);
    }

    /**
     * Puts a value into the cache stamped with the current time; it is then returned without
     * contacting the server for refQuoteMaxAge milliseconds.
     */
    public static void testSeedReferenceQuote(String isin, String market, double value) {
        String key = isin + '|' + market;
        RefQJob rqj = new RefQJob();
        rqj.value = value;
        rqj.ts = System.currentTimeMillis();
        referenceQuoteCache.put(key, rqj);
    }

    /**
     * Retrieves a reference quote, from a local QuoteEntry if available,
     * otherwise from the QuoteServer.
     *
     * @return the reference quote price
     */
    public static double getReferenceQuote(String isin, String market, long maxwait, boolean noCache) {
        // Tries three sources in order: a fresh cached answer, a locally subscribed entry, and
        // then a request to the server.
        String key = isin + '|' + market;

        boolean wasHomemarket = false;
        if (!noCache) {
            RefQJob rqj = referenceQuoteCache.get(key);
            // Fresh means younger than refQuoteMaxAge. With 30000 ms, a value cached at time t is
            // returned at t + 29999 but not at t + 30000.
            if ((rqj != null) && (System.currentTimeMillis() - rqj.ts < refQuoteMaxAge)) {
                return rqj.value;
            }
        }
        if (!refDisableLocal) {
            long start = System.nanoTime();
            bflRead.lock();
            long end = System.nanoTime();
            refQuoteSyncTime.addAndGet(end - start);
            // Resolving "$" also rewrites the key, so the server request and the cache use the
            // real market; wasHomemarket makes the answer be cached under "isin|$" as well.
            if ("$".equals(market)) {
                String hm = hmcache.get(isin);
                if (hm != null) {
                    market = hm;
                    key = isin + '|' + market;
                    wasHomemarket = true;
                }
            }

            QuoteEntry qe = qelist.get(key);
            bflRead.unlock();
            if (qe != null) {
                double b = qe.getBid();
                double a = qe.getAsk();
                // The midpoint is used only when both bid and ask are present and the ask is below
                // the bid plus 1000. For example, bid 99 and ask 101 give 100 divided by the
                // currency rate. Otherwise the trade last price and then the previous close are
                // tried, each already converted.
                if ((b != 0.0) && (a != 0.0) && ((a < b + 1000.0))) {
                    return (b + a) / 2 / getCurrencySpot(qe.getCurrency());
                }
                double l = qe.getTradeLastInSystemCurrency();
                if (l != 0)
                    return l;
                double p = qe.getPreInSystemCurrency();
                if (p != 0)
                    return p;
            }
        }
        // putIfAbsent makes only the first concurrent caller send "L" followed by "isin|market";
        // the others wait on the same job.
        RefQJob rqj = new RefQJob();
        RefQJob canonrqj = referenceQuoteMap.putIfAbsent(key, rqj);
        if (canonrqj == null)
            instance.wh.send("L" + key);
        else
            rqj = canonrqj;
        try {
            long start = System.nanoTime();
            // The check of value and the wait sit under the same monitor that
            // handleReferenceQuoteReply uses to set the value, so a reply arriving first is not
            // missed. A maxwait of 0 makes Object.wait block with no time limit.
            synchronized(rqj) {
                if (rqj.value == 0.0)
                    rqj.wait(maxwait);
            }
            long end = System.nanoTime();
            refQuoteWaitTime.addAndGet(end - start);
        } catch (InterruptedException e) {
            /* Nothing? */
        }
        // The in-flight entry is removed whether or not an answer came, so a reply that arrives
        // later finds no job and is dropped.
        referenceQuoteMap.remove(key);
        // A "no price" answer (-1) is cached as 0 and returned as 0 until it expires. With no
        // answer, the cached value is returned even if it is older than refQuoteMaxAge; with
        // noCache set, the unanswered job's 0 is returned.
        if (rqj.value != 0.0) {
            if (rqj.value < 0.0)
                rqj.value = 0.0;
            rqj.ts = System.currentTimeMillis();
            referenceQuoteCache.put(key, rqj);
            if (wasHomemarket)
                referenceQuoteCache.put(isin + "|$", rqj);
        } else
            if (!noCache) {
                rqj = referenceQuoteCache.get(key);
                if (rqj == null)
                    return 0.0;
            }
        return rqj.value;
    }

    /**
     * Discards everything sent. It stands in while no connection exists, so callers can always
     * send, and resubscribe replays state after a reconnect.
     */
    private static class NullWriteHandler implements WriteHandler {
        protected NullWriteHandler() {};
        public void send(String txt) {
        }

        public void die() {

        }
    }

    static final NullWriteHandler nullWriteHandler = new NullWriteHandler();

    /**
     * A thread that writes queued commands to the socket, so callers never block on network
     * writes.
     */
    private class RealWriteHandler extends Thread implements WriteHandler {
        private PrintWriter pw;

        private final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<String>();

        public void run() {
            try {
                while (true) {
                    // When nothing has been queued for 30 seconds, "E1" is written instead, so the
                    // server sees traffic at least that often.
                    String l = q.poll(30, TimeUnit.SECONDS);
                    if (l == null)
                        l = "E1";

                    // After die clears pw the thread exits here, or through the catch block when
                    // the interrupt breaks poll. PrintWriter does not throw on write errors, so a
                    // broken socket is noticed by the reader loop in doIt, not here.
                    if (pw == null) // Killed
                        return;
                    pw.println(l);
                }
            } catch (Exception e) {
                if (logger != null)
                    logger.log(Level.WARNING, "Error", e);
                else
                    e.printStackTrace();
                try {
                    pw.close();
                } catch (Exception e2) {}
            }
        }

        public RealWriteHandler(PrintWriter pw) {
            super("QuoteConnector-WriteHandler");
            this .pw = pw;
        }

        /**
         * Commands sent after die are dropped. The queue is unbounded, so put does not block.
         */
        public void send(String txt) {
            if (pw == null)
                return;
            try {
                q.put(txt);
            } catch (InterruptedException e) {}
        }

        /**
         * Clearing pw stops further sends, and the interrupt wakes the thread from poll so it
         * ends.
         */
        public void die() {
            pw = null;
            interrupt();
        }
    }

    /**
     * Replaced by doIt after login and set back to nullWriteHandler by run after a failure; static
     * code reaches it through instance.wh.
     */
    protected WriteHandler wh = nullWriteHandler;

    /**
     * Called by doIt on each new connection after the writer thread has started. It replays
     * currency rates, news, every entry in qelist (virtual "$" entries included), pending
     * snapshots, pending history requests and segments, in that order.
     */
    private void resubscribe() {
        // Currency subscriptions use the systemCurrency base here, as requestCurrency does.
        for (String cur : currencyMap.keySet())
            wh.send("B+|" + systemCurrency + "|" + cur);
        synchronized(newsListeners) {
            if (newsListeners.size() != 0)
                wh.send("n+");
        }
        bflRead.lock();
        // subscribe also resets level2, so level 2 requests are sent again as well.
        for (QuoteEntry qe : qelist.values())
            qe.subscribe();
        bflRead.unlock();

        synchronized(qsreqList) {
            for (QSReq r : qsreqList)
                r.send();
        }

        // History requests already in flight are sent again first; the queue of unsent ones is
        // then drained only up to maxPendingReuests in flight.
        synchronized(historyRecipientMap) {
            // Re-send all pending history requests
            Iterator<HistoryRequestHolder<?>> it = historyRecipientMap.values().iterator();
            while (it.hasNext()) {
                HistoryRequestHolder<?> work = it.next();
                wh.send(work.request);
            }

            // Now send unsent requests up to maxPendingReuests
            while ((unsentRequests.size() > 0) &&
                (historyRecipientMap.size() < maxPendingReuests)) {
                HistoryRequestHolder<?> sendingholder = unsentRequests.remove(0);
                historyRecipientMap.put(sendingholder.getRequestID(),
                    sendingholder);
                wh.send(sendingholder.request);
                if (logger != null && logger.isLoggable(Level.INFO))
                    logger.info("Sent waiting History Request " +
                        sendingholder.getRequestID() +
                        ", during Reconnect, still " +
                        unsentRequests.size() + " unsent.");
            }
        }

        Segment.resubscribe();
    }

    /**
     * The tokens are the base currency, which is skipped, the target currency and the rate. A rate
     * for a currency nobody asked for still creates an entry, so a later getCurrencySpot finds it
     * ready and does not wait.
     */
    private static void handleCurrencyTick(CmdTokenizer cmd) {
        // Skip Base
        cmd.nextToken();

        String dest = cmd.nextToken();
        double val = cmd.nextTokenAsDouble();

        CurrencyEntry ce = currencyMap.get(dest);
        if (ce == null) {
            ce = new CurrencyEntry();
            CurrencyEntry canonce = currencyMap.putIfAbsent(dest, ce);
            if (canonce != null)
                ce = canonce;
        }
        ce.set(val);
    }

    /**
     * The lock covers only the map lookup, and the tick is parsed outside it. Ticks for keys no
     * longer in qelist are dropped. After setScanIndex(2) the same tick is handed through the
     * virtual child's own handleTick.
     */
    private static void handleTick(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        String key = isin + '|' + market;
        bflRead.lock();
        QuoteEntry qe = qelist.get(key);
        bflRead.unlock();
        if (qe == null)
            return;
        qe.handleTick(cmd);
        if (qe.homeMarketChild != null) {
            cmd.setScanIndex(2);
            qe.homeMarketChild.handleTick(cmd);
        }
    }

    /**
     * The tokens are ISIN, market and price, and "-" is stored as -1 to mean no price. notifyAll
     * wakes every caller waiting on the shared job.
     */
    private static void handleReferenceQuoteReply(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        String valtxt = cmd.nextToken();
        double val;

        if (valtxt.equals("-")) // What - no price?
            val = -1;
        else {
            val = Double.parseDouble(valtxt);
            // TODO: Should know currency here!
            val /= getCurrencySpot("EUR");
        }
        RefQJob rqj = referenceQuoteMap.get(isin + '|' + market);
        if (rqj == null)
            // Entry was timed out
            return;
        synchronized(rqj) {
            rqj.value = val;
            rqj.notifyAll();
        }
    }

    /**
     * Records the home market and settles any "isin|$" entry under bflWrite, with an unlock on
     * every return path. If no "isin|M" entry exists, the virtual one is renamed to market M. If
     * one does exist, the virtual entry leaves qelist and becomes the real entry's child,
     * receiving its ticks and a copy of its descriptive fields.
     */
    private static void handleHomemarketInfo(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        bflWrite.lock();
        hmcache.put(isin, market);
        String hmkey = isin + "|$";
        QuoteEntry qe_hm = qelist.get(hmkey);
        if (qe_hm == null) {
            //No old virtual HM Entry- easy!
            bflWrite.unlock();
            return;
        }
        qelist.remove(hmkey);
        // Do we have a real QE for the HM entry?
        String key = isin + '|' + market;
        QuoteEntry qe_real = qelist.get(key);
        if (qe_real == null) {
            // No REAL HM Entry - just fix up the virtual one
            qe_hm.market = market;
            qe_hm.key = key;
            qelist.put(key, qe_hm);
            bflWrite.unlock();
            return;
        }
        // We have a real homemarket entry, chain together with the virtual one
        qe_hm.homeMarketParent = qe_real;
        qe_real.homeMarketChild = qe_hm;
        qe_hm.symbol = qe_real.symbol;
        qe_hm.mspid = qe_real.mspid;
        qe_hm.name = qe_real.name;
        qe_hm.currency = qe_real.currency;
        bflWrite.unlock();
    }

    /**
     * The tokens are ISIN, market, symbol, mspid, name and currency. They are written under
     * bflWrite, and a key no longer in qelist is ignored.
     */
    private static void handleSubscriptionConfirmation(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        String symbol = cmd.nextToken();
        String mspid = cmd.nextToken();
        String name = cmd.nextToken();
        String currency = cmd.nextToken();
        String key = isin + '|' + market;
        bflWrite.lock();
        QuoteEntry qe = qelist.get(key);
        if (qe != null) {
            qe.currency = currency;
            qe.mspid = mspid;
            qe.symbol = symbol;
            qe.name = name;
        }
        bflWrite.unlock();
    }

    /**
     * Marks the entry and any virtual child as failed and fires TICK_ERROR. The entry stays in
     * qelist until its listeners are removed.
     */
    private static void handleUnsub(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        String err = cmd.nextToken();
        String key = isin + '|' + market;
        bflRead.lock();
        QuoteEntry qe = qelist.get(key);
        bflRead.unlock();
        if (qe != null) {
            qe.err = err;
            qe.fireListener(QuoteListener.TICK_ERROR);
            if (qe.homeMarketChild != null) {
                qe.homeMarketChild.err = err;
                qe.homeMarketChild.fireListener(QuoteListener.TICK_ERROR);
            }
        }
    }

    /**
     * Picks servers round-robin from a list separated by commas or spaces, re-read on every
     * attempt. Each item is host:port, or a bare host that uses the quoteserverport property,
     * defaulting to 40406. For example, with "a:1,b" the first attempt goes to a:1 and the second
     * to b on the default port.
     */
    private static Socket doConnectNext() throws IOException {
        String serverspec = System.getProperty(
            "tbmx.quoteconnector.quoteserver", "localhost");
        StringTokenizer stz = new StringTokenizer(serverspec, ", ");
        int numSpecs = stz.countTokens();
        int myIndex = serverIndex++ % numSpecs;
        while (myIndex-- > 0)
            stz.nextToken();
        String server = stz.nextToken();
        int colon = server.indexOf(':');
        if (colon != -1) {
            String hostname = server.substring(0, colon);
            int port = Integer.parseInt(server.substring(colon + 1));
            currentserver = hostname + ':' + port;
            return new Socket(hostname, port);
        }
        int port = Integer.getInteger("tbmx.quoteconnector.quoteserverport",
            40406);
        currentserver = server + ':' + port;
        return new Socket(server, port);
    }

    /**
     * The tokens are the sequence number (skipped), symbol, market and ISIN or "-". notifyAll
     * wakes every waiting lookup, and each one rechecks the map for its own key.
     */
    private static void handleSymbolLookupReply(CmdTokenizer cmd) {
        cmd.skipToken();// Skip SID
        String key = cmd.nextToken() + "." + cmd.nextToken();

        synchronized (symbolLookupMap) {
            symbolLookupMap.put(key, cmd.nextToken().intern());
            symbolLookupMap.notifyAll();
        }
    }

    /**
     * When fewer than four tokens remain, the reply is treated as an error text. Otherwise come a
     * symbol, an instrument type and groups of type, value, size and timestamp. Each group is
     * rebuilt as "ts|type|val|size" and replayed through handleTick; for example, B, 10.5, 100,
     * 123 becomes "123|B|10.5|100". A size of "null" is left out, so it reads as 0, and a snapshot
     * has no listeners, so nothing fires.
     */
    private static void handleSnapshotReply(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        QuoteSnapshot s = new QuoteSnapshot(isin, market);

        if (cmd.countTokens() < 4)
            s.err = cmd.nextToken();
        else {
            s.symbol = cmd.nextToken();
            String it = cmd.nextToken();
            if (it.length() > 0)
                s.instrumentType = it.charAt(0);
            while (cmd.hasMoreTokens()) {
                String type = cmd.nextToken();
                String val = cmd.nextToken();
                String size = cmd.nextToken();
                String ts = cmd.nextToken();
                StringBuilder b = new StringBuilder();
                b.append(ts);
                b.append('|');
                b.append(type);
                b.append('|');
                b.append(val);
                if (!"null".equals(size)) {
                    b.append('|');
                    b.append(size);
                }
                s.handleTick(new CmdTokenizer(b.toString()));
            }
        }
        // Every waiting request for the same ISIN and market receives this one snapshot and is
        // removed from the list.
        synchronized(qsreqList) {
            Iterator<QSReq> i = qsreqList.iterator();
            while (i.hasNext()) {
                QSReq qsr = i.next();
                if (qsr.isin.equals(s.isin) && qsr.market.equals(s.market))
                    synchronized(qsr) {
                        qsr.reply = s;
                        qsr.done = true;
                        i.remove();
                        qsr.notify();
                    }
            }
        }
    }

    /**
     * Null or empty input gives an empty set; otherwise the string is split on single spaces, so
     * "A B" gives [A, B] as a fixed-size list.
     */
    private static Collection<String> splitCollection(String str) {
        if ((str == null) || (str.length() == 0))
            return Collections.emptySet();
        return Arrays.asList(str.split(" "));
    }

    /**
     * Returns early when no listener is registered. The tokens are read in a fixed order: a
     * skipped code, id, provider, two timestamps in milliseconds, priority, products, source,
     * keywords, ISINs, country and headline.
     */
    private static void handleNews(CmdTokenizer cmd) {
        if (newsListeners.size() == 0)
            return;
        // Skip BE CODE
        cmd.nextToken();

        long newsID = cmd.nextTokenAsLong();
        String providerID = cmd.nextToken();
        Date created = new Date(cmd.nextTokenAsLong());
        Date modified = new Date(cmd.nextTokenAsLong());
        int prio = cmd.nextTokenAsInt();
        Collection<String> products = splitCollection(cmd.nextTokenFromEscapedString());
        String source = cmd.nextToken();
        Collection<String> keywords = splitCollection(cmd.nextTokenFromEscapedString());
        Collection<String> isins = splitCollection(cmd.nextToken());
        String country = cmd.nextToken();
        String headline = cmd.nextTokenFromEscapedString();
        synchronized(newsListeners) {
            for (NewsListener nl : newsListeners)
                nl.newsHeader(newsID, providerID, created, modified, prio, products, source, keywords, isins, country, headline);
        }
    }

    private static void handleNewsBody(CmdTokenizer cmd) {
        if (newsListeners.size() == 0)
            return;
        long id = cmd.nextTokenAsLong();
        String body = null;
        // A reply with no text after the id reaches listeners as a null body.
        if (cmd.hasMoreTokens())
            body = cmd.nextTokenFromEscapedString();
        synchronized(newsListeners) {
            for (NewsListener nl : newsListeners)
                nl.newsBody(id, body);
        }
    }

    /**
     * Like tick routing, this takes the read lock only for the lookup; lines for unknown keys are
     * ignored.
     */
    private static void handleFeedInfo(CmdTokenizer cmd) {
        String isin = cmd.nextToken();
        String market = cmd.nextToken();
        String key = isin + '|' + market;
        bflRead.lock();
        QuoteEntry qe = qelist.get(key);
        bflRead.unlock();
        if (qe != null)
            qe.handleFeedInfo(cmd);
    }

    /**
     * Processes a line as if it had come from the server, on the caller's thread and without
     * writing it to the raw log. It does nothing before init.
     */
    public static void injectLine(String line) {
        if (instance != null)
            instance.handleLine(line);
    }

    /**
     * The first character selects the handler, and the tokenizer starts after it. Unknown codes
     * are ignored. An empty line makes charAt throw, which the per-line handler in doIt logs.
     */
    private void handleLine(String l) {
        char cmdcode = l.charAt(0);
        CmdTokenizer cmd = new CmdTokenizer(l, 1);
        switch (cmdcode) {
            case 'b':
                handleNewsBody(cmd);
                break;
            case 'h':
                handleNews(cmd);
                break;
            case 'Y':
                handleSymbolLookupReply(cmd);
                break;
            case 'T':
                // handleTick continues from wherever the filter left the tokenizer, so a filter
                // that reads tokens changes what handleTick parses. The record file gets every
                // tick line, whether or not the filter accepts it.
                if ((quoteFilter == null) || quoteFilter.handleTick(cmd))
                    handleTick(cmd); // Tick
                if (recordFileWriter != null)
                    recordFileWriter.println(l);
                break;
            case 'M':
                Segment.handleSegmentMessage(cmd);
                break;
            case '-':
                handleUnsub(cmd);
                break;
            case 'B':
                handleCurrencyTick(cmd);
                break;
            case '+':
                handleSubscriptionConfirmation(cmd);
                break;
            case 'G':
                handleAggregateReply(cmd);
                break;
            case '$':
                handleHomemarketInfo(cmd);
                break;
            case 'L':
                handleReferenceQuoteReply(cmd);
                break;
            case 'F':
                handleFeedInfo(cmd);
                break;
            case 'A':
                handleSnapshotReply(cmd);
                break;
            case 'H':
                handleHistoryReply(cmd);
                break;

            default:

                break;
        }
    }

    /**
     * The login server list comes from a system property and is passed to HostInfo with 40413 as
     * the default port.
     */
    public static LoginHelper createStandardLoginHelper(Logger logger, KeyStore trustStore) {
        String loginServerSpec = System.getProperty(
            "tbmx.quoteconnector.loginserver", "localhost");
        HostInfo hostInfo = new HostInfo(40413, loginServerSpec);
        return createStandardLoginHelper(logger, trustStore, hostInfo);
    }

    /**
     * Throws IllegalArgumentException when the host list is empty or the user or password property
     * is missing. The start time reported to the server is the moment the helper is created.
     */
    public static LoginHelper createStandardLoginHelper(Logger logger, KeyStore trustStore, HostInfo hostInfo) {
        if (hostInfo.numHosts() == 0)
            throw new IllegalArgumentException("tbmx.quoteconnector.loginserver invalid");
        String username = System.getProperty("tbmx.quoteconnector.user");
        if (username == null)
            throw new IllegalArgumentException("tbmx.quoteconnect.user not specified");
        String password = System.getProperty("tbmx.quoteconnector.password");
        if (password == null)
            throw new IllegalArgumentException("tbmx.quoteconnect.password not specified");
        long appStartTime = System.currentTimeMillis();
        LoginHelper helper = new LoginHelper(logger, trustStore, hostInfo, username, password);
        helper.setAppDetails(APP_ID, APP_VERSION, appStartTime);
        return helper;
    }

    /**
     * Handles one connection from connect to failure; any exception returns to run, which retries.
     * connState stays UNKNOWN through connect and login and becomes CONNECTED only after
     * resubscribe.
     */
    private void doIt() throws Exception {
        connState = ConnectionState.UNKNOWN;
        s = doConnectNext();
        s.setTcpNoDelay(true);
        if (logger != null)
            logger.log(Level.INFO, "Sucessfully connected to QS:" + s);
        // Matching port and address on both ends means the socket reached itself, which ends the
        // attempt.
        if ((s.getPort() == s.getLocalPort()) &&
            (s.getLocalAddress().equals(s.getInetAddress())))
            throw new RuntimeException("Connected to myself");
        // readLine fails with a timeout when nothing arrives for 120 seconds, which ends the
        // connection. The writer, in turn, sends something at least every 30 seconds.
        s.setSoTimeout(120000);
        InputStream is = s.getInputStream();
        sw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), Utility.UTF8),
            true);
        sr = loginHelper.doQuoteServerLogin(is, sw);
        serverProtocolVersion = loginHelper.getServerProtocolVersion();

        // if enabled, request QSExchInfo
        if (exchInfoRequired) {
            if (serverProtocolVersion > 8) {
                sw.println("D");
                sw.println("C");
            } else
                log(Level.WARNING, "Requested QuoteExchInfo does not fit to Serverprotocol:" + serverProtocolVersion);
        }

        // The writer must be running before resubscribe queues its commands. The notify then wakes
        // a waiting symbol lookup so it notices the new handler and sends again.
        RealWriteHandler rwh = new RealWriteHandler(sw);
        wh = rwh;
        rwh.start();
        resubscribe();
        synchronized(symbolLookupMap) {
            symbolLookupMap.notify();
        }
        connState = ConnectionState.CONNECTED;
        while (true) {
            String l = sr.readLine();
            // A null line means the server closed the stream; throwing hands control back to run
            // for a reconnect.
            if (l == null)
                throw new RuntimeException("Quoteserver connection closed");
            // Errors are caught per line, so a malformed line or a throwing listener is logged and
            // reading continues.
            try {
                if (rawLog != null)
                    rawLog.println(l);
                handleLine(l);
            } catch (Exception pe) {
                log(Level.WARNING, "Error handling QS message: '" + l + "'",
                    pe);
            }
        }

    }

    /**
     * Without a logger, only messages above INFO are printed, to standard error.
     */
    private static void log(Level level, String message) {
        if (logger != null)
            logger.log(level, message);
        else if (level.intValue() > Level.INFO.intValue())
            System.err.println(message);
    }

    private static void log(Level level, String message, Exception exception) {
        if (logger != null)
            logger.log(level, message, exception);
        else if (level.intValue() > Level.INFO.intValue()) {
            System.err.println(message);
            exception.printStackTrace();
        }
    }

    static interface WriteHandler {
        void send(String txt);

        void die();
    }

    public static enum ConnectionState {
        DISCONNECTED,
        UNKNOWN,
        CONNECTED
    }

    /**
     * Written by the reader thread in doIt and run, and read by getConnectionState.
     */
    private static ConnectionState connState = ConnectionState.DISCONNECTED;

    public static ConnectionState getConnectionState() {
        return connState;
    }

    private static String currentserver;

    /**
     * Increases on every connection attempt so that doConnectNext rotates through the server list.
     */
    private static int serverIndex;

    private Socket s;

    private PrintWriter sw;

    private BufferedReader sr;

    private int serverProtocolVersion;

    /**
     * Opened in append mode at the start of each connection attempt when the recordfile property
     * is set, and receives only 'T' lines.
     */
    private PrintWriter recordFileWriter;

    private static final int MAX_IMPLEMENTED_PROTOCOL = 10;

    /**
     * Taken from the override property when it is set; a value that does not parse prints a stack
     * trace and falls back to MAX_IMPLEMENTED_PROTOCOL.
     */
    public static final int MAX_CLIENT_PROTOCOL;

    static {
        int answer;
        try {
            String overrideProtocol = System.getProperty("tbmx.quoteconnector.overrideprotcol");
            if (overrideProtocol != null)
                answer = Integer.parseInt(overrideProtocol);
            else
                answer = MAX_IMPLEMENTED_PROTOCOL;
        } catch (Exception e) {
            e.printStackTrace();
            answer = MAX_IMPLEMENTED_PROTOCOL;
        }
        MAX_CLIENT_PROTOCOL = answer;
    }

    public static String getServer() {
        return currentserver;
    }

    private void openRecordFile() throws IOException {
        String recordFile = System.getProperty("tbmx.quoteconnector.recordfile");
        if (recordFile != null) {
            recordFileWriter = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(recordFile, true), Utility.UTF8), true);
        }
    }

    /**
     * A quoteserver property of "none" disables connecting altogether. Otherwise every failure
     * sets DISCONNECTED and logs a refused connection at INFO and any other failure at WARNING. It
     * then stops the writer, closes the socket and waits 11 seconds before trying the next server.
     */
    public void run() {
        String quoteServer = System
            .getProperty("tbmx.quoteconnector.quoteserver");
        if ("none".equals(quoteServer))
            return; // Special-case: don't connect anywhere
        while (true) {
            try {
                openRecordFile();
                doIt();
            } catch (Exception t) {
                connState = ConnectionState.DISCONNECTED;
                if (logger != null) {
                    if (t instanceof ConnectException)
                        logger.log(Level.INFO,
                            "Connection attempt failed: " + t.getMessage());
                    else
                        logger.log(Level.WARNING,
                            "Quoteserver connection lost", t);
                } else
                    t.printStackTrace();
                try {
                    // The old writer is stopped before being replaced by nullWriteHandler, so
                    // commands sent until the next login are discarded rather than written to a
                    // dead socket.
                    wh.die();
                    if (s != null)
                        s.close();
                } catch (Exception e) {
                    // Nothing
                }
                wh = nullWriteHandler;
                try {
                    Thread.sleep(11000);
                } catch (Exception e) {
                    // Nothing
                }
            }
        }
    }

    /* Segments. */

    public static void requestSegmentInstrumentIDs(Segment segment) {
        // Sends "M" alone for a null segment and "M" followed by the segment name otherwise;
        // before init nothing is sent.
        if (instance != null) {
            if (segment == null)
                instance.wh.send("M");
            else
                instance.wh.send("M" + segment.name);
        }
    }

    static class QuoteConnectorSegmentProvider implements
        Segment.SegmentProvider {
        public void requestSegmentInstrumentIDs(Segment segment) {
            QuoteConnector.requestSegmentInstrumentIDs(segment);
        }
    }

    public static final Segment.SegmentProvider SEGMENT_PROVIDER
            = new QuoteConnectorSegmentProvider();

    /* History-tick-handling starts here. */

    private static int lastHistoryRequestID = 0;

    /**
     * Synchronized on the class, so ids are unique across threads; the first id returned is 1.
     */
    public synchronized static int getNextHistoryRequestID() {
        return ++ lastHistoryRequestID;
    }

    /**
     * History requests in flight, by id. Compound steps lock the map's monitor, which also guards
     * unsentRequests. At most about maxPendingReuests are in flight, and the overflow waits in
     * unsentRequests.
     */
    private final static Map<Integer, HistoryRequestHolder<?>> historyRecipientMap
            = Collections.synchronizedMap(new HashMap<Integer, HistoryRequestHolder<?>>());

    /**
     * Keeps the exact request text next to the recipient so that resubscribe can send it again
     * after a reconnect.
     */
    private static final class HistoryRequestHolder<T extends Hist>
        extends HistRequestHelper<T> {
        public final String request;

        public HistoryRequestHolder(HistRecipient<T> histRecipient,
            String request, Integer requestID) {
            super(histRecipient, requestID);
            this.request = request;
        }

        public Integer getRequestID() {
            return requestID;
        }
    }

    private static final List<HistoryRequestHolder<?>> unsentRequests
            = new LinkedList<HistoryRequestHolder<?>>();

    /**
     * Taken from a system property with a default of 1000.
     */
    private static final long maxPendingReuests
            = Long.parseLong(System.getProperty("tbmx.quoteconnector.maxpendingrequests", "1000"));

    /**
     * Closing the socket makes readLine in doIt fail, so run goes through its usual reconnect
     * path.
     */
    private static void kill() {
        if (instance != null)
            try {
                instance.s.close();
                if (logger != null)
                    logger.log(Level.INFO, "Succesfully killed QuoteConnector.");
            } catch (IOException e) {
                if (logger != null)
                    logger.log(Level.INFO, "Error while killing QuoteConnector", e);
            }
    }

    /**
     * Does nothing when no request is in flight, even if some are still unsent. Otherwise it
     * empties both collections and closes the connection, and after reconnecting none of them are
     * sent again. Copies for FINE logging are taken under the lock and written out after it is
     * released.
     */
    public static void discardPendingHistoryRequests() {
        int killedSize = 0;
        int unsentSize = 0;
        LinkedHashMap<Integer, HistoryRequestHolder<?>> removing = null;
        LinkedList<HistoryRequestHolder<?>> removingunsent = null;

        synchronized (historyRecipientMap) {
            if (historyRecipientMap.size() == 0) return;
            killedSize = historyRecipientMap.size();
            unsentSize = unsentRequests.size();
            if (logger != null)
                logger.severe(killedSize + " Pending and " + unsentSize +
                    " unsent requests killed!");
            else
                System.err.println(killedSize + " Pending and " + unsentSize +
                    " unsent requests killed!");
            if ((logger != null) && logger.isLoggable(Level.FINE)) {
                removing = new LinkedHashMap<Integer, HistoryRequestHolder<?>>();
                removing.putAll(historyRecipientMap);
                removingunsent = new LinkedList<HistoryRequestHolder<?>>();
                removingunsent.addAll(unsentRequests);
            }
            historyRecipientMap.clear();
            unsentRequests.clear();
            kill();
        }
        if (removing != null) {
            assert removingunsent != null;
            Iterator<HistoryRequestHolder<?>> it = removing.values().iterator();
            while (it.hasNext()) {
                HistoryRequestHolder<?> work = it.next();
                logger.fine("Killed '" + work.request + "'");
            }
            it = removingunsent.iterator();
            while (it.hasNext()) {
                HistoryRequestHolder<?> work = it.next();
                logger.fine("Killed unsent '" + work.request + "'");
            }
        }
    }

    /**
     * Returns true when the request is rejected at once (no instance, or a null argument) and
     * false when it is sent or queued. The request reads "G"
     * id|instrument|exchange|start|end|granularity, where an open end becomes Long.MAX_VALUE and
     * millisecond periods use granularity 0. Ticks come back as 'H' lines and aggregates as 'G'
     * lines, matched by the caller-supplied id, for example one from getNextHistoryRequestID.
     */
    public static <T extends Hist> boolean requestHistory(HistRecipient<T> recipient,
        int requestID, String instrument, String exchange,
        HistoryPeriod period, AbsoluteHistoryRange range) {
        if (instance == null)
            return true;
        if ((instrument == null) || (exchange == null)) {
            if (logger != null)
                logger.log(Level.WARNING, "QuoteConnector.requestHistory: ERROR: Called with a null instrument or exchange");
            else
                System.err.println("QuoteConnector.requestHistory: ERROR: Called with a null instrument or exchange");
            return true;
        }
        if (recipient == null) {
            if (logger != null)
                logger.log(Level.WARNING, "QuoteConnector.requestHistory: ERROR: Called with a null recipient");
            else
                System.err.println("QuoteConnector.requestHistory: ERROR: Called with a null recipient");
            return true;
        }
        long startTime = range.getStart().getTime();
        long endTime;
        if (range.isEndNow())
            endTime = Long.MAX_VALUE;
        else
            endTime = range.getEnd().getTime();
        long granularity;
        if (period.getField() == Calendar.MILLISECOND)
            granularity = 0;
        else
            granularity = period.getCommonSecondGranularity();
        String request = "G" + requestID + "|" + instrument + "|" + exchange +
            "|" + startTime + "|" + endTime + "|" + granularity;
        HistoryRequestHolder<?> holder =
            new HistoryRequestHolder<T>(recipient, request, requestID);
        synchronized (historyRecipientMap) {
            if ((logger != null) && (historyRecipientMap.size() == 0))
                logger.log(Level.INFO, "History Requests are started.");
            // Requests are queued only when more than maxPendingReuests are already in flight.
            // With the default of 1000 and exactly 1000 in flight, one more is still sent and the
            // next one is queued.
            if (historyRecipientMap.size() > maxPendingReuests) {
                unsentRequests.add(holder);
                return false;
            }
            historyRecipientMap.put(holder.getRequestID(), holder);
        }
        // Sent outside the map's lock; on no connection the null handler drops it, but it stays in
        // the map, so resubscribe sends it later.
        instance.wh.send(request);

        return false;
    }

    /**
     * After the id comes either "." to end the request, or a timestamp followed by type, price and
     * volume. The end marker calls sendHists(1), removes the request and moves unsent requests
     * into the free places.
     */
    @SuppressWarnings("unchecked")
    private void handleHistoryReply(CmdTokenizer ct) {
        Integer id = ct.nextTokenAsInteger();
        HistoryRequestHolder<HistTick> holder = (HistoryRequestHolder<HistTick>) historyRecipientMap
            .get(id);
        if (holder == null) {
            if (logger != null)
                logger.log(
                    Level.WARNING,
                    "QuoteNetHandler.handleHistoryReply(): No recipient for request "
                        + id);
            else
                System.err
                    .println("QuoteNetHandler.handleHistoryReply(): No recipient for request "
                        + id);
            return;
        }
        String nt = ct.nextToken();
        if (".".equals(nt)) {
            holder.sendHists(1);
            if ((logger != null) && logger.isLoggable(Level.FINE))
                logger.fine("History Request No " + id + " completed.");
            synchronized (historyRecipientMap) {
                historyRecipientMap.remove(id);
                // Send more history requests if we have room!
                while ((unsentRequests.size() > 0) &&
                    (historyRecipientMap.size() < maxPendingReuests)) {
                    HistoryRequestHolder<?> sendingholder = unsentRequests.remove(0);
                    historyRecipientMap.put(sendingholder.getRequestID(),
                        sendingholder);
                    wh.send(sendingholder.request);
                    if (logger != null && logger.isLoggable(Level.INFO))
                        logger.info("Sent waiting History Request " +
                            sendingholder.getRequestID() + ", still " +
                            unsentRequests.size() + " unsent.");
                }
                if ((logger != null) && (historyRecipientMap.size() == 0))
                    logger.log(Level.INFO, "History Requests have been completed.");
            }
            return;
        }
        try {
            String typ = ct.nextToken();
            HistTick.Type type;
            // Only L, B and A are recognised; any other type is ignored without a message.
            if ("L".equals(typ))
                type = HistTick.Type.LAST;
            else if ("B".equals(typ)) {
                type = HistTick.Type.BID;
            } else if ("A".equals(typ)) {
                type = HistTick.Type.ASK;
            } else
                return;
            TickDate when = TickDate.parseTickDate(nt);
            double val = ct.nextTokenAsDouble();
            int vol = ct.nextTokenAsInt();
            HistTick thi = new HistTick(type, when, val, vol, null);
            // Ticks with zero or negative size or price are parsed but not passed to the
            // recipient.
            if ((thi.size > 0) && (thi.val > 0))
                holder.addHist(thi);
        } catch (Exception e) {
            if (logger != null)
                logger.log(Level.WARNING, "Error in history reply:" + ct, e);
            else
                e.printStackTrace();
        }
    }

    /**
     * After the id and start time, either nothing follows, which ends the request via
     * sendHists(starttime), or open, close, high, low and volume in that order. The constructor
     * takes starttime, high, low, open, close, volume, so the parsed values are reordered at
     * construction. Only NumberFormatException is handled here; other exceptions reach the
     * per-line handler in doIt.
     */
    private void handleAggregateReply(CmdTokenizer c) {
        long starttime;
        double open;
        double close;
        double high;
        double low;
        int volume;
        final HistoryRequestHolder<HistAggregate> holder;

        try {
            Integer reqid = c.nextTokenAsInteger();
            HistoryRequestHolder<HistAggregate> aggregateHolder
                    = (HistoryRequestHolder<HistAggregate>) historyRecipientMap
                .get(reqid);

            holder = aggregateHolder;
            if (holder == null) {
                if (logger != null)
                    logger.log(
                        Level.WARNING,
                        "QuoteNetHandler.handleAggregateReply(): No recipient for aggregate request "
                            + reqid);
                else
                    System.err
                        .println("QuoteNetHandler.handleAggregateReply(): No recipient for aggregate request "
                            + reqid);
                return;
            }
            starttime = c.nextTokenAsLong();
            if (!c.hasMoreTokens()) {
                holder.sendHists(starttime);
                // Completing a request frees a place, which is filled from unsentRequests in the
                // same way as in handleHistoryReply.
                synchronized (historyRecipientMap) {
                    historyRecipientMap.remove(reqid);
                    // Send more history requests if we have room!
                    while ((unsentRequests.size() > 0) &&
                        (historyRecipientMap.size() < maxPendingReuests)) {
                        HistoryRequestHolder<?> sendingholder = unsentRequests.remove(0);
                        historyRecipientMap.put(sendingholder.getRequestID(),
                            sendingholder);
                        wh.send(sendingholder.request);
                        if (logger != null && logger.isLoggable(Level.INFO))
                            logger.info("Sent waiting History Request " +
                                sendingholder.getRequestID() +
                                ", still " +
                                unsentRequests.size() + " unsent.");
                    }
                    if ((logger != null) && (historyRecipientMap.size() == 0))
                        logger.log(Level.INFO, "History Requests have been completed.");
                }
                return;
            }
            open = c.nextTokenAsDouble();
            close = c.nextTokenAsDouble();
            high = c.nextTokenAsDouble();
            low = c.nextTokenAsDouble();
            volume = c.nextTokenAsInt();
        } catch (NumberFormatException nfe) {
            if (logger != null)
                logger.log(Level.WARNING,
                    "Error in Aggregate Reply:" + c, nfe);
            else
                nfe.printStackTrace();
            return;
        }
        HistAggregate ha = new ImmutableHistAggregate(
            starttime, high, low, open, close, volume);
        holder.addHist(ha);
    }

}
