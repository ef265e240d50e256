package de.lorvivia.clienttoolkit;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * Vector-backed typed list model. selectedObject is only cleared here, in clear(), and never set.
 */
public class GeneralDefaultListModel<T> extends AbstractListModel implements GeneralListModel<T> {

    protected Vector<T> objects = new Vector<T>();

    /** Currently selected object. */
    protected T selectedObject;

    public Collection<T> getElements() {
        // A read-only live view; it shows later changes and cannot be used to modify the list.
        return Collections.unmodifiableCollection(objects);
    }

    /**
     * Returns the value at the specified index.
     *
     * @param index  the requested index
     *
     * @return the element at the index, or <code>null</code> if
     *  <code>index</code> is out of bounds
     *
     * @see #get
     */
    @Override
    public T getElementAt(int index) {
        return get(index);
    }

    /**
     * Returns the value at the specified index.
     *
     * @param index  the requested index
     *
     * @return the element at position specified by <code>index</code>,
     * or <code>null</code> if the <code>index</code> is out of bounds
     *
     * @see java.util.Vector#get
     *
     */
    public T get(int index) {
        // Out-of-range indexes return null instead of throwing, unlike set, insertElementAt and
        // remove.
        if (index >= 0 && index < objects.size()) {
            return objects.elementAt(index);
        }
        else {
            return null;
        }
    }

    /**
     * Sets the component at the specified index of this
     * <code>GeneralDefaultListModel</code> to be the specified
     * object. The previous object at that position is discarded.
     * <p>
     * An <code>ArrayIndexOutOfBoundsException</code> will be thrown
     * if the index was invalid.
     *
     * @param element the object to add as an element of this list
     * @param index the index specified the location of the object
     * @exception ArrayIndexOutOfBoundsException Invalid index
     *
     * @see #set
     */
    public void setElementAt(T element, int index) {
        set(index, element);
    }

    /**
     * Replaces the element at the specified position in this list with the
     * specified element.
     *
     * @throws java.lang.ArrayIndexOutOfBoundsException if the index was invalid
     * @param element the object to add as an element of this list
     * @param index the index specified the location of the object
     * @return the element previously at the specified position
     * @see java.util.Vector#set
     */
    public T set(int index, T element) {
        // Throws ArrayIndexOutOfBoundsException for an invalid index before any event is fired.
        T old = objects.set(index, element);
        fireContentsChanged(this, index, index);

        return old;
    }

    /**
     * Inserts the specified object as an element at the specified
     * position in this list.
     * @param element the object to add as an element of this list
     * @param index the index specified the location of the object
     * @throws ArrayIndexOutOfBoundsException Invalid index
     */
    public void insertElementAt(T element, int index) {
        objects.insertElementAt(element, index);
        fireIntervalAdded(this, index, index);
    }

    /**
     * Adds the specified object as an element of this list.
     *
     * @param element the object to add as an element of this list
     */
    public void addElement(T element) {
        objects.addElement(element);

        // The event covers only the new last index, for example index 3 after adding to a list of
        // 3.
        fireIntervalAdded(this, objects.size() - 1, objects.size() - 1);
    }

    /**
     * Deletes the first occurrence of the specified component from this list
     * and returns true. If the specified object is not an element of
     * this list, no action is taken and we return false.
     * <p>
     * If successful, an <code>intervalRemoved</code> event is fired.
     *
     * @param element the component to be removed
     * @return true if the component is removed, false otherwise
     * @see java.util.Vector#removeElement
     */
    public boolean removeElement(T element) {
        // Matches with equals, and removes only the first occurrence.
        int i = objects.indexOf(element);
        if (i < 0) {
            return false;
        }
        else {
            objects.remove(i);
            fireIntervalRemoved(this, i, i);
            return true;
        }
    }

    /**
     * Removes the object at the specified index from this list.
     * @param i the index specified the object
     * @return the object that was located at the specified index
     */
    public T remove(int i) {
        T t = objects.remove(i);
        fireIntervalRemoved(this, i, i);
        return t;
    }

    /**
     * Removes all components from this list and sets the size of this list to zero.
     */
    public void removeAllElements() {
        clear();
    }

    /**
     * Returns the index to the first occurrence of the specified element in this list,
     * or returns -1 if the element is not found in the list.
     *
     * @param element an object
     * @return the index of the located object
     * @see java.util.Vector#indexOf
     */
    public int indexOf(T element) {
        return objects.indexOf(element);
    }

    /**
     * Removes all of the elements from this list. The list will be empty
     * after this call returns.
     */
    public void clear() {
        // The selection is cleared even when the list is already empty, but no event fires then.
        selectedObject = null;

        if (objects.size() == 0) {
            return;
        }

        // lastIndex must be read before clearing, because the event needs the old range, for
        // example 0 to 4 for 5 items.
        int lastIndex = objects.size() - 1;
        objects.removeAllElements();

        fireIntervalRemoved(this, 0, lastIndex);
    }

    /**
     * Returns the number of components in this list.
     * <p>
     * This method is identical to {@link #size}.
     */
    @Override
    public int getSize() {
        return objects.size();
    }

    /**
     * Returns the number of components in this list.  This method is
     * identical to {@link #getSize}.
     *
     * @return the number of components in this list
     *
     * @see #getSize
     *
     * @see java.util.Vector#size
     */
    public int size() {
        return objects.size();
    }

}
