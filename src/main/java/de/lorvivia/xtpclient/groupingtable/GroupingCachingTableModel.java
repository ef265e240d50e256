/*
 * Wraps a model that is both a grouping model and a general table model, taking its table
 * behaviour from GeneralCachingTableModel. Every grouping query and change is passed straight to
 * the wrapped model. This lets code that casts a table's model to GroupingTableModel keep working
 * when the table holds this wrapper.
 */
package de.lorvivia.xtpclient.groupingtable;

import de.lorvivia.clienttoolkit.table.GeneralCachingTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;

/** GroupingTableModel wrapper that encloses / caches another GroupingTableModel */
public class GroupingCachingTableModel<T extends GroupingTableModel & GeneralTableModel> extends GeneralCachingTableModel<T> implements GroupingTableModel {

	public GroupingCachingTableModel(T underlying) {
		super(underlying);
	}

	@Override
	public int getGroupLevels() {
		return underlying.getGroupLevels();
	}

	@Override
	public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
		return underlying.getGroupMemberIndex(groupLevel, rowModelIndex);
	}

	@Override
	public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
		return underlying.getGroupSubMemberCount(groupLevel, rowModelIndex);
	}

	/**
	 * Changes go to the wrapped model, and no grouping state is held in this wrapper.
	 */
	@Override
	public void setGroupSubMemberCount(int groupLevel, int rowModelIndex, int subMemberCount) {
		underlying.setGroupSubMemberCount(groupLevel, rowModelIndex, subMemberCount);
	}

	@Override
	public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
		underlying.toggleGroupExpanded(groupLevel, rowModelIndex);
	}

	@Override
	public boolean isGrouped(int groupLevel, int rowModelIndex) {
		return underlying.isGrouped(groupLevel, rowModelIndex);
	}

	@Override
	public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
		return underlying.isRelated(groupLevel, rowModelIndex1, rowModelIndex2);
	}
}
