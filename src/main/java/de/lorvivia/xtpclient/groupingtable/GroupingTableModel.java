/*
 * Extends TableModel with per-level grouping queries keyed by model row; the margin and row
 * comparator treat member index 0 as a group head, find the head by subtracting the member index,
 * and read or set sub-member counts.
 */
package de.lorvivia.xtpclient.groupingtable;

import javax.swing.table.TableModel;

public interface GroupingTableModel extends TableModel {

    public abstract int getGroupLevels();
    public abstract int getGroupMemberIndex(int groupLevel, int row);
    public abstract int getGroupSubMemberCount(int groupLevel, int row);
    public abstract void setGroupSubMemberCount(int groupLevel, int row, int subMemberCount);
    public abstract void toggleGroupExpanded(int groupLevel, int row);
    public abstract boolean isGrouped(int groupLevel, int row);
    public abstract boolean isRelated(int groupLevel, int row, int otherRow);
}
