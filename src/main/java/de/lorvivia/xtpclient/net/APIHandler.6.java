package de.lorvivia.xtpclient.net;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.ExchTradeInfo;
import de.lorvivia.toolkit.ProxyThread;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountMessage;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.StringPools;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orderentry.OrderStrategyParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExpiry;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class APIHandler extends ProxyThread implements TickerListener, OrderManager.OrderChangeListener,
        QuoteNetHandler.SnapshotListener, QuoteNetHandler.LookupListener, BookRequestManager.Listener,
        AccountMessage.Manager.Listener {
    private static final Logger L = Logger.getLogger(APIHandler.class.getName());

    private enum strExecStyle {
        PATIENT(2), NORMAL(5), AGGRESSIVE(8), VERYAGGR(9);
        private int id;
        strExecStyle(int id) {
            this.id = id;
        }
        public int getID(){
            return id;
        }
    }

    private volatile XTPEnvironment environment;
    private final Map<Integer,OrderSub> trackedOrdersByID;
    private final Map<String,OrderSub> trackedOrdersByExternID;
    private String idfield;
    private boolean orderChangeListening = false;

    private static final class OrderSub {
        final boolean oneShot;
        int lastStateCount;
        int lastExecCount;
        int lastSentOSMessageHashCode;

        OrderSub(boolean oneShot) {
            this.oneShot = oneShot;
        }
    }

    private static AtomicLong lastid = new AtomicLong();

    private interface OrderByExternIDListener {
        void orderFound(String externid, Order o);
    }

    /**
     * error is -2 when neither ISIN nor symbol was given, and -1 when no exchange was given. Any
     * malformed field disconnects the client, while business refusals such as account access,
     * strategy support or failed checks only send an echo.
     */
    private void handleAddOrder(TMsgParser tmp, InstrumentExchange instrumentExchange, int error) {
        if (error == -2) {
            dieWithEcho("Neither ISIN nor Symbol specified in order-add request, disconnecting...");
            return;
        } else if (error == -1) {
            dieWithEcho("No exchange specified in order-add request, disconnecting...");
            return;
        }
        if (!isTradingAllowed()) {
            dieWithEcho("API Trading not allowed, disconnecting...");
            return;
        }
        if (!checkCostAcknowledged(tmp))
            return;
        String route = tmp.getTag("ROUTE");
        String buysell = tmp.getTag("BUYSELL");
        int size = -1;
        boolean secondarySize=false;
        // Clients from version 2.3 on may give PRIMARYSIZE or SECONDARYSIZE, but not both, and
        // fall back to SIZE. Older clients only send an integer SIZE.
        if (clientIsAtLeast(2,3)) {
            String sizespec = tmp.getTag("SECONDARYSIZE");
            if (sizespec == null) {
                sizespec = tmp.getTag("PRIMARYSIZE");
            } else {
                secondarySize = true;
                if (tmp.hasTag("PRIMARYSIZE")) {
                    dieWithEcho("Cannot specify both primary and secondary sizes, disconnecting...");
                    return;
                }
            }
            if (sizespec == null)
                sizespec = tmp.getTag("SIZE");
            try {
                double sizeDouble = Double.parseDouble(sizespec);
                // Fractional sizes are rounded toward the side that keeps the order whole. A sell
                // rounds down, so 10.7 becomes 10 and never sells more than requested. A buy
                // rounds up, so 10.2 becomes 11.
                if ("SELL".equals(buysell)) {
                    size =  (int) Math.floor(sizeDouble);
                } else {
                    size = (int) Math.ceil(sizeDouble);
                }
            } catch (Exception e) {
                size = -1;
            }
        } else
            size = tmp.getTagAsInt("SIZE");
        double limit = tmp.getTagAsDouble("LIMIT");
        String type = tmp.getTag("TYPE");
        double limit2 = tmp.getTagAsDouble("LIMIT2");
        double ifDoneProfit = tmp.getTagAsDouble("IFDONEPROFIT", 0.0);
        double ifDoneStop = tmp.getTagAsDouble("IFDONESTOP", 0.0);
        boolean ifDoneMOC = "YES".equals(tmp.getTag("IFDONEMOC"));
        String filltype = tmp.getTag("FILLTYPE");
        int visibleSize = tmp.getTagAsInt("VISSIZE",0);
        String validuntil = tmp.getTag("VALIDUNTIL");
        String accountID = tmp.getTagC("ACCOUNT",StringPools.ACCOUNT_POOL);
        String update = tmp.getTag("UPDATE");
        String externid = tmp.getTag("EXTERNID");
        long orderTimestamp = tmp.getTagAsLong("OTS");
        OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp,"PRICECHECK");
        String comment = tmp.getTag("COMMENT");
        String phase = tmp.getTag("PHASE");
        String openclose = tmp.getTag("OPENCLOSE");
        boolean active = !"NO".equals(tmp.getTag("ACTIVE"));
        String strategyID = tmp.getTag("STRATEGY");
        String strategyExecStyle = tmp.getTag("STR_EXECSTYLE");
        int strategyExecutionStyle= -1;
        String strategyStart= tmp.getTag("STR_START");
        Date strategyStartTime = null;
        String strategyEnd= tmp.getTag("STR_END");
        Date strategyEndTime = null;
        int strategyMinVol = tmp.getTagAsInt("STR_MINPCTVOL", 0);
        int strategyMaxVol = tmp.getTagAsInt("STR_MAXPCTVOL", 0);
        String strategyTrigger = tmp.getTag("STR_TRIGGER");
        if (buysell==null) {
            dieWithEcho("Buy or Sell not specified in order-add request, disconnecting...");
            return;
        }
        if (size<0) {
            dieWithEcho("Invalid or missing size specification in order-add request, disconnecting...");
            return;
        }
        if (limit<0.0) {
            dieWithEcho("Invalid or missing limit specification in order-add request, disconnecting...");
            return;
        }
        // A missing LIMIT2 is read as a negative value and quietly becomes 0. A negative LIMIT2
        // that was actually sent is rejected.
        if (limit2<0.0 && tmp.hasTag("LIMIT2")) {
            dieWithEcho("Invalid limit2 specification in order-add request, disconnecting...");
            return;
        } else if (limit2<0.0) {
            limit2=0.0;
        }
        // A zero IfDone price counts as invalid only when the tag was present. When the tag is
        // absent, 0.0 means no IfDone leg.
        if (ifDoneProfit == 0.0 && tmp.hasTag("IFDONEPROFIT")) {
            dieWithEcho("Invalid IfDoneProfit specification in order-add request, disconnecting...");
            return;
        }
        if (ifDoneStop == 0.0 && tmp.hasTag("IFDONESTOP")) {
            dieWithEcho("Invalid IfDoneStop specification in order-add request, disconnecting...");
            return;
        }
        int itype;
        if (buysell.equals("BUY")) itype=0;
        else if (buysell.equals("SELL")) itype=1;
        else {
            dieWithEcho("BUYSELL string specified invalid value, disconnecting...");
            return;
        }
        // EXTERNID is limited to 64 characters. A null value is allowed and is replaced with a
        // generated id further down.
        if (externid!=null && externid.length()>64) {
            dieWithEcho("EXTERNID maximum length is 64chars, disconnecting...");
            return;
        }

        Date validity;

        // Without VALIDUNTIL the order is valid for the current trading day. Today's date is taken
        // in the exchange's time zone and carried over to UTC. The calendar is cloned so the
        // conversion cannot change the exchange's shared calendar.
        if (validuntil == null) {
            // valid for trading day, use exchange time zone
            Calendar exchangeCalendar = (Calendar) instrumentExchange.getCalendar().clone();
            long utcDateMillis = Util.convertDate(System.currentTimeMillis(), exchangeCalendar, Util.createUTCCalendar());
            validity = new Date(utcDateMillis);
        } else {
            SimpleDateFormat sdf = Util.createUTCYYYYMMDDFormat();
            try {
                validity = sdf.parse(validuntil);
            } catch (ParseException p) {
                dieWithEcho("Could not parse validity date, parsing failed at character " + p.getErrorOffset() + " of the string '" + validuntil + "', disconnecting...");
                return;
            }
        }

        Account account = getAccount(accountID, instrumentExchange.getExchange());
        if (account==null) {
            sendEcho("No access to account '"+accountID+"'", false);
            return;
        }

        int stopmode=-1;
        if (type!=null) {
            if ("STD".equalsIgnoreCase(type) || "STOP".equalsIgnoreCase(type))
                stopmode = 0;
            else if ("DISCRET".equalsIgnoreCase(type))
                stopmode = 1;
            else if ("PEGGED".equalsIgnoreCase(type))
                stopmode = 2;
            else if ("DYNABEAT".equalsIgnoreCase(type))
                stopmode = 3;
            else {
                dieWithEcho("Invalid TYPE specified, disconnecting...");
                return;
            }
        }

        // FILLTYPE STD means no restriction and is stored as null. Other supported values are
        // stored in upper case.
        if (filltype != null) {
            if ("STD".equalsIgnoreCase(filltype)) {
                filltype = null;
            } else {
                if (isSupportedOrderRestriction(filltype)) {
                    filltype = filltype.toUpperCase();
                } else {
                    dieWithEcho("Invalid FILLTYPE specified, disconnecting...");
                    return;
                }
            }
        }

        int openingclosing;
        if (openclose != null) {
            if ("OPEN".equalsIgnoreCase(openclose))
                openingclosing=1;
            else if ("CLOSE".equalsIgnoreCase(openclose))
                openingclosing=2;
            else if ("AUTO".equalsIgnoreCase(openclose))
                openingclosing=0;
            else {
                dieWithEcho("Invalid OPENCLOSE specified, disconnecting...");
                return;
            }
        } else
            openingclosing=0;

        if (strategyID != null) {
            ExchTradeInfo eti = instrumentExchange.getExchange().getTradeInfo();
            if (eti == null || eti.strategies == null || eti.strategies.length == 0) {
                sendEcho("Exchange " + instrumentExchange.getExchange().getID() + " is not capable of strategies", false);
                return;
            }
            // match the strategy by name first, then by id
            int i;
            // Names take priority over ids. An id is only tried when no strategy name matches, so
            // a name that equals another strategy's id resolves by name.
            for (i=0; i!=eti.strategies.length; i++) {
                if (strategyID.equalsIgnoreCase(eti.strategies[i].name))
                    break;
            }
            if (i==eti.strategies.length) {
                for (i=0; i!=eti.strategies.length; i++) {
                    if (strategyID.equalsIgnoreCase(eti.strategies[i].id))
                        break;
                }
                if (i==eti.strategies.length) {
                    sendEcho("Exchange " + instrumentExchange.getExchange().getID() + " does not know strategy '" + strategyID + "'", false);
                    return;
                }
            }
            // From here on, strategyID always holds the exchange's id, even when the client sent a
            // name.
            strategyID=eti.strategies[i].id;
        }

        if (strategyExecStyle != null) {
            try {
                // STR_EXECSTYLE may be a raw number or an enum name such as NORMAL. An empty
                // string throws in charAt, and the catch turns that into a disconnect.
                if (Character.isDigit(strategyExecStyle.charAt(0))) {
                    strategyExecutionStyle = Integer.parseInt(strategyExecStyle);
                } else {
                    // valueOf is case-sensitive, so only upper-case names such as PATIENT match.
                    // Any other spelling disconnects.
                    strategyExecutionStyle = strExecStyle.valueOf(strategyExecStyle).getID();
                }
            } catch (Exception e) {
                dieWithEcho("Could not parse strategyExecutionStyle, parsing failed by " + e.getMessage() + ", disconnecting...");
                return;
            }
        }
        if (strategyStart != null) {
            // Only the time of day is parsed from HHmmss. The resulting Date carries no calendar
            // date.
            SimpleDateFormat time = new SimpleDateFormat("HHmmss");
            try {
                strategyStartTime = time.parse(strategyStart);
            } catch (ParseException p) {
                dieWithEcho("Could not parse strategyStartTime, parsing failed at character " + p.getErrorOffset() + " of the string '" + strategyStart + "', disconnecting...");
                return;
            }
        }
        if (strategyEnd != null) {
            SimpleDateFormat time = new SimpleDateFormat("HHmmss");
            try {
                strategyEndTime = time.parse(strategyEnd);
            } catch (ParseException p) {
                dieWithEcho("Could not parse strategyEndTime, parsing failed at character " + p.getErrorOffset() + " of the string '" + strategyEnd + "', disconnecting...");
                return;
            }
        }

        // When no EXTERNID is given, a unique one is built from the clock. If the clock has not
        // moved past the last id handed out, the id is bumped to lastid+1, so two orders in the
        // same millisecond still get distinct, strictly increasing ids. For example, lastid 1000
        // and a clock of 1000 gives 1001.
        if (externid==null) {
            // generate a unique, strictly increasing id based on the current time
            long thisid=System.currentTimeMillis();
            long cur;
            // The compare-and-set loop retries if another handler thread changed lastid between
            // the read and the write. This keeps the ids unique across all APIHandler instances,
            // because lastid is static.
            do {
                cur = lastid.get();
                if (cur>=thisid)
                    thisid=cur+1;
            } while (!lastid.compareAndSet(cur,thisid));
            externid = "_XTP_" + String.valueOf(thisid);
        } else {
            // A client-supplied EXTERNID must not match any order already known to the order
            // manager. Generated ids are not checked.
            if (environment.getOrderManager().findOrderByExternID(externid) != null) {
                dieWithEcho("The supplied EXTERNID "+externid+" has already been used, disconnecting...");
                return;
            }
        }

        String clientSource = "API";
        // for pegged orders LIMIT2 is the stop offset, otherwise the stop price
        double stopPrice, stopOffset;
        // Stop mode 2 is PEGGED. For it, LIMIT2 is the offset and the stop price stays 0.
        if (stopmode == 2) {
            stopPrice = 0;
            stopOffset = limit2;
        } else {
            stopPrice = limit2;
            stopOffset = 0;
        }
        OrderCheck.OrderParams orderParams =
                new OrderCheck.OrderParams(account, instrumentExchange.getInstrument().getID(), instrumentExchange.getExchange(),
                        active, itype, size, limit,
                        stopmode, stopPrice, stopOffset, false,
                        phase, filltype,
                        ifDoneProfit, false, ifDoneStop, false, ifDoneMOC, null, null);

        // The interactive price check is skipped when running headless or when the client asks for
        // NEVER.
        OrderCheck orderCheck = OrderCheck.checkAll(
                environment, instrumentExchange, orderParams, !XTPMain.headless && priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag, clientSource);

        if (!orderCheck.passed()) {
            sendEcho("Check failed, order not sent: "+orderCheck.getFailureString(), false);
            return;
        }
        // Tracking is registered before the order is sent, so status changes caused by the send
        // are not missed. UPDATE=OFF makes the subscription one-shot.
        trackOrderExternID(externid, update==null || !update.equals("OFF"));

        OrderExpiry expiry = new OrderExpiry(null, validity);
        if (!TradeNetHandler.sendOrder(null, orderCheck, clientSource,
                new OrderCreateParams(orderParams, instrumentExchange, route, visibleSize,
                        expiry, externid, orderTimestamp, 0, comment, openingclosing, secondarySize,
                        new OrderStrategyParams(strategyID, strategyExecutionStyle, strategyStartTime, strategyEndTime, strategyMinVol, strategyMaxVol, strategyTrigger)))) {
            dieWithEcho("Error occurred while sending order, disconnecting...");
            return;
        }
        L.info("Order added");
    }

    private void trackOrderExternID(String externID, boolean continuously) {
        // All three tracking maps share the trackedOrdersByID lock. The listener is registered
        // with the order manager only once per handler, guarded by orderChangeListening.
        synchronized (trackedOrdersByID) {
            if (continuously) {
                L.info("Adding order for update, externid = " + externID);
                trackedOrdersByExternID.put(externID, new OrderSub(false));
            } else {
                trackedOrdersByExternID.put(externID, new OrderSub(true));
            }
            if (!orderChangeListening) {
                orderChangeListening = true;
                environment.getOrderManager().addOrderChangeListener(APIHandler.this);
            }
        }
    }

    private void trackOrder(Order o, boolean continuously) {
        synchronized (trackedOrdersByID) {
            if (continuously) {
                L.info("Adding order for update, id = "+o.getID());
                trackedOrdersByID.put(o.getID(), new OrderSub(false));
            } else {
                trackedOrdersByID.put(o.getID(), new OrderSub(true));
            }
            if (!orderChangeListening) {
                orderChangeListening = true;
                environment.getOrderManager().addOrderChangeListener(APIHandler.this);
            }
        }
    }

    /**
     * Adds a one-shot subscription only when none exists yet, so an existing continuous
     * subscription is not downgraded.
     */
    private void trackOrderOneShot(Order o) {
        synchronized (trackedOrdersByID) {
            OrderSub os = trackedOrdersByID.get(o.getID());
            if (os == null) {
                trackedOrdersByID.put(o.getID(), new OrderSub(true));
                if (!orderChangeListening) {
                    orderChangeListening = true;
                    environment.getOrderManager().addOrderChangeListener(APIHandler.this);
                }
            }
        }
    }

    private final class OrderChanger implements OrderByExternIDListener {
        private TMsgParser tmp;

        public OrderChanger(TMsgParser tmp) {
            this.tmp=tmp;
        }

        public OrderChanger(Order o, TMsgParser tmp) {
            this.tmp=tmp;
            doChange(o);
        }

        @Override
        public void orderFound(String externid, Order o) {
            if (o==null) {
                sendEcho("Unable to find order with externid " + externid, false);
                return;
            }
            doChange(o);
        }

        /**
         * The snapshot is taken before any change, so status replies reflect the order as it was
         * when the request arrived.
         */
        private void doChange(Order o) {
            OrderSnapshot orderSnapshot = o.getSnapshot();

            boolean update = !"OFF".equals(tmp.getTag("UPDATE"));
            trackOrder(o, update);

            // Counts the tags that only identify the order or set UPDATE. If these are the only
            // tags present, the message just changes the subscription, and the current status is
            // sent back.
            int tagCount = 0;
            if (tmp.hasTag("EXTERNID"))
                tagCount++;
            if (tmp.hasTag(idfield))
                tagCount++;
            if (tmp.hasTag("UPDATE"))
                tagCount++;

            if (tmp.getTagCount() == tagCount) {
                L.info("Ignoring message, update change only");
                sendOrderStatus(orderSnapshot);
                return;
            }

            Integer size = tmp.getTagAsInteger("SIZE",null);
            Double limit = tmp.getTagAsDouble("LIMIT",null);
            Double limit2 = tmp.getTagAsDouble("LIMIT2",null);
            String filltype = tmp.getTag("FILLTYPE");
            Integer visibleSize = tmp.getTagAsInteger("VISSIZE",null);

            String valid = tmp.getTag("VALIDUNTIL");

            OrderCheck.PriceCheckFlag priceCheckFlag = getTagAsPriceCheckFlag(tmp,"PRICECHECK");

            String phase = tmp.getTag("PHASE");
            boolean active = !"NO".equals(tmp.getTag("ACTIVE"));

            // Once an order is filled, cancelled or expired, change fields are refused with a
            // notice. A message without change fields still gets the status.
            if (!orderSnapshot.isModifiable()) {
                if (size != null || limit != null || limit2 != null || visibleSize != null || valid != null || phase != null) {
                    sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
                }
                sendOrderStatus(orderSnapshot);
                return;
            }

            OrderExpiry expiry;
            if (valid == null) {
                expiry = null;
            } else {
                SimpleDateFormat sdf = Util.createUTCYYYYMMDDFormat();
                try {
                    expiry = new OrderExpiry(null, sdf.parse(valid));
                } catch (ParseException pe) {
                    dieWithEcho("Could not parse validity date, parsing failed at character " + pe.getErrorOffset() + " of the string '" + valid + "', disconnecting...");
                    return;
                }
            }

            if (filltype != null) {
                if ("STD".equalsIgnoreCase(filltype)) {
                    filltype = null;
                } else {
                    if (isSupportedOrderRestriction(filltype)) {
                        filltype = filltype.toUpperCase();
                    } else {
                        dieWithEcho("Invalid FILLTYPE specified, disconnecting...");
                        return;
                    }
                }
            }

            String clientSource = "API";

            Double stopPriceD, stopOffsetD;

            // for pegged orders LIMIT2 is the stop offset, otherwise the stop price
            if (limit2 != null) {
                // Whether LIMIT2 is a stop price or an offset follows the existing order's stop
                // mode, not anything in the message.
                if (orderSnapshot.getStopMode(false) == 2) {
                    stopPriceD = null;
                    stopOffsetD = limit2;
                } else {
                    stopPriceD = limit2;
                    stopOffsetD = null;
                }
            } else {
                stopOffsetD = stopPriceD = null;
            }

            // An offset sent over the API is always absolute. When no offset is changed, the
            // percent flag stays null, leaving it unchanged.
            Boolean stopOffsetInPercent = stopOffsetD != null ? Boolean.FALSE : null;

            OrderChangeParams change = OrderChangeParams.create(orderSnapshot, null, active, size, limit, expiry, stopPriceD, stopOffsetD,
                    stopOffsetInPercent, visibleSize, phase, filltype, null);

            OrderCheck.OrderParams orderParams =
                    new OrderCheck.OrderParams(change);

            // Unlike order-add, this check ignores the headless flag and passes no
            // InstrumentExchange.
            OrderCheck orderCheck = OrderCheck.checkAll(
                    environment, null, orderParams, priceCheckFlag != OrderCheck.PriceCheckFlag.NEVER, priceCheckFlag, clientSource);

            if (!orderCheck.passed()) {
                sendEcho("Check failed, order not changed: "+orderCheck.getFailureString(), false);
                return;
            }

            Order.OrderActionResult result = Order.changeOrder(change, orderCheck, clientSource);

            if (result == Order.OrderActionResult.ERROR) {
                dieWithEcho("Error occurred while sending order-change request, disconnecting...");
            } else if (result == Order.OrderActionResult.UNMODIFIABLE) {
                sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
                sendOrderStatus(orderSnapshot);
            }
        }
    }

    /**
     * Exactly one lookup path is used. A numeric id in idfield takes precedence, and EXTERNID is
     * used only when that is absent. The EXTERNID lookup may finish later through the
     * OrderByExternIDListener callback.
     */
    private void handleChangeOrder(TMsgParser tmp) {
        String externid = tmp.getTag("EXTERNID");
        Integer xtpid = tmp.getTagAsInteger(idfield, null);
        if (!isTradingAllowed()) {
            dieWithEcho("API Trading not allowed, disconnecting...");
            return;
        }
        if (externid==null && xtpid==null) {
            dieWithEcho("Neither "+idfield+" nor EXTERNID specified in order-change message, disconnecting...");
            return;
        }
        if (xtpid == null) {
            findOrderByExternIDWithWait(externid, new OrderChanger(tmp));
        } else {
            Order o = environment.getOrderManager().findOrderByID(xtpid);
            if (o==null) {
                sendEcho("Unable to find order with "+idfield+" ID "+xtpid, false);
                return;
            }
            // The constructor performs the change right away. The object is not kept.
            new OrderChanger(o, tmp);
        }
    }

    private final class OrderCanceler implements OrderByExternIDListener {
        public OrderCanceler() {
        }

        /**
         * The constructor cancels right away. The no-arg form is for the EXTERNID callback path.
         */
        public OrderCanceler(Order o) {
            doCancel(o);
        }

        @Override
        public void orderFound(String externid, Order o) {
            if (o==null) {
                sendEcho("Unable to find order with externid " + externid, false);
                return;
            }
            doCancel(o);
        }

        private void doCancel(Order o) {
            OrderSnapshot orderSnapshot = o.getSnapshot();

            if (!orderSnapshot.isModifiable()) {
                sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
                return;
            }
            // A subscription is ensured before cancelling, so the client receives the resulting
            // status change.
            trackOrderOneShot(o);
            Order.OrderActionResult result = o.doCancel("API");
            if (result==Order.OrderActionResult.ERROR) {
                dieWithEcho("Error occurred while sending order-cancellation request, disconnecting...");
            } else if (result== Order.OrderActionResult.UNMODIFIABLE) {
                sendEcho("The specified order is no longer modifiable.  It's either filled, cancelled or expired.", false);
                sendOrderStatus(orderSnapshot);
            }
        }
    }
}
