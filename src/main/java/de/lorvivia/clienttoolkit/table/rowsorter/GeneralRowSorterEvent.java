package de.lorvivia.clienttoolkit.table.rowsorter;

import java.util.EventObject;

/**
 * Event of a {@code GeneralRowSorter}: either the sort keys (or a sorting setting) changed, or the
 * mapping between view and model rows changed.
 */
public class GeneralRowSorterEvent extends EventObject {

    /**
     * Kind of change.
     */
    public enum Type {
        /** The sort keys or a sorting setting changed; the mapping may not have changed yet. */
        SORT_ORDER_CHANGED,

        /** The mapping between view and model rows changed. */
        SORTED
    }

    private final Type type;

    /** View to model mapping before the change; null means the model order was shown. */
    private final int[] previousRowIndexToModel;

    /**
     * Creates a {@code SORT_ORDER_CHANGED} event.
     *
     * @param source the sorter
     */
    public GeneralRowSorterEvent(GeneralRowSorter<?> source) {
        // Only the sort order changed, so there is no previous mapping; conversions return the
        // index unchanged.
        this(source, Type.SORT_ORDER_CHANGED, null);
    }

    /**
     * @param source                  the sorter
     * @param type                    kind of change
     * @param previousRowIndexToModel view to model mapping before the change, null for model order
     */
    public GeneralRowSorterEvent(GeneralRowSorter<?> source, Type type, int[] previousRowIndexToModel) {
        super(source);
        this.type = type;
        this.previousRowIndexToModel = previousRowIndexToModel;
    }

    @Override
    public GeneralRowSorter<?> getSource() {
        // Both constructors only take a GeneralRowSorter as source, so this narrowed return type
        // holds.
        return (GeneralRowSorter<?>) super.getSource();
    }

    public Type getType() {
        return type;
    }

    /**
     * Converts a view row index from before the change to the model index it showed then.
     *
     * @param index view row index before the change
     * @return the model index, or -1 if the index lay outside the previous mapping
     */
    public int convertPreviousRowIndexToModel(int index) {
        // Without a previous mapping the view showed the model order.
        if (previousRowIndexToModel == null) {
            return index;
        }
        // An index past the old row count had no row then, e.g. index 5 when the previous mapping
        // held 5 rows.
        if (index < 0 || index >= previousRowIndexToModel.length) {
            return -1;
        }
        return previousRowIndexToModel[index];
    }
}
