package de.lorvivia.clienttoolkit.table.rowsorter;

import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.table.TableModel;

/**
 * Generic RowSorter modelled after the Swing RowSorter,
 * usable for arbitrary TableModels.
 */
public abstract class GeneralRowSorter<M extends TableModel> {

    /**
     * {@code SortKey} represents a sort key of a column. A {@code SortKey}
     * consists of a numeric column index in the <em>model</em> and a sort order.
     */
    public static class SortKey {
        private final int column;
        private final GeneralSortOrder sortOrder;

        /**
         * Creates a new {@code SortKey} using the specified column
         * and sort order.
         *
         * @param column numeric column index in the model
         * @param sortOrder sort order for this sort key
         */
        public SortKey(int column, GeneralSortOrder sortOrder) {
            this.column = column;
            this.sortOrder = sortOrder;
        }

        /**
         * Returns the column index of this {@code SortKey} in terms
         * of the model.
         *
         * @return the column index in terms of the model
         */
        public int getColumn() {
            return column;
        }

        /**
         * Returns the sort order of this {@code SortKey}.
         *
         * @return the sort order
         */
        public GeneralSortOrder getSortOrder() {
            return sortOrder;
        }

        /**
         * Returns the hash code value for this {@code SortKey}.
         *
         * @return the hash code
         */
        public int hashCode() {
            // Column index goes in the high bits so that keys differing in column or order rarely
            // collide.
            return column << 16 ^ sortOrder.hashCode();
        }

        /**
         * Returns true if this {@code SortKey} is the same as the specified
         * {@code SortKey}.
         *
         * @param o the object to compare this {@code SortKey} against
         * @return true if the specified object is equal to this {@code SortKey},
         *              false otherwise
         */
        public boolean equals(Object o) {
            if (!(o instanceof SortKey)) return false;
            SortKey other = (SortKey)o;
            // Compared by identity, which is exact for enum constants.
            return other.column == column &&
                    other.sortOrder == sortOrder;
        }
    }

    /** List of listeners. */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Returns the {@code List} of {@code SortKey}s being used for
     * sorting. The {@code List} is in order from highest precedence to
     * lowest. That is, the first {@code SortKey} is the primary sort
     * key. An empty List indicates not sorted.
     *
     * @return the sort keys
     */
    public abstract List<? extends SortKey> getSortKeys();

    /**
     * Returns the number of elements being sorted.
     *
     * @return the number of elements being sorted
     */
    public abstract int getViewRowCount();

    /**
     * Returns the number of elements in the underlying model.
     *
     * @return the number of elements in the underlying model
     */
    public abstract int getModelRowCount();

    /**
     * Returns true if the column is sortable.
     *
     * @param column the index, in terms of the model, of the desired column
     * @return true if the column is sortable.
     */
    public abstract boolean isSortable(int column);

    /**
     * Returns the table model used by this RowSorter.
     *
     * @return the model
     */
    public abstract M getModel();

    /**
     * Updates the sorter's state in response to the structure
     * of the model changing.
     *
     * @see #allRowsChanged
     */
    public abstract void modelStructureChanged();

    /**
     * Updates the sorter's state in response to the model changing
     * significantly.
     *
     * @see #setSortKeys
     * @see #toggleSortOrder
     * @see #modelStructureChanged()
     */
    public abstract void allRowsChanged();

    /**
     * Updates the sorter's state in response to the model
     * receiving new rows.
     *
     * @param firstRow the first row, in terms of the model,  of the inserted
     *        rows to update the sort based on
     * @param endRow   the last row, in terms of the model,  of the inserted
     *        rows to update the sort based on
     */
    public abstract void rowsInserted(int firstRow, int endRow);

    /**
     * Updates the sorter's state in response to rows
     * being deleted from the model.
     *
     * @param firstRow the first row, in terms of the model,  of the deleted
     *        rows to update the sort based on
     * @param endRow   the last row, in terms of the model,  of the deleted
     *        rows to update the sort based on
     */
    public abstract void rowsDeleted(int firstRow, int endRow);

