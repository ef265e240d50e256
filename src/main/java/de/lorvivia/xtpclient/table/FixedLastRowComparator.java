package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;

import java.util.Comparator;

/**
 * A Comparator.
 * 
 * This comparator does not sort the last row of the model, so the last row
 * is always at the end of the result list. All other rows are compared by
 * the delegate.
 * 
 */
public class FixedLastRowComparator implements Comparator<Integer> {
	protected final GeneralDefaultRowSorter<?> sorter;
	protected final Comparator<Integer> delegate;
	
	public FixedLastRowComparator(GeneralDefaultRowSorter<?> sorter, Comparator<Integer> delegate) {
		this.sorter = sorter;
		this.delegate = delegate;
	}

	@Override
	public int compare(Integer row1Obj, Integer row2Obj) {
		// The last model row always sorts after every other row, whatever the delegate says; this
		// holds in either sort direction only as far as the sorter leaves the result unreversed.
		int lastRowModelIx = sorter.getModel().getRowCount()-1;
		int row1ModelIx = row1Obj, row2 = row2Obj;
		// Equal indices must return 0 first, or the last row would compare greater than itself.
		if (row1ModelIx == row2) return 0;
		if (row1ModelIx == lastRowModelIx) return 1;
		if (row2 == lastRowModelIx) return -1;
		return delegate.compare(row1Obj, row2Obj);
	}
}
