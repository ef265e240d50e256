/*
 * Shows the bulk cancel grid: a scrolled body table of order counts, an account row header beside
 * it and exchange checkboxes in the column header, all backed by one BulkCancelModel. A mouse
 * release on a body cell, a header column or a row header row calls the matching toggle on the
 * model. The model then fires the events that repaint the tables and relabel the button. The
 * button asks for confirmation and passes the selected entries to the open order info manager for
 * cancellation.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.TriStateBox;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.UElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public final class BulkCancelView extends XTPView {
    /**
     * Static descriptor, passed to the superclass and returned by getViewDescription.
     */
    private static final Description<BulkCancelView> VIEW_DESCRIPTION = new Description<BulkCancelView>("bulkcancel", "BulkCancelView.viewName", BulkCancelView.class, EnumSet.of(Description.Flag.REQUIRES_EXPLICIT_ENABLE));

    public static Description<BulkCancelView> getViewDescription() {
        return VIEW_DESCRIPTION;
    }

    /**
     * Model
     */
    private BulkCancelModel model;

    /**
     * The tables of the view.
     */
    private GeneralTable dataTable;
    private GeneralTable rowHeaderTable;

    /**
     * The order cancel bulk button
     */
    private JButton cancelOrdersButton;

    /**
     * One TriStateBox is reused for every non-null value, and its state is read from the model
     * according to where the cell sits. Null values, which are the body's zero-count cells, fall
     * back to the plain renderer.
     */
    public class CheckBoxCellRenderer extends GeneralTableCellRenderer {
        private TriStateBox box = new TriStateBox();

        public CheckBoxCellRenderer() {
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            if (value != null) {
                box.setText(String.valueOf(value));
                // JTableHeader renders its cells with row -1, so this branch serves the exchange
                // header.
                if (row==-1) {                                          // header
                    box.setTriState(model.getExchangeTriState(column));
                } else if (value instanceof Account) {                  // row header
                    box.setTriState(model.getAccountTriState(row));
                } else {                                                // normal body
                    // Only body cells go through configureComponent before their state is set.
                    configureComponent(box, table, isSelected, hasFocus, row, column);
                    box.setTriState(model.getOrderCountTriState(row, column));
                }
                return box;
            } else {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }

        }
    }

    /**
     * Uses the checkbox renderer for every cell, whatever the column class.
     */
    private class OpenOrderTable extends GeneralTable {

        private TableCellRenderer cellRenderer;

        public OpenOrderTable(GeneralTableModel tableModel) {
            super(tableModel);
            cellRenderer = new CheckBoxCellRenderer();
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            return cellRenderer;
        }
    }

    /**
     * Creates a new instance.
     */
    public BulkCancelView(XTPEnvironment environment, UElement viewEl) {
        super(environment, VIEW_DESCRIPTION);
        model = new BulkCancelModel(environment);
        initComponents();

        // Registered after initComponents, so the button exists before any refresh, and after the
        // table models, so those handle each event first.
        model.addBulkCancelModelListener(
         new BulkCancelModel.BulkCancelModelListener() {
             @Override
             public void structureChanged() {
                 refreshOrderCount();
             }
             @Override
             public void rowDataChanged(int row) {
                 refreshOrderCount();
             }
             @Override
             public void dataChanged() {
                 refreshOrderCount();
             }
             @Override
             public void colDataChanged(int col) {
                 refreshOrderCount();
             }
        });
    }

    /**
     * Initializes the components.
     */
    private void initComponents() {
        dataTable = new OpenOrderTable(new BulkCancelModel.BodyModel(model));
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        dataTable.setColumnSelectionAllowed(false);
        dataTable.setRowSelectionAllowed(false);

        dataTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // rowAtPoint and columnAtPoint return -1 outside the cells, and the toggle methods
                // ignore that value.
                int row = dataTable.rowAtPoint(e.getPoint());
                int col = dataTable.columnAtPoint(e.getPoint());
                model.toggleOrderCountTriState(row, col);
            }
        });

        JTableHeader header = dataTable.getTableHeader();
        header.setDefaultRenderer(new CheckBoxCellRenderer());
        // With reordering off, the view column index from columnAtPoint matches the model's
        // exchange index, which the toggle uses directly.
        header.setReorderingAllowed(false);
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int col = header.columnAtPoint(e.getPoint());
                model.toggleExchangeTriState(col);
            }
        });

        rowHeaderTable = new OpenOrderTable(new BulkCancelModel.RowHeaderModel(model));
        rowHeaderTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        rowHeaderTable.setColumnSelectionAllowed(false);
        rowHeaderTable.setRowSelectionAllowed(false);
        // Both tables share the body table's selection model.
        rowHeaderTable.setSelectionModel(dataTable.getSelectionModel());

        rowHeaderTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int row = rowHeaderTable.rowAtPoint(e.getPoint());
                model.toggleAccountTriState(row);
            }
        });

        // The account table sits in the scroll pane's row header viewport, so it scrolls
        // vertically together with the body.
        JViewport vp = new JViewport();
        vp.setView(rowHeaderTable);

        JScrollPane scrollPane = new JScrollPane(dataTable);
        scrollPane.setRowHeader(vp);

        cancelOrdersButton = new JButton("Cancel Selected Order");
        cancelOrdersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null list means no update has arrived yet, so no dialog is shown and nothing
                // is cancelled.
                List<OpenOrderInfoManager.OpenOrderInfo> list = model.getSelectedOpenOrderInfos();
                if (list != null) {
                    if (NiftyOptionPane.showConfirmDialog(BulkCancelView.this, "Do you really want to cancel all this orders?", "Bulk cancel", JOptionPane.OK_CANCEL_OPTION, "bulkCancelDialog") == JOptionPane.OK_OPTION) {
                        environment.getTradeManagers().openOrderInfoManager.cancelOpenOrderFor(list, "bcv");
                    }
                }
            }
        });

        add(scrollPane, BorderLayout.CENTER);
        add(cancelOrdersButton, BorderLayout.SOUTH);
    }

    /**
     * Runs on every model event. The label and enabled state follow the count of orders in ON
     * cells, so the button is disabled while that count is 0.
     */
    private void refreshOrderCount() {
        int count = model.getSelectedOpenOrderCount();
        if (count>0) {
            cancelOrdersButton.setText("Cancel " + count + " Open Orders");
            cancelOrdersButton.setEnabled(true);
        } else {
            cancelOrdersButton.setText("Select orders to cancel");
            cancelOrdersButton.setEnabled(false);
        }
    }

    /**
     * Only the model's registration with the manager is undone here.
     */
    @Override
    public void cleanup() {
        model.cleanUp();
    }
}
