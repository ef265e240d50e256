/*
 * Keeps a table selection aligned to whole groups at one grouping level unless individual-row
 * selection is on. Every anchor, lead and interval change is widened through findLevel0ViewIx and
 * findLastLevelViewIx, which map a view row to its group's first and last view rows. The mode the
 * caller requests is remembered separately, because single selection must be served as a single
 * interval while groups span several rows.
 */
package de.lorvivia.xtpclient.groupingtable;

import de.lorvivia.clienttoolkit.FixedListSelectionModel;
import de.lorvivia.clienttoolkit.table.GeneralTable;

/** ListSelectionModel implementation used when one of the grouping levels is active; */
public class GroupingListSelectionModel extends FixedListSelectionModel {
	private final GeneralTable table;
	private final int groupLevel;
	private boolean irs; // Individual Row Select
	/**
	 * Starts true and nothing in this class changes it. While both it and irs are set,
	 * getMinSelectionIndex and isSelectedIndex report no selection.
	 */
	private boolean hideIRS = true;

	/**
	 * Holds the mode the caller asked for, which can differ from the mode given to the superclass.
	 */
	private int realSelectionMode = MULTIPLE_INTERVAL_SELECTION;

	public GroupingListSelectionModel(GeneralTable table) {
		this.table = table;
		this.groupLevel = 0;
	}

	public GroupingListSelectionModel(GeneralTable table, int groupLevel) {
		this.table = table;
		this.groupLevel = groupLevel;
	}

	public void setSelectionMode(int selectionMode) {
		realSelectionMode = selectionMode;

		// If in Grouping and IRS is off we won't allow SINGLE_SELECTION
		if (selectionMode==SINGLE_SELECTION && !irs)
			selectionMode = SINGLE_INTERVAL_SELECTION;

		super.setSelectionMode(selectionMode);
	}

	@Override
	public void setAnchorSelectionIndex(int anchorIndex) {
		// in Grouping Mode we always allow interval selects, but in special ways
		if (irs || anchorIndex==-1) {
			// A value of -1 clears the anchor and is passed through unchanged.
			super.setAnchorSelectionIndex(anchorIndex);
			return;
		}

		int lead = getLeadSelectionIndex();
		int newLead = -1; // alter lead as well if set

		// Without a lead there is no range yet, so only the anchor snaps to its group's start.
		// When the lead equals the anchor, nothing is snapped.
		if (lead!=-1) {
			// In single selection the anchor snaps to its group's first row and the lead to that
			// group's last row, so exactly one group is covered.
			if (realSelectionMode == SINGLE_SELECTION) {
				anchorIndex = findLevel0ViewIx(anchorIndex);

				int lastLevel = findLastLevelViewIx(anchorIndex);
				if (lead != lastLevel)
					newLead = lastLevel;
			}
			else {
				// When the lead is above the anchor, the anchor goes to the end of its group and
				// the lead to the start of its group, so both ends take in whole groups.
				if (lead < anchorIndex) {
					anchorIndex = findLastLevelViewIx(anchorIndex);

					int level0 = findLevel0ViewIx(lead);
					if (lead!=level0)
						newLead = level0;
				}
				else if (lead > anchorIndex) {
					anchorIndex = findLevel0ViewIx(anchorIndex);

					int lastLevel = findLastLevelViewIx(lead);
					if (lead!=lastLevel)
						newLead = lastLevel;
				}
			}
		}
		else
			anchorIndex = findLevel0ViewIx(anchorIndex);

		super.setAnchorSelectionIndex(anchorIndex);
		if (newLead!=-1)
			super.setLeadSelectionIndex(newLead);
	}

	@Override
	public void setLeadSelectionIndex(int leadIndex) {
		// in Grouping Mode we always allow interval selects, but in special ways
		if (irs || leadIndex==-1) {
			super.setLeadSelectionIndex(leadIndex);
			return;
		}

		int anchor = getAnchorSelectionIndex();
		int newAnchor = -1; // alter the anchor as well, if we have to

		// Mirrors setAnchorSelectionIndex with the roles swapped: the moved lead is snapped and
		// the anchor may be widened first.
		if (anchor!=-1) {
			if (realSelectionMode == SINGLE_SELECTION) {
				leadIndex = findLevel0ViewIx(leadIndex);

				int lastLevel = findLastLevelViewIx(leadIndex);
				if (anchor != lastLevel)
					newAnchor = lastLevel;
			}
			else {
				if (anchor < leadIndex) {
					leadIndex = findLastLevelViewIx(leadIndex);

					int level0 = findLevel0ViewIx(anchor);
					if (anchor!=level0)
						newAnchor = level0;
				}
				else if (anchor > leadIndex) {
					leadIndex = findLevel0ViewIx(leadIndex);

					int lastLevel = findLastLevelViewIx(anchor);
					if (anchor!=lastLevel)
						newAnchor = lastLevel;
				}
			}
		}
		else
			leadIndex = findLevel0ViewIx(leadIndex);

		if (newAnchor!=-1)
			super.setAnchorSelectionIndex(newAnchor);
		super.setLeadSelectionIndex(leadIndex);
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
		if (!irs) {
			// Single selection collapses the interval to the group of index1.
			if (realSelectionMode==SINGLE_SELECTION)
				index0 = index1;
			boolean index1IsMin = index1<index0;
			// The lower end goes to its group's first row and the upper end to its group's last
			// row, keeping the caller's direction. For example, groups at rows 0–2 and 3–5 turn
			// (4, 1) into (5, 0).
			index0 = index1IsMin?findLastLevelViewIx(index0):findLevel0ViewIx(index0);
			index1 = index1IsMin?findLevel0ViewIx(index1):findLastLevelViewIx(index1);
		}

		super.setSelectionInterval(index0, index1);
	}