    /**
     * Updates the sorter's state in response to the contents
     * of the model changing.
     *
     * @param firstRow the first row, in terms of the model,  of the changed
     *        range to update the sort based on
     * @param endRow   the last row, in terms of the model,  of the changed
     *        range to update the sort based on
     */
    public abstract void rowsUpdated(int firstRow, int endRow);

    /**
     * Updates the sorter's state in response to the contents
     * of a column changing.
     *
     * @param firstRow the first row, in terms of the model,  of the changed
     *        range to update the sort based on
     * @param endRow   the last row, in terms of the model,  of the changed
     *        range to update the sort based on
     * @param column   the column, in terms of the model,  of the changed
     *        column to update the sort based on
     */
    public abstract void rowsUpdated(int firstRow, int endRow, int column);

    /**
     * Converts a row index from view coordinates to the corresponding
     * index in the model.
     *
     * @param index row index in terms of the view
     * @return index row index in terms of the model
     */
    public abstract int convertRowIndexToModel(int index);

    /**
     * Converts a row index from model coordinates to view
     * coordinates.
     *
     * @param index row index in terms of the model
     * @return index row index in terms of the view
     */
    public abstract int convertRowIndexToView(int index);

    /**
     * Sets the keys used for sorting. A sort will occur to
     * reflect the new keys, if {@code sortKeys} does not
     * equal the current keys, a {@code sortOrderChanged} will then
     * be generated.
     *
     * @param sortKeys new sort keys
     */
    public abstract void setSortKeys(List<? extends SortKey> sortKeys);

    /**
     * Toggles the sort order of the specified {@code column}, adding
     * the specified column as the primary sort column if necessary.
     * If the specified column is not sorted, it is added as the
     * highest precedence.  Otherwise, the sort order of the column is
     * toggled.
     *
     * @param column column index, in terms of the model, to toggle the
     *        sort order of
     */
    public abstract void toggleSortOrder(int column);

    /**
     * Adds a listener for {@code GeneralRowSorterEvent}s. Use
     * {@code removeRowSorterListener} to remove the listener.
     *
     * @param l <code>GeneralRowSorterListener</code> to add
     */
    public void addRowSorterListener(GeneralRowSorterListener l) { listenerList.add(GeneralRowSorterListener.class, l); }

    /**
     * Removes a listener previous added with
     * {@code addRowSorterListener}.
     *
     * @param l the listener to remove
     * @see #addRowSorterListener
     */
    public void removeRowSorterListener(GeneralRowSorterListener l) { listenerList.remove(GeneralRowSorterListener.class, l); }

    /** Fires the event to all listeners, last added first. */
    private void fireEvent(GeneralRowSorterEvent e) {
        // The listener list alternates class and instance entries, so the loop steps by two from
        // the end, calling the most recently added listener first.
        Object[] listenersA = listenerList.getListenerList();
        for (int i = listenersA.length-2; i>=0; i-=2) {
            if (listenersA[i]==GeneralRowSorterListener.class) {
                ((GeneralRowSorterListener)listenersA[i+1]).sorterChanged(e);
            }
        }
    }

    /**
     * Creates and fires a 'fireSorterChanged' event where
     * the source index list has changed.
     * @param lastRowIndexToModel rows before
     */
    protected void fireRowSorterChanged(int[] lastRowIndexToModel) {
        // The previous mapping travels with the event so listeners can map old view rows to new
        // ones.
        fireEvent(new GeneralRowSorterEvent(this, GeneralRowSorterEvent.Type.SORTED, lastRowIndexToModel));
    }

    /**
     * Creates and fires a 'sortOrderChanged' event.
     */
    protected void fireSortOrderChanged() {
        // This event carries no mapping; it only signals new sort keys or a changed sorting
        // setting.
        fireEvent(new GeneralRowSorterEvent(this));
    }
}
