package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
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
                    // -1 means the click landed past the last column.
                    if (sorter != null && columnViewIx != -1) {
                        // The sorter works on model indices, while columnAtPoint gives a view
                        // index.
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
            // A null menu means the factory offers no menu for this table, and nothing is shown.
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
            // Any other model is used unchanged, with no filtering of hidden columns.
            columnModel = new VisibleColumnModel((GeneralTableColumnModel) columnModel);
        }
        super.setColumnModel(columnModel);
    }

    /**
     * The column of the table's column model that a column of this header stands for.
     */
    static TableColumn getTableColumn(TableColumn column) {
        return column instanceof HeaderColumn ? ((HeaderColumn) column).column : column;
    }

    /**
     * As wide as the table wants to be, so the header covers all columns when the table scrolls.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // A size set explicitly is kept as it is.
        if (!isPreferredSizeSet() && getTable() != null) {
            size.width = getTable().getPreferredSize().width;
        }
        return size;
    }

    /**
     * The description of the column under the mouse, or the renderer's tooltip without one.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        int column = columnAtPoint(e.getPoint());
        if (column != -1) {
            // Header columns are unwrapped so the description is read from the table's column.
            TableColumn tableColumn = getTableColumn(getColumnModel().getColumn(column));
            if (tableColumn instanceof GeneralTableColumn && ((GeneralTableColumn) tableColumn).getDescription() != null) {
                return ((GeneralTableColumn) tableColumn).getDescription();
            }
        }
        return super.getToolTipText(e);
    }

    /**
     * A visible column as the header shows it: with the width the table laid it out with, since
     * tables sharing a column model lay it out in their own widths. A width set by resizing in the
     * header is passed to the table. Everything else is read from the table's column.
     */
    private class HeaderColumn extends TableColumn {
        private final GeneralTableColumn column;

        HeaderColumn(GeneralTableColumn column) {
            // The base fields only get the model index; every getter that matters is overridden to
            // read the wrapped column.
            super(column.getModelIndex());
            this.column = column;
        }

        private GeneralTable getGeneralTable() {
            return getTable() instanceof GeneralTable ? (GeneralTable) getTable() : null;
        }

        @Override
        public int getWidth() {
            GeneralTable table = getGeneralTable();
            // Without a GeneralTable there is no display index, so the column's own width is used.
            int column = table == null ? -1 : table.displayIndexForColumn(this.column);
            // -1 means this table does not display the column, so the shared column's own width is
            // used instead.
            return column == -1 ? this.column.getWidth() : table.getColumnWidth(column);
        }

        @Override
        public void setWidth(int width) {
            GeneralTable table = getGeneralTable();
            if (table != null) {
                // Resizing in the header goes through the table, so only this table's layout
                // changes, not the shared column's width.
                table.resizeColumn(column, width);
            } else {
                column.setWidth(width);
            }
        }

        @Override
        public int getModelIndex() {
            return column.getModelIndex();
        }

        @Override
        public Object getIdentifier() {
            return column.getIdentifier();
        }

        @Override
        public Object getHeaderValue() {
            return column.getHeaderValue();
        }

        @Override
        public TableCellRenderer getHeaderRenderer() {
            return column.getHeaderRenderer();
        }

        @Override
        public int getPreferredWidth() {
            return column.getPreferredWidth();
        }

        @Override
        public int getMinWidth() {
            return column.getMinWidth();
        }

        @Override
        public int getMaxWidth() {
            return column.getMaxWidth();
        }

        @Override
        public boolean getResizable() {
            return column.getResizable();
        }
    }

    /**
     * The visible columns of a GeneralTableColumnModel in their order. Changes are passed to the
     * underlying model with the indices translated; listeners are registered there.
     */
    private class VisibleColumnModel implements TableColumnModel {
        private final GeneralTableColumnModel columnModel;
        /** One stable header column per column, so the header can compare them by identity. */
        private final Map<GeneralTableColumn, HeaderColumn> headerColumns = new HashMap<GeneralTableColumn, HeaderColumn>();

        VisibleColumnModel(GeneralTableColumnModel columnModel) {
            this.columnModel = columnModel;
        }

        private HeaderColumn getHeaderColumn(GeneralTableColumn column) {
            HeaderColumn headerColumn = headerColumns.get(column);
            if (headerColumn == null) {
                headerColumn = new HeaderColumn(column);
                headerColumns.put(column, headerColumn);
            }
            return headerColumn;
        }

        /**
         * Position in the underlying model of the visible column at index, or the model's column
         * count past the last visible column.
         */
        private int toModelIndex(int index) {
            int visible = -1;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                // The counter reaches index only at a visible column, so with visibility [shown,
                // hidden, shown] index 1 maps to model position 2 and index 2 maps to the count,
                // 3.
                if (columnModel.getColumn(i).isVisible() && ++visible == index) {
                    return i;
                }
            }
            return columnModel.getColumnCount();
        }

        public void addColumn(TableColumn aColumn) {
            // The column is appended to the underlying model, so it lands after any hidden
            // columns.
            columnModel.addColumn(aColumn);
        }

        public void removeColumn(TableColumn column) {
            // The underlying model holds the table's columns, so a header column is unwrapped
            // before it is removed.
            columnModel.removeColumn(getTableColumn(column));
        }

        public void moveColumn(int columnIndex, int newIndex) {
            // Both indices are translated separately, so hidden columns between them keep their
            // positions relative to each other.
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
                    columns.add(getHeaderColumn(columnModel.getColumn(i)));
                }
            }
            return columns.elements();
        }

        public int getColumnIndex(Object columnIdentifier) {
            int index = 0;
            for (int i = 0; i < columnModel.getColumnCount(); i++) {
                GeneralTableColumn column = columnModel.getColumn(i);
                if (column.isVisible()) {
                    // Only visible columns are counted and searched, so a hidden column's
                    // identifier also throws. A null identifier throws NullPointerException here.
                    if (columnIdentifier.equals(column.getIdentifier())) {
                        return index;
                    }
                    index++;
                }
            }
            throw new IllegalArgumentException("Identifier not found");
        }

        public TableColumn getColumn(int columnIndex) {
            return getHeaderColumn(columnModel.getColumn(toModelIndex(columnIndex)));
        }

        public int getColumnMargin() {
            return columnModel.getColumnMargin();
        }

        public int getColumnIndexAtX(int xPosition) {
            if (xPosition < 0) {
                return -1;
            }
            Enumeration<TableColumn> columns = getColumns();
            for (int index = 0; columns.hasMoreElements(); index++) {
                // Widths come from the header columns, so the table's own layout is used. Margins
                // are not added: with widths 50 and 80, x = 60 falls in index 1.
                xPosition -= columns.nextElement().getWidth();
                if (xPosition < 0) {
                    return index;
                }
            }
            return -1;
        }

        public int getTotalColumnWidth() {
            // This is the sum of the table widths of the visible columns only, without margins.
            int width = 0;
            Enumeration<TableColumn> columns = getColumns();
            while (columns.hasMoreElements()) {
                width += columns.nextElement().getWidth();
            }
            return width;
        }

        public void setColumnSelectionAllowed(boolean flag) {
            columnModel.setColumnSelectionAllowed(flag);
        }

        public boolean getColumnSelectionAllowed() {
            return columnModel.getColumnSelectionAllowed();
        }

        public int[] getSelectedColumns() {
            // These indices come from the underlying model and are returned without translation to
            // visible positions.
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
