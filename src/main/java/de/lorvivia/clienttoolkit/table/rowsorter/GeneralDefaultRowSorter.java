package de.lorvivia.clienttoolkit.table.rowsorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Default generic RowSorter implementation. The sorter keeps a mapping
 * between view and model row indices, which is rebuilt or updated when the
 * sort keys or the model change. If a {@code Comparator} is specified for a
 * column, then it is invoked on the value fetched from the
 * {@code TableModel}; otherwise the values are tested for Comparability,
 * and if they are Comparable, the {@code compareTo} method is used; if the
 * objects are not Comparable, the {@code toString} method is used. If you
 * wish to exert more control over when the model is resorted, use
 * {@code setSortsOnUpdates}.
 */
public class GeneralDefaultRowSorter<M extends TableModel> extends GeneralRowSorter<M> {

    /** Maps from the view to model. */
    private int[] viewToModel;
    /** Maps from the model to view. */
    private int[] modelToView;
    /** Sort keys. */
    private List<SortKey> sortKeys;

    /** Max number of sort keys. */
    private int maxSortKeys;
    /** Dirty flag. */
    private boolean dirty;
    /** The Model. */
    private M model;
    /** Column Info. */
    private Column[] columns;
    /** do we sort on updates? */
    private boolean sortsOnUpdates;

    /**
     * Creates a new instance of {@code DefaultRowSorter}.
     * @param model the model, must not be null
     */
    public GeneralDefaultRowSorter(M model)  {
        this.model = model;
        sortKeys = Collections.emptyList();
        maxSortKeys = 1;
        // Builds the per-column state and the initial mapping; the model must already report its
        // column count here.
        modelStructureChanged();
    }

    /**
     * Sets the sort keys. The order of the sort keys determines which column
     * to sort first and which column to sort next.  For example, if
     * the {@code sortKeys} array contains three
     * elements: the elements of the model will first be sorted by the column
     * specified by the element at index 0 in the {@code sortKeys}
     * array, then by the element at index 1 and finally by the element
     * at index 2, and so on until all sort keys have been applied.
     * <p>
     * A {@code null} or empty list causes the model order to be used.
     * <p>
     * If this differs from the current sort keys, a sort will occur,
     * and a {@code sortOrderChanged} event will be sent.
     *
     * @param sortKeys the new keys to sort by
     */
    @Override
    public void setSortKeys(List<? extends SortKey> sortKeys) {
        List<SortKey> oldValue = this.sortKeys;
        if (sortKeys == null || sortKeys.isEmpty()) {
            this.sortKeys = Collections.emptyList();
        } else {
            // Copied and made unmodifiable so later changes to the caller's list cannot alter the
            // sort without an event.
            this.sortKeys = Collections.unmodifiableList(new ArrayList<SortKey>(sortKeys));
        }
        // An equal key list triggers neither an event nor a resort.
        if (!this.sortKeys.equals(oldValue)) {
            fireSortOrderChanged();
            // The sorter is marked dirty before sort, otherwise sort returns at once without
            // resorting.
            dirty = true;
            sort();
        }
    }

    /**
     * Toggles the sort order of the column at {@code column}.
     *
     * If the specified column is not sorted, it becomes the primary sort
     * key in ascending order.
     * If the specified column is already the primary sort key, its order
     * toggles: ascending becomes descending, anything else ascending.
     * If the specified column is a secondary sort key, it becomes the
     * primary sort key in ascending order.
     * Nothing happens if the column is not sortable or the maximum number
     * of sort keys is less than 1.
     *
     * @param column the index, in terms of the model, of the column to toggle
     *        the sort order for
     */
    @Override
    public void toggleSortOrder(int column) {
        // maxSortKeys only gates toggling here; the key list is never trimmed to that limit.
        if (isSortable(column) && maxSortKeys >= 1) {
            boolean first = true;
            List<SortKey> sortKeys = new ArrayList<SortKey>(getSortKeys());
            for(Iterator<SortKey> it = sortKeys.iterator(); it.hasNext(); ) {
                SortKey key = it.next();
                if (key.getColumn() == column) {
                    // Only the primary key can be toggled; index 0 is replaced in place, so the
                    // column keeps its position.
                    if (first) {
                        // Find it and make it be the main sort.
                        sortKeys.set(0, new SortKey(column,
                                (key.getSortOrder() == GeneralSortOrder.ASCENDING) ?
                                        GeneralSortOrder.DESCENDING : GeneralSortOrder.ASCENDING));
                        // Any order other than ASCENDING, including UNSORTED, becomes ASCENDING.
                        setSortKeys(sortKeys);
                    } else {
                        // Found, but not new main sort.
                        it.remove();
                        sortKeys.add(0, new SortKey(column, GeneralSortOrder.ASCENDING));
                        setSortKeys(sortKeys);
                    }
                    return;
                }
                first = false;
            }
            // Not found at all, add it to main sort.
            sortKeys.add(0, new SortKey(column, GeneralSortOrder.ASCENDING));
            setSortKeys(sortKeys);
        }
    }

