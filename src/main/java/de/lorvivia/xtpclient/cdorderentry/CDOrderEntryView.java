/*
 * Provides a Swing order-entry window that creates, changes and cancels an order, or a linked pair
 * of orders, and also drives a quote-request-then-accept flow. Button handlers read values from
 * order1Panel and order2Panel, send the request through TradeNetHandler or OrderFunction, and
 * record what is awaited in waitingForAcknowledgement, the RID fields and the state-count fields.
 * Order-book events from the order manager are filtered, posted to the event thread, and checked
 * by reallyCheckOrderUpdate. That method scans each order's state list for a deciding state and
 * hands the result to handleAcknowledgement, which shows the success, rejection or
 * server-confirmation dialog and returns the next thing to wait for. Most state changes end in
 * updateButtonStates and relayout, which enable the buttons and rebuild the two panels from the
 * shared fields.
 */
package de.lorvivia.xtpclient.cdorderentry;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.dnd.DropLocationVisualizer;
import de.lorvivia.clienttoolkit.outline.RoundRectOutline;
import de.lorvivia.clienttoolkit.outline.ShapedOutline;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Exchange;
import de.lorvivia.xtpclient.Instrument;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.OrderCheck;
import de.lorvivia.xtpclient.OrderText;
import de.lorvivia.xtpclient.PortfolioView;
import de.lorvivia.xtpclient.QuoteRequest;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.cdordercosts.CDOrderCostsView;
import de.lorvivia.xtpclient.cdordercosts.OrderCostsCalculationRequest;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orderentry.OrderChangeParams;
import de.lorvivia.xtpclient.orderentry.OrderCreateParams;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderGroup;
import de.lorvivia.xtpclient.orders.OrderGroupType;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.orders.OrderStateWithValues;
import de.lorvivia.xtpclient.orders.OrderStatus;
import de.lorvivia.xtpclient.settings.CDOrderConfirmationSettings;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * The view lays out order1Panel in basePanel, docked WEST. When a second order is wanted,
 * order2Panel goes into popoutPanel, docked EAST. The custom outline draws both as one joined
 * window shape. One instance works on at most one bound order or group at a time, held in order1
 * and order2. Most fields are only touched on the Swing event thread; the volatile ones are also
 * read by the order listener before it hands off to that thread.
 */
public class CDOrderEntryView extends XTPView {

    /**
     * The only logging in this class is in addNotify, when installing the window outline fails.
     */
    private static final Logger L = Logger.getLogger(CDOrderEntryView.class
            .getName());

    /**
     * The id and this class are passed to createView by showForEditOrder, showForRepeatOrder,
     * reopen and handleAcknowledgement to open further instances. getID() is also sent as the
     * source tag on quote requests and quote accepts.
     */
    public static final Description<CDOrderEntryView> VIEW_DESCRIPTION = new Description<CDOrderEntryView>(
            "cdOrderEntry",
            "CDOrderEntryView.viewName",
            CDOrderEntryView.class,
            EnumSet.of(Description.Flag.REQUIRES_ACCOUNT,
                    Description.Flag.HAS_INSTRUMENTEXCHANGE,
                    Description.Flag.INSTRUMENT_EXCHANGE_HIDDEN,
                    Description.Flag.OEPROHIBIT,
                    Description.Flag.REQUIRES_EXPLICIT_ENABLE),
            null,
            null);

    /**
     * Selects which panel control requestFocusForSubcomponent asks the panels for; each
     * CDOrderEntryPanel maps the constant to its own component through findFocusableSubcomponent.
     */
    public static enum InitiallyFocusableSubcomponentType {
        LIMIT_SPINNER,
        SIZE_SPINNER,
        BUY_RADIO_BUTTON,
    }

    /**
     * Component names applied with setName. createBut does not keep one name: updateButtonStates
     * switches it among NAME_CREATE_BUT, NAME_CREATE_BUY_BUT and NAME_CREATE_SELL_BUT, depending
     * on the side chosen for a new order.
     */
    public static final String NAME_BUY_RB = "buyRB";
    public static final String NAME_SELL_RB = "sellRB";
    public static final String NAME_INSTRUMENTPICKER = "instrumentPicker";
    public static final String NAME_SIZE_SPINNER = "sizeSpinner";
    public static final String NAME_EXCHANGE_COMBO = "exchangeCombo";
    public static final String NAME_QUOTE_REQUEST_YES_RB = "quoteRequestYesRB";
    public static final String NAME_QUOTE_REQUEST_NO_RB = "quoteRequestNoRB";
    public static final String NAME_QUOTE_REQUEST_REQUEST_BTN = "quoteRequestRequestBut";
    public static final String NAME_CASH_ACCOUNT_SYSTEM_CURRENCY_RB = "cashAccountSystemCurrencyRB";
    public static final String NAME_CASH_ACCOUNT_INSTRUMENT_EXCHANGE_CURRENCY_RB = "cashAccountInstrumentExchangeCurrencyRB";
    public static final String NAME_EXPIRY_TYPE_COMBO = "expiryTypeCombo";
    public static final String NAME_LIMIT_TYPE_COMBO = "limitTypeCombo";
    public static final String NAME_LIMIT_SPINNER = "limitSpinner";
    public static final String NAME_STOP_SPINNER = "stopSpinner";
    public static final String NAME_OFFSET_SPINNER = "offsetSpinner";
    public static final String NAME_OFFSET_INITIAL_STOP_SPINNER = "offsetInitialStopSpinner";
    public static final String NAME_RESTRICTIONS_COMBO = "restrictionsCombo";
    public static final String NAME_QUOTE_REQUEST_CANCEL_BTN = "quoteRequestCancelBut";
    public static final String NAME_UPDATE_ACKNOWLEDGE_BTN = "updateAcknowledgeBut";
    public static final String NAME_CREATE_BUT = "sendBut";
    public static final String NAME_CREATE_BUY_BUT = "createBuyBut";
    public static final String NAME_CREATE_SELL_BUT = "createSellBut";
    public static final String NAME_CLOSE_BTN = "closeBut";
    public static final String NAME_CHANGE_BTN = "changeBut";
    public static final String NAME_CANCEL_BTN = "cancelBut";
    public static final String NAME_SHOW_ORDER_COSTS_BUT = "showOrderCostsBut";

    /**
     * Client source passed with create, change and cancel requests sent from the buttons; the
     * server-confirmation path in handleAcknowledgement uses "cdoe:confirm" instead.
     */
    private static final String CLIENT_SOURCE = "cdoe";

