/*
 * Vets an order before it is created, changed, activated, deactivated or accepted, and records how
 * the user answered. checkAll runs the sequence: capabilityCheck rejects what the exchange does
 * not permit, crossCheck finds the user's own opposite orders that could trade against it and
 * offers to cancel them, and priceCheck waits for market data to compare price, volume, fair value
 * and previous-day size against the configured limits. Every dialog goes through checkConfirm on
 * the Swing event thread. Each check's outcome is an OrderConfirmation of conditions hit versus
 * conditions the user accepted, and the returned OrderCheck holds both, with null marking a check
 * the sequence never reached.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.lookup.AbstractLookup;
import de.lorvivia.xtpclient.lookup.AsyncInstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderRestrictionsCombo;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.settings.PriceCheckSettings;
import de.lorvivia.xtpclient.settings.PriceCheckSettingsEditor;

import java.awt.Component;
import java.awt.EventQueue;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Immutable result of one checkAll run; a confirmation is null when the sequence stopped before
 * that check, so passed() is true only when both checks were reached and each passed.
 */
public final class OrderCheck {

    private static final Logger logger = Logger.getLogger(OrderCheck.class.getName());
    /**
     * Formats the percentage distances shown in the price-check dialog with two decimals; callers
     * pass Math.abs of the diff, so -6.25 is shown as 6.25.
     */
    private static final DecimalFormat PC_PDF = new DecimalFormat("0.00");

    /**
     * Pairs a tick with a currency code; it is carried in OrderParams and copied by
     * cloneForOCOStop, while priceCheck obtains its reference prices from the Ticker.
     */
    public static class ReferenceQuote {
        public final HistTick tick;
        public final String currency;

        public ReferenceQuote(HistTick tick, String currency) {
            this.tick = tick;
            this.currency = currency;
        }
    }

    /**
     * Flattened, immutable view of the order as it would stand after the send, so every check
     * reads one set of values whatever the action. order is null only for CREATE, and every
     * constructor sets isOpeningOrder to false, which matters for the openingOnly setting in
     * priceCheck.
     */
    public static class OrderParams {
        /**
         * The action being checked; capabilityCheck and checkAll branch on it, and getDisplayName
         * supplies the localized word placed in the confirmation dialog's title.
         */
        public static enum SendType {
            CREATE {
                @Override
                public String getDisplayName() {
                    return Messages.getString("OrderCheck.createSendTypeDisplayName");
                }
            },

            CHANGE {
                @Override
                public String getDisplayName() {
                    return Messages.getString("OrderCheck.changeSendTypeDisplayName");
                }
            },

            ACTIVATE {
                @Override
                public String getDisplayName() {
                    return Messages.getString("OrderCheck.activateSendTypeDisplayName");
                }
            },

            DEACTIVATE {
                @Override
                public String getDisplayName() {
                    return Messages.getString("OrderCheck.deactivateSendTypeDisplayName");
                }
            },

            ACCEPT {
                @Override
                public String getDisplayName() {
                    return Messages.getString("OrderCheck.acceptSendTypeDisplayName");
                }
            };

            public abstract String getDisplayName();
        }

        public final SendType sendType;
        public final Order order;
        public final Account account;
        public final String instrumentID;
        public final Exchange exchange;
        public final boolean active;
        public final int type;
        public final int size;
        /**
         * A price of 0.0 means a market order; capabilityCheck, priceCheck and addOrderString all
         * test for that value.
         */
        public final double price;
        public final int stopMode;
        public final double stopPrice;
        public final double stopOffset;
        public final boolean stopOffsetInPercent;
        public final String validPhase;
        public final String restrictions;
        public final double ifDoneProfit;
        public final double ifDoneStop;
        public final boolean ifDoneMOC;
        public final boolean isOpeningOrder;
        public final boolean ifDoneProfitAbsolute;
        public final boolean ifDoneStopAbsolute;
        public final String cashAccount;
        /**
         * Set by the create and change constructors only; the snapshot-based constructors leave it
         * null.
         */
        public final ReferenceQuote referenceQuote;

        /**
         * Params for accepting a quote: the price is the snapshot's quote accept price instead of
         * its limit, and the current activation flag is kept.
         */
        public OrderParams(OrderSnapshot orderSnapshot) {
            this(orderSnapshot, SendType.ACCEPT, orderSnapshot.getQuoteAcceptPrice(),
                    orderSnapshot.getActivation(false));
        }

        /**
         * Params for toggling activation; true gives ACTIVATE and false DEACTIVATE, with the limit
         * taken unchanged from the snapshot.
         */
        public OrderParams(OrderSnapshot orderSnapshot, boolean active) {
            this(orderSnapshot, active ? SendType.ACTIVATE : SendType.DEACTIVATE, orderSnapshot.getLimit(false), active);
        }

        /**
         * Shared by the snapshot constructors: identity fields (account, instrument, exchange,
         * type, stop mode) come from the live Order, every editable value comes from the snapshot,
         * and no reference quote is attached.
         */
        private OrderParams(OrderSnapshot orderSnapshot, SendType sendType, double price, boolean active) {
            this.sendType = sendType;
            this.price = price;
            this.active = active;

            order = orderSnapshot.order;
            account = order.getAccount();
            instrumentID = order.getInstrumentID();
            exchange = order.getExchange();
            type = order.getType();
            size = orderSnapshot.getSize(false);
            stopMode = order.getStopMode();
            stopPrice = orderSnapshot.getStopPrice(false);
            stopOffset = orderSnapshot.getStopOffset(false);
            stopOffsetInPercent = orderSnapshot.isStopOffsetInPercent(false);
            validPhase = orderSnapshot.getPhase(false);
            restrictions = orderSnapshot.getRestrictions(false);
            ifDoneProfit = orderSnapshot.getIfDoneProfit(false);
            ifDoneProfitAbsolute = orderSnapshot.isIfDoneProfitAbsolute(false);
            ifDoneStop = orderSnapshot.getIfDoneStop(false);
            ifDoneStopAbsolute = orderSnapshot.isIfDoneStopAbsolute(false);
            ifDoneMOC = orderSnapshot.isIfDoneMOC(false);
            isOpeningOrder = false;
            cashAccount = orderSnapshot.getCashAccount(false);
            referenceQuote = null;
        }

        /**
         * Merges a change request onto the order's current snapshot: each non-null field of the
         * change overrides, a null keeps the snapshot's value. For example, a change with only
         * limit set to 101.5 yields price 101.5 and every other value as in the snapshot.
         */
        public OrderParams(OrderChangeParams change) {
            sendType = SendType.CHANGE;
            order = change.order;
            account = order.getAccount();
            instrumentID = order.getInstrumentID();
            exchange = order.getExchange();
            type = order.getType();
            stopMode = order.getStopMode();

            OrderSnapshot orderSnapshot = order.getSnapshot();

            active = change.active != null ? change.active.booleanValue() : orderSnapshot.getActivation(false);
            size = change.size != null ? change.size.intValue() : orderSnapshot.getSize(false);
            price = change.limit != null ? change.limit.doubleValue() : orderSnapshot.getLimit(false);
            stopPrice = change.stopPrice != null ? change.stopPrice.doubleValue() : orderSnapshot.getStopPrice(false);
            stopOffset = change.stopOffset != null ? change.stopOffset.doubleValue() : orderSnapshot
                    .getStopOffset(false);
            stopOffsetInPercent = change.stopOffsetInPercent != null ? change.stopOffsetInPercent.booleanValue()
                    : orderSnapshot.isStopOffsetInPercent(false);
            validPhase = change.validPhase != null ? change.validPhase : orderSnapshot.getPhase(false);
            restrictions = change.restrictions != null ? change.restrictions : orderSnapshot.getRestrictions(false);
            ifDoneProfit = change.ifDoneProfit != null ? change.ifDoneProfit.doubleValue() : orderSnapshot
                    .getIfDoneProfit(false);
            // Each absolute flag follows its value: it is taken from the change only when the
            // matching if-done value is present there, so a flag always travels with the number it
            // describes.
            ifDoneProfitAbsolute = change.ifDoneProfit != null ? change.ifDoneProfitAbsolute : orderSnapshot
                    .isIfDoneProfitAbsolute(false);
            ifDoneStop = change.ifDoneStop != null ? change.ifDoneStop.doubleValue() : orderSnapshot
                    .getIfDoneStop(false);
            ifDoneStopAbsolute = change.ifDoneStop != null ? change.ifDoneStopAbsolute : orderSnapshot
                    .isIfDoneStopAbsolute(false);
            ifDoneMOC = change.ifDoneMOC != null ? change.ifDoneMOC.booleanValue() : orderSnapshot.isIfDoneMOC(false);

            cashAccount = change.cashAccount != null ? change.cashAccount : orderSnapshot.getCashAccount(false);

            isOpeningOrder = false;
            referenceQuote = change.referenceQuote;
        }

