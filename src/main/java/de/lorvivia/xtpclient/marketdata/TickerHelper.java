/*
 * Merges the user's own orders into bid and ask quote views. Own orders of one side are gathered,
 * filtered by the quote sheet settings and an optional filter, and sorted best price first, with
 * limit-0 orders ahead of all others. They are then grouped by limit. addOwnOrders weaves these
 * groups into an L2 book, either as marker rows or as modified copies of existing rows.
 * getFloorTick attaches the best group to the L1 tick, and createTickerSnapshot combines both
 * sides with the ticker's L1 values.
 */
package de.lorvivia.xtpclient.marketdata;

import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.InstrumentExchange;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.events.TickerL2Snapshot;
import de.lorvivia.xtpclient.filter.OrderFilterer;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderBasicStatus;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.settings.QuoteSheetSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class TickerHelper {

	/**
	 * Presents an L1 best tick as a single L2 row, used when a side has no L2 book; its text is
	 * the tick's flags in parentheses, or "(Best)" when there are none, and it carries no
	 * own-order flags or orders.
	 */
	public static class L1InL2Tick extends Ticker.ExtendedL2Tick {
		public L1InL2Tick(Ticker.AgingOwnOrderTick tick) {
			super(tick.type, tick.when, tick.val, tick.size, tick.flags==null ? "(Best)" : "("+tick.flags+")", tick.getCount(), tick.valModifiedDirection, tick.valModifiedWhen, tick.valOrSizeModifiedWhen, tick.getCumVal(), tick.getCumSize(), true, 0, null);
		}
	}

	/**
	 * Row standing for own orders at a limit with no market row: size and count are zero, the text
	 * is "(Order)", and the cumulative value and size are those of the real row above it.
	 */
	public static class FakeL2Tick extends Ticker.ExtendedL2Tick {
		public FakeL2Tick(HistTick.Type type, TickDate when, double val, double cumVal, long cumSize, int ownOrderFlags, Order[] ownOrders) {
			super(type, when, val, 0, "(Order)", 0, 0, 0, 0, cumVal, cumSize, true, ownOrderFlags, ownOrders);
		}
	}

	/**
	 * L1 counterpart of FakeL2Tick, returned by getFloorTick when the ticker has no tick on that
	 * side but own orders exist.
	 */
	public static class FakeL1Tick extends Ticker.AgingOwnOrderTick {
		public FakeL1Tick(HistTick.Type type, TickDate when, double val, int ownOrderFlags, Order[] ownOrders) {
			super(type, when, val, 0, "(Order)", 0, 0, 0, ownOrderFlags, ownOrders);
		}
	}

	/* (not final!) */
	private static class OrderWithLimit {
		public final Order order;
		/**
		 * Price used for sorting and grouping: the stop price or the order limit, 0 when neither
		 * gives one; such orders sort ahead of all others.
		 */
		public final double limit;

		OrderWithLimit(Order order, double limit) {
			this.order = order;
			this.limit = limit;
		}
	}

	/* (not final!) */
	private static class OrdersWithLimit {
		/**
		 * Shared limit of the group; when grouping is off, this is the limit of the first,
		 * best-sorted order.
		 */
		public final double limit;

		public final List<Order> orders = new ArrayList<Order>();
		/**
		 * Newest creation time among the orders, used as the time of the row built from the group;
		 * add always follows construction, so the start value is replaced.
		 */
		public long maxCreated = Long.MIN_VALUE;

		public int ownOrderFlags = Ticker.AgingOwnOrderTick.OWNORDER_NONE;

		OrdersWithLimit(double limit) {
			this.limit = limit;
		}

		/**
		 * Orders that are neither active nor simplified INACTIVE add no flag but still join the
		 * group.
		 */
		void add(Order o) {
			orders.add(o);
			if (o.isActive()) {
				ownOrderFlags |= Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE; // active own orders
			} else if (o.getCurrentSimplifiedStatus()==OrderBasicStatus.INACTIVE) {
				ownOrderFlags |= Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE; // inactive own orders
			}
			maxCreated = Math.max(maxCreated, o.getCreated());
		}
	}

	/**
	 * Bid order: limit 0 first, then falling limit, e.g. 10, 0, 12 become 0, 12, 10; equal limits
	 * keep their order, as Collections.sort is stable.
	 */
	private static final Comparator<OrderWithLimit> OWN_ORDER_BID_COMPARATOR = new Comparator<OrderWithLimit>() {
		@Override
		public int compare(OrderWithLimit o1, OrderWithLimit o2) {
			if (o1.limit==o2.limit) {
				return 0;
			} else if (o1.limit==0) {
				return -1;
			} else if (o2.limit==0) {
				return 1;
			} else {
				return o1.limit < o2.limit ? 1 : -1;
			}
		}
	};

	/**
	 * Ask order: limit 0 first, then rising limit, e.g. 10, 0, 12 become 0, 10, 12.
	 */
	private static final Comparator<OrderWithLimit> OWN_ORDER_ASK_COMPARATOR = new Comparator<OrderWithLimit>() {
		@Override
		public int compare(OrderWithLimit o1, OrderWithLimit o2) {
			if (o1.limit==o2.limit) {
				return 0;
			} else if (o1.limit==0) {
				return -1;
			} else if (o2.limit==0) {
				return 1;
			} else {
				return o1.limit < o2.limit ? -1 : 1;
			}
		}
	};

	/**
	 * Returns null when own orders are hidden or none pass; otherwise returns groups sorted best
	 * first. A negative betterThanOrEqualTo disables the price threshold. With groupByLimit false,
	 * all orders fall into one group carrying the best limit.
	 */
	private static List<OrdersWithLimit> getOwnOrders(XTPEnvironment environment,
		final InstrumentExchange instrumentExchange,
		final OrderFilterer filter,
		final Account account,
		final boolean ask,
		final double betterThanOrEqualTo,
		final boolean groupByLimit) {
		QuoteSheetSettings quoteSheetSettings = environment.getQuoteSheetSettings();
		if (!quoteSheetSettings.getOwnOrdersVisible()) {
			return null;
		}
		Set<Order> allInterestingOrders;
		// The inactive-visible setting widens the set from active to all unterminated orders; a
		// null account selects the overloads without an account.
		if (quoteSheetSettings.getInactiveOrdersVisible()) {
			if (account==null) {
				allInterestingOrders = environment.getOrderManager().getUnterminatedOrders(instrumentExchange);
			} else {
				allInterestingOrders = environment.getOrderManager().getUnterminatedOrders(instrumentExchange, account);
			}
		} else {
			if (account==null) {
				allInterestingOrders = environment.getOrderManager().getActiveOrders(instrumentExchange);
			} else {
				allInterestingOrders = environment.getOrderManager().getActiveOrders(instrumentExchange, account);
			}
		}
		List<OrderWithLimit> ownOrders = null;
		int orderType = ask ? Order.TYPE_SELL : Order.TYPE_BUY; // sell : buy
		for (Order order : allInterestingOrders) {
			if (order.getType()!=orderType) {
				continue;
			}

			OrderSnapshot orderSnapshot = order.getSnapshot();
			int stopMode = orderSnapshot.getStopMode(false);
			double limit2 = orderSnapshot.getLimit2(false);
			// An order counts as a stop only with a real second limit (not 0 or negative infinity)
			// and STOPMODE_STOP or STOPMODE_TRAILING_STOP.
			boolean orderIsStop = limit2 !=0 && limit2 != Double.NEGATIVE_INFINITY && (stopMode == Order.STOPMODE_STOP || stopMode == Order.STOPMODE_TRAILING_STOP);

			// Stop orders need the stop-visible setting, orders lacking an IFOID need the global
			// switch, and the optional filter must accept the order.
			if (( !orderIsStop || quoteSheetSettings.getStopOrdersVisible()) &&
					(XTPMain.orders_showOrdersLackingIFOID || order.getIFOID()!=null) &&
					(filter==null || filter.filterOrder(order))
			) {
				double limit = 0.0;
				// A stop order shows its stop price when preferred; a stop price of 0 falls back
				// to the order limit.
				if (orderIsStop && XTPMain.leveltwo_preferToShowStopLimit) {
					limit = orderSnapshot.getStopPrice(false);
				}
				if (limit==0.0) {
					limit = orderSnapshot.getLimit(false);
				}

				// Example for asks with threshold 10: limits 9, 10 and 0 pass, 11 is dropped; for
				// bids the comparison flips.
				if (betterThanOrEqualTo<0.0 ||
					limit==0.0 ||
					(ask ? limit<=betterThanOrEqualTo : limit>=betterThanOrEqualTo)) {
					if (ownOrders==null) {
						ownOrders = new ArrayList<OrderWithLimit>();
					}
					ownOrders.add(new OrderWithLimit(order, limit));
				}
			}
		}
		if (ownOrders==null || ownOrders.size()==0) {
			return null;
		}

		// Grouping only compares each order with the current group, so the list must be sorted
		// first for equal limits to land in one group.
		Collections.sort(ownOrders, ask ? OWN_ORDER_ASK_COMPARATOR : OWN_ORDER_BID_COMPARATOR);
		List<OrdersWithLimit> ordersWithLimit = new ArrayList<OrdersWithLimit>();
		OrdersWithLimit last = null;
		for (OrderWithLimit owl : ownOrders) {
			if (last==null ||
				(groupByLimit && last.limit!=owl.limit)) {
				last = new OrdersWithLimit(owl.limit);
				ordersWithLimit.add(last);
			}
			last.add(owl.order);
		}

		return ordersWithLimit;
	}

	/**
	 * Returns the book with one side's own-order groups merged in by price, or the book as given
	 * (possibly replaced by the floor-tick row or null) when no own orders are visible; the input
	 * array itself is not written to.
	 */
	public static Ticker.ExtendedL2Tick[] addOwnOrders(
		XTPEnvironment environment,
		final InstrumentExchange instrumentExchange,
		Ticker.ExtendedL2Tick[] book,
		Ticker.AgingOwnOrderTick floorTick,
		final OrderFilterer filter,
		final Account account,
		final boolean ask)
	{
		// An empty book becomes the floor tick as one row, or null when there is no floor tick
		// either.
		if (book == null || book.length == 0) {
			if (floorTick==null) {
				book = null;
			} else {
				book = new Ticker.ExtendedL2Tick[] {new L1InL2Tick(floorTick)};
			}
		}

		// No price threshold and grouping by limit, so every visible own order of the side gets a
		// row of its own price.
		List<OrdersWithLimit> ordersWithLimit = getOwnOrders(
				environment, instrumentExchange, filter, account, ask, -1, true);


		if (ordersWithLimit == null) {
			return book;
		}

		List<Ticker.ExtendedL2Tick> newBook = new ArrayList<Ticker.ExtendedL2Tick>((book == null ? 0 : book.length) + ordersWithLimit.size());
		// Cumulative value and size of the last real row, copied into fake rows inserted after it;
		// both are 0 above the first row.
		double lastCumVal = 0.0;
		long lastCumSize = 0;
		if (book!=null) {
			// For each book row, groups better than the row are inserted before it, and a group at
			// the row's price replaces the row with a modified copy. The first worse group stops
			// the scan, as the groups after it are worse still. Example: ask rows 10 and 11 with
			// own orders at 9 and 11 give fake 9, 10, modified 11.
			l1: for (Ticker.ExtendedL2Tick tick : book) {
				if (!ordersWithLimit.isEmpty()) {
					Iterator<OrdersWithLimit> orderIt = ordersWithLimit.iterator();
					while (orderIt.hasNext()) {
						OrdersWithLimit owls = orderIt.next();
						// A limit-0 group goes above any priced row; against a row priced 0 it
						// counts as equal and modifies that row.
						if ((owls.limit == 0 && tick.val != 0) ||
							  (ask ? owls.limit < tick.val : owls.limit > tick.val)) { // insert new tick
							newBook.add(new FakeL2Tick(ask ? HistTick.Type.ASK : HistTick.Type.BID, new TickDate(owls.maxCreated), owls.limit, lastCumVal, lastCumSize, owls.ownOrderFlags, owls.orders.toArray(new Order[owls.orders.size()])));
							// Removing a used group keeps each group from being placed twice.
							orderIt.remove();
						} else if (owls.limit==tick.val) { // modify existing tick
							newBook.add(tick.getModifiedTick(owls.ownOrderFlags, owls.orders.toArray(new Order[owls.orders.size()])));
							orderIt.remove();
							lastCumVal = tick.getCumVal();
							lastCumSize = tick.getCumSize();
							// Skips adding the original row, which the modified copy has replaced.
							continue l1;
						} else { // insert all following ticks
							break;
						}
					}
				}
				newBook.add(tick);
				lastCumVal = tick.getCumVal();
				lastCumSize = tick.getCumSize();
			}
		}

		// Groups worse than every row, or all groups when there is no book, are appended at the
		// bottom with the last row's cumulative values.
		for (OrdersWithLimit owls : ordersWithLimit) {
			newBook.add(new FakeL2Tick(ask ? HistTick.Type.ASK : HistTick.Type.BID, new TickDate(owls.maxCreated), owls.limit, lastCumVal, lastCumSize, owls.ownOrderFlags, owls.orders.toArray(new Order[owls.orders.size()])));
		}

		return newBook.toArray(new Ticker.ExtendedL2Tick[newBook.size()]);
	}

	/**
	 * Builds the requested side. With alignBooks, the other side is built the same way and the
	 * result gets leading null rows, so its first real row sits at the same index as the opposite
	 * side's. Example: result's first real row at 0 and the opposite's at 2 gives two nulls on
	 * top. A result with no real row, or one already level or lower, is returned as built.
	 */
	public static Ticker.ExtendedL2Tick[] addOwnOrders(
		XTPEnvironment environment,
		final InstrumentExchange instrumentExchange,
		Ticker.ExtendedL2Tick[] bidBook,
		Ticker.AgingOwnOrderTick bidFloorTick,
		Ticker.ExtendedL2Tick[] askBook,
		Ticker.AgingOwnOrderTick askFloorTick,
		final OrderFilterer filter,
		final Account account,
		final boolean ask,
		final boolean alignBooks)
	{
		Ticker.ExtendedL2Tick[] resultBook = addOwnOrders(
				environment, instrumentExchange,
				ask?askBook:bidBook,
				ask?askFloorTick:bidFloorTick,
				filter, account, ask
		);
		if (!alignBooks) {
			return resultBook;
		}
		int resultTopRow = findFirstRealTickIndex(resultBook);
		if (resultTopRow == -1) {
			return resultBook;
		}
		Ticker.ExtendedL2Tick[] oppositeBook = addOwnOrders(
				environment, instrumentExchange,
				ask?bidBook:askBook,
				ask?bidFloorTick:askFloorTick,
				filter, account, !ask
		);
		int oppositeTopRow = findFirstRealTickIndex(oppositeBook);
		// already aligned unless the opposite side's first real tick is further down
		if (resultTopRow >= oppositeTopRow) {
			return resultBook;
		}
		// expand
		int fillRows = oppositeTopRow - resultTopRow;
		Ticker.ExtendedL2Tick[] alignedResultBook = new Ticker.ExtendedL2Tick[resultBook.length + fillRows];
		System.arraycopy(resultBook, 0, alignedResultBook, fillRows, resultBook.length);
		return alignedResultBook;
	}

	/**
	 * Index of the first row that is not a FakeL2Tick, or -1 for a null or all-fake book;
	 * L1InL2Tick rows count as real.
	 */
	private static int findFirstRealTickIndex(Ticker.ExtendedL2Tick[] book) {
		if (book==null) {
			return -1;
		}
		for (int i = 0; i <book.length; i++) {
			if (!(book[i] instanceof FakeL2Tick)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the side's L1 tick with the best own-order group attached. Unless the all-own-orders
	 * setting is on, only orders at or better than the tick price are taken, grouped by limit, so
	 * the first group holds the best price. With the setting on, every visible order of the side
	 * lands in one group. Orders are looked up without the account, while the tick is read for it.
	 */
	public static Ticker.AgingOwnOrderTick getFloorTick(XTPEnvironment environment, Ticker ticker, OrderFilterer filter, Account account, HistTick.Type type) {
		boolean includeAllOwnOrders = XTPMain.quoteSheet_editAllOwnOrdersOfUnexpandedGroup;

		Ticker.AgingOwnOrderTick tick = type==HistTick.Type.ASK ? ticker.getAsk(account) : ticker.getBid(account);

		List<OrdersWithLimit> ordersWithLimit = getOwnOrders(environment, ticker.getInstrumentExchange(), filter, null, type==HistTick.Type.ASK,
				!includeAllOwnOrders && tick!=null ? tick.val : -1.0,
			!includeAllOwnOrders);
		if (ordersWithLimit==null) {
			return tick;
		}

		OrdersWithLimit bestOrdersWithLimit = ordersWithLimit.get(0);
		Order[] orders = bestOrdersWithLimit.orders.toArray(new Order[bestOrdersWithLimit.orders.size()]);
		// With no market tick, a fake tick at the group's limit stands in.
		if (tick==null) {
			return new FakeL1Tick(type, new TickDate(bestOrdersWithLimit.maxCreated), bestOrdersWithLimit.limit, bestOrdersWithLimit.ownOrderFlags, orders);
		} else {
			// Own order flags are passed as in the fake-tick branch.
			return new Ticker.AgingOwnOrderTick(tick.type, tick.when, tick.val, tick.size, tick.flags, tick.valModifiedDirection, tick.valModifiedWhen, tick.valOrSizeModifiedWhen, bestOrdersWithLimit.ownOrderFlags, orders);
		}
	}

	/**
	 * Both books get own orders merged in, with the L1 ticks used as rows when a side's book is
	 * empty; the L1 bid and ask themselves enter the snapshot without own orders.
	 */
	public static TickerL2Snapshot createTickerSnapshot(Ticker t, OrderFilterer filter, Account account, XTPEnvironment environment) {
		Ticker.AgingOwnOrderTick bid = t.getBid(account);
		Ticker.AgingOwnOrderTick ask = t.getAsk(account);
		Ticker.ExtendedL2Tick[] bidBook = addOwnOrders(environment, t.getInstrumentExchange(), t.getBidBook(account), bid, filter, null, false);
		Ticker.ExtendedL2Tick[] askBook = addOwnOrders(environment, t.getInstrumentExchange(), t.getAskBook(account), ask, filter, null, true);
		return new TickerL2Snapshot(t.getLast(), bid, ask, t.getPre(), t.getOpen(), t.getHigh(), t.getLow(), t.getDayTotalSize(), bidBook, askBook);
	}

	private TickerHelper() {
	}

}