	@Override
	public void addSelectionInterval(int index0, int index1) {
		if (!irs) {
			if (realSelectionMode==SINGLE_SELECTION) {
				// In single selection, adding replaces the whole selection.
				setSelectionInterval(index0, index1);
				return;
			}

			boolean index1IsMin = index1<index0;
			index0 = index1IsMin?findLastLevelViewIx(index0):findLevel0ViewIx(index0);
			index1 = index1IsMin?findLevel0ViewIx(index1):findLastLevelViewIx(index1);
		}

		super.addSelectionInterval(index0, index1);
	}

	@Override
	public void removeSelectionInterval(int index0, int index1) {
		// Removal is widened the same way, so part of a group cannot be deselected.
		if (!irs) {
			boolean index1IsMin = index1<index0;
			index0 = index1IsMin?findLastLevelViewIx(index0):findLevel0ViewIx(index0);
			index1 = index1IsMin?findLevel0ViewIx(index1):findLastLevelViewIx(index1);
		}

		super.removeSelectionInterval(index0, index1);
	}

	/**
	 * A group's start model row is the row minus its member index, and the end adds the start
	 * row's sub-member count. For example, model row 7 with member index 2 and count 3 gives start
	 * 5 and end 8, mapped back to view rows. An index of -1 or one out of range returns -1.
	 */
	private int findLastLevelViewIx(int viewIx) {
		if (viewIx==-1 || viewIx>=table.getRowCount())
			return -1;

		GroupingTableModel model = (GroupingTableModel)table.getModel();
		int modelRowIx = table.convertRowIndexToModel(viewIx);
		int modelStartRowIx = modelRowIx - model.getGroupMemberIndex(groupLevel, modelRowIx);
		int modelEndRowIx = modelStartRowIx + model.getGroupSubMemberCount(groupLevel, modelStartRowIx);
		return table.convertRowIndexToView(modelEndRowIx);
	}

	/**
	 * Does the same start computation as findLastLevelViewIx, without the end step.
	 */
	private int findLevel0ViewIx(int viewIx) {
		if (viewIx==-1 || viewIx>=table.getRowCount())
			return -1;

		GroupingTableModel model = (GroupingTableModel)table.getModel();
		int modelRowIx = table.convertRowIndexToModel(viewIx);
		int modelStartRowIx = modelRowIx - model.getGroupMemberIndex(groupLevel, modelRowIx);
		return table.convertRowIndexToView(modelStartRowIx);
	}

	/** @return true if individual rows rather than whole groups are selected */
	@SuppressWarnings("unused")
	public boolean isIndividualRowsSelected() {
		return irs;
	}

	/** @see #isIndividualRowsSelected() */
	public void setIndividualRowsSelected(boolean irs) {
		if (this.irs == irs)
			return;

		// Reapplies the single-selection substitution to match the new irs value.
		if (realSelectionMode==SINGLE_SELECTION) {
			if (irs)
				super.setSelectionMode(SINGLE_SELECTION);
			else
				super.setSelectionMode(SINGLE_INTERVAL_SELECTION);
		}

		// The bounds are read before irs changes, so they follow the reporting rules of the old
		// mode. One change event is then fired for that range.
		int minSelectionViewIx = getMinSelectionIndex();
		int maxSelectionViewIx = getMaxSelectionIndex();
		this.irs = irs;
		fireValueChanged(minSelectionViewIx, maxSelectionViewIx, false);
	}

	@Override
	public int getMinSelectionIndex() {
		if (irs && hideIRS)
			return -1;
		return super.getMinSelectionIndex();
	}

	@Override
	public int getMaxSelectionIndex() {
		return super.getMaxSelectionIndex();
	}

	@Override
	protected void fireValueChanged(int firstViewIx, int lastViewIx, boolean isAdjusting) {
		super.fireValueChanged(firstViewIx, lastViewIx, isAdjusting);
	}

	@Override
	public boolean isSelectedIndex(int viewIx) {
		if (irs && hideIRS)
			return false;
		return super.isSelectedIndex(viewIx);
	}
}
