package de.lorvivia.xtpclient.net;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsg;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.settings.APISettings;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class APIHandler extends ProxyThread implements TickerListener,
  OrderManager.OrderChangeListener, QuoteNetHandler.SnapshotListener,
  QuoteNetHandler.LookupListener, BookRequestManager.Listener,
  AccountMessage.Manager.Listener
{
  private static final Logger L = Logger.getLogger(APIHandler.class.getName());

  private static class NumberFormats {
    public final NumberFormat priceFormat;
    public final NumberFormat changeAbsFormat;
    public final NumberFormat changePercFormat;

    /**
     * Fixed fraction digits: with 4 digits, 1.5 becomes "1.5000". US locale keeps the dot as
     * decimal separator whatever the host locale, and grouping is off so the client never sees
     * thousands separators.
     */
    private static NumberFormat createNumberFormat(
        int maximumFractionDigits)
    {
      NumberFormat nf = NumberFormat.getInstance(Locale.US);
      nf.setMinimumFractionDigits(maximumFractionDigits);
      nf.setMaximumFractionDigits(maximumFractionDigits);
      nf.setGroupingUsed(false);
      return nf;
    }

    public NumberFormats(int maximumFractionDigits) {
      priceFormat = createNumberFormat(maximumFractionDigits);
      // The change format drops trailing zeros (0.5 gives "0.5"), while the percentage always has
      // two decimals (0.5 gives "0.50").
      changeAbsFormat = new DecimalFormat("0.###",
          new DecimalFormatSymbols(Locale.US));
      changePercFormat = new DecimalFormat("0.00",
          new DecimalFormatSymbols(Locale.US));
    }
  }

  private final Map<Ticker, TickerSub> subbedTicks;
  private final Map<Integer, OrderSub> trackedOrdersByID;
  private final Map<String, OrderSub> trackedOrdersByExternID;
  private boolean loggedIn;
  private int clientMajor, clientMinor;
  private boolean ddeLink;
  private boolean rtdGate;
  private String idfield, exchfield;
  private boolean ignoretrackorders;
  private final APISettings apiSettings;
  private int maxTicksPerSecond;
  private int ticksThisSecond;
  private long thisSecond;
  private int maxMarketDepthRanks;
  private LinkedHashMap<Ticker, TickQueueEntry> tickQueue;
  private int maximumFractionDigits;
  private NumberFormats qnhNumberFormats;
  private NumberFormats apiHandlerNumberFormats;
  private NumberFormat orderNumberFormat;
  private boolean useTrends;
  private InstrumentSpecifier preferredInstrumentSpecifier =
    InstrumentSpecifier.ISIN;
  private boolean formatTAtomic = false;
  private boolean formatTBare = false;

  private static final class TickerSub {
    public enum SubMode {
      UNSET, LAST, LAST_BID_ASK, LAST_BID_ASK_L2;
    }
    boolean notifiedAboutL1Subscription;
    boolean notifiedAboutL2Subscription;
    SubMode submode = SubMode.UNSET;
    int l1count = 0;
    int l2count = 0;

    public TickerSub() {
    }
  }

  private static final Ticker.ExtendedL2Tick[] EMPTY_BOOK =
    new Ticker.ExtendedL2Tick[0];

  private enum SubscriptionChangeError {
    NONE(0, "No error"),
    SUBSCRIPTION_FAILED(100, "Tick subscription failed"),
    LEVEL1_ALREADY_0(101, "Level 1 counter is already 0"),
    LEVEL2_ALREADY_0(102, "Level 2 counter is already 0");

    public int id;
    public String text;

    SubscriptionChangeError(int id, String text) {
      this.id = id;
      this.text = text;
    }
  }

  private class TickSender {
    private final InstrumentExchange instrumentExchange;
    private final boolean individual;
    private final NumberFormats nfs;

    // postfix numbers the ticks collected in one message if !individual
    private int postfix;
    private TMsg msg;

    public TickSender(InstrumentExchange instrumentExchange,
        boolean individual, NumberFormats nfs)
    {
      this.instrumentExchange = instrumentExchange;
      // The individual argument is ignored, so every tick goes out at once and msg never holds
      // more than one tick.
      this.individual = true;
      this.nfs = nfs;
    }

    public void sendTick(HistTick tick, String phase, double changeAbs,
        double changePerc)
    {
      if(tick == null) return;
      sendTick(tick.type, tick.when.getText(),
          nfs.priceFormat.format(tick.val), Integer.toString(tick.size),
          null, phase, null, -1, changeAbs, changePerc, null, -1);
    }

    public void sendTick(HistTick.Type type, String time, String price,
        String size, String totalDaySize, String phase, String mmid,
        int L1rank, double change, double perc_change, Ticker.Trends trend,
        int orderCount)
    {
      if(msg == null) {
        msg = new TMsg("T", '|');
        addBasicInstrumentExchange(msg, instrumentExchange,
            formatTBare, preferredInstrumentSpecifier, exchfield);
      }
      addTick(msg, (individual ? "" : ("." + postfix)), null, instrumentExchange,
          type, time, price, size, totalDaySize, phase, mmid, L1rank, change,
          perc_change, trend, nfs, formatTBare, useTrends, orderCount);
      if(individual) {
        sendMsg(msg, Level.FINEST);
        msg = null;
      } else {
        postfix++;
      }
    }
  }

  private void realTickerChanged(Ticker which, int what, BitSet l2_bid,
      BitSet l2_ask, boolean doingFlush, NumberFormats localNFs)
  {
    TickerSub ts;
    // Only the lookup is locked; the TickerSub fields are read and written without the lock
    // afterwards.
    synchronized(subbedTicks) {
      ts = subbedTicks.get(which);
    }
    if(ts == null) return;

    // The subscription reply is sent once per TickerSub; on failure the ticker is removed and no
    // ticks follow.
    if(!ts.notifiedAboutL1Subscription &&
        which.isL1SubscriptionCompleted()) {
      ts.notifiedAboutL1Subscription = true;

      if(which.isL1SubscriptionFailed()) {
        sendQuoteTickSubscriptionReply(which.getInstrumentExchange(),
            ts.submode, ts.l1count, ts.l2count,
            SubscriptionChangeError.SUBSCRIPTION_FAILED, null,
            localNFs.priceFormat);
        // Removed without holding subbedTicks, unlike the lookup above.
        subbedTicks.remove(which);
        return;
      }

      sendQuoteTickSubscriptionReply(which.getInstrumentExchange(),
          ts.submode, ts.l1count, ts.l2count, SubscriptionChangeError.NONE,
          which, localNFs.priceFormat);
    }

    // report level 2 availability before the level 2 ticks are filtered out
    if(!ts.notifiedAboutL2Subscription && ts.l2count > 0 &&
        which.isL1SubscriptionCompleted() &&
        !which.isL1SubscriptionFailed()) {
      // On prohibited exchanges the notice goes out at once, without waiting for the level 2
      // subscription to finish.
      if(XTPMain.isAPIL2ProhibitedExchange(
            which.getInstrumentExchange().getExchange())) {
        ts.notifiedAboutL2Subscription = true;
        sendEcho("Level 2 data is unavailable for " +
            which.getInstrumentExchange().getID() + ", only level 1 ticks " +
            "will be sent: API access prohibited", false);
      } else if(which.isL2SubscriptionCompleted()) {
        ts.notifiedAboutL2Subscription = true;

        if(which.isL2SubscriptionFailed()) {
          sendEcho("Level 2 data is unavailable for " +
              which.getInstrumentExchange().getID() + ", only level 1 " +
              "ticks will be sent: " + which.getL2SubscriptionShortError(),
              false);
        }
      }
    }

    // filter out ticks that clients can't understand
    what &= 0x73b887;

    // Clients 2.20 and later get last and indicative as separate bits (0x100000, 0x200000) instead
    // of bit 2; older clients get the opposite.
    if(clientIsAtLeast(2, 20)) {
      what &= ~2;
    } else {
      what &= ~0x300000;
    }

    // level 2 bid and ask
    if(ts.submode != TickerSub.SubMode.LAST_BID_ASK_L2 ||
        XTPMain.isAPIL2ProhibitedExchange(
            which.getInstrumentExchange().getExchange())) {
      // Level 2 is also stripped on prohibited exchanges, which matches the notice sent above.
      what &= ~0x30000;
    }

    // bid and ask
    if(ts.submode == TickerSub.SubMode.LAST) {
      what &= ~5;
    }

    if(what == 0) return; // filtered all bits out -> drop

    // do not report any updates to market depth ranks over a threshold
    if(maxMarketDepthRanks != 0 && l2_bid != null &&
        l2_bid.nextSetBit(0) > maxMarketDepthRanks)
    {
      l2_bid = null;
      what &= ~0x10000;
    }

    if(maxMarketDepthRanks != 0 && l2_ask != null &&
        l2_ask.nextSetBit(0) > maxMarketDepthRanks)
    {
      l2_ask = null;
      what &= ~0x20000;
    }

    if(what == 0) return; // filtered all bits out -> drop

    // do rate limiting if applicable
    if(maxTicksPerSecond > 0) {
      synchronized(tickQueue) {
        // The window restarts only when no backlog is waiting; otherwise a new second could let
        // fresh ticks overtake queued ones.
        if(tickQueue.size() == 0) {
          // no backlog: restart counting if the current second has passed
        long now = System.currentTimeMillis();
        if(now - thisSecond >= 1000L) resetThisSecond();
      }

      // do rate limit if needed
      if(maxTicksPerSecond > 0 && !doingFlush && (ticksThisSecond >=
            maxTicksPerSecond || tickQueue.size() > 0)
      ) {
        // updates coming in too fast, put it into the queue
        addTickToQueue(which, what, l2_bid, l2_ask);
        return;
      }
    }
  }

  // this is NOT part of the queue, this is the "send it now" step
  TickSender tickSender = new TickSender(which.getInstrumentExchange(),
      !formatTAtomic, localNFs);

  Account bookAccount = Account.findAccount(apiSettings.getDefaultAccountID());

  if((what & 0x10000) != 0) {
    assert l2_bid != null;
    Ticker.ExtendedL2Tick[] book_bid = which.getBidBook(bookAccount);
    if(book_bid == null) book_bid = EMPTY_BOOK;
    int bidBookLength = book_bid.length;
    for(int level = l2_bid.nextSetBit(0); level >= 0;
        level = l2_bid.nextSetBit(level + 1)) {
      // A rank beyond the current book length is sent as price 0 and size 0, telling the client
      // that the level was deleted.
      if(level >= bidBookLength) {
        tickSender.sendTick(HistTick.Type.BID, String.valueOf(
              System.currentTimeMillis()), "0", "0", null,
            which.getPhase(), String.valueOf(level), level,
            Double.NaN, Double.NaN, null, 0);
      } else {
      tickSender.sendTick(HistTick.Type.BID, book_bid[level].when.getText(),
          getValStr(which, book_bid[level], localNFs.priceFormat),
          getSizeStr(which, book_bid[level]), null, which.getPhase(),
          book_bid[level].getMMID(), level, Double.NaN,
          Double.NaN, null, book_bid[level].getCount());
      }
    }
  }
  if((what & 0x20000) != 0) {
    assert l2_ask != null;
    Ticker.ExtendedL2Tick[] book_ask = which.getAskBook(bookAccount);
    if(book_ask == null) book_ask = EMPTY_BOOK;
    int askBookLength = book_ask.length;
    for(int level = l2_ask.nextSetBit(0); level >= 0;
        level = l2_ask.nextSetBit(level + 1)) {
      if(level >= askBookLength) {
        tickSender.sendTick(HistTick.Type.ASK, String.valueOf(
              System.currentTimeMillis()), "0", "0", null,
            which.getPhase(), String.valueOf(level), level,
            Double.NaN, Double.NaN, null, 0);
      } else {
        tickSender.sendTick(HistTick.Type.ASK, book_ask[level].when.getText(),
          getValStr(which, book_ask[level], localNFs.priceFormat),
          getSizeStr(which, book_ask[level]), null, which.getPhase(),
          book_ask[level].getMMID(), level, Double.NaN,
          Double.NaN, null, book_ask[level].getCount());
      }
    }
  }
  if((what & 0x1000) != 0) {
    tickSender.sendTick(which.getHigh(), which.getPhase(),
        Double.NaN, Double.NaN);
  }
  if((what & 0x2000) != 0) {
    tickSender.sendTick(which.getLow(), which.getPhase(),
        Double.NaN, Double.NaN);
  }
  if((what & 0x8000) != 0) {
    tickSender.sendTick(which.getOpen(), which.getPhase(),
        Double.NaN, Double.NaN);
  }
  if((what & 0x800) != 0) {
    double changeAbs = which.getChangeAbsVal();
    double changePerc = which.getChangePercVal();
    tickSender.sendTick(which.getPre(), which.getPhase(),
        changeAbs, changePerc);
  }
  if((what & 0x80) != 0) {
    // Phase ticks are sent only to clients 1.90 and later.
    if(clientIsAtLeast(1, 90)) {
      tickSender.sendTick(HistTick.Type.PHASE, null, null,
        null, null, which.getPhase(), null, -1,
        Double.NaN, Double.NaN, null, -1);
    }
  }

  if(clientIsAtLeast(2, 20)) {
    boolean sendLast = (what & 0x100000) != 0;

    if(sendLast) {
      HistTick last = which.getLastTrade();
      Ticker.Trends trends = which.getLastTradeTrends();

      // enables sending updates of daytotalsize when last is empty
      if(last == null) {
        last = new HistTick(HistTick.Type.LAST,
            new TickDate(), 0.0, 0, null);
      }

      tickSender.sendTick(HistTick.Type.LAST,
          last.when.getText(), getValStr(which, last, localNFs.priceFormat),
          getSizeStr(which, last), Long.toString(which.getDayTotalSize()),
          which.getPhase(), last.flags, -1,
          which.getChangeAbsVal(), which.getChangePercVal(),
          trends, -1);
    }

    if((what & 0x200000) != 0)
    {
      HistTick ind = which.getInd();
      if(ind == null) {
        ind = new HistTick(HistTick.Type.IND,
            new TickDate(), 0.0, 0, null);
      }

      tickSender.sendTick(HistTick.Type.IND,
          ind.when.getText(), getValStr(which, ind, localNFs.priceFormat),
          getSizeStr(which, ind), null,
          which.getPhase(), ind.flags, -1,
          Double.NaN, Double.NaN, null, -1);
    }

    // day total size alone, unless it was already sent with the last trade
    if(!sendLast && (what & 0x400000) != 0) {
      tickSender.sendTick(null, null, null, null,
        Long.toString(which.getDayTotalSize()),
        null, null, -1, Double.NaN, Double.NaN, null, -1);
    }
  } else if((what & 0x400002) != 0) {
    HistTick last = which.getLast();
    Ticker.Trends trends = which.getLastTrends();

    // enables sending updates of daytotalsize when last is empty
    if(last == null) {
      last = new HistTick(HistTick.Type.LAST,
          new TickDate(), 0.0, 0, null);
    }

    tickSender.sendTick(HistTick.Type.LAST,
        last.when.getText(), getValStr(which, last, localNFs.priceFormat),
        getSizeStr(which, last), Long.toString(which.getDayTotalSize()),
        which.getPhase(), last.flags, -1,
        which.getChangeAbsVal(), which.getChangePercVal(),
        trends, -1);
  }
  if((what & 1) != 0) {
    HistTick bid = which.getBid(bookAccount);

    if(bid == null) {
      bid = new HistTick(HistTick.Type.BID, new TickDate(), 0.0, 0, null);
    }

    tickSender.sendTick(HistTick.Type.BID, bid.when.getText(),
        getValStr(which, bid, localNFs.priceFormat),
        getSizeStr(which, bid), null, which.getPhase(),
        bid.flags, -1, Double.NaN, Double.NaN,
        which.getBidTrends(), -1);
  }
  if((what & 4) != 0) {
    HistTick ask = which.getAsk(bookAccount);

    if(ask == null) {
      ask = new HistTick(HistTick.Type.ASK, new TickDate(), 0.0, 0, null);
    }

    tickSender.sendTick(HistTick.Type.ASK, ask.when.getText(),
        getValStr(which, ask, localNFs.priceFormat),
        getSizeStr(which, ask), null, which.getPhase(),
        ask.flags, -1, Double.NaN, Double.NaN, which.getAskTrends(), -1);
  }
}

/**
 * Resets the window so a new limit starts with a full allowance for the current second.
 */
private void setMaxTicksPerSecond(int maxTicksPerSecond) {
  this.maxTicksPerSecond = maxTicksPerSecond;
  // restart counting at the current time
  thisSecond = System.currentTimeMillis();
  ticksThisSecond = 0;
}

private static final class OrderSub {
  final boolean oneShot;
  int lastStateCount;
  int lastExecCount;
  int lastSentOSMessageHashCode;

  OrderSub(boolean oneShot) {
    this.oneShot = oneShot;
  }
}

/* sends a snapshot of the order if it is tracked (or tracking is ignored) */
@Override
public void orderBookChanged(Order o, boolean mayTriggerEvent) {
  // A leg's parent is looked up below through getIfDoneParent(), which must not be null.
  if(o.getIfDoneLeg() != 0 && o.getIfDoneParent() == null) {
    // leg without known parent -> do not send
    return;
  }

  synchronized(trackedOrdersByID) {
    OrderSub os = trackedOrdersByID.get(o.getID());
    if(os == null) {
      // An extern id entry is removed on first match and moved under the numeric id, so later
      // updates are found by getID().
      os = trackedOrdersByExternID.remove(o.getExternID());
      if(os == null) {
        if(o.getIfDoneLeg() != 0) {
          // check the parent
          os = trackedOrdersByID.get(o.getIfDoneParentID());
          if(os == null) {
            // check the parent's extern id
            os = trackedOrdersByExternID.remove(
                o.getIfDoneParent().getExternID());
            if(os == null) {
              // unknown leg order
              if(!ignoretrackorders) {
                // drop
                return;
              }
            } else {
              // The tracking entry is stored under the parent's id, so later legs of the same
              // parent find it directly.
              trackedOrdersByID.put(o.getIfDoneParent().getID(), os);
            }
          }
          // A one-shot subscription has already been used by its parent, so a leg never reuses it;
          // with ignoretrackorders the leg is still sent.
          if(os != null && os.oneShot) {
            // remove one shot - can only ever match one order
            os = null;
            // drop
            if(!ignoretrackorders) return;
          }
        } else {
          // unknown order
          if(!ignoretrackorders) {
            // drop
            return;
          }
        }
      } else {
        // previously unknown orderid, but known extern order id:
        // perform an id swap
        trackedOrdersByID.put(o.getID(), os);
      }
    }
    // remove one-shot orders
    if(os != null && os.oneShot) trackedOrdersByID.remove(o.getID());
  }
  // Sent outside the lock so that slow I/O does not block other threads updating the tracking
  // maps.
  sendOrderStatus(o.getSnapshot());
}

@Override
public void quoteSnapshot(InstrumentExchange instrumentExchange,
    String bid, String bid_size, String bid_time, String ask,
    String ask_size, String ask_time, String last, String last_size,
    String last_time, String high, String high_time, String low,
    String low_time, String close, String open, String dayTotalSize)
{
  L.info("Forwarding snapshot");
  // forward the snapshot result
  TMsg msg = new TMsg("QSR", '|');
  addBasicInstrumentExchange(msg, instrumentExchange);
  msg.addTag("ERROR", "0");
  msg.addTag("ERRORTEXT", "No error");

  if(last != null) {
    msg.addTag("LAST", last);
    if(last_size != null) msg.addTag("LASTSIZE", last_size);
    if(last_time != null) msg.addTag("LASTTIME", last_time);
  }
  if(bid != null) {
    msg.addTag("BID", bid);
    if(bid_size != null) msg.addTag("BIDSIZE", bid_size);
    if(bid_time != null) msg.addTag("BIDTIME", bid_time);
  }
  if(ask != null) {
    msg.addTag("ASK", ask);
    if(ask_size != null) msg.addTag("ASKSIZE", ask_size);
    if(ask_time != null) msg.addTag("ASKTIME", ask_time);
  }
  if(open != null) {
    msg.addTag("OPEN", open);
  }
  if(close != null) {
    msg.addTag("CLOSE", close);
  }
  if(high != null) {
    msg.addTag("HIGH", high);
    if(high_time != null) msg.addTag("HIGHTIME", high_time);
  }
  if(low != null) {
    msg.addTag("LOW", low);
    if(low_time != null) msg.addTag("LOWTIME", low_time);
  }

  if(dayTotalSize != null) {
    msg.addTag("VOLUME", dayTotalSize);
  }

  // Clients before 1.60 expect a TREND tag; a neutral one is sent because snapshots carry no trend
  // data.
  if(clientIsOlderThan(1, 60)) {
    // older clients get a neutral trend tag
    msg.addTag("TREND", "==========");
  }

  sendMsg(msg, Level.FINE);
}

@Override
public void quoteSnapshotError(InstrumentExchange instrumentExchange,
    String error)
{
  // send error to the client
  TMsg msg = new TMsg("QSR", '|');
  addBasicInstrumentExchange(msg, instrumentExchange);
  // Error 300 marks a failed snapshot; a successful snapshot reply uses 0.
  msg.addTag("ERROR", "300");
  msg.addTag("ERRORTEXT", error);
  sendMsg(msg, Level.INFO);
}

// handle client information tag
private void handleClientInformation(TMsgParser tmp) {
  String rev=tmp.getTag("REV");
  String name=tmp.getTag("NAME");

  if(rev==null) {
    dieWithEcho("No revision tag in Client Info message, disconnecting...");
    return;
  }

  // identify DDE/RTD clients
  if("DDE client".equals(name)) {
    // A DDE client may report the RTD gate too; this sets a global flag in XTPMain that is never
    // cleared here.
    ddeLink = true;
    if(tmp.getTagAsBoolean("RTDGATEPRESENT", false)) {
      XTPMain.excelRTDGatePresent = true;
    }
    // Rate limiting is enabled only for DDE and RTD clients; other clients keep whatever limit was
    // set before.
    setMaxTicksPerSecond(apiSettings.getDDEMaxTicksPerSecond());
  } else if("Excel-RTD client".equals(name)) {
    rtdGate = true;
    setMaxTicksPerSecond(apiSettings.getRTDMaxTicksPerSecond());
  } else {
    ddeLink = false;
    rtdGate = false;
  }

  // parse client version
  if(rev.indexOf(".")==-1) {
    dieWithEcho("No dot found in client version string, disconnecting...");
    return;
  }

  try {
    // The major version is exactly one character; anything before the dot beyond that is ignored.
    String clientMajorStr=rev.substring(0,1);
    String clientMinorStr=rev.substring(rev.indexOf(".")+1);
    L.info("major=" + clientMajorStr + ", minor=" + clientMinorStr);

    clientMajor=Integer.parseInt(clientMajorStr);
    clientMinor=Integer.parseInt(clientMinorStr);
    // A single-digit minor is scaled so "1.9" and "1.90" both give 90; "2.3" becomes major 2,
    // minor 30, while "2.03" gives 3. Only the first character is read as the major, so "10.1"
    // yields major 1 and minor 10.
    if(clientMinorStr.length()==1) clientMinor*=10;
  } catch(NumberFormatException nfe) {
    dieWithEcho("Cannot parse client version string, disconnecting...");
    return;
  }

  // forbid future client versions
  if(clientMajor>2) {
    dieWithEcho("Cannot handle this client version, disconnecting...");
    return;
  }

  // Sent only after the version checks pass, so a rejected client never gets server information.
  sendServerInformation();

  if(!ddeLink && !rtdGate) {
    if(clientIsOlderThan(1, 40)) {
      sendEcho("API versions before 1.40 are no longer supported, " +
          "please upgrade your client soon!", false);
    } else if(clientIsOlderThan(1, 60)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 1.60", false);
    } else if(clientIsOlderThan(1, 70)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 1.70", false);
    } else if(clientIsOlderThan(1, 80)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 1.80", false);
    } else if(clientIsOlderThan(1, 90)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 1.90", false);
    } else if(clientIsOlderThan(1, 96)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 1.96", false);
    } else if(clientIsOlderThan(2, 0)) {
      sendEcho("Enabling backwards-compatibility mode for API versions " +
          "before 2.00", false);
    }
  }

  // assign id and exchange fields
  if(clientIsOlderThan(1, 80)) {
    idfield="XTPID";
  } else {
    idfield="GENID";
  }
  if(clientIsOlderThan(2, 0)) {
    exchfield="MARKET";
  } else {
    exchfield="EXCHANGE";
  }

  if(clientIsOlderThan(2, 3)) {
    maximumFractionDigits = 4;
  } else {
    maximumFractionDigits = 6;
  }
  // Two separate instances, because NumberFormat is not thread-safe and each user formats on its
  // own thread.
  this.qnhNumberFormats = new NumberFormats(maximumFractionDigits);
  this.apiHandlerNumberFormats = new NumberFormats(maximumFractionDigits);
  this.orderNumberFormat = NumberFormats.createNumberFormat(
      maximumFractionDigits);
  // Set last, so a client rejected above is never marked as logged in.
  loggedIn=true;
}
}
