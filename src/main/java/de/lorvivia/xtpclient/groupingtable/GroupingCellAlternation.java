/*
 * Gives each group of rows one shared alternation flag, so consecutive groups alternate rather
 * than consecutive rows. Listeners on the table, its model and its row sorter only mark the flags
 * dirty. The next isCellAlternate call rebuilds the flags by walking the view rows group by group.
 * When the table's model or sorter is replaced, the listeners move over to the new object.
 */
package de.lorvivia.xtpclient.groupingtable;

import de.lorvivia.clienttoolkit.table.CellAlternation;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterEvent;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorterListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** CellAlternation that alternates whole groups of rows */
public class GroupingCellAlternation implements CellAlternation {
	private final GeneralTable masterTable;
	private final int groupLevel;
	private GroupingTableModel model;
	private GeneralRowSorter<?> rowSorter;
	private boolean dirty = true; // did anything change requiring re-calculation?
	/**
	 * Holds one flag per view row. The array is only reallocated when it is too small, so it may
	 * be longer than the current row count.
	 */
	private boolean[] alternates;

	public GroupingCellAlternation(GeneralTable masterTable, int groupLevel) {
		this.masterTable = masterTable;
		this.groupLevel = groupLevel;
		// The handler fields are initialized before this constructor body runs, so they are
		// non-null when registered here.
		masterTable.addPropertyChangeListener(propertyChangeHandler);
		setModel((GroupingTableModel)masterTable.getModel());
		setRowSorter(masterTable.getGeneralRowSorter());
	}

	private TableModelListener tableModelHandler = new TableModelListener() {
		@Override
		public void tableChanged(TableModelEvent e) {
			// Only structure-altering events mark the flags dirty, and other events leave them as
			// they are.
			if (GeneralTable.isStructureAlteringTableModelEvent(e))
				dirty = true;
		}
	};

	private GeneralRowSorterListener rowSorterHandler = new GeneralRowSorterListener() {
		@Override
		public void sorterChanged(GeneralRowSorterEvent e) {
			dirty = true;
		}
	};

	private PropertyChangeListener propertyChangeHandler = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("model".equals(evt.getPropertyName())) {
				setModel((GroupingTableModel)masterTable.getModel());
				dirty = true;
			}
			if ("sorter".equals(evt.getPropertyName())) {
				setRowSorter(masterTable.getGeneralRowSorter());
				dirty = true;
			}
		}
	};

	private void setModel(GroupingTableModel model) {
		if (this.model != null)
			this.model.removeTableModelListener(tableModelHandler);
		this.model = model;
		if (model!=null)
			model.addTableModelListener(tableModelHandler);
	}

	private void setRowSorter(GeneralRowSorter<?> rowSorter) {
		if (this.rowSorter != null)
			this.rowSorter.removeRowSorterListener(rowSorterHandler);
		this.rowSorter = rowSorter;
		if (rowSorter!=null)
			rowSorter.addRowSorterListener(rowSorterHandler);
	}

	private void recalculate() {
		int rowCount = masterTable.getRowCount();

		if (alternates==null || alternates.length<rowCount)
			alternates = new boolean[rowCount];

		boolean alt = false;
		// Assumes each group's first row comes first in view order and its sub-members follow it
		// directly. The group's flag covers row i and its levels sub-members, then i skips past
		// them. For example, sub-member counts of 2 and then 0 give rows 0–2 false and row 3 true.
		for (int i=0; i<rowCount; i++) {
			int rowModelIndex = masterTable.convertRowIndexToModel(i);
			int levels = model.getGroupSubMemberCount(groupLevel, rowModelIndex);
			Arrays.fill(alternates, i, i+levels+1, alt);
			alt = !alt;
			i+=levels;
		}
	}

	@SuppressWarnings("unused")
	@Override
	public boolean isCellAlternate(GeneralTable table, int rowViewIndex, int columnViewIndex) {
		// Recalculation is lazy and runs on the first query after a change.
		if (dirty) {
			recalculate();
			dirty = false;
		}

		return alternates[rowViewIndex];
	}
}
