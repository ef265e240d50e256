/*
 * Compares table rows so that, while the sorter's primary key has a sort order, rows whose lookup
 * state is FOUND are separated from the rest before the delegate decides. Row arguments are model
 * indices and are resolved through the sorter's model to ticker entries. With no sort order the
 * delegate alone decides.
 */
package de.lorvivia.xtpclient.table;

import de.lorvivia.clienttoolkit.table.rowsorter.GeneralDefaultRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.xtpclient.FilteredQuoteSheetModel;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.lookup.Lookup;

import java.util.Comparator;
import java.util.List;

public class SuccessfulLookupsFirstQuoteTableRowComparator<M extends FilteredQuoteSheetModel>
		implements Comparator<Integer> {

	protected final GeneralDefaultRowSorter<? extends FilteredQuoteSheetModel> sorter;
	protected final Comparator<Integer> delegate;

	public SuccessfulLookupsFirstQuoteTableRowComparator(GeneralDefaultRowSorter<? extends FilteredQuoteSheetModel> sorter,
			Comparator<Integer> delegate) {
		this.sorter = sorter;
		this.delegate = delegate;
	}

	@Override
	public int compare(Integer row1Obj, Integer row2Obj) {
		GeneralSortOrder sortOrder = getSortOrder();
		// No sort keys, or an unsorted primary key, skips the lookup grouping entirely.
		if (sortOrder == GeneralSortOrder.UNSORTED)
			return delegate.compare(row1Obj, row2Obj);
		int row1ModelIx = row1Obj.intValue();
		int row2ModelIx = row2Obj.intValue();
		boolean lookupSuccessfulRow1 = isLookupSuccessful(row1ModelIx);
		boolean lookupSuccessfulRow2 = isLookupSuccessful(row2ModelIx);
		// The grouping result is multiplied by -1 under DESCENDING. E.g. row1 found and row2 not
		// gives -1 ascending and 1 descending.
		int orderMult = (sortOrder == GeneralSortOrder.DESCENDING ? -1 : 1);
		if (lookupSuccessfulRow1 && !lookupSuccessfulRow2)
			return -1*orderMult;
		if (!lookupSuccessfulRow1 && lookupSuccessfulRow2)
			return 1*orderMult;

		// Both rows found, or both not found: the delegate breaks the tie.
		return delegate.compare(row1Obj, row2Obj);
	}

	private boolean isLookupSuccessful(int row) {
		FilteredQuoteSheetModel filteredQuoteSheetModel = sorter.getModel();
		QuoteSheetModel.TickerEntry tickerEntry = filteredQuoteSheetModel.getTickerEntryAtRow(row);
		// A row without an entry, or an entry without a lookup, counts as not found.
		if (tickerEntry == null)
			return false;
		Lookup lookup = tickerEntry.getLookup(null);
		if (lookup == null)
			return false;
		return lookup.getState() == Lookup.State.FOUND;
	}

	private GeneralSortOrder getSortOrder() {
		// Only the first sort key's order is consulted; later keys are ignored here.
		List<? extends GeneralRowSorter.SortKey> sortKeys = sorter.getSortKeys();
		if (sortKeys.size() == 0)
			return GeneralSortOrder.UNSORTED;
		else {
			GeneralRowSorter.SortKey sortKey = sortKeys.get(0);
			return sortKey.getSortOrder();
		}
	}

}
