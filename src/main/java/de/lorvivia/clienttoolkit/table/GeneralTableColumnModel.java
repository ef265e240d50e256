/*
 * Extends Swing's default column model with GeneralTableColumn-typed access, column visibility, a
 * column chooser popup, persistence to UElement trees and deep cloning. Showing and hiding only
 * call setVisible on a column and never remove it, so every index here counts hidden columns too;
 * GeneralTableColumnCache turns them into display positions. loadSettings and saveSettings share a
 * "columns" element with one "column" child per column carrying id, width and visible attributes.
 * The constructor sets a column margin of 0.
 */
package de.lorvivia.clienttoolkit.table;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class GeneralTableColumnModel extends DefaultTableColumnModel implements Cloneable {
    private static final String COLUMNS_EL ="columns";
    private static final String COLUMNS_COLUMN_EL ="column";
    private static final String COLUMNS_COLUMN_ID_ATTR ="id";
    private static final String COLUMNS_COLUMN_WIDTH_ATTR ="width";
    private static final String COLUMNS_COLUMN_VISIBLE_ATTR ="visible";


    public GeneralTableColumnModel() {
        setColumnMargin(0);
    }


    /**
     * Returns null here, so makeColumnMenu lists one checkbox item per column; a subclass can
     * return a single action that replaces that list.
     */
    public Action getEditColumnsAction(GeneralTable generalTable) {
        return null;
    }

    public JPopupMenu makeColumnMenu(final GeneralTable table) {
        JPopupMenu colMenu = new JPopupMenu();
        Action editColumnsAction = getEditColumnsAction(table);
        if (editColumnsAction != null) {
            colMenu.add(editColumnsAction);
        } else {
            for (int c = 0; c < getColumnCount(); c++) {
                GeneralTableColumn col = getGeneralColumn(c);
                JCheckBoxMenuItem mi = col.createMenuItem();
                colMenu.add(mi);
            }
        }

        // The style toggle appears only when the table's style supplies its own column model.
        if (table.getStyle() != null && table.getStyle().getTableColumnModel() != null) {
            colMenu.addSeparator();

            final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(CTMessages.getString("GeneralTableColumnModel.useColumnLayoutFromStyleCheckBoxMenuText"), table.isColumnModelFromStyle());
			colMenu.add(mi);

            mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					table.setColumnModelFromStyle(mi.isSelected());
				}
			});
        }

        return colMenu;
    }

    public int findModelIndex(int modelIndex) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumn(i).getModelIndex() == modelIndex) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first column whose ID equals id; columns that are not GeneralTableColumn are
     * skipped.
     */
    public int findID(String id) {
        assert id != null;

        for (int i = 0; i < getColumnCount(); i++) {
            TableColumn column = getColumn(i);

            if (column instanceof GeneralTableColumn) {
                if (id.equals(((GeneralTableColumn) column).getID())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public int findIndex(GeneralTableColumn column) {
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumn(i) == column) {
                return i;
            }
        }

        return -1;
    }

    public void showColumn(int n) {
        showColumn(n, true);
    }

    public GeneralTableColumn getGeneralColumn(int columnIndex) {
        return getColumn(columnIndex);
    }

    /**
     * Narrows the return type; a column that is not a GeneralTableColumn causes a
     * ClassCastException.
     */
    @Override
    public GeneralTableColumn getColumn(int columnIndex) {
        return (GeneralTableColumn) super.getColumn(columnIndex);
    }


    public GeneralTableColumn getColumnByModelIndex(int modelIndex) {
        int columnIndex = findModelIndex(modelIndex);
        if (columnIndex!=-1) {
            return getColumn(columnIndex);
        }

        return null;
    }

    public void showColumn(int columnIndex, boolean notify) {
        GeneralTableColumn gtc = getGeneralColumn(columnIndex);
        gtc.setVisible(true);
    }

    public void hideColumn(int columnIndex) {
        GeneralTableColumn gtc = getGeneralColumn(columnIndex);
        gtc.setVisible(false);
    }

    public void hideColumnByModelIndex(int modelIndex) {
        GeneralTableColumn gtc = getColumnByModelIndex(modelIndex);
        if (gtc == null) return;
        gtc.setVisible(false);
    }

    /**
     * Brackets the changes with setConfiguring so that GeneralTable listeners know a bulk change
     * is in progress.
     */
    public void hideColumns() {
        setConfiguring(true);
        for (int c = 0; c < getColumnCount(); c++) {
            getGeneralColumn(c).setVisible(false);
        }
        setConfiguring(false);
    }

    private void setConfiguring(boolean configuring) {
        TableColumnModelListener[] cmls = getColumnModelListeners();
        for (int c = 0; c < cmls.length; c++) {
            if (cmls[c] instanceof GeneralTable) {
                ((GeneralTable) cmls[c]).setConfiguring(configuring);
            }
        }
    }

    /**
     * Hides every column first, so columns without a matching saved entry stay hidden. Each saved
     * entry found by ID is moved to the position of that entry, so saved order B, unknown, A puts
     * B at 0 and A at 2. Width defaults to 75 and visibility to true; entries without an ID or
     * with an unknown ID are skipped but still take up a position.
     */
    public void loadSettings(UElement columnsEl) {
        if (columnsEl != null) {
            UNodeList columnNodes = columnsEl.getUElementsByTagName(COLUMNS_COLUMN_EL);
            int columnPosition = 0;

            hideColumns();
            for (int i = 0; i < columnNodes.size(); i++) {
                UElement columnEl = columnNodes.getElement(i);

                String id = columnEl.getAttributeValue(COLUMNS_COLUMN_ID_ATTR);
                int columnIndex = -1;

                if (id != null) {
                    columnIndex = findID(id);
                }

                if (columnIndex >= 0 && columnIndex < getColumnCount()) {
                    GeneralTableColumn column = getGeneralColumn(columnIndex);

                    if (columnPosition < getColumnCount()) {
                        moveColumn(columnIndex, columnPosition);
                    }

                    column.setPreferredWidth(columnEl.getIntegerAttribute(COLUMNS_COLUMN_WIDTH_ATTR, 75));

                    boolean visible = columnEl.getBooleanAttribute(COLUMNS_COLUMN_VISIBLE_ATTR, true);
                    column.setVisible(visible);
                }
                columnPosition++;
            }
        }
    }


    public UElement saveSettings(UElement parentEl) {
        return saveSettings(parentEl,COLUMNS_EL);
    }
    
    /**
     * Writes every column, visible or not, in column-model order, with the width taken from
     * getTruePreferredWidth; a column without an ID gets no id attribute and cannot be matched by
     * loadSettings.
     */
    public UElement saveSettings(UElement parentEl, String name) {
        UElement columnsEl = parentEl.createChildElement(name);

        Enumeration<TableColumn> en = getColumns();
        while (en.hasMoreElements()) {
            GeneralTableColumn tc = (GeneralTableColumn) en.nextElement();
            UElement columnEl = columnsEl.createChildElement(COLUMNS_COLUMN_EL);

            if (tc.getID() != null) {
                columnEl.setAttribute(COLUMNS_COLUMN_ID_ATTR, tc.getID());
            }

            columnEl.setAttribute(COLUMNS_COLUMN_WIDTH_ATTR, Integer.toString(tc.getTruePreferredWidth()));
            columnEl.setAttribute(COLUMNS_COLUMN_VISIBLE_ATTR, tc.isVisible());
        }

        return columnsEl;
    }


    @Override
    public GeneralTableColumnModel clone() {
        GeneralTableColumnModel clone = null;

        try {
            clone = (GeneralTableColumnModel) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }

        // super.clone shares the tableColumns vector, so it is replaced before the copies are
        // added; otherwise addColumn would also add them to this model.
        clone.tableColumns = new Vector<TableColumn>();

        // the clone gets its own selection model, listener list and column copies
        if (selectionModel instanceof DefaultListSelectionModel) {
            try {
                clone.selectionModel = (ListSelectionModel) ((DefaultListSelectionModel) selectionModel).clone();
            } catch (CloneNotSupportedException e2) {
            }
        } else {
            clone.selectionModel = clone.createSelectionModel();
        }
        // A fresh listener list keeps this model's listeners from receiving the clone's events;
        // changeEvent is cleared so the clone builds its own when it first needs one.
        clone.listenerList = new EventListenerList();
        clone.changeEvent = null;

        try {
            for (int i = 0; i < getColumnCount(); i++) {
                // Each column is cloned, so width or visibility changes on the clone do not reach
                // this model.
                clone.addColumn((GeneralTableColumn)getGeneralColumn(i).clone());
            }
        } catch (CloneNotSupportedException e1) {
        }

        return clone;
    }
}
