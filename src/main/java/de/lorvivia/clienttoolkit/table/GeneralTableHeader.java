package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Header of a GeneralTable. It shows only the visible columns of a GeneralTableColumnModel, so its
 * column indices are the table's view indices. A left click toggles the sort order of the
 * clicked column, the popup trigger opens the menu of the GeneralTableHeaderPopupMenuFactory and
 * the tooltip shows the column description.
 */
public class GeneralTableHeader extends JTableHeader {

    public GeneralTableHeader(TableColumnModel cm) {
        super(cm);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Odd click counts toggle, so a double click leaves the order unchanged.
                if (isEnabled() && e.getClickCount() % 2 == 1 && SwingUtilities.isLeftMouseButton(e)
                        && getTable() instanceof GeneralTable) {
                    GeneralTable table = (GeneralTable) getTable();
                    GeneralRowSorter<?> sorter = table.getGeneralRowSorter();
                    int columnViewIx = columnAtPoint(e.getPoint());
                    if (sorter != null && columnViewIx != -1) {
                        sorter.toggleSortOrder(table.convertColumnIndexToModel(columnViewIx));
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
        });
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger() && getTable() instanceof GeneralTable) {
            JPopupMenu menu = GeneralTableHeaderPopupMenuFactory.getInstance().createHeaderPopupMenu((GeneralTable) getTable());
            if (menu != null) {
                menu.show(this, e.getX(), e.getY());
            }
        }
    }

    /**
     * A GeneralTableColumnModel is shown through a view of its visible columns.
     */
    @Override
    public void setColumnModel(TableColumnModel columnModel) {
        if (columnModel instanceof GeneralTableColumnModel) {
            columnModel = new VisibleColumnModel((GeneralTableColumnModel) columnModel);
        }
        super.setColumnModel(columnModel);
    }

    /**
     * The description of the column under the mouse, or the renderer's tooltip without one.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        int column = columnAtPoint(e.getPoint());
        if (column != -1) {
            TableColumn tableColumn = getColumnModel().getColumn(column);
            if (tableColumn instanceof GeneralTableColumn && ((GeneralTableColumn) tableColumn).getDescription() != null) {
                return ((GeneralTableColumn) tableColumn).getDescription();
            }
        }
        return super.getToolTipText(e);
    }

    /**
     * The visible columns of a GeneralTableColumnModel in their order. Changes are passed to the
     * underlying model with the indices translated; listeners are registered there.
     */
    private static class VisibleColumnModel implements TableColumnModel {
        private final GeneralTableColumnModel columnModel;

        VisibleColumnModel(GeneralTableColumnModel columnModel) {
            this.columnModel = columnModel;
        }

        /**
         * Position in the underlying model of the visible column at index, or the model's column
         * count past the last visible column.
         */
        private int toModelIndex(int index) {
            int visible = -1;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                if (columnModel.getColumn(i).isVisible() && ++visible == index) {
                    return i;
                }
            }
            return columnModel.getColumnCount();
        }

        public void addColumn(TableColumn aColumn) {
            columnModel.addColumn(aColumn);
        }

        public void removeColumn(TableColumn column) {
            columnModel.removeColumn(column);
        }

        public void moveColumn(int columnIndex, int newIndex) {
            columnModel.moveColumn(toModelIndex(columnIndex), toModelIndex(newIndex));
        }

        public void setColumnMargin(int newMargin) {
            columnModel.setColumnMargin(newMargin);
        }

        public int getColumnCount() {
            int count = 0;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                if (columnModel.getColumn(i).isVisible()) {
                    count++;
                }
            }
            return count;
        }

        public Enumeration<TableColumn> getColumns() {
            Vector<TableColumn> columns = new Vector<TableColumn>();
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                if (columnModel.getColumn(i).isVisible()) {
                    columns.add(columnModel.getColumn(i));
                }
            }
            return columns.elements();
        }

        public int getColumnIndex(Object columnIdentifier) {
            int index = 0;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                GeneralTableColumn column = columnModel.getColumn(i);
                if (column.isVisible()) {
                    if (columnIdentifier.equals(column.getIdentifier())) {
                        return index;
                    }
                    index++;
                }
            }
            throw new IllegalArgumentException("Identifier not found");
        }

        public TableColumn getColumn(int columnIndex) {
            return columnModel.getColumn(toModelIndex(columnIndex));
        }

        public int getColumnMargin() {
            return columnModel.getColumnMargin();
        }

        public int getColumnIndexAtX(int xPosition) {
            if (xPosition < 0) {
                return -1;
            }
            int index = 0;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                GeneralTableColumn column = columnModel.getColumn(i);
                if (column.isVisible()) {
                    xPosition -= column.getWidth();
                    if (xPosition < 0) {
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        public int getTotalColumnWidth() {
            // Hidden columns report a width of 0.
            return columnModel.getTotalColumnWidth();
        }

        public void setColumnSelectionAllowed(boolean flag) {
            columnModel.setColumnSelectionAllowed(flag);
        }

        public boolean getColumnSelectionAllowed() {
            return columnModel.getColumnSelectionAllowed();
        }

        public int[] getSelectedColumns() {
            return columnModel.getSelectedColumns();
        }

        public int getSelectedColumnCount() {
            return columnModel.getSelectedColumnCount();
        }

        public void setSelectionModel(ListSelectionModel newModel) {
            columnModel.setSelectionModel(newModel);
        }

        public ListSelectionModel getSelectionModel() {
            return columnModel.getSelectionModel();
        }

        public void addColumnModelListener(TableColumnModelListener x) {
            columnModel.addColumnModelListener(x);
        }

        public void removeColumnModelListener(TableColumnModelListener x) {
            columnModel.removeColumnModelListener(x);
        }
    }
}
