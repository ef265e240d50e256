package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.history.HistAggregate;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.APISettings;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener,
        QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener,
        AccountMessage.Manager.Listener
{
    private static final Logger L = Logger.getLogger(APIHandler.class.getName());

    private static class NumberFormats
    {
        public final NumberFormat priceFormat;
        public final NumberFormat changeAbsFormat;
        public final NumberFormat changePercFormat;

        /**
         * Setting minimum and maximum to the same value gives a fixed number of decimals. With 2
         * digits, 5 prints as "5.00". Grouping is off so large prices carry no thousands
         * separators.
         */
        private static NumberFormat createNumberFormat(int maximumFractionDigits)
        {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMinimumFractionDigits(maximumFractionDigits);
            nf.setMaximumFractionDigits(maximumFractionDigits);
            nf.setGroupingUsed(false);
            return nf;
        }

        public NumberFormats(int maximumFractionDigits)
        {
            priceFormat = createNumberFormat(maximumFractionDigits);

            // The absolute change shows at most three decimals with trailing zeros dropped, for
            // example 0.5 becomes "0.5". The percentage always shows two decimals.
            changeAbsFormat = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

            changePercFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        }
    }

    /**
     * This flag is static, so it is shared by every handler. Trading also needs the per-connection
     * apiSettings permission.
     */
    private static boolean tradingAllowed = true;

    private final Socket s;

    private PrintWriter sw;
    /**
     * The map is keyed by ticker and holds reference counts for level 1 and level 2. Its size is
     * reported as SUBBEDSYMS.
     */
    private final Map<Ticker, TickerSub> subbedTicks;

    private static final class TickerSub
    {
        /**
         * The modes are listed in increasing depth. They map to the wire values OFF, LTO, ALL and
         * L2 in sendQuoteTickSubscriptionReply.
         */
        public enum SubMode { UNSET, LAST, LAST_BID_ASK, LAST_BID_ASK_L2 }
        boolean notifiedAboutL1Subscription;
        boolean notifiedAboutL2Subscription;
        SubMode submode = SubMode.UNSET;
        int l1count = 0;
        int l2count = 0;

        public TickerSub()
        {
        }
    }

    /**
     * The id is what goes out in the ERROR tag, and 0 means success.
     */
    private enum SubscriptionChangeError
    {
        NONE                   (  0, "No error"),
        SUBSCRIPTION_FAILED    (100, "Tick subscription failed"),
        LEVEL1_ALREADY_0       (101, "Level 1 counter is already 0"),
        LEVEL2_ALREADY_0       (102, "Level 2 counter is already 0");

        public int id;
        public String text;
        SubscriptionChangeError(int id, String text)
        {
            this.id = id;
            this.text = text;
        }
    }

    private int clientMajor;
    private int clientMinor;

    private String exchfield;

    private enum InstrumentSpecifier { ISIN, MSPID, SYMBOL }

    private final APISettings apiSettings;

    /**
     * This is a strict comparison on (major, minor). With clientMajor 1 and clientMinor 69, (1,
     * 70) is older, while 1.70 itself and 2.0 are not.
     */
    private boolean clientIsOlderThan(int major, int minor)
    {
        return (clientMajor < major) || (clientMajor == major && clientMinor < minor);
    }

    private int ticksThisSecond;

    private NumberFormats qnhNumberFormats;

    private boolean useTrends;

    private InstrumentSpecifier preferredInstrumentSpecifier = InstrumentSpecifier.ISIN;

    private boolean formatTBare = false;

    private boolean formatQTRBare = false;

    private boolean isTradingAllowed()
    {
        return tradingAllowed && apiSettings.isTradingPermitted();
    }

    private void sendLine(String line)
    {
        // If api_checkError is on, each line is flushed and checked right away, so a failed write
        // is logged together with the line it was trying to send.
        sw.println(line);
        if (XTPMain.api_checkError)
            if (flushAndCheckError())
                L.warning("Wanted to send " + line);
    }

    public void sendMsg(TMsg msg, Level logLevel)
    {
        // The level check avoids building the log string for FINEST tick traffic when that level
        // is off.
        if (L.isLoggable(logLevel))
            L.log(logLevel, ">> " + msg.toString());
        String text = msg.toString();
        // Send time is accumulated only for writes made on the quote network thread, so time spent
        // on other threads does not skew apiSendNanoTime.
        if (XTPMain.debug_showAPISendingTime && Thread.currentThread() == QuoteNetHandler.getThread())
        {
            long startNanoTime = System.nanoTime();
            sendLine(text);
            QuoteNetHandler.apiSendNanoTime += System.nanoTime() - startNanoTime;
        }
        else
        {
            sendLine(text);
        }
    }

    private void sendEcho(String text, boolean fatal)
    {
        TMsg msg = new TMsg("E", '|');
        msg.addTag("TEXT", text);
        if (fatal)
            msg.addTag("FATAL", "YES");
        sendMsg(msg, Level.INFO);
    }

    /**
     * The fatal echo is sent before the socket closes so the client can still receive the reason.
     * Errors from close or interrupt are swallowed because the connection is being dropped anyway.
     */
    private void dieWithEcho(String text)
    {
        sendEcho(text, true);
        try {
            s.close();
            interrupt();
        } catch (Throwable e) {
        }
    }

    private void sendServerInformation()
    {
        TMsg msg = new TMsg("SI", '|');
        // Locale.US keeps the separator a dot and the digits ASCII whatever the platform locale
        // is.
        MessageFormat mf = new MessageFormat("{0}.{1,number,00}", Locale.US);
        Object[] mfObjects;
        // Report the client's own revision, but never more than 2.21.
        if (2 <= clientMajor && (2 != clientMajor || 21 <= clientMinor))
            mfObjects = new Object[] { 2, 21 };
        else
            mfObjects = new Object[] { clientMajor, clientMinor };
        msg.addTag("REV", mf.format(mfObjects));
        msg.addTag("NAME", Util.getClientInfo().getAppLongName() + " " + Util.getClientInfo().getAppVersion());
        sendMsg(msg, Level.INFO);
    }

    private void addBasicInstrumentExchange(TMsg msg, InstrumentExchange instrumentExchange)
    {
        addBasicInstrumentExchange(msg, instrumentExchange, false, preferredInstrumentSpecifier, exchfield);
    }

    private static void addBasicInstrumentExchange(TMsg msg, InstrumentExchange instrumentExchange, boolean bare,
                                                  InstrumentSpecifier preferredInstrumentSpecifier, String exchangeField)
    {
        // In bare mode only the preferred specifier is written, but the exchange tag is always
        // written. In full mode ISIN, SYMBOL and MSPID all go out, and MSPID only when it is not
        // null.
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.ISIN)
            msg.addTag("ISIN", instrumentExchange.getInstrument().getID());
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.SYMBOL)
            msg.addTag("SYMBOL", instrumentExchange.getInstrumentSymbol());
        msg.addTag(exchangeField, instrumentExchange.getExchange().getID());
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.MSPID)
            msg.addTagNN("MSPID", instrumentExchange.getMSPID());
    }

    private void addBasicInstrumentExchange(TMsg msg, String isin, String symbol, String mspid,
                                            String exchange, boolean bare)
    {
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.ISIN)
            msg.addTag("ISIN", isin);
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.SYMBOL)
            msg.addTag("SYMBOL", symbol);
        msg.addTag(exchfield, exchange);
        if (!bare || preferredInstrumentSpecifier == InstrumentSpecifier.MSPID)
            msg.addTagNN("MSPID", mspid);
    }

    private void sendQuoteTickSubscriptionReply(InstrumentExchange instrumentExchange, TickerSub.SubMode submode,
                                                int l1count, int l2count, SubscriptionChangeError error, Ticker ticker, NumberFormat localNf)
    {
        TMsg msg = new TMsg("QTR", '|');
        addBasicInstrumentExchange(msg, instrumentExchange, formatQTRBare, preferredInstrumentSpecifier, exchfield);
        if (!formatQTRBare)
        {
            if (instrumentExchange.getInstrument().getName() != null)
                msg.addTag("NAME", instrumentExchange.getInstrument().getName());
            msg.addTag("ITYPE", instrumentExchange.getInstrument().getType() );
            if (instrumentExchange.getCurrency() != null)
                msg.addTag("CURRENCY", instrumentExchange.getCurrency());
            if (instrumentExchange.getRIC() != null)
                msg.addTag("RIC", instrumentExchange.getRIC());
            if (ticker != null)
            {
                // PRICESTEP is included only when a reference bid exists, because the step depends
                // on the price level.
                HistTick tick = ticker.getReferenceTick(HistTick.Type.BID, null);
                if (tick != null)
                    msg.addTag("PRICESTEP", localNf.format(
                            instrumentExchange.getPriceStep(tick.val, false)));
            }
        }
        String mode = null;
        switch (submode)
        {
            case UNSET:
                mode = "OFF";
                break;
            case LAST:
                mode = "LTO";
                break;
            case LAST_BID_ASK:
                mode = "ALL";
                break;
            case LAST_BID_ASK_L2:
                mode = "L2";
        }
        msg.addTag("MODE", mode);
        if (!formatQTRBare)
        {
            msg.addTag("L1COUNT", l1count);
            msg.addTag("L2COUNT", l2count);
        }
        // In bare mode the error tags appear only for a real error (id other than 0). In full mode
        // they are always sent, with ERROR 0 and a null ERRORTEXT when no error object is given.
        if (!formatQTRBare || (error != null && error.id != 0))
        {
            msg.addTag("ERROR", error == null ? 0 : error.id);
            msg.addTag("ERRORTEXT", error == null ? null : error.text);
        }
        if (!formatQTRBare)
            msg.addTag("SUBBEDSYMS", subbedTicks.size());
        sendMsg(msg, Level.INFO);
    }

    private static void addTick(TMsg msg, String postfix, Integer reqID, InstrumentExchange instrumentExchange,
                                        HistTick.Type type, String time, String price, String size,
                                        String totalDaySize, String phase, String mmid, int level,
                                        double change, double changeperc,
                                        Ticker.Trends trend, NumberFormats nfs,
                                        boolean formatTBare, boolean useTrends, int orderCount)
    {
        // Most types report the market maker under MMID. LAST and IND switch this tag to FLAGS.
        String flagTag = "MMID", typeStr;
        // A null type is reported as VOLUME.
        if (type == null)
            typeStr = "VOLUME";
        else
            switch (type)
            {
                case LAST:
                    typeStr = "LAST";
                    flagTag = "FLAGS";
                    if (!formatTBare)
                    {
                        if (!Double.isNaN(change))
                        {
                            // CHANGE for LAST carries the postfix, but the PRE branch below writes
                            // CHANGE without it. NaN means no change is known, so both tags are
                            // left out.
                            msg.addTag("CHANGE" + postfix, nfs.changeAbsFormat.format(change));
                            msg.addTag("CHANGEPERC" + postfix, nfs.changePercFormat.format(changeperc));
                        }
                    }
                    break;
                case PRE:
                    typeStr = "CLOSE";
                    if (!formatTBare)
                    {
                        if (!Double.isNaN(change))
                        {
                            msg.addTag("CHANGE", nfs.changeAbsFormat.format(change));
                            msg.addTag("CHANGEPERC", nfs.changePercFormat.format(changeperc));
                        }
                    }
                    break;
                case BID:
                    // A level of 0 or more marks a book entry and selects the L2 names. A negative
                    // level, such as the -1 used for plain ticks, gives L1.
                    if (level >= 0)
                        typeStr = "L2BID";
                    else
                        typeStr = "BID";
                    break;
                case ASK:
                    if (level >= 0)
                        typeStr = "L2ASK";
                    else
                        typeStr = "ASK";
                    break;
                case HIGH:
                    typeStr = "HIGH";
                    break;
                case LOW:
                    typeStr = "LOW";
                    break;
                case OPEN:
                    typeStr = "OPEN";
                    break;
                case IND:
                    typeStr = "IND";
                    flagTag = "FLAGS";
                    break;
                case PHASE:
                    typeStr = "PHASE";
                    break;
                // For an unsupported type, nothing after TYPE is added to the message. Any tags
                // the caller added earlier stay in place.
                default:
                    L.severe("Unsupported tick type: " + type);
                    return;
            }
        msg.addTag("TYPE" + postfix, typeStr);
        if (!formatTBare && useTrends && trend != null)
            msg.addTag("TREND" + postfix, new String(getTickTrends(trend)));
        if (time != null)
            msg.addTag("TIME" + postfix, time);
        if (price != null)
            msg.addTag("PRICE" + postfix, price);
        if (size != null)
            msg.addTag("SIZE" + postfix, size);
        if (!formatTBare && totalDaySize != null)
            msg.addTag("VOLUME" + postfix, totalDaySize);
        // An empty phase string is treated like null.
        if (phase != null && phase.length() > 0)
            msg.addTag("PHASE" + postfix, phase);
        if (mmid != null)
            msg.addTag(flagTag + postfix, mmid);
        // The value -1 turns off RANK, and likewise turns off COUNT below.
        if (level >= 0)
            msg.addTag("RANK" + postfix, level);
        if (orderCount >= 0)
            msg.addTag("COUNT" + postfix, orderCount);
    }

    private void sendHistTick(Integer reqID, InstrumentExchange instrumentExchange,
                              HistTick ht, NumberFormats nfs)
    {
        HistTick.Type type = ht.type;
        String time = Long.toString(ht.getTimeInMillis());
        String price = getValStr(null, ht, qnhNumberFormats.priceFormat);
        String size = Integer.toString(ht.size);
        // This is counted before the message is built, so it includes every historic tick sent.
        ticksThisSecond++;
        TMsg msg = new TMsg("T", '|');
        addBasicInstrumentExchange(msg, instrumentExchange, formatTBare, preferredInstrumentSpecifier, exchfield);
        // Historic ticks are sent without volume, phase, flags, rank, change, trend or order
        // count.
        addTick(msg, "", reqID, instrumentExchange, type, time, price, size, null,
                null, null, -1, Double.NaN, Double.NaN, null, nfs, formatTBare, useTrends, -1);
        if (reqID != null && clientIsAtLeast(1, 70))
            msg.addTag("REQID", reqID);
        sendMsg(msg, Level.FINEST);
    }

    private void sendHistoricalQuoteReply(InstrumentExchange instrumentExchange, int req_granularity,
                                          int ret_granularity, Integer reqid)
    {
        TMsg msg = new TMsg("HQA", '|');
        addBasicInstrumentExchange(msg, instrumentExchange);
        msg.addTag("GRANULARITY", req_granularity);
        msg.addTag("RETURNED", ret_granularity);
        // NUMTICKS is sent as 0, and only for clients before 1.70.
        if (clientIsOlderThan(1, 70))
            msg.addTag("NUMTICKS", 0);
        msg.addTag("REQID", reqid);
        sendMsg(msg, Level.INFO);
    }

    private void sendHistAggregate(Integer reqID, InstrumentExchange instrumentExchange,
                                   int granularity, HistAggregate ha)
    {
        Date start = new Date(ha.getTimeInMillis());
        // Multiplying by 1000L makes the product a long, so a large granularity in seconds cannot
        // overflow int before it is added to the start millis. For example, granularity 60 puts
        // the end 60000 ms after the start.
        Date end = new Date(ha.getTimeInMillis() + granularity * 1000L);
        double open = ha.getOpen(), close = ha.getClose(), high = ha.getHigh(),
               low = ha.getLow();
        long volume = ha.getVolume();
        TMsg msg = new TMsg("HT", '|');
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat time = new SimpleDateFormat("HHmmss");
        NumberFormat nf = qnhNumberFormats.priceFormat;
        addBasicInstrumentExchange(msg, instrumentExchange);
        if (clientIsAtLeast(1, 70))
            msg.addTag("REQID", reqID);
        msg.addTag("STARTDATE", date.format(start));
        msg.addTag("STARTTIME", time.format(start));
        msg.addTag("ENDDATE", date.format(end));
        msg.addTag("ENDTIME", time.format(end));
        msg.addTag("OPEN", nf.format(open));
        msg.addTag("CLOSE", nf.format(close));
        msg.addTag("HIGH", nf.format(high));
        msg.addTag("LOW", nf.format(low));
        msg.addTag("VOLUME", volume);
        sendMsg(msg, Level.INFO);
    }

    private void sendHistoricalQuoteEnd(Integer reqid, InstrumentExchange instrumentExchange)
    {
        // The end-of-history marker exists only from 1.70, so older clients receive nothing here.
        if (clientIsOlderThan(1, 70))
            return;
        TMsg msg = new TMsg("HQE", '|');
        msg.addTag("REQID", reqid);
        addBasicInstrumentExchange(msg, instrumentExchange);
        sendMsg(msg, Level.INFO);
    }
}
