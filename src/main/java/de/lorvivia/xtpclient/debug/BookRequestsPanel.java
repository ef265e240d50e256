/*
 * Debug table of the order manager's book requests followed by its cached book nodes, one row
 * each. The table stays empty until Refresh is pressed. Each refresh clears all rows, then reads
 * both lists while holding the monitor of the BookRequestManager class, so the two lists are read
 * in one locked section. The ten columns must stay in the same order as the values in both row
 * arrays.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.xtpclient.BookNode;
import de.lorvivia.xtpclient.BookRequestManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.filter.CompositeFilter;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.OrderFilterer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

/**
 * Book requests panel.
 */
public class BookRequestsPanel extends JPanel
{
    private static final Logger logger = Logger.getLogger(BookRequestsPanel.class.getName());

    public BookRequestsPanel(final XTPEnvironment environment) {
        setLayout(new BorderLayout());
        
        final GeneralTable table = new GeneralTable();
        table.setAutoResizeMode(GeneralTable.AUTO_RESIZE_OFF);
        // The cast assumes the table's default model is a DefaultTableModel. Setting the column
        // count to 0 removes any existing columns before the ten below are added.
        final DefaultTableModel model = (DefaultTableModel)table.getModel();
        model.setColumnCount(0);
        model.addColumn("ID");
        model.addColumn("Range");
        model.addColumn("Account");
        model.addColumn("Exchange");
        model.addColumn("User");
        model.addColumn("Instrument");
        model.addColumn("OrderID");
        model.addColumn("OrderState");
        model.addColumn("Expected");
        model.addColumn("Received");
        add(new GeneralTableScrollPane(table), BorderLayout.CENTER);
        
        Action refreshAction = new AbstractAction("Refresh") {
            public void actionPerformed(ActionEvent e) {
                // Rows are removed first, so each refresh replaces the table contents instead of
                // appending to them.
                model.setRowCount(0);
                // Locks the Class object. Other code is excluded only if it synchronizes on the
                // same object.
                synchronized (BookRequestManager.class) {
                    List<BookRequestManager.Request> requests = environment.getOrderManager().getBookRequestManager().debugGetRequests();
                    for (BookRequestManager.Request request : requests) {
                        OrderFilterer filter = request.getFilter();
                        Filter f_account = null;
                        Filter f_exchange = null;
                        Filter f_user = null;
                        Filter f_instrument = null;
                        Filter f_orderID = null;
                        Filter f_orderState = null;
                        // Only composite filters are split into named sub-filters. Any other
                        // filter, or null, leaves all six criteria cells null, so the row shows
                        // just the label and range.
                        if (filter instanceof CompositeFilter) {
                            CompositeFilter<?> cFilter = ((CompositeFilter<?>)filter);
                            f_account = cFilter.getSubFilter("account");
                            f_exchange = cFilter.getSubFilter("exchange");
                            f_user = cFilter.getSubFilter("user");
                            f_instrument = cFilter.getSubFilter("instrument");
                            f_orderID = cFilter.getSubFilter("orderid");
                            f_orderState = cFilter.getSubFilter("orderstate");
                            // Falls back to the "cd_orderstate" sub-filter when no "orderstate"
                            // sub-filter exists.
                            if (f_orderState == null)
                                f_orderState = cFilter.getSubFilter("cd_orderstate");
                        }
                        // Request rows put a constant 1.0 in Expected and the request's progress
                        // in Received.
                        model.addRow(new Object[]{
                            "Request", request.getRange().getText(),
                            f_account, f_exchange, f_user, f_instrument, f_orderID, f_orderState,
                            new Double(1.0), new Double(request.getProgress())
                        });
                    }
                    List<BookNode> cache = environment.getOrderManager().getBookRequestManager().debugGetCache();
                    for (BookNode node : cache) {
                        // Cache rows read the node's criteria array by the manager's index
                        // constants, in column order. Expected and Received hold integer counts
                        // here, so those columns mix Double and Integer values.
                        model.addRow(new Object[]{
                            node.requestID, node.range.getText(),
                            node.criteria[BookRequestManager.IX_ACCOUNT], node.criteria[BookRequestManager.IX_EXCHANGE], node.criteria[BookRequestManager.IX_USER], node.criteria[BookRequestManager.IX_INSTRUMENT], node.criteria[BookRequestManager.IX_ORDERID], node.criteria[BookRequestManager.IX_ORDERSTATE],
                            new Integer(node.resultsExpected), new Integer(node.resultsReceived)
                        });
                        // Each cached node is also written to the log at info level on every
                        // refresh.
                        logger.info(node.toString());
                    }
                }
            }
        };
        add(new JButton(refreshAction), BorderLayout.SOUTH);
    }
}
