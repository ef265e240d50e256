package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.plaf.sion.ScalableUISupport;
import de.lorvivia.clienttoolkit.print.PrintableTable;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterEvent;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterListener;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Base table of the client.
 * <ul>
 * <li>Columns can be hidden in the GeneralTableColumnModel; view column indices count only the
 * visible columns.</li>
 * <li>Rows are sorted by a GeneralRowSorter; the selection follows the rows when they move.</li>
 * <li>Cells are rendered in the colours, fonts and formattings of a GeneralTableStyle, which can
 * also supply the column model.</li>
 * <li>The table prints with a header through PrintableTable and exports its view as CSV.</li>
 * </ul>
 */
public class GeneralTable extends JTable {

    /**
     * Renders numbers right aligned.
     */
    public static class NumberRenderer extends GeneralTableCellRenderer {
        public NumberRenderer() {
            super();
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    /**
     * Renders floating point numbers right aligned in the number format of the locale.
     */
    public static class DoubleRenderer extends NumberRenderer {
        private NumberFormat formatter;

        @Override
        protected void setValue(Object value) {
            if (formatter == null) {
                // The formatter is created on the first value, in the default locale at that time.
                formatter = NumberFormat.getInstance();
            }
            setText((value == null) ? "" : formatter.format(value));
        }
    }

    /**
     * Header popup menu with column resizing, sort reset and column visibility. It is rebuilt on
     * every show for the column under the mouse.
     */
    public class DefaultHeaderPopupMenu extends JPopupMenu {
        @Override
        public void show(Component invoker, int x, int y) {
            removeAll();

            // x and y are taken as header coordinates. The index is -1 without a header or off the
            // columns, which disables the resize item.
            final int columnViewIx = getTableHeader() == null ? -1 : getTableHeader().columnAtPoint(new Point(x, y));

            JMenuItem resizeColumnItem = add(CTMessages.getString("GeneralTable.resizeColumnMenuText"));
            resizeColumnItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setColumnDefSize(columnViewIx, false);
                }
            });
            resizeColumnItem.setEnabled(columnViewIx != -1);

