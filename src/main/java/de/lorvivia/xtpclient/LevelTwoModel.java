/*
 * Serves a two-sided order book (bid columns on the left, ask columns mirrored on the right) as a
 * styled Swing table for one instrument exchange. The model subscribes to a Ticker, and each
 * relevant tickerChanged notification runs update on the event dispatch thread. update pulls both
 * books, merges own orders via TickerHelper, optionally keeps only ECN ticks, and assigns a
 * per-row background style for each price level. The cell getters then map each column to its
 * side's book through getTickAt, and take their values and styles from the static column
 * definitions and style descriptors.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerHelper;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

public class LevelTwoModel extends XTPTableModel implements TickerListener {
	public static final String LEVEL_TWO_STYLE_ID = "leveltwo";

	/**
	 * Time cells stay empty unless QuoteSheetModel.shouldShowTime accepts the tick.
	 */
	public static final LevelTwoColumnDef COLUMN_DEF_BID_TIME =
			new LevelTwoColumnDef("bidtime", "LevelTwoModel.bidTimeColumnName",
					"LevelTwoModel.bidTimeColumnDescription",
					EnumSet.of(ColumnDef.Flag.TIME,
							ColumnDef.Flag.ALIGN_RIGHT), false, false,
					HistTick.Type.BID) {
				public TickDate getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowTime(tick))
						return null;
					return tick.when;
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_BID_MMID =
			new LevelTwoColumnDef("bidmmid",
					"LevelTwoModel.bidMMIDColumnName",
					"LevelTwoModel.bidMMIDColumnDescription",
					EnumSet.of(ColumnDef.Flag.ALIGN_RIGHT), false, false,
					HistTick.Type.BID) {
				public String getValue(Ticker.ExtendedL2Tick tick) {
					return tick.getMMID();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_BID_SIZE =
			new LevelTwoColumnDef("bidsize",
					"LevelTwoModel.bidSizeColumnName",
					"LevelTwoModel.bidSizeColumnDescription",
					ColumnDef.FLAGS_SIZE, true, false, HistTick.Type.BID) {
				// Returns null when QuoteSheetModel.shouldShowSize rejects the tick, so the cell
				// renders blank rather than a size.
				public Long getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowSize(tick))
						return null;
					return tick.getSizeAsLong();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_BID_PRICE =
			new LevelTwoColumnDef("bidprice",
					"LevelTwoModel.bidPriceColumnName",
					"LevelTwoModel.bidPriceColumnDescription",
					ColumnDef.FLAGS_PRICE, true, true, HistTick.Type.BID) {
				public Double getValue(Ticker.ExtendedL2Tick tick) {
					return tick.val;
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_BID_CUM_SIZE =
			new LevelTwoColumnDef("bidCumSize",
					"LevelTwoModel.bidCumSizeColumnName",
					"LevelTwoModel.bidCumSizeColumnDescription",
					ColumnDef.FLAGS_SIZE, false, false, HistTick.Type.BID) {
				public Long getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowSize(tick))
						return null;
					return tick.getCumSize();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_BID_CUM_PRICE =
			new LevelTwoColumnDef("bidCumPrice",
					"LevelTwoModel.bidCumPriceColumnName",
					"LevelTwoModel.bidCumPriceColumnDescription",
					ColumnDef.FLAGS_PRICE, false, false, HistTick.Type.BID) {
				public Double getValue(Ticker.ExtendedL2Tick tick) {
					return tick.getCumVal();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_ASK_CUM_PRICE =
			new LevelTwoColumnDef("askCumPrice",
					"LevelTwoModel.askCumPriceColumnName",
					"LevelTwoModel.askCumPriceColumnDescription",
					ColumnDef.FLAGS_PRICE, false, false, HistTick.Type.ASK) {
				public Double getValue(Ticker.ExtendedL2Tick tick) {
					return tick.getCumVal();
				}
			};

	public static final LevelTwoColumnDef COLUMN_DEF_ASK_CUM_SIZE =
			new LevelTwoColumnDef("askCumSize",
					"LevelTwoModel.askCumSizeColumnName",
					"LevelTwoModel.askCumSizeColumnDescription",
					ColumnDef.FLAGS_SIZE, false, false, HistTick.Type.ASK) {
				public Long getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowSize(tick))
						return null;
					return tick.getCumSize();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_ASK_PRICE =
			new LevelTwoColumnDef("askprice",
					"LevelTwoModel.askPriceColumnName",
					"LevelTwoModel.askPriceColumnDescription",
					ColumnDef.FLAGS_PRICE, true, true, HistTick.Type.ASK) {
				public Double getValue(Ticker.ExtendedL2Tick tick) {
					return tick.val;
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_ASK_SIZE =
			new LevelTwoColumnDef("asksize",
					"LevelTwoModel.askSizeColumnName",
					"LevelTwoModel.askSizeColumnDescription",
					ColumnDef.FLAGS_SIZE, true, false, HistTick.Type.ASK) {
				public Long getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowSize(tick))
						return null;
					return tick.getSizeAsLong();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_ASK_MMID =
			new LevelTwoColumnDef("askmmid",
					"LevelTwoModel.askMMIDColumnName",
					"LevelTwoModel.askMMIDColumnDescription",
					EnumSet.of(ColumnDef.Flag.ALIGN_RIGHT), false, false,
					HistTick.Type.ASK) {
				public String getValue(Ticker.ExtendedL2Tick tick) {
					return tick.getMMID();
				}
			};
	public static final LevelTwoColumnDef COLUMN_DEF_ASK_TIME =
			new LevelTwoColumnDef("asktime",
					"LevelTwoModel.askTimeColumnName",
					"LevelTwoModel.askTimeColumnDescription",
					EnumSet.of(ColumnDef.Flag.TIME,
							ColumnDef.Flag.ALIGN_RIGHT), false, false,
					HistTick.Type.ASK) {
				public TickDate getValue(Ticker.ExtendedL2Tick tick) {
					if (!QuoteSheetModel.shouldShowTime(tick))
						return null;
					return tick.when;
				}
			};

	/**
	 * Indices here are the table column indices: isAskColumn, getTickAt and the click-trading and
	 * flash lookups all index this array, so reordering changes which book a column reads. Bid
	 * columns come first (0 to 5) and ask columns mirror them (6 to 11).
	 */
	public static final LevelTwoColumnDef[] COLUMN_DEFS = {
	COLUMN_DEF_BID_TIME,
			COLUMN_DEF_BID_MMID,
			COLUMN_DEF_BID_SIZE,
			COLUMN_DEF_BID_PRICE,
			COLUMN_DEF_BID_CUM_SIZE,
			COLUMN_DEF_BID_CUM_PRICE,
			COLUMN_DEF_ASK_CUM_PRICE,
			COLUMN_DEF_ASK_CUM_SIZE,
			COLUMN_DEF_ASK_PRICE,
			COLUMN_DEF_ASK_SIZE,
			COLUMN_DEF_ASK_MMID,
			COLUMN_DEF_ASK_TIME,
	};

	/**
	 * Must stay below COLUMN_DEFS: static fields initialise in textual order, and the
	 * LevelTwoStyleDescriptor constructor reads COLUMN_DEFS.
	 */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new LevelTwoStyleDescriptor();

	/**
	 * Shared zero-length book used whenever there is no ticker or the ticker returns a null book.
	 */
	private final static Ticker.ExtendedL2Tick[] EMPTY_BOOK = new Ticker.ExtendedL2Tick[0];

	private static final int L1_TICKER_CHANGE_MASK = TICKERCHANGED_BID | TICKERCHANGED_ASK | TICKERCHANGED_OPENORDERS;
	private static final int L2_TICKER_CHANGE_MASK = TICKERCHANGED_BID | TICKERCHANGED_ASK | TICKERCHANGED_L2BID | TICKERCHANGED_L2ASK | TICKERCHANGED_OPENORDERS;
	/**
	 * Used in full-depth mode, where the L2 snapshot flag replaces the incremental L2 bid and ask
	 * flags.
	 */
	private static final int FULL_DEPTH_SNAPSHOT_TICKER_CHANGE_MASK = TICKERCHANGED_BID | TICKERCHANGED_ASK | TICKERCHANGED_OPENORDERS | TICKERCHANGED_L2SNAPSHOT;

	public interface QuoteValue {
	}

	/**
	 * Ordinals double as indices into the style descriptor's special styles, so the order of
	 * constants matters. The five level styles must stay first and contiguous, because
	 * isLevelSupported and getLevelStyleIndex compute with their ordinals.
	 */
	public static enum SpecialStyleDescriptors {
		STYLE_LEVEL_0(new L2CellStyleDescriptor("level0",
				"LevelTwoModel.level1CellStyleName", 0)),
		STYLE_LEVEL_1(new L2CellStyleDescriptor("level1",
				"LevelTwoModel.level2CellStyleName", 1)),
		STYLE_LEVEL_2(new L2CellStyleDescriptor("level2",
				"LevelTwoModel.level3CellStyleName", 2)),
		STYLE_LEVEL_3(new L2CellStyleDescriptor("level3",
				"LevelTwoModel.level4CellStyleName", 3)),
		STYLE_LEVEL_4(new L2CellStyleDescriptor("level4",
				"LevelTwoModel.level5CellStyleName", 4)),

		STYLE_OWNORDER_BUY_ACTIVE(
				CellStyleDescriptor.ownActiveBuyOrdersStyleDescriptor),
		STYLE_OWNORDER_SELL_ACTIVE(
				CellStyleDescriptor.ownActiveSellOrdersStyleDescriptor),
		STYLE_OWNORDER_BUY_INACTIVE(
				CellStyleDescriptor.ownInactiveBuyOrdersStyleDescriptor),
		STYLE_OWNORDER_SELL_INACTIVE(
				CellStyleDescriptor.ownInactiveSellOrdersStyleDescriptor),

		STYLE_FLASH_UPCHANGE(DEFAULT_FLASH_UPWARD_CELL_STYLE_DESCRIPTOR),
		STYLE_FLASH_DOWNCHANGE(DEFAULT_FLASH_DOWNWARD_CELL_STYLE_DESCRIPTOR);

		public final CellStyleDescriptor descriptor;

		/**
		 * Builds the array in ordinal order, so the ordinal of each constant is its position in
		 * the special-style array passed to LevelTwoStyleDescriptor.
		 */
		public static CellStyleDescriptor[] getDescriptors() {
			CellStyleDescriptor[] descriptors = new CellStyleDescriptor[SpecialStyleDescriptors
					.values().length];
			for (int i = 0; i < SpecialStyleDescriptors.values().length; i++)
				descriptors[i] = SpecialStyleDescriptors.values()[i].descriptor;
			return descriptors;
		}

		/**
		 * Returns false for every level while XTPMain.customer_cd is set, which leaves all level
		 * backgrounds unset. Otherwise, levels 0 through 4 are accepted.
		 */
		public static boolean isLevelSupported(int levelIx) {
			if (XTPMain.customer_cd)
				return false;

			return STYLE_LEVEL_0.ordinal() <= levelIx
					&& levelIx <= STYLE_LEVEL_4.ordinal();
		}

		/**
		 * Maps a depth level to the ordinal of its level style. For example, level 2 gives
		 * STYLE_LEVEL_0.ordinal() + 2 = 2, which is STYLE_LEVEL_2.
		 */
		public static int getLevelStyleIndex(int levelIx) {
			return STYLE_LEVEL_0.ordinal() + levelIx;
		}

		private SpecialStyleDescriptors(CellStyleDescriptor descriptor) {
			this.descriptor = descriptor;
		}
	}

	public abstract static class LevelTwoColumnDef extends
			ColumnDef<LevelTwoModel> {
		public final boolean clickTradingColumn;
		public final boolean flashingColumn;
		public final HistTick.Type tickType;

		/**
		 * Returns the cell value for a tick on this column's side. May return null, which leaves
		 * the cell blank.
		 */
		public abstract Object getValue(Ticker.ExtendedL2Tick row);

		public LevelTwoColumnDef(String id, String name, String description,
				Set<Flag> flags, boolean clickTradingColumn,
				boolean flashingColumn, HistTick.Type tickType) {
			// Flashing columns report QuoteValue as their column class, and all others report
			// String.
			super(id, name, description, flashingColumn ? QuoteValue.class
					: String.class, null, flags);
			this.clickTradingColumn = clickTradingColumn;
			this.flashingColumn = flashingColumn;
			this.tickType = tickType;
		}
	}

	public static class L2CellStyleDescriptor extends CellStyleDescriptor {
		private int level;

		public L2CellStyleDescriptor(String id, String description, int level) {
			super(id, description, CellStyleDescriptor.SETTABLE_BACKGROUND);
			this.level = level;
		}

		/**
		 * Takes the theme background for this depth level from the current skin, passing the style
		 * and descriptor IDs along.
		 */
		protected Color getThemeBackground(Style style, int cellStyle) {
			return CellStyleDescriptor.getThemeBackground(style.getDescriptor()
					.getID(), getID(), XTPSkin.getInstance()
					.getLevelTwoLevelBackground(level));
		}
	}

	public static class LevelTwoStyleDescriptor extends StyleDescriptor {
		private static final int SETTABLE_MASK = 21;

		public LevelTwoStyleDescriptor() {
			super(LEVEL_TWO_STYLE_ID,
					StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					SpecialStyleDescriptors.getDescriptors(), ColumnDef
							.createColumnCellStyleDescriptors(COLUMN_DEFS,
									SETTABLE_MASK), COLUMN_DEFS);
		}
	}

	public static boolean isAskColumn(int columnIndex) {
		return COLUMN_DEFS[columnIndex].tickType == HistTick.Type.ASK;
	}

	public static boolean isClickTradingColumn(int columnIndex) {
		return COLUMN_DEFS[columnIndex].clickTradingColumn;
	}

	private static int[] clickTradingColumns;

	/**
	 * Computed lazily from COLUMN_DEFS and cached for all instances. With the current definitions,
	 * the result is bid size, bid price, ask price and ask size (indices 2, 3, 8, 9). The cached
	 * array itself is returned, so all callers share it.
	 */
	public static int[] getClickTradingColumns() {
		if (clickTradingColumns == null) {
			List<Integer> columnList = new ArrayList<Integer>(
					COLUMN_DEFS.length);
			for (int i = 0; i < COLUMN_DEFS.length; i++)
				if (COLUMN_DEFS[i].clickTradingColumn)
					columnList.add(i);
			clickTradingColumns = new int[columnList.size()];
			for (int i = 0; i < clickTradingColumns.length; i++)
				clickTradingColumns[i] = columnList.get(i);
		}
		return clickTradingColumns;
	}

	/**
	 * Lazily filled by getFlashColumns and shared across instances.
	 */
	private static BitSet flashColumns;

	private final XTPEnvironment environment;
	private Ticker.ExtendedL2Tick[] askBook = EMPTY_BOOK;
	private Ticker.ExtendedL2Tick[] bidBook = EMPTY_BOOK;
	/**
	 * Per-row level background style indices, parallel to askBook and bidBook. They are rebuilt in
	 * update whenever the books change, and -1 means no level style applies.
	 */
	private int[] askCellBackgroundStyles;
	private int[] bidCellBackgroundStyles;
	private Account account;
	private Ticker ticker;
	private boolean ecnOnly;
	private boolean fullDepth;

	public LevelTwoModel(XTPEnvironment environment) {
		super(COLUMN_DEFS);
		this.environment = environment;
	}

	/**
	 * The deeper side sets the row count. Rows past the end of the shorter book yield null ticks
	 * and therefore empty cells.
	 */
	public int getRowCount() {
		return Math.max(askBook.length, bidBook.length);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Ticker.ExtendedL2Tick tick = getTickAt(rowIndex, columnIndex);
		// A null tick (the row is beyond this side's book, or is a placeholder in it) gives a null
		// value without consulting the column.
		return tick == null ? null : COLUMN_DEFS[columnIndex].getValue(tick);
	}

	public int getCellStyle(int rowIndex, int columnIndex) {
		// The text style depends only on the column, never on the row or tick.
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(columnIndex);
	}

	public int getCellBackgroundStyle(int rowIndex, int columnIndex) {
		Ticker.ExtendedL2Tick tick = getTickAt(rowIndex, columnIndex);
		if (tick != null) {
			// Indexing by rowIndex is within range here: a non-null tick means rowIndex is inside
			// that side's book, and each style array has exactly its book's length.
			int cellBackgroundStyle = tick.type == HistTick.Type.BID ? bidCellBackgroundStyles[rowIndex]
					: askCellBackgroundStyles[rowIndex];
			if (cellBackgroundStyle >= 0)
				return cellBackgroundStyle;
		}
		return super.getCellBackgroundStyle(rowIndex, columnIndex);
	}

	public int getCellForegroundStyle(int rowIndex, int columnIndex) {
		// Foreground and font share the own-order highlight. When the row's tick has no own
		// orders, the table's default style for the cell is used.
		int specialCellStyleIndex = getSpecialCellStyleIndex(rowIndex,
				columnIndex);
		return specialCellStyleIndex < 0 ? super.getCellForegroundStyle(
				rowIndex, columnIndex) : specialCellStyleIndex;
	}

	public int getCellFontStyle(int rowIndex, int columnIndex) {
		int specialCellStyleIndex = getSpecialCellStyleIndex(rowIndex,
				columnIndex);
		return specialCellStyleIndex < 0 ? super.getCellFontStyle(rowIndex,
				columnIndex) : specialCellStyleIndex;
	}

	/**
	 * Only the top-of-book row (see isFlashRow) supplies a tick for aging comparison, so only that
	 * row flashes.
	 */
	public Ticker.ExtendedL2Tick getAgingValueAt(int rowIndex, int columnIndex) {
		return isFlashRow(rowIndex) ? getTickAt(rowIndex, columnIndex) : null;
	}

	public int getAgingUpwardStyle(int row, int col) {
		return STYLE_DESCRIPTOR
				.getSpecialCellStyleIndex(SpecialStyleDescriptors.STYLE_FLASH_UPCHANGE
						.ordinal());
	}

	public int getAgingDownwardStyle(int row, int col) {
		return STYLE_DESCRIPTOR
				.getSpecialCellStyleIndex(SpecialStyleDescriptors.STYLE_FLASH_DOWNCHANGE
						.ordinal());
	}

	public boolean isFlashRow(int row) {
		return row == 0;
	}

	public BitSet getFlashColumns() {
		if (flashColumns == null) {
			flashColumns = new BitSet(COLUMN_DEFS.length);
			for (int i = 0; i < COLUMN_DEFS.length; i++)
				flashColumns.set(i, COLUMN_DEFS[i].flashingColumn);
		}
		// Returns a copy so callers cannot alter the shared cached set. Only the bid and ask price
		// columns are flagged as flashing.
		return (BitSet) flashColumns.clone();
	}

	public void tickerChanged(Ticker which, int what, BitSet l2Bid, BitSet l2Ask) {
		// update asserts that it runs on the event dispatch thread. Notifications from other
		// threads are therefore posted there with invokeLater, and notifications outside the
		// active mask are ignored.
		if ((what & (fullDepth ? FULL_DEPTH_SNAPSHOT_TICKER_CHANGE_MASK
				: L2_TICKER_CHANGE_MASK)) != 0) {
			if (SwingUtilities.isEventDispatchThread())
				update();
			else
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						update();
					}
				});
		}
	}

	/**
	 * Detaches from the current ticker and empties both books.
	 */
	public void dispose() {
		setInstrumentExchange(null);
	}

	public void setAccount(Account account) {
		this.account = account;
		// Own orders and the books depend on the account, so everything is recomputed immediately.
		update();
	}

	public void setInstrumentExchange(InstrumentExchange instrumentExchange) {
		// The old listener is removed and ticker is cleared before update runs, so update sees no
		// ticker and resets both books to EMPTY_BOOK. That branch returns without firing table
		// events.
		if (ticker != null) {
			ticker.removeListener(this);
			ticker = null;
		}
		update();
		if (instrumentExchange == null)
			return;
		ticker = environment.createTicker(instrumentExchange);
		ticker.addL1Listener(this);
		// In full-depth mode, the model requests a one-off L2 snapshot instead of subscribing to
		// incremental L2 updates. The L1 listener is added in both modes.
		if (fullDepth)
			ticker.requestL2Snapshot();
		else
			ticker.addL2Listener(this);
	}

	public void setECNonly(boolean ecnOnly) {
		this.ecnOnly = ecnOnly;
		update();
	}

	public void setFullDepth(boolean fullDepth) {
		this.fullDepth = fullDepth;
		refreshFullDepth();
	}

	/**
	 * Re-subscribes the same instrument exchange, so a change to fullDepth takes effect. This does
	 * nothing while no ticker is attached.
	 */
	public void refreshFullDepth() {
		if (ticker != null)
			setInstrumentExchange(ticker.getInstrumentExchange());
	}

	/**
	 * The column's tick type selects the book, and the row beyond that book's length yields null.
	 * This is the single row-and-column to tick mapping used by every getter.
	 */
	public Ticker.ExtendedL2Tick getTickAt(int rowIndex, int columnIndex) {
		if (isAskColumn(columnIndex))
			return rowIndex < askBook.length ? askBook[rowIndex] : null;
		else
			return rowIndex < bidBook.length ? bidBook[rowIndex] : null;
	}

	public Ticker getTicker() {
		return ticker;
	}

	/**
	 * An ask tick maps to the sell styles and a bid tick to the buy styles. OWNORDER_ACTIVE is
	 * tested first, so an active own order wins over an inactive one; -1 means no special style.
	 */
	private int getSpecialCellStyleIndex(int rowIndex, int columnIndex) {
		Ticker.ExtendedL2Tick tick = getTickAt(rowIndex, columnIndex);
		if (tick != null) {
			boolean buySell = tick.type == HistTick.Type.ASK;
			int ownOrdersFlag = tick.getOwnOrdersFlag(null);
			// OWNORDER_ACTIVE: active own order at this level, OWNORDER_INACTIVE: inactive own order
			if ((ownOrdersFlag & Ticker.AgingOwnOrderTick.OWNORDER_ACTIVE) != 0)
				return STYLE_DESCRIPTOR
						.getSpecialCellStyleIndex(buySell ? SpecialStyleDescriptors.STYLE_OWNORDER_SELL_ACTIVE
								.ordinal()
								: SpecialStyleDescriptors.STYLE_OWNORDER_BUY_ACTIVE
										.ordinal());
			if ((ownOrdersFlag & Ticker.AgingOwnOrderTick.OWNORDER_INACTIVE) != 0)
				return STYLE_DESCRIPTOR
						.getSpecialCellStyleIndex(buySell ? SpecialStyleDescriptors.STYLE_OWNORDER_SELL_INACTIVE
								.ordinal()
								: SpecialStyleDescriptors.STYLE_OWNORDER_BUY_INACTIVE
										.ordinal());
		}
		return -1;
	}

	/**
	 * A null book becomes EMPTY_BOOK. Without ecnOnly, the same array is returned unchanged.
	 * Otherwise, null entries are kept alongside ECN ticks, so their positions in the filtered
	 * book stay placeholders.
	 */
	private Ticker.ExtendedL2Tick[] filterECNTicks(
			Ticker.ExtendedL2Tick[] book) {
		if (book == null)
			return EMPTY_BOOK;
		if (!ecnOnly)
			return book;
		List<Ticker.ExtendedL2Tick> filteredBook = new ArrayList<Ticker.ExtendedL2Tick>(
				book.length);
		for (Ticker.ExtendedL2Tick tick : book)
			if (tick == null || tick.isECN())
				filteredBook.add(tick);
		return filteredBook.toArray(new Ticker.ExtendedL2Tick[filteredBook
				.size()]);
	}

	/**
	 * Reuses the previous array when its length matches the book, and allocates a new one
	 * otherwise.
	 */
	private int[] createCellBackgroundStyles(
			Ticker.ExtendedL2Tick[] book, int[] cellBackgroundStyles) {
		if (cellBackgroundStyles == null
				|| cellBackgroundStyles.length != book.length)
			cellBackgroundStyles = new int[book.length];
		// Leading null entries are skipped, so level 0 starts at the first real tick. Their style
		// slots are never read, because getCellBackgroundStyle only looks up non-null ticks.
		int offset = 0;
		while (offset < book.length && book[offset] == null)
			offset++;
		int levelIx = 0;
		for (int i = offset; i < book.length; i++) {
			Ticker.ExtendedL2Tick tick = book[i];
			// The level advances each time a tick's val differs from the previous row's. For
			// example, vals 10.0, 10.0, 9.9, 9.8 give levels 0, 0, 1, 2. Once levelIx reaches 5,
			// isLevelSupported fails, the index stops advancing, and every remaining row gets -1.
			if (SpecialStyleDescriptors.isLevelSupported(levelIx) && i > offset
					&& tick.val != book[i - 1].val)
				levelIx++;
			cellBackgroundStyles[i] = SpecialStyleDescriptors
					.isLevelSupported(levelIx) ? STYLE_DESCRIPTOR
					.getSpecialCellStyleIndex(SpecialStyleDescriptors
							.getLevelStyleIndex(levelIx)) : -1;
		}
		return cellBackgroundStyles;
	}

	private void update() {
		assert SwingUtilities.isEventDispatchThread();
		if (ticker == null) {
			askBook = EMPTY_BOOK;
			bidBook = EMPTY_BOOK;
			return;
		}
		// The row count is captured before the books are replaced, to choose between a full data
		// change and a row update below.
		int oldRowCount = getRowCount();
		// Full-depth mode reads the snapshot books, and normal mode reads the incremental books.
		// Both are scoped to the current account.
		Ticker.ExtendedL2Tick[] origAskBook = fullDepth ? ticker
				.getSnapshotAskBook(account) : ticker.getAskBook(account);
		Ticker.ExtendedL2Tick[] origBidBook = fullDepth ? ticker
				.getSnapshotBidBook(account) : ticker.getBidBook(account);
		Ticker.AgingOwnOrderTick ask = ticker.getAsk(account);
		Ticker.AgingOwnOrderTick bid = ticker.getBid(account);
		// The same inputs are passed twice, and only the boolean differs: true yields the ask side
		// with own orders merged in, and false yields the bid side.
		askBook = TickerHelper.addOwnOrders(environment,
				ticker.getInstrumentExchange(), origBidBook, bid,
				origAskBook, ask, null, account, true,
				XTPMain.leveltwo_alignTopOfBook);
		bidBook = TickerHelper.addOwnOrders(environment,
				ticker.getInstrumentExchange(), origBidBook, bid,
				origAskBook, ask, null, account, false,
				XTPMain.leveltwo_alignTopOfBook);
		// ECN filtering runs after own orders are merged, so it is applied to the merged books
		// before level styles are computed.
		askBook = filterECNTicks(askBook);
		bidBook = filterECNTicks(bidBook);
		askCellBackgroundStyles = createCellBackgroundStyles(askBook,
				askCellBackgroundStyles);
		bidCellBackgroundStyles = createCellBackgroundStyles(bidBook,
				bidCellBackgroundStyles);

		// A changed row count needs a full data change event. Otherwise, every existing row is
		// repainted in place.
		if (oldRowCount != getRowCount())
			fireTableDataChanged();
		else
			fireTableRowsUpdated(0, getRowCount() - 1);
	}
}
