/*
 * Holds instrument search hits as the rows of a table model that also supports one level of
 * grouping. setSearchResults groups the scored instrument-exchange hits by instrument into
 * SearchResultContainer rows, each holding one SearchResultChild per hit, and getValueAt reads
 * every column from whichever SearchResult sits at a row. Containers join their children's codes
 * into comma-separated strings and cache them. Expanding a container through toggleGroupExpanded
 * inserts its children into the same row list directly below it, and collapsing removes them
 * again. Scores are stored as fractions and scaled back up by ScoreFormatting for display.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.DoubleCellFormatting;
import de.lorvivia.xtpclient.table.ScoreTableCellRenderer;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SearchModel extends XTPTableModel implements GroupingTableModel {

	public static final String SEARCH_STYLE_ID = "search"; //$NON-NLS-1$

	/**
	 * Display formatting for the score column, whose cells hold the whole result rather than a
	 * number.
	 */
	public static class ScoreFormatting extends DoubleCellFormatting {

		public ScoreFormatting(String styleID, String columnID) {
			super(styleID, columnID);
		}

		@Override
		public Object processValue(Object value) {
			// Values that are not score holders pass to the caller unchanged, without the parent
			// formatting.
			if (!(value instanceof ScoreTableCellRenderer.ScoreHolder))
				return value;
			ScoreTableCellRenderer.ScoreHolder scoreHolder = (ScoreTableCellRenderer.ScoreHolder)value;

			// Undoes the division in setSearchResults, so a hit scored 85 is stored as 0.85 and
			// handed to the double formatting as 85.0.
			return super.processValue(scoreHolder.getScore() * 100);
		}

	}

	public static class SearchStyleDescriptor extends StyleDescriptor {

		private static final ColumnDef.ColumnCellStyleDescriptor[] COLUMN_STYLE_DESCRIPTORS =
				ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);
		static {
			// IX_SCORE must match the position of the score entry in COLUMN_DEFS, or the score
			// formatting lands on another column.
			COLUMN_STYLE_DESCRIPTORS[IX_SCORE].setDefaultFormatting(new ScoreFormatting(SEARCH_STYLE_ID, COLUMN_STYLE_DESCRIPTORS[IX_SCORE].getID()));
		}

		public SearchStyleDescriptor() {
			super(SEARCH_STYLE_ID, StandardStyleDescriptor.standardStandardCellStyleDescriptors, null, COLUMN_STYLE_DESCRIPTORS, COLUMN_DEFS);
		}
	}

	public interface SearchResult extends ScoreTableCellRenderer.ScoreHolder {

		public int getResultNum();

		@Override
		public double getScore();

		public Instrument getInstrument();

		public String getInstrumentSymbol();

		public String getMSPID();

		public String getWKN();

		public String getRIC();

		public String getExchangeSymbol();

		public String getExchangeName();

		public boolean isChild();

		public boolean isExpandable();

		public int getGroupSubMemberCount();

		public int getGroupMemberIndex();
	}

	public static class SearchResultContainer implements SearchResult {
		/**
		 * Starts at the largest int so the first addChild always takes the child's number, leaving
		 * the smallest number among the children.
		 */
		private int resultNum = Integer.MAX_VALUE;
		/**
		 * Becomes the highest child score; a container ranks by its best hit.
		 */
		private double score = 0;
		private final List<SearchResultChild> children = new ArrayList<SearchModel.SearchResultChild>();
		/**
		 * Read-only view of the children that stays current as children are added.
		 */
		public final List<SearchResultChild> unmodifiableChildren = Collections.unmodifiableList(children);
		private String instrumentSymbols;
		private String mspids;
		private String wkns;
		private String rics;
		private String exchangeSymbols;
		private String exchangeNames;
		private boolean isExpanded = false;

		public void addChild(SearchResultChild singleSearchResult) {
			resultNum = Math.min(resultNum, singleSearchResult.resultNum);
			score = Math.max(score, singleSearchResult.score);
			children.add(singleSearchResult);
			// Drops every cached joined string so the next getter call rebuilds it with the new
			// child included.
			instrumentSymbols = mspids = wkns = rics = exchangeSymbols = exchangeNames = null;	//reset cached symbols
		}

		@Override
		public int getResultNum() {
			return resultNum;
		}

		@Override
		public double getScore() {
			return score;
		}

		@Override
		public Instrument getInstrument() {
			// Uses the first child's instrument; this assumes at least one child, which holds for
			// the containers built by setSearchResults.
			return children.get(0).getInstrument();
		}

		@Override
		public String getInstrumentSymbol() {
			if (instrumentSymbols != null)
				return instrumentSymbols;
			// The joined result is cached in the field until the next addChild.
			return instrumentSymbols = Util.collectionToSV(children, new Util.ToString<SearchResultChild>() {
				@Override
				public String toString(SearchResultChild o) {
					String instrumentSymbol = o.getInstrumentSymbol();
					return (instrumentSymbol == null || instrumentSymbol.isEmpty()) ? null : instrumentSymbol;
				}
			}, ", ", //$NON-NLS-1$
			true);
		}

		@Override
		public String getMSPID() {
			if (mspids != null)
				return mspids;
			return mspids = Util.collectionToSV(children, new Util.ToString<SearchResultChild>() {
				@Override
				public String toString(SearchResultChild o) {
					String mspid = o.getMSPID();
					return (mspid == null || mspid.isEmpty()) ? null : mspid;
				}
			}, ", ", //$NON-NLS-1$
			true);
		}

		@Override
		public String getWKN() {
			if (wkns != null)
				return wkns;
			return wkns = Util.collectionToSV(children, new Util.ToString<SearchResultChild>() {
				@Override
				public String toString(SearchResultChild o) {
					String wkn = o.getWKN();
					return (wkn == null || wkn.isEmpty()) ? null : wkn;
				}
			}, ", ", //$NON-NLS-1$
			true);
		}

		@Override
		public String getRIC() {
			if (rics != null)
				return rics;

			// Missing or empty RICs are skipped, so children with "A", "" and "B" give "A, B".
			for (SearchResultChild ssr : children) {
				String ric = ssr.getRIC();
				if (ric == null || ric.length() == 0)
					continue;
				if (rics == null)
					rics = ric;
				else
					rics = rics + ", " + ric; //$NON-NLS-1$
			}
			// Caching an empty string instead of null means a container with no RICs is not
			// rescanned on the next call.
			if (rics == null)
				rics = ""; //$NON-NLS-1$
			return rics;
		}

		@Override
		public String getExchangeSymbol() {
			if (exchangeSymbols != null)
				return exchangeSymbols;
			// With the customer_cd flag set and more than one child, a localized text replaces the
			// list of exchanges.
			if (XTPMain.customer_cd && (children.size() > 1))
				exchangeSymbols = Messages.getString("SearchModel.cdMultipleExchangeSymbolsText"); //$NON-NLS-1$
			else {
				for (SearchResultChild ssr : children) {
					String exchangeSymbol = ssr.getExchangeSymbol();
					if (exchangeSymbols == null)
						exchangeSymbols = exchangeSymbol;
					else
						exchangeSymbols = exchangeSymbols + ", " + exchangeSymbol; //$NON-NLS-1$
				}
			}
			if (exchangeSymbols == null)
				exchangeSymbols = ""; //$NON-NLS-1$
			return exchangeSymbols;
		}

		@Override
		public String getExchangeName() {
			if (exchangeNames != null)
				return exchangeNames;
			if (XTPMain.customer_cd && (children.size() > 1))
				exchangeNames = Messages.getString("SearchModel.cdMultipleExchangeNamesText"); //$NON-NLS-1$
			else {
				for (SearchResultChild ssr : children) {
					String exchangeName = ssr.getExchangeName();
					if (exchangeNames == null)
						exchangeNames = exchangeName;
					else
						exchangeNames = exchangeNames + ", " + exchangeName; //$NON-NLS-1$
				}
			}
			if (exchangeNames == null)
				exchangeNames = ""; //$NON-NLS-1$
			return exchangeNames;
		}

		public void toggleExpandState() {
			// A container with one child never expands, so it never inserts a lone duplicate row
			// beneath itself.
			if (children.size() <= 1)
				return;
			isExpanded = !isExpanded;
		}

		@Override
		public int getGroupSubMemberCount() {
			// A collapsed container reports no sub-members to the grouping table.
			return isExpanded ? children.size() : 0;
		}

		@Override
		public int getGroupMemberIndex() {
			return 0;
		}

		public int getChildIndex(SearchResultChild child) {
			// Gives the child's position in the children list, or 0 while collapsed; indexOf
			// yields -1 for a child not in this container.
			return isExpanded ? children.indexOf(child) : 0;
		}

		@Override
		public boolean isChild() {
			return false;
		}

		@Override
		public boolean isExpandable() {
			return children.size() > 1;
		}
	}

	public static class SearchResultChild implements SearchResult {
		private final int resultNum;
		private final double score;
		public final InstrumentExchange instrumentExchange;
		private final SearchResultContainer parentSearchResult;

		public SearchResultChild(int resultNum, double score,
				InstrumentExchange instrumentExchange, SearchResultContainer parentSearchResult) {
			this.resultNum = resultNum;
			this.score = score;
			this.instrumentExchange = instrumentExchange;
			this.parentSearchResult = parentSearchResult;
		}

		@Override
		public int getResultNum() {
			return resultNum;
		}

		@Override
		public double getScore() {
			return score;
		}

		@Override
		public Instrument getInstrument() {
			return instrumentExchange.getInstrument();
		}

		@Override
		public String getInstrumentSymbol() {
			return instrumentExchange.getInstrumentSymbol();
		}

		@Override
		public String getMSPID() {
			return instrumentExchange.getMSPID();
		}

		@Override
		public String getWKN() {
			return instrumentExchange.getWKN();
		}

		@Override
		public String getRIC() {
			return instrumentExchange.getRIC();
		}

		@Override
		public String getExchangeSymbol() {
			return instrumentExchange.getExchange().getSymbol();
		}

		@Override
		public String getExchangeName() {
			return instrumentExchange.getExchange().getName();
		}

		public SearchResultContainer getParent() {
			return parentSearchResult;
		}

		@Override
		public boolean isChild() {
			return true;
		}

		@Override
		public boolean isExpandable() {
			return false;
		}

		@Override
		public int getGroupSubMemberCount() {
			return 0;
		}

		@Override
		public int getGroupMemberIndex() {
			SearchResultContainer srParent = getParent();
			// A container reports 0, so children count from 1: the second child of an expanded
			// container gives 1 + 1 = 2, and a child without a parent gives 0.
			return srParent != null ? srParent.getChildIndex(this) + 1 : 0;
		}
	}

	/**
	 * Orders by ascending score, then treats the earlier search hit as the greater one. With equal
	 * scores, numbers 2 and 5 compare as 1, so number 2 comes first in a descending sort.
	 */
	public static final Comparator<SearchResult> SCORE_COMPARATOR = new Comparator<SearchResult>() {
		@Override
		public int compare(SearchResult o1, SearchResult o2) {
			// use search order as secondary sort criteria for equal scores

			if (o1.getScore() < o2.getScore())
				return -1;
			if (o1.getScore() > o2.getScore())
				return 1;
			if (o1.getResultNum() < o2.getResultNum())
				return 1;
			if (o1.getResultNum() > o2.getResultNum())
				return -1;
			return 0;
		}
	};

	/**
	 * These indices must follow the order of COLUMN_DEFS and the cases in getValueAt.
	 */
	public static final int IX_SCORE = 0;
	public static final int IX_SYMBOL = 1;
	public static final int IX_EXCHANGE = 2;
	public static final int IX_EXCHANGE_NAME = 3;
	public static final int IX_ISIN = 4;
	public static final int IX_MSPID = 5;
	public static final int IX_WKN = 6;
	public static final int IX_RIC = 7;
	public static final int IX_NAME = 8;
	public static final int IX_TYPE = 9;

	/**
	 * Static fields initialize top to bottom, so this array must stay after SCORE_COMPARATOR,
	 * which it uses. It must also stay before STYLE_DESCRIPTOR, whose class reads it while
	 * initializing.
	 */
	static final ColumnDef<?>[] COLUMN_DEFS =
			new ColumnDef<?>[] { new ColumnDef<SearchModel.SearchResult>("score", "SearchModel.scoreColumnName", "SearchModel.scoreColumnDescription", SearchResult.class, SCORE_COMPARATOR), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("symbol", "SearchModel.symbolColumnName", "SearchModel.symbolColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("exchange", "SearchModel.exchangeColumnName", "SearchModel.exchangeColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("exchangeName", "SearchModel.exchangeNameColumnName", "SearchModel.exchangeNameColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("isin", "SearchModel.isinColumnName", "SearchModel.isinColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("id", "SearchModel.mspidColumnName", "SearchModel.mspidColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("wkn", "SearchModel.wknColumnName", "SearchModel.wknColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("ric", "SearchModel.ricColumnName", "SearchModel.ricColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("name", "SearchModel.instrumentNameColumnName", "SearchModel.instrumentNameColumnDescription", String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									new ColumnDef<String>("type", "SearchModel.instrumentTypeColumnName", "SearchModel.instrumentTypeColumnDescription", String.class), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			};

	public static StyleDescriptor STYLE_DESCRIPTOR = new SearchStyleDescriptor();

	/**
	 * Rows in display order: one container per instrument, with the children of each expanded
	 * container placed right after it.
	 */
	private final List<SearchResult> data = new ArrayList<SearchModel.SearchResult>();

	public SearchModel() {
		super(COLUMN_DEFS);
	}

	public void setSearchResults(List<ScoredInstrumentExchange> results) {
		// Replacing the rows also discards any expanded children; a null list leaves an empty
		// table.
		data.clear();
		if (results != null) {
			Map<Instrument, List<ScoredInstrumentExchange>> instrumentMap = new HashMap<Instrument, List<ScoredInstrumentExchange>>();
			for (ScoredInstrumentExchange sie : results) {
				// Hits are grouped by the instrument's equals and hashCode.
				List<ScoredInstrumentExchange> sieList = instrumentMap.get(sie.instrumentExchange.getInstrument());
				if (sieList == null) {
					instrumentMap.put(sie.instrumentExchange.getInstrument(), sieList = new ArrayList<ScoredInstrumentExchange>());
				}
				sieList.add(sie);
			}
			// Containers are added in HashMap iteration order, not search order; ordering by score
			// is left to the score column's comparator.
			for (Map.Entry<Instrument, List<ScoredInstrumentExchange>> e : instrumentMap.entrySet()) {
				SearchResultContainer container = new SearchResultContainer();
				for (ScoredInstrumentExchange sie : e.getValue()) {
					// Each hit's score is divided by 100, so 85 becomes 0.85; addChild keeps the
					// smallest result number and the highest score.
					container.addChild(new SearchResultChild(sie.getResultNum(), ((double)sie.score) / 100.0, sie.instrumentExchange, container));
				}
				data.add(container);
			}
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		SearchResult sr = data.get(rowIndex);
		switch (columnIndex) {
			case IX_SCORE:
				// The whole result is returned so the score renderer, formatting and comparator
				// can read both the score and the result number.
				return sr;
			case IX_SYMBOL:
				return sr.getInstrumentSymbol();
			case IX_EXCHANGE:
				return sr.getExchangeSymbol();
			case IX_EXCHANGE_NAME:
				return sr.getExchangeName();
			case IX_ISIN:
				// The ISIN column shows the instrument's ID.
				return sr.getInstrument().getID();
			case IX_MSPID:
				return sr.getMSPID();
			case IX_WKN:
				return sr.getWKN();
			case IX_RIC:
				return sr.getRIC();
			case IX_NAME:
				return sr.getInstrument().getName();
			case IX_TYPE:
				return sr.getInstrument().getType().getDisplayName();
		}
		// A column index outside the defined columns yields null.
		return null;
	}

	@Override
	public int getCellStyle(int row, int column) {
		// Style depends only on the column; every row shares it.
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	@Override
	public int getGroupLevels() {
		return 1;
	}

	@Override
	public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
		// Each row answers for itself; only an expanded container reports a nonzero count.
		return data.get(rowModelIndex).getGroupSubMemberCount();
	}

	@Override
	public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
		return data.get(rowModelIndex).getGroupMemberIndex();
	}

	@Override
	public boolean isGrouped(int groupLevel, int rowModelIndex) {
		SearchResult sr = data.get(rowModelIndex);
		// A container with a single child and no siblings counts as ungrouped.
		return sr.isExpandable() || sr.isChild();
	}

	/**
	 * Sub-member counts come from each container's expansion state, so values pushed in here are
	 * dropped.
	 */
	@Override
	public void setGroupSubMemberCount(int groupLevel, int rowModelIndex,
			int childCount) {
		// ignore
	}

	@Override
	public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
		// Only the first row decides; the second index is not consulted.
		return data.get(rowModelIndex1).isChild();
	}

	@Override
	public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
		SearchResult targetSR = data.get(rowModelIndex);
		if (!targetSR.isExpandable())
			return;
		// Only containers report isExpandable as true, so the cast holds after the check above.
		SearchResultContainer resultContainer = (SearchResultContainer)targetSR;
		resultContainer.toggleExpandState();
		// Reads the state after the toggle, so true means the container has just been expanded.
		if (resultContainer.isExpanded) {
			int addCount = 0;
			for (SearchResultChild child : resultContainer.children) {
				// The pre-increment places the first child at the next row: a container at row 3
				// with three children puts them at rows 4 to 6 and reports rows 4 to 6 as
				// inserted.
				data.add(rowModelIndex + ++addCount, child);
			}
			if (addCount > 0)
				fireTableRowsInserted(rowModelIndex + 1, rowModelIndex + addCount);
		} else {
			int childCount = 0;
			// Removes the run of child rows right after the container and stops at the next
			// non-child row or at the end of the list.
			while ((data.size() - 1 > rowModelIndex) && data.get(rowModelIndex + 1).isChild()) {
				data.remove(rowModelIndex + 1);
				childCount++;
			}
			if (childCount > 0)
				fireTableRowsDeleted(rowModelIndex + 1, rowModelIndex + childCount);
		}
	}

	/**
	 * Returns whatever sits at the row, which may be a container or a child.
	 */
	public SearchResult getSearchResult(int row){
		return data.get(row);
	}
}
