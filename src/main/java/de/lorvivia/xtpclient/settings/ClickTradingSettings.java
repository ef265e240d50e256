/*
 * Holds the click-trading setup: a fixed table of mouse-click actions on bid and ask columns, and
 * turns a released mouse click into an order action. Each settings instance clones the static
 * prototypes. doAction filters the event, maps the column to a bid or ask tick and derives a size
 * group slot from the modifier keys. It then tries the actions in a fixed priority order and
 * returns the perform result of the first one whose trigger matches. Create actions go through
 * prepareOrderFromTickerTick, which checks the size group, derives side, price and size, and
 * either sends the order through OrderFunction or prefills an order entry. The user-changeable
 * part of each action is persisted by name through load and save, and load resets every action to
 * its defaults first.
 */
package de.lorvivia.xtpclient.settings;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.cdorderentry.BuySell;
import de.lorvivia.xtpclient.cdorderentry.CDOrderEntryView;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ClickTradingSettings implements XTPSettings.SettingsStorable {
    private static final Logger L = Logger.getLogger(ClickTradingSettings.class.getName());
    
    /**
     * Element name that load requires on its argument and that save creates under the parent;
     * changing it stops previously saved settings from loading.
     */
    public static final String CLICK_TRADING_SETTINGS_EL = "clickTradingSettings";
    
    /**
     * Tag of each per-action child element; load reads only children with this tag and save writes
     * one per action.
     */
    private static final String CLICK_ACTION_EL = "clickAction";
    
    public static final int ACTION_BID_SELL_ASK_BUY = 0;
    public static final int ACTION_BID_BUY_ASK_SELL = 1;
    
    public static final int PRICE_FROM_TICK = 0;
    public static final int PRICE_FROM_TICK_WITH_OFFSET = 1;
    
    public static final int SIZE_FROM_SIZE_GROUP = 0;
    public static final int SIZE_FROM_TICK_CUM = 1;
    
    /**
     * Column codes accepted by doAction as columnType. Only COLTYPE_BID and COLTYPE_ASK lead to an
     * action; any other value, including COLTYPE_CUM and COLTYPE_NONE, makes doAction return
     * false. Whether the clicked cell is cumulative is passed separately as the cum flag.
     */
    public static final int COLTYPE_NONE = 0;
    public static final int COLTYPE_BID = 1;
    public static final int COLTYPE_ASK = 2;
    public static final int COLTYPE_CUM = 4;
    
    public static final int CA_LMB_NORMAL_OTHER = 0;
    public static final int CA_LMB_CUM_OTHER = 1;
    public static final int CA_MMB_NORMAL_OTHER = 2;
    public static final int CA_LMB_ANY_OWN_SINGLE = 3;
    public static final int CA_LMB_ANY_OWN_MULTIPLE = 4;
    
    /**
     * Summary returned by getImmediateOrderCreationStatus: whether any enabled action sends orders
     * on click, and whether at least one of them does so without a forced confirmation warning.
     */
    public static enum ImmediateOrderCreationStatus {
        DISABLED,
        ENABLED_ALWAYS_WITH_WARNING,
        ENABLED_WITHOUT_WARNING,
        
    }
    
    /**
     * Shows an error dialog with two buttons, open size group settings and cancel, with cancel
     * preselected. Only the first button (index 0) opens the size group settings editor. The name
     * argument is passed unchanged to NiftyOptionPane.
     */
    private static void showSizeGroupMissingInfo(final XTPEnvironment environment,final Component refComponent,final String msg,final String name) {
        String[] options=new String[] {
                Messages.getString("ClickTradingSettings.openSizeGroupSettingsButtonText"),
                UIManager.getString("OptionPane.cancelButtonText")
            };
            
            final int option=NiftyOptionPane.showOptionDialog(refComponent,
                    msg,
                    Messages.getString("ClickTradingSettings.missingSizeGroupDialogTitle"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,options,options[1],name);
            
            if (option==0) {
                environment.openSettingsWin(SizeGroupSettingsEditor.DESCRIPTOR);
            }
    }
    
    /**
     * Returns the instrument's size group, or null when a required setting is unusable, optionally
     * explaining why in a dialog. Checks run in order: the chosen slot size must be positive
     * (skipped for a negative slot), then the price step if priceStep is set, then the sweep max
     * size if sweepMax is set. The first failure ends the check.
     */
    private static SizeGroup checkSizeGroup(final XTPEnvironment environment,final ClickTradingPerformer performer,final InstrumentExchange instrumentExchange,final int sizeGroupNum,final boolean priceStep,final boolean sweepMax,final boolean showError) {
        assert performer!=null;
        assert instrumentExchange!=null;
        
        SizeGroup sizeGroup=environment.getSizeGroup(instrumentExchange);
        
        
        if (sizeGroupNum>=0 && sizeGroup.getSize(sizeGroupNum)<=0) {
            if (showError) {
                // Slots are shown to the user as letters: slot 0 is 'A', so a Ctrl click (slot 1,
                // see getSizeGroupNumForEvent) names 'B' in the dialog.
                char sizeGroupChar='A';
                sizeGroupChar+=sizeGroupNum;
            

                String message=MessageFormat.format(Messages.getString("ClickTradingSettings.noValidSizeConfiguredDialogFormat"),new Object[] {String.valueOf(sizeGroupChar),XTPMain.getPreferredSymbol(instrumentExchange)});
           
           
                showSizeGroupMissingInfo(environment, performer.getReferenceView(), message, "NoValidSizeDialog");
           }
           return null;
        }
        if (priceStep && sizeGroup.getPriceStep(environment.getTickerManager(),0,false)<=0) {
            if (showError) {
                showSizeGroupMissingInfo(environment,performer.getReferenceView(),
                    MessageFormat.format(Messages.getString("ClickTradingSettings.noValidPriceStepConfiguredDialogFormat"),new Object[] {XTPMain.getPreferredSymbol(instrumentExchange)}),
                    "NoValidPriceStepDialog");
            }
            return null;
        }
        
        if (sweepMax && sizeGroup.getSweepMaxSize()<=0) {
            if (showError) {
                showSizeGroupMissingInfo(environment, performer.getReferenceView(),
                    MessageFormat.format(Messages.getString("ClickTradingSettings.noValidSweepMaxSizeConfiguredDialogFormat"),new Object[] {XTPMain.getPreferredSymbol(instrumentExchange)}),
                    "NoValidMaxSweepDialog");
            }
            return null;
        }
        
        return sizeGroup;
    }
    
    /**
     * Turns a click on a bid or ask tick into an order: it either sends the order at once
     * (sendImmediately) or prefills an order entry. Side, price and size are derived here. When a
     * value makes a sent order impossible, a dialog reports it and the method returns without
     * acting.
     */
    public static void prepareOrderFromTickerTick(final XTPEnvironment environment,final ClickTradingPerformer performer,final Account account,final Ticker t,final HistTick.Type tickType,
            final Ticker.AgingOwnOrderTick tick,int sizeGroupNum,final OrderAction actionType,final SizeSource sizeFrom,final PriceSource priceFrom,
            String restrictions,final boolean restrictionsInTradeOnly,final int confirmReq,final boolean sendImmediately,final String clientSource) {
        final int orderType;
        long size;
        double price;
        
        // A slot only matters when sizes come from the size group; -1 makes checkSizeGroup skip
        // the slot check and require a sweep max size instead.
        if (sizeFrom!=SizeSource.SIZE_GROUP) {
            sizeGroupNum=-1;
        }
        
        final boolean doOffset=priceFrom==PriceSource.TICK_WITH_OFFSET;
        
        // Errors are shown only when the order is sent or needs a price step. For a plain prefill
        // a failed check is tolerated, sizeGroup may be null, and the tick's cumulative size stays
        // unchanged.
        final SizeGroup sizeGroup=checkSizeGroup(environment, performer,t.getInstrumentExchange(),sizeGroupNum,doOffset,sizeGroupNum<0,sendImmediately || doOffset);
        if (sizeGroup==null && (sendImmediately || doOffset)) {
            return;
        }
        
        // order type: 1 = sell, 0 = buy
        switch (tickType) {
            case BID:
                // Example: a bid-column click with BID_SELL_ASK_BUY sells into the bid (1); with
                // BID_BUY_ASK_SELL the same click buys (0). The ask column is the mirror case.
                orderType=actionType==OrderAction.BID_SELL_ASK_BUY ? 
                        1 : 0;
                break;
                
            case ASK:
                orderType=actionType==OrderAction.BID_SELL_ASK_BUY ? 
                        0 : 1;
                break;
                
            // doAction only maps columns to BID or ASK; any other type is logged and nothing
            // happens.
            default:
                L.info("ClickTradingSettings.prepareOrderFromTickerTick(): Unexpected tickType: "+tickType);
                return;
        }
        
        
        // Without a tick the price is marked missing with -1 and the size starts at zero.
        if (tick!=null) {
            price=tick.val;
            size=tick.getCumSize();
        } else {
            price=-1;
            size=0;
        }
        
        // A missing price stops the method only when sending or pricing with an offset; a prefill
        // continues and later clamps the price to 0.0.
        if (price<0 && (doOffset || sendImmediately)) {
            NiftyOptionPane.showMessageDialog(performer.getReferenceView(), Messages.getString("ClickTradingSettings.noValidBasePriceDialogText"),"NoValidPriceDialog");
            return;
        }
        
        if (sizeGroup!=null) {
            // A configured slot size replaces the tick size. Otherwise (slot -1 for TICK_CUM) the
            // tick's cumulative size is capped at the sweep max size, so cum 5000 with sweep max
            // 2000 gives 2000.
            if (sizeGroupNum>=0 && sizeGroup.getSize(sizeGroupNum)>=0) {
                size=sizeGroup.getSize(sizeGroupNum);
            } else if (sizeGroup.getSweepMaxSize()>=0) {
                size=Math.min(size,sizeGroup.getSweepMaxSize());
            }
            
            // Offset pricing moves one price step away from the clicked tick: a sell one step
            // down, a buy one step up.
            if (doOffset) {
                // A zero base price is rejected rather than stepped from, and the dialog uses the
                // market-order message.
                if (price==0.0) {
                    NiftyOptionPane.showMessageDialog(performer.getReferenceView(), Messages.getString("ClickTradingSettings.noMarketOrderAsBaseDialogText"),"NoMarketOrderAsBaseDialog");
                    return;
                }
                
                if (orderType==1) {
                    price=sizeGroup.addPriceSteps(price,-1);
                } else {
                    price=sizeGroup.addPriceSteps(price,1);
                }
                
                // Stepping down from a low price can reach zero or below, which is not a usable
                // limit price.
                if (price<=0.0) {
                    NiftyOptionPane.showMessageDialog(performer.getReferenceView(), Messages.getString("ClickTradingSettings.invalidPriceAfterStepDialogText"),"InvalidPriceAfterStepDialog");
                    return;
                }
            }
        }
        
        // The click-trading limit settings have the final say on the size for this instrument and
        // price.
        size=environment.getPriceCheckSettings().getClickTradingLimitSettings().limitedClicktradingSize(t.getInstrumentExchange(), size,price);
        // A non-positive size blocks a direct send with a dialog showing the value. A prefill goes
        // ahead with size 0 for the user to fill in.
        if (size<=0) {
            if (sendImmediately) {
                NiftyOptionPane.showMessageDialog(performer.getReferenceView(), MessageFormat.format(Messages.getString("ClickTradingSettings.invalidSizeDialogFormat"),new Object[] {Long.valueOf(size)}),"InvalidSizeDialog");
                return;
            }
            
            size=0;
        }
        
        // Restrictions marked trade-phase-only are dropped when the ticker reports a phase other
        // than "TRADE"; a null or empty phase keeps them.
        if (restrictions!=null && restrictionsInTradeOnly && t.getPhase()!=null && t.getPhase().length()!=0 && !"TRADE".equals(t.getPhase())) {
            restrictions=null;
        }
        
        // Direct send: side, price and size go to OrderFunction together with the action's
        // confirmation mode.
        if (sendImmediately) {
            OrderFunction.sendOrder(environment,account,t.getInstrumentExchange(),orderType,(int)size,price,null,restrictions,0.0,
                confirmReq,clientSource);
        } else {
            // A prefill never carries the -1 missing-price marker; it becomes 0.0.
            if (price<0.0) {
                price=0.0;
            }
            // With the customer_cd flag set, a new CD order entry view opens on the reference
            // view's worksheet. Only instrument and side are set, then focus goes to the first
            // unset field; price, size and restrictions are not passed. Otherwise the performer
            // prefills its order book.
            if (XTPMain.customer_cd) {
                final XTPWorksheet worksheet = performer.getReferenceView().getWorksheet();
                if (worksheet == null) {
                    return;
                }
                
                CDOrderEntryView cdoev = environment.createView(worksheet, CDOrderEntryView.VIEW_DESCRIPTION, null);
                if (cdoev == null) {
                    return;
                }
                
                cdoev.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(t.getInstrumentExchange()));
                cdoev.setOrder1BuySell(orderType == 1 ? BuySell.SELL : BuySell.BUY);
                cdoev.focusFirstUnset();
            } else {
                performer.fillOrderBook(account,t.getInstrumentExchange(),orderType,price,(int)size,restrictions);
            }
        }
    }
    
     
    
    /**
     * Click count that triggers an action. count is compared exactly with
     * MouseEvent.getClickCount, and it is the value written to and read from saved settings.
     */
    public static enum ClickCount {
        SINGLE(1,"ClickTradingSettings.singleClickName"),
        DOUBLE(2,"ClickTradingSettings.doubleClickName"),
        TRIPLE(3,"ClickTradingSettings.tripleClickName");
        
        public final int count;
        
        private final String key;
        
        private ClickCount(final int count,final String key) {
            this.count=count;
            this.key=key;
        }
        
        /**
         * Localized display name from the message bundle; getHTMLDescription inserts this text
         * into its description.
         */
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * Maps the clicked column to a side: BID_SELL_ASK_BUY sells on the bid and buys on the ask,
     * and BID_BUY_ASK_SELL does the reverse.
     */
    public static enum OrderAction {
        BID_SELL_ASK_BUY("ClickTradingSettings.bidSellAskBuyActionName"),
        BID_BUY_ASK_SELL("ClickTradingSettings.bidBuyAskSellActionName");
        
        private final String key;
    
        private OrderAction(String key){
            this.key=key;
        }
    
        @Override
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * Source of the order price: the clicked tick's value, or that value moved by one price step
     * of the size group.
     */
    public static enum PriceSource {
        TICK("ClickTradingSettings.bidAskPriceSourceName"),
        TICK_WITH_OFFSET("ClickTradingSettings.bidAskWithOffsetPriceSourceName");
        
        private final String key;
        
        private PriceSource(final String key) {
            this.key=key;
        }
        
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * Source of the order size: the size group slot selected by the modifier keys, or the tick's
     * cumulative size capped by the sweep max size.
     */
    public static enum SizeSource {
        SIZE_GROUP("ClickTradingSettings.fromSizeGroupSizeSourceName"),
        TICK_CUM("ClickTradingSettings.bidAskCumSizeSourceName");
        
        private final String key;
        private SizeSource(final String key) {
            this.key=key;
        }
        
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * How an action treats cumulative cells: PROHIBITED fires only on non-cumulative cells,
     * REQUIRED only on cumulative ones, ALLOWED on both.
     */
    public static enum ColCum {
        PROHIBITED("ClickTradingSettings.prohibitedColCumName"),
        REQUIRED("ClickTradingSettings.requiredColCumName"),
        ALLOWED("ClickTradingSettings.allowedColCumName");
        
        private final String key;
        
        private ColCum(final String key) {
            this.key=key;
        }
        
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * Mouse button that triggers an action; the AWT button code is compared with
     * MouseEvent.getButton. doAction discards BUTTON3 events, so RIGHT never fires from there.
     */
    public static enum MouseButton {
        LEFT(MouseEvent.BUTTON1,"ClickTradingSettings.leftMouseButtonName"),
        MIDDLE(MouseEvent.BUTTON2,"ClickTradingSettings.middleMouseButtonName"),
        RIGHT(MouseEvent.BUTTON3,"ClickTradingSettings.rightMouseButtonName");
        
        public final int buttonCode;
        private final String key;
        
        private MouseButton(final int buttonCode,final String key) {
            this.buttonCode=buttonCode;
            this.key=key;
        }
        
        public String toString() {
            return Messages.getString(key);
        }
    }
    
    /**
     * Base of one configurable click action. Its trigger conditions (button, cumulative-cell rule,
     * own-order count range) are fixed. Its two user settings, enabled and click count, can be
     * reset, loaded and saved. Subclasses override perform and add their own settings.
     */
    public static abstract class ClickAction implements Cloneable {
        private static final String CLICK_ACTION_NAME_ATTR="name";
        private static final String CLICK_ACTION_ENABLED_ATTR="enabled";
        private static final String CLICK_ACTION_CLICK_COUNT_TRIGGER_ATTR="clickCountTrigger";
        
        public static final int COLCUM_PROHIBITED=0;
        public static final int COLCUM_REQUIRED=1;
        public static final int COLCUM_ALLOWED=2;
        
        /**
         * Key that matches a saved element to this action in loadSettings; it must be unique among
         * the actions.
         */
        public final String name;
        
        public final MouseButton mouseButtonTrigger;
        public final ColCum colCumTrigger;
        
        /**
         * Inclusive range for the number of own orders passed with the click; 1..1 means exactly
         * one order, 2..Integer.MAX_VALUE means several.
         */
        protected final int ownOrderCountMinTrigger;
        protected final int ownOrderCountMaxTrigger;
        
        /**
         * Defaults restored by resetToDefaults; the mutable fields below hold the user's choice.
         */
        public final boolean defaultEnabled;
        public final ClickCount defaultClickCountTrigger;
        
        protected boolean enabled;
        protected ClickCount clickCountTrigger;
        
        public ClickAction(final String name,final boolean defaultEnabled,final MouseButton mouseButtonTrigger,
                final ClickCount defaultClickCountTrigger,final ColCum colCumTrigger,
                final int ownOrderCountMinTrigger,final int ownOrderCountMaxTrigger) {
            this.name=name;
            this.mouseButtonTrigger=mouseButtonTrigger;
            this.colCumTrigger=colCumTrigger;
            this.ownOrderCountMinTrigger=ownOrderCountMinTrigger;
            this.ownOrderCountMaxTrigger=ownOrderCountMaxTrigger;
            
            this.defaultEnabled=defaultEnabled;
            this.enabled=defaultEnabled;
            
            this.defaultClickCountTrigger=defaultClickCountTrigger;
            this.clickCountTrigger=defaultClickCountTrigger;
        }
        
        /**
         * Restores only the user-changeable settings; the trigger conditions are final.
         */
        public void resetToDefaults() {
            enabled=defaultEnabled;
            clickCountTrigger=defaultClickCountTrigger;
        }
        
        /**
         * Object.clone makes a shallow copy. The references it shares are strings and enums, so
         * the copy's enabled flag, click count and subclass settings change independently of the
         * prototype.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                L.log(Level.WARNING,"THROW",e);
            }
            
            return null;
        }
        
        /**
         * Exact match, so a double-click trigger needs count 2. Swing reports count 1 on the first
         * release of a double click, so a SINGLE action on the same button fires on that first
         * release.
         */
        protected boolean isClickCountTriggered(final int clickCount) {
            return clickCount==clickCountTrigger.count;
        }
        
        /**
         * Checks run in this order: the global click-trading flag and this action's enabled flag,
         * released events only, button, click count, own-order count range, then the
         * cumulative-cell rule. Example: mmbSingleAnyOwnSingle fires for a middle single click
         * with exactly one own order on a non-cumulative cell.
         */
        public boolean isTriggered(final MouseEvent event,final int ownOrderCount,final boolean cum) {
            if (!(XTPMain.clicktrading_enabled && enabled))
                return false;
            
            if (event.getID()!=MouseEvent.MOUSE_RELEASED)
                return false;
            
            if (event.getButton()!=mouseButtonTrigger.buttonCode)
                return false;
            
            if (!isClickCountTriggered(event.getClickCount()))
                return false;
            
            if (ownOrderCount<ownOrderCountMinTrigger || ownOrderCount>ownOrderCountMaxTrigger)
                return false;
            
            switch (colCumTrigger) {
                case ALLOWED:
                    return true;
                    
                case REQUIRED:
                    return cum;
                    
                case PROHIBITED:
                    return !cum;
                    
                default:
                    return false;
            }
        }
        
        /**
         * doAction returns this result unchanged; this base version only logs and returns true.
         */
        public boolean perform(final XTPEnvironment environment,final ClickTradingPerformer performer,final MouseEvent event,final Account account,final Ticker t,
                final boolean cum,final HistTick.Type tickType,final Ticker.AgingOwnOrderTick tick,final Order[] ownOrders,final int sizeGroupNum,
                final String clientSource) {
            /*
             * the return value is passed on to the caller of doAction
             */
            L.info("Would have performed: "+name);
            return true;
        }
        
        /**
         * Localized verb for the action; columnBid tells create actions which column was clicked,
         * because that decides buy or sell.
         */
        public abstract String getActionName(boolean columnBid);
        
        /**
         * MessageFormat inserts click count and mouse button through their localized toString.
         * Create-order descriptions also get the costs text added by XTPMain.
         */
        public String getHTMLDescription(final boolean columnBid) {
            String s=MessageFormat.format(Messages.getString("ClickTradingSettings.htmlDescriptionFormat"),
                    new Object[] {clickCountTrigger,mouseButtonTrigger,getActionName(columnBid)});
    
            if (this instanceof CreateOrderClickAction) {
                return XTPMain.addWithCostsText(s,true);
            } else {
                return s;
            }
        }
        
        /**
         * Applies a saved element only if its name attribute equals this action's name; otherwise
         * it returns false so load can try the next action. Missing attributes keep the current
         * values, and an unknown click count such as 4 leaves the trigger unchanged.
         */
        public boolean loadSettings(final UElement clickActionEl) {
            if (!name.equals(clickActionEl.getAttributeValue(CLICK_ACTION_NAME_ATTR)))
                return false;
            
            enabled=clickActionEl.getBooleanAttribute(CLICK_ACTION_ENABLED_ATTR,enabled);
            
            final int clickCountSetting=clickActionEl.getIntegerAttribute(CLICK_ACTION_CLICK_COUNT_TRIGGER_ATTR,clickCountTrigger.count);
            for (ClickCount clickCount:ClickCount.values()) {
                if (clickCount.count==clickCountSetting) {
                    this.clickCountTrigger=clickCount;
                    break;
                }
            }
            
            return true;
        }
        
        /**
         * Writes name, enabled flag and click count into the given element, then returns it so
         * subclasses can add their own attributes.
         */
        public UElement saveSettings(final UElement clickActionEl) {
            clickActionEl.setAttribute(CLICK_ACTION_NAME_ATTR,name);
            clickActionEl.setAttribute(CLICK_ACTION_ENABLED_ATTR,enabled);
            clickActionEl.setAttribute(CLICK_ACTION_CLICK_COUNT_TRIGGER_ATTR,clickCountTrigger.count);
            return clickActionEl;
        }
    }
    
    /**
     * Click action that also has a confirmation mode, confirmReq, saved as an extra attribute. Its
     * default is 0; getImmediateOrderCreationStatus treats the values 1 and 2 specially.
     */
    public static abstract class ConfirmableClickAction extends ClickAction {
        private static final String CLICK_ACTION_CONFIRMREQ_ATTR="confirmReq";
        
        private final int defaultConfirmReq;
        
        protected int confirmReq;
        
        public ConfirmableClickAction(final String name,final boolean defaultEnabled,final MouseButton mouseButtonTrigger,
                final ClickCount defaultClickCountTrigger,final ColCum colCumTrigger,
                final int ownOrderCountMinTrigger,final int ownOrderCountMaxTrigger) {
            super(name,defaultEnabled,mouseButtonTrigger,defaultClickCountTrigger,colCumTrigger,ownOrderCountMinTrigger,ownOrderCountMaxTrigger);
            
            this.defaultConfirmReq=0;
            this.confirmReq=0;
        }
        
        public void resetToDefaults() {
            super.resetToDefaults();
            
            this.confirmReq=defaultConfirmReq;
        }
        
        public boolean loadSettings(final UElement clickActionEl) {
            if (!super.loadSettings(clickActionEl)) {
                return false;
            }
            
            // A result of -1 from OrderFunction keeps the current mode.
            final int confirmReq=OrderFunction.stringToConfirmReq(clickActionEl.getAttributeValue(CLICK_ACTION_CONFIRMREQ_ATTR));
            if (confirmReq!=-1) {
                this.confirmReq=confirmReq;
            }
            
            return true;
        }
        
        public UElement saveSettings(final UElement clickActionEl) {
            super.saveSettings(clickActionEl);
            
            clickActionEl.setAttribute(CLICK_ACTION_CONFIRMREQ_ATTR,OrderFunction.confirmReqToString(confirmReq));
            
            return clickActionEl;
        }
    }
    
    
    
    /**
     * Action that creates an order from the clicked tick through prepareOrderFromTickerTick. Side
     * mapping, price source, size source and send mode are fixed; restrictions and the
     * trade-phase-only flag are user settings.
     */
    public static class CreateOrderClickAction extends ConfirmableClickAction {
        private static final String ORDER_RESTRICTIONS_ATTR="orderRestrictions";
        private static final String ORDER_RESTRICTIONS_IN_TRADE_ONLY_ATTR="orderRestrictionsInTradeOnly";
        
        public final OrderAction action;
    
        public final PriceSource priceFrom;
        public final SizeSource sizeFrom;
    
        private final boolean sendImmediately;
        private final String defaultRestrictions;
        private final boolean defaultRestrictionsInTradeOnly;
    
        protected String restrictions;
        protected boolean restrictionsInTradeOnly;
        
        public CreateOrderClickAction(final String name,final boolean defaultEnabled,final MouseButton mouseButtonTrigger,
                final ClickCount defaultClickCountTrigger,final ColCum colCumTrigger,final OrderAction action,final PriceSource priceFrom,final SizeSource sizeFrom,
                final String defaultRestrictions,final boolean defaultRestrictionsInTradeOnly,
                final int ownOrderCountMinTrigger,final int ownOrderCountMaxTrigger,final boolean sendImmediately) {
            super(name,defaultEnabled,mouseButtonTrigger,defaultClickCountTrigger,colCumTrigger,ownOrderCountMinTrigger,ownOrderCountMaxTrigger);
            
            this.action=action;
            this.priceFrom=priceFrom;
            this.sizeFrom=sizeFrom;
            this.sendImmediately=sendImmediately;
            this.defaultRestrictions=defaultRestrictions;
            this.restrictions=defaultRestrictions;
            this.defaultRestrictionsInTradeOnly=defaultRestrictionsInTradeOnly;
            this.restrictionsInTradeOnly=defaultRestrictionsInTradeOnly;
        }
        
        public String getActionName(final boolean columnBid) {
            // == binds before ^, so the result is sell when exactly one of columnBid and
            // BID_BUY_ASK_SELL holds. A bid click with BID_SELL_ASK_BUY gives true ^ false, sell;
            // an ask click gives false ^ false, buy. This matches the side chosen in
            // prepareOrderFromTickerTick.
            return columnBid ^ action==OrderAction.BID_BUY_ASK_SELL ?
                    Messages.getString("ClickTradingSettings.sellCreateOrderActionName") : Messages.getString("ClickTradingSettings.buyCreateOrderActionName");
        }
        
        public String getRestrictions() {
            return restrictions;
        }
    
        public boolean isRestrictionsInTradeOnly() {
            return restrictionsInTradeOnly;
        }
    
        public boolean isSentImmediately() {
            return sendImmediately;
        }
    
        /**
         * Returns the send mode, not whether an order actually went out;
         * prepareOrderFromTickerTick reports its own failures by dialog.
         */
        public boolean perform(final XTPEnvironment environment,final ClickTradingPerformer performer,final MouseEvent event,final Account account,final Ticker t,
                final boolean cum,final HistTick.Type tickType,final Ticker.AgingOwnOrderTick tick,final Order[] ownOrders,final int sizeGroupNum,
                final String clientSource) {
            prepareOrderFromTickerTick(environment,performer,account,t,tickType,tick,sizeGroupNum,action,sizeFrom,priceFrom,restrictions,
                restrictionsInTradeOnly,confirmReq,sendImmediately,clientSource);
            
            return sendImmediately;
        }
        
        public void resetToDefaults() {
            super.resetToDefaults();
            
            restrictions=defaultRestrictions;
            restrictionsInTradeOnly=defaultRestrictionsInTradeOnly;
        }
        
        public boolean loadSettings(final UElement clickActionEl) {
            if (super.loadSettings(clickActionEl)) {
                // An empty saved string means no restrictions, matching save, which writes null as
                // "".
                restrictions=clickActionEl.getAttribute(ORDER_RESTRICTIONS_ATTR,restrictions);
                if (restrictions!=null && restrictions.length()<=0) {
                    restrictions=null;
                }
                
                // Unlike the other attributes, a missing trade-only flag becomes false rather than
                // keeping the current value.
                restrictionsInTradeOnly=clickActionEl.getBooleanAttribute(ORDER_RESTRICTIONS_IN_TRADE_ONLY_ATTR,false);
                
                return true;
            }
    	    
            return false;
        }
        
        /**
         * Adds restrictions and the trade-only flag to the element the parent classes have already
         * filled.
         */
        public UElement saveSettings(final UElement clickTradingEl) {
            final UElement clickActionEl=super.saveSettings(clickTradingEl);
            
            clickActionEl.setAttribute(ORDER_RESTRICTIONS_ATTR,restrictions==null ? "" : restrictions);
            clickActionEl.setAttribute(ORDER_RESTRICTIONS_IN_TRADE_ONLY_ATTR,restrictionsInTradeOnly);
    	    
            return clickActionEl;
        }
    }
    
    /**
     * Action that loads the newest own order into the reference view's order line for editing; it
     * performs no order operation itself.
     */
    public static class ChangeOrderClickAction extends ClickAction {
        public ChangeOrderClickAction(final String name,final boolean defaultEnabled,final MouseButton mouseButtonTrigger,
                final ClickCount defaultClickCountTrigger,final ColCum colCumTrigger,
                final int ownOrderCountMinTrigger,final int ownOrderCountMaxTrigger) {
            super(name,defaultEnabled,mouseButtonTrigger,defaultClickCountTrigger,colCumTrigger, ownOrderCountMinTrigger, ownOrderCountMaxTrigger);
        }
        
        public boolean perform(final XTPEnvironment environment,final ClickTradingPerformer performer,final MouseEvent event,final Account account,final Ticker t,
                final boolean cum,final HistTick.Type tickType,final Ticker.AgingOwnOrderTick tick,final Order[] ownOrders,final int sizeGroupNum,
                final String clientSource) {
            // With no own orders there is nothing to change, and the click still counts as
            // handled.
            if (ownOrders==null || ownOrders.length==0) {
                return true;
            }
            
            final Component c=performer.getReferenceView();
            // instanceof also excludes a null reference view, in which case the order line is
            // skipped.
            if (c instanceof XTPView) {
                final XTPView view=(XTPView)c;
                view.setOrderLineShown(true);
                
                // Picks the order whose first state has the largest changed value; on a tie the
                // earlier array element stays. Example: changed values 10, 30, 30 select index 1.
                Order newest=ownOrders[0];
                if (ownOrders.length>1) {
                    for (int i=1;i<ownOrders.length;i++) {
                        Order o=ownOrders[i];
                        if (o.getStates()[0].getChanged()>newest.getStates()[0].getChanged()) {
                            newest=o;
                        }
                    }
                }
                
                view.getOrderLine().setOrder(newest);
            }
            
            return true;
        }
    
        public String getActionName(final boolean columnBid) {
            return Messages.getString("ClickTradingSettings.changeOrderActionName");
        }
    }
    
    /**
     * Action that cancels the own orders passed with the click, using its confirmation mode. The
     * constructor is private, so only this class creates instances.
     */
    public static class CancelClickAction extends ConfirmableClickAction {
        private CancelClickAction(final String name,final boolean defaultEnabled,final MouseButton mouseButtonTrigger,
                final ClickCount defaultClickCountTrigger,final ColCum colCumTrigger,
                final int ownOrderCountMinTrigger,final int ownOrderCountMaxTrigger) {
            super(name,defaultEnabled,mouseButtonTrigger,defaultClickCountTrigger,colCumTrigger, ownOrderCountMinTrigger, ownOrderCountMaxTrigger);
        }
    
        public boolean perform(final XTPEnvironment environment,final ClickTradingPerformer performer,final MouseEvent event,final Account account,final Ticker t,
                final boolean cum,final HistTick.Type tickType,final Ticker.AgingOwnOrderTick tick,final Order[] ownOrders,final int sizeGroupNum,
                final String clientSource) {
            if (ownOrders==null || ownOrders.length==0) {
                return true;
            }
            
            // Actions configured for exactly one own order cancel that order alone; any other
            // range cancels the whole array in one call.
            if (ownOrderCountMaxTrigger==1) {
                OrderFunction.cancelOrder(environment.getPriceCheckSettings(),ownOrders[0],confirmReq,clientSource);
            } else {
                OrderFunction.cancelOrders(environment.getPriceCheckSettings(),ownOrders,confirmReq,false,clientSource);
            }
            
            return true;
        }
        
        public String getActionName(final boolean columnBid) {
            return Messages.getString("ClickTradingSettings.cancelOrderActionName");
        }
        
    }
    
    /**
     * Maps modifier keys to a size group slot: none gives 0, Ctrl 1, Shift 2, both 3.
     * checkSizeGroup shows these as letters A to D.
     */
    public static int getSizeGroupNumForEvent(final MouseEvent event) {
        if (event.isControlDown() && event.isShiftDown()) {
            return 3;
        } else if (event.isControlDown()) {
            return 1;
        } else if (event.isShiftDown()) {
            return 2;
        } else {
            return 0;
        }
    }
    
    /**
     * Gives each settings instance its own copy of a prototype, so user changes never touch
     * DEFAULT_CLICK_ACTIONS.
     */
    public static ClickAction cloneClickAction(final ClickAction cloneFrom) {
        return (ClickAction)cloneFrom.clone();
    }
    
    /**
     * Prototypes for all actions. The array index is the one used by
     * clickActionsPerformOrderMapping, and the name is the persistence key. The enabled defaults
     * of the single-click create actions read XTPMain.orderLine_enabled once, at class
     * initialization. Left-button create actions sell on the bid and need zero own orders.
     * Middle-button ones buy on the bid one price step away. Double clicks send at once; single
     * clicks only prefill.
     */
    private static final ClickAction[] DEFAULT_CLICK_ACTIONS={
        new CreateOrderClickAction("lmbDoubleNormalOther",false,MouseButton.LEFT,ClickCount.DOUBLE,ColCum.PROHIBITED,OrderAction.BID_SELL_ASK_BUY,PriceSource.TICK,SizeSource.SIZE_GROUP,
            null,false,0,0,true),
        new CreateOrderClickAction("lmbSingleNormalOther",XTPMain.orderLine_enabled,MouseButton.LEFT,ClickCount.SINGLE,ColCum.PROHIBITED,OrderAction.BID_SELL_ASK_BUY,PriceSource.TICK,SizeSource.SIZE_GROUP,
            null,false,0,0,false),
            
        new CreateOrderClickAction("lmbDoubleCumOther",false,MouseButton.LEFT,ClickCount.DOUBLE,ColCum.REQUIRED,OrderAction.BID_SELL_ASK_BUY,PriceSource.TICK,SizeSource.TICK_CUM,
            "IOC",false,0,0,true),
        new CreateOrderClickAction("lmbSingleCumOther",XTPMain.orderLine_enabled,MouseButton.LEFT,ClickCount.SINGLE,ColCum.REQUIRED,OrderAction.BID_SELL_ASK_BUY,PriceSource.TICK,SizeSource.TICK_CUM,
            "IOC",false,0,0,false),
            
        new CreateOrderClickAction("mmbDoubleNormalOther",false,MouseButton.MIDDLE,ClickCount.DOUBLE,ColCum.PROHIBITED,OrderAction.BID_BUY_ASK_SELL,PriceSource.TICK_WITH_OFFSET,SizeSource.SIZE_GROUP,
            null,false,0,Integer.MAX_VALUE,true),
        new CreateOrderClickAction("mmbSingleNormalOther",XTPMain.orderLine_enabled,MouseButton.MIDDLE,ClickCount.SINGLE,ColCum.PROHIBITED,OrderAction.BID_BUY_ASK_SELL,PriceSource.TICK_WITH_OFFSET,SizeSource.SIZE_GROUP,
            null,false,0,Integer.MAX_VALUE,false),
            
        new CancelClickAction("lmbSingleAnyOwnSingle",false,MouseButton.LEFT,ClickCount.SINGLE,ColCum.ALLOWED,1,1),
        new CancelClickAction("lmbSingleAnyOwnMultiple",false,MouseButton.LEFT,ClickCount.SINGLE,ColCum.ALLOWED,2,Integer.MAX_VALUE),
            
        new ChangeOrderClickAction("mmbSingleAnyOwnSingle",false,MouseButton.MIDDLE,ClickCount.SINGLE,ColCum.PROHIBITED,1,1),
        new ChangeOrderClickAction("mmbSingleAnyOwnMultiple",false,MouseButton.MIDDLE,ClickCount.SINGLE,ColCum.PROHIBITED,2,Integer.MAX_VALUE)
    };
    
    // the change order actions are checked first, then all others in their default order
    private static int[] clickActionsPerformOrderMapping={
        8,9,
        0,1,2,3,4,5,6,7
    };
    
    /**
     * Source of size groups, price check settings, the tick manager and new views for every action
     * this instance performs.
     */
    private final XTPEnvironment environment;
    /**
     * Per-instance copies of the prototypes in the same index order; the array is never replaced,
     * only the actions' settings change. getClickActions returns a new array holding these same
     * action objects.
     */
    private final ClickAction[] clickActions;
    
    public ClickTradingSettings(final XTPEnvironment environment) {
        clickActions=new ClickAction[DEFAULT_CLICK_ACTIONS.length];
        
        this.environment=environment;
        
        for (int i=0;i<clickActions.length;i++) {
                clickActions[i]=cloneClickAction(DEFAULT_CLICK_ACTIONS[i]);
        }
    }
    
    public ClickAction[] getClickActions() {
        return Arrays.copyOf(clickActions,clickActions.length);
    }
    
    /**
     * Returns the first triggered action's perform result. It returns false when the event is not
     * a release, has more than three clicks, uses neither the left nor the middle button, hits a
     * column other than bid or ask, or matches no action. Actions are tried in
     * clickActionsPerformOrderMapping order, so the change actions (8, 9) win over the
     * middle-button create actions, which accept any own-order count.
     */
    public boolean doAction(final ClickTradingPerformer performer,final MouseEvent event,final Account account,final Ticker t,final Order[] ownOrders,final Ticker.AgingOwnOrderTick tick,
            final int columnType,final boolean cum,final String clientSource) {
        if (event.getID()!=MouseEvent.MOUSE_RELEASED) {
            return false;
        }
        
        final int button=event.getButton();
        final int clickCount=event.getClickCount();
        
        if (clickCount>3) {
            return false;
        }
        
        if (button!=MouseEvent.BUTTON1 && button!=MouseEvent.BUTTON2) {
            return false;
        }
        
        final HistTick.Type tickType;
        switch (columnType) {
            case COLTYPE_BID:
                tickType=HistTick.Type.BID;
                break;
                
            case COLTYPE_ASK:
                tickType=HistTick.Type.ASK;
                break;
                
            default:
                return false;
        }
        
        // A null own-order array counts as zero orders, the count the left-button create actions
        // require.
        final int ownOrderCount=ownOrders==null ? 0 : ownOrders.length;
        final int sizeGroup=getSizeGroupNumForEvent(event);
        
        for (int i=0;i<clickActions.length;i++) {
            ClickAction ca=clickActions[clickActionsPerformOrderMapping[i]];
            if (ca.isTriggered(event,ownOrderCount,cum)) {
                return ca.perform(environment, performer, event, account, t, cum, tickType, tick, ownOrders, sizeGroup, clientSource);
            }
        }
        
        return false;
    }
    
    /**
     * Scans enabled direct-send create actions. The first one with confirmReq 2, or with 1 while
     * the create warning mode is not ALWAYS, returns ENABLED_WITHOUT_WARNING at once. Any other
     * direct-send action only sets ENABLED_ALWAYS_WITH_WARNING. With click trading switched off
     * globally the result is DISABLED.
     */
    public ImmediateOrderCreationStatus getImmediateOrderCreationStatus() {
        ImmediateOrderCreationStatus status=ImmediateOrderCreationStatus.DISABLED;

        if (!XTPMain.clicktrading_enabled) {
            return status;
        }

        for (ClickAction clickAction:clickActions) {
            if (!clickAction.enabled || !(clickAction instanceof CreateOrderClickAction)) {
                continue;
            }
            
            final CreateOrderClickAction coca=(CreateOrderClickAction)clickAction;
            
            if (!coca.isSentImmediately()) {
                continue;
            }
            
            if (coca.confirmReq==2) {
                return ImmediateOrderCreationStatus.ENABLED_WITHOUT_WARNING;
            } else if (coca.confirmReq==1 && 
                    environment.getPriceCheckSettings().getCreateCheckSettings().createWarn!=PriceCheckSettings.ConfirmMode.ALWAYS) {
                return ImmediateOrderCreationStatus.ENABLED_WITHOUT_WARNING;
            }

            status=ImmediateOrderCreationStatus.ENABLED_ALWAYS_WITH_WARNING;
        }
        
        return status;
    }
    
    /**
     * Lists the enabled direct-send create actions that could fire for a given own-order count and
     * cell kind. It applies the same cumulative and own-order range rules as isTriggered, but
     * ignores mouse button, click count and the global click-trading flag.
     */
    public ClickAction[] getImmediateOrderCreationActions(final int ownOrderCount,final boolean cumulative) {
        final List<ClickAction> actions=new ArrayList<ClickAction>();

        for (ClickAction a:clickActions) {
            if (!a.enabled || !(a instanceof CreateOrderClickAction) || !((CreateOrderClickAction)a).sendImmediately) {
                continue;
            }
            if (cumulative && a.colCumTrigger==ColCum.PROHIBITED) {
                continue;
            } else if (!cumulative && a.colCumTrigger==ColCum.REQUIRED) {
                continue;
            }
            
            if (!(a.ownOrderCountMinTrigger<=ownOrderCount && ownOrderCount<=a.ownOrderCountMaxTrigger)) {
                continue;
            }
            
            actions.add(a);
        }
        
        return actions.toArray(new ClickAction[actions.size()]);
    }
    
    /**
     * Reads settings only from an element named clickTradingSettings; any other name returns false
     * and changes nothing. All actions are reset first, so an action without a saved element ends
     * up at its defaults.
     */
    public boolean load(final UElement clickTradingEl) {
        if (!CLICK_TRADING_SETTINGS_EL.equals(clickTradingEl.getNodeName())) {
    	    return false;
        }
    
        for (ClickAction ca:clickActions) {
            ca.resetToDefaults();
        }
        
        for (UElement clickActionEl:clickTradingEl.getUElementsByTagName(CLICK_ACTION_EL)) {
            // Each saved element goes to the first action whose name matches, and elements with
            // unknown names are ignored. A duplicate name is applied again over the earlier
            // element.
            for (ClickAction ca:clickActions) {
                if (ca.loadSettings(clickActionEl)) {
                    break;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Writes one clickAction child for every action, disabled ones included, so load can restore
     * each one by name.
     */
    public void save(final UElement parentEl) {
        final UElement clickTradingEl=parentEl.createChildElement(CLICK_TRADING_SETTINGS_EL);
        
        for (final ClickAction ca:clickActions) {
            ca.saveSettings(clickTradingEl.createChildElement(CLICK_ACTION_EL));
        }
    }
    
    /**
     * Callbacks into the view that received the click. The reference view anchors dialogs and
     * supplies the order line and worksheet; fillOrderBook receives a prefilled order with side 1
     * for sell and 0 for buy.
     */
    public static interface ClickTradingPerformer {
        public XTPView getReferenceView();

        public void fillOrderBook(final Account account,final InstrumentExchange instrumentExchange,
            final int orderType,final double price,final int size,final String condition);
    }
}
