/*
 * Swing view for working one order by hand on the order-management side: it shows the order's
 * details and executions, lets the user add or offset executions and set accept, cancel or reject
 * states, and answers incoming cancel or change requests. Each change goes through the
 * environment's OrderManager. The view registers itself as an order change listener while an order
 * is set, and each change notification for that order rebuilds the display on the Swing event
 * thread through updateInfo. A quote sheet and an order book, both limited to the order's
 * instrument, fill the centre. activateExecTableButtons keeps every action button's enabled state
 * in step with the selection, the spinners and the order's state history.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.filter.FilterExchange;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.filter.OrderBookFilter;
import de.lorvivia.xtpclient.orderentry.OrderDualPriceSpinner;
import de.lorvivia.xtpclient.orderentry.OrderSizeSpinner;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.orders.OrderState;
import de.lorvivia.xtpclient.orders.OrderStateWithValues;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public final class OrderEditView extends XTPView
    implements OrderManager.OrderChangeListener {

    /**
     * Opens an edit view for order o in refwin's worksheet, using refwin's environment.
     */
    static void showOrderManager(XTPView refwin, Order o)
    {
        OrderEditView oiw = new OrderEditView(refwin.getEnvironment(), o);
        refwin.getWorksheet().addView(oiw);
    }
        
    private static final Logger L = Logger.getLogger(OrderEditView.class.getName());
    /**
     * Registers the view under the key "orderedit"; the flag set is passed unchanged to the base
     * view's description.
     */
    static Description<OrderEditView> VIEW_DESCRIPTION
        = new Description<OrderEditView>("orderedit", "OrderEditView.viewName", OrderEditView.class,
            EnumSet.of(Description.Flag.HAS_ACCOUNT,Description.Flag.REQUIRES_ACCOUNT,Description.Flag.REQUIRES_EXPLICIT_ENABLE)
    );

    /**
     * Reads executions straight from the current order on every call and keeps no copy, so
     * updateInfo must call fireTableDataChanged after each change for the table to show it.
     */
    private class OrderEditExecModel
        extends AbstractTableModel {

        private String[] cols = {"When","Size","Price"};

        @Override
        public int getColumnCount()
        {
            return cols.length;
        }
        
        @Override
        public String getColumnName(int ix)
        {
            return cols[ix];
        }
        
        @Override
        public int getRowCount()
        {
            // With no order set the table has zero rows, so getValueAt is never asked for a row
            // and never touches a null order.
            return (order != null) ? order.getExecs().length : 0;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The row index is the position in order.getExecs(), and cancelExec relies on the same
            // mapping for the selected row.
            OrderExec oe = order.getExecs()[rowIndex];
            switch(columnIndex) {
            // changedTime is in epoch milliseconds and is shown as a time of day only, in the
            // default locale's time format.
            case 0: return df_date.format(new Date(oe.getChangedTime()));
            case 1: return (long)oe.getSize();
            // Two decimals, using DecimalFormat's default half-even rounding; for example 12.3456
            // is shown as "12.35".
            case 2: return df_price.format(oe.getPrice());
            }
            // Reached only for a column index outside 0 to 2.
            return null;
        }
    }

    JLabel tp_info;
    JTable tab_exec;
    JButton bt_cancelexec;
    JButton bt_addexec;
    JButton bt_cancel;
    JButton bt_accept;
    JTextField tf_cancel;
    
    OrderSizeSpinner spin_size;
    OrderDualPriceSpinner spin_price;
    
    JPanel panel_modify;
    JButton bt_modify_accept;
    JButton bt_modify_reject;
    JLabel lab_modify;
    
    /**
     * qsv and obv are built once in the constructor, while qsm is replaced on each setOrder call.
     */
    QuoteSheetView qsv;
    QuoteSheetModel qsm;
    OrderBookView obv;
    
    
    private DecimalFormat df_price = new DecimalFormat("0.00");
    /**
     * Used only for the average execution price in the info header, which needs four decimals, for
     * example "20.1250".
     */
    private DecimalFormat df_pricelong = new DecimalFormat("0.0000");
    private DateFormat df_date = DateFormat.getTimeInstance();
    /**
     * Set only through setOrder. The action handlers read it directly, so they expect an order to
     * be set first.
     */
    private Order order;
    
    OrderEditExecModel oeem = new OrderEditExecModel();

    
    private void addStateToOrder(OrderState s)
    {
        environment.getOrderManager().hackAddState(order, s);
    }

    /**
     * Adds the execution, then reconciles the order's state with its open size. When open size
     * reaches zero or below and the order is active, a FILLED state is appended. When open size is
     * positive and the order is not active, an ACTIVE state is appended. For example, on a 100-lot
     * order an execution of 100 leaves open 0 and marks it filled, and a later offset of -100
     * makes open size 100 again and appends ACTIVE.
     */
    private void hackAddExec(Order order, OrderExec exec)
    {
        OrderManager orderManager = getEnvironment().getOrderManager();
    
        orderManager.hackAddExec(order, exec);
        if(order.getCurrentOpenSize()<=0) {
            if(order.isActive()) {
                // Set to filled.
                OrderState s = new OrderState(Order.FILLED_STATE,
                    Order.VIA_OMS_STATE_TEXT,
                    System.currentTimeMillis(),
                    Order.OMS_STATE_SRC,
                    null,
                    0);
                orderManager.hackAddState(order, s);
            }
        } else {
            if(!order.isActive()) {
                // Back to active.
                OrderState s = new OrderState(Order.ACTIVE_STATE,
                    Order.VIA_OMS_STATE_TEXT,
                    System.currentTimeMillis(),
                    Order.OMS_STATE_SRC,
                    null,
                    0);
                orderManager.hackAddState(order, s);
            }
        }        
    }
    
    /**
     * Builds an execution from the spinners, using the current time for both timestamps, currency
     * spot 1.0 and zero fees. It then resets both spinners and refreshes the buttons. bt_addexec
     * is enabled only while size and price are both above zero.
     */
    private void addExec()
    {
        OrderExec ne = new OrderExec(
            spin_size.getSizeAsInt(),
            spin_price.getDoubleValue(),
            null,
            System.currentTimeMillis(),
            1.0,
            0,
            System.currentTimeMillis(),
            null,
            false,
            false,
            null);
        
        hackAddExec(order, ne);
        spin_size.resetValue();
        spin_price.resetValue();
        
        activateExecTableButtons();
    }
    
    /**
     * Does not delete the selected execution. It appends an offsetting one with negated size and
     * fees at the same price and spot. For example, 50 at 10.00 with fees 2 yields -50 at 10.00
     * with fees -2, which lowers the executed size by 50. With no row selected nothing happens.
     */
    private void cancelExec()
    {
        int s = tab_exec.getSelectedRow();
        if(s>=0) {
            OrderExec exec = order.getExecs()[s];
            
            OrderExec ne = new OrderExec(
                -exec.getSize(),
                exec.getPrice(),
                null,
                System.currentTimeMillis(),
                exec.getCurrencySpot(),
                -exec.getFees(),
                System.currentTimeMillis(),
                null,
                false,
                false,
                null);
            
            hackAddExec(order, ne);
        }
    }
    
    /**
     * The cancel reason typed into tf_cancel becomes the state text through the shared string
     * pool. The field is cleared afterwards so the next cancel starts empty.
     */
    private void setCanceled()
    {
        OrderState s = OrderStateWithValues.create(
            Order.CANCELED_STATE,
            StringPools.poolOrderStateText(tf_cancel.getText()),
            System.currentTimeMillis(),
            Order.OMS_STATE_SRC,
            null,
            0,
            false);
        addStateToOrder(s);
        
        tf_cancel.setText("");
    }
    
    /**
     * Bound to the Accept button in the execution controls; it appends ACTIVE without checking the
     * current state.
     */
    private void setActive()
    {
        OrderState s = new OrderState(
            Order.ACTIVE_STATE,
            Order.VIA_OMS_STATE_TEXT,
            System.currentTimeMillis(),
            Order.OMS_STATE_SRC,
            null,
            0);
        addStateToOrder(s);
    }

    /**
     * Index 0 of getStates() is taken as the latest state, as updateInfo also does. A pending
     * cancel request is answered with CANCELED, and any other latest state, such as a change
     * request, is answered with ACTIVE.
     */
    private void acceptChange()
    {
        OrderState s = new OrderState(
            Order.CANCEL_REQ_STATE == order.getStates()[0].state
                ? Order.CANCELED_STATE : Order.ACTIVE_STATE,
            Order.VIA_OMS_STATE_TEXT,
            System.currentTimeMillis(),
            Order.OMS_STATE_SRC,
            null,
            0);
        addStateToOrder(s);
    }
    
    /**
     * Appends REJECTED whatever kind of request is pending.
     */
    private void rejectChange()
    {
        OrderState s = new OrderState(
            Order.REJECTED_STATE,
            Order.VIA_OMS_STATE_TEXT,
            System.currentTimeMillis(),
            Order.OMS_STATE_SRC,
            null,
            0);
        addStateToOrder(s);
    }
    
    /**
     * Enablement rules: "Cancel execution" needs a selected row, and "Add execution" needs size
     * and price above zero. Cancel needs an active order, and Accept is allowed only while no
     * ACTIVE, CANCELED or FILLED state appears anywhere in the order's history. With no order both
     * state buttons are off.
     */
    private void activateExecTableButtons()
    {
        int s = tab_exec.getSelectedRow();
        if(s<0) {
            bt_cancelexec.setEnabled(false);
        } else {
            bt_cancelexec.setEnabled(true);
        }

        if((spin_size.getSizeAsInt()>0) &&(spin_price.getDoubleValue()>0)) {
            bt_addexec.setEnabled(true);
        } else {
            bt_addexec.setEnabled(false);
        }

        if (order != null) {
            bt_cancel.setEnabled(order.isActive());

            boolean canaccept = true;
            for(OrderState state : order.getStates())
                if(Order.ACTIVE_STATE == state.state || Order.CANCELED_STATE == state.state || Order.FILLED_STATE == state.state) {
                    canaccept = false;
                    break;
                }

            bt_accept.setEnabled(canaccept);
        } else {
            bt_cancel.setEnabled(false);
            bt_accept.setEnabled(false);
        }
    }

    /**
     * Layout puts executions and controls to the west, the info label to the north, the request
     * panel to the south, and the quote sheet over the order book in the centre. viewEl goes both
     * to the quote sheet and to loadSettings, which may pick the order from it.
     */
    public OrderEditView(XTPEnvironment environment, UElement viewEl)
    {
        super(environment,VIEW_DESCRIPTION);

        // Both embedded views are given this view through setViewForOEP.
        qsv = new QuoteSheetView(environment, viewEl);
        qsv.setViewForOEP(this);

        obv = new OrderBookView(environment, null);
        obv.setViewForOEP(this);
        obv.setControlPanelShown(false);

        tp_info = new JLabel();
        tp_info.setBorder(BorderFactory.createLoweredBevelBorder());

        JPanel panel_exec = new JPanel(new BorderLayout());

        tab_exec = new JTable(oeem);
        tab_exec.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tab_exec.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                activateExecTableButtons();
            }
        });
        
        JScrollPane sp_exec;
        panel_exec.add(sp_exec = new JScrollPane(tab_exec), BorderLayout.CENTER);
        panel_exec.add(new JLabel("Executions:", JLabel.CENTER), BorderLayout.NORTH);

        // The scroll pane gets its own handler so drops on the empty area below the rows are
        // accepted as well as drops on the rows.
        tab_exec.setTransferHandler(new OETransferHandler());
        sp_exec.setTransferHandler(new OETransferHandler());
        
        // gc1 and gc2 are shared and changed between adds, so the order of the add calls fixes the
        // grid. Row 0 holds the execution buttons, the size and price labels and the spinners, and
        // row 1 holds the state controls.
        JPanel panel_execctrl = new JPanel(new Lameout());
        GridBagConstraints gc1 = new GridBagConstraints();
        gc1.fill = GridBagConstraints.BOTH;
        gc1.insets = new Insets(1, 1, 1, 1);

        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.insets = new Insets(1, 1, 1, 1);
        gc2.weightx = 1;
        gc2.fill = GridBagConstraints.BOTH;
        
        bt_cancelexec = new JButton("Cancel execution");
        bt_cancelexec.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelExec();
            }
        });
        panel_execctrl.add(bt_cancelexec, gc1);
        
        bt_addexec = new JButton("Add execution:");
        bt_addexec.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                addExec();
            }
        });
        panel_execctrl.add(bt_addexec, gc1);

        panel_execctrl.add(new JLabel("Size:"), gc1);
        spin_size = new OrderSizeSpinner(getEnvironment(), null);
        spin_size.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                activateExecTableButtons();
            }
        });
        panel_execctrl.add(spin_size, gc2);
        
        panel_execctrl.add(new JLabel("Price:"), gc1);
        spin_price = new OrderDualPriceSpinner(getEnvironment());
        spin_price.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                activateExecTableButtons();
            }
        });
        panel_execctrl.add(spin_price, gc2);

        // Moves the following components to the second row.
        gc1.gridy = 1;
        gc2.gridy = 1;
        
        bt_accept = new JButton("Accept");
        bt_accept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setActive();
            }
        });
        panel_execctrl.add(bt_accept, gc2);
        
        bt_cancel = new JButton("Cancel:");
        bt_cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setCanceled();
            }
        });
        // Created here but added after the cancel button, so it sits to that button's right and
        // spans four columns.
        tf_cancel = new JTextField(30);
        panel_execctrl.add(bt_cancel, gc2);
        
        // RELATIVE places each following component just after the previous one in its row.
        gc1.gridx = GridBagConstraints.RELATIVE;
        gc2.gridx = GridBagConstraints.RELATIVE;
        gc2.gridwidth = 4;
        panel_execctrl.add(tf_cancel, gc2);
        
        panel_exec.add(panel_execctrl, BorderLayout.SOUTH);

        add(panel_exec, BorderLayout.WEST);
        add(tp_info, BorderLayout.NORTH);

        // Stays hidden except while updateInfo finds a pending cancel or change request as the
        // latest state.
        panel_modify = new JPanel(new Lameout());
        panel_modify.setBackground(new Color(255,128,128));
        panel_modify.setBorder(BorderFactory.createRaisedBevelBorder());
        
        GridBagConstraints gcm = new GridBagConstraints();
        gcm.insets = new Insets(1,1,1,1);
        gcm.anchor = GridBagConstraints.CENTER;
        // The two buttons stack in column 2, rows 0 and 1. The label then takes column 1 across
        // both rows and absorbs the extra width.
        gcm.gridx = 2;
        gcm.gridy = 0;
        gcm.fill = GridBagConstraints.BOTH;

        bt_modify_accept = new JButton("Accept");
        bt_modify_accept.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                acceptChange();
            }
        });
        bt_modify_reject = new JButton("Reject");
        bt_modify_reject.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                rejectChange();
            }
        });
        panel_modify.add(bt_modify_accept, gcm);
        gcm.gridy++;        
        panel_modify.add(bt_modify_reject, gcm);

        gcm.gridx = 1;
        gcm.gridy = 0;
        gcm.gridheight = 2;
        gcm.weightx = 1;
        lab_modify = new JLabel("", JLabel.CENTER);
        panel_modify.add(lab_modify, gcm);
        
        add(panel_modify, BorderLayout.SOUTH);

        JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, qsv, obv);
        jsp.setDividerLocation(200);
        add(jsp, BorderLayout.CENTER);
        
        // loadSettings may call setOrder. The button refresh comes after it so the initial enabled
        // state matches whatever order, if any, was loaded.
        loadSettings(viewEl);
        activateExecTableButtons();
    }

    /**
     * No settings element is passed, so nothing is loaded. setOrder then registers the listener
     * and fills the views.
     */
    public OrderEditView(XTPEnvironment environment, Order order)
    {
        this(environment,(UElement)null);
        setOrder(order);
    }

    /**
     * Rebuilds the HTML header from the order's summary, account, filled and open sizes, average
     * price and fees, then refreshes the table, the buttons and the request panel. Fees are
     * derived as avg × executed × 0.001; for example 100 at 20.00 gives 2000 × 0.001 = "2.00". An
     * order must be set.
     */
    private void updateInfo()
    {
        StringBuffer it = new StringBuffer("<html><table cellpadding=\"1\" cellspacing=\"0\">");

        it.append("<tr>");
        it.append("<td>Order:</td>");
        it.append("<td colspan=\"7\"><b>");
        it.append(order.getSummary());
        it.append("</b></td>");
        it.append("</tr><tr>");
        it.append("<td>Account:</td>");
        it.append("<td colspan=\"7\"><b>");
        it.append(order.getAccount());
        it.append("</b></td>");
        it.append("</tr><tr>");
        it.append("<td>Filled:</td>");
        it.append("<td><b>");
        it.append(order.getExecutedSize());
        it.append("</b></td><td>Open:</td>");
        it.append("<td><b>");
        it.append(order.getCurrentOpenSize());
        it.append("</td><td>Avg:</td>");
        it.append("<td><b>");
        it.append(df_pricelong.format(order.getExecAveragePrice()));
        it.append("</b></td>");
        it.append("<td>Fees:</td>");
        it.append("<td><b>");
        it.append(df_price.format(order.getExecAveragePrice()*order.getExecutedSize()*0.001));
        it.append("</b></td>");

        it.append("</tr><tr>");
        it.append("<td>State:</td>");
        it.append("<td colspan=\"7\"><b>");
        // Index 0 is treated as the most recent state.
        OrderState lastState = order.getStates()[0];
        if(lastState.statetxt!=null) {
            it.append(lastState.state+" ("+lastState.statetxt+")");
        } else {
            it.append(lastState.state);
        }
        it.append("</b></td>");
        it.append("</tr>");
        
        it.append("</table></html>");
        
        tp_info.setText(it.toString());
        
        oeem.fireTableDataChanged();
        
        activateExecTableButtons();
        
        // For a change request the order's current size and limit are shown as the requested
        // values.
        if(Order.CANCEL_REQ_STATE == lastState.state) {
            lab_modify.setText("<HTML>Incoming request to <B>cancel</B> this order");
            panel_modify.setVisible(true);
        } else if(Order.CHANGE_REQ_STATE == lastState.state) {
            lab_modify.setText("<HTML>Incoming request to <B>change</B> this order to "
                +"Size <B>"+order.getCurrentSize()+"</B> and "
                +"Price <B>"+df_price.format(order.getCurrentLimit())+"</B>");
            panel_modify.setVisible(true);
        } else {
            panel_modify.setVisible(false);
        }
    }

    /**
     * Does nothing if the same reference is passed again. The listener is added only on a
     * null-to-order transition and removed only on an order-to-null transition, so switching
     * between two orders keeps one registration. Setting null resets the title and detaches, but
     * leaves the quote sheet, order book and header as they were.
     */
    public void setOrder(Order order)
    {
        Order oldOrder = this.order;
        if(order!=oldOrder) {
            this.order = order;
            if(order==null) {
                setTitle(VIEW_DESCRIPTION.getName());
                environment.getOrderManager().removeOrderChangeListener(this);
            } else {
                if(oldOrder==null) {
                    environment.getOrderManager().addOrderChangeListener(this);
                }
                setTitle(VIEW_DESCRIPTION.getName()+": "+order.getID().toString());
            }

            if(order!=null) {
                // Builds a fresh one-group quote sheet for the order's instrument and places it at
                // cell 0,0.
                qsm = new QuoteSheetModel(environment);
                qsm.setValueAt(
                    new QuoteSheetModel.TickerGroup(
                        new TickerEntryLookup(order.getInstrumentID(), null),
                        -1,
                        0,
                        9,
                        false,
                        Collections.emptySet()),
                    0,
                    0);
                qsv.setQuoteSheet(qsm);
                
                // Starts the order book filter by rejecting every instrument and then admits only
                // this order's one. It also excludes the exchange found under "OMS".
                OrderBookFilter isinfilter = new OrderBookFilter();
                FilterInstrument filterInstrument = (FilterInstrument) isinfilter.getSubFilter("instrument");
                filterInstrument.rejectAllInstruments();
                filterInstrument.acceptInstrumentID(order.getInstrumentID());
                FilterExchange filterExchange = (FilterExchange) isinfilter.getSubFilter("exchange");
                filterExchange.rejectExchange(Exchange.findExchange("OMS"));
                obv.setFilter(isinfilter);
                
                updateInfo();
            }
            revalidate();
        }
    }
    
    /**
     * Caps the preferred height at 400 pixels and leaves the width as computed.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        if(d.height>400)
            d.height = 400;
        return d;
    }

    /**
     * Detaching through setOrder(null) also removes the order change listener.
     */
    @Override
    public void cleanup()
    {
        setOrder(null);
    }

    /**
     * If the element carries an integer orderID, the order found for it is set. A failed lookup
     * passes null, which has no effect when no order was set.
     */
    @Override
    public void loadSettings(UElement viewEl)
    {
        super.loadSettings(viewEl);
        if(viewEl!=null) {
            Integer orderID = viewEl.getIntegerAttribute("orderID");
            if(orderID!=null)
                setOrder(environment.getOrderManager().findOrderByID(orderID));
        }
    }
    
    @Override
    public UElement saveSettings(UElement parentEl)
    {
        return null;
    }

    /**
     * Ignores changes to other orders by reference comparison. The refresh is posted with
     * invokeLater because updateInfo touches Swing components.
     */
    @Override
    public void orderBookChanged(Order o, boolean mayTriggerEvent)
    {
        if(o!=order)
            return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                updateInfo();
            }
        });
    }


    public static Description<OrderEditView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }


    /**
     * Accepts drops carrying the trade-list flavour onto the executions table.
     */
    class OETransferHandler extends TransferHandler {

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors)
        {
            for(DataFlavor f : transferFlavors) {
                if(f.equals(OrderListTransferable.TRADE_LIST_FLAVOR))
                    return true;
            }
            return false;
        }

        /**
         * Each dropped trade's execution goes through hackAddExec, so the state reconciliation
         * runs once per trade. Any exception, including a failed cast or an unsupported flavour,
         * is logged as a warning. The method returns false in every case.
         */
        @SuppressWarnings("unchecked")
        @Override
        public boolean importData(JComponent comp, Transferable transfer)
        {
            try {
                Collection<TradesModel.Trade> trades
                    = (Collection<TradesModel.Trade>)transfer.getTransferData(OrderListTransferable.TRADE_LIST_FLAVOR);
                for(TradesModel.Trade t : trades) {
                    hackAddExec(order, t.e);
                }
                activateExecTableButtons();
            } catch (Exception ufe) {
                L.log(Level.WARNING, "Importing", ufe);
            }
            return false;
        }
    }

    /**
     * After the base handling, both embedded views are switched to the new account.
     */
    @Override
    public void accountChanged(Account account)
    {
        super.accountChanged(account);
        obv.setAccount(account);
        qsv.setAccount(account);
    }

}
