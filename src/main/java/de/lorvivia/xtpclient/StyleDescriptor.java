package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.xtpclient.settings.CellStyleTable;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.table.TableColumn;

/**
 * Contains descriptions of all the cell styles used by a table, including
 * those associated with columns. Creates the default column model if
 * there are column cell styles.
 */
public class StyleDescriptor implements Cloneable {

    private static final Logger logger = Logger
            .getLogger(StyleDescriptor.class.getName());

    private static final int CELLSTYLE_NORMAL = 0;

    private static final int CELLSTYLE_SELECTED = 1;

    /**
     *
     * @param columnModel column model to remove column from
     * @param columnIndex table-model index of column to remove from column model
     */
    public static void removeColumnFromColumnModel(GeneralTableColumnModel columnModel, int columnIndex) {
        // The view position is looked up before the renumbering loop, because after the loop
        // another column may carry columnIndex as its model index and would be found instead.
        int removedColumnPosition = columnModel.findModelIndex(columnIndex);
        // adjust general columns with higher model numbers
        for (int i = 0; i < columnModel.getColumnCount(); ++i) {
            TableColumn column = columnModel.getColumn(i);
            // Shifts every column whose model index is higher than the removed one down by one, so
            // model indexes stay contiguous with the table model. A column equal to columnIndex
            // keeps its index here and is removed afterwards by its saved position.
            if (column.getModelIndex() > columnIndex) {
                column.setModelIndex(column.getModelIndex() - 1);
            }
        }
        // A negative position means the column was not in this model; the renumbering still
        // happens, so the remaining indexes stay aligned.
        if (removedColumnPosition >= 0) {
            columnModel.removeColumn(columnModel.getColumn(removedColumnPosition));
        }
    }

    /**
     * ID of the styleset described by this descriptor.
     */
    private final String id;

    /**
     * Descriptors of all the cell styles used, whether associated with a column
     * of the table or not.
     *
     */
    private CellStyleDescriptor[] cellStyleDescriptors;

    /**
     * Index (in cellStyleDescriptors) of the 1st normal cell style descriptor.
     */
    private final int standardCellStyleDescriptorsStart;

    /**
     * Number of normal cell style descriptors.
     */
    private final int standardCellStyleDescriptorsLength;

    /**
     * Index (in cellStyleDescriptors) of the 1st special cell style descriptor.
     */
    private final int specialCellStyleDescriptorsStart;

    /**
     * Number of special cell style descriptors.
     */
    private final int specialCellStyleDescriptorsLength;

    /**
     * Index (in cellStyleDescriptors) of the 1st non-table cell style
     * descriptor.
     */
    private final int nonTableCellStyleDescriptorsStart;

    /**
     * Number of non-table cell style descriptors.
     */
    private final int nonTableCellStyleDescriptorsLength;

    /**
     * Index (in cellStyleDescriptors) of the 1st column cell style descriptor.
     * If -1, columns have no cell styles.
     */
    private final int columnCellStyleDescriptorsStart;

    /**
     * Number of column cell style descriptors.
     */
    private int columnCellStyleDescriptorsLength;

    /**
     * The default column model to see in columns for all tables of the kind
     * defined by this styleset; styles can override this model.
     *
     * Null if columns have no cell styles.
     */
    private GeneralTableColumnModel defaultColumnModel;

    /**
     * Currently existing change listeners
     */
    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

    /**
     * Creates a descriptor for the given set of cell styles.
     *
     * @param id Unique ID for styleset described
     * @param standardCellStyleDescriptors Set of the styleset's primary
     * associated cell styles.
     * @param specialCellStyleDescriptors Set of special cell styles for entries
     * with a special-case status.
     * @param columnDefs Definitions of the implied cell styles for columns
     */
    public StyleDescriptor(String id, CellStyleDescriptor[] standardCellStyleDescriptors,
            CellStyleDescriptor[] specialCellStyleDescriptors, ColumnDef<?>[] columnDefs) {
        this(id, standardCellStyleDescriptors, specialCellStyleDescriptors, null, null, columnDefs);
    }

