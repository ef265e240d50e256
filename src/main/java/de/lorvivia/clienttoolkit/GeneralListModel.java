/*
 * ListModel whose getElementAt returns T, so callers read elements without casting.
 */
package de.lorvivia.clienttoolkit;

import javax.swing.ListModel;

public interface GeneralListModel<T> extends ListModel {

    /**
     * {@inheritDoc}
     * @see javax.swing.ListModel#getElementAt(int)
     */
    @Override
    T getElementAt(int index);
}
