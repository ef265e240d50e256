/*
 * Orders two model row indices by walking the sorter's sort keys from first to last and reading
 * each key's column values from the sorter's model. A column uses its sorter comparator if one is
 * set; otherwise it uses natural order for mutually compatible Comparable values, and toString
 * order for everything else. The first key that tells the rows apart decides, with the sign
 * flipped for descending. Sort keys and comparators are fetched on every call, so sorter changes
 * apply to the next comparison.
 */
package de.lorvivia.clienttoolkit.table.rowsorter;

import de.lorvivia.toolkit.Utility;

import java.util.Comparator;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Compares two model row indices according to the sort keys of a
 * {@code GeneralDefaultRowSorter}. The column values are read directly
 * from the sorter's TableModel.
 */
public class GeneralDefaultRowComparator implements Comparator<Integer> {

    /**
     * Source of sort keys, per-column comparators and the model.
     */
    private final GeneralDefaultRowSorter<?> rowSorter;

    /**
     * The raw Comparable lets compareTo accept any Object; the caller checks class compatibility
     * first.
     */
    @SuppressWarnings("unchecked")
    private static int unsafeCompareColumnValues(Comparable o1, Object o2) {
        return o1.compareTo(o2);
    }

    @SuppressWarnings("unchecked")
    private static int unsafeCompareColumnValues(Comparator c, Object o1,
                                                 Object o2) {
        return c.compare(o1, o2);
    }


    /**
     * Creates a new instance of GeneralDefaultRowComparator
     *
     * @param rowSorter instance
     */
    public GeneralDefaultRowComparator(GeneralDefaultRowSorter<?> rowSorter) {
        this.rowSorter = rowSorter;
    }

    /**
     * {@inheritDoc}
     */
    public int compare(Integer row1, Integer row2) {
        int row1ModelIndex = row1.intValue();
        int row2ModelIndex = row2.intValue();

        // Only identical indices compare equal; distinct rows that tie on every key are ordered by
        // model index.
        if (row1ModelIndex == row2ModelIndex) {
            return 0;
        }

        List<? extends GeneralRowSorter.SortKey> sortKeys = rowSorter.getSortKeys();

        // iterate over sortKeys
        TableModel model = rowSorter.getModel();
        for (int i = 0; i < sortKeys.size(); i++) {
            GeneralRowSorter.SortKey sortKey = sortKeys.get(i);
            GeneralSortOrder order = sortKey.getSortOrder();
            if (order == GeneralSortOrder.UNSORTED) {
                // An UNSORTED key ends the scan, so later keys are ignored even if they are
                // sorted.
                break;
            }

            int col = sortKey.getColumn();
            Comparator<?> comparator = rowSorter.getComparator(col);
            Object val1 = model.getValueAt(row1ModelIndex, col);
            Object val2 = model.getValueAt(row2ModelIndex, col);

            int cmp;

            if (comparator == null) {
                // Two nulls (or the same object) tie, and null ranks below any value before the
                // order is applied.
                if (val1 == val2) {
                    cmp = 0;
                } else if (val1 == null) {
                    cmp = -1;
                } else if (val2 == null) {
                    cmp = 1;
                } else if ((val1.getClass().isInstance(val2)
                        || val2.getClass().isInstance(val1))
                        && val1 instanceof Comparable
                        && val2 instanceof Comparable) {
                    // compatible Comparable values: use their natural order
                    cmp = unsafeCompareColumnValues((Comparable<?>) val1, val2);
                } else {
                    // For example, Integer 10 against String "9" compares "10" with "9" and gives
                    // a negative result.
                    cmp = val1.toString().compareTo(val2.toString());
                }
            } else {
                cmp = unsafeCompareColumnValues(comparator, val1, val2);
            }

            if (cmp != 0) {
                int orderMult = (order == GeneralSortOrder.DESCENDING) ? -1 : 1;
                // For example, cmp 7 under DESCENDING gives 1 * -1 = -1.
                return Utility.signum(cmp) * orderMult;
            }
        }

        // Two rows appear equal - ensure stability of sort by using
        // the index in the model.
        return row1ModelIndex < row2ModelIndex ? -1 : 1;
    }
}
