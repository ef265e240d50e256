/*
 * Lets rows of a cell style table be dragged and dropped to reorder the columns of that model's
 * style column model. createTransferable records each selected row as a model index together with
 * its source table. importData resolves the target table, which may be wrapped in a scroll pane,
 * picks the drop position from its selection, moves the first dragged row's column there, and
 * refreshes the model.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Used with a GeneralTable backed by a CellStyleTableModel; importData casts to both.
 */
public final class CellStyleTransferHandler extends TransferHandler {
    public CellStyleTransferHandler() {
    }

    /**
     * Accepts a drop whenever the row flavor is offered, whatever the component.
     */
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        for(int c = 0; c < flavors.length; ++c) {
            if (flavors[c].equals(CellStyleTransferHandler.RowTransferable.ROW_FLAVOR)) {
                return true;
            }
        }

        return false;
    }

    public boolean importData(JComponent comp, Transferable trans) {
        GeneralTable table;
        if (comp instanceof JScrollPane) {
            // When the drop lands on the scroll pane, the table is taken as the viewport's first
            // child.
            table = (GeneralTable)((JScrollPane)comp).getViewport().getComponent(0);
        } else {
            table = (GeneralTable)comp;
        }

        CellStyleTableModel vtm = (CellStyleTableModel)table.getModel();
        // The drop target is the selected row converted to a model index, or the last row when
        // nothing is selected; for example, with 5 rows and no selection the insert point is 4.
        int insertPoint = table.getSelectedRow();
        if (insertPoint < 0) {
            insertPoint = vtm.getRowCount() - 1;
        } else {
            insertPoint = table.convertRowIndexToModel(insertPoint);
        }

        List rows;
        try {
            // Any failure reading the data aborts the import and returns false.
            rows = (List)trans.getTransferData(CellStyleTransferHandler.RowTransferable.ROW_FLAVOR);
        } catch (Exception e) {
            return false;
        }

        // An empty transferable yields null rows, and a model without a style column model cannot
        // reorder; both count as handled with no change.
        if (rows == null) {
            return true;
        } else {
            GeneralTableColumnModel cm = vtm.getStyleColumnModel();
            if (cm == null) {
                return true;
            } else {
                boolean changed = false;
                Iterator iterator = rows.iterator();
                // Only the first dragged row is moved, and only when it came from this same table.
                if (iterator.hasNext()) {
                    CellStyleTransferHandler.RowTransferable.RowDef rowDef = (CellStyleTransferHandler.RowTransferable.RowDef)iterator.next();
                    int idx = rowDef.row;
                    if (rowDef.table != table) {
                        return true;
                    }

                    cm.moveColumn(idx, insertPoint);
                    changed = true;
                }

                if (changed) {
                    vtm.fireTableDataChanged();
                }

                return true;
            }
        }
    }

    /**
     * Stores model rows, so the move in importData uses model positions rather than view
     * positions.
     */
    protected Transferable createTransferable(JComponent comp) {
        GeneralTable table = (GeneralTable)comp;
        CellStyleTransferHandler.RowTransferable trans = new CellStyleTransferHandler.RowTransferable();
        int[] sel = table.getSelectedRows();

        for(int c = 0; c < sel.length; ++c) {
            trans.add(table, table.convertRowIndexToModel(sel[c]));
        }

        return trans;
    }

    public int getSourceActions(JComponent comp) {
        // 3 equals TransferHandler.COPY_OR_MOVE; without a selection, 0 (NONE) disables dragging.
        return ((JTable)comp).getSelectedRowCount() > 0 ? 3 : 0;
    }

    public static class RowTransferable implements Transferable {
        /**
         * Custom flavor identifying a list of RowDef entries.
         */
        public static final DataFlavor ROW_FLAVOR = new DataFlavor("application/x-lorvivia-row", "Row");
        public static final DataFlavor[] FLAVORS;
        List<RowDef> rows = new ArrayList<>();

        public RowTransferable() {
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            for(int c = 0; c < FLAVORS.length; ++c) {
                if (FLAVORS[c].equals(flavor)) {
                    return true;
                }
            }

            return false;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (flavor.equals(ROW_FLAVOR)) {
                // An empty list is returned as null, which importData treats as nothing to do.
                return this.rows.size() > 0 ? this.rows : null;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors() {
            return FLAVORS;
        }

        public void add(JTable table, int row) {
            this.rows.add(new RowDef(table, row));
        }

        static {
            FLAVORS = new DataFlavor[]{ROW_FLAVOR};
        }

        /**
         * Holds the source table and model row of one dragged row; importData compares the table
         * by identity to reject drops that come from another table.
         */
        public static class RowDef {
            JTable table;
            int row;
            public Object data;

            public RowDef(JTable table, int row) {
                this.table = table;
                this.row = row;
            }
        }
    }
}
