package de.lorvivia.xtpclient.net;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.settings.APISettings;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener, QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener, AccountMessage.Manager.Listener {
    private static final Logger L = Logger.getLogger(APIHandler.class.getName());

    private static class NumberFormats {
        private static NumberFormat createNumberFormat(int maximumFractionDigits) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            // Minimum and maximum fraction digits are equal, so prices always show exactly that
            // many decimals. With 2, a price of 5 becomes "5.00", and grouping is turned off so
            // 1234.5 becomes "1234.50".
            nf.setMinimumFractionDigits(maximumFractionDigits);
            nf.setMaximumFractionDigits(maximumFractionDigits);
            nf.setGroupingUsed(false);
            return nf;
        }

        public final NumberFormat priceFormat;
        public final NumberFormat changeAbsFormat;
        public final NumberFormat changePercFormat;
        public NumberFormats(int maximumFractionDigits) {
            priceFormat = createNumberFormat(maximumFractionDigits);
            // The change format drops trailing zeros and keeps up to three decimals, so 1.50
            // becomes "1.5". The percent format always shows two decimals.
            changeAbsFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
            changePercFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        }
    }
    private final Map<Integer,SearchResult> searches;
    private final Map<Integer,OrderSub> trackedOrdersByID;
    private boolean ddeLink;
    private boolean rtdGate;

    private String idfield;
    private String exchfield;
    private final APISettings apiSettings;
    private int maxTicksPerSecond;
    private int ticksThisSecond;
    private long thisSecond;
    private LinkedHashMap<Ticker,TickQueueEntry> tickQueue;
    private Timer tickQueueTimer;
    private int maximumFractionDigits;
    private NumberFormats qnhNumberFormats;
    private NumberFormat orderNumberFormat;
    private boolean formatOSBare = false;
    private static final class OrderSub {
        final boolean oneShot;
        /** the number of distinct order states from the last OS msg */
        int lastStateCount;
        /** the number of distinct execs from the last OS msg */
        int lastExecCount;
        /** the last OS message hash code */
        int lastSentOSMessageHashCode;

        OrderSub(boolean oneShot){ this.oneShot = oneShot; }
    }

    private void sendOrderStatus(OrderSnapshot orderSnapshot) {
        final TMsg msg = new TMsg("OS", '|');
        Order o = orderSnapshot.order;
        addBasicInstrumentExchange(msg, o.getInstrumentID(), o.getInstrumentSymbol(), o.getMSPID(), o.getExchange().getID(), formatOSBare);
        msg.addTag("CURRENCY", o.getCurrency());
        String externID = o.getExternID();
        // An EXTERNID is left out only when it starts with "_XTP_"; shorter values are always
        // sent.
        if (externID != null && (externID.length() < 5 || !externID.startsWith("_XTP_")))
            msg.addTag("EXTERNID", externID);
        msg.addTag(idfield, o.getID());
        int orderType = o.getType();
        // Type 0 is reported as BUY; every other type value is reported as SELL.
        if (orderType == 0)
            msg.addTag("BUYSELL", "BUY");
        else
            msg.addTag("BUYSELL", "SELL");
        if (o.getQRID() != null) {
            // quote request
            msg.addTag("TYPE", "QUOTEREQUEST");
            // Quoted price, size and timeout are only sent while the snapshot is active. A buy
            // (type 0) takes the ask side and a sell takes the bid side.
            if (orderSnapshot.isActive()) {
                Map<String,String> flags = orderSnapshot.getFlags(false);
                String timeout = flags.get(Order.FLAG_QUOTE_REQUEST_TIMEOUT);
                String price;
                String size;
                if (orderType == 0) {
                    price = flags.get(Order.FLAG_QUOTE_REQUEST_ASK);
                    size = flags.get(Order.FLAG_QUOTE_REQUEST_ASK_SIZE);
                } else {
                    price = flags.get(Order.FLAG_QUOTE_REQUEST_BID);
                    size = flags.get(Order.FLAG_QUOTE_REQUEST_BID_SIZE);
                }
                if (price != null)
                    msg.addTag("QUOTEDPRICE", price);
                if (size != null)
                    msg.addTag("QUOTEDSIZE", size);
                if (timeout != null)
                    msg.addTag("QUOTEDTIMEOUT", timeout);
            }
        } else {
            String type = "STD";
            switch (orderSnapshot.getStopMode(false)) {
                case 0:
                    // With stop mode 0, a non-zero second limit marks a STOP order. Stop modes not
                    // listed here stay STD.
                    if (orderSnapshot.getLimit2(false) != 0)
                        type = "STOP";
                    break;
                case 1:
                    type = "DISCRET";
                    break;
                case 2:
                    type = "PEGGED";
                    break;
                case 3:
                    type = "DYNABEAT";
                    break;
            }
            msg.addTag("TYPE", type);
        }
        String orderRestrictions = orderSnapshot.getRestrictions(false);
        msg.addTag("FILLTYPE", orderRestrictions != null ? orderRestrictions : "STD");
        msg.addTag("ACCOUNT", o.getAccount().toString());
        if (o.getRouteID() != null)
            msg.addTag("ROUTE", o.getRouteID());
        int orderIfDoneLeg = o.getIfDoneLeg();
        // if IfDoneLeg != NONE (0) this is an ifDoneChild.  Add parent info to message.
        if (orderIfDoneLeg != 0) {
            // there should be parent GenID info as well as ExternID if there is one
            if (orderIfDoneLeg == 1)
                msg.addTag("LEG", "PROFIT");
            else if (orderIfDoneLeg == 2)
                msg.addTag("LEG", "STOP");
            else if (orderIfDoneLeg == 3)
                msg.addTag("LEG", "MOC");
            else
                msg.addTag("LEG", "UNKNOWN");
            msg.addTag("PARENT.GENID", o.getIfDoneParentID());
            Order orderIfDoneParent = o.getIfDoneParent();
            if (orderIfDoneParent == null) {
                L.warning("In sendOrderStatus without resolved ifDone_parent.  My ID: " + o.getID() + ", Parent ID: " + o.getIfDoneParentID());
            } else {
                String orderIfDoneParentExternID = orderIfDoneParent.getExternID();
                if (orderIfDoneParentExternID != null) {
                    msg.addTag("PARENT.EXTERNID", orderIfDoneParentExternID);
                }
            }
        } else {
            // this order has no parent so it could potentially have children.  add children info to msg.
            // there could be multiple children with the same ifDoneLeg type or one child of each type.
            for (Order child : o.getIfDoneChildren()) {
                if (child.getIfDoneLeg() == 1) {
                    msg.addTag("CHILD.PROFIT.GENID", child.getID());
                } else if (child.getIfDoneLeg() == 2) {
                    msg.addTag("CHILD.STOP.GENID", child.getID());
                } else if (child.getIfDoneLeg() == 3) {
                    msg.addTag("CHILD.MOC.GENID", child.getID());
                } else {
                    msg.addTag("CHILD.UNKNOWN.GENID", child.getID());
                }
            }
        }
        String ifDoneProfit = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_PROFIT);
        if (ifDoneProfit != null)
            msg.addTag("IFDONEPROFIT", ifDoneProfit);
        String ifDoneStop = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_STOP);
        if (ifDoneStop != null)
            msg.addTag("IFDONESTOP", ifDoneStop);
        String moc = orderSnapshot.getCreateFlag(Order.FLAG_IFDONE_MOC);
        if (moc != null)
            msg.addTag("IFDONEMOC", moc);
        // add order states
        String lastDefinitiveStateNum = "0";
        String lastDefinitiveStateName = "CREATED";
        String valueDate = null;
        SimpleDateFormat utcDateFormat = Util.createUTCYYYYMMDDFormat();
        final SimpleDateFormat datetime = new SimpleDateFormat("yyyyMMddHHmmss");
        OrderState[] orderStates = orderSnapshot.getStates();
        msg.addTag("STATECNT", String.valueOf(orderStates.length));
        int startState;
        if (formatOSBare) {
            /* in bare mode, output starts at the first definitive state
               (or at the last state if there is none) */
            for (startState = 0; startState < orderStates.length - 1; startState++) {
                String state = orderStates[startState].state;
                // State names are compared with ==, so these checks only match the Order constant
                // instances themselves, not equal strings built elsewhere.
                if (Order.CREATE_REQ_STATE == state) {
                    break;
                } else if (Order.CREATE_RCVD_STATE == state) {
                    break;
                } else if (Order.INACTIVE_STATE == state) {
                    break;
                } else if (Order.ACTIVE_STATE == state) {
                    break;
                } else if (Order.FILLED_STATE == state) {
                    break;
                } else if (Order.CANCELED_STATE == state) {
                    break;
                } else if (Order.UNKNOWN_STATE == state) {
                    break;
                } else if (Order.EXPIRED_STATE == state) {
                    break;
                }
            }
        } else {
            startState = orderStates.length - 1;
        }
        int i;
        // States are written from startState down to 0, so lastDefinitiveStateNum and
        // lastDefinitiveStateName carry the nearest definitive state with a higher index down to
        // the non-definitive states that follow it in this loop.
        for (i = startState; i >= 0; i--) {
            String si = String.valueOf(i);
            boolean definitive = false;
            String stateNum;
            String stateName;
            OrderState state;
            state = orderStates[i];
            if (Order.CREATE_REQ_STATE == state.state) {
                stateNum = "0";
                stateName = "CREATED";
                definitive = true;
            } else if (Order.CREATE_RCVD_STATE == state.state) {
                stateNum = "1";
                stateName = "CREATED";
                definitive = true;
            } else if (Order.INACTIVE_STATE == state.state) {
                stateNum = "2";
                stateName = "INACTIVE";
                definitive = true;
            } else if (Order.ACTIVE_STATE == state.state) {
                stateNum = "3";
                stateName = "ACTIVE";
                definitive = true;
            } else if (Order.FILLED_STATE == state.state) {
                stateNum = "10";
                stateName = "FILLED";
                definitive = true;
            } else if (Order.CANCELED_STATE == state.state) {
                stateNum = "11";
                stateName = "CANCELED";
                definitive = true;
            } else if (Order.UNKNOWN_STATE == state.state) {
                stateNum = "12";
                stateName = "UNKNOWN";
                definitive = true;
            } else if (Order.EXPIRED_STATE == state.state) {
                stateNum = "13";
                stateName = "EXPIRED";
                definitive = true;
            } else if (Order.INFO_STATE == state.state) {
                stateNum = "14";
                stateName = "INFO";
            } else if (Order.CHANGE_REQ_STATE == state.state) {
                stateNum = "6";
                stateName = lastDefinitiveStateName;
            } else if (Order.CHANGE_RCVD_STATE == state.state) {
                stateNum = "7";
                stateName = lastDefinitiveStateName;
            } else if (Order.CANCEL_REQ_STATE == state.state) {
                stateNum = "8";
                stateName = lastDefinitiveStateName;
            } else if (Order.CANCEL_RCVD_STATE == state.state) {
                stateNum = "9";
                stateName = lastDefinitiveStateName;
            } else if ("DEACTIVATION".equals(state.state)) {
                /* deactivation maps to 15; it is not a definitive state, so the
                   last definitive state name is kept */
                stateNum = "15";
                stateName = lastDefinitiveStateName;
            } else if ("TRADEMOVE".equals(state.state) || "CALCULATED".equals(state.state) || Order.REJECTED_STATE == state.state) {
                stateNum = lastDefinitiveStateNum;
                stateName = lastDefinitiveStateName;
            } else {
                stateNum = "-1";
                stateName = "ERROR";
            }
            if (definitive) {
                lastDefinitiveStateNum = stateNum;
                lastDefinitiveStateName = stateName;
                // The value date comes from the SETTLE flag of the definitive state with the
                // lowest index, because that state is processed last in the loop.
                if (state.hasFlag("SETTLE"))
                    valueDate = o.getFlag("SETTLE", orderStates, i, false);
            }
            msg.addTag("STATE." + si, stateNum);
            msg.addTag("STATENAME." + si, stateName);
            msg.addTag("STATETEXT." + si, o.getStateText(orderStates, i));
            msg.addTag("SIZE." + si, String.valueOf(o.getSize(orderStates, i, false)));
            if (clientIsAtLeast(2, 3) && o.hasDualSize()) {
                Double primSize = o.getPrimarySize(orderStates, i, false);
                if (primSize != null)
                    msg.addTag("PRIMARYSIZE." + si, primSize, maximumFractionDigits);
                Double secSize = o.getSecondarySize(orderStates, i, false);
                if (secSize != null)
                    msg.addTag("SECONDARYSIZE." + si, secSize, maximumFractionDigits);
            }
            msg.addTag("LIMIT." + si, o.getLimit(orderStates, i, false), maximumFractionDigits);
            msg.addTag("LIMIT2." + si, o.getLimit2(orderStates, i, false), maximumFractionDigits);
            // An expiry of Long.MIN_VALUE is sent as the current date instead of a real expiry.
            long expiryDateAsLong = o.getExpiry(orderStates, i, false).expiryDate.getTime();
            if (expiryDateAsLong != Long.MIN_VALUE) {
                msg.addTag("VALIDUNTIL." + si, utcDateFormat.format(new Date(expiryDateAsLong)));
            } else {
                msg.addTag("VALIDUNTIL." + si, utcDateFormat.format(new Date(System.currentTimeMillis())));
            }
            String visibleSize;
            String phase;

            Map<String,String> flags = o.getFlags(orderStates, i, false);
            // INVALID_FLAGS is checked by identity; in that case the visible size falls back to
            // "0" and no PHASE tag is sent.
            if (flags == Order.INVALID_FLAGS) {
                visibleSize = null;
                phase = null;
            } else {
                visibleSize = flags.get(Order.FLAG_RESSIZE);
                phase = flags.get(Order.FLAG_PHASE);
            }
            if (visibleSize == null)
                visibleSize = "0";
            msg.addTag("VISSIZE." + si, visibleSize);
            if (phase != null && phase.length() > 0)
                msg.addTag("PHASE." + si, phase);
            msg.addTag("TIME." + si, datetime.format(new Date(state.changed)));
            msg.addTag("USER." + si, state.chuser);
        }
        int totmatch = 0;
        double totprice = 0;
        OrderExec[] orderExecs = orderSnapshot.getExecs();
        int arrlen = orderExecs.length;
        msg.addTag("EXECCNT", arrlen);
        for (i = 0; i != arrlen; i++) {
            String si = String.valueOf(i);
            msg.addTag("MATCHED." + si, orderExecs[i].getSize());
            msg.addTag("PRICE." + si, orderExecs[i].getPrice(), maximumFractionDigits);
            msg.addTagReplaceForbiddenChars("CPARTY." + si, orderExecs[i].getContrahent());
            msg.addTag("ETIME." + si, datetime.format(new Date(orderExecs[i].getChangedTime())));
            msg.addTag("CSPOT." + si, orderExecs[i].getCurrencySpot(), maximumFractionDigits);
        }
        // The running totals are built from the last exec back to the first, so TOTALMATCH.i and
        // AVGPRICE.i cover execs i through the end. Example: execs of 100 at 10 and 300 at 12 give
        // TOTALMATCH.1=300 and AVGPRICE.1=12, then TOTALMATCH.0=400 and
        // AVGPRICE.0=(1000+3600)/400=11.5.
        for (i = arrlen - 1; i >= 0; i--) {
            String si = String.valueOf(i);
            totmatch += orderExecs[i].getSize();
            totprice += orderExecs[i].getPrice() * orderExecs[i].getSize();
            msg.addTag("TOTALMATCH." + si, totmatch);
            // the shared format is not thread safe, so access is synchronized
            String avgPrice;
            synchronized (orderNumberFormat) {
                avgPrice = orderNumberFormat.format(totprice/totmatch);
            }
            msg.addTag("AVGPRICE." + si, avgPrice);
        }
        if (clientIsAtLeast(2, 3)) {
            // the settle date is only sent to clients of version 2.3 or later
            if (valueDate != null) {
                msg.addTag("VALUEDATE", valueDate);
            }
        }

        OrderSub os;
        synchronized (trackedOrdersByID) {
            os = trackedOrdersByID.get(o.getID());
        }
        // skip sending if nothing changed since the last OS message for this order
        int msgHashCode = msg.toString().hashCode();
        if (os == null || os.lastSentOSMessageHashCode != msgHashCode
                || os.lastStateCount != o.getStates().length
                || os.lastExecCount  != o.getExecs().length) {
            sendMsg(msg, Level.INFO);
        }
        // The last-sent values are recorded even when nothing was sent; orders not in
        // trackedOrdersByID are sent every time and leave no record.
        if (os != null) {
            os.lastSentOSMessageHashCode = msgHashCode;
            os.lastStateCount = o.getStates().length;
            os.lastExecCount = o.getExecs().length;
        }
    }

    private final class SearchResult {
        int count = 0;
        TMsg msg = new TMsg("SR", '|');

        public SearchResult(String searchtext, String exchangeIDs) {
            msg.addTag("SEARCH", searchtext);
            msg.addTag(exchfield + "S", exchangeIDs);
        }

        void add(int score, String isin, String symbol, String mspid, String exchangeID, String name, String currency, Instrument.Type type) {
            msg.addTag("NAME." + count, name);
            msg.addTag("ISIN." + count, isin);
            msg.addTag("SYMBOL." + count, symbol);
            msg.addTag("MSPID." + count, mspid);
            msg.addTag(exchfield + "." + count, exchangeID);
            // Every result adds one set of suffixed tags at index count, and COUNT is appended
            // only when the message is sent.
            msg.addTag("SCORE." + count, score);
            msg.addTag("TYPE." + count, type);
            msg.addTag("CURRENCY." + count, currency);
            count++;
        }

        void send() {
            msg.addTag("COUNT", count);
            sendMsg(msg, Level.INFO);
        }
    }

    public void processSearchResult(Integer id, int score, InstrumentExchange ie) {
        SearchResult sr = searches.get(id);
        // Integer.MIN_VALUE marks the end of the results
        if (score == Integer.MIN_VALUE) {
            sr.send();
            return;
        }
        sr.add(score, ie.getInstrument().getID(), ie.getInstrumentSymbol(), ie.getMSPID(), ie.getExchange().getID(), ie.getInstrument().getName(), ie.getCurrency(), ie.getInstrument().getType());
    }

    private static final class TickerSub {
        public enum SubMode { UNSET, LAST, LAST_BID_ASK, LAST_BID_ASK_L2 }
        public TickerSub() {}
        boolean notifiedAboutL1Subscription;
        boolean notifiedAboutL2Subscription;
        SubMode submode = SubMode.UNSET;
        int l1count = 0;
        int l2count = 0;
    }
    private static char[] getTickTrends(Ticker.Trends tickTrends) {
        char[] trend = new char[10];

        // There are ten trend slots, each shown as '-', '+' or '=' depending on the sign of its
        // direction.
        for (int trendNum = 0; trendNum < 10; trendNum++){
            double dir = tickTrends.getTrendDirection(trendNum);

            if (dir < 0)
                trend[trendNum] = '-';
            else if (dir > 0)
                trend[trendNum] = '+';
            else
                trend[trendNum] = '=';
        }
        return trend;
    }
    private static String getSizeStr(Ticker ticker, HistTick tick) {
        if (tick == null)
            return "";
        else if (ticker.isL1SubscriptionFailed())
            return ticker.getL1SubscriptionShortError();
        else
            return Integer.toString(tick.size);
    }
    private String getValStr(Ticker ticker, HistTick tick, NumberFormat nf) {
        if (tick == null)
            return "";
        else if (ticker != null && ticker.isL1SubscriptionFailed())
            return ticker.getL1SubscriptionShortError();
        else
            return nf.format(tick.val);
    }

    private final class TickQueueEntry {
        private final Ticker which;
        private int what;
        private final BitSet l2Bid;
        private final BitSet l2Ask;

        TickQueueEntry(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
            this.which = which;
            this.what = what;
            // The BitSets are cloned so that later merging does not change the caller's sets; a
            // null set starts out empty.
            this.l2Bid = l2Bid == null ? new BitSet() : (BitSet)l2Bid.clone();
            this.l2Ask = l2Ask == null ? new BitSet() : (BitSet)l2Ask.clone();
        }

        /**
         * Merging ORs the change bits and book bits, so several updates to one ticker are flushed
         * as a single combined update.
         */
        void add(int what, BitSet l2Bid, BitSet l2Ask) {
            this.what |= what;
            this.l2Bid.or(l2Bid);
            this.l2Ask.or(l2Ask);
        }

        /**
         * Equality and hash depend only on the ticker identity.
         */
        public int hashCode() {
            return which.hashCode();
        }

        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o.getClass() != getClass())
                return false;
            TickQueueEntry other = (TickQueueEntry)o;
            return other.which == which;
        }
    }

    /**
     * For DDE and RTD links only the limit is refreshed here; the second window and tick counter
     * are reset only on the other path.
     */
    private void resetThisSecond() {
        // update maxTicksPerSecond from the settings
        if (ddeLink)
            setMaxTicksPerSecond(apiSettings.getDDEMaxTicksPerSecond());
        else if (rtdGate)
            setMaxTicksPerSecond(apiSettings.getRTDMaxTicksPerSecond());
        else {
            //  reset thisSecond and ticksThisSecond
            thisSecond = System.currentTimeMillis();
            ticksThisSecond = 0;
        }
    }

    private final class TickQueueFlushTask extends TimerTask {
        public void run() {
            // Each flush builds its own NumberFormats, because NumberFormat is not thread safe and
            // this runs on the timer thread.
            NumberFormats nfs = new NumberFormats(APIHandler.this.maximumFractionDigits);
            resetThisSecond();
            synchronized(tickQueue) {
                // A limit of 0 means no limit. Entries that exceed the limit stay queued, in
                // insertion order, for the next run.
                for (Iterator<TickQueueEntry> i = tickQueue.values().iterator(); i.hasNext() && (maxTicksPerSecond == 0 || (ticksThisSecond < maxTicksPerSecond));) {
                    TickQueueEntry tqe = i.next();
                    tickerChanged(tqe.which, tqe.what, tqe.l2Bid, tqe.l2Ask, true, nfs);
                    i.remove();
                }
                // The task cancels itself once the queue is empty. The next tick queued after that
                // schedules a new task.
                if (tickQueue.size() == 0)
                    cancel();
            }
        }
    }

    public void addTickToQueue(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
        synchronized(tickQueue) {
            // The queue is keyed by ticker, so a ticker that is already queued keeps its position
            // and only merges its new changes.
            TickQueueEntry alreadyQueued = tickQueue.get(which);
            if (alreadyQueued != null) {
                alreadyQueued.add(what, l2Bid, l2Ask);
            } else {
                TickQueueEntry newEntry = new TickQueueEntry(which, what, l2Bid, l2Ask);
                tickQueue.put(which, newEntry);
                // A task is only scheduled when the queue goes from empty to one entry, so at most
                // one flush task is pending. It starts one second after thisSecond and then
                // repeats every second.
                if (tickQueue.size() == 1) {
                    if (tickQueueTimer == null)
                        tickQueueTimer = new Timer("API Tick Queue Timer");
                    tickQueueTimer.scheduleAtFixedRate(new TickQueueFlushTask(), new Date(thisSecond + 1000), 1000L);
                }
            }
        }
    }

    @Override
    public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
        tickerChanged(which, what, l2Bid, l2Ask, false, qnhNumberFormats);
    }

    private void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask, boolean doingFlush, NumberFormats localNFs) {
        // Timing is only measured when the debug flag is set, and the nanoseconds are added to a
        // shared counter.
        long startTime = XTPMain.debug_showAPISendingTime ? System.nanoTime() : 0;
        realTickerChanged(which, what, l2Bid, l2Ask, doingFlush, localNFs);
        if (XTPMain.debug_showAPISendingTime)
            QuoteNetHandler.apiTickNanoTime += System.nanoTime() - startTime;
    }
    private final static Ticker.ExtendedL2Tick[] EMPTY_BOOK = new Ticker.ExtendedL2Tick[0];
}
