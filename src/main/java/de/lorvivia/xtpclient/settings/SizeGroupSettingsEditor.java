/*
 * Swing panel that edits the environment's size-group table model, one row per SizeGroup. Lookup
 * columns use a ContractCellEditor, Integer columns a SizeCellEditor and Double columns a
 * PriceCellEditor; the number editors show -1 as an empty cell and turn an empty cell back into
 * -1. Rows are added by dropping a lookup list on the table or its scroll pane, copied out by
 * dragging, and deleted with the remove button, which is enabled only while rows are selected. A
 * row sorter wraps the default row order in a FixedLastRowComparator.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.FixedListSelectionModel;
import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.TickerTransferable;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.table.ContractCellEditor;
import de.lorvivia.xtpclient.table.FixedLastRowComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SizeGroupSettingsEditor extends JPanel implements SettingsEditor {

    private static final Logger L = Logger.getLogger(SizeGroupSettingsEditor.class.getName());

    /**
     * Registers this editor class under the key "sizeGroups".
     */
    public static final SettingsEditorDescriptor<SizeGroupSettingsEditor> DESCRIPTOR = new SettingsEditorDescriptor<SizeGroupSettingsEditor>("sizeGroups", SizeGroupSettingsEditor.class, true);

    /**
     * The same instance returned by environment.getSizeGroupTableModel(), so edits here change the
     * environment's model directly.
     */
    private final SizeGroupTableModel sizeGroupTableModel;
    private GeneralTable table;

    /**
     * One instance serves as both editor and renderer for its column class; the -1 sentinel is
     * shown as blank, and row and column record where editing last started.
     */
    public abstract static class NumberCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
        protected EventListenerList eventListenerList = new EventListenerList();
        protected NumericTextField delegate;
        private GeneralTableCellRenderer renderDelegate;
        int row, column;

        /**
         * floatAllowed selects a decimal text field with a double renderer; otherwise an integer
         * field with a number renderer is used.
         */
        public NumberCellEditor(boolean floatAllowed) {
            if(floatAllowed) {
                delegate = new NumericTextField(true, false, true);
                renderDelegate = new GeneralTable.DoubleRenderer();
            } else {
                delegate = NumericTextField.createForUnsignedInt();
                renderDelegate = new GeneralTable.NumberRenderer();
            }
            // The field's action event, such as pressing Enter, commits the edit.
            delegate.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    stopCellEditing();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            Number numberValue = (Number)value;
            this.column = column;
            this.row = row;

            // The test is on the integer part, so for a Double column -1.0 shows as blank, and so
            // does any value truncating to -1, such as -1.5.
            if (numberValue == null || numberValue.intValue() == -1)
            {
                // Unspecified
                delegate.setText("");  //$NON-NLS-1$
            }
            else
            {
                if (delegate.isFloatAllowed()) {
                	delegate.setDoubleValue(numberValue.doubleValue());
                } else {
                	delegate.setLongValue(numberValue.longValue());
                }
            }

            // Focus is requested later because the returned component is not yet placed in the
            // table.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    delegate.requestFocusInWindow();
                }
            });
            return delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocus, int row, int column) {
            // Passes null to the renderer for the -1 sentinel so the cell shows no number.
            if (value != null && ((Number)value).intValue() == -1) {
                value = null;
            }

            return renderDelegate.getTableCellRendererComponent(table, value, isSelected, isFocus, row, column);
        }
    }

    public static class SizeCellEditor extends NumberCellEditor {
        /**
         * Matches SizeGroup's -1 for an unset value, so the row falls back to its parent.
         */
        public static final Integer UNSPECIFIED_INTEGER = Integer.valueOf(-1);

        public SizeCellEditor() {
            super(false);
        }

        @Override
        public Object getCellEditorValue() {
            // Clearing the text stores -1, resetting the value to inherited.
            String text = delegate.getText();
            Integer value;
            if (text == null || text.length() == 0) {
                value = UNSPECIFIED_INTEGER;
            } else {
            	value = delegate.getIntValue();
            }
            return value;
        }
    }

    public static class PriceCellEditor extends NumberCellEditor {
        /**
         * Same convention as UNSPECIFIED_INTEGER, compared as -1 in SizeGroup's price-step
         * getters.
         */
        public static final Double UNSPECIFIED_DOUBLE = -1d; // represents unspecified (no override)

        public PriceCellEditor() {
            super(true);
        }

        @Override
        public Object getCellEditorValue() {
            String text = delegate.getText();
            Double value;
            if (text == null || text.length() == 0) {
                value = UNSPECIFIED_DOUBLE;
            } else {
            	value = delegate.getDoubleValue();
            }
            return value;
        }

    }

    /**
     * Keeps newly inserted rows out of the selection when they land at the top of a selected
     * block.
     */
    private static class SizeGroupListSelectionModel extends FixedListSelectionModel {

        @Override
        public void insertIndexInterval(int index, int length, boolean before) {
            // Example: rows 2–4 selected and one row inserted at 2; the base insert selects the
            // new row, it is then deselected so the old rows stay selected at 3–5, and the anchor
            // and lead are put back because removeSelectionInterval moves them.
            if (isSelectedIndex(index) && (index == 0 || !isSelectedIndex(index-1))) {
                // Rows inserted at the start of a selected block are left unselected,
                // keeping the previous anchor and lead.
                super.insertIndexInterval(index, length, before);
                int anchor = super.getAnchorSelectionIndex();
                int lead = super.getLeadSelectionIndex();
                super.removeSelectionInterval(index, index + length - 1);
                super.setAnchorSelectionIndex(anchor);
                super.setLeadSelectionIndex(lead);
            } else {
                super.insertIndexInterval(index, length, before);
            }
        }
    }

    /**
     * Inner class so it can reach the editor's table field.
     */
    final class SizeGroupTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] flavors) {
            for (int c = 0; c < flavors.length; c++) {
                if (flavors[c].equals(TickerTransferable.LOOKUP_LIST_FLAVOR)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean importData(JComponent comp, Transferable trans) {
            SizeGroupTableModel model = (SizeGroupTableModel)table.getModel();
            Collection<SwingInstrumentExchangeLookup> lookups;
            try {
                if (!trans.isDataFlavorSupported(TickerTransferable.LOOKUP_LIST_FLAVOR)) {
                    return false;
                }
                @SuppressWarnings("unchecked")
                Collection<SwingInstrumentExchangeLookup> uncheckedLookups = (Collection<SwingInstrumentExchangeLookup>)trans.getTransferData(TickerTransferable.LOOKUP_LIST_FLAVOR);
                lookups = uncheckedLookups;
            } catch (Exception e) {
                L.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
                return false;
            }

            if (lookups == null) {
                return true;
            }

            nextLookup:
            for (SwingInstrumentExchangeLookup l : lookups) {
                if (l == null) {
                    continue;
                }
                // Duplicates are found by identity against real rows only, so a distinct but equal
                // lookup object still gets its own row.
                for (int c = 0; c < model.getRealRowCount(); c++) {
                    Lookup modelL = model.getLookup(c);
                    if (modelL == l) {
                        // already has
                        continue nextLookup;
                    }
                }
                // The new group starts with every value at -1, so everything is inherited until
                // edited.
                model.add(new SizeGroup(l));
            }
            return true;
        }

        @Override
        protected Transferable createTransferable(JComponent comp) {
            TickerTransferable trans = new TickerTransferable(null);
            SizeGroupTableModel model = (SizeGroupTableModel)table.getModel();
            int[] rows = table.getSelectedRows(); // these are view indices
            for (int r = 0; r < rows.length; r++) {
                int rowModelIx = table.convertRowIndexToModel(rows[r]);
                if (rowModelIx < model.getRowCount()) {
                    Lookup l = model.getLookup(rowModelIx);
                    if (l != null) {
                        trans.add(l);
                    }
                }
            }
            return trans;
        }

        @Override
        public int getSourceActions(JComponent comp) {
            if (table.getSelectedRowCount() > 0) {
                return COPY;
            }
            return NONE;
        }
    };

    /**
     * The model must be set before initComponents, which builds the table on it.
     */
    public SizeGroupSettingsEditor(XTPEnvironment environment) {
        sizeGroupTableModel = environment.getSizeGroupTableModel();
        initComponents();
    };

    public void initComponents() {
        setLayout(new BorderLayout());
        
        // A plain click with no toggle or extend starts editing the clicked cell at once.
        table = new GeneralTable(sizeGroupTableModel) { // set selection for immediate editing
            @Override
            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
                if (!toggle && !extend) { 
                    table.editCellAt(rowIndex, columnIndex);
                }
            }
        };

        // Installed before drag and transfer setup so inserted rows follow
        // SizeGroupListSelectionModel's rule.
        table.setSelectionModel(new SizeGroupListSelectionModel());
        table.setDragEnabled(true);
        table.setTransferHandler(new SizeGroupTransferHandler());
        // Editing ends when focus leaves the table, so a typed value is committed rather than
        // lost.
        table.setTerminateEditOnFocusLoss(true);

        SizeCellEditor sizeCellEditor = new SizeCellEditor();
        PriceCellEditor priceCellEditor = new PriceCellEditor();
        ContractCellEditor contractCellEditor = new ContractCellEditor();
        table.setDefaultEditor(SwingInstrumentExchangeLookup.class, contractCellEditor);
        table.setDefaultRenderer(SwingInstrumentExchangeLookup.class, contractCellEditor);
        // Renderer and editor are the same instances per column class, so display and editing
        // share the -1 blank convention.
        table.setDefaultRenderer(Integer.class, sizeCellEditor);
        table.setDefaultEditor(Integer.class, sizeCellEditor);
        table.setDefaultRenderer(Double.class, priceCellEditor);
        table.setDefaultEditor(Double.class, priceCellEditor);
        GeneralTableScrollPane scrollPane = new GeneralTableScrollPane(table);
        // A second handler on the scroll pane lets drops on the empty area below the rows add
        // groups too.
        scrollPane.setTransferHandler(new SizeGroupTransferHandler());
        add(scrollPane, BorderLayout.CENTER);
        final JPanel topSouth = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
        final JButton removeBut;
        topSouth.add(removeBut = new JButton(Messages.getString("SizeGroupSettingsEditor.removeButtonText"))); //$NON-NLS-1$
        removeBut.setEnabled(false);
        removeBut.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent action) {
                // Removal happens in model space: indices are sorted ascending and each is reduced
                // by the count already removed, since each removal shifts later rows up; model
                // rows 1, 3, 4 are removed as 1, then 2, then 2.
                int[] rowViewIxs = table.getSelectedRows(); // view indices
                int[] rowModelIxs = new int[rowViewIxs.length];
                if (rowModelIxs.length == 0) {
                    return; // ignore if no selection
                }
                for (int i = 0 ; i < rowModelIxs.length ; i++) {
                    rowModelIxs[i] = table.convertRowIndexToModel(rowViewIxs[i]);
                }
                Arrays.sort(rowModelIxs);
                int deleted = 0;
                for (int i = 0; i < rowModelIxs.length; i++) {
                    sizeGroupTableModel.removeRow(rowModelIxs[i] - deleted);
                    deleted++;
                }
                // Selects the row after the last removed one in view space, capped at the last
                // real row: with six rows and view rows 1, 3, 4 removed, min(4-3+1, 3-1) selects
                // row 2.
                int sizeGroupCount = sizeGroupTableModel.getRealRowCount();
                if (sizeGroupCount > 0) {
                    Arrays.sort(rowViewIxs);
                    // need to do this in view space to pick up correct selected row
                    int newSelectedRowViewIx = Math.min(rowViewIxs[rowViewIxs.length-1] - deleted + 1, sizeGroupCount - 1);
                    table.setRowSelectionInterval(newSelectedRowViewIx, newSelectedRowViewIx);
                }
            }
        });

        // The remove button is enabled exactly while at least one row is selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                if (table.getSelectedRowCount() == 0) {
                    removeBut.setEnabled(false);
                } else {
                    removeBut.setEnabled(true);
                }
            }
        });

        GeneralDefaultRowSorter<SizeGroupTableModel> rowSorter = new GeneralDefaultRowSorter<SizeGroupTableModel>(sizeGroupTableModel) {
            private FixedLastRowComparator comparator;

            // Each call without a stored comparator wraps the default row comparator in a new
            // FixedLastRowComparator.
            @Override
            protected Comparator<Integer> getRowComparator() {
                if (comparator == null) {
                    return new FixedLastRowComparator(this, super.getRowComparator());
                } else {
                    return comparator;
                }
            }
        };

        table.setRowSorter(rowSorter);
        // The button bar sits below the scrolling table.
        add(topSouth, BorderLayout.SOUTH);
    }
}
