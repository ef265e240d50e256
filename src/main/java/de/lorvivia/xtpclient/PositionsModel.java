/*
 * Builds the rows of a Swing table of trading positions by merging portfolio entries, loan
 * portfolio entries, executed orders from an order book request and cash balances into one row per
 * position key, plus account, instrument, Greek and total sum rows. Listener callbacks record what
 * changed in the shared ThreadInput under its own lock and then call startUpdate. The refresh
 * thread manager takes a snapshot of that input, runs rebuildPosList on it and hands the sorted
 * result to setPosList, which merges it into the displayed row list and fires row events. While
 * the book, portfolio or loan portfolio is still loading, startUpdate defers rebuilding.
 * getValueAt maps each IX_ column index to a value of the row's Entry.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.Greeks;
import de.lorvivia.toolkit.MultiKey2;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.toolkit.TickDate;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.toolkit.history.HistoryMarker;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.CompositeOrderFilterer;
import de.lorvivia.xtpclient.filter.FilterAccount;
import de.lorvivia.xtpclient.filter.FilterInstrument;
import de.lorvivia.xtpclient.loans.LoanPortfolio;
import de.lorvivia.xtpclient.lookup.CDSwingInstrumentExchangeGermanHomeLookup;
import de.lorvivia.xtpclient.lookup.Lookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeHomeLookup;
import de.lorvivia.xtpclient.lookup.SwingInstrumentExchangeLookup;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderExec;
import de.lorvivia.xtpclient.positions.CashEntry;
import de.lorvivia.xtpclient.positions.Entry;
import de.lorvivia.xtpclient.positions.EntryKey;
import de.lorvivia.xtpclient.positions.GreekSumEntry;
import de.lorvivia.xtpclient.positions.OptionPosEntry;
import de.lorvivia.xtpclient.positions.PosEntry;
import de.lorvivia.xtpclient.positions.PriceStats;
import de.lorvivia.xtpclient.positions.SumEntry;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.ExchangeNameFormatting;
import de.lorvivia.xtpclient.table.ExchangeSymbolFormatting;
import de.lorvivia.xtpclient.table.ExtendedNumber;
import de.lorvivia.xtpclient.table.SelectableExchange;
import de.lorvivia.xtpclient.table.ValidatedValueFormatting;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class PositionsModel extends XTPTableModel
	implements TickerListener.HighPriorityTickerListener,
	Portfolio.PortfolioChangeListener,
	BookRequestManager.Listener,
	Lookup.ChangeListener,
	Cash.Listener,
	MarginManager.Listener,
	Greeker.Listener
{
	/**
	 * Used in the code shown only to warn when an instrument exchange lookup fails.
	 */
	private static final Logger L = Logger.getLogger(PositionsModel.class.getName());
	
	/**
	 * Style ID of the portfolio view; it also scopes the ValidatedValueFormatting of the value
	 * columns set up in PositionsStyleDescriptor.
	 */
	public static final String PORTFOLIO_STYLE_ID = "portfolio";
	/**
	 * Style ID of the trade statistics view, used by STYLE_DESCRIPTOR.
	 */
	public static final String TRADE_STATS_STYLE_ID = "positions";
	
	/**
	 * Each IX_ constant is a column index into COLUMN_DEFS and the case label getValueAt switches
	 * on, so a new column needs a matching constant, array position and case.
	 */
	public static final int IX_ACCOUNT = 0;
	public static final int IX_INSTRUMENTID = 1;
	public static final int IX_INSTRUMENTSYMBOL = 2;
	public static final int IX_MSPID = 3;
	public static final int IX_WKN = 4;
	public static final int IX_INSTRUMENTNAME = 5;
	public static final int IX_CAPITAL_REQUIRED_PERCENT = 6;
	public static final int IX_CAPITAL_REQUIRED = 7;
	public static final int IX_BUYSIZE = 8;
	public static final int IX_BUYAVG = 9;
	public static final int IX_SELLSIZE = 10;
	public static final int IX_SELLAVG = 11;
	public static final int IX_NETSIZE = 12;
	public static final int IX_NETAVG = 13;
	public static final int IX_NETVAL = 14;
	public static final int IX_UNREALISED_COST = 15;
	public static final int IX_UNREALISED_AVG = 16;
	public static final int IX_REFPRICE = 17;
	public static final int IX_PROFIT = 18;
	public static final int IX_NET_PROFIT = 19;
	public static final int IX_REALISED_PROFIT = 20;
	public static final int IX_UNREALISED_PROFIT = 21;
	public static final int IX_DAYPROFIT_START_PRICE = 22;
	public static final int IX_DAYPROFIT = 23;
	public static final int IX_DAY_REALISED_PROFIT = 24;
	public static final int IX_FEES = 25;
	public static final int IX_NUMTRADES = 26;
	public static final int IX_COUNTRY = 27;
	public static final int IX_CURRENCY = 28;
	public static final int IX_EXCHANGE_SYMBOL = 29;
	public static final int IX_EXCHANGE_NAME = 30;
	public static final int IX_REFEXCHANGE_SYMBOL = 31;
	public static final int IX_REFEXCHANGE_NAME = 32;
	public static final int IX_MARGIN = 33;
	public static final int IX_THEOPRICE = 34;
	public static final int IX_DELTA = 35;
	public static final int IX_GAMMA = 36;
	public static final int IX_THETA = 37;
	public static final int IX_RHO = 38;
	public static final int IX_VEGA = 39;
	public static final int IX_VOLATILITY = 40;
	public static final int IX_INTERESTRATE = 41;
	public static final int IX_CLOSE_POS_BUT = 42;
	public static final int IX_LOAN_SIZE = 43;
	public static final int IX_BID = 44;
	public static final int IX_ASK = 45;
	public static final int IX_MAX_BID_ASK_TIME = 46;
	public static final int IX_CHANGE = 47;
	public static final int IX_CHANGEPERC = 48;
	public static final int IX_INSTRUMENT_TYPE = 49;
	public static final int IX_INSTRUMENT_EXCHANGE_SYMBOL = 50;
	public static final int IX_LAST = 51;
	public static final int IX_LAST_TIME = 52;
	public static final int IX_UNREALISED_PROFIT_PERCENT = 53;
	public static final int IX_CHANGE_REF_CUR = 54;
	public static final int IX_CHANGE_REF_CUR_VALUE = 55;
	public static final int IX_LAST_REF_CUR = 56;
	public static final int IX_BID_REF_CUR = 57;
	public static final int IX_ASK_REF_CUR = 58;
	public static final int IX_REF_CURRENCY = 59;
	public static final int IX_NETCOST = 60;
											
	/**
	 * The ColumnDef at position i describes the column whose IX_ constant equals i, for example
	 * "netvol" at 12 for IX_NETSIZE; reordering entries without renumbering the constants shifts
	 * every value into the wrong column.
	 */
	public static final ColumnDef<?>[] COLUMN_DEFS = {
		new ColumnDef<String>("account", "PositionsModel.accountColumnName", "PositionsModel.accountColumnDescription", String.class, null, ColumnDef.FLAGS_ACCOUNTS),
		new ColumnDef<String>("instrumentID", "PositionsModel.isinColumnName", "PositionsModel.isinColumnDescription", String.class),
		new ColumnDef<String>("instrument", "PositionsModel.symbolColumnName", "PositionsModel.symbolColumnDescription", String.class),
		new ColumnDef<String>("mspid", "PositionsModel.mspidColumnName", "PositionsModel.mspidColumnDescription", String.class),
		new ColumnDef<String>("wkn", "PositionsModel.wknColumnName", "PositionsModel.wknColumnDescription", String.class),
		new ColumnDef<String>("name", "PositionsModel.nameColumnName", "PositionsModel.nameColumnDescription", String.class, NaturalOrderComparator.CASE_LAST_STRING_COMPARATOR),
		new ColumnDef<String>("capitalRequiredPercent", "PositionsModel.capitalRequiredPercentColumnName", "PositionsModel.capitalRequiredPercentColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("capitalRequired", "PositionsModel.capitalRequiredColumnName", "PositionsModel.capitalRequiredColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("buyvol", "PositionsModel.buySizeColumnName", "PositionsModel.buySizeColumnDescription", String.class, null, ColumnDef.FLAGS_RATIONAL_SIZE),
		new ColumnDef<String>("buyavg", "PositionsModel.buyAveragePriceColumnName", "PositionsModel.buyAveragePriceColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("sellvol", "PositionsModel.sellSizeColumnName", "PositionsModel.sellSizeColumnDescription", String.class, null, ColumnDef.FLAGS_RATIONAL_SIZE),
		new ColumnDef<String>("sellavg", "PositionsModel.sellAveragePriceColumnName", "PositionsModel.sellAveragePriceColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("netvol", "PositionsModel.netSizeColumnName", "PositionsModel.netSizeColumnDescription", String.class, null, ColumnDef.FLAGS_RATIONAL_SIZE),
		new ColumnDef<String>("netavg", "PositionsModel.netAverageCostColumnName", "PositionsModel.netAverageCostColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("netval", "PositionsModel.netValueColumnName", "PositionsModel.netValueColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("unrealisedCost", "PositionsModel.unrealisedCostColumnName", "PositionsModel.unrealisedCostColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("unrealisedAvg", "PositionsModel.unrealisedAverageCostColumnName", "PositionsModel.unrealisedAverageCostColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("xtrprice", "PositionsModel.referencePrice", "PositionsModel.referencePriceDescription", String.class, null, ColumnDef.FLAGS_PRICE),
		new ColumnDef<String>("pandl", "PositionsModel.profitColumnName", "PositionsModel.profitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("netPandl", "PositionsModel.netProfitColumnName", "PositionsModel.netProfitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("pandlRealised", "PositionsModel.realisedProfitColumnName", "PositionsModel.realisedProfitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("pandlUnrealised", "PositionsModel.unrealisedProfitColumnName", "PositionsModel.unrealisedProfitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("dayPandlOpenPrice", "PositionsModel.dayProfitOpenPriceColumnName", "PositionsModel.dayProfitOpenPriceColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("dayPandl", "PositionsModel.dayProfitColumnName", "PositionsModel.dayProfitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("dayPandlRealised", "PositionsModel.dayRealisedProfitColumnName", "PositionsModel.dayRealisedProfitColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("fees", "PositionsModel.feesColumnName", "PositionsModel.feesColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("numtrades", "PositionsModel.numberOfTradesColumnName", "PositionsModel.numberOfTradesColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
		new ColumnDef<String>("country", "PositionsModel.countryColumnName", "PositionsModel.countryColumnDescription", String.class),
		new ColumnDef<String>("currency", "PositionsModel.currencyColumnName", "PositionsModel.currencyColumnDescription", String.class),  
		new ColumnDef<String>("market", "PositionsModel.exchangeSymbolsColumnName", "PositionsModel.exchangeSymbolsColumnDescription", String.class),
		new ColumnDef<String>("exchangeNames", "PositionsModel.exchangeNamesColumnName", "PositionsModel.exchangeNamesColumnDescription", String.class),
		new ColumnDef<RefExchangeSymbolValue>("refexchange", "PositionsModel.referenceExchangeSymbolColumnName", "PositionsModel.referenceExchangeSymbolColumnDescription", RefExchangeSymbolValue.class, new XTPTableModel.ComparatorWrapper(SelectableExchange.class, SelectableExchange.EXCHANGE_SYMBOL_STRINGIFIER)),
		new ColumnDef<RefExchangeNameValue>("refExchangeName", "PositionsModel.referenceExchangeNameColumnName", "PositionsModel.referenceExchangeNameColumnDescription", RefExchangeNameValue.class, new XTPTableModel.ComparatorWrapper(SelectableExchange.class, SelectableExchange.EXCHANGE_NAME_OR_EMPTY_STRINGIFIER)),
		new ColumnDef<String>("margin", "PositionsModel.marginColumnName", "PositionsModel.marginColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("theoPrice", "PositionsModel.fairPriceColumnName", "PositionsModel.fairPriceColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("delta", "PositionsModel.deltaColumnName", "PositionsModel.deltaColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("gamma", "PositionsModel.gammaColumnName", "PositionsModel.gammaColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("theta", "PositionsModel.thetaColumnName", "PositionsModel.thetaColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("rho", "PositionsModel.rhoColumnName", "PositionsModel.rhoColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("vega", "PositionsModel.vegaColumnName", "PositionsModel.vegaColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("volatility", "PositionsModel.volatilityColumnName", "PositionsModel.volatilityColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("rate", "PositionsModel.interestRateColumnName", "PositionsModel.interestRateColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<PosEntry>("closePosBut", "PositionsModel.closeColumnName", "PositionsModel.closeColumnDescription", PosEntry.class),
		new ColumnDef<String>("loanSize", "PositionsModel.loanSizeColumnName", "PositionsModel.loanSizeColumnDescription", String.class, null, ColumnDef.FLAGS_SIZE),
		new ColumnDef<QuoteValue>("bidPrice", "PositionsModel.referenceBidPriceColumnName", "PositionsModel.referenceBidPriceColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<QuoteValue>("askPrice", "PositionsModel.referenceAskPriceColumnName", "PositionsModel.referenceAskPriceColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("maxBidAskTime", "PositionsModel.referenceBidAskTimeColumnName", "PositionsModel.referenceBidAskTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME),
		new ColumnDef<String>("change", "PositionsModel.referenceChangeColumnName", "PositionsModel.referenceChangeColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("changePercent", "PositionsModel.referenceChangePercentColumnName", "PositionsModel.referenceChangePercentColumnDescription", String.class, null, ColumnDef.FLAGS_CD_PERCENT),
		new ColumnDef<String>("instrumentType", "PositionsModel.instrumentTypeColumnName", "PositionsModel.instrumentTypeColumnDescription", String.class),
		new ColumnDef<String>("instrumentExchange", "PositionsModel.ieSymbolColumnName", "PositionsModel.ieSymbolColumnDescription", String.class),
		new ColumnDef<QuoteValue>("lastPrice", "PositionsModel.referenceLastPriceColumnName", "PositionsModel.referenceLastPriceColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("lastTime", "PositionsModel.referenceLastTimeColumnName", "PositionsModel.referenceLastTimeColumnDescription", String.class, null, ColumnDef.FLAGS_TIME),
		new ColumnDef<String>("pandlUnrealisedPercent", "PositionsModel.unrealisedProfitPercentColumnName", "PositionsModel.unrealisedProfitPercentColumnDescription", String.class, null, ColumnDef.FLAGS_CD_PERCENT),
		new ColumnDef<String>("changeRefCurrency", "PositionsModel.referenceChangeRefCurrencyColumnName", "PositionsModel.referenceChangeRefCurrencyColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("changeRefCurrencyValue", "PositionsModel.referenceChangeRefCurrencyValueColumnName", "PositionsModel.referenceChangeRefCurrencyValueColumnDescription", String.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<QuoteValue>("lastPriceRefCurrency", "PositionsModel.referenceLastPriceRefCurrencyColumnName", "PositionsModel.referenceLastPriceRefCurrencyColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<QuoteValue>("bidPriceRefCurrency", "PositionsModel.referenceBidPriceRefCurrencyColumnName", "PositionsModel.referenceBidPriceRefCurrencyColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<QuoteValue>("askPriceRefCurrency", "PositionsModel.referenceAskPriceRefCurrencyColumnName", "PositionsModel.referenceAskPriceRefCurrencyColumnDescription", QuoteValue.class, null, EnumSet.of(ColumnDef.Flag.DOUBLE)),
		new ColumnDef<String>("refCurrency", "PositionsModel.referenceCurrencyColumnName", "PositionsModel.referenceCurrencyColumnDescription", String.class),
	};

	/**
	 * Empty marker type used here only as the declared class of the reference exchange symbol
	 * column, so that column can be told apart by its class.
	 */
	public static interface RefExchangeSymbolValue {
	}

	/**
	 * Empty marker type used here only as the declared class of the reference exchange name
	 * column.
	 */
	public static interface RefExchangeNameValue {
	}

	/**
	 * Empty marker type used here as the declared class of the bid, ask and last price columns,
	 * both in the entry's currency and in the ticker's currency.
	 */
	public static interface QuoteValue {
	}

	/**
	 * Columns hidden in the trade statistics style: margin, Greeks, the close button, loan size
	 * and live quote columns.
	 */
	public static final int[] TRADE_STATS_NUKE_COLUMNS = {IX_MARGIN, IX_THEOPRICE, IX_DELTA, IX_GAMMA, IX_THETA, IX_RHO, IX_VEGA, IX_CLOSE_POS_BUT, IX_DAY_REALISED_PROFIT, IX_LOAN_SIZE, IX_BID, IX_BID_REF_CUR, IX_ASK, IX_ASK_REF_CUR, IX_MAX_BID_ASK_TIME, IX_LAST, IX_LAST_REF_CUR, IX_LAST_TIME, IX_CHANGE, IX_CHANGEPERC};
	/**
	 * Greek columns, hidden in both styles whenever XTPMain.greeks_enabled is false.
	 */
	public static final int[] GREEK_NUKE_COLUMNS = {IX_DELTA, IX_GAMMA, IX_THETA, IX_RHO, IX_VEGA, IX_VOLATILITY, IX_INTERESTRATE};
	
	/**
	 * Columns hidden in the portfolio style: buy and sell statistics, trade count, country,
	 * exchanges, net profit and fees.
	 */
	private static final int[] PORTFOLIO_NUKE_COLUMNS = {
		IX_BUYSIZE, IX_BUYAVG, IX_SELLSIZE, IX_SELLAVG, IX_NUMTRADES,
		IX_COUNTRY, IX_EXCHANGE_SYMBOL, IX_EXCHANGE_NAME,
		IX_NET_PROFIT, IX_FEES
	};
	
	/**
	 * Columns hidden in both styles unless XTPMain.customer_cd is set.
	 */
	public static final int[] CD_NUKE_COLUMNS = {IX_CHANGE_REF_CUR_VALUE};
	
	/**
	 * These four constants index FLASH_CELL_STYLE_DESCRIPTORS, so their values must follow the
	 * order of that array.
	 */
	private static final int STYLE_FLASH_UPCHANGE = 0;
	private static final int STYLE_FLASH_DOWNCHANGE = 1;
	private static final int STYLE_UPCHANGE = 2;
	private static final int STYLE_DOWNCHANGE = 3;
	
	public static class PositionsStyleDescriptor extends StyleDescriptor
	{
		/**
		 * One style descriptor per column, built from COLUMN_DEFS and shared by both style
		 * descriptors; the static block then replaces the default formatting of the reference
		 * exchange columns and of columns whose values carry a validity.
		 */
		private static final ColumnDef.ColumnCellStyleDescriptor[] POSITIONS_COLUMN_STYLE_DESCRIPTORS
		= ColumnDef.createColumnCellStyleDescriptors(COLUMN_DEFS);
		static {
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_REFEXCHANGE_SYMBOL].setDefaultFormatting(new ExchangeSymbolFormatting());
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_REFEXCHANGE_NAME].setDefaultFormatting(new ExchangeNameFormatting());
			// Values here can be ValidatedValue objects from getValueAt, so they get a formatting
			// tied to the portfolio style ID and the column's own ID.
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_CAPITAL_REQUIRED].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_CAPITAL_REQUIRED].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_PROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_PROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NET_PROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NET_PROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_UNREALISED_PROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_UNREALISED_PROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NETVAL].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NETVAL].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_DAYPROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_DAYPROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_DAY_REALISED_PROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_DAY_REALISED_PROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_REALISED_PROFIT].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_REALISED_PROFIT].getID()));
			POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NETAVG].setDefaultFormatting(new ValidatedValueFormatting(PORTFOLIO_STYLE_ID, POSITIONS_COLUMN_STYLE_DESCRIPTORS[IX_NETAVG].getID()));
		}
		private static final CellStyleDescriptor[] FLASH_CELL_STYLE_DESCRIPTORS = {
			DEFAULT_FLASH_UPWARD_CELL_STYLE_DESCRIPTOR,
			DEFAULT_FLASH_DOWNWARD_CELL_STYLE_DESCRIPTOR,
			DEFAULT_CHANGE_UPWARD_CELL_STYLE_DESCRIPTOR,
			DEFAULT_CHANGE_DOWNWARD_CELL_STYLE_DESCRIPTOR
		};
		/**
		 * Passes the shared cell, flash and column descriptors to the base class, then hides the
		 * given columns. Greek and CD-only columns are hidden as well, depending on the XTPMain
		 * flags. Both instances below are built during static initialization of PositionsModel, so
		 * those flags must be set before the class is first initialized.
		 */
		public PositionsStyleDescriptor(String id, int[] nukeColumns) {
			super(id,
				StandardStyleDescriptor.standardStandardCellStyleDescriptors,
				FLASH_CELL_STYLE_DESCRIPTORS,
				POSITIONS_COLUMN_STYLE_DESCRIPTORS,
				CashPanel.NON_TABLE_CELL_STYLES,
				COLUMN_DEFS);
			for (int i = 0; i < nukeColumns.length; i++)
				nukeColumn(nukeColumns[i]);
			if (!XTPMain.greeks_enabled) {
				for (int i = 0; i < GREEK_NUKE_COLUMNS.length; i++)
					nukeColumn(GREEK_NUKE_COLUMNS[i]);
			}
			if (!XTPMain.customer_cd) {
				for (int cdNukeColumn : CD_NUKE_COLUMNS)
					nukeColumn(cdNukeColumn);
			}
		}
	}
	
	/**
	 * getCellStyle and the up, down and flash style lookups of every model instance go through
	 * this descriptor.
	 */
	public static final StyleDescriptor STYLE_DESCRIPTOR =
		new PositionsStyleDescriptor(TRADE_STATS_STYLE_ID, TRADE_STATS_NUKE_COLUMNS);
	/**
	 * Descriptor for the portfolio view; it differs from STYLE_DESCRIPTOR only in its ID and its
	 * set of hidden columns.
	 */
	public static final StyleDescriptor PORTFOLIO_STYLE_DESCRIPTOR =
		new PositionsStyleDescriptor(PORTFOLIO_STYLE_ID, PORTFOLIO_NUKE_COLUMNS);
	
	/**
	 * How finely positions of one account and instrument are split into rows. getOrMakePosEntry
	 * clears the exchange, country and currency parts of the key that the chosen mode does not
	 * use.
	 */
	public enum SplitBy
	{
		NONE,
		CURRENCY,
		COUNTRY,
		EXCHANGE
	}
	
	/**
	 * Options read by rebuildPosList; ThreadInput.take clones them, so a rebuild in progress is
	 * not affected by setters changing the live copy.
	 */
	public static class PositionFilter implements Cloneable
	{
		/**
		 * When set, positions with zero net size and zero loan size are dropped from the rebuilt
		 * rows.
		 */
		public boolean hideZeroPositions;
		public boolean includePortfolio, includeCash;
		/**
		 * Account sums are shown by default and instrument sums are not; portfolio and cash
		 * inclusion both start as false.
		 */
		public boolean accountSumsShown = true;
		public boolean instrumentSumsShown = false;
		public SplitBy splitBy = SplitBy.NONE;

		/**
		 * super.clone copies field by field, which gives an independent copy because all fields
		 * are primitives or enum constants. The catch branch returns null but cannot be reached,
		 * since the class implements Cloneable.
		 */
		@Override
		public Object clone() {
			Object clone;
			try {
				clone = super.clone();
			} catch (CloneNotSupportedException e) {
				clone = null;
			}
			return clone;
		}
	}
	
	/**
	 * Pending input for the next rebuild, shared between listener callbacks and the refresh
	 * thread. In the code shown every access goes through a lock on the model's threadInput
	 * instance. Callers record changes with the add methods, and take hands everything over to one
	 * rebuild and resets the pending state.
	 */
	public static class ThreadInput
	{
		/**
		 * Live options changed by the model's setters; each snapshot gets a clone of it.
		 */
		PositionFilter oldFilter = new PositionFilter();
		/**
		 * Current order book request; bookRequestReset compares against it to ignore callbacks for
		 * replaced requests.
		 */
		BookRequestManager.Request bookRequest;
		HistoryRange range;
		CompositeOrderFilterer filter;
		/**
		 * Reference exchange picked by the user per entry key; created on first use and may be
		 * null until then.
		 */
		Map<EntryKey, Exchange> referenceExchanges;
		boolean updateAllRequired;
		Set<Ticker> tickerUpdatesRequired;
		Set<Order> orderUpdatesRequired;
		Set<MarginUpdate> marginUpdatesRequired;
		Set<Greeker> greekerUpdatesRequired;

		/**
		 * Once a full update is pending, single ticker updates are not recorded. The set is only
		 * allocated when the first update arrives.
		 */
		public void addTickerUpdate(Ticker ticker) {
			if (updateAllRequired)
				return;
			if (tickerUpdatesRequired == null)
				tickerUpdatesRequired = new HashSet<Ticker>();
			tickerUpdatesRequired.add(ticker);
		}
		
		/**
		 * Follows the same rules as addTickerUpdate: ignored while a full update is pending, set
		 * allocated lazily.
		 */
		public void addOrderUpdate(Order order) {
			if (updateAllRequired)
				return;
			if (orderUpdatesRequired == null)
				orderUpdatesRequired = new HashSet<Order>();
			orderUpdatesRequired.add(order);
		}
		
		/**
		 * Each call records a MarginUpdate key, so repeated changes for one account and instrument
		 * collapse into one set element.
		 */
		public void addMarginUpdate(Account acc, String isin) {
			if (updateAllRequired)
				return;
			if (marginUpdatesRequired == null)
				marginUpdatesRequired = new HashSet<MarginUpdate>();
			marginUpdatesRequired.add(new MarginUpdate(acc, isin));
		}
		
		/**
		 * Follows the same rules as addTickerUpdate, for Greeks calculators.
		 */
		public void addGreekerUpdate(Greeker greeker) {
			if (updateAllRequired)
				return;
			if (greekerUpdatesRequired == null)
				greekerUpdatesRequired = new HashSet<Greeker>();
			greekerUpdatesRequired.add(greeker);
		}
		
		/** Requests an update of the whole model, dropping pending ticker, order and margin updates. */
		public void addAllUpdate() {
			updateAllRequired = true;
			tickerUpdatesRequired = null;
			orderUpdatesRequired = null;
			marginUpdatesRequired = null;
		}

		/**
		 * The caller must hold the lock on this instance; getThreadInput does. The options are
		 * cloned and the reference exchange map is copied, so later setReferenceExchange calls
		 * cannot change a rebuild in progress. Range, book request and filter are shared by
		 * reference. The pending flag and update sets move to the snapshot and are reset here, so
		 * each change is handed over once.
		 */
		public ThreadInput take()
		{
			ThreadInput take = new ThreadInput();
			take.oldFilter = (PositionFilter)oldFilter.clone();
			take.range = range;
			take.bookRequest = bookRequest;
			if (referenceExchanges == null)
				take.referenceExchanges = Collections.emptyMap();
			else
				take.referenceExchanges = new HashMap<EntryKey, Exchange>(referenceExchanges);
			take.filter = filter;
			take.updateAllRequired = updateAllRequired;
			take.tickerUpdatesRequired = tickerUpdatesRequired;
			take.orderUpdatesRequired = orderUpdatesRequired;
			take.marginUpdatesRequired = marginUpdatesRequired;
			take.greekerUpdatesRequired = greekerUpdatesRequired;
			
			updateAllRequired = false;
			tickerUpdatesRequired = null;
			orderUpdatesRequired = null;
			marginUpdatesRequired = null;
			greekerUpdatesRequired = null;
			return take;
		}
	}
	
	/** Identifies that the margin for the given instrument has changed. */
	private static final class MarginUpdate
	{
		/**
		 * Compared by identity in equals and dereferenced in hashCode, so both this and
		 * instrumentID must be non-null.
		 */
		public final Account account;
		public final String instrumentID;
		public MarginUpdate(Account account, String isin)
		{
			this.account = account;
			this.instrumentID = isin;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MarginUpdate mu = (MarginUpdate) obj;
			// Accounts are compared by reference and instrument IDs by string equality; hashCode
			// XORs the hashes of the same two fields, which keeps it consistent with equals.
			return (mu.account == account && mu.instrumentID.equals(instrumentID));
		}

		@Override
		public int hashCode()
		{
			return account.hashCode() ^ instrumentID.hashCode();
		}
	}
	
	/**
	 * Returns the sum row for the account, creating it with a null instrument ID on first use.
	 * Every position of that account and its cash are later added to this same object.
	 */
	private static SumEntry getOrMakeAccountSumEntry(PositionFilter posFilter, Map<Account, SumEntry> sumByAccount, Account account)
	{
		SumEntry accountSumEntry = sumByAccount.get(account);
		if (accountSumEntry == null)
		{
			accountSumEntry = new SumEntry(account, null);
			sumByAccount.put(account, accountSumEntry);
		}
		return accountSumEntry;
	}

	/**
	 * Returns the sum row for the instrument ID, creating it with a null account on first use.
	 */
	private static SumEntry getOrMakeInstrumentSumEntry(PositionFilter posFilter, Map<String, SumEntry> sumByInstrumentID, String instrumentID)
	{
		SumEntry accountSumEntry = sumByInstrumentID.get(instrumentID);
		if (accountSumEntry == null)
		{
			accountSumEntry = new SumEntry(null, instrumentID);
			sumByInstrumentID.put(instrumentID, accountSumEntry);
		}
		return accountSumEntry;
	}
	
	/**
	 * Builds the EntryKey for a position and returns the existing row or a new one.
	 * missingBuyPrice works in three states. TRUE or FALSE picks that key flag directly. Null
	 * first tries the TRUE key and then falls back to FALSE; if neither exists, a new entry is
	 * created under the FALSE key. The kind of lookup and of entry is chosen only when the row is
	 * created.
	 */
	private static PosEntry getOrMakePosEntry(XTPEnvironment environment, PositionFilter posFilter, Map<EntryKey, Entry> posMap, Account account, final String isin, String currency, final Exchange exchange, Map<String, String> moreProperties, Map<EntryKey, Exchange> referenceExchanges, Boolean missingBuyPrice)
	{
		PosEntry p = null;
		String exchangeID = exchange == null ? null : exchange.getID();
		String country = exchange == null ? null : exchange.getCountry();
		// Example: with CURRENCY, buys of one instrument in two currencies on two exchanges give
		// two rows, one per currency; with NONE the same executions share a single row.
		switch (posFilter.splitBy)
		{
		case NONE:
			exchangeID = null;
			country = null;
			currency = null;
			break;
		case CURRENCY:
			exchangeID = null;
			country = null;
			break;
		case COUNTRY:
			exchangeID = null;
			break;
		default:
			break;
		}
		EntryKey key = new EntryKey(account, isin, country, currency, exchangeID, moreProperties, missingBuyPrice == null ? true : missingBuyPrice);
		p = (PosEntry) posMap.get(key);
		// Only processPortfolio can create TRUE-flagged keys, so the fallback lets sells and loan
		// entries join a portfolio position that has a missing buy price before an ordinary row is
		// made.
		if (p == null && missingBuyPrice == null) {
			key = new EntryKey(account, isin, country, currency, exchangeID, moreProperties, false);
			p = (PosEntry) posMap.get(key);
		}
		if (p == null)
		{
			// Looked up with the final key, so a reference exchange chosen for a FALSE-flagged row
			// does not apply to a TRUE-flagged row of the same instrument.
			final Exchange referenceExchange = referenceExchanges.get(key);
			SwingInstrumentExchangeLookup lookup;
			if (referenceExchange != null)
				lookup = new SwingInstrumentExchangeLookup(isin + "." + referenceExchange.getID())
				{
					// listeners added after the lookup has finished are notified at once
					@Override
					public void addLookupChangeListener(Lookup.ChangeListener listener)
					{
						// Holds the superclass's listener lock across the state check and the
						// registration, so a listener added after the lookup has left the LOOKING
						// state is called right away instead of waiting for a change.
						synchronized (listeners)
						{
							Lookup.State state = getState();
							if (state != Lookup.State.LOOKING)
								listener.lookupChanged(this);
							super.addLookupChangeListener(listener);
						}
					}
				};
			else if (exchangeID != null)
				lookup = new SwingInstrumentExchangeLookup(isin + "." + exchangeID);
			else {
				// With no exchange in the key, a home lookup is used. For customer_cd the German
				// home variant is the default, but a VERWAHRART property, when present, chooses it
				// only for "004" or "200" and the plain home lookup for any other value.
				boolean useCDGermanHomeLookup = XTPMain.customer_cd;
				if (XTPMain.customer_cd && moreProperties != null) {
					String verwahrart = moreProperties.get("VERWAHRART");
					if (verwahrart != null)
						useCDGermanHomeLookup = "004".equals(verwahrart) || "200".equals(verwahrart);
				}
				if (useCDGermanHomeLookup)
					lookup = new CDSwingInstrumentExchangeGermanHomeLookup(isin);
				else
					lookup = new SwingInstrumentExchangeHomeLookup(isin);
			}
			// An option row is created only if the lookup has already found its instrument
			// exchange at this moment; otherwise the row stays a plain PosEntry for this rebuild,
			// even for an option.
			if (XTPMain.greeks_enabled && lookup.getState() == Lookup.State.FOUND) {
				InstrumentExchange ie = lookup.getInstrumentExchange();
				if (ie.getInstrument() instanceof Option) {
					p = new OptionPosEntry(environment, key, ie, referenceExchange, lookup);
					posMap.put(key, p);
					return p;
				}
			}
			p = new PosEntry(environment.getMarginManager(), key, referenceExchange, lookup);
			posMap.put(key, p);
		}
		return p;		
	}
	
	/**
	 * Copies the request's orders to an array while holding the lock on that set, so the loop does
	 * not run over a set that is still changing. Each order is then added once for every distinct
	 * set of execution portfolio properties, with null counted as one set. Example: executions
	 * carrying {A}, {A}, null, null, {B} lead to three addOrder calls, on up to three rows. Orders
	 * without executions add nothing.
	 */
	private static void processOrders(XTPEnvironment environment, PositionFilter posFilter, BookRequestManager.Request bookRequest, HistoryMarker startMarker, HistoryMarker endMarker, Map<EntryKey, Entry> posMap, Map<EntryKey, Exchange> referenceExchanges)
	{
		Set<Order> requestedOrders = bookRequest.getOrders();
		Order[] orderlistArray;
		synchronized (requestedOrders)
		{
			orderlistArray = new Order[requestedOrders.size()];
			orderlistArray = requestedOrders.toArray(orderlistArray);
		}
		int totalOrders = orderlistArray.length;
		for (int c = 0; c < totalOrders; c++)
		{
			Order o = orderlistArray[c];
			boolean nullMorePropertiesDone = false;
			Set<Map<String, String>> morePropertiesDone = null;
			OrderExec[] execs = o.getExecs();
			if (execs.length > 0)
				for (OrderExec exec : execs) {
					Map<String, String> execPortfolioProperties = exec.getPortfolioProperties();
					if (execPortfolioProperties == null) {
						if (nullMorePropertiesDone)
							continue;
						else
							nullMorePropertiesDone = true;
					} else {
						if (morePropertiesDone != null) {
							if (morePropertiesDone.contains(execPortfolioProperties))
								continue;
						} else
							morePropertiesDone = new HashSet<Map<String,String>>();
						morePropertiesDone.add(execPortfolioProperties);
					}
					// Buy orders never match "missing buy price" portfolio entries. Other
					// types try that entry first, as in getOrMakePosEntry.
					PosEntry p = getOrMakePosEntry(environment, posFilter, posMap, o.getAccount(), o.getInstrumentID(), o.getCurrency(), o.getExchange(), execPortfolioProperties, referenceExchanges, o.getType() == Order.TYPE_BUY ? Boolean.FALSE : null);
					p.addOrder(o, startMarker, endMarker);
				}
		}
	}
	
	/**
	 * Adds every portfolio entry that passes the account and instrument sub-filters, where
	 * present. Currency and exchange are passed as null, so under any split other than NONE a
	 * portfolio row has no currency, country or exchange in its key and stays apart from order
	 * rows whose key has them.
	 */
	private static void processPortfolio(XTPEnvironment environment, PositionFilter posFilter, CompositeOrderFilterer filter, Map<EntryKey, Entry> posMap, Map<EntryKey, Exchange> referenceExchanges)
	{
		FilterAccount filterAccount = (FilterAccount) filter.getSubFilter("account");
		FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument");
		Iterator<Portfolio.PortfolioEntry> pit = environment.getPortfolio().getIterator();
		while (pit.hasNext())
		{
			Portfolio.PortfolioEntry pf = pit.next();
			if (filterAccount != null && !filterAccount.filterAccount(pf.account))
				continue;
			if (filterInstrument != null && !filterInstrument.filterInstrumentID(pf.instrumentID))
				continue;
			// Only for customer_cd: a nonzero total buy size with a total buy cost of exactly 0.0,
			// such as 100 shares at cost 0, marks the entry as missing its buy price and keys it
			// with the TRUE flag.
			boolean buyPriceMissing = XTPMain.customer_cd
			&& pf.buyTotalSize.compareTo(BigDecimal.ZERO) != 0
			&& Double.compare(pf.buyTotalCost, 0) == 0;
			PosEntry p = getOrMakePosEntry(environment, posFilter, posMap, pf.account, pf.instrumentID, null, null, pf.moreProperties, referenceExchanges, buyPriceMissing);
			p.addPortfolio(pf);
		}
	}
	
	private static void processLoanPortfolio(XTPEnvironment environment, PositionFilter positionFilter, CompositeOrderFilterer filter, Map<EntryKey, Entry> posMap, Map<EntryKey, Exchange> referenceExchanges)
	{
		FilterAccount filterAccount = (FilterAccount) filter.getSubFilter("account");
		FilterInstrument filterInstrument = (FilterInstrument) filter.getSubFilter("instrument");
		LoanPortfolio loanPortfolio = environment.getLoanPortfolio();
		// Iterates the loan entry map while holding the loan portfolio's own lock. A null
		// missingBuyPrice lets loans join a missing-buy-price portfolio row first.
		synchronized(loanPortfolio) {
			for (LoanPortfolio.Entry loanPortfolioEntry : loanPortfolio.getEntryMap().values()) {
				if (filterAccount != null && !filterAccount.filterAccount(loanPortfolioEntry.entryKey.account))
					continue;
				if (filterInstrument != null && !filterInstrument.filterInstrumentID(loanPortfolioEntry.entryKey.instrumentID))
					continue;
				PosEntry p = getOrMakePosEntry(environment, positionFilter, posMap, loanPortfolioEntry.entryKey.account, loanPortfolioEntry.entryKey.instrumentID, null, null, null, referenceExchanges, null);
				p.addLoanPortfolioEntry(loanPortfolioEntry);
			}
		}
	}
	
	/**
	 * Adds a CashEntry for every cash entry of each account in the account sub-filter's
	 * collection. Without an account sub-filter no cash is added. An exclusive filter set is
	 * switched to non-exclusive while its collection is read and switched back afterwards. If the
	 * set stays exclusive after that call, no cash is added.
	 */
	private static void processCash(Cash.Manager cashManager, PositionFilter posFilter, CompositeOrderFilterer filter, List<CashEntry> entries)
	{
		FilterAccount filterAccount = (FilterAccount) filter.getSubFilter("account");
		if (filterAccount == null)
			return;
		
		boolean exc = filterAccount.getFilterSet().isExclusive();
		if (exc)
		{
			filterAccount.getFilterSet().setExclusive(false);
			if (filterAccount.getFilterSet().isExclusive())
				return;
		}
		
		Iterator<Account> it = filterAccount.getFilterSet().getCollection().iterator();
		while (it.hasNext())
		{
			Account acc = it.next();
			List<Cash.Entry> cashEntries = cashManager.getCashForAccount(acc);
			if (cashEntries != null)
				for (Cash.Entry cashEntry : cashEntries)
					entries.add(new CashEntry(cashEntry));
		}
		
		if (exc)
			filterAccount.getFilterSet().setExclusive(true);
	}

	/**
	 * Builds a fresh sorted map of all rows from a snapshot of the input and returns an empty map
	 * until both filter and range are set. Portfolio and loan rows are created before order rows,
	 * because only portfolio rows can carry the missing-buy-price key that orders try first.
	 */
	private static SortedMap<EntryKey, Entry> rebuildPosList(XTPEnvironment environment, PositionFilter positionFilter, BookRequestManager.Request bookRequest, HistoryRange range, CompositeOrderFilterer filter, Map<EntryKey, Exchange> referenceExchanges)
	{
		if (filter == null || range == null)
			return new TreeMap<EntryKey, Entry>();
		
		SortedMap<EntryKey, Entry> posMap = new TreeMap<EntryKey, Entry>();
		if (positionFilter.includePortfolio) {
			processPortfolio(environment, positionFilter, filter, posMap, referenceExchanges);
			processLoanPortfolio(environment, positionFilter, filter, posMap, referenceExchanges);
		}
		
		HistoryMarker startMarker = range.getStart(null);
		HistoryMarker endMarker = range.getEnd(null);
		long startCutoff = startMarker.getTime();
		// Orders are processed only when the range has a real start time and a book request
		// exists.
		if (startCutoff != Long.MIN_VALUE && bookRequest != null)
			processOrders(environment, positionFilter, bookRequest, startMarker, endMarker, posMap, referenceExchanges);
		
		// Every value in posMap is still a PosEntry here; cash, Greek and sum rows are added only
		// after this loop, because the loop casts each value to PosEntry.
		Iterator<Entry> pit = posMap.values().iterator();
		Map<Account, SumEntry> sumByAccount = positionFilter.accountSumsShown ? new HashMap<Account, SumEntry>() : null;
		Map<String, SumEntry> sumByInstrumentID = positionFilter.instrumentSumsShown ? new HashMap<String, SumEntry>() : null;
		SumEntry totalSumEntry = new SumEntry(null, null);
		// One MidnightCalc is shared by all rows of this rebuild.
		PosEntry.MidnightCalc midnightCalc = new PosEntry.MidnightCalc();
		while (pit.hasNext())
		{
			PosEntry p = (PosEntry)pit.next();
			p.processOrders(startMarker, endMarker, midnightCalc);
			// Rows without any trades and without a loan size are removed before any sum counts
			// them.
			if (p.numTrades == 0 && p.getLoanSize() == 0)
			{
				pit.remove();
				continue;
			}
			if (positionFilter.hideZeroPositions && p.netSize.signum() == 0 && p.getLoanSize() == 0)
			{
				pit.remove();
				continue;
			}
			// The last price is applied only when the row has a ticker; rows without one keep
			// prices based on orders and portfolio data.
			Ticker t = p.getTicker(environment);
			if (t != null)
				p.processLast(t);
			
			totalSumEntry.addPosition(p);
			if (sumByAccount != null) {
				SumEntry accountSumEntry = getOrMakeAccountSumEntry(positionFilter, sumByAccount, p.getAccount());
				accountSumEntry.addPosition(p);
			}
			if (sumByInstrumentID != null) {
				SumEntry instrumentSumEntry = getOrMakeInstrumentSumEntry(positionFilter, sumByInstrumentID, p.getInstrumentID());
				instrumentSumEntry.addPosition(p);
			}
		}
		
		final List<CashEntry> cashEntries;
		// Cash rows are keyed by account, the literal "<CASH>" and the currency, so each account
		// and currency pair gives one row. When account sums are on, the cash also goes into that
		// account's sum.
		if (positionFilter.includeCash) {
			cashEntries = new ArrayList<CashEntry>();
			processCash(environment.getCashManager(), positionFilter, filter, cashEntries);
			for (CashEntry cashEntry : cashEntries) {
				if (sumByAccount != null) {
					SumEntry sumEntry = getOrMakeAccountSumEntry(positionFilter, sumByAccount, cashEntry.getAccount());
					sumEntry.addCash(cashEntry);
				}
				posMap.put(new EntryKey(cashEntry.getAccount(), "<CASH>", null, cashEntry.getCurrency(), null, null, false), cashEntry);
			}
		} else
			cashEntries = null;
				
		// Collects the Greeks of all option rows by underlying instrument. Greeks of the same
		// underlying are combined pairwise, so three options give Greeks(Greeks(g1, g2), g3), and
		// a single option keeps its own Greeks object.
		Map<Instrument,List<Greeks>> underlyingToGreeks = new HashMap<Instrument,List<Greeks>>();
		for (Entry e : posMap.values()) {
			if (e instanceof OptionPosEntry) {
				OptionPosEntry ope = (OptionPosEntry)e;
				Instrument underlying = ope.getUnderlying();
				if (!underlyingToGreeks.containsKey(underlying))
					underlyingToGreeks.put(underlying, new ArrayList<Greeks>());
				underlyingToGreeks.get(underlying).add(ope.getGreeks());
			}
		}
		for (Instrument underlying : underlyingToGreeks.keySet()) {
			Greeks sumGreeks = null;
			for (Greeks g : underlyingToGreeks.get(underlying)) {
				if (sumGreeks == null)
					sumGreeks = g;
				else
					sumGreeks = new Greeks(sumGreeks, g);
			}
			GreekSumEntry greekSumEntry =new GreekSumEntry(underlying, sumGreeks);
			posMap.put(new EntryKey(null, greekSumEntry.getInstrumentID(), null, null, null, null, false), greekSumEntry);
		}

		// Sums are finished only after all positions and cash are added, then stored under keys
		// that have only an account, only an instrument ID, or nothing at all (the total).
		totalSumEntry.processSum();
		posMap.put(TOTAL_SUM_ENTRY_KEY, totalSumEntry);
		if (sumByAccount != null)
		{
			for (SumEntry accountSumEntry : sumByAccount.values())
			{
				accountSumEntry.processSum();
				posMap.put(new EntryKey(accountSumEntry.account, null, null, null, null, null, false), accountSumEntry);
			}
		}
		if (sumByInstrumentID != null)
		{
			for (SumEntry instrumentSumEntry : sumByInstrumentID.values())
			{
				instrumentSumEntry.processSum();
				posMap.put(new EntryKey(null, instrumentSumEntry.getInstrumentID(), null, null, null, null, false), instrumentSumEntry);
			}
		}
		
		return posMap;
	}
	
	/**
	 * Key of the grand total row; setPosList looks it up to keep or drop that row.
	 */
	private static final EntryKey TOTAL_SUM_ENTRY_KEY = new EntryKey(null, null, null, null, null, null, false);
	
	/**
	 * Refresh worker. getThreadInput takes a snapshot under the input lock, performThreadTask
	 * rebuilds from it alone, and handleThreadOutput installs the result and ends the loading
	 * state once no more waiting flags are set.
	 */
	public class PVRefreshThreadManager extends RefreshThreadManager<ThreadInput, SortedMap<EntryKey, Entry>>
	{
		public PVRefreshThreadManager()
		{
			super("Position Model Refresh Thread");
		}
		
		public ThreadInput getThreadInput()
		{
			ThreadInput input;
			// Taken under the same lock that the listener callbacks use, so no change recorded in
			// between is lost or handed over twice.
			synchronized (threadInput)
			{
				input = threadInput.take();
			}
			return input;
		}

		public void handleThreadOutput(SortedMap<EntryKey, Entry> threadOutput)
		{
			setPosList(threadOutput);
			checkWaiting();
		}

		public SortedMap<EntryKey, Entry> performThreadTask(ThreadInput threadInput)
		{
			return rebuildPosList(environment, threadInput.oldFilter, threadInput.bookRequest, threadInput.range, threadInput.filter, threadInput.referenceExchanges);
		}
	}
	
	private PVRefreshThreadManager refreshThreadManager = new PVRefreshThreadManager();
	
	private final XTPEnvironment environment;

	/**
	 * Lookups, tickers and Greeks calculators this model is registered with; each set is replaced
	 * whole in updateSubscriptions and emptied in unsubscribeAll.
	 */
	private Set<Lookup> listenedLookups = Collections.emptySet();
	private Set<Ticker> subscribedTickers = Collections.emptySet();
	private Set<Greeker> listenedGreekers = Collections.emptySet();
	
	/**
	 * Map last installed by setPosList. Its values follow its key order and match poslist row for
	 * row, which the merge in setPosList relies on.
	 */
	private SortedMap<EntryKey, Entry> entryMap;
	
	/**
	 * Rows backing the table; getRowCount and getValueAt read from it.
	 */
	private List<Entry> poslist = new ArrayList<Entry>();
	private BookRequestManager.Request bookRequest;
	/**
	 * Pending rebuild input; also the lock guarding it and the bookRequest field.
	 */
	private ThreadInput threadInput = new ThreadInput();
	/**
	 * Loading flags written by listener callbacks and read by checkWaiting; marked volatile so
	 * each thread sees the latest value.
	 */
	private volatile boolean waitingForPortfolio;
	private volatile boolean waitingForLoanPortfolio;
	private volatile boolean waitingForBook;
	/**
	 * True after a begin-change event was fired and before the matching end-change event.
	 */
	private volatile boolean wasWaiting;
	private SumEntry totalSumEntry;
	private boolean totalSumShown;
	/**
	 * One-shot flag: the next update from an empty table to an empty result fires
	 * fireTableDataChanged once.
	 */
	private boolean nextEmptyUpdateNotified;
	
	/**
	 * Only margin and trade info listeners are registered here. Portfolio, loan portfolio and cash
	 * listeners are added through setIncludePortfolio and setIncludeCash, and dispose removes
	 * them.
	 */
	public PositionsModel(XTPEnvironment environment)
	{
		super(COLUMN_DEFS);
		this.environment = environment;
		environment.getMarginManager().addMarginListener(this);
		environment.getInstrumentTradeInfoManager().addListener(instrumentTradeInfoListener);
	}
	
	/**
	 * Endless loop that installs random maps of SumEntry rows keyed by letters A to F and prints
	 * the keys before and the resulting rows after each setPosList call; it never returns.
	 */
	public void debugTest() {
		String[] masterIDs = new String[] {"A", "B", "C", "D", "E", "F"};
		while (true) {
			SortedMap<EntryKey, Entry> newEntryMap = new TreeMap<EntryKey, Entry>();
			for (int i = 0; i < masterIDs.length; i++) {
				if (Math.random() > 0.5) {
					String testStr = masterIDs[i];
					EntryKey key = new EntryKey(null, testStr, null, null, null, null, false);
					Entry entry = new SumEntry(Account.getAccount(testStr), null);
					newEntryMap.put(key, entry);
				}
			}
			for (EntryKey key : newEntryMap.keySet()) {
				System.out.print(key.getSubKey2() + " ");
			}
			System.out.println();
			setPosList(newEntryMap);
			System.out.print("=> ");
			for (Entry entry : poslist) {
				System.out.print(entry.getAccountsCSV() + " ");
			}
			System.out.println();
		}
	}
	
	/**
	 * Linear scan of the displayed rows. Returns the first PosEntry whose resolved instrument is
	 * the same object, or null. With a split active, several rows can share an instrument and only
	 * the first one is returned.
	 */
	public PosEntry getPosEntry(Instrument instrument)
	{
		for (Entry entry : poslist) {
			if (entry instanceof PosEntry) {
				PosEntry posEntry = (PosEntry)entry;
				if(posEntry.getLookup().getInstrumentExchange() != null)
				if (posEntry.getLookup().getInstrumentExchange().getInstrument() == instrument)
					return posEntry;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as above, with the row's currency also required to be non-null and equal to the
	 * given currency.
	 */
	public PosEntry getPosEntry(Instrument instrument, String currency)
	{
		for (Entry entry : poslist) {
			if (entry instanceof PosEntry) {
				PosEntry posEntry = (PosEntry)entry;
				if(posEntry.getLookup().getInstrumentExchange() != null)
				if (posEntry.getLookup().getInstrumentExchange().getInstrument() == instrument)
					if (posEntry.getCurrency() != null && posEntry.getCurrency().equals(currency))
						return posEntry;
			}
		}
		return null;
	}
	
	/**
	 * Takes effect at the next setPosList call; no rebuild is started.
	 */
	public void setTotalSumShown(boolean totalSumShown)
	{
		this.totalSumShown = totalSumShown;
	}
	
	public SumEntry getTotalSumEntry()
	{
		return totalSumEntry;
	}
	
	/**
	 * Returns the displayed account sum row for this exact Account object. The total row has a
	 * null account and is never returned, because a null account returns null first.
	 */
	public SumEntry getSumEntry(Account account)
	{
		if (account == null)
			return null;
		for (Entry entry : poslist) {
			if (entry instanceof SumEntry) {
				SumEntry sumEntry = (SumEntry)entry;
				if (sumEntry.instrumentID == null && sumEntry.account == account)
					return sumEntry;
			}
		}
		return null;
	}
	
	/**
	 * Matches instrument sum rows by ID string; rows with a null instrument ID, such as account
	 * sums and the total, are skipped.
	 */
	public SumEntry getSumEntry(Instrument instrument)
	{
		if (instrument == null)
			return null;
		for (Entry entry : poslist) {
			if (entry instanceof SumEntry) {
				SumEntry sumEntry = (SumEntry)entry;
				if (sumEntry.instrumentID != null && sumEntry.instrumentID.equals(instrument.getID()))
					return sumEntry;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new list on each call; option rows are included because OptionPosEntry extends
	 * PosEntry.
	 */
	public Collection<PosEntry> getPosEntries() {
		List<PosEntry> l = new ArrayList<PosEntry>();
		for (Entry e : poslist) {
			if (e instanceof PosEntry)
				l.add((PosEntry)e);
		}
		return l;
	}

	/**
	 * Fires events only on transitions. Example: the book starts loading, then the portfolio does:
	 * one begin event; the end event comes only after all three flags are false again.
	 */
	private void checkWaiting()
	{
		if ((waitingForBook || waitingForPortfolio || waitingForLoanPortfolio) && !wasWaiting)
		{
			wasWaiting = true;
			fireDatastateBeginChange();
		}
		else if (wasWaiting && !waitingForBook && !waitingForPortfolio && !waitingForLoanPortfolio)
		{
			wasWaiting = false;
			fireDatastateEndChange();
		}
	}
	
	/**
	 * While loading, no rebuild is started; the callback that clears the last flag calls
	 * startUpdate again, which first fires the end event and then starts the refresh.
	 */
	public void startUpdate()
	{
		checkWaiting();
		if (!wasWaiting)
			refreshThreadManager.startUpdate();
	}
	
	/**
	 * Reports 1 while any loading is pending, else 0.
	 */
	public int getRunningCount()
	{
		return wasWaiting ? 1 : 0;
	}

	/**
	 * A null exchange removes the choice. No rebuild starts when nothing changed: removing a key
	 * that was not set, or putting the same Exchange object again, which put reports as the
	 * previous value.
	 */
	public void setReferenceExchange(EntryKey entryKey, Exchange exchange) {
		synchronized (threadInput) {
			if (exchange == null) {
				if (threadInput.referenceExchanges == null)
					return;
				if (threadInput.referenceExchanges.remove(entryKey) == null)
					return;
			} else {
				if (threadInput.referenceExchanges == null)
					threadInput.referenceExchanges = new HashMap<EntryKey, Exchange>();
				if (threadInput.referenceExchanges.put(entryKey, exchange) == exchange)
					return;
			}
		}
		startUpdate();		
	}
	
	/**
	 * Returns the map held in threadInput itself, not a copy, so callers see later changes and
	 * read it outside the lock.
	 */
	public Map<EntryKey, Exchange> getReferenceExchanges() {
		synchronized (threadInput) {
			if (threadInput.referenceExchanges == null)
				return Collections.emptyMap();
			else
				return threadInput.referenceExchanges;
		}
	}
	
	/**
	 * Drops every reference exchange whose key's instrument ID and exchange ID join into the
	 * failed request string. Example: instrument "I1" with exchange "E1" gives "I1.E1", the same
	 * form getOrMakePosEntry builds.
	 */
	private void removeReferenceExchange(String instrumentExchangeID)
	{
		synchronized (threadInput)
		{
			if (threadInput.referenceExchanges == null
			|| threadInput.referenceExchanges.isEmpty())
				return;
			Iterator<Map.Entry<EntryKey, Exchange>> refExchangesIterator = threadInput.referenceExchanges.entrySet().iterator();
			while (refExchangesIterator.hasNext()) {
				Map.Entry<EntryKey, Exchange> entry = refExchangesIterator.next();
				String instrumentID = entry.getKey().getInstrumentID();
				String exchangeID = entry.getValue().getID();
				if (instrumentExchangeID.equals(instrumentID + "." + exchangeID))
					refExchangesIterator.remove();
			}
		}
	}
	
	/**
	 * Installs a rebuilt map. The total row stays in the table only when totalSumShown is set and
	 * the map has more than that row; otherwise it is removed from the map but still kept in
	 * totalSumEntry. Example: with only the total present, the table becomes empty.
	 */
	private void setPosList(SortedMap<EntryKey, Entry> newEntryMap)
	{
		if (newEntryMap != null) {
			if (totalSumShown && newEntryMap.size() != 1)
				totalSumEntry = (SumEntry)newEntryMap.get(TOTAL_SUM_ENTRY_KEY);
			else
				totalSumEntry = (SumEntry)newEntryMap.remove(TOTAL_SUM_ENTRY_KEY);
		} else
			totalSumEntry = null;
		// With an empty table: either notify once if the one-shot flag is set, or insert all new
		// rows as one block.
		if (entryMap == null || entryMap.isEmpty())
		{
			if (newEntryMap == null || newEntryMap.isEmpty())
			{
				if (nextEmptyUpdateNotified)
				{
					nextEmptyUpdateNotified = false;
					fireTableDataChanged();
				}
			}
			else
			{
				poslist = new ArrayList<Entry>(newEntryMap.values());
				fireTableRowsInserted(0, poslist.size() - 1);
			}
		}
		else
		{
			// With an empty result, all old rows are deleted as one block.
			if (newEntryMap == null || newEntryMap.isEmpty()) {
				int oldSize = poslist.size();
				poslist = new ArrayList<Entry>(0);
				fireTableRowsDeleted(0, oldSize - 1);
			} else {
				
				// Merge pass 1 walks the old keys in sorted order. Rows whose key is gone are
				// removed without moving rowIx forward; kept rows get their new value in place.
				// Example: old keys A, C, D and new A, B, D remove C at row 1 and leave [A, D].
				int rowIx = 0;
				Iterator<Map.Entry<EntryKey, Entry>> oldMapEntryIt = entryMap.entrySet().iterator();
				while (oldMapEntryIt.hasNext()) {
					Map.Entry<EntryKey, Entry> oldMapEntry = oldMapEntryIt.next();
					EntryKey oldKey = oldMapEntry.getKey();
					Entry newValue = newEntryMap.get(oldKey);
					if (newValue == null) {
						oldMapEntryIt.remove();
						poslist.remove(rowIx);
						fireTableRowsDeleted(rowIx, rowIx);
					} else {
						oldMapEntry.setValue(newValue);
						poslist.set(rowIx, newValue);
						rowIx++;
					}
				}

				// Merge pass 2 walks the new map in the same sorted order and inserts each new key
				// at its index. rowIx counts every new key, so positions line up: continuing the
				// example, B goes in at row 1, giving [A, B, D].
				if (!entryMap.isEmpty()) {
					fireTableRowsUpdated(0, poslist.size()-1);

					rowIx = 0;
					for (Map.Entry<EntryKey, Entry> newMapEntry : newEntryMap.entrySet()) {
						if (!entryMap.containsKey(newMapEntry.getKey())) {
							poslist.add(rowIx, newMapEntry.getValue());
							fireTableRowsInserted(rowIx, rowIx);
						}
						rowIx++;
					}
				} else {
					poslist = new ArrayList<Entry>(newEntryMap.values());
					fireTableRowsInserted(0, poslist.size() - 1);
				}
			}
		}
		
		// Replacing the map only after the merge keeps the old map usable for the containsKey
		// checks in pass 2.
		entryMap = newEntryMap;
		
		// Registrations always follow the rows now shown, so rows removed by the merge stop
		// sending updates.
		updateSubscriptions(poslist);
		
		// Each position row refreshes its capital requirement data after every install.
		for (Entry entry : poslist) {
			if (entry instanceof PosEntry)
				((PosEntry)entry).updateCapitalRequiredInfo(environment);
		}
	}
	
	/**
	 * Collects the lookup, ticker and Greeks calculator of every row, passes old and new sets to
	 * the XTPUtilities replace helpers, and keeps the new sets for the next call.
	 */
	private void updateSubscriptions(Collection<Entry> posList)
	{
		HashSet<Lookup> lookups = new HashSet<Lookup>(posList.size());
		HashSet<Ticker> tickers = new HashSet<Ticker>(posList.size());
		HashSet<Greeker> greekers = new HashSet<Greeker>();
		for (Entry e : posList)
		{
			Lookup l = e.getLookup();
			if (l != null)
				lookups.add(l);
			Ticker t = e.getTicker(environment);
			if (t != null)
				tickers.add(t);
			Greeker g = e.getGreeker();
			if (g != null)
				greekers.add(g);
		}
		
		XTPUtilities.replaceLookupListen(listenedLookups, lookups, this);
		XTPUtilities.replaceSubscribe(subscribedTickers, tickers, this, false);
		XTPUtilities.replaceGreekerListen(listenedGreekers, greekers, this);
		listenedLookups = lookups;
		subscribedTickers = tickers;
		listenedGreekers = greekers;
	}

	/**
	 * Removes this model from every lookup, ticker and Greeks calculator it is registered with and
	 * resets the sets, so a later updateSubscriptions starts from nothing.
	 */
	private void unsubscribeAll()
	{
		for (Lookup l : listenedLookups)
			l.removeLookupChangeListener(this);
		for (Ticker t : subscribedTickers)
			t.removeListener(this);
		for (Greeker g : listenedGreekers)
			g.removeListener(this);
		listenedLookups = Collections.emptySet();
		subscribedTickers = Collections.emptySet();
		listenedGreekers = Collections.emptySet();
	}
	
	@Override
	public int getRowCount()
	{
		return poslist.size();
	}
	
	/**
	 * The close button cell is always editable. Reference exchange cells are editable only when
	 * getValueAt yields a SelectableExchange, which requires a PosEntry with a resolved instrument
	 * exchange.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		switch (columnIndex) {
		case IX_CLOSE_POS_BUT:
			return true;
		case IX_REFEXCHANGE_SYMBOL:
		case IX_REFEXCHANGE_NAME:
			return getValueAt(rowIndex, columnIndex) instanceof SelectableExchange;
		}
		return false;
	}
	
	/**
	 * The edited value must be an Exchange; it is saved per entry key through
	 * setReferenceExchange, which starts a rebuild. Edits on rows other than PosEntry and on other
	 * columns are ignored.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case IX_REFEXCHANGE_SYMBOL:
		case IX_REFEXCHANGE_NAME:
			Entry entry = poslist.get(rowIndex);
			if (entry instanceof PosEntry)
				setReferenceExchange(((PosEntry)entry).getEntryKey(), (Exchange) aValue);
			break;
		}
	}
	
	/**
	 * Returns null for cash, sum and Greek sum rows.
	 */
	public PosEntry getPosEntry(int row) {
		Entry e = poslist.get(row);
		if (e instanceof PosEntry)
			return (PosEntry)e;
		else
			return null;
	}
	
	public InstrumentExchange getReferenceInstrumentExchange(int row) {
		Entry e = poslist.get(row);
		return e.getInstrumentExchange();
	}

	public SwingInstrumentExchangeLookup getReferenceInstrumentExchangeLookup(int row) {
		Entry e = poslist.get(row);
		return e.getLookup();
	}

	/**
	 * Reuses the row's lookup when it is already a home lookup. Otherwise a new home lookup on the
	 * instrument ID is created on each call, and getHomeInstrumentExchange reads whatever it holds
	 * right after construction.
	 */
	public SwingInstrumentExchangeLookup getHomeInstrumentExchangeLookup(int row) {
		Entry e = poslist.get(row);
		if (!(e instanceof PosEntry))
			return null;
		SwingInstrumentExchangeLookup lookup = e.getLookup();
		if (lookup instanceof SwingInstrumentExchangeHomeLookup)
			return lookup;
		else
			return new SwingInstrumentExchangeHomeLookup(e.getInstrumentID());
	}
	
	public InstrumentExchange getHomeInstrumentExchange(int row) {
		SwingInstrumentExchangeLookup lookup = getHomeInstrumentExchangeLookup(row);
		return lookup == null ? null : lookup.getInstrumentExchange();
	}
	
	/**
	 * priceStats can be null, and the columns that read it then return null. A column index
	 * without a case returns "?".
	 */
	public Object getValueAt(int row, int col)
	{
		Entry e = poslist.get(row);
		PriceStats priceStats = e.getLocalPriceStats();

		switch (col)
		{
		case IX_ACCOUNT: // account
			if (e instanceof SumEntry)
				return ((SumEntry) e).getAccountText();
			else
				return e.getAccounts();
		case IX_INSTRUMENTID:
			return e.getInstrumentID();
		case IX_INSTRUMENTSYMBOL: // symbol
			return e.getSymbol();
		case IX_MSPID:
			return e.getMSPID();
		case IX_WKN:
			return e.getWKN();
		case IX_INSTRUMENTNAME: // name
			return e.getName();
		// When no factor is known yet, a PosEntry is asked to request one and null is shown
		// meanwhile; the trade info listener repaints this cell when the row reports changed
		// capital data.
		case IX_CAPITAL_REQUIRED_PERCENT:
			{
				Double capitalFactor = e.getCapitalRequiredPercent();
				if (capitalFactor != null)
					return capitalFactor;
				if (e instanceof PosEntry) {
					PosEntry posEntry = (PosEntry)e;
					posEntry.requestCapitalFactor(environment);
				}
				return capitalFactor;
			}
		// Margin-based: margin × factor / 100. Otherwise net value × factor / 100 with the net
		// value's validity. Example: net value 2000 at 25 percent gives 500. Null when the factor,
		// margin stats or a valid net value is missing.
		case IX_CAPITAL_REQUIRED:
			{
				Double capitalFactor = e.getCapitalRequiredPercent();
				if (capitalFactor != null) {
					if (e.isCapitalRequiredMarginBased()) {
						if (priceStats == null)
							return null;
						return priceStats.margin * capitalFactor / 100.;
					} else {
						ValidatedValue netVal = e.getLocalNetValue();
						if (netVal != null && netVal.validity != ValidatedValue.VALIDITY_NONE)
							return new ValidatedValue(netVal.validity, netVal.value * capitalFactor / 100.);
					}
				} else {
					if (e instanceof PosEntry) {
						PosEntry posEntry = (PosEntry)e;
						posEntry.requestCapitalFactor(environment);
					}
				}
				return null;
			}
		case IX_BUYSIZE: // buy size
			return e.buyTotalSize;
		case IX_BUYAVG: // buy avg
			if (priceStats == null)
				return null;
			return priceStats.buyAveragePrice;
		case IX_SELLSIZE: // sell size
			return e.sellTotalSize;
		case IX_SELLAVG: // sell avg
			if (priceStats == null)
				return null;
			return priceStats.sellAveragePrice;
		case IX_NETSIZE: // net size
			// Cash rows leave the net size column empty.
			if (e instanceof CashEntry)
				return null;
			else
				return e.netSize;
		case IX_NETAVG: // net avg, costs per item of instrument
			return e.getLocalAverageCost();
		case IX_NETVAL:
			return e.getLocalNetValue();
		case IX_UNREALISED_COST: // unrealised cost
			return e.getLocalUnrealisedCostWithPF();
		case IX_UNREALISED_AVG: // unrealised avg
			return e.getLocalUnrealisedAverageCost();
		case IX_REFPRICE: // reference price
			if (priceStats == null)
				return null;
			return priceStats.referencePrice;
		case IX_PROFIT: // profit
			return e.getProfitValue(priceStats);
		case IX_NET_PROFIT:
			return e.getNetProfitValue(priceStats);
		case IX_REALISED_PROFIT: // realised
			if (priceStats == null)
				return null;
			return new ValidatedValue(e.getProfitValidity(), priceStats.getRealisedProfit());
		case IX_UNREALISED_PROFIT: // unrealised profit
			return e.getUnrealisedProfitValue(priceStats);
		case IX_DAYPROFIT_START_PRICE:
			if (priceStats == null)
				return null;
			return priceStats.dayStartPrice;
		case IX_DAYPROFIT: // day profit
			return e.getDayProfitValue(priceStats);
		case IX_DAY_REALISED_PROFIT:
			if (priceStats == null)
				return null;
			return new ValidatedValue(e.getProfitValidity(), priceStats.dayRealisedProfit);
		case IX_FEES: // fees
			if (priceStats == null)
				return null;
			return priceStats.fees;
		case IX_NUMTRADES:
			return e.numTrades;
		case IX_COUNTRY:
			return e.getCountry();
		// Rows without a currency show the system currency.
		case IX_CURRENCY:
			{
				String currency = e.getCurrency();
				return (currency != null) ? currency : Currencies.getSystemCurrency();
			}
		case IX_EXCHANGE_SYMBOL:
			return e.getExchangeSymbols();
		case IX_EXCHANGE_NAME:
			return e.getExchangeNames();
		case IX_REFEXCHANGE_NAME:
		case IX_REFEXCHANGE_SYMBOL:
			// A position with a resolved instrument exchange returns an editable
			// SelectableExchange for both columns; other rows return plain text.
			if (e instanceof PosEntry) {
				InstrumentExchange instrumentExchange = e.getInstrumentExchange();
				if (instrumentExchange != null)
					return new SelectableExchange(instrumentExchange.getInstrument(), instrumentExchange.getExchange(), e.getReferenceExchange());
			}
			return col == IX_REFEXCHANGE_NAME ? e.getReferenceExchangeName() : e.getReferenceExchangeSymbol();
		case IX_MARGIN:
			if (priceStats == null)
				return null;
			return priceStats.margin;
		case IX_THEOPRICE:
			return e.getTheoreticalPrice();
		case IX_DELTA:
			return e.getDelta();
		case IX_GAMMA:
			return e.getGamma();
		case IX_THETA:
			return e.getTheta();
		case IX_RHO:
			return e.getRho();
		case IX_VEGA:
			return e.getVega();
		case IX_VOLATILITY:
			return e.getVolatility();
		case IX_INTERESTRATE:
			return e.getInterestRate();
		case IX_CLOSE_POS_BUT:
			if (e instanceof PosEntry)
				return e;
			else
				return null;
		case IX_LOAN_SIZE:
			return e.getLoanSize();
		// The quote is read for the row's first account, so the row must have at least one. The
		// price is converted from the instrument exchange's currency to the row's currency and
		// wrapped with the instrument's price factor.
		case IX_BID: // bid
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getBid(e.getAccounts().iterator().next());
				if (tick == null)
					return null;
				String currency = e.getCurrency();
				double value = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), currency, tick.val);
				return new ExtendedNumber(value, e.getCurrency(), ticker.getInstrumentExchange().getInstrument().getPriceFactor());
			}
		case IX_ASK: // ask
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getAsk(e.getAccounts().iterator().next());
				if (tick == null)
					return null;
				String currency = e.getCurrency();
				double value = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), currency, tick.val);
				return new ExtendedNumber(value, e.getCurrency(), ticker.getInstrumentExchange().getInstrument().getPriceFactor());
			}
		// Shows the later of the bid and ask times; when they are equal or ask is missing, the bid
		// time is shown.
		case IX_MAX_BID_ASK_TIME: // bid/ask time
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick bid = ticker.getBid(e.getAccounts().iterator().next());
				HistTick ask = ticker.getAsk(e.getAccounts().iterator().next());
				if (bid != null)
				{
					if (ask != null && ask.when.compareTo(bid.when) > 0)
						return ask.when;
					else
						return bid.when;
				}
				else
					return ask == null ? null : ask.when;
			}
		// The absolute change is converted to the row's currency, unlike IX_CHANGE_REF_CUR below;
		// the percent change below needs no conversion.
		case IX_CHANGE: // change
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				String currency = e.getCurrency();
				return Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), currency, ticker.getChangeAbsVal());
			}
		case IX_CHANGEPERC: // percent change
			{
				Ticker ticker = e.getTicker(environment);
				return ticker == null ? null : Double.valueOf(ticker.getChangePercVal());
			}
		case IX_INSTRUMENT_TYPE:
			return e.getInstrumentType();
		case IX_INSTRUMENT_EXCHANGE_SYMBOL:
			return e.getInstrumentExchangeSymbol();
		case IX_LAST: // last
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getLast();
				if (tick == null)
					return null;
				String currency = e.getCurrency();
				double value = Currencies.convertCurrency(ticker.getInstrumentExchange().getCurrency(), currency, tick.val);
				return new ExtendedNumber(value, e.getCurrency(), ticker.getInstrumentExchange().getInstrument().getPriceFactor());
			}
		case IX_LAST_TIME: // last time
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getLast();
				if (tick == null)
					return null;
				return tick.when;
			}
		// Null when the unrealised cost is exactly zero or profit data is not complete. Example:
		// unrealised profit 50 on cost 1000 gives 5.0.
		case IX_UNREALISED_PROFIT_PERCENT:
			if (priceStats == null)
				return null;
			if (Double.compare(priceStats.unrealisedCostWithPF, 0) == 0)
				return null;
			if (e.getProfitValidity() != ValidatedValue.VALIDITY_COMPLETE)
				return null;
			return priceStats.getUnrealisedProfit() / priceStats.unrealisedCostWithPF * 100.0;
		// Change in the ticker's own currency, without conversion.
		case IX_CHANGE_REF_CUR: // change ref currency
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				return ticker.getChangeAbsVal();
			}
		// Cash rows are skipped. Example: change 0.5 × net size 200 × price factor 1 gives 100.
		case IX_CHANGE_REF_CUR_VALUE: // change ref currency value
			{
				Ticker ticker = e.getTicker(environment);
				if ((ticker == null) || (e instanceof CashEntry))
					return null;
				final double changeAbsVal = ticker.getChangeAbsVal();
				final double netSize = e.netSize.doubleValue();
				final double priceFactor = ticker.getInstrumentExchange().getInstrument().getPriceFactor();
				return calcChangeRefCurValue(changeAbsVal, netSize, priceFactor);
			}
		// The three columns below show raw tick values in the ticker's currency, without
		// conversion.
		case IX_LAST_REF_CUR: // last ref currency
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getLast();
				if (tick == null)
					return null;
				return new ExtendedNumber(tick.val, ticker);
			}
		case IX_BID_REF_CUR:  // bid ref currency
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getBid(e.getAccounts().iterator().next());
				if (tick == null)
					return null;
				return new ExtendedNumber(tick.val, ticker);
			}
		case IX_ASK_REF_CUR: // ask ref currency
			{
				Ticker ticker = e.getTicker(environment);
				if (ticker == null)
					return null;
				HistTick tick = ticker.getAsk(e.getAccounts().iterator().next());
				if (tick == null)
					return null;
				return new ExtendedNumber(tick.val, ticker);
			}
		case IX_REF_CURRENCY:
			{
				InstrumentExchange instrumentExchange = e.getInstrumentExchange();
				if (instrumentExchange == null)
					return null;
				return instrumentExchange.getCurrency();
			}
		case IX_NETCOST:
			if (priceStats == null)
				return null;
			return priceStats.netCost;
		}
		return "?";
	}

	/**
	 * A plain product, so a short position (negative net size) flips the sign: change 0.5, size
	 * −200, factor 1 gives −100.
	 */
	static double calcChangeRefCurValue(final double changeAbsVal, final double netSize, final double priceFactor)
	{
		return changeAbsVal * netSize * priceFactor;
	}
	
	/**
	 * Aging ticks exist only for position rows and the six quote columns. IX_ASK and IX_BID take
	 * the first account's ask or bid tick; every other listed column takes the last tick.
	 */
	@Override
	public AgingValue getAgingValueAt(int row, int col)
	{
		if (!isFlashRow(row))
			return null;
		switch (col)
		{
			case IX_BID:
			case IX_ASK:
			case IX_LAST:
			case IX_LAST_REF_CUR:
			case IX_BID_REF_CUR:
			case IX_ASK_REF_CUR:
				{
					Entry e = poslist.get(row);
					Ticker ticker = e.getTicker(environment);
					if (ticker == null)
						return null;
					Ticker.AgingOwnOrderTick tick;
					if (col == IX_ASK)
						tick = ticker.getAsk(e.getAccounts().iterator().next());
					else if (col == IX_BID)
						tick = ticker.getBid(e.getAccounts().iterator().next());
					else
						tick = ticker.getLast();
					return tick;
				}
			default:
				return null;
		}
	}

	/**
	 * Column style indices always come from STYLE_DESCRIPTOR; both descriptors are built on the
	 * same column descriptor array.
	 */
	@Override
	public int getCellStyle(int row, int column) {
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * Only for customer_cd: profit and change columns use the up style for positive values and the
	 * down style for negative ones. Zero, null or an unrealised profit without validity keeps the
	 * base style.
	 */
	@Override
	public int getCellForegroundStyle(int rowIndex, int columnIndex) {
		final int cellStyle = super.getCellForegroundStyle(rowIndex, columnIndex);
		if (!XTPMain.customer_cd)
			return cellStyle;
		Double value = null;
		switch (columnIndex) {
		case IX_UNREALISED_PROFIT:
			final ValidatedValue vv = (ValidatedValue)getValueAt(rowIndex, columnIndex);
			if (vv != null && vv.validity != ValidatedValue.VALIDITY_NONE)
				value = vv.value;
			break;
		case IX_CHANGEPERC:
		case IX_UNREALISED_PROFIT_PERCENT:
		case IX_CHANGE_REF_CUR:
		case IX_CHANGE_REF_CUR_VALUE:
			value = (Double)getValueAt(rowIndex, columnIndex);
			break;
		}
		if (value != null && value.doubleValue() != 0)
			return value > 0 ? STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_UPCHANGE) : STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_DOWNCHANGE);
		else
			return cellStyle;
	}

	@Override
	public int getAgingUpwardStyle(int row, int col) {
		return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FLASH_UPCHANGE);
	}

	@Override
	public int getAgingDownwardStyle(int row, int col) {
		return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_FLASH_DOWNCHANGE);
	}
	
	/**
	 * Stops the refresh thread, cancels the current book request and removes every listener the
	 * model may have added, including its ticker, lookup and Greeks calculator registrations.
	 */
	public void dispose()
	{
		refreshThreadManager.dispose();
		environment.getOrderManager().getBookRequestManager().cancelRequest(bookRequest);
		environment.getPortfolio().removePortfolioChangeListener(this);
		environment.getLoanPortfolio().removeListener(loanPortfolioListener);
		environment.getCashManager().removeListener(this);
		environment.getMarginManager().removeMarginListener(this);
		environment.getInstrumentTradeInfoManager().removeListener(instrumentTradeInfoListener);
		unsubscribeAll();
	}

	/**
	 * Rebuilds only when cash is included and the account passes the account sub-filter, if one
	 * exists. The filter is read inside the lock and startUpdate is called outside it.
	 */
	public void cashChanged(Account account, String currency, double newval) {
		synchronized (threadInput)
		{
			if (!threadInput.oldFilter.includeCash)
				return;
			FilterAccount accountFilter = (FilterAccount)threadInput.filter.getSubFilter("account");
			if (accountFilter != null && !accountFilter.filterAccount(account))
				return;
		}
		startUpdate();
	}
	
	/**
	 * A portfolio error is reported later on the Swing event thread, and no rebuild follows. A
	 * nonzero cutoff point ends the wait for the portfolio and sets the range from that cutoff to
	 * now, and setRange issues a new book request. With a zero cutoff the model keeps waiting.
	 */
	public void portfolioChanged()
	{
		if (environment.getPortfolio().getErrorText() != null) {
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					environment.reportPortfolioError();
				}
			});
			return;
		}
		if (environment.getPortfolio().getCutoffPoint() != 0) {
			waitingForPortfolio = false;
			setRange(new AbsoluteHistoryRange(new HistoryMarker(new TickDate(environment.getPortfolio().getCutoffPoint())), HistoryMarker.NOW));
		}
	}

	/**
	 * Ignores the event details and rechecks the whole loan portfolio.
	 */
	private LoanPortfolio.Listener loanPortfolioListener  = new LoanPortfolio.Listener() {
		public void loanPortfolioUpdated(boolean waiting, LoanPortfolio.EntryKey updatedEntryKey, Order updatedOrder) {
			loanPortfolioChanged();
		}
	};
	/**
	 * The loan wait ends only once the loan portfolio reports it is no longer waiting; startUpdate
	 * still defers while the book or portfolio is loading.
	 */
	public void loanPortfolioChanged() {
		LoanPortfolio loanPortfolio = environment.getLoanPortfolio();
		if (!loanPortfolio.isWaiting())
			waitingForLoanPortfolio = false;
		startUpdate();
	}
	
	/**
	 * Each of these option setters changes a live option and marks a full update, since the option
	 * changes which rows exist.
	 */
	public void setHideZeroPositions(boolean hideZeroPositions)
	{
		synchronized (threadInput)
		{
			threadInput.oldFilter.hideZeroPositions = hideZeroPositions;
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	public void setSplitBy(SplitBy splitBy)
	{
		synchronized (threadInput)
		{
			threadInput.oldFilter.splitBy = splitBy;
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	public void setAccountSumsShown(boolean accountSumsShown)
	{
		synchronized (threadInput)
		{
			threadInput.oldFilter.accountSumsShown = accountSumsShown;
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	public void setInstrumentSumsShown(boolean instrumentSumsShown)
	{
		synchronized (threadInput)
		{
			threadInput.oldFilter.instrumentSumsShown = instrumentSumsShown;
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	/**
	 * No-op when the value is unchanged. Enabling sets both loading flags before registering, then
	 * pulls the current portfolio and loan state at once instead of waiting for a callback.
	 * Disabling unregisters the portfolio listener and clears the range, which makes updateRequest
	 * return before issuing a request or starting an update.
	 */
	public void setIncludePortfolio(boolean includePortfolio)
	{
		synchronized (threadInput)
		{
			if (threadInput.oldFilter.includePortfolio == includePortfolio)
				return;
			threadInput.oldFilter.includePortfolio = includePortfolio;
		}
		if (includePortfolio)
		{
			waitingForPortfolio = true;
			waitingForLoanPortfolio = true;
			checkWaiting();
			environment.getPortfolio().addPortfolioChangeListener(this);
			environment.getLoanPortfolio().addListener(loanPortfolioListener);
			portfolioChanged();
			loanPortfolioChanged();
		}
		else
		{
			environment.getPortfolio().removePortfolioChangeListener(this);
			setRange(null);
		}
	}
	
	/**
	 * Registers or unregisters the cash listener and starts a rebuild in both cases.
	 */
	public void setIncludeCash(boolean includeCash)
	{
		synchronized (threadInput) {
			if (threadInput.oldFilter.includeCash == includeCash)
				return;
			threadInput.oldFilter.includeCash = includeCash;
		}
		
		if (includeCash)
		{
			environment.getCashManager().addListener(this);
			startUpdate();
		}
		else
		{
			environment.getCashManager().removeListener(this);
			startUpdate();
		}
	}
	
	/**
	 * Locks the model and then threadInput; updateRequest takes the threadInput lock again, which
	 * is allowed because Java locks are reentrant.
	 */
	public synchronized void setRange(HistoryRange range)
	{
		synchronized (threadInput)
		{
			threadInput.range = range;
		}
		updateRequest();
	}
	
	/**
	 * The filter is cloned so that later changes by the caller do not reach pending or running
	 * rebuilds.
	 */
	public void setFilter(CompositeOrderFilterer filter)
	{
		CompositeOrderFilterer clonedFilter = filter == null ? null : filter.clone();
		synchronized (threadInput)
		{
			threadInput.filter = clonedFilter;
		}
		updateRequest();
	}
	
	/**
	 * Needs both range and filter. The new request is issued before the old one is cancelled. It
	 * is stored in threadInput so bookRequestReset can ignore callbacks from replaced requests.
	 * Marking a full update makes the next rebuild use the new request.
	 */
	private void updateRequest() {
		synchronized (threadInput)
		{
			if (threadInput.range == null || threadInput.filter == null)
				return;
			
			BookRequestManager.Request oldBookRequest = bookRequest;
			bookRequest = new BookRequestManager.WithExecutionRequest(this, null, BookRequestManager.PartialGroupMatchMode.INCLUDE_INDIVIDUAL, threadInput.range, threadInput.filter.clone());
			waitingForBook = true;
			checkWaiting();
			environment.getOrderManager().getBookRequestManager().requestOrderBook(bookRequest);
			if (oldBookRequest != null)
				environment.getOrderManager().getBookRequestManager().cancelRequest(oldBookRequest);
			
			threadInput.bookRequest = bookRequest;
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	public void tickerChanged(final Ticker which, final int what, BitSet l2Bid, BitSet l2Ask)
	{
		// TICKERCHANGED_BID, TICKERCHANGED_LAST and TICKERCHANGED_ASK trigger a rebuild.
		// TICKERCHANGED_PRE alone only repaints. lookupChanged passes TICKERCHANGED_ALL, so every bit is set.
		if ((what & (TICKERCHANGED_BID | TICKERCHANGED_LAST | TICKERCHANGED_ASK)) != 0)
		{
			synchronized (threadInput)
			{
				threadInput.addTickerUpdate(which);
			}
			startUpdate();
		}
		else if ((what & TICKERCHANGED_PRE) == 0)
			return;
		
		// lookupChanged passes null when the lookup found no instrument exchange; then only the
		// rebuild above runs.
		if (which == null)
			return;

		// Repaints on the Swing event thread only the quote cells of rows using this ticker,
		// matching each cell group to the bits in what.
		SwingUtilities.invokeLater(new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				for (int row = 0; row < poslist.size(); row++)
				{
					if (!which.equals(poslist.get(row).getTicker(environment)))
						continue;
					if ((what & TICKERCHANGED_BID) != 0)
					{
						fireTableCellUpdated(row, IX_BID);
						fireTableCellUpdated(row, IX_BID_REF_CUR);
					}
					if ((what & TICKERCHANGED_ASK) != 0)
					{
						fireTableCellUpdated(row, IX_ASK);
						fireTableCellUpdated(row, IX_ASK_REF_CUR);
					}
					// Bid or ask.
					if ((what & (TICKERCHANGED_BID | TICKERCHANGED_ASK)) != 0)
						fireTableCellUpdated(row, IX_MAX_BID_ASK_TIME);					
					// Last or previous close, both used above.
					if ((what & (TICKERCHANGED_LAST | TICKERCHANGED_PRE)) != 0)
					{
						fireTableCellUpdated(row, IX_LAST);
						fireTableCellUpdated(row, IX_LAST_REF_CUR);
						fireTableCellUpdated(row, IX_LAST_TIME);
						fireTableCellUpdated(row, IX_CHANGE);
						fireTableCellUpdated(row, IX_CHANGEPERC);
					}
				}
			}
		});
	}
	
	/**
	 * Callbacks for requests other than the current one are ignored. For the current request, the
	 * book counts as loading again and a full rebuild is marked.
	 */
	public void bookRequestReset(BookRequestManager.Request request)
	{
		synchronized (threadInput)
		{
			if (threadInput.bookRequest != request)
				return;
			waitingForBook = true;
			checkWaiting();
			threadInput.addAllUpdate();
		}
		startUpdate();
	}
	
	/**
	 * Ends the book wait whichever request finished, marks a full rebuild and passes the request's
	 * error state to the data state listeners.
	 */
	public void bookRequestFinished(BookRequestManager.Request request, Integer errorID, boolean canceled)
	{
		waitingForBook = false;
		synchronized (threadInput)
		{
			threadInput.addAllUpdate();
		}
		startUpdate();
		fireDatastateError(BookRequestManager.getError(errorID, canceled));
	}
	
	/**
	 * Progress events only report progress. An order update starts a rebuild only when the order
	 * has executions, since rows are built from executions alone.
	 */
	public void bookRequestUpdated(BookRequestManager.Request request, Order updatedOrder, BookRequestManager.OrderEvent event)
	{
		if (event == BookRequestManager.OrderEvent.PROGRESS)
			fireDatastateProgress(request.getProgress());
		else
		{
			if (!updatedOrder.hasExecutions())
				return;
			
			synchronized (threadInput)
			{
				threadInput.addOrderUpdate(updatedOrder);
			}
			
			startUpdate();
		}
	}

	/**
	 * A failed lookup is logged, any reference exchange that produced its request string is
	 * dropped, and a full rebuild is marked so the row gets a default lookup. Otherwise the found
	 * instrument exchange's ticker is passed to tickerChanged with every change bit set, which
	 * rebuilds and repaints.
	 */
	public void lookupChanged(Lookup lookup)
	{
		SwingInstrumentExchangeLookup swingLookup = (SwingInstrumentExchangeLookup) lookup;
		InstrumentExchange instrumentExchange = swingLookup.getInstrumentExchange();
		
		if (lookup.getState() == Lookup.State.FAILED)
		{
			String request = swingLookup.getRequest();
			L.warning("Lookup failed for: " + request);
			removeReferenceExchange(swingLookup.getRequest());
			synchronized (threadInput)
			{
				threadInput.addAllUpdate();
			}
			startUpdate();
			return;
		}
		
		Ticker t = instrumentExchange == null ? null : environment.createTicker(instrumentExchange);
		tickerChanged(t, TICKERCHANGED_ALL, null, null);
	}

	/**
	 * Records the margin change without starting a rebuild, so it takes effect with the next
	 * update started by some other event.
	 */
	public void marginChanged(Account account, String isin, double newVal)
	{
		synchronized (threadInput)
		{
			threadInput.addMarginUpdate(account, isin);
		}
	}
	
	/**
	 * Records the changed calculator and starts a rebuild.
	 */
	public void greekerChanged(Greeker greeker) {
		synchronized (threadInput)
		{
			threadInput.addGreekerUpdate(greeker);
		}
		startUpdate();
	}
	
	/**
	 * On the Swing event thread, asks each position row to refresh its capital requirement data
	 * and repaints the percent cell of rows that report a change.
	 */
	private InstrumentTradeInfo.Manager.Listener instrumentTradeInfoListener = new InstrumentTradeInfo.Manager.Listener()
	{
		public void instrumentManagerUpdated(Collection<MultiKey2<String, Account>> instrumentAccountPairs) {
			SwingUtilities.invokeLater(new Runnable() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					for (int c=0; c<poslist.size(); c++) {
						Entry p = poslist.get(c);
						if (p instanceof PosEntry) {
							if (((PosEntry)p).updateCapitalRequiredInfo(environment))
								fireTableCellUpdated(c, IX_CAPITAL_REQUIRED_PERCENT);
						}
					}
				}
			});
		}
	};
	
	/**
	 * Arms the one-shot notification described at the field nextEmptyUpdateNotified.
	 */
	public void setNextEmptyUpdateNotified(boolean nextEmptyUpdateNotified)
	{
		this.nextEmptyUpdateNotified = nextEmptyUpdateNotified;
	}
	
	/**
	 * Built on first use and shared by all instances; getFlashColumns returns a clone so callers
	 * cannot change it.
	 */
	private static BitSet flashColumns;

	/**
	 * Only position rows flash; cash, sum and Greek sum rows never do.
	 */
	@Override
	public boolean isFlashRow(int row)
	{
		return poslist.get(row) instanceof PosEntry;
	}
	
	@Override
	public BitSet getFlashColumns()
	{
		if (flashColumns == null)
		{
			flashColumns = new BitSet(COLUMN_DEFS.length);
			flashColumns.set(IX_BID);
			flashColumns.set(IX_BID_REF_CUR);
			flashColumns.set(IX_ASK);
			flashColumns.set(IX_ASK_REF_CUR);
			flashColumns.set(IX_LAST);
			flashColumns.set(IX_LAST_REF_CUR);
		}
		return (BitSet)flashColumns.clone();
	}
}
