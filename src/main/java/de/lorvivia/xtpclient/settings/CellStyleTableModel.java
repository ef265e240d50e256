/*
 * A table model that lists a Style's cell styles for editing, with one row per cell style (or per
 * column of the style's table column model) and fixed columns for background, foreground, font,
 * alternation, formatting, visibility, width and position. Each read or write first maps the row
 * to a style index through getStyleIndex, and checks editability against the style's descriptor
 * flags or against whether the row has a column. setValueAt sends an edit to every selected row of
 * the attached table. The model registers listeners on the style and its column model only while
 * it has table model listeners of its own, and those listeners trigger a full refresh.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.AlphaColor;
import de.lorvivia.clienttoolkit.PropertyCellEditor;
import de.lorvivia.clienttoolkit.propertyeditors.SwingFontEditor;
import de.lorvivia.clienttoolkit.table.GeneralAbstractTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;

/**
 * Rows are cell styles and columns are the IX_ constants. The row-to-style mapping depends on the
 * fields set by setStyle.
 */
public class CellStyleTableModel extends GeneralAbstractTableModel implements PropertyCellEditor.InheritanceTableModel {
    /**
     * Column indices used by every switch below; getColumnCount returns 9 to match IX_NAME through
     * IX_POSITION.
     */
    public static final int IX_NAME = 0;
    public static final int IX_BACKGROUND = 1;
    public static final int IX_FOREGROUND = 2;
    public static final int IX_FONT = 3;
    public static final int IX_ALTERNATION = 4;
    public static final int IX_FORMATTING = 5;
    public static final int IX_VISIBLE = 6;
    public static final int IX_WIDTH = 7;
    public static final int IX_POSITION = 8;
    /**
     * Source of all values; while null, getRowCount is 0, getValueAt returns null and no cell is
     * editable.
     */
    private Style style;
    /**
     * Optional column model that takes precedence over the style's own table column model in
     * getStyleColumnModel.
     */
    private GeneralTableColumnModel columnModel;
    /**
     * Offset added to row indices to get style indices, and the value compared with the
     * descriptor's first column cell style index to decide whether rows map to columns.
     */
    private int startCellStyle;
    /**
     * Row count used when no style column model applies.
     */
    private int cellStyleCount;
    /**
     * When set, setValueAt applies an edit to every selected row of this table.
     */
    private GeneralTable table;
    /**
     * Any property change of the style refreshes the whole table, because a change to one style
     * index may show up in several cells.
     */
    private PropertyChangeListener styleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            CellStyleTableModel.this.fireTableDataChanged();
        }
    };
    /**
     * Adding, moving or removing a column changes the row count or the row order, so the whole
     * table is refreshed; margin and selection changes do not affect the displayed values.
     */
    private TableColumnModelListener columnModelListener = new TableColumnModelListener() {
        public void columnAdded(TableColumnModelEvent e) {
            CellStyleTableModel.this.fireTableDataChanged();
        }

        public void columnMarginChanged(ChangeEvent e) {
        }

        public void columnMoved(TableColumnModelEvent e) {
            CellStyleTableModel.this.fireTableDataChanged();
        }

        public void columnRemoved(TableColumnModelEvent e) {
            CellStyleTableModel.this.fireTableDataChanged();
        }

        public void columnSelectionChanged(ListSelectionEvent e) {
        }
    };

    public void setTable(GeneralTable table) {
        this.table = table;
    }

    public Style getStyle() {
        return this.style;
    }

    public GeneralTableColumnModel getColumnModel() {
        return this.columnModel;
    }

    /**
     * Shows cell styles from index 0 with no override column model. style must not be null,
     * because its count is read here.
     */
    public void setStyle(Style style) {
        this.setStyle(style, 0, style.getCellStyleCount(), null);
    }

    /**
     * Listeners are detached while style and columnModel still hold the old values, because
     * getStyleColumnModel derives the old column model from them. For example, setStyle(s, 4, 3,
     * null) shows rows 0 to 2 as style indices 4 to 6 when no style column model applies.
     */
    public void setStyle(Style style, int startStyle, int styleCount, GeneralTableColumnModel columnModel) {
        if (this.listenerList.getListenerCount() > 0) {
            this.maybeRemoveListeners();
        }

        this.style = style;
        this.startCellStyle = startStyle;
        this.cellStyleCount = styleCount;
        this.columnModel = columnModel;
        this.maybeAddListeners();
        this.fireTableDataChanged();
    }

    /**
     * Registers only while this model's listener list is non-empty, so a model nobody observes
     * stays detached from the style. This is called again when the first table model listener
     * arrives.
     */
    public void maybeAddListeners() {
        if (this.listenerList.getListenerCount() != 0 && this.style != null) {
            this.style.addPropertyChangeListener(this.styleListener);
            if (this.getStyleColumnModel() != null) {
                this.getStyleColumnModel().addColumnModelListener(this.columnModelListener);
            }
        }

    }

    /**
     * Must run before style, startCellStyle or columnModel change, since the column model it
     * detaches from is recomputed from those fields.
     */
    public void maybeRemoveListeners() {
        if (this.style != null) {
            this.style.removePropertyChangeListener(this.styleListener);
            if (this.getStyleColumnModel() != null) {
                this.getStyleColumnModel().removeColumnModelListener(this.columnModelListener);
            }
        }

    }

    /**
     * Only the transition from zero to one listener attaches to the style, so later listeners do
     * not register duplicates.
     */
    public void addTableModelListener(TableModelListener l) {
        int oldCount = this.listenerList.getListenerCount();
        super.addTableModelListener(l);
        if (oldCount == 0) {
            this.maybeAddListeners();
        }

    }

    /**
     * Only the transition from some listeners to none detaches.
     */
    public void removeTableModelListener(TableModelListener l) {
        int oldCount = this.listenerList.getListenerCount();
        super.removeTableModelListener(l);
        if (oldCount > 0 && this.listenerList.getListenerCount() == 0) {
            this.maybeRemoveListeners();
        }

    }

    public int getColumnCount() {
        return 9;
    }

    public String getColumnName(int column) {
        switch (column) {
            case IX_NAME:
                return Messages.getString("CellStyleTableModel.nameCellStyleName");
            case IX_BACKGROUND:
                return Messages.getString("CellStyleTableModel.backgroundCellStyleName");
            case IX_FOREGROUND:
                return Messages.getString("CellStyleTableModel.foregroundCellStyleName");
            case IX_FONT:
                return Messages.getString("CellStyleTableModel.fontCellStyleName");
            case IX_ALTERNATION:
                return Messages.getString("CellStyleTableModel.alternationCellStyleName");
            case IX_FORMATTING:
                return Messages.getString("CellStyleTableModel.formattingCellStyleName");
            case IX_VISIBLE:
                return Messages.getString("CellStyleTableModel.visibleCellStyleName");
            case IX_WIDTH:
                return Messages.getString("CellStyleTableModel.widthCellStyleName");
            case IX_POSITION:
                return Messages.getString("CellStyleTableModel.positionCellStyleName");
            default:
                return "?";
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case IX_BACKGROUND:
            case IX_FOREGROUND:
                return Color.class;
            case IX_FONT:
                return Font.class;
            case IX_ALTERNATION:
            case IX_VISIBLE:
                return Boolean.class;
            case IX_FORMATTING:
                return GeneralTableCellFormatting.class;
            case IX_WIDTH:
            case IX_POSITION:
                return Integer.class;
            default:
                return String.class;
        }
    }

    /**
     * Returns the class used to pick an editor or renderer for a single cell, which can be
     * narrower than getColumnClass.
     */
    public Class<?> getCellClass(int rowIndex, int columnIndex) {
        if (columnIndex == IX_FORMATTING) {
            Object obj = this.getValueAt(rowIndex, columnIndex);
            if (obj instanceof GeneralTableCellFormatting) {
                GeneralTableCellFormatting formatting = (GeneralTableCellFormatting)obj;
                // The formatting value decides its own editor class; a missing or non-formatting
                // value falls back to String.
                return formatting.getRegisteredClass();
            } else {
                return String.class;
            }
        } else {
            if (columnIndex == IX_FONT) {
                // The fixed-font flag is checked before the proportional one, so a descriptor with
                // both yields FixedFont.
                CellStyleDescriptor sDesc = this.style.getDescriptor().getCellStyleDescriptor(this.getStyleIndex(rowIndex));
                if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FONT_FIXED)) {
                    return SwingFontEditor.FixedFont.class;
                }

                if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FONT_PROP)) {
                    return SwingFontEditor.PropFont.class;
                }
            }

            // Read-only cells report String because getValueAt returns the localized n/a text for
            // them. Column 0 keeps getColumnClass, which is String.
            return columnIndex >= 1 && !this.isCellEditable(rowIndex, columnIndex) ? String.class : this.getColumnClass(columnIndex);
        }
    }

    /**
     * The name column is never editable. The colour, font, alternation and formatting columns
     * depend on the descriptor's settable flags. Visible, width and position are editable only
     * when the row maps to a column of the style column model.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex < 1) {
            return false;
        } else {
            int styleIndex = this.getStyleIndex(rowIndex);
            if (this.style != null) {
                CellStyleDescriptor sDesc = this.style.getDescriptor().getCellStyleDescriptor(styleIndex);
                switch (columnIndex) {
                    case IX_BACKGROUND:
                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_BACKGROUND)) {
                            return true;
                        }
                        break;
                    case IX_FOREGROUND:
                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FOREGROUND)) {
                            return true;
                        }
                        break;
                    case IX_FONT:
                        // Any one of the three font flags makes the font cell editable.
                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FONT)) {
                            return true;
                        }

                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FONT_FIXED)) {
                            return true;
                        }

                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FONT_PROP)) {
                            return true;
                        }
                        break;
                    case IX_ALTERNATION:
                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_ALTERNATING)) {
                            return true;
                        }
                        break;
                    case IX_FORMATTING:
                        if (sDesc.isSettable(CellStyleDescriptor.SETTABLE_FORMATTING)) {
                            return true;
                        }
                        break;
                    case IX_VISIBLE:
                    case IX_WIDTH:
                    case IX_POSITION:
                        if (this.getStyleColumn(rowIndex) != null) {
                            return true;
                        }
                }
            }

            return false;
        }
    }

    /**
     * With a style column model there is one row per column in that model; otherwise
     * cellStyleCount rows.
     */
    public int getRowCount() {
        if (this.style == null) {
            return 0;
        } else {
            GeneralTableColumnModel columnModel = this.getStyleColumnModel();
            return columnModel != null ? columnModel.getColumnCount() : this.cellStyleCount;
        }
    }

    /**
     * Rows follow the current column order, but the style index follows the column's model index.
     * For example, with startCellStyle 2 and row 1 holding a column whose model index is 3, the
     * result is 5; with no column, row 1 gives 3.
     */
    public int getStyleIndex(int rowIndex) {
        GeneralTableColumn column = this.getStyleColumn(rowIndex);
        if (column != null) {
            rowIndex = column.getModelIndex();
        }

        return rowIndex + this.startCellStyle;
    }

    /**
     * Returns INHERITANCE_ENABLED when the style has no value of its own for the cell and inherits one,
     * INHERITANCE_DISABLED when it has its own value, and INHERITANCE_IRRELEVANT when inheritance does not apply.
     */
    public int getInheritanceAt(int rowIndex, int columnIndex) {
        // Uses the getters with a false flag, which may return null; a null there is read as
        // inheriting.
        if (this.style == null) {
            return PropertyCellEditor.INHERITANCE_IRRELEVANT;
        } else if (columnIndex >= 1 && !this.isCellEditable(rowIndex, columnIndex)) {
            return PropertyCellEditor.INHERITANCE_IRRELEVANT;
        } else {
            int styleIndex = this.getStyleIndex(rowIndex);
            switch (columnIndex) {
                case IX_BACKGROUND:
                    return this.style.getTableCellBackground(styleIndex, false) == null ? PropertyCellEditor.INHERITANCE_ENABLED : PropertyCellEditor.INHERITANCE_DISABLED;
                case IX_FOREGROUND:
                    return this.style.getTableCellForeground(styleIndex, false) == null ? PropertyCellEditor.INHERITANCE_ENABLED : PropertyCellEditor.INHERITANCE_DISABLED;
                case IX_FONT:
                    return this.style.getTableCellFont(styleIndex, false) == null ? PropertyCellEditor.INHERITANCE_ENABLED : PropertyCellEditor.INHERITANCE_DISABLED;
                case IX_ALTERNATION:
                    return this.style.getTableCellAlternating(styleIndex, false) == null ? PropertyCellEditor.INHERITANCE_ENABLED : PropertyCellEditor.INHERITANCE_DISABLED;
                case IX_FORMATTING:
                    return this.style.getTableCellFormatting(styleIndex, false) == null ? PropertyCellEditor.INHERITANCE_ENABLED : PropertyCellEditor.INHERITANCE_DISABLED;
                default:
                    return PropertyCellEditor.INHERITANCE_IRRELEVANT;
            }
        }
    }

    /**
     * Read-only cells other than the name show the localized n/a text instead of a value.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (this.style == null) {
            return null;
        } else if (columnIndex >= 1 && !this.isCellEditable(rowIndex, columnIndex)) {
            return Messages.getString("CellStyleTableModel.naValueText");
        } else {
            int styleIndex = this.getStyleIndex(rowIndex);
            Color background;
            switch (columnIndex) {
                case IX_NAME:
                    CellStyleDescriptor sd = this.style.getDescriptor().getCellStyleDescriptor(styleIndex);
                    return sd.getName();
                case IX_BACKGROUND:
                    // Reads with the single-argument getter, unlike the false-flag getter used in
                    // getInheritanceAt.
                    background = this.style.getTableCellBackground(styleIndex);
                    // For the style index the style reports as selected, a colour that is not
                    // already an AlphaColor is wrapped in one; other style indices return the
                    // colour as is.
                    if (styleIndex == this.style.getSelectedCellStyleIndex() && !(background instanceof AlphaColor)) {
                        return new AlphaColor(background);
                    }

                    return background;
                case IX_FOREGROUND:
                    background = this.style.getTableCellForeground(styleIndex);
                    if (styleIndex == this.style.getSelectedCellStyleIndex() && !(background instanceof AlphaColor)) {
                        return new AlphaColor(background);
                    }

                    return background;
                case IX_FONT:
                    return this.style.getTableCellFont(styleIndex);
                case IX_ALTERNATION:
                    return this.style.getTableCellAlternating(styleIndex);
                case IX_FORMATTING:
                    return this.style.getTableCellFormatting(styleIndex);
                case IX_VISIBLE:
                    GeneralTableColumn column = this.getStyleColumn(rowIndex);
                    if (column != null) {
                        return column.isVisible();
                    }
                    return null;
                case IX_WIDTH:
                    column = this.getStyleColumn(rowIndex);
                    if (column != null) {
                        return column.getTruePreferredWidth();
                    }
                    return null;
                case IX_POSITION:
                    column = this.getStyleColumn(rowIndex);
                    if (column != null) {
                        // The position is the row index itself, because rows are listed in the
                        // column model's current order.
                        return rowIndex;
                    }
                    return null;
                default:
                    return "";
            }
        }
    }

    /**
     * Rows map to table columns only when the descriptor's column cell style index 0 equals
     * startCellStyle; in that case the override model wins over the style's own. A null result
     * means rows are plain cell styles.
     */
    public GeneralTableColumnModel getStyleColumnModel() {
        if (this.style.getDescriptor().getColumnCellStyleIndex(0) == this.startCellStyle) {
            return this.columnModel != null ? this.columnModel : this.style.getTableColumnModel();
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no style column model or when rowIndex is at or beyond its column
     * count.
     */
    public GeneralTableColumn getStyleColumn(int rowIndex) {
        GeneralTableColumnModel columnModel = this.getStyleColumnModel();
        if (columnModel != null && rowIndex < columnModel.getColumnCount()) {
            return columnModel.getColumn(rowIndex);
        }
        return null;
    }

    /**
     * With an attached table that has a selection, rowIndex is ignored and the edit goes to each
     * selected row whose cell is editable. Without a selection, rowIndex is written directly with
     * no editability check.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if (this.table != null && this.table.getSelectedRowCount() >= 1) {
            int[] sr = this.table.getSelectedRows();

            for (int i = 0; i < sr.length; ++i) {
                // The check and the write both use the converted model index.
                int modelRow = this.table.convertRowIndexToModel(sr[i]);
                if (this.isCellEditable(modelRow, columnIndex)) {
                    this.realSetValueAt(aValue, modelRow, columnIndex);
                }
            }
        } else {
            this.realSetValueAt(aValue, rowIndex, columnIndex);
        }
    }

    /**
     * Casts aValue to the column's class, so a value of another type throws ClassCastException.
     * The name column has no case and is left unchanged.
     */
    public void realSetValueAt(Object aValue, int rowIndex, int columnIndex) {
        int styleIndex = this.getStyleIndex(rowIndex);
        switch (columnIndex) {
            case IX_BACKGROUND:
                this.style.setTableCellBackground(styleIndex, (Color)aValue);
                break;
            case IX_FOREGROUND:
                this.style.setTableCellForeground(styleIndex, (Color)aValue);
                break;
            case IX_FONT:
                this.style.setTableCellFont(styleIndex, (Font)aValue);
                break;
            case IX_ALTERNATION:
                this.style.setTableCellAlternating(styleIndex, (Boolean)aValue);
                break;
            case IX_FORMATTING:
                this.style.setTableCellFormatting(styleIndex, (GeneralTableCellFormatting)aValue);
                break;
            case IX_VISIBLE:
                GeneralTableColumn column = this.getStyleColumn(rowIndex);
                if (column != null) {
                    column.setVisible((Boolean)aValue);
                }
                break;
            case IX_WIDTH:
                column = this.getStyleColumn(rowIndex);
                if (column != null) {
                    column.setPreferredWidth((Integer)aValue);
                }
                break;
            case IX_POSITION:
                GeneralTableColumnModel columnModel = this.getStyleColumnModel();
                if (columnModel != null) {
                    // Moves the column from its current position rowIndex to the given position;
                    // for example, a value of 0 on row 3 makes that column the first.
                    columnModel.moveColumn(rowIndex, (Integer)aValue);
                }
                break;
        }
        // Refreshes even when the style listener also fires, so the table updates while the model
        // has no style listener attached.
        this.fireTableDataChanged();
    }
}