    /**
     * Returns current sort keys.
     *
     * @return the current sort keys; will never return null
     */
    @Override
    public List<? extends SortKey> getSortKeys() {
        return sortKeys;
    }

    /**
     * Sets the maximum number of sort keys.
     *
     * Default is 1.
     *
     * @param max the new maximum number of sort keys; values below 1
     *        disable {@code toggleSortOrder}
     */
    public void setMaxSortKeys(int max) {
        maxSortKeys = max;
    }

    /**
     * Returns the maximum number of sort keys.
     *
     * @return the maximum number of sort keys
     */
    public int getMaxSortKeys() {
        return maxSortKeys;
    }

    /**
     * Sets whether or not updates cause the data in the model to be resorted.
     * <p>
     * You can toggle this on and off as you would like the table resorted in
     * response to updates to the model.
     * <p>
     * This is set to false by default.
     *
     * @param sortsOnUpdates whether or not update events should trigger a
     *        resort
     */
    public void setSortsOnUpdates(boolean sortsOnUpdates) {
        if (sortsOnUpdates == this.sortsOnUpdates) {
            return;
        }
        this.sortsOnUpdates = sortsOnUpdates;
        fireSortOrderChanged();
        if (dirty) {
            sort();
        }
    }

    /**
     * Returns whether or not updates cause the data in the model to be
     * resorted. This is set to false by default.
     *
     * @return whether or not an update triggers a resort
     */
    public boolean getSortsOnUpdates() {
        return sortsOnUpdates;
    }

    private boolean isSorted() {
        // An empty list or an UNSORTED primary key counts as unsorted, and sort then drops the
        // mapping.
        return sortKeys != null && !sortKeys.isEmpty() && sortKeys.get(0).getSortOrder() != GeneralSortOrder.UNSORTED;
    }

    public Comparator<?> getComparator(int column) {
        // Column is a model index; an index outside the column count throws
        // ArrayIndexOutOfBoundsException.
        return columns[column].comparator;
    }

    /**
     * Sets the {@code Comparator} to use when sorting the specified
     * column.
     *
     * The {@code Comparator} must handle the values of the column being sorted.
     *
     * @param column the index, in terms of the model, of the column to sort on
     * @param comparator the comparator to use for sorting the column,
     *        or {@code null} to specify that the default rules should
     *        be used again
     */
    public void setComparator(int column, Comparator<?> comparator) {
        // Changing a comparator does not resort; the new order applies on the next sort.
        columns[column].comparator = comparator;
    }

    /**
     * Returns the number of elements being sorted.
     *
     * @return the number of elements being sorted
     */
    @Override
    public int getViewRowCount() {
        // The view shows every model row, since this sorter never filters rows.
        return model.getRowCount();
    }

    /**
     * Returns the number of elements in the underlying model.
     *
     * @return the number of elements in the underlying model
     */
    @Override
    public int getModelRowCount() {
        return model.getRowCount();
    }

    /**
     * The table model used by this RowSorter.
     *
     * @return the model
     */
    @Override
    public M getModel() {
        return model;
    }