            JMenuItem resizeAllColumnsItem = add(CTMessages.getString("GeneralTable.resizeAllColumnsMenuText"));
            resizeAllColumnsItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    resizeAllColumns();
                }
            });
            resizeAllColumnsItem.setEnabled(getColumnCount() > 0);

            addSeparator();

            JMenuItem disableSortItem = add(CTMessages.getString("GeneralTable.disableSortingMenuText"));
            disableSortItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (generalRowSorter != null) {
                        generalRowSorter.setSortKeys(Collections.<GeneralRowSorter.SortKey>emptyList());
                    }
                }
            });
            // Only the primary sort key decides whether sorting can be reset.
            GeneralRowSorter.SortKey sortKey = getSortKey(0);
            disableSortItem.setEnabled(sortKey != null && sortKey.getSortOrder() != GeneralSortOrder.UNSORTED);

            addSeparator();

            Enumeration<TableColumn> columns = getColumnModel().getColumns();
            while (columns.hasMoreElements()) {
                // Every column of the column model gets an item, hidden ones included, and all of
                // them are cast to GeneralTableColumn.
                add(((GeneralTableColumn) columns.nextElement()).createMenuItem());
            }

            super.show(invoker, x, y);
        }
    }

    /**
     * Set by setModelValueCachingEnabled; applies to models set afterwards.
     */
    private static boolean modelValueCachingEnabled = false;

    /**
     * Turns caching of model values for all tables on or off. With caching a table reads each
     * value of a GeneralTableModel only once until the model reports a change of that cell.
     *
     * @param enabled whether models set from now on are read through a value cache
     */
    public static void setModelValueCachingEnabled(boolean enabled) {
        modelValueCachingEnabled = enabled;
    }

    /**
     * Events that may change the number or order of rows or the columns: structure changes,
     * inserts, deletes and changes of all rows. Updates of single rows or cells are not.
     *
     * @param e the model event
     * @return whether the event alters the structure
     */
    public static boolean isStructureAlteringTableModelEvent(TableModelEvent e) {
        // A null event counts as a change of everything. A last row of Integer.MAX_VALUE stands
        // for all rows.
        return e == null
                || e.getFirstRow() == TableModelEvent.HEADER_ROW
                || e.getType() == TableModelEvent.INSERT
                || e.getType() == TableModelEvent.DELETE
                || e.getLastRow() == Integer.MAX_VALUE;
    }

    /**
     * Scratch graphics for font metrics when the row height is taken from a style.
     */
    private static final Graphics2D METRICS_GRAPHICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /**
     * Only this many rows are measured when a column is sized to its content.
     */
    private static final int MAX_SIZED_ROWS = 1000;

    // Fields used while JTable's constructor runs have no initialiser; one would overwrite the
    // values set during that constructor.
    private GeneralTableColumnCache columnCache;
    private GeneralCachingTableModel<GeneralTableModel> valueCache;
    private TableModelListener valueCacheListener;

    private GeneralRowSorter<? extends GeneralTableModel> generalRowSorter;
    private GeneralTableStyle style;
    private ScalableGeneralTableStyle.ScaleCache styleScaleCache;
    private boolean columnModelFromStyle = true;
    private CellAlternation cellAlternation;
    private boolean horizontalLineShownOnlyWhenAlternating;
    private boolean configuring;
    private boolean adjustingSelection;

    /** Model event being passed to the sorter, or null. */
    private TableModelEvent sorterModelChange;
    /** Selection as model rows from before sorterModelChange, see getModelSelection. */
    private int[] sorterModelSelection;
    /** Set when the sorter reports moved rows while a model event is passed on. */
    private boolean sorterRowsChanged;

    private final GeneralRowSorterListener rowSorterHandler = new GeneralRowSorterListener() {
        public void sorterChanged(GeneralRowSorterEvent e) {
            // A change of sort order alone only needs the header repainted, for its sort marks.
            if (e.getType() == GeneralRowSorterEvent.Type.SORT_ORDER_CHANGED) {
                if (getTableHeader() != null) {
                    getTableHeader().repaint();
                }
            } else {
                // Any other event type means rows may have moved.
                sortedRowsChanged(e);
            }
        }
    };

    private final PropertyChangeListener styleHandler = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Any property change reapplies the whole style.
            applyStyle();
        }
    };

    public GeneralTable() {
        super();
    }

    public GeneralTable(GeneralTableModel dm) {
        super(dm);
    }

    public GeneralTable(GeneralTableModel dm, TableColumnModel cm) {
        super(dm, cm);
    }

    // ---------------------------------------------------------------------------------------------
    // Defaults

    @Override
    protected TableModel createDefaultDataModel() {
        return new GeneralDefaultTableModel();
    }

    @Override
    protected TableColumnModel createDefaultColumnModel() {
        return new GeneralTableColumnModel();
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        // This reads the columnModel field, because it is called from JTable's constructor.
        return new GeneralTableHeader(columnModel);
    }

    /**
     * Objects and numbers are rendered with the cell styles of the table.
     */
    @Override
    protected void createDefaultRenderers() {
        super.createDefaultRenderers();
        setDefaultRenderer(Object.class, new GeneralTableCellRenderer());
        setDefaultRenderer(Number.class, new NumberRenderer());
        setDefaultRenderer(Float.class, new DoubleRenderer());
        setDefaultRenderer(Double.class, new DoubleRenderer());
    }

    /**
     * Columns are GeneralTableColumns with the ID and description of the model. A column model
     * taken from the style is left alone, since other tables share it.
     */
    @Override
    public void createDefaultColumnsFromModel() {
        TableModel m = getModel();
        // A column model taken from the style is shared, so its columns are not rebuilt from this
        // model.
        if (m == null || isStyleColumnModel()) {
            return;
        }
        TableColumnModel cm = getColumnModel();
        while (cm.getColumnCount() > 0) {
            cm.removeColumn(cm.getColumn(0));
        }
        for (int i = 0; i < m.getColumnCount(); i++) {
            GeneralTableColumn column;
            if (m instanceof GeneralTableModel) {
                // The column keeps model index i and the model's ID for it.
                column = new GeneralTableColumn(i, ((GeneralTableModel) m).getColumnID(i));
                column.setDescription(((GeneralTableModel) m).getColumnDescription(i));
            } else {
                column = new GeneralTableColumn(i);
            }
            addColumn(column);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Model

    public GeneralTableModel getGeneralTableModel() {
        // This throws ClassCastException when the model is not a GeneralTableModel.
        return (GeneralTableModel) getModel();
    }

    /**
     * With value caching on, a GeneralTableModel is read through a GeneralCachingTableModel.
     */
    @Override
    public void setModel(TableModel dataModel) {
        if (valueCache != null) {
            // The listener is removed before the model changes, so the old cache stops following
            // the old model.
            valueCache.removeTableModelListener(valueCacheListener);
            valueCache = null;
        }
        super.setModel(dataModel);
        // Caching only applies when it is enabled at the time the model is set.
        if (modelValueCachingEnabled && dataModel instanceof GeneralTableModel) {
            valueCache = new GeneralCachingTableModel<GeneralTableModel>((GeneralTableModel) dataModel);
            // The cache follows its model only while it has a listener.
            valueCacheListener = new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                }
            };
            valueCache.addTableModelListener(valueCacheListener);
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (valueCache != null) {
            // The cache takes model indices, so both view indices are converted here.
            return valueCache.getValueAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
        }
        return super.getValueAt(row, column);
    }

    /**
     * The value after the cell formatting of the style, as the user sees it.
     */
    public Object getFormattedValueAt(int row, int column) {
        Object value = getValueAt(row, column);
        GeneralTableCellFormatting formatting = getCellFormatting(row, column);
        return formatting == null ? value : formatting.processValue(value);
    }

    public Class<?> getCellClass(int row, int column) {
        // This requires a GeneralTableModel.
        return getGeneralTableModel().getCellClass(convertRowIndexToModel(row), convertColumnIndexToModel(column));
    }

    /**
     * Formatting of the style for the cell at the view position, or null without a style.
     */
    public GeneralTableCellFormatting getCellFormatting(int row, int column) {
        if (style == null) {
            return null;
        }
        int formattingStyle = getGeneralTableModel().getCellFormattingStyle(convertRowIndexToModel(row),
                convertColumnIndexToModel(column));
        return style.getTableCellFormatting(formattingStyle);
    }

    /**
     * Passes model changes to the row sorter and keeps the selection on the same model rows when
     * the sorter moves them.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        GeneralRowSorter<?> sorter = generalRowSorter;
        boolean wasAdjusting = adjustingSelection;
        // The flag stays raised for the whole event and is restored to its previous value, so
        // nested calls keep it set.
        adjustingSelection = true;
        try {
            if (sorter == null) {
                super.tableChanged(e);
            } else if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                // During a structure change sortedRowsChanged returns early; super.tableChanged
                // then handles the selection.
                sorterModelChange = e;
                try {
                    sorter.modelStructureChanged();
                } finally {
                    sorterModelChange = null;
                }
                super.tableChanged(e);
            } else {
                // The flag is reset before notifying; sortedRowsChanged sets it when the sorter
                // reports moved rows.
                sorterRowsChanged = false;
                // The selection is taken as model rows before the sorter changes its mapping.
                sorterModelSelection = getModelSelection(null);
                sorterModelChange = e;
                try {
                    notifySorter(sorter, e);
                } finally {
                    sorterModelChange = null;
                    sorterModelSelection = null;
                }
                boolean allRows = e.getLastRow() == Integer.MAX_VALUE;
                if (sorterRowsChanged) {
                    if (allRows) {
                        // As in JTable, a change of all rows drops the selection.
                        getSelectionModel().clearSelection();
                    }
                    // sortedRowsChanged has already moved the selection. super.tableChanged would
                    // shift it again for inserts and deletes, so it is skipped.
                    resizeAndRepaint();
                } else if (e.getType() == TableModelEvent.INSERT || e.getType() == TableModelEvent.DELETE || allRows) {
                    // The sorter kept the model order, so view and model rows are the same.
                    super.tableChanged(e);
                } else {
                    // An update that moved no rows only needs those rows repainted.
                    repaintModelRows(e);
                }
            }
        } finally {
            adjustingSelection = wasAdjusting;
        }
    }

    private static void notifySorter(GeneralRowSorter<?> sorter, TableModelEvent e) {
        int firstRow = e.getFirstRow();
        int lastRow = e.getLastRow();
        switch (e.getType()) {
            case TableModelEvent.INSERT:
                sorter.rowsInserted(firstRow, lastRow);
                break;
            case TableModelEvent.DELETE:
                sorter.rowsDeleted(firstRow, lastRow);
                break;
            case TableModelEvent.UPDATE:
                // A last row of Integer.MAX_VALUE marks an update of all rows.
                if (lastRow == Integer.MAX_VALUE) {
                    sorter.allRowsChanged();
                } else if (e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                    sorter.rowsUpdated(firstRow, lastRow);
                } else {
                    sorter.rowsUpdated(firstRow, lastRow, e.getColumn());
                }
                break;
            default:
                // Other types, e.g. TABLE_MODEL_EVENT_TYPE_UPDATE_NO_RESORT, leave the order alone.
                break;
        }
    }

    /**
     * Repaints the updated model rows where the view shows them.
     */
    private void repaintModelRows(TableModelEvent e) {
        int firstRow = Math.max(0, e.getFirstRow());
        // Both ends are clamped to the model. For example, 60 updated rows in a view of 100 rows
        // give one full repaint.
        int lastRow = Math.min(e.getLastRow(), getModel().getRowCount() - 1);
        if (lastRow - firstRow > getRowCount() / 2) {
            repaint();
            return;
        }
        int columnViewIx = e.getColumn() == TableModelEvent.ALL_COLUMNS ? -1 : convertColumnIndexToView(e.getColumn());
        for (int row = firstRow; row <= lastRow; row++) {
            int rowViewIx = convertRowIndexToView(row);
            // A row the sorter does not show has no view row.
            if (rowViewIx < 0) {
                continue;
            }
            // For all columns, the row's y and height are taken from column 0 and stretched across
            // the table width.
            Rectangle r = getCellRect(rowViewIx, columnViewIx == -1 ? 0 : columnViewIx, true);
            if (columnViewIx == -1) {
                r.x = 0;
                r.width = getWidth();
            }
            repaint(r);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sorting

    public GeneralRowSorter<? extends GeneralTableModel> getGeneralRowSorter() {
        return generalRowSorter;
    }

    /**
     * Sets the sorter; null shows the model order. Listeners get a "sorter" property change.
     */
    public void setRowSorter(GeneralRowSorter<? extends GeneralTableModel> rowSorter) {
        GeneralRowSorter<? extends GeneralTableModel> oldRowSorter = generalRowSorter;
        if (oldRowSorter != null) {
            oldRowSorter.removeRowSorterListener(rowSorterHandler);
        }
        generalRowSorter = rowSorter;
        if (rowSorter != null) {
            rowSorter.addRowSorterListener(rowSorterHandler);
        }
        resizeAndRepaint();
        firePropertyChange("sorter", oldRowSorter, rowSorter);
    }

    /**
     * The sort key at the position, or null if there is none.
     */
    public GeneralRowSorter.SortKey getSortKey(int index) {
        if (generalRowSorter == null) {
            return null;
        }
        List<? extends GeneralRowSorter.SortKey> sortKeys = generalRowSorter.getSortKeys();
        return index < sortKeys.size() ? sortKeys.get(index) : null;
    }

    /**
     * Makes the model column the primary sort key with the order; the other keys follow.
     */
    public void setSortColumn(int column, GeneralSortOrder order) {
        if (generalRowSorter == null) {
            return;
        }
        List<GeneralRowSorter.SortKey> sortKeys = new ArrayList<GeneralRowSorter.SortKey>();
        // The new key goes first and an older key for the same column is dropped. For example, [2
        // asc, 5 desc] with setSortColumn(5, asc) becomes [5 asc, 2 asc].
        sortKeys.add(new GeneralRowSorter.SortKey(column, order));
        for (GeneralRowSorter.SortKey sortKey : generalRowSorter.getSortKeys()) {
            if (sortKey.getColumn() != column) {
                sortKeys.add(sortKey);
            }
        }
        generalRowSorter.setSortKeys(sortKeys);
    }

    @Override
    public int convertRowIndexToModel(int viewRowIndex) {
        return generalRowSorter == null ? viewRowIndex : generalRowSorter.convertRowIndexToModel(viewRowIndex);
    }

    @Override
    public int convertRowIndexToView(int modelRowIndex) {
        return generalRowSorter == null ? modelRowIndex : generalRowSorter.convertRowIndexToView(modelRowIndex);
    }

    /**
     * Whether the table itself is changing the selection, e.g. to keep it on rows the sorter moved.
     */
    public boolean isAdjustingSelection() {
        return adjustingSelection;
    }

    /**
     * Lead, anchor, edited row and the selected rows, in this order, as model rows; -1 for none.
     * With an event the view rows are those from before the event.
     */
    private int[] getModelSelection(GeneralRowSorterEvent e) {
        ListSelectionModel sm = getSelectionModel();
        // The array holds 3 slots plus the span from the lowest to the highest selected row. For
        // example, rows 2 and 5 selected give a length of 7 and the entries 2, -1, -1, 5.
        int[] viewRows = new int[3 + (sm.isSelectionEmpty() ? 0 : sm.getMaxSelectionIndex() - sm.getMinSelectionIndex() + 1)];
        viewRows[0] = sm.getLeadSelectionIndex();
        viewRows[1] = sm.getAnchorSelectionIndex();
        viewRows[2] = isEditing() ? editingRow : -1;
        int count = 3;
        for (int i = sm.getMinSelectionIndex(); count < viewRows.length; i++) {
            viewRows[count++] = sm.isSelectedIndex(i) ? i : -1;
        }
        int[] modelRows = new int[viewRows.length];
        for (int i = 0; i < viewRows.length; i++) {
            if (viewRows[i] < 0) {
                modelRows[i] = -1;
            } else {
                // With an event the sorter already has its new mapping, so the previous one
                // converts the old view rows.
                modelRows[i] = e == null ? convertRowIndexToModel(viewRows[i]) : e.convertPreviousRowIndexToModel(viewRows[i]);
            }
        }
        return modelRows;
    }

    /**
     * Moves the selection, the lead and anchor and the edited row with their model rows.
     */
    private void sortedRowsChanged(GeneralRowSorterEvent e) {
        sorterRowsChanged = true;
        // sorterModelChange is only set while tableChanged passes a model event on.
        TableModelEvent change = sorterModelChange;
        // A structure change drops the selection anyway.
        if (change != null && change.getFirstRow() == TableModelEvent.HEADER_ROW) {
            return;
        }
        // While a model change is passed on, the selection was taken before the sorter changed;
        // a sorter may drop its previous mapping when it sorts anew.
        int[] modelRows = change != null ? sorterModelSelection : getModelSelection(e);

        if (isEditing()) {
            // When the edited row is gone, its editor is removed.
            int editingRowViewIx = toViewIndex(modelRows[2], change);
            if (editingRowViewIx == -1) {
                removeEditor();
            } else {
                editingRow = editingRowViewIx;
            }
        }

        ListSelectionModel sm = getSelectionModel();
        boolean wasAdjusting = adjustingSelection;
        adjustingSelection = true;
        // With valueIsAdjusting raised, listeners can ignore the intermediate events and act on
        // the final one.
        sm.setValueIsAdjusting(true);
        try {
            sm.clearSelection();
            for (int i = 3; i < modelRows.length; i++) {
                int viewIx = toViewIndex(modelRows[i], change);
                if (viewIx != -1) {
                    sm.addSelectionInterval(viewIx, viewIx);
                }
            }
            // Anchor and lead are only moved on a DefaultListSelectionModel.
            // moveLeadSelectionIndex moves the lead without changing the selection.
            if (sm instanceof DefaultListSelectionModel) {
                sm.setAnchorSelectionIndex(toViewIndex(modelRows[1], change));
                ((DefaultListSelectionModel) sm).moveLeadSelectionIndex(toViewIndex(modelRows[0], change));
            }
        } finally {
            sm.setValueIsAdjusting(false);
            adjustingSelection = wasAdjusting;
        }

        // Changes of the model are followed by tableChanged itself.
        if (change == null) {
            resizeAndRepaint();
        }
    }

    /**
     * The view row of a model row from before the model change, or -1 if that row is gone.
     */
    private int toViewIndex(int modelIx, TableModelEvent change) {
        if (modelIx < 0) {
            return -1;
        }
        if (change != null) {
            // For example, a DELETE of rows 3 to 5 (count 3) turns 4 into -1, 8 into 5 and leaves
            // 2. An INSERT of rows 3 to 4 turns 3 into 5.
            int count = change.getLastRow() - change.getFirstRow() + 1;
            if (change.getType() == TableModelEvent.INSERT && modelIx >= change.getFirstRow()) {
                modelIx += count;
            } else if (change.getType() == TableModelEvent.DELETE && modelIx >= change.getFirstRow()) {
                if (modelIx <= change.getLastRow()) {
                    return -1;
                }
                modelIx -= count;
            }
        }
        // A row past the model's current count counts as gone.
        if (modelIx >= getModel().getRowCount()) {
            return -1;
        }
        return convertRowIndexToView(modelIx);
    }

    // ---------------------------------------------------------------------------------------------
    // Columns

    private GeneralTableColumnCache getColumnCache() {
        if (columnCache == null) {
            // The cache is created on first use, which may be during JTable's constructor.
            columnCache = new GeneralTableColumnCache(this);
        }
        return columnCache;
    }

    public GeneralTableColumnModel getGeneralColumnModel() {
        return (GeneralTableColumnModel) getColumnModel();
    }

    @Override
    public void setColumnModel(TableColumnModel columnModel) {
        super.setColumnModel(columnModel);
        // The column layout is rebuilt for every new column model.
        getColumnCache().doLayout();
    }

    /**
     * Raised by the column model while it changes many columns; the column layout is brought up to
     * date when it is lowered again.
     */
    void setConfiguring(boolean configuring) {
        this.configuring = configuring;
        // Lowering the flag lays out once for all the changes made in between. The flag is not
        // counted, so an inner lowering ends it for the outer caller as well.
        if (!configuring) {
            getColumnCache().doLayout();
            resizeAndRepaint();
        }
    }

    private void columnsChanged() {
        if (!configuring) {
            getColumnCache().doLayout();
        }
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
        // The cache is updated before JTable handles the event, so JTable's resize and repaint use
        // the new layout.
        columnsChanged();
        super.columnAdded(e);
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
        columnsChanged();
        super.columnRemoved(e);
    }

    @Override
    public void columnMoved(TableColumnModelEvent e) {
        columnsChanged();
        super.columnMoved(e);
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        columnsChanged();
        super.columnMarginChanged(e);
    }

    /**
     * Number of visible columns.
     */
    @Override
    public int getColumnCount() {
        // Hidden columns are not counted, unlike in getColumnModel().getColumnCount().
        return getColumnCache().getColumnCount();
    }

    /**
     * The visible column at the view index, or null.
     */
    public GeneralTableColumn getColumn(int column) {
        return getColumnCache().getColumn(column);
    }

    public int getColumnWidth(int column) {
        return getColumnCache().getColumnWidth(column);
    }

    public int getColumnMargin() {
        return getColumnModel().getColumnMargin();
    }

    /**
     * View index of a column of the column model or of the table header, or -1.
     */
    public int displayIndexForColumn(TableColumn aColumn) {
        return getColumnCache().displayIndexForColumn(GeneralTableHeader.getTableColumn(aColumn));
    }

    @Override
    public int convertColumnIndexToModel(int viewColumnIndex) {
        return getColumnCache().convertColumnIndexToModel(viewColumnIndex);
    }

    @Override
    public int convertColumnIndexToView(int modelColumnIndex) {
        return getColumnCache().convertColumnIndexToDisplay(modelColumnIndex);
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        return getColumnCache().getCellRect(row, column, includeSpacing);
    }

    @Override
    public int columnAtPoint(Point point) {
        return getColumnCache().columnAtPoint(point);
    }

    public int columnAtX(int x) {
        return getColumnCache().columnAtX(x);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn tableColumn = getColumn(column);
        TableCellRenderer renderer = tableColumn == null ? null : tableColumn.getCellRenderer();
        // The default renderer is chosen by the cell's class, so cells of one column can render
        // differently.
        return renderer != null ? renderer : getDefaultRenderer(getCellClass(row, column));
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableColumn tableColumn = getColumn(column);
        TableCellEditor editor = tableColumn == null ? null : tableColumn.getCellEditor();
        return editor != null ? editor : getDefaultEditor(getCellClass(row, column));
    }

    /**
     * Lays out the visible columns from their preferred widths. The laid out widths stay with the
     * table, since other tables may show the same columns in other widths.
     */
    @Override
    public void doLayout() {
        // super.doLayout is not called; the widths come from the column cache.
        getColumnCache().doLayout();
        // The header shows the table's widths.
        if (getTableHeader() != null) {
            getTableHeader().repaint();
        }
    }

    /**
     * Resizes a visible column as in the header; the other columns give or take the width as the
     * auto resize mode says.
     */
    void resizeColumn(GeneralTableColumn column, int width) {
        // A hidden column is not resized.
        if (getColumnCache().displayIndexForColumn(column) == -1) {
            return;
        }
        // The preferred width events of the resize must not rebuild the layout halfway.
        setConfiguring(true);
        try {
            getColumnCache().resizeColumn(column, width);
        } finally {
            setConfiguring(false);
        }
    }

    public boolean isColumnModelFromStyle() {
        return columnModelFromStyle;
    }

    /**
     * With true the table shows the column model of its style. With false a table showing the
     * style's column model changes to its own copy, so that its columns can be changed without
     * changing the style.
     */
    public void setColumnModelFromStyle(boolean columnModelFromStyle) {
        boolean oldValue = this.columnModelFromStyle;
        this.columnModelFromStyle = columnModelFromStyle;
        if (columnModelFromStyle) {
            applyStyle();
        } else if (style != null && style.getTableColumnModel() != null && style.getTableColumnModel() == getColumnModel()) {
            setColumnModel(getGeneralColumnModel().clone());
        }
        firePropertyChange("columnModelFromStyle", oldValue, columnModelFromStyle);
    }

    private boolean isStyleColumnModel() {
        return style != null && columnModelFromStyle && style.getTableColumnModel() != null
                && style.getTableColumnModel() == getColumnModel();
    }

    /**
     * Sizes a visible column to its header and, unless headerOnly, to its cells.
     */
    public void setColumnDefSize(int columnViewIx, boolean headerOnly) {
        GeneralTableColumn column = getColumn(columnViewIx);
        if (column != null) {
            // A view index of -1 means no cells are measured.
            column.setPreferredWidth(getColumnDefWidth(column, headerOnly ? -1 : columnViewIx));
        }
    }

    /**
     * Sizes all visible columns to their headers and cells.
     */
    public void resizeAllColumns() {
        for (int i = 0; i < getColumnCount(); i++) {
            setColumnDefSize(i, false);
        }
    }

    /**
     * Sizes all columns, hidden ones included, to their headers and cells.
     */
    public void initialiseColumnSizes() {
        initialiseColumnSizes(false);
    }

    /**
     * Sizes all columns, hidden ones included, to their headers and, unless headerOnly, to their
     * cells. Hidden columns are sized to their headers only.
     */
    public void initialiseColumnSizes(boolean headerOnly) {
        Enumeration<TableColumn> columns = getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            GeneralTableColumn column = (GeneralTableColumn) columns.nextElement();
            // A hidden column has display index -1, so only its header is measured.
            int columnViewIx = headerOnly ? -1 : getColumnCache().displayIndexForColumn(column);
            column.setPreferredWidth(getColumnDefWidth(column, columnViewIx));
        }
    }

    /**
     * Width of the header of the column and of the cells of the view column (none if -1).
     */
    private int getColumnDefWidth(GeneralTableColumn column, int columnViewIx) {
        int width = 0;
        TableCellRenderer headerRenderer = column.getHeaderRenderer();
        if (headerRenderer == null && getTableHeader() != null) {
            headerRenderer = getTableHeader().getDefaultRenderer();
        }
        if (headerRenderer != null) {
            Component c = headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1,
                    Math.max(columnViewIx, 0));
            width = c.getPreferredSize().width;
        }
        if (columnViewIx != -1) {
            // For example, of 5000 rows only the first 1000 in view order are measured.
            int rows = Math.min(getRowCount(), MAX_SIZED_ROWS);
            for (int row = 0; row < rows; row++) {
                Component c = prepareRenderer(getCellRenderer(row, columnViewIx), row, columnViewIx);
                width = Math.max(width, c.getPreferredSize().width);
            }
        }
        // The intercell spacing is added so the grid does not cut into the content.
        return width + getIntercellSpacing().width;
    }

    // ---------------------------------------------------------------------------------------------
    // Style

    public GeneralTableStyle getStyle() {
        return style;
    }

    /**
     * Sets the style and applies its row height, grid lines, spacing and, if the column model comes
     * from the style, its column model. The table follows later changes of the style. Setting the
     * same style again applies it again.
     */
    public void setStyle(GeneralTableStyle style) {
        GeneralTableStyle oldStyle = this.style;
        if (oldStyle != null) {
            // The listener moves from the old style to the new one, so setting the same style
            // again leaves exactly one listener.
            oldStyle.removePropertyChangeListener(styleHandler);
        }
        this.style = style;
        if (style != null) {
            style.addPropertyChangeListener(styleHandler);
        }
        applyStyle();
        firePropertyChange("style", oldStyle, style);
    }

    /**
     * Scaled fonts of a ScalableGeneralTableStyle for this table.
     */
    public ScalableGeneralTableStyle.ScaleCache getStyleScaleCache() {
        if (styleScaleCache == null) {
            styleScaleCache = new ScalableGeneralTableStyle.ScaleCache();
            // The scale factor is read from the client property when the cache is first created.
            styleScaleCache.scaleFactor = ScalableUISupport.getScaleFactorValue(getClientProperty("JComponent.scaleFactor"));
        }
        return styleScaleCache;
    }

    private void applyStyle() {
        GeneralTableStyle style = this.style;
        if (style != null) {
            if (columnModelFromStyle) {
                GeneralTableColumnModel cm = style.getTableColumnModel();
                // The same column model instance is not set again, which avoids a new layout.
                if (cm != null && cm != getColumnModel()) {
                    setColumnModel(cm);
                }
            }
            Dimension spacing = style.getTableIntercellSpacing();
            if (spacing != null) {
                setIntercellSpacing(spacing);
            }
            Boolean showHorizontalLines = style.getTableShowHorizontalLines();
            if (showHorizontalLines != null) {
                setShowHorizontalLines(showHorizontalLines.booleanValue());
            }
            Boolean showVerticalLines = style.getTableShowVerticalLines();
            if (showVerticalLines != null) {
                setShowVerticalLines(showVerticalLines.booleanValue());
            }
            int fontHeight;
            if (style instanceof ScalableGeneralTableStyle) {
                fontHeight = ((ScalableGeneralTableStyle) style).getTableRowHeight(METRICS_GRAPHICS, getStyleScaleCache());
            } else {
                fontHeight = style.getTableRowHeight(METRICS_GRAPHICS);
            }
            // The cell border takes one pixel above and below the text.
            if (fontHeight > 0) {
                // For example, a font height of 14 and a row margin of 1 give a row height of 17.
                setRowHeight(fontHeight + 2 + getRowMargin());
            }
        }
        resizeAndRepaint();
    }

    /**
     * Alternation of the default renderers' background; without one every second row alternates.
     */
    public void setCellAlternation(CellAlternation cellAlternation) {
        this.cellAlternation = cellAlternation;
        repaint();
    }

    public CellAlternation getCellAlternation() {
        return cellAlternation;
    }

    public boolean isCellAlternate(int row, int column) {
        if (cellAlternation != null) {
            return cellAlternation.isCellAlternate(this, row, column);
        }
        // Without an alternation, odd rows alternate and row 0 does not.
        return row % 2 == 1;
    }

    /**
     * With true horizontal grid lines are drawn only where the alternation changes, e.g. between
     * groups of rows.
     */
    public void setHorizontalLineShownOnlyWhenAlternating(boolean horizontalLineShownOnlyWhenAlternating) {
        this.horizontalLineShownOnlyWhenAlternating = horizontalLineShownOnlyWhenAlternating;
        repaint();
    }

    public boolean getShowHorizontalLineBelow(int row) {
        // The last row and every row in the default mode get a line below.
        if (!horizontalLineShownOnlyWhenAlternating || row + 1 >= getRowCount()) {
            return true;
        }
        return isCellAlternate(row, 0) != isCellAlternate(row + 1, 0);
    }

    // ---------------------------------------------------------------------------------------------
    // Misc

    /**
     * Whether a cell edit is stopped when the table loses the focus.
     */
    public void setTerminateEditOnFocusLoss(boolean terminate) {
        // This is the client property JTable reads for stopping an edit on focus loss.
        putClientProperty("terminateEditOnFocusLost", Boolean.valueOf(terminate));
    }

    /**
     * Scrolls vertically so the view row is visible.
     */
    public void scrollRowToVisible(int row) {
        Rectangle rect = getCellRect(row, 0, true);
        Rectangle visible = getVisibleRect();
        // The current horizontal position is kept, so the table only scrolls vertically.
        rect.x = visible.x;
        rect.width = visible.width;
        scrollRectToVisible(rect);
    }

    /**
     * Prints the visible columns in their laid out widths, with the header parts made by
     * PrintableTable.formatHeaderText above the table.
     */
    @Override
    public Printable getPrintable(PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
        // PrintableTable keeps page state, so every call gets a new one.
        return new PrintableTable(this, printMode, headerFormat, footerFormat);
    }

    /**
     * Writes the visible columns and rows in view order as CSV. Numbers are written as they are
     * formatted in the locale, other values as text between text delimiters, in which a text
     * delimiter is doubled. Empty cells stay empty.
     *
     * @param out             stream to write to
     * @param fieldDelimiter  separates the fields of a line
     * @param textDelimiter   encloses text
     * @param exportTableHeaders whether the first line holds the column names
     */
    public void exportCSV(PrintStream out, char fieldDelimiter, char textDelimiter, boolean exportTableHeaders) {
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Without grouping, the digits of a number are not broken up by separators.
        numberFormat.setGroupingUsed(false);
        // This raises the limit from the default of three fraction digits, so fractions are not
        // rounded.
        numberFormat.setMaximumFractionDigits(340);
        int columnCount = getColumnCount();
        if (exportTableHeaders) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < columnCount; column++) {
                if (column > 0) {
                    line.append(fieldDelimiter);
                }
                // Column names are always enclosed in text delimiters.
                appendCSVText(line, getColumnName(column), textDelimiter);
            }
            out.println(line);
        }
        for (int row = 0; row < getRowCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < columnCount; column++) {
                if (column > 0) {
                    line.append(fieldDelimiter);
                }
                // The export writes the value after the style's formatting.
                Object value = getFormattedValueAt(row, column);
                if (value instanceof Number) {
                    line.append(numberFormat.format(value));
                } else if (value instanceof String) {
                    appendCSVText(line, (String) value, textDelimiter);
                } else if (value != null) {
                    // other objects are written as their cell shows them
                    Component c = prepareRenderer(getCellRenderer(row, column), row, column);
                    // Through appendCSVText, a"b with the delimiter " becomes "a""b".
                    appendCSVText(line, c instanceof JLabel ? ((JLabel) c).getText() : value.toString(), textDelimiter);
                }
            }
            out.println(line);
        }
        out.flush();
    }

    private static void appendCSVText(StringBuilder line, String text, char textDelimiter) {
        line.append(textDelimiter);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == textDelimiter) {
                line.append(textDelimiter);
            }
            line.append(c);
        }
        line.append(textDelimiter);
    }
}