    /**
     * Opens a new view bound to an existing order so it can be changed or cancelled. If createView
     * returns null, nothing happens. setOrder resolves the order's group into order1 and order2,
     * rebuilds the panels in edit mode and checks the order's current state at once. Only when the
     * reference view's container type is 2 does this method copy that type and call open itself.
     * In every case a task is queued that brings the view to front and focuses the limit spinner.
     */
    public static void showForEditOrder(XTPView referenceView, Order o) {
        final CDOrderEntryView cdoev = referenceView.getEnvironment().createView(referenceView.getWorksheet(), VIEW_DESCRIPTION, null);
        if (cdoev == null) {
            return;
        }
        cdoev.setOrder(o);
        cdoev.focusFirstUnset();
        if (referenceView.getWindowContainerType() == 2) {
            cdoev.setWindowContainerType(2);
            cdoev.open();
            cdoev.requestFocusForSubcomponent(InitiallyFocusableSubcomponentType.LIMIT_SPINNER);
        }
        // Queued so that it runs after the events already pending from opening and laying out the
        // view; a focus request made before the component is showing can be ignored.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cdoev.toFront();
                cdoev.requestFocusForSubcomponent(InitiallyFocusableSubcomponentType.LIMIT_SPINNER);
            }
        });
    }

    /**
     * Opens a new view pre-filled from an existing order, for placing a fresh order like it.
     * fillForOrder fills the panels but never sets order1, so the view stays in create mode and
     * createBut sends a new order. If the order is incompatible, only its instrument exchange
     * lookup is copied; focus then goes to the buy radio button rather than the size spinner,
     * since the rest of the form is empty.
     */
    public static void showForRepeatOrder(XTPView referenceView, Order o) {
        final CDOrderEntryView cdoev = referenceView.getEnvironment().createView(referenceView.getWorksheet(), VIEW_DESCRIPTION, null);
        if (cdoev == null) {
            return;
        }
        // true only when validateOrder found no incompatibility, so the panels were filled from
        // the order's snapshots.
        boolean viewFilledSuccessfully = cdoev.fillForOrder(o);
        final InitiallyFocusableSubcomponentType focusComponent = viewFilledSuccessfully ? InitiallyFocusableSubcomponentType.SIZE_SPINNER : InitiallyFocusableSubcomponentType.BUY_RADIO_BUTTON;
        cdoev.focusFirstUnset();
        if (referenceView.getWindowContainerType() == 2) {
            cdoev.setWindowContainerType(2);
            cdoev.open();
            cdoev.requestFocusForSubcomponent(focusComponent);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cdoev.toFront();
                cdoev.requestFocusForSubcomponent(focusComponent);
            }
        });
    }

    /**
     * Accepts instruments dragged from the portfolio view and puts them into the enabled
     * instrument pickers. It is constructed before the view's setTransferHandler call, so
     * cdoev.getTransferHandler() still returns the previous handler. That handler becomes the
     * chained one for flavors this class does not take.
     */
    private static class CDOrderEntryViewTransferHandler extends DefaultTransferHandler {

        /**
         * The single import flavor; the 1 is passed to DataFlavorWrapper as given.
         */
        private static final DataFlavorWrapper[] IMPORT_FLAVORS = new DataFlavorWrapper[] {
            new DataFlavorWrapper(PortfolioView.PortfolioTransferable.INSTRUMENT_FLAVOR, 1)
        };

        private final CDOrderEntryView cdoev;
        /**
         * Name of the component currently marked as drop target, or empty when none. Every change
         * is fired as the view's "dropTarget" property, which the listener in the constructor
         * turns into highlights.
         */
        private String dropTarget = "";

        public CDOrderEntryViewTransferHandler(CDOrderEntryView cdoev) {
            super(IMPORT_FLAVORS);
            this.cdoev = cdoev;
            setChainedTransferHandler(cdoev.getTransferHandler());
        }

        @Override
        protected boolean handleDrop(int dropAction,
                                     DataFlavorWrapper flavor,
                                     Object data,
                                     TransferHandler.DropLocation dropLocation) {
            // Only the instrument flavor is handled; returning false for anything else reports the
            // drop as not done here.
            if (flavor.getDataFlavor().equals(PortfolioView.PortfolioTransferable.INSTRUMENT_FLAVOR)) {
                Instrument instrument = (Instrument)data;
                cdoev.setInstrument(instrument);
                return true;
            }
            return false;
        }

        @Override
        protected void showDropLocation(TransferHandler.DropLocation dropLocation,
                                        DataFlavor flavor) {
            // The drop location is not examined. Any hover over the view marks the instrument
            // picker, so the constructor's listener lights up the INSTRUMENT visualisers of both
            // panels.
            String oldDropTarget = dropTarget;
            dropTarget = NAME_INSTRUMENTPICKER;
            cdoev.firePropertyChange("dropTarget", oldDropTarget, dropTarget);
        }

        @Override
        public void hideDropLocation() {
            // Resetting to empty makes the listener pass false to every visualiser, clearing all
            // highlights.
            String oldDropTarget = dropTarget;
            dropTarget = "";
            cdoev.firePropertyChange("dropTarget", oldDropTarget, dropTarget);
        }

    }

    /**
     * Draws the drop highlight over one control (instrument picker or exchange combo) of one of
     * the two order panels. The target component is looked up on each setVisible call rather than
     * stored, because initOrderPanels replaces both panels whenever the order is refreshed.
     */
    private static class IEDropLocationVisualiser {

        public static enum PanelType {
            ORDER1,
            ORDER2,
        }

        public static enum ComponentType {
            INSTRUMENT,
            EXCHANGE,
        }

        private final CDOrderEntryView cdoev;
        private final DropLocationVisualizer dlv;
        private final PanelType panelType;
        private final ComponentType componentType;

        public IEDropLocationVisualiser(CDOrderEntryView cdoev, PanelType panelType, ComponentType componentType) {
            this.cdoev = cdoev;
            this.panelType = panelType;
            this.componentType = componentType;
            dlv = new DropLocationVisualizer();
        }

        public ComponentType getComponentType() {
            return componentType;
        }

        public void setVisible(boolean visible) {
            // A panel is null while the order's lookups are still pending; there is then nothing
            // to highlight or hide, so the method returns.
            CDOrderEntryPanel orderPanel = (this.panelType == PanelType.ORDER2) ? cdoev.order2Panel : cdoev.order1Panel;
            if (orderPanel == null) {
                return;
            }
            JComponent component = (componentType == ComponentType.EXCHANGE) ? orderPanel.getExchangeCombo() : orderPanel.getInstrumentPicker();
            if (component == null) {
                return;
            }
            // The target component is set again on each show, so a panel rebuilt since the last
            // call gets the highlight on its current control.
            if (visible) {
                dlv.setDropTargetComponent(component);
                dlv.showDropLocation();
            } else {
                dlv.hideDropLocation();
            }
        }

    }

    /**
     * Result of isOrderIncompatible; null means fully editable. MODIFY_INCOMPATIBLE still allows
     * cancelling, because updateButtonStates only blocks cancel for MODIFY_OR_CANCEL_INCOMPATIBLE.
     * MODIFY_OR_CANCEL_INCOMPATIBLE leaves relayout showing only the close button, and
     * validateOrder then keeps the order as given without splitting its group.
     */
    private static enum OrderIncompatibility {
        MODIFY_INCOMPATIBLE,
        MODIFY_OR_CANCEL_INCOMPATIBLE
    }

    /**
     * The request the view is waiting on, together with the message keys for its outcome dialogs.
     * It is stored in waitingForAcknowledgement and selects which find*AcknowledgementState method
     * reallyCheckOrderUpdate uses. Each Acknowledgement carries one back, so handleAcknowledgement
     * can choose the dialog.
     */
    private static enum WaitingFor {

        CREATE(
                "CDOrderEntryView.successfulCreateDialogTitle",
                "CDOrderEntryView.successfulCreateHTML",
                "CDOrderEntryView.unsuccessfulCreateText"),
        /**
         * Entered after the user confirms a CONFIRMATION_NEEDED create. It shares the create texts
         * and is checked the same way as CHANGE, through the confirmation's change RID.
         */
        ACTIVATE(
                "CDOrderEntryView.successfulCreateDialogTitle",
                "CDOrderEntryView.successfulCreateHTML",
                "CDOrderEntryView.unsuccessfulCreateText"),
        QUOTE_REQUEST(
                "CDOrderEntryView.successfulQuoteRequestDialogTitle",
                "CDOrderEntryView.successfulQuoteRequestHTML",
                "CDOrderEntryView.unsuccessfulQuoteRequestText"),
        /**
         * Entered from handleAcknowledgement when a quote request comes back needing confirmation.
         * relayout then shows quoteRequestCancelBut and keeps the message pane visible.
         * findQuoteRequestAcknowledgementState also stops treating CREATE_RCVD as a confirmation
         * request in this state.
         */
        LONG_RUNNING_QUOTE_REQUEST(
                "CDOrderEntryView.successfulQuoteRequestDialogTitle",
                "CDOrderEntryView.successfulQuoteRequestHTML",
                "CDOrderEntryView.unsuccessfulQuoteRequestText"),
        /**
         * The only constant with its own partial-failure key; handleAcknowledgement uses that
         * headline when the order already has executions.
         */
        ACCEPT(
                "CDOrderEntryView.successfulAcceptDialogTitle",
                "CDOrderEntryView.successfulAcceptHTML",
                "CDOrderEntryView.unsuccessfulAcceptText",
                "CDOrderEntryView.unsuccessfulAcceptPartialText"),
        CHANGE(
                "CDOrderEntryView.successfulChangeDialogTitle",
                "CDOrderEntryView.successfulChangeHTML",
                "CDOrderEntryView.unsuccessfulChangeText"),
        CANCEL(
                "CDOrderEntryView.successfulCancelDialogTitle",
                "CDOrderEntryView.successfulCancelHTML",
                "CDOrderEntryView.unsuccessfulCancelText");

        /**
         * Resource keys, not texts; the getters below resolve them through Messages each time they
         * are called.
         */
        private final String successfulDialogTitleKey;
        private final String successfulHTMLKey;
        private final String unsuccessfulTextKey;
        private final String unsuccessfulPartialTextKey;

        /**
         * Reuses the unsuccessful key as the partial-failure key, so for these constants a partial
         * failure shows the same headline text.
         */
        WaitingFor(String successfulDialogTitleKey,
                   String successfulHTMLKey,
                   String unsuccessfulTextKey) {
            this(successfulDialogTitleKey,
                    successfulHTMLKey,
                    unsuccessfulTextKey,
                    unsuccessfulTextKey);
        }

        WaitingFor(String successfulDialogTitleKey,
                   String successfulHTMLKey,
                   String unsuccessfulTextKey,
                   String unsuccessfulPartialTextKey) {
            this.successfulDialogTitleKey = successfulDialogTitleKey;
            this.successfulHTMLKey = successfulHTMLKey;
            this.unsuccessfulTextKey = unsuccessfulTextKey;
            this.unsuccessfulPartialTextKey = unsuccessfulPartialTextKey;
        }

        public String getSuccessfulDialogTitle() {
            return Messages.getString(successfulDialogTitleKey);
        }

        public String getSuccessfulHTML() {
            return Messages.getString(successfulHTMLKey);
        }

        public String getUnsuccessfulText() {
            return Messages.getString(unsuccessfulTextKey);
        }

        public String getUnsuccessfulPartialText() {
            return Messages.getString(unsuccessfulPartialTextKey);
        }

    }

    /**
     * Action buttons are created once in the constructor; relayout only removes and re-adds them,
     * so their listeners and names survive every rebuild.
     */
    private final JButton updateAcknowledgeBut;
    private final JButton closeBut;
    private final JButton cancelBut;
    private final JButton changeBut;
    private final JButton createBut;
    private final JButton showOrderCostsBut;

    /**
     * The bound order and, for a two-member group, its second leg, as split by validateOrder. They
     * are volatile because orderBookChanged reads them through isOrderUpdateInteresting on the
     * order manager's calling thread, before posting to the event thread.
     */
    private volatile Order order1;
    private volatile Order order2;
    /**
     * Non-null exactly while a request is outstanding. It is only assigned in
     * setWaitingForAcknowledgement, which also keeps actionInProgress in step and refreshes
     * buttons and layout.
     */
    private WaitingFor waitingForAcknowledgement;
    /**
     * Bit mask of which legs a change, activate or cancel must hear back from: 1 is order1, 2 is
     * order2, 3 is both. Example: both legs modifiable gives 1 | 2 = 3, so reallyCheckOrderUpdate
     * waits until each leg shows a deciding state.
     */
    private int waitingForOrders;
    /**
     * Group code sent with a new order. Until an order is bound, isOrderUpdateInteresting accepts
     * only orders whose create flag or group id equals it. reallySetOrder clears it once an order
     * is bound, and so does a rejected create.
     */
    private volatile String waitingForCreateRID;
    /**
     * The live quote request, or null. While it is set, isOrderUpdateInteresting only lets through
     * orders belonging to it, and the panels stay read-only.
     */
    private volatile QuoteRequest quoteRequest;
    /**
     * Change RID shared by all legs of one change or confirmation request;
     * findChangeAcknowledgementState starts at the CHANGE_REQ state carrying this flag.
     */
    private String waitingForChangeRID;
    /**
     * Number of states the accepted quote's order had before the accept was sent.
     * findAcceptAcknowledgementState uses it to skip states that were already there.
     */
    private int waitingForActiveAfterOrder1Count;
    /**
     * Per-leg state counts taken just before a cancel is sent, so findCancelAcknowledgementState
     * only considers states added afterwards.
     */
    private int waitingForCancelAfterOrder1Count;
    private int waitingForCancelAfterOrder2Count;
    /**
     * Set while the user's action runs (confirmation dialog, send, acknowledgement wait). It
     * disables create, change, cancel and the cost link, and locks the panels.
     */
    private boolean actionInProgress;
    /**
     * Incompatibility of the bound order as found by validateOrder. It decides whether the panels
     * are filled from the order, which label shows, and which bottom buttons relayout adds.
     */
    private OrderIncompatibility orderIncompatibility;
    /**
     * Set when another source changed the bound order so its values no longer match the panels.
     * Panel editing and the change button stay blocked until updateAcknowledgeBut clears it and
     * reloads the panels.
     */
    private boolean needsUpdateAcknowledgement;

    /**
     * basePanel holds order1Panel and all controls below it; popoutPanel holds order2Panel and is
     * added to or removed from the view by relayout.
     */
    private final JPanel basePanel;
    private final JPanel popoutPanel;

    /**
     * Builds all controls first, then the panels, the layout and the saved settings, in that
     * order. relayout reads order1Panel, so initOrderPanels must run before it. The order listener
     * registered here is removed again in cleanup.
     */
    public CDOrderEntryView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);

        quoteRequestStatusLab = new JLabel(Messages.getString("CDOrderEntryView.quoteRequestStatusLabelText"));
        // Bold red label shown over the form while an accept is pending.
        quoteRequestStatusLab.setFont(quoteRequestStatusLab.getFont().deriveFont(Font.BOLD, 15.0f));
        quoteRequestStatusLab.setForeground(Color.RED);
        quoteRequestStatusLab.setHorizontalAlignment(SwingConstants.CENTER);
        quoteRequestStatusLab.setVisible(false);
        quoteRequestSecondsRemainingLab = new JLabel(Messages.getString("CDOrderEntryView.expiredSecondsRemainingLabelText"));
        quoteRequestSecondsRemainingLab.setName("quoteRequestSecondsRemainingLab");
        quoteRequestSecondsRemainingLab.setFont(quoteRequestSecondsRemainingLab.getFont().deriveFont(Font.BOLD, 15.0f));
        // The 0..5000 range is only a starting value; updateQuoteRequest sets the maximum to the
        // remaining milliseconds when the countdown starts.
        quoteRequestTimeRemainingIndicator = new JProgressBar(0, 5000);
        quoteRequestTimeRemainingIndicator.setName("quoteRequestTimeRemainingIndicator");
        // Preferred width is capped at 200 pixels so a long server message wraps instead of
        // widening the form.
        quoteRequestMessagePane = new JTextPane() {

            @Override
            public Dimension getPreferredSize() {
                Dimension pref = super.getPreferredSize();
                return new Dimension(Math.min(200, pref.width), pref.height);
            }

        };
        quoteRequestMessagePane.setEditable(false);
        quoteRequestMessagePane.setForeground(Color.RED);
        quoteRequestRequestBut = new JButton(Messages.getString("CDOrderEntryPanel.requestQuoteActionText"));
        quoteRequestRequestBut.setName(NAME_QUOTE_REQUEST_REQUEST_BTN);
        quoteRequestRequestBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                requestQuote();
            }

        });
        // Abandons the quote request: it drops the quote and any order taken from it and clears
        // the wait. updateQuoteRequest then finds no quote and resets the countdown, the price,
        // the buttons and the layout.
        quoteRequestCancelBut = new JButton(new AbstractAction(Messages.getString("CDOrderEntryView.cancelQuoteRequestActionText")) {

            public void actionPerformed(ActionEvent e) {
                quoteRequest = null;
                order1 = null;
                setWaitingForAcknowledgement(null);
                updateQuoteRequest();
            }

        });
        quoteRequestCancelBut.setName(NAME_QUOTE_REQUEST_CANCEL_BTN);

        cancelBut = new JButton(Messages.getString("CDOrderEntryView.cancelOrderActionText"));
        cancelBut.setName(NAME_CANCEL_BTN);
        cancelBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Without a bound order there is nothing to cancel.
                if (order1 == null) {
                    return;
                }
                // The action is marked in progress before the dialog, so the buttons are disabled
                // while it is open. Every early return below clears the mark again.
                setActionInProgress(true);
                if (!check2ClickConfirmation(CDOrderConfirmationSettings.OrderActionType.CANCELLATION)) {
                    setActionInProgress(false);
                    cancelBut.requestFocusInWindow();
                    return;
                }
                // Decides which legs to wait on. order1 counts when it is modifiable or is the
                // only order. Example: order1 not modifiable, order2 modifiable gives 2 | 2 = 2;
                // order1 and order2 both modifiable gives 1 | 2 = 3.
                int changeOrders = order1.isModifiable() || order2 == null ? 1 : 2;
                changeOrders |= order2 != null && order2.isModifiable() ? 2 : 0;

                // Taken before sending so that states arriving during the request are not mistaken
                // for old ones.
                waitingForCancelAfterOrder1Count = order1.getStates().length;
                waitingForCancelAfterOrder2Count = (order2 == null) ? 0 : order2.getStates().length;
                // Only order1's ID is sent. The bit mask still makes reallyCheckOrderUpdate wait
                // for a cancel result on order2 whenever bit 2 is set.
                if (TradeNetHandler.cancelOrder(order1.getID(), CLIENT_SOURCE)) {
                    waitingForOrders = changeOrders;
                    setWaitingForAcknowledgement(WaitingFor.CANCEL);
                } else {
                    setActionInProgress(false);
                    cancelBut.requestFocusInWindow();
                }
            }

        });

        changeBut = new JButton(Messages.getString("CDOrderEntryView.changeOrderActionText"));
        changeBut.setName(NAME_CHANGE_BTN);
        changeBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Same pattern as cancel: in progress during the dialog, reset on every path that
                // does not send.
                setActionInProgress(true);
                if (!check2ClickConfirmation(CDOrderConfirmationSettings.OrderActionType.MODIFICATION)) {
                    setActionInProgress(false);
                    changeBut.requestFocusInWindow();
                    return;
                }
                // The whole change is built from the panels' current values, which the user edited
                // in place of the bound order's values.
                OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                int changingOrders = 0;
                // One fresh RID for every leg of this change, so each leg's acknowledgement can be
                // found by it.
                waitingForChangeRID = TradeNetHandler.genGroupCode();
                OrderChangeParams order1Change = null, order2Change = null;
                // Legs that can no longer be modified are left out, and their bits stay clear in
                // changingOrders.
                if (order1.isModifiable()) {
                    order1Change = makeOrderChangeParams(order1Params, order1, waitingForChangeRID);
                    changingOrders |= 1;
                }
                // When order1Panel is in OCO limit mode but order1's stop mode is not
                // STOPMODE_OCO, the stop leg is derived from order1's values and the panel's stop
                // price instead of order2Panel.
                if (order2 != null && order2.isModifiable()) {
                    OrderCreateParams order2Params;
                    if (order1Panel.getOrderLimitType() == OrderLimitType.OCO
                            && order1Params.orderParams.stopMode != Order.STOPMODE_OCO) {
                        // Use the values from order1Panel
                        order2Params = order1Params.cloneWith(order1Params.orderParams.cloneForOCOStop(order1Panel.getOrderStop()));
                    } else {
                        order2Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order2Panel);
                    }
                    order2Change = makeOrderChangeParams(order2Params, order2, waitingForChangeRID);
                    changingOrders |= 2;
                }
                OrderChangeParams[] orderChanges = null;
                // Maps the bit mask to the array sent; with neither leg modifiable it stays null,
                // which is handled like a failed send.
                if (changingOrders == 3) {
                    orderChanges = new OrderChangeParams[] { order1Change, order2Change };
                } else if (changingOrders == 1) {
                    orderChanges = new OrderChangeParams[] { order1Change };
                } else if (changingOrders == 2) {
                    orderChanges = new OrderChangeParams[] { order2Change };
                }
                // The wait starts only if the send succeeded.
                if (orderChanges != null && TradeNetHandler.changeOrder(null, CLIENT_SOURCE, orderChanges)) {
                    waitingForOrders = changingOrders;
                    setWaitingForAcknowledgement(WaitingFor.CHANGE);
                } else {
                    setActionInProgress(false);
                    changeBut.requestFocusInWindow();
                }
            }

        });
        updateAcknowledgeBut = new JButton(new AbstractAction(Messages.getString("CDOrderEntryView.continueEditingActionText")) {

            public void actionPerformed(ActionEvent e) {
                // The form is reloaded from the orders' current snapshots through refreshOrders;
                // any values the user typed are replaced.
                needsUpdateAcknowledgement = false;
                refreshOrders();
            }

        });
        updateAcknowledgeBut.setName(NAME_UPDATE_ACKNOWLEDGE_BTN);

        closeBut = new JButton(new AbstractAction(Messages.getString("CDOrderEntryView.closeActionText")) {

            public void actionPerformed(ActionEvent e) {
                close();
            }

        });
        closeBut.setName(NAME_CLOSE_BTN);

        createBut = new JButton(Messages.getString("CDOrderEntryView.createOrderActionText"));
        createBut.setName(NAME_CREATE_BUT);
        // Stays disabled until updateButtonStates sees a complete form.
        createBut.setEnabled(false);
        createBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // In quote mode the button accepts the received quote instead of creating an
                // order. It does nothing without a quote, without its o, or once a trade request
                // was already sent for it, so a second click cannot accept twice.
                if (order1Panel.isOrderQRMode() == Boolean.TRUE) {
                    if (quoteRequest == null
                            || quoteRequest.o == null
                            || quoteRequest.tradeRequestSent) {
                        return;
                    }
                    quoteRequestMessagePane.setVisible(false);
                    quoteRequestStatusLab.setVisible(true);
                    setActionInProgress(true);
                    // Marked as sent before anything else, so a repeated click during the calls
                    // below returns at the guard above.
                    quoteRequest.tradeRequestSent = true;
                    // Counted before setOrder, so findAcceptAcknowledgementState only looks at
                    // states the accept adds.
                    waitingForActiveAfterOrder1Count = quoteRequest.o.getStates().length;
                    final Order o = quoteRequest.o;
                    // Binds the view to the quote's o. ACCEPT is then set as the wait, which makes
                    // updateQuoteRequest stop the countdown and leave the display as it is.
                    setOrder(o);
                    setWaitingForAcknowledgement(WaitingFor.ACCEPT);
                    updateQuoteRequest();
                    // setOrder and updateQuoteRequest can drop the quote, for example when it
                    // expired meanwhile. In that case, or when acceptQuote fails, the wait is
                    // cleared and nothing more is done.
                    if (quoteRequest == null
                            || !OrderFunction.acceptQuote(environment, o, 2, VIEW_DESCRIPTION.getID())) {
                        setWaitingForAcknowledgement(null);
                        createBut.requestFocusInWindow();
                    }
                    return;
                }

                setActionInProgress(true);
                if (!check2ClickConfirmation(CDOrderConfirmationSettings.OrderActionType.CREATION)) {
                    setActionInProgress(false);
                    createBut.requestFocusInWindow();
                    return;
                }
                // Passed unchanged to the send functions.
                int confirmReq = 2;
                OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                // makeOrderCreateParams returns null when the panel values cannot form an order;
                // the action is then abandoned.
                if (order1Params == null) {
                    setActionInProgress(false);
                    createBut.requestFocusInWindow();
                    return;
                }
                // Generated before sending, because events for the new orders may arrive at any
                // time after, and isOrderUpdateInteresting matches them by this code.
                waitingForCreateRID = TradeNetHandler.genGroupCode();
                // Three ways to send: a NEO group from both panels, an OCO group of limit and
                // derived stop leg from order1Panel alone, or a single order.
                if (order1Panel.isNextOrderDesired()) {
                    OrderCreateParams nextOrderParams = CDOrderEntryPanel.makeOrderCreateParams(environment, order2Panel);
                    if (nextOrderParams == null) {
                        setActionInProgress(false);
                        createBut.requestFocusInWindow();
                        return;
                    }
                    if (!OrderFunction.checkAndSendGroupOrder(environment, waitingForCreateRID, OrderGroupType.NEO, confirmReq, CLIENT_SOURCE, order1Params, nextOrderParams)) {
                        setActionInProgress(false);
                        createBut.requestFocusInWindow();
                        return;
                    }
                } else if (order1Panel.getOrderLimitType() == OrderLimitType.OCO
                        && order1Params.orderParams.stopMode != Order.STOPMODE_OCO) {
                    OrderCreateParams stopOrderParams = order1Params.cloneWith(order1Params.orderParams.cloneForOCOStop(order1Panel.getOrderStop()));
                    if (!OrderFunction.checkAndSendGroupOrder(environment, waitingForCreateRID, OrderGroupType.OCO, confirmReq, CLIENT_SOURCE, order1Params, stopOrderParams)) {
                        setActionInProgress(false);
                        createBut.requestFocusInWindow();
                        return;
                    }
                } else {
                    if (!OrderFunction.checkAndSendOrder(environment, waitingForCreateRID, order1Params, confirmReq, CLIENT_SOURCE)) {
                        setActionInProgress(false);
                        createBut.requestFocusInWindow();
                        return;
                    }
                }
                // Only reached when the send was accepted; each failure path above has already
                // reset the in-progress state and returned.
                setWaitingForAcknowledgement(WaitingFor.CREATE);
            }

        });

        // Starts disabled; updateButtonStates enables it once the form is complete.
        showOrderCostsBut = createLinkButton(Messages.getString("CDOrderEntryView.showOrderCostsActionText"), NAME_SHOW_ORDER_COSTS_BUT);
        showOrderCostsBut.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // No cost request is built from an incomplete form.
                if (!order1Panel.isComplete()) {
                    return;
                }
                OrderCostsCalculationRequest request = null;
                // Quote mode: costs are estimated at the quoted price, or else at the panel's ask
                // for a buy or bid for a sell. A price of 0 counts as unknown and is sent as null.
                if (order1Panel.isOrderQRMode() == Boolean.TRUE) {
                    OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                    if (order1Params == null) {
                        return;
                    }
                    double qrPrice = order1Panel.getQRPrice();
                    // setQRPrice(NaN) marks "no live quote", so NaN is mapped to null here.
                    Double price = Double.isNaN(qrPrice) ? null : qrPrice;
                    if (price == null) {
                        price = (order1Params.orderParams.type == Order.TYPE_BUY ?
                                order1Panel.getQuoteAskPrice() :
                                    order1Panel.getQuoteBidPrice());
                        if (price == 0) {
                            price = null;
                        }
                    }
                    // Size is signed as in requestQuote: a sell of 10 becomes -10, is sent as side
                    // 1 with size "10", and a buy of 10 as side 0 with "10". The currency is
                    // filled in only when a price is known.
                    int size = (order1Params.orderParams.type == Order.TYPE_SELL) ? -order1Params.orderParams.size : order1Params.orderParams.size;
                    request = OrderCostsCalculationRequest.forQuoteRequest(new OrderCostsCalculationRequest.OrderCostsCalculationQuoteParams(order1Params.orderParams.account,
                            TradeNetHandler.genGroupCode(), size < 0 ? 1 : 0,
                                    order1Params.instrumentExchange, Integer.toString(Math.abs(size)), "", null, null, null, price,
                                    (price != null) ? order1Params.instrumentExchange.getCurrency() : null));
                } else if (order1 != null && order1.isModifiable()) {
                    OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                    OrderChangeParams order1Change = makeOrderChangeParams(order1Params, order1, null);
                    if (order2 != null && order2.isModifiable()) {
                        OrderCreateParams order2Params;
                        if (order1Panel.getOrderLimitType() == OrderLimitType.OCO
                                && order1Params.orderParams.stopMode != Order.STOPMODE_OCO) {
                            // Use the values from order1Panel
                            order2Params = order1Params.cloneWith(order1Params.orderParams.cloneForOCOStop(order1Panel.getOrderStop()));
                        } else {
                            order2Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order2Panel);
                        }
                        OrderChangeParams order2Change = makeOrderChangeParams(order2Params, order2, null);
                        request = OrderCostsCalculationRequest.forOrderChange(null, order1Change, order2Change);
                    } else {
                        request = OrderCostsCalculationRequest.forOrderChange(null, order1Change);
                    }
                } else {
                    // No bound order: creation costs. A NEO pair is costed only when the second
                    // panel is complete as well; otherwise the single or OCO cases follow.
                    OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                    if (order1Panel.isNextOrderDesired() && order2Panel.isComplete()) {
                        OrderCreateParams order2Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order2Panel);
                        request = OrderCostsCalculationRequest.forOrderCreation(OrderGroupType.NEO, order1Params, order2Params);
                    } else if (order1Panel.getOrderLimitType() == OrderLimitType.OCO
                            && order1Params.orderParams.stopMode != Order.STOPMODE_OCO) {
                        // Use the values from order1Panel
                        OrderCreateParams stopOrderParams = order1Params.cloneWith(order1Params.orderParams.cloneForOCOStop(order1Panel.getOrderStop()));
                        request = OrderCostsCalculationRequest.forOrderCreation(OrderGroupType.OCO, order1Params, stopOrderParams);
                    } else {
                        request = OrderCostsCalculationRequest.forOrderCreation(null, order1Params);
                    }
                }
                if (request != null) {
                    CDOrderCostsView.showOrderCosts(CDOrderEntryView.this, request);
                }
            }

        });

        // MigLayout insets of 25/25/10/25 lp with 10 lp gaps. The panel reports its preferred size
        // as its maximum.
        basePanel = new JPanel(new MigLayout(new LC().insets("25lp", "25lp", "10lp", "25lp").gridGap("10lp", "10lp"))) {

            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }

        };
        basePanel.setOpaque(false);
        // No left inset and no gaps, so order2Panel starts right at basePanel's edge.
        popoutPanel = new JPanel(new MigLayout(new LC().insets("25lp", "0lp", "10lp", "25lp").gridGap("0lp", "0lp")));
        popoutPanel.setOpaque(false);

        setLayout(new BorderLayout());
        // Only basePanel is added here; relayout adds popoutPanel when a second order is shown.
        add(basePanel, BorderLayout.WEST);

        initOrderPanels();
        // With no order bound yet this only hides the progress label, so the null state is never
        // switched on.
        updateLookupStateLabel(null);
        relayout();
        loadSettings(viewEl);

        // From here on, order-book events can reach the view; cleanup removes the listener.
        environment.getOrderManager().addOrderChangeListener(orderChangeListener);

        // One visualiser for each of the two panels' instrument picker and exchange combo. Each
        // looks up its panel when used, so these survive panel rebuilds.
        final IEDropLocationVisualiser[] visualisers = new IEDropLocationVisualiser[] {
                new IEDropLocationVisualiser(this, IEDropLocationVisualiser.PanelType.ORDER1, IEDropLocationVisualiser.ComponentType.INSTRUMENT),
                new IEDropLocationVisualiser(this, IEDropLocationVisualiser.PanelType.ORDER1, IEDropLocationVisualiser.ComponentType.EXCHANGE),
                new IEDropLocationVisualiser(this, IEDropLocationVisualiser.PanelType.ORDER2, IEDropLocationVisualiser.ComponentType.INSTRUMENT),
                new IEDropLocationVisualiser(this, IEDropLocationVisualiser.PanelType.ORDER2, IEDropLocationVisualiser.ComponentType.EXCHANGE),
        };
        addPropertyChangeListener("dropTarget", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                for (IEDropLocationVisualiser dropVisualiser : visualisers) {
                    // "contractPicker" lights all four controls, the instrument picker name lights
                    // only the two instrument pickers, and any other value, such as the empty
                    // string, clears every highlight.
                    boolean visible = evt.getNewValue() == "contractPicker"
                            || (evt.getNewValue() == NAME_INSTRUMENTPICKER
                            && dropVisualiser.getComponentType() == IEDropLocationVisualiser.ComponentType.INSTRUMENT);
                    dropVisualiser.setVisible(visible);
                }
            }

        });

        // Built before it is installed, so the handler's constructor captures the previous handler
        // as its chained one.
        setTransferHandler(new CDOrderEntryViewTransferHandler(this));

        setBorder(null);
    }

    @Override
    public void cleanup() {
        // Unregistering first stops further order events from reaching this view.
        // reallySetOrder(null) then clears order1, order2, the create RID and the incompatibility,
        // because validateOrder(null) returns all nulls.
        environment.getOrderManager().removeOrderChangeListener(orderChangeListener);
        reallySetOrder(null);
    }

    @Override
    protected boolean isInstrumentExchangeModifiable() {
        // The shared instrument exchange may only change while no order is bound and at least one
        // panel's picker is enabled.
        return order1 == null
                && ((order1Panel != null && order1Panel.getInstrumentPicker().isEnabled())
                        || (order2Panel != null && order2Panel.getInstrumentPicker().isEnabled()));
    }

    @Override
    public void instrumentExchangeLookupChanged(SwingInstrumentExchangeLookup lookup) {
        // The flag is set while order1Panel's own change is pushed up to the lookup, so that echo
        // is not written back into the panels.
        if (ignoreInstrumentExchangeChange || lookup == null) {
            return;
        }
        InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
        if (instrumentExchange == null) {
            return;
        }

        // Each panel whose picker is enabled takes the new value; a disabled picker keeps its own.
        if (order1Panel != null && order1Panel.getInstrumentPicker().isEnabled()) {
            order1Panel.setOrderInstrumentExchange(instrumentExchange);
        }
        if (order2Panel != null && order2Panel.getInstrumentPicker().isEnabled()) {
            order2Panel.setOrderInstrumentExchange(instrumentExchange);
        }
    }

    public void setInstrument(Instrument instrument) {
        // Called by the drop handler; a null instrument leaves both panels unchanged.
        if (instrument == null) {
            return;
        }

        if (order1Panel != null && order1Panel.getInstrumentPicker().isEnabled()) {
            order1Panel.getInstrumentPicker().setInstrument(instrument);
        }
        if (order2Panel != null && order2Panel.getInstrumentPicker().isEnabled()) {
            order2Panel.getInstrumentPicker().setInstrument(instrument);
        }
    }

    @Override
    public void open() {
        super.open();
        // After the base class opens the window, focus goes to the first field still to be filled.
        focusFirstUnset();
    }

    /**
     * Focus goes to the first match in this order: an unset field in order1Panel, then in
     * order2Panel, then the first enabled field in each panel, and finally the first listed button
     * that can take focus and accepts the request.
     */
    public void focusFirstUnset() {
        if (order1Panel != null && order1Panel.focusFirstUnset()) {
            return;
        }
        if (order2Panel != null && order2Panel.focusFirstUnset()) {
            return;
        }
        if (order1Panel != null && order1Panel.focusFirstEnabled()) {
            return;
        }
        if (order2Panel != null && order2Panel.focusFirstEnabled()) {
            return;
        }

        final JComponent[] components = new JComponent[] {
                closeBut,
                updateAcknowledgeBut,
                quoteRequestRequestBut,
                createBut,
                changeBut,
                quoteRequestCancelBut,
                cancelBut,
        };
        // A button that cannot take focus is skipped; the loop stops at the first accepted
        // request.
        for (JComponent component : components) {
            if (!Util.canAcquireFocus(component)) {
                continue;
            }
            if (component.requestFocusInWindow()) {
                break;
            }
        }
    }

    public void requestFocusForSubcomponent(InitiallyFocusableSubcomponentType subcomponentType) {

        Component component = null;

        if (order1Panel != null) {
            component = order1Panel.findFocusableSubcomponent(subcomponentType);
        }

        // order2Panel is tried only when order1Panel had no matching component or its component
        // cannot take focus.
        if (order2Panel != null && !Util.canAcquireFocus(component)) {
            component = order2Panel.findFocusableSubcomponent(subcomponentType);
        }

        if (Util.canAcquireFocus(component)) {
            assert component != null : "component cannot be null, as Util.canAcquireFocus() would have returned false";
            component.requestFocusInWindow();
        }

    }

    /**
     * These setters do nothing while the panels are absent, for example while an order's lookup is
     * still pending.
     */
    public void setOrder1BuySell(BuySell buySell) {
        if (order1Panel != null) {
            order1Panel.setOrderBuySell(buySell);
        }
    }

    public void setOrder1QRMode(boolean qrMode) {
        if (order1Panel != null) {
            order1Panel.setOrderQRMode(qrMode);
        }
    }

    public void setOrder1Size(int size) {
        if (order1Panel != null) {
            order1Panel.setOrderSize(size);
        }
    }

    public void setOrder1Limit(double limit) {
        if (order1Panel != null) {
            order1Panel.setOrderLimit(limit);
        }
    }

    /////////////////////////////////////////
    // Quote Request Implementation
    /////////////////////////////////////////

    private final JLabel quoteRequestStatusLab;
    /**
     * The quote-request controls are shared by all quote flows. relayout adds them to basePanel
     * only in quote mode, in an arrangement chosen by the current wait.
     */
    private final JLabel quoteRequestSecondsRemainingLab;
    private final JProgressBar quoteRequestTimeRemainingIndicator;
    private final JButton quoteRequestRequestBut;
    private final JTextPane quoteRequestMessagePane;
    private final JButton quoteRequestCancelBut;

    /**
     * Starts a new quote request from order1Panel's values. It returns without changing anything
     * if the values do not form an order. Otherwise it drops any bound order, builds the
     * QuoteRequest with a signed size, and shows it before sending. Example: sell 5 gives req_size
     * -5, sent as side 1 with size "5". A successful send waits for QUOTE_REQUEST; a failed one
     * only clears the in-progress state.
     */
    private void requestQuote() {
        OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
        if (order1Params == null) {
            return;
        }
        setActionInProgress(true);
        // Focus moves to the create button, which becomes the accept button once a quote arrives.
        createBut.requestFocusInWindow();
        final String id = TradeNetHandler.genGroupCode();
        order1 = null;
        quoteRequest = new QuoteRequest(id,
                order1Params.instrumentExchange,
                order1Params.orderParams.account,
                order1Params.orderParams.type == Order.TYPE_SELL
                ? -order1Params.orderParams.size : order1Params.orderParams.size);
        // Refreshes the display before the send, so the new request's state is shown at once.
        updateQuoteRequest();
        if (TradeNetHandler.sendQuoteRequest(
                quoteRequest.account,
                quoteRequest.id,
                quoteRequest.req_size < 0 ? 1 : 0,
                quoteRequest.instrumentExchange,
                Integer.toString(Math.abs(quoteRequest.req_size)),
                "",
                null,
                null,
                null,
                VIEW_DESCRIPTION.getID())) {
            setWaitingForAcknowledgement(WaitingFor.QUOTE_REQUEST);
        } else {
            setActionInProgress(false);
        }
    }

    /**
     * Ticks every 100 ms only while updateQuoteRequest finds a live quote; each tick repeats the
     * update, which stops the timer once the quote has run out.
     */
    private final Timer quoteRequestCountdownTimer = new Timer(100, new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            updateQuoteRequest();
        }

    });

    /**
     * Drives the quote display. A live quote with time left shows the countdown and its price. An
     * expired quote is marked DEAD and falls through. While an accept is pending, the current
     * display is kept. A missing or dead quote resets the view. A quote without an expiry time
     * shows an indeterminate bar.
     */
    private void updateQuoteRequest() {
        if (quoteRequest != null
                && quoteRequest.valid_until != null
                && quoteRequest.state != QuoteRequest.QRStatus.DEAD
                && waitingForAcknowledgement != WaitingFor.ACCEPT) {
            // Clamped at 0, so a quote past its expiry goes straight to the expired path.
            long remainingMillis = Math.max(0, quoteRequest.valid_until.getTime() - System.currentTimeMillis());
            if (remainingMillis > 0) {
                if (!quoteRequestCountdownTimer.isRunning()) {
                    // The maximum is set only when the timer starts, so the bar begins full and
                    // shrinks with each tick.
                    quoteRequestTimeRemainingIndicator.setMaximum((int)remainingMillis);
                    quoteRequestCountdownTimer.start();
                }
                // Seconds are rounded up: 1500 ms shows 2, 1000 ms shows 1 and 1 ms still shows 1,
                // so 0 never appears while time is left.
                quoteRequestSecondsRemainingLab.setText(Long.toString((remainingMillis + 999) / 1000));
                quoteRequestTimeRemainingIndicator.setValue((int)remainingMillis);
                quoteRequestTimeRemainingIndicator.setIndeterminate(false);
                // QRTYPE_SELL is the sell side, which trades at the bid. Any other type trades at the
                // ask.
                double qrPrice = quoteRequest.getType() == QuoteRequest.QRTYPE_SELL ?
                        quoteRequest.bid_price : quoteRequest.ask_price;
                order1Panel.setQRPrice(qrPrice);
                return;
            }
            // Marked DEAD so later calls skip the live branch and reset the view.
            quoteRequest.state = QuoteRequest.QRStatus.DEAD;
        }

        quoteRequestCountdownTimer.stop();
        // During an accept the quote's display must not be reset; that wait ends through
        // handleAcknowledgement.
        if (waitingForAcknowledgement == WaitingFor.ACCEPT && quoteRequest != null) {
            return;
        }
        quoteRequestTimeRemainingIndicator.setValue(0);
        quoteRequestSecondsRemainingLab.setText(Messages.getString("CDOrderEntryView.expiredSecondsRemainingLabelText"));
        // NaN clears the panel's quote price; the cost link treats NaN as "no quote price".
        order1Panel.setQRPrice(Double.NaN);

        // No quote or a dead one: the quote and any order taken from it are dropped, and the view
        // returns to the plain request state.
        if (quoteRequest == null || quoteRequest.state == QuoteRequest.QRStatus.DEAD) {
            quoteRequestTimeRemainingIndicator.setIndeterminate(false);
            quoteRequest = null;
            order1 = null;
            order2 = null;
            updateButtonStates();
            relayout();
            quoteRequestRequestBut.requestFocusInWindow();
            return;
        }

        // The quote has been requested but has no expiry yet. The message pane is hidden except in
        // the long-running wait, where it shows the server's message.
        if (quoteRequest.valid_until == null) {
            if (waitingForAcknowledgement != WaitingFor.LONG_RUNNING_QUOTE_REQUEST) {
                quoteRequestMessagePane.setVisible(false);
            }
            quoteRequestTimeRemainingIndicator.setIndeterminate(true);
            return;
        }
    }

    /////////////////////////////////////////
    // Real Order Processing
    /////////////////////////////////////////

    private boolean checkingOrderUpdate;
    /**
     * checkingOrderUpdate and checkOrderUpdateAgain make checkOrderUpdate non-reentrant: a nested
     * call only asks the running loop for another pass.
     */
    private boolean checkOrderUpdateAgain;

    /**
     * The relevance check runs on the calling thread, which is why the fields it reads are
     * volatile. Only relevant updates are posted to the event thread, where checkOrderUpdate
     * changes the view. mayTriggerEvent is not used.
     */
    private final OrderManager.OrderChangeListener orderChangeListener = new OrderManager.OrderChangeListener() {

        public void orderBookChanged(final Order o, boolean mayTriggerEvent) {
            if (!isOrderUpdateInteresting(o)) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    checkOrderUpdate(o);
                }

            });
        }

    };

    /**
     * Setting a non-null wait also marks the action in progress and checks order1 at once, so that
     * states already on order1 are examined now rather than at its next event. When called from
     * inside reallyCheckOrderUpdate, that check only schedules one more pass.
     */
    private void setWaitingForAcknowledgement(WaitingFor waitingFor) {
        waitingForAcknowledgement = waitingFor;
        if (waitingForAcknowledgement != null) {
            actionInProgress = true;
            if (order1 != null) {
                checkOrderUpdate(order1);
            }
        } else {
            actionInProgress = false;
        }
        updateButtonStates();
        relayout();
    }

    /**
     * An update matters if it concerns a bound order. While a quote request is open, it matters
     * only if its QRID leads back to that same QuoteRequest. Otherwise it matters only if it
     * carries the pending create RID as its create flag or as its group id.
     */
    private boolean isOrderUpdateInteresting(Order updatedOrder) {
        if (updatedOrder == order1 || updatedOrder == order2) {
            return true;
        }
        if (quoteRequest != null) {
            QuoteRequest qr = QuoteRequest.find(updatedOrder.getQRID());
            return qr == quoteRequest;
        }
        // Read once into a local, because the volatile field can be cleared meanwhile on the event
        // thread.
        String createRID = waitingForCreateRID;
        if (createRID == null) {
            return false;
        }
        if (createRID.equals(updatedOrder.getCreateFlag(Order.FLAG_TBMXC_CREATE_RID))) {
            return true;
        }
        OrderGroup group = updatedOrder.getGroup();
        if (group == null) {
            return false;
        }
        return createRID.equals(group.id);
    }

    /**
     * Re-entry guard: a nested call, for instance from setWaitingForAcknowledgement inside
     * reallyCheckOrderUpdate, sets the again flag and returns. The outer loop then runs another
     * pass with its own updatedOrder. Each pass is meant to settle the view from the current
     * state, so repeated passes end once nothing asks for another.
     */
    private void checkOrderUpdate(final Order updatedOrder) {
        checkOrderUpdateAgain = true;
        if (checkingOrderUpdate) {
            return;
        }
        checkingOrderUpdate = true;
        while (checkOrderUpdateAgain) {
            checkOrderUpdateAgain = false;
            reallyCheckOrderUpdate(updatedOrder);
        }
        checkingOrderUpdate = false;
    }

    /**
     * Processes one order event: quote state first, then binding of a new order, then detection of
     * outside changes, then matching of any acknowledgement. A missing acknowledgement returns
     * early and waits for the next event. Whenever nothing is awaited anymore, the panels are
     * refreshed from the snapshots.
     */
    private void reallyCheckOrderUpdate(Order updatedOrder) {

        if (!isOrderUpdateInteresting(updatedOrder)) {
            return;
        }

        if (quoteRequest != null) {
            // order1 is backed up because updateQuoteRequest may set it to null when the quote has
            // died. If the quote is gone and nothing is awaited, the request state has already
            // been reset and only focus and layout are left. Otherwise order1 is restored.
            quoteRequest.verifyState(updatedOrder);
            Order orderBackup = order1;
            updateQuoteRequest();
            if (quoteRequest == null && waitingForAcknowledgement == null) {
                relayout();
                quoteRequestRequestBut.requestFocusInWindow();
                return;
            }
            order1 = orderBackup;
        }

        // Don't do anything if a new request is only partially complete
        boolean initial = order1 == null;
        // With no order bound yet, the first relevant order is bound, but only once its group, if
        // any, is complete. reallySetOrder splits the group into order1 and order2 and clears the
        // create RID.
        if (initial) {
            OrderGroup group = updatedOrder.getGroup();
            if (group != null && !group.isComplete()) {
                return;
            }
            reallySetOrder(updatedOrder);
        }

        // Snapshots are taken once so that every check below works on the same state, even if the
        // orders change meanwhile.
        final OrderSnapshot order1Snapshot = order1.getSnapshot();
        final OrderSnapshot order2Snapshot = (order2 == null) ? null : order2.getSnapshot();

        // Outside changes are only looked for on an already bound, compatible order that can still
        // be modified and whose panels are editable. A newly bound order matches the panels by
        // construction.
        if (!initial && orderIncompatibility == null) {
            boolean hasModifiableOrder = order1Snapshot.isModifiable()
                || (order2Snapshot != null && order2Snapshot.isModifiable());
            boolean editable = (order1Panel != null && order1Panel.isEnabled())
                || (order2Panel != null && order2Panel.isEnabled());
            if (hasModifiableOrder && editable) {
                boolean changed = false;
                OrderCreateParams order1Params = CDOrderEntryPanel.makeOrderCreateParams(environment, order1Panel);
                // In OCO mode from one panel, the limit leg is compared without its stop and the
                // derived stop leg without its limit, since each leg holds only one of the two
                // prices.
                if (order1Panel.getOrderLimitType() == OrderLimitType.OCO
                        && order1Params.orderParams.stopMode != Order.STOPMODE_OCO) {
                    // Use the values from order1Panel
                    OrderCreateParams order2Params = order1Params.cloneWith(order1Params.orderParams.cloneForOCOStop(order1Panel.getOrderStop()));
                    changed = different(order1Snapshot, order1Params, true, false);
                    if (!changed && order2Snapshot != null) {
                        changed = different(order2Snapshot, order2Params, false, true);
                    }
                } else {
                    changed = different(order1Snapshot, order1Params, true, true);
                    if (!changed && order2Snapshot != null) {
                        changed = different(order2Snapshot, CDOrderEntryPanel.makeOrderCreateParams(environment, order2Panel), true, true);
                    }
                }
                // The flag is only set here, never cleared, so one detected difference keeps
                // editing blocked until the user acknowledges it.
                if (changed) {
                    needsUpdateAcknowledgement = true;
                }
            }
        }

        if (waitingForAcknowledgement != null) {
            AcknowledgementState order1AcknowledgementState = null;
            AcknowledgementState order2AcknowledgementState = null;

            // Check whether an acknowledgement is there
            switch (waitingForAcknowledgement) {
                // A create needs a deciding state on order1 and, if there is a second leg, on
                // order2 as well before anything is shown.
                case CREATE: {
                    order1AcknowledgementState = findCreateAcknowledgementState(order1Snapshot);
                    if (order1AcknowledgementState == null) {
                        return;
                    }
                    if (order2 != null) {
                        order2AcknowledgementState = findCreateAcknowledgementState(order2Snapshot);
                        if (order2AcknowledgementState == null) {
                            return;
                        }
                    }
                    break;
                }
                // Both quote waits check only order1, which isOrderUpdateInteresting restricts to
                // the quote's own order.
                case QUOTE_REQUEST: {
                    order1AcknowledgementState = findQuoteRequestAcknowledgementState(order1Snapshot, waitingForAcknowledgement);
                    if (order1AcknowledgementState == null) {
                        return;
                    }
                    break;
                }
                case LONG_RUNNING_QUOTE_REQUEST: {
                    order1AcknowledgementState = findQuoteRequestAcknowledgementState(order1Snapshot, waitingForAcknowledgement);
                    if (order1AcknowledgementState == null) {
                        return;
                    }
                    break;
                }
                case CHANGE:
                case ACTIVATE: {
                    // The bit mask from the send decides which legs must answer; a leg that was
                    // not part of the change is not awaited.
                    if ((waitingForOrders & 0x1) != 0) {
                        order1AcknowledgementState = findChangeAcknowledgementState(order1Snapshot, waitingForAcknowledgement, waitingForChangeRID);
                        if (order1AcknowledgementState == null) {
                            return;
                        }
                    }
                    if ((waitingForOrders & 0x2) != 0) {
                        order2AcknowledgementState = findChangeAcknowledgementState(order2Snapshot, waitingForAcknowledgement, waitingForChangeRID);
                        if (order2AcknowledgementState == null) {
                            return;
                        }
                    }
                    break;
                }
                // The state count taken before the accept keeps older fills or cancellations from
                // being matched.
                case ACCEPT: {
                    order1AcknowledgementState = findAcceptAcknowledgementState(order1Snapshot, waitingForActiveAfterOrder1Count);
                    if (order1AcknowledgementState == null) {
                        return;
                    }
                    break;
                }
                case CANCEL: {
                    if ((waitingForOrders & 0x1) != 0) {
                        order1AcknowledgementState = findCancelAcknowledgementState(order1Snapshot, waitingForCancelAfterOrder1Count);
                        if (order1AcknowledgementState == null) {
                            return;
                        }
                    }

                    if ((waitingForOrders & 0x2) != 0) {
                        order2AcknowledgementState = findCancelAcknowledgementState(order2Snapshot, waitingForCancelAfterOrder2Count);
                        if (order2AcknowledgementState == null) {
                            return;
                        }
                    }
                    break;
                }
            }

            // A leg that was not awaited has no state index, and its snapshot is rewound with 0.
            // Each awaited snapshot is rewound to the index of its deciding state, so the dialog
            // shows the order as of that acknowledgement.
            int order1StateNum = (order1AcknowledgementState ==  null) ? 0 : order1AcknowledgementState.stateNum;
            int order2StateNum = (order2AcknowledgementState ==  null) ? 0 : order2AcknowledgementState.stateNum;
            final OrderSnapshot rewoundOrder1Snapshot = order1Snapshot.rewind(order1StateNum);
            final OrderSnapshot rewoundOrder2Snapshot = order2Snapshot == null ? null : order2Snapshot.rewind(order2StateNum);

            WaitingFor newWaitingFor = null;
            // If both legs answered with different acknowledgements (type, text or wait), each
            // gets its own dialog. The first dialog's return value is not used; the second's
            // decides the next wait. Equal or single acknowledgements give one dialog with the
            // combined bit mask.
            if (order1AcknowledgementState != null
                    && order2AcknowledgementState != null
                    && !order1AcknowledgementState.acknowledgement.equals(order2AcknowledgementState.acknowledgement)) {
                // Handle order 1
                handleAcknowledgement(order1AcknowledgementState.acknowledgement, rewoundOrder1Snapshot, rewoundOrder2Snapshot, 1);
                // Handle order 2
                newWaitingFor = handleAcknowledgement(order2AcknowledgementState.acknowledgement, rewoundOrder1Snapshot, rewoundOrder2Snapshot, 2);
            } else {
                int relevantOrders = 0;
                Acknowledgement acknowledgement = null;
                if (order1AcknowledgementState != null) {
                    relevantOrders |= 1;
                    acknowledgement = order1AcknowledgementState.acknowledgement;
                }
                if (order2AcknowledgementState != null) {
                    relevantOrders |= 2;
                    acknowledgement = order2AcknowledgementState.acknowledgement;
                }
                if (acknowledgement != null) {
                    newWaitingFor = handleAcknowledgement(acknowledgement, rewoundOrder1Snapshot, rewoundOrder2Snapshot, relevantOrders);
                }
            }
            // handleAcknowledgement returns non-null only to continue with
            // LONG_RUNNING_QUOTE_REQUEST or ACTIVATE; null ends the wait and unlocks the view.
            setWaitingForAcknowledgement(newWaitingFor);
        }

        // Once nothing is awaited, the panels are rebuilt from the snapshots, showing the order's
        // latest values and states.
        if (waitingForAcknowledgement == null) {
            setActionInProgress(false);
            if (order1 != null) {
                refreshOrders(order1Snapshot, order2Snapshot);
            }
        }

    }

    /**
     * Returns true without asking when single-click actions are enabled for this type. Otherwise
     * it shows a dialog whose first option confirms; only index 0 returns true, and any other
     * choice or closing the dialog returns false.
     */
    private boolean check2ClickConfirmation(CDOrderConfirmationSettings.OrderActionType orderActionType) {
        if (environment.getCDOrderConfirmationSettings().isSingleClickOrderActionEnabled(orderActionType)) {
            return true;
        }

        String dialogTitle, dialogText, confirmButtonText;
        switch (orderActionType) {
            case CREATION:
                dialogTitle = Messages.getString("CDOrderEntryView.2ClickCreateDialogTitle");
                dialogText = Messages.getString("CDOrderEntryView.2ClickCreateDialogText");
                confirmButtonText = Messages.getString("CDOrderEntryView.2ClickCreateConfirmButtonText");
                break;
            case CANCELLATION:
                dialogTitle = Messages.getString("CDOrderEntryView.2ClickCancelDialogTitle");
                dialogText = Messages.getString("CDOrderEntryView.2ClickCancelDialogText");
                confirmButtonText = Messages.getString("CDOrderEntryView.2ClickCancelConfirmButtonText");
                break;
            // Covers MODIFICATION, the only type not handled above.
            default:
                dialogTitle = Messages.getString("CDOrderEntryView.2ClickChangeDialogTitle");
                dialogText = Messages.getString("CDOrderEntryView.2ClickChangeDialogText");
                confirmButtonText = Messages.getString("CDOrderEntryView.2ClickChangeConfirmButtonText");
                break;
        }

        String[] options = new String[] {
            confirmButtonText,
            UIManager.getString("OptionPane.cancelButtonText", getLocale())
        };
        int res = NiftyOptionPane.showOptionDialog(
                this,
                dialogText,
                dialogTitle,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                (String)null,
                "2ClickCreateDialog");
        return (res == 0);
    }

    /**
     * Replaces this view with a fresh one of the same worksheet, container type and bounds. The
     * fresh one carries over instrument exchange, size and quote mode, and the side too unless
     * reverse orders are enabled, in which case the side is flipped. The values are read from
     * order1Panel before close(). With reverse quote requests also enabled in quote mode, the new
     * view requests a quote at once and focuses its create button.
     */
    private void reopen() {
        final CDOrderEntryView view = environment.createView(getWorksheet(), VIEW_DESCRIPTION, null);
        view.setWindowContainerType(getWindowContainerType());
        view.open();
        view.setNormalBounds(getNormalBounds());
        InstrumentExchange instrumentExchange = order1Panel.getOrderInstrumentExchange();
        int size = order1Panel.getOrderSize();
        BuySell buySell = order1Panel.getOrderBuySell();
        Boolean qrMode = order1Panel.isOrderQRMode();
        close();
        view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrumentExchange));
        view.setOrder1Size(size);
        if (qrMode != null) {
            view.setOrder1QRMode(qrMode);
        }
        // When reverse orders are off, setOrder1BuySell is not called, so the new view keeps its
        // panel's default side.
        if (environment.getCDOrderConfirmationSettings().isReverseOrderEnabled()) {
            view.setOrder1BuySell((buySell == BuySell.BUY) ? BuySell.SELL : BuySell.BUY);
            if ((qrMode == Boolean.TRUE) && environment.getCDOrderConfirmationSettings().isReverseOrderRequestQuoteEnabled()) {
                view.requestQuote();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        view.createBut.requestFocusInWindow();
                    }

                });
                return;
            }
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                view.focusFirstUnset();
            }

        });
    }

    /**
     * Shows the outcome of one acknowledgement and returns what to wait for next. A success shows
     * the success dialog, a failure offers editing again or closes the view, and a required
     * confirmation asks the user and resends or cancels. relevantOrders is the bit mask of legs
     * this acknowledgement covers; the confirmation resend waits on those legs.
     */
    private final WaitingFor handleAcknowledgement(final Acknowledgement acknowledgement,
            final OrderSnapshot order1Snapshot,
            final OrderSnapshot order2Snapshot,
            int relevantOrders) {
        String orderParameterTable;
        OrderGroup group = order1.getGroup();
        // Two labelled tables are shown only for a complete two-member NEO group; all other cases,
        // including OCO pairs, show order1's table alone.
        if (order2 == null
                || group == null
                || group.getMemberCount() != 2
                || !group.isComplete()
                || group.type != OrderGroupType.NEO) {
            orderParameterTable = OrderText.getOrderParameterTable(order1Snapshot, null);
        } else {
            orderParameterTable = OrderText.getOrderParameterTable(order1Snapshot, Messages.getString("CDOrderEntryView.neoPrimaryText"));
            orderParameterTable += "<p>";
            orderParameterTable += OrderText.getOrderParameterTable(order2Snapshot, Messages.getString("CDOrderEntryView.neoSecondaryText"));
        }
        if (acknowledgement.acknowledgementType == AcknowledgementType.SUCCESSFUL) {
            String confirmationName;
            CDOrderConfirmationSettings.OrderActionType confirmationOrderActionType;
            // Holds what a follow-up order from the success dialog should start with; only a
            // successful ACCEPT sets it.
            class NewOrderParams {
                final InstrumentExchange instrumentExchange;
                final BuySell buySell;
                final Boolean qrMode;
                final int size;

                public NewOrderParams(InstrumentExchange instrumentExchange, BuySell buySell, Boolean qrMode, int size) {
                    this.instrumentExchange = instrumentExchange;
                    this.buySell = buySell;
                    this.qrMode = qrMode;
                    this.size = size;
                }

            }
            NewOrderParams newOrderParams = null;
            switch (acknowledgement.waitingFor) {
                case CREATE:
                case ACTIVATE:
                    confirmationName = "orderCreatedDialog";
                    confirmationOrderActionType = CDOrderConfirmationSettings.OrderActionType.CREATION;
                    break;
                case QUOTE_REQUEST:
                case LONG_RUNNING_QUOTE_REQUEST:
                    // A quote that arrived needs no dialog: its message, if any, goes into the
                    // pane, the countdown starts and the buttons update. null then ends the wait
                    // so that the accept can be pressed.
                    if (acknowledgement.message != null) {
                        quoteRequestMessagePane.setText(acknowledgement.message);
                    }
                    quoteRequestMessagePane.setVisible(acknowledgement.message != null);
                    updateQuoteRequest();
                    updateButtonStates();
                    return null;
                case ACCEPT:
                    confirmationName = "orderAcceptedDialog";
                    confirmationOrderActionType = CDOrderConfirmationSettings.OrderActionType.CREATION;
                    // After an accepted quote, the offered follow-up is a quote request for the
                    // opposite side with the same instrument exchange and size.
                    newOrderParams = new NewOrderParams(
                            order1Panel.getOrderInstrumentExchange(),
                            (order1Panel.getOrderBuySell() == BuySell.BUY) ? BuySell.SELL : BuySell.BUY,
                            true,
                            order1Panel.getOrderSize());
                    quoteRequestStatusLab.setVisible(false);
                    break;
                case CANCEL:
                    confirmationName = "orderCanceledDialog";
                    confirmationOrderActionType = CDOrderConfirmationSettings.OrderActionType.CANCELLATION;
                    break;
                default:
                    confirmationName = "orderChangedDialog";
                    confirmationOrderActionType = CDOrderConfirmationSettings.OrderActionType.MODIFICATION;
                    break;
            }

            final XTPWorksheet worksheet = getWorksheet();
            final int containerType = getWindowContainerType();
            Component dialogOwner = this;
            // When the view is not kept open after sending, it closes first and the dialog is
            // parented to the active frame instead.
            if (!environment.getCDOrderConfirmationSettings().isCDOEVOpenAfterOrderSendingEnabled()) {
                close();

                // Reference the frame if the CDOEV will be closed.
                dialogOwner = XTPEnvironment.findActiveFrame();
            }

            // No success dialog for this action type: a kept-open view is replaced by a fresh one
            // through reopen, and nothing else happens.
            if (!environment.getCDOrderConfirmationSettings().isOrderActionConfirmationEnabled(confirmationOrderActionType)) {
                if (environment.getCDOrderConfirmationSettings().isCDOEVOpenAfterOrderSendingEnabled()) {
                    reopen();
                }
                return null;
            }

            final String[] options;
            final int optionType;
            // A kept-open view offers only Close, because reopen follows anyway. Otherwise a
            // second option opens a new entry view, labelled buy or sell after an accept.
            if (environment.getCDOrderConfirmationSettings().isCDOEVOpenAfterOrderSendingEnabled()) {

                // Use single "Close" button
                options = new String[] {
                    Messages.getString("CDOrderEntryView.successCloseText")
                };
                optionType = JOptionPane.DEFAULT_OPTION;
            } else {

                // Use two buttons: One to open a new order entry dialog and one to close the current order entry dialog.
                String sendOption;
                if (newOrderParams != null) {
                    if (newOrderParams.buySell == BuySell.SELL) {
                        sendOption = Messages.getString("CDOrderEntryView.successCreateSellText");
                    } else {
                        sendOption = Messages.getString("CDOrderEntryView.successCreateBuyText");
                    }
                } else {
                    sendOption = Messages.getString("CDOrderEntryView.successCreateAnotherText");
                }
                options = new String[] {
                    sendOption,
                    Messages.getString("CDOrderEntryView.successCloseText")
                };
                optionType = JOptionPane.OK_CANCEL_OPTION;
            }

            String confirmationTitle = acknowledgement.waitingFor.getSuccessfulDialogTitle();
            String confirmationHTML = "<html>" + acknowledgement.waitingFor.getSuccessfulHTML();

            final int res = NiftyOptionPane.showOptionDialog(
                    dialogOwner,
                    wrappedText(
                            confirmationHTML,
                            acknowledgement.message,
                            Color.RED,
                            orderParameterTable),
                    confirmationTitle,
                    optionType,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    (String)null,
                    confirmationName);

            // A kept-open view is replaced regardless of which button was pressed.
            if (environment.getCDOrderConfirmationSettings().isCDOEVOpenAfterOrderSendingEnabled()) {
                reopen();
                return null;
            }

            // The first option, index 0, opens a fresh view. After an accept it is filled with the
            // reversed side and immediately requests a quote, since qrMode is true there.
            if (res == JOptionPane.OK_OPTION) {
                final CDOrderEntryView view = environment.createView(worksheet, VIEW_DESCRIPTION, null);
                view.setWindowContainerType(containerType);
                view.open();
                if (newOrderParams != null) {
                    view.setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(newOrderParams.instrumentExchange));
                    view.setOrder1BuySell(newOrderParams.buySell);
                    view.setOrder1Size(newOrderParams.size);
                    if (newOrderParams.qrMode != null) {
                        view.setOrder1QRMode(newOrderParams.qrMode);
                        view.requestQuote();
                    }
                }
            }
            return null;
        } else if (acknowledgement.acknowledgementType == AcknowledgementType.UNSUCCESSFUL) {
            String name = "orderRejectedInfoDialog";
            String title;
            boolean requestingQuote;
            // Quote-related rejections get their own title and the three-option dialog. ACCEPT
            // hides the status label and then falls through to the plain rejection title.
            switch (acknowledgement.waitingFor) {
                case QUOTE_REQUEST:
                case LONG_RUNNING_QUOTE_REQUEST:
                    title = Messages.getString("CDOrderEntryView.quoteRequestRejectedInfoDialogTitle");
                    requestingQuote = true;
                    break;
                case ACCEPT:
                    quoteRequestStatusLab.setVisible(false);
                default:
                    title = Messages.getString("CDOrderEntryView.rejectedInfoDialogTitle");
                    requestingQuote = false;
                    break;
            }

            int optionType;
            String[] options;
            // Only a rejection with no quote involved gets the two-option "continue editing"
            // dialog; the others add "request new quote" as the first option.
            if (quoteRequest == null && !requestingQuote) {
                optionType = JOptionPane.OK_CANCEL_OPTION;
                options = new String[] {
                        Messages.getString("CDOrderEntryView.rejectedContinueEditingButtonText"),
                        UIManager.getString("OptionPane.cancelButtonText", getLocale())
                };
            } else {
                optionType = JOptionPane.YES_NO_CANCEL_OPTION;
                options = new String[] {
                        Messages.getString("CDOrderEntryView.rejectedRequestNewQuoteButtonText"),
                        Messages.getString("CDOrderEntryView.rejectedEditQuoteRequestButtonText"),
                        UIManager.getString("OptionPane.cancelButtonText", getLocale())
                };
            }

            String text = acknowledgement.message;
            String headline = null;
            // An order that already has executions gets the partial-failure headline, and the
            // server text stays as the body. Otherwise the generic failure text is used only when
            // the server sent none.
            if (order1Snapshot.hasExecutions()) {
                headline = acknowledgement.waitingFor.getUnsuccessfulPartialText();
            } else if (text == null) {
                text = acknowledgement.waitingFor.getUnsuccessfulText();
            }

            int res = NiftyOptionPane.showOptionDialog(
                    this,
                    wrappedText(
                            headline,
                            text,
                            Color.RED,
                            orderParameterTable),
                    title,
                    optionType,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    (String)null,
                    name);

            // OK and YES are both 0 and NO is 1, so the first two options keep the view. Any other
            // result, such as index 2 or closing the dialog, closes it.
            if (res != JOptionPane.OK_OPTION
                    && res != JOptionPane.YES_OPTION
                    && res != JOptionPane.NO_OPTION) {
                close();
                return null;
            }
            // A rejected create forgets the new order so the form can be sent again. Quote
            // rejections also drop the quote and reset its display. CHANGE and CANCEL keep the
            // order bound.
            actionInProgress = false;
            switch (acknowledgement.waitingFor) {
                case CREATE:
                    waitingForCreateRID = null;
                    orderIncompatibility = null;
                    order1 = null;
                    order2 = null;
                    break;
                case QUOTE_REQUEST:
                case LONG_RUNNING_QUOTE_REQUEST:
                case ACCEPT:
                    order1 = null;
                    order2 = null;
                    quoteRequest = null;
                    updateQuoteRequest();
                    // Index 0 is "request new quote"; the request is queued so that it starts
                    // after this acknowledgement handling has finished.
                    if (res == JOptionPane.OK_OPTION) {
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                requestQuote();
                            }

                        });
                    }
                    break;
            }
            return null;
        } else if (acknowledgement.acknowledgementType == AcknowledgementType.CONFIRMATION_NEEDED) {
            // A quote request needing confirmation is not shown as a dialog. The message, or a
            // default text, goes into the pane and the view keeps waiting as
            // LONG_RUNNING_QUOTE_REQUEST, which also shows the cancel button.
            if (acknowledgement.waitingFor == WaitingFor.QUOTE_REQUEST) {
                String message = acknowledgement.message;
                if (message == null) {
                    message = Messages.getString("CDOrderEntryView.longRunningQuoteRequestText");
                }
                quoteRequestMessagePane.setText(message);
                quoteRequestMessagePane.setVisible(true);
                return WaitingFor.LONG_RUNNING_QUOTE_REQUEST;
            }
            assert acknowledgement.waitingFor == WaitingFor.CREATE;
            String[] options = new String[] {
                    Messages.getString("CDOrderEntryView.confirmOrderCreationButtonText"),
                    UIManager.getString("OptionPane.cancelButtonText", getLocale())
            };
            String text = acknowledgement.message;
            if (text == null) {
                text = "Confirmation required";
            }
            int res = NiftyOptionPane.showOptionDialog(
                    this,
                    wrappedText(
                            null,
                            text,
                            Color.RED,
                            orderParameterTable),
                    Messages.getString("CDOrderEntryView.serverConfirmationDialogTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    (String)null,
                    "orderServerConfirmationDialog");
            // Confirming resends the orders as a change with a fresh RID and the confirm flag set,
            // then waits for ACTIVATE on the legs in relevantOrders. A reference quote is attached
            // only when the panel's instrument exchange is the order's own.
            if (res == JOptionPane.OK_OPTION || res == JOptionPane.YES_OPTION) {
                actionInProgress = true;
                waitingForOrders = relevantOrders;
                waitingForChangeRID = TradeNetHandler.genGroupCode();
                String clientSource = "cdoe:confirm";
                OrderCheck.ReferenceQuote order1ReferenceQuote = null;
                InstrumentExchange order1IE = order1Panel.getOrderInstrumentExchange();
                if (order1.isInstrumentExchangeForOrder(order1IE)) {
                    order1ReferenceQuote = order1Panel.getReferenceQuote();
                }
                OrderChangeParams order1Change = OrderChangeParams.create(order1.getSnapshot(), waitingForChangeRID, true, null, null, order1ReferenceQuote);
                if (order2 == null) {
                    TradeNetHandler.changeOrder(null, clientSource, order1Change);
                } else {
                    OrderCheck.ReferenceQuote order2ReferenceQuote = null;
                    // order2 reuses order1's reference quote when both trade on the same
                    // instrument exchange; otherwise it takes one from order2Panel if that panel
                    // matches.
                    if (order2.isInstrumentExchangeForOrder(order1IE)) {
                        order2ReferenceQuote = order1ReferenceQuote;
                    } else if (order2Panel != null) {
                        InstrumentExchange order2IE = order2Panel.getOrderInstrumentExchange();
                        if (order2.isInstrumentExchangeForOrder(order2IE)) {
                            order2ReferenceQuote = order2Panel.getReferenceQuote();
                        }
                    }
                    OrderChangeParams order2Change = OrderChangeParams.create(order2.getSnapshot(), waitingForChangeRID, true, null, null, order2ReferenceQuote);
                    TradeNetHandler.changeOrder(null, clientSource, order1Change, order2Change);
                }
                return WaitingFor.ACTIVATE;
            }
            // Index 1 is the cancel option: the unconfirmed order is cancelled and the view is
            // reset to create mode with the form kept. The order is saved in a local first because
            // order1 is cleared before doCancel.
            if (res == JOptionPane.NO_OPTION) {
                Order orderToCancel = order1;
                actionInProgress = false;
                waitingForCreateRID = null;
                orderIncompatibility = null;
                order1 = null;
                order2 = null;
                String clientSource = "cdoe:confirm";
                orderToCancel.doCancel(clientSource);
                updateButtonStates();
                relayout();
                return null;
            }

            // Closing the dialog in any other way closes the whole view.
            close();
            return null;
        }
        return null;
    }

    /**
     * Shows lookup progress, incompatibility or the outside-change notice; updateLookupStateLabel
     * hides it when none applies.
     */
    private final JLabel orderProgressLabel = new JLabel();
    /**
     * Set only while order1Panel's instrument exchange is pushed to the shared lookup; see
     * instrumentExchangeLookupChanged.
     */
    private boolean ignoreInstrumentExchangeChange;

    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            String propertyName = evt.getPropertyName();
            // These panel properties change which panels and buttons are shown, so both are
            // rebuilt. Other properties are ignored.
            if ("tbmx.nextOrderDesired" == propertyName
                    || "tbmx.complete" == propertyName
                    || "tbmx.orderUnmodifiable" == propertyName
                    || "tbmx.qrMode" == propertyName) {
                relayout();
                updateButtonStates();
            }
        }

    };

    /**
     * Both panels are created and nulled together by initOrderPanels. They are null while a bound
     * order's lookup has not found its data; other code checks for null before using them.
     */
    private CDOrderEntryPanel order1Panel;
    private CDOrderEntryPanel order2Panel;
    /**
     * Invisible glue placed under order2Panel. Its location gives the outline the bottom edge of
     * the pop-out region.
     */
    private final Component order2PanelEndMarker = Box.createGlue();

    /**
     * A null order counts as found. The listener is added only in edit mode, so checkOrderLookup
     * runs again when the lookup's state changes.
     */
    private boolean checkLookup(Order order, boolean addLookupListener) {
        if (order == null) {
            return true;
        }

        if (addLookupListener) {
            order.getLookup().addLookupChangeListener(lookupChangeListener);
        }

        return order.getLookup().getState() == Lookup.State.FOUND;
    }

    private void initOrderPanels() {
        initOrderPanels(null, null, false);
    }

    /**
     * Rebuilds both panels, first removing this view's listeners from the old lookups and panels
     * so that none are added twice. When binding an order whose lookups have not found their data,
     * the panels are left null and the method stops; checkOrderLookup calls back once they are
     * found. An incompatible order gets empty panels.
     */
    private void initOrderPanels(OrderSnapshot order1Snapshot, OrderSnapshot order2Snapshot, boolean editOrder) {
        if (order1Snapshot != null) {
            order1Snapshot.order.getLookup().removeLookupChangeListener(lookupChangeListener);
        }
        if (order2Snapshot != null) {
            order2Snapshot.order.getLookup().removeLookupChangeListener(lookupChangeListener);
        }
        if (order1Panel != null) {
            order1Panel.removePropertyChangeListener(propertyChangeListener);
        }
        if (order2Panel != null) {
            order2Panel.removePropertyChangeListener(propertyChangeListener);
        }

        if (order1Snapshot != null) {

            order1Panel = null;
            order2Panel = null;
            updateButtonStates();

            if (!checkLookup(order1Snapshot.order, editOrder)) {
                return;
            }
            if (order2Snapshot != null && !checkLookup(order2Snapshot.order, editOrder)) {
                return;
            }
        }

        order1Panel = new CDOrderEntryPanel(environment, (orderIncompatibility != null) ? null : order1Snapshot, false, editOrder);
        order1Panel.setName("order1Panel");
        if (orderIncompatibility == null && order1Snapshot != null && order2Snapshot != null) {
            OrderGroup group = order1Snapshot.order.getGroup();
            // For an OCO group, order1Panel alone shows both legs, so its stop price comes from
            // order2's second limit.
            if (group != null && group.type == OrderGroupType.OCO) {
                order1Panel.setOrderStop(order2Snapshot.getLimit2(false));
            }
        }
        order2Panel = new CDOrderEntryPanel(environment, (orderIncompatibility != null) ? null : order2Snapshot, true, editOrder);
        order2Panel.setName("order2Panel");

        order1Panel.addPropertyChangeListener(propertyChangeListener);
        order2Panel.addPropertyChangeListener(propertyChangeListener);
        order1Panel.addPropertyChangeListener("tbmx.instrument", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                Instrument instrument = (Instrument)evt.getNewValue();
                // order2Panel is told of order1's instrument whenever it changes in order1Panel.
                order2Panel.setBaseOrderInstrument(instrument);
            }

        });
        order1Panel.addPropertyChangeListener("tbmx.instrumentExchange", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                InstrumentExchange instrumentExchange = (InstrumentExchange)evt.getNewValue();
                if (instrumentExchange == null) {
                    return;
                }

                // The flag suppresses instrumentExchangeLookupChanged while this view updates its
                // own lookup, so the value is not written back into the panels.
                ignoreInstrumentExchangeChange = true;
                setInstrumentExchangeLookup(new SwingInstrumentExchangeLookup(instrumentExchange));
                ignoreInstrumentExchangeChange = false;
            }

        });

        updateButtonStates();
    }

    /**
     * Brings the form back to empty create mode; order1, order2 and the waits are not touched.
     */
    public void reset() {
        initOrderPanels();
        relayout();
    }

    /**
     * Window outline taken from the look-and-feel. When order2Panel is showing, it joins two
     * rounded rectangles: basePanel's full height and the pop-out band down to the end marker. It
     * also fixes the title pane to basePanel's width.
     */
    private final ShapedOutline outline = new RoundRectOutline() {

        {
            setAntialiased(UIManager.getBoolean("RootPane.frameOutline.roundRectOutline.antialiased"));
            setForeground(UIManager.getColor("RootPane.frameOutline.roundRectOutline.foreground"));
            setArcWidth(UIManager.getInt("RootPane.frameOutline.roundRectOutline.arcWidth"));
            setArcHeight(UIManager.getInt("RootPane.frameOutline.roundRectOutline.arcHeight"));
        }

        @Override
        public Shape createInnerRegionForBounds(Rectangle bounds) {
            return createShapeForBounds(bounds, false);
        }

        @Override
        public Shape createShapeForBounds(Rectangle bounds) {
            return createShapeForBounds(bounds, false);
        }

        @Override
        public Shape createWindowOuterShapeForBounds(Rectangle bounds) {
            return createShapeForBounds(bounds, true);
        }

        // A zero-sized window has no shape.
        private Shape createShapeForBounds(Rectangle bounds, boolean outer) {
            if (bounds.width == 0 || bounds.height == 0) {
                return null;
            }

            if (order2Panel != null && order2Panel.isDisplayable()) {

                // Calculate points of the shaped outline
                Point contentLoc = SwingUtilities.convertPoint(getContentPane().getParent(), getContentPane().getLocation(), (Component)windowContainer);
                // Both points are converted into the window container's coordinates, the space the
                // shapes are drawn in.
                Point order2EndLoc = SwingUtilities.convertPoint(order2PanelEndMarker.getParent(), order2PanelEndMarker.getLocation(), (Component)windowContainer);

                // Base panel
                int baseX = 0;
                int baseY = 0;
                int baseW = basePanel.getWidth();
                int baseH = bounds.height;

                // Popout panel
                int popoutX = 0;
                // The pop-out starts one pixel above the content pane's top and ends at the end
                // marker. Example: content at y 30 and marker at y 400 give popoutY 29 and height
                // 371.
                int popoutY = contentLoc.y - 1;
                int popoutW = bounds.width;
                int popoutH = order2EndLoc.y - popoutY;

                // Set the titlePane width to the base
                ((NiftyRootPane)getRootPane()).setTitlePaneFixedWidth(baseW);

                // The outer window shape appends the two outlines as one path. The inner region
                // uses sizes one pixel smaller and merges them into one Area.
                if (outer) {
                    Shape baseShape = new RoundRectangle2D.Float(baseX, baseY, baseW, baseH, getArcWidth(), getArcHeight());
                    Shape popoutShape = new RoundRectangle2D.Float(popoutX, popoutY, popoutW, popoutH, getArcWidth(), getArcHeight());
                    GeneralPath path = new GeneralPath(baseShape);
                    path.append(popoutShape, true);
                    return path;
                } else {
                    Shape baseShape = new RoundRectangle2D.Float(baseX, baseY, baseW - 1, baseH - 1, getArcWidth(), getArcHeight());
                    Shape popoutShape = new RoundRectangle2D.Float(popoutX, popoutY, popoutW - 1, popoutH - 1, getArcWidth(), getArcHeight());
                    Area outlineArea = new Area(baseShape);
                    outlineArea.add(new Area(popoutShape));
                    return outlineArea;
                }

            } else {

                // Reset the titlePane width
                ((NiftyRootPane)getRootPane()).setTitlePaneFixedWidth(0);

                // Without a pop-out it is a single rounded rectangle over the whole bounds, and
                // the title pane width is no longer fixed.
                return (outer
                        ? new RoundRectangle2D.Float(0, 0, bounds.width, bounds.height, getArcWidth(), getArcHeight())
                        : new RoundRectangle2D.Float(0, 0, bounds.width - 1, bounds.height - 1, getArcWidth(), getArcHeight()));
            }
        }

    };

    @Override
    public void addNotify() {
        super.addNotify();
        // The root pane may refuse the property while being set up; the view then works without
        // the custom outline and resets the title pane width.
        try {
            getRootPane().putClientProperty("outline", outline);
        } catch (IllegalComponentStateException icse) {
            L.info("Failed to set outline: " + icse.getMessage());
            ((NiftyRootPane)getRootPane()).setTitlePaneFixedWidth(0);
        }

        // The view's size is fixed by its content; getMinimumSize and getMaximumSize both return
        // the preferred size.
        windowContainer.setResizable(false);
    }

    /**
     * Binds the order, rebuilds the panels from its snapshots, then runs an update check at once,
     * so its existing states are handled without waiting for the next event.
     */
    private void setOrder(final Order order) {
        reallySetOrder(order);
        refreshOrders();
        checkOrderUpdate(order);
    }

    /**
     * Only sets the fields; the caller updates panels and layout. The create RID is cleared
     * because once an order is bound, isOrderUpdateInteresting matches by identity.
     */
    private final void reallySetOrder(final Order order) {
        OrderValidationResult validationResult = validateOrder(order);
        waitingForCreateRID = null;
        order1 = validationResult.order;
        order2 = validationResult.order2;
        orderIncompatibility = validationResult.orderIncompatibility;
    }

    /**
     * Fills the panels for a new order like the given one, without binding it. On success the
     * panels are built in create mode (editOrder false). An incompatible order only sets the
     * instrument exchange lookup.
     */
    private boolean fillForOrder(final Order order) {
        OrderValidationResult validationResult = validateOrder(order);
        if (validationResult.orderIncompatibility == null) {
            initOrderPanels(
                    validationResult.order == null ? null : validationResult.order.getSnapshot(),
                    validationResult.order2 == null ? null : validationResult.order2.getSnapshot(),
                    false);
        } else {
            setInstrumentExchangeLookup(SwingInstrumentExchangeLookup.wrap(order.getLookup()));
        }
        relayout();
        return validationResult.orderIncompatibility == null;
    }

    /**
     * Splits an order's group into the two legs the view shows, member 0 as order1 and member 1 as
     * order2. In an OCO group whose member 0 has a stop limit, they are swapped so that order1 is
     * the limit leg. A fully incompatible order is kept as given, with no second leg.
     */
    private static OrderValidationResult validateOrder(final Order order) {
        Order order1 = order;
        Order order2 = null;
        OrderIncompatibility orderIncompatibility = null;
        if (order1 != null) {
            OrderGroup group = order1.getGroup();

            orderIncompatibility = isOrderIncompatible(order1);
            if (orderIncompatibility != OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE) {
                if (group != null) {
                    order1 = group.getMember(0);
                    if (group.getMemberCount() > 1) {
                        if (group.type == OrderGroupType.OCO
                                && order1.getCurrentStopLimit() != 0) {
                            order2 = order1;
                            order1 = group.getMember(1);
                        } else {
                            order2 = group.getMember(1);
                        }

                    }
                }
            }
        }
        return new OrderValidationResult(order1, order2, orderIncompatibility);
    }

    private void refreshOrders() {
        refreshOrders(
                order1 == null ? null : order1.getSnapshot(),
                order2 == null ? null : order2.getSnapshot());
    }

    /**
     * The lookup label is refreshed first. In quote mode the panels keep their values and only the
     * buttons are updated; otherwise the panels are rebuilt in edit mode from the snapshots.
     */
    private void refreshOrders(OrderSnapshot order1Snapshot, OrderSnapshot order2Snapshot) {
        if (order1Snapshot != null) {
            checkOrderLookup(order1Snapshot.order.getLookup());
        }

        if (order1Panel != null && order1Panel.isOrderQRMode() == Boolean.TRUE) {
            updateButtonStates();
        } else {
            initOrderPanels(order1Snapshot, order2Snapshot, true);
        }

        relayout();
    }

    /**
     * Hidden whenever no order is bound. LOOKING and FAILED show their text. FOUND shows the
     * incompatibility text, else the outside-change text, else hides the label.
     */
    private void updateLookupStateLabel(final Lookup.State state) {
        if (order1 != null) {
            switch (state) {
                case LOOKING:
                    orderProgressLabel.setText(Messages.getString("CDOrderEntryView.retrievingOrderInfoLabelText"));
                    break;
                case FAILED:
                    orderProgressLabel.setText(Messages.getString("CDOrderEntryView.unableToRetrieveOrderInfoLabelText"));
                    break;
                case FOUND:
                    if (orderIncompatibility != null) {
                        orderProgressLabel.setText(Messages.getString("CDOrderEntryView.incompatibleOrderLabelHTML"));
                        break;
                    }
                    if (needsUpdateAcknowledgement) {
                        orderProgressLabel.setText(Messages.getString("CDOrderEntryView.orderModifiedLabelText"));
                        break;
                    }
                    orderProgressLabel.setVisible(false);
                    return;
                default:
                    break;
            }
            orderProgressLabel.setVisible(true);
        } else {
            orderProgressLabel.setVisible(false);
        }
    }

    /**
     * Checks the whole group first. An incomplete group or one with other than two members cannot
     * be changed or cancelled. An OCO pair with mismatched legs cannot be modified, and any group
     * type other than OCO or NEO cannot be modified either. Finally each leg is checked, and the
     * worse result of the two is returned.
     */
    public static OrderIncompatibility isOrderIncompatible(Order order) {
        OrderGroup group = order.getGroup();
        Order order2 = null;
        if (group != null) {
            if (!group.isComplete()
                    || group.getMemberCount() != 2) {
                return OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE;
            }
            if (group.type == OrderGroupType.OCO) {
                // Member 0 is taken as the limit leg unless it has a stop limit, in which case the
                // members swap roles.
                order = group.getMember(0);
                order2 = group.getMember(1);
                // The leg with a stop limit is treated as order2. The two legs must match in side,
                // instrument, exchange, size and expiry. The limit leg must have no second limit,
                // the stop leg must have no limit and a positive second limit, and both must have
                // STOPMODE_STOP.
                if (order.getCurrentStopLimit() != 0) {
                    order = group.getMember(1);
                    order2 = group.getMember(0);
                }
                if (order.getType() != order2.getType()
                        || !order.getInstrumentID().equals(order2.getInstrumentID())
                        || order.getExchange() != order2.getExchange()
                        || order.getCurrentSize() != order2.getCurrentSize()
                        || order.getCurrentExpiryDateAsLong() != order2.getCurrentExpiryDateAsLong()
                        || order2.getCurrentLimit() != 0.0
                        || order.getStopMode() != Order.STOPMODE_STOP
                        || order2.getStopMode() != Order.STOPMODE_STOP
                        || order.getCurrentLimit2() != 0.0
                        || order2.getCurrentLimit2() <= 0.0) {
                    return OrderIncompatibility.MODIFY_INCOMPATIBLE;
                }
                // Incompatibility is fleshed out below...
            } else if (group.type != OrderGroupType.NEO) {
                return OrderIncompatibility.MODIFY_INCOMPATIBLE;
            }
        }

        // order2 is null for an ungrouped order, and isIndividualOrderIncompatible treats null as
        // compatible.
        OrderIncompatibility order1Incompatibility = CDOrderEntryView.isIndividualOrderIncompatible(order);
        OrderIncompatibility order2Incompatibility = CDOrderEntryView.isIndividualOrderIncompatible(order2);
        if (order1Incompatibility == OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE
                || order2Incompatibility == OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE) {
            return OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE;
        } else if (order1Incompatibility == OrderIncompatibility.MODIFY_INCOMPATIBLE
                || order2Incompatibility == OrderIncompatibility.MODIFY_INCOMPATIBLE) {
            return OrderIncompatibility.MODIFY_INCOMPATIBLE;
        } else {
            return null;
        }
    }

    /**
     * An unknown status, or an exchange that permits neither creation, quote requests nor
     * cancellation, blocks every action. An order with both a phase and restrictions cannot be
     * modified. A second limit not valid for the stop mode returns null at once, before the
     * stop-mode rules below.
     */
    private static OrderIncompatibility isIndividualOrderIncompatible(Order order) {
        if (order == null) {
            return null;
        }
        OrderSnapshot orderSnapshot = order.getSnapshot();
        if (orderSnapshot.getExtendedStatus() == OrderStatus.UNKNOWN) {
            return OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE;
        }
        Exchange exchange = order.getExchange();
        if (!exchange.isOrderCreationPermitted()
                && !exchange.isQuoteRequestPermitted()
                && !exchange.isCancellationPermitted()) {
            return OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE;
        }
        int stopMode = order.getStopMode();
        String phase = orderSnapshot.getPhase(false);
        String restrictions = orderSnapshot.getRestrictions(false);
        if (phase != null
                && !phase.isEmpty()
                && restrictions != null
                && !restrictions.isEmpty()) {
            return OrderIncompatibility.MODIFY_INCOMPATIBLE;
        }
        if (!Order.isLimitPrice2Valid(orderSnapshot.getLimit2(false), stopMode)) {
            return null;
        }
        // STOPMODE_STOP and _TRAILING_STOP are allowed only without a limit price, and _OCO is
        // always allowed. Every other mode cannot be modified.
        switch (stopMode) {
            case Order.STOPMODE_STOP:
            case Order.STOPMODE_TRAILING_STOP:
                if (orderSnapshot.getLimit(false) != 0) {
                    return OrderIncompatibility.MODIFY_INCOMPATIBLE;
                }
                break;
            case Order.STOPMODE_OCO:
                break;
            default:
                return OrderIncompatibility.MODIFY_INCOMPATIBLE;
        }
        return null;
    }

    /**
     * Ignores lookups not belonging to a bound order. The states are combined as follows: both
     * FOUND gives FOUND, either FAILED gives FAILED, and anything else is LOOKING. A single
     * order's state is used for both. Once FOUND with no panels yet, the panels are built in edit
     * mode.
     */
    private void checkOrderLookup(Lookup lookup) {
        if ((order1 == null || order1.getLookup() != lookup)
                && (order2 == null || order2.getLookup() != lookup)) {
            return;
        }

        final Lookup.State state1 = order1.getLookup().getState();
        final Lookup.State state2 = (order2 == null) ? state1 : order2.getLookup().getState();
        final Lookup.State state;
        if (state1 == Lookup.State.FOUND && state2 == Lookup.State.FOUND) {
            state = Lookup.State.FOUND;
        } else if (state1 == Lookup.State.FAILED || state2 == Lookup.State.FAILED) {
            state = Lookup.State.FAILED;
        } else {
            state = Lookup.State.LOOKING;
        }
        updateLookupStateLabel(state);
        if (state == Lookup.State.FOUND && order1Panel == null) {
            initOrderPanels(
                    order1 == null ? null : order1.getSnapshot(),
                    order2 == null ? null : order2.getSnapshot(),
                    true);
            relayout();
        }
    }

    /**
     * Lookup changes may arrive on any thread, so the check is posted to the event thread.
     */
    private final Lookup.ChangeListener lookupChangeListener = new Lookup.ChangeListener() {

        public void lookupChanged(final Lookup lookup) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    checkOrderLookup(lookup);
                }

            });
        }

    };

    /**
     * A deciding outcome read from an order's states: which request it answers, how it ended and
     * the server text. equals and hashCode cover all three fields, which is how
     * reallyCheckOrderUpdate tells whether two legs answered alike.
     */
    private static class Acknowledgement {

        public final WaitingFor waitingFor;
        public final AcknowledgementType acknowledgementType;
        public final String message;

        public Acknowledgement(WaitingFor waitingFor, AcknowledgementType acknowledgementType, String message) {
            this.waitingFor = waitingFor;
            this.acknowledgementType = acknowledgementType;
            this.message = message;
        }

        @Override
        public String toString() {
            return "Acknowledgement [waitingFor=" + waitingFor + ", acknowledgementType=" + acknowledgementType
                    + ", message=" + message + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((acknowledgementType == null) ? 0 : acknowledgementType.hashCode());
            result = prime * result + ((message == null) ? 0 : message.hashCode());
            result = prime * result + ((waitingFor == null) ? 0 : waitingFor.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Acknowledgement other = (Acknowledgement)obj;
            if (acknowledgementType != other.acknowledgementType) {
                return false;
            }
            if (message == null) {
                if (other.message != null) {
                    return false;
                }
            } else if (!message.equals(other.message)) {
                return false;
            }
            if (waitingFor != other.waitingFor) {
                return false;
            }
            return true;
        }

    }

    /**
     * An acknowledgement together with the index of the state it was read from;
     * reallyCheckOrderUpdate rewinds the snapshot to that index before display.
     */
    private static class AcknowledgementState {

        public final Acknowledgement acknowledgement;
        public final int stateNum;

        public AcknowledgementState(Acknowledgement acknowledgement,
                int stateNum) {
            this.acknowledgement = acknowledgement;
            this.stateNum = stateNum;
        }

        @Override
        public String toString() {
            return "AcknowledgementState [acknowledgement=" + acknowledgement + ", stateNum=" + stateNum + "]";
        }

    }

    /**
     * Result of validateOrder: the two legs in display order plus the incompatibility, which is
     * null when compatible.
     */
    private static class OrderValidationResult {

        public final Order order;
        public final Order order2;
        public final OrderIncompatibility orderIncompatibility;

        public OrderValidationResult(Order order,
                                     Order order2,
                                     OrderIncompatibility orderIncompatibility) {
            this.order = order;
            this.order2 = order2;
            this.orderIncompatibility = orderIncompatibility;
        }

    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum both equal the preferred size, so the window keeps the size of its
        // content.
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /**
     * Keeps buttons and layout in step with the flag.
     */
    private void setActionInProgress(boolean actionInProgress) {
        this.actionInProgress = actionInProgress;
        updateButtonStates();
        relayout();
    }

    /**
     * This static method generates an OrderChangeParams object for an already
     * existing order using the orderCreateParams and rid supplied.
     *
     * @param orderCreateParams the OrderCreateParams to be applied to the
     *                          target order
     * @param order             the order to be updated
     * @param rid               the rid to be assigned to the
     *                          generated OrderChangeParams object
     */
    private static OrderChangeParams makeOrderChangeParams(OrderCreateParams orderCreateParams,
            Order order,
            String rid) {
        // The size, prices, expiry, stop settings, reference quote and cash account all come from
        // the panel values; the order's own snapshot is passed alongside.
        return OrderChangeParams.create(order.getSnapshot(),
                rid,
                null,
                orderCreateParams.orderParams.size,
                orderCreateParams.orderParams.price,
                orderCreateParams.expiry,
                orderCreateParams.orderParams.stopPrice,
                orderCreateParams.orderParams.stopOffset,
                orderCreateParams.orderParams.stopOffsetInPercent,
                orderCreateParams.orderParams.referenceQuote,
                orderCreateParams.orderParams.cashAccount);
    }

    /**
     * Renders as underlined text without border or fill, with a hand cursor. It starts disabled,
     * so the caller has to enable it.
     */
    static JButton createLinkButton(String text, String componentName) {
        JButton linkButton = new JButton("<HTML><U>" + text + "</U></HTML>");
        linkButton.setHorizontalAlignment(SwingConstants.LEFT);
        linkButton.setBorderPainted(false);
        linkButton.setOpaque(false);
        linkButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        linkButton.setFocusPainted(false);
        linkButton.setContentAreaFilled(false);
        linkButton.setName(componentName);
        linkButton.setEnabled(false);
        return linkButton;
    }

    /**
     * Derives every button's state from the panels and the shared fields. The form is complete
     * when order1Panel is complete and, if a second order is wanted, order2Panel too. In quote
     * mode, create also needs an ACTIVE quote with an expiry. Change and cancel depend on the
     * bound order's state and incompatibility. The panels are editable only when idle, without a
     * quote and without an unacknowledged outside change.
     */
    private void updateButtonStates() {
        boolean complete;
        if (order1Panel == null) {
            complete = false;
        } else {
            // order2Panel is not null here, because initOrderPanels always creates both panels
            // together.
            complete = order1Panel.isComplete()
                    && (!order1Panel.isNextOrderDesired() || order2Panel.isComplete());
            // The request button also stays on while a quote request is pending, so a new request
            // can replace it.
            final boolean enableQRRB = (!actionInProgress
                    || waitingForAcknowledgement == WaitingFor.QUOTE_REQUEST)
                    && complete;
            quoteRequestRequestBut.setEnabled(enableQRRB);

            if (complete && order1Panel.isOrderQRMode() == Boolean.TRUE) {
                complete = quoteRequest != null
                        && quoteRequest.state == QuoteRequest.QRStatus.ACTIVE
                        && quoteRequest.valid_until != null;
            }
        }

        // Create is allowed when idle, the form is complete, and either a quote is present
        // (accept) or no order is bound (new order).
        createBut.setEnabled(!actionInProgress
                && complete
                && (quoteRequest != null || order1 == null));

        BuySell buySell = null;
        // The side-specific name is used only for an enabled create of a new order; an accept or a
        // disabled button gets the plain name.
        if (createBut.isEnabled()
            && order1 == null) {
            buySell = order1Panel.getOrderBuySell();
        }
        if (buySell == BuySell.BUY) {
            createBut.setName(NAME_CREATE_BUY_BUT);
        } else if (buySell == BuySell.SELL) {
            createBut.setName(NAME_CREATE_SELL_BUT);
        } else {
            createBut.setName(NAME_CREATE_BUT);
        }

        boolean changing = actionInProgress;
        boolean modifiable, cancellable;
        boolean disallowPanelEditingDueToUpdate = false;
        if (order1 != null) {
            // While a request is pending, neither change nor cancel is possible.
            if (waitingForAcknowledgement != null) {
                changing = true;
                cancellable = modifiable = false;
            } else {
                changing = actionInProgress
                        || order1.isChanging()
                        || (order2 != null && order2.isChanging());
                // Modifiable when compatible and order1Panel allows changes, or when a second
                // order is wanted and order2Panel allows them; the && binds tighter than the ||.
                modifiable = orderIncompatibility == null
                        && order1Panel != null
                        && (!order1Panel.isOrderUnmodifiable()
                                || order1Panel.isNextOrderDesired()
                                && !order2Panel.isOrderUnmodifiable());
                cancellable = orderIncompatibility != OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE
                        && (order1.isCancellable()
                                || order2 != null && order2.isCancellable());
            }

            cancelBut.setEnabled(!changing && cancellable);
            cancelBut.setToolTipText(!cancellable ? Messages.getString("CDOrderEntryView.orderUncancellableLabelText")
                    : changing ? Messages.getString("CDOrderEntryView.orderChangingLabelText")
                            : null);

            changeBut.setEnabled(!changing && modifiable && complete);
            changeBut.setToolTipText(!modifiable ? Messages.getString("CDOrderEntryView.orderUnmodifiableLabelText")
                    : changing ? Messages.getString("CDOrderEntryView.orderChangingLabelText")
                            : !complete ? Messages.getString("CDOrderEntryView.incompleteInputLabelText")
                                    : null);

            if (needsUpdateAcknowledgement && modifiable) {
                // The order was modified elsewhere: block editing and changing until acknowledged
                disallowPanelEditingDueToUpdate = true;
                changeBut.setEnabled(false);
                changeBut.setToolTipText(Messages.getString("CDOrderEntryView.changeAcknowledgementRequiredLabelText"));
            }
        }

        // Panels accept input only when nothing is changing, no quote is open and no outside
        // change is awaiting acknowledgement.
        final boolean panelsEditable = !changing && quoteRequest == null && !disallowPanelEditingDueToUpdate;
        if (order1Panel != null) {
            order1Panel.setEnabled(panelsEditable);
        }
        if (order2Panel != null) {
            order2Panel.setEnabled(panelsEditable);
        }

        if (order1Panel != null) {
            // In quote mode the cost link needs only a complete order1Panel, even while a quote
            // request is pending.
            if (order1Panel.isOrderQRMode() == Boolean.TRUE) {
                showOrderCostsBut.setEnabled(order1Panel.isComplete());
            } else {
                showOrderCostsBut.setEnabled(!actionInProgress && complete);
            }
        }
    }

    /**
     * Rebuilds the content: order1Panel, the quote controls, labels, separator, cost link and the
     * bottom buttons that fit the state. The pop-out is shown only when a second order is wanted
     * and the form is complete or a second leg exists. Focus is restored afterwards, because
     * removing and re-adding components can take it away.
     */
    private void relayout() {
        boolean order1PanelDesired = false;
        boolean order2PanelDesired = false;

        Component focusOwner = FocusManager.getCurrentManager().getFocusOwner();

        if (order1Panel != null && orderIncompatibility == null) {
            order1PanelDesired = true;
            if (order1Panel.isNextOrderDesired()
                    && (order1Panel.isComplete()
                            || order2 != null)) {
                order2PanelDesired = true;
            }
        }

        // Everything except a still-wanted order1Panel is removed and re-added below, so the panel
        // keeps its place while the rest follows in a fixed order.
        for (Component c : basePanel.getComponents()) {
            if (!order1PanelDesired || c != order1Panel) {
                basePanel.remove(c);
            }
        }
        if (order1PanelDesired && order1Panel.getParent() == null) {
            basePanel.add(order1Panel, new CC().grow().wrap());
        }

        for (Component c : popoutPanel.getComponents()) {
            if (!order2PanelDesired || c != order2Panel) {
                popoutPanel.remove(c);
            }
        }

        if (order2PanelDesired) {
            if (order2Panel.getParent() == null) {
                popoutPanel.add(order2Panel, new CC().growX().split(2).flowY().gapBottom("10lp"));
            }
            // The end marker is re-added on every pass because the loop above removes it each
            // time.
            popoutPanel.add(order2PanelEndMarker, new CC().grow().alignY("top").wrap());
            if (popoutPanel.getParent() == null) {
                add(popoutPanel, BorderLayout.EAST);
            }
        } else {
            remove(popoutPanel);
        }

        if (order1PanelDesired) {
            if (order1Panel.isOrderQRMode() == Boolean.TRUE) {
                // The red status label appears only while an accept of a held quote is pending.
                if (quoteRequest != null && waitingForAcknowledgement == WaitingFor.ACCEPT) {
                    basePanel.add(quoteRequestStatusLab, "hidemode 3,hmin pref,wmin pref,grow,wrap");
                }
                if (waitingForAcknowledgement != WaitingFor.ACCEPT) {
                    // While a request is pending only the full-width progress bar shows; otherwise
                    // seconds, bar and request button share one row.
                    if (waitingForAcknowledgement == WaitingFor.LONG_RUNNING_QUOTE_REQUEST
                            || waitingForAcknowledgement == WaitingFor.QUOTE_REQUEST) {
                        basePanel.add(quoteRequestTimeRemainingIndicator, "newline,span 3,hidemode 3,grow,wrap");
                    } else {
                        basePanel.add(quoteRequestSecondsRemainingLab, "newline,span 2,split 3,hidemode 3");
                        basePanel.add(quoteRequestTimeRemainingIndicator, "hidemode 3");
                        basePanel.add(quoteRequestRequestBut, "hidemode 3,wrap");
                    }
                }
                if (quoteRequest != null) {
                    basePanel.add(quoteRequestMessagePane, "hidemode 3,hmin pref,wmin pref,grow,wrap");
                    if (waitingForAcknowledgement == WaitingFor.LONG_RUNNING_QUOTE_REQUEST) {
                        basePanel.add(quoteRequestCancelBut, "hidemode 3,hmin pref,wmin pref,grow,wrap");
                    }
                }
            }
        }

        basePanel.add(orderProgressLabel, "hidemode 3,hmin pref,wmin pref,grow,wrap");
        if (needsUpdateAcknowledgement) {
            basePanel.add(updateAcknowledgeBut, "hidemode 3,wmin pref,growx,wrap");
        }

        basePanel.add(new JSeparator(), "growx,gapleft 0,gapright 0,wrap");

        // Quote waits do not count as busy, so the job indicator gets 0 only for create, activate,
        // accept, change or cancel waits, and -1 otherwise.
        boolean busy = waitingForAcknowledgement != null
                && waitingForAcknowledgement != WaitingFor.QUOTE_REQUEST
                && waitingForAcknowledgement != WaitingFor.LONG_RUNNING_QUOTE_REQUEST;
        setJobDuration(busy ? 0 : -1);

        if (order1Panel != null) {
            basePanel.add(showOrderCostsBut, "split 2");
            order1Panel.layoutBuyOrderRegulatoryComponents(basePanel, true);
        }

        // Create mode shows the create button: no bound order, a live quote, or a wait that
        // belongs to creating. A bound order shows close if it is fully incompatible or both legs
        // are terminated, and otherwise cancel and change side by side.
        if (order1 == null || quoteRequest != null
                || waitingForAcknowledgement == WaitingFor.CREATE
                || waitingForAcknowledgement == WaitingFor.QUOTE_REQUEST
                || waitingForAcknowledgement == WaitingFor.LONG_RUNNING_QUOTE_REQUEST
                || waitingForAcknowledgement == WaitingFor.ACTIVATE
                || waitingForAcknowledgement == WaitingFor.ACCEPT) {
            basePanel.add(createBut, "wmin pref,growx");
        } else {
            if (orderIncompatibility == OrderIncompatibility.MODIFY_OR_CANCEL_INCOMPATIBLE) {
                basePanel.add(closeBut, "wmin pref,growx");
            } else if (order1.isTerminated()
                    && (order2 == null || order2.isTerminated())) {
                basePanel.add(new JLabel(Messages.getString("CDOrderEntryView.terminatedText")), "wmin pref,growx,wrap");
                basePanel.add(closeBut, "wmin pref,growx");
            } else {
                basePanel.add(cancelBut, "wmin pref,growx,split 2");
                basePanel.add(changeBut, "wmin pref,growx");
            }
        }

        revalidate();

        // Focus is given back only if it was inside this view before the rebuild.
        if (focusOwner != null && isAncestorOf(focusOwner)) {
            focusOwner.requestFocusInWindow();
        }
        repaint();
    }

    /**
     * Dialog content: an optional headline at the top, the body as a wrapping text pane in the
     * middle and the order table at the bottom. The table is prefixed with "<html>" so the label
     * renders it.
     */
    private static JComponent wrappedText(String headline, String body, Color bodyColor, String orderParameterTable) {
        JPanel panel = new JPanel(new BorderLayout());
        if (headline != null) {
            panel.add(new JLabel(headline), BorderLayout.NORTH);
        }
        if (body != null) {
            // A body that starts with "<html>" is rendered as HTML; anything else is shown as
            // plain text.
            boolean isHtmlBody = body.startsWith("<html>");
            JTextPane pane = createWrappedTextBodyPane(body, bodyColor, isHtmlBody);
            panel.add(pane, BorderLayout.CENTER);
        }
        panel.add(new JLabel("<html>" + orderParameterTable), BorderLayout.SOUTH);
        return panel;
    }

    private static JTextPane createWrappedTextBodyPane(String body,
            Color bodyColor, boolean isHtml) {
        // Width is capped at 500 pixels so long messages wrap inside the dialog.
        JTextPane pane = new JTextPane() {

            @Override
            public Dimension getPreferredSize() {
                Dimension pref = super.getPreferredSize();
                return new Dimension(Math.min(500, pref.width), pref.height);
            }

        };
        pane.setEditable(false);
        if (isHtml) {
            // Render the body as HTML using the component's display properties
            pane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
            pane.setContentType("text/html");
        }
        pane.setText(body);
        if (bodyColor != null) {
            // HTML text does not take the component's foreground, so the color is applied as a
            // paragraph attribute over the whole document.
            if (isHtml) {
                StyledDocument doc = pane.getStyledDocument();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setForeground(attrs, bodyColor);
                doc.setParagraphAttributes(0, doc.getLength(), attrs, false);
            } else {
                pane.setForeground(bodyColor);
            }
        }
        return pane;
    }

    /**
     * Reports whether the panel values differ from the order in size, limit (if includeLimit),
     * trailing offset and percent flag (STOPMODE_TRAILING_STOP), or stop price (other modes,
     * if includeStop). Expiry is compared by UTC calendar day.
     */
    private static boolean different(OrderSnapshot orderSnapshot, OrderCreateParams orderCreateParams, boolean includeLimit, boolean includeStop) {
        // The checks run in order and stop at the first difference, starting with the size.
        int orderSize = orderSnapshot.getSize(false);
        if (orderCreateParams.orderParams.size != orderSize) {
            return true;
        }
        double orderLimit = orderSnapshot.getLimit(false);
        if (includeLimit && orderCreateParams.orderParams.price != orderLimit) {
            return true;
        }
        if (orderCreateParams.orderParams.stopMode == Order.STOPMODE_TRAILING_STOP) {
            double orderStopOffset = orderSnapshot.getStopOffset(false);
            if (orderCreateParams.orderParams.stopOffset != orderStopOffset) {
                return true;
            }
            boolean orderStopOffsetInPercent = orderSnapshot.isStopOffsetInPercent(false);
            if (orderCreateParams.orderParams.stopOffsetInPercent != orderStopOffsetInPercent) {
                return true;
            }
        } else {
            double orderStopPrice = orderSnapshot.getStopPrice(false);
            if (includeStop && orderCreateParams.orderParams.stopPrice != orderStopPrice) {
                return true;
            }
        }
        // A missing expiry counts as time 0 and is compared with the order's expiry as a long.
        long paramsExpiryDate = (orderCreateParams.expiry == null) ? 0 : orderCreateParams.expiry.expiryDate.getTime();
        long orderExpiryDate = orderSnapshot.getExpiryDateAsLong(false);
        if (!isSameDay(Util.createUTCCalendar(), paramsExpiryDate, orderExpiryDate)) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether both times fall on the same day of the same year.
     *
     * @param calendar
     *            a temporary Calendar used for performance optimisation
     */
    private static boolean isSameDay(Calendar calendar, long time1, long time2) {
        // Example with a UTC calendar: 0 and 86,399,999 ms fall on the same day, but 0 and
        // 86,400,000 do not.
        calendar.setTimeInMillis(time1);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(time2);
        if (year != calendar.get(Calendar.YEAR)) {
            return false;
        }
        if (day != calendar.get(Calendar.DAY_OF_YEAR)) {
            return false;
        }
        return true;
    }

    /**
     * Scans from the highest index down to 0 and returns the first state with the given state id
     * whose flag has the given value; only states with values can carry flags. Returns -1 when
     * none matches.
     */
    private static int findEarliestState(OrderState[] orderStates,
                                         String stateID,
                                         String flagID,
                                         String flagVal) {
        // Starting at the top means the match found is the one with the highest index.
        for (int i = orderStates.length - 1; i >= 0; --i) {
            final OrderState state = orderStates[i];
            if (!state.getState().equals(stateID)) {
                continue;
            }
            if (!(state instanceof OrderStateWithValues)) {
                continue;
            }
            final OrderStateWithValues oswv = (OrderStateWithValues)state;
            String thisVal = oswv.getFlag(flagID);
            if (thisVal == null || !thisVal.equals(flagVal)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    private static enum AcknowledgementType {
        CONFIRMATION_NEEDED,
        SUCCESSFUL,
        UNSUCCESSFUL
    }

    /**
     * Walks from the highest index down to 0 and returns the first deciding state for a create.
     * INACTIVE means the server needs confirmation; CREATE_RCVD or ACTIVE means success; CANCELED,
     * REJECTED or UNKNOWN means failure. null means no decision yet.
     */
    private static AcknowledgementState findCreateAcknowledgementState(OrderSnapshot orderSnapshot) {
        final OrderState[] orderStates = orderSnapshot.getStates();

        // Check whether the state was already seen and not overridden by a later state.
        for (int i = orderStates.length - 1; i >= 0; --i) {
            final OrderState state = orderStates[i];
            if (state.getState() == Order.INACTIVE_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.CREATE,
                                AcknowledgementType.CONFIRMATION_NEEDED,
                                state.getText()),
                        i);
            }
            if (state.getState() == Order.CREATE_RCVD_STATE
                    || state.getState() == Order.ACTIVE_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.CREATE,
                                AcknowledgementType.SUCCESSFUL,
                                state.getText()),
                        i);
            }
            if (state.getState() == Order.CANCELED_STATE
                    || state.getState() == Order.REJECTED_STATE
                    || state.getState() == Order.UNKNOWN_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.CREATE,
                                AcknowledgementType.UNSUCCESSFUL,
                                state.getText()),
                        i);
            }
        }
        return null;
    }

    /**
     * Same walk for a quote request. CREATE_RCVD asks for confirmation only in the plain
     * QUOTE_REQUEST wait; in the long-running wait it is passed over, so only ACTIVE or a failure
     * ends that wait.
     */
    private static AcknowledgementState findQuoteRequestAcknowledgementState(OrderSnapshot orderSnapshot, WaitingFor waitingFor) {
        final OrderState[] orderStates = orderSnapshot.getStates();

        // Check whether the state was already seen and not overridden by a later state.
        for (int i = orderStates.length - 1; i >= 0; --i) {
            final OrderState state = orderStates[i];
            if (waitingFor == WaitingFor.QUOTE_REQUEST
                    && state.getState() == Order.CREATE_RCVD_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                waitingFor,
                                AcknowledgementType.CONFIRMATION_NEEDED,
                                state.getText()),
                        i);
            }
            if (state.getState() == Order.ACTIVE_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                waitingFor,
                                AcknowledgementType.SUCCESSFUL,
                                state.getText()),
                        i);
            }
            if (state.getState() == Order.CANCELED_STATE
                    || state.getState() == Order.REJECTED_STATE
                    || state.getState() == Order.UNKNOWN_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                waitingFor,
                                AcknowledgementType.UNSUCCESSFUL,
                                state.getText()),
                        i);
            }
        }

        return null;
    }

    /**
     * Starts at the CHANGE_REQ state that carries this request's RID and checks it and every lower
     * index for a received, created or active state (success) or a failure. If that request state
     * is not present, the start index is -1, the loop does not run and null is returned.
     */
    private static AcknowledgementState findChangeAcknowledgementState(final OrderSnapshot orderSnapshot,
                                                                       final WaitingFor waitingFor,
                                                                       final String changeRID) {
        assert waitingFor == WaitingFor.CHANGE || waitingFor == WaitingFor.ACTIVATE;
        final OrderState[] orderStates = orderSnapshot.getStates();

        for (int i = findEarliestState(
                      orderStates,
                      Order.CHANGE_REQ_STATE,
                      Order.FLAG_TBMXC_CHANGE_RID,
                      changeRID);
                i >= 0;
                --i) {
            final OrderState state = orderStates[i];

            // Check whether the state has been seen and not overridden by a later state.
            if (state.getState() == Order.CHANGE_RCVD_STATE
                    || state.getState() == Order.CREATE_RCVD_STATE
                    || state.getState() == Order.ACTIVE_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                waitingFor,
                                AcknowledgementType.SUCCESSFUL,
                                state.getText()),
                        i);
            }
            if (state.getState() == Order.CANCELED_STATE
                    || state.getState() == Order.REJECTED_STATE
                    || state.getState() == Order.UNKNOWN_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                waitingFor,
                                AcknowledgementType.UNSUCCESSFUL,
                                state.getText()),
                        i);
            }
        }

        return null;
    }

    /**
     * Start index = states now - states before accept - 1. Example: 3 before and 5 now start at 1
     * and check indices 1 and 0. A count at or above the current length gives a negative start and
     * returns null.
     */
    private static AcknowledgementState findAcceptAcknowledgementState(final OrderSnapshot orderSnapshot, final int initialStateCount) {
        final OrderState[] orderStates = orderSnapshot.getStates();

        // Check whether the state was already seen and not overridden by a later state.
        for (int i = orderStates.length - initialStateCount - 1; i >= 0; --i) {
            final OrderState state = orderStates[i];
            if (state.getState() == Order.FILLED_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.ACCEPT,
                                AcknowledgementType.SUCCESSFUL,
                                state.getText()),
                        i);
            }
            // EXPIRED counts as a failure here only; for an accept, an expired quote order means
            // the trade did not happen.
            if (state.getState() == Order.CANCELED_STATE
                    || state.getState() == Order.REJECTED_STATE
                    || state.getState() == Order.UNKNOWN_STATE
                    || state.getState() == Order.EXPIRED_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.ACCEPT,
                                AcknowledgementType.UNSUCCESSFUL,
                                state.getText()),
                        i);
            }
        }

        return null;
    }

    /**
     * Starts at the same offset as the accept check, computed from the count taken before the
     * cancel was sent. CANCEL_RCVD or CANCELED counts as success; REJECTED or UNKNOWN counts as
     * failure.
     */
    private static AcknowledgementState findCancelAcknowledgementState(final OrderSnapshot orderSnapshot,
            final int initialStateCount) {
        final OrderState[] orderStates = orderSnapshot.getStates();

        // Check whether the state was already seen and not overridden by a later state.
        for (int i = orderStates.length - initialStateCount - 1; i >= 0; --i) {
            final OrderState state = orderStates[i];
            if (state.getState() == Order.CANCEL_RCVD_STATE
                    || state.getState() == Order.CANCELED_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.CANCEL,
                                AcknowledgementType.SUCCESSFUL,
                                state.getText()),
                        i);
            } else if (state.getState() == Order.REJECTED_STATE
                    || state.getState() == Order.UNKNOWN_STATE) {
                return new AcknowledgementState(
                        new Acknowledgement(
                                WaitingFor.CANCEL,
                                AcknowledgementType.UNSUCCESSFUL,
                                state.getText()),
                        i);
            }
        }

        return null;
    }

}