    /**
     * Sets whether the specified column can be sorted. Default is true.
     *
     * @param column the index, in terms of the model, of the column
     *        to specify if it can be sorted
     * @param sortable determines if the column can be sorted
     */
    public void setSortable(int column, boolean sortable) {
        columns[column].sortable = sortable;
    }

    /**
     * Returns true if the column is sortable.
     *
     * @param column the index, in terms of the model, of the desired column
     * @return true if the column is sortable.
     */
    @Override
    public boolean isSortable(int column) {
        return columns[column].sortable;
    }

    //
    //
    // Local implementation methods
    //

    /**
     * Rebuilds the model to view mapping from the view to model mapping.
     */
    private void syncModelToView() {
        // A null view mapping means model order, so the reverse mapping is cleared too.
        if (viewToModel == null) {
            modelToView = null;
            return;
        }

        if (modelToView == null ||
                modelToView.length != viewToModel.length) {
            modelToView = new int[viewToModel.length];
        }
        // Entries stay -1 for model rows not present in the view mapping.
        Arrays.fill(modelToView, -1);
        for (int i = 0; i < viewToModel.length; i++) {
            // Each view position is written under its model row, e.g. viewToModel {2,0,1} gives
            // modelToView {1,2,0}.
            modelToView[viewToModel[i]] = i;
        }
    }

    /**
     * Returns a copy of the current view to model mapping.
     *
     * @return the mapping, or {@code null} if the rows are not sorted
     */
    public int[] getViewToModelMapping() {
        return viewToModel == null ? null : viewToModel.clone();
    }

    /**
     * Sets the view to model mapping. The given array is copied.
     *
     * @param viewToModel the new mapping, or {@code null} for the model order
     * @throws IllegalStateException if the mapping size does not match the
     *         row count of the model
     */
    public void setViewToModelMapping(int[] viewToModel) {
        // A null mapping is allowed and means model order; any other size must equal the row
        // count.
        if (viewToModel != null && viewToModel.length != model.getRowCount()) {
            throw new IllegalStateException("mapping size (" + viewToModel.length + ") does not match row count ("
                    + model.getRowCount() + ")");
        }
        this.viewToModel = viewToModel == null ? null : viewToModel.clone();
        syncModelToView();
        // Marked dirty so the next sort rebuilds the order from this mapping.
        dirty = true;
    }

