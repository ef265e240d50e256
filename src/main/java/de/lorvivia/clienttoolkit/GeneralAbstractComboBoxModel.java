/*
 * Routes ComboBoxModel's untyped setSelectedItem to setSelectedSafeItem, so subclasses implement
 * only the typed setter.
 */
package de.lorvivia.clienttoolkit;

import javax.swing.AbstractListModel;

public abstract class GeneralAbstractComboBoxModel<T> extends AbstractListModel implements GeneralComboBoxModel<T> {

    @Deprecated
    @Override
    public void setSelectedItem(Object anItem) {
        setSelectedSafeItem((T) anItem);
    }

    @Override
    public abstract void setSelectedSafeItem(T item);
}
