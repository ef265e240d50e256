/*
 * Mutable combo box model that adds typed add, insert and remove methods beside those inherited
 * from MutableComboBoxModel.
 */
package de.lorvivia.clienttoolkit;

import javax.swing.MutableComboBoxModel;

public interface GeneralMutableComboBoxModel<T>
        extends GeneralComboBoxModel<T>, MutableComboBoxModel {

    void addSafeElement(T element);

    void insertSafeElementAt(T element, int index);

    void removeSafeElement(T element);
}