    @Override
    public void modelStructureChanged() {
        int columnCount = model.getColumnCount();
        // All comparators and sortable flags reset to defaults, because the column count may have
        // changed.
        columns = new Column[columnCount];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Column();
        }
        viewToModel = null;
        // Sort keys are dropped since their column indices may no longer be valid.
        sortKeys = Collections.emptyList();
        dirty = true;
        sort();
    }

    @Override
    public void allRowsChanged() {
        viewToModel = null;
        dirty = true;
        sort();
    }

    @Override
    public void rowsInserted(int firstRow, int endRow) {
        // Update the mapping array for the new values.
        int newRowCount = endRow - firstRow + 1;
        // An end before the start means an empty range and is ignored.
        if (newRowCount <= 0) {
            // bogus event
            return;
        }
        // Inserting more than a quarter of the current rows resorts fully; e.g. 100 rows allow up
        // to 25 incremental inserts.
        if (dirty || viewToModel == null ||
                newRowCount > viewToModel.length / 4) {
            // If we're already dirty, or the number of rows being inserted is
            // large, don't bother trying to treat the insert as special,
            // just resort.
            viewToModel = null;
            dirty = true;
            sort();
            return;
        }

        int[] lastViewToModel = viewToModel;
        Integer[] recentlyInserted = new Integer[newRowCount];
        for (int counter = 0; counter < newRowCount; counter++) {
            recentlyInserted[counter] = firstRow + counter;
        }

        Integer[] oldViewToModel = new Integer[viewToModel.length];
        for (int counter = 0; counter < viewToModel.length; counter++) {
            int oldIndex = viewToModel[counter];
            // Existing model indices at or after the insert point shift up by the number of
            // inserted rows, e.g. inserting 3 at row 5 turns 7 into 10.
            oldViewToModel[counter] = oldIndex >= firstRow ?
                    oldIndex + newRowCount : oldIndex;
        }

        viewToModel = new int[viewToModel.length + newRowCount];

        // The old mapping must already be shifted, otherwise the comparator reads the wrong model
        // rows.
        insertSorted(viewToModel, oldViewToModel, recentlyInserted,
                getRowComparator());

        // And update the modelToView mapping.
        syncModelToView();

        // Listeners receive the pre-insert mapping so they can translate old view indices.
        fireRowSorterChanged(lastViewToModel);

    }

    private static void insertSorted(int[] dest, Integer[] oldViewToModel,
                                     Integer[] recentlyInserted, Comparator<Integer> rowComparator) {
        // New rows are sorted first so each binary search can start where the previous insert
        // ended.
        Arrays.sort(recentlyInserted, rowComparator);

        // Insert the sorted elements, and recreate the mapping.
        int lastIndex = 0;
        int lastOldIndex = 0;
        for (int counter = 0, len = recentlyInserted.length;
             counter < len; counter++) {
            Integer inserted = recentlyInserted[counter];
            // Search starts at lastOldIndex because the inserted rows ascend; the comparator never
            // returns 0 for distinct rows, so the result is always a negative insertion point.
            int index = Arrays.binarySearch(oldViewToModel,
                    lastOldIndex, oldViewToModel.length, inserted, rowComparator);
            if (index < 0) {
                index = -index - 1;
            }
            // Copy the indices not yet copied.
            int countToCopy = index - lastOldIndex;
            for (int copyI = 0; copyI < countToCopy; copyI++) {
                dest[lastIndex++] = oldViewToModel[lastOldIndex++];
            }
            // And add in the newly added index
            dest[lastIndex++] = inserted;
        }
        // And finish copying the old indices over.
        while (lastOldIndex < oldViewToModel.length) {
            dest[lastIndex++] = oldViewToModel[lastOldIndex++];
        }
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow, int column) {
        // Updates to a column that is not an active sort key cannot change the order.
        if (!isSortColumn(column)) {
            return;
        }
        rowsUpdated(firstRow, endRow);
    }

    @Override
    public void rowsUpdated(int firstRow, int endRow) {
        // With resorting on updates off, only the dirty flag is set and the view keeps its stale
        // order.
        if (!sortsOnUpdates) {
            dirty = true;
            return;
        }

        int count = endRow - firstRow + 1;
        if (count <= 0) {
            // Bogus notification.
            return;
        }
        // Same quarter threshold as inserts; beyond it a full resort is cheaper.
        if (dirty || viewToModel == null || count > viewToModel.length / 4) {
            // If we're already dirty, there's a lot of rows being updated or
            // we don't have a mapping anymore, just resort.
            dirty = true;
            sort();
            return;
        }

        // We need to:
        // 1. Collect the updated indices.
        // 2. Remove the old references
        // 3. Add in the new references

        int[] lastViewToModel = viewToModel == null ? null : viewToModel.clone();

        // 1. Collect the updated indices.
        Integer[] inserted = new Integer[count];
        for (int i = 0; i < count; i++) {
            inserted[i] = firstRow + i;
        }

        // 2. Remove the old references
        Integer[] oldViewToModel = new Integer[viewToModel.length - count];
        int oldViewIndex = 0;
        for (int i = 0; i < viewToModel.length; i++) {
            int modelIndex = viewToModel[i];
            if (modelIndex < firstRow || modelIndex > endRow) {
                oldViewToModel[oldViewIndex++] = modelIndex;
            }
        }

        // 3. Add in the new references
        insertSorted(viewToModel, oldViewToModel, inserted, getRowComparator());

        syncModelToView();

        // Listeners are only notified when the update actually moved a row.
        if (!Arrays.equals(lastViewToModel, viewToModel)) {
            fireRowSorterChanged(lastViewToModel);
        }
    }

    private boolean isSortColumn(int col) {
        for (SortKey colKey : sortKeys) {
            if (colKey.getColumn() == col &&
                    colKey.getSortOrder() != GeneralSortOrder.UNSORTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void rowsDeleted(int firstRow, int endRow) {
        // With no mapping, the model order is used and there is nothing to adjust.
        if (viewToModel != null) {

            // Remove the rows in viewToModel and adjust any indexes greater
            // than endRow to shift by a value of modelRowCount.
            int modelRowCount = endRow - firstRow + 1;
            if (modelRowCount <= 0) {
                // Bogus notification.
                return;
            }

            int[] lastRowIndexToModel = viewToModel;

            // Sized from the model, which must already have removed the rows when this is called.
            int[] newViewToModel = new int[model.getRowCount()];
            int newViewToModelIndex = 0;

            // Remove the indexes between firstRow and endRow from
            // the mapping.
            for (int counter = 0; counter < viewToModel.length; counter++) {
                if (viewToModel[counter] < firstRow) {
                    newViewToModel[newViewToModelIndex++] = viewToModel[counter];
                } else if (viewToModel[counter] > endRow) {
                    newViewToModel[newViewToModelIndex++] =
                            viewToModel[counter] - modelRowCount;
                }
            }
            viewToModel = newViewToModel;

            // Update the other mapping
            syncModelToView();

            fireRowSorterChanged(lastRowIndexToModel);
        }
    }

    /**
     * Returns whether the specified column is flagged to be compared
     * by its {@code toString} values.
     */
    protected boolean useToString(int column) {
        return columns[column].useToString;
    }

    /**
     * Compares two Integers according to the {@code SortKey}s returned
     * by {@code getSortKeys}.
     */
    private final Comparator<Integer> rowComparator = new GeneralDefaultRowComparator(this);

    /**
     * Returns the comparator for integer values.
     *
     * @return an int comparator
     */
    protected Comparator<Integer> getRowComparator() {
        return rowComparator;
    }

    /**
     * Resorts the contents of the model. Refer to the class level javadoc
     * for more details.
     */
    public void sort() {
        // Only dirty sorters resort; callers must set dirty first.
        if (!dirty) {
            // Don't bother sorting sorted model.
            return;
        }
        dirty = false;
        // Copied because the mapping array is reused and overwritten in place below.
        int[] lastRowIndexToModel = viewToModel == null ? null : viewToModel.clone();

        // sort
        if (!isSorted()) {
            viewToModel = null;
            modelToView = null;
        } else {

            Integer[] intArray = new Integer[model.getRowCount()];
            for (int counter = 0; counter < model.getRowCount(); counter++) {
                if (viewToModel != null) {
                    // Starting from the current view order keeps equal rows where they were; the
                    // comparator breaks ties by model index.
                    intArray[counter] = viewToModel[counter];
                } else {
                    intArray[counter] = counter;
                }
            }

            // Sort the Integer array
            Arrays.sort(intArray, getRowComparator());
            if (viewToModel == null) {
                viewToModel = new int[model.getRowCount()];
            }
            for (int counter = 0; counter < model.getRowCount(); counter++) {
                viewToModel[counter] = intArray[counter].intValue();
            }
            syncModelToView();
        }
        // Arrays.equals treats two nulls as equal, so an unsorted to unsorted pass fires nothing.
        if (!Arrays.equals(lastRowIndexToModel, viewToModel)) fireRowSorterChanged(lastRowIndexToModel);
    }

    /**
     * Returns the index in the model of the specified view index.
     *
     * @param index index of row in the view
     * @return index of row in the model, or {@code index} if there is no
     *         mapping
     */
    public int convertRowIndexToModel(int index) {
        // The index is not range checked; an invalid view index throws with a mapping, or passes
        // through unchanged without one.
        return viewToModel == null ? index : viewToModel[index];
    }

    /**
     * Returns the index in the view of the specified model index.
     *
     * @return index of row in the view, or {@code index} if there is no
     *         mapping
     */
    public int convertRowIndexToView(int index) {
        return modelToView == null ? index : modelToView[index];
    }

    private static class Column {
        private Comparator<?> comparator;
        private boolean sortable = true;
        private boolean useToString;
    }
}
