/*
 * Typed counterpart of ListCellRenderer; GeneralList and GeneralComboBox adapt between the two
 * with private proxies.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Component;

import javax.swing.JList;

public interface GeneralListCellRenderer<T> {

    Component getSafeListCellRendererComponent(JList list, T value, int index, boolean isSelected, boolean cellHasFocus);

}
