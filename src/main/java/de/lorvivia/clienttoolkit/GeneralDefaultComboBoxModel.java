/*
 * Vector-backed typed combo box model that keeps the selected item apart from the list and fires
 * list events on each change. The array and Vector constructors select the first element. Adding
 * to an empty list selects that element, and removing the selected element first moves the
 * selection to a neighbour.
 */
package de.lorvivia.clienttoolkit;

import java.util.Vector;

public class GeneralDefaultComboBoxModel<T> extends GeneralAbstractMutableComboBoxModel<T> {

    private Vector<T> items;
    private T selectedItem;

    public GeneralDefaultComboBoxModel() {
        items = new Vector<T>();
    }

    public GeneralDefaultComboBoxModel(T[] items) {
        this.items = new Vector<T>(items.length);

        if (items.length == 0) {
            return;
        }

        for (int i = 0; i != items.length; i++) {
            this.items.add(items[i]);
        }
        selectedItem = this.items.get(0);
    }

    public GeneralDefaultComboBoxModel(Vector<T> v) {
        // The caller's Vector becomes the storage itself, so changes made to it directly fire no
        // events.
        items = v;

        if (v.size() > 0) {
            selectedItem = v.get(0);
        }
    }

    @Override
    public void addSafeElement(T element) {
        int interval = items.size();
        items.add(element);
        fireIntervalAdded(this, interval, interval);
        // Auto-selection happens only for a non-null element added to an empty list while nothing
        // is selected.
        if (interval == 0 && element != null && selectedItem == null) {
            setSelectedSafeItem(element);
        }
    }

    @Override
    public T getElementAt(int i) {
        // An out-of-range index yields null instead of an exception.
        if (i >= 0 && i < items.size()) {
            return items.get(i);
        }
        else {
            return null;
        }
    }

    public int getIndexOf(T element) {
        return items.indexOf(element);
    }

    @Override
    public T getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public void insertSafeElementAt(T element, int index) {
        // Inserting never changes the selection; an index outside 0..size makes the Vector throw.
        items.add(index, element);
        fireIntervalAdded(this, index, index);
    }

    public void removeAllElements() {
        int prevsize = items.size();
        // The selection is cleared either way, but a removal event for 0..prevsize-1 fires only
        // when there were elements.
        if (prevsize > 0) {
            items.clear();
            selectedItem = null;
            fireIntervalRemoved(this, 0, prevsize - 1);
        }
        else {
            selectedItem = null;
        }
    }

    @Override
    public void removeSafeElement(T element) {
        int index = items.indexOf(element);

        if (index == -1) {
            return;
        }
        removeElementAt(index);
    }

    @Override
    public void removeElementAt(int index) {
        // The selection moves before the element is removed. For [a, b, c]: removing selected b at
        // 1 selects a, removing selected a at 0 selects b, and removing the only element selects
        // null.
        if (items.get(index) == selectedItem) {
            if (index == 0) {
                setSelectedSafeItem((items.size() == 1) ? null :
                        items.get(1));
            }
            else {
                setSelectedSafeItem(items.get(index - 1));
            }
        }
        items.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    @Override
    public void setSelectedSafeItem(T element) {
        // The identity check also covers null against null; with the equals check, reselecting the
        // same item fires no event.
        if (selectedItem == element) {
            return;
        }
        else if (selectedItem != null && selectedItem.equals(element)) {
            return;
        }
        selectedItem = element;
        // The range -1..-1 marks a selection change rather than a change to list contents.
        fireContentsChanged(this, -1, -1);
    }

}