    /**
     * Creates a descriptor for the given set of cell styles.
     *
     * @param id Unique ID for styleset described
     * @param standardCellStyleDescriptors Set of the styleset's primary
     * associated cell styles.
     * @param specialCellStyleDescriptors Set of special cell styles for entries
     * with a special-case status.
     * @param columnCellStyleDescriptors Descriptors for styles associated with
     * columns of the kinds of tables described.
     * @param columnDefs Column definitions used to create the column cell
     * styles if none are given.
     */
    public StyleDescriptor(String id, CellStyleDescriptor[] standardCellStyleDescriptors,
            CellStyleDescriptor[] specialCellStyleDescriptors, CellStyleDescriptor[] columnCellStyleDescriptors,
            ColumnDef<?>[] columnDefs) {
        this(id, standardCellStyleDescriptors, specialCellStyleDescriptors, columnCellStyleDescriptors, null,
                columnDefs);
    }

    /**
     * Creates a descriptor for the given set of cell styles.
     *
     * @param id Unique ID for styleset described
     * @param standardCellStyleDescriptors Set of the styleset's primary
     * associated cell styles.
     * @param specialCellStyleDescriptors Set of special cell styles for entries
     * with a special-case status.
     * @param columnCellStyleDescriptors Descriptors for styles associated with
     * columns of the kinds of tables described.
     * @param nonTableCellStyleDescriptors Descriptors for styles not associated
     * with columns or table rows of the kinds of tables described.
     * @param columnDefs Column definitions used to create the column cell
     * styles if none are given.
     */
    public StyleDescriptor(String id, CellStyleDescriptor[] standardCellStyleDescriptors,
            CellStyleDescriptor[] specialCellStyleDescriptors, CellStyleDescriptor[] columnCellStyleDescriptors,
            CellStyleDescriptor[] nonTableCellStyleDescriptors, ColumnDef<?>[] columnDefs) {
        this.id = id;
        // Packs all descriptors into one array in a fixed order: standard, special, non-table,
        // column. Each Start field is the offset of its block, or -1 when that argument is null.
        // For example, 2 standard, 3 special, no non-table and 4 column styles give starts 0, 2,
        // -1, 2 and a total of 9. An empty, non-null array still gets a start offset but a length
        // of 0.
        int cellStyleCount = 0;
        // The standard cell styles come first.
        if (standardCellStyleDescriptors != null) {
            standardCellStyleDescriptorsStart = 0;
            standardCellStyleDescriptorsLength = standardCellStyleDescriptors.length;
            cellStyleCount = standardCellStyleDescriptorsLength;
        } else {
            standardCellStyleDescriptorsStart = -1;
            standardCellStyleDescriptorsLength = 0;
        }
        // the special cell styles come next.
        if (specialCellStyleDescriptors != null) {
            specialCellStyleDescriptorsStart = cellStyleCount;
            specialCellStyleDescriptorsLength = specialCellStyleDescriptors.length;
            cellStyleCount += specialCellStyleDescriptorsLength;
        } else {
            specialCellStyleDescriptorsStart = -1;
            specialCellStyleDescriptorsLength = 0;
        }
        // the non-table styles come next.
        if (nonTableCellStyleDescriptors != null) {
            nonTableCellStyleDescriptorsStart = cellStyleCount;
            nonTableCellStyleDescriptorsLength = nonTableCellStyleDescriptors.length;
            cellStyleCount += nonTableCellStyleDescriptorsLength;
        } else {
            nonTableCellStyleDescriptorsStart = -1;
            nonTableCellStyleDescriptorsLength = 0;
        }
        // Column styles are built from columnDefs only when none are passed explicitly; given
        // descriptors win over columnDefs.
        if (columnCellStyleDescriptors == null && columnDefs != null) {
            columnCellStyleDescriptors = ColumnDef.createColumnCellStyleDescriptors(columnDefs);
        }
        // Finally come the column styles
        if (columnCellStyleDescriptors != null) {
            columnCellStyleDescriptorsStart = cellStyleCount;
            columnCellStyleDescriptorsLength = columnCellStyleDescriptors.length;
            cellStyleCount += columnCellStyleDescriptorsLength;
        } else {
            columnCellStyleDescriptorsStart = -1;
            columnCellStyleDescriptorsLength = 0;
        }
        // Create array of cell style descriptors and copy descriptors.
        cellStyleDescriptors = new CellStyleDescriptor[cellStyleCount];
        if (standardCellStyleDescriptors != null) {
            System.arraycopy(standardCellStyleDescriptors, 0, cellStyleDescriptors, standardCellStyleDescriptorsStart,
                    standardCellStyleDescriptorsLength);
        }
        if (specialCellStyleDescriptors != null) {
            System.arraycopy(specialCellStyleDescriptors, 0, cellStyleDescriptors, specialCellStyleDescriptorsStart,
                    specialCellStyleDescriptorsLength);
        }
        if (nonTableCellStyleDescriptors != null) {
            System.arraycopy(nonTableCellStyleDescriptors, 0, cellStyleDescriptors, nonTableCellStyleDescriptorsStart,
                    nonTableCellStyleDescriptorsLength);
        }
        if (columnCellStyleDescriptors != null) {
            System.arraycopy(columnCellStyleDescriptors, 0, cellStyleDescriptors, columnCellStyleDescriptorsStart,
                    columnCellStyleDescriptorsLength);
        }
        // Create the default column model.
        if (columnCellStyleDescriptorsStart >= 0) {
            defaultColumnModel = createDefaultColumnModel();
        }
    }

