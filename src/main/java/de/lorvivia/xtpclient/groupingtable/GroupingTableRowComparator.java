/*
 * Orders model row indexes so the rows of one group at groupLevel stay together. Each row is
 * reduced to its group head (row minus member index), heads are ranked by the delegate, and rows
 * within a group keep member-index order. Rows whose different heads tie fall back to model order.
 */
package de.lorvivia.xtpclient.groupingtable;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;

import java.util.Comparator;

public class GroupingTableRowComparator<T extends GroupingTableModel> implements Comparator<Integer> {
    protected final GeneralDefaultRowSorter<? extends T> sorter;
    protected final int groupLevel;
    protected final Comparator<Integer> delegate;

    public GroupingTableRowComparator(GeneralDefaultRowSorter<? extends T> sorter,
                             int groupLevel, Comparator<Integer> delegate) {
        this.sorter = sorter;
        this.groupLevel = groupLevel;
        this.delegate = delegate;
    }

    @Override
    public int compare(Integer row1Obj, Integer row2Obj) {
        GroupingTableModel model = sorter.getModel();
        int row1 = row1Obj;
        int row2 = row2Obj;
        if (row1 == row2) return 0;
        int treeChildIndex1 = model.getGroupMemberIndex(groupLevel, row1);
        int treeChildIndex2 = model.getGroupMemberIndex(groupLevel, row2);
        int group1Head = row1 - treeChildIndex1;
        int group2Head = row2 - treeChildIndex2;

        // E.g. rows 5 and 7 with member indices 0 and 2 share head 5 and compare as 0 - 2 = -2.
        if (group1Head == group2Head) return treeChildIndex1 - treeChildIndex2;

        int cmp = delegate.compare(group1Head, group2Head);
        if (cmp != 0) return cmp;

        // Distinct rows never compare equal here, so the sort stays deterministic when the
        // delegate ties.
        return (row1 > row2) ? 1 : -1;
    }
}
