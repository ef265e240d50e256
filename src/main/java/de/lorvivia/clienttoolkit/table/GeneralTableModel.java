/*
 * Table model that adds per-cell class and style indices and a column ID and description to
 * Swing's TableModel, on top of the usual column-wide methods.
 */
package de.lorvivia.clienttoolkit.table;

import javax.swing.table.TableModel;

public interface GeneralTableModel extends TableModel {
    int TABLE_MODEL_EVENT_TYPE_UPDATE_NO_RESORT = 256;

    Class<?> getCellClass(int row, int column);
    int getCellBackgroundStyle(int row, int column);
    int getCellForegroundStyle(int row, int column);
    int getCellFontStyle(int row, int column);
    int getCellAlternatingStyle(int row, int column);
    int getCellFormattingStyle(int row, int column);
    String getColumnID(int column);
    String getColumnDescription(int column);
}
