/*
 * Supplies the header popup menu of a GeneralTable through a lazily created shared instance that
 * setInstance can replace. It returns null for a null table and otherwise a new
 * DefaultHeaderPopupMenu of that table.
 */
package de.lorvivia.clienttoolkit.table;

import javax.swing.JPopupMenu;

public class GeneralTableHeaderPopupMenuFactory {
    private static GeneralTableHeaderPopupMenuFactory instance;

    public static GeneralTableHeaderPopupMenuFactory getInstance() {
        if(instance==null) instance=new GeneralTableHeaderPopupMenuFactory();
        return instance;
    }

    public static void setInstance(GeneralTableHeaderPopupMenuFactory instance) {
        GeneralTableHeaderPopupMenuFactory.instance=instance;
    }

    public JPopupMenu createHeaderPopupMenu(GeneralTable table) {
        return table==null?null:table.new DefaultHeaderPopupMenu();
    }
}
