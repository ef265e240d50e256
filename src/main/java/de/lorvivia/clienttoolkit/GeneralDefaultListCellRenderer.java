/*
 * Typed renderer built on DefaultListCellRenderer; the typed method passes its arguments unchanged
 * to the inherited untyped one.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class GeneralDefaultListCellRenderer<T> extends DefaultListCellRenderer implements GeneralListCellRenderer<T> {

    @Override
    public Component getSafeListCellRendererComponent(JList list, T value, int index, boolean isSelected, boolean cellHasFocus) {
        return getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }

}
