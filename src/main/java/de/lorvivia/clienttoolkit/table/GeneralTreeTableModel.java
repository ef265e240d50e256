/*
 * Tree model that also supplies table columns, with cell values, classes and editing looked up per
 * tree node and column.
 */
package de.lorvivia.clienttoolkit.table;

import javax.swing.tree.TreeModel;

public interface GeneralTreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);


    Class<?> getCellClass(Object node, int column);


    Object getValueAt(Object node, int column);

    boolean isCellEditable(Object node, int column);

    void setValueAt(Object value, Object node, int column);
}
