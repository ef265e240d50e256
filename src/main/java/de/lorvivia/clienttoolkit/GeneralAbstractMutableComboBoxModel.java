/*
 * Forwards the untyped add, insert and remove methods of MutableComboBoxModel to typed abstract
 * counterparts, casting each argument to T without a runtime check, so subclasses implement only
 * the typed versions.
 */
package de.lorvivia.clienttoolkit;

public abstract class GeneralAbstractMutableComboBoxModel<T>
        extends GeneralAbstractComboBoxModel<T>
        implements GeneralMutableComboBoxModel<T> {

    @Deprecated
    @Override
    public void addElement(Object obj) {
        addSafeElement((T) obj);
    }

    @Deprecated
    @Override
    public void insertElementAt(Object obj, int index) {
        insertSafeElementAt((T) obj, index);
    }

    @Deprecated
    @Override
    public void removeElement(Object obj) {
        removeSafeElement((T) obj);
    }

    @Override
    public abstract void addSafeElement(T element);

    @Override
    public abstract void insertSafeElementAt(T element, int index);

    @Override
    public abstract void removeSafeElement(T element);
}
