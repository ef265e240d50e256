/*
 * Backs a Swing trades table by turning each order execution whose changed time falls inside a
 * history range into a Trade row, and by grouping such rows into CombinedTrade parent rows whose
 * columns are aggregated from their members. Order data arrives through the
 * BookRequestManager.Listener callbacks, and combination changes arrive through a
 * CombinedTradesManager listener. Both producers only record deltas in the shared Updates object
 * while holding its lock, then start the refresh thread manager, which hands each collected batch
 * to handleThreadOutput. There the row list is either rebuilt from the whole request (when the
 * book finishes) or patched incrementally, and matching table events are fired. A range and a
 * filter must both be set before any request is made, and dispose cancels the request and
 * unregisters the listener.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.BookRequestManager.OrderEvent;
import de.lorvivia.xtpclient.BookRequestManager.PartialGroupMatchMode;
import de.lorvivia.xtpclient.BookRequestManager.Request;
import de.lorvivia.xtpclient.BookRequestManager.WithExecutionRequest;
import de.lorvivia.xtpclient.CombinedTradesManager.GhostTrade;
import de.lorvivia.xtpclient.OrderBookModel.OrderLookupManager;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.orders.OrderManager;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.swing.JViewport;

public final class TradesModel extends XTPTableModel.RowObjectTableModel<TradesModel.ITrade> implements BookRequestManager.Listener, GroupingTableModel {

	/**
	 * Row abstraction shared by single trades and combinations, so getValueAt and the grouping
	 * methods can read any row the same way; a CombinedTrade returns null from most getters while
	 * it is incomplete.
	 */
	public interface ITrade {
		public Order[] getOrders();

		public String getOrderID();

		public String getOrderExternID();

		public String getSymbol();

		public String getMSPID();

		public String getWKN();

		public String getInstrumentID();

		public String getExchangeSymbol();

		public Date getTime();

		public Long getSize();

		public Double getPrice();

		public Double getVolume();

		public Double getFees();

		public String getAccount();

		public String getAccountGroup();

		public String getUser();

		public String getType();

		public String getCurrency();

		public Double getCurrencySpot();

		public String getComment();

		/**
		 * Name and RIC are resolved through the lookup manager for each order, which is why they
		 * take it as an argument.
		 */
		public String getInstrumentName(OrderLookupManager olm);

		public String getRIC(OrderLookupManager olm);

		public boolean isComplete();

		public boolean isExpandable();

		public boolean isChild();

		public int getGroupMemberIndex();

		public int getGroupSubMemberCount();
	}

	/**
	 * Group of Trade rows shown as one parent row. Members must match the first member in
	 * instrument ID, type, currency and account, as checked by isCombinableWith. addTrade and
	 * releaseTrade mark the summaries dirty, and refreshSummaries recomputes them lazily on the
	 * next getter call. Completeness compares the members present in this model with the count set
	 * from the combined trades manager.
	 */
	public static class CombinedTrade implements ITrade,Cloneable {
		/**
		 * Sorted set for the joined summary columns: it uses the natural order comparator, drops
		 * null values so a member without a value adds nothing, and renders through
		 * Util.collectionToSV with CSV_SEPARATOR.
		 */
		private class NaturalNotNullTreeSet extends TreeSet<String> {
			private static final String CSV_SEPARATOR = ", ";
			public NaturalNotNullTreeSet() {
				super(NATURAL_ORDER_COMPARATOR);
			}

			@Override
			public boolean add(String e) {
				// A null value is reported as not added and leaves no entry.
				if (e == null)
					return false;
				return super.add(e);
			}

			@Override
			public String toString() {
				return Util.collectionToSV(this, null, CSV_SEPARATOR);
			}
		}

		/**
		 * Fields marked "all have to be the same" are taken from the first member in
		 * refreshSummaries, fields marked SET are joined distinct values, and the rest are
		 * aggregates as labelled.
		 */
		private String instrumentID; // all have to be the same
		private String type; // all have to be the same
		private String currency; // all have to be the same
		private String account; // all have to be the same
		private String accountGroup; // all have to be the same
		private String mspid; // SET

		private String wkn; // SET

		private String symbol; // SET

		private String exchangeSymbol; // SET

		private String user; // SET

		private Date time; // max

		private Long size; // sum

		private Double volume; // sum

		private Double fees; // sum

		private Double currencySpot; // mean

		private Double price; // mean

		/**
		 * Starts false; every successful addTrade or releaseTrade sets it, so the first getter
		 * after a change recomputes everything.
		 */
		private boolean summariesDirty = false;

		/**
		 * The model reads this list directly. Change it only through addTrade and releaseTrade so
		 * parent links and the dirty flag stay in step; equals and hashCode depend on its contents
		 * and order.
		 */
		public List<Trade> trades;
		/**
		 * Toggled by toggleExpandState; while true, the members also appear as separate rows
		 * directly below this one in the model's list.
		 */
		private boolean isExpanded = false;

		/**
		 * Number of trades the combined trades manager counts for this combination; it stays 0
		 * until setCompleteCombinationTradeCount is called, so a freshly built combination with
		 * members counts as incomplete.
		 */
		private int completeCombinationTradeCount = 0;

		public CombinedTrade() {
			trades = new ArrayList<Trade>();
		}

		public CombinedTrade(Trade t) {
			this();
			addTrade(t);
		}

		/**
		 * Links the trade to this parent and marks the summaries dirty. The assertions require a
		 * trade without a parent that is not yet a member and is combinable with the first member,
		 * which is why callers building new combinations pass clones.
		 */
		public void addTrade(Trade t) {
			assert t.getParent() == null;
			assert !trades.contains(t);
			assert isCombinableWith(t);
			if (trades.add(t)) {
				t.setParent(this);
				summariesDirty = true;
			}
		}

		/**
		 * Only an actual member is unlinked; releasing a non-member changes nothing, not even the
		 * dirty flag.
		 */
		public void releaseTrade(Trade t) {
			if (trades.remove(t)) {
				t.setParent(null);
				summariesDirty = true;
			}
		}

		/**
		 * An empty combination accepts any trade; otherwise instrument ID, type, currency and
		 * account must equal the first member's. Example: a trade of type "B" cannot join a
		 * combination whose first member is "S".
		 */
		public boolean isCombinableWith(Trade t) {
			if (trades.size() == 0)
				return true;

			Trade firstTrade = getFirstTrade();

			if (!firstTrade.getInstrumentID().equals(t.getInstrumentID()))
				return false;
			if (!firstTrade.getType().equals(t.getType()))
				return false;
			if (!firstTrade.getCurrency().equals(t.getCurrency()))
				return false;
			if (!firstTrade.getAccount().equals(t.getAccount()))
				return false;

			return true;
		}

		private Trade getFirstTrade() {
			if (trades.size() == 0)
				return null;

			return trades.get(0);
		}

		/**
		 * One entry per member in member order; an order with two member executions appears twice.
		 */
		@Override
		public Order[] getOrders() {
			Order[] o = new Order[trades.size()];
			for (int i=0;i<trades.size();i++)
				o[i] = trades.get(i).o;
			return o;
		}

		/**
		 * Members are cloned because addTrade asserts that the trade has no parent. The copy gets
		 * fresh Trade objects linked to it while the originals keep their parent link, and neither
		 * the complete count nor the expand state is carried over.
		 */
		@Override
		protected CombinedTrade clone() {
			CombinedTrade cloneCT = new CombinedTrade();
			for (Trade t : trades)
				cloneCT.addTrade(t.clone());

			return cloneCT;
		}

		/**
		 * Hash and equality follow the member list only, so expand state and completeness are
		 * ignored.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((trades == null) ? 0 : trades.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CombinedTrade other = (CombinedTrade) obj;
			if (trades == null) {
				if (other.trades != null)
					return false;
			} else if (!trades.equals(other.trades))
				return false;
			return true;
		}

		/**
		 * Example: 3 members present out of a combination of 5 gives "3 / 5 (2 filtered)"; a
		 * complete one with 1 member gives "1 Trade" and with 4 gives "4 Trades".
		 */
		@Override
		public String getOrderID() {
			if (!isComplete())
				return trades.size() + " / " + completeCombinationTradeCount +
						" (" + (completeCombinationTradeCount - trades.size()) + " filtered)";
			return trades.size() + (trades.size() == 1 ? " Trade" : " Trades");
		}

		@Override
		public String getOrderExternID() {
			return null;
		}

		/**
		 * Recomputes all summaries in one pass over the members and does nothing when they are
		 * clean. Size is the signed sum, while price and spot are size-weighted means. Members
		 * added through addTrade share a type, so all sizes have the same sign. Example: buys of
		 * 100 at 10 and 300 at 12 give priceSum 1000 + 3600 = 4600 and sizeSum 400, so price 11.5;
		 * the same sells give -4600 / -400, also 11.5.
		 */
		private void refreshSummaries() {
			if (!summariesDirty)
				return;
			summariesDirty = false;

			// Clearing first means values not set below stay null; for example, price and spot
			// remain null when no member is left.
			instrumentID = null;
			type = null;
			currency = null;
			mspid = null;
			wkn = null;
			symbol = null;
			exchangeSymbol = null;
			user = null;
			time = null;
			size = null;
			volume = null;
			fees = null;
			currencySpot = null;
			price = null;

			final Set<String> symbols = new NaturalNotNullTreeSet();
			final Set<String> mspids = new NaturalNotNullTreeSet();
			final Set<String> wkns = new NaturalNotNullTreeSet();
			final Set<String> exchanges = new NaturalNotNullTreeSet();
			final Set<String> users = new NaturalNotNullTreeSet();

			Date latestTradeDateTime = null;
			long sizeSum = 0;
			double volumeSum = 0;
			double priceSum = 0;
			double feeSum = 0;
			double currencySpotSum = 0;

			boolean first = true;

			for (Trade t : trades) {
				symbols.add(t.getSymbol());
				mspids.add(t.getMSPID());
				wkns.add(t.getWKN());
				exchanges.add(t.getExchangeSymbol());
				// The user entry gets an " E" suffix when the order has an extern ID, matching
				// Trade.getUser.
				users.add(t.o.getUser() + (t.o.getExternID() != null ? " E" : ""));

				// The latest execution time wins, and the first member seeds it.
				final Date d = t.getTime();
				if (latestTradeDateTime == null || d.after(latestTradeDateTime))
					latestTradeDateTime = d;

				// Signed size from Trade.getSize, negative for sells, narrowed to int before it is
				// summed.
				final int size = t.getSize().intValue();
				sizeSum += size;
				currencySpotSum += size * t.getCurrencySpot();
				volumeSum += t.getVolume();
				priceSum += t.getPrice() * size;
				// Trade.getFees returns null for zero or negative fees, so those add nothing.
				final Double currentFee = t.getFees();
				if (currentFee != null)
					feeSum += currentFee;

				// The shared fields come from the first member only.
				if (first) {
					this.type = t.getType();
					this.currency = t.getCurrency();
					this.instrumentID = t.getInstrumentID();
					this.account = t.getAccount();
					this.accountGroup = t.o.getAccount().getParentID();
					first = false;
				}
			}

			this.symbol = symbols.toString();
			this.mspid = mspids.toString();
			this.wkn = wkns.toString();
			this.exchangeSymbol = exchanges.toString();
			this.time = latestTradeDateTime;
			this.user = users.toString();
			this.size = sizeSum;

			// A zero total size, as with no members, leaves price and spot null instead of
			// dividing by zero.
			if (sizeSum != 0) {
				this.price = priceSum / sizeSum;
				this.currencySpot = currencySpotSum / sizeSum;
			}
			this.volume = volumeSum;
			// Fees stay null unless the total is positive, matching how a single Trade reports
			// fees.
			if (feeSum > 0)
				this.fees = feeSum;
		}

		/**
		 * Every summary getter returns null while the combination is incomplete, so a partly
		 * visible combination shows no aggregated values; otherwise it recomputes on demand before
		 * returning.
		 */
		@Override
		public String getSymbol() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return symbol;
		}

		@Override
		public String getMSPID() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return mspid;
		}

		@Override
		public String getWKN() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return wkn;
		}

		@Override
		public String getInstrumentID() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return instrumentID;
		}

		@Override
		public String getExchangeSymbol() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return exchangeSymbol;
		}

		@Override
		public Date getTime() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return time;
		}

		@Override
		public Long getSize() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return size;
		}

		@Override
		public Double getPrice() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return price;
		}

		@Override
		public Double getVolume() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return volume;
		}

		@Override
		public Double getFees() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return fees;
		}

		@Override
		public String getAccount() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return account;
		}

		@Override
		public String getAccountGroup() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return accountGroup;
		}

		@Override
		public String getUser() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return user;
		}

		@Override
		public String getType() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return type;
		}

		@Override
		public String getCurrency() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return currency;
		}

		@Override
		public Double getCurrencySpot() {
			if (!isComplete())
				return null;
			refreshSummaries();
			return currencySpot;
		}

		@Override
		public String getComment() {
			return null;
		}

		@Override
		public boolean isExpandable() {
			return true;
		}

		@Override
		public boolean isChild() {
			return false;
		}

		/**
		 * Children count only while expanded, which tells the grouping table how many rows follow
		 * this parent.
		 */
		@Override
		public int getGroupSubMemberCount() {
			return isExpanded ? trades.size() : 0;
		}

		/**
		 * Zero-based member position while expanded, -1 for a non-member, and 0 for any trade
		 * while collapsed.
		 */
		public int getChildIndex(Trade child) {
			return isExpanded ? trades.indexOf(child) : 0;
		}

		@Override
		public int getGroupMemberIndex() {
			return 0;
		}

		/**
		 * An empty combination cannot be expanded; toggleGroupExpanded inserts or removes the
		 * child rows after this flip.
		 */
		public void toggleExpandState() {
			if (trades.size() <= 0)
				return;

			isExpanded = !isExpanded;
		}

		/**
		 * The name comes from the first member alone, since every member added through addTrade
		 * shares its instrument ID.
		 */
		@Override
		public String getInstrumentName(OrderLookupManager olm) {
			if (!isComplete())
				return null;

			final Trade t = getFirstTrade();
			if (t == null)
				return null;

			final Instrument instrument = olm.findInstrumentForOrder(t.o);
			if (instrument == null)
				return null;
			return instrument.getName();
		}

		/**
		 * Unlike the name, RICs are collected from every member's instrument exchange, so members
		 * on different exchanges yield a joined list of distinct RICs.
		 */
		@Override
		public String getRIC(OrderLookupManager olm) {
			if (!isComplete())
				return null;

			final Set<String> rics = new NaturalNotNullTreeSet();

			for (Trade t : trades) {
				InstrumentExchange ie = olm.findInstrumentExchangeForOrder(t.o);
				if (ie != null) {
					String ric = ie.getRIC();
					if (ric != null)
						rics.add(ric);
				}
			}

			return rics.toString();
		}

		public void setCompleteCombinationTradeCount(int completeCombinationTradeCount) {
			this.completeCombinationTradeCount = completeCombinationTradeCount;
		}

		/**
		 * Example: a count of 5 with only 3 members present gives false, and so does a non-empty
		 * combination whose count was never set.
		 */
		@Override
		public boolean isComplete() {
			return completeCombinationTradeCount == trades.size();
		}

	}

	/**
	 * One execution of one order, shown as a row. Values are read live from the order and
	 * execution each time, and the parent link is set only by CombinedTrade.addTrade and
	 * releaseTrade.
	 */
	public static final class Trade implements ITrade, Cloneable  {
		public final Order		o;
		public final OrderExec	e;

		private CombinedTrade parentTrade;

		public Trade(Order o, OrderExec e) {
			this.o = o;
			this.e = e;
		}

		/**
		 * Matches the manager's key: the same execution database ID and an order ID equal to this
		 * order's ID. A null ghost trade never matches.
		 */
		public boolean equalToGhostTrade(GhostTrade gt) {
			if (gt == null)
				return false;

			if (gt.execID != this.e.dbid)
				return false;

			if (!gt.orderID.equals(this.o.getID()))
				return false;

			return true;
		}

		public void setParent(CombinedTrade ct) {
			parentTrade = ct;
		}

		/**
		 * The copy shares the order and execution but has no parent, so it can join a new
		 * combination without disturbing the original.
		 */
		@Override
		protected Trade clone() {
			return new Trade(o, e);
		}

		/**
		 * Consistent with equals, which needs the same order instance and an equal execution.
		 */
		@Override
		public int hashCode() {
			return o.hashCode() ^ e.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final Trade other = (Trade)obj;
			// The order is compared by identity and the execution by equals, while the parent link
			// is ignored; a clone therefore equals its original, and handleThreadOutput relies on
			// this to drop already-shown executions from the candidates.
			return other.o == o && other.e.equals(e);
		}

		@Override
		public Order[] getOrders() {
			return new Order[] {o};
		}

		@Override
		public String getOrderID() {
			return String.valueOf(o.getID());
		}

		@Override
		public String getOrderExternID() {
			return  o.getExternID();
		}

		@Override
		public String getSymbol() {
			return o.getInstrumentSymbol();
		}

		@Override
		public String getMSPID() {
			return o.getMSPID();
		}

		@Override
		public String getWKN() {
			return o.getWKN();
		}

		@Override
		public String getInstrumentID() {
			return o.getInstrumentID();
		}

		@Override
		public String getExchangeSymbol() {
			return o.getExchange().getSymbol();
		}

		/**
		 * Returns a new Date on each call, whose toString uses the compact date format for
		 * display.
		 */
		@Override
		public Date getTime() {
			return new Date(e.getChangedTime()) {

				@Override
				public String toString() {
					return Util.formatDateCompact(this);
				}

			};
		}

		@Override
		public Long getSize() {
			// A buy is shown as "B" and gives a positive size. Every other type gives a negative
			// size.
			return o.getType() == Order.TYPE_BUY ? (long) e.getSize() : (long) -e.getSize();
		}

		@Override
		public Double getPrice() {
			return e.getPrice();
		}

		/**
		 * Unsigned regardless of side: execution size times price times the order's price factor.
		 * Example: 100 at 2.5 with factor 1 gives 250.0.
		 */
		@Override
		public Double getVolume() {
			return e.getSize() * e.getPrice() * o.getPriceFactor();
		}

		/**
		 * Zero or negative fees are reported as null, which leaves the cell empty.
		 */
		@Override
		public Double getFees() {
			double fees = e.getFees();
			if (fees > 0)
				return Double.valueOf(fees);
			else
				return null;
		}

		@Override
		public String getAccount() {
			return XTPUtilities.makeAccountDisplayText(o.getAccount());
		}

		@Override
		public String getAccountGroup() {
			return o.getAccount().getParentID();
		}

		@Override
		public String getUser() {
			if (o.getExternID() != null)
				return o.getUser() + " E";
			else
				return o.getUser();
		}

		/**
		 * Every non-buy order type is shown as "S", matching the negative size in getSize.
		 */
		@Override
		public String getType() {
			return o.getType() == Order.TYPE_BUY ? "B" : "S";
		}

		@Override
		public String getCurrency() {
			return OrderText.getCurrencyText(o, false);
		}

		@Override
		public Double getCurrencySpot() {
			return e.getCurrencySpot();
		}

		@Override
		public String getComment() {
			return o.getComment();
		}

		@Override
		public int getGroupSubMemberCount() {
			return 0;
		}

		@Override
		public boolean isExpandable() {
			return false;
		}

		@Override
		public boolean isChild() {
			return parentTrade != null;
		}

		public CombinedTrade getParent() {
			return parentTrade;
		}

		/**
		 * Stand-alone trades give 0, and children give their member position plus one, so members
		 * are numbered 1 to n under a parent numbered 0.
		 */
		@Override
		public int getGroupMemberIndex() {
			if (parentTrade != null)
				return parentTrade.getChildIndex(this) + 1;
			else
				return 0;
		}

		@Override
		public String getInstrumentName(OrderLookupManager olm) {
			Instrument instrument = olm.findInstrumentForOrder(o);
			if (instrument == null)
				return null;
			else
				return instrument.getName();
		}

		@Override
		public String getRIC(OrderLookupManager olm) {
			InstrumentExchange ie = olm.findInstrumentExchangeForOrder(o);
			if (ie == null)
				return null;
			else
				return ie.getRIC();
		}

		/**
		 * A stand-alone trade is always complete; a member takes its parent's state, so all
		 * children of an incomplete combination are styled as incomplete.
		 */
		@Override
		public boolean isComplete() {
			if (parentTrade != null)
				return parentTrade.isComplete();
			return true;
		}
	}

	/**
	 * Style ID under which the theme colours of the special cell styles are looked up.
	 */
	public static final String TRADES_STYLE_ID = "trades";

	/**
	 * Shared by the order ID column and the summary sets in CombinedTrade.
	 */
	private static final Comparator<String> NATURAL_ORDER_COMPARATOR = new NaturalOrderComparator<String>();

	/**
	 * Position in this array is the column index. It must match the IX_ constants that getValueAt
	 * switches on, and the column cell style descriptors are built from it in the same order.
	 */
	public static final ColumnDef<?>[] COLUMN_DEFS =
		new ColumnDef<?>[] {
			new ColumnDef<String>("orderid", "TradesModel.orderIDColumnName", "TradesModel.orderIDColumnDescription", String.class, NATURAL_ORDER_COMPARATOR, EnumSet.of(ColumnDef.Flag.LONG)),
			new ColumnDef<String>("orderExternID", "TradesModel.orderExtIDColumnName", "TradesModel.orderExtIDColumnDescription", String.class),
			new ColumnDef<String>("instrument", "TradesModel.symbolColumnName", "TradesModel.symbolColumnDescription", String.class),
			new ColumnDef<String>("mspid", "TradesModel.mspidColumnName", "TradesModel.mspidColumnDescription", String.class),
			new ColumnDef<String>("wkn", "TradesModel.wknColumnName", "TradesModel.wknColumnDescription", String.class),
			new ColumnDef<String>("instrumentID", "TradesModel.isinColumnName", "TradesModel.isinColumnDescription", String.class),
			new ColumnDef<String>("instrumentName", "TradesModel.instrumentNameColumnName", "TradesModel.instrumentNameColumnDescription", String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR),
			new ColumnDef<String>("ric", "TradesModel.ricColumnName", "TradesModel.ricColumnDescription", String.class),
			new ColumnDef<String>("exchange", "TradesModel.exchangeColumnName", "TradesModel.exchangeColumnDescription", String.class),
			new ColumnDef<String>("time", "TradesModel.timeColumnName", "TradesModel.timeColumnDescription", String.class, null, ColumnDef.FLAGS_COMPACTDATE),
			new ColumnDef<String>("size", "TradesModel.sizeColumnName", "TradesModel.sizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
			new ColumnDef<String>("price", "TradesModel.priceColumnName", "TradesModel.priceColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
			new ColumnDef<String>("volume", "TradesModel.volumeColumnName", "TradesModel.volumeColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
			new ColumnDef<String>("fees", "TradesModel.feesColumnName", "TradesModel.feesColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
			new ColumnDef<String>("account", "TradesModel.accountColumnName", "TradesModel.accountColumnDescription", String.class, null),
			new ColumnDef<String>("accountGroup", "TradesModel.accountGroupColumnName", "TradesModel.accountGroupColumnDescription", String.class),
			new ColumnDef<String>("user", "TradesModel.userColumnName", "TradesModel.userColumnDescription", String.class),
			new ColumnDef<String>("type", "TradesModel.typeColumnName", "TradesModel.typeColumnDescription", String.class),
			new ColumnDef<String>("currency", "TradesModel.currencyColumnName", "TradesModel.currencyColumnDescription", String.class),
			new ColumnDef<String>("currencySpot", "TradesModel.currencySpotColumnName", "TradesModel.currencySpotColumnDescription", String.class, null, ColumnDef.FLAGS_PRICE),
			new ColumnDef<String>("orderComment", "TradesModel.orderCommentColumnName", "TradesModel.orderCommentColumnDescription", String.class)
		};

	/**
	 * Style for trades tables. The four combination styles are included only when combined trades
	 * are enabled, and their order defines the STYLE_COMBINED_TRADE_ indices.
	 */
	public static class TradesStyleDescriptor extends StyleDescriptor {

		private final static ColumnDef.ColumnCellStyleDescriptor[] COLUMN_STYLE_DESCRIPTORS =
				ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);

		/**
		 * Each entry supplies a default theme colour under this style's ID and its own ID. Parents
		 * are bold with white text on green when complete and on red when incomplete, while
		 * children get lighter backgrounds of the same colours.
		 */
		private static final CellStyleDescriptor[] SPECIAL_STYLE_DESCRIPTORS = {
			/*
			 * Used if trade combination parent is complete.
			 */
			new CellStyleDescriptor.BoldCellStyleDescriptor("ctParent", "TradesModel.combinedTradeParentCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_BACKGROUND | CellStyleDescriptor.SETTABLE_FONT) {
				@Override
				public Color getThemeBackground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), new Color(50, 150, 0));
				}

				@Override
				public Color getThemeForeground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), Color.WHITE);
				}
			},
			/*
			 * Used if trade combination parent is incomplete.
			 */
			new CellStyleDescriptor.BoldCellStyleDescriptor("ctParentIncomplete", "TradesModel.incompleteCombinedTradeParentCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_BACKGROUND | CellStyleDescriptor.SETTABLE_FONT) {
				@Override
				public Color getThemeBackground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), new Color(204, 0, 0));
				}

				@Override
				public Color getThemeForeground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(), getID(), Color.WHITE);
				}
			},
			/*
			 * Used if trade combination child is complete.
			 */
			new CellStyleDescriptor("ctChild", "TradesModel.combinedTradeChildCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_BACKGROUND | CellStyleDescriptor.SETTABLE_FONT) {
				@Override
				public Color getThemeBackground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), new Color(205, 225, 200));
				}
			},
			/*
			 * Used if trade combination child is incomplete.
			 */
			new CellStyleDescriptor("ctChildIncomplete", "TradesModel.incompleteCombinedTradeChildCellStyleName", CellStyleDescriptor.SETTABLE_FOREGROUND | CellStyleDescriptor.SETTABLE_BACKGROUND | CellStyleDescriptor.SETTABLE_FONT) {
				@Override
				public Color getThemeBackground(Style style, int cellStyleIndex) {
					return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(), getID(), new Color(255, 204, 204));
				}
			}
		};

		public TradesStyleDescriptor() {
			super(	TRADES_STYLE_ID,
					StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					XTPMain.isCombinedTradesEnabled() ? SPECIAL_STYLE_DESCRIPTORS : null,
					COLUMN_STYLE_DESCRIPTORS,
					COLUMN_DEFS);
		}
	}

	/**
	 * Built once at class initialisation, so the combined-trades flag is read then;
	 * getSpecialCellStyle checks the same flag on every call.
	 */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new TradesStyleDescriptor();

	/**
	 * Column indices, which must match the positions in COLUMN_DEFS.
	 */
	public static final int IX_ORDERID = 0;
	public static final int IX_EXTERNORDERID = 1;
	public static final int IX_SYMBOL = 2;
	public static final int IX_MSPID = 3;
	public static final int IX_WKN = 4;
	public static final int IX_INSTRUMENTID = 5;
	public static final int IX_INSTRUMENTNAME = 6;
	public static final int IX_RIC = 7;
	public static final int IX_EXCHANGE = 8;
	public static final int IX_TIME = 9;

	public static final int IX_SIZE = 10;
	public static final int IX_PRICE = 11;
	public static final int IX_VOLUME = 12;
	public static final int IX_FEES = 13;
	public static final int IX_ACCOUNT = 14;
	public static final int IX_ACCOUNT_GROUP = 15;
	public static final int IX_USER = 16;
	public static final int IX_TYPE = 17;
	public static final int IX_CURRENCY = 18;
	public static final int IX_CURRENCY_SPOT = 19;
	public static final int IX_ORDER_COMMENT = 20;

	/**
	 * Positions in SPECIAL_STYLE_DESCRIPTORS, turned into model style indices through
	 * getSpecialCellStyleIndex.
	 */
	private static int 	STYLE_COMBINED_TRADE_PARENT = 0 ,
						STYLE_COMBINED_TRADE_PARENT_INCOMPLETE = 1 ,
						STYLE_COMBINED_TRADE_CHILD = 2 ,
						STYLE_COMBINED_TRADE_CHILD_INCOMPLETE = 3;

	private final XTPEnvironment		environment;

	private final OrderManager			orderManager;

	private static final Logger logger = Logger.getLogger(TradesModel.class.getName());

	/**
	 * Pending changes collected from listener callbacks between refresh runs. The model's instance
	 * is filled and taken only while holding its own lock. Book deltas are kept per request,
	 * lookup changes as a set, and combination changes are merged.
	 */
	private static class Updates {
		private Map<Request, RequestUpdates<Order>> requestUpdates;
		private Set<Lookup> lookupChanges;
		private Map<GhostTrade, Long> newCombinations;
		private Set<GhostTrade> releasedTrades;

		/**
		 * The map is created on first use; it is an identity map, so requests are told apart by
		 * instance rather than by equals.
		 */
		private RequestUpdates<Order> getOrderUpdates(Request request) {
			if (requestUpdates == null)
				requestUpdates = new IdentityHashMap<Request, RequestUpdates<Order>>();
			RequestUpdates<Order> orderUpdates = requestUpdates.get(request);
			if (orderUpdates == null) {
				orderUpdates = new RequestUpdates<Order>();
				requestUpdates.put(request, orderUpdates);
			}
			return orderUpdates;
		}

		/**
		 * A null argument is ignored; putAll lets a later combination ID for the same ghost trade
		 * replace an earlier one within a batch.
		 */
		public void addNewCombinations(Map<GhostTrade, Long> newCombinations) {
			if (newCombinations == null)
				return;

			if (this.newCombinations == null)
				this.newCombinations = new HashMap<GhostTrade, Long>();
			this.newCombinations.putAll(newCombinations);
		}

		public void addReleasedTrades(Set<GhostTrade> trades) {
			if (trades == null)
				return;

			if (releasedTrades == null)
				releasedTrades = new HashSet<GhostTrade>();
			releasedTrades.addAll(trades);
		}

		public void addLookupChanged(Lookup lookup) {
			if (lookupChanges == null)
				lookupChanges = new HashSet<Lookup>();
			lookupChanges.add(lookup);
		}

		public void addOrderAdded(Request request, Order order) {
			getOrderUpdates(request).addElementAdded(order);
		}

		public void addOrderRemoved(Request request, Order order) {
			getOrderUpdates(request).addElementRemoved(order);
		}

		public void addOrderUpdated(Request request, Order order) {
			getOrderUpdates(request).addElementUpdated(order);
		}

		public void addAllUpdated(Request request, Integer errorID, boolean canceled) {
			getOrderUpdates(request).addAllUpdated(errorID, canceled);
		}

		public void addReset(Request request) {
			getOrderUpdates(request).addReset();
		}

		/**
		 * Moves all collected changes into a new object and clears this one, so producers can keep
		 * adding while the batch is being handled.
		 */
		public Updates take() {
			Updates take = new Updates();
			take.requestUpdates = this.requestUpdates;
			take.lookupChanges = this.lookupChanges;
			take.newCombinations = this.newCombinations;
			take.releasedTrades = this.releasedTrades;
			reset();
			return take;
		}

		public void reset() {
			this.requestUpdates = null;
			this.lookupChanges = null;
			this.newCombinations = null;
			this.releasedTrades = null;
		}
	}

	/**
	 * performThreadTask returns its input unchanged, so all row work happens in
	 * handleThreadOutput.
	 */
	private class TradesRefreshThreadManager extends RefreshThreadManager<Updates,Updates> {
		public TradesRefreshThreadManager() {
			super("Trades Refresh Thread", 500, 1000);
		}

		/**
		 * Taking the batch under the lock means each concurrent listener call lands either in this
		 * batch or the next one.
		 */
		@Override
		public Updates getThreadInput() {
			synchronized(threadInput) {
				return threadInput.take();
			}
		}

		/**
		 * Creates one Trade per execution whose changed time is inside the current range; null
		 * input adds nothing, and duplicates collapse in the set through Trade.equals.
		 */
		private void createPotentialNewTrades(Set<Order> orderUpdateElements, Set<Trade> potentialNewTrades) {
			final HistoryMarker startMarker = range.getStart(null);
			final HistoryMarker endMarker = range.getEnd(null);

			if (orderUpdateElements != null) {
				for(Order o : orderUpdateElements) {
					for (OrderExec exec : o.getExecs()) {
						if (HistoryRange.isInRange(startMarker, endMarker, exec.getChangedTime()))
							potentialNewTrades.add(new Trade(o, exec));
					}
				}
			}
		}

		/**
		 * A trade whose order is in the removed set is dropped from the rows with a delete event
		 * and unlinked from its parent. Otherwise it is taken out of the candidates, so an order
		 * change re-adds only the executions not already shown.
		 */
		private void checkTradesRemoved(Trade t, Set<Order> orderUpdateElements, Set<Trade> potentialNewTrades) {
			/*
			 * Remove the trade if its order was removed.
			 */
			if (orderUpdateElements != null && orderUpdateElements.contains(t.o)) {
				// Members of a collapsed combination are not rows, so the index can be -1; the
				// parent is still unlinked.
				final int i = trades.indexOf(t);
				if (i >= 0) {
					trades.remove(i);
					fireTableRowsDeleted(i, i);
				}
				if (t.getParent() != null)
					t.getParent().releaseTrade(t);
			}
			/*
			 * Don't add trades again which are already in the list.
			 */
			else if (potentialNewTrades != null) {
				potentialNewTrades.remove(t);
			}
		}

		/**
		 * Applies one batch in order: book changes for the current request, then released trades,
		 * then new combinations, then lookup changes. Updates for any other request, such as one
		 * replaced in updateRequest, are ignored because only the entry for bookRequest is read.
		 */
		@Override
		public void handleThreadOutput(Updates threadOutput) {
			RequestUpdates<Order> orderUpdates = threadOutput.requestUpdates == null ? null : threadOutput.requestUpdates.get(bookRequest);

			if (orderUpdates != null) {
				// The book has finished: leave the loading state, rebuild the full list, report
				// any error or cancellation, and close the data-state change opened when the
				// request started.
				if (orderUpdates.completeUpdate != null) {
					waitingForBook = false;
					remakeList();
					fireDatastateError(BookRequestManager.getError(orderUpdates.completeUpdate.errorID, orderUpdates.completeUpdate.canceled));
					fireDatastateEndChange();
				} else {
					// A reset opens a new data-state change; if one is already open it is ended
					// first so begin and end calls stay paired.
					if (orderUpdates.reset) {
						if (waitingForBook)
							fireDatastateEndChange();
						else
							waitingForBook = true;
						fireDatastateBeginChange();
						remakeList();
					}

					// While the book is still loading, deltas are not applied; the rebuild on
					// completion picks them up.
					if (!waitingForBook) {

						assert EventQueue.isDispatchThread();

						// Create new trades from those updates which haven't
						// been handled directly
						final int preFilterSize = trades.size();
						final boolean needToScrollDown = shouldKeepLastRowVisible();

						Set<Trade> potentialNewTrades = null;
						// The set is sized for the changed orders and left null when there are
						// none, which checkTradesRemoved treats as nothing to prune.
						final int orderCount =
								(orderUpdates.elementsAdded == null ? 0 : orderUpdates.elementsAdded.size()) +
								(orderUpdates.elementsUpdated == null ? 0 : orderUpdates.elementsUpdated.size());
						if (orderCount != 0) {
							potentialNewTrades = new HashSet<Trade>(orderCount);

							createPotentialNewTrades(orderUpdates.elementsAdded, potentialNewTrades);
							createPotentialNewTrades(orderUpdates.elementsUpdated, potentialNewTrades);
						}

						// Now do a loop over all trades
						// and check if they have to be removed.

						for (ITrade trade : new ArrayList<ITrade>(trades)) {
							if (trade instanceof CombinedTrade) {
								CombinedTrade ct = (CombinedTrade) trade;
								final int memberCount = ct.trades.size();
								for (Trade t : new ArrayList<Trade>(ct.trades)) {
									checkTradesRemoved(t, orderUpdates.elementsRemoved, potentialNewTrades);
								}
								// A combination that lost trades is repainted, and dropped when it has
								// none left, as remakeList would not create it.
								if (ct.trades.size() != memberCount) {
									final int i = trades.indexOf(ct);
									if (i >= 0 && ct.trades.isEmpty()) {
										trades.remove(i);
										fireTableRowsDeleted(i, i);
									} else if (i >= 0)
										fireTableRowsUpdated(i, i);
								}
							} else if (trade instanceof Trade) {
								checkTradesRemoved((Trade) trade, orderUpdates.elementsRemoved, potentialNewTrades);
							}
						}

						// New trades are appended as one block at the end. Example: 10 rows plus 3
						// new trades fires an insert for rows 10 to 12.
						if (potentialNewTrades != null && potentialNewTrades.size() > 0) {
							trades.addAll(potentialNewTrades);
							fireTableRowsInserted(trades.size()-potentialNewTrades.size(), trades.size()-1);
						}

						if (needToScrollDown && trades.size() != preFilterSize)
							makeLastRowVisible();
					}
				}
			}

			// Selection is saved before the combination changes, which can move rows, and restored
			// after the data-changed event.
			storeSelection();

			boolean needUpdate = false;

			// Each released local trade leaves its parent and moves to the end of the list.
			// Parents left empty are removed, and every other affected parent gets a fresh
			// complete count.
			if (threadOutput.releasedTrades != null) {
				Set<CombinedTrade> changedCombinations = new HashSet<CombinedTrade>();

				for(GhostTrade t : threadOutput.releasedTrades) {
					final Trade localTrade = findLocalTrade(t);
					if (localTrade == null)
						continue;
					final CombinedTrade localParent = localTrade.getParent();
					if (localParent != null) {
						localParent.releaseTrade(localTrade);
						trades.remove(localTrade);
						/*
						 * remove and re-add to move the released trade
						 * to the end of the list
						 */
						trades.add(localTrade);

						if (localParent.trades.size() <= 0)
							trades.remove(localParent);
						needUpdate = true;

						changedCombinations.add(localParent);
					}
				}

				// Empty entries are removed only from this local set; their rows were already
				// dropped above.
				validateCombinations(changedCombinations);
			}

			// Trades sharing a combination ID are gathered into one new CombinedTrade and taken
			// out of the top-level rows. A ghost trade not found locally leaves the combination
			// smaller, which the complete count then shows as incomplete.
			if (threadOutput.newCombinations != null) {
				Map<Long, CombinedTrade> newCombinedTrades = new HashMap<Long, CombinedTrade>();

				for (Map.Entry<GhostTrade, Long> e : threadOutput.newCombinations.entrySet()) {
					CombinedTrade ct = newCombinedTrades.get(e.getValue());
					if (ct == null) {
						ct = new CombinedTrade();
						newCombinedTrades.put(e.getValue(), ct);
					}

					Trade t = findLocalTrade(e.getKey());

					if (t != null) {
						// Removal uses Trade.equals, so it matches the row holding the same order
						// and execution.
						trades.remove(t);
						ct.addTrade(t);
					}
				}

				// Drops combinations that found no local trade before they are appended, so no
				// empty parent row appears.
				validateCombinations(newCombinedTrades.values());

				if (trades.addAll(newCombinedTrades.values()))
					needUpdate = true;
			}

			if (needUpdate)
				fireTableDataChanged();

			restoreSelection();

			// Names and RICs are looked up when cells are read, so repainting these two columns is
			// enough.
			if (!waitingForBook && threadOutput.lookupChanges != null) {
				fireTableColumnUpdated(IX_INSTRUMENTNAME);
				fireTableColumnUpdated(IX_RIC);
			}
		}

		/**
		 * Removes empty combinations from the given collection in place and sets the complete
		 * count of each remaining one from the manager. Combination changes arrive only through
		 * the listener registered by the environment constructor, so environment is non-null here.
		 */
		private void validateCombinations(Collection<CombinedTrade> cts) {
			CombinedTradesManager ctManager = environment.getCombinedTradeManager();

			final Iterator<CombinedTrade> iter = cts.iterator();
			while (iter.hasNext()) {
				final CombinedTrade ct = iter.next();
				if (ct.trades.size() <= 0) {
					iter.remove();
				} else {
					ct.setCompleteCombinationTradeCount(
							ctManager.getCompleteCombinationTradeCount(ct));
				}
			}
		}

		/**
		 * Linear search over the top-level rows and each combination's members, returning the
		 * first match or null.
		 */
		private Trade findLocalTrade(GhostTrade gt) {
			for (ITrade t : trades) {
				if (t instanceof Trade) {
					Trade trade = (Trade) t;
					if (trade.equalToGhostTrade(gt))
						return trade;
				}

				if (t instanceof CombinedTrade) {
					CombinedTrade ct = (CombinedTrade) t;

					for (Trade trade : ct.trades) {
						if (trade.equalToGhostTrade(gt))
							return trade;
					}
				}
			}
			return null;
		}

		@Override
		public Updates performThreadTask(Updates threadInput) {
			return threadInput;
		}
	}

	/**
	 * threadInput also serves as the lock for every handoff between listeners and the refresh
	 * thread manager.
	 */
	private final TradesRefreshThreadManager	refreshThreadManager = new TradesRefreshThreadManager();
	private final Updates						threadInput = new Updates();

	/**
	 * Current rows: stand-alone trades, combination parents and, below an expanded parent, its
	 * members. updateRequest and replaceList replace it as a whole.
	 */
	private List<ITrade>			trades = new ArrayList<ITrade>();

	private HistoryRange range;

	private CompositeOrderFilterer filter;

	private GeneralTable tab;

	private Request bookRequest;

	/**
	 * True from the start of a request or a reset until the book finishes; while it is true,
	 * incremental deltas are skipped.
	 */
	private boolean waitingForBook;

	/**
	 * Each lookup change queues a repaint of the name and RIC columns.
	 */
	private OrderLookupManager orderLookupManager = new OrderLookupManager() {
		@Override
		public void lookupChanged(Lookup lookup) {
			synchronized (threadInput) {
				threadInput.addLookupChanged(lookup);
			}
			refreshThreadManager.startUpdate();
		}
	};

	/**
	 * The manager reports which ghost trades leave their combinations and which join which
	 * combination ID; both are queued for handleThreadOutput.
	 */
	private CombinedTradesManager.CombinedTradesListener combinedTradesListener = new CombinedTradesManager.CombinedTradesListener() {
		@Override
		public void combinedTradesChanged(Set<GhostTrade> tradesToRelease, Map<GhostTrade, Long> newCombinations) {
			synchronized(threadInput) {
				threadInput.addReleasedTrades(tradesToRelease);
				threadInput.addNewCombinations(newCombinations);
			}
			refreshThreadManager.startUpdate();
		}
	};

	/**
	 * With an environment, combinations are supported, and the model listens for combination
	 * changes until dispose.
	 */
	public TradesModel(XTPEnvironment environment) {
		super(COLUMN_DEFS);

		this.environment = environment;
		this.orderManager = environment.getOrderManager();

		this.environment.getCombinedTradeManager().addCombinedTradeListener(combinedTradesListener);
	}

	/**
	 * Without an environment, no combinations are built, and release or combine requests do
	 * nothing.
	 */
	public TradesModel(OrderManager orderManager) {
		super(COLUMN_DEFS);

		this.orderManager = orderManager;
		this.environment = null;
	}

	/**
	 * Setting both values together starts only one request.
	 */
	public void setRangeAndFilter(HistoryRange range, CompositeOrderFilterer filter) {
		this.range = range;
		this.filter = filter;
		updateRequest();
	}

	public void setRange(HistoryRange range) {
		this.range = range;
		updateRequest();
	}

	public void setFilter(CompositeOrderFilterer filter) {
		this.filter = filter;
		updateRequest();
	}

	/**
	 * Does nothing until both range and filter are set. Otherwise it clears the rows, starts a new
	 * request with a clone of the filter, and cancels the old request only after requesting the
	 * new one.
	 */
	private void updateRequest() {
		if (range == null || filter == null)
			return;

		Request oldBookRequest = bookRequest;

		trades = new ArrayList<ITrade>();
		fireTableDataChanged();

		bookRequest = new WithExecutionRequest(this, null, PartialGroupMatchMode.INCLUDE_INDIVIDUAL, range, filter.clone());

		// Same begin and end pairing as for a reset in handleThreadOutput.
		if (waitingForBook)
			fireDatastateEndChange();
		else
			waitingForBook = true;

		fireDatastateBeginChange();
		orderManager.getBookRequestManager().requestOrderBook(bookRequest);

		if (oldBookRequest != null)
			orderManager.getBookRequestManager().cancelRequest(oldBookRequest);
	}

	/**
	 * Unless the book is still loading, pending deltas are dropped because remakeList rebuilds
	 * everything from the current request.
	 */
	public void startUpdate() {
		synchronized(threadInput) {
			if (!waitingForBook)
				threadInput.reset();
		}
		remakeList();
	}

	/**
	 * The row is a model index into the current list; an index out of range throws from List.get.
	 */
	public ITrade getTradeAtRow(int row) {
		return trades.get(row);
	}

	public Order[] getOrdersAtRow(int row) {
		return trades.get(row).getOrders();
	}

	@Override
	public ITrade getObjectForRow(int row) {
		return trades.get(row);
	}

	@Override
	public int getRowForObject(ITrade object) {
		return trades.indexOf(object);
	}

	public OrderFilterer getFilter() {
		return filter;
	}

	public HistoryRange getRange() {
		return range;
	}

	/**
	 * True when the last row is visible but the first is not, meaning the user is viewing the end
	 * of a list longer than the view; always false without a table.
	 */
	private boolean shouldKeepLastRowVisible() {
		return tab != null && Util.isCellVisible(tab, trades.size()-1, 0) && !Util.isCellVisible(tab, 0, 0);
	}

	/**
	 * Requires that the table's parent is a JViewport.
	 */
	private void makeLastRowVisible() {
		Rectangle r = tab.getCellRect(trades.size()-1, 0, true);
		JViewport viewport = (JViewport) tab.getParent();
		viewport.scrollRectToVisible(r);
	}

	private void storeSelection() {
		if (tab != null)
			rememberSelection(tab);
	}

	private void restoreSelection() {
		if (tab != null)
			recallSelection(tab);
	}

	public void setTable(GeneralTable tab) {
		this.tab = tab;
	}

	/**
	 * Full rebuild from the request's current orders: one Trade per in-range execution. With an
	 * environment, trades the manager assigns to a combination are then moved into CombinedTrade
	 * rows appended after the single trades. New objects are built, so every combination starts
	 * collapsed.
	 */
	private void remakeList() {
		List<ITrade> list;

		if (bookRequest == null || range == null || filter == null) {
			list = new ArrayList<ITrade>();
		} else {
			final HistoryMarker startMarker = range.getStart(null);
			final HistoryMarker endMarker = range.getEnd(null);

			list = new ArrayList<ITrade>(256);

			Set<Order> requestedOrders = bookRequest.getOrders();
			// Iterates while holding the lock on the request's order set.
			synchronized (requestedOrders) {
				for (Order o : requestedOrders) {
					for (OrderExec exec : o.getExecs()) {
						if (HistoryRange.isInRange(startMarker, endMarker, exec.getChangedTime()))
							list.add(new Trade(o, exec));
					}
				}
			}

			if (environment != null) {
				final CombinedTradesManager ctManager = environment.getCombinedTradeManager();
				final Iterator<ITrade> iter = list.iterator();
				final Map<Long, CombinedTrade> newCombinations = new HashMap<Long, CombinedTrade>();

				while (iter.hasNext()) {
					// The cast holds because at this point the list contains only Trade objects.
					final Trade trade = (Trade) iter.next();

					Long combinationID = ctManager.getCombinationIDForGhostTrade(
							new GhostTrade(trade.o.getID(), trade.e.dbid));

					if (combinationID != null) {
						CombinedTrade ct = newCombinations.get(combinationID);
						if (ct == null) {
							ct = new CombinedTrade();
							newCombinations.put(combinationID, ct);
						}

						ct.addTrade(trade);
						iter.remove();
					}
				}

				// The count is set only after all members are added, so completeness reflects the
				// final membership.
				for (CombinedTrade ct : newCombinations.values())
					ct.setCompleteCombinationTradeCount(
							ctManager.getCompleteCombinationTradeCount(ct));

				list.addAll(newCombinations.values());
			}
		}

		replaceList(list);
	}

	/**
	 * Swaps in the new list with one data-changed event, keeping the selection and a view already
	 * scrolled to the bottom.
	 */
	private void replaceList(List<ITrade> trades) {
		assert EventQueue.isDispatchThread();

		final int preFilterSize = this.trades.size();
		final boolean needToScrollDown = shouldKeepLastRowVisible();

		storeSelection();

		this.trades = trades;

		fireTableDataChanged();

		restoreSelection();

		if (needToScrollDown && this.trades.size() != preFilterSize)
			makeLastRowVisible();
	}

	/**
	 * True if any selected row is a combination or a member of one.
	 */
	public boolean containsReleaseable(int[] indices) {
		if (indices == null || indices.length < 1)
			return false;

		for (int i : indices) {
			ITrade t = trades.get(i);
			if (t instanceof CombinedTrade || t.isChild())
				return true;
		}

		return false;
	}

	/**
	 * Needs at least two selected rows, at least one of which is not a child, since combineTrades
	 * skips children.
	 */
	public boolean containsCombinable(int[] indices) {
		if (indices == null || indices.length <= 1)
			return false;

		for (int i : indices) {
			ITrade t = trades.get(i);
			if (!t.isChild())
				return true;
		}

		return false;
	}

	/**
	 * True if any selected row is or belongs to an incomplete combination; null means none.
	 */
	public boolean containsUnmodifiable(int[] indices) {
		if (indices == null)
			return false;

		for (int i : indices) {
			if (!trades.get(i).isComplete())
				return true;
		}

		return false;
	}

	/**
	 * Asks the manager to release every selected trade, expanding combination rows into their
	 * members; the rows change only when the manager's listener reports back.
	 */
	public void releaseTrades(int[] indices) {
		if (indices == null || indices.length < 1)
			return;

		final Set<Trade> releasedTrades = new HashSet<Trade>();
		for (int rowIndex : indices) {
			ITrade t = getTradeAtRow(rowIndex);

			if (t instanceof CombinedTrade)
				releasedTrades.addAll(((CombinedTrade) t).trades);
			else
				releasedTrades.add((Trade) t);
		}

		if (environment != null)
			environment.getCombinedTradeManager().changeCombinedTrades(
				null, releasedTrades);
	}

	/**
	 * Builds the requested combinations from clones and asks the manager to apply them, also
	 * marking the members of selected combinations for release from their old ones. The rows
	 * change when the listener reports back.
	 */
	public void combineTrades(int[] indices) {
		if (indices == null || indices.length <= 1)
			return;

		final Set<Trade> markToRelease = new HashSet<Trade>();
		final Set<CombinedTrade> newCombinedTrades = new HashSet<CombinedTrade>();

		for (int rowIndex : indices) {
			ITrade t = getTradeAtRow(rowIndex);

			if (t.isChild())
				continue;

			if (t instanceof Trade)
				addTradeToCombination((Trade)t, newCombinedTrades);
			else {
				CombinedTrade ct = (CombinedTrade)t;
				for (Trade trade : ct.trades) {
					addTradeToCombination(trade, newCombinedTrades);
					markToRelease.add(trade);
				}
			}
		}

		if (environment != null)
			environment.getCombinedTradeManager().changeCombinedTrades(
					newCombinedTrades, markToRelease);
	}

	/**
	 * Adds a clone of the trade to each combination it fits, and starts a new one when none fits,
	 * so a buy and a sell in the same instrument end up in two separate combinations.
	 */
	private void addTradeToCombination(Trade t, Set<CombinedTrade> newCombinedTrades) {
		boolean done = false;

		for (CombinedTrade ct : newCombinedTrades) {
			if (ct.isCombinableWith(t)) {
				ct.addTrade(t.clone());
				done = true;
			}
		}

		if (!done)
			newCombinedTrades.add(new CombinedTrade(t.clone()));
	}

	/**
	 * A row past the end returns null, and an unknown column returns "?".
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= trades.size())
			return null;

		final ITrade t = trades.get(rowIndex);

		switch(columnIndex) {
		case IX_ORDERID:
			return t.getOrderID();
		case IX_EXTERNORDERID:
			return t.getOrderExternID();
		case IX_SYMBOL:
			return t.getSymbol();
		case IX_MSPID:
			return t.getMSPID();
		case IX_WKN:
			return t.getWKN();
		case IX_INSTRUMENTID:
			return t.getInstrumentID();
		case IX_INSTRUMENTNAME:
			return t.getInstrumentName(orderLookupManager);
		case IX_RIC:
			return t.getRIC(orderLookupManager);
		case IX_EXCHANGE:
			return t.getExchangeSymbol();
		case IX_TIME:
			return t.getTime();
		case IX_SIZE:
			return t.getSize();
		case IX_PRICE:
			return t.getPrice();
		case IX_VOLUME:
			return t.getVolume();
		case IX_FEES:
			return t.getFees();
		case IX_ACCOUNT:
			return t.getAccount();
		case IX_ACCOUNT_GROUP:
			return t.getAccountGroup();
		case IX_USER:
			return t.getUser();
		case IX_TYPE:
			return t.getType();
		case IX_CURRENCY:
			return t.getCurrency();
		case IX_CURRENCY_SPOT:
			return t.getCurrencySpot();
		case IX_ORDER_COMMENT:
			return t.getComment();
		default:
			return "?";
		}
	}

	/**
	 * Column style only; per-row styling comes from getSpecialCellStyle.
	 */
	@Override
	public int getCellStyle(int row, int column) {
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * Background, foreground and font all use the same special style, so combination rows are
	 * styled as a unit.
	 */
	@Override
	public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
		return getSpecialCellStyle(rowIndex, columnIndex);
	}

	@Override
	public int getCellForegroundStyle(int rowIndex, int columnIndex) {
		return getSpecialCellStyle(rowIndex, columnIndex);
	}

	@Override
	public int getCellFontStyle(int rowIndex, int columnIndex) {
		return getSpecialCellStyle(rowIndex, columnIndex);
	}

	/**
	 * With combined trades enabled, parents and children get their complete or incomplete style;
	 * any other row, or an index beyond the list, falls back to the column style.
	 */
	private int getSpecialCellStyle(int row, int column) {
		if (XTPMain.isCombinedTradesEnabled()) {
			if (row < trades.size()) {
				final ITrade t = trades.get(row);
				if (t instanceof CombinedTrade) {
					if (!t.isComplete())
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_COMBINED_TRADE_PARENT_INCOMPLETE);
					else
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_COMBINED_TRADE_PARENT);
				} else if (((Trade) t).isChild()) {
					if (!t.isComplete())
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_COMBINED_TRADE_CHILD_INCOMPLETE);
					else
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_COMBINED_TRADE_CHILD);
				} else {
					return getCellStyle(row, column);
				}
			}
		}
		return getCellStyle(row, column);
	}

	@Override
	public int getRowCount() {
		return trades.size();
	}

	/**
	 * Cancels the current request and stops listening for combination changes.
	 */
	public void dispose() {
		if (bookRequest != null) {
			orderManager.getBookRequestManager().cancelRequest(bookRequest);
			bookRequest = null;
		}

		if (environment != null)
			environment.getCombinedTradeManager().removeCombinedTradeListener(combinedTradesListener);
	}

	/**
	 * Progress is forwarded at once. Add, remove and change events are queued per request and a
	 * refresh is started, while any other event is logged and dropped without a refresh.
	 */
	@Override
	public void bookRequestUpdated(Request request, Order o, OrderEvent eventType) {
		if (eventType == OrderEvent.PROGRESS) {
			fireDatastateProgress(request.getProgress());
		} else {
			synchronized (threadInput) {
				switch(eventType) {
				case ADD:
					threadInput.addOrderAdded(request, o);
					break;
				case REMOVE:
					threadInput.addOrderRemoved(request, o);
					break;
				case CHANGE:
					threadInput.addOrderUpdated(request, o);
					break;
				default:
					logger.warning("Got an update for an unexpected OrderEvent: " + eventType);
					return;
				}
			}
			refreshThreadManager.startUpdate();
		}
	}

	/**
	 * Queued like other deltas; handleThreadOutput turns it into a fresh data-state change and a
	 * rebuild.
	 */
	@Override
	public void bookRequestReset(Request request) {
		synchronized (threadInput) {
			threadInput.addReset(request);
		}
		refreshThreadManager.startUpdate();
	}

	/**
	 * Queued; handleThreadOutput then ends the loading state and rebuilds the list.
	 */
	@Override
	public void bookRequestFinished(Request request, Integer errorID, boolean canceled) {
		synchronized (threadInput) {
			threadInput.addAllUpdated(request, errorID, canceled);
		}
		refreshThreadManager.startUpdate();
	}

	/**
	 * A single level: parents and their members.
	 */
	@Override
	public int getGroupLevels() {
		return 1;
	}

	@Override
	public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
		return trades.get(rowModelIndex).getGroupMemberIndex();
	}

	@Override
	public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
		return trades.get(rowModelIndex).getGroupSubMemberCount();
	}

	@Override
	public void setGroupSubMemberCount(int groupLevel, int rowModelIndex, int childCount) {
		// Not used.
	}

	/**
	 * Expanding inserts the members directly below the parent row, and collapsing removes the run
	 * of child rows that follows it. Example: a parent at row 4 with 3 members inserts rows 5 to
	 * 7. Indexes out of range and single trades are ignored.
	 */
	@Override
	public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
		if (rowModelIndex < 0 || rowModelIndex >= trades.size())
			return;

		final ITrade t = trades.get(rowModelIndex);
		if (!t.isExpandable())
			return;

		final CombinedTrade ct = (CombinedTrade)t;
		ct.toggleExpandState();
		synchronized (trades) {
			if (ct.isExpanded) {
				int addCount = 0;
				for (ITrade trade : ct.trades)
					trades.add(rowModelIndex + 1 + addCount++, trade);

				if (addCount > 0)
					fireTableRowsInserted(rowModelIndex + 1, rowModelIndex + addCount);
			} else {
				int childCount = 0;
				while (trades.size()-1 > rowModelIndex && trades.get(rowModelIndex+1).isChild()) {
					trades.remove(rowModelIndex+1);
					childCount++;
				}

				if (childCount > 0)
					fireTableRowsDeleted(rowModelIndex + 1, rowModelIndex + childCount);
			}
		}
	}

	@Override
	public boolean isGrouped(int groupLevel, int rowModelIndex) {
		final ITrade t = trades.get(rowModelIndex);
		return t.isExpandable() || t.isChild();
	}

	/**
	 * The answer depends only on whether the first row is a child.
	 */
	@Override
	public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
		return trades.get(rowModelIndex1).isChild();
	}

	/**
	 * Flattens combination rows into their members and keeps single-trade rows as they are.
	 */
	public List<Trade> getAllSingleTrades() {
		final List<Trade> list = new ArrayList<Trade>();
		for (ITrade t : trades) {
			if (t instanceof CombinedTrade)
				list.addAll(((CombinedTrade)t).trades);
			else
				list.add((Trade)t);
		}
		return list;
	}

}