    /**
     * Re-sets the columns within the default column model to bear localized headers.
     */
    public void relocalizeDefaultColumnModel() {
        if (defaultColumnModel != null) {
            for (int i = 0; i < defaultColumnModel.getColumnCount(); ++i) {
                GeneralTableColumn column = defaultColumnModel.getColumn(i);
                // The cast assumes every entry in the column block is a
                // ColumnDef.ColumnCellStyleDescriptor; any other descriptor type throws
                // ClassCastException.
                ColumnDef.ColumnCellStyleDescriptor csd = (ColumnDef.ColumnCellStyleDescriptor) getCellStyleDescriptor(getColumnCellStyleIndex(column
                        .getModelIndex()));
                column.setName(csd.getName());
                column.setHeaderValue(csd.getName());
                if (XTPMain.tableHeaders_descriptions_enabled) {
                    column.setDescription(csd.getDescription());
                }
            }
        }
    }

    /**
     * Creates the default column model.
     *
     * @return the new column model.
     */
    @SuppressWarnings("serial")
    protected GeneralTableColumnModel createDefaultColumnModel() {
        GeneralTableColumnModel columnModel = new GeneralTableColumnModel() {
            @Override
            public Action getEditColumnsAction(final GeneralTable generalTable) {
                return new AbstractAction(Messages.getString("StyleDescriptor.editColumnsMenuText")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        final NiftyDialog dialog = new NiftyDialog(
                                JOptionPane.getFrameForComponent(generalTable),
                                Messages.getString("StyleDescriptor.editColumnsDialogTitle"), true);
                        CellStyleTable editor = new CellStyleTable(true);
                        Style style = (Style) generalTable.getStyle();
                        // Passes null when the table uses the style's own column model, so the
                        // editor then works on the style instead of a table-specific model.
                        GeneralTableColumnModel columnModel = generalTable.isColumnModelFromStyle() ? null : generalTable
                                .getGeneralColumnModel();
                        // Column style 0 of the descriptor gives the first index of the column
                        // block that the editor covers, together with the column count.
                        editor.setStyle(style, style.getDescriptor().getColumnCellStyleIndex(0), style.getDescriptor()
                                .getColumnCellStyleCount(), columnModel);
                        dialog.setEscapeActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                dialog.dispose();
                            }
                        });
                        dialog.getContentPane().add(new GeneralTableScrollPane(editor), BorderLayout.CENTER);
                        dialog.pack();
                        dialog.setLocationRelativeTo(generalTable);
                        dialog.setVisible(true);
                    }
                };
            }
        };
        // Only enabled columns are created, but each keeps its column-block position as its model
        // index, so model indexes can have gaps.
        List<GeneralTableColumn> columns = new ArrayList<GeneralTableColumn>(columnCellStyleDescriptorsLength);
        for (int i = 0; i < columnCellStyleDescriptorsLength; i++) {
            ColumnDef.ColumnCellStyleDescriptor descriptor = (ColumnDef.ColumnCellStyleDescriptor) getCellStyleDescriptor(getColumnCellStyleIndex(i));
            if (XTPMain.isStyleColumnEnabled(getID(), descriptor.getID(), true)) {
                GeneralTableColumn column = createColumn(i);
                column.setVisible(XTPMain.isStyleColumnVisibleByDefault(getID(), column.getID(), true));
                columns.add(column);
            }
        }
        // Orders the columns by their configured default position. Columns without a setting get
        // Integer.MAX_VALUE and end up last. Collections.sort is stable, so columns with equal
        // positions keep their block order.
        Collections.sort(columns, new Comparator<GeneralTableColumn>() {
            @Override
            public int compare(GeneralTableColumn column1, GeneralTableColumn column2) {
                // Both positions are compared explicitly instead of subtracted, because
                // subtracting from Integer.MAX_VALUE could overflow.
                int position1 = XTPMain.getStyleColumnDefaultPosition(getID(), column1.getID(), Integer.MAX_VALUE);
                int position2 = XTPMain.getStyleColumnDefaultPosition(getID(), column2.getID(), Integer.MAX_VALUE);
                if (position1 < position2) {
                    return -1;
                }
                if (position1 > position2) {
                    return 1;
                }
                return 0;
            }
        });
        for (GeneralTableColumn column : columns) {
            columnModel.addColumn(column);
        }
        return columnModel;
    }

    /**
     *
     * @param columnModelIndex model index of the column to be created; i.e, the number of the column
     *                            in the table model.
     * @return the new column.
     */
    public GeneralTableColumn createColumn(int columnModelIndex) {
        // columnModelIndex is relative to the column block, not an absolute index in
        // cellStyleDescriptors.
        ColumnDef.ColumnCellStyleDescriptor csd = (ColumnDef.ColumnCellStyleDescriptor) getCellStyleDescriptor(getColumnCellStyleIndex(columnModelIndex));
        GeneralTableColumn newColumn = new GeneralTableColumn(columnModelIndex, csd.getID());
        newColumn.setName(csd.getName());
        newColumn.setHeaderValue(csd.getName());
        if (XTPMain.tableHeaders_descriptions_enabled) {
            newColumn.setDescription(csd.getDescription());
        }
        return newColumn;
    }

    /**
     * Adds a column cell style.
     *
     * @param columnCellStyleDescriptor cell style descriptor for new column.
     */
    public void addColumnCellStyleDescriptor(CellStyleDescriptor columnCellStyleDescriptor) {
        // Appending at the very end is only valid because the column styles are the last block of
        // cellStyleDescriptors, so a new column style lands at index
        // columnCellStyleDescriptorsStart + old length. If columnCellStyleDescriptorsStart is -1
        // (no column styles were given), getColumnCellStyleIndex would not find the appended
        // entry.
        CellStyleDescriptor[] newCellStyleDescriptors = new CellStyleDescriptor[cellStyleDescriptors.length + 1];
        System.arraycopy(cellStyleDescriptors, 0, newCellStyleDescriptors, 0, cellStyleDescriptors.length);
        newCellStyleDescriptors[newCellStyleDescriptors.length - 1] = columnCellStyleDescriptor;
        cellStyleDescriptors = newCellStyleDescriptors;
        ++columnCellStyleDescriptorsLength;
        if (defaultColumnModel != null) {
            // The new column gets table-model index length - 1, which matches its position in the
            // column block because the count was just incremented.
            defaultColumnModel.addColumn(createColumn(columnCellStyleDescriptorsLength - 1));
        }
        // Listeners are told only after the array, the count and the default column model are all
        // updated, so they see a consistent state.
        fireColumnCellStyleInserted();
    }

    /**
     * Removes a column cell style.
     *
     * @param columnIndex table-model number of column for which the column cell style descriptor is to be removed.
     */
    public void removeColumnCellStyleDescriptor(int columnIndex) {
        // Sizing by length - 1 assumes a non-empty array; with no descriptors at all this throws
        // NegativeArraySizeException before any index check.
        CellStyleDescriptor[] newCellStyleDescriptors = new CellStyleDescriptor[cellStyleDescriptors.length - 1];
        // columnIndex must lie between 0 and getColumnCellStyleCount() - 1; a value outside that
        // range makes cellStyleIndex point outside the column block, and the copies either drop a
        // wrong entry or throw.
        int cellStyleIndex = getColumnCellStyleIndex(columnIndex);
        System.arraycopy(cellStyleDescriptors, 0, newCellStyleDescriptors, 0, cellStyleIndex);
        // Closes the gap left by the removed descriptor: the copy length is the new array's length
        // minus cellStyleIndex, which takes every entry after the removed one. With 10 entries and
        // column styles starting at 6, removing column 1 (index 7) copies 0..6, then 8..9 into
        // 7..8. This only stays correct because column styles are the last block of the array;
        // removing any other kind of entry would shift every start index after it.
        System.arraycopy(cellStyleDescriptors, cellStyleIndex + 1, newCellStyleDescriptors, cellStyleIndex,
                newCellStyleDescriptors.length - cellStyleIndex);
        cellStyleDescriptors = newCellStyleDescriptors;
        --columnCellStyleDescriptorsLength;
        if (defaultColumnModel != null) {
            // Model indexes above columnIndex are shifted down so that the default column model
            // keeps matching the compacted column block.
            removeColumnFromColumnModel(defaultColumnModel, columnIndex);
        }
        fireColumnCellStyleRemoved(columnIndex);
    }

    /**
     * Removes the column from the default column model.
     *
     * @param modelIndex index of column to remove.
     */
    protected void nukeColumn(int modelIndex) {
        TableColumn col = getDefaultColumnModel().getColumnByModelIndex(modelIndex);
        if (col != null) {
            getDefaultColumnModel().removeColumn(col);
        }
    }

    /**
     * Hides the column with the given model index.
     *
     * @param modelIndex index of column to hide.
     */
    protected void hideColumn(int modelIndex) {
        int columnIndex = getDefaultColumnModel().findModelIndex(modelIndex);
        if (columnIndex != -1) {
            getDefaultColumnModel().hideColumn(columnIndex);
        }
    }

    /**
     * Adds a listener interested in changes to the style.
     *
     * @param changeListener the listener to add.
     */
    public void addChangeListener(ChangeListener changeListener) {
        changeListeners.add(changeListener);
    }

    /**
     * Called when a new column cell style is inserted.
     */
    private void fireColumnCellStyleInserted() {
        // Iterate over a copy so that listeners may modify the
        // change-listener list during the notification.
        ChangeListener[] listenersCopy = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
        // The inserted column is always the last one in the block, so its index is the new count
        // minus one.
        int columnIndex = columnCellStyleDescriptorsLength - 1;
        for (ChangeListener changeListener : listenersCopy) {
            changeListener.columnCellStyleInserted(columnIndex);
        }
    }

    /**
     * Called when a column cell style is removed.
     *
     * @param columnIndex table-model/column-model number of column for which the column cell style was removed.
     */
    private void fireColumnCellStyleRemoved(int columnIndex) {
        // Iterate over a copy so that listeners may modify the
        // change-listener list during the notification.
        ChangeListener[] listenersCopy = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
        for (ChangeListener changeListener : listenersCopy) {
            changeListener.columnCellStyleRemoved(columnIndex);
        }
    }

    /**
     * Gets the default column model.
     *
     * @return the default column model.
     */
    public GeneralTableColumnModel getDefaultColumnModel() {
        return defaultColumnModel;
    }

    /**
     * Gets the number of cell styles described.
     *
     * @return the number of cell styles described.
     */
    public int getCellStyleCount() {
        if (cellStyleDescriptors == null) {
            return 0;
        }
        return cellStyleDescriptors.length;
    }

    /**
     * Gets the descriptor for a given cell style defined by the style.
     *
     * @param cellStyleIndex number of cell style to get the descriptor for.
     *
     * @return the descriptor.
     */
    public CellStyleDescriptor getCellStyleDescriptor(int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex];
    }

    /**
     * Gets the index of the cell style to use for normal cells.
     *
     * @return the index of the cell style to use for normal cells, or -1 if
     * there is no standard cell style.
     */
    public int getNormalCellStyleIndex() {
        // Standard style 0 is the normal style; -1 is returned when there are no standard styles,
        // which includes a null argument to the constructor.
        if (standardCellStyleDescriptorsLength > CELLSTYLE_NORMAL) {
            return CELLSTYLE_NORMAL;
        }
        return -1;
    }

    /**
     * Gets the index of the cell style to use for selected cells.
     *
     * @return the index of the cell style to use for selected cells, or -1 if
     * there are fewer than two standard cell styles.
     */
    public int getSelectedCellStyleIndex() {
        // Standard style 1 is the selected style, so it only exists when there are at least two
        // standard styles.
        if (standardCellStyleDescriptorsLength > CELLSTYLE_SELECTED) {
            return CELLSTYLE_SELECTED;
        }
        return -1;
    }

    /**
     * Gets the number of standard cell styles.
     *
     * @return the number of standard cell styles.
     */
    public int getStandardCellStyleCount() {
        return standardCellStyleDescriptorsLength;
    }

    /**
     * Gets the index of the style to use for a column defined in the style set.
     *
     * @param column index of the column to get the style descriptor for (table-model).
     *
     * @return the index of the style.
     */
    public int getColumnCellStyleIndex(int column) {
        // There is no range check here. When there are no column styles the start is -1, so column
        // 0 maps to -1.
        return column + columnCellStyleDescriptorsStart;
    }

    /**
     *
     * @return number of column cell styles (number of columns) defined / used.
     */
    public int getColumnCellStyleCount() {
        return columnCellStyleDescriptorsLength;
    }

    /**
     * Gets the index of a special case cell style.
     *
     * @param specialCellStyleNum number of the special case cell style.
     *
     * @return the index of the cell style.
     */
    public int getSpecialCellStyleIndex(int specialCellStyleNum) {
        return specialCellStyleNum + specialCellStyleDescriptorsStart;
    }

    /**
     *
     * @return number of special case cell styles defined / used.
     */
    public int getSpecialCellStyleCount() {
        return specialCellStyleDescriptorsLength;
    }

    /**
     * Gets the index of a non-table cell style.
     *
     * @param nonTableCellStyleNum number of the non-table cell style.
     *
     * @return the index of the cell style.
     */
    public int getNonTableCellStyleIndex(int nonTableCellStyleNum) {
        return nonTableCellStyleNum + nonTableCellStyleDescriptorsStart;
    }

    /**
     *
     * @return number of non-table cell styles defined / used.
     */
    public int getNonTableCellStyleCount() {
        return nonTableCellStyleDescriptorsLength;
    }

    /**
     *
     * @param cellStyleIndex cell style index to evaluate.
     * @return true if the given index is that of a non table cell style;
     * false otherwise.
     */
    public boolean isNonTableCellStyleIndex(int cellStyleIndex) {
        // When there are no non-table styles, the start is -1 and the length is 0, so every index
        // fails the second test and the result is false.
        if (cellStyleIndex < nonTableCellStyleDescriptorsStart) {
            return false;
        }
        if (cellStyleIndex >= nonTableCellStyleDescriptorsStart + nonTableCellStyleDescriptorsLength) {
            return false;
        }
        return true;
    }

    /**
     * Gets the default background color for a given cell style.
     *
     * @param style the style.
     * @param cellStyleIndex cell-style number to evaluate.
     *
     * @return default background Color.
     */
    public Color getDefaultBackground(Style style, int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex].getDefaultBackground(style, cellStyleIndex);
    }

    /**
     * Gets the default foreground Color for the given cell style.
     *
     * @param style the style.
     * @param cellStyleIndex cell-style number to evaluate.
     *
     * @return default foreground Color.
     */
    public Color getDefaultForeground(Style style, int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex].getDefaultForeground(style, cellStyleIndex);
    }

    /**
     * Gets the default Font for the given cell style.
     *
     * @param style the style.
     * @param cellStyleIndex cell-style number to evaluate.
     *
     * @return default Font.
     */
    public Font getDefaultFont(Style style, int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex].getDefaultFont(style, cellStyleIndex);
    }

    /**
     * Gets the default alternating setting for the given cell style.
     *
     * @param style the style.
     * @param cellStyleIndex cell-style number to evaluate.
     *
     * @return whether alternating is used.
     */
    public Boolean getDefaultAlternating(Style style, int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex].getDefaultAlternating(style, cellStyleIndex);
    }

    /**
     * Gets a description of whatever formatting the cell type has.
     *
     * @param style the style.
     * @param cellStyleIndex cell-style number to evaluate.
     *
     * @return object describing formatting.
     */
    public GeneralTableCellFormatting getDefaultFormatting(Style style, int cellStyleIndex) {
        return cellStyleDescriptors[cellStyleIndex].getDefaultFormatting(style, cellStyleIndex);
    }

    /**
     * Gets currently active look-and-feel's (LNF) setting for showing horizontal lines
     * between grid rows.
     *
     * @param style the style.
     * @return whether to show horizontal lines.
     */
    protected Boolean getThemeShowHorizontalLines(Style style) {
        // A theme key prefixed with the styleset ID overrides the general key; both may be
        // missing, and then the result is null.
        Boolean showHorizontalLines = (Boolean) UIManager.get(getID() + "#TableTheme.showHorizontalLines");
        if (showHorizontalLines != null) {
            return showHorizontalLines;
        }
        return (Boolean) UIManager.get("TableTheme.showHorizontalLines");
    }

    /**
     * Gets the default setting for showing horizontal lines between grid rows to use for
     * the given style.
     *
     * @param style style to get the default showing of horizontal lines between rows for.
     * @return default setting for showing horizontal lines between rows.
     */
    public Boolean getDefaultShowHorizontalLines(Style style) {
        // A value set explicitly on the parent style takes precedence over the theme setting.
        Boolean showHorizontalLines = Style.getExplicitShowHorizontalLines(style.getParent());
        if (showHorizontalLines != null) {
            return showHorizontalLines;
        }
        return getThemeShowHorizontalLines(style);
    }

    /**
     * Gets currently active look-and-feel's (LNF) setting for showing vertical lines
     * between grid columns.
     *
     * @param style the style.
     * @return whether to show vertical lines.
     */
    protected Boolean getThemeShowVerticalLines(Style style) {
        Boolean showVerticalLines = (Boolean) UIManager.get(getID() + "#TableTheme.showVerticalLines");
        if (showVerticalLines != null) {
            return showVerticalLines;
        }
        return (Boolean) UIManager.get("TableTheme.showVerticalLines");
    }

    /**
     * Gets the default setting for showing vertical lines between grid columns to use for
     * the given style.
     *
     * @param style style to get the default showing of vertical lines between columns for.
     * @return default setting for showing vertical lines between columns.
     */
    public Boolean getDefaultShowVerticalLines(Style style) {
        // A value set explicitly on the parent style takes precedence over the theme setting.
        Boolean showVerticalLines = Style.getExplicitShowVerticalLines(style.getParent());
        if (showVerticalLines != null) {
            return showVerticalLines;
        }
        return getThemeShowVerticalLines(style);
    }

    /**
     * Gets the name of the styleset.
     *
     * @return the name of the styleset.
     */
    public String getName() {
        return Messages.getString("StyleDescriptor." + this.id + "StyleName");
    }

    /**
     * Gets the ID of the styleset that this descriptor describes.
     *
     * @return the ID of the styleset that this descriptor describes.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Creates a clone of the descriptor with cloned cell style descriptors
     * and a cloned default column model.
     *
     * @return the clone.
     */
    @Override
    public StyleDescriptor clone() {
        StyleDescriptor clone;
        try {
            clone = (StyleDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            // This exception shall not occur.
            logger.log(Level.SEVERE, "Inexplicably unable to clone a StyleDescriptor", e);
            return null;
        }
        // Gives the clone its own array with cloned entries, so adding or removing styles on one
        // descriptor does not affect the other.
        clone.cellStyleDescriptors = new CellStyleDescriptor[this.cellStyleDescriptors.length];
        for (int i = 0; i < this.cellStyleDescriptors.length; ++i) {
            clone.cellStyleDescriptors[i] = this.cellStyleDescriptors[i].clone();
        }
        // The clone starts with its own, empty list of change listeners.
        clone.changeListeners = new ArrayList<ChangeListener>();
        if (this.defaultColumnModel != null) {
            clone.defaultColumnModel = this.defaultColumnModel.clone();
        }
        return clone;
    }

    /**
     *
     * @return textual representation for the style descriptor.
     */
    @Override
    public String toString() {
        return "[" + getClass().getName() + ": id=" + this.id + ", name=" + this.getName() + "]";
    }

    /**
     *
     * Interface for elements that can monitor changes to a style's descriptor.
     */
    public interface ChangeListener {

        /**
         * Called when a new column cell style is inserted.
         *
         * @param columnIndex the table-model/column-model number of column for which the column cell style was added.
         */
        void columnCellStyleInserted(int columnIndex);

        /**
         * Called when a column cell style is removed.
         *
         * @param columnIndex table-model/column-model number of column for which the column cell style was removed.
         */
        void columnCellStyleRemoved(int columnIndex);
    }
}
