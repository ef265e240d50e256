/*
 * Table model behind a quote sheet, where each group of rows belongs to one TickerGroup. A
 * TickerGroup holds a primary lookup and one lookup per extra exchange, and fills maxLevel + 1
 * consecutive TickerEntry rows: level 0 is the contract line and deeper levels show order-book
 * depth. Column indices are fixed offsets into COLUMN_DEFS, and extra columns after
 * COLUMN_DEFS.length map back to a base column plus an exchange, so getValueAt, the style methods
 * and queuePaint resolve that mapping first. Lookups enter through addLookup and are handled later
 * on the Swing thread by PostAddLookupRunner or lookupChanged; checkSubscribe subscribes L1 or L2
 * tickers once table listeners exist and no lookup is LOOKING. Ticker callbacks are batched per
 * ticker by TickerChangedRunner and mapped to row ranges through tickerGroupStartsByInstrument,
 * which every insert, removal and depth change must keep in step with tickerEntries.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.DataFlavorWrapper;
import de.lorvivia.clienttoolkit.dnd.DefaultTransferHandler;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellFormatting;
import de.lorvivia.clienttoolkit.table.GeneralTableColumn;
import de.lorvivia.clienttoolkit.table.GeneralTableModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.events.EventDefinition;
import de.lorvivia.xtpclient.events.QuoteEvent;
import de.lorvivia.xtpclient.events.QuoteEventDefinition;
import de.lorvivia.xtpclient.events.TickerExpressions;
import de.lorvivia.xtpclient.events.TickerSnapshot;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.lookup.InstrumentExchangeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.TickChanges;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerHelper;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.positions.SumEntry;
import de.lorvivia.xtpclient.settings.CDPriceVisualizationSettings;
import de.lorvivia.xtpclient.settings.InstrumentNotes;
import de.lorvivia.xtpclient.settings.QuoteSheetSettings;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ExchangeNameFormatting;
import de.lorvivia.xtpclient.table.ExchangeSymbolFormatting;
import de.lorvivia.xtpclient.table.ExtendedNumber;
import de.lorvivia.xtpclient.table.QuoteSymbolEditor;
import de.lorvivia.xtpclient.table.ValidatedValueFormatting;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableModel;

/**
* This class represents the model used for the QuoteSheetModel table.
* Create a new instance of this class for every new QuoteSheet opened.
*/
public final class QuoteSheetModel
		extends XTPTableModel
		implements TickerListener, Lookup.ChangeListener, Currencies.Listener, GroupingTableModel
			, Comparable<QuoteSheetModel>
{
	private static final Logger logger = Logger.getLogger(QuoteSheetModel.class.getName());

	/**
	This class represents a whole line in the quotesheet.
	*/
	public static final class TickerEntry {
		/**
		 * Shared by every row of the group and never null (asserted in the constructor), so all
		 * levels of a contract read the same lookups and depth.
		 */
		private final TickerGroup tickerGroup;
        /** 0 = contract; 1-9 = other levels * */
		public int l;
        
		/**
		 * A Comparator that compares TickerEntries according to the respective delegate's comparison
		 * of the TickerEntries' InstrumentExchanges.
		 */
		public static class DelegatingTickerEntryToInstrumentExchangeComparator implements Comparator<TickerEntry> {
			/**
			 * Ordering applied to the groups' primary InstrumentExchanges; the wrapping compare
			 * adds null handling, level order and a symbol fallback.
			 */
			private final Comparator<InstrumentExchange> delegate;
			
			/**
			 * @param delegate a Comparator (must not be {@code null}) supporting InstrumentExchanges.
			 */
			DelegatingTickerEntryToInstrumentExchangeComparator(Comparator<InstrumentExchange> delegate) {
				this.delegate = delegate;
			}
			
			/**
			 * Nulls sort first. Rows of one group keep level order through the level difference,
			 * e.g. levels 2 and 5 give -3. Rows whose primary lookup has resolved are ordered by
			 * the delegate; an unresolved row sorts before a resolved one; two unresolved rows
			 * fall back to their lookup symbols in natural order, with null lookups and null
			 * symbols first.
			 */
			public int compare(TickerEntry item1, TickerEntry item2) {
				if (item1 == item2)
					return 0;
				if (item1 == null)
					return -1;
				if (item2 == null)
					return 1;
				// Same group means same contract, so only the depth level decides; this keeps a
				// group's rows together and in order under any of these sort columns.
				if (item1.tickerGroup == item2.tickerGroup)
					return item1.l - item2.l;
				// A null exchange selects the primary lookup; extra-exchange lookups play no part
				// in sorting.
				InstrumentExchange instrumentExchange1 = item1.tickerGroup.getInstrumentExchange(null);
				InstrumentExchange instrumentExchange2 = item2.tickerGroup.getInstrumentExchange(null);
				if (instrumentExchange1 != null && instrumentExchange2 != null)
					return delegate.compare(instrumentExchange1, instrumentExchange2);
				// Reached only when at most one side resolved: here item1 is unresolved and item2
				// is not, so item1 sorts first.
				if (instrumentExchange2 != null)
					return -1;
				if (instrumentExchange1 != null)
					return 1;
				
				// Neither item has an InstrumentExchange => Compare the result of getLookup.getSymbol()
				
				Lookup lookup1 = item1.getLookup(null);
				Lookup lookup2 = item2.getLookup(null);
				if (lookup1 == lookup2)
					return 0;
				if (lookup1 == null)
					return -1;
				if (lookup2 == null)
					return 1;
				// Identical references, including both null, count as equal; otherwise a single
				// null symbol sorts first.
				String lookupSymbol1 = lookup1.getSymbol();
				String lookupSymbol2 = lookup2.getSymbol();
				if (lookupSymbol1 == lookupSymbol2)
					return 0;
				if (lookupSymbol1 == null)
					return -1;
				if (lookupSymbol2 == null)
					return 1;
				// Natural order compares embedded numbers by value, so a symbol ending in 9 sorts
				// before one ending in 10.
				return NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR.compare(lookupSymbol1, lookupSymbol2);
			}
		}
        
		/**
		* Creates a new instance of TickerEntry.
		*/
		public TickerEntry(TickerGroup tickerGroup, int level) {
			// Checked only when assertions are enabled; every getter below dereferences
			// tickerGroup without a further test.
			assert tickerGroup != null;
			this.tickerGroup = tickerGroup;
			this.l = level;
		}

		/**
		* Returns the lastTick of the contract.
		* @return null for Level > 0 or if there is no ticker
		*/
		public Ticker.AgingOwnOrderTick getLastTick(XTPEnvironment environment, Exchange exchange) {
			// Last, last-trade and IND values belong to the contract row, so depth rows get null
			// and their cells stay blank.
			if (l > 0) return null;
			Ticker t = tickerGroup.getTicker(environment, exchange);
			if (t == null) return null;
			return t.getLast();
		}

		/**
		* Returns the last trade tick of the contract.
		* @return null for Level > 0 or if there is no ticker
		*/
		public Ticker.AgingOwnOrderTick getLastTradeTick(XTPEnvironment environment, Exchange exchange) {
			if (l > 0) return null;
			Ticker t = tickerGroup.getTicker(environment, exchange);
			if (t == null) return null;
			return t.getLastTrade();
		}

		/**
		* Returns the indTick of the contract.
		* @return null for Level > 0 or if there is no ticker
		*/
		public Ticker.AgingOwnOrderTick getIndTick(XTPEnvironment environment, Exchange exchange) {
			if (l > 0) return null;
			Ticker t = tickerGroup.getTicker(environment, exchange);
			if (t == null) return null;
			return t.getInd();
		}

		/**
		* Returns the bidTick for the corresponding level
		*/
		public Ticker.AgingOwnOrderTick getBidTick(XTPEnvironment environment, Exchange exchange, OrderFilterer filter, Account account) {
			// Returns null while the chosen lookup is unresolved, as getTicker does.
			Ticker t = tickerGroup.getTicker(environment, exchange);
			if (t == null)
                return null;
			// A collapsed group (maxLevel 0) shows only the floor tick that TickerHelper builds
			// from the ticker, filter and account, instead of indexing a book.
			if (tickerGroup.maxLevel == 0)
                return TickerHelper.getFloorTick(environment, t, filter, account, HistTick.Type.BID);
			// Merges own orders into both books; the boolean argument is false here and true in
			// getAskTick, and the returned array is indexed by this row's level.
			Ticker.AgingOwnOrderTick bidBook[] = TickerHelper.addOwnOrders(
                    environment,
                    t.getInstrumentExchange(),
                    t.getBidBook(account),
                    t.getBid(account),
                    t.getAskBook(account),
                    t.getAsk(account),
                    filter,
                    null,
                    false,
                    XTPMain.leveltwo_alignTopOfBook);
			// The merged book can be shorter than the group's depth: a group expanded to 9 levels
			// whose bid book holds 4 entries gives null for rows at levels 4 to 9.
			if (bidBook == null || l >= bidBook.length || bidBook[l] == null) return null;
			return bidBook[l];
		}

		/**
		* Returns the askTick for the corresponding level
		*/
		public Ticker.AgingOwnOrderTick getAskTick(XTPEnvironment environment, Exchange exchange, OrderFilterer filter, Account account) {
			Ticker t = tickerGroup.getTicker(environment, exchange);
			if (t == null)
                return null;
			if (tickerGroup.maxLevel == 0)
                return TickerHelper.getFloorTick(environment, t, filter, account, HistTick.Type.ASK);
			// Same merge as getBidTick with the boolean set to true, indexed by this row's level.
			Ticker.AgingOwnOrderTick askBook[] = TickerHelper.addOwnOrders(
                    environment, t.getInstrumentExchange(),
                    t.getBidBook(account),
                    t.getBid(account),
                    t.getAskBook(account),
                    t.getAsk(account),
                    filter,
                    null,
                    true,
                    XTPMain.leveltwo_alignTopOfBook);
			if (askBook == null || l >= askBook.length || askBook[l] == null)
                return null;
			return askBook[l];
		}

		/**
		 * Lets callers reach the shared group state, for example its depth and lookups, from any
		 * row.
		 */
		public TickerGroup getTickerGroup() {
			return tickerGroup;
		}

		public SwingInstrumentExchangeLookup getLookup(Exchange exchange) {
			return tickerGroup.getLookup(exchange);
		}

		/**
		 * New row for the same group at another level; setTickerEntryMaxLevel uses it to grow a
		 * group.
		 */
		public TickerEntry createClone(int level) {
			return new TickerEntry(tickerGroup, level);
		}
		
		public String toString() {
			return "[TickerEntry: group=" + tickerGroup + ", level=" + l + "]";
		}
	}

	/**
	 * Column appended after COLUMN_DEFS that shows base column baseColumn for exchange instead of
	 * for the primary exchange.
	 */
	public static class ExtraColumn {
		public final int baseColumn;
		public final Exchange exchange;
		public ExtraColumn(int baseColumn, Exchange exchange) {
			this.baseColumn = baseColumn;
			this.exchange = exchange;
		}
	}

	/**
	* This class basically provides an extra layer of information to the "TickerEntry"-class.
	* All of the SubEntries of a certain TickerEntry point to the same instance of this class.
	* This is to avoid information duplicates for the different levels of a contract.
	*/
	public static final class TickerGroup implements TickerTransferable.TickerTransferGroup {
		/**
		* The lookup based on the contracts provided to the quotetable
		*/
		private SwingInstrumentExchangeLookup lookup;
		/**
		 * Set by updateSnapshots from the primary ticker; a missing ticker leaves the previous
		 * snapshot in place.
		 */
		private TickerSnapshot snapshot;
		/**
		 * One lookup per extra exchange, keyed by exchange; values can be the shared dummy
		 * placeholders while the primary lookup is unresolved or failed.
		 */
		private final Map<Exchange, SwingInstrumentExchangeLookup> extraLookups = new HashMap<Exchange, SwingInstrumentExchangeLookup>(0);

        /**
         * Renumbered consecutively by revalidateTickerGroupNums and revalidateTickerEntryLevels;
         * drag-and-drop imports create groups with -1 until they are revalidated.
         */
        private int num; // not a unique identifier because tickerGroups can move in the quotesheet
		/**
		 * Level of the group's deepest row: 0 means a single contract row, 9 means rows for levels
		 * 0 to 9.
		 */
		private int maxLevel;
        /**
         * Depth restored when a collapsed group is toggled open; setMaxLevel records it when a
         * group collapses.
         */
        private int expandedMaxLevel;
        /**
         * Whether the group may be opened to full depth automatically once its lookup resolves on
         * an exchange picked in the quote sheet settings.
         */
        private boolean autoOpenable;
		
		/**
		* Constructs a new TickerGroup with the provided
		* lookup, num and maxLevel.
		*/
		public TickerGroup(SwingInstrumentExchangeLookup lookup,
                int num,
                int maxLevel,
                int expandedMaxLevel,
                boolean autoOpenable,
                Set<Exchange> extraExchanges) {
            // The primary lookup must be set first, because createExtraLookup reads its
            // InstrumentExchange to build the extra lookup IDs.
            setLookups(lookup, extraExchanges);
			this.num = num;
			this.maxLevel = maxLevel;
            this.expandedMaxLevel = expandedMaxLevel;
            this.autoOpenable = autoOpenable;
		}
		
		/**
		 * Snapshot of the primary ticker's state under the given own-order filter and account.
		 */
		public void updateSnapshots(OrderFilterer filter, Account account, XTPEnvironment environment) {
			Ticker ticker = getTicker(environment, null);
			if (ticker != null)
				this.snapshot = TickerHelper.createTickerSnapshot(ticker, filter, account, environment);
		}

		public SwingInstrumentExchangeLookup getLookup() {
			return lookup;
		}
		
		/**
		 * Matches the primary lookup by identity, then checks the extra lookups through the map's
		 * containsValue.
		 */
		public boolean hasLookup(Lookup lookup) {
			if (lookup == this.lookup)
                return true;
			return extraLookups.containsValue(lookup);
		}
		
		public SwingInstrumentExchangeLookup getLookup(Exchange exchange) {
			// A null exchange selects the primary lookup; any other exchange must be one of the
			// group's extra exchanges, since callers dereference the result directly.
			return exchange == null ? lookup : extraLookups.get(exchange);
		}
		
		public void setLookups(SwingInstrumentExchangeLookup lookup, Set<Exchange> extraExchanges) {
			this.lookup = lookup;
			// Clearing first means setExtraExchanges rebuilds every extra lookup from the new
			// primary lookup instead of keeping lookups built for the previous one.
			extraLookups.clear();
			setExtraExchanges(extraExchanges);
		}
		
		/**
		 * Reconciles the map with the wanted set: removes entries whose exchange is no longer
		 * wanted, drops already present ones from the copy, and creates lookups only for what
		 * remains. Example: map {A, B} with wanted {B, C} removes A, keeps B's existing lookup and
		 * creates one for C.
		 */
		public void setExtraExchanges(Set<Exchange> extraExchanges) {
			// Copied so the removals below leave the caller's set, usually the model's
			// extraExchanges, untouched.
			Set<Exchange> extra = new HashSet<Exchange>(extraExchanges);
			for (Iterator<Exchange> it = extraLookups.keySet().iterator(); it.hasNext();) {
				Exchange exchange = it.next();
				if (!extra.contains(exchange)) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// walking keySet.
					it.remove();
				} else {
					extra.remove(exchange);
				}
			}
			for (Exchange exchange : extra) {
				SwingInstrumentExchangeLookup extraLookup = createExtraLookup(exchange);
				extraLookups.put(exchange, extraLookup);
			}
		}
		
		/**
		 * Checks if {@code lookup} is the primary lookup and if lookup.getState()
		 * is not Lookup.State.LOOKING.
		 * 
		 * If {@code lookup} was checked successfully and there are extra lookups known at this time:
		 * * If lookup.getState() was Lookup.State.FAILED, all extra lookup that are of type
		 *   DummySwingInstrumentExchangeLookup will be set to be a DUMMY_FAILED_SWING_INSTRUMENT_EXCHANGE_LOOKUP.
		 * * If lookup.getState() was something else, all extra lookup that are of type
		 *   DummySwingInstrumentExchangeLookup will be set to be a freshly created extra lookup.
		 * 
		 * @return {@code true} if {@code lookup} is the primary lookup (and thus checked
		 *   successfully) and {@code false} otherwise.
		 */
		public boolean checkLookup(Lookup lookup) {
			// Extra lookups wait on the primary one: while it is still LOOKING, or the argument is
			// some other lookup, nothing changes and callers skip further work.
			if (lookup != this.lookup || lookup.getState() == Lookup.State.LOOKING)
				return false;

			for (Map.Entry<Exchange, SwingInstrumentExchangeLookup> entry : extraLookups.entrySet()) {
				// Only placeholders are replaced; real extra lookups created earlier keep their
				// own state and listeners.
				if (entry.getValue() instanceof DummySwingInstrumentExchangeLookup) {
					if (lookup.getState() == Lookup.State.FAILED) 						
						entry.setValue(DUMMY_FAILED_SWING_INSTRUMENT_EXCHANGE_LOOKUP);
					else
						entry.setValue(createExtraLookup(entry.getKey()));
				}
			}
			return true;
		}
		
		/**
		 * The map's values view, so it reflects later changes to the extra lookups.
		 */
		public Collection<SwingInstrumentExchangeLookup> getExtraLookups() {
			return extraLookups.values();
		}
		
		/**
		 * The ID is the primary instrument ID, a dot and the exchange ID, e.g. instrument "X" on
		 * exchange "Y" gives "X.Y". While the primary has no InstrumentExchange the shared LOOKING
		 * placeholder is returned, and checkLookup swaps it for a real lookup later.
		 */
		private SwingInstrumentExchangeLookup createExtraLookup(Exchange exchange) {
			InstrumentExchange primaryInstrumentExchange = lookup.getInstrumentExchange();
			if (primaryInstrumentExchange == null)
				return DUMMY_LOOKING_SWING_INSTRUMENT_EXCHANGE_LOOKUP;
			String instrumentID = primaryInstrumentExchange.getInstrument().getID();
			return new SwingInstrumentExchangeLookup(instrumentID + "." + exchange.getID());
		}
		
		public int getMaxLevel() {
			return maxLevel;
		}
        
        /**
         * Collapsing from a positive depth to 0 stores the old depth in expandedMaxLevel, e.g. 5
         * to 0 stores 5 so toggleGroupExpanded reopens to 5; any other change leaves
         * expandedMaxLevel alone.
         */
        public void setMaxLevel(int maxLevel) {
            if (this.maxLevel > 0 && maxLevel == 0)
                this.expandedMaxLevel = this.maxLevel;
            this.maxLevel = maxLevel;
        }

        public int getExpandedMaxLevel() {
            return expandedMaxLevel;
        }

        public void setExpandedMaxLevel(int expandedMaxLevel) {
            // Non-positive input falls back to 9, the same depth as DEFAULT_EXPANDED_MAX_LEVEL.
            this.expandedMaxLevel = expandedMaxLevel  > 0 ? expandedMaxLevel : 9;
        }

        public boolean isAutoOpenable() {
            // Auto-opening applies only to collapsed groups, so an already expanded group is never
            // reopened to another depth.
            return autoOpenable && maxLevel == 0;
        }
        
		/** @return {@code true} if the argument is the InstrumentExchange of the primary lookup or of one of the extra lookups. */
		public boolean hasInstrumentExchange(InstrumentExchange ie) {
			// Identity match on the primary first; extra lookups are searched only when the
			// primary resolved to the same Instrument, since createExtraLookup builds them from
			// the primary instrument ID. ie must not be null once the primary has resolved to
			// something else.
			InstrumentExchange lookupIE = lookup.getInstrumentExchange();
			if (lookupIE == ie)
				return true;
			if (lookupIE == null || lookupIE.getInstrument() != ie.getInstrument())
				return false;
			for (SwingInstrumentExchangeLookup extraLookup : extraLookups.values()) {
				if (extraLookup.getInstrumentExchange() == ie)
					return true;
			}
			return false;
		}
		
		/**
		 * Tickers for the primary and each resolved extra lookup; unresolved lookups add nothing,
		 * so the set is empty until something resolves.
		 */
		public Set<Ticker> getTickers(XTPEnvironment environment) {
			Set<Ticker> tickers = new HashSet<Ticker>();
            InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
            if (instrumentExchange != null) {
                tickers.add(environment.createTicker(instrumentExchange));
                
            }
			for (SwingInstrumentExchangeLookup extraLookup : extraLookups.values()) {
                instrumentExchange = extraLookup.getInstrumentExchange();
                if (instrumentExchange != null)
                    tickers.add(environment.createTicker(instrumentExchange));
			}
            return tickers;
		}
		
		/**
		 * Returns null while the chosen lookup is unresolved; exchange must be null or an extra
		 * exchange of this group.
		 */
		public Ticker getTicker(XTPEnvironment environment, Exchange exchange) {
			InstrumentExchange instrumentExchange = getLookup(exchange).getInstrumentExchange();
            if (instrumentExchange == null) {
                return null;
            }
			return environment.createTicker(instrumentExchange);
		}
		
		public String getCurrency() {
			// Only a TickerEntryLookup carries a target currency; a non-null result makes price
			// columns convert into it and makes subscribeTickerEntries listen to currency changes.
			if (lookup instanceof TickerEntryLookup) {
				return ((TickerEntryLookup)lookup).getCurrency();
			}
			return null;
		}
		
		public InstrumentExchange getInstrumentExchange(Exchange exchange) {
			return getLookup(exchange).getInstrumentExchange();
		}
		
		public String toString() {
			return "[TickerGroup: lookup=" + lookup + ", extraLookups=" + extraLookups + ", num=" + num + ", maxLevel=" + maxLevel + "]";
		}
	}

	/**
	 * Fake L1 and L2 ticks from TickerHelper hide their time unless quoteSheet_showOwnOrderTime is
	 * on; other non-null ticks show it.
	 */
	public static boolean shouldShowTime(HistTick tick) {
		if (tick == null) return false;

		if (XTPMain.quoteSheet_showOwnOrderTime) return true;
		return !(tick instanceof TickerHelper.FakeL1Tick)
				&& !(tick instanceof TickerHelper.FakeL2Tick);
	}

	/**
	 * Sizes of fake L1 and L2 ticks are hidden regardless of settings.
	 */
	public static boolean shouldShowSize(HistTick tick) {
		return tick != null
				&& !(tick instanceof TickerHelper.FakeL1Tick)
				&& !(tick instanceof TickerHelper.FakeL2Tick);
	}

	/**
	 * The five columns whose cell value is the TickerEntry itself and that accept a typed symbol;
	 * isCellEditable also uses this for the trailing input row.
	 */
	public static boolean isSymbolColumn(int columnModelIx) {
		switch (columnModelIx) {
			case IX_SYMBOL:
			case IX_INSTRUMENT_SYMBOL:
			case IX_MSPID:
			case IX_WKN:
			case IX_ISIN:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Empty marker types used as ColumnDef column classes, giving these columns their own classes
	 * apart from plain String or Integer columns.
	 */
	interface QSM_Symbol {}
	interface QSM_InstrumentSymbol {}
	interface QSM_MSPID {}
	interface QSM_WKN {}
	interface QSM_ISIN {}
	interface QSM_Meta {}
	interface QSM_ExchangeSymbol {}
	interface QSM_ExchangeName {}
	interface QSM_Val {}
	interface QSM_Size {}
	interface QSM_Trend {}
	interface QSM_Text {}
	
	// indices
	public static final int IX_SYMBOL				= 0;
	public static final int IX_INSTRUMENT_SYMBOL	= 1;
	public static final int IX_NAME					= 2;
	public static final int IX_MSPID				= 3;
	public static final int IX_WKN					= 4;
	public static final int IX_ISIN					= 5;
	public static final int IX_RIC					= 6;
	public static final int IX_INSTRUMENT_TYPE		= 7;
	public static final int IX_EXCHANGE				= 8;
	public static final int IX_EXCHANGE_NAME		= 9;
	public static final int IX_PHASE				= 10;

	/**
	 * Tick blocks start at a base index and add an IXO_ offset, IXL_TICK being a full block's
	 * width. Resulting layout: last 11-15, last trade 16-20, IND 21-24, bid 25-29, ask 30-34.
	 */
	public static final int IX_LAST					= 11;
	public static final int	IXO_PRICE				= 0;
	public static final int IXO_SIZE				= 1;
	public static final int IXO_TIME				= 2;
	public static final int IXO_FLAGS				= 3;
	public static final int IXO_TREND				= 4;
	public static final int IXL_TICK				= 5;

	public static final int IX_LAST_TRADE			= IX_LAST + IXL_TICK;

	public static final int IX_IND					= IX_LAST_TRADE + IXL_TICK;

	// the IND block has no trend column
	public static final int IX_BID					= IX_IND + 4;

	public static final int IX_ASK					= IX_BID + IXL_TICK;

	/**
	 * Low and high blocks are a price followed by its time (IXL_HILO = 2): low at 35-36, high at
	 * 37-38.
	 */
	public static final int IX_LO					= IX_ASK + IXL_TICK;
	public static final int IXL_HILO				= 2;

	public static final int IX_HI					= IX_LO + IXL_HILO;

	/**
	 * Pre price is 39, followed by change 40, change percent 41, open 42 and day total size 43.
	 */
	public static final int IX_PRE					= IX_HI + IXL_HILO;
	public static final int IX_CHANGE				= IX_PRE + 1;	/** change pre to last */
	public static final int IX_CHANGEPERC			= IX_PRE + 2;
	public static final int IX_OPEN					= IX_PRE + 3;
	public static final int IX_DAY_TOTAL_SIZE		= IX_PRE + 4;	/** total size of trades since last reset */

	/**
	 * Cumulative bid price and size sit at 44-45 and the ask pair at 46-47, followed by currency
	 * at 48.
	 */
	public static final int IX_BIDCUM				= IX_DAY_TOTAL_SIZE + 1;
	public static final int IXO_CUM_PRICE			= 0;
	public static final int IXO_CUM_SIZE			= 1;

	public static final int IX_ASKCUM				= IX_BIDCUM + 2;

	public static final int IX_CURRENCY				= IX_ASKCUM + 2;

	/**
	 * Open-order size and account columns take 49-52, and the bid and ask counts 53-54.
	 */
	public static final int IX_OPENBID_SIZE			= IX_CURRENCY + 1;
	public static final int IX_OPENBID_ACCOUNT		= IX_CURRENCY + 2;
	
	public static final int IX_OPENASK_SIZE			= IX_CURRENCY + 3;
	public static final int IX_OPENASK_ACCOUNT		= IX_CURRENCY + 4;

	public static final int IX_BID_CNT				= IX_CURRENCY + 5;
	public static final int IX_ASK_CNT				= IX_CURRENCY + 6;

	/**
	 * Portfolio columns 55-61 come from the PositionsModel sum entry and are addressed as
	 * IX_PORTFOLIO plus an IXO_ offset.
	 */
	public static final int IX_PORTFOLIO			= IX_CURRENCY + 7;
	public static final int IXO_NETSIZE				= 0;
	public static final int IXO_NETVAL				= 1;
	public static final int IXO_NETAVG				= 2;
	public static final int IXO_REFEXCHANGE			= 3;
	public static final int IXO_REFPRICE			= 4;
	public static final int IXO_PROFIT				= 5;
	public static final int IXO_ACCOUNT				= 6;
	public static final int IXL_PORTFOLIO			= 7;

	/**
	 * News columns take 62-63 and the note 64.
	 */
	public static final int IX_LATEST_NEWS			= IX_PORTFOLIO + IXL_PORTFOLIO;
	public static final int IXO_NEWS_MODIFIED_TIME	= 0;
	public static final int IXO_NEWS_HEADLINE		= 1;
	public static final int IXL_NEWS				= 2;

	public static final int IX_NOTE					= IX_LATEST_NEWS + IXL_NEWS;

	/**
	 * The last-price event columns 65 and 66 end the base layout, so meta columns in COLUMN_DEFS
	 * start at index 67.
	 */
	public static final int IX_LAST_PRICE_EVENT1	= IX_NOTE + 1;
	public static final int IX_LAST_PRICE_EVENT2	= IX_NOTE + 2;

	// styles
	static int stylenum = 0;
	/**
	 * Special style indices are handed out in declaration order, 0 to 11, and must stay aligned
	 * with SPECIAL_QUOTE_SHEET_STYLE_DESCRIPTORS, which lists its descriptors in the same order;
	 * this relies on static initializers running top to bottom.
	 */
	public static final int STYLE_UPCHANGE				= stylenum++;
	public static final int STYLE_DOWNCHANGE			= stylenum++;
	public static final int STYLE_HIGHLIGHT				= stylenum++;
	public static final int STYLE_OWNORDER_BUY_ACTIVE	= stylenum++;
	public static final int STYLE_OWNORDER_SELL_ACTIVE	= stylenum++;
	public static final int STYLE_OWNORDER_BUY_INACTIVE	= stylenum++;
	public static final int STYLE_OWNORDER_SELL_INACTIVE= stylenum++;
	public static final int STYLE_LOOKUP_PENDING		= stylenum++;
	public static final int STYLE_LOOKUP_FAILED			= stylenum++;
	public static final int STYLE_FLASH_UPCHANGE		= stylenum++;
	public static final int STYLE_FLASH_DOWNCHANGE		= stylenum++;
	public static final int STYLE_LOCAL_DELIVERY        = stylenum++;

	/**
	 * Background colors given to the ColumnDefs below: info columns, bid and ask columns with a
	 * separate shade for the price column, and quote statistics columns.
	 */
	static final private Color INFO_COLOR = new Color(0xFFFFFFCC);
    static final private Color BID_PRIMARY_COLOR = new Color(0xFF99FF99);
	static final private Color BID_COLOR = new Color(0xFFCCFFCC);
    static final private Color ASK_PRIMARY_COLOR = new Color(0xFFFF9999);
	static final private Color ASK_COLOR = new Color(0xFFFFAFAF);
	static final private Color QUOTE_COLOR = new Color(0xFFFFCC99);
	
    private final XTPEnvironment environment;

	/**
	 * Entries are positional: entry i describes column index i, so the order must match the IX_
	 * constants (67 entries, indices 0-66). Each gives an ID, message keys for name and
	 * description, a column class, an optional sort comparator and further display settings.
	 */
	private static final ColumnDef<?>[] BASE_COLUMN_DEFS = {
			new ColumnDef<QSM_Symbol>("instrumentexchange", "QuoteSheetModel.instrumentExchangeColumnName", "QuoteSheetModel.instrumentExchangeColumnDescription",
                    QSM_Symbol.class,
					new ComparatorWrapper<TickerEntry>(TickerEntry.class,
							new TickerEntry.DelegatingTickerEntryToInstrumentExchangeComparator(InstrumentExchange.PREFERRED_SYMBOL_AND_EXCHANGE_SYMBOL_COMPARATOR)),
					"SYMBEXCH", ColumnDef.FLAGS_BOLD, INFO_COLOR),
			new ColumnDef<QSM_InstrumentSymbol>("instrumentSymbol", "QuoteSheetModel.instrumentSymbolColumnName", "QuoteSheetModel.instrumentSymbolColumnDescription",
                    QSM_InstrumentSymbol.class,
					new ComparatorWrapper<TickerEntry>(TickerEntry.class,
							new TickerEntry.DelegatingTickerEntryToInstrumentExchangeComparator(InstrumentExchange.PREFERRED_SYMBOL_COMPARATOR)),
					"SYMB", null, INFO_COLOR),
            new ColumnDef<String>("name", "QuoteSheetModel.instrumentNameColumnName", "QuoteSheetModel.instrumentNameColumnDescription",
                    String.class,
					new ComparatorWrapper<String>(String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR),
                    "NAME", null, INFO_COLOR),
			new ColumnDef<QSM_MSPID>("mspid", "QuoteSheetModel.mspidColumnName", "QuoteSheetModel.mspidColumnDescription",
                    QSM_MSPID.class,
					new ComparatorWrapper<TickerEntry>(TickerEntry.class,
							new TickerEntry.DelegatingTickerEntryToInstrumentExchangeComparator(InstrumentExchange.MSPID_COMPARATOR)),
					"MSPID", null, INFO_COLOR),
			new ColumnDef<QSM_WKN>("wkn", "QuoteSheetModel.wknColumnName", "QuoteSheetModel.wknColumnDescription",
                    QSM_WKN.class,
					new ComparatorWrapper<TickerEntry>(TickerEntry.class,
							new TickerEntry.DelegatingTickerEntryToInstrumentExchangeComparator(InstrumentExchange.WKN_COMPARATOR)),
                    null, null, INFO_COLOR),
			new ColumnDef<QSM_ISIN>("isin", "QuoteSheetModel.isinColumnName", "QuoteSheetModel.isinColumnDescription",
                    QSM_ISIN.class,
					new ComparatorWrapper<TickerEntry>(TickerEntry.class,
							new TickerEntry.DelegatingTickerEntryToInstrumentExchangeComparator(InstrumentExchange.ISIN_COMPARATOR)),
					"ISIN", null, INFO_COLOR),
            new ColumnDef<String>("ric", "QuoteSheetModel.ricColumnName", "QuoteSheetModel.ricColumnDescription",
                    String.class,
					new ComparatorWrapper<String>(String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR),
                    "RIC", null, INFO_COLOR),
            new ColumnDef<String>("instrumentType", "QuoteSheetModel.instrumentTypeColumnName", "QuoteSheetModel.instrumentTypeColumnDescription",
                    String.class,
					new ComparatorWrapper<String>(String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR),
                    "INSTRUMENTTYPE", null, INFO_COLOR),
			new ColumnDef<QSM_ExchangeSymbol>("market", "QuoteSheetModel.exchangeColumnName", "QuoteSheetModel.exchangeColumnDescription",
                    QSM_ExchangeSymbol.class,
					new ComparatorWrapper<InstrumentExchange>(InstrumentExchange.class,
                            InstrumentExchange.EXCHANGE_SYMBOL_STRINGIFIER),
					"MARKET", null, INFO_COLOR),
			new ColumnDef<QSM_ExchangeName>("exchangeName", "QuoteSheetModel.exchangeNameColumnName", "QuoteSheetModel.exchangeNameColumnDescription",
                    QSM_ExchangeName.class,
					new ComparatorWrapper<InstrumentExchange>(InstrumentExchange.class,
							InstrumentExchange.EXCHANGE_NAME_OR_EMPTY_STRINGIFIER),
					"EXCHANGENAME", null, INFO_COLOR),
            new ColumnDef<String>("phase", "QuoteSheetModel.phaseColumnName", "QuoteSheetModel.phaseColumnDescription",
                    String.class,
                    null, "PHASE", null, INFO_COLOR),

            new ColumnDef<QSM_Val>("lastprice", "QuoteSheetModel.lastPriceColumnName", "QuoteSheetModel.lastPriceColumnDescription",
                    QSM_Val.class,
                    null, "LAST", ColumnDef.FLAGS_PRICE_BOLD, INFO_COLOR),
            new ColumnDef<QSM_Size>("lastsize", "QuoteSheetModel.lastSizeColumnName", "QuoteSheetModel.lastSizeColumnDescription",
                    QSM_Size.class,
                    null, "LASTSIZE", ColumnDef.FLAGS_SIZE_BOLD, INFO_COLOR),
            new ColumnDef<String>("lasttime", "QuoteSheetModel.lastTimeColumnName", "QuoteSheetModel.lastTimeColumnDescription",
                    String.class,
                    null, "LASTTIME", ColumnDef.FLAGS_TIME, INFO_COLOR),
            new ColumnDef<String>("lastflags", "QuoteSheetModel.lastFlagsColumnName", "QuoteSheetModel.lastFlagsColumnDescription",
                    String.class,
                    null, "FLAGS", null, INFO_COLOR),
			new ColumnDef<QSM_Trend>("lasttrend", "QuoteSheetModel.lastTrendColumnName", "QuoteSheetModel.lastTrendColumnDescription",
					QSM_Trend.class,
					null, "TREND", null, INFO_COLOR),

			new ColumnDef<QSM_Val>("lastTradePrice", "QuoteSheetModel.lastTradePriceColumnName", "QuoteSheetModel.lastTradePriceColumnDescription",
                    QSM_Val.class,
                    null, "LASTTRADE", ColumnDef.FLAGS_PRICE_BOLD, INFO_COLOR),
            new ColumnDef<QSM_Size>("lastTradeSize", "QuoteSheetModel.lastTradeSizeColumnName", "QuoteSheetModel.lastTradeSizeColumnDescription",
                    QSM_Size.class,
                    null, "LASTTRADESIZE", ColumnDef.FLAGS_SIZE_BOLD, INFO_COLOR),
            new ColumnDef<String>("lastTradeTime", "QuoteSheetModel.lastTradeTimeColumnName", "QuoteSheetModel.lastTradeTimeColumnDescription",
                    String.class,
                    null, "LASTTRADETIME", ColumnDef.FLAGS_TIME, INFO_COLOR),
            new ColumnDef<String>("lastTradeFlags", "QuoteSheetModel.lastTradeFlagsColumnName", "QuoteSheetModel.lastTradeFlagsColumnDescription",
                    String.class,
                    null, "FLAGS", null, INFO_COLOR),
            new ColumnDef<QSM_Trend>("lastTradeTrend", "QuoteSheetModel.lastTradeTrendColumnName", "QuoteSheetModel.lastTradeTrendColumnDescription",
                    QSM_Trend.class,
                    null, "TREND", null, INFO_COLOR),

			new ColumnDef<QSM_Val>("indPrice", "QuoteSheetModel.indPriceColumnName", "QuoteSheetModel.indPriceColumnDescription",
                    QSM_Val.class,
                    null, "IND", ColumnDef.FLAGS_PRICE_BOLD, INFO_COLOR),
            new ColumnDef<QSM_Size>("indSize", "QuoteSheetModel.indSizeColumnName", "QuoteSheetModel.indSizeColumnDescription",
                    QSM_Size.class,
                    null, "INDSIZE", ColumnDef.FLAGS_SIZE_BOLD, INFO_COLOR),
            new ColumnDef<String>("indTime", "QuoteSheetModel.indTimeColumnName", "QuoteSheetModel.indTimeColumnDescription",
                    String.class,
                    null, "INDTIME", ColumnDef.FLAGS_TIME, INFO_COLOR),
            new ColumnDef<String>("indFlags", "QuoteSheetModel.indFlagsColumnName", "QuoteSheetModel.indFlagsColumnDescription",
                    String.class,
                    null, null, INFO_COLOR),

            new ColumnDef<QSM_Val>("bidprice", "QuoteSheetModel.bidPriceColumnName", "QuoteSheetModel.bidPriceColumnDescription",
                    QSM_Val.class,
                    null, "BID", ColumnDef.FLAGS_PRICE_BOLD, BID_PRIMARY_COLOR),
            new ColumnDef<QSM_Size>("bidsize", "QuoteSheetModel.bidSizeColumnName", "QuoteSheetModel.bidSizeColumnDescription",
                    QSM_Size.class,
                    null, "BIDSIZE", ColumnDef.FLAGS_SIZE_BOLD, BID_COLOR),
            new ColumnDef<String>("bidtime", "QuoteSheetModel.bidTimeColumnName", "QuoteSheetModel.bidTimeColumnDescription",
                    String.class,
                    null, "BIDTIME", ColumnDef.FLAGS_TIME, BID_COLOR),
            new ColumnDef<String>("bidsrc", "QuoteSheetModel.bidSrcColumnName", "QuoteSheetModel.bidSrcColumnDescription",
                    String.class,
                    null, "BIDSRC", null, BID_COLOR),
			new ColumnDef<QSM_Trend>("bidtrend", "QuoteSheetModel.bidTrendColumnName", "QuoteSheetModel.bidTrendColumnDescription",
					QSM_Trend.class,
					null, "BIDTREND", null, BID_COLOR),

            new ColumnDef<QSM_Val>("askprice", "QuoteSheetModel.askPriceColumnName", "QuoteSheetModel.askPriceColumnDescription",
                    QSM_Val.class,
                    null, "ASK", ColumnDef.FLAGS_PRICE_BOLD, ASK_PRIMARY_COLOR),
            new ColumnDef<QSM_Size>("asksize", "QuoteSheetModel.askSizeColumnName", "QuoteSheetModel.askSizeColumnDescription",
                    QSM_Size.class,
                    null, "ASKSIZE", ColumnDef.FLAGS_SIZE_BOLD, ASK_COLOR),
            new ColumnDef<String>("asktime", "QuoteSheetModel.askTimeColumnName", "QuoteSheetModel.askTimeColumnDescription",
                    String.class,
                    null, "ASKTIME", ColumnDef.FLAGS_TIME, ASK_COLOR),
            new ColumnDef<String>("asksrc", "QuoteSheetModel.askSrcColumnName", "QuoteSheetModel.askSrcColumnDescription",
                    String.class,
                    null, "ASKSRC", null, ASK_COLOR),
			new ColumnDef<QSM_Trend>("asktrend", "QuoteSheetModel.askTrendColumnName", "QuoteSheetModel.askTrendColumnDescription",
					QSM_Trend.class,
					null, "ASKTREND", null, ASK_COLOR),

            new ColumnDef<QSM_Val>("lowprice", "QuoteSheetModel.lowPriceColumnName", "QuoteSheetModel.lowPriceColumnDescription",
					QSM_Val.class,
					null, "LOW", ColumnDef.FLAGS_PRICE, QUOTE_COLOR),
            new ColumnDef<String>("lowtime", "QuoteSheetModel.lowTimeColumnName", "QuoteSheetModel.lowTimeColumnDescription",
                    String.class,
                    null, "LOWTIME", ColumnDef.FLAGS_TIME, QUOTE_COLOR),
            new ColumnDef<QSM_Val>("highprice", "QuoteSheetModel.highPriceColumnName", "QuoteSheetModel.highPriceColumnDescription",
					QSM_Val.class,
					null, "HIGH", ColumnDef.FLAGS_PRICE, QUOTE_COLOR),
            new ColumnDef<String>("hightime", "QuoteSheetModel.highTimeColumnName", "QuoteSheetModel.highTimeColumnDescription",
                    String.class,
                    null, "HIGHTIME", ColumnDef.FLAGS_TIME, QUOTE_COLOR),
            new ColumnDef<QSM_Val>("preprice", "QuoteSheetModel.prePriceColumnName", "QuoteSheetModel.prePriceColumnDescription",
                    QSM_Val.class,
                    null, "PRE", ColumnDef.FLAGS_PRICE, QUOTE_COLOR),

            new ColumnDef<String>("change", "QuoteSheetModel.changeColumnName", "QuoteSheetModel.changeColumnDescription",
                    String.class,
                    null, "CHANGE", EnumSet.of(ColumnDef.Flag.DOUBLE), QUOTE_COLOR),
            new ColumnDef<String>("changeperc", "QuoteSheetModel.changePercColumnName", "QuoteSheetModel.changePercColumnDescription",
                    String.class,
                    null, "CHANGEPERC", ColumnDef.FLAGS_CD_PERCENT, QUOTE_COLOR),
            new ColumnDef<QSM_Val>("openprice", "QuoteSheetModel.openPriceColumnName", "QuoteSheetModel.openPriceColumnDescription",
					QSM_Val.class,
					null, "OPEN", ColumnDef.FLAGS_PRICE, QUOTE_COLOR),
            new ColumnDef<String>("totalvol", "QuoteSheetModel.dayTotalSizeColumnName", "QuoteSheetModel.dayTotalSizeColumnDescription",
                    String.class,
                    null, "TOTALVOL", ColumnDef.FLAGS_SIZE, QUOTE_COLOR),

            new ColumnDef<String>("bidpricecum", "QuoteSheetModel.bidPriceCumColumnName", "QuoteSheetModel.bidPriceCumColumnDescription",
                    String.class,
                    null, null, EnumSet.of(ColumnDef.Flag.DOUBLE, ColumnDef.Flag.BOLD), BID_COLOR),
            new ColumnDef<String>("bidsizecum", "QuoteSheetModel.bidSizeCumColumnName", "QuoteSheetModel.bidSizeCumColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_SIZE_BOLD, BID_COLOR),
            new ColumnDef<String>("askpricecum", "QuoteSheetModel.askPriceCumColumnName", "QuoteSheetModel.askPriceCumColumnDescription",
                    String.class,
                    null, null, EnumSet.of(ColumnDef.Flag.DOUBLE, ColumnDef.Flag.BOLD), ASK_COLOR),
            new ColumnDef<String>("asksizecum", "QuoteSheetModel.askSizeCumColumnName", "QuoteSheetModel.askSizeCumColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_SIZE_BOLD, ASK_COLOR),

            new ColumnDef<String>("currency", "QuoteSheetModel.currencyColumnName", "QuoteSheetModel.currencyColumnDescription",
                    String.class,
                    null, "CURRENCY", null, INFO_COLOR),

            new ColumnDef<String>("bidopensize", "QuoteSheetModel.bidOpenSizeColumnName", "QuoteSheetModel.bidOpenSizeColumnDescription",
                    String.class,
                    null, "BIDOPENSIZE", ColumnDef.FLAGS_SIZE, BID_COLOR),
            new ColumnDef<String>("bidopenaccount", "QuoteSheetModel.bidOpenAccountColumnName", "QuoteSheetModel.bidOpenAccountColumnDescription",
                    String.class,
                    null, "BIDOPENACCOUNT", null, BID_COLOR),

            new ColumnDef<String>("askopensize", "QuoteSheetModel.askOpenSizeColumnName", "QuoteSheetModel.askOpenSizeColumnDescription",
                    String.class,
                    null, "ASKOPENSIZE", ColumnDef.FLAGS_SIZE, ASK_COLOR),
            new ColumnDef<String>("askopenaccount", "QuoteSheetModel.askOpenAccountColumnName", "QuoteSheetModel.askOpenAccountColumnDescription",
                    String.class,
                    null, "ASKOPENACCOUNT", null, ASK_COLOR),

            new ColumnDef<Integer>("bidcnt", "QuoteSheetModel.bidCountColumnName", "QuoteSheetModel.bidCountColumnDescription",
                    Integer.class,
                    null, "BIDCOUNT", EnumSet.of(ColumnDef.Flag.LONG), BID_COLOR),
            new ColumnDef<Integer>("askcnt", "QuoteSheetModel.askCountColumnName", "QuoteSheetModel.askCountColumnDescription",
                    Integer.class,
                    null, "ASKCOUNT", EnumSet.of(ColumnDef.Flag.LONG), ASK_COLOR),

            new ColumnDef<String>("netsize", "QuoteSheetModel.netSizeColumnName", "QuoteSheetModel.netSizeColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_SIZE, QUOTE_COLOR),
            new ColumnDef<String>("netval", "QuoteSheetModel.netValueColumnName", "QuoteSheetModel.netValueColumnDescription",
                    String.class,
                    null, null, EnumSet.of(ColumnDef.Flag.DOUBLE), QUOTE_COLOR),
            new ColumnDef<String>("netavg", "QuoteSheetModel.netAverageCostColumnName", "QuoteSheetModel.netAverageCostColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_PRICE, QUOTE_COLOR),
            new ColumnDef<String>("refexchange", "QuoteSheetModel.referenceExchangeColumnName", "QuoteSheetModel.referenceExchangeColumnDescription",
                    String.class,
                    null, null, null, QUOTE_COLOR),
            new ColumnDef<String>("refprice", "QuoteSheetModel.referencePriceColumnName", "QuoteSheetModel.referencePriceColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_PRICE, QUOTE_COLOR),
            new ColumnDef<String>("profit", "QuoteSheetModel.profitColumnName", "QuoteSheetModel.profitColumnDescription",
                    String.class,
                    null, null, EnumSet.of(ColumnDef.Flag.DOUBLE), QUOTE_COLOR),
            new ColumnDef<String>("account", "QuoteSheetModel.accountColumnName", "QuoteSheetModel.accountColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_ACCOUNTS, QUOTE_COLOR),

            new ColumnDef<String>("latestNewsModifiedTime", "QuoteSheetModel.latestNewsModifiedTimeColumnName",
                    "QuoteSheetModel.latestNewsModifiedTimeColumnDescription",
                    String.class,
                    null, null, ColumnDef.FLAGS_COMPACTDATE, INFO_COLOR),
            new ColumnDef<String>("latestNewsHeadline", "QuoteSheetModel.lastestNewsHeadlineColumnName",
                    "QuoteSheetModel.lastestNewsHeadlineColumnDescription",
                    String.class,
                    null, null, null, INFO_COLOR),

            new ColumnDef<String>("note", "QuoteSheetModel.noteColumnName", "QuoteSheetModel.noteColumnDescription",
                    String.class,
                    null, null, null, INFO_COLOR),

			new ColumnDef<String>("lastPriceEvent1", "QuoteSheetModel.lastPriceEvent1ColumnName", "QuoteSheetModel.lastPriceEvent1ColumnDescription",
                    String.class,
					null, null, ColumnDef.FLAGS_PRICE, INFO_COLOR),
			new ColumnDef<String>("lastPriceEvent2", "QuoteSheetModel.lastPriceEvent2ColumnName", "QuoteSheetModel.lastPriceEvent2ColumnDescription",
                    String.class,
					null, null, ColumnDef.FLAGS_PRICE, INFO_COLOR)
};

	/**
	 * Describes a meta column: metaID keys into the InstrumentExchange's symbol map in getValueAt,
	 * and columnName is shown directly as its name.
	 */
	public static class IEMetaColumn {
		public final String metaID;
		public final String columnName;

		public IEMetaColumn(String metaID, String columnName) {
			this.metaID = metaID;
			this.columnName = columnName;
		}
	}

	/**
	 * Definition for a meta column; its ID is "ieMeta_" plus the metaID and it passes no message
	 * keys, so its name comes from getDisplayName.
	 */
	private static class PropertyColumnDef extends ColumnDef<QuoteSheetModel.QSM_Meta> {
		public final IEMetaColumn propertyColumn;

		public PropertyColumnDef(IEMetaColumn propertyColumn) {
			super("ieMeta_"	+ propertyColumn.metaID, null, null, QuoteSheetModel.QSM_Meta.class, null, null, null, INFO_COLOR);
			this.propertyColumn = propertyColumn;
		}

		public String getDisplayName() {
			return propertyColumn.columnName;
		}
	}

	/**
	 * Base definitions followed by one PropertyColumnDef per configured meta column, filled by the
	 * static block. With 67 base and 2 meta columns this gives 69 entries, and extra exchange
	 * columns then start at 69.
	 */
	static public final ColumnDef<?>[] COLUMN_DEFS = Arrays.copyOf(BASE_COLUMN_DEFS, BASE_COLUMN_DEFS.length + XTPMain.hack_quoteSheet_ieMetaColumns.size());
	static {
		int ix = BASE_COLUMN_DEFS.length;
		for (IEMetaColumn metaColumn : XTPMain.hack_quoteSheet_ieMetaColumns) {
			COLUMN_DEFS[ix++] = new PropertyColumnDef(metaColumn);
		}
	}

	/**
	 * Style descriptor for the quote sheet variants; it adds per-column formatting to the shared
	 * column descriptors and passes each column listed in nukeColumns to nukeColumn.
	 */
	public static class QuoteSheetStyleDescriptor extends StyleDescriptor {
		/**
		 * Built once from COLUMN_DEFS and shared by all three static style descriptors, so
		 * formatting set here applies to every variant.
		 */
		private static final ColumnDef.ColumnCellStyleDescriptor[] QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS = ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);
		static {
			// Symbol-type columns hold the TickerEntry itself; each formatter turns it into text
			// of a different SymbolType from the primary lookup and passes other values through.
			// Only the IX_SYMBOL formatter passes true as the third argument.
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_SYMBOL].setDefaultFormatting(
					new GeneralTableCellFormatting() {
						public Object processValue(Object value) {
							if (value instanceof TickerEntry) {
								return QuoteSymbolEditor.getSymbol(((TickerEntry)value).getLookup(null), QuoteSymbolEditor.SymbolType.TBMX, true, false);
							} else
								return value;
						}
					} );
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_INSTRUMENT_SYMBOL].setDefaultFormatting(
					new GeneralTableCellFormatting() {
						public Object processValue(Object value) {
							if (value instanceof TickerEntry) {
								return QuoteSymbolEditor.getSymbol(((TickerEntry)value).getLookup(null), QuoteSymbolEditor.SymbolType.TBMX, false, false);
							} else
								return value;
						}
					} );
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_MSPID].setDefaultFormatting(
					new GeneralTableCellFormatting() {
						public Object processValue(Object value) {
							if (value instanceof TickerEntry) {
								return QuoteSymbolEditor.getSymbol(((TickerEntry)value).getLookup(null), QuoteSymbolEditor.SymbolType.MSPID, false, false);
							} else
								return value;
						}
					} );
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_WKN].setDefaultFormatting(
					new GeneralTableCellFormatting() {
						public Object processValue(Object value) {
							if (value instanceof TickerEntry) {
								return QuoteSymbolEditor.getSymbol(((TickerEntry)value).getLookup(null), QuoteSymbolEditor.SymbolType.WKN, false, false);
							} else
								return value;
						}
					} );
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_ISIN].setDefaultFormatting(
					new GeneralTableCellFormatting() {
						public Object processValue(Object value) {
							if (value instanceof TickerEntry) {
								return QuoteSymbolEditor.getSymbol(((TickerEntry)value).getLookup(null), QuoteSymbolEditor.SymbolType.ISIN, false, false);
							} else
								return value;
						}
					} );
			QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_EXCHANGE].setDefaultFormatting(new ExchangeSymbolFormatting());
            QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_EXCHANGE_NAME].setDefaultFormatting(new ExchangeNameFormatting());

            // Profit and net value are formatted by ValidatedValueFormatting bound to the quote
            // sheet style ID and the column's own descriptor ID.
            QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_PORTFOLIO + IXO_PROFIT].setDefaultFormatting(
                    new ValidatedValueFormatting(QUOTE_SHEET_STYLE_ID, QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_PORTFOLIO + IXO_PROFIT].getID()));
            QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_PORTFOLIO + IXO_NETVAL].setDefaultFormatting(
                    new ValidatedValueFormatting(QUOTE_SHEET_STYLE_ID, QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[IX_PORTFOLIO + IXO_NETVAL].getID()));
				
			// meta columns
			for (int c = BASE_COLUMN_DEFS.length; c < COLUMN_DEFS.length; c++) {
				// Meta columns carry no message key, so their descriptors take the configured
				// column name directly.
				if (COLUMN_DEFS[c] instanceof PropertyColumnDef) {
					QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS[c].setName(COLUMN_DEFS[c].getDisplayName());
				}
			}
		}

		/**
		 * Position i here is special style i from the STYLE_ constants, looked up through
		 * getSpecialCellStyleIndex; inserting or reordering an entry shifts every style after it.
		 */
		private static final CellStyleDescriptor[] SPECIAL_QUOTE_SHEET_STYLE_DESCRIPTORS = {
                DEFAULT_CHANGE_UPWARD_CELL_STYLE_DESCRIPTOR,
                DEFAULT_CHANGE_DOWNWARD_CELL_STYLE_DESCRIPTOR,
                new CellStyleDescriptor("highlight", "QuoteSheetModel.highlightCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND) {
                    @Override
                    protected Color getThemeForeground(Style style, int cellStyle) {
                        // Default foreground is the skin's blue highlight color, which a theme
                        // setting for this style can override.
                        return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(),
                                XTPSkin.getInstance().getBlueHighlightForeground());
                    }
                },
                CellStyleDescriptor.ownActiveBuyOrdersStyleDescriptor,
                CellStyleDescriptor.ownActiveSellOrdersStyleDescriptor,
                CellStyleDescriptor.ownInactiveBuyOrdersStyleDescriptor,
                CellStyleDescriptor.ownInactiveSellOrdersStyleDescriptor,
				new CellStyleDescriptor("lookupPending", "QuoteSheetModel.lookupPendingCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_FONT),
				new CellStyleDescriptor("lookupFailed", "QuoteSheetModel.lookupFailedCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_FONT),
				DEFAULT_FLASH_UPWARD_CELL_STYLE_DESCRIPTOR,
                DEFAULT_FLASH_DOWNWARD_CELL_STYLE_DESCRIPTOR,
                new CellStyleDescriptor("localDelivery", "QuoteSheetModel.localDeliveryCellStyleName", CellStyleDescriptor.SETTABLE_BACKGROUND) {
                    @Override
                    protected Color getThemeBackground(Style style, int cellStyleIndex) {
                        // Fixed default background for local delivery, which a theme setting for
                        // this style can override.
                        return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), new Color(0xF59300));
                    }
                }
		};

		/**
		 * Each variant shares the column descriptors and differs only in its ID and in the columns
		 * handed to nukeColumn.
		 */
		public QuoteSheetStyleDescriptor(String id, int[] nukeColumns) {
            super(id, StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					SPECIAL_QUOTE_SHEET_STYLE_DESCRIPTORS, QUOTE_SHEET_COLUMNS_STYLE_DESCRIPTORS, COLUMN_DEFS);
            for (int i = 0; i < nukeColumns.length; i++) {
                nukeColumn(nukeColumns[i]);
            }
		}

        public GeneralTableColumn createColumn(int columnModelIndex) {
            GeneralTableColumn column = super.createColumn(columnModelIndex);

            // If the QuoteSheet was saved with ExtraColumns and then loaded without ExtraColumns
            // the ExtraColumn-columns are not hidden. So we hide all ExtraColumns with this approach.
            if (columnModelIndex >= COLUMN_DEFS.length) {
                column.setVisible(false);
            }

            return column;
        }
	}

	public static final String QUOTE_MAP_STYLE_ID = "quotemap";
	public static final String QUOTE_SHEET_STYLE_ID = "quotesheet";
	public static final String ALL_EXCHANGES_STYLE_ID = "allExchanges";
    public static final int[] QUOTE_SHEET_NUKE_COLUMNS = {};
    /**
     * Lists every base column except symbol, WKN and note, so only those three base columns and
     * any meta columns are left out of the nukeColumn calls for the quote map.
     */
    private static final int[] QUOTE_MAP_NUKE_COLUMNS = {
			IX_NAME, IX_INSTRUMENT_SYMBOL, IX_MSPID, IX_RIC, IX_ISIN, IX_INSTRUMENT_TYPE, IX_EXCHANGE, IX_EXCHANGE_NAME, IX_PHASE,
			IX_LAST + IXO_PRICE, IX_LAST + IXO_SIZE, IX_LAST + IXO_TIME, IX_LAST + IXO_FLAGS, IX_LAST + IXO_TREND,
            IX_LAST_TRADE + IXO_PRICE, IX_LAST_TRADE + IXO_SIZE, IX_LAST_TRADE + IXO_TIME, IX_LAST_TRADE + IXO_FLAGS, IX_LAST_TRADE + IXO_TREND,
			IX_IND + IXO_PRICE, IX_IND + IXO_SIZE, IX_IND + IXO_TIME, IX_IND + IXO_FLAGS,
			IX_BID + IXO_PRICE, IX_BID + IXO_TIME, IX_BID + IXO_SIZE, IX_BID + IXO_FLAGS, IX_BID + IXO_TREND,
			IX_ASK + IXO_PRICE, IX_ASK + IXO_TIME, IX_ASK + IXO_SIZE, IX_ASK + IXO_FLAGS, IX_ASK + IXO_TREND,
			IX_LO, IX_LO + 1,
            IX_HI, IX_HI + 1,
			IX_PRE, IX_CHANGE, IX_CHANGEPERC, IX_OPEN, IX_DAY_TOTAL_SIZE,
            IX_BIDCUM + IXO_CUM_PRICE, IX_BIDCUM + IXO_CUM_SIZE,
            IX_ASKCUM + IXO_CUM_PRICE, IX_ASKCUM + IXO_CUM_SIZE,
            IX_CURRENCY,
			IX_OPENBID_SIZE, IX_OPENBID_ACCOUNT,
			IX_OPENASK_SIZE, IX_OPENASK_ACCOUNT,
			IX_BID_CNT, IX_ASK_CNT,
			IX_PORTFOLIO + IXO_NETSIZE, IX_PORTFOLIO + IXO_NETVAL, IX_PORTFOLIO + IXO_NETAVG, IX_PORTFOLIO + IXO_REFEXCHANGE,
			IX_PORTFOLIO + IXO_REFPRICE, IX_PORTFOLIO + IXO_PROFIT, IX_PORTFOLIO + IXO_ACCOUNT,
			IX_LATEST_NEWS + IXO_NEWS_MODIFIED_TIME, IX_LATEST_NEWS + IXO_NEWS_HEADLINE,
			IX_LAST_PRICE_EVENT1, IX_LAST_PRICE_EVENT2
    };
    public static final int[] ALL_EXCHANGES_NUKE_COLUMNS = {};
	/**
	 * getStyleDescriptor fetches the quote sheet variant from the environment by its ID rather
	 * than using this instance directly.
	 */
	public static final StyleDescriptor QUOTE_SHEET_STYLE_DESCRIPTOR = new QuoteSheetStyleDescriptor(QUOTE_SHEET_STYLE_ID, QUOTE_SHEET_NUKE_COLUMNS);
    public static final StyleDescriptor QUOTE_MAP_STYLE_DESCRIPTOR = new QuoteSheetStyleDescriptor(QUOTE_MAP_STYLE_ID, QUOTE_MAP_NUKE_COLUMNS);
    public static final StyleDescriptor ALL_EXCHANGES_STYLE_DESCRIPTOR = new QuoteSheetStyleDescriptor(ALL_EXCHANGES_STYLE_ID, ALL_EXCHANGES_NUKE_COLUMNS);

	/**
	 * Depth used for auto-opening and for loaded entries that carry no expandedMaxLevel.
	 */
	public static final int DEFAULT_EXPANDED_MAX_LEVEL = 9;
	
	/**
	 * Placeholder lookup with no InstrumentExchange and a fixed state, standing in for an extra
	 * lookup until the primary resolves; handleLookupChange never adds listeners to it.
	 */
	private static class DummySwingInstrumentExchangeLookup extends SwingInstrumentExchangeLookup {
		private Lookup.State dummyState;
		
		public DummySwingInstrumentExchangeLookup(Lookup.State dummyState) {
			super((InstrumentExchange)null);
			this.dummyState = dummyState;
		}

		/**
		 * Reports the fixed state, so the placeholder reads as LOOKING or FAILED without ever
		 * looking anything up.
		 */
		public synchronized Lookup.State getState() {
			return dummyState;
		}
	}
	
	/**
	 * Two shared instances: LOOKING while the primary is unresolved and FAILED after it failed;
	 * since groups share them, nothing may change them per group.
	 */
	private static DummySwingInstrumentExchangeLookup DUMMY_LOOKING_SWING_INSTRUMENT_EXCHANGE_LOOKUP = new DummySwingInstrumentExchangeLookup(Lookup.State.LOOKING);
	private static DummySwingInstrumentExchangeLookup DUMMY_FAILED_SWING_INSTRUMENT_EXCHANGE_LOOKUP = new DummySwingInstrumentExchangeLookup(Lookup.State.FAILED);

    /**
     * TableModelEvent whose rows and column can be reset through set, so one event object can be
     * reused for several notifications.
     */
    static class MutableTableModelEvent extends TableModelEvent
    {
        public MutableTableModelEvent(TableModel source, int firstRow, int lastRow, int column)
        {
            super(source, firstRow, lastRow, column);
        }
        
        public void set(int firstRow, int lastRow, int column)
        {
            this.firstRow = firstRow;
            this.lastRow = lastRow;
            this.column = column;
        }
    }
    
	/**
	 * Distinct exchanges of all configured extra columns; every TickerGroup gets this set when
	 * created or when its lookups are reset.
	 */
	private final Set<Exchange> extraExchanges = new HashSet<Exchange>();
	/**
	 * Tickers this model currently listens to: the L1 set holds collapsed groups' tickers and the
	 * L2 set expanded groups'; both are replaced as a whole on each resubscription.
	 */
	private Set<Ticker> subscribedL1Tickers = Collections.emptySet();
	private Set<Ticker> subscribedL2Tickers = Collections.emptySet();
	/**
	 * One element per table row in model order; each group's rows are contiguous with levels 0 to
	 * maxLevel. The table shows one more row than this list holds, the empty input row.
	 */
	private final List<TickerEntry> tickerEntries = new ArrayList<TickerEntry>();
	/**
	 * Row index of each group's level-0 row, keyed by instrument, so ticker callbacks find
	 * affected rows without scanning; several groups of one instrument give an array with several
	 * starts.
	 */
	private final Map<Instrument, int[]> tickerGroupStartsByInstrument = new HashMap<Instrument, int[]>();
	/**
	 * Number of the most recently numbered group, -1 while none is numbered; used to number the
	 * next group.
	 */
	private int lastTickerGroupNum = -1;
	/**
	 * Set by every structural edit and cleared by resetChanged, so the owner can tell whether the
	 * sheet changed since the last reset.
	 */
	private boolean changed;
	private boolean currenciesSubscribed = false;
    private String name;
	
	/**
	* Constructs a new QuoteSheetModel
	*/
	public QuoteSheetModel(XTPEnvironment environment) {
		super(COLUMN_DEFS);
		this.environment = environment;
		// Seeds extraExchanges from the configured extra columns; two columns on one exchange add
		// it once.
		for (ExtraColumn extraColumn : environment.getQuoteSheetExtraColumnSettings().getExtraColumns()) {
			extraExchanges.add(extraColumn.exchange);
		}
	}
	
	/**
	 * Distinct groups gathered from all rows, in no particular order.
	 */
	private Set<TickerGroup> getTickerGroups() {
		Set<TickerGroup> tickerGroups = new HashSet<TickerGroup>();
		for (TickerEntry te : tickerEntries) {
			tickerGroups.add(te.getTickerGroup());
		}
		return tickerGroups;
	}
	
	/**
	 * Groups get new extra lookups only when the exchange is new to the sheet; the structure event
	 * fires either way because the column count grew.
	 */
	public void extraColumnAdded(ExtraColumn extraColumn) {
		if (extraExchanges.add(extraColumn.exchange))
			updateExtraExchanges();
		fireTableStructureChanged();
	}
	
	public void extraColumnRemoved(ExtraColumn removedExtraColumn) {
		// If any configured column still uses the removed column's exchange, including the removed
		// column itself while it is still listed, the exchange stays and no event fires.
		for (ExtraColumn extraColumn : environment.getQuoteSheetExtraColumnSettings().getExtraColumns()) {
			if (extraColumn.exchange == removedExtraColumn.exchange)
				return;
		}
		extraExchanges.remove(removedExtraColumn.exchange);
        updateExtraExchanges();
        fireTableStructureChanged();
	}
    
    private void updateExtraExchanges() {
        for (TickerGroup tg : getTickerGroups()) {
            tg.setExtraExchanges(extraExchanges);
        }
    }
	
	/**
	 * Columns past COLUMN_DEFS map by offset into the configured list: with 69 definitions, column
	 * 70 is extra column 1. That list's size also sets getColumnCount, so a larger index throws.
	 */
	private ExtraColumn getExtra(int column) {
		if (column < COLUMN_DEFS.length)
            return null;
		return environment.getQuoteSheetExtraColumnSettings().getExtraColumns().get(column - COLUMN_DEFS.length);
	}
	
	public int getBaseColumn(int column) {
		ExtraColumn extraColumn = getExtra(column);
		if (extraColumn != null)
            return extraColumn.baseColumn;
		return column;
	}
	
	/**
	 * Extra columns report their base column's class, so they render like the base column.
	 */
	public Class<?> getColumnClass(int column) {
		ExtraColumn extraColumn = getExtra(column);
		if (extraColumn != null)
            column = extraColumn.baseColumn;
		return super.getColumnClass(column);
	}

	public String getColumnName(int column) {
		ExtraColumn extraColumn = getExtra(column);
		// Extra columns reuse the base name with the exchange ID in brackets, e.g. base name "Bid"
		// on exchange "X" gives "Bid [X]".
		if (extraColumn != null)
            return super.getColumnName(extraColumn.baseColumn) + " [" + extraColumn.exchange.getID() + "]";
		return super.getColumnName(column);
	}

	public String getColumnDescription(int column) {
		return super.getColumnDescription(getBaseColumn(column));
	}
	
	public int getColumnCount() {
		// Base and meta columns plus one column per configured extra column.
		return super.getColumnCount() + environment.getQuoteSheetExtraColumnSettings().getExtraColumns().size();
	}
	
	public String getColumnID(int column) {
		ExtraColumn extraColumn = getExtra(column);
		// Extra columns return their base column's ID, so one ID can appear for several columns.
		if (extraColumn != null)
            return super.getColumnID(extraColumn.baseColumn);
		return super.getColumnID(column);
	}

	/**
	 * Told after subscribeTickerEntries changed subscriptions and after every
	 * unsubscribeTickerEntries.
	 */
	public static interface TickerSubscriptionListener {
		void tickersSubscribed();
		void tickersUnsubscribed();
	}
	
	public void fireTickerSubscription(boolean subscribed) {
		// The list is created lazily by addTickerSubscriptionListener, so null means nobody
		// registered; listeners are called in registration order.
		if (tickerSubscriptionListeners == null) {
			return;
		}

		for (TickerSubscriptionListener listener : tickerSubscriptionListeners) {
			if (subscribed) {
				listener.tickersSubscribed();
			} else {
				listener.tickersUnsubscribed();
			}
		}
	}
	
	public void addTickerSubscriptionListener(TickerSubscriptionListener listener) {
		if (tickerSubscriptionListeners == null) {
            tickerSubscriptionListeners = new ArrayList<TickerSubscriptionListener>();
        }
	
		tickerSubscriptionListeners.add(listener);
	}

	public void removeTickerSubscriptionListener(TickerSubscriptionListener listener) {
		if (tickerSubscriptionListeners == null) {
            return;
        }

		tickerSubscriptionListeners.remove(listener);
	}

	/**
	 * Lazily created list; stays null until the first listener is added.
	 */
	protected List<TickerSubscriptionListener> tickerSubscriptionListeners;
	
	public String toString() {
		return "[QuoteSheetModel: name=" + getName() + "]";
	}
	
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

	/**
	* Clones the QuoteSheetModel without subscriptions, copying the tickers
	*/
	public Object clone() {
		// Builds a fresh model instead of calling super.clone, so listeners and subscriptions are
		// not carried over.
		QuoteSheetModel clone = new QuoteSheetModel(environment);
		cloneTickerEntriesTo(clone);
		return clone;
	}
	
	/**
	 * Clones just the {@link TickerEntry}s with a level of 0.
	 */
	public void cloneTickerEntriesTo(QuoteSheetModel clone) {
		// Clears the target, then re-adds each group once through its level-0 row, reusing the
		// same primary lookup object and recreating deeper rows from the group's maxLevel.
		clone.clearTickers();
		for (TickerEntry tv : tickerEntries) {
			if (tv.l == 0) {
				clone.addTicker(
						-1,
						tv.getLookup(null),
						tv.getTickerGroup().getMaxLevel(),
						tv.getTickerGroup().getExpandedMaxLevel(),
						tv.getTickerGroup().isAutoOpenable());
			}
		}
	}

	public void clearTickers() {
		// Unsubscribing after the rows are gone works because unsubscribeTickerEntries walks the
		// subscribed sets, not the rows.
		tickerEntries.clear();
		tickerGroupStartsByInstrument.clear();
		lastTickerGroupNum = -1;
		unsubscribeTickerEntries();
		fireTableDataChanged();
	}

	/**
     * Returns the last possible row number for the
     * Sub-Member of a grouped row that can be unfolded
     */
    public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
        // The result equals the group's maxLevel, e.g. 9 for a fully expanded group; the input row
        // and out-of-range rows give 0.
        TickerEntry te = getTickerEntryAtRow(rowModelIndex);
        if (te == null)
            return 0;
        return te.getTickerGroup().getMaxLevel();
    }

    /**
     * Returns the number of nest levels that
     * can be unfolded for Grouped-Table models.
     */
    public int getGroupLevels() {
        return 1;
    }

    /**
     * Returns the member index of a row in a given groupLevel,
     * i.e. the level of the row within its group; 0 if there is no entry.
     */
    public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
        TickerEntry te = getTickerEntryAtRow(rowModelIndex);
        if (te == null)
            return 0;
        return te.l;
    }


    /**
     * Returns whether the specified row
     * line can be grouped with others
     */
    public boolean isGrouped(int groupLevel, int rowModelIndex) {
        // A row groups only once its primary lookup has resolved to an instrument; the input row
        // and unresolved rows never group.
        return getInstrument(rowModelIndex) != null;
    }

    /**
     * Returns the Instrument in case this row can be grouped
     */
    public Instrument getInstrument(int rowModelIndex) {
        TickerEntry te = getTickerEntryAtRow(rowModelIndex);
        if (te == null)
            return null;
        TickerGroup tg = te.getTickerGroup();
        if (tg == null)
            return null;
		
		InstrumentExchange instrumentExchange = tg.getInstrumentExchange(null);
		if (instrumentExchange == null)
			return null;
		
        return instrumentExchange.getInstrument();
    }

    /**
     * Returns whether the two rows are related to eachother
     */
    public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
        // Related means sharing the same Instrument object, so groups of one instrument on
        // different exchanges are related.
        Instrument i1 = getInstrument(rowModelIndex1);
        if (i1 == null)
            return false;
        return i1 == getInstrument(rowModelIndex2);
    }

	/**
	* Gets the TickerEntry at the specified Row.
	* @return null if row out of bounds
	*/
	public TickerEntry getTickerEntryAtRow(int row) {
		// The trailing input row, index size, returns null like any other out-of-range index.
		if (row < 0 || row >= tickerEntries.size())
            return null;
		return tickerEntries.get(row);
	}

    public List<TickerEntry> getTickerEntries() {
        // The backing list itself, so changes made through it reach neither
        // tickerGroupStartsByInstrument nor the table listeners.
        return tickerEntries;
    }

	/**
	 * @return the primary {@link InstrumentExchange} in the given {@link TickerEntry}.
	 */
	public InstrumentExchange getPrimaryInstrumentExchangeAtRow(int row) {
		TickerEntry te = getTickerEntryAtRow(row);
		if (te != null) {
			// Unresolved rows give null here too, since the primary lookup has no
			// InstrumentExchange yet.
			return te.getTickerGroup().getInstrumentExchange(null);
		}
		return null;
	}

	public Ticker getPrimaryTickerAtRow(int row) {
		TickerEntry tv = getTickerEntryAtRow(row);
		if (tv != null)
            return tv.getTickerGroup().getTicker(environment, null);
		return null;
	}
	
	/**
	 * @return the {@link Exchange} for the given column; the primary exchange for base columns.
	 * @see #getBaseColumn(int)
	 */
	public Exchange getExchangeAtColumn(int column) {
		// Base and meta columns give null, which callers pass on to select the primary lookup.
		ExtraColumn extra = getExtra(column);
		return extra == null ? null : extra.exchange;
	}
    
    /**
     * Renumbers groups from position onward, continuing from the group just before it or from -1
     * at the top. Rows of one group share a number: groups A, A, B after a group numbered 3 become
     * 4, 4, 5. lastTickerGroupNum ends as the highest number given.
     */
    private void revalidateTickerGroupNums(int position) {
        TickerGroup tickerGroup;
        
        if (position > 0) {
            tickerGroup = getTickerEntryAtRow(position - 1).getTickerGroup();
            lastTickerGroupNum = tickerGroup.num;
        } else {
            tickerGroup = null;
            lastTickerGroupNum = -1;
        }
        for (; position < tickerEntries.size(); position++) {
            TickerEntry te = getTickerEntryAtRow(position);
            if (te.getTickerGroup() == tickerGroup)
                continue;
            tickerGroup = te.getTickerGroup();
            lastTickerGroupNum++;
            tickerGroup.num = lastTickerGroupNum;
        }
    }

	/**
	 * Rebuilds levels, depths and numbers from row order alone: each run of rows of one group gets
	 * levels 0, 1, 2 and so on, and the group's maxLevel becomes its last level. Used after
	 * removals and drag and drop, where rows may be missing from the middle of a group.
	 */
	private void revalidateTickerEntryLevels() {
        int lastLevel = -1;
        lastTickerGroupNum = -1;
        TickerGroup lastTickerGroup = null;

        int ts = tickerEntries.size();
		for (int c = 0; c < ts; c++) {
            TickerEntry tv = tickerEntries.get(c);
            TickerGroup tickerGroup = tv.getTickerGroup();
            if (tickerGroup != lastTickerGroup) {
                lastTickerGroup = tickerGroup;
                lastLevel = -1;
                lastTickerGroupNum++;
            }
            lastLevel++;
            tv.l = lastLevel;
			// Called for every row of the run, so the first call is setMaxLevel(0): a group that
			// had maxLevel 5 stores 5 as expandedMaxLevel there, and later rows raise maxLevel
			// back to 5.
			tickerGroup.setMaxLevel(lastLevel);
            tickerGroup.num = lastTickerGroupNum;
        }
		
        // Depths may have changed, which moves groups between the L1 and L2 subscription sets.
        checkSubscribe();
	}
	
	/**
	 * Nulls out matching rows instead of removing them, so indices stay stable while several
	 * groups are processed; exportDone sweeps out the nulls afterwards. Returns null when nothing
	 * matched.
	 */
	private List<TickerEntry> removeTickerEntriesByGroup(TickerTransferable.TickerTransferGroup group) {
        List<TickerEntry> removed = null;
        
		for (int c = 0; c < tickerEntries.size(); c++) {
			TickerEntry entry = tickerEntries.get(c);
			if (entry != null && entry.getTickerGroup() == group) {
                tickerEntries.set(c, null);
                if (removed == null) {
                    removed = new ArrayList<TickerEntry>(20);
                }
                removed.add(entry);
			}
		}
        
        return removed;
	}
	
	private void sortTickerEntriesInViewOrder(GeneralRowSorter<? extends GeneralTableModel> rowSorter) {
		List<? extends GeneralRowSorter.SortKey> sortKeys = rowSorter.getSortKeys();
		// Empty models and models without an active first sort key are left in their current
		// order.
		if (tickerEntries.size() == 0 || sortKeys == null || sortKeys.isEmpty() || sortKeys.get(0).getSortOrder() == GeneralSortOrder.UNSORTED)
            return;
		
		// All rows are read into an array before any is written back, since rewriting the list in
		// place would overwrite entries still to be read.
		TickerEntry[] entries = new TickerEntry[tickerEntries.size()];
		for (int row = 0; row < tickerEntries.size(); row++) {
			entries[row] = tickerEntries.get(rowSorter.convertRowIndexToModel(row));
		}
		for (int row = 0; row < tickerEntries.size(); row++) {
			tickerEntries.set(row, entries[row]);
		}
	}
    
    /**
     * @return {@code true} if {@link #subscribeTickerEntries()} should not have been called, yet.
     */
    public boolean isWaitingForLookup() {
        // Visits each group once by skipping rows of the group just seen, and reports true if its
        // primary or any extra lookup is still LOOKING, including a LOOKING placeholder.
        TickerGroup tg = null;
        for (TickerEntry te : tickerEntries) {
            if (te.getTickerGroup() == tg)
                continue;
            tg = te.getTickerGroup();
            if (tg.getLookup().getState() == Lookup.State.LOOKING) {
                return true;
            }
            for (Lookup lookup : tg.getExtraLookups()) {
                if (lookup.getState() == Lookup.State.LOOKING)
                    return true;
            }
        }
        return false;
    }
	
	private void checkSubscribe() {
		// Subscribes only with at least one table listener and no lookup pending; without
		// listeners it drops every subscription. With a pending lookup the current subscriptions
		// stay until lookupChanged calls this again.
		if (getTableModelListeners().length > 0) {
            if (!isWaitingForLookup()) {
                subscribeTickerEntries();
            }
		} else {
			unsubscribeTickerEntries();
		}
	}
	
	private void subscribeTickerEntries() {
		HashSet<Ticker> s1list = new HashSet<Ticker>(tickerEntries.size());
		HashSet<Ticker> s2list = new HashSet<Ticker>(tickerEntries.size());
		
		boolean needCurrencies = false;
        int teSize = tickerEntries.size();
		// Walks group by group, expecting a level-0 row at each step and skipping the maxLevel
		// rows after it. Example: rows g1 (maxLevel 0), g2 (maxLevel 2, three rows), g3 visit
		// indices 0, 1 and 4.
		for (int ix = 0; ix < teSize; ix++) {
            TickerEntry tv = tickerEntries.get(ix);
            assert tv.l == 0;
            TickerGroup tg = tv.getTickerGroup();
			if (tg.getCurrency() != null)
                needCurrencies = true;
            Set<Ticker> tgTickers = tg.getTickers(environment);
            // Expanded groups need book data, so their tickers go to the L2 set; collapsed groups
            // go to L1.
            if (tg.maxLevel > 0) {
                s2list.addAll(tgTickers);
            } else {
                s1list.addAll(tgTickers);
            }
            ix += tg.maxLevel;
		}

		// The currency listener follows whether any group converts into a target currency; the
		// flag avoids registering or removing twice.
		if (needCurrencies && !currenciesSubscribed) {
			currenciesSubscribed = true;
			Currencies.addListener(this);
		} else if (!needCurrencies && currenciesSubscribed) {
			Currencies.removeListener(this);
			currenciesSubscribed = false;
		}
		
		// Receives the old and new sets for both levels with this model as listener; listeners are
		// told only when it reports a change.
		boolean changed = XTPUtilities.replaceSubscribe(subscribedL1Tickers, s1list, subscribedL2Tickers, s2list, this);
		
		// Stored after the call, so the next resubscription compares against exactly what was
		// passed here.
		subscribedL1Tickers = s1list;
		subscribedL2Tickers = s2list;
				
		if (changed) {
			fireTickerSubscription(true);
		}
	}
	
	/**
	 * Removes this model as listener from every subscribed ticker, resets both sets to empty and
	 * notifies unsubscription even when nothing was subscribed.
	 */
	private void unsubscribeTickerEntries() {
		for (Ticker t : subscribedL2Tickers) {
			t.removeListener(this);
		}
		for (Ticker t : subscribedL1Tickers) {
			t.removeListener(this);
		}
		subscribedL1Tickers = Collections.emptySet();
		subscribedL2Tickers = Collections.emptySet();
		if (currenciesSubscribed) {
			Currencies.removeListener(this);
			currenciesSubscribed = false;
		}
		fireTickerSubscription(false);
	}
    
    /**
     * A new set holding both levels, which the caller may change freely.
     */
    public Set<Ticker> getSubscribedTickers() {
        Set<Ticker> subscribedTickers = new HashSet<Ticker>(subscribedL1Tickers);
        subscribedTickers.addAll(subscribedL2Tickers);
        return subscribedTickers;
    }
    
    /**
     * Same group-by-group walk as subscribeTickerEntries, collecting only resolved primary
     * tickers.
     */
    public Set<Ticker> getPrimaryTickers() {
        Set<Ticker> primaryTickers = new HashSet<Ticker>();
        int teSize = tickerEntries.size();
        for (int ix = 0; ix < teSize; ix++) {
            TickerEntry te = tickerEntries.get(ix);
            assert te.l == 0;
            TickerGroup tg = te.getTickerGroup();
            Ticker t = tg.getTicker(environment, null);
            if (t != null) {
                primaryTickers.add(t);
            }
            ix += tg.maxLevel;
        }

        return primaryTickers;
    }

	public void addTableModelListener(TableModelListener l) {
		super.addTableModelListener(l);
		// The count is taken after adding, so it is positive on every call: the environment
		// registrations and subscribeTickerEntries run for each added listener, and the
		// subscription runs even while lookups are pending.
		if (super.getTableModelListeners().length > 0) {
			environment.getNewsManager().addNewsListener(newsListener);
			environment.getQuoteSheetSettings().addChangeListener(quoteSheetSettingsListener);
            environment.getCDPriceVisualizationSettings().addChangeListener(cdPriceVisualizationSettingsListener);
            environment.getInstrumentNotes().addChangeListener(instrumentNotesListener);
			environment.getEventTreeModel().addTreeModelListener(eventTreeModelListener);
			subscribeTickerEntries();
		}
	}
	
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
		// Only removing the last listener detaches from the environment sources and drops all
		// ticker subscriptions.
		if (super.getTableModelListeners().length == 0) {
			environment.getNewsManager().removeNewsListener(newsListener);
			environment.getQuoteSheetSettings().removeChangeListener(quoteSheetSettingsListener);
            environment.getCDPriceVisualizationSettings().removeChangeListener(cdPriceVisualizationSettingsListener);
            environment.getInstrumentNotes().removeChangeListener(instrumentNotesListener);
			environment.getEventTreeModel().removeTreeModelListener(eventTreeModelListener);
			unsubscribeTickerEntries();
		}
	}
	
	/**
	 * Row of the group's deepest entry: from row 12 holding level 2 of a group with maxLevel 5 it
	 * is 12 + 5 - 2 = 15. With tv null the row is fetched, and an index without an entry comes
	 * back unchanged.
	 */
	public int findLastLevel(int ix, TickerEntry tv) {
		if (tv == null) {
			tv = getTickerEntryAtRow(ix);
			if (tv == null)
                return ix;
		}
		return ix + tv.getTickerGroup().getMaxLevel() - tv.l;
	}

    /**
     * Row of the group's level-0 entry, e.g. row 12 at level 2 gives 10; an index without an entry
     * comes back unchanged.
     */
    public int findLevel0(int ix, TickerEntry tv) {
        if (tv == null) {
            tv = getTickerEntryAtRow(ix);
            if (tv == null)
                return ix;
        }
        return ix - tv.l;
    }

    /**
     * Nothing happens for the input row or when the depth is already maxLevel.
     */
    public void setGroupSubMemberCount(int groupLevel, int row, int maxLevel) {
        TickerEntry te = getTickerEntryAtRow(row);
        if (te == null)
            return;
        if (te.getTickerGroup().maxLevel == maxLevel)
            return;
        setTickerEntryMaxLevel(te, maxLevel);
    }
    
    /**
     * Collapsed groups open to their remembered expandedMaxLevel; open groups collapse to 0, which
     * makes setMaxLevel remember the current depth.
     */
    public void toggleGroupExpanded(int groupLevel, int row) {
        TickerEntry te = getTickerEntryAtRow(row);
        if (te == null)
            return;
        if (te.getTickerGroup() == null)
            return;
        if (te.getTickerGroup().maxLevel == 0) {
            setTickerEntryMaxLevel(te, te.getTickerGroup().getExpandedMaxLevel());
        } else {
            setTickerEntryMaxLevel(te, 0);
        }
    }

    /** returns a negative value if the row could not be found */
	private int findLevel0(TickerEntry tv) {
        // An entry missing from the list gives indexOf -1, so the result is -1 minus its level and
        // stays negative.
        return findLevel0(tickerEntries.indexOf(tv), tv);
	}

	/**
	* Updates the maxLevel (of presumably level 0) to the new maxLevel
	*/
	private void setTickerEntryMaxLevel(TickerEntry tv, int maxLevel) {
		// Resizes a group in place from its level-0 row: deeper rows are removed when shrinking
		// and clones appended when growing, then subscriptions, group starts and listeners are
		// updated.
		if (maxLevel == tv.getTickerGroup().getMaxLevel())
            return;
		int ix = findLevel0(tv);
		if (ix < 0)
            return;
		int ts = tickerEntries.size();
		int lastLevel = 0;
		TickerEntry lastTV = tv;
		int c;
		// Trace shrinking 5 to 2 at row 10: rows 10-12 stay, rows at levels 3, 4 and 5 are removed
		// one after another at index 13, and the walk stops at old level 5. Growing 2 to 5 stops
		// at row 12 and adds levels 3-5 at rows 13-15.
		for (c = ix; c < ts; c++) {
            TickerEntry ntv = getTickerEntryAtRow(c);
			// Judged against the old maxLevel, which changes only after the loop, so the walk
			// stops at the group's current final row and never runs into the next group.
			boolean last = ntv.l == ntv.getTickerGroup().getMaxLevel();
			if (ntv.l > maxLevel) {
                // c is stepped back so the row that slides into this index is examined next.
                tickerEntries.remove(c--);
                ts--;
            }
			lastLevel = ntv.l;
			lastTV = ntv;
			if (last)
                break;
		}
        // Clones go right after the group's last row; in the growth case c still points at that
        // row when the loop breaks.
        if (lastLevel < maxLevel) {
            while (lastLevel < maxLevel) {
                lastLevel++;
                lastTV = tv.createClone(lastLevel);
                tickerEntries.add(++c, lastTV);
            }
        }
        // Depth is set before checkSubscribe so the group lands in the right L1 or L2 set, and
        // group starts are recalculated because all rows after the group have shifted.
        tv.getTickerGroup().setMaxLevel(maxLevel);
        checkSubscribe();
        recalculateTickerGroupStarts();
        fireTableDataChanged();
        changed = true;
	}

	/**
	* Remove a lot of rows
	*/
	public void removeRows(int[] rows) {
		// Expects ascending model indices: after c removals the c-th index has moved down by c, so
		// rows {3, 5} remove index 3 and then index 4. The index equal to the original size, the
		// empty input row, is skipped.
		int tickerEntriesSize = tickerEntries.size();
		for (int c = 0; c < rows.length; c++) {
			if (rows[c] == tickerEntriesSize)
                continue;
			try {
				tickerEntries.remove(rows[c] - c);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
                logger.log(Level.WARNING, "THROW", aioobe);
			}
		}
		// Levels are rebuilt from what remains, so deleting one depth row shrinks its group by
		// one; deleting a level-0 row leaves its deeper rows to form the group's new level-0 row.
		revalidateTickerEntryLevels();
        recalculateTickerGroupStarts();
        fireTableDataChanged();
		changed = true;
	}
	
	/**
	 * Pending lookups get this model as change listener. Every lookup, resolved or not, is queued
	 * so handleLookupChange runs for it later on the Swing thread, recording group starts and
	 * auto-opening.
	 */
	private void addLookup(SwingInstrumentExchangeLookup lookup) {
		if (lookup.getState() == Lookup.State.LOOKING) {
			lookup.addLookupChangeListener(this);
		}
		postLookupAddRunner.add(lookup);
	}
	
	/**
	 * Appends the group after the last row.
	 */
	public TickerGroup addTicker(SwingInstrumentExchangeLookup lookup, int level, int expandedMaxLevel, boolean autoOpenable) {
		return addTicker(-1, lookup, level, expandedMaxLevel, autoOpenable);
	}

    /**
     * Adds a start position for an instrument
     */
    private void addTickerGroupStart(Instrument instrument, int start) {
        // Each addition copies into an array one longer, e.g. [3, 20] plus 41 gives [3, 20, 41]; a
        // start already listed is ignored.
        int[] entry = tickerGroupStartsByInstrument.get(instrument);
        if (entry == null) {
            entry = new int[] { start };
        } else {
            for (int oldStart: entry) { // avoid multiple exchanges leading to multiple entries
                if (oldStart == start)
                    return;
            }
            int newEntry[] = new int[entry.length + 1];
            System.arraycopy(entry, 0, newEntry, 0, entry.length);
            newEntry[entry.length] = start;
            entry = newEntry;
        }
        tickerGroupStartsByInstrument.put(instrument, entry);
    }
    
    /**
     * Removes a start position for an instrument
     */
    private void removeTickerGroupStart(Instrument instrument, int start) {
        // Builds an array one shorter without the given start, e.g. [3, 20, 41] minus 20 gives [3,
        // 41]. If the start is missing, the copy runs out of room at the last element, which is
        // logged and leaves the map unchanged.
        int[] starts = tickerGroupStartsByInstrument.get(instrument);
        if (starts == null) {
            logger.warning("No starts found for " + instrument + " (start=" + start + ")");
        } else if (starts.length == 0) {
            logger.warning("Starts empty for " + instrument + " (start=" + start + ")");
        } else if (starts.length == 1) {
            if (starts[0] != start) {
                logger.warning("Last start doesn't match argument: instrument=" + instrument + ", start=" + start);
            } else {
                tickerGroupStartsByInstrument.remove(instrument);
            }
        } else {
            int newStarts[] = new int[starts.length - 1];
            int newStartsIx = 0;
            int hitCount = 0;
            for (int startsIx = 0; startsIx < starts.length; startsIx++) {
                int oldStart = starts[startsIx];
                if (oldStart != start) {
                    if (newStartsIx >= newStarts.length) {
                        logger.warning("Start not found for " + instrument + ": " + start);
                        return;
                    }
                    newStarts[newStartsIx++] = oldStart;
                } else {
                    hitCount++;
                }
            }
            if (hitCount > 1) {
                logger.warning("Start appears multiple time for " + instrument + ": " + start + ". Only removed first appearance.");
            }
            tickerGroupStartsByInstrument.put(instrument, newStarts);
        }
    }
    
    /**
     * Inserting or removing a row will invalidate all tickerGroupStarts at and behind the row.
     * This method adjusts them accordingly.
     */
    private void offsetTickerGroupStarts(int start, int offset) {
        // Shifts every start at or after start by offset in place: inserting 3 rows at 10 turns
        // [4, 10, 15] into [4, 13, 18]. Must run before the new group's own start is added, or
        // that start would be shifted too.
        for (int[] entry: tickerGroupStartsByInstrument.values()) {
            for (int i = 0; i < entry.length; i++) {
                if (entry[i] >= start) {
                    entry[i] += offset;
                }
            }
        }
    }
    
    /**
     * Calculates completely new TickerGroupStarts.
     */
    private void recalculateTickerGroupStarts() {
        // Rebuilds the map from scratch by visiting each level-0 row, skipping the maxLevel rows
        // after it, and recording only resolved primary instruments.
        tickerGroupStartsByInstrument.clear();
        int tes = tickerEntries.size();
        for (int i = 0; i < tes; i++) {
            TickerEntry te = tickerEntries.get(i);
            InstrumentExchange instrumentExchange = te.getLookup(null).getInstrumentExchange();
            if (instrumentExchange != null)
                addTickerGroupStart(instrumentExchange.getInstrument(), i);
            i += te.getTickerGroup().maxLevel;
        }
    }
	
	public TickerGroup addTicker(int position, SwingInstrumentExchangeLookup lookup, int level, int expandedMaxLevel, boolean autoOpenable) {
		// The target must be the end of the list or a level-0 row, so the new group never splits
		// an existing one.
		assert position == -1 || position == tickerEntries.size() || tickerEntries.get(position).l == 0;
		// Queued before the group exists, which works because the queued handleLookupChange runs
		// later on the Swing thread, after the rows below are in place.
		addLookup(lookup);

        InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
		TickerGroup tickerGroup;
        // Appending needs no shifting: the group is numbered after the last one and its start is
        // the current size.
        if (position == -1) {
            lastTickerGroupNum++;

            tickerGroup = new TickerGroup(lookup, lastTickerGroupNum, level, expandedMaxLevel, autoOpenable, extraExchanges);
            if (instrumentExchange != null)
                addTickerGroupStart(instrumentExchange.getInstrument(), tickerEntries.size());
            for (int c = 0; c <= level; c++) {
                tickerEntries.add(new TickerEntry(tickerGroup, c));
            }

            // Reports the appended block, e.g. level 2 added to 10 rows reports rows 10-12 as
            // inserted.
            fireTableRowsInserted(tickerEntries.size() - level - 1, tickerEntries.size() - 1);
        } else {
            int startPosition = position;
            if (startPosition > 0) {
                // Numbered one after the group directly above the insert point, or 0 at the top.
                lastTickerGroupNum = getTickerEntryAtRow(startPosition - 1).getTickerGroup().num;
            }
            else {
                lastTickerGroupNum = -1;
            }
            
            lastTickerGroupNum++;
            tickerGroup = new TickerGroup(lookup, lastTickerGroupNum, level, expandedMaxLevel, autoOpenable, extraExchanges);
            // Later starts shift by the group's row count, level + 1, before the new start is
            // added so the new start is not shifted as well.
            offsetTickerGroupStarts(position, level + 1);
            if (instrumentExchange != null)
                addTickerGroupStart(instrumentExchange.getInstrument(), position);
            for (int c = 0; c <= level; c++) {
                tickerEntries.add(position++, new TickerEntry(tickerGroup, c));
            }

            // position now points just past the inserted rows, so numbering resumes with the group
            // that was pushed down.
            revalidateTickerGroupNums(position);
            fireTableRowsInserted(startPosition, startPosition + level);
            // Rows from startPosition + level + 1 to the end are the rows that moved down.
            fireTableRowsUpdated(startPosition + level + 1, tickerEntries.size() - 1);
        }
		changed = true;
		
		return tickerGroup;
	}
	
	/**
	 * Fetched from the environment by ID on each call.
	 */
	private StyleDescriptor getStyleDescriptor() {
		return environment.getStyleDescriptor(QUOTE_SHEET_STYLE_DESCRIPTOR.getID());
	}
	
	/**
	 * Default style depends on the column only; row is ignored.
	 */
	public int getCellStyle(int row, int column) {
		return getStyleDescriptor().getColumnCellStyleIndex(column);
	}
	
	/**
	 * True when the tick carries at least one own order accepted by the filter; a null filter
	 * accepts any own order, while a null tick or an empty order array gives false.
	 */
	private boolean hasFilteredOwnOrder(Ticker.AgingOwnOrderTick tick, OrderFilterer filter) {
		if (tick == null)
            return false;
		Order ownOrders[] = tick.getOwnOrders();
		if (ownOrders != null) {
			// iterate over all own orders
			for (int i = 0; i < ownOrders.length; i++) {
				if ((filter == null) || filter.filterOrder(ownOrders[i])) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Tick-block columns, for the column's exchange, get the local-delivery background when their
     * ticker reports local delivery; all other cases go to the superclass.
     */
    @Override
    public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
        ExtraColumn extra = getExtra(columnIndex);
        int baseColumn = extra == null ? columnIndex : extra.baseColumn;
        switch (baseColumn) {
            case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_TIME:
            case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_FLAGS:
            case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_TREND:

            case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_TIME:
            case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_FLAGS:
            case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_TREND:

            case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_TIME:
            case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_FLAGS:

            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_TIME:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_FLAGS:
            case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_TREND:

            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_SIZE:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_TIME:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_FLAGS:
            case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_TREND:
            {
                Exchange exchange = extra == null ? null : extra.exchange;
                TickerEntry te = getTickerEntryAtRow(rowIndex);
                Ticker t = te == null ? null : te.getTickerGroup().getTicker(environment, exchange);
                if (t != null) {
                    assert te != null;
                    if (t.isLocallyDelivered())
                        return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOCAL_DELIVERY);
                }
            }
        }
        
        return super.getCellBackgroundStyle(rowIndex, columnIndex);
    }
	
	public int getCellFontStyle(int row, int column, OrderFilterer filter, PositionsModel positionsModel, Account account) {
		// Starts from the column's default style and overrides it: symbol cells reflect lookup
		// pending or failed states, bid price and open bid size show active or inactive own buy
		// orders, and the ask pair shows sell orders.
		int style = getCellStyle(row, column);
		
		ExtraColumn extra = getExtra(column);
		int baseColumn = extra == null ? column : extra.baseColumn;
		Exchange exchange = extra == null ? null : extra.exchange;

		switch (baseColumn) {
			case IX_SYMBOL: {
				// The symbol column's value is the TickerEntry itself, so the cast holds; the
				// input row gives null.
				TickerEntry tickerEntry = (TickerEntry)getValueAt(row, column, filter, positionsModel, account);
				if (tickerEntry == null)
                    break;
				// The deepest row of an expanded group keeps the default style; level-0 rows and
				// middle depth rows go on to the checks.
				if (tickerEntry.l > 0 && tickerEntry.getTickerGroup().getMaxLevel() == tickerEntry.l)
                    break;
				Ticker t = tickerEntry.getTickerGroup().getTicker(environment, exchange);
				if (t == null) {
					if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.LOOKING) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_PENDING);
					} else if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.FAILED) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_FAILED);
					}
				}
				break;
			}

			case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_OPENBID_SIZE: {
				TickerEntry tickerEntry = getTickerEntryAtRow(row);
				if (tickerEntry == null)
                    break;
				// The tick belongs to this row's level, so each depth row is styled by the own
				// orders at its own book level.
				Ticker.AgingOwnOrderTick value = tickerEntry.getBidTick(environment, exchange, filter, account);
				if (hasFilteredOwnOrder(value, filter)) {
					// OWNORDER_ACTIVE in the own-orders flag selects the active style and OWNORDER_INACTIVE
					// the inactive style; active is checked first.
					if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_BUY_ACTIVE);
					} else if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_BUY_INACTIVE);
					}
				}
				break;
			}

			case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_OPENASK_SIZE: {
				TickerEntry tickerEntry = getTickerEntryAtRow(row);
				if (tickerEntry == null)
                    break;
				Ticker.AgingOwnOrderTick value = tickerEntry.getAskTick(environment, exchange, filter, account);
				if (hasFilteredOwnOrder(value, filter)) {
					if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_SELL_ACTIVE);
					} else if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_SELL_INACTIVE);
					}
				}
				break;
			}
		}

		return style;
	}
	
	public int getCellForegroundStyle(int row, int column, OrderFilterer filter, PositionsModel positionsModel, Account account) {
		// Same lookup-state rules as getCellFontStyle; in addition a resolved symbol is colored by
		// the sign of the absolute change, with zero keeping the default, and IND-sourced prices
		// are highlighted.
		int style = getCellStyle(row, column);
		
		ExtraColumn extra = getExtra(column);
		int baseColumn = extra == null ? column : extra.baseColumn;
		Exchange exchange = extra == null ? null : extra.exchange;

		switch (baseColumn) {
			case IX_SYMBOL: {
				TickerEntry tickerEntry = (TickerEntry)getValueAt(row, IX_SYMBOL, filter, positionsModel, account);
				if (tickerEntry == null)
                    break;
				if (tickerEntry.l > 0 && tickerEntry.getTickerGroup().getMaxLevel() == tickerEntry.l)
                    break;
				Ticker t = tickerEntry.getTickerGroup().getTicker(environment, exchange);
				if (t == null) {
					if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.LOOKING) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_PENDING);
					} else if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.FAILED) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_FAILED);
					}
				} else {
					if (t.getChangeAbsVal() < 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_DOWNCHANGE);
					} else if (t.getChangeAbsVal() > 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_UPCHANGE);
					}
				}
				break;
			}
			case QuoteSheetModel.IX_CHANGE:
			case QuoteSheetModel.IX_CHANGEPERC: {
				// In customer_cd mode the change columns follow the symbol's coloring, and the
				// own-order coloring of bid and ask below is skipped.
				if (XTPMain.customer_cd) {
					TickerEntry tickerEntry = (TickerEntry)getValueAt(row, IX_SYMBOL, filter, positionsModel, account);
					if (tickerEntry == null)
                        break;
					if (tickerEntry.l > 0 && tickerEntry.getTickerGroup().getMaxLevel() == tickerEntry.l)
                        break;
					Ticker t = tickerEntry.getTickerGroup().getTicker(environment, exchange);
					if (t == null) {
						if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.LOOKING) {
							return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_PENDING);
						} else if (tickerEntry.getTickerGroup().getLookup(exchange).getState() == Lookup.State.FAILED) {
							return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_LOOKUP_FAILED);
						}
					} else {
						if (t.getChangeAbsVal() < 0) {
							return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_DOWNCHANGE);
						} else if (t.getChangeAbsVal() > 0) {
							return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_UPCHANGE);
						}
					}
				}
				break;
			}

			case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_LAST + QuoteSheetModel.IXO_SIZE:
			case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_LAST_TRADE + QuoteSheetModel.IXO_SIZE:
			case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_IND + QuoteSheetModel.IXO_SIZE:
			case QuoteSheetModel.IX_LO + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_HI + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_PRE + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_OPEN: {
				// getHistTickAt maps the column to the tick behind it; a tick of type IND gets the
				// highlight style so such values stand out from regular ones.
				HistTick tick = getHistTickAt(row, column, filter, account);
				if ((tick != null) && (tick.type == HistTick.Type.IND))
                    return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_HIGHLIGHT);
				break;
			}

			case QuoteSheetModel.IX_BID + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_OPENBID_SIZE: {
				if (XTPMain.customer_cd)
                    break;
				TickerEntry tickerEntry = getTickerEntryAtRow(row);
				if (tickerEntry == null)
                    break;
				Ticker.AgingOwnOrderTick value = tickerEntry.getBidTick(environment, exchange, filter, account);
				if (hasFilteredOwnOrder(value, filter)) {
					if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_BUY_ACTIVE);
					} else if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_BUY_INACTIVE);
					}
				}
				break;
			}

			case QuoteSheetModel.IX_ASK + QuoteSheetModel.IXO_PRICE:
			case QuoteSheetModel.IX_OPENASK_SIZE: {
				if (XTPMain.customer_cd)
                    break;
				TickerEntry tickerEntry = getTickerEntryAtRow(row);
				if (tickerEntry == null)
                    break;
				Ticker.AgingOwnOrderTick value = tickerEntry.getAskTick(environment, exchange, filter, account);
				if (hasFilteredOwnOrder(value, filter)) {
					if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_SELL_ACTIVE);
					} else if ((value.getOwnOrdersFlag(filter) & Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE) != 0) {
						return getStyleDescriptor().getSpecialCellStyleIndex(QuoteSheetModel.STYLE_OWNORDER_SELL_INACTIVE);
					}
				}
				break;
			}
		}

		return style;
	}

	/**
	 * Returns the tick behind a column: tick blocks and cumulative columns map to the row's last,
	 * last-trade, IND, bid or ask tick; low, high, pre and change, and open map to ticker
	 * statistics; other columns give null.
	 */
	private HistTick getHistTickAt(int row, int column, OrderFilterer filter, Account account) {
		TickerEntry entry = getTickerEntryAtRow(row);
		if (entry == null)
            return null;

		ExtraColumn extra = getExtra(column);
		if (extra != null)
            column = extra.baseColumn;
		
		Exchange exchange = extra == null ? null : extra.exchange;

		switch (column) {
		case IX_LAST + IXO_PRICE:
		case IX_LAST + IXO_SIZE:
		case IX_LAST + IXO_TIME:
		case IX_LAST + IXO_FLAGS:
		case IX_LAST + IXO_TREND:
			return entry.getLastTick(environment, exchange);
		case IX_LAST_TRADE + IXO_PRICE:
		case IX_LAST_TRADE + IXO_SIZE:
		case IX_LAST_TRADE + IXO_TIME:
		case IX_LAST_TRADE + IXO_FLAGS:
		case IX_LAST_TRADE + IXO_TREND:
			return entry.getLastTradeTick(environment, exchange);
		case IX_IND + IXO_PRICE:
		case IX_IND + IXO_SIZE:
		case IX_IND + IXO_TIME:
		case IX_IND + IXO_FLAGS:
			return entry.getIndTick(environment, exchange);
		case IX_BID + IXO_PRICE:
		case IX_BID + IXO_SIZE:
		case IX_BID + IXO_TIME:
		case IX_BID + IXO_FLAGS:
		case IX_BID + IXO_TREND:
		case IX_BIDCUM + IXO_CUM_PRICE:
		case IX_BIDCUM + IXO_CUM_SIZE:
			return entry.getBidTick(environment, exchange, filter, account);
		case IX_ASK + IXO_PRICE:
		case IX_ASK + IXO_SIZE:
		case IX_ASK + IXO_TIME:
		case IX_ASK + IXO_FLAGS:
		case IX_ASK + IXO_TREND:
		case IX_ASKCUM + IXO_CUM_PRICE:
		case IX_ASKCUM + IXO_CUM_SIZE:
			return entry.getAskTick(environment, exchange, filter, account);
		default:
			Ticker t = entry.getTickerGroup().getTicker(environment, exchange);
			if (t == null) return null;
			switch (column) {
				case IX_LO:
				case IX_LO + 1:
					return t.getLow();
				case IX_HI:
				case IX_HI + 1:
					return t.getHigh();
				case IX_PRE + IXO_PRICE:
				case IX_CHANGE:
					return t.getPre();
				case IX_OPEN:
					return t.getOpen();
				default:
					return null;
			}
		}
	}

	public String getColumnDDEPostfix(int columnIndex) {
		ExtraColumn extraColumn = getExtra(columnIndex);
		// Extra columns use their base column's postfix.
		return COLUMN_DEFS[extraColumn == null ? columnIndex : extraColumn.baseColumn].ddepostfix;
	}

	public int getRowCount() {
		// One row more than there are entries: the last row is the empty input row where
		// setValueAt appends a new group.
		return tickerEntries.size() + 1;
	}
	
	private ExtendedNumber tickPrice(HistTick tick, InstrumentExchange instrumentExchange, String currency) {
		if (tick == null)
            return null;
		return tickPrice(tick.val, instrumentExchange, currency);
	}
	
	/**
	 * With a target currency the value is converted from the exchange currency and labeled with
	 * the target; otherwise it keeps the exchange currency. The instrument's price factor is
	 * passed along either way.
	 */
	private ExtendedNumber tickPrice(double value, InstrumentExchange instrumentExchange, String currency) {
		if (currency != null) {
			value = Currencies.convertCurrency(instrumentExchange.getCurrency(), currency, value);
		}
		return new ExtendedNumber(value, currency == null ? instrumentExchange.getCurrency() : currency, instrumentExchange.getInstrument().getPriceFactor());
	}
	
	/**
	 * Null-tolerant accessors: a missing tick gives a null cell value.
	 */
	private Integer tickSize(HistTick tick) {
		if (tick == null)
            return null;
		return tick.size;
	}
	
	private TickDate tickTime(HistTick tick) {
		if (tick == null)
            return null;
		return tick.when;
	}
	
	private String tickFlags(HistTick tick) {
		if (tick == null)
            return null;
		// A leading "AUCT" is shortened to "A", so "AUCTX" becomes "AX" and "AUCT" alone becomes
		// "A".
		if (tick.flags != null && tick.flags.startsWith("AUCT")) {
			return "A" + tick.flags.substring(4);
		} else {
			return tick.flags;
		}
	}
	
	public static String getLastPriceEventName(InstrumentExchange instrumentExchange, LastPriceEventType eventType) {
		// The enum name, a space and the InstrumentExchange ID, e.g. EVENT1 on ID "X" gives
		// "EVENT1 X"; getLastPriceEvent matches definitions by this exact name.
		return eventType.name() + " " + instrumentExchange.getID();
	}
	
	public enum LastPriceEventType {
		EVENT1,
		EVENT2
	}
	
	public static double getLastPriceEventValue(QuoteEventDefinition quoteEventDefinition) {
		// Reads the constant right-hand operand; the casts are unchecked, so only definitions that
		// passed getLastPriceEvent's shape tests may be passed in.
		TickerExpressions.BooleanTickerExpression tickerExpression = quoteEventDefinition.getExpression();
		TickerExpressions.BinaryOperatorBooleanTickerExpression bobTickerExpression = (TickerExpressions.BinaryOperatorBooleanTickerExpression)tickerExpression;
		TickerExpressions.ConstantDouble operand2 = (TickerExpressions.ConstantDouble)bobTickerExpression.operand2;
		return operand2.getValue();
	}

	public Object getValueAt(int row, int col, OrderFilterer filter, PositionsModel positionsModel, Account account) {
		// The input row and anything past it have no values.
		if (row >= tickerEntries.size())
            return null;
		
		// extra columns are identical to base columns which are remapped
		ExtraColumn extraColumn = getExtra(col);
		if (extraColumn != null)
            col = extraColumn.baseColumn;
		Exchange exchange = extraColumn == null ? null : extraColumn.exchange;

		TickerEntry tickerEntry = tickerEntries.get(row);
        TickerGroup tg = tickerEntry.getTickerGroup();
        // Ticker and target currency are computed for every column; t stays null until the chosen
        // lookup resolves.
        Ticker t = tg.getTicker(environment, exchange);
        String currency = tg.getCurrency();
		switch (col) {
		case IX_SYMBOL:
			// Symbol columns return the entry itself; the style descriptors' formatters turn it
			// into text of the matching symbol type.
			return tickerEntry;

		case IX_INSTRUMENT_SYMBOL:
		case IX_MSPID:
		case IX_WKN:
		case IX_ISIN:
			return tickerEntry;

		default:
			// Depth rows show only bid and ask, cumulative, open-order and count columns; any
			// other column is blank on them.
			if (tickerEntry.l > 0) {
				switch (col) {
				case IX_BID + IXO_PRICE:
				case IX_BID + IXO_SIZE:
				case IX_BID + IXO_TIME:
				case IX_BID + IXO_FLAGS:
				case IX_ASK + IXO_PRICE:
				case IX_ASK + IXO_SIZE:
				case IX_ASK + IXO_TIME:
				case IX_ASK + IXO_FLAGS:
				case IX_BIDCUM + IXO_CUM_PRICE:
				case IX_BIDCUM + IXO_CUM_SIZE:
				case IX_ASKCUM + IXO_CUM_PRICE:
				case IX_ASKCUM + IXO_CUM_SIZE:
				case IX_OPENBID_SIZE:
				case IX_OPENBID_ACCOUNT:
				case IX_OPENASK_SIZE:
				case IX_OPENASK_ACCOUNT:
				case IX_BID_CNT:
				case IX_ASK_CNT:
					break;
				default:
					return null;
				}
			}
			Lookup lookup = tickerEntry.getLookup(exchange);
			// Lookup state comes first: a failed lookup shows the failure code unless its symbol
			// was blank, a pending one shows the pending code, and only resolved lookups read
			// ticker data.
			switch (lookup.getState()) {
			case FAILED:
				if (Util.containsOnlyWhitespace(lookup.getSymbol())) return null;
				return Messages.getString("QuoteSheetModel.lookupFailedCode");
			case LOOKING:
				return Messages.getString("QuoteSheetModel.lookupPendingCode");
			default:
				String l1SubscriptionShortError = null;
				if (t == null)
                    return null;
		 		// When L1 subscription failed, L1-only columns show the ticker's short error text
		 		// in place of data; other columns continue below.
		 		if (t.isL1SubscriptionFailed()) {
					l1SubscriptionShortError = t.getL1SubscriptionShortError();
					switch (col) {
					case IX_PHASE:
					case IX_LAST + IXO_PRICE:
					case IX_LAST + IXO_SIZE:
					case IX_LAST + IXO_TIME:
					case IX_LAST + IXO_FLAGS:
					case IX_LAST + IXO_TREND:
					case IX_LAST_TRADE + IXO_PRICE:
					case IX_LAST_TRADE + IXO_SIZE:
					case IX_LAST_TRADE + IXO_TIME:
					case IX_LAST_TRADE + IXO_FLAGS:
					case IX_LAST_TRADE + IXO_TREND:
					case IX_IND + IXO_PRICE:
					case IX_IND + IXO_SIZE:
					case IX_IND + IXO_TIME:
					case IX_IND + IXO_FLAGS:
					case IX_BID + IXO_TREND:
					case IX_ASK + IXO_TREND:
					case IX_CHANGE:
					case IX_CHANGEPERC:
					case IX_DAY_TOTAL_SIZE:
						return l1SubscriptionShortError;
					}
				}
				// For expanded groups a non-empty L2 error takes its place in the book columns, so
				// an empty book row shows why; otherwise the L1 error, possibly null, is used.
				String possiblyL2SubscriptionShortError = l1SubscriptionShortError;
				if (tickerEntry.tickerGroup.maxLevel > 0 && t.isL2SubscriptionFailed()) {
					String l2SubscriptionShortError = t.getL2SubscriptionShortError();
					if (l2SubscriptionShortError != null && !l2SubscriptionShortError.isEmpty()) {
						possiblyL2SubscriptionShortError = l2SubscriptionShortError;
					}
				}

				// Portfolio columns read the PositionsModel sum entry for the ticker's instrument;
				// without a positions model, instrument or sum entry they are blank.
				if (col >= IX_PORTFOLIO && col < IX_PORTFOLIO + IXL_PORTFOLIO) {
					if (positionsModel == null)
                        return null;
					Instrument instrument = t.getInstrumentExchange().getInstrument();
					if (instrument == null)
                        return null;
					SumEntry sumEntry = positionsModel.getSumEntry(instrument);
					if (sumEntry == null)
                        return null;
					switch (col - IX_PORTFOLIO) {
					case IXO_NETSIZE:
						return sumEntry.netSize;
					case IXO_NETVAL:
						return sumEntry.getLocalNetValue();
					case IXO_NETAVG:
						return sumEntry.getLocalAverageCost();
					case IXO_REFEXCHANGE:
						return sumEntry.getReferenceExchangeSymbol();
					case IXO_REFPRICE:
						return sumEntry.getLocalPriceStats().referencePrice;
					case IXO_PROFIT:
						return sumEntry.getProfitValue(sumEntry.getLocalPriceStats());
					case IXO_ACCOUNT:
						return sumEntry.getAccounts();
					default:
						return null;
					}
				} else if (col >= IX_LATEST_NEWS && col < IX_LATEST_NEWS + IXL_NEWS) {
					// Latest news is looked up by instrument ID; no news gives a blank cell.
					Instrument instrument = t.getInstrumentExchange().getInstrument();
					News n = environment.getNewsManager().getLatestNewsByInstrumentID(instrument.getID());
					if (n == null) return null;
					switch (col - IX_LATEST_NEWS) {
						case IXO_NEWS_MODIFIED_TIME:
							return n.getModified();
						case IXO_NEWS_HEADLINE:
							return n.getHeadline();
						default:
							return null;
					}
				} else {
					switch (col) {
					case IX_NAME:
						return t.getInstrumentExchange().getInstrument().getName();
					case IX_RIC:
						return t.getInstrumentExchange().getRIC();
                    case IX_INSTRUMENT_TYPE:
                        return t.getInstrumentExchange().getInstrument().getTypeDisplayName();
					case IX_EXCHANGE:
						return t.getInstrumentExchange();
					case IX_EXCHANGE_NAME:
						return t.getInstrumentExchange();
					case IX_PHASE:
						return t.getPhase();

					case IX_LAST + IXO_PRICE:
						return tickPrice(t.getLast(), t.getInstrumentExchange(), currency);
					case IX_LAST + IXO_SIZE:
						return tickSize(t.getLast());
					case IX_LAST + IXO_TIME:
						return tickTime(t.getLast());
					case IX_LAST + IXO_FLAGS:
						return tickFlags(t.getLast());
					case IX_LAST + IXO_TREND:
						return t.getLastTrends();

					case IX_LAST_TRADE + IXO_PRICE:
						return tickPrice(t.getLastTrade(), t.getInstrumentExchange(), currency);
					case IX_LAST_TRADE + IXO_SIZE:
						return tickSize(t.getLastTrade());
					case IX_LAST_TRADE + IXO_TIME:
						return tickTime(t.getLastTrade());
					case IX_LAST_TRADE + IXO_FLAGS:
						return tickFlags(t.getLastTrade());
					case IX_LAST_TRADE + IXO_TREND:
						return t.getLastTradeTrends();

					case IX_IND + IXO_PRICE:
						return tickPrice(t.getInd(), t.getInstrumentExchange(), currency);
					case IX_IND + IXO_SIZE:
						return tickSize(t.getInd());
					case IX_IND + IXO_TIME:
						return tickTime(t.getInd());
					case IX_IND + IXO_FLAGS:
						return tickFlags(t.getInd());

					case IX_BID + IXO_PRICE: {
						// A missing book tick shows the subscription error if there is one,
						// otherwise null.
						HistTick bid = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (bid == null) return possiblyL2SubscriptionShortError;
						return tickPrice(bid, t.getInstrumentExchange(), currency);
					}
					case IX_BID + IXO_SIZE: {
						HistTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						if (!shouldShowSize(tick)) return null;
						return tick.size;
					}
					case IX_BID + IXO_TIME: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						if (!shouldShowTime(tick)) return null;
						return tick.when;
					}
					case IX_BID + IXO_FLAGS: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						// L2 ticks of type ExtendedL2Tick show their MMID in the flags column;
						// other ticks show their flags unchanged.
						if (tick instanceof Ticker.ExtendedL2Tick) {
							return ((Ticker.ExtendedL2Tick)tick).getMMID();
						} else {
							return tick.flags;
						}
					}
					case IX_BID + IXO_TREND:
						return t.getBidTrends();

					case IX_ASK + IXO_PRICE: {
						HistTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tickPrice(tick, t.getInstrumentExchange(), currency);
					}
					case IX_ASK + IXO_SIZE: {
						HistTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						if (!shouldShowSize(tick)) return null;
						return tick.size;
					}
					case IX_ASK + IXO_TIME: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						if (!shouldShowTime(tick)) return null;
						return tick.when;
					}
					case IX_ASK + IXO_FLAGS: {
						HistTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						if (tick instanceof Ticker.ExtendedL2Tick) {
							return ((Ticker.ExtendedL2Tick)tick).getMMID();
						} else {
							return tick.flags;
						}
					}
					case IX_ASK + IXO_TREND:
						return t.getAskTrends();

					case IX_LO + IXO_PRICE: {
						HistTick low = t.getLow();
						// Low, high, pre and open fall back to the L1 error, which is null when
						// the subscription did not fail.
						if (low == null) return l1SubscriptionShortError;
						return tickPrice(low, t.getInstrumentExchange(), currency);
					}
					case IX_LO + 1: {
						HistTick low = t.getLow();
						if (low == null) return l1SubscriptionShortError;
						return low.when;
					}

					case IX_HI + IXO_PRICE: {
						HistTick high = t.getHigh();
						if (high == null) return l1SubscriptionShortError;
						return tickPrice(high, t.getInstrumentExchange(), currency);
					}
					case IX_HI + 1: {
						HistTick high = t.getHigh();
						if (high == null) return l1SubscriptionShortError;
						return high.when;
					}

					case IX_PRE + IXO_PRICE: {
						HistTick pre = t.getPre();
						if (pre == null) return l1SubscriptionShortError;
						return tickPrice(pre, t.getInstrumentExchange(), currency);
					}

					// The absolute change is a plain number converted like a price; the percentage
					// is not converted.
					case IX_CHANGE:
						return tickPrice(t.getChangeAbsVal(), t.getInstrumentExchange(), currency);
					case IX_CHANGEPERC:
						return t.getChangePercVal();
					case IX_OPEN: {
						HistTick open = t.getOpen();
						if (open == null) return l1SubscriptionShortError;
						return tickPrice(open, t.getInstrumentExchange(), currency);
					}
					case IX_DAY_TOTAL_SIZE:
						return t.getDayTotalSize();

					case IX_BIDCUM + IXO_CUM_PRICE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tickPrice(tick.getCumVal(), t.getInstrumentExchange(), currency);
					}
					case IX_BIDCUM + IXO_CUM_SIZE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tick.getCumSize();
					}

					case IX_ASKCUM + IXO_CUM_PRICE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tickPrice(tick.getCumVal(), t.getInstrumentExchange(), currency);
					}
					case IX_ASKCUM + IXO_CUM_SIZE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tick.getCumSize();
					}

					case IX_CURRENCY:
						// The exchange currency, followed by "->" and the target when converting,
						// e.g. "USD->EUR".
						String ieCurrency = OrderText.getCurrencyText(t.getInstrumentExchange(), false);
						if (currency != null)
                            return ieCurrency + "->" + currency;
						return ieCurrency;
						
					case IX_OPENBID_SIZE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						// Open-order columns are blank unless the tick has an own order accepted
						// by the filter.
						if (!hasFilteredOwnOrder(tick, filter))
                            return null;
						return tick.getOwnOrdersOpenSize(filter);
					}
					case IX_OPENBID_ACCOUNT: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (!hasFilteredOwnOrder(tick, filter))
                            return null;
						return tick.getOwnOrdersAccounts(filter);
					}
					case IX_OPENASK_SIZE: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (!hasFilteredOwnOrder(tick, filter))
                            return null;
						return tick.getOwnOrdersOpenSize(filter);
					}
					case IX_OPENASK_ACCOUNT: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (!hasFilteredOwnOrder(tick, filter))
                            return null;
						return tick.getOwnOrdersAccounts(filter);
					}

					case IX_BID_CNT: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getBidTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tick.getCount();
					}
					case IX_ASK_CNT: {
						Ticker.AgingOwnOrderTick tick = tickerEntry.getAskTick(environment, exchange, filter, account);
						if (tick == null) return possiblyL2SubscriptionShortError;
						return tick.getCount();
					}
					case IX_NOTE: {
						// Notes are looked up through the primary lookup's instrument, the same in
						// extra columns.
						Instrument instrument = tickerEntry.getLookup(null).getInstrument();
						return instrument == null ? null : environment.getInstrumentNotes().getInstrumentNote(instrument);
					}
					case QuoteSheetModel.IX_LAST_PRICE_EVENT1:
						// Uses the ticker's InstrumentExchange, which for an extra column is the
						// one on the extra exchange.
						return getLastPriceEventValue(
								t.getInstrumentExchange(), QuoteSheetModel.LastPriceEventType.EVENT1);
					case QuoteSheetModel.IX_LAST_PRICE_EVENT2:
						return getLastPriceEventValue(
								t.getInstrumentExchange(), QuoteSheetModel.LastPriceEventType.EVENT2);

					default:
						// Meta columns read the InstrumentExchange's symbol map by metaID; any
						// other unknown column shows "?".
						if (col < COLUMN_DEFS.length && COLUMN_DEFS[col] instanceof PropertyColumnDef) {
							PropertyColumnDef propertyColumnDef = (PropertyColumnDef)COLUMN_DEFS[col];
							return t.getInstrumentExchange().getInstrumentSymbols().get(propertyColumnDef.propertyColumn.metaID);
						}
						return "?";
					}
				}
			}
		}
	}
	
	public QuoteEventDefinition getLastPriceEvent(InstrumentExchange instrumentExchange, LastPriceEventType eventType) {
		// Scans every quote event definition for the first that carries this name, self-destructs,
		// watches a one-row quote sheet on exactly this primary InstrumentExchange, and compares
		// the LAST tick value on the left against a constant on the right; returns null if none
		// matches.
		List<EventDefinition<QuoteEvent>> quoteEventDefinitions =
				environment.getEventTreeModel().getAllEventDefinitions(QuoteEventDefinition.TYPE);
		String name = QuoteSheetModel.getLastPriceEventName(instrumentExchange, eventType);
		for (EventDefinition<QuoteEvent> eventDefinition : quoteEventDefinitions) {
			if (!(eventDefinition instanceof QuoteEventDefinition) ||
					!name.equals(eventDefinition.getName()) ||
					!eventDefinition.getStandardEventActions().selfDestruct) {
				continue;
			}
			QuoteEventDefinition quoteEventDefinition = (QuoteEventDefinition)eventDefinition;
			List<QuoteSheetModel.TickerEntry> tickerEntries = quoteEventDefinition.getQuoteSheetModel().getTickerEntries();
			if (tickerEntries.size() != 1 ||
					tickerEntries.get(0).getTickerGroup().getInstrumentExchange(null) != instrumentExchange) {
				continue;
			}
			TickerExpressions.BooleanTickerExpression tickerExpression = quoteEventDefinition.getExpression();
			if (!(tickerExpression instanceof TickerExpressions.BinaryOperatorBooleanTickerExpression)) {
				continue;
			}
			TickerExpressions.BinaryOperatorBooleanTickerExpression bobTickerExpression = (TickerExpressions.BinaryOperatorBooleanTickerExpression)tickerExpression;
			if (!(bobTickerExpression.operand1 instanceof TickerExpressions.TickDouble)) {
				continue;
			}
			TickerExpressions.TickDouble operand1 = (TickerExpressions.TickDouble)bobTickerExpression.operand1;
			if (operand1.tickType != HistTick.Type.LAST ||
					!(bobTickerExpression.operand2 instanceof TickerExpressions.ConstantDouble)) {
				continue;
			}
			return quoteEventDefinition;
		}
		return null;
	}
	
	/**
	 * Boxes the constant, with null when no matching event exists, so the cell stays blank.
	 */
	public Double getLastPriceEventValue(InstrumentExchange instrumentExchange, LastPriceEventType eventType) {
		QuoteEventDefinition quoteEventDefinition =
				getLastPriceEvent(instrumentExchange, eventType);
		if (quoteEventDefinition == null)
            return null;
		return QuoteSheetModel.getLastPriceEventValue(quoteEventDefinition);
	}

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // A null value leaves the row unchanged.
        if (aValue == null) {
            return;
        }
        // aValue may be a TickerGroup or an Exchange - need to check column for type
        if (columnIndex == IX_EXCHANGE || columnIndex == IX_EXCHANGE_NAME)
        {
            // Exchange columns receive an Exchange: the group is re-pointed at the same instrument
            // on that exchange and stops listening to its old primary lookup.
            Exchange exchange = (Exchange) aValue;
            Instrument instrument = getInstrument(rowIndex);
            TickerEntry tickerEntry = getTickerEntryAtRow(rowIndex);
			SwingInstrumentExchangeLookup lookup = new SwingInstrumentExchangeLookup(instrument, exchange);
			tickerEntry.getTickerGroup().getLookup().removeLookupChangeListener(this);
			addLookup(lookup);
			// setLookups rebuilds the extra lookups from the new primary; the group start for the
			// new lookup is recorded when the queued handleLookupChange runs.
			tickerEntry.getTickerGroup().setLookups(lookup, extraExchanges);
        }
        else
        {
            // Other columns receive a TickerGroup; only its primary lookup, depths and auto-open
            // flag are used.
            TickerGroup tickerGroup = (TickerGroup) aValue;
            SwingInstrumentExchangeLookup lookup = tickerGroup.getLookup(null);
            // An empty symbol means nothing was entered, so the row stays as it is.
            if (lookup.getSymbol().length() == 0) return;
            InstrumentExchange instrumentExchange = lookup.getInstrumentExchange();
			int maxLevel = tickerGroup.getMaxLevel();
            boolean autoOpenable = tickerGroup.isAutoOpenable();
            // Auto-opening at entry: if the lookup already resolved on an exchange picked for auto
            // depth, the group starts at 9 levels and loses autoOpenable, so handleLookupChange
            // does not open it again.
            if (autoOpenable && instrumentExchange != null && tickerGroup.isAutoOpenable() && environment.getQuoteSheetSettings().getAutoOpenDepthExchanges().filterExchange(instrumentExchange.getExchange())) {
                maxLevel = 9;
                autoOpenable = false;
            }
            TickerEntry oldTickerEntry = getTickerEntryAtRow(rowIndex);
            // New entry?
            if (oldTickerEntry == null) {
                // Typing into the empty input row appends a new group.
                addTicker(-1, lookup, maxLevel, tickerGroup.getExpandedMaxLevel(), autoOpenable);
            } else {
                InstrumentExchangeLookup oldLookup = oldTickerEntry.getTickerGroup().getLookup(null);
                int maxLevelToSet = tickerGroup.getMaxLevel();
				// A different lookup replaces the group's lookups in place and moves the group
				// start from the old instrument to the new one at the level-0 row; the possibly
				// auto-opened depth then applies. When the same lookup comes back, only the
				// TickerGroup's own depth is applied.
				if (oldLookup != lookup) {
                    oldLookup.removeLookupChangeListener(this);
                    addLookup(lookup);
                    oldTickerEntry.getTickerGroup().setLookups(lookup, extraExchanges);
                    
                    Instrument oldInstrument = oldLookup.getInstrumentExchange() == null ? null : oldLookup.getInstrumentExchange().getInstrument();
                    Instrument newInstrument = instrumentExchange == null ? null : instrumentExchange.getInstrument();
                    if (oldInstrument != newInstrument) {
                        int start = findLevel0(rowIndex, oldTickerEntry);
                        if (oldInstrument != null) {
                            removeTickerGroupStart(oldInstrument, start);
                        }
                        if (newInstrument != null) {
                            addTickerGroupStart(newInstrument, start);
                        }
                    }
                    maxLevelToSet = maxLevel;
                }
                if (maxLevelToSet != oldTickerEntry.getTickerGroup().getMaxLevel()) {
                    setTickerEntryMaxLevel(oldTickerEntry, maxLevelToSet);
                }
            }
        }
    }

	public boolean isCellEditable(int row, int col) {
		// The input row accepts symbols only; in data rows symbol columns are editable on level 0
		// and on the group's deepest row.
		if (row >= tickerEntries.size()) return isSymbolColumn(col);
		TickerEntry tv = tickerEntries.get(row);
		if (isSymbolColumn(col))
            return (tv.l == 0) || (tv.l == tv.getTickerGroup().getMaxLevel());
		else {
            switch (col) {
                case IX_EXCHANGE:
                case IX_EXCHANGE_NAME:
				    // Exchange columns are editable once the value is an InstrumentExchange, that
				    // is once the lookup resolved and ticker data is available.
				    return getValueAt(row, col, null, null, null) instanceof InstrumentExchange;
                default:
                    return false;
            }
		}
	}

    @Override
    public void fireTableCellUpdated(int row, int column)
    {
        super.fireTableCellUpdated(row, column);
    }
    
    /** Fires cell updates for the given column and for all extra columns based on it. */
    private void fireTableCellUpdatedForAll(int startRowIndex, int endRowIndex, int columnIndex)
    {
        // Extra column k is at COLUMN_DEFS.length + k, so with 69 definitions an extra column at
        // list position 2 is column 71.
        fireTableCellsUpdated(startRowIndex, endRowIndex, columnIndex);

        // Update ExtraColumns:
        int extraColumnNum = 0;

        for (ExtraColumn extraColumn: environment.getQuoteSheetExtraColumnSettings().getExtraColumns())
        {
            if (extraColumn.baseColumn == columnIndex)
            {
                fireTableCellsUpdated(startRowIndex, endRowIndex, COLUMN_DEFS.length + extraColumnNum);
            }
            extraColumnNum++;
        }
    }
    
    /**
	* Fires cell updates for the columns affected by the given change mask
	*/
	private void queuePaint(Exchange exchange, int startRowIndex, int endRowIndex, int what) {
        // Tracks only the lowest and highest columns touched, including extra columns on the base
        // column for the given exchange or on every exchange when it is null; the pair only
        // decides between a single-column and an all-columns event.
        class UpdatedColumns {
            public int minColumn = Integer.MAX_VALUE;
			public int maxColumn = Integer.MIN_VALUE;
			public void add(int column) {
                minColumn = Math.min(minColumn, column);
				maxColumn = Math.max(maxColumn, column);
				// Also add the extra columns based on this column (for the given exchange, or all if none is given)
				int extraColumnNum = 0;
				for (ExtraColumn extraColumn : environment.getQuoteSheetExtraColumnSettings().getExtraColumns()) {
					if (extraColumn.baseColumn == column && (exchange == null || (extraColumn.exchange == exchange))) {
						int extraCol = COLUMN_DEFS.length + extraColumnNum;
						minColumn = Math.min(minColumn, extraCol);
						maxColumn = Math.max(maxColumn, extraCol);
					}
					extraColumnNum++;
				}
            }
        }

        // the masks below are Ticker change flags
        UpdatedColumns cols = new UpdatedColumns();
        // A change mask containing either subscription-complete bit is widened to all bits, so every
        // column group below gets repainted for a structural or instrument change.
        if ((what & (TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE | TICKERCHANGED_L2_SUBSCRIPTION_COMPLETE)) != 0)
            what |= TICKERCHANGED_ALL;
		
		// The bid mask repaints the bid block together with the columns derived from the bid book:
		// cumulative values, open bid orders and the bid count.
		if((what & TICKERCHANGED_BIDMASK)!= 0) {
			cols.add(IX_BID + IXO_SIZE);
			cols.add(IX_BID + IXO_TIME);
			cols.add(IX_BID + IXO_PRICE);
			cols.add(IX_BID + IXO_FLAGS);
			cols.add(IX_BID + IXO_TREND);
			cols.add(IX_BIDCUM + IXO_CUM_PRICE);
			cols.add(IX_BIDCUM + IXO_CUM_SIZE);
			cols.add(IX_OPENBID_ACCOUNT);
			cols.add(IX_OPENBID_SIZE);
			cols.add(IX_BID_CNT);
        }

		if ((what & TICKERCHANGED_LAST) != 0) {
			cols.add(IX_LAST + IXO_PRICE);
			cols.add(IX_LAST + IXO_TIME);
			cols.add(IX_LAST + IXO_FLAGS);
			cols.add(IX_LAST + IXO_SIZE);
			cols.add(IX_LAST + IXO_TREND);

			cols.add(IX_CHANGE);
			cols.add(IX_CHANGEPERC);
		}
		
		if ((what & TICKERCHANGED_LAST_TRADE) != 0) {
			cols.add(IX_LAST_TRADE + IXO_PRICE);
			cols.add(IX_LAST_TRADE + IXO_TIME);
			cols.add(IX_LAST_TRADE + IXO_FLAGS);
			cols.add(IX_LAST_TRADE + IXO_SIZE);
			cols.add(IX_LAST_TRADE + IXO_TREND);
		}

		if ((what & TICKERCHANGED_IND) != 0) {
			cols.add(IX_IND + IXO_PRICE);
			cols.add(IX_IND + IXO_TIME);
			cols.add(IX_IND + IXO_FLAGS);
			cols.add(IX_IND + IXO_SIZE);
		}

		if ((what & TICKERCHANGED_DAYTOTALSIZE) != 0) {
			cols.add(IX_DAY_TOTAL_SIZE);
		}
		
		// Open-order changes affect the own-order styling of bid and ask prices and sizes as well
		// as the open-order columns.
		if ((what & TICKERCHANGED_OPENORDERS) != 0) {
			cols.add(IX_ASK + IXO_PRICE);
			cols.add(IX_ASK + IXO_SIZE);
			cols.add(IX_BID + IXO_PRICE);
			cols.add(IX_BID + IXO_SIZE);
			cols.add(IX_OPENASK_ACCOUNT);
			cols.add(IX_OPENASK_SIZE);
			cols.add(IX_OPENBID_ACCOUNT);
			cols.add(IX_OPENBID_SIZE);
		}

        if ((what & TICKERCHANGED_ASKMASK) != 0) {
            cols.add(IX_ASK + IXO_PRICE);
            cols.add(IX_ASK + IXO_TIME);
            cols.add(IX_ASK + IXO_SIZE);
            cols.add(IX_ASK + IXO_FLAGS);
            cols.add(IX_ASK + IXO_TREND);
            cols.add(IX_ASKCUM + IXO_CUM_PRICE);
            cols.add(IX_ASKCUM + IXO_CUM_SIZE);
            cols.add(IX_OPENASK_ACCOUNT);
            cols.add(IX_OPENASK_SIZE);
            cols.add(IX_ASK_CNT);
		}

		// After an L1 subscription completes the descriptive columns can change too, so they are
		// repainted with everything else.
		if ((what & TICKERCHANGED_L1_SUBSCRIPTION_COMPLETE) != 0) {
			cols.add(IX_SYMBOL);
			cols.add(IX_NAME);
			cols.add(IX_INSTRUMENT_SYMBOL);
			cols.add(IX_MSPID);
			cols.add(IX_RIC);
			cols.add(IX_INSTRUMENT_TYPE);
			cols.add(IX_ISIN);
			cols.add(IX_EXCHANGE);
			cols.add(IX_EXCHANGE_NAME);
			cols.add(IX_PHASE);
			cols.add(IX_CURRENCY);
		}

		if ((what & TICKERCHANGED_PHASE) != 0) {
			cols.add(IX_PHASE);
		}

		if ((what & TICKERCHANGED_LOW) != 0) {
			cols.add(IX_LO + 1);
			cols.add(IX_LO + IXO_PRICE);
		}

		if ((what & TICKERCHANGED_HIGH) != 0) {
			cols.add(IX_HI + 1);
			cols.add(IX_HI + IXO_PRICE);
		}

		// The pre price feeds change and change percent, and the symbol's color depends on the
		// change sign.
		if ((what & TICKERCHANGED_PRE) != 0) {
			cols.add(IX_PRE + IXO_PRICE);
			cols.add(IX_CHANGE);
			cols.add(IX_CHANGEPERC);
			cols.add(IX_OPEN);
			cols.add(IX_SYMBOL);
		}

		if ((what & TICKERCHANGED_OPEN) != 0)
			cols.add(IX_OPEN);
		
		// Nothing matched the mask, so no event fires.
		if (cols.minColumn == Integer.MAX_VALUE)
            return;
		// Fires at once; a single touched column gives a cell event for that column, anything
		// wider repaints every column of the row range.
		if (cols.minColumn == cols.maxColumn) {
			fireTableCellsUpdated(startRowIndex, endRowIndex, cols.minColumn);
		} else {
			fireTableCellsUpdated(startRowIndex, endRowIndex, -1);
		}
	}

	public void currencyChanged(final String change, double val) {
		// Ignored without table listeners; otherwise, on the Swing thread, repaints the price
		// columns of each converting row whose target currency or exchange currency equals the
		// changed currency.
		if (listenerList.getListenerCount() == 0) return;
		SwingUtilities.invokeLater(
				new Runnable() {
					public void run() {
						int ts = tickerEntries.size();
						// all price related Ticker change flags
						int changemask = TICKERCHANGED_BID | TICKERCHANGED_LAST | TICKERCHANGED_ASK | TICKERCHANGED_PRE | TICKERCHANGED_HIGH | TICKERCHANGED_LOW | TICKERCHANGED_OPEN | TICKERCHANGED_LAST_TRADE | TICKERCHANGED_IND;
						for (int ix = 0; ix < ts; ix++) {
							TickerEntry tv = tickerEntries.get(ix);
                            TickerGroup tg = tv.getTickerGroup();
							String destCurrency = tg.getCurrency();
							if (destCurrency == null) continue;
							Ticker t = tg.getTicker(environment, null);
							if (t != null && (change.equals(destCurrency) || change.equals(t.getInstrumentExchange().getCurrency()))) {
								queuePaint(null, ix, ix, changemask);
							}
						}
					}
				} );
	}

	public void tickerChanged(Ticker which, int what, java.util.BitSet l2Bid, java.util.BitSet l2Ask) {
		// Only records the change for the batching runner, which repaints later on the Swing
		// thread; ignored while no table listener exists.
		if (listenerList.getListenerCount() == 0) return;
		tickerChangedRunner.add(which, what, l2Bid, l2Ask);
	}
	
	/**
	 * For each changed ticker, takes the level-0 rows of its instrument, keeps the groups that
	 * contain the ticker's InstrumentExchange, and merges adjacent row ranges into single
	 * queuePaint calls. Starts 4 and 5 of collapsed groups give one call for rows 4-5; starts 4
	 * and 8 give two.
	 */
	private void processTickerChanges(Map<Ticker, TickChanges> tickerChangesMap) {
		for (Map.Entry<Ticker, TickChanges> entry : tickerChangesMap.entrySet()) {
			Ticker which = entry.getKey();
			TickChanges changes = entry.getValue();
			int what = changes.getChangeMask();
			int[] tickerGroupStarts = tickerGroupStartsByInstrument.get(which.getInstrumentExchange().getInstrument());
			if (tickerGroupStarts == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("No tickerGroupStarts for: " + which);
                }
                continue;
            }
			// Book, open-order and L2-subscription changes repaint every level of a group; other
			// changes repaint only the level-0 row, since depth rows show only book columns.
			boolean refreshAllLevels = false;
			// Book, open-order and level-two subscription changes repaint every level of a group; other
			// changes repaint only the level-0 row, since deeper rows show only book columns.
			if ((what & (TICKERCHANGED_L2_SUBSCRIPTION_COMPLETE | TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK | TICKERCHANGED_OPENORDERS)) != 0) {
				refreshAllLevels = true;
			}
            int updateStartIx = -1;
            int updateEndIx = -1;
            for (int tickerGroupStart: tickerGroupStarts) {
                TickerEntry te = tickerEntries.get(tickerGroupStart);
                assert te.l == 0;
                // Groups of the same instrument on another exchange share the start list but are
                // not repainted; the asserts only check that the map matches the rows.
                if (!te.getTickerGroup().hasInstrumentExchange(which.getInstrumentExchange())) {
                    assert te.getLookup(null).getInstrumentExchange() != null;
                    assert te.getLookup(null).getInstrumentExchange().getInstrument() == which.getInstrumentExchange().getInstrument();
                } else {
                    int maxLevel = te.getTickerGroup().getMaxLevel();
                    int thisStart;
                    int thisEnd;
                    if (refreshAllLevels) {
                        thisStart = tickerGroupStart;
                        thisEnd = tickerGroupStart + maxLevel;
                    } else {
                        thisStart = tickerGroupStart;
                        thisEnd = tickerGroupStart;
                    }
                    if (updateStartIx != -1) {
                        // try to merge affected TickerEntries to big paint calls instead of a paint call for each single one
                        if (updateEndIx + 1 != thisStart) {
                            queuePaint(which.getInstrumentExchange().getExchange(), updateStartIx, updateEndIx, what);
                            updateStartIx = thisStart;
                        }
                    }
                    else {
                        updateStartIx = thisStart;
                    }
                    updateEndIx = thisEnd;
                }
            }

            if (updateStartIx != -1) {
                queuePaint(which.getInstrumentExchange().getExchange(), updateStartIx, updateEndIx, what);
            }
		}
	}
	
	/**
	 * Coalesces changes per ticker until the Swing thread runs it; pending keeps at most one
	 * invokeLater outstanding. add and run synchronize on the runner, so a callback during
	 * processing waits and then schedules a new run.
	 */
	private class TickerChangedRunner implements Runnable {
		private Map<Ticker, TickChanges> tickerChanges = new HashMap<Ticker, TickChanges>();
		private boolean pending;
		
		public synchronized void add(Ticker ticker, int what, BitSet l2Bid, BitSet l2Ask) {
			TickChanges changes = tickerChanges.get(ticker);
			if (changes == null) {
				changes = new TickChanges();
				tickerChanges.put(ticker, changes);
			}
			changes.add(what, l2Bid, l2Ask);
			if (!pending) {
				pending = true;
				SwingUtilities.invokeLater(this);
			}
		}
		public synchronized void run() {
			pending = false;
			processTickerChanges(tickerChanges);
			tickerChanges.clear();
		}
	}
	
	/**
	 * Batches lookups added together: the first add schedules a run, and later adds join the list
	 * until it runs.
	 */
	private class PostAddLookupRunner implements Runnable {
		private List<SwingInstrumentExchangeLookup> lookups;
		
		public void add(SwingInstrumentExchangeLookup lookup) {
			boolean wasEmpty = lookups == null;
			if (wasEmpty) {
                lookups = new ArrayList<SwingInstrumentExchangeLookup>();
			}
			lookups.add(lookup);
			if (wasEmpty) {
				SwingUtilities.invokeLater(this);
			}
		}
		
		/**
		 * Swaps the list out before processing, so lookups added during handleLookupChange, such
		 * as those from additional replies, start a new batch; subscriptions are checked once per
		 * batch.
		 */
		public void run() {
			if (lookups == null) return;
			List<SwingInstrumentExchangeLookup> processLookups = lookups;
			lookups = null;
			for (SwingInstrumentExchangeLookup lookup : processLookups) {
				handleLookupChange(lookup);
			}
            checkSubscribe();
		}
	}
	
	private TickerChangedRunner tickerChangedRunner = new TickerChangedRunner();
	private PostAddLookupRunner postLookupAddRunner = new PostAddLookupRunner();

	public boolean isChanged() {
		return changed;
	}
	public void resetChanged() {
		changed = false;
	}

	/**
	 * Drag-and-drop and paste handler for quote sheet tables: it exports the selected level-0
	 * groups and imports group lists, single lookups, or symbol text separated by whitespace or
	 * commas.
	 */
	static final class QSTransferHandler extends DefaultTransferHandler {
        private static final DataFlavorWrapper[] IMPORT_FLAVORS = {
                new DataFlavorWrapper(TickerTransferable.LOOKUP_GROUP_LIST_FLAVOR, 3),
                new DataFlavorWrapper(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR, 1),
                new DataFlavorWrapper(TickerTransferable.LOOKUP_ID_LIST_FLAVOR, 1),
                new DataFlavorWrapper(DataFlavor.stringFlavor, 1) };
        
		private final XTPEnvironment environment;

		/**
		 * Works on the QuoteSheetModel behind a FilteredQuoteSheetModel; other models refuse the
		 * import. New rows are inserted without bookkeeping, then levels, numbers and group starts
		 * are rebuilt once for the whole batch.
		 */
		static boolean doImportData(GeneralTable table, int insertpoint, Object transferData, DataFlavor flavor, XTPEnvironment environment) {
			if (!(table.getModel() instanceof FilteredQuoteSheetModel)) return false;

            Collection<TickerTransferable.TickerTransferGroup> tickerTransferGroups;
            
			if (flavor.equals(TickerTransferable.LOOKUP_GROUP_LIST_FLAVOR)) {
				@SuppressWarnings("unchecked") Collection<TickerTransferable.TickerTransferGroup> uncheckedGroups =
					    (Collection<TickerTransferable.TickerTransferGroup>)transferData;
				tickerTransferGroups = uncheckedGroups;
            } else if (flavor.equals(TickerTransferable.SWING_INSTRUMENT_EXCHANGE_LOOKUP_FLAVOR)) {
                SwingInstrumentExchangeLookup lookup = (SwingInstrumentExchangeLookup)transferData;
                if (lookup == null)
                    return false;
                tickerTransferGroups = new ArrayList<TickerTransferable.TickerTransferGroup>(1);
                tickerTransferGroups.add(new TickerTransferable.DefaultTickerTransferGroup(lookup));
            } else if (flavor.equals(TickerTransferable.LOOKUP_ID_LIST_FLAVOR) || flavor.equals(DataFlavor.stringFlavor)) {
                String data = (String)transferData;
                if (data == null)
                    return false;
                // Splits on runs of whitespace and commas, so "A, B  C" gives three lookups using
                // the default exchange IDs from the quote sheet settings.
                String[] lookupStrings = data.split("[\\s,]+");
                tickerTransferGroups = new ArrayList<TickerTransferable.TickerTransferGroup>(lookupStrings.length);
                for (String lookupStr: lookupStrings) {
                    tickerTransferGroups.add(new TickerTransferable.DefaultTickerTransferGroup(
                            new TickerEntryLookup(lookupStr, environment.getQuoteSheetSettings().getDefaultExchangeIDs())));
                }
            } else {
                return false;
            }
            
			// A null group collection counts as handled without changing anything.
			if (tickerTransferGroups == null) return true;

			FilteredQuoteSheetModel model = (FilteredQuoteSheetModel)table.getModel();
			QuoteSheetModel qs = model.getQuoteSheet();
			insertpoint = model.getSafeRowInsertPoint(insertpoint);

            GeneralRowSorter<? extends GeneralTableModel> rowSorter = table.getGeneralRowSorter();
			if (rowSorter != null) {
                // Converted back to view order before the model is rewritten into view order, so
                // the insert point keeps its visible position once sorting is switched off.
                insertpoint = rowSorter.convertRowIndexToView(insertpoint);
                qs.sortTickerEntriesInViewOrder(rowSorter);
                rowSorter.setSortKeys(null);
			}

			for (TickerTransferable.TickerTransferGroup group : tickerTransferGroups) {
				SwingInstrumentExchangeLookup lookup = (SwingInstrumentExchangeLookup)group.getLookup();
				qs.addLookup(lookup);
				// num is -1 for now and revalidateTickerEntryLevels assigns real numbers; the
				// source's lookup object is reused, so a moved group keeps its resolved lookup.
				TickerGroup tickerGroup = new TickerGroup(lookup, -1, group.getMaxLevel(), group.getExpandedMaxLevel(), group.isAutoOpenable(), qs.extraExchanges);
				// Each imported group gets maxLevel + 1 rows at consecutive positions.
				for (int c = 0; c <= group.getMaxLevel(); c++) {
					qs.tickerEntries.add(insertpoint++, new TickerEntry(tickerGroup, c));
				}
			}

			qs.revalidateTickerEntryLevels();
            qs.recalculateTickerGroupStarts();
			qs.fireTableDataChanged();
			qs.changed = true;
			return true;
		}

		public QSTransferHandler(XTPEnvironment environment) {
			super(IMPORT_FLAVORS);
			this.environment = environment;
		}
		
		public QSTransferHandler(XTPEnvironment environment, TransferHandler chainTH) {
			this(environment);
			chainedTransferHandler = chainTH;
		}
		
		protected boolean handleImport(DataFlavorWrapper flavor, Object data, TransferHandler.TransferSupport support) {
			// Insert point: for a drop on the table, the model row under the drop or -1 below the
			// last row; for a drop on the scroll pane, -1; for a paste, the selected row. Other
			// components refuse the import.
			int insertpoint = -1;
			Component component = support.getComponent();
			if (support.isDrop()) {
                GeneralTable table;
                
				if (component instanceof GeneralTable) {
					table = (GeneralTable)component;
					int dropRowIx = ((JTable.DropLocation)support.getDropLocation()).getRow();
					insertpoint = (dropRowIx == -1) ? -1 : table.convertRowIndexToModel(dropRowIx);
                } else if (component instanceof GeneralTableScrollPane) {
                    table = ((GeneralTableScrollPane)component).table;
                } else {
					return false;
                }
				return doImportData(table, insertpoint, data, flavor.getDataFlavor(), environment);
			} else if (component instanceof GeneralTable) {
                GeneralTable table = (GeneralTable)component;
				int selectedRowIx = ((JTable)component).getSelectedRow();
				insertpoint = (selectedRowIx == -1) ? -1 : ((GeneralTable)component).convertRowIndexToModel(selectedRowIx);
                return doImportData(table, insertpoint, data, flavor.getDataFlavor(), environment);
			} else
                return false;
		}

		/** Removes lookups from old position */
		protected void exportDone(JComponent sourceComponent, Transferable data, int action) {
			// After a move, removes the source rows of each transferred group. Imported rows
			// belong to newly created TickerGroups, so matching by group identity removes only the
			// source rows, even for a move inside one table.
			if (action != MOVE || !(sourceComponent instanceof GeneralTable)) return;
			GeneralTable table = (GeneralTable)sourceComponent;
			if (!(table.getModel() instanceof FilteredQuoteSheetModel)) return;
			QuoteSheetModel qs = ((FilteredQuoteSheetModel)table.getModel()).getQuoteSheet();

            Collection<TickerTransferable.TickerTransferGroup> tickerTransferGroups = null;
			try {
				@SuppressWarnings("unchecked") Collection<TickerTransferable.TickerTransferGroup> uncheckedGroups =
					    (Collection<TickerTransferable.TickerTransferGroup>)data.getTransferData(TickerTransferable.LOOKUP_GROUP_LIST_FLAVOR);

                tickerTransferGroups = uncheckedGroups;
			} catch (Exception e) {
                logger.log(Level.WARNING, "THROW", e);
				return;
			}
			if (tickerTransferGroups == null) return;
			for (TickerTransferable.TickerTransferGroup group : tickerTransferGroups) {
				qs.removeTickerEntriesByGroup(group);
            }
            
            // We gonna sweep away all removed entries/groups to restore a clean cut
			for (int c = 0; c < qs.tickerEntries.size(); c++) {
                if (qs.tickerEntries.get(c) == null) {
                    qs.tickerEntries.remove(c--);
                }
            }
            
			qs.revalidateTickerEntryLevels();
			qs.recalculateTickerGroupStarts();
			qs.fireTableDataChanged();
			qs.changed = true;
		}

		protected Transferable createTransferable(JComponent component) {
			if (!(component instanceof GeneralTable)) return null;
			GeneralTable table = (GeneralTable)component;
            if (!(table.getModel() instanceof FilteredQuoteSheetModel)) return null;
			FilteredQuoteSheetModel model = (FilteredQuoteSheetModel)table.getModel();
			TickerTransferable transferable = new TickerTransferable(table);
			// Exports each selected level-0 row whose primary lookup has resolved; depth rows,
			// unresolved rows and the input row are left out.
			for (int rowIx : table.getSelectedRows()) {
				TickerEntry tv = model.getTickerEntryAtRow(table.convertRowIndexToModel(rowIx));
				if (tv == null || tv.l != 0)
                    continue;
                Ticker t = tv.getTickerGroup().getTicker(environment, null);
				if (t == null)
                    continue;
				transferable.add(tv.getTickerGroup());
			}
			return transferable;
		}
		
		/**
		 * Allows copy or move as soon as one selected model row is a level-0 entry; the input row
		 * is ignored.
		 */
		public int getSourceActions(JComponent component) {
			if (!(component instanceof GeneralTable)) return NONE;
			GeneralTable table = (GeneralTable)component;
            if (table.getModel() instanceof FilteredQuoteSheetModel) {
                FilteredQuoteSheetModel model = (FilteredQuoteSheetModel)table.getModel();
                for (int rowIx : table.getSelectedRows()) {
                    int selModelIx = table.convertRowIndexToModel(rowIx);
                    if (selModelIx < model.getQuoteSheet().tickerEntries.size()) {
                        TickerEntry tv = model.getTickerEntryAtRow(selModelIx);
                        if (tv.l == 0)
                            return COPY_OR_MOVE;
                    }
                }
            }
            return NONE;
		}
	}

	/**
	 * Reads each tickerView child. A currency is appended to the contract ID after "$", so "X"
	 * with currency "EUR" becomes "X$EUR", and the lookup resolves later. Entries without contract
	 * or maxLevel are skipped, a missing or negative expandedMaxLevel becomes
	 * DEFAULT_EXPANDED_MAX_LEVEL, and loaded groups are not auto-openable.
	 */
	public void loadSettings(UElement quoteSheetEl) {
        UNodeList nodes = quoteSheetEl.getChildUElements();
		for (int i=0; i<nodes.size(); i++) {
			UElement element = nodes.getElement(i);
			if ("tickerView".equals(element.getNodeName())) {
				UElement tickerEntryEl = element;

				String instrumentExchangeID = tickerEntryEl.getAttributeValue("contract");
				String currency = tickerEntryEl.getAttributeValue("currency");
				Integer maxLevel = tickerEntryEl.getIntegerAttribute("maxLevel");

				if (instrumentExchangeID != null && maxLevel != null) {
					int expandedMaxLevel = tickerEntryEl.getIntegerAttribute("expandedMaxLevel", -1);
					if (currency != null && currency.length() > 0) {
						instrumentExchangeID += "$" + currency;
					}
					addTicker(new TickerEntryLookup(instrumentExchangeID, null), maxLevel.intValue(), expandedMaxLevel < 0 ? DEFAULT_EXPANDED_MAX_LEVEL : expandedMaxLevel, false);
				}
			}
		}
	}

	/**
	 * Writes one tickerView per group through its level-0 row; the contract is the resolved
	 * InstrumentExchange ID, or the lookup's own ID while unresolved, so unresolved entries are
	 * kept across saving and loading.
	 */
	public void saveSettings(UElement quotesheetEl) {
		if (quotesheetEl != null) {
			for (TickerEntry tv : tickerEntries) {
				if (tv.l == 0) {
					UElement tickerEntryEl = quotesheetEl.createChildElement("tickerView");
					InstrumentExchangeLookup primaryLookup = tv.getTickerGroup().getLookup(null);
					InstrumentExchange instrumentExchange = primaryLookup.getInstrumentExchange();
					tickerEntryEl.setAttribute("contract", instrumentExchange == null ? primaryLookup.getID() : instrumentExchange.getID());
					if (tv.getTickerGroup().getCurrency() != null)
                        tickerEntryEl.setAttribute("currency", tv.getTickerGroup().getCurrency());
					tickerEntryEl.setAttribute("maxLevel", tv.getTickerGroup().getMaxLevel());
					tickerEntryEl.setAttribute("expandedMaxLevel", tv.getTickerGroup().getExpandedMaxLevel());
				}
			}
		}
	}

	/**
	 * Callback from a lookup this model listens to; subscriptions are checked after each change.
	 */
	public void lookupChanged(Lookup lookup) {
        handleLookupChange(lookup);
        checkSubscribe();
	}
    
    /**
     * Walks group by group; for each group holding the lookup it promotes extra lookups once the
     * primary settles and listens to the real ones, records the group start, auto-opens on a
     * picked exchange and repaints the group's rows. Additional replies then become new groups,
     * and listening stops once the lookup settles.
     */
    public void handleLookupChange(Lookup lookup) {
        int ts = tickerEntries.size();
        int lastFound = -1;
        for (int ix = 0; ix < ts; ix++) {
            TickerEntry tv = tickerEntries.get(ix);
            TickerGroup tg = tv.getTickerGroup();
            boolean hasLookup = tg.hasLookup(lookup);
            if (hasLookup) {
                if (tg.checkLookup(lookup)) {
                    for (Lookup extraLookup: tg.getExtraLookups()) {
                        if (!(extraLookup instanceof DummySwingInstrumentExchangeLookup)) {
                            extraLookup.addLookupChangeListener(this);
                        }
                    }
                }
                InstrumentExchangeLookup iel = (InstrumentExchangeLookup)lookup;
                InstrumentExchange ie = iel.getInstrumentExchange();
                if (ie != null) {
                    // Nothing is added when this row is already recorded for the instrument, so
                    // extra lookups of the same group add no second entry.
                    addTickerGroupStart(ie.getInstrument(), ix);
                    if (tg.isAutoOpenable() && environment.getQuoteSheetSettings().getAutoOpenDepthExchanges().filterExchange(ie.getExchange())) {
                        // 0 -> 9 levels
                        if (tg.getMaxLevel() != DEFAULT_EXPANDED_MAX_LEVEL) {
                            // Expanding inserts rows, so ts is refreshed; the skip below uses the
                            // new maxLevel and lands past the inserted rows.
                            setTickerEntryMaxLevel(getTickerEntryAtRow(ix), DEFAULT_EXPANDED_MAX_LEVEL);
                            ts = tickerEntries.size();
                        }
                    }
                }
                lastFound = ix + tg.getMaxLevel();
                fireTableRowsUpdated(ix, lastFound);
            }
            // skip the further levels of this group
            ix += tg.getMaxLevel();
        }
        
        if (lastFound != -1) {
            SwingInstrumentExchangeLookup sieLookup = (SwingInstrumentExchangeLookup)lookup;
            // Each further InstrumentExchange of the reply gets its own collapsed, auto-openable
            // group directly after the previous one: with lastFound at row 7, two replies are
            // added at rows 8 and 9.
            if (sieLookup instanceof TickerEntryLookup) {
                TickerEntryLookup teLookup = (TickerEntryLookup)sieLookup;
                List<InstrumentExchange> more = teLookup.removeAdditionalReplies();
                if (more != null) {
                    for (InstrumentExchange moreIE: more) {
                        TickerEntryLookup moreLookup = new TickerEntryLookup(moreIE, teLookup);
                        lastFound++;
                        addTicker(lastFound, moreLookup, 0, DEFAULT_EXPANDED_MAX_LEVEL, true);
                    }
                }
            }
        }

        // Listening stops once the lookup has settled, whether it succeeded or failed.
        if (lookup.getState() != Lookup.State.LOOKING) {
            lookup.removeLookupChangeListener(this);
        }
    }

    /**
     * Returns null, asserting when assertions are enabled; values are read through the
     * five-argument getValueAt.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        assert false : "This dummy method should never be called";
        return null;
    }

    @Override
    public AgingValue getAgingValueAt(int row, int col) {
        assert false : "This dummy method should never be called";
        return null;
    }

    /**
     * Contract rows flash, and depth rows only when the settings enable L2 flashing; the input row
     * never flashes.
     */
    @Override
    public boolean isFlashRow(int rowModelIndex) {
        if (rowModelIndex >= tickerEntries.size())
            return false;
        if (environment.getQuoteSheetSettings().isFlashL2())
            return true;
        return getTickerEntryAtRow(rowModelIndex).l == 0;
    }

    /**
     * Supplies the tick whose aging drives flashing for the five price columns; other columns and
     * non-flashing rows give null.
     */
    public AgingValue getAgingValueAt(int row, int column, OrderFilterer filter, Account account) {
        if (!isFlashRow(row))
            return null;
        ExtraColumn extra = getExtra(column);
        if (extra != null)
            column = extra.baseColumn;
        Exchange exchange = extra == null ? null : extra.exchange;
        TickerEntry tickerEntry = tickerEntries.get(row);
        switch (column) {
            case IX_LAST + IXO_PRICE:
                return tickerEntry.getLastTick(environment, exchange);
            case IX_LAST_TRADE + IXO_PRICE:
                return tickerEntry.getLastTradeTick(environment, exchange);
            case IX_IND + IXO_PRICE:
                return tickerEntry.getIndTick(environment, exchange);
            case IX_BID + IXO_PRICE:
                return tickerEntry.getBidTick(environment, exchange, filter, account);
            case IX_ASK + IXO_PRICE:
                return tickerEntry.getAskTick(environment, exchange, filter, account);
            default:
                return null;
        }
    }

    @Override
    public int getAgingUpwardStyle(int row, int col) {
        return getStyleDescriptor().getSpecialCellStyleIndex(STYLE_FLASH_UPCHANGE);
    }

    @Override
    public int getAgingDownwardStyle(int row, int col) {
        return getStyleDescriptor().getSpecialCellStyleIndex(STYLE_FLASH_DOWNCHANGE);
    }
	
	/**
	 * Any quote sheet setting change repaints all rows, the input row included.
	 */
	private QuoteSheetSettings.ChangeListener quoteSheetSettingsListener = new QuoteSheetSettings.ChangeListener() {
		public void quoteSheetSettingsChanged() {
			fireTableRowsUpdated(0, getRowCount() - 1);
		}
	};

    private CDPriceVisualizationSettings.ChangeListener cdPriceVisualizationSettingsListener = new CDPriceVisualizationSettings.ChangeListener() {
        @Override
        public void settingsChanged() {
            fireTableRowsUpdated(0, getRowCount() - 1);
        }
    };

    /**
     * A note change repaints the whole note column, whichever instrument changed.
     */
    private InstrumentNotes.ChangeListener instrumentNotesListener = new InstrumentNotes.ChangeListener() {
        public void instrumentNoteChanged(Instrument instrument) {
            fireTableColumnUpdated(IX_NOTE);
        }
    };
	
	/**
	 * Any event tree change can add, remove or edit a last-price event, so both event columns are
	 * repainted.
	 */
	private TreeModelListener eventTreeModelListener = new TreeModelListener() {
		private void updateTable() {
			fireTableColumnUpdated(IX_LAST_PRICE_EVENT1);
			fireTableColumnUpdated(IX_LAST_PRICE_EVENT2);
		}
		@Override
		public void treeStructureChanged(TreeModelEvent e) {
			updateTable();
		}
		@Override
		public void treeNodesRemoved(TreeModelEvent e) {
			updateTable();
		}
		@Override
		public void treeNodesInserted(TreeModelEvent e) {
			updateTable();
		}
		@Override
		public void treeNodesChanged(TreeModelEvent e) {
			updateTable();
		}
	};

	/**
	 * Hops to the Swing thread and repaints all rows once if any ISIN in the news maps to an
	 * instrument with a group start in this sheet; unknown instruments are ignored.
	 */
	private NewsListener newsListener = new NewsListener() {
		public void newsArrived(Integer requestID, final News n) {
			if (n == null || n.getISINs() == null) return;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String[] newsISINs = n.getISINs();
					if (newsISINs == null)
                        return;
					for (String instrumentID: newsISINs) {
						Instrument instrument = Instrument.findInstrument(instrumentID);
						if (instrument != null) {
							if (tickerGroupStartsByInstrument.containsKey(instrument)) {
								fireTableRowsUpdated(0, tickerEntries.size());
								break;
							}
						}
					}
				}
			});
		}
	};

    /**
     * Orders models by name in natural order with null names last; identical references, both null
     * included, compare equal.
     */
    @Override
    public int compareTo(QuoteSheetModel o) {
        if (o == null) return 1;
        if (name == o.name) return 0;
        if (name == null) return 1;
        if (o.name == null) return -1;
        return NaturalOrderComparator.compareStringsCaseLast(name, o.name);
    }
}
