package de.lorvivia.clienttoolkit.table.rowsorter;

/**
 * Possible sort order values.
 */
public enum GeneralSortOrder {
    /**
     * Indicates the elements should be sorted in ascending order.  For
     * example, if sorting strings in ascending order the strings would be
     * ordered a, aa, ab, b.
     */
    ASCENDING,

    /**
     * Indicates the elements should be sorted in descending order.  For
     * example, if sorting strings in descending order the strings would be
     * ordered b, ab, aa, a.
     */
    DESCENDING,

    /**
     * Indicates the elements should be displayed in the same order as
     * the underlying model, that is no sorting should occur.
     */
    UNSORTED
}
