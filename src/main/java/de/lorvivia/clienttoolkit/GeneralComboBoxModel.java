/*
 * ComboBoxModel with typed getters and a typed selection setter.
 */
package de.lorvivia.clienttoolkit;

import javax.swing.ComboBoxModel;

public interface GeneralComboBoxModel<T> extends ComboBoxModel {

    @Override
    T getSelectedItem();

    @Override
    T getElementAt(int index);

    void setSelectedSafeItem(T item);

}