        /**
         * Params for a new order; order stays null, so the change rules in capabilityCheck, which
         * need an existing order, do not apply.
         */
        public OrderParams(Account account, String instrumentID, Exchange exchange, boolean active, int type,
                int size, double price, int stopMode, double stopPrice, double stopOffset,
                boolean stopOffsetInPercent, String validPhase, String restrictions, double ifDoneProfit,
                boolean ifDoneProfitAbsolute, double ifDoneStop, boolean ifDoneStopAbsolute, boolean ifDoneMOC,
                ReferenceQuote referenceQuote, String cashAccount) {
            sendType = SendType.CREATE;
            order = null;
            this.account = account;
            this.instrumentID = instrumentID;
            this.exchange = exchange;
            this.active = active;
            this.type = type;
            this.size = size;
            this.price = price;
            this.stopMode = stopMode;
            this.stopPrice = stopPrice;
            this.stopOffset = stopOffset;
            this.stopOffsetInPercent = stopOffsetInPercent;
            this.validPhase = validPhase;
            this.restrictions = restrictions;
            this.ifDoneProfit = ifDoneProfit;
            this.ifDoneProfitAbsolute = ifDoneProfitAbsolute;
            this.ifDoneStop = ifDoneStop;
            this.ifDoneStopAbsolute = ifDoneStopAbsolute;
            this.ifDoneMOC = ifDoneMOC;
            this.isOpeningOrder = false;
            this.referenceQuote = referenceQuote;
            this.cashAccount = cashAccount;
        }

        /**
         * Derives the stop leg of an OCO pair: a copy with price 0.0, stop mode 0, the given stop
         * price and no stop offset, keeping account, instrument, size, validity and if-done
         * settings. Because it uses the full constructor it is always a CREATE, whatever this
         * instance's send type.
         */
        public OrderParams cloneForOCOStop(double stopPrice) {
            return new OrderParams(account, instrumentID, exchange, active, type, size, 0.0, 0, stopPrice, 0.0, false,
                    validPhase, restrictions, ifDoneProfit, ifDoneProfitAbsolute, ifDoneStop, ifDoneStopAbsolute,
                    ifDoneMOC, referenceQuote, cashAccount);
        }
    }

    /**
     * How checkAll treats the price check: NORMAL follows the settings, ALWAYS passes always=true
     * into priceCheck so the createWarn setting cannot drop warnings, and NEVER skips the check
     * and records a confirmation with null conditions.
     */
    public static enum PriceCheckFlag {
        NORMAL, ALWAYS, NEVER;
    }

    /**
     * Gives each condition the single character used in the compact status strings.
     */
    private static interface CharNamed {
        public char getCharName();
    }

    /**
     * The only cross-check condition; it prints as 'x' in getTinyString output.
     */
    public static enum CrossCheckCondition implements CharNamed {
        CROSSED('x');

        private char charName;

        private CrossCheckCondition(char charName) {
            this.charName = charName;
        }

        @Override
        public char getCharName() {
            return charName;
        }
    }

    /**
     * Conditions priceCheck can raise, with their status letters. REJECT_VOLUME and
     * REJECT_MARKET_ORDER are never added to the accepted set, so either one makes the
     * confirmation fail whatever the user clicks.
     */
    public static enum PriceCheckCondition implements CharNamed {
        ALWAYS_CONFIRM('a'), VOLUME('v'), PRICE_DIFF('d'), FAIR_PRICE_DIFF('f'), LAST_DAY_TOTAL_SIZE('t'), REJECT_VOLUME(
                'V'), WARN_MARKET_ORDER('m'), REJECT_MARKET_ORDER('M');

        private char charName;

        private PriceCheckCondition(char charName) {
            this.charName = charName;
        }

        @Override
        public char getCharName() {
            return charName;
        }
    }

    /**
     * Outcome of one check: conditionsHit null means the check did not run, empty means nothing
     * was found, and userAccepted null means no dialog answer was collected. The type bound lets
     * one class hold price or cross conditions and print their letters.
     */
    public static class OrderConfirmation<T extends Enum<T> & CharNamed> {
        private final EnumSet<T> conditionsHit;
        private final EnumSet<T> userAccepted;
        private final long dialogDuration;

        public OrderConfirmation(EnumSet<T> conditionsHit, EnumSet<T> userAccepted, long dialogDuration) {
            this.conditionsHit = conditionsHit;
            this.userAccepted = userAccepted;
            this.dialogDuration = dialogDuration;
        }

        /**
         * Encodes the outcome compactly: the hit letters followed by '!' when some hit was not
         * accepted, then the accepted letters, '*', and the dialog time. E.g. hits VOLUME and
         * PRICE_DIFF, accepted ALWAYS_CONFIRM, VOLUME and PRICE_DIFF after 4200 ms give "avd*4s";
         * letters follow enum declaration order because EnumSet iterates that way.
         */
        public String getTinyString() {
            if (conditionsHit == null) {
                return "-";
            }

            StringBuilder sb = new StringBuilder();

            Set<T> rejectedConditions;

            if (userAccepted != null) {
                // Works on a clone so that removing the accepted conditions leaves conditionsHit
                // itself unchanged.
                rejectedConditions = conditionsHit.clone();
                rejectedConditions.removeAll(userAccepted);
            } else {
                rejectedConditions = conditionsHit;
            }

            if (!rejectedConditions.isEmpty()) {
                // All hit conditions are listed here, not only the rejected ones; the '!' then
                // marks that at least one of them was not accepted.
                for (CharNamed condition : conditionsHit) {
                    sb.append(condition.getCharName());
                }

                sb.append('!');
            }

            if (userAccepted != null) {
                for (CharNamed condition : userAccepted) {
                    sb.append(condition.getCharName());
                }

                sb.append('*');

                // Scales milliseconds down to keep at most three digits: 1,500,000 ms is 1500 s,
                // over 999, so 1500 / 60 = 25 and "25m" is appended. Only when the result after
                // dividing by 60 still exceeds 999 is it divided by 24 and tagged 'd'.
                long humanDuration = dialogDuration / 1000;

                if (humanDuration > 999) {
                    humanDuration = humanDuration / 60;

                    if (humanDuration > 999) {
                        humanDuration = humanDuration / 24;
                        sb.append(humanDuration).append('d');
                    } else {
                        sb.append(humanDuration).append('m');
                    }
                } else {
                    sb.append(humanDuration).append('s');
                }
            }

            return sb.toString();
        }

        public long getDialogDuration() {
            return dialogDuration;
        }

        /**
         * Passes when the check was skipped or found nothing; otherwise every hit must be among
         * the accepted conditions, so an unanswered dialog (null) or a cancelled one (cleared or
         * empty set) fails.
         */
        public boolean passed() {
            if (conditionsHit == null) {
                return true;
            } else if (conditionsHit.isEmpty()) {
                return true;
            } else if (userAccepted == null) {
                return false;
            } else {
                return userAccepted.containsAll(conditionsHit);
            }
        }
    }

    /**
     * infoMode: 1 = rejection notice, 2 = crossing dialog, 3 = rejection by price check limits, otherwise
     * confirmation dialog.
     */
    private static final class DialogRun implements Runnable {

        private String msg;
        private String prefix;
        /**
         * Written on the event thread and read by checkConfirm after run returns; only the
         * crossing mode and the confirmation mode assign it, so modes 1 and 3 leave it false.
         */
        private boolean rc;
        private int infoMode;

        public DialogRun(String msg, String prefix, int infoMode) {
            this.msg = msg;
            this.prefix = prefix;
            this.infoMode = infoMode;
        }

