/*
 * Builds a Swing view that lists the current account's loan requests and lets the user borrow an
 * instrument from a lender exchange, confirm a loan, request a return and confirm a return.
 * Loan-manager events pass through handleLoanRequestUpdate into the table model. From there they
 * set which of the four actions are enabled and refill a per-country panel that shows today's
 * trade position beside today's loan sizes. Picking an instrument or lender rebuilds the custodian
 * list and an instrument-exchange lookup, and Borrow is enabled only once that lookup resolves.
 * The selected table row decides the other three actions and seeds the return size and date.
 * cleanup must run when the view closes to detach the loan-manager listener and dispose the
 * positions model.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.ASCIIFormatter;
import de.lorvivia.clienttoolkit.DateTimeEditor;
import de.lorvivia.clienttoolkit.FocusLabelGroup;
import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionBorders;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistoryPeriod;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.PositionsFilter;
import de.lorvivia.xtpclient.groupingtable.GroupingCellAlternation;
import de.lorvivia.xtpclient.loans.LoanManager;
import de.lorvivia.xtpclient.loans.LoanRequest;
import de.lorvivia.xtpclient.loans.ReturnRequest;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;
import de.lorvivia.xtpclient.orderentry.OrderDateSpinner;
import de.lorvivia.xtpclient.orderentry.OrderExchangeIDCombo;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.positions.PosEntry;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public final class LoansView extends XTPView {
    public static XTPView.Description<LoansView>getViewDescription() { return VIEW_DESCRIPTION; }

    /**
     * Nine-point font, used only for the instrument name label under the input row.
     */
    private static final Font smallFont = new Font("SansSerif", Font.PLAIN, 9);

    /**
     * Inputs for a new loan request; the picker and lender combo together decide the
     * instrument-exchange lookup that gates Borrow, and the custodian combo is refilled from the
     * chosen lender's routes.
     */
    private final InstrumentPicker instrumentPicker;
    private final OrderSizeSpinner c_size;
    private final OrderExchangeIDCombo lenderCombo;
    private final GeneralComboBox<Exchange.Route> custodianCombo;
    private final JTextField loanCommentField;

    /**
     * Return inputs start disabled; checkActiveLoanRequest later enables the size and comment
     * fields when the selected loan is returnable and fills the size and date with defaults.
     */
    private final OrderSizeSpinner returnSizeSpinner;
    private final DateTimeEditor returnDateSpinner;
    private final JTextField returnCommentField;

    /**
     * Last instrument seen by updateInstrumentExchange, compared by identity to detect a change;
     * updatePositions reads the picker directly instead.
     */
    private Instrument instrument;
    final private JButton requestLoanButton;
    final private JButton acceptLoanButton;
    private final JButton requestReturnButton;
    private final JButton acceptReturnButton;
    final private LoansTable loansTable;
    final private LoansModel model;
    /**
     * Non-null only while the offer refresh timer runs; checkRefresh treats null as no timer.
     */
    private Timer expireRefresher;

    public LoansView(XTPEnvironment environment, UElement viewEl) {
        // VIEW_DESCRIPTION is a static field set during class initialization, so it is ready here
        // even though it is declared at the end of the class.
        super(environment, VIEW_DESCRIPTION);

        model = new LoansModel(environment);
        loansTable = new LoansTable(model);
        loansTable.setName("loans");
        // The model supplies its own selection model; single selection means getSelectedRow
        // identifies the one loan that every handler below acts on.
        loansTable.setSelectionModel(model.createSelectionModel(loansTable));
        loansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        loansTable.setCellAlternation(new GroupingCellAlternation(loansTable, 0));
        loansTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        loansTable.addMouseListener(new XTPUtilities.ToolTipCustomDelayHandler(Integer.MAX_VALUE, 500, 50));

        // Positions limited to today, split by country and without portfolio positions;
        // positionsModelListener is already set because instance field initializers run before the
        // constructor body.
        rangePositionsModel = new PositionsModel(environment);
        rangePositionsModel.setSplitBy(PositionsModel.SplitBy.COUNTRY);
        rangePositionsModel.addTableModelListener(positionsModelListener);
        rangePositionsModel.addDatastateListener(new DatastateHandler());
        rangePositionsModel.setIncludePortfolio(false);
        rangePositionsModel.setRange(HistoryRange.TODAY);

        // The four actions are instance field initializers, so they exist here; all start disabled
        // until a selection or a resolved lookup enables them.
        requestLoanAction.setEnabled(false);
        acceptLoanAction.setEnabled(false);
        requestReturnAction.setEnabled(false);
        acceptReturnAction.setEnabled(false);

        instrumentPicker = new InstrumentPicker();
        instrumentPicker.setName("loanInstrument");
        this.c_size = new OrderSizeSpinner(getEnvironment(), null);
        this.c_size.setName("loanSize");
        lenderCombo = new OrderExchangeIDCombo();
        lenderCombo.setName("loanLender");
        // Lender choices are the IDs of exchanges yielded by the LOAN iterator, collected while
        // the exchanges lock is held for the whole iteration.
        List<String> loanExchangeIDs = new ArrayList<String>();
        synchronized (Exchange.getExchangesLock()) {
            Iterator<Exchange> it = Exchange.getExchangeIterator(Exchange.IteratorMode.LOAN);
            while (it.hasNext())
                loanExchangeIDs.add(it.next().getID());
        }
        lenderCombo.setAvailableItems(loanExchangeIDs);

        this.custodianCombo = new GeneralComboBox<Exchange.Route>();
        this.custodianCombo.setName("loanCustodian");

        this.loanCommentField = new JFormattedTextField(new ASCIIFormatter());
        this.loanCommentField.setName("loanComment");

        // Row of labelled inputs; each addCp call passes -1 as minimum, so only preferred and
        // maximum width are fixed, e.g. the Size group becomes 60 pixels wide at most.
        Box cp = Box.createHorizontalBox();
        cp.setOpaque(false);
        addCp(cp, instrumentPicker, "Instrument", -1, 120);
        addCp(cp, this.c_size, "Size", -1, 60);
        addCp(cp, lenderCombo, "Lender", -1, 75);
        addCp(cp, custodianCombo, "Custodian", -1, 130);
        // Without this setting the comment field is never shown, stays empty, and getComment turns
        // its text into null.
        if (XTPMain.loans_commentsAllowed)
            addCp(cp, loanCommentField, "Comment", -1, 130);

        instrumentNameLabel = new JLabel();
        instrumentNameLabel.setName("loanInstrumentInfo");
        instrumentNameLabel.setFont(smallFont);

        // Emptied and refilled by updatePositions every time positions or loans change.
        positionsPanel = new JPanel(new Lameout());

        requestLoanButton = new JButton(requestLoanAction);
        requestLoanButton.setName("loanRequest");
        requestLoanButton.setBorder(SionBorders.getRoundButtonBorder());

        acceptLoanButton = new JButton(acceptLoanAction);
        acceptLoanButton.setName("loanAccept");
        acceptLoanButton.setBorder(SionBorders.getRoundButtonBorder());

        returnSizeSpinner = new OrderSizeSpinner(environment, null);
        returnSizeSpinner.setName("returnSize");
        returnSizeSpinner.setEnabled(false);

        returnDateSpinner = new DateTimeEditor(this, false, false, true, false);
        returnDateSpinner.setName("returnEndDate");
        returnDateSpinner.setEnabled(false);

        returnCommentField = new JFormattedTextField(new ASCIIFormatter());
        returnCommentField.setName("returnComment");
        returnCommentField.setEnabled(false);

        requestReturnButton = new JButton(requestReturnAction);
        requestReturnButton.setName("returnRequest");
        requestReturnButton.setBorder(SionBorders.getRoundButtonBorder());

        acceptReturnButton = new JButton(acceptReturnAction);
        acceptReturnButton.setName("returnAccept");
        acceptReturnButton.setBorder(SionBorders.getRoundButtonBorder());

        // Column 0 holds the input row, instrument name, positions panel and table; the buttons
        // and return controls stack in columns 1 and 2 to the right of the table.
        JPanel p = new JPanel(new Lameout());
        GBCHelper gbc = new GBCHelper().xy(0, 0).w(1).fillBoth().weightx(1.0).insets(2, 2, 0, 2);
        p.add(cp, gbc);
        // clone keeps the zero weight and changed insets from leaking back into gbc for later
        // rows.
        p.add(requestLoanButton, gbc.addX(1).w(2).clone().weightx(0).insets(2, 0, 0, 2));
        gbc.x(0).w(3).insets(4, 4, 0, 4);
        p.add(instrumentNameLabel, gbc.addY(1).insets(4, 4, 0, 4));
        p.add(positionsPanel, gbc.addY(1).clone().west());
        // The table spans eight grid rows and takes all spare space, so the right-hand controls
        // sit beside it rather than below.
        p.add(new GeneralTableScrollPane(loansTable), gbc.addY(1).wh(1, 8).weightxy(1.0, 1.0).fillBoth());
        // From here each addY(1) moves one row down in column 1, with no weight and north
        // anchoring so the controls keep their size.
        gbc.x(1).wh(2, 1).weightxy(0, 0).fillH().north().insets(4, 4, 0, 4);
        p.add(acceptLoanButton, gbc);
        p.add(new JSeparator(SwingConstants.HORIZONTAL), gbc.addY(1));
        gbc.addY(1);
        // Labels occupy column 1 and their editors column 2.
        p.add(new JLabel("Size:"), gbc.clone().w(1).fillNone().east().insets(4, 4, 0, 0));
        p.add(returnSizeSpinner, gbc.clone().addX(1).w(1));
        gbc.addY(1);
        p.add(new JLabel("Date:"), gbc.clone().w(1).fillNone().east().insets(4, 4, 0, 0));
        p.add(returnDateSpinner, gbc.clone().addX(1).w(1));
        // The comment row exists only when comments are allowed, so otherwise the Return buttons
        // sit one row higher.
        if (XTPMain.loans_commentsAllowed) {
            gbc.addY(1);
            p.add(new JLabel("Comment:"), gbc.clone().w(1).fillNone().east().insets(4, 4, 0, 0));
            p.add(returnCommentField, gbc.clone().addX(1).w(1));
        }
        p.add(requestReturnButton, gbc.addY(1));
        p.add(acceptReturnButton, gbc.addY(1));
        p.add(new JSeparator(SwingConstants.HORIZONTAL), gbc.addY(1));

        add(p, BorderLayout.CENTER);

        // Every selection change re-derives the enabled state of the loan buttons and reseeds the
        // return size and date.
        loansTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                checkActiveLoanRequest();
            }
        });
        // Both lender and instrument events go to updateInstrumentExchange, which does nothing
        // when neither value actually changed.
        lenderCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateInstrumentExchange();
            }
        });
        instrumentPicker.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateInstrumentExchange();
            }
        });
        // Editing the return size re-checks it against the selected loan's unreturned size.
        returnSizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                requestReturnAction.setEnabled(shouldEnableRequestReturn());
            }
        });
        // Registered after every widget exists because the listener updates them; cleanup removes
        // this same listener.
        environment.getLoanManager().addListener(loanRequestListener);
        loadSettings(viewEl);
    }

    /**
     * Must run when the view is closed, or the loan manager keeps calling this view's listener and
     * the positions model stays alive.
     */
    public void cleanup() {
        rangePositionsModel.dispose();
        environment.getLoanManager().removeListener(loanRequestListener);
    }

    /**
     * A null argument means a full reload: the model is cleared and refilled with each loan
     * request whose account is the same object as getAccount(). A non-null request is refreshed
     * only if it belongs to that account, otherwise ignored. Accounts are compared by reference,
     * not equals. After either path the refresh timer, action states and positions panel are
     * brought up to date.
     */
    private void handleLoanRequestUpdate(LoanRequest updatedLoanRequest) {
        if (updatedLoanRequest == null) {
            model.removeAll();

            for (LoanRequest loanRequest : environment.getLoanManager().getLoanRequests()) {
                if (loanRequest.account != getAccount())
                    continue;

                model.refreshLoanRequest(loanRequest);
            }
        }
        else {
            if (updatedLoanRequest.account != getAccount())
                return;

            model.refreshLoanRequest(updatedLoanRequest);
        }
        // Starts the one-second offer refresh if it is not already running.
        checkRefresh();
        checkActiveLoanRequest();
        updatePositions();
    }

    /**
     * Reads the picker and lender combo and rebuilds what depends on them only if either changed
     * by identity. Example: switching only the lender rebuilds custodians and the lookup but
     * leaves the positions filter alone, since the instrument is unchanged.
     */
    private void updateInstrumentExchange() {
        Instrument oldInstrument = instrument;
        Exchange oldExchange = exchange;

        this.instrument = instrumentPicker.getInstrument();
        this.exchange = Exchange.findExchange(lenderCombo.getSelectedItem());

        if (instrument != oldInstrument || exchange != oldExchange) {
            // Custodians are the chosen lender's routes; a null exchange or null route array
            // leaves the combo empty.
            custodianCombo.removeAllItems();
            if (exchange != null) {
                Exchange.Route[] routes = exchange.getRoutes();
                if (routes != null)
                    for (Exchange.Route route : routes)
                        custodianCombo.addSafeItem(route);
            }
            this.instrumentNameLabel.setText(instrument == null ? "" : instrument.getName());
            // The old lookup's listener is detached first so a late change on it cannot toggle
            // Borrow for a stale instrument or lender.
            if (requestInstrumentExchangeLookup != null) {
                requestInstrumentExchangeLookup.removeLookupChangeListener(lookupChangeListener);
                requestInstrumentExchangeLookup = null;
            }
            // A lookup exists only when both instrument and lender are chosen; Borrow stays
            // disabled until it yields an InstrumentExchange.
            if (instrument != null && exchange != null) {
                requestInstrumentExchangeLookup = new SwingInstrumentExchangeLookup(instrument, exchange);
                requestInstrumentExchangeLookup.addLookupChangeListener(lookupChangeListener);
            }
            checkRequestLoanEnabled();
        }
        if (oldInstrument != instrument)
            updatePositionsFilter();
    }

    /**
     * Narrows the positions model to exactly the view's account and the current instrument. With
     * no instrument every instrument is rejected, so the model reports no trade rows. The filter
     * is expected to hold subfilters named "account" and "instrument" of these types; the casts
     * fail otherwise.
     */
    private void updatePositionsFilter() {
        FilterAccount accountFilter = (FilterAccount)positionsFilter.getSubFilter("account");
        FilterInstrument instrumentFilter = (FilterInstrument)positionsFilter.getSubFilter("instrument");

        accountFilter.rejectAllAccounts();
        accountFilter.acceptAccount(getAccount());
        instrumentFilter.rejectAllInstruments();
        if (instrument != null)
            instrumentFilter.acceptInstrument(instrument);

        rangePositionsModel.setFilter(positionsFilter);
        updatePositions();
    }

    /**
     * Rebuilds the country table shown under the instrument name by merging two sources keyed by
     * country: loan sizes from the loan manager and net trade sizes from the positions model.
     */
    private void updatePositions() {
        Instrument instrument = instrumentPicker.getInstrument();

        positionsPanel.removeAll();
        // Only loans from the start of today onwards are counted
        Calendar calendar = Calendar.getInstance();
        // Truncates the calendar to the day so that after marks today's first instant in the
        // default time zone.
        HistoryPeriod.clearCalendarFieldsBelow(calendar, Calendar.DATE);
        Date after = calendar.getTime();

        if (instrument != null) {
            // Per-country pair; a country found in only one source keeps zero for the other value.
            class LoanAndTradePosition {
                public BigDecimal tradePosition = BigDecimal.ZERO;
                public long loanPosition;
            }
            Map<String, LoanAndTradePosition> positionMap = new HashMap<String, LoanAndTradePosition>();
            // Loan sizes for this account and instrument dated after today's start, one entry per
            // country key.
            Map<String, Long> loanPositions = getEnvironment().getLoanManager().getLoanSizes(getAccount(), instrument, after);
            for (Map.Entry<String, Long> loanPosition : loanPositions.entrySet()) {
                LoanAndTradePosition loanAndTradePosition = new LoanAndTradePosition();
                loanAndTradePosition.loanPosition += loanPosition.getValue();
                positionMap.put(loanPosition.getKey(), loanAndTradePosition);
            }
            // Countries that only traded get a new entry with zero loans. Example: loans {A=1000}
            // and a PosEntry for A with netSize 250 plus one for B with -50 give rows A 250 1000
            // and B -50 0.
            for (PosEntry posEntry : rangePositionsModel.getPosEntries()) {
                String country = posEntry.getCountry();
                LoanAndTradePosition position = positionMap.get(country);
                if (position == null) {
                    position = new LoanAndTradePosition();
                    positionMap.put(country, position);
                }
                position.tradePosition = posEntry.netSize;
            }
            // The header row is added just before the first data row, so an empty map leaves the
            // panel blank; rows follow HashMap order, which is unspecified.
            boolean first = true;
            GBCHelper gbc = new GBCHelper().xy(0, 0).east().fillNone().insets(2, 2, 2, 8);
            for (Map.Entry<String, LoanAndTradePosition> positionEntry : positionMap.entrySet()) {
                if (first) {
                    positionsPanel.add(new JLabel("Country"), gbc);
                    positionsPanel.add(new JLabel("Today's position"), gbc.addX(1));
                    positionsPanel.add(new JLabel("Today's loans"), gbc.addX(1));
                    first = false;
                }
                String country = positionEntry.getKey();
                LoanAndTradePosition position = positionEntry.getValue();
                JLabel countryLabel = new JLabel(country);
                // Component names combine a fixed prefix with the country key, one set per row.
                countryLabel.setName("country_" + country);
                JLabel tradePositionLabel = new JLabel(Util.formatSize(position.tradePosition));
                tradePositionLabel.setName("tradePosition_" + country);
                JLabel loanPositionLabel = new JLabel(Util.formatSize(position.loanPosition));
                loanPositionLabel.setName("loanPosition_" + country);

                positionsPanel.add(countryLabel, gbc.x(0).addY(1));
                positionsPanel.add(tradePositionLabel, gbc.addX(1));
                positionsPanel.add(loanPositionLabel, gbc.addX(1));
            }
        }

        // The panel's children changed after layout, so revalidate and repaint are needed for the
        // new rows to appear.
        positionsPanel.revalidate();
        positionsPanel.repaint();
    }

    /**
     * Sets the Borrow size, the same value loadSettings restores and saveSettings stores.
     */
    public void setRequestSize(int size) { this.c_size.setValue(size); }

    @Override
    public GeneralTable getStyledTable() {
        return loansTable;
    }

    /**
     * Attribute keys for saved settings; loadSettings reads back only the size.
     */
    private static final String REQUEST_SIZE_ATTR = "requestSize";
    private static final String REQUEST_INSTRUMENT_ID_ATTR = "requestInstrumentID";

    /**
     * Changes only the width of each size bound; -1 leaves that bound untouched, and heights keep
     * their current values.
     */
    private static void setMPM(JComponent c, int min, int pref, int max) {
        if (min > -1) { Dimension d = c.getMinimumSize(); d.width = min; c.setMinimumSize(d); }
        if (pref > -1) { Dimension d = c.getPreferredSize(); d.width = pref; c.setPreferredSize(d); }
        if (max > -1) { Dimension d = c.getMaximumSize(); d.width = max; c.setMaximumSize(d); }
    }

    /**
     * Wraps comp in a FocusLabelGroup captioned lab and appends it to cp with a 3-pixel strut.
     * Styling runs only when the component had no parent, so re-adding it elsewhere does not
     * attach a second select-all focus listener.
     */
    private static FocusLabelGroup addCp(Container cp, final JComponent comp, String lab, int minW, int prefW) {
        Container oldparent = comp.getParent();
        if (oldparent != null) oldparent.remove(comp);
        FocusLabelGroup gr = new FocusLabelGroup(lab, comp);
        gr.setOpaque(false);
        setMPM(gr, minW, prefW, prefW);
        cp.add(gr);
        cp.add(Box.createHorizontalStrut(3));
        if (oldparent == null) {
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
            // Spinners get bold text that is fully selected on focus; an OrderAccountCombo only
            // gets the bold text.
            if (comp instanceof JSpinner || comp instanceof OrderAccountCombo) {
                final JTextField tf = gr.getJTextField();
                if (tf != null) {
                    tf.setFont(tf.getFont().deriveFont(Font.BOLD));
                    if (!(comp instanceof OrderAccountCombo))
                        tf.addFocusListener(new FocusAdapter() {
                            @Override
                            public void focusGained(FocusEvent e) {
                                tf.selectAll();
                            }
                        });
                }
            }
        }
        return gr;
    }


    /**
     * Loans table whose only tooltip is an order info text on the status column.
     */
    public static class LoansTable extends GeneralTable {
        /**
         * Tooltip cache keyed on the order object and its number of states.
         */
        private Order tt_lastorder;
        private int tt_laststatelength;
        private String tt_last;

        public LoansTable(LoansModel model) {
            super(model);
        }

        @Override
        public String getToolTipText(MouseEvent e) {
            int rowViewIx = rowAtPoint(e.getPoint());
            // The column is converted to a model index so the IX_STATUS match still holds after
            // columns are dragged; the row is converted just before the model lookup.
            int col = convertColumnIndexToModel(columnAtPoint(e.getPoint()));

            if (col == LoansModel.IX_STATUS &&
                    rowViewIx != -1) {
                Order o = ((LoansModel)getModel()).getOrderAt(convertRowIndexToModel(rowViewIx));
                if (o == null)
                    return null;
                OrderState[] orderStates = o.getStates();
                // Rebuild the cached tooltip only when the order or its state history changed
                if (o != tt_lastorder || orderStates.length != tt_laststatelength) {
                    tt_lastorder = o;
                    tt_laststatelength = orderStates.length;
                    // These delays go to the shared ToolTipManager and so apply to every component
                    // in the application, not just this table.
                    ToolTipManager.sharedInstance().setReshowDelay(1);
                    ToolTipManager.sharedInstance().setInitialDelay(400);
                    tt_last = o.getOrderInfoText(true, true);
                }
                return tt_last;
            }
            return null;
        }
    }

    /**
     * Returns null without sending when an account or resolved lookup is missing, and also when
     * the loan manager returns null. The start date is the exchange's calendar, or UTC, moved by
     * FOLLOWING_FOLLOWING_WEEKDAY; no end date is passed.
     */
    public LoanRequest sendLoanRequest() {
        if (!shouldEnableRequestLoan())
            return null;

        int size = c_size.getSizeAsInt();
        // Non-null here because shouldEnableRequestLoan just checked both the lookup and its
        // result.
        InstrumentExchange instrumentExchange = requestInstrumentExchangeLookup.getInstrumentExchange();
        String comment = getComment(loanCommentField);
        Exchange.Route custodian = custodianCombo.getSelectedItem();
        Calendar cal = instrumentExchange.getExchange().getCalendarCloneOrUTC();
        OrderDateSpinner.transformDate(cal,
                OrderDateSpinner.DateTransformType.FOLLOWING_FOLLOWING_WEEKDAY);
        Date loanStartDate = cal.getTime();
        LoanRequest loanRequest = getEnvironment().getLoanManager().requestLoan(instrumentExchange,
                getAccount(), size, loanStartDate, null, custodian, comment, VIEW_DESCRIPTION.getID());
        // The comment is cleared only on success, so a failed request keeps the typed text.
        if (loanRequest != null)
            loanCommentField.setText("");
        return loanRequest;
    }

    /**
     * Sends nothing unless a returnable loan is selected and the spinner size lies between 1 and
     * its unreturned size. The comment is cleared and buttons rechecked only when requestReturn
     * returns true.
     */
    public void sendReturnRequest() {
        if (!shouldEnableRequestReturn())
            return;
        int selectedViewIx = loansTable.getSelectedRow();
        if (selectedViewIx >= 0) {
            LoanRequest loanRequest = model.getLoanRequestAt(loansTable.convertRowIndexToModel(selectedViewIx));
            String comment = getComment(returnCommentField);
            // The editor's date is passed through OrderDateSpinner.getDateStart with the lender
            // exchange before being sent.
            Date returnDate = OrderDateSpinner.getDateStart(returnDateSpinner.getDate(), loanRequest.lender);
            if (getEnvironment().getLoanManager().requestReturn(loanRequest, returnDate,
                    returnSizeSpinner.getSizeAsInt(), comment, LoansView.getViewDescription().getID())) {
                returnCommentField.setText("");
                checkActiveLoanRequest();
            }
        }
    }

    /**
     * Blank text becomes null, otherwise the trimmed text; e.g. "  " gives null and " abc " gives
     * "abc".
     */
    private static String getComment(JTextField commentField) {
        String comment = commentField.getText();
        comment = comment.trim();
        if (comment.length() == 0)
            comment = null;
        return comment;
    }

    /**
     * Accepts the selected loan; with no selection nothing is sent. Confirm Borrow is enabled only
     * for acceptable loan states, but this method does not check that itself.
     */
    private void sendLoanAccept() {
        int selectedViewIx = loansTable.getSelectedRow();
        if (selectedViewIx >= 0) {
            LoanRequest loanRequest = model.getLoanRequestAt(loansTable.convertRowIndexToModel(selectedViewIx));
            getEnvironment().getLoanManager().acceptLoan(loanRequest, VIEW_DESCRIPTION.getID());
        }
    }

    /**
     * Confirms only the first return request whose state is acceptable, then stops; null
     * returnRequests or no acceptable entry sends nothing.
     */
    private void sendReturnAccept() {
        int selectedViewIx = loansTable.getSelectedRow();
        if (selectedViewIx >= 0) {
            LoanRequest loanRequest = model.getLoanRequestAt(loansTable.convertRowIndexToModel(selectedViewIx));
            if (loanRequest.returnRequests == null)
                return;
            for (ReturnRequest returnRequest : loanRequest.returnRequests) {
                if (!returnRequest.getState().isAcceptable())
                    continue;
                getEnvironment().getLoanManager().acceptReturn(loanRequest, returnRequest,
                        LoansView.getViewDescription().getID());
                return;
            }
        }
    }

    /**
     * Caps the preferred height at 400 pixels and keeps the width, e.g. 650 becomes 400 while 300
     * is left as is.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (d.height > 400)
	        d.height = 400;
        return d;
    }

    /**
     * Sets Borrow directly; the next checkRequestLoanEnabled call recomputes it and may undo this.
     */
    public void setRequestLoanEnabled(boolean isEnabled) {
        requestLoanAction.setEnabled(isEnabled);
    }

    /**
     * Reused on every update: updatePositionsFilter resets and refills its subfilters before
     * handing it to the model.
     */
    private final PositionsFilter positionsFilter = new PositionsFilter();
    private final PositionsModel rangePositionsModel;
    private final JPanel positionsPanel;
    private final JLabel instrumentNameLabel;
    /**
     * Lookup for the current instrument and lender, null when either is missing;
     * lookupChangeListener is attached while it exists.
     */
    private SwingInstrumentExchangeLookup requestInstrumentExchangeLookup;

    /**
     * After a successful Borrow, selects the new request's row if the model already holds it; -1
     * means it is not there yet and nothing is selected.
     */
    private final Action requestLoanAction = new AbstractAction("Borrow") {
        public void actionPerformed(ActionEvent e) {
            LoanRequest loanRequest = sendLoanRequest();
            if (loanRequest != null) {
                int loanRequestIx = model.getLoanRequestIx(loanRequest);
                if (loanRequestIx == -1)
                    return;
                loansTable.setRowSelectionInterval(loanRequestIx, loanRequestIx);
            }
        }
    };
    private final Action acceptLoanAction = new AbstractAction("Confirm Borrow") {
        public void actionPerformed(ActionEvent e) {
            sendLoanAccept();
        }
    };
    private final Action requestReturnAction = new AbstractAction("Return") {
        public void actionPerformed(ActionEvent e) {
            sendReturnRequest();
        }
    };
    private final Action acceptReturnAction = new AbstractAction("Confirm Return") {
        public void actionPerformed(ActionEvent e) {
            sendReturnAccept();
        }
    };

    /**
     * Any change in the positions model redraws the country panel.
     */
    private TableModelListener positionsModelListener = new TableModelListener() {
        public void tableChanged(TableModelEvent e) {
            updatePositions();
        }
    };

    /**
     * A lookup that resolves or changes re-evaluates Borrow.
     */
    private Lookup.ChangeListener lookupChangeListener = new Lookup.ChangeListener() {
        public void lookupChanged(Lookup lookup) {
            checkRequestLoanEnabled();
        }
    };

    /**
     * Creates a timer only if none is running. Each tick calls model.refreshOffers, and the first
     * false result stops the timer and clears the field, so the next loan update starts a fresh
     * one.
     */
    private void checkRefresh() {
        if (expireRefresher == null) {
            // Refresh offers every second until none are left to refresh
            expireRefresher = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (!model.refreshOffers() && expireRefresher != null) {
                        expireRefresher.stop();
                        expireRefresher = null;
                    }
                }
            });
            expireRefresher.start();
        }
    }

    /**
     * With no selection, or a null request at that row, all three selection actions end disabled
     * and the return inputs are left as they were.
     */
    private void checkActiveLoanRequest() {
        boolean enableLoanAccept = false;
        boolean enableReturn = false;
        boolean enableReturnAccept = false;

        int selectedViewIx = loansTable.getSelectedRow();
        LoanRequest loanRequest = selectedViewIx < 0 ? null :
                model.getLoanRequestAt(loansTable.convertRowIndexToModel(selectedViewIx));
        if (loanRequest != null) {
            enableLoanAccept = loanRequest.getState().isAcceptable();
            enableReturn = loanRequest.isReturnable();
            enableReturnAccept = loanRequest.isReturnOffered();

            // Year and day of year are read from the lender's calendar, or UTC, so the "same day"
            // test follows that calendar's time zone.
            Exchange exchange = loanRequest.lender;
            Calendar cal = exchange.getCalendarCloneOrUTC();
            cal.setTime(loanRequest.requestDate);
            int loanRequestYear = cal.get(Calendar.YEAR);
            int loanRequestDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            // The calendar is reused and set to now, so the transform below counts weekdays from
            // today, not from the request date: three steps for a loan requested today, two for an
            // earlier one.
            cal.setTimeInMillis(System.currentTimeMillis());
            int nowYear = cal.get(Calendar.YEAR);
            int nowDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            // A loan requested today gets its default return date one weekday later
            boolean sameDate = (loanRequestYear == nowYear && loanRequestDayOfYear == nowDayOfYear);
            OrderDateSpinner.DateTransformType transform = sameDate ?
                    OrderDateSpinner.DateTransformType.FOLLOWING_FOLLOWING_FOLLOWING_WEEKDAY :
                    OrderDateSpinner.DateTransformType.FOLLOWING_FOLLOWING_WEEKDAY;
            Date returnDate = OrderDateSpinner.transformDate(cal, transform);
            returnDateSpinner.setDate(returnDate);
            // Return size defaults to the whole unreturned amount.
            returnSizeSpinner.setValue(loanRequest.getUnreturnedSize());
        }

        // These setEnabled calls come after the spinner updates above, so they decide the final
        // state of the actions and return fields.
        acceptLoanAction.setEnabled(enableLoanAccept);
        returnSizeSpinner.setEnabled(enableReturn);
        returnCommentField.setEnabled(enableReturn);
        requestReturnAction.setEnabled(enableReturn);
        acceptReturnAction.setEnabled(enableReturnAccept);
    }

    /**
     * True only for a returnable selected loan with spinner size in 1..unreturned; e.g. with 500
     * unreturned, 1 and 500 pass while 0 and 501 fail.
     */
    private boolean shouldEnableRequestReturn() {
        int selectedViewIx = loansTable.getSelectedRow();
        if (selectedViewIx < 0)
            return false;

        LoanRequest loanRequest = model.getLoanRequestAt(loansTable.convertRowIndexToModel(selectedViewIx));
        if (loanRequest == null)
            return false;

        if (!loanRequest.isReturnable())
            return false;

        int spinnerSize = returnSizeSpinner.getSizeAsInt();
        if (spinnerSize <= loanRequest.getUnreturnedSize() && spinnerSize >= 1)
            return true;

        return false;
    }

    /**
     * Borrow needs an account, a lookup and a resolved instrument exchange; the size is not
     * checked here.
     */
    private boolean shouldEnableRequestLoan() {
        return getAccount() != null &&
                requestInstrumentExchangeLookup != null &&
                requestInstrumentExchangeLookup.getInstrumentExchange() != null;
    }

    private void checkRequestLoanEnabled() {
        requestLoanAction.setEnabled(shouldEnableRequestLoan());
    }

    /**
     * A new account reloads all loan requests, re-checks Borrow and re-filters positions to that
     * account.
     */
    public void accountChanged(Account account) {
        handleLoanRequestUpdate(null);
        checkRequestLoanEnabled();
        updatePositionsFilter();
    }

    /**
     * Last lender resolved from the lender combo, compared by identity in
     * updateInstrumentExchange.
     */
    private Exchange exchange;
    /**
     * Every loan-manager update, whether for one request or all of them, goes through
     * handleLoanRequestUpdate.
     */
    private LoanManager.Listener loanRequestListener = new LoanManager.Listener() {
        public void loanUpdated(LoanRequest updatedLoanRequest) {
            handleLoanRequestUpdate(updatedLoanRequest);
        }
    };

    /**
     * Restores only the Borrow size; a missing attribute gives 0 and a negative value is flipped,
     * e.g. -200 becomes 200.
     */
    public void loadSettings(UElement viewEl) {
        super.loadSettings(viewEl);

        if (viewEl != null) {
            int size = viewEl.getIntegerAttribute(REQUEST_SIZE_ATTR, 0);
            if (size < 0) size = -size;
            c_size.setValue(size);
        }
    }

    /**
     * Writes the Borrow size, and the instrument ID when one is picked.
     */
    public UElement saveSettings(UElement parentEl) {
        UElement viewEl = super.saveSettings(parentEl);

        if (viewEl != null) {
            int size = c_size.getSizeAsInt();
            viewEl.setAttribute(REQUEST_SIZE_ATTR, size);

            Instrument instrument = instrumentPicker.getInstrument();
            if (instrument != null)
                viewEl.setAttribute(REQUEST_INSTRUMENT_ID_ATTR, instrument.getID());
        }
        return viewEl;
    }

    /**
     * Shared by getViewDescription, the constructor and each manager call, whose view ID tags
     * every loan, accept and return request sent from here.
     */
    private static final XTPView.Description<LoansView> VIEW_DESCRIPTION = new XTPView.Description<LoansView>(
            "loans", "LoansView.viewName", LoansView.class,
            EnumSet.of(XTPView.Description.Flag.HAS_ACCOUNT, XTPView.Description.Flag.OEPROHIBIT,
                    XTPView.Description.Flag.REQUIRES_ACCOUNT, XTPView.Description.Flag.REQUIRES_EXPLICIT_ENABLE), null,
            "loans");
}