        @Override
        public void run() {
            // Brings the active frame to the front before the modal dialog is shown over it.
            XTPEnvironment.findActiveFrame().toFront();

            if (infoMode == 1) {
                NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), msg, prefix, JOptionPane.ERROR_MESSAGE,
                        "OrderCheckRejectDialog");
            } else if (infoMode == 2) {
                // Button 0 means cancel the crossing orders and send, button 1 means don't send;
                // the default is not sending, and only a choice of 0 sets rc to true.
                String[] options = new String[] {
                        XTPMain.addWithCostsText(Messages.getString("OrderCheck.cancelAndSendButtonText")),
                        Messages.getString("OrderCheck.dontSendButtonText") };

                rc = NiftyOptionPane.showOptionDialog(XTPEnvironment.findActiveFrame(), msg, prefix,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1],
                        "OrderCheckCrossingDialog") == 0;
            } else if (infoMode == 3) {
                String[] options = new String[] {
                        Messages.getString("OrderCheck.priceCheckSettingsButtonText"),
                        UIManager.getString("OptionPane.cancelButtonText") };

                // Offers a shortcut into the price-check settings; rc stays false either way, so
                // the order is still rejected after the settings window opens.
                int option = NiftyOptionPane.showOptionDialog(XTPEnvironment.findActiveFrame(), msg, prefix,
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[1],
                        "OrderCheckRejectByLimitationDialog");

                if (option == 0) {
                    XTPEnvironment.getCurrentEnvironment().openSettingsWin(PriceCheckSettingsEditor.DESCRIPTOR);
                }
            } else {
                // Confirmation mode, used by priceCheck for warnings the user may override; the
                // title is the send type's name inserted into the confirmOrderFormat pattern.
                String sendString = XTPMain.addWithCostsText(Messages.getString("OrderCheck.sendButtonText"));

                rc = NiftyOptionPane.showOptionDialog(XTPEnvironment.findActiveFrame(), msg, MessageFormat.format(
                        Messages.getString("OrderCheck.confirmOrderFormat"), prefix), JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, new String[] { sendString,
                                UIManager.getString("OptionPane.cancelButtonText") }, sendString,
                        "OrderCheckConfirmDialog") == 0;
            }
        }
    }

    /**
     * Read once from a JVM system property and replaceable through setUnlimitedTrading; while
     * true, isCrossCheckNecessary returns false for every order, so no cross check runs.
     */
    private static boolean unlimitedTrading = Boolean.getBoolean("tbmx.client.unlimitedTrading");
    /**
     * Null when the sequence stopped earlier, either because the capability check failed or
     * because a crossing was declined.
     */
    private final OrderConfirmation<PriceCheckCondition> priceCheckConfirmation;
    /**
     * Null only when the capability check failed.
     */
    private final OrderConfirmation<CrossCheckCondition> crossCheckConfirmation;

    /**
     * Overrides the system-property value at runtime; as the field is static, the new value
     * applies to every later check.
     */
    public static void setUnlimitedTrading(boolean unlimitedTrading) {
        OrderCheck.unlimitedTrading = unlimitedTrading;
    }

    /**
     * Volume in the instrument's own currency: size times price times the price factor, e.g. 200
     * units at 12.50 with factor 1 gives 2500.0. The long size is promoted to double, so the
     * product is computed in floating point.
     */
    public static double calcLocalVolume(Instrument instrument, long size, double price) {
        return size * price * instrument.getPriceFactor();
    }

    /**
     * Converts the local volume from the instrument exchange's currency via
     * Currencies.convertCurrency with a null second argument; priceCheck compares this value with
     * maxOrderVol and createRejectMaxOrderVolume.
     */
    public static double calcSystemVolume(InstrumentExchange instrumentExchange, long size, double price) {
        double localVolume = calcLocalVolume(instrumentExchange.getInstrument(), size, price);

        return Currencies.convertCurrency(instrumentExchange.getCurrency(), null, localVolume);
    }

    /**
     * Appends an HTML summary of the order to msg: the basic line from named arguments, then at
     * most one stop clause, each non-zero if-done leg, and the validity phase and restrictions.
     * Both the price-check dialog and the comment prompt use it inside their own html text.
     */
    public static void addOrderString(StringBuilder msg, String instrumentID, String instrumentName, String instrumentSymbol,
            String mspid, Exchange exchange, OrderParams orderParams) {
        NumberFormat priceFormat = Util.createPriceFormat();

        Map<String, Object> args = new HashMap<String, Object>();
        // A buy is shown in green, any other type as a sell in red.
        args.put("type", orderParams.type == Order.TYPE_BUY ? "<font color=\"green\">"
                + Messages.getString("OrderCheck.buyOrderTypeName") + "</font>" : "<font color=\"red\">"
                        + Messages.getString("OrderCheck.sellOrderTypeName") + "</font>");
        args.put("size", Util.formatSize(orderParams.size));
        args.put("symbol", instrumentSymbol);
        // Optional parts are passed as empty strings rather than left out, so the pattern can
        // reference every key; a null or empty mspid gives "".
        args.put("mspid", mspid == null || mspid.length() == 0 ? "" : MessageFormat.format(
                Messages.getString("OrderCheck.mspidFormat"), mspid));
        args.put("isin", instrumentID);
        args.put("name", instrumentName == null ? "" : MessageFormat.format(
                Messages.getString("OrderCheck.instrumentNameFormat"), instrumentName));
        // A price of 0.0 is shown as the market-price text instead of a number.
        args.put("price",
                orderParams.price == 0.0 ? Messages.getString("OrderCheck.marketPriceValueText") : Util.formatPrice(
                        orderParams.price, true, priceFormat));
        args.put("exchange", exchange.getSymbol());
        // The account is named only when more than one account exists.
        args.put("account", Account.getAccountCount() <= 1 ? "" : MessageFormat.format(
                Messages.getString("OrderCheck.accountFormat"), XTPUtilities.makeAccountDisplayText(orderParams.account)));

        msg.append(MessageFormat.format(Messages.getString("OrderCheck.basicOrderDataFormat"), args));

        String formatStr = null;
        // Defaults to the stop price; only the trailing-stop case below replaces it with the
        // offset.
        String stopPriceStr = priceFormat.format(orderParams.stopPrice);

        switch (orderParams.stopMode) {
        case Order.STOPMODE_STOP:
            // Each of these modes prints its clause only when Order.isLimitPrice2Valid accepts the
            // stop price for that mode; otherwise no stop text is added.
            if (Order.isLimitPrice2Valid(orderParams.stopPrice, orderParams.stopMode)) {
                formatStr = Messages.getString("OrderCheck.stopOrderFormat");
            }

            break;

        case Order.STOPMODE_DISCRETIONARY:
            if (Order.isLimitPrice2Valid(orderParams.stopPrice, orderParams.stopMode)) {
                formatStr = Messages.getString("OrderCheck.discretionaryOrderFormat");
            }

            break;

        case Order.STOPMODE_TRAILING_STOP:
            // A trailing stop is shown by its offset, wrapped in the percent pattern when
            // stopOffsetInPercent is set; an offset of 0.0 or below prints nothing.
            if (orderParams.stopOffset > 0.0) {
                formatStr = Messages.getString("OrderCheck.trailingStopOrderFormat");
                stopPriceStr = priceFormat.format(orderParams.stopOffset);

                if (orderParams.stopOffsetInPercent) {
                    stopPriceStr = MessageFormat.format(Messages.getString("OrderCheck.percentStopPriceFormat"),
                            stopPriceStr);
                }
            }

            break;

        case Order.STOPMODE_DYNABEAT:
            if (Order.isLimitPrice2Valid(orderParams.stopPrice, orderParams.stopMode)) {
                formatStr = Messages.getString("OrderCheck.dynabeatOrderFormat");
            }

            break;

        default:
            break;
        }

        if (formatStr != null) {
            msg.append(MessageFormat.format(formatStr, stopPriceStr));
        }

        // Zero means no if-done leg; a non-zero value is labelled absolute or relative from its
        // paired flag.
        if (orderParams.ifDoneProfit != 0.0) {
            msg.append(MessageFormat.format(Messages.getString("OrderCheck.ifDoneProfitOrderFormat"),
                    priceFormat.format(orderParams.ifDoneProfit),
                    orderParams.ifDoneProfitAbsolute ? Messages.getString("OrderCheck.absoluteIfDoneValueName")
                            : Messages.getString("OrderCheck.relativeIfDoneValueName")));
        }

        if (orderParams.ifDoneStop != 0.0) {
            msg.append(MessageFormat.format(Messages.getString("OrderCheck.ifDoneStopOrderFormat"),
                    priceFormat.format(orderParams.ifDoneStop),
                    orderParams.ifDoneStopAbsolute ? Messages.getString("OrderCheck.absoluteIfDoneValueName")
                            : Messages.getString("OrderCheck.relativeIfDoneValueName")));
        }

        // Picks one of three patterns so that a missing phase or restriction leaves no empty
        // placeholder; with both null nothing is appended.
        if (orderParams.validPhase != null) {
            if (orderParams.restrictions != null) {
                msg.append(MessageFormat.format(
                        Messages.getString("OrderCheck.orderRestrictionsWithPhaseFormat"), orderParams.validPhase,
                        orderParams.restrictions));
            } else {
                msg.append(MessageFormat.format(
                        Messages.getString("OrderCheck.orderRestrictionsPhaseOnlyFormat"), orderParams.validPhase));
            }
        } else if (orderParams.restrictions != null) {
            msg.append(MessageFormat.format(
                    Messages.getString("OrderCheck.orderRestrictionsWithoutPhaseFormat"), orderParams.restrictions));
        }
    }

    /**
     * Asks what to do when the chosen restriction is not offered on the ticker's exchange and
     * returns the pressed button index (0 continue, 1 send unrestricted, 2 cancel) for the caller
     * to act on. A null or supported restriction returns YES_OPTION, which is 0, the same as
     * continue.
     */
    public static int checkOrderRestriction(Component component, Ticker ticker,
            OrderRestrictionsCombo.OrderRestriction restriction) {
        if (restriction != null) {
            InstrumentExchange instrumentExchange = ticker.getInstrumentExchange();

            if (!restriction.isAvailable(instrumentExchange.getExchange())) {
                String[] options = new String[] {
                        XTPMain.addWithCostsText(Messages.getString("OrderCheck.continueButtonText")),
                        XTPMain.addWithCostsText(Messages.getString("OrderCheck.sendUnrestrictedButtonText")),
                        UIManager.getString("OptionPane.cancelButtonText") };

                int selected = NiftyOptionPane.showOptionDialog(component, MessageFormat.format(
                        "<html>" + Messages.getString("OrderCheck.unsupportedRestrictionDialogFormat"),
                        restriction.getShortDisplayName(), instrumentExchange.getExchangeSymbol()),
                        Messages.getString("OrderCheck.unsupportedRestrictionDialogTitle"),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null,
                        "UnsupportedRestrictionDialog");
                logger.info("Presented with 'Restriction unsupported' dialog, chose " + selected);
                return selected;
            }
        }

        return JOptionPane.YES_OPTION;
    }

    /**
     * Percentage by which price lies below currentPrice: 95 against 100 gives 5.0, 106 against 100
     * gives -6.0. currentPrice must be non-zero; both callers test refPrice != 0 or fairPrice >
     * 0.0 first.
     */
    private static double calcPriceDiff(double price, double currentPrice) {
        return 100.0 - ((price * 100.0) / currentPrice);
    }

    /**
     * Decides whether a distance exceeds maxPriceDiff. With nearMarketOnly only one side counts: a
     * buy at or above the reference (diff <= 0) or a sell at or below it (diff >= 0). E.g. with
     * maxPriceDiff 5, a buy at 106 against 100 gives -6, a hit; a buy at 94 gives 6, no hit under
     * nearMarketOnly but a hit otherwise.
     */
    private static boolean testPriceDiff(PriceCheckSettings.CreateCheckSettings checkSettings, int type,
            double priceDiff) {
        double absPriceDiff = Math.abs(priceDiff);
        boolean hit;

        if (checkSettings.nearMarketOnly) {
            if (type == Order.TYPE_BUY) {
                hit = priceDiff <= 0.0 && absPriceDiff > checkSettings.maxPriceDiff;
            } else {
                hit = priceDiff >= 0 && absPriceDiff > checkSettings.maxPriceDiff;
            }
        } else {
            hit = absPriceDiff > checkSettings.maxPriceDiff;
        }

        return hit;
    }

    /**
     * Runs the configurable price checks and optionally asks the user. It starts from every
     * condition, removes those switched off by settings, returns early before any market-data wait
     * if none remain, then waits for ticks until endTime and removes each condition whose test did
     * not fire. Missing data makes the affected test fire, so the user sees that the value could
     * not be verified.
     */
    private static OrderConfirmation<PriceCheckCondition> priceCheck(XTPEnvironment environment,
            PriceCheckSettings.CreateCheckSettings checkSettings, long endTime, Account account, Ticker t,
            String instrumentID, String instrumentName, String instrumentSymbol, String mspid, OrderParams orderParams,
            boolean always, boolean showDialog) {
        // The tick waits below block, so this must not run on QuoteNetHandler's thread.
        assert Thread.currentThread() != QuoteNetHandler.getThread();

        final boolean marketOrder_hit = orderParams.price == 0.0;
        // Every OrderParams constructor sets isOpeningOrder to false, so with openingOnly set
        // ignoreClosing is true and the soft volume test fires only when the volume cannot be
        // computed.
        final boolean ignoreClosing = checkSettings.openingOnly ? !orderParams.isOpeningOrder : false;

        // Starts from the full set and subtracts; whatever survives all the removals below is what
        // the user is asked about.
        EnumSet<PriceCheckCondition> conditionsHit = EnumSet.allOf(PriceCheckCondition.class);
        EnumSet<PriceCheckCondition> userAccepted = null;
        long dialogDuration = 0;

        // A market order becomes a rejection only with noMarketOrders set, and a warning only with
        // createWarnMarket set.
        final boolean rejectMarketOrder_hit = checkSettings.noMarketOrders ? marketOrder_hit : false;
        final boolean warnMarketOrder_hit = checkSettings.createWarnMarket ? marketOrder_hit : false;

        if (!rejectMarketOrder_hit) {
            conditionsHit.remove(PriceCheckCondition.REJECT_MARKET_ORDER);
        }

        if (!warnMarketOrder_hit) {
            conditionsHit.remove(PriceCheckCondition.WARN_MARKET_ORDER);
        }

        // always (from PriceCheckFlag.ALWAYS) bypasses createWarn. NEVER drops every soft warning
        // but keeps REJECT_VOLUME and REJECT_MARKET_ORDER; CONDITIONAL drops only ALWAYS_CONFIRM;
        // any other value keeps ALWAYS_CONFIRM, which nothing later removes, so the check always
        // reaches the dialog stage.
        if (!always) {
            switch (checkSettings.createWarn) {
            case NEVER:
                conditionsHit.removeAll(EnumSet.of(PriceCheckCondition.ALWAYS_CONFIRM, PriceCheckCondition.VOLUME,
                        PriceCheckCondition.PRICE_DIFF, PriceCheckCondition.FAIR_PRICE_DIFF,
                        PriceCheckCondition.LAST_DAY_TOTAL_SIZE, PriceCheckCondition.WARN_MARKET_ORDER));
                break;
            case CONDITIONAL:
                conditionsHit.remove(PriceCheckCondition.ALWAYS_CONFIRM);
                break;
            default:
                break;
            }
        }

        if (!checkSettings.createRejectMaxOrderVolumeEnabled) {
            conditionsHit.remove(PriceCheckCondition.REJECT_VOLUME);
        }

        // Nothing can fire, so return without lookups or waits; userAccepted is null and
        // dialogDuration 0, and passed() is true because the set is empty.
        if (conditionsHit.isEmpty()) {
            return new OrderConfirmation<PriceCheckCondition>(conditionsHit, userAccepted, dialogDuration);
        }

        double refPrice;
        double comparePrice;
        Instrument instrument;
        InstrumentExchange instrumentExchange;
        double refPriceDiff;
        boolean priceDiff_hit;
        boolean volume_hit;
        boolean rejectVolume_hit;
        double fairPrice;
        double fairPriceDiff;
        boolean fairPriceDiff_hit;

        if (t != null) {
            // The reference side is BID for a buy and ASK for a sell; a missing tick
            // leaves refPrice at 0.0, which later counts as "unable to verify".
            HistTick refTick = t.waitForReferenceTick(
                    orderParams.type == Order.TYPE_BUY ? HistTick.Type.BID : HistTick.Type.ASK, account, endTime);

            refPrice = refTick == null ? 0.0 : refTick.val;

            // For a market order the expected fill is the opposite side (ASK for a buy); if that
            // tick does not arrive by endTime the reference price is used instead, and that may
            // itself be 0.0.
            if (marketOrder_hit) {
                HistTick oppositeTick = t.waitForTick(
                        orderParams.type == Order.TYPE_BUY ? HistTick.Type.ASK : HistTick.Type.BID, account, endTime);

                if (oppositeTick != null) {
                    comparePrice = oppositeTick.val;
                } else {
                    comparePrice = refPrice;
                }
            } else {
                comparePrice = orderParams.price;
            }

            instrumentExchange = t.getInstrumentExchange();
            instrument = instrumentExchange.getInstrument();

            // With no price to compare the volume cannot be computed, so VOLUME is raised as
            // unknown while the price test stays off and the hard volume limit is not applied.
            if (comparePrice == 0.0) {
                refPriceDiff = 0.0;
                priceDiff_hit = false;
                volume_hit = true;
                rejectVolume_hit = false;
            } else {
                // A missing reference price raises PRICE_DIFF with refPriceDiff 0.0, which the
                // dialog later shows as unable to verify the limit.
                if (refPrice != 0) {
                    refPriceDiff = calcPriceDiff(comparePrice, refPrice);
                    priceDiff_hit = testPriceDiff(checkSettings, orderParams.type, refPriceDiff);
                } else {
                    refPriceDiff = 0.0;
                    priceDiff_hit = true;
                }

                double priceToCalculateOrderVolume;

                // Sells are valued at the higher of their price and the reference: a sell limit of
                // 95 with reference 100 and size 100 is valued at 100 × 100 = 10000 times the
                // price factor, before conversion. Buys use the compared price as is.
                if (orderParams.type == Order.TYPE_SELL) {
                    priceToCalculateOrderVolume = Math.max(comparePrice, refPrice);
                } else {
                    priceToCalculateOrderVolume = comparePrice;
                }

                double orderVolume = calcSystemVolume(t.getInstrumentExchange(), orderParams.size,
                        priceToCalculateOrderVolume);

                // The soft limit is waived by ignoreClosing; the hard limit applies only when
                // createRejectMaxOrderVolumeEnabled is set.
                volume_hit = orderVolume > checkSettings.maxOrderVol && !ignoreClosing;
                rejectVolume_hit = checkSettings.createRejectMaxOrderVolumeEnabled
                        && orderVolume > checkSettings.createRejectMaxOrderVolume;
            }

            // For options the price is also compared with a fair price computed from the
            // underlying's reference tick at its home exchange. The lookup waits only for the time
            // left until endTime, and any gap along the way (no instrument exchange, no ticker, no
            // tick, fair price not above zero) raises FAIR_PRICE_DIFF as unverifiable.
            if (instrument instanceof Option) {
                Option option = ((Option) instrument);
                InstrumentExchangeLookup lookup = new AsyncInstrumentExchangeLookup(option.underlying,
                        option.underlying.getHomeExchange());
                AbstractLookup.waitCompleted(lookup, endTime - System.currentTimeMillis());

                InstrumentExchange underlyingInstrumentExchange = lookup.getInstrumentExchange();
                Ticker underlyingTicker = underlyingInstrumentExchange == null ? null : environment
                        .createTicker(underlyingInstrumentExchange);

                if (underlyingTicker != null) {
                    HistTick underlyingRefTick = underlyingTicker
                            .waitForReferenceTick(null, account, endTime);

                    if (underlyingRefTick != null) {
                        fairPrice = option.calculateFairPrice(underlyingRefTick.val);
                    } else {
                        fairPrice = 0.0;
                    }

                    if (fairPrice > 0.0) {
                        fairPriceDiff = calcPriceDiff(comparePrice, fairPrice);
                        fairPriceDiff_hit = testPriceDiff(checkSettings, orderParams.type, fairPriceDiff);
                    } else {
                        fairPriceDiff = 0.0;
                        fairPriceDiff_hit = true;
                    }
                } else {
                    fairPrice = 0.0;
                    fairPriceDiff = 0.0;
                    fairPriceDiff_hit = true;
                }
            } else {
                // Instruments that are not options never raise FAIR_PRICE_DIFF.
                fairPrice = 0.0;
                fairPriceDiff = 0.0;
                fairPriceDiff_hit = false;
            }
        } else {
            // Without a ticker nothing can be verified: VOLUME and PRICE_DIFF are raised as
            // unknown, the hard volume limit and fair-price test stay off, and instrument stays
            // null so the dialog reports the instrument type as unknown.
            instrument = null;
            instrumentExchange = null;
            comparePrice = 0.0;
            refPrice = 0.0;
            refPriceDiff = 0.0;
            volume_hit = true;
            rejectVolume_hit = false;
            priceDiff_hit = true;
            fairPrice = 0.0;
            fairPriceDiff = 0.0;
            fairPriceDiff_hit = false;
        }

        // Drops each test that did not fire; conditions already removed by settings stay removed,
        // since removing an absent element changes nothing.
        if (!priceDiff_hit) {
            conditionsHit.remove(PriceCheckCondition.PRICE_DIFF);
        }

        if (!volume_hit) {
            conditionsHit.remove(PriceCheckCondition.VOLUME);
        }

        if (!rejectVolume_hit) {
            conditionsHit.remove(PriceCheckCondition.REJECT_VOLUME);
        }

        if (!fairPriceDiff_hit) {
            conditionsHit.remove(PriceCheckCondition.FAIR_PRICE_DIFF);
        }

        long lastDayTotalSize;
        boolean lastDayTotalSize_hit;

        // With the check on but no instrument, -1 makes any size of 0 or more exceed it, so an
        // unknown previous-day size is raised rather than ignored; with data, size 500 against a
        // last-day total of 300 also fires.
        if (checkSettings.lastDayTotalSizeChecked) {
            if (instrument != null) {
                lastDayTotalSize = instrument.getLastDayTotalSize();
            } else {
                lastDayTotalSize = -1;
            }

            lastDayTotalSize_hit = orderParams.size > lastDayTotalSize;
        } else {
            lastDayTotalSize = -1;
            lastDayTotalSize_hit = false;
        }

        if (!lastDayTotalSize_hit) {
            conditionsHit.remove(PriceCheckCondition.LAST_DAY_TOTAL_SIZE);
        }

        // Second early exit: settings allowed some conditions but the market data cleared all of
        // them.
        if (conditionsHit.isEmpty()) {
            return new OrderConfirmation<PriceCheckCondition>(conditionsHit, userAccepted, dialogDuration);
        }

        // Starts the accepted set with ALWAYS_CONFIRM and adds each soft condition as its line is
        // written, so a confirmed dialog accepts every soft condition it showed; the two reject
        // conditions are never added.
        if (showDialog) {
            userAccepted = EnumSet.of(PriceCheckCondition.ALWAYS_CONFIRM);

            StringBuilder msg = new StringBuilder(1024);
            msg.append("<html>");
            msg.append(Messages.getString("OrderCheck.orderDialogText"));

            NumberFormat priceFormat = Util.createPriceFormat();
            addOrderString(msg, instrumentID, instrumentName, instrumentSymbol, mspid, orderParams.exchange,
                    orderParams);

            // Volumes are labelled with the system currency symbol when the instrument currency is
            // unknown or equal to it, otherwise with the currency code and a space.
            String tCurrency = instrumentExchange == null ? null : instrumentExchange.getCurrency();
            boolean isSystemCurrency = tCurrency == null || tCurrency.equals(Currencies.getSystemCurrency());
            String displayCurrency = isSystemCurrency ? Currencies.getSystemCurrencySymbol() : (tCurrency + " ");

            // The volume paragraph needs a price; instrument is non-null here because comparePrice
            // is 0.0 whenever the ticker is missing.
            if (comparePrice != 0.0) {
                assert instrument != null;
                String formatStr;
                double predictedOrderVolume = 0.0;
                Map<String, Object> formatVars = new HashMap<String, Object>();

                // Only the sell pattern computes a predicted volume at the reference price; buys
                // and market orders leave it at 0.0.
                if (marketOrder_hit) {
                    formatStr = Messages.getString("OrderCheck.marketOrderVolumeWarningFormat");
                } else if (orderParams.type == Order.TYPE_SELL) {
                    formatStr = Messages.getString("OrderCheck.minimumOrderVolumeWarningFormat");
                    predictedOrderVolume = calcLocalVolume(instrument, orderParams.size, refPrice);
                } else {
                    formatStr = Messages.getString("OrderCheck.maximumOrderVolumeWarningFormat");
                }

                double orderVolume = calcLocalVolume(instrument, orderParams.size, comparePrice);

                formatVars.put("currency", displayCurrency);
                formatVars.put("volume", priceFormat.format(orderVolume));

                String sysCurrencyStr = "";

                // For a foreign currency the volume is also given in the system currency by
                // dividing by the spot rate, e.g. 2500 at spot 1.25 gives 2000.00 with two
                // decimals.
                if (!isSystemCurrency) {
                    NumberFormat priceFormat2DP = Util.create2DPPriceFormat();

                    sysCurrencyStr = MessageFormat.format(Messages.getString("OrderCheck.sysCurrencyFormat"),
                            Currencies.getSystemCurrencySymbol(),
                            priceFormat2DP.format(orderVolume / Currencies.getCurrencySpot(tCurrency)));
                }

                formatVars.put("sysCurrency", sysCurrencyStr);

                msg.append(MessageFormat.format(formatStr, formatVars));

                // predictedOrderVolume is non-zero only for sells, so this branch is reached only
                // by a sell whose price is below the reference.
                if (orderVolume < predictedOrderVolume) {
                    formatVars.clear();
                    formatVars.put("currency", displayCurrency);
                    formatVars.put("predictedVolume", priceFormat.format(predictedOrderVolume));
                    sysCurrencyStr = "";

                    if (!isSystemCurrency) {
                        NumberFormat priceFormat2DP = Util.create2DPPriceFormat();
                        sysCurrencyStr = MessageFormat.format(Messages.getString("OrderCheck.sysCurrencyFormat"),
                                Currencies.getSystemCurrencySymbol(),
                                priceFormat2DP.format(predictedOrderVolume / Currencies.getCurrencySpot(tCurrency)));
                    }

                    formatVars.put("sysCurrency", sysCurrencyStr);

                    MessageFormat.format(Messages.getString("OrderCheck.predictedOrderVolumeWarningFormat"),
                            formatVars);
                }
            }

            msg.append("<ul>");

            // Market orders always get a price line: the expected price when one was found,
            // otherwise the "any price" text in red.
            if (marketOrder_hit) {
                msg.append("<li>");

                Map<String, Object> formatVars = new HashMap<String, Object>();

                if (comparePrice == 0.0) {
                    formatVars.put("currency", "");
                    formatVars.put("price", "<font color=red>" + Messages.getString("OrderCheck.anyPriceValue")
                            + "</font>");
                    formatVars.put("endStr", "");
                } else {
                    formatVars.put("currency", displayCurrency);
                    formatVars.put("price", priceFormat.format(comparePrice));
                    formatVars.put("endStr", Messages.getString("OrderCheck.marketOrderPriceWarningEndText"));
                }

                msg.append(MessageFormat.format(Messages.getString("OrderCheck.marketOrderPriceWarningFormat"),
                        formatVars));

                userAccepted.add(PriceCheckCondition.WARN_MARKET_ORDER);
            }

            // instrument is null only when no ticker was available.
            if (instrument == null) {
                msg.append("<li>");
                msg.append(Messages.getString("OrderCheck.unableToDetermineInstrumentTypeDialogText"));
            }

            // The wording distinguishes a known excess, a possible excess for a market order, and
            // an unknown volume when comparePrice is 0.0.
            if (volume_hit) {
                msg.append("<li>");

                if (comparePrice != 0.0) {
                    if (marketOrder_hit) {
                        msg.append(Messages.getString("OrderCheck.marketOrderVolumeMayExceedMaximumDialogText"));
                    } else {
                        msg.append(Messages.getString("OrderCheck.orderVolumeExceedsMaximumDialogText"));
                    }
                } else {
                    msg.append(Messages.getString("OrderCheck.unableToDetermineOrderVolumeDialogText"));
                }

                userAccepted.add(PriceCheckCondition.VOLUME);
            }

            // Market orders get an extra introductory line before the common
            // price-versus-reference line; both patterns receive the same percent, currency and
            // reference price.
            if (priceDiff_hit) {
                msg.append("<li>");

                if (refPrice != 0) {
                    Map<String, Object> formatVars = new HashMap<String, Object>();

                    formatVars.put("percent", PC_PDF.format(Math.abs(refPriceDiff)));
                    formatVars.put("currency", displayCurrency);
                    formatVars.put("refPrice", priceFormat.format(refPrice));

                    if (marketOrder_hit) {
                        msg.append(MessageFormat.format(
                                Messages.getString("OrderCheck.marketOrderPriceVsLastWarningFormat"), formatVars));
                    }

                    msg.append(MessageFormat.format(Messages.getString("OrderCheck.orderPriceVsLastWarningFormat"),
                            formatVars));
                } else {
                    msg.append(Messages.getString("OrderCheck.unableToVerifyLimitDialogText"));
                }

                userAccepted.add(PriceCheckCondition.PRICE_DIFF);
            }

            if (fairPriceDiff_hit) {
                msg.append("<li>");

                if (fairPrice > 0.0) {
                    Map<String, Object> formatVars = new HashMap<String, Object>();

                    formatVars.put("percent", PC_PDF.format(Math.abs(fairPriceDiff)));
                    formatVars.put("currency", displayCurrency);
                    formatVars.put("fairPrice", priceFormat.format(fairPrice));

                    if (marketOrder_hit) {
                        msg.append(MessageFormat.format(
                                Messages.getString("OrderCheck.marketOrderPriceVsFairWarningFormat"), formatVars));
                    }

                    msg.append(MessageFormat.format(Messages.getString("OrderCheck.orderPriceVsFairWarningFormat"),
                            formatVars));
                } else {
                    msg.append(Messages.getString("OrderCheck.unableToDetermineFairPriceDialogText"));
                }

                userAccepted.add(PriceCheckCondition.FAIR_PRICE_DIFF);
            }

            // lastDayTotalSize of -1 means it could not be read, which selects the "unable to
            // determine" text.
            if (lastDayTotalSize_hit) {
                msg.append("<li>");

                if (lastDayTotalSize >= 0) {
                    msg.append(Messages.getString("OrderCheck.orderExceedsPrevDayVolumeDialogText"));
                } else {
                    msg.append(Messages.getString("OrderCheck.unableToDeterminePrevDayVolumeDialogText"));
                }

                userAccepted.add(PriceCheckCondition.LAST_DAY_TOTAL_SIZE);
            }

            // Hard limits are shown in bold red and never added to userAccepted, so the result
            // fails even if the dialog returned true.
            if (rejectVolume_hit) {
                if (marketOrder_hit) {
                    msg.append("<li><b><font color=red>"
                            + Messages.getString("OrderCheck.marketOrderVolumeMayExceedHardMaximumDialogText")
                            + "</font></b>");
                } else {
                    msg.append("<li><b><font color=red>"
                            + Messages.getString("OrderCheck.orderVolumeExceedsHardMaximumDialogText") + "</font></b>");
                }
            }

            if (rejectMarketOrder_hit) {
                msg.append("<li><b><font color=red>" + Messages.getString("OrderCheck.noMarketOrdersDialogText")
                        + "</font></b>");
            }

            msg.append("</ul>");

            if (rejectVolume_hit || rejectMarketOrder_hit) {
                // Cannot confirm, once user tries to send, we'll just reject
                // it.
            } else {
                msg.append(Messages.getString("OrderCheck.areYouSureDialogText"));
            }

            // Measures how long the dialog stayed open; getTinyString reports this duration.
            long startTime = System.currentTimeMillis();

            // A reject condition switches to mode 3, which offers only the settings or cancel and
            // returns false; any false answer clears userAccepted so passed() fails.
            if (!checkConfirm(msg.toString(), orderParams.sendType.getDisplayName(), rejectVolume_hit
                    || rejectMarketOrder_hit ? 3 : 0)) {
                userAccepted.clear();
            }

            dialogDuration = System.currentTimeMillis() - startTime;
        } else {
            // Without a dialog userAccepted stays null, so any surviving condition makes passed()
            // false.
            dialogDuration = 0;
        }

        return new OrderConfirmation<PriceCheckCondition>(conditionsHit, userAccepted, dialogDuration);
    }

    /**
     * Enforces a non-blank order comment when XTPMain.orderCheck_requireComment is set: a null
     * comment becomes empty, and the user is prompted repeatedly until a non-blank text is
     * entered. Returns null if the prompt is cancelled, logged as the order not being sent;
     * instrumentExchange must be non-null whenever a prompt is needed.
     */
    public static String checkComment(XTPEnvironment environment, InstrumentExchange instrumentExchange,
            OrderParams orderParams, String comment) {
        if (comment == null) {
            comment = "";
        }

        if (!XTPMain.orderCheck_requireComment) {
            return comment;
        }

        StringBuilder msg = null;

        while (comment.trim().length() == 0) {
            // The message is built once and reused for each repeated prompt.
            if (msg == null) {
                msg = new StringBuilder(1024);
                msg.append("<html>" + Messages.getString("OrderCheck.orderCommentRequiredDialogText") + "<br><br>");
                addOrderString(msg, instrumentExchange.getInstrument().getID(), instrumentExchange.getInstrument()
                        .getName(), instrumentExchange.getInstrumentSymbol(), instrumentExchange.getMSPID(),
                        orderParams.exchange, orderParams);
            }

            // A cancelled prompt yields null and ends the loop; a blank answer repeats the prompt
            // with the same message.
            comment = NiftyOptionPane.showInputDialog(XTPEnvironment.findActiveFrame(), msg.toString(),
                    Messages.getString("OrderCheck.orderCommentRequiredDialogTitle"), JOptionPane.QUESTION_MESSAGE,
                    "orderCommentRequired");

            if (comment == null) {
                logger.info("Order won't be sent - user aborted when asked for comment");
                break;
            }
        }

        return comment;
    }

    /**
     * Entry point: runs the capability, cross and price checks in that order and stops at the
     * first failure. Dialogs block until answered and the price check waits for market data, so it
     * must be called off QuoteNetHandler's thread and can take several seconds plus the user's
     * time.
     */
    public static OrderCheck checkAll(XTPEnvironment environment, InstrumentExchange instrumentExchange,
            OrderParams orderParams, boolean showDialogs, PriceCheckFlag priceCheckFlag, String clientSource) {
        assert Thread.currentThread() != QuoteNetHandler.getThread();

        PriceCheckSettings.CreateCheckSettings checkSettings = environment.getPriceCheckSettings()
                .getCreateCheckSettings();

        // With confirmInactive CREATE_CHANGE an activation under NORMAL skips the price check, the
        // check having happened at create or change; an explicit ALWAYS still forces it.
        if (orderParams.sendType == OrderParams.SendType.ACTIVATE && priceCheckFlag == PriceCheckFlag.NORMAL
                && checkSettings.confirmInactive == PriceCheckSettings.ConfirmInactive.CREATE_CHANGE) {
            priceCheckFlag = PriceCheckFlag.NEVER;
        }

        // A capability failure leaves both confirmations null, which getFailureString and
        // getTinyString report as the capability check failing.
        if (!capabilityCheck(orderParams, showDialogs)) {
            return new OrderCheck(null, null);
        }

        OrderConfirmation<CrossCheckCondition> crossCheckConfirmation = crossCheck(environment.getOrderManager(),
                orderParams, clientSource, showDialogs);

        // A declined crossing stops here; the price check does not run, leaving its confirmation
        // null.
        if (!crossCheckConfirmation.passed()) {
            return new OrderCheck(null, crossCheckConfirmation);
        }

        OrderConfirmation<PriceCheckCondition> priceCheckConfirmation;

        // Skips the price check for NEVER, or for NORMAL when the order is inactive and
        // confirmInactive is ACTIVATE, since activation params are active and get checked then.
        // The skip is recorded with null conditions, which passed() treats as success.
        if (priceCheckFlag == PriceCheckFlag.NEVER
                || priceCheckFlag == PriceCheckFlag.NORMAL
                && (orderParams.active || checkSettings.confirmInactive != PriceCheckSettings.ConfirmInactive.ACTIVATE) == false) {
            priceCheckConfirmation = new OrderConfirmation<PriceCheckCondition>(null, null, 0);
        } else {
            // The waits inside priceCheck are bounded by this deadline.
            long endTime = System.currentTimeMillis() + 5000L;

            // Falls back to the order's own instrument exchange, waiting up to five seconds; if
            // that is still null, priceCheck runs without a ticker and the dialog names the
            // instrument from the order's stored fields.
            if (instrumentExchange == null) {
                instrumentExchange = orderParams.order.getInstrumentExchangeForOrder(5000L);
            }

            Ticker t;

            if (instrumentExchange == null) {
                t = null;
            } else {
                t = environment.createTicker(instrumentExchange);
            }

            String instrumentID;
            String instrumentName;
            String instrumentSymbol;
            String mspid;

            if (instrumentExchange == null) {
                instrumentID = orderParams.order.getInstrumentID();
                instrumentName = null;
                instrumentSymbol = orderParams.order.getInstrumentSymbol();
                mspid = orderParams.order.getMSPID();
            } else {
                instrumentID = instrumentExchange.getInstrument().getID();
                instrumentName = instrumentExchange.getInstrument().getName();
                instrumentSymbol = instrumentExchange.getInstrumentSymbol();
                mspid = instrumentExchange.getMSPID();
            }

            priceCheckConfirmation = priceCheck(environment, checkSettings, endTime, orderParams.account, t, instrumentID,
                    instrumentName, instrumentSymbol, mspid, orderParams, priceCheckFlag == PriceCheckFlag.ALWAYS,
                    showDialogs);
        }

        // Reaching here means the cross check passed; the price confirmation may still fail, which
        // passed() reports.
        return new OrderCheck(priceCheckConfirmation, crossCheckConfirmation);
    }

    /**
     * Tells whether a buy and a sell with the given worst executable prices and stop limits could
     * trade against each other, 0.0 meaning no price or no stop limit. E.g. buy 100 against sell
     * 101 cannot match; buy 101 against sell 100 without stops can; buy 101 without stop against
     * sell 100 with stop limit 99 cannot, since 101 > 99.
     */
    private static boolean canMatch(double buyWorstPrice, double buyStopLimit, double sellWorstPrice, double sellStopLimit) {
        if (buyWorstPrice != 0.0 && buyWorstPrice < sellWorstPrice) {
            // no overlap if sell limit is above (than) buy limit
            return false;
        } else if (buyStopLimit == 0.0 && sellStopLimit == 0.0) {
            // no stop limits, so cannot be inactive
            return true;
        } else if (buyWorstPrice == 0.0 && buyStopLimit == 0.0 || sellWorstPrice == 0.0 && sellStopLimit == 0.0) {
            // market order but already checked that overlap exists
            // so since one side is either active and/or has a price
            // on exchange, it can trade within pricelimit/stoplimit of
            // other side
            return true;
        } else {
            // Check if buy stop limit is lower than sell stop limit
            // and we know that buy limit is >= sell limit.

            if (buyStopLimit == 0.0) { // sell stop limit active but not buy
                if (buyWorstPrice > sellStopLimit) {
                    return false;
                }
            } else if (sellStopLimit == 0.0) { // buy stop limit active but not
                // sell
                if (sellWorstPrice < buyStopLimit) {
                    return false;
                }
            } else { // both stop limits active
                // With both stops set, a match is ruled out only when both sides have prices, the
                // buy stop is above the sell stop, the buy price is above the sell stop and the
                // sell price is below the buy stop; any other combination counts as a possible
                // match.
                if (buyWorstPrice != 0.0 && sellWorstPrice != 0.0 && buyStopLimit > sellStopLimit
                        && buyWorstPrice > sellStopLimit && sellWorstPrice < buyStopLimit) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A cross check applies only to an order that would be active, on an exchange XTPMain lists
     * for cross checking, and never in unlimited-trading mode.
     */
    private static boolean isCrossCheckNecessary(OrderParams orderParams) {
        boolean unnecessary = unlimitedTrading || (orderParams.active == false)
                || (XTPMain.isCrossCheckExchange(orderParams.exchange) == false);
        return !unnecessary;
    }

    /**
     * Collects the orders from otherOrders with the same instrument ID and exchange on the
     * opposite side that canMatch says could trade with the order described by orderParams.
     * Exchanges are compared by reference, and the result is a HashSet with no fixed order.
     */
    private static Set<Order> findPotentialCrossings(OrderParams orderParams, Collection<Order> otherOrders) {
        Set<Order> possibleMatches = new HashSet<Order>();

        // Order.getWorstExecutablePrice folds limit and stop settings into one price; the other
        // orders supply their current values through the matching getters.
        double worstPrice = Order.getWorstExecutablePrice(orderParams.type, orderParams.stopMode, orderParams.price,
                orderParams.stopPrice);
        // Only STOPMODE_STOP carries a stop limit that keeps the order inactive; the other modes
        // treat the stop field differently and count as having none here.
        double stopLimit = orderParams.stopMode == Order.STOPMODE_STOP ? orderParams.stopPrice : 0.0;

        for (Order o : otherOrders) {
            if (!o.getInstrumentID().equals(orderParams.instrumentID)) {
                continue;
            }

            if (o.getType() == orderParams.type) {
                continue;
            }

            // Check #1 passed - same instrument, opposite types.
            if (o.getExchange() != orderParams.exchange) {
                continue;
            }

            // Check #2 passed - same exchange.

            double orderWorstPrice = o.getCurrentWorstExecutablePrice();
            double orderStopLimit = o.getCurrentStopLimit();

            // canMatch always takes the buy side first, so the new order's values go in the buy or
            // sell slot by its type.
            if (orderParams.type == Order.TYPE_BUY) {
                if (canMatch(worstPrice, stopLimit, orderWorstPrice, orderStopLimit)) {
                    possibleMatches.add(o);
                }
            } else {
                if (canMatch(orderWorstPrice, orderStopLimit, worstPrice, stopLimit)) {
                    possibleMatches.add(o);
                }
            }
        }

        return possibleMatches;
    }

    /**
     * Shows one dialog listing the possible self-crossings. Accepting cancels all of them and
     * passes, with CROSSED both hit and accepted; declining fails, with CROSSED hit and nothing
     * accepted. No crossing, or no need to check, returns an empty hit set, which passes.
     */
    private static OrderConfirmation<CrossCheckCondition> crossCheck(OrderManager orderManager,
            OrderParams orderParams, String clientSource, boolean showDialog) {
        if (isCrossCheckNecessary(orderParams) == false) {
            return new OrderConfirmation<CrossCheckCondition>(EnumSet.noneOf(CrossCheckCondition.class), null, 0);
        }

        // Candidates come from orderManager.getActiveOrders for the order's instrument ID.
        Set<Order> possibleMatches = findPotentialCrossings(orderParams, orderManager.getActiveOrders(orderParams.instrumentID));

        if (possibleMatches.size() == 0) {
            return new OrderConfirmation<CrossCheckCondition>(EnumSet.noneOf(CrossCheckCondition.class), null, 0);
        }

        StringBuffer msg = new StringBuffer();

        msg.append("<HTML>" + Messages.getString("OrderCheck.crossingDialogText") + "<UL>");

        for (Order o : possibleMatches) {
            msg.append("<LI>");
            msg.append(o.getSummary());
        }

        msg.append("</UL>" + Messages.getString("OrderCheck.crossingDialogChoice"));

        long dialogStartTime = System.currentTimeMillis();
        boolean rc = checkConfirm(msg.toString(), Messages.getString("OrderCheck.crossingDialogTitle"), 2);
        long dialogDuration = System.currentTimeMillis() - dialogStartTime;

        // Cancels are tagged with the client source plus ":crossCheck:xc", or "xc" alone when
        // there is no source; e.g. source "panel" gives "panel:crossCheck:xc".
        if (rc) {
            if (clientSource != null) {
                clientSource = clientSource + ":crossCheck";
            }

            for (Order o : possibleMatches) {
                o.doCancel(clientSource == null ? "xc" : (clientSource + ":xc"));
            }

            return new OrderConfirmation<CrossCheckCondition>(EnumSet.of(CrossCheckCondition.CROSSED),
                    EnumSet.of(CrossCheckCondition.CROSSED), dialogDuration);
        } else {
            return new OrderConfirmation<CrossCheckCondition>(EnumSet.of(CrossCheckCondition.CROSSED),
                    EnumSet.noneOf(CrossCheckCondition.class), dialogDuration);
        }
    }

    /**
     * Checks a batch about to be activated against itself: each order is treated as an activation
     * of its current snapshot and compared with the whole collection, its own entry being skipped
     * because it has the same type. The first crossing found shows an error naming the order and
     * one match, and returns false without offering any cancel.
     */
    public static boolean crossCheckMultiActivation(Collection<Order> orders) {
        for (Order order : orders) {
            OrderParams orderParams = new OrderParams(order.getSnapshot(), true);

            if (isCrossCheckNecessary(orderParams) == false) {
                continue;
            }

            Set<Order> crosses = findPotentialCrossings(orderParams, orders);

            if (!crosses.isEmpty()) {
                StringBuilder msg = new StringBuilder("<html>");
                msg.append(Messages.getString("OrderCheck.multiActivationCrossingDialogBeginText"));
                msg.append("<br><br>");
                msg.append(order.getSummary());
                msg.append("<br>");
                msg.append(Messages.getString("OrderCheck.multiActivationCrossingDialogMiddleText"));
                msg.append("<br>");
                // Only the first element of the HashSet is named, so which match appears is not
                // fixed when there are several.
                msg.append(crosses.iterator().next().getSummary());
                msg.append("<br><br><b>");
                msg.append(Messages.getString("OrderCheck.multiActivationCrossingDialogEndText"));

                NiftyOptionPane.showMessageDialog(XTPEnvironment.findActiveFrame(), msg.toString(),
                        Messages.getString("OrderCheck.multiActivationCrossingDialogTitle"),
                        JOptionPane.ERROR_MESSAGE, "MultiActivateCrossingDialog");

                return false;
            }
        }

        return true;
    }

    /**
     * Checks the order against the exchange's trade permissions and shows one error listing every
     * violation; an exchange without trade info is not checked and passes.
     */
    private static boolean capabilityCheck(OrderParams orderParams, boolean showDialog) {
        StringBuilder msg = new StringBuilder();
        Exchange exchange = orderParams.exchange;

        if (exchange.getTradeInfo() != null) {
            // Accepting a quote is allowed even where order creation is not permitted.
            if (orderParams.sendType == OrderParams.SendType.ACCEPT || exchange.isOrderCreationPermitted()) {
                // A fixed stop needs a non-zero stop price, a trailing stop counts regardless.
                // With a limit price it needs stop-limit support, without one stop-market support,
                // and a non-zero if-done stop also requires stop-market support.
                boolean stopOrder = orderParams.stopMode == Order.STOPMODE_STOP && orderParams.stopPrice != 0.0
                        || orderParams.stopMode == Order.STOPMODE_TRAILING_STOP;
                boolean checkStopLimit = stopOrder && orderParams.price != 0.0;
                boolean checkStopMarket = stopOrder && orderParams.price == 0.0;

                checkStopMarket |= orderParams.ifDoneStop != 0.0;

                if (checkStopLimit && !exchange.isStopLimitOrderCreationPermitted()) {
                    msg.append("<li>"
                            + Messages.getString("OrderCheck.exchangeDoesNotSupportStopLimitOrdersDialogText") + "</li>");
                }

                if (checkStopMarket && !exchange.isStopMarketOrderCreationPermitted()) {
                    msg.append("<li>"
                            + Messages.getString("OrderCheck.exchangeDoesNotSupportStopMarketOrdersDialogText") + "</li>");
                }
            } else {
                msg.append("<li>"
                        + Messages.getString("OrderCheck.exchangeDoesNotSupportOrderCreationDialogText") + "</li>");
            }

            // Change rules apply only to an existing order that is active now and stays active. A
            // limit change is classified by direction: to 0.0 is limit-to-market, from 0.0 is
            // market-to-limit, anything else a plain limit change; an unchanged limit is not
            // checked.
            if (orderParams.sendType == OrderParams.SendType.CHANGE && orderParams.order != null && orderParams.active
                    && orderParams.order.isActive()) {
                double currentLimit = orderParams.order.getCurrentLimit();

                if (orderParams.price != currentLimit) {
                    if (orderParams.price == 0.0) {
                        if (!exchange.isLimitToMarketChangingPermitted()) {
                            msg.append("<li>"
                                    + Messages.getString("OrderCheck.exchangeDoesNotSupportLimitToMarketChangesDialogText")
                                    + "</li>");
                        }
                    } else if (currentLimit == 0.0) {
                        if (!exchange.isMarketToLimitChangingPermitted()) {
                            msg.append("<li>"
                                    + Messages.getString("OrderCheck.exchangeDoesNotSupportMarketToLimitChangesDialogText")
                                    + "</li>");
                        }
                    } else {
                        if (!exchange.isLimitChangingPermitted()) {
                            msg.append("<li>"
                                    + Messages.getString("OrderCheck.exchangeDoesNotSupportLimitChangesDialogText")
                                    + "</li>");
                        }
                    }
                }

                // Size is checked only when the exchange forbids size changes, and only a size
                // different from the current one is reported.
                if (!exchange.isSizeChangingPermitted()) {
                    if (orderParams.size != orderParams.order.getCurrentSize()) {
                        msg.append("<li>"
                                + Messages.getString("OrderCheck.exchangeDoesNotSupportSizeChangesDialogText") + "</li>");
                    }
                }
            }
        }

        if (msg.length() == 0) {
            return true;
        }

        // The header and trailer are added only when at least one violation was collected; with
        // showDialog false the failure is returned without any dialog.
        msg.insert(0, "<html>" + Messages.getString("OrderCheck.impossibleOrderDialogText") + "<ul>");
        msg.append(Messages.getString("OrderCheck.modifyAndResubmitDialogText"));

        if (showDialog) {
            checkConfirm(msg.toString(), Messages.getString("OrderCheck.impossibleOrderDialogTitle"), 1);
        }

        return false;
    }

    /**
     * Shows the dialog synchronously on the event thread, running it in place when already there
     * because invokeAndWait may not be called from that thread, and returns the button result. An
     * exception during the call is logged and returns false, which counts as not confirmed.
     */
    public static boolean checkConfirm(String msg, String prefix, int infoMode) {
        DialogRun dr = new DialogRun(msg, prefix, infoMode);

        try {
            if (EventQueue.isDispatchThread()) {
                dr.run();
            } else {
                SwingUtilities.invokeAndWait(dr);
            }

            return dr.rc;
        } catch (Exception ie) {
            logger.log(Level.WARNING, "THROW", ie);
        }

        return false;
    }

    /**
     * Private; checkAll creates every instance.
     */
    private OrderCheck(OrderConfirmation<PriceCheckCondition> priceCheckConfirmation,
            OrderConfirmation<CrossCheckCondition> crossCheckConfirmation) {
        this.priceCheckConfirmation = priceCheckConfirmation;
        this.crossCheckConfirmation = crossCheckConfirmation;
    }

    public OrderConfirmation<PriceCheckCondition> getPriceCheckConfirmation() {
        return priceCheckConfirmation;
    }

    public OrderConfirmation<CrossCheckCondition> getCrossCheckConfirmation() {
        return crossCheckConfirmation;
    }

    /**
     * True only when both checks were reached and each passed; a skipped price check counts as
     * reached because it holds a confirmation with null conditions.
     */
    public boolean passed() {
        return priceCheckConfirmation != null && priceCheckConfirmation.passed() && crossCheckConfirmation != null
                && crossCheckConfirmation.passed();
    }

    /**
     * Branch order matters: a null confirmation marks where the sequence stopped, so those cases
     * are tested before passed(), and the cross check is reported before the price check because
     * it runs first.
     */
    public String getFailureString() {
        if (priceCheckConfirmation == null && crossCheckConfirmation == null) {
            return "Capability-check failed";
        } else if (crossCheckConfirmation == null) {
            return "Price-check failed (no cross-check): " + priceCheckConfirmation.getTinyString();
        } else if (priceCheckConfirmation == null) {
            return "Cross-check failed (no price-check): " + crossCheckConfirmation.getTinyString();
        } else if (!crossCheckConfirmation.passed()) {
            return "Cross-check failed: " + crossCheckConfirmation.getTinyString();
        } else if (!priceCheckConfirmation.passed()) {
            return "Price-check failed: " + priceCheckConfirmation.getTinyString();
        } else {
            return "Passed";
        }
    }

    /**
     * Compact log form: a skipped price check with an unneeded cross check gives "P-;X", the price
     * part printing "-" for null conditions and the cross part empty for an empty set with no
     * answer. "C!" marks a capability failure.
     */
    public String getTinyString() {
        if (priceCheckConfirmation == null && crossCheckConfirmation == null) {
            return "C!";
        }

        StringBuilder sb = new StringBuilder();

        if (priceCheckConfirmation != null) {
            sb.append("P" + priceCheckConfirmation.getTinyString());
        }

        if (crossCheckConfirmation != null) {
            if (sb.length() != 0) {
                sb.append(';');
            }

            sb.append("X" + crossCheckConfirmation.getTinyString());
        }

        return sb.toString();
    }
}
